/*
 * Resolves containers and content from a local number or a universal ID, lists a container's items
 * page by page, adds and removes the links between content and containers, and rebuilds objects
 * from XML replication nodes. Listing first takes sub-departments from the directory, then builds
 * an AbstractTable query that joins content rows with container-link rows and hands it to
 * loadContent, which turns each row into an EcmContentImpl. Removing and adding a link change the
 * link row's removal flag or insert a row, adjust the container's item counter through the SQL
 * provider and queue a full-text request, all inside one transaction or savepoint. Lookups by
 * universal ID pick a class-specific loader from the class ID inside the UID.
 */
package org.rentario.ecm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Savepoint;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.NoAccessException;
import org.rentario.base.AdminRequest;
import org.rentario.base.ArchiveOptions;
import org.rentario.base.DoceContainer;
import org.rentario.base.DoceContent;
import org.rentario.base.DoceRecord;
import org.rentario.base.Rentario;
import org.rentario.dir.Correspondent;
import org.rentario.dir.Department;
import org.rentario.dir.Directory;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.SQL;
import org.rentario.jdbc.tables.ArchTable;
import org.rentario.jdbc.tables.ContainerContentTable;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.DocumentsTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.w3c.dom.Node;

public class ECM {
    public static DoceContainer getContainer(int localID)
            throws DoceException {
        // If the local ID is not an ECM container, it falls back to a task, then to the department
        // directory. The result can still be null when none knows the ID.
        DoceContainer c = EcmContainerImpl.get(localID);
        if(c==null) c = DoceTask.get(localID);
        // The else below pairs with this if, so the folder or document check runs only when one of
        // the first two lookups found the ID; a department found here is returned as is. A folder
        // or document found that way is reloaded through getContainer(DoceUID) so the caller gets
        // the folder or document type with its own fields.
        if(c==null) c = Directory.getDepartment(localID);
        else if(c.getUniversalID().getClassID()==DoceClass.FOLDER.getId()
                || c.getUniversalID().getClassID()==DoceClass.DOCUMENT.getId()) c = getContainer(c.getUniversalID());
        return c;
    }

    /**
     * Finds the generic content row by local number, then loads it again by its universal ID so
     * the class-specific loader in getContent(DoceUID) builds the result; null when no content row
     * has that number.
     */
    public static DoceContent getContent(
            int localID
    ) throws DoceException {
        DoceContent c = EcmContentImpl.find(localID);
        return c==null ? null : getContent(c.getUniversalID());
    }

    /**
     * Lists only current items, since archive 0 selects the part of a folder that is not archived.
     */
    public static Vector<DoceContent> getContent(
            DoceContainer container,
            int start,
            int limit)
            throws DoceException {
        return getContent(container, start, limit, 0);
    }

