/*
 * Adapts the portal's servlet context to the portlet context. Resources, attributes, logging and
 * MIME types pass straight to the servlet context. Init parameters and the context name are read
 * from the portlet descriptor instead. Dispatchers are wrapped in VivPortletRequestDispatcher,
 * which turns portlet include and forward calls back into servlet ones.
 */
package org.rentario.portlet.container;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;

import javax.portlet.PortletContext;
import javax.portlet.PortletRequestDispatcher;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;

/**
 * Portlet context over the portal's servlet context. Init parameters and the context name come
 * from the portlet descriptor.
 */
public class VivPortletContext implements PortletContext {
	private ServletContext servletContext;
	private PortletDescriptor descriptor;

	public VivPortletContext(ServletContext ctx, PortletDescriptor portletDescriptor) {
		servletContext = ctx;
		descriptor = portletDescriptor;
	}

	public String getServerInfo() {
		return servletContext.getServerInfo();
	}

	/**
	 * Returns null, not an empty wrapper, when the servlet context has no dispatcher for the path.
	 * That lets a caller such as VivJspPortlet.include detect a missing page.
	 */
	public PortletRequestDispatcher getRequestDispatcher(String path) {
		RequestDispatcher rd = servletContext.getRequestDispatcher(path);
		return rd == null ? null : new VivPortletRequestDispatcher(rd);
	}

	public PortletRequestDispatcher getNamedDispatcher(String name) {
		RequestDispatcher rd = servletContext.getNamedDispatcher(name);
		return rd == null ? null : new VivPortletRequestDispatcher(rd);
	}

	public InputStream getResourceAsStream(String path) {
		return servletContext.getResourceAsStream(path);
	}

	/**
	 * Together with getMinorVersion this reports version 2.0. Both are constants, not read from
	 * the servlet container.
	 */
	public int getMajorVersion() {
		return 2;
	}

	public int getMinorVersion() {
		return 0;
	}

	public String getMimeType(String file) {
		return servletContext.getMimeType(file);
	}

	public String getRealPath(String path) {
		return servletContext.getRealPath(path);
	}

	public Set<String> getResourcePaths(String path) {
		return servletContext.getResourcePaths(path);
	}

	public URL getResource(String path) throws MalformedURLException {
		return servletContext.getResource(path);
	}

	/**
	 * Attributes live in the portal's servlet context, so every portlet and servlet of that
	 * application sees the same set.
	 */
	public Object getAttribute(String name) {
		return servletContext.getAttribute(name);
	}

	public Enumeration<String> getAttributeNames() {
		return servletContext.getAttributeNames();
	}

	/**
	 * Parameters come from the portlet descriptor, so servlet-context init parameters are not
	 * visible through this method.
	 */
	public String getInitParameter(String name) {
		return descriptor.getInitParameter(name);
	}

	public Enumeration<String> getInitParameterNames() {
		return descriptor.getInitParameterNames();
	}

	public void log(String msg) {
		servletContext.log(msg);
	}

	public void log(String message, Throwable throwable) {
		servletContext.log(message, throwable);
	}

	public void removeAttribute(String name) {
		servletContext.removeAttribute(name);
	}

	public void setAttribute(String name, Object object) {
		servletContext.setAttribute(name, object);
	}

	public String getPortletContextName() {
		return descriptor.getContextName();
	}

	/**
	 * Always an empty enumeration, so no runtime option is offered.
	 */
	public Enumeration<String> getContainerRuntimeOptions() {
		return Collections.enumeration(Collections.<String>emptyList());
	}
}
