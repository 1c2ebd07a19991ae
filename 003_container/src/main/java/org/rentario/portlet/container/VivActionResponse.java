/*
 * Action-phase response that records the portlet's mode and window state changes, writes render
 * parameters into the container session's shared map, and queues events in the portal context.
 */
package org.rentario.portlet.container;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import javax.portlet.ActionResponse;
import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

public class VivActionResponse extends VivResponse implements ActionResponse {
	private PortletMode _mode;
	private WindowState _state;
	private VivContainerSession _container;

	/**
	 * Mode and state start as the request's current values, so getters return those until a setter
	 * changes them.
	 */
	public VivActionResponse(HttpServletResponse resp, VivRequest request, VivContainerSession container) {
		super(resp, request);
		this._mode = request.getPortletMode();
		this._state = request.getWindowState();
		this._container = container;
	}

	public PortletMode getPortletMode() {
		return this._mode;
	}

	/**
	 * The returned map is the container session's own map, so changes made here are seen by later
	 * render calls.
	 */
	public Map<String, String[]> getRenderParameterMap() {
		return this._container.getRenderParameterMap();
	}

	public WindowState getWindowState() {
		return this._state;
	}

	public void sendRedirect(String location, String screenName) throws IOException {
	}

	public void sendRedirect(String location) throws IOException {
	}

	/**
	 * The name is removed both from the portal context's stored parameters and from this window's
	 * render parameters, so neither source brings it back.
	 */
	public void removePublicRenderParameter(String name) {
		this.getVivPortalContext().removeStoredParameter(name);
		this._container.getRenderParameterMap().remove(name);
	}

	/** Queues the event in the portal context under the local part of its name. */
	public void setEvent(QName name, Serializable value) {
		// Only the local part is kept, so two event names with the same local part but different
		// namespaces land under the same queue key.
		super.getVivPortalContext().addToEventQ(name.getLocalPart(), value);
	}

	/** Queues the event in the portal context under the given name. */
	public void setEvent(String name, Serializable value) {
		super.getVivPortalContext().addToEventQ(name, value);
	}

	public void setPortletMode(PortletMode mode) throws PortletModeException {
		_mode = mode;
	}

	public void setRenderParameter(String key, String value) {
		// A single value is wrapped in a one-element array, replacing any values already stored
		// under the key.
		this._container.getRenderParameterMap().put(key, new String[] { value });
	}

	public void setRenderParameter(String key, String[] values) {
		this._container.getRenderParameterMap().put(key, values);
	}

	@Override
	public void setRenderParameters(Map<String, String[]> parameters) {
		this._container.getRenderParameterMap().putAll(parameters);
	}

	public void setWindowState(WindowState state) throws WindowStateException {
		this._state = state;
	}

}
