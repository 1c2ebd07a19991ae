package org.rentario.base;

import java.sql.Connection;
import java.util.Vector;

import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.DoceXMLdataObject;
import org.rentario.dir.Employee;

public class AdminRequest {
	/**
	 * Request type codes start at 1, so the default requestType of 0 matches none of them.
	 */
	public static final int REQUEST_UPDATE_FULL_TEXT = 1;
	public static final int REQUEST_TRANSFER_BUSINESS = 2;
	public static final int REQUEST_REMOVE_USERPAGES = 3;
	private int requestType = 0;

	/**
	 * Full-text update action codes. UFT_ADD is 0, the same as the default uft_type.
	 */
	public static final int UFT_ADD = 0;
	public static final int UFT_ATF = 1;
	public static final int UFT_RFF = 2;
	public static final int UFT_REMOVE = 3;
	private int uft_type = 0;

	private DoceUID runOn = null;
	
	public DoceXMLdataObject data;

	public void send(Connection c) {
	}

	public void complite() {
	}
	
	public static Vector<AdminRequest> getRequestsFor(int requestType) {
		return new Vector<AdminRequest>();
	}

	public static AdminRequest createTransferBusinessRequest(Employee employeeFrom, Employee employeeTo) throws DoceException {
		return null;
	}

	public static AdminRequest createRemoveCategoryRequest(int id, int replacedById) {
		return null;
	}

	public static void createUpdateFullText(DoceUID universalID, int action, DoceUID folderId) {
	}

	public static void createRemoveUserPagesRequest() {
	}

}
