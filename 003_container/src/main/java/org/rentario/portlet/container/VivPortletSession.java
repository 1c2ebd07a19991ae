/*
 * Maps the portlet session API onto an HTTP session. Portlet-scope keys get the prefix given at
 * construction, while application-scope keys pass through unchanged. Only the prefix is
 * serialized. The HTTP session and context must be set through refreshHttpSession before any
 * attribute or session method runs, since each one reads the session field directly. Name listing
 * and the attribute map filter the HTTP session's names by prefix and strip it off.
 */
package org.rentario.portlet.container;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.portlet.PortletContext;
import javax.portlet.PortletSession;
import javax.servlet.http.HttpSession;

/**
 * Portlet session over the HTTP session. A PORTLET_SCOPE attribute is stored in the HTTP session
 * under prefix + name (the prefix is the window ID plus "."); APPLICATION_SCOPE uses the plain
 * name.
 */
public class VivPortletSession implements PortletSession, Serializable {
	private static final long serialVersionUID = 1L;

	private String prefix;
	private transient HttpSession session;
	private transient VivPortletContext portletContext;

	public VivPortletSession(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Until this is called, including after deserialization, both fields are null and every
	 * session method throws NullPointerException.
	 */
	void refreshHttpSession(HttpSession httpSession, VivPortletContext ctx) {
		session = httpSession;
		portletContext = ctx;
	}

	/**
	 * With prefix "w1.", the portlet-scope name "x" becomes key "w1.x". Any scope value other than
	 * APPLICATION_SCOPE is treated as portlet scope.
	 */
	private String key(String name, int scope) {
		return scope == APPLICATION_SCOPE ? name : prefix + name;
	}

	public Object getAttribute(String name) {
		return getAttribute(name, PORTLET_SCOPE);
	}

	public Object getAttribute(String name, int scope) {
		return session.getAttribute(key(name, scope));
	}

	public Enumeration<String> getAttributeNames() {
		return getAttributeNames(PORTLET_SCOPE);
	}

	/** Portlet-scope names are returned without the prefix. */
	public Enumeration<String> getAttributeNames(int scope) {
		// Application scope lists every HTTP session name, including the prefixed portlet-scope
		// keys of all windows.
		if (scope == APPLICATION_SCOPE)
			return session.getAttributeNames();
		Vector<String> names = new Vector<String>();
		// Matching is by prefix alone, so with prefix "w1." the key "w1.x" yields "x".
		for (String n : Collections.list(session.getAttributeNames()))
			if (n.startsWith(prefix))
				names.add(n.substring(prefix.length()));
		return names.elements();
	}

	public long getCreationTime() {
		return session.getCreationTime();
	}

	public String getId() {
		return session.getId();
	}

	public long getLastAccessedTime() {
		return session.getLastAccessedTime();
	}

	public int getMaxInactiveInterval() {
		return session.getMaxInactiveInterval();
	}

	/**
	 * Invalidates the whole HTTP session, which drops the attributes of every window and of
	 * application scope.
	 */
	public void invalidate() {
		session.invalidate();
	}

	public boolean isNew() {
		return session.isNew();
	}

	public void removeAttribute(String name) {
		removeAttribute(name, PORTLET_SCOPE);
	}

	public void removeAttribute(String name, int scope) {
		session.removeAttribute(key(name, scope));
	}

	public void setAttribute(String name, Object value) {
		setAttribute(name, value, PORTLET_SCOPE);
	}

	public void setAttribute(String name, Object value, int scope) {
		session.setAttribute(key(name, scope), value);
	}

	public void setMaxInactiveInterval(int interval) {
		session.setMaxInactiveInterval(interval);
	}

	public PortletContext getPortletContext() {
		return portletContext;
	}

	public Map<String, Object> getAttributeMap() {
		return getAttributeMap(PORTLET_SCOPE);
	}

	public Map<String, Object> getAttributeMap(int scope) {
		// Builds a new HashMap snapshot; changes to it never reach the session.
		Map<String, Object> map = new HashMap<String, Object>();
		for (String n : Collections.list(getAttributeNames(scope)))
			map.put(n, getAttribute(n, scope));
		return map;
	}
}
