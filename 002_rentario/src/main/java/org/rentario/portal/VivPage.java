/*
 * Declares what portal code needs from a page: its ID, title and access flags, lookup of container
 * sessions by ID or portlet class, the maximized portlet, stored request parameters, per-session
 * teardown and re-initialization, portlet expansion, and whether the page is being edited.
 */
package org.rentario.portal;

import java.io.Serializable;
import java.util.Map;

import javax.portlet.PortletException;
import javax.servlet.http.HttpSession;

import org.rentario.portlet.container.VivContainerSession;

/**
 * Содержит коллекцию VivContainerSession и задает вид страниц
 */
public interface VivPage extends Serializable {
	public String getTitle();
	public String getID();
	public boolean isBookmark();
	public boolean isPublic(); 
	public void destroy(HttpSession session);
	public VivContainerSession getApplication(String id);
	public VivContainerSession getAppForClass(String portletClass);
	public String getMaximizedID();
	public Map<String, String[]> getStored();
	public void storeParameters(Map<String, String[]> parameters);
	public void reInitApp(String appId, HttpSession session) throws PortletException;
	public String expandPortlet(String portletUID);
	public boolean isEditMode();
}
