/*
 * Passes every content, buffer, locale and stream call of a portlet render or resource response
 * straight to the servlet response given to the constructor, with no buffering or header rewriting
 * of its own. The URL factories bind each new action, render or resource URL to the request this
 * response was built with, which is where the window ID comes from. The cache control is kept
 * exactly as passed in.
 */
package org.rentario.portlet.container;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;

import javax.portlet.CacheControl;
import javax.portlet.MimeResponse;
import javax.portlet.PortletURL;
import javax.portlet.ResourceURL;
import javax.servlet.http.HttpServletResponse;

/**
 * Render and resource responses: output goes straight to the servlet response, and URLs are made
 * for this response's portlet window.
 */
public abstract class VivMimeResponse extends VivResponse implements MimeResponse {
	/**
	 * There is no setter here, so getCacheControl returns the constructor's object, null included.
	 */
	private CacheControl cacheControl;

	public VivMimeResponse(HttpServletResponse resp, VivRequest req, CacheControl cache) {
		super(resp, req);
		cacheControl = cache;
	}

	public String getContentType() {
		return response.getContentType();
	}

	public void setContentType(String type) {
		response.setContentType(type);
	}

	public String getCharacterEncoding() {
		return response.getCharacterEncoding();
	}

	public PrintWriter getWriter() throws IOException {
		return response.getWriter();
	}

	public OutputStream getPortletOutputStream() throws IOException {
		return response.getOutputStream();
	}

	public Locale getLocale() {
		return response.getLocale();
	}

	public void setBufferSize(int size) {
		response.setBufferSize(size);
	}

	public int getBufferSize() {
		return response.getBufferSize();
	}

	public void flushBuffer() throws IOException {
		response.flushBuffer();
	}

	public void resetBuffer() {
		response.resetBuffer();
	}

	public boolean isCommitted() {
		return response.isCommitted();
	}

	public void reset() {
		response.reset();
	}

	/**
	 * The boolean picks the URL kind (false for render, true for action), and the URL reads the
	 * window from the request.
	 */
	public PortletURL createRenderURL() {
		return new VivPortletURL(false, request);
	}

	public PortletURL createActionURL() {
		return new VivPortletURL(true, request);
	}

	/**
	 * A resource URL gets the window ID and the underlying servlet request, not this portlet
	 * request.
	 */
	public ResourceURL createResourceURL() {
		return new VivResourceURL(request.getWindowID(), request.getVivRequest());
	}

	public CacheControl getCacheControl() {
		return cacheControl;
	}
}
