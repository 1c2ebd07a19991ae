package org.rentario.portlet.container;

import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.portlet.PortalContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.WindowState;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Base of the portlet requests. Parameters and properties come from the encoded parameter
 * string (see VivAbstractURL), or from the container's last render query when there is none,
 * followed by the container's render parameters. An encoded string made for another window (its
 * "wid" property names another portlet) is ignored. The properties "portlet.mode" and
 * "window.state" of the string this request brings override the mode and state the container
 * passes and become the window's own, so they hold for the later requests too (a MAXIMIZED or
 * DOUBLEWIN state has the portal expand the window); those of the container's last query string
 * are not applied again.
 */
public abstract class VivRequest implements PortletRequest {
	/** Property of an encoded URL naming the portlet window it is made for. */
	static final String WINDOW_PROPERTY = "wid";

	protected HttpServletRequest request;
	protected VivContainerSession container;
	private PortletMode mode;
	private WindowState state;
	private Map<String, String[]> parameters = new HashMap<String, String[]>();
	private Map<String, String[]> properties = new HashMap<String, String[]>();

	public VivRequest(HttpServletRequest req, String params, PortletMode pm, WindowState ws, VivContainerSession c) {
		request = req;
		container = c;
		mode = pm;
		state = ws;
		boolean fromUrl = params != null;
		if (params == null)
			params = c.getRenderQueryString();
		// Strings with ':' (such as "action:" of a converted submit button) are not encoded ones.
		if (params != null && params.length() > 0 && params.indexOf(':') < 0) {
			Map<String, String[]> par = new HashMap<String, String[]>();
			Map<String, String[]> prop = new HashMap<String, String[]>();
			VivAbstractURL.parseSingleParameter(params, par, prop);
			String[] wid = prop.get(WINDOW_PROPERTY);
			if (wid == null || wid.length == 0 || c.getPortletID().equals(wid[0])) {
				parameters.putAll(par);
				properties.putAll(prop);
			}
		}
		parameters.putAll(c.getRenderParameterMap());
		if (fromUrl && getProperty("portlet.mode") != null)
			c.setMode(mode = VivPortletMode.forName(getProperty("portlet.mode")));
		if (fromUrl && getProperty("window.state") != null) {
			state = VivWindowState.forName(getProperty("window.state"));
			if (state == WindowState.MAXIMIZED || state == VivJspPortlet.WS_DOUBLEWIN)
				c.getPortalContext().expandPortlet(c.getPortletID());
			else
				c.setState(state);
		}
	}

	public HttpServletRequest getVivRequest() {
		return request;
	}

	VivContainerSession getContainer() {
		return container;
	}

	public boolean isWindowStateAllowed(WindowState ws) {
		return container.supportState(ws);
	}

	public boolean isPortletModeAllowed(PortletMode pm) {
		return container.supportMode(pm);
	}

	public PortletMode getPortletMode() {
		return mode;
	}

	public WindowState getWindowState() {
		return state;
	}

	public PortletPreferences getPreferences() {
		return container.getPreferences();
	}

	public PortletSession getPortletSession() {
		return container.getPortletSession(true);
	}

	public PortletSession getPortletSession(boolean create) {
		return container.getPortletSession(create);
	}

	/** An encoded property, else the HTTP header of that name. */
	public String getProperty(String name) {
		String[] p = properties.get(name);
		if (p != null && p.length > 0)
			return p[0];
		return request.getHeader(name);
	}

	public Enumeration<String> getProperties(String name) {
		String[] p = properties.get(name);
		if (p != null)
			return Collections.enumeration(Arrays.asList(p));
		return request.getHeaders(name);
	}

	public Enumeration<String> getPropertyNames() {
		Set<String> names = new HashSet<String>(properties.keySet());
		names.addAll(Collections.list(request.getHeaderNames()));
		return Collections.enumeration(names);
	}

	public PortalContext getPortalContext() {
		return container.getPortalContext();
	}

	public String getAuthType() {
		return request.getAuthType();
	}

	public String getContextPath() {
		return request.getContextPath();
	}

	public String getRemoteUser() {
		return container.getPortalContext().getRemoteUser();
	}

	public Principal getUserPrincipal() {
		return request.getUserPrincipal();
	}

	public boolean isUserInRole(String role) {
		return container.getPortalContext().isUserInRole(role);
	}

	public Object getAttribute(String name) {
		return request.getAttribute(name);
	}

	public Enumeration<String> getAttributeNames() {
		return request.getAttributeNames();
	}

	public String getParameter(String name) {
		String[] v = parameters.get(name);
		return (v == null || v.length == 0) ? null : v[0];
	}

	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}

	public String[] getParameterValues(String name) {
		return parameters.get(name);
	}

	public Map<String, String[]> getParameterMap() {
		return parameters;
	}

	public boolean isSecure() {
		return request.isSecure();
	}

	public void setAttribute(String name, Object value) {
		request.setAttribute(name, value);
	}

	public void removeAttribute(String name) {
		request.removeAttribute(name);
	}

	public String getRequestedSessionId() {
		return request.getRequestedSessionId();
	}

	public boolean isRequestedSessionIdValid() {
		return request.isRequestedSessionIdValid();
	}

	public String getResponseContentType() {
		return "text/html";
	}

	public Enumeration<String> getResponseContentTypes() {
		return Collections.enumeration(Collections.singletonList(getResponseContentType()));
	}

	public Locale getLocale() {
		return request.getLocale();
	}

	public Enumeration<Locale> getLocales() {
		return request.getLocales();
	}

	public String getScheme() {
		return request.getScheme();
	}

	public String getServerName() {
		return request.getServerName();
	}

	public int getServerPort() {
		return request.getServerPort();
	}

	public String getWindowID() {
		return container.getPortletID();
	}

	public Cookie[] getCookies() {
		return request.getCookies();
	}

	public Map<String, String[]> getPrivateParameterMap() {
		return parameters;
	}

	public Map<String, String[]> getPublicParameterMap() {
		return container.getPublicParameterMap();
	}
}
