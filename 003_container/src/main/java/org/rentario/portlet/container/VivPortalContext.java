/*
 * Abstract portal base that holds portal properties and an info string, a fixed list of supported
 * modes and window states, a queue of events, and a table of container sessions listening per
 * event name. Container sessions register themselves as listeners when they are built and read and
 * clear stored parameters through the abstract methods. Subclasses supply parameter storage, the
 * remote user, role checks, the page context path, and how a portlet is expanded.
 */
package org.rentario.portlet.container;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import javax.portlet.PortalContext;
import javax.portlet.PortletMode;
import javax.portlet.WindowState;

public abstract class VivPortalContext implements PortalContext{
    public static final String PORTAL_ACTION = "portal.action";
	private Properties properties;
	private String portalInfoString;
	/**
	 * Unbounded queue, so put does not wait for space.
	 */
	private LinkedBlockingQueue<VivEvent> eventQueue = new LinkedBlockingQueue<VivEvent>();
	/**
	 * Maps an event name to the container sessions listening for it.
	 */
	private Hashtable<String, List<VivContainerSession>> eventListeners =
			new Hashtable<String, List<VivContainerSession>>();
	
	protected VivPortalContext(Properties properties, String portalInfoString) {
		super();
		this.properties = properties;
		this.portalInfoString = portalInfoString;
	}

	/**
	 * Static lists shared by every portal instance and filled once, when the class is loaded.
	 */
	private static List<PortletMode> supportedPortletModes = new ArrayList<PortletMode>();
	private static List<WindowState> supportedWindowStates = new ArrayList<WindowState>();
	static{
		supportedPortletModes.add(PortletMode.VIEW);
		supportedPortletModes.add(PortletMode.EDIT);
		supportedPortletModes.add(PortletMode.HELP);
		supportedWindowStates.add(WindowState.NORMAL);
		supportedWindowStates.add(WindowState.MINIMIZED);
		supportedWindowStates.add(WindowState.MAXIMIZED);
		supportedWindowStates.add(VivJspPortlet.WS_DOUBLEWIN);		
	}
	
	public String getPortalInfo() {
		return portalInfoString;
	}

	/**
	 * Assumes every value is a String, which holds for entries added through setProperty.
	 */
	public String getProperty(String key) {
		return (String) properties.get(key);
	}

	@SuppressWarnings("unchecked")
	public Enumeration<String> getPropertyNames() {
		return (Enumeration<String>)properties.propertyNames();
	}

	protected void setProperty(String key, String value) {
		properties.put(key, value);
	}

	public Properties getProperties() {
		return properties;
	}

	public Enumeration<PortletMode> getSupportedPortletModes() {
		return Collections.enumeration(supportedPortletModes);
	}

	public Enumeration<WindowState> getSupportedWindowStates() {
		return Collections.enumeration(supportedWindowStates);
	}
	
	protected abstract String getRemoteUser();
	
	/**
	 * An interrupted put is ignored, and the event is then not queued.
	 */
	protected void addToEventQ(String name, Serializable value){
		try {
			eventQueue.put(new VivEvent(name, value));
		} catch (InterruptedException e) {}
	}
	
	protected LinkedBlockingQueue<VivEvent> getEventQ(){
		return eventQueue;
	}
	
	/**
	 * Creates the list on the first registration for a name; registering the same session twice
	 * adds it twice.
	 */
	protected void addEventListener(String ev,VivContainerSession vivContainer){
		if(!eventListeners.containsKey(ev)){
			ArrayList<VivContainerSession> listeners=
					new ArrayList<VivContainerSession>();
			listeners.add(vivContainer);
			eventListeners.put(ev, listeners);
		}else{
			eventListeners.get(ev).add(vivContainer);
		}
	}
	
	protected abstract Map<String, String[]> getStoredParameters();
	public abstract String getStoredParameter(String pid);
	protected abstract void removeStoredParameter(String pid);
	protected abstract void removeAppParameters(String prefix);
	protected abstract String expandPortlet(String portletId);
	
	protected abstract String getPageContextPath();

	public abstract boolean isUserInRole(String role);
	
		
}
