/*
 * Keeps one DocumentBean per portlet session under "document", created by the first request that
 * reaches bean() of any kind. Actions change that bean and report failures through its message
 * instead of an error page. Every render reloads the stored document before the JSP view runs.
 * Resources print the same bean's document with DoceDocRenderer, after filling in missing renderer
 * paths.
 */
package org.rentario.portlets;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Properties;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.rentario.DoceException;
import org.rentario.base.Rentario;
import org.rentario.portal.DoceJspPortlet;
import org.rentario.portal.fop.DoceDocRenderer;
import org.rentario.portlet.container.VivPortalContext;

/**
 * The "document" application. A window opens the document named by the init parameter uid or
 * id (a document or one of its tasks, as the window id is when content opened it), or composes
 * one from the init parameter template with to and response.to. The view posts the form with an
 * action: compose, save, send, task (code, result, comment, date of a task), delegate, attach,
 * detach. Resources "pdf" and "html" print it.
 */
public class Document extends DoceJspPortlet {

	/**
	 * The bean is stored before open or compose runs, so a later request in this session gets the
	 * stored bean back and opens or composes nothing again.
	 */
	private DocumentBean bean(PortletRequest request) throws DoceException {
		PortletSession ps = request.getPortletSession();
		DocumentBean bean = (DocumentBean) ps.getAttribute("document");
		if (bean == null) {
			bean = new DocumentBean();
			ps.setAttribute("document", bean);
			// The uid parameter wins over id; the window id is a last resort.
			String id = getInitParameter("uid") != null ? getInitParameter("uid") : getInitParameter("id");
			// Only a window id of 'A' or 'K' followed by 32 uppercase hex digits is taken, such as
			// 'K' plus 32 zeros; any other window id is ignored.
			if (id == null && request.getWindowID().matches("[AK][0-9A-F]{32}")) id = request.getWindowID();
			if (id != null)
				bean.open(id);
			else if (getInitParameter("template") != null)
				bean.compose(getInitParameter("template"), getInitParameter("to"), getInitParameter("response.to"));
		}
		return bean;
	}

	@Override
	public void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
		String action = request.getParameter("action");
		try {
			DocumentBean bean = bean(request);
			// Clearing first keeps the message of an earlier action from showing after this one.
			bean.setMessage(null);
			try {
				if ("compose".equals(action)) {
					bean.compose(request.getParameter("template"), null, null);
				} else if ("save".equals(action)) {
					bean.populate(request.getParameterMap());
					bean.save();
				} else if ("send".equals(action)) {
					bean.populate(request.getParameterMap());
					bean.send();
				} else if ("task".equals(action)) {
					// The fields of one task carry its id as a suffix: for task "X" the form posts
					// dateX, resultX and commentX.
					String t = request.getParameter("task");
					String date = request.getParameter("date" + t);
					// A result of "3" gives 3 and any other or missing value gives 1; a blank date
					// gives null, and a date such as "2024-3-1" is accepted by the lenient parser.
					bean.doTask(t, Integer.parseInt(request.getParameter("code")),
							"3".equals(request.getParameter("result" + t)) ? 3 : 1, request.getParameter("comment" + t),
							date == null || date.trim().length() == 0 ? null : new SimpleDateFormat("yyyy-MM-dd").parse(date.trim()));
				} else if ("delegate".equals(action)) {
					String t = request.getParameter("task");
					bean.delegate(t, request.getParameter("to" + t));
				} else if ("attach".equals(action)) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("context", "attachment");
					map.put("file", request.getParameter("file"));
					// The action only raises an event for a new attachment window with this
					// document's id as its container; the bean itself is left unchanged.
					map.put("containerUid", bean.getDocument().getUniversalID().toString());
					response.setEvent("NewApplication", map);
				} else if ("detach".equals(action)) {
					bean.removeAttachment(request.getParameter("id"));
				}
			} catch (DoceException e) {
				// Errors from the document shown to the user; only a failure of bean() itself
				// reaches the outer catch.
				bean.setMessage(e.getMessage());
			} catch (java.text.ParseException e) {
				bean.setMessage("Дата ожидается в виде ГГГГ-ММ-ДД");
			}
		} catch (DoceException e) {
			throw new PortletException(e);
		}
	}

	@Override
	public void render(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		try {
			// Reloads a saved document so the view shows what the workflow did; a new document is
			// left as it is.
			bean(request).refresh();
		} catch (DoceException e) {
			throw new PortletException(e);
		}
		super.render(request, response);
	}

	@Override
	public void serveResource(ResourceRequest request, ResourceResponse response) throws PortletException, IOException {
		String target = request.getResourceID();
		try {
			// the server profile may leave out the web app's own FOP configuration and FO-to-HTML
			// stylesheet
			Properties p = ((VivPortalContext) request.getPortalContext()).getProperties();
			// A path is filled in only when the profile has none, and it is written into the
			// Properties object the portal context returns.
			if (p.getProperty("rentario.fop-xconf") == null)
				p.setProperty("rentario.fop-xconf", getPortletContext().getRealPath("/WEB-INF/fop.xconf"));
			if (p.getProperty("rentario.fo2html-xsl") == null)
				p.setProperty("rentario.fo2html-xsl", getPortletContext().getRealPath("/WEB-INF/fo2html.xsl"));
			// Any resource id other than "pdf" is served as HTML.
			response.setContentType("pdf".equals(target) ? "application/pdf" : "text/html; charset=UTF-8");
			new DoceDocRenderer(request.getPortalContext(), request.getLocale()).transform(
					"pdf".equals(target) ? DoceDocRenderer.TARGET_PDF : DoceDocRenderer.TARGET_HTML,
					bean(request).getDocument(), Rentario.getConnection(), response.getPortletOutputStream());
		} catch (Exception e) {
			throw new PortletException(e);
		}
	}
}
