package org.rentario.portlet.container;

import java.util.Collection;

import javax.portlet.PortletMode;
import javax.portlet.RenderResponse;
import javax.servlet.http.HttpServletResponse;

public class VivRenderResponse extends VivMimeResponse implements RenderResponse {
	private String title = null;

	public VivRenderResponse(HttpServletResponse resp, VivRenderRequest req, VivCacheControl cache) {
		super(resp, req, cache);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** The title the portlet set during render, or null. */
	public String getTitle() {
		return title;
	}

	/** The portal offers the modes the descriptor supports, so the portlet's hint is not used. */
	public void setNextPossiblePortletModes(Collection<PortletMode> portletModes) {
	}
}
