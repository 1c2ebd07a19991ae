/*
 * Holds the form state of one attachment card, either a file or a link, and is kept in the portlet
 * session between requests. setRequest sets up the date format and messages from the locale and
 * reads the "uid" and "containerUid" init parameters; on its first filling it either loads an
 * existing attachment or prefills a new card from its container. Posted values then come in
 * through the setters, and save writes them back through getAttachment. The transient fields are
 * not serialized: getAttachment and getEditors rebuild theirs lazily, and df needs setRequest to
 * run again before getCreated or getModified are used.
 */
package org.rentario.portlets.attachment;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

import javax.portlet.RenderRequest;
import javax.servlet.http.HttpServletRequest;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.EditableNames;
import org.rentario.base.DoceContainer;
import org.rentario.base.Rentario;
import org.rentario.ecm.DoceAttachment;
import org.rentario.ecm.ECM;

public class AttachmentBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * UID of the attachment being edited, taken from the "uid" init parameter; null means a new
     * card.
     */
    private String uidstr = null;
    private String container_uidstr = null;
    private Properties messages = null;
    /**
     * Cache of the loaded or newly saved attachment; being transient, it is refetched by
     * getAttachment after deserialization.
     */
    private transient DoceAttachment doceAttachment = null;
    private transient EditableNames editors = null;
    private transient DateFormat df = null;
    private String title = null;
    private String subject = null;
    private String filename = null;
    private String url = null;
    /**
     * String form of the editor IDs; getEditors parses it whenever editors is null.
     */
    private String editors_val = null;
    /**
     * True for an uploaded-file attachment, false for a URL link.
     */
    private boolean file = true;
    private boolean editable = true;
    private boolean isNew = true;
    private String parentName = null;
    private String parentUid = null;
    private Date created;
    private String createdBy;
    private Date modified = null;
    private String modifiedBy = null;

    /**
     * The UIDs are reread on every call, but the loading block runs only while created is null, so
     * values a user has already typed into the card are not overwritten by a later render.
     */
    public void setRequest(HttpServletRequest request) {
        if (df == null) {
            df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, request.getLocale());
        }
        if (messages == null) try {
            messages = new Properties();
            // Three-letter ISO 639-2 code, so an English locale gives "eng" and looks for
            // messages.eng.xml before the generic messages.xml.
            String lang3symb = request.getLocale().getISO3Language();
            InputStream in = request.getServletContext()
                    .getResourceAsStream("/portlets/attachment/messages." + lang3symb + ".xml");
            if (in == null)
                in = request.getServletContext()
                        .getResourceAsStream("/portlets/attachment/messages.xml");
            // If neither resource exists, the failure is caught below and messages stays as the
            // empty Properties made above, which is never reloaded because it is no longer null.
            messages.loadFromXML(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The portlet container stores the portlet request in the servlet request under this
        // standard attribute; the cast means setRequest is expected to run during the render
        // phase.
        RenderRequest renderRequest = (RenderRequest)
                request.getAttribute("javax.portlet.request");

        uidstr = renderRequest.getPortletSession().getPortletContext().getInitParameter("uid");
        container_uidstr = renderRequest.getPortletSession().getPortletContext().getInitParameter("containerUid");
        if (created == null) {
            if (uidstr != null) {
                try {
                    // isNew is cleared before loading, so it stays false even if the load below
                    // throws.
                    isNew = false;
                    DoceAttachment f = getAttachment();
                    setTitle(f.getDisplayName());
                    setSubject(f.getSubject());
                    // Any content type other than ATTACHED_FILE is handled as a link.
                    file = f.getContentType() == DoceClass.ATTACHED_FILE;
                    if (file) setFilename(f.getFileName());
                    else setUrl(f.getUrlLink());
                    editors = new EditableNames(f.getEditors());
                    // editors_val is derived from the loaded editors so that the form round trip
                    // through setEditorsValue and getEditors starts from the stored list.
                    editors_val = editors.getStringFromIDs(null);
                    created = f.getCreated();
                    createdBy = f.getCreatorName();
                    modified = f.getModified();
                    modifiedBy = f.getModifierName();
                    DoceContainer hc = f.getHomeContainer();
                    setParentName(hc.getDisplayName());
                    setParentUid(hc.getUniversalID().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // The parent is looked up only once, while parentUid is still unset.
                    if (parentUid == null && container_uidstr != null) {
                        DoceContainer hc = ECM.getContainer(new DoceUID(container_uidstr));
                        setParentName(hc.getDisplayName());
                        setParentUid(hc.getUniversalID().toString());
                    }
                    // Only the literal init value "false" makes a link card; a missing or any
                    // other value gives a file card.
                    file = !"false".equals(renderRequest.getPortletSession().getPortletContext().getInitParameter("file"));
                    // Setting created here makes this branch run once per bean.
                    created = new Date();
                    createdBy = Rentario.getCurrentUser().getDisplayName();
                    editors = new EditableNames();
                    editors_val = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * For an existing UID the attachment is loaded once and cached, but only when the UID's class
     * is ATTACHED_FILE or ATTACHED_LINK; otherwise null is returned. Without a UID, each call
     * builds a fresh unsaved attachment in the container until save caches one.
     */
    DoceAttachment getAttachment() throws DoceException {
        if (doceAttachment == null) {
            if (uidstr == null) {
                DoceContainer container = ECM.getContainer(new DoceUID(container_uidstr));
                return new DoceAttachment(container, isFile());
            } else {
                DoceUID uid = new DoceUID(uidstr);
                if (uid.getClassID() == DoceClass.ATTACHED_FILE.getId() || uid.getClassID() == DoceClass.ATTACHED_LINK.getId())
                    doceAttachment = (DoceAttachment) ECM.getContent(uid);
            }
        }
        return doceAttachment;
    }

    /**
     * Writes the card: a new attachment goes into the parent container; an uploaded file replaces
     * the stored one of a file attachment, a link keeps the url.
     */
    void save(File upload, String uploadName) throws DoceException {
        // For a new card this is the fresh object from getAttachment; storing it in doceAttachment
        // at the end makes later calls such as getFileUrl or a second save reuse it.
        DoceAttachment a = getAttachment();
        a.setDisplayName(title);
        a.setSubject(subject);
        if (!file)
            a.setUrlLink(url);
        else if (upload != null)
            a.setFile(upload, filename = uploadName);
        // getEditors rebuilds the list from editors_val when a posted value has reset it; it can
        // return null if that rebuild failed.
        a.setEditors(getEditors());
        a.save();
        doceAttachment = a;
        isNew = false;
    }

    public Properties getMessages() {
        return messages;
    }

    public boolean isFile() {
        return file;
    }

    public void setFile(boolean flag) {
        this.file = flag;
    }

    /**
     * On a DoceException the field is left null, so the next call tries the rebuild again.
     */
    public EditableNames getEditors() {
        if (editors == null) {
            try {
                editors = new EditableNames();
                editors.refreshFromIDs(editors_val,
                        Rentario.getConnection(),
                        Rentario.getCurrentUser());
            } catch (DoceException e) {
                e.printStackTrace();
                editors = null;
            }
        }
        return editors;
    }

    /**
     * Dropping the cached list makes the next getEditors parse the new value.
     */
    public void setEditorsValue(String val) {
        this.editors = null;
        this.editors_val = val;
    }

    public String getEditorsValue() {
        return editors_val;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /** The stored file's download link, webdav/&lt;UID&gt;/&lt;name&gt; as in the library's listing; null without a file. */
    public String getFileUrl() throws DoceException {
        // URLEncoder applies form encoding, so a file named "a b.pdf" gives
        // "webdav/<UID>/a+b.pdf".
        return filename == null ? null : "webdav/" + getAttachment().getUniversalID() + "/" + URLEncoder.encode(filename, StandardCharsets.UTF_8);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isNew() {
        return isNew;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getParentUid() {
        return parentUid;
    }

    public void setParentUid(String parentUid) {
        this.parentUid = parentUid;
    }

    public String getCreated() {
        // Both df and created are set by setRequest, which must have run on this bean since it was
        // deserialized.
        return df.format(created);
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getModified() {
        // A new card has no modification date, so this returns null rather than formatting.
        return modified == null ? null : df.format(modified);
    }

    public String getModifiedBy() {
        return modifiedBy;
    }
}
