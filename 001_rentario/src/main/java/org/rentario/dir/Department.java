/*
 * Models a department, an organizational unit stored as a content row joined to a
 * departments-table row holding its name, header employee LID and index. Setters queue column
 * values in a private table object. The update method first saves the inherited content row and
 * then writes those queued values: an insert on first save, an update by local ID afterwards. The
 * save method runs this inside a transaction or savepoint. Joined selects load departments,
 * subdepartments and paged employee lists. XML export and replication carry the same fields as
 * attributes.
 */
package org.rentario.dir;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.NoAccessException;
import org.rentario.base.AbstractContent;
import org.rentario.base.AclEntry;
import org.rentario.base.DoceACL;
import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.DepartmentsTable;
import org.rentario.jdbc.tables.EmployeesTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Равноправная организация или организационная
 * единица внутри одной организации.
 */
public class Department extends AbstractOrgContact implements OrgStructure,
    Serializable, DirName {
  private static final long serialVersionUID = -8849080281581025889L;
  private String name = null;
  /**
   * Local ID of the header employee; 0 means no header and is written to the column as SQL null.
   */
  private int headerLid = 0;
  private String index = null;
  /**
   * When true, update throws NoAccessException instead of writing.
   */
  private boolean denyUpdates = false;

  /**
   * The pass-through overrides redeclare the protected insert and update builders in this package,
   * so update below can call them on the table field.
   */
  private class LocalDepartmentsTable extends DepartmentsTable {
    private static final long serialVersionUID = 1L;

    @Override
    protected PreparedStatement prepareInsert() throws SQLException, DoceException {
      return super.prepareInsert();
    }

    @Override
    protected PreparedStatement prepareUpdate() throws SQLException, DoceException {
      return super.prepareUpdate();
    }
  }

  /**
   * Holds only the column values changed since the last write; update swaps in a fresh instance
   * afterwards so the same values are not written twice.
   */
  private LocalDepartmentsTable table = new LocalDepartmentsTable();
  /**
   * Page size for the employee list queries; with start 100, a page covers rows 101 to 150.
   */
  public static int SELECT_LIMIT = 50;

  // Выборка подразделений: общая выборка контактов, соединенная с таблицей подразделений
  static AbstractTable getTable(ContentTable dcnt, SubjectsTable dsubj, DepartmentsTable ddep, DoceUID parentDepUid, DoceUID orgUid) {
    // Inner-joins content and department rows on LID so each result row carries both the inherited
    // contact columns and name, header and index.
    AbstractTable ret = AbstractOrgContact.getTable(dcnt, dsubj, parentDepUid, orgUid)
        .addToResult(DepartmentsTable.ITEMS.ANY, null, ddep)
        .joinWith(dcnt, ddep, AbstractTable.JOINS.INNER,
            ContentTable.ITEMS.LID, DepartmentsTable.ITEMS.LID);
    ret.getWhere().addEqual(dcnt, ContentTable.ITEMS.CLASS_ID, DoceClass.DEPARTMENT.getId());
    return ret;
  }

  public Department() throws DoceException {
    super(DoceClass.DEPARTMENT);
  }

  /**
   * A new subdepartment of parent, in parent's organization, homed on this site.
   */
  public Department(Department parent) throws DoceException {
    super(DoceClass.DEPARTMENT);
    // Placing the new department under parent sets its organization from the parent, and the home
    // site is the local site, which update requires to be non-zero.
    super.moveTo(parent);
    setHomeSiteId(Rentario.getSiteId());
  }

  public static Department get(DoceUID uid, Connection c)
      throws DoceException {
    Department ret = null;
    ContentTable dcnt = new ContentTable();
    SubjectsTable dsubj = new SubjectsTable();
    DepartmentsTable ddep = new DepartmentsTable();
    AbstractTable select = Department.getTable(dcnt, dsubj, ddep, null, null);
    // Yields the single department whose class and universal ID bytes match; null is returned when
    // no row does.
    PreparedStatement st = select.setWhere(Condition.createAnd()
        .addEqual(dcnt, ContentTable.ITEMS.CLASS_ID, DoceClass.DEPARTMENT.getId())
        .addEqual(dcnt, ContentTable.ITEMS.UID, uid.getBytes())).prepareSelect(c);
    try {
      ResultSet rs = st.executeQuery();
      if (rs.next())
        ret = new Department(rs);
      rs.close();
    } catch (SQLException e) {
      throw new DoceException("", e);
    } finally {
      try {
        st.close();
      } catch (SQLException e) {
      }
    }
    return ret;
  }

  public static Department fromNode(Node root, Connection c)
      throws SQLException, DoceException {
    return new Department().replicate(root, c);
  }

  protected Department(ResultSet rs) throws DoceException, SQLException {
    super(rs);
    // JDBC getInt returns 0 for SQL NULL, so a department without a header loads with headerLid 0.
    this.name = rs.getString(DepartmentsTable.ITEMS.NAME.getName());
    this.headerLid = rs.getInt(DepartmentsTable.ITEMS.HEADER_LID.getName());
    this.index = rs.getString(DepartmentsTable.ITEMS.INDEX.getName());
  }

  @Override
  public boolean hasNoUpdates() {
    // True only when neither the inherited content row nor the departments-table queue holds a
    // pending change.
    if (super.hasNoUpdates() && table.hasNoUpdates())
      return true;
    return false;
  }

  @Override
  public void save(Connection connection) throws DoceException {
    if (this.hasNoUpdates())
      return;
    System.out.println(this.getDisplayName() + " has updates");
    // With autocommit on, it is switched off and this call commits itself. Otherwise a savepoint
    // lets a failure undo only this save and leave the surrounding transaction to its owner.
    Connection c = Rentario.getConnection();
    try {
      Savepoint savePoint = null;
      boolean autoCommit = c.getAutoCommit();
      if (autoCommit) {
        c.setAutoCommit(false);
      } else {
        savePoint = c.setSavepoint();
      }
      try {
        update(true);
        if (autoCommit)
          c.commit();
      } catch (Exception ae) {
        // Any exception, not just SQL errors, rolls back and is rethrown wrapped in DoceException.
        if (savePoint == null)
          c.rollback();
        else
          c.rollback(savePoint);
        throw new DoceException("", ae);
      } finally {
        // Autocommit is restored only when this call turned it off.
        if (autoCommit)
          c.setAutoCommit(autoCommit);
      }
    } catch (SQLException e) {
      throw new DoceException("", e);
    }
  }

  @Override
  protected int update(boolean setModified) throws DoceException {
    if (hasNoUpdates())
      return getLocalID();
    if (denyUpdates)
      throw new NoAccessException();
    // A department cannot be stored without a home site and an owning organization.
    if (getHomeSiteId() == 0 || super.getOrgLID() == 0)
      throw new DoceException("Ошибка сохранения: не указана организация подразделения");
    // Captured before super.update, whose returned lid becomes the key of the inserted department
    // row.
    boolean isNew = isNew();
    int lid = super.update(setModified);
    // A change to inherited fields alone needs no departments-table statement.
    if (table.hasNoUpdates())
      return lid;
    try {
      PreparedStatement st = null;
      if (isNew) {
        table.setValue(DepartmentsTable.ITEMS.LID, lid);
        st = table.prepareInsert();
      } else {
        table.setWhere(Condition.createAnd().addEqual(table, DepartmentsTable.ITEMS.LID, getLocalID()));
        st = table.prepareUpdate();
      }
      try {
        st.executeUpdate();
      } finally {
        // Replaced even when the statement fails, so queued values are discarded rather than
        // retried on the next save.
        table = new LocalDepartmentsTable();
        st.close();
      }
      return lid;
    } catch (SQLException e) {
      throw new DoceException("can't update department", e);
    }
  }

  public void setName(String name) {
    // Also sets the display name, so lists showing the display name follow the department name.
    this.table.setValue(DepartmentsTable.ITEMS.NAME, this.name = name);
    setDisplayName(name);
  }

  public String getName() {
    return this.name;
  }

  public void setHeader(Employee contact) {
    if (contact == null)
      this.headerLid = 0;
    else
      this.headerLid = contact.getLID();
    this.table.setValue(DepartmentsTable.ITEMS.HEADER_LID,
        headerLid == 0 ? null : headerLid);
  }

  /**
   * Loads the header employee by LID on each call and returns null when none is set.
   */
  public Employee getHeader(Connection c) throws DoceException {
    if (this.headerLid != 0)
      return Employee.get(this.headerLid);
    return null;
  }

  public void addCourator(Employee contact) throws DoceException {
    // A courator is an ACL entry with level 1 in the controller plane; getCourators reads the same
    // plane back.
    super.setAccessLevel(contact, 1, DoceACL.PLAINS.CONTROLLER);
  }

  public void removeCourator(Employee contact) throws DoceException {
    super.removeAccess(contact, DoceACL.PLAINS.CONTROLLER);
  }

  public Vector<DirName> getCourators() throws DoceException {
    Vector<DirName> v = new Vector<DirName>();
    for (AclEntry e : super.getACL4(DoceACL.PLAINS.CONTROLLER))
      v.add(e);
    return v;
  }

  public Vector<Employee> getWorkingEmployees(Connection c, int start) throws DoceException {
    ContentTable empCnt = new ContentTable();
    SubjectsTable empSubj = new SubjectsTable();
    EmployeesTable empEmp = new EmployeesTable();
    // Working employees are those whose pending-remove flag is 0 and whose department LID is this
    // department, paged by SELECT_LIMIT from offset start.
    AbstractTable select = Employee.getTable(empCnt, empSubj, empEmp).setLimit(SELECT_LIMIT).setOffset(start);
    select.getWhere().addEqual(empCnt, ContentTable.ITEMS.PENDING_REMOVE, 0)
        .addEqual(empCnt, ContentTable.ITEMS.DEPARTMENT_LID, getLocalID());
    return _loadEmployees(select);
  }

  public boolean hasChilds(Connection c) throws SQLException, DoceException {
    boolean ret = false;
    ContentTable cntt = new ContentTable();
    // Limit 1 means only existence is checked: any subdepartment or user in this department that
    // is not pending removal counts as a child.
    PreparedStatement st = cntt.addToResult(ContentTable.ITEMS.LID, cntt)
        .setLimit(1).setWhere(Condition.createAnd()
            .addEqual(cntt, ContentTable.ITEMS.DEPARTMENT_LID, getLocalID())
            .addEqual(cntt, ContentTable.ITEMS.PENDING_REMOVE, 0)
            .add(Condition.createOr()
                .addEqual(cntt, ContentTable.ITEMS.CLASS_ID, DoceClass.DEPARTMENT.getId())
                .addEqual(cntt, ContentTable.ITEMS.CLASS_ID, DoceClass.USER.getId())))
        .prepareSelect();
    try {
      ResultSet rs = st.executeQuery();
      ret = rs.next();
      rs.close();
    } catch (SQLException e) {
      throw new DoceException("", e);
    } finally {
      try {
        st.close();
      } catch (SQLException e) {
      }
    }
    return ret;
  }

  /**
   * Runs the prepared select and builds one Employee per row; the statement is always closed and
   * close errors are ignored.
   */
  private Vector<Employee> _loadEmployees(AbstractTable select) throws DoceException {
    Vector<Employee> ret = new Vector<Employee>();
    PreparedStatement st = select.prepareSelect();
    try {
      ResultSet rs = st.executeQuery();
      while (rs.next())
        ret.add(Employee.get(rs));
      rs.close();
    } catch (SQLException e) {
      throw new DoceException("", e);
    } finally {
      try {
        st.close();
      } catch (Exception e) {
      }
    }
    return ret;
  }

  public Vector<Employee> getFiredEmployees(Connection c, int start)
      throws SQLException, DoceException {
    ContentTable empCnt = new ContentTable();
    SubjectsTable empSubj = new SubjectsTable();
    EmployeesTable empEmp = new EmployeesTable();
    AbstractTable select = Employee.getTable(empCnt, empSubj, empEmp)
        .setLimit(SELECT_LIMIT).setOffset(start);
    // Fired employees are the inverse of working ones: pending-remove flag greater than 0.
    select.getWhere().addGreate(empCnt, ContentTable.ITEMS.PENDING_REMOVE, 0)
        .addEqual(empCnt, ContentTable.ITEMS.DEPARTMENT_LID, getLocalID());
    return _loadEmployees(select);
  }

  public boolean hasDepartments(Connection c) throws DoceException {
    boolean ret = false;
    ContentTable cntt = new ContentTable();
    // Like hasChilds, but counts only subdepartments, not users.
    PreparedStatement st = cntt.addToResult(ContentTable.ITEMS.LID, cntt)
        .setLimit(1).setWhere(Condition.createAnd()
            .addEqual(cntt, ContentTable.ITEMS.DEPARTMENT_LID, getLocalID())
            .addEqual(cntt, ContentTable.ITEMS.PENDING_REMOVE, 0)
            .addEqual(cntt, ContentTable.ITEMS.CLASS_ID, DoceClass.DEPARTMENT.getId()))
        .prepareSelect();
    try {
      ResultSet rs = st.executeQuery();
      ret = rs.next();
      rs.close();
    } catch (SQLException e) {
      throw new DoceException("", e);
    } finally {
      try {
        st.close();
      } catch (SQLException e) {
      }
    }
    return ret;
  }

  public Vector<Department> getDepartments(Connection c) throws DoceException {
    Vector<Department> ret = new Vector<Department>();
    ContentTable dcnt = new ContentTable();
    SubjectsTable dsubj = new SubjectsTable();
    DepartmentsTable ddep = new DepartmentsTable();
    AbstractTable select = Department.getTable(dcnt, dsubj, ddep, null, null);
    // Direct subdepartments only, matched by department LID; no pending-remove condition is added.
    select.getWhere().addEqual(dcnt, ContentTable.ITEMS.DEPARTMENT_LID, getLocalID());
    PreparedStatement st = select.prepareSelect(c);
    try {
      ResultSet rs = st.executeQuery();
      while (rs.next())
        ret.add(new Department(rs));
      rs.close();
    } catch (SQLException e) {
      throw new DoceException("", e);
    } finally {
      try {
        st.close();
      } catch (Exception e) {
      }
    }
    return ret;
  }

  public void setIndex(String index) {
    // Null and empty index both end up stored as null, so an empty attribute never reaches the
    // column.
    if (index != null & !"".equals(index))
      this.table.setValue(DepartmentsTable.ITEMS.INDEX, this.index = index);
    else
      this.table.setValue(DepartmentsTable.ITEMS.INDEX, this.index = null);
  }

  public String getIndex() {
    return this.index;
  }

  @Override
  public Node toNode(Document dom) throws DOMException, DoceException {
    Element root = dom.createElement("VivDepartment");
    root.setAttribute("name", name);
    root.setAttribute("org", getOrganization(Rentario.getConnection()).getUniversalID().toString());
    root.setAttribute("index", index);
    Employee header = getHeader(Rentario.getConnection());
    // An empty header attribute marks a department without a header, which replicate(Node) reads
    // back as null.
    root.setAttribute("header", header == null ? "" : header.getUniversalID().toString());
    super.addElements(root, false);
    return root;
  }

  @Override
  public Node replicate(Document dom) throws DOMException, DoceException {
    Element root = dom.createElement("VivDepartment");
    root.setAttribute("name", name);
    root.setAttribute("org", getOrganization(Rentario.getConnection()).getUniversalID().toString());
    root.setAttribute("index", index);
    Employee header = getHeader(Rentario.getConnection());
    root.setAttribute("header", header == null ? "" : header.getUniversalID().toString());
    super.addElements(root, true);
    return root;
  }

  @Override
  public Department replicate(Node node, Connection c) throws DoceException {
    NodeList nl = node.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      // Child elements are dispatched by node name to inherited handlers; names without a handler
      // are ignored.
      AbstractContent.XmlEntryHandler h = xml_entries_handler.get(nl.item(i).getNodeName());
      if (h != null) {
        h.handle(this, nl.item(i));
      }
    }
    Element depElt = (Element) node;
    setName(depElt.getAttribute("name"));
    setParentOrgLid(Directory.load(new DoceUID(depElt.getAttribute("org"))).getLID());
    String index = depElt.getAttribute("index");
    // DOM getAttribute returns an empty string for a missing attribute, so a missing index or
    // header becomes null here.
    if (index.isEmpty())
      setIndex(null);
    else
      setIndex(index);
    String headerUid = depElt.getAttribute("header");
    if (!headerUid.isEmpty()) {
      setHeader((Employee) Directory.load(new DoceUID(headerUid)));
    } else {
      setHeader(null);
    }
    Department local = Department.get(this.getUniversalID(), c);
    if (local != null) {
      // The newer copy wins. With a local copy modified at 10:00 and an incoming one at 11:00, the
      // local is replaced. With equal times the local copy is returned and the incoming data is
      // dropped.
      if (!local.getModified().before(this.getModified()))
        return local;
      else {
        replace(local);
      }
    }
    return this;
  }

  public boolean isEliminated() {
    return isPendingRemove();
  }

  public void setGlobal(boolean isGlobal) {
  }

  /**
   * Вызывается при сериализации обьекта.
   *
   * @param out - исходящий поток
   * @throws IOException
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
  }

  /**
   * Вызывается при чтении обьекта из сериализованного
   * состояния.
   *
   * @param in - входящий поток
   * @throws IOException
   * @throws ClassNotFoundException
   */
  private void readObject(ObjectInputStream in) throws IOException,
      ClassNotFoundException {
    in.defaultReadObject();
  }

  @Override
  public boolean hasHoldingPrivelege() {
    return false;
  }

  @Override
  public boolean hasCrossOrgPrivelege() {
    return false;
  }

  @Override
  public void fire()
      throws DoceException {
    // Removal is refused while active subdepartments or users remain. Otherwise the department is
    // only flagged pending removal.
    try {
      if (hasChilds(Rentario.getConnection()))
        throw new DoceException("");
    } catch (SQLException e) {
      throw new DoceException("", e);
    }
    super.setPendingRemove(true);
  }

  @Override
  public void setPreferedCommNull(boolean f) throws DoceException {
  }

  @Override
  public boolean isPreferedCommNull() throws DoceException {
    return true;
  }

  @Override
  public boolean isStranger() throws DoceException {
    // A department without a home site is always foreign. Otherwise it is foreign unless it shares
    // the current user's organization or either organization is the headquarters.
    if (getHomeSiteId() == 0)
      return true;
    if (isFromMyOrg(Rentario.getCurrentUser()) || Rentario.getCurrentUser()
        .isMyOrgIsHeadQuarter() || isMyOrgIsHeadQuarter())
      return false;
    return true;
  }


  @Override
  protected void removePendingFrom(Date date)
      throws DoceException {
    // Already-removed departments skip the inherited handling.
    if (isPendingRemove())
      return;
    super.removePendingFrom(date);
  }

  public boolean isHeaderOrCourator(Employee emp) throws DoceException {
    Integer[] empACL = emp.getAnyAccess();
    // Sorting allows binary search. For example, access {12, 3, 7} sorts to {3, 7, 12}; with
    // headerLid 7 the header check succeeds before any courator is tried.
    Arrays.sort(empACL);
    if (Arrays.binarySearch(empACL, headerLid) >= 0)
      return true;
    for (DirName courator : getCourators())
      if (Arrays.binarySearch(empACL, courator.getLID()) >= 0)
        return true;
    return false;
  }

  @Override
  public String getSubject() {
    return "подразделение в " + super.getOrgName();
  }
}
