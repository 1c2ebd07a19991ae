/*
 * Queues administrative tasks in a requests table and reads them back for processing. A request
 * has a type and an XML payload in data. The factories fill the payload, and send inserts it along
 * with a creation time. A processor calls getRequestsFor to get the pending requests of one type
 * with their ids, handles each one, then calls complite, which stamps the completion time by id.
 */
package org.rentario.base;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.DoceXMLdataObject;
import org.rentario.dir.Employee;
import org.rentario.jdbc.AbstractSelect;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.RequestsTable;

public class AdminRequest {
	/**
	 * Request types, stored in the TYPE column and used to select requests in getRequestsFor.
	 */
	public static final int REQUEST_UPDATE_FULL_TEXT = 1;
	public static final int REQUEST_TRANSFER_BUSINESS = 2;
	public static final int REQUEST_REMOVE_USERPAGES = 3;
	public static final int REQUEST_REMOVE_CATEGORY = 4;
	private int requestType = 0;

	/**
	 * Action codes for createUpdateFullText, stored as FTAction in the payload.
	 */
	public static final int UFT_ADD = 0;
	public static final int UFT_ATF = 1;
	public static final int UFT_RFF = 2;
	public static final int UFT_REMOVE = 3;
	private int uft_type = 0;

	private DoceUID runOn = null;
	
	public DoceXMLdataObject data;

	/**
	 * Row id, set only by getRequestsFor; requests built by the factories keep 0.
	 */
	private int id = 0;

	private AdminRequest(int requestType) {
		this.requestType = requestType;
		data = new DoceXMLdataObject();
	}

	/**
	 * Queues the request on c, so it is committed with the caller's transaction.
	 */
	public void send(Connection c) throws DoceException {
		RequestsTable t = new RequestsTable();
		// COMPLITED is left unset, which keeps the request pending.
		t.setValue(RequestsTable.ITEMS.TYPE, requestType)
			.setValue(RequestsTable.ITEMS.DATA, data.getInputStream())
			.setValue(RequestsTable.ITEMS.CREATED, new Date());
		try {
			PreparedStatement st = t.prepareInsert(c);
			try {
				st.executeUpdate();
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new DoceException("can't send request", e);
		}
	}

	/**
	 * Marks the request done, so getRequestsFor no longer returns it.
	 */
	public void complite() throws DoceException {
		RequestsTable t = new RequestsTable();
		t.setValue(RequestsTable.ITEMS.COMPLITED, new Date())
			.setWhere(Condition.createAnd().addEqual(t, RequestsTable.ITEMS.ID, id));
		try {
			// Runs on Rentario.getConnection(), not on a connection passed in by the caller.
			PreparedStatement st = t.prepareUpdate(Rentario.getConnection());
			try {
				st.executeUpdate();
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new DoceException("can't complete request", e);
		}
	}
	
	/**
	 * Pending requests of the type, oldest first.
	 */
	public static Vector<AdminRequest> getRequestsFor(int requestType) throws DoceException {
		Vector<AdminRequest> ret = new Vector<AdminRequest>();
		RequestsTable t = new RequestsTable();
		t.addToResult(RequestsTable.ITEMS.ID, t).addToResult(RequestsTable.ITEMS.DATA, t)
			.setWhere(Condition.createAnd()
				.addEqual(t, RequestsTable.ITEMS.TYPE, requestType)
				.addIsNull(t, RequestsTable.ITEMS.COMPLITED))
			.setOrder(t, RequestsTable.ITEMS.ID, AbstractSelect.ORDERS.ASC);
		try {
			PreparedStatement st = t.prepareSelect();
			try {
				ResultSet rs = st.executeQuery();
				while (rs.next()) {
					AdminRequest r = new AdminRequest(requestType);
					// Columns are read by position, in the order they were added to the result: 1
					// is ID, 2 is DATA.
					r.id = rs.getInt(1);
					r.data.setXMLContent(rs.getBinaryStream(2), "root");
					ret.add(r);
				}
				rs.close();
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new DoceException("can't read requests", e);
		}
		return ret;
	}

	/**
	 * Returns the request unsent; the caller must call send.
	 */
	public static AdminRequest createTransferBusinessRequest(Employee employeeFrom, Employee employeeTo) throws DoceException {
		AdminRequest r = new AdminRequest(REQUEST_TRANSFER_BUSINESS);
		r.data.setContact("from", employeeFrom);
		r.data.setContact("to", employeeTo);
		return r;
	}

	/**
	 * Stores the removed category id and the id of its replacement; DoceContentCategory passes 0
	 * when there is no replacement.
	 */
	public static AdminRequest createRemoveCategoryRequest(int id, int replacedById) throws DoceException {
		AdminRequest r = new AdminRequest(REQUEST_REMOVE_CATEGORY);
		r.data.setInteger("ID", id);
		r.data.setInteger("ReplacedBy", replacedById);
		return r;
	}

	/**
	 * Queues a full-text action on the content: UFT_ADD, UFT_ATF or UFT_RFF with the folder, or
	 * UFT_REMOVE.
	 */
	public static void createUpdateFullText(DoceUID universalID, int action, DoceUID folderId) throws DoceException {
		AdminRequest r = new AdminRequest(REQUEST_UPDATE_FULL_TEXT);
		r.data.setString("UUID", universalID.toString());
		r.data.setInteger("FTAction", action);
		// FOLDER is left out when folderId is null.
		if (folderId != null) r.data.setString("FOLDER", folderId.toString());
		r.send(Rentario.getConnection());
	}

	/**
	 * Sends at once, with an empty payload.
	 */
	public static void createRemoveUserPagesRequest() throws DoceException {
		new AdminRequest(REQUEST_REMOVE_USERPAGES).send(Rentario.getConnection());
	}

}
