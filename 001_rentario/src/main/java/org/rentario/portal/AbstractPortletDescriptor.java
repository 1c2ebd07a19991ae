/*
 * Base for a portlet definition row. The class is itself a PortletTable, so each setter keeps the
 * value in a field and also stages it as a column on this same object. Its XML data lives in a
 * separate DoceXMLdataObject, and hasNoUpdates is widened to count unsaved XML changes. save()
 * stages the data if modified, stamps MODIFIED with the current time, then issues an INSERT or a
 * UID-keyed UPDATE. remove() deletes the preference rows pointing at this portlet, then the
 * portlet row.
 */
package org.rentario.portal;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.util.Date;

import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.DoceXMLdataObject;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.PortletPrefTable;
import org.rentario.jdbc.tables.PortletTable;

public abstract class AbstractPortletDescriptor extends PortletTable
        implements Serializable {
    private static final long serialVersionUID = -127959428401956956L;
    private byte[] uid;
    private String classPath = null;
    private String contextName = null;
    private String title = null;
    private Date modified = null;
    private boolean restricted = false;
    private boolean localResource = false;
    private boolean isNew = true;
    protected DoceXMLdataObject data =  new DoceXMLdataObject();
    public DoceXMLdataObject getData() {return data;}
    protected AbstractPortletDescriptor() throws DoceException {
        uid = new DoceUID().getBytes();
        data.setBlankXmlContent("root");
    }

    protected AbstractPortletDescriptor(java.sql.ResultSet rs)
            throws java.sql.SQLException, DoceException {
        uid = rs.getBytes(ITEMS.UID.getName());
        classPath = rs.getString(ITEMS.CLASS.getName());
        contextName = rs.getString(ITEMS.CONTEXT.getName());
        title = rs.getString(ITEMS.TITLE.getName());
        modified = rs.getTimestamp(ITEMS.MODIFIED.getName());
        // Flags are stored as integers; any positive value reads as true, matching the 1/0 written
        // by the setters.
        restricted = rs.getInt(ITEMS.RESTRICTED.getName())>0;
        localResource = rs.getInt(ITEMS.LOCAL.getName())>0;
        // Data is read here as a binary stream, unlike the character stream the page class uses.
        data.setXMLContent(rs.getBinaryStream(ITEMS.DATA.getName()), "root");
        isNew = false;
    }

    @Override
    public boolean hasNoUpdates() {
        // True only when no column is staged and the XML is unchanged, so an edit to the XML alone
        // still leads to a write.
        if (super.hasNoUpdates()&&!data.isModified())
            return true;
        return false;
    }

    protected void save() throws DoceException {
        // The XML is staged before the no-update check so that it counts toward that check.
        if (data.isModified())
            setValue(ITEMS.DATA, data.getInputStream());
        if (hasNoUpdates()) return;
        // MODIFIED is stamped only when something will be written, so a save with no changes keeps
        // the old timestamp.
        setModified(new Date());
        try {
            PreparedStatement st;
            if (isNew) {
                setValue(ITEMS.UID, uid);
                st = prepareInsert();}
            else {
                setWhere(Condition.createAnd()
                        .addEqual(this, ITEMS.UID, uid));
                st = prepareUpdate();}
            try {
                st.executeUpdate();
                // isNew is cleared only after a successful execute, so a failed insert is retried
                // as an insert.
                isNew = false;} finally {st.close();}
        } catch (java.sql.SQLException e) {
            throw new DoceException("", e);
        }
    }

    /**
     * Returns the field array itself; the preferences constructor stores this same array as its
     * portlet UID.
     */
    public byte[] getID() { return uid; }

    public String getClassPath() {
        return classPath;
    }

    public void setClassPath(String classPath) {
        this.classPath = classPath;
        setValue(ITEMS.CLASS, classPath);
    }

    public String getContextName() {
        return contextName;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
        setValue(ITEMS.CONTEXT, contextName);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        setValue(ITEMS.TITLE, title);
    }
    
    public Date getModified() {
        return modified;
    }

    protected void setModified(Date modified) {
        this.modified = modified;
        setValue(ITEMS.MODIFIED, modified);
    }

    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
        // Stored as 1 or 0, which the row constructor reads back with a greater-than-zero test.
        setValue(ITEMS.RESTRICTED, restricted?1:0);
    }
    
    public boolean isLocalResource() {
        return localResource;
    }

    public void setLocalResource(boolean local) {
        this.localResource = local;
        setValue(ITEMS.LOCAL, local?1:0);
    }
    
    public boolean isNew() {
        return isNew;
    }

    protected void remove() throws DoceException {
        // An unsaved descriptor has no rows to delete.
        if(isNew) return;
        PortletPrefTable portlets = new PortletPrefTable();
        portlets.setWhere(Condition.createAnd()
                .addEqual(portlets, PortletPrefTable.ITEMS.PORTLET_UID, uid));
        try {
            PreparedStatement st = portlets.prepareDelete();
            try {
                st.executeUpdate();} finally {st.close();}
            
            setWhere(Condition.createAnd()
                    .addEqual(this, ITEMS.UID, uid));
            st = prepareDelete();
            try {
                st.executeUpdate();} finally {st.close();}
            // Marked new so that a later save inserts the row again.
            isNew = true;
        } catch (java.sql.SQLException e) {
            throw new DoceException("", e);
        }
    }
}
