/*
 * Help portlet built on the shared JSP portlet base; its action handler is empty, so submitted
 * actions change no state.
 */
package org.rentario.portlets.help;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;

import org.rentario.portal.DoceJspPortlet;

public class PortalHelp extends DoceJspPortlet {
	@Override
	public void processAction(ActionRequest request, ActionResponse response)
			throws PortletException, IOException {
		
	}
}
