/*
 * Pairs a portlet request with the event being delivered, built by the container session's event
 * phase; getMethod always reports POST, whatever the HTTP request used.
 */
package org.rentario.portlet.container;

import javax.portlet.Event;
import javax.portlet.EventRequest;
import javax.portlet.PortletMode;
import javax.portlet.WindowState;
import javax.servlet.http.HttpServletRequest;

public class VivEventRequest extends VivRequest implements EventRequest {
    private VivEvent _event;

    protected VivEventRequest(HttpServletRequest request, String renderParameters,
		    		PortletMode mode, WindowState state, VivContainerSession container, VivEvent event){
		super(request,renderParameters,mode,state, container);
		_event = event;
    }

    public Event getEvent() {
        return _event;
    }

    public String getMethod() {
        return "POST";
    }

}
