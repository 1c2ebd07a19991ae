/*
 * Handles the action phase of the attachment card portlet. It takes the card's AttachmentBean from
 * the portlet session, copies the posted form fields into it, and on a "save" action passes the
 * first uploaded file, if there is one, to AttachmentBean.save. A failure in either step is
 * rethrown as a PortletException.
 */
package org.rentario.portlets.attachment;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletSession;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.rentario.DoceException;
import org.rentario.portal.DoceJspPortlet;
import org.rentario.portlet.container.VivMultipartRequest;
import org.rentario.portlet.container.VivRequest;

public class Attachment extends DoceJspPortlet {
    @Override
    public void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
        PortletSession ps = request.getPortletSession();
        // The bean must already be in the session under "resource"; this portlet only reads it and
        // never creates it.
        AttachmentBean file = (AttachmentBean) ps.getAttribute("resource");
        try {
            // BeanUtils matches each parameter name to a bean property setter, so a posted "title"
            // calls setTitle and "editorsValue" calls setEditorsValue, which drops the cached
            // editors.
            BeanUtils.populate(file, request.getParameterMap());
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            throw new PortletException(e);
        }
        if ("save".equals(request.getParameter("action"))) try {
            // DocePortal hands a multipart post on as a VivMultipartRequest; the file field is
            // named with the portlet namespace, as all fields of the portal form are.
            HttpServletRequest http = ((VivRequest) request).getVivRequest();
            String field = response.getNamespace() + "upload";
            // Only the first file of the field and its first name are used; a non-multipart post
            // or an empty field calls save(null, null), which keeps any stored file.
            if (http instanceof VivMultipartRequest && ((VivMultipartRequest) http).getFile(field) != null)
                file.save(((VivMultipartRequest) http).getFile(field)[0], ((VivMultipartRequest) http).getFileNames(field)[0]);
            else
                file.save(null, null);
        } catch (DoceException e) {
            throw new PortletException(e);
        }
    }
}
