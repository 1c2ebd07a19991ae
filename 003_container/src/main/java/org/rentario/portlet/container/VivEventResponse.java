/*
 * Reuses the action response for events, so the container reads the window state and portlet mode
 * from it the same way; setRenderParameters copies the event request's parameter map.
 */
package org.rentario.portlet.container;

import javax.portlet.EventRequest;
import javax.portlet.EventResponse;
import javax.servlet.http.HttpServletResponse;

public class VivEventResponse extends VivActionResponse implements EventResponse {
	protected VivEventResponse(HttpServletResponse response, VivEventRequest request,
						VivContainerSession container){
		super(response,request,container);
	}

    @Override
    public void setRenderParameters(EventRequest request) {
	super.setRenderParameters(request.getParameterMap());
    }

}
