package org.rentario.portlet.container;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletException;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.WindowState;

/**
 * Portlet whose views are JSPs named by the init parameters viewPage, editPage and helpPage of
 * the portlet descriptor. Actions do nothing unless a subclass overrides processAction.
 */
public class VivJspPortlet extends GenericPortlet {
	/** Portal state: the portlet is shown as a navigator plus a preview window. */
	public static final WindowState WS_DOUBLEWIN = new WindowState("doublewin");
	/** DOUBLEWIN as rendered in the preview window. */
	public static final WindowState WS_PREVIEW = new WindowState("preview");
	/** DOUBLEWIN as rendered in the navigator window. */
	public static final WindowState WS_NAVIGATOR = new WindowState("navigator");

	public VivJspPortlet() {
	}

	@Override
	public void processAction(ActionRequest request, ActionResponse response)
			throws PortletException, IOException {
	}

	@Override
	protected void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		include("viewPage", request, response);
	}

	@Override
	protected void doEdit(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		include("editPage", request, response);
	}

	@Override
	protected void doHelp(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		include("helpPage", request, response);
	}

	/**
	 * Includes the JSP named by the init parameter, with the portlet request, response and config
	 * set as the request attributes the views and tags read.
	 */
	protected void include(String pageParameter, RenderRequest request, RenderResponse response)
			throws PortletException, IOException {
		String page = getInitParameter(pageParameter);
		if (page == null)
			throw new PortletException("Не задан параметр " + pageParameter + " в описании приложения");
		PortletRequestDispatcher rd = getPortletContext().getRequestDispatcher(page);
		if (rd == null)
			throw new PortletException("Не найдена страница " + page);
		request.setAttribute("javax.portlet.config", getPortletConfig());
		request.setAttribute("javax.portlet.request", request);
		request.setAttribute("javax.portlet.response", response);
		rd.include(request, response);
	}
}
