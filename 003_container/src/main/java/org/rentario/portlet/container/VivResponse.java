package org.rentario.portlet.container;

import javax.portlet.PortletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Base of the portlet responses. Properties become HTTP headers of the servlet response, which is
 * null for events. The namespace is the window ID plus "_", the prefix the portal strips from
 * form fields.
 */
public abstract class VivResponse implements PortletResponse {
	protected HttpServletResponse response;
	protected VivRequest request;

	public VivResponse(HttpServletResponse resp, VivRequest req) {
		response = resp;
		request = req;
	}

	protected VivPortalContext getVivPortalContext() {
		return request.getContainer().getPortalContext();
	}

	public HttpServletResponse getVivResponse() {
		return response;
	}

	public void addProperty(String key, String value) {
		if (response != null)
			response.addHeader(key, value);
	}

	public void setProperty(String key, String value) {
		if (response != null)
			response.setHeader(key, value);
	}

	public void addProperty(Cookie cookie) {
		if (response != null)
			response.addCookie(cookie);
	}

	/** Element properties have no HTTP form and are dropped. */
	public void addProperty(String key, Element element) {
	}

	public String encodeURL(String path) {
		return response == null ? path : response.encodeURL(path);
	}

	public String getNamespace() {
		return request.getWindowID() + "_";
	}

	public Element createElement(String tagName) throws DOMException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement(tagName);
		} catch (ParserConfigurationException e) {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, e.getMessage());
		}
	}
}
