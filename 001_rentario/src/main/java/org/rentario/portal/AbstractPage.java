/*
 * Base for a persisted portal page whose XML content, owning user and index are written to the
 * portal page table. Setters stage column values on a private table object. save() turns the
 * staged values into an INSERT for a new page or an UPDATE keyed by UID otherwise. remove()
 * deletes the page's portlet preference rows before the page row itself, then marks the object new
 * again.
 */
package org.rentario.portal;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.DoceXMLdataObject;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.PortalPageTable;
import org.rentario.jdbc.tables.PortletPrefTable;

public abstract class AbstractPage extends DoceXMLdataObject {
    private static final long serialVersionUID = -8070129189593223744L;
    private byte[] uid;
    private boolean isNew = true;
    /**
     * The nested subclass overrides the prepare methods only to call super, which lets this class
     * reach them through the field, since they are protected in PortalPageTable and this class is
     * in another package.
     */
    private UpdatablePortalPageTable table = new UpdatablePortalPageTable();
    /**
     * Zero means no user; setUserLid stages it as NULL.
     */
    private int user_lid = 0;
    private int index = 0;

    protected AbstractPage() throws DoceException {
        uid = new DoceUID().getBytes();
        setBlankXmlContent("root");
    }

    /**
     * Builds from a row already read, so isNew is cleared and the first save issues an UPDATE
     * rather than an INSERT.
     */
    protected AbstractPage(java.sql.ResultSet rs) throws java.sql.SQLException, DoceException {
        uid = rs.getBytes(PortalPageTable.ITEMS.UID.getName());
        user_lid = rs.getInt(PortalPageTable.ITEMS.USER_LID.getName());
        index = rs.getInt(PortalPageTable.ITEMS.INDEX.getName());
        setXmlContent(rs.getCharacterStream(PortalPageTable.ITEMS.DATA.getName()), "root");
        isNew = false;
    }

    private static class UpdatablePortalPageTable extends PortalPageTable {
        private static final long serialVersionUID = 1L;

        @Override
        protected PreparedStatement prepareUpdate() throws DoceException, SQLException {
            return super.prepareUpdate();
        }

        @Override
        protected PreparedStatement prepareInsert() throws DoceException, SQLException {
            return super.prepareInsert();
        }

        @Override
        protected PreparedStatement prepareDelete() throws java.sql.SQLException, DoceException {
            return super.prepareDelete();
        }
    }
    
    protected void save() throws DoceException {
        // XML is staged only when modified, so a page with nothing staged returns at the next
        // check without touching the database.
        if (isModified()) {
            table.setValue(PortalPageTable.ITEMS.DATA, getReader());
        }
        if (table.hasNoUpdates()) return;
        try {
            PreparedStatement st;
            if (isNew) {
                // UID is staged as a column only on insert; for an update it goes into the WHERE
                // clause instead.
                table.setValue(PortalPageTable.ITEMS.UID, uid);
                st = table.prepareInsert();}
            else {
                table.setWhere(Condition.createAnd()
                        .addEqual(table, PortalPageTable.ITEMS.UID, uid));
                st = table.prepareUpdate();}
            try {
                st.executeUpdate();
                // isNew is cleared only after the statement succeeds, so a failed insert is
                // retried as an insert on the next save.
                isNew = false;} finally {st.close();}
        } catch (java.sql.SQLException e) {
            throw new DoceException("", e);
        }
    }

    public String getID() { return new DoceUID(uid).toString(); }
    byte[] getByteID() { return uid; }
    public int getUserLid() { return user_lid; }

    protected void setUserLid(int lid) {
        user_lid = lid;
        // Zero is written as SQL NULL rather than 0.
        table.setValue(PortalPageTable.ITEMS.USER_LID, lid == 0 ? null : Integer.valueOf(lid));
    }

    public int getIndex() { return index; }
    public void setIndex(int index) {
        // The assignment expression stores the field and stages the same value in one step.
        table.setValue(PortalPageTable.ITEMS.INDEX, this.index = index);
    }
    protected void remove() throws DoceException {
        // A page that was never saved has no rows to delete.
        if(isNew) return;
        // Preference rows that reference this page are deleted before the page row.
        PortletPrefTable portlets = new PortletPrefTable();
        portlets.setWhere(Condition.createAnd()
                .addEqual(portlets, PortletPrefTable.ITEMS.PAGE_UID, uid));
        try {
            PreparedStatement st = portlets.prepareDelete();
            try {
                st.executeUpdate();} finally {st.close();}
            
            table.setWhere(Condition.createAnd()
                    .addEqual(table, PortalPageTable.ITEMS.UID, uid));
            st = table.prepareDelete();
            try {
                st.executeUpdate();} finally {st.close();}
            // Set again so that a later save inserts the page anew.
            isNew = true;
        } catch (java.sql.SQLException e) {
            throw new DoceException("", e);
        }
    }

}
