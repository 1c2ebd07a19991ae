package org.rentario.portlet.container;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.portlet.ResourceURL;
import javax.servlet.http.HttpServletRequest;

/**
 * URL of a portlet resource: <ctx>/portal/<wid>/<resId>?p=<enc>, where enc carries the parameters
 * and properties (see VivAbstractURL) and names the window in the "wid" property.
 */
public class VivResourceURL extends VivAbstractURL implements ResourceURL {
	private String windowId;
	private String contextPath;
	private String resourceId = "";
	private String cacheability = PAGE;

	public VivResourceURL(String wid, HttpServletRequest req) {
		windowId = wid;
		contextPath = req.getContextPath();
		setProperty(VivRequest.WINDOW_PROPERTY, wid);
	}

	public void setResourceID(String id) {
		resourceId = id == null ? "" : id;
	}

	public String getCacheability() {
		return cacheability;
	}

	public void setCacheability(String cacheLevel) {
		cacheability = cacheLevel;
	}

	@Override
	public String toString() {
		try {
			return contextPath + "/portal/" + windowId + "/" + URLEncoder.encode(resourceId, "UTF-8") + "?p="
					+ getSingleParameter();
		} catch (UnsupportedEncodingException e) {
			return e.getMessage();
		}
	}
}
