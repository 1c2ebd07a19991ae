package org.rentario.portlets.preferences;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;

import org.apache.commons.beanutils.BeanUtils;
import org.rentario.base.Rentario;
import org.rentario.portal.DoceJspPortlet;

/**
 * The preferences application: the submitted form is bound onto the beans of the view, the user's
 * preferred comms are saved, and for DoceAdmins the site settings, portal title and logo action
 * too, which all live in the site profile.
 */
public class Preferences extends DoceJspPortlet {
	@Override
	public void processAction(ActionRequest request, ActionResponse response)
			throws PortletException, IOException {
		// r:commList of the view takes its action (<name>_action of its URL) in the render
		response.setRenderParameters(request.getParameterMap());
		try {
			FacesBean faces = new FacesBean();
			BeanUtils.populate(faces, request.getParameterMap());
			// unchecked boxes send nothing; the array setters have no getter of their type to bind by
			faces.setUserPreferedComm(values(request, "userPreferedComm"));
			faces.updateCommPreferences(request);
			if (request.isUserInRole("DoceAdmins")) {
				BeanUtils.populate(new PagesBean(), request.getParameterMap());
				PPrefSystemBean system = new PPrefSystemBean();
				BeanUtils.populate(system, request.getParameterMap());
				system.setDefaultComm(values(request, "defaultComm"));
				system.setLdapIsActiveDirectory(request.getParameter("ldapIsActiveDirectory"));
				system.store();
			}
			Rentario.getSiteProfile().save();
		} catch (Exception e) {
			throw new PortletException(e);
		}
	}

	private static String[] values(ActionRequest request, String name) {
		String[] v = request.getParameterValues(name);
		return v == null ? new String[0] : v;
	}
}
