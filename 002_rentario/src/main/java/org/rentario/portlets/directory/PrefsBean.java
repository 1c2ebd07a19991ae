/*
 * Form over three portlet preferences: the portlet title, UserManagers and NetAdmins. The
 * constructor reads their current values, request parameters fill the fields, and save writes all
 * three back and stores them. A failed save returns false and keeps the exception message for
 * getErrMessage; a successful one clears it.
 */
package org.rentario.portlets.directory;

import java.io.IOException;
import java.io.Serializable;

import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.ReadOnlyException;
import javax.portlet.ValidatorException;

public class PrefsBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private String portletTitle;
    private String userManagers;
    private String netAdmins;
    private String errMessage = null;

    public PrefsBean(PortletRequest request) {
        PortletPreferences preferences = request.getPreferences();
        // A preference that is not set leaves its field null.
        portletTitle = preferences.getValue("javax.portlet.title", null);
        userManagers = preferences.getValue("UserManagers", null);
        netAdmins = preferences.getValue("NetAdmins", null);
    }

    public boolean save(PortletPreferences p){
        try {
            p.setValue("javax.portlet.title", portletTitle);
            p.setValue("UserManagers", userManagers);
            p.setValue("NetAdmins", netAdmins);
            // An exception from setValue or store skips the success path, so errMessage is set and
            // false is returned.
            p.store();
            errMessage = null;
            return true;
        } catch (ReadOnlyException | ValidatorException | IOException e) {
            errMessage = e.getMessage();
            return false;
        }
    }

    public String getPortletTitle() {
        return portletTitle;
    }

    public void setPortletTitle(String portletTitle) {
        this.portletTitle = portletTitle;
    }

    public String getUserManagers() {
        return userManagers;
    }

    public void setUserManagers(String userManagers) {
        this.userManagers = userManagers;
    }

    public String getNetAdmins() {
        return netAdmins;
    }

    public void setNetAdmins(String netAdmins) {
        this.netAdmins = netAdmins;
    }

    public String getErrMessage() {
        return errMessage;
    }

}
