/*
 * Implements the personal cabinet portlet. Its action phase reads the CabinetBean stored in the
 * session under "cabinet", fills it from the request, and dispatches on the "action" parameter.
 * Those actions cover out-of-office delegation, favourites, messages, and opening or composing
 * documents through "NewApplication" events. The cabinet's contact may differ from the current
 * user, in which case favourites are forwarded as an event, removal is skipped and opened
 * documents carry that contact's UID. A separate "do" parameter handles preference submission,
 * serveResource renders a content preview as HTML, and handleEvent does nothing.
 */
package org.rentario.portlets.cabinet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.EventRequest;
import javax.portlet.EventResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.DoceContainer;
import org.rentario.base.DoceContent;
import org.rentario.base.DoceMessage;
import org.rentario.base.Rentario;
import org.rentario.delegation.OutOfOfficeDelegation;
import org.rentario.dir.Contact;
import org.rentario.ecm.DoceAttachment;
import org.rentario.ecm.DoceDocument;
import org.rentario.ecm.ECM;
import org.rentario.portal.DoceFavorits;
import org.rentario.portal.DoceJspPortlet;
import org.rentario.portal.fop.DoceDocRenderer;
import org.rentario.portlet.container.PortletEventListener;
import org.rentario.portlet.container.VivPortalContext;

public class Cabinet extends DoceJspPortlet implements PortletEventListener {

