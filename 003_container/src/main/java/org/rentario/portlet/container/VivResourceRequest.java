package org.rentario.portlet.container;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import javax.portlet.PortletMode;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceURL;
import javax.portlet.WindowState;
import javax.servlet.http.HttpServletRequest;

/**
 * Request of a resource URL <ctx>/portal/<wid>/<resId>?p=<enc>. The portal forwards it to the
 * container, so the resource ID is the last segment of the original request URI.
 */
public class VivResourceRequest extends VivRequest implements ResourceRequest {

	public VivResourceRequest(HttpServletRequest req, String params, PortletMode pm, WindowState ws, VivContainerSession c) {
		super(req, params, pm, ws, c);
		// Query parameters of the resource URL other than the encoded p, such as the node id a
		// tree asks for, are parameters of the request too.
		for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet())
			if (!"p".equals(e.getKey()))
				getParameterMap().put(e.getKey(), e.getValue());
	}

	public String getResourceID() {
		String uri = (String) request.getAttribute("javax.servlet.forward.request_uri");
		if (uri == null)
			uri = request.getRequestURI();
		try {
			return URLDecoder.decode(uri.substring(uri.lastIndexOf('/') + 1), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/** The validation tag the client sent (If-None-Match), or null. */
	public String getETag() {
		return request.getHeader("If-None-Match");
	}

	public Map<String, String[]> getPrivateRenderParameterMap() {
		return container.getRenderParameterMap();
	}

	public String getCacheability() {
		return ResourceURL.PAGE;
	}

	public InputStream getPortletInputStream() throws IOException {
		return request.getInputStream();
	}

	public void setCharacterEncoding(String enc) throws UnsupportedEncodingException {
		request.setCharacterEncoding(enc);
	}

	public BufferedReader getReader() throws UnsupportedEncodingException, IOException {
		return request.getReader();
	}

	public String getCharacterEncoding() {
		return request.getCharacterEncoding();
	}

	public String getContentType() {
		return request.getContentType();
	}

	public int getContentLength() {
		return request.getContentLength();
	}

	public String getMethod() {
		return request.getMethod();
	}
}
