/*
 * Wraps a servlet RequestDispatcher so portlet code can include or forward to servlet resources
 * such as JSPs. Each call unwraps the container's portlet request and response to the servlet
 * objects they carry and dispatches on those. A ServletException is rethrown as a PortletException
 * with it as the cause.
 */
package org.rentario.portlet.container;

import java.io.IOException;

import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.PortletResponse;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;

/**
 * Dispatches with the servlet request and response under the container's portlet request and
 * response.
 */
public class VivPortletRequestDispatcher implements PortletRequestDispatcher {
	private RequestDispatcher dispatcher;

	public VivPortletRequestDispatcher(RequestDispatcher rd) {
		dispatcher = rd;
	}

	/**
	 * The render overload delegates to the general one, so both share the unwrapping.
	 */
	public void include(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		include((PortletRequest) request, (PortletResponse) response);
	}

	public void include(PortletRequest request, PortletResponse response) throws PortletException, IOException {
		try {
			// The casts require the container's own VivRequest and VivResponse; any other
			// implementation fails with ClassCastException.
			dispatcher.include(((VivRequest) request).getVivRequest(), ((VivResponse) response).getVivResponse());
		} catch (ServletException e) {
			throw new PortletException(e);
		}
	}

	public void forward(PortletRequest request, PortletResponse response) throws PortletException, IOException {
		try {
			dispatcher.forward(((VivRequest) request).getVivRequest(), ((VivResponse) response).getVivResponse());
		} catch (ServletException e) {
			throw new PortletException(e);
		}
	}
}
