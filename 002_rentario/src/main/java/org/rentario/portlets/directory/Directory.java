/*
 * Portlet entry point for the directory. Each action request copies all its parameters into the
 * DirectoryBean stored in the session under "directory", then runs the ACTIONS value named by the
 * "action" parameter to open, save or close a form, or to store preferences in EDIT mode. Resource
 * requests serve the department tree ("deptree.json") and the folder list ("list.json") from the
 * same bean. The bean is read from the session but never created here, so it must already be
 * stored there before either kind of request arrives.
 */
package org.rentario.portlets.directory;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.rentario.DoceException;
import org.rentario.portal.DoceJspPortlet;

public class Directory extends DoceJspPortlet {

    /**
     * Values accepted in the "action" parameter. NEW_ADDRESSEE and EDIT_ADDRESSEE reach no branch
     * of the switch, so they only populate the bean.
     */
    enum ACTIONS {
        NEW_DEPARTMENT,
        NEW_EMPLOYEE,
        NEW_ADDRESSEE,
        EDIT_DEPARTMENT,
        EDIT_EMPLOYEE,
        EDIT_ADDRESSEE,
        SAVE_FORM,
        CLOSE_FORM
    }

    @Override
    public void processAction(ActionRequest request, ActionResponse response)
            throws PortletException, IOException {
        DirectoryBean directory = (DirectoryBean) request.getPortletSession()
                .getAttribute("directory");
        // Populating runs before the switch, so SAVE_FORM saves the values submitted in this same
        // request.
        directory.populate(request.getParameterMap());
        // r:commList of the employee form takes its action (<name>_action of its URL) in the render
        response.setRenderParameters(request.getParameterMap());
        ACTIONS action = null;
        String action_str = request.getParameter("action");
        if (action_str != null) {
            // valueOf throws IllegalArgumentException for any text that is not a constant name,
            // and that exception is not caught here.
            action = ACTIONS.valueOf(action_str);
        }
        if (action != null) {
            try {
                switch (action) {
                case NEW_DEPARTMENT:
                    directory.editDepartment(null);
                    break;
                case EDIT_DEPARTMENT:
                    directory.editDepartment(request.getParameter("uid"));
                    break;
                case NEW_EMPLOYEE:
                    directory.editEmployee(null);
                    break;
                case EDIT_EMPLOYEE:
                    directory.editEmployee(request.getParameter("uid"));
                    break;
                case SAVE_FORM:
                    // In EDIT mode the form being saved is the preferences page. A successful
                    // store returns the portlet to VIEW and recomputes the role flags from the new
                    // values. On failure the mode stays EDIT, and PrefsBean keeps the error
                    // message.
                    if (request.getPortletMode() == PortletMode.EDIT){
                        if (directory.getPrefsBean().save(request.getPreferences())){
                            response.setPortletMode(PortletMode.VIEW);
                            directory.reloadPrefs(request.getPreferences());
                        }
                    } else {
                        directory.saveForm();
                    }
                    break;
                case CLOSE_FORM:
                    directory.closeForm();
                    break;
                }
            } catch (DoceException e) {
                // Errors from loading or saving records reach the container as a PortletException.
                throw new PortletException(e);
            }
        }
    }

    @Override
    public void serveResource(ResourceRequest request, ResourceResponse response)
            throws PortletException, IOException {
        String id = request.getResourceID();
        // The tree asks for one node by its "id" parameter; printDepartmentNode treats null or
        // "root" as the node listing every organisation.
        if ("deptree.json".equals(id)) {
            try {
                response.setContentType("application/json;charset=UTF-8");
                DirectoryBean directory = (DirectoryBean) request
                        .getPortletSession().getAttribute("directory");
                directory.printDepartmentNode(request.getParameter("id"),
                        response);
                // One node with its children counts as a single item, so the range is fixed.
                response.addProperty("Content-Range", "items 0-0/1");
            } catch (DoceException e) {
                throw new PortletException(e);
            }
        } else if ("list.json".equals(id)) {
            try {
                response.setContentType("application/json;charset=UTF-8");
                DirectoryBean directory = (DirectoryBean) request
                        .getPortletSession().getAttribute("directory");
                // printList sets its own Content-Range from the number of rows.
                directory.printList(response);
            } catch (DoceException e) {
                throw new PortletException(e);
            }
        }
    }

}
