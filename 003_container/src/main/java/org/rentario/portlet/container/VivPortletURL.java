package org.rentario.portlet.container;

import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.PortletURL;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;

/**
 * Action or render URL of a portlet window. The string form is a javascript: call, so it works
 * as an href, in an onclick and inside a function body. An action URL runs the portal action
 * "a:<wid>:<enc>"; a render URL loads the current page with p=<enc> (with /<wid> added when it
 * asks for MAXIMIZED, which makes the portal expand the window).
 */
public class VivPortletURL extends VivAbstractURL implements PortletURL {
	private boolean isAction;
	private VivRequest request;

	public VivPortletURL(boolean action, VivRequest req) {
		isAction = action;
		request = req;
		setProperty(VivRequest.WINDOW_PROPERTY, req.getWindowID());
	}

	public void setWindowState(WindowState windowState) throws WindowStateException {
		setProperty("window.state", windowState.toString());
	}

	public void setPortletMode(PortletMode portletMode) throws PortletModeException {
		setProperty("portlet.mode", portletMode.toString());
	}

	public PortletMode getPortletMode() {
		String[] m = properties.get("portlet.mode");
		return m == null ? request.getPortletMode() : VivPortletMode.forName(m[0]);
	}

	public WindowState getWindowState() {
		String[] s = properties.get("window.state");
		return s == null ? request.getWindowState() : VivWindowState.forName(s[0]);
	}

	public void removePublicRenderParameter(String name) {
		parameters.remove(name);
	}

	@Override
	public String toString() {
		String wid = request.getWindowID();
		if (isAction)
			return "javascript:runAction('a:" + wid + ":" + getSingleParameter() + "')";
		String url = request.getContextPath() + "/portal" + request.getContainer().getPortalContext().getPageContextPath();
		if (getWindowState() == WindowState.MAXIMIZED)
			url += "/" + wid;
		return "javascript:location.href='" + url + "?p=" + getSingleParameter() + "'";
	}
}
