/*
 * Stores and loads one event subscription: the link between a requesting employee's LID and an
 * object LID, with three on/off flags for status change, overdue and modify events. The public
 * constructor loads the row for that pair or, when none is found, prepares a new one. update()
 * then inserts or updates it, and remove() deletes it. The isNew field ties these together: it
 * picks INSERT or UPDATE, is cleared once a row is read or saved, and is set again after a delete.
 * Static finders build listeners from the rows for one object with a given flag above zero, or
 * from every row of one employee.
 */
package org.rentario.base;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.rentario.DoceException;
import org.rentario.dir.Employee;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.ListenersTable;

public class DoceEventListener extends ListenersTable {
	private static final long serialVersionUID = 1L;
	/**
	 * object_lid and requestor_lid together identify the row; every update, delete and lookup
	 * filters on both.
	 */
	private int object_lid = 0; 
	private int requestor_lid = 0;
	private boolean onStatusChange = false;
	private boolean onOverdue = false;
	private boolean onModify = false;
	/**
	 * Stays true until a row is read from the database or an insert succeeds, and update() uses it
	 * to choose between INSERT and UPDATE.
	 */
	private boolean isNew = true;

	public DoceEventListener(Employee me, int obj_lid) {
		requestor_lid = me.getLID();
		object_lid = obj_lid;
    try { ListenersTable lt = new ListenersTable();
    	// Selects every column of the row matching this exact object and requestor pair.
    	PreparedStatement st = lt.addToResult(ListenersTable.ITEMS.ANY, lt).setWhere(Condition.createAnd()
        .addEqual(lt, ListenersTable.ITEMS.OBJ_LID, obj_lid)
        .addEqual(lt, ListenersTable.ITEMS.REQUESTOR_LID, requestor_lid)
      ).prepareSelect();
    try {
      ResultSet rs = st.executeQuery();
        // Only the first matching row is read; reading it copies the flags and sets isNew to
        // false.
        if(rs.next()) readFromResultSet(rs);
      rs.close();
    } finally {
      st.close();
      }
    } catch (Exception e) { }
		// When no row was found, the key columns are set on the table so that a later insert
		// writes them; the flags stay false until a setter is called.
		if(isNew){ 
			setValue(ListenersTable.ITEMS.OBJ_LID, object_lid);
			setValue(ListenersTable.ITEMS.REQUESTOR_LID, requestor_lid);
			}
	}
	/**
	 * Used by the finders: reads the row the cursor is already on, so the caller must have called
	 * rs.next() first.
	 */
	protected DoceEventListener(ResultSet rs) throws SQLException, DoceException{
		readFromResultSet(rs);
	}

	private void readFromResultSet(ResultSet rs) throws SQLException, DoceException
	{
		isNew = false;
		object_lid = rs.getInt(ListenersTable.ITEMS.OBJ_LID.getName());
		requestor_lid = rs.getInt(ListenersTable.ITEMS.REQUESTOR_LID.getName());
		// Flags are stored as integers, and any value above zero counts as true, so 2 gives true
		// while 0 or -1 give false.
		onStatusChange = rs.getInt(ListenersTable.ITEMS.STATUS.getName())>0;
		onOverdue = rs.getInt(ListenersTable.ITEMS.OVERDUE.getName())>0;
		onModify = rs.getInt(ListenersTable.ITEMS.MODIFY.getName())>0;
	}

	public void update() throws DoceException 
	{ if (hasNoUpdates()) return;
	 PreparedStatement pst = null;
		try {
    if (isNew) {
    	pst = prepareInsert();
    } else {
    	// The WHERE clause uses the key fields, so the UPDATE changes only this pair's row.
    	setWhere(Condition.createAnd()
            .addEqual(this, ListenersTable.ITEMS.OBJ_LID, object_lid)
            .addEqual(this, ListenersTable.ITEMS.REQUESTOR_LID, requestor_lid));
      pst = prepareUpdate();
    	}
      try {
        pst.executeUpdate();
        // Cleared only after the statement ran, so an insert that fails leaves the object on the
        // insert path for the next call.
        isNew = false;
      } finally {
          pst.close();
        }
    }catch(Exception e){
			throw new DoceException("Не могу сохранить обработчик события", e);
			}
		}

	public void remove() throws DoceException
	{	if (!isNew)
			try{
				setWhere(Condition.createAnd()
						.addEqual(this, ListenersTable.ITEMS.OBJ_LID, object_lid)
						.addEqual(this, ListenersTable.ITEMS.REQUESTOR_LID, requestor_lid));
				PreparedStatement st = prepareDelete();
				try {
					st.executeUpdate();
					// After the delete the object returns to the new state and sets its key
					// columns again, so a later update() takes the insert path for the same pair.
					isNew = true;
					setValue(ListenersTable.ITEMS.OBJ_LID, object_lid);
					setValue(ListenersTable.ITEMS.REQUESTOR_LID, requestor_lid);
				} finally {
					st.close();
				}
			}catch(SQLException e){
				throw new DoceException("Не могу удалить обработчик события", e);
			}
	}

