/*
 * Wraps a multipart HTTP request so that its form fields and uploaded files can be read through
 * the usual request API. The constructor does all the work up front: Struts'
 * JakartaMultiPartRequest parses the body under a size limit and writes uploaded files under the
 * given folder. Any parse error becomes an IOException, so no instance exists for a failed parse.
 * After that, the parameter methods answer from the parsed fields and the file accessors list
 * uploads per field. Headers, session, paths and user data are read from the original request.
 */
package org.rentario.portal;

import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.apache.struts2.dispatcher.multipart.JakartaMultiPartRequest;
import org.rentario.portlet.container.VivMultipartRequest;

public class DoceMultipartRequest extends ServletRequestWrapper implements
		VivMultipartRequest, HttpServletRequest {
	/**
	 * Kept typed as HttpServletRequest because the wrapper superclass only holds a plain
	 * ServletRequest; every HTTP-specific getter below reads from it.
	 */
	private HttpServletRequest hr = null;
	/**
	 * Filled by the constructor and only read afterwards; it holds both the text fields and the
	 * uploaded files of the body.
	 */
	private JakartaMultiPartRequest mpr = null;

	/**
	 * The limit is passed as text because setMaxSize takes a string, e.g. 1048576 becomes
	 * "1048576"; the files land under uploadPath, which the caller must already have checked.
	 */
	@SuppressWarnings("deprecation")
	public DoceMultipartRequest(HttpServletRequest request, String uploadPath,
			int maxPostSize) throws IOException {
		super(request);
		hr = request;
		mpr = new JakartaMultiPartRequest();
		mpr.setMaxSize(Integer.toString(maxPostSize));
		mpr.parse(request, uploadPath);

		// Only the first error is reported and the rest are dropped; DocePortal.doPost catches
		// this exception and turns it into an upload-size message.
		List<String> errors = mpr.getErrors();
		if (!errors.isEmpty()) {
			throw new IOException(errors.get(0));
		}
	}

	@Override
	public boolean authenticate(HttpServletResponse arg0) throws IOException,
			ServletException {
		return false;
	}

	/**
	 * Names of the form fields that carried a file; text-only fields are answered by
	 * getParameterNames instead.
	 */
	public Enumeration<String> getFileParameterNames() {
		return mpr.getFileParameterNames();
	}

	/**
	 * Per field, so one input that sent several files yields several names, in step with getFile
	 * for the same field.
	 */
	public String[] getFileNames(String fieldName) {
		return mpr.getFileNames(fieldName);
	}

	public File[] getFile(String fieldName) {
		return mpr.getFile(fieldName);
	}

	@Override
	public Part getPart(String name) throws IOException, ServletException {
		return null;
	}

	@Override
	public Collection<Part> getParts() throws IOException, ServletException {
		return null;
	}

	@Override
	public void login(String username, String password)
			throws ServletException {
	}

	@Override
	public void logout() throws ServletException {
	}

	/**
	 * Parameter lookups go to the parsed multipart fields, not to the wrapped request.
	 */
	@Override
	public Enumeration<String> getParameterNames() {
		return mpr.getParameterNames();
	}

	@Override
	public String getParameter(String name) {
		return mpr.getParameter(name);
	}

	@Override
	public String[] getParameterValues(String name) {
		return mpr.getParameterValues(name);
	}

	/**
	 * Builds a fresh Hashtable on each call, so changes to the returned map never reach the
	 * parser; Hashtable takes no null key or value, so each listed name needs a values array.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, String[]> getParameterMap() {
		Hashtable<String, String[]> map = new Hashtable<String, String[]>();
		Enumeration<String> names = mpr.getParameterNames();
		String name;
		while (names.hasMoreElements()) {
			// The name is read once and used both as the key and for the values lookup.
			map.put(name = names.nextElement(), mpr.getParameterValues(name));
		}
		return map;
	}

	@Override
	public String getAuthType() {
		return hr.getAuthType();
	}

	@Override
	public String getContextPath() {
		return hr.getContextPath();
	}

	@Override
	public Cookie[] getCookies() {
		return hr.getCookies();
	}

	@Override
	public long getDateHeader(String name) {
		return hr.getDateHeader(name);
	}

	@Override
	public String getHeader(String name) {
		return hr.getHeader(name);
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		return hr.getHeaderNames();
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		return hr.getHeaders(name);
	}

	@Override
	public int getIntHeader(String name) {
		return hr.getIntHeader(name);
	}

	@Override
	public String getMethod() {
		return hr.getMethod();
	}

	@Override
	public String getPathInfo() {
		return hr.getPathInfo();
	}

	@Override
	public String getPathTranslated() {
		return hr.getPathTranslated();
	}

	@Override
	public String getQueryString() {
		return hr.getQueryString();
	}

	@Override
	public String getRemoteUser() {
		return hr.getRemoteUser();
	}

	@Override
	public String getRequestURI() {
		return hr.getRequestURI();
	}

	@Override
	public StringBuffer getRequestURL() {
		return hr.getRequestURL();
	}

	@Override
	public String getRequestedSessionId() {
		return hr.getRequestedSessionId();
	}

	@Override
	public String getServletPath() {
		return hr.getServletPath();
	}

	@Override
	public HttpSession getSession() {
		return hr.getSession();
	}

	@Override
	public HttpSession getSession(boolean create) {
		return hr.getSession(create);
	}

	@Override
	public Principal getUserPrincipal() {
		return hr.getUserPrincipal();
	}

	@Override
	public boolean isRequestedSessionIdFromCookie() {
		return hr.isRequestedSessionIdFromCookie();
	}

	@Override
	public boolean isRequestedSessionIdFromURL() {
		return hr.isRequestedSessionIdFromURL();
	}

	@Override
	@Deprecated
	public boolean isRequestedSessionIdFromUrl() {
		return hr.isRequestedSessionIdFromUrl();
	}

	@Override
	public boolean isRequestedSessionIdValid() {
		return hr.isRequestedSessionIdValid();
	}

	@Override
	public boolean isUserInRole(String role) {
		return hr.isUserInRole(role);
	}
}
