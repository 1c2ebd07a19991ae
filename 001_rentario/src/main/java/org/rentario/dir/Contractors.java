/*
 * Builds paged directory queries over organizations, employees, addressees and combined contacts,
 * runs them on a JDBC connection and turns each row into a directory object. Each lookup combines
 * table objects with Condition trees. Most lookups also AND in a visibility clause from
 * employeesSelect, addresseeSelect or orgSelect, which depends on whether the requesting Employee
 * belongs to headquarters. Contacts of one given organization are the exception and are filtered
 * by parent only. Statements are closed in finally blocks after the rows are read. Paging comes
 * from the caller's start offset.
 */
package org.rentario.dir;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.ContentTable.ITEMS;
import org.rentario.jdbc.tables.EmployeesTable;
import org.rentario.jdbc.tables.OrgsTable;
import org.rentario.jdbc.tables.SubjectsTable;

/**
 * Пакет работы с контрагентамми
 */
public class Contractors {
    /**
     * Page size of 50 rows for organizations, addressees and contacts; employee lists use
     * Employee.SELECT_LIMIT instead.
     */
    private static final int MAX_SELECT = 50;

    /** Найти список организаций */
    public static Vector<Org> findOrganizations(Connection c, int start,
            String countryCode, String regionCode, String okved, String namePart, Employee me)
            throws SQLException, DoceException {
        // Gives the same result as getOrganizations, so it searches only organizations that are
        // not archived.
        return
            getOrganizations(c, start, countryCode, regionCode, okved, namePart, me);
    }

    /** Получить список организаций */
    public static Vector<Org> getOrganizations(Connection c, int start,
            String countryCode, String regionCode, String okved, String namePart, Employee me)
            throws SQLException, DoceException {
        return getOrganizations(c, start, countryCode, regionCode, okved, namePart, false, me);
    }

    /** Получить список архивных (PendingRemove != 0) организаций */
    public static Vector<Org> getOldOrganizations(Connection c, int start,
            String countryCode, String regionCode, String okved, String namePart, Employee me)
            throws SQLException, DoceException {
        return getOrganizations(c, start, countryCode, regionCode, okved, namePart, true, me);
    }

    /**
     * Shared worker for the active and archived lists: deleted switches the test from
     * PENDING_REMOVE = 0 to != 0. It returns at most MAX_SELECT organizations, starting at row
     * offset start.
     */
    protected static Vector<Org> getOrganizations(Connection c, int start,
            String countryCode, String regionCode, String okved, String namePart, boolean deleted, Employee me)
            throws SQLException, DoceException {
        Vector<Org> ret = new Vector<Org>(MAX_SELECT);
        ContentTable orgCnt = new ContentTable();
        SubjectsTable orgSubj = new SubjectsTable();
        OrgsTable orgOrg = new OrgsTable();
        AbstractTable table = Org.getTable(orgCnt, orgSubj, orgOrg);
        Condition w = Condition.createAnd();
        // The visibility clause is ANDed with every filter below, so the filters only narrow what
        // me may see.
        w.add(orgSelect(orgCnt, orgOrg, c, me));
        if(deleted) w.addNotEqual(orgCnt, ITEMS.PENDING_REMOVE,0);
        else w.addEqual(orgCnt, ITEMS.PENDING_REMOVE,0);
        // Filters with too-short input are skipped: country only at exactly three characters, and
        // region and OKVED from two characters, so a one-letter region code matches all regions.
        if(countryCode!=null && countryCode.length()==3) w.addEqual(orgOrg, OrgsTable.ITEMS.COUNTRY, countryCode);
        if(regionCode!=null && regionCode.length()>1) w.addLike(orgOrg, OrgsTable.ITEMS.REGION, regionCode+"%");
        // Business codes are matched with a leading V: okved "62" becomes the pattern "V62%".
        if(okved!=null && okved.length()>1) w.addLike(orgOrg, OrgsTable.ITEMS.BUSINESS, "V"+okved+"%");
        // One text matches anywhere in either name but only as a prefix of OGRN or INN: namePart
        // "77" yields "%77%" for the names and "77%" for the numbers.
        if(namePart!=null && namePart.length()>0)
            w.add(Condition.createOr()
                .addLike(orgOrg, OrgsTable.ITEMS.NAME, "%"+namePart+"%")
                .addLike(orgOrg, OrgsTable.ITEMS.OFFICIAL_NAME, "%"+namePart+"%")
                .addLike(orgOrg, OrgsTable.ITEMS.OGRN, namePart+"%")
                .addLike(orgOrg, OrgsTable.ITEMS.INN, namePart+"%"));
        PreparedStatement st = table
                .setWhere(w)
                .setOffset(start)
                .setLimit(MAX_SELECT)
                .prepareSelect(c);
        try{
            ResultSet rs = st.executeQuery();
            // rs.first() both moves to and tests the first row, so an empty result leaves the
            // vector empty; the do-while then reads each remaining row.
            if(rs.first()) do{
                ret.add(Org.get(rs));
            }while(rs.next());
            rs.close();
        }finally{
            st.close();
        }
        return ret;
    }