	/**
	 * Deletes every listener row of the employee, whatever the object. The instance built with
	 * object 0 only serves as the table; its WHERE clause filters on the requestor alone.
	 */
	public static void remove(Employee emp) throws DoceException {
		
		try {
			DoceEventListener table = new DoceEventListener(emp, 0);
			table.setWhere(Condition.createAnd()
		            .addEqual(table, ListenersTable.ITEMS.REQUESTOR_LID, emp.getLID()));
			PreparedStatement st = table.prepareDelete();
		      try {
		        st.executeUpdate();
		      } finally {
		          st.close();
				}
		} catch (SQLException e) {
			throw new DoceException("Не могу удалить обработчики событий", e);
		}
	      
	}

	public Employee getRequestor() throws DoceException {
    return Employee.get(requestor_lid);
	}
	
	/**
	 * Returns listeners on object lid whose status column is above zero; the vector is empty when
	 * none match.
	 */
	public static Vector<DoceEventListener> getForStatusChange( int lid ) throws DoceException 
	{ Vector<DoceEventListener> result = new Vector<DoceEventListener>();
		try { ListenersTable lt = new ListenersTable();
    	PreparedStatement st = lt.addToResult(ListenersTable.ITEMS.ANY, lt).setWhere(Condition.createAnd()
        .addEqual(lt, ListenersTable.ITEMS.OBJ_LID, lid)
        .addGreate(lt, ListenersTable.ITEMS.STATUS, 0))
      .prepareSelect();
      try {
        ResultSet rs = st.executeQuery();
	      while (rs.next()) {
	      	// Each row becomes a listener with isNew false, so calling update() on it takes the
	      	// UPDATE path.
	      	result.add(new DoceEventListener(rs));        
	      	}
	    	rs.close();
      	} finally {
          st.close();
        	}
      }catch(SQLException e){
      	throw new DoceException("Ошибка работы с базой",e);
			}
		return result;
	}

	public static Vector<DoceEventListener> getForOverdue( int lid ) throws DoceException 
	{	Vector<DoceEventListener> result = new Vector<DoceEventListener>();
		try { ListenersTable lt = new ListenersTable();
	    PreparedStatement st = lt.addToResult(ListenersTable.ITEMS.ANY, lt).setWhere(Condition.createAnd()
        .addEqual(lt, ListenersTable.ITEMS.OBJ_LID, lid)
        .addGreate(lt, ListenersTable.ITEMS.OVERDUE, 0))
      .prepareSelect();
    try {
      ResultSet rs = st.executeQuery();
	      while (rs.next()) {
	      	result.add(new DoceEventListener(rs));        
	      	}
	    	rs.close();
	      } finally {
	          st.close();
	        	}
    }catch(SQLException e){
    	throw new DoceException("Ошибка работы с базой",e);
			}
		return result;
	}

	public static Vector<DoceEventListener> getForModify( int lid ) throws DoceException 
	{	Vector<DoceEventListener> result = new Vector<DoceEventListener>();
		try{ ListenersTable lt = new ListenersTable();
    	PreparedStatement st = lt.addToResult(ListenersTable.ITEMS.ANY, lt).setWhere(Condition.createAnd()
        .addEqual(lt, ListenersTable.ITEMS.OBJ_LID, lid)
        .addGreate(lt, ListenersTable.ITEMS.MODIFY, 0))
      .prepareSelect();
      try {
        ResultSet rs = st.executeQuery();
	      while (rs.next()) {
	      	result.add(new DoceEventListener(rs));        
          }
        rs.close();
        } finally {
            st.close();
          	}
		}catch(SQLException e){
			throw new DoceException("Ошибка работы с базой",e);
			}
		return result;
	}

	/**
	 * Returns every subscription of the employee across all objects.
	 */
	public static Vector<DoceEventListener> getFor( Employee emp ) throws DoceException {
		Vector<DoceEventListener> result = new Vector<DoceEventListener>();
		try {
			ListenersTable lt = new ListenersTable();
			PreparedStatement st = lt.addToResult(ListenersTable.ITEMS.ANY, lt)
					.setWhere(Condition.createAnd()
							.addEqual(lt,ListenersTable.ITEMS.REQUESTOR_LID, emp.getLID()))
							.prepareSelect();
			try {
				ResultSet rs = st.executeQuery();
	      while (rs.next()) {
	      	result.add(new DoceEventListener(rs));        
					}
	      rs.close();
			} finally {
				st.close();
				}
			}catch(SQLException e){
			throw new DoceException("Ошибка работы с базой",e);
			}
		return result;
	}

	public boolean isOnStatusChange() {return onStatusChange;}
	/**
	 * The setters keep the field and the column value in step, writing 1 or 0, and return this for
	 * chaining, e.g. new DoceEventListener(me, lid).setOnModify(true).update().
	 */
	public DoceEventListener setOnStatusChange(boolean onStatusChange) {
		ITEMS items = ListenersTable.ITEMS.STATUS;
		this.onStatusChange = onStatusChange;
		setValue(items, onStatusChange?1:0);
		return this;
	}
	public boolean isOnOverdue() {return onOverdue;}
	public DoceEventListener setOnOverdue(boolean onOverdue) {
		ITEMS items = ListenersTable.ITEMS.OVERDUE;
		this.onOverdue = onOverdue;
		setValue(items, onOverdue?1:0);
		return this;
	}
	public boolean isOnModify() {return onModify;}
	public DoceEventListener setOnModify(boolean onModify) {
		ITEMS items = ListenersTable.ITEMS.MODIFY;
		this.onModify = onModify;
		setValue(items, onModify?1:0);
		return this;
	}
	
}
