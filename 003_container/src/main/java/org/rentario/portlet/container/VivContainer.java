package org.rentario.portlet.container;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ResourceRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * Класс VivContainer используется как входная точка для запросов с портала к java-портлетам.
 */
public class VivContainer extends HttpServlet {
	private static final long serialVersionUID = 6366384414714755992L;

	public final static String PORTAL_CONTEXT_IN_SESSION = "org.rentario.portal.context";
	public final static String PORTLET_SESSION_ATTRIBUTE = "org.rentario.portlet.session";
	public final static String EVENT_ATTRIBUTE = "org.rentario.portlet.event";
	public final static String ENCODED_PARAMETERS_ATTRIBUTE = "org.rentario.portlet.encodedParameters";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String params = (String) request.getAttribute(ENCODED_PARAMETERS_ATTRIBUTE);
		String phase = (String) request.getAttribute("javax.portlet.lifecycle_phase");
		VivContainerSession container = (VivContainerSession) request.getAttribute(PORTLET_SESSION_ATTRIBUTE);
		VivPortalContext portalContext = (VivPortalContext) request.getSession().getAttribute(
				PORTAL_CONTEXT_IN_SESSION);
		// one request at a time per window: restoreContext keeps the request for getPortletSession,
		// and the page's resource requests (tree, grid) come in together
		synchronized (container) {
			container.restoreContext(portalContext, getServletContext(), request);

			if (ResourceRequest.RESOURCE_PHASE.equals(phase))
				container.serve(request, response, params);
			else if (javax.portlet.ClientDataRequest.EVENT_PHASE.equals(phase)) {
				VivEvent event = (VivEvent) request.getAttribute(EVENT_ATTRIBUTE);
				container.event(event, request, params);
			} else
				container.render(request, response, params);
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String params = (String) request.getAttribute(ENCODED_PARAMETERS_ATTRIBUTE);
		String phase = (String) request.getAttribute("javax.portlet.lifecycle_phase");
		VivContainerSession container = (VivContainerSession) request.getAttribute(PORTLET_SESSION_ATTRIBUTE);
		VivPortalContext portalContext = (VivPortalContext) request.getSession().getAttribute(
				PORTAL_CONTEXT_IN_SESSION);
		// one request at a time per window: restoreContext keeps the request for getPortletSession,
		// and the page's resource requests (tree, grid) come in together
		synchronized (container) {
			container.restoreContext(portalContext, getServletContext(), request);

			if (ActionRequest.ACTION_PHASE.equals(phase))
				container.action(request, response, params);
			else if (javax.portlet.ClientDataRequest.EVENT_PHASE.equals(phase)) {
				VivEvent event = (VivEvent) request.getAttribute(EVENT_ATTRIBUTE);
				container.event(event, request, params);
			} else
				container.render(request, response, params);
		}
	}
}