    /**
     * Pages over a combined list of sub-departments followed by linked content rows; start and
     * limit count over that whole list. Example: three departments, start 1 and limit 5 take
     * departments 1 and 2, then ask the content query for offset 0 and limit 3. With start 5 no
     * department is taken and the content offset becomes 2. A positive archive selects one
     * archived period of a folder, counted back from its archive date.
     */
    public static Vector<DoceContent> getContent(
            DoceContainer container,
            int start,
            int limit,
            int archive)
            throws DoceException {
        Vector<DoceContent> ret = new Vector<DoceContent>();
        Vector<Department> deps = null;
        // A null container means the top level, so root departments come first; a department
        // container puts its sub-departments first; any other container has no department part.
        if (container == null) {
            deps = Directory.getRootDepartments();
        } else if (container.getUniversalID().getClassID() == DoceClass.DEPARTMENT.getId()) {
            Department dept = (Department) Directory.load(container.getUniversalID());
            deps = dept.getDepartments(Rentario.getConnection());
        }
        if (deps != null && deps.size() > start) {
            for (int i = start; i < start + limit && i < deps.size(); i++) ret.add(deps.get(i));
            // The page is already full of departments, so no content query is run.
            if (ret.size() == limit) return ret;
            // The content part continues straight after the last department, so it starts at its
            // own first row and only fills the rest of the page.
            start = 0;
            limit -= ret.size();
        } else if (deps != null) {
            // Every department lies before this page, so their count is taken off the offset into
            // the content rows.
            start -= deps.size();
        }

        Date notArhivedSince = null;
        ArchiveOptions archivatePeriod = null;
        // Only folders carry an archive date and period; for any other container both stay null
        // and no date filter is added below. A container object that is not a DoceFolder is
        // reloaded by UID to reach those fields.
        if (container != null && container.getUniversalID().getClassID() == DoceClass.FOLDER.getId()) {
            DoceFolder folder = null;
            if (container instanceof DoceFolder) folder = (DoceFolder) container;
            else folder = (DoceFolder) ECM.getContainer(container.getUniversalID());
            notArhivedSince = folder.getArchived();
            archivatePeriod = folder.getPeriod();
        }

        ContentTable cnt = new ContentTable();
        ContainerContentTable cc = new ContainerContentTable();
        // The extra tables are separate aliases for the subject, creator and modifier joins, so
        // each join gets its own instance.
        AbstractTable select = EcmContentImpl.getTable(cnt,
                new SubjectsTable(), new ContentTable(), new SubjectsTable(),
                new ContentTable(), new SubjectsTable(), false);
        // With an inner join, only content that has at least one link row can appear in the
        // result.
        select.joinWith(cnt, cc, AbstractTable.JOINS.INNER,
                ContentTable.ITEMS.LID, ContainerContentTable.ITEMS.CONTENT_LID);
        if (container != null) {
            select.setWhere(Condition.createAnd()
                    .add(select.getWhere())
                    .addEqual(cc, ContainerContentTable.ITEMS.CONTAINER_LID,
                            container.getLID())
            );
            // A folder without an archive date gets no date filter, whatever archive asks for.
            if (notArhivedSince != null) {
                // The current view keeps links changed after the archive date; older ones count as
                // archived.
                if (archive == 0) {
                    select.getWhere()
                            .addGreate(cc,
                                    ContainerContentTable.ITEMS.MODIFIED,
                                    notArhivedSince);
                } else if(archive > 0) {
                    // Builds a window of one period that ends archive periods back from the
                    // archive date. Example: archive date 1 January, MONTH and archive 2 give
                    // modified after 1 November and up to 1 December; QUARTER with archive 1 gives
                    // after 1 October and up to 1 January.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(notArhivedSince);
                    int p = Calendar.DAY_OF_YEAR;
                    int n = 1;
                    // Maps the folder period to a Calendar field and a step size; a quarter is
                    // three months, and any other value steps by one day.
                    switch (archivatePeriod) {
                        case WEEK:
                            p = Calendar.WEEK_OF_YEAR;
                            break;
                        case MONTH:
                            p = Calendar.MONTH;
                            break;
                        case QUARTER:
                            p = Calendar.MONTH;
                            n = 3;
                            break;
                        case YEAR:
                            p = Calendar.YEAR;
                            break;
                        default:
                            break;
                    }
                    // Moves back to the start of the wanted period; the lower bound is exclusive.
                    cal.add(p, -archive * n);
                    select.getWhere()
                            .addGreate(cc, ContainerContentTable.ITEMS.MODIFIED,
                                    cal.getTime());
                    // Moves forward one period to the end of the window, which is inclusive, so
                    // neighbouring windows do not overlap.
                    cal.add(p, n);
                    select.getWhere()
                            .addLowerOrEqual(cc,
                                    ContainerContentTable.ITEMS.MODIFIED,
                                    cal.getTime());
                }
            }
        } else {
            // Without a container the query keeps content whose link row has no container number.
            select.setWhere(Condition.createAnd()
                    .add(select.getWhere())
                    .addIsNull(cc, ContainerContentTable.ITEMS.CONTAINER_LID)
            );
        }
        // Content flagged for removal is hidden from the current view but still listed when an
        // archived period is asked for.
        if (archive <= 0)
            select.getWhere().addEqual(cnt, ContentTable.ITEMS.PENDING_REMOVE, 0);
        // Links flagged by removeContent are never listed, whichever view is asked for.
        select.getWhere().addEqual(cc, ContainerContentTable.ITEMS.RENDING_REMOVE, 0);
        // Offset and limit here already have the department part taken off by the code above.
        select.setOffset(start).setLimit(limit);

        return loadContent(select, null);
    }

