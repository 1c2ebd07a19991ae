/*
 * A page holding exactly one portlet application and identified by that application's portlet id.
 * It always reports itself as a bookmark, not public and not in edit mode, with its own
 * application as the maximized one. Request parameters, except "portal.action", are kept in a
 * synchronized map. The application can be rebuilt from its own preferences. The portal context is
 * transient, so after deserialization restoreContext must run before reInitApp.
 */
package org.rentario.portal;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.portlet.PortletException;
import javax.portlet.WindowState;
import javax.servlet.http.HttpSession;

import org.rentario.portlet.container.VivContainerSession;
import org.rentario.portlet.container.VivJspPortlet;

public class VivBookmark implements VivPage, Serializable {
	private static final long serialVersionUID = -3529618434686779052L;
	private VivContainerSession application;
	private String id;
	private transient DocePortalContext _portal = null;
	private boolean isTemporary;
    protected VivBookmark(DocePortalContext portal,VivContainerSession app, boolean isTemp){
    	application = app;
        id = app.getPortletID();
        isTemporary = isTemp;
		_portal = portal;
    }
    /**
     * Only temporary bookmarks release anything. Afterwards application and storedParameters are
     * null, so methods that use them must not be called.
     */
    public void destroy(HttpSession s) {
        if(isTemporary){
        	application.destroy(s);
        	application = null;
        	storedParameters.clear();
        	storedParameters = null;
        }
    }
    /**
     * Returns null for any id other than the bookmark's own.
     */
    public VivContainerSession getApplication(String appId) {
        if(id.equals(appId)) return application;
        else return null;
    }
    public String getID() { return id; }
    public String getTitle() {
        return application.getPortletTitle();
    }
    public boolean isBookmark() { return true; }
    public VivContainerSession getAppForClass(String className) { return null; }
	public boolean isPublic() { return false; }
	public boolean isEditMode() { return false; }
	public String getMaximizedID() { return application.getPortletID(); }
	protected Map<String, String[]> storedParameters = 
			Collections.synchronizedMap( new HashMap<String, String[]>() );
	public Map<String, String[]> getStored() { return storedParameters; }
	/**
	 * Stores the parameter arrays themselves. A later call replaces earlier values for the same
	 * key.
	 */
	public void storeParameters(Map<String, String[]> map) {
		for(String key:map.keySet()){
			if(!key.equals("portal.action")){
				storedParameters.put(key, map.get(key));
			}
		}
	}
	/**
	 * Ids that do not match leave everything unchanged. The preferences are read before destroy,
	 * so the new session reuses them and their descriptor. A PortletException is printed and not
	 * rethrown.
	 */
	public void reInitApp(String appId, HttpSession s) {
		try {
			if(application.getPortletID().equals(appId)){
				DocePortletPreferences pref = 
						(DocePortletPreferences) application.getPreferences();
				application.destroy(s);
				storedParameters.clear();
				application = 
					new VivContainerSession(
							appId,
							_portal, 
							pref,
							pref.getDescriptor());
			}
		} catch (PortletException e) {
			e.printStackTrace();
		}
	}
    private void writeObject(ObjectOutputStream out) throws IOException{
		out.defaultWriteObject();
    }
	public	void restoreContext(DocePortalContext portal){
		_portal = portal;
	}
    /**
     * Prefers the WS_DOUBLEWIN state, then MAXIMIZED. Returns "" on success, or a message when the
     * application supports neither state.
     */
    public String expandPortlet(String portletId) {
        if(application.supportState(VivJspPortlet.WS_DOUBLEWIN)){
        	application.setState(VivJspPortlet.WS_DOUBLEWIN);
        }else {
        	if(application.supportState(WindowState.MAXIMIZED))
        		application.setState(WindowState.MAXIMIZED);
        	else 
        		return "приложение не поддерживает развёрнутый режим";
        }
        return "";
    }
}
