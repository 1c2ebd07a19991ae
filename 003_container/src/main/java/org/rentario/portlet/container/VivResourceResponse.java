/*
 * Resource response that passes locale, character encoding and content length straight to the
 * servlet response held by the base class, and starts with a new cache control of its own.
 */
package org.rentario.portlet.container;

import java.util.Locale;

import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletResponse;

public class VivResourceResponse extends VivMimeResponse implements ResourceResponse {

	public VivResourceResponse(HttpServletResponse resp, VivContainerSession container, VivResourceRequest req) {
		super(resp, req, new VivCacheControl());
	}

	public void setLocale(Locale loc) {
		response.setLocale(loc);
	}

	public void setCharacterEncoding(String charset) {
		response.setCharacterEncoding(charset);
	}

	public void setContentLength(int len) {
		response.setContentLength(len);
	}
}