    /**
     * Runs the prepared select and builds one EcmContentImpl per row, in result order. Each extra
     * property name starts with a type letter, s, i, b or d, for string, int, bytes or timestamp;
     * its first two characters are cut off to give the column label, and the full name is the key
     * it is stored under. Names with any other first letter are skipped.
     */
    public static Vector<DoceContent> loadContent(
            AbstractTable select, String[] properties
    ) throws DoceException {
        Vector<DoceContent> ret = new Vector<DoceContent>();

        try {
            PreparedStatement st = select.prepareSelect();
            try {
                ResultSet rs = st.executeQuery();

                while (rs.next()) {
                    // The constructor reads the standard content columns; the requested extra
                    // columns are then read from the same row.
                    EcmContentImpl impl = new EcmContentImpl(rs);
                    if (properties != null) {
                        for (String p : properties)
                            if (p.startsWith("s"))
                                impl.setLoadedProperty(
                                        p,
                                        rs.getString(p.substring(2)));
                            else if (p.startsWith("i"))
                                impl.setLoadedProperty(
                                        p,
                                        rs.getInt(p.substring(2)));
                            else if (p.startsWith("b"))
                                impl.setLoadedProperty(
                                        p,
                                        rs.getBytes(p.substring(2)));
                            else if (p.startsWith("d"))
                                impl.setLoadedProperty(
                                        p,
                                        rs.getTimestamp(p.substring(2)));
                    }
                    ret.add(impl);
                }
                rs.close();
            } finally {
                st.close();
            }
        } catch (SQLException e) {
            // Any SQL failure is passed on as a DoceException with an empty message, the cause
            // kept inside.
            throw new DoceException("", e);
        }

        return ret;
    }

    /**
     * Builds the same joined content query as the listing, with the joined tables supplied by the
     * caller so it can add its own conditions on them. Unlike the listing, it adds no
     * removal-flag, archive or paging conditions; a null container adds no container condition.
     */
    public static AbstractTable getContentTable(
            DoceContainer container,
            ContentTable cnt,
            ContainerContentTable cc,
            SubjectsTable cntSubjects,
            ContentTable creatorCnt,
            SubjectsTable creatorSubjects,
            ContentTable modifierCnt,
            SubjectsTable modifierSubjects
    ) throws DoceException {
        AbstractTable select = EcmContentImpl.getTable(cnt,
                cntSubjects, creatorCnt, creatorSubjects,
                modifierCnt, modifierSubjects, false);
        select.joinWith(cnt, cc, AbstractTable.JOINS.INNER,
                ContentTable.ITEMS.LID, ContainerContentTable.ITEMS.CONTENT_LID);
        if (container != null) {
            select.setWhere(Condition.createAnd()
                    .add(select.getWhere())
                    .addEqual(cc, ContainerContentTable.ITEMS.CONTAINER_LID,
                            container.getLID())
            );
        }
        return select;
    }

    /**
     * Builds the document query with its register columns; a null register leaves every register
     * in the result.
     */
    public static AbstractTable getRecordsTable(
            DoceRegister register,
            ContentTable select,
            SubjectsTable selectSubjects,
            ContentTable creatorContent,
            SubjectsTable selectCreator,
            ContentTable modifierContent,
            SubjectsTable selectModifier,
            DocumentsTable documents
    ) throws DoceException {
        AbstractTable ret = EcmDocImpl.getTable(
                select, selectSubjects, creatorContent,
                selectCreator, modifierContent, selectModifier,
                documents, false);
        if (register != null)
            ret.getWhere().addEqual(
                    documents,
                    DocumentsTable.ITEMS.REGISTER_LID,
                    register.getLID());

        return ret;
    }

