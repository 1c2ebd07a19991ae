/*
 * Builds paged employee queries and a root-department query, each limited to the organizations the
 * requesting employee may see. Each lister creates table aliases and gets the joined select from
 * Employee.getTable or Department.getTable. It then adds the visibility condition, an optional
 * status or caller filter, and a page limit, and reads rows through Employee.get or the Department
 * constructor. Visibility depends on two facts about the requester: whether it has holding
 * privilege and whether its org is the headquarters. A null requester sees every row with a home
 * site. Each lister closes its statement in a finally block and returns a Vector in query order.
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
import org.rentario.jdbc.tables.DepartmentsTable;
import org.rentario.jdbc.tables.EmployeesTable;
import org.rentario.jdbc.tables.OrgsTable;
import org.rentario.jdbc.tables.SubjectsTable;

public class Holding {
	/**
	 * Returns an OR condition on the content alias empCnt. A requester without holding privilege
	 * sees only rows whose parent is its own org. A privileged headquarters requester, or a null
	 * one, sees every row with a non-null home site. A privileged requester outside headquarters
	 * sees rows under its own org, rows flagged cross-holding, or rows whose parent passes
	 * addHQclause. empEmp carries the cross-holding flag, so it must be the employees alias joined
	 * into the same select.
	 */
	protected static org.rentario.jdbc.Condition employeesSelect(
			org.rentario.jdbc.tables.ContentTable empCnt,
			org.rentario.jdbc.tables.EmployeesTable empEmp,
			java.sql.Connection c,
			Employee me
	) throws SQLException {
		// With these defaults a null requester takes the select-all, unrestricted path, so me is
		// dereferenced below only on paths where it is non-null.
		boolean selectAll = true;
		boolean strictToHQ = false;
		if (me!=null) {
			selectAll=me.hasHoldingPrivelege();
			strictToHQ=!me.isMyOrgIsHeadQuarter();
		}
		Condition condition = org.rentario.jdbc.Condition.createOr();
		if(selectAll) {
			if(strictToHQ) // if holding emp is not from HQ site 
				return condition
					.addEqual(empCnt, ContentTable.ITEMS.PARENT_LID, me.getOrgLID())
					.add(org.rentario.jdbc.Condition.createAnd().addEqual(empEmp,
									EmployeesTable.ITEMS.CROSS_HOLDING, 1)
									)
					.add(addHQclause(empCnt,ContentTable.ITEMS.PARENT_LID,me));
			else return condition.
					addNotEqual(empCnt,ContentTable.ITEMS.HOME_SITE,(String)null);
				
		} else	return condition.addEqual(
				empCnt
				, ContentTable.ITEMS.PARENT_LID, me.getOrgLID())
				;

	}
	/**
	 * Makes the same decision as employeesSelect, but as an AND with two outcomes. Restricted
	 * requesters (no privilege, or privileged outside headquarters) see rows parented by their own
	 * org. Everyone else sees rows with a non-null home site. There is no cross-holding
	 * alternative here.
	 */
	protected static org.rentario.jdbc.Condition _departmentsSelect(
			org.rentario.jdbc.tables.ContentTable cCnt,
			Employee me
	) throws SQLException {
		boolean selectAll = true;
		boolean strictToHQ = false;
		if (me!=null) {
			selectAll=me.hasHoldingPrivelege();
			strictToHQ=!me.isMyOrgIsHeadQuarter();
		}
		if(!selectAll || strictToHQ) // if holding emp is not from HQ site
			return 
			org.rentario.jdbc.Condition.createAnd().
				addEqual(cCnt, ContentTable.ITEMS.PARENT_LID, me.getOrgLID())
				
				;
				else
		return 
				org.rentario.jdbc.Condition.createAnd().
					addNotIsNull(cCnt, ContentTable.ITEMS.HOME_SITE)
					
					;


	}
	
	/**
	 * Builds "field IN (subselect of org LIDs)". An org qualifies if it is the requester's own
	 * org, or if it is flagged holding while the outer cCnt row has a non-null home site. The
	 * subselect refers to cCnt, so cCnt must be the alias of the enclosing query, and me must be
	 * non-null.
	 */
	protected static org.rentario.jdbc.Condition addHQclause(
				org.rentario.jdbc.tables.ContentTable cCnt,
				org.rentario.jdbc.SQLItem field,
				Employee me) throws SQLException {
		OrgsTable cOrg = new OrgsTable();
		return Condition.createAnd().addIn(cCnt, field, 
		   	cOrg.addToResult(OrgsTable.ITEMS.LID,cOrg)
		   	.setWhere(
		   			Condition.createOr().add(
		   			Condition.createAnd().addNotEqual(cCnt, ContentTable.ITEMS.HOME_SITE,(String)null)
		   				.addEqual(cOrg,OrgsTable.ITEMS.HOLDING, 1)
		   				)
		   			.addEqual(cOrg,OrgsTable.ITEMS.LID, me.getOrgLID())
		   ));


	}

	/**
	 * Lists one page of visible employees regardless of removal status: at most
	 * Employee.SELECT_LIMIT rows starting at offset start. For example, start equal to
	 * 2*SELECT_LIMIT gives the third page.
	 */
	public static Vector <Employee> getAllEmployees(java.sql.Connection c,int start, Employee me) throws SQLException, DoceException {
		Vector<Employee> v=new Vector<Employee>();
		org.rentario.jdbc.tables.ContentTable ucnt = new org.rentario.jdbc.tables.ContentTable();
		org.rentario.jdbc.tables.SubjectsTable usubj = new org.rentario.jdbc.tables.SubjectsTable();
		org.rentario.jdbc.tables.EmployeesTable uemp = new org.rentario.jdbc.tables.EmployeesTable();
		org.rentario.jdbc.AbstractTable select=Employee.getTable(
				ucnt,usubj,uemp
				);
		// отсекаем по доступным организациям
			select.getWhere().add(employeesSelect(ucnt,uemp,c,me));
		// лимитируем
		select.setLimit(Employee.SELECT_LIMIT).setOffset(start);
		// prepareSelect runs before the try, so if it fails there is no statement to close.
		PreparedStatement st=select.prepareSelect(c);
		try{
			ResultSet rs = st.executeQuery();
			while(rs.next())
				v.add(Employee.get(rs));
			rs.close();
		} finally {st.close();}
		return v;
	}
	/**
	 * Same as _getWorkingEmployees with no filter. The caller supplies ucnt, so conditions it
	 * built on that alias match the select.
	 */
	public static Vector <Employee> getWorkingEmployees(java.sql.Connection c,int start, Employee me, org.rentario.jdbc.tables.ContentTable ucnt) throws SQLException, DoceException {
		return _getWorkingEmployees(c,start,me,ucnt,null);
	}
	
	/**
	 * Lists a page of employees whose PENDING_REMOVE is 0, ANDed with the visibility condition and
	 * the optional filter. A filter should be built on ucnt, the alias passed to Employee.getTable
	 * here.
	 */
	public static Vector <Employee> _getWorkingEmployees(java.sql.Connection c,int start, Employee me, org.rentario.jdbc.tables.ContentTable ucnt,org.rentario.jdbc.Condition filter) throws SQLException, DoceException {
		org.rentario.jdbc.tables.SubjectsTable usubj = new org.rentario.jdbc.tables.SubjectsTable();
		org.rentario.jdbc.tables.EmployeesTable uemp = new org.rentario.jdbc.tables.EmployeesTable();
		Vector <Employee> v = new Vector <Employee>();
		Condition where=org.rentario.jdbc.Condition.createAnd()
		.addEqual(
				ucnt
				, ContentTable.ITEMS.PENDING_REMOVE, 0);
			where.add(employeesSelect(ucnt,uemp,c,me))
			;
		if (filter!=null)
			where.add(filter);
		
		AbstractTable select = Employee.getTable(ucnt, usubj, uemp);
		select.getWhere().add(where);
		// лимитируем
		select.setLimit(Employee.SELECT_LIMIT).setOffset(start);

		PreparedStatement st = select.prepareSelect(c);
		try {
			ResultSet rs = st.executeQuery();
			while (rs.next()) 
				v.add(Employee.get(rs));
			rs.close();

		} catch (SQLException e) {
			// A failure while executing or reading is rethrown with the where condition's text as
			// the message and the original exception as the cause, so the failing condition shows
			// in the log.
			throw new SQLException(where.toString(),e);
		} finally {
			st.close();
		}
		return v;
	}
	/**
	 * Like getAllEmployees, with an optional filter ANDed in. The aliases are created here, so a
	 * caller's filter cannot refer to them, unlike _getWorkingEmployees and _getFiredEmployees,
	 * which take ucnt.
	 */
	public static Vector <Employee> _getEmployees(java.sql.Connection c,int start, org.rentario.jdbc.Condition filter, Employee me) throws SQLException, DoceException {
		Vector<Employee> v=new Vector<Employee>();
		org.rentario.jdbc.tables.ContentTable ucnt = new org.rentario.jdbc.tables.ContentTable();
		org.rentario.jdbc.tables.SubjectsTable usubj = new org.rentario.jdbc.tables.SubjectsTable();
		org.rentario.jdbc.tables.EmployeesTable uemp = new org.rentario.jdbc.tables.EmployeesTable();
		Condition where=org.rentario.jdbc.Condition.createAnd()
			.add(employeesSelect(ucnt,uemp,c,me))
			;
		
		if (filter!=null)
			where.add(filter);
		AbstractTable select=Employee.getTable(
				ucnt,usubj,uemp
				);
		select.getWhere().add(where);
		// лимитируем
		select.setLimit(Employee.SELECT_LIMIT).setOffset(start);
		PreparedStatement st=select.prepareSelect(c);
		try{
			ResultSet rs = st.executeQuery();
			while(rs.next())
				v.add(Employee.get(rs));
			rs.close();
		} finally {st.close();}
		return v;
	}
	/**
	 * Lists a page of employees whose PENDING_REMOVE is non-zero: the complement of
	 * _getWorkingEmployees under the same visibility rule and filter.
	 */
	public static Vector <Employee> _getFiredEmployees(java.sql.Connection c,int start,org.rentario.jdbc.tables.ContentTable ucnt, org.rentario.jdbc.Condition filter, Employee me) throws SQLException, DoceException {
		Vector<Employee> v=new Vector<Employee>();
		org.rentario.jdbc.tables.SubjectsTable usubj = new org.rentario.jdbc.tables.SubjectsTable();
		org.rentario.jdbc.tables.EmployeesTable uemp = new org.rentario.jdbc.tables.EmployeesTable();


		Condition where=org.rentario.jdbc.Condition.createAnd()
		.addNotEqual(ucnt, ContentTable.ITEMS.PENDING_REMOVE, 0)
		.add(employeesSelect(ucnt,uemp,c,me));
		if (filter!=null)
			where.add(filter);
		AbstractTable select=Employee.getTable(ucnt,usubj,uemp);
		select.getWhere().add(where);
		select.setLimit(Employee.SELECT_LIMIT).setOffset(start);
		PreparedStatement st=select.prepareSelect(c);
		try{
			ResultSet rs = st.executeQuery();
			while(rs.next()) v.add(Employee.get(rs));
			rs.close();
		} finally {st.close();}
		return v;
	}

	/**
	 * Lists departments with no parent department (DEPARTMENT_LID null, class DEPARTMENT), sorted
	 * by name ascending and not paged. Restricted requesters see only their own org's root
	 * departments. Others see all of them, with no home-site test, unlike _departmentsSelect.
	 */
	public static Vector<Department> getRootDepartments(Connection c,Employee me) throws SQLException, DoceException {
		ContentTable ucnt = new ContentTable();
		SubjectsTable usubj = new SubjectsTable();
		DepartmentsTable udep = new DepartmentsTable();

		boolean selectAll = true;
		boolean strictToHQ = false;
		if (me!=null) {
			selectAll=me.hasHoldingPrivelege();
			strictToHQ=!me.isMyOrgIsHeadQuarter();
		}

		Condition cond = org.rentario.jdbc.Condition.createAnd()
			.addEqual(ucnt,ContentTable.ITEMS.DEPARTMENT_LID,(String)null)
			.addEqual(ucnt,ContentTable.ITEMS.CLASS_ID,DoceClass.DEPARTMENT.getId())
			;
		if(!selectAll || strictToHQ) // if holding emp is not from HQ site
			cond.addEqual(
					ucnt, ContentTable.ITEMS.PARENT_LID, me.getOrgLID())
					;
		
		org.rentario.jdbc.AbstractTable select=Department.getTable(
				ucnt,usubj,udep,null,null
				);
		// prepareSelect is called here without a connection, unlike the employee listers.
		PreparedStatement st = select.setOrder(udep,org.rentario.jdbc.tables.DepartmentsTable.ITEMS.NAME,org.rentario.jdbc.AbstractSelect.ORDERS.ASC)
				.setWhere(
						cond
				)
				.prepareSelect();

		Vector<Department> v = new Vector<Department>();
		try{
			ResultSet rs = st.executeQuery();
			while(rs.next())
				v.add(new Department(rs));
			rs.close();
		}finally{st.close();}
		return v;
	}

	

}
