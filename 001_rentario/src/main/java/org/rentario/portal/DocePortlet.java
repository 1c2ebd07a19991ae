package org.rentario.portal;

import java.util.Properties;

import javax.portlet.Portlet;
import javax.portlet.PortletRequest;

import org.rentario.base.DoceSession;
import org.rentario.base.Rentario;

public abstract class DocePortlet implements Portlet {
    /**
     * Restarts the Rentario session from the request's "org.rentario.DoceSession" and
     * "org.rentario.ServerProfile" attributes. Pair each call with stopRentarioThread().
     */
    protected void startRentarioThread(PortletRequest request) {
        DoceSession s = (DoceSession) request.getAttribute("org.rentario.DoceSession");
        Properties p = (Properties) request.getAttribute("org.rentario.ServerProfile");
        Rentario.restartSession(s, p, null);
    }
    protected void stopRentarioThread() {
        org.rentario.base.Rentario.stopSession();    }
}