    /**
     * Reads document rows like loadContent reads content rows, then loads the correspondents of
     * all rows in one call and attaches each to its document.
     */
    public static Vector<DoceRecord> loadRecords(
            AbstractTable select, String[] properties
    ) throws DoceException {
        Vector<DoceRecord> ret = new Vector<DoceRecord>();
        HashMap<Integer, Integer> ids = new HashMap<Integer, Integer>();

        int i = 0;
        try {
            PreparedStatement st = select.prepareSelect();
            try {
                ResultSet rs = st.executeQuery();

                while (rs.next()) {
                    EcmDocImpl impl = new EcmDocImpl(rs);
                    if (properties != null) {
                        for (String p : properties)
                            if (p.startsWith("s"))
                                impl.setLoadedProperty(
                                        p,
                                        rs.getString(p.substring(2)));
                            else if (p.startsWith("i"))
                                impl.setLoadedProperty(
                                        p,
                                        rs.getInt(p.substring(2)));
                            else if (p.startsWith("b"))
                                impl.setLoadedProperty(
                                        p,
                                        rs.getBytes(p.substring(2)));
                            else if (p.startsWith("d"))
                                impl.setLoadedProperty(
                                        p,
                                        rs.getTimestamp(p.substring(2)));
                    }
                    ret.add(impl);
                    // Maps the document number to its place in the result, so a correspondent can
                    // be attached without a search; if a number comes twice, the later row gets
                    // the correspondents.
                    ids.put(impl.getLID(), i++);
                }
                rs.close();
            } finally {
                st.close();
            }
        } catch (SQLException e) {
            throw new DoceException("", e);
        }
        // A single batch load by every document number read above.
        Vector<Correspondent> corrs = Correspondent.load(
                ids.keySet().toArray(new Integer[ids.size()]));
        // Each correspondent goes to the document whose number it carries.
        for (Correspondent corr : corrs)
            ((EcmDocImpl) ret.get(ids.get(corr.getDocLID()))).addCorrespondent(corr);

        return ret;
    }

    /**
     * Unlinks content from a container by flagging the link row for removal instead of deleting
     * it, so putContent can restore the same row later. The current user needs access level 50 or
     * more on the container; the content's own access is not checked.
     */
    public static void removeContent(DoceContent content,
                                     DoceContainer container) throws DoceException {
        if (container.getCurrentAccess(Rentario.getCurrentUser()) < 50)
            throw new NoAccessException();

        ContainerContentTable table = new ContainerContentTable();
        // The modified stamp moves the change into the current period, which matters for the
        // archive windows in getContent.
        table.setValue(ContainerContentTable.ITEMS.RENDING_REMOVE, 1);
        table.setValue(ContainerContentTable.ITEMS.MODIFIED, new Date());
        // Matching only links that are not yet flagged means a second call changes no row.
        table.setWhere(Condition.createAnd()
                .addEqual(table, ContainerContentTable.ITEMS.CONTAINER_LID,
                        container.getLID())
                .addEqual(table, ContainerContentTable.ITEMS.CONTENT_LID,
                        content.getLID())
                .addEqual(table, ContainerContentTable.ITEMS.RENDING_REMOVE, 0)
        );
        // Commit and rollback on c cover the update and counter steps only if
        // Rentario.getConnection() hands back this same connection each time.
        Connection c = Rentario.getConnection();
        try {
            PreparedStatement st = table.prepareUpdate(Rentario.getConnection());
            Savepoint savePoint = null;
            // If autocommit was on, it is switched off for the update, counter and full-text steps
            // and restored afterwards. Otherwise a savepoint limits the rollback to these steps and
            // the caller commits.
            boolean autoCommit = c.getAutoCommit();
            if (autoCommit) c.setAutoCommit(false);
            else savePoint = c.setSavepoint();
            try {
                int updated = st.executeUpdate();
                // The container's item count goes down only when a link was really flagged, so
                // repeated calls do not count down twice.
                if (updated > 0) SQL.getProvider().increaseContentItems(
                        Rentario.getConnection(), container.getLID(), -1
                );
                // The full-text request is queued whether or not a row changed, inside the same
                // transaction.
                AdminRequest.createUpdateFullText(
                        content.getUniversalID(),
                        2,
                        container.getUniversalID());
                if (autoCommit) c.commit();
            } catch (Exception ae) {
                // With no savepoint, autocommit was on and the whole transaction is undone;
                // otherwise only the work since the savepoint is undone and the caller's earlier
                // work is kept.
                if (savePoint == null) c.rollback();
                else c.rollback(savePoint);
                // A DoceException, such as one from the full-text step, is rethrown as is; any
                // other failure is wrapped.
                if (ae instanceof DoceException) throw (DoceException) ae;
                throw new DoceException("", ae);
            } finally {
                st.close();
                // Autocommit is switched back on only if this method switched it off; a connection
                // that had it off is left as it was.
                if (autoCommit) {
                    c.setAutoCommit(autoCommit);
                }
            }
        } catch (SQLException e) {
            throw new DoceException("", e);
        }
    }

