/*
 * Action-phase request that adds body access to the shared request base: the body stream comes
 * through getVivRequest, while the reader, encoding, length, content type and HTTP method are read
 * from the request field kept by the base class.
 */
package org.rentario.portlet.container;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.portlet.ActionRequest;
import javax.portlet.PortletMode;
import javax.portlet.WindowState;
import javax.servlet.http.HttpServletRequest;

public class VivActionRequest extends VivRequest implements ActionRequest {

	public VivActionRequest(HttpServletRequest req, String params, PortletMode pm, WindowState ws, VivContainerSession c)
			throws IOException {
		super(req, params, pm, ws, c);
	}

	public InputStream getPortletInputStream() throws IOException {
		return getVivRequest().getInputStream();
	}

	public String getCharacterEncoding() {
		return request.getCharacterEncoding();
	}

	public int getContentLength() {
		return request.getContentLength();
	}

	public String getContentType() {
		return request.getContentType();
	}

	public String getMethod() {
		return request.getMethod();
	}

	public BufferedReader getReader() throws UnsupportedEncodingException, IOException {
		return request.getReader();
	}

	public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException {

	}
}
