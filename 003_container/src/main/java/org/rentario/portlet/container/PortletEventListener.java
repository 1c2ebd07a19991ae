/*
 * Callback contract for code that runs a portlet's event phase, reporting failure as
 * PortletException.
 */
package org.rentario.portlet.container;

import javax.portlet.EventRequest;
import javax.portlet.EventResponse;
import javax.portlet.PortletException;

public interface PortletEventListener {
	public void handleEvent(final EventRequest request, final EventResponse response)
			throws PortletException;
}