    /**
     * Requires access level 50 on the container and 10 on the content. A link flagged removed by
     * removeContent is restored, otherwise a new link row is inserted. Transaction handling matches
     * removeContent.
     */
    public static void putContent(DoceContent content,
                                  DoceContainer container) throws DoceException {
        if (container.getCurrentAccess(Rentario.getCurrentUser()) < 50)
            throw new NoAccessException();
        if (content.getCurrentAccess(Rentario.getCurrentUser()) < 10)
            throw new NoAccessException();

        ContainerContentTable table = new ContainerContentTable();
        table.setValue(ContainerContentTable.ITEMS.CONTAINER_LID,
                container.getLID());
        table.setValue(ContainerContentTable.ITEMS.CONTENT_LID,
                content.getLID());
        table.setValue(ContainerContentTable.ITEMS.MODIFIED, new Date());
        // This update clears the removal flag on a link that removeContent flagged, so a removed
        // item comes back as the same row.
        ContainerContentTable removed = new ContainerContentTable();
        removed.setValue(ContainerContentTable.ITEMS.RENDING_REMOVE, 0);
        removed.setValue(ContainerContentTable.ITEMS.MODIFIED, new Date());
        removed.setWhere(Condition.createAnd()
                .addEqual(removed, ContainerContentTable.ITEMS.CONTAINER_LID,
                        container.getLID())
                .addEqual(removed, ContainerContentTable.ITEMS.CONTENT_LID,
                        content.getLID())
                .addEqual(removed, ContainerContentTable.ITEMS.RENDING_REMOVE, 1)
        );
        Connection c = Rentario.getConnection();
        try {
            PreparedStatement st = table.prepareInsert(Rentario.getConnection());
            PreparedStatement restore = removed.prepareUpdate(Rentario.getConnection());
            Savepoint savePoint = null;
            boolean autoCommit = c.getAutoCommit();
            if (autoCommit) c.setAutoCommit(false);
            else savePoint = c.setSavepoint();
            try {
                // The restore runs first; a new link row is inserted only when no flagged row was
                // there. Both ways the container count goes up by one.
                if (restore.executeUpdate() == 0) st.executeUpdate();
                SQL.getProvider().increaseContentItems(
                        Rentario.getConnection(), container.getLID(), 1
                );
                AdminRequest.createUpdateFullText(
                        content.getUniversalID(),
                        1,
                        container.getUniversalID());
                if (autoCommit) c.commit();
            } catch (Exception ae) {
                // When the insert fails, the counter and full-text steps were never reached; the
                // rollback undoes the rest.
                if (savePoint == null) c.rollback();
                else c.rollback(savePoint);
                // a live link is there already, so the content is in the container
                if (ae instanceof SQLIntegrityConstraintViolationException) return;
                if (ae instanceof DoceException) throw (DoceException) ae;
                throw new DoceException("", ae);
            } finally {
                st.close();
                restore.close();
                if (autoCommit) {
                    c.setAutoCommit(autoCommit);
                }
            }
        } catch (SQLException e) {
            throw new DoceException("", e);
        }
    }

