/*
 * Declares what a directory contact provides: privilege and organisation checks, phone, email and
 * postal address lookups, access to its Comm list (read, replace with a primary type, set,
 * delete), and firing with a recorded date. It extends Serializable, so implementations must be
 * serializable.
 */
package org.rentario.dir;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

import org.rentario.DoceException;
import org.rentario.base.DoceContainer;
import org.rentario.dir.comm.CommType;

public interface Contact extends DirName, DoceContainer, Serializable {
	
	boolean hasHoldingPrivelege();
	
	boolean hasCrossOrgPrivelege();
	
	boolean isMyOrgIsHeadQuarter();
	
	String getPhone() throws DoceException;

	String getEmail() throws DoceException;

	Vector<Comm> getComms() throws DoceException;
	
	void updateComms(Vector<Comm> comms, CommType.TYPES primaryType) throws DoceException;
	
	void setComm(Comm comm) throws DoceException;
	
	void deleteComm(Comm comm) throws DoceException;

	String getPostalAddress() throws DoceException;
	
	Date getFired();
	
	void fire() throws DoceException;
	
	boolean isFromMyOrg(OrgStructure orgStructure);
}
