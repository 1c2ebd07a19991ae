/*
 * Render request that adds only ETag access; parameter, mode and state handling all come from the
 * VivRequest constructor.
 */
package org.rentario.portlet.container;

import javax.portlet.PortletMode;
import javax.portlet.RenderRequest;
import javax.portlet.WindowState;
import javax.servlet.http.HttpServletRequest;

public class VivRenderRequest extends VivRequest implements RenderRequest {

	public VivRenderRequest(HttpServletRequest req, String params, PortletMode pm, WindowState ws, VivContainerSession c) {
		super(req, params, pm, ws, c);
	}

	/** The validation tag the client sent (If-None-Match), or null. */
	public String getETag() {
		// Returns the raw first header value, so several comma-separated tags come back as one
		// string.
		return request.getHeader("If-None-Match");
	}
}
