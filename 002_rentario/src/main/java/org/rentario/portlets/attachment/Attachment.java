package org.rentario.portlets.attachment;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletSession;

import org.apache.commons.beanutils.BeanUtils;
import org.rentario.portal.DoceJspPortlet;

public class Attachment extends DoceJspPortlet {
    @Override
    public void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
        PortletSession ps = request.getPortletSession();
        AttachmentBean file = (AttachmentBean) ps.getAttribute("resource");
        try {
            BeanUtils.populate(file, request.getParameterMap());
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            throw new PortletException(e);
        }
    }
}
