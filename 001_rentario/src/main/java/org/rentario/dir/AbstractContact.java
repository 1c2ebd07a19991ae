/*
 * Models a directory contact whose data lives in two stores: the generic content row handled by
 * the superclass, and a subjects-table row that holds the display name and comment. It also holds
 * a lazily loaded list of Comm channels. Setters store each value in a field and queue it in the
 * pending SubjT row. update saves the superclass first to obtain the local ID, then inserts or
 * updates the subjects row, then writes the comms if they were modified. The same fields
 * round-trip through XML, via addElements on export and xml_entries_handler on import.
 */
package org.rentario.dir;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.AbstractAclEnabledContent;
import org.rentario.base.AbstractContent;
import org.rentario.base.DoceContainer;
import org.rentario.base.DoceContentCategory;
import org.rentario.base.DoceSiteProfile;
import org.rentario.base.Rentario;
import org.rentario.dir.comm.CommType;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractContact extends AbstractAclEnabledContent implements Contact {
	private static final long serialVersionUID = 1L;

	private Vector<Comm> comms = null;
	private boolean commsIsModified = false;
	private String name;
	private String comment;

	/**
	 * A subjects row that tracks whether it already exists. The first save inserts it, and later
	 * saves update it by LID.
	 */
	private static class SubjT extends SubjectsTable {
		private static final long serialVersionUID = 1L;
		private boolean isnew;

		SubjT(boolean isNew) {
			isnew = isNew;
		}

		protected void save(int localID) throws DoceException {
			// Nothing is written when no column value was queued since the last successful save.
			if (hasNoUpdates()) return;
			try {
				if (isnew) {
					setValue(ITEMS.LID, localID);
					PreparedStatement st = prepareInsert();
					try {
						st.executeUpdate();
					} finally {
						st.close();
					}
					// After a successful insert, later saves of the same object become updates
					// instead of duplicate inserts.
					isnew = false;
				} else {
					setWhere(Condition.createAnd().addEqual(this, ITEMS.LID, localID));
					PreparedStatement st = prepareUpdate();
					try {
						st.executeUpdate();
					} finally {
						st.close();
					}
				}
			} catch (SQLException e1) {
				// The SQL error is wrapped with an empty message. clearSQL is then skipped, so the
				// queued values stay pending.
				throw new DoceException("", e1);
			}
			// Queued values are cleared only after a write succeeds, so the next save sends only
			// new changes.
			clearSQL();
		}

		@Override
		protected PreparedStatement prepareDelete() throws SQLException, DoceException {
			return super.prepareDelete();
		}
	}

	private SubjT subjects = null;

	protected AbstractContact(DoceClass cl) throws DoceException {
		super(cl);
		subjects = new SubjT(true);
	}

	/**
	 * The inner join on LID keeps only content rows that have a matching subjects row.
	 */
	protected static AbstractTable getTable(ContentTable cnt, SubjectsTable subj) {
		return cnt.
				addToResult(ContentTable.ITEMS.ANY, cnt).
				addToResult(SubjectsTable.ITEMS.ANY, subj).
				joinWith(cnt, subj, AbstractTable.JOINS.INNER, ContentTable.ITEMS.LID, SubjectsTable.ITEMS.LID);
	}

	protected AbstractContact(ResultSet rs) throws SQLException, DoceException {
		super(rs);
		// getInt yields 0 for SQL NULL, so a missing subjects LID makes the first save an insert
		// rather than an update.
		int slid = rs.getInt(SubjectsTable.ITEMS.LID.getName());
		name = rs.getString(SubjectsTable.ITEMS.TITLE.getName());
		comment = rs.getString(SubjectsTable.ITEMS.COMMENT.getName());
		subjects = new SubjT(slid == 0);
	}

	@Override
	public String getDisplayName() {
		return name;
	}

	@Override
	public String getComment() {
		return comment;
	}

	protected void setDisplayName(String val) {
		// The field is assigned and the column queued in one expression; nothing reaches the
		// database until update.
		subjects.setValue(SubjectsTable.ITEMS.TITLE, name = val);
	}

	protected void setComment(String val) {
		subjects.setValue(SubjectsTable.ITEMS.COMMENT, comment = val);
	}

	@Override
	public boolean hasNoUpdates() {
		if (!super.hasNoUpdates()) return false;
		if (commsIsModified) return false;
		if (subjects.hasNoUpdates()) return true;

		return false;
	}

	@Override
	protected int update(boolean setModified) throws DoceException {
		// The superclass runs first because its returned local ID is the key the subjects row is
		// saved under.
		int lid = super.update(setModified);
		this.subjects.save(lid);
		// The comms are written only when a mutator below has set the flag.
		if (commsIsModified) Comm.updateContactComms(this, comms);
		return lid;
	}

	@Override
	public int getLID() {
		return getLocalID();
	}

	@Override
	public Date getFired() {
		// For a contact pending removal, its last modification time serves as the time it was
		// fired.
		if (super.isPendingRemove()) {
			return getModified();
		} else return null;
	}

	@Override
	public String getEmail() throws DoceException {
		return Comm.getPrimaryCommAddr(this, CommType.TYPES.SMTP);
	}

	@Override
	public String getPhone() throws DoceException {
		return Comm.getPrimaryCommAddr(this, CommType.TYPES.PHONE);
	}

	@Override
	public Vector<Comm> getComms() throws DoceException {
		if (comms == null) {
			comms = Comm.getContactComms(this);
		}
		return comms;
	}

	@Override
	public String getPostalAddress() throws DoceException {
		return Comm.getPrimaryCommAddr(this, CommType.TYPES.POST);
	}

	@Override
	public void updateComms(Vector<Comm> newcomms, CommType.TYPES t) throws DoceException {
		getComms();
		if (t != null) {
			for (Iterator<Comm> it = comms.iterator(); it.hasNext(); ) {
				if (it.next().getType() == t) {
					it.remove();
				}
			}
		} else {
			comms.clear();
		}

		for (Comm c : newcomms) {
			// Each incoming comm is marked modified so that the next update persists it.
			c.setModified();
		}

		comms.addAll(newcomms);
		commsIsModified = true;
	}

	@Override
	public void setComm(Comm comm) throws DoceException {
		comm.setModified();
		getComms();
		// A match found by indexOf (Comm.equals) is replaced at the same position, which keeps the
		// list order.
		int idx = comms.indexOf(comm);
		if (idx >= 0) {
			comms.remove(idx);
			comms.insertElementAt(comm, idx);
		} else
			comms.add(comm);
		commsIsModified = true;
	}

	@Override
	public void deleteComm(Comm comm) throws DoceException {
		getComms();
		int idx = comms.indexOf(comm);
		if (idx >= 0) {
			comms.remove(idx);
		}
		commsIsModified = true;
	}

	public abstract void setPreferedCommNull(boolean is) throws DoceException;

	public abstract boolean isPreferedCommNull() throws DoceException;

	/**
	 * Clears the preferred flag on every loaded comm, then sets it on the loaded entries equal to
	 * the given ones. A null argument leaves none preferred.
	 */
	public void setPreferedComms(Iterable<Comm> comm) throws DoceException {
		getComms();
		for (Comm com : comms) {
			com.setPreferred(false);
		}
		if (comm != null) {
			for (Comm c : comm) {
				comms.get(comms.indexOf(c)).setPreferred(true);
			}
		}
		commsIsModified = true;
	}

	/**
	 * When the site profile's ONLY_DEFAULT_COMM is not "yes", this collects preferred comms that
	 * can send messages. If it is "yes", or nothing qualifies, it falls back to
	 * Comm.getMessagingAllowedComms.
	 */
	public Vector<Comm> getPreferedComms() throws DoceException {
		getComms();
		Vector<Comm> useCom = new Vector<Comm>();
		if (!"yes".equals(Rentario.getSiteProfile().getString(DoceSiteProfile.ONLY_DEFAULT_COMM.name()))) {
			// This early return yields an empty list and bypasses the fallback below.
			if (isPreferedCommNull()) return useCom;
			for (Comm com : comms) {
				if (com.isPreferred() && com.canSendMessage()) {
					useCom.add(com);
				}
			}
		}
		if (useCom.size() == 0) {
			useCom.addAll(Comm.getMessagingAllowedComms(this));
		}
		return useCom;
	}

	@Override
	protected void addElements(Element root, boolean full) throws DoceException {
		super.addElements(root, full);

		Document doc = root.getOwnerDocument();

		Element elt = doc.createElement("Contact_DisplayName");
		elt.setTextContent(name);
		root.appendChild(elt);

		elt = doc.createElement("Contact_Comment");
		elt.setTextContent(comment);
		root.appendChild(elt);

		Element comElt = doc.createElement("Contact_Comms");
		root.appendChild(comElt);
		for (Comm com : getComms()) {
			// A non-full export omits comms that are not public.
			if (!full && !com.isPublic()) continue;
			comElt.appendChild(com.toNode(comElt));
		}
	}

	/**
	 * Maps XML element names written by addElements to the code that reads them back. The static
	 * block copies the parent's handlers first, so inherited elements are still understood.
	 */
	protected static Hashtable<String, XmlEntryHandler> xml_entries_handler =
			new Hashtable<String, AbstractContent.XmlEntryHandler>();

	static {
		xml_entries_handler.putAll(AbstractAclEnabledContent.xml_entries_handler);

		xml_entries_handler.put("Contact_DisplayName", new XmlEntryHandler() {
			@Override
			public void handle(Object object, Node node) throws DoceException {
				((AbstractContact) object).setDisplayName(node.getTextContent());
			}
		});

		xml_entries_handler.put("Contact_Comment", new XmlEntryHandler() {
			@Override
			public void handle(Object object, Node node) throws DoceException {
				((AbstractContact) object).setComment(node.getTextContent());
			}
		});

		xml_entries_handler.put("Contact_Comms", new XmlEntryHandler() {
			@Override
			public void handle(Object object, Node node) throws DoceException {
				NodeList nl_comms = node.getChildNodes();
				for (int j = 0; j < nl_comms.getLength(); j++) {
					// Each Comm child goes through setComm, so one equal to an existing comm
					// replaces it rather than being added twice.
					if ("Comm".equals(nl_comms.item(j).getNodeName())) {
						((AbstractContact) object).setComm(
								Comm.fromNode(nl_comms.item(j), (Contact) object));
					}
				}
			}
		});
	}

	@Override
	protected void removePendingFrom(java.util.Date date) throws DoceException {
		if (super.isPendingRemove()) {
			// Purges only a contact that is pending removal and was last modified before the given
			// date. It empties and writes the comm list, then deletes the subjects row. The
			// superclass removal below runs in every case.
			if (super.getModified().before(date)) try {
				getComms();
				comms.clear();
				Comm.updateContactComms(this, comms);

				// A throwaway row object, used only to build the DELETE keyed by this contact's
				// LID.
				SubjT t = new SubjT(false);
				t.getWhere().addEqual(t, SubjectsTable.ITEMS.LID, this.getLocalID());
				PreparedStatement st = t.prepareDelete();
				try {
					st.executeUpdate();
				} finally {
					st.close();
				}

			} catch (SQLException e) {
				throw new DoceException("", e);
			}
		}
		super.removePendingFrom(date);
	}

	@Override
	public void setCategory(DoceContentCategory category, DoceContainer container) throws DoceException {
	}

	@Override
	public String getCategoryName(DoceContainer container) throws DoceException {
		return null;
	}

	@Override
	public String getHomeDepartmentName() {
		return null;
	}

	@Override
	public String getCreatorName() throws DoceException {
		return Directory.getDirName(super.getCreatorLid(), Rentario.getConnection()).getDisplayName();
	}

	@Override
	public DoceUID getCreatorUID() throws DoceException {
		return Directory.getDirName(super.getCreatorLid(), Rentario.getConnection()).getUniversalID();
	}

	@Override
	public String getModifierName() throws DoceException {
		return Directory.getDirName(super.getModifierLid(), Rentario.getConnection()).getDisplayName();
	}

	@Override
	public DoceUID getModifierUID() throws DoceException {
		return Directory.getDirName(super.getModifierLid(), Rentario.getConnection()).getUniversalID();
	}

	@Override
	public String getTextOnly() throws DoceException {
		// Combines the display name with the subject text.
		return getDisplayName() + " " + this.getSubject();
	}

	private String ftHighlight = null;

	@Override
	public void setFThighlight(String string) {
		ftHighlight = string;
	}

	@Override
	public String getFThighlight() {
		return ftHighlight;
	}

	@Override
	public void setFTdoc(String docId) {
	}

	@Override
	public String getFTdoc() {
		return null;
	}

	@Override
	public DoceClass getContentType() {
		return DoceClass.get(super.getUniversalID().getClassID());
	}

	/**
	 * Created on the first set, so lookups return null until then.
	 */
	Hashtable<String, Object> loadedProperties = null;

	@Override
	public Object getLoadedProperty(String name) {
		if (loadedProperties == null) return null;
		return loadedProperties.get(name);
	}

	void setLoadedProperty(String name, Object o) {
		if (loadedProperties == null) loadedProperties = new Hashtable<String, Object>();
		loadedProperties.put(name, o);
	}
}