    @Override
    public void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
        // Every failure in the action phase is printed and rethrown as a PortletException.
        try {
            action(request, response);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PortletException(e);
        }
    }

    private void action(ActionRequest request, ActionResponse response) throws Exception {
        PortletSession ps = request.getPortletSession();

        CabinetBean cabinet = (CabinetBean) ps.getAttribute("cabinet");
        // The bean takes the posted form values before dispatch, so each branch below sees them.
        cabinet.populate(request.getParameterMap());

        String action = request.getParameter("action");
        // Disabling sets the end date to now and saves the profile, then mirrors the saved flag
        // into the session under "outOufOfficeEnabled".
        if ("disableDelegation".equals(action)) {
            try {
                OutOfOfficeDelegation profile = new OutOfOfficeDelegation(cabinet.getContact());
                profile.setEnabled(false);
                profile.setToDate(new Date());
                profile.save();
                request.getPortletSession().setAttribute("outOufOfficeEnabled", profile.isEnabled());
                // an open form shows the saved state
                cabinet.getOutOfOfficeFolder().setContact(cabinet.getContact());
            } catch (Exception e) {
                throw new PortletException(e);
            }
        } else if ("delegation".equals(action)) {
            DelegationBean delegation = cabinet.getOutOfOfficeFolder();
            delegation.action(request, response);
        } else if ("addToFavorits".equals(action)) {
            String id = request.getParameter("id");
            if (id != null) {
                // When the cabinet shows another contact, the item is not added here; an
                // "addToFavorits" event carrying the content ID under "content" is fired instead.
                // Otherwise it goes straight into the current user's folder.
                if (!Rentario.getCurrentUser().equals(cabinet.getContact())) {
                    Hashtable<String, String> val = new Hashtable<>();
                    val.put("content", id);
                    response.setEvent("addToFavorits", val);
                } else {
                    try {
                        addToFavorits(id);
                    } catch (DoceException e) {
                        throw new PortletException(e);
                    }
                }
            }
        } else if ("removeFromFavorits".equals(action)) {
            // Removal runs only in the user's own cabinet; for another contact the request is
            // ignored without error.
            if (Rentario.getCurrentUser().equals(cabinet.getContact())) {
                String id = request.getParameter("id");
                try {
                    DoceContent dc = ECM.getContent(new DoceUID(id));
                    // a contact comes out of the favourites' list, other content out of the user's folder
                    if (dc instanceof Contact)
                        DoceFavorits.rm(Rentario.getCurrentUser(), (Contact) dc);
                    else if (dc != null)
                        ECM.removeContent(dc, ECM.getContainer(Rentario.getCurrentUser().getUniversalID()));
                } catch (Exception e) {
                    throw new PortletException(e);
                }
            }
        } else if ("markMessage".equals(action)) {
            String id = request.getParameter("message");
            try {
                // The message is loaded by its UID bytes, and only its recipient may mark it read;
                // anyone else's request is silently ignored.
                DoceMessage m = new DoceMessage((new DoceUID(id)).getBytes(), Rentario.getConnection());
                if (Rentario.getCurrentUser().equals(m.getRecipient())) {
                    m.setUnread(false, Rentario.getConnection());
                }
            } catch (DoceException e) {
                throw new PortletException(e);
            }
        } else if ("removeMessage".equals(action)) {
            String id = request.getParameter("message");
            try {
                DoceMessage m = new DoceMessage((new DoceUID(id)).getBytes(), Rentario.getConnection());
                // The same recipient check guards deletion.
                if (Rentario.getCurrentUser().equals(m.getRecipient())) {
                    m.delete(Rentario.getConnection());
                }
            } catch (DoceException e) {
                throw new PortletException(e);
            }
        } else if ("openDoc".equals(action)) {
            String id = request.getParameter("id");
            String task = request.getParameter("task");
            String pv = request.getParameter("preview");
            Hashtable<String, String> val = new Hashtable<>();

            // The class name is always set; uid, task, asId and preview are added only when
            // present.
            val.put("class", ".portlets.Document");

            if (id != null) val.put("uid", id);
            if (task != null) val.put("task", task);
            // asId carries the cabinet contact's UID only when that contact is not the current
            // user.
            if (!Rentario.getCurrentUser().equals(cabinet.getContact()))
                val.put("asId", cabinet.getContact().getUniversalID().toString());
            if (pv != null) val.put("preview", pv);
            response.setEvent("NewApplication", val);
        } else if ("composeDocument".equals(action)) {
            String to = request.getParameter("to");
            String tmpl = request.getParameter("template");
            String cl = request.getParameter("class");
            // Without a "to" parameter no event is fired; the class defaults to
            // ".portlets.Document" and context is always "document".
            if (to != null) {
                Hashtable<String, String> val = new Hashtable<>();
                val.put("to", to);
                if (tmpl != null) val.put("template", tmpl);
                val.put("class", cl == null ? ".portlets.Document" : cl);
                val.put("context", "document");
                response.setEvent("NewApplication", val);
            }
        }

        // The "do" parameter is checked after the action dispatch, so one request can both run an
        // action and submit preferences.
        action = request.getParameter("do");
        if ("submitPreferences".equals(action)) {
            doSubmitPreferences(request, response);
        }
    }

    /**
     * Stores the title and chosen user in the preferences, sets "cachedAction" to "select" and
     * drops "cachedSelect" from the session. It then clears the bean's contact and passes the
     * chosen user ID as the "asId" render parameter.
     */
    private void doSubmitPreferences(ActionRequest request, ActionResponse response) throws PortletException, IOException {
        PortletSession ps = request.getPortletSession();
        String title = request.getParameter("Title");
        String empId = request.getParameter("PreferedUser");
        PortletPreferences prefs = request.getPreferences();
        prefs.setValue("javax.portlet.title", title);
        prefs.setValue("PreferedUser", empId);
        ps.setAttribute("cachedAction", "select");
        ps.removeAttribute("cachedSelect");
        // The values are written with store only after both setValue calls, so they are saved
        // together.
        prefs.store();
        ((CabinetBean) ps.getAttribute("cabinet")).setContact(null);
        response.setRenderParameter("asId", empId);
    }

    public void handleEvent(EventRequest request, EventResponse response) throws PortletException {
    }

    public void serveResource(ResourceRequest request,
                              ResourceResponse response)
            throws PortletException, IOException {
        // The resource ID is used directly as the content identifier for the lookup.
        String id = request.getResourceID();
        try {
            // Content type and encoding are set before branching, since every branch writes HTML.
            response.setContentType("text/html");
            response.setCharacterEncoding("UTF-8");
            DoceContent c = ECM.getContent(id);
            if (c instanceof DoceDocument) {
                // the server profile may leave out the web app's own FO-to-HTML stylesheet
                Properties p = ((VivPortalContext) request.getPortalContext()).getProperties();
                // The stylesheet path is filled in only when the property is missing, so a
                // configured value is kept.
                if (p.getProperty("rentario.fo2html-xsl") == null)
                    p.setProperty("rentario.fo2html-xsl", getPortletContext().getRealPath("/WEB-INF/fo2html.xsl"));
                DoceDocRenderer dr = new DoceDocRenderer(request.getPortalContext(), request.getLocale());
                // The document renderer writes to the byte output stream, while the other branches
                // use the character writer.
                dr.transform(1, (DoceDocument) c, Rentario.getConnection(), response.getPortletOutputStream());
            } else if (c instanceof DoceAttachment) {
                // Attachments and all other content get a fixed HTML notice instead of a
                // rendering.
                PrintWriter pw = response.getWriter();
                pw.print("<html><body><h3>Просмотр приложений находится в стадии проектирования</h3></body></html>");
                pw.flush();
            } else {
                PrintWriter pw = response.getWriter();
                pw.print("<html><body><h3>Этот ресурс не поддерживает просмотра</h3></body></html>");
                pw.flush();
            }
        } catch (Exception e) {
            throw new PortletException(e);
        }
    }

    /**
     * Adds the content to the container whose UID equals the current user's UID, the same folder
     * that removeFromFavorits clears for non-contact content.
     */
    private void addToFavorits(String id) throws DoceException {
        DoceContent di = ECM.getContent(new DoceUID(id));
        DoceContainer ff = ECM.getContainer(Rentario.getCurrentUser().getUniversalID());
        ECM.putContent(di, ff);
    }
}
