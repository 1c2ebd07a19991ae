package org.rentario.portlets.folder;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;

import org.rentario.DoceException;
import org.rentario.ecm.DoceFolder;
import org.rentario.ecm.ECM;
import org.rentario.portal.DoceJspPortlet;

/**
 * New folder: the application the library opens with context "folder". Its form posts title and
 * subject with action=save; the folder is made in the container named by the init parameter
 * containerUid, and the render parameter "created" then carries its title.
 */
public class Folder extends DoceJspPortlet {
	@Override
	public void processAction(ActionRequest request, ActionResponse response)
			throws PortletException, IOException {
		if (!"save".equals(request.getParameter("action")))
			return;
		try {
			DoceFolder folder = new DoceFolder(ECM.getContainer(getInitParameter("containerUid")));
			folder.setDisplayName(request.getParameter("title"));
			folder.setSubject(request.getParameter("subject"));
			folder.save();
			response.setRenderParameter("created", folder.getDisplayName());
		} catch (DoceException e) {
			throw new PortletException(e);
		}
	}
}