    /**
     * Attachments, both files and links, are copied as new content into the container, with the
     * title and subject replaced when given. Any other content type is only linked to the
     * container through putContent, and then title and subj are not used.
     */
    public static void copyContent(
            DoceContent content,
            DoceContainer container,
            String title,
            String subj
    ) throws DoceException {
        switch (content.getContentType()) {
            case ATTACHED_FILE:
            case ATTACHED_LINK:
                DoceAttachment a = null;
                if (content instanceof DoceAttachment) {
                    a = (DoceAttachment) content;
                } else {
                    // Content not loaded as a DoceAttachment is read again by its local number
                    // with the attachment query.
                    ContentTable table = new ContentTable();
                    AbstractTable select = DoceAttachment.getTable(table,
                            new SubjectsTable(),
                            new ContentTable(),
                            new SubjectsTable(),
                            new ContentTable(),
                            new SubjectsTable(),
                            false);
                    select.setWhere(Condition.createAnd()
                            .add(select.getWhere())
                            .addEqual(table, ContentTable.ITEMS.LID,
                                    content.getLID()));
                    try {
                        PreparedStatement st = select.prepareSelect();
                        try {
                            ResultSet rs = st.executeQuery();
                            // When no row matches, a stays null and nothing is copied or saved,
                            // with no error.
                            if (rs.next())
                                a = new DoceAttachment(rs);
                            rs.close();
                        } finally {
                            st.close();
                        }

                    } catch (SQLException e) {
                        throw new DoceException("", e);
                    }
                }
                if (a != null) {
                    // The copy is a new object tied to the target container; only the copy is
                    // changed and saved.
                    a = a.copy(container);
                    if(title != null) a.setDisplayName(title);
                    if(subj!=null) a.setSubject(subj);
                    a.save();
                }
                break;
            default:
                putContent(content, container);
        }
    }

    public static DoceContainer getContainer(String uid) throws DoceException {
        return getContainer(new DoceUID(uid));
    }

    /**
     * Picks a loader from the class ID inside the UID. Tasks, folders and documents come from
     * their own queries; directory classes and any other class come from EcmContainerImpl. Only
     * the default branch checks the user's access here.
     */
    public static DoceContainer getContainer(DoceUID uid) throws DoceException {
        DoceContainer ret = null;

        switch (DoceClass.get(uid.getClassID())) {
            case TASK:
                ret = DoceTask.find(uid);
                break;
            case GROUP:
            case ADDRESSEE:
            case USER:
            case DEPARTMENT:
            case ORGANIZATION:
                ret = EcmContainerImpl.get(uid);
                break;
            case FOLDER:
                ret = folderFind(uid);
                break;
            case DOCUMENT:
                ret = docFind(uid);
                break;
            default:
                ret = EcmContainerImpl.get(uid);
                // A container the current user reaches with access below 10 is treated as not
                // found.
                if(ret!=null && ret.getCurrentAccess(Rentario.getCurrentUser()) < 10)
                    ret = null;
        }

        return ret;
    }

    public static DoceContent getContent(String uid) throws DoceException {
        return getContent(new DoceUID(uid));
    }

    /**
     * Picks a loader by the class ID inside the UID: templates, folders and documents use their
     * own queries, directory classes such as users, departments, projects and pages come from the
     * directory, and any other class is a generic content row.
     */
    public static DoceContent getContent(DoceUID uid) throws DoceException {
        DoceContent ret = null;

        switch (DoceClass.get(uid.getClassID())) {
            case DOCUMENT_TEMPLATE:
                ret = DoceTemplate.find(uid);
                break;
            case GROUP:
            case ADDRESSEE:
            case USER:
            case DEPARTMENT:
            case ORGANIZATION:
            case PROJECT:
            case PAGE:
                ret = Directory.load(uid);
                break;
            case FOLDER:
                ret = folderFind(uid);
                break;
            case DOCUMENT:
                ret = docFind(uid);
                break;
            default:
                ret = EcmContentImpl.find(uid);
        }

        return ret;
    }

