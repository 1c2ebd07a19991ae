/*
 * Portlet for the library view that reads a LibraryBean from the portlet session under "library".
 * Action requests bind filtered parameters onto that bean, then turn an optional action parameter
 * into a NewApplication event. Resource requests serve two JSON feeds from the bean, a navigator
 * node and folder contents, each with a Content-Range header.
 */
package org.rentario.portlets.library;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.rentario.DoceException;
import org.rentario.portal.DoceJspPortlet;

/**
 * Portlet implementation class Library
 */
public class Library extends DoceJspPortlet {
	/**
	 * Constant names double as values of the action request parameter set by FoldersBean's
	 * buttons.
	 */
	enum ACTIONS {
		CREATE_FOLDER, CREATE_FILE, CREATE_LINK
	}

	@Override
	public void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
		LibraryBean library = (LibraryBean) request.getPortletSession().getAttribute("library");
		try {
			// Binding runs before the switch so any selection state the request carries is on the
			// bean when getContainerUid is read.
			BeanUtils.populate(library, bindableParameters(request.getParameterMap()));
		} catch (IllegalAccessException | InvocationTargetException e) {
			e.printStackTrace();
			throw new PortletException(e);
		}
		ACTIONS action = null;
		String action_str = request.getParameter("action");
		// Enum.valueOf throws IllegalArgumentException for a value naming no constant, so only
		// exact names are accepted.
		if (action_str != null)
			action = ACTIONS.valueOf(action_str);
		if (action != null) {
			switch (action) {
			case CREATE_FOLDER: {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("context", "folder");
				// containerUid is sent only when the tree selection path has more than one entry;
				// otherwise the event omits it.
				if (library.treeSelectPath.size() > 1)
					map.put("containerUid", library.getContainerUid());
				response.setEvent("NewApplication", map);
			}
				break;
			case CREATE_FILE: {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("context", "attachment");
				map.put("file", "true");
				if (library.treeSelectPath.size() > 1)
					map.put("containerUid", library.getContainerUid());
				response.setEvent("NewApplication", map);
			}
				break;
			case CREATE_LINK: {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("context", "attachment");
				map.put("file", "false");
				if (library.treeSelectPath.size() > 1)
					map.put("containerUid", library.getContainerUid());
				response.setEvent("NewApplication", map);
			}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Copies the parameters, dropping any key that has a segment equal to "class", ignoring case
	 * and spaces, after splitting on dots, brackets and parentheses. For example, "a.Class.b" is
	 * dropped, while "classic" is kept, so populate never reaches a bean's class property.
	 */
	private static Map<String, String[]> bindableParameters(Map<String, String[]> params) {
		Map<String, String[]> ret = new HashMap<String, String[]>();
		for (Map.Entry<String, String[]> e : params.entrySet()) {
			boolean classPath = false;
			for (String segment : e.getKey().split("[.\\[\\]()]"))
				if ("class".equalsIgnoreCase(segment.trim()))
					classPath = true;
			if (!classPath)
				ret.put(e.getKey(), e.getValue());
		}
		return ret;
	}

	public void serveResource(ResourceRequest request, ResourceResponse response)
			throws PortletException, IOException {
		String id = request.getResourceID();
		if ("navigator.json".equals(id)) {
			try {
				response.setContentType("application/json;charset=UTF-8");
				LibraryBean library = (LibraryBean) request.getPortletSession().getAttribute("library");
				library.printFolderNode(request.getParameter("id"), response);
				// A single-item range, because the navigator response holds one node.
				response.addProperty("Content-Range", "items 0-0/1");
			} catch (DoceException e) {
				// On DoceException the trace is printed and the error is passed to the portal.
				e.printStackTrace();
				throw new PortletException(e);
			}
		} else if ("content.json".equals(id)) {
			response.setContentType("application/json;charset=UTF-8");
			LibraryBean library = (LibraryBean) request.getPortletSession().getAttribute("library");
			PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getPortletOutputStream(), "UTF-8"));
			try {
				int count = library.printFolderContent(out, response);
				// With a count of 5 the header reads "items 0-4/5".
				response.addProperty("Content-Range", "items 0-" + (count - 1) + "/" + count);
			} catch (DoceException e) {
				e.printStackTrace();
				throw new PortletException(e);
			}
			// The PrintWriter buffers, so without this flush the content may never reach the
			// portlet output.
			out.flush();
		}
	}
}
