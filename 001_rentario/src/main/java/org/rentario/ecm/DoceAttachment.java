/*
 * Models a file or link attachment to a container, kept as ECM content, with save, copy, XML
 * replication and bulk loading. A new attachment remembers its target container until save() runs.
 * save() writes the row inside a transaction and files it under that container, then clears it.
 * Access checks combine the content's own ACL level with the home container's flow when the level
 * is above read access. Loaded or replicated instances come from result-set rows.
 */
package org.rentario.ecm;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.NoAccessException;
import org.rentario.base.AbstractContent;
import org.rentario.base.AclEntry;
import org.rentario.base.DoceACL;
import org.rentario.base.DoceAccessedByFlow;
import org.rentario.base.DoceContainer;
import org.rentario.base.Rentario;
import org.rentario.dir.DirName;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DoceAttachment extends AbstractEcmContent {
    private static final long serialVersionUID = 2147400484707532315L;

    private DoceContainer
            assignedContainer = null;

    /**
     * Chooses ATTACHED_FILE or ATTACHED_LINK from isFile and grants the current user level 100 on
     * the BASE plane, so the creator passes the editor check in save().
     */
    public DoceAttachment(DoceContainer container, boolean isFile) throws DoceException {
        super(isFile?DoceClass.ATTACHED_FILE:DoceClass.ATTACHED_LINK);
        assignedContainer = container;
        super.setAccessLevel(Rentario.getCurrentUser(), 100, DoceACL.PLAINS.BASE);
    }
    DoceAttachment(final java.sql.ResultSet rs) throws SQLException, DoceException {
        super(rs);
    }
    public String getFileName() throws DoceException {
        return super.getFileName();
    }

    @Override
    public boolean hasNoUpdates() {
        // A pending container counts as an update even when no field changed, so a freshly
        // assigned attachment is always written.
        if(super.hasNoUpdates()&&assignedContainer==null)return true;
        return false;
    }

    public void save() throws DoceException {
        if (hasNoUpdates()) {
            return;
        }

        Connection c = Rentario.getConnection();

        // Editing requires level 100, as computed by getCurrentAccess, which may defer to the home
        // container's flow.
        if(getCurrentAccess(Rentario.getCurrentUser())<100) throw new NoAccessException();
        try {
            Savepoint sp = null;
            // When autocommit is on, this method owns the transaction and commits it. Otherwise it
            // only sets a savepoint, leaving the commit to the caller's transaction.
            boolean autocommit_org = c.getAutoCommit();

            if (autocommit_org) {
                c.setAutoCommit(false);
            } else {
                sp = c.setSavepoint();
            }
            try {
                // the container it is filed in becomes its home container (cnt_parent_lid), as loaded
                if (assignedContainer != null) super.setParentLid(assignedContainer.getLID());
                // The parent lid is set before update so the written row already carries the home
                // container.
                super.update(true);
                if (assignedContainer != null) {
                    super.setCategory(null, assignedContainer);
                }
                // Clearing the pending container lets hasNoUpdates report true again after a
                // successful save.
                assignedContainer = null;

                if (autocommit_org) c.commit();
            } catch (Exception ee) {
                // Rolls back the whole transaction if this method started it, otherwise only the
                // work since the savepoint.
                if (sp == null) c.rollback();
                else c.rollback(sp);
                throw new DoceException("", ee);
            } finally {
                // Restores autocommit only when it was switched off here.
                if (autocommit_org) c.setAutoCommit(autocommit_org);
            }
        } catch (SQLException e) {
            throw new DoceException("", e);
        }
    }
    public void setEditors(Vector<DirName> value) throws DoceException {
        // Adds editors but never removes existing ones. An empty vector changes nothing.
        for(DirName v:value)super.setAccessLevel(v, 100, DoceACL.PLAINS.BASE);
    }

    public Vector<DirName> getEditors() throws DoceException {
        Vector<DirName> ret = new Vector<>();
        // Editors are exactly the ACL entries holding level 100 on the BASE plane.
        for(AclEntry e:super.getACL4(100, DoceACL.PLAINS.BASE))ret.add(e);
        return ret;
    }
    public DoceContainer getNewAssignedContainer() throws DoceException {
        return assignedContainer;
    }
    public void setFile(File file, String fileName) throws DoceException {
        super.replaceFile(fileName, file);
    }
    public String getTextOnly() throws DoceException {
        return super.getFileText();
    }
    public File getFile() throws DoceException {
        return super.getFile();
    }
    /**
     * Any failure reading the size is reported as 0 rather than thrown.
     */
    public int getSize() {
        try {
            return super.getFileSize();
        } catch (DoceException e) {
            return 0;
        }
    }
    public String getMimeType() throws DoceException {
        return super.getFileMimetype();
    }

    public int getCurrentAccess(DirName currentUserDN) throws DoceException {
        int level = 0;
        // For the current user the cached level is used. Any other user's level is calculated from
        // the ACL.
        if(Rentario.getCurrentUser().equals(currentUserDN))level=current_access_level;
        else level = super.calculateAccess(currentUserDN);
        // above read access, the home container's flow decides the level
        if(level>10) {
            // The flow's answer replaces the level outright. For example, an ACL level of 100
            // becomes 10 if the flow returns 10. Levels of 10 or below skip this lookup.
            DoceContainer doc = ECM.getContainer(super.getHomeContainerLID());
            if (doc != null && doc instanceof DoceAccessedByFlow) {
                return ((DoceAccessedByFlow) doc).getAccessByFlow(currentUserDN);
            }
        }
        return level;
    }

    public DoceAttachment copy(DoceContainer coDocContainer) throws DoceException {
        // The copy keeps the file or link kind and is assigned to the given container, so it is
        // filed there on its first save.
        boolean isFile = getContentType() == DoceClass.ATTACHED_FILE;
        DoceAttachment dest = new DoceAttachment(coDocContainer, isFile);
        dest.setCreatorLid(getCreatorLid());
        dest.setCreated(getCreated());
        // The creator and creation time are kept from the source. The modifier and modified time
        // become the current user and now.
        dest.setModifierLid(Rentario.getCurrentUser().getLID());
        dest.setModified(new Date());
        dest.setHomeDepartmentLid(getHomeDepartmentLid());
        dest.setHomeSiteId(Rentario.getSiteId());
        dest.setDisplayName(getDisplayName());
        dest.setSubject(getSubject());
        dest.setEditors(getEditors());
        // File content is copied only for file attachments. The URL link is copied for both kinds.
        if(isFile){
            try {
                dest.copyFile(this);
            } catch (SQLException e) {
                throw new DoceException("", e);
            }
        }
        dest.setUrlLink(this.getUrlLink());

        return dest;
    }

    @Override
    public int getLID() {
        return getLocalID();
    }

    @Override
    public Node replicate(Document dom) throws DoceException {
        // Serialises the fields through addElements into a DoceAttachment element.
        Element ret = dom.createElement("DoceAttachment");
        addElements(ret, true);
        return ret;
    }

    @Override
    public DoceAttachment replicate(Node replication_item, Connection c) throws DoceException {
        // Each child element is applied by the handler registered for its node name. Children with
        // no handler are ignored.
        NodeList children = replication_item.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            AbstractContent.XmlEntryHandler entrhandler = xml_entries_handler.get(children.item(i).getNodeName());
            if (entrhandler != null)
                entrhandler.handle(this, children.item(i));
        }
        DoceAttachment local_doc = null;
        //локальный
        try {
            ContentTable t_files = new ContentTable();
            AbstractEcmContent.getTable(t_files, new SubjectsTable(),
                    new ContentTable(), new SubjectsTable(),
                    new ContentTable(), new SubjectsTable(), true);
            // Finds the local row with the same universal ID bytes and class ID.
            t_files.setWhere(Condition.createAnd().add(t_files.getWhere())
                    .addEqual(t_files, ContentTable.ITEMS.UID, getUniversalID().getBytes())
                    .addEqual(t_files, ContentTable.ITEMS.CLASS_ID, getUniversalID().getClassID()));

            PreparedStatement s = t_files.prepareSelect();
            try {
                ResultSet rs = s.executeQuery();
                if (rs.first()) local_doc = new DoceAttachment(rs);
            } finally {
                s.close();
            }
        } catch (SQLException e) {
            throw new DoceException(e.getMessage(), e);
        }

        if (local_doc != null) {
            // The local copy wins unless it is strictly older. With equal modified times the local
            // instance is returned.
            if (!local_doc.getModified().before(getModified())){
                return local_doc;
            }
            // A newer incoming copy replaces the local one and this instance is returned. If no
            // local row exists, this is returned unchanged.
            replace(local_doc);
        }

        return this;

    }

    public static AbstractTable getTable(ContentTable select, SubjectsTable selectSubjects, ContentTable creatorContent, SubjectsTable selectCreator, ContentTable modifierContent, SubjectsTable selectModifier, boolean findAll) throws DoceException {
        return AbstractEcmContent
                .getTable(select, selectSubjects, creatorContent, selectCreator, modifierContent, selectModifier, findAll);
    }

    /**
     * Builds one attachment per result row. An empty result gives an empty list, and any failure
     * is wrapped in DoceException.
     */
    public static List<DoceAttachment> load(AbstractTable selectTable) throws DoceException {
        ArrayList<DoceAttachment> ret = new ArrayList<>();
        try {
            PreparedStatement ps = selectTable.prepareSelect();
            try {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    ret.add(new DoceAttachment(rs));
                }
                rs.close();
            } finally {
                ps.close();
            }

        } catch (Exception e) {
            throw new DoceException("", e);
        }
        return ret;
    }
}
