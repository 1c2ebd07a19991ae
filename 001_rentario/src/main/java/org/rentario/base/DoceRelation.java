/*
 * Keeps a typed link between two documents as a row of the document relation table, keyed by the
 * pair of document LIDs. A relation built from two documents starts new, and update inserts it and
 * marks it stored. Relations read by getRelated start as stored, so update writes only queued
 * changes or, after setRemoved, deletes the row. setRelation changes the type and cancels a
 * pending removal.
 */
package org.rentario.base;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.rentario.DoceException;
import org.rentario.ecm.DoceDocument;
import org.rentario.ecm.ECM;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.DocRelationTable;

public class DoceRelation extends DocRelationTable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Relation types stored in the RELATION column; the constructor and setRelation accept any
	 * int.
	 */
	public static final int	RESPONSE = 0;
	public static final int MODIFY = 1;
	public static final int CANCEL = 2;
	public static final int INFO = 3;
	
	private int fromId;
	private int toId;
	private int type=RESPONSE;
	/**
	 * NEW means not yet inserted, ORD means stored, and DEL means the row is deleted on the next
	 * update.
	 */
	private static final int STATUS_NEW=0;
	private static final int STATUS_ORD=1;
	private static final int STATUS_DEL=2;
	private int status = STATUS_NEW;
	/**
	 * Fills the fields from a row without queuing column values, so the relation starts as stored
	 * with nothing pending.
	 */
	private DoceRelation(ResultSet rs)throws SQLException{
		fromId=rs.getInt(ITEMS.DOC_LID.getName());
		toId=rs.getInt(ITEMS.RELATEDTO_LID.getName());
		type=rs.getInt(ITEMS.RELATION.getName());
		status = STATUS_ORD;
	}
	
	/**
	 * Collects the relations where the document is on either side, as source or as target.
	 */
	public static Vector<DoceRelation> getRelated(DoceRecord doc) throws DoceException{
		Vector<DoceRelation> ret = new Vector<DoceRelation>();
		try{
			DocRelationTable drt = new DocRelationTable();
			PreparedStatement st = drt.addToResult(ITEMS.ANY, drt)
			.setWhere(
				Condition.createOr()
					.addEqual(drt,ITEMS.DOC_LID,doc.getLID())
					.addEqual(drt,ITEMS.RELATEDTO_LID,doc.getLID())
			).prepareSelect();
			try{
				ResultSet rs=st.executeQuery();
				while(rs.next())
					ret.add(new DoceRelation(rs));
				rs.close();
			}finally{st.close();}
		}catch(SQLException e){
			throw new DoceException("", e);
		}
		return ret;
	}
	public void update() throws DoceException{
		try{
			PreparedStatement st;
			switch (status){
			case STATUS_NEW:
				st = prepareInsert();
				break;
			case STATUS_DEL:
				setWhere(Condition.createAnd()
					.addEqual(this, ITEMS.DOC_LID, fromId)
					.addEqual(this, ITEMS.RELATEDTO_LID, toId)
				);
				st = prepareDelete();
				break;
			default:
				// An existing relation with no queued values needs no statement.
				if(hasNoUpdates()) return;
				setWhere(Condition.createAnd()
					.addEqual(this, ITEMS.DOC_LID, fromId)
					.addEqual(this, ITEMS.RELATEDTO_LID, toId)
				);
				st = prepareUpdate();
			};
			try{
				st.executeUpdate();
				// Only an insert changes the status; a deleted relation stays DEL.
				if(status==STATUS_NEW)
					status=STATUS_ORD;
			}finally{st.close();}
		}catch(SQLException e){
			throw new DoceException("", e);
		}
	}
	public DoceRelation(DoceDocument from, DoceDocument to, int type)
	throws DoceException {
		// The checks run in order: a null source fails before anything is queued, and a null
		// target fails after the source LID is queued.
		if(from==null) throw new DoceException("Невозможно связать null с документом");
		setValue(ITEMS.DOC_LID, fromId=from.getLID());
		if(to==null) throw new DoceException("Невозможно связать документ с null");
		setValue(ITEMS.RELATEDTO_LID, toId=to.getLID());
		setValue(ITEMS.RELATION, this.type=type);
	}
	public void setRelation(int type) {
		setValue(ITEMS.RELATION, this.type=type);
		if(status==STATUS_DEL) status=STATUS_ORD;
	}
	public void setRemoved(){
		// A relation that was never inserted has no row to delete, so it stays new and update
		// would still insert it.
		if(status!=STATUS_NEW) status=STATUS_DEL;
	}
	public int getFromID(){ return fromId;}
	public int getToID() { return toId;}
	public int getRelationType() { return type;}
	public DoceDocument getFrom() throws DoceException{
		return (DoceDocument)ECM.getContent(fromId);
	}
	public DoceDocument getTo() throws DoceException{
		return (DoceDocument)ECM.getContent(toId);
	}
	public boolean isNew(){
		if(status==STATUS_NEW) return true;
		return false;
	}
}