    /** Получить сотрудников по условию */
    public static Vector<Employee> _getEmployees(Connection c, int start, 
            ContentTable ucnt, Condition filter, Employee me)
            throws SQLException, DoceException{
        Vector<Employee> ret = new Vector<Employee>();
        SubjectsTable usubj = new SubjectsTable();
        EmployeesTable uemp = new EmployeesTable();
        OrgsTable uorg = new OrgsTable();
        // Visibility is appended to the caller's filter when one is given, otherwise wrapped in a
        // new AND; the page is capped at Employee.SELECT_LIMIT rows from offset start.
        AbstractTable select = Employee.getTable(ucnt, usubj, uemp)
                .setWhere(filter!=null ? 
                        filter.add(employeesSelect(ucnt, uemp, uorg, me)) : 
                        Condition.createAnd().add(employeesSelect(ucnt, uemp, uorg, me)))
                .setOffset(start)
                .setLimit(Employee.SELECT_LIMIT);
        final PreparedStatement st = select.prepareSelect(c);
        try{
            final ResultSet rs = st.executeQuery();
            Employee u;
            while(rs.next()){
                u = Employee.get(rs);
                // Rows for which Employee.get returns null are skipped rather than added.
                if(u != null) ret.add(u);
            }
            rs.close();
        }finally{
            st.close();
        }
        return ret;
    }

    /** Получить адресатов по условию (ограничено 50 записями) */
    public static Vector<Addressee> _getAddressee(Connection c, int start, 
            ContentTable cnt, SubjectsTable subj, OrgsTable orgt,
            Condition filter, Employee me)
            throws SQLException, DoceException{
        Vector<Addressee> ret = new Vector<Addressee>();
        AbstractTable select = Addressee.getTable(cnt, subj, null, null);
        // The caller's filter and the visibility clause are added to the where condition that
        // Addressee.getTable already holds, rather than replacing it.
        if(filter!=null) select.getWhere().add(filter);
        select.getWhere().add(addresseeSelect(cnt, orgt, me));
        select.setOffset(start);
        select.setLimit(MAX_SELECT);
        final PreparedStatement st = select.prepareSelect();
        try{
            final ResultSet rs = st.executeQuery();
            Addressee a;
            while(rs.next()){
                a = new Addressee(rs);
                if(a != null) ret.add(a);
            }
            rs.close();
        }finally{
            st.close();
        }
        return ret;
    }

