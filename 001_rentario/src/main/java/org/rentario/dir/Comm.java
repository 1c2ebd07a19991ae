/*
 * Holds one communication channel of a contact (a type id, an address, a comment and primary,
 * public and preferred flags) as a row of the comms table. Each setter stores its value in a field
 * and also passes it to setValue, and update() either inserts the row or updates it by id. The
 * static readers build instances from result rows; toNode and fromNode move a comm to and from
 * XML. updateContactComms brings a contact's stored rows in line with a given vector, relying on
 * equals to match rows by id.
 */
package org.rentario.dir;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Vector;

import org.rentario.DoceException;
import org.rentario.base.DoceSiteProfile;
import org.rentario.base.Rentario;
import org.rentario.base.URLAccessible;
import org.rentario.dir.comm.AddressException;
import org.rentario.dir.comm.CommType;
import org.rentario.jdbc.AbstractSelect;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.SQL;
import org.rentario.jdbc.tables.CommsTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Comm extends CommsTable {
	private static final long serialVersionUID = 1L;
	private int id = 0;
	private int typeId = 0;
	private String comment = null;
	/**
	 * New comms start with all three flags true; rows read from the table replace these values.
	 */
	private boolean isPreffered = true;
	private boolean isPrimary = true;
	private boolean isPublic = true;
	private String address = null;
	private int contactLid = 0;
	private Timestamp modified = null;
	
	/**
	 * Stamps the comm with the current time and passes the contact id to setValue; id stays 0, so
	 * the first update() inserts a row.
	 */
	public Comm(Contact c) {
		modified = new Timestamp(System.currentTimeMillis());
		setValue(CommsTable.ITEMS.CONTACT, contactLid = c.getLID());
	}

	/**
	 * Fills fields straight from the row, without setValue; each flag is true when its integer
	 * column is greater than 0.
	 */
	private Comm(ResultSet rs) throws SQLException {
		contactLid = rs.getInt(ITEMS.CONTACT.getName());
		id = rs.getInt(ITEMS.ID.getName());
		comment = rs.getString(ITEMS.COMMENT.getName());
		typeId = rs.getInt(ITEMS.TYPE.getName());
		isPrimary = rs.getInt(ITEMS.ISPRIMARY.getName())>0;
		isPublic = rs.getInt(ITEMS.ISPUBLIC.getName())>0;
		isPreffered = rs.getInt(ITEMS.ISPREFERRED.getName())>0;
		address = rs.getString(ITEMS.ADDRESS.getName());
		modified = rs.getTimestamp(ITEMS.MODIFIED.getName());
	}
	
	int getID() {
		return id;
	}

	protected int getContactLid() {
		return contactLid;
	}

	public void setComment(String comment) {
		setValue(ITEMS.COMMENT, this.comment = comment);
	}
	
	public String getComment() {
		return comment;
	}

	public void setPrimary(boolean isPrimary) {
		setValue(ITEMS.ISPRIMARY, (this.isPrimary = isPrimary) ? 1 : 0);
	}
	
	public void setPublic(boolean aPublic) {
		setValue(ITEMS.ISPUBLIC, (this.isPublic = aPublic) ? 1 : 0);
	}
	
	public boolean isPrimary() {
		return isPrimary;
	}
	
	public boolean isPublic() {
		return isPublic;
	}
	
	public String getIconPath() {
		return CommType.get(typeId).getIconPath();
	}
	
	public String getUri() {
		return CommType.get(typeId).getUri(address);
	}
	
	public String getTypeName(Locale lang) {
		return CommType.get(typeId).getName(lang);
	}
	
	/**
	 * The type's verifyAddress may return a changed address, and that returned value is what is
	 * kept and passed to setValue. It depends on typeId, so set the type first, as fromNode does;
	 * an AddressException is rethrown as a DoceException.
	 */
	public void setAddress(String address) throws DoceException {
		try {
			this.address = CommType.get(typeId).verifyAddress(address);
		} catch (AddressException e) {
			throw new DoceException(e.getMessage(), e);
		}
		setValue(ITEMS.ADDRESS, this.address);
	}

	public String getAddress() {
		return address;
	}

	public String getDisplayAddress() {
		return CommType.get(typeId).displayAddress(address);
	}

	public void setType(CommType.TYPES type) {
		setValue(ITEMS.TYPE, typeId = CommType.get(type).getId());
	}

	private void setType(CommType type) {
		setValue(ITEMS.TYPE, typeId = type.getId());
	}

	public CommType.TYPES getType() throws DoceException {
		return CommType.get(typeId).getType();
	}

	public boolean canSendMessage() throws DoceException {
		return CommType.get(typeId).canSendMessage();
	}

	public void sendMessage(Contact from, String mess, URLAccessible urlAccessible) throws DoceException {
		CommType device = CommType.get(typeId);
		// When the type cannot send, the call does nothing and raises no error.
		if(device.canSendMessage()) device.sendMessage(address, from, mess, urlAccessible);
	}

	/**
	 * Identity is the database id; an unsaved comm (id 0) equals only itself.
	 * updateContactComms relies on this through contains and indexOf.
	 */
	@Override
	public boolean equals(Object o) {
		if(o==null) return false;
		if(id==0) return this==o;
		if(o instanceof Comm) {
			if(this.id==((Comm)o).id) return true;
			else return false;
		}
		else return false;
	}
	
	/**
	 * Matches on address and type id only, ignoring id and flags.
	 */
	public boolean like(Comm another) {
		if(this.address.equals(another.address) && this.typeId==another.typeId)
			return true;
		return false;
	}

	/**
	 * Returns at once when hasNoUpdates() reports nothing to write, and rejects a null or empty
	 * address before any SQL runs.
	 */
	public void update() throws DoceException {
		if(hasNoUpdates()) return;
		if(address==null) throw new DoceException("Адрес не может быть пустым");
		if(address.length()==0) throw new DoceException("Адрес не может быть пустым");
		PreparedStatement st = null;
		try {
			try {
				if(id==0) {
					st = super.prepareInsert();
				} else {
					// Only existing rows get a fresh modified time here; a new comm keeps the time
					// set when it was built.
					setModified();
					super.setWhere(Condition.createAnd().addEqual(this, ITEMS.ID, id));
					st = prepareUpdate(); 
				}
				st.executeUpdate();
				// After an insert the generated key is read from the same connection, so the next
				// update() takes the update path.
				if(id==0) id = SQL.getProvider().getLastInsertedID(st.getConnection());
			} finally {
				if(st!=null) st.close();
			}
		} catch (SQLException se) {
			throw new DoceException("Can't update object", se);
		}
	}

	/**
	 * Reads every matching row and keeps the last one; returns null when no row has this id.
	 */
	static Comm getByID(int id) throws DoceException {
		Comm comm = null;
		try {
			PreparedStatement st = null;
			try {
				CommsTable ct = new CommsTable();
				st = ct
						.addToResult(ITEMS.ANY, ct)
						.setWhere(Condition.createAnd().addEqual(ct, ITEMS.ID, id))
						.prepareSelect();
				ResultSet rs = st.executeQuery();
				if(rs.first()) {
					do {
						comm = new Comm(rs);
					} while(rs.next());
				}
				rs.close();
			} finally {
				if(st!=null) st.close();
			}
			return comm;
		} catch (SQLException se) {
			throw new DoceException("???", se);
		}
	}
	
	/**
	 * The comms come back ordered by type id, ascending, and the vector is empty when the contact
	 * has none.
	 */
	public static Vector<Comm> getContactComms(Contact contact) throws DoceException {
		Vector<Comm> comms = new Vector<Comm>();
		try {
			PreparedStatement st = null;
			try {
				CommsTable ct = new CommsTable();
				st = ct
						.addToResult(ITEMS.ANY, ct)
						.setWhere(Condition.createAnd().addEqual(ct, ITEMS.CONTACT, contact.getLID()))
						.setOrder(ct, ITEMS.TYPE, AbstractSelect.ORDERS.ASC)
						.prepareSelect();
				ResultSet rs = st.executeQuery();
				if(rs.first()) {
					do {
						comms.add(new Comm(rs));
					} while(rs.next());
				}
				rs.close();
			} finally {
				if(st!=null) st.close();
			}
			return comms;
		} catch (SQLException se) {
			throw new DoceException("???", se);
		}
	}
	
	public static String getPrimaryCommAddr(Contact contact, CommType.TYPES type) throws DoceException {
		return getPrimaryCommAddr(contact, CommType.get(type));
	}
	
	public static String getPrimaryCommAddr(Contact contact, CommType type) throws DoceException {
		return getPrimaryCommAddr(contact.getLID(), type);
	}
	
	/**
	 * A null type falls back to DEFAULT_COMM read as a single integer. A value such as "2;5", or a
	 * missing setting, makes parseInt throw, and the method returns null.
	 */
	public static Comm getPrimaryComm(Contact contact, CommType.TYPES type) throws DoceException	{
		Comm comm = null;
		CommType t = null;
		if(type!=null) t = CommType.get(type);	
		else {
			String defComTypeId = Rentario.getSiteProfile().getString(DoceSiteProfile.DEFAULT_COMM.name());
			try {
				t = CommType.get(Integer.parseInt(defComTypeId));
			} catch (NumberFormatException nfe) {
				return null;
			}
		}
		try {
			CommsTable ct = new CommsTable();
			PreparedStatement st = ct.addToResult(ITEMS.ANY, ct)
			.setWhere(
					Condition
						.createAnd()
						.addEqual(ct, ITEMS.CONTACT, contact.getLID())
						.addEqual(ct, ITEMS.TYPE, t.getId()))
			.prepareSelect();
			try {
				ResultSet rs = st.executeQuery();
				// stops at the first primary comm, otherwise keeps the last one read
				if(rs.first()) do {
					comm = new Comm(rs);
				} while(!comm.isPrimary() && rs.next());
				rs.close();
			}
			finally {
				st.close();
			}
			return comm;
		} catch (SQLException se) {
			throw new DoceException("???", se);
		}
	}

	public static Vector<Comm> getMessagingAllowedComms(Contact contact) throws DoceException {
		Vector<Comm> comms = new Vector<Comm>();
		String defComTypeIds = Rentario.getSiteProfile().getString(DoceSiteProfile.DEFAULT_COMM.name());
		// DEFAULT_COMM is a ';' list of type ids, e.g. "2;5" becomes {2, 5}; a null or empty setting skips
		// the query and returns an empty vector.
		final Integer[] b;
		if(defComTypeIds!=null && defComTypeIds.length()>0) {
			String[] ids = defComTypeIds.split(";");
			b = new Integer[ids.length];
			// A non-numeric entry throws NumberFormatException, which this method does not catch.
			for(int i = 0; i<ids.length; i++) b[i] = Integer.parseInt(ids[i]);
		} else b = null;
		if(b!=null)
		try {
			CommsTable ct = new CommsTable();
			PreparedStatement st = ct.addToResult(ITEMS.ANY, ct)
			.setWhere(
					Condition
						.createAnd()
						.addEqual(ct, ITEMS.CONTACT, contact.getLID())
						.addInSet(ct, ITEMS.TYPE, b))
			.prepareSelect();
			try {
				ResultSet rs = st.executeQuery();
				if(rs.first()) do {
					Comm comm = new Comm(rs);
					comms.add(comm);
				} while(rs.next());
				rs.close();
			}
			finally {
				st.close();
			}
		} catch (SQLException se) {
			throw new DoceException("???", se);
		}
		return comms;
	}

	/**
	 * Builds the element but does not attach it to root; the caller appends it. Id, public and
	 * preferred are not written.
	 */
	protected Node toNode(Node root) {
		Document doc = root.getOwnerDocument();
		
		Element com = doc.createElement("Comm");
			Element elt = doc.createElement("type");
			elt.setTextContent(Integer.toString(typeId));
			com.appendChild(elt);
			elt = doc.createElement("comment");
			elt.setTextContent(comment);
			com.appendChild(elt);
			elt = doc.createElement("address");
			elt.setTextContent(address);
			com.appendChild(elt);
			elt = doc.createElement("isPrimary");
			elt.setTextContent(isPrimary?"yes":"no");
			com.appendChild(elt);
			elt = doc.createElement("modified");
			// The time is written as hexadecimal milliseconds, so 255 ms becomes "ff"; fromNode
			// parses it back with radix 16.
			elt.setTextContent(Long.toString(modified.getTime(), 16));
			com.appendChild(elt);
		return com;
	}
	
	/**
	 * Child elements with other names are ignored. The result has id 0, so in updateContactComms
	 * it matches no stored row and is inserted.
	 */
	protected static Comm fromNode(Node root, Contact contact) throws DoceException {
		NodeList nl = root.getChildNodes();
		String typeId = null;
		String comment = null;
		String address = null;
		String isPrimary = null;
		String modified = null;
		for(int i=0; i<nl.getLength(); i++) {
			Node n = nl.item(i);
			String name = n.getNodeName();
			if("type".equals(name)) typeId = n.getTextContent();
			else if("comment".equals(name)) comment = n.getTextContent();
			else if("address".equals(name)) address = n.getTextContent();
			else if("isPrimary".equals(name)) isPrimary = n.getTextContent();
			else if("modified".equals(name)) modified = n.getTextContent();
		}
		Comm com = new Comm(contact);
		// The type is set before the address because setAddress checks the address against the
		// current type.
		com.setType(CommType.get(Integer.parseInt(typeId)));
		com.setComment(comment);
		com.setAddress(address);
		com.setPrimary("yes".equals(isPrimary));
		long m;
		if(modified==null) m = 0;
		else m = Long.parseLong(modified, 16);
		// Assigned directly after the setters, so the parsed time is not passed to setValue. A
		// missing element gives 0.
		com.modified = new Timestamp(m);
		// Every comm read from XML is made public, whatever it was when written.
		com.setPublic(true);
		return com;
	}
	
	protected Timestamp getModified() {
		return modified;
	}

	protected void setModified() {
		modified = new Timestamp(System.currentTimeMillis());
		setValue(ITEMS.MODIFIED, modified);
	}
	
	/**
	 * Deletes each stored row whose id is missing from comms, inserts every comm not found among
	 * the stored ones, and rewrites a matched comm only when its modified time is strictly later.
	 * For example, stored 1000 ms and incoming 2000 ms triggers an update, while equal times skip
	 * it. Returns true if any row was deleted or written.
	 */
	public static boolean updateContactComms(Contact contact, Vector<Comm> comms) throws DoceException {
		boolean wasAnyUpdates = false;
		Vector<Comm> old = getContactComms(contact);
		try {
			for(Comm o : old) {
				if(!comms.contains(o)) {
					PreparedStatement st = null;
					try {
						o.setWhere(Condition.createAnd().addEqual(o, ITEMS.ID, o.id));
						st = o.prepareDelete();
						st.executeUpdate();
						wasAnyUpdates = true;
					} finally {
						if(st!=null) st.close();
					}
				}
			}
		} catch (SQLException se) {
			throw new DoceException("", se);
		}
		for(Comm c : comms) {
			int idx = old.indexOf(c);
			if(idx<0) {
				// A comm made before its contact was first saved carries contact id 0.
				c.setValue(ITEMS.CONTACT, c.contactLid = contact.getLID());
				c.update();
				wasAnyUpdates = true;
			} else {
				Comm o = old.elementAt(idx);
				if(o.getModified().before(c.getModified())) {
					c.update();
					wasAnyUpdates = true;
				}
			}
		}
		return wasAnyUpdates;
	}
	
	/**
	 * Unlike the other setters, this one also refreshes the modified time, so the change wins the
	 * time comparison in updateContactComms.
	 */
	public void setPreferred(boolean b) {
		setValue(ITEMS.ISPREFERRED, (this.isPreffered = b) ? 1 : 0);
		setModified();
	}
	
	public boolean isPreferred() {
		return isPreffered;
	}
	
	static String getPrimaryCommAddr(int contactLid, CommType.TYPES type) throws DoceException {
		return getPrimaryCommAddr(contactLid, CommType.get(type));
	}
	/**
	 * Only the address and primary columns are selected. Reading stops at the first row whose
	 * primary column reads as "1"; otherwise the last address read is returned, or null when there
	 * is no row.
	 */
	static String getPrimaryCommAddr(int contactLid, CommType type) throws DoceException {
		String addr = null;
		try {
			CommsTable ct = new CommsTable();
			PreparedStatement st = ct.addToResult(ITEMS.ADDRESS, ct).addToResult(ITEMS.ISPRIMARY, ct)
			.setWhere(
					Condition
						.createAnd()
						.addEqual(ct, ITEMS.CONTACT, contactLid)
						.addEqual(ct, ITEMS.TYPE, type.getId()))
			.prepareSelect();
			try {
				ResultSet rs = st.executeQuery();
				if(rs.first()) do addr = rs.getString(1);
				while (!"1".equals(rs.getString(2)) && rs.next());
				rs.close();
			}
			finally {
				st.close();
			}
			return addr;
		} catch (SQLException se) {
			throw new DoceException("???", se);
		}
	}
}
