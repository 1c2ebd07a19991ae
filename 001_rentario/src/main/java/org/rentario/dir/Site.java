/*
 * Holds one site row and is itself the SiteTable builder, so each setter keeps a field and also
 * records the column value that save writes. save stamps modified, then inserts when lid is 0,
 * reading back the generated id, or otherwise updates the row by id. replicate(Document) and
 * replicate(Node, Connection) write and read a VivSite element carrying uid and name. The static
 * find methods load a site by local id or by uid. Equality and hashing use the uid only.
 */
package org.rentario.dir;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.SiteTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Site extends org.rentario.jdbc.tables.SiteTable
{

	private static final long serialVersionUID = 1L;
private int lid=0;
	private org.rentario.DoceUID uid;
	private java.lang.String name;
	private java.sql.Timestamp modified;
	/**
	 * A new site gets a fresh DoceUID and lid 0, so its first save inserts a row.
	 */
	public Site() {
		super();
		uid=new org.rentario.DoceUID();
	}
		/**
		 * Returns without stamping modified when no column values are pending. The connection is
		 * passed only to getLastInsertedID, and the statement is closed in finally on both paths.
		 */
		public void save(Connection c) throws SQLException, DoceException {
		if (this.hasNoUpdates())
			return;
		this.setModified(new Timestamp(System.currentTimeMillis()));
		java.sql.PreparedStatement st=null;
		if (lid==0) 
		try{
			this.setValue(ITEMS.UID, uid.getBytes());
			st=this.prepareInsert();
			st.executeUpdate();
			// An id of 0 is taken as a failed insert and raised as a DoceException, leaving lid at
			// 0.
			lid=org.rentario.jdbc.SQL.getProvider().getLastInsertedID(c);
			if (lid==0)
		    {
		    	throw new DoceException(
		    		"RECORD WAS NOT INSERTED, LAST INSERTED ID IS NULL");
		    }
		}finally{
			if (st!=null) st.close();
		}
		else if (!this.hasNoUpdates())
			try{
			// The update is keyed by the local id, so a site must have been inserted or loaded
			// before this branch is reached.
			this.setWhere(Condition.createAnd()
					.addEqual(this,SiteTable.ITEMS.ID,lid));
			st=this.prepareUpdate();
			st.executeUpdate();
			}finally{if (st!=null) st.close();}
	}
	/**
	 * Reads ID, UID, NAME and MODIFIED by column name, so the result set must contain all four. No
	 * setValue call is made here.
	 */
	protected Site(ResultSet rs) throws SQLException {
		super();
		lid=rs.getInt(SiteTable.ITEMS.ID.getName());
		uid=new DoceUID(rs.getBytes(SiteTable.ITEMS.UID.getName()));
		
		name = rs.getString(SiteTable.ITEMS.NAME.getName());
		modified = rs.getTimestamp(SiteTable.ITEMS.MODIFIED.getName());
	}
	public org.rentario.DoceUID getUid() {
		return uid;
	}
	public void setName(java.lang.String name) {
		this.name=name;
		this.setValue(ITEMS.NAME,name);
	}
	public java.lang.String getName() {
		return name;
	}
	public java.util.Date getModified() {
		return modified;
	}
	private void setModified(java.sql.Timestamp d) {
		modified=d;
		this.setValue(ITEMS.MODIFIED,d);
	}
	/**
	 * Sites are equal when uid.equals holds, regardless of lid or name. hashCode hashes the raw
	 * uid bytes.
	 */
	public boolean equals(Object o) {
		if (o==null) return false;
		if (o instanceof Site) 
			return uid.equals(((Site)o).getUid());
		else return false;
	}
	public int hashCode() {
		return java.util.Arrays.hashCode(uid.getBytes());
	}

	public int getLocalID() {
		return lid;
	}
	/**
	 * Returns a new, unattached element with uid and name as attributes; the caller appends it to
	 * the document.
	 */
	public Node replicate(Document dom) throws DoceException {
		Element elt=dom.createElement("VivSite");
		elt.setAttribute("uid", uid.toString());
		elt.setAttribute("name", name);
		return elt;
	}
	/**
	 * Fills this from an element written by replicate(Document) and looks up a stored site with
	 * the same uid. If the stored copy was modified earlier, this object takes its lid, so save
	 * updates that row. Otherwise, or when the element has no modified time (replicate(Document)
	 * writes none), the stored copy is returned unchanged.
	 */
	public Site replicate(Node node,Connection c) throws DoceException {
		Element elt = (Element)node;
		this.uid=new DoceUID(elt.getAttribute("uid"));
		this.setValue(ITEMS.UID,this.uid.getBytes());
		this.setValue(ITEMS.NAME, this.name=elt.getAttribute("name"));
		// The lookup goes through find(DoceUID), which opens its own connection rather than using
		// c.
		Site local = find(this.getUid());
		if (local!=null) {
			// update logic
			if (this.getModified()!=null && local.getModified().before(this.getModified()))
					this.lid = local.lid; 
			else return local;
		}
		return this;
	}
	/**
	 * Uses the connection from Rentario.getConnection, not a caller's. Returns null if no row
	 * matches.
	 */
	public static Site find(int lid) throws DoceException {
		Site local = null;
		try {
			SiteTable  stt=new SiteTable();
			java.sql.PreparedStatement st=stt.setWhere(
					org.rentario.jdbc.Condition.createAnd().addEqual(stt,ITEMS.ID,lid)
					)
			.prepareSelect(org.rentario.base.Rentario.getConnection());
			try{
				ResultSet rs = st.executeQuery();
				if(rs.next()) local=new Site(rs);
				rs.close();
			}finally{st.close();}
		} catch (SQLException e) {throw new DoceException(e.getMessage(),e);}
		return local;
	}
	/**
	 * Same query as find(int) but matched on the UID column against uid's bytes. Returns the first
	 * matching row, or null.
	 */
	public static Site find(org.rentario.DoceUID uid) throws DoceException {
		Site local = null;
		try {
			SiteTable  stt=new SiteTable();
			java.sql.PreparedStatement st=stt.setWhere(
					org.rentario.jdbc.Condition.createAnd().addEqual(stt,ITEMS.UID,uid.getBytes())
					)
			.prepareSelect(org.rentario.base.Rentario.getConnection());
			try{
				ResultSet rs = st.executeQuery();
				if(rs.next()) local=new Site(rs);
				rs.close();
			}finally{st.close();}
		} catch (SQLException e) {throw new DoceException(e.getMessage(),e);}
		return local;
	}
}