    /** Получить уволенных сотрудников по условию */
    public static Vector<Employee> _getFired(Connection c, int start, 
            ContentTable ucnt,
            Condition filter, Employee me)
            throws SQLException, DoceException{
        Vector<Employee> ret = new Vector<Employee>();
        SubjectsTable usubj = new SubjectsTable();
        EmployeesTable uemp = new EmployeesTable();
        OrgsTable uorg = new OrgsTable();
        // Fired employees are those whose content row has PENDING_REMOVE != 0, still restricted by
        // the same visibility clause as active employees.
        Condition where=Condition.createAnd()
                .addNotEqual(ucnt, ITEMS.PENDING_REMOVE, 0)
                .add(employeesSelect(ucnt,uemp,uorg,me));
        if(filter!=null) where.add(filter);
        final PreparedStatement st = Employee.getTable(ucnt, usubj, uemp)
                .setWhere(where)
                .setOffset(start)
                .prepareSelect(c);
        try{
            final ResultSet rs = st.executeQuery();
            Employee u;
            while(rs.next()){
                u = Employee.get(rs);
                if(u != null) ret.add(u);
            }
            rs.close();
        }finally{
            st.close();
        }
        return ret;
    }

    /**
     * Employees visible to me are any with no home site, plus, for a non-headquarters user, those
     * outside the headquarters clause on their parent that have CROSS_HOLDING set. A null me
     * counts as headquarters, so only the null-home-site branch applies.
     */
    protected static Condition employeesSelect(ContentTable empCnt, EmployeesTable empEmp,
            OrgsTable empOrg, Employee me) throws SQLException{
        boolean iFromHQ = true;
        if(me != null)
            iFromHQ = me.isMyOrgIsHeadQuarter();
        Condition condition = Condition.createOr()
                .addIsNull(empCnt, ITEMS.HOME_SITE);
        if(!iFromHQ) condition.add(Condition.createAnd()
                .addNot(Holding.addHQclause(empCnt, ITEMS.PARENT_LID, me))
                .addNotEqual(empEmp, EmployeesTable.ITEMS.CROSS_HOLDING, 0));
        return condition;
    }
    /**
     * Same rule as employeesSelect without the CROSS_HOLDING check, so a non-headquarters user
     * sees every addressee outside the headquarters clause on its parent.
     */
    protected static Condition addresseeSelect(ContentTable adrCnt, OrgsTable adrOrg, Employee me) throws SQLException{
        boolean iFromHQ = true;
        if(me != null)
            iFromHQ = me.isMyOrgIsHeadQuarter();
        Condition condition = Condition.createOr()
                .addIsNull(adrCnt, ITEMS.HOME_SITE);
        if(!iFromHQ) condition.add(Condition.createAnd()
                .addNot(Holding.addHQclause(adrCnt, ITEMS.PARENT_LID, me)));
        return condition;
    }
    /**
     * Organizations visible to the user. Headquarters users see only organizations with no home
     * site. Other users see organizations whose parent is not their own organization and that fall
     * outside the headquarters clause. Here a null me counts as headquarters.
     */
    protected static Condition orgSelect(ContentTable orgCnt, OrgsTable orgOrg, Connection c, Employee me) throws SQLException{
        boolean iFromHQ=true;
        if(me!=null)
            iFromHQ=me.isMyOrgIsHeadQuarter();
        if(iFromHQ){
            return Condition.createAnd()
                    .addIsNull(orgCnt, ITEMS.HOME_SITE);
        }
        else {
            // me is non-null here, since iFromHQ can only be false after me.isMyOrgIsHeadQuarter()
            // returned false.
            return Condition.createAnd()
                    .addNotEqual(orgCnt, ITEMS.PARENT_LID, me.getOrgLID())
                    .addNot(Holding.addHQclause(orgCnt, ITEMS.LID, me));
        }
    }

