/*
 * Checks on a fresh test database that a full-text update request queued by createUpdateFullText
 * is listed only under its own request type. Its data must carry the document, the action and the
 * folder, and the request must leave the pending list once it is completed.
 */
package org.rentario.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;
import org.rentario.DoceClass;
import org.rentario.DoceUID;
import org.rentario.lifecycle.EcmSystem;
import org.rentario.utils.TestDatabase;

public class AdminRequestTest {

	@Test
	public void fullTextRequestStaysQueuedUntilCompleted() throws Exception {
		Properties p = TestDatabase.create("rt_schema_request");
		Connection c = TestDatabase.connect();
		Rentario.startSession(p, new EcmSystem(), c);
		try {
			DoceUID doc = new DoceUID(DoceClass.DOCUMENT);
			DoceUID folder = new DoceUID(DoceClass.FOLDER);
			AdminRequest.createUpdateFullText(doc, AdminRequest.UFT_ATF, folder);
			// A different request type must not return it.
			assertTrue(AdminRequest.getRequestsFor(AdminRequest.REQUEST_TRANSFER_BUSINESS).isEmpty());
			Vector<AdminRequest> reqs = AdminRequest.getRequestsFor(AdminRequest.REQUEST_UPDATE_FULL_TEXT);
			assertEquals(1, reqs.size());
			assertEquals(doc.toString(), reqs.get(0).data.getString("UUID"));
			assertEquals(AdminRequest.UFT_ATF, reqs.get(0).data.getInteger("FTAction"));
			assertEquals(folder.toString(), reqs.get(0).data.getString("FOLDER"));
			// complite marks the row as done, so no pending request of this type is left.
			reqs.get(0).complite();
			assertTrue(AdminRequest.getRequestsFor(AdminRequest.REQUEST_UPDATE_FULL_TEXT).isEmpty());
		} finally {
			Rentario.stopSession();
			c.close();
		}
	}
}