    /**
     * Loads a document by class ID and UID bytes together with its document-table columns; null
     * when no row matches.
     */
    private static DoceDocument docFind(
            DoceUID uid) throws DoceException {
        DoceDocument ret = null;
        ContentTable cnt = new ContentTable();
        AbstractTable select = DoceDocument.getTable(cnt,
                new SubjectsTable(), new ContentTable(), new SubjectsTable(),
                new ContentTable(), new SubjectsTable(),
                new DocumentsTable(),
                false);
        select.setWhere(Condition.createAnd()
                .add(select.getWhere())
                .addEqual(cnt, ContentTable.ITEMS.CLASS_ID, uid.getClassID())
                .addEqual(cnt, ContentTable.ITEMS.UID, uid.getBytes())
                );

        try {
            PreparedStatement st = select.prepareSelect();
            try {
                ResultSet rs = st.executeQuery();

                // Only the first matching row is used.
                if (rs.first())
                    ret = new DoceDocument(rs);

                rs.close();
            } finally {
                st.close();
            }
        } catch (SQLException e) {
            throw new DoceException("", e);
        }
        return ret;
    }

    /**
     * Loads a folder by class ID and UID bytes together with its archive-table columns, which
     * supply the archive date and period used by getContent; null when no row matches.
     */
    private static DoceFolder folderFind(
            DoceUID uid) throws DoceException {
        DoceFolder ret = null;
        ContentTable cnt = new ContentTable();
        AbstractTable select = DoceFolder.getTable(cnt,
                new SubjectsTable(), new ContentTable(), new SubjectsTable(),
                new ContentTable(), new SubjectsTable(),
                new ArchTable(), false);
        select.setWhere(Condition.createAnd()
                .add(select.getWhere())
                .addEqual(cnt, ContentTable.ITEMS.CLASS_ID, uid.getClassID())
                .addEqual(cnt, ContentTable.ITEMS.UID, uid.getBytes())
        );

        try {
            PreparedStatement st = select.prepareSelect();
            try {
                ResultSet rs = st.executeQuery();

                if (rs.first())
                    ret = new DoceFolder(rs);

                rs.close();
            } finally {
                st.close();
            }
        } catch (SQLException e) {
            throw new DoceException("", e);
        }
        return ret;
    }

    /**
     * Loads a named profile of the container on the current connection.
     */
    public static DoceProfile getProfile(
            DoceContainer container, String name) throws DoceException {
        return DoceProfile.load(
                container, name, Rentario.getConnection()
        );
    }

    /**
     * Rebuilds one object from an XML element picked by its element name: each branch makes an
     * empty object, fills it from the node and saves it. Contacts, departments and groups go
     * through the directory, and directory items and registers are saved on the connection c.
     * Element names not listed here are ignored without error.
     */
    static void replicate(Node node) throws DoceException {
        Connection c = Rentario.getConnection();
        String nodeName = node.getNodeName();
        if("VivContact".equals(nodeName)
                || "VivDepartment".equals(nodeName)
                || "VivGroup".equals(nodeName)
        ) Directory.replicate(node, c).save(c);
        else if("DoceAttachment".equals(nodeName))
            new DoceAttachment(null, true).replicate(node,c).save();
        else if("DoceDocument".equals(nodeName))
            new DoceDocument().replicate(node, c).save();
        else if("DoceFolder".equals(nodeName))
            new DoceFolder((DoceContainer) null).replicate(node, c).save();
        else if("DoceProfile".equals(nodeName)) {
            // profiles are skipped
        }
        else if("DoceRegister".equals(nodeName))
            new DoceRegister().replicate(node, c).save(c);
        else if("DoceTemplate".equals(nodeName))
            new DoceTemplate().replicate(node, c).save();
        else if("DoceTask".equals(nodeName))
            new DoceTask().replicate(node,c).save();
    }
}