    /**
     * Builds one query for three kinds of contact row (organization, addressee, user) as an OR of
     * three AND branches, each limited to rows not pending removal. Returns the configured content
     * table itself, ready to be loaded.
     */
    protected static AbstractTable composeSelectContactsQuery(int orgId, String namePart, int start, Connection c, Employee me)
    throws SQLException, DoceException{
        ContentTable cCnt = new ContentTable();
        SubjectsTable cSubj = new SubjectsTable();
        EmployeesTable cEmp = new EmployeesTable();
        OrgsTable cOrg = new OrgsTable();

        Condition wo = Condition.createAnd()
            .addEqual(cCnt, ITEMS.CLASS_ID, DoceClass.ORGANIZATION.getId())
            .addEqual(cCnt, ITEMS.PENDING_REMOVE, 0);
        Condition wa = Condition.createAnd()
            .addEqual(cCnt, ITEMS.CLASS_ID, DoceClass.ADDRESSEE.getId())
            .addEqual(cCnt, ITEMS.PENDING_REMOVE, 0);
        Condition we = Condition.createAnd()
            .addEqual(cCnt, ITEMS.CLASS_ID, DoceClass.USER.getId())
            .addEqual(cCnt, ITEMS.PENDING_REMOVE, 0);

        // A nonzero orgId picks that organization by its own LID and its addressees and users by
        // PARENT_LID, and this path adds no visibility clause. With 0, each branch takes the
        // general visibility rule instead.
        if(orgId != 0){
            wo.addEqual(cCnt, ITEMS.LID, orgId);
            wa.addEqual(cCnt, ITEMS.PARENT_LID, orgId);
            we.addEqual(cCnt, ITEMS.PARENT_LID, orgId);
        }else{
            wo.addIsNull(cCnt, ITEMS.HOME_SITE);
            wa.add(addresseeSelect(cCnt, cOrg, me));
            we.add(employeesSelect(cCnt, cEmp, cOrg, me));
        }
        
        // Only a null namePart skips the search; an empty string gives "%%", which matches any
        // non-null title. Organizations also match on comment.
        if(namePart!=null) {
            String searchNamePart = "%"+namePart+"%";
            wo.add(Condition.createOr()
                .addLike(cSubj, SubjectsTable.ITEMS.TITLE, searchNamePart)
                .addLike(cSubj, SubjectsTable.ITEMS.COMMENT, searchNamePart));
            wa.addLike(cSubj, SubjectsTable.ITEMS.TITLE, searchNamePart);
            we.addLike(cSubj, SubjectsTable.ITEMS.TITLE, searchNamePart);
        }

        // Left joins keep contacts that have no subject, employee or organization row; the
        // organization join follows PARENT_LID, so it brings in the owning organization.
        cCnt
            .addToResult(ITEMS.ANY, cCnt)
            .addToResult(SubjectsTable.ITEMS.ANY, cSubj)
            .joinWith(cCnt, cSubj, AbstractTable.JOINS.LEFT, ITEMS.LID, SubjectsTable.ITEMS.LID)
            .joinWith(cCnt, cEmp, AbstractTable.JOINS.LEFT, ITEMS.LID, EmployeesTable.ITEMS.LID)
            .joinWith(cCnt, cOrg, AbstractTable.JOINS.LEFT, ITEMS.PARENT_LID, OrgsTable.ITEMS.LID)
            .setWhere(Condition.createOr()
                .add(wa)
                .add(wo)
                .add(we))
            .setLimit(MAX_SELECT).setOffset(start);
        return cCnt;
    }

    /**
     * Контакты системы
     * При orgId !=0 показываеются информация об организациях, сотрудниках и адресатах данной организации
     * */
    public static Vector<DirName> getContacts(Connection c, int i, Org org, String namePart, Employee me)
    throws SQLException, DoceException {
        int oid=0;
        // A null org becomes oid 0, which selects the whole visible directory; i is passed on as
        // the row offset.
        if(org!=null) oid=org.getLID();
        return
            DirNameImp.load(
                composeSelectContactsQuery(oid, namePart, i, c, me),
                ITEMS.LID);
    }
}
