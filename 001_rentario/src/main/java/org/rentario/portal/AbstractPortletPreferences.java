/*
 * Base for one portlet preference row, which ties a portlet definition to a page and a user and
 * carries its own XML data. A new instance copies the portlet's UID, class path, context name and
 * title. An instance read from the database expects a row from the join built by getTable, holding
 * both preference and portlet columns. save() and remove() follow the same insert-or-update and
 * delete-by-UID steps as the page and descriptor classes. Class path, context and default title
 * are read-only here.
 */
package org.rentario.portal;

import java.sql.PreparedStatement;

import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.DoceXMLdataObject;
import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.PortletPrefTable;
import org.rentario.jdbc.tables.PortletTable;

public abstract class AbstractPortletPreferences extends PortletPrefTable {
    private static final long serialVersionUID = -7806488786268720026L;
    
    private byte[] uid;
    private byte[] portlet_uid = null;
    private byte[] page_uid = null;
    private int user_lid = 0;
    private String classPath = null;
    private String contextName = null;
    private String defTitle = null;
    private boolean isNew = true;
    protected DoceXMLdataObject data = new DoceXMLdataObject();

    /**
     * With a page, the page UID and the page's user are taken from it. Without one, the current
     * Rentario user is used and PAGE_UID is left unstaged.
     */
    protected AbstractPortletPreferences(AbstractPortletDescriptor portlet, AbstractPage page)
            throws DoceException {
        uid = new DoceUID().getBytes();
        // The portlet UID is staged at once, so a new preference always has something to insert.
        setValue(ITEMS.PORTLET_UID, portlet_uid=portlet.getID());
        if (page!=null) {
            // The page ID string is converted back to bytes through DoceUID before it is stored
            // and staged.
            setPage_uid(new DoceUID(page.getID()).getBytes()); 
            setUser_lid(page.getUserLid());} 
        else setUser_lid(Rentario.getCurrentUser().getLID());
        data.setBlankXmlContent("root");
        classPath = portlet.getClassPath();
        contextName = portlet.getContextName();
        defTitle = portlet.getTitle();
     }

    /**
     * Builds the select source from all columns of both tables, inner-joined on preference
     * PORTLET_UID equal to portlet UID, so preferences whose portlet row is missing are left out.
     */
    protected static AbstractTable getTable(PortletPrefTable ppt, PortletTable pt) {
        return ppt.addToResult(ITEMS.ANY, ppt)
                .addToResult(PortletTable.ITEMS.ANY, pt)
                .joinWith(ppt, pt, AbstractTable.JOINS.INNER, 
                        ITEMS.PORTLET_UID, PortletTable.ITEMS.UID);
    }

    protected AbstractPortletPreferences(java.sql.ResultSet rs)
            throws java.sql.SQLException, DoceException {
        uid = rs.getBytes(ITEMS.UID.getName());
        portlet_uid = rs.getBytes(ITEMS.PORTLET_UID.getName());
        page_uid = rs.getBytes(ITEMS.PAGE_UID.getName());
        // JDBC getInt returns 0 for SQL NULL, which matches the zero-means-no-user rule in
        // setUser_lid.
        user_lid = rs.getInt(ITEMS.USER_LID.getName());
        data.setXMLContent(rs.getBinaryStream(ITEMS.DATA.getName()), "root");
        // These three columns come from the joined portlet table, not from the preference table.
        classPath = rs.getString(PortletTable.ITEMS.CLASS.getName());
        contextName = rs.getString(PortletTable.ITEMS.CONTEXT.getName());
        defTitle = rs.getString(PortletTable.ITEMS.TITLE.getName());
        isNew = false;
    }
    
    protected void save() throws DoceException {
        if (data.isModified())
            setValue(ITEMS.DATA, data.getInputStream());
        if (hasNoUpdates()) return;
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
                isNew = false;} finally {st.close();}
        } catch (java.sql.SQLException e) {
            throw new DoceException("", e);
        }
    }
    
    protected void remove() throws DoceException {
        // An unsaved preference has no row to delete.
        if(isNew) return;
        try {
            setWhere(Condition.createAnd()
                    .addEqual(this, ITEMS.UID, uid));
            PreparedStatement st = prepareDelete();
            try {
                st.executeUpdate(); 
                isNew = true;
            } finally {st.close();}
        } catch (java.sql.SQLException e) {
            throw new DoceException("", e);
        }
    }
    
    protected byte[] getID() {return uid;}

    public byte[] getPortlet_uid() {return portlet_uid;}

    public byte[] getPage_uid() {return page_uid;}

    protected void setPage_uid(byte[] page_uid) {
        this.page_uid = page_uid;
        setValue(ITEMS.PAGE_UID, page_uid);
    }

    public int getUser_lid() {return user_lid;}

    protected void setUser_lid(int user_lid) {
        this.user_lid = user_lid;
        // Zero is staged as SQL NULL; any other id is staged as given.
        if (user_lid==0)
            setValue(ITEMS.USER_LID, null);
        else
            setValue(ITEMS.USER_LID, user_lid);
    }

    public String getClassPath() {return classPath;}

    public String getContextName() {return contextName;}

    public String getDefaultTitle() {return defTitle;}

    public boolean isNew() {return isNew;}

}
