/*
 * Adds archive metadata (index, opened and closed times, archive period and ttl) to ECM content,
 * stored in a separate archive row that shares the content's LID. Each setter changes the field
 * and also queues the column in a private ArchTable. update() first writes the base content row to
 * get the LID, then inserts or updates the archive row. The same fields round-trip through an
 * "arch-info" XML element: addElements writes it and the static handler reads it back. getArchived
 * derives the start of the archive period from the closed time.
 */
package org.rentario.ecm;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.base.ArchiveOptions;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.ArchTable;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

abstract class AbstractArchContent extends AbstractEcmContent {
	private static final long serialVersionUID = -6481130491402355572L;
	
	/**
	 * Each field is mirrored into the pending row of table by its setter, so the object's value
	 * and what update writes stay in step.
	 */
	private String index=null;
	private java.sql.Timestamp opened=null;
	private java.sql.Timestamp closed=null;
	private int period=ArchiveOptions.NEVER.getCode();
	private int ttl=0;
	
	/**
	 * A new item is stamped as opened now, which also queues the OPENED column for its first
	 * insert.
	 */
	protected AbstractArchContent(DoceClass cl) throws DoceException {
		super(cl);
		setOpened(new java.util.Date());
	}
	
	/**
	 * Reads the archive columns from a row of the joined query built by getTable. Fields are
	 * assigned directly, not through setters.
	 */
	protected AbstractArchContent(ResultSet rs) throws SQLException, DoceException {
		super(rs);
		index=rs.getString(ArchTable.ITEMS.INDEX.getName());
		opened=rs.getTimestamp(ArchTable.ITEMS.OPENED.getName());
		closed=rs.getTimestamp(ArchTable.ITEMS.CLOSED.getName());
		period=rs.getInt(ArchTable.ITEMS.PERIOD.getName());
		ttl=rs.getInt(ArchTable.ITEMS.TTL.getName());
	}
	
	protected static AbstractTable getTable(
			ContentTable select, SubjectsTable selectSubjects,
			ContentTable creatorContent, SubjectsTable selectCreator, 
			ContentTable modifierContent, SubjectsTable selectModifier,
			ArchTable arch, boolean asSuperuser
			) throws DoceException{
		AbstractTable ret = AbstractEcmContent.getTable(
				select, selectSubjects, 
				creatorContent, selectCreator, 
				modifierContent, selectModifier,asSuperuser);
		// The inner join on LID adds every archive column and leaves out content that has no
		// archive row.
		ret.addToResult(ArchTable.ITEMS.ANY, null, arch).
			joinWith(select, arch, AbstractTable.JOINS.INNER, 
					ContentTable.ITEMS.LID,ArchTable.ITEMS.LID);
		return ret;
	}
	/**
	 * The overrides only call super. Declared in this package, they let the enclosing class call
	 * the protected statement builders of ArchTable.
	 */
	private class AT extends ArchTable{
		private static final long serialVersionUID = 1L;
		@Override
		protected PreparedStatement prepareUpdate() throws DoceException,
				SQLException {
			return super.prepareUpdate();
		}
		@Override
		protected PreparedStatement prepareInsert() throws DoceException,
				SQLException {
			return super.prepareInsert();
		}
		@Override
		protected PreparedStatement prepareDelete() throws SQLException, DoceException {
			return super.prepareDelete();
		}
	}
	private AT table=new AT();
	

	@Override
	public boolean hasNoUpdates() {
		// Both the base content and the archive row must have no pending changes for the object to
		// count as unchanged.
		if(super.hasNoUpdates()&&table.hasNoUpdates())
			return true;
			return false;
	}
	@Override
	protected int update(boolean setModified) throws DoceException {
		// With nothing pending, no statement runs and the existing id is returned.
		if(hasNoUpdates())
			return getLocalID();
		// Newness is read before super.update, which writes the base row and yields the LID that
		// keys the archive row.
		boolean isNew=super.isNew();
		int lid=super.update(setModified);
		PreparedStatement st=null;
		try{
			// A new item inserts its archive row with the fresh LID. An existing one updates the
			// row matching LID.
			if(isNew){
				table.setValue(ArchTable.ITEMS.LID, lid);
				st=table.prepareInsert();
			}else{
				table.setWhere(Condition.createAnd().addEqual(
						table,
						ArchTable.ITEMS.LID,
						lid));
				st=table.prepareUpdate();
			}
			try{
				st.executeUpdate();
			}finally{
				st.close();
			}
			return lid;
		}catch(SQLException e){
			throw new DoceException("", e);
		}
	}

	public java.util.Date getOpened() {
		return opened;
	}
	public java.util.Date getClosed() {
		return closed;
	}
	public String getIndex() {
		return index;
	}
	
	protected void setOpened(java.util.Date d) {
		// A null date is ignored, so opened can never be cleared, whereas setClosed below clears
		// on null.
		if(d==null) return;
		table.setValue(ArchTable.ITEMS.OPENED,opened=new java.sql.Timestamp(d.getTime()));
	}
	protected void setClosed(java.util.Date d) {
		if(d==null) table.setValue(ArchTable.ITEMS.CLOSED,closed=null);
		else table.setValue(ArchTable.ITEMS.CLOSED,closed=new java.sql.Timestamp(d.getTime()));
	}
	protected void setIndex(String index) {
		table.setValue(ArchTable.ITEMS.INDEX,this.index=index);
	}
	
	public org.rentario.base.ArchiveOptions getPeriod() {
		return org.rentario.base.ArchiveOptions.get(period);
	}
	protected void setPeriod(org.rentario.base.ArchiveOptions archiveOption) {
		table.setValue(ArchTable.ITEMS.PERIOD,period=archiveOption.getCode());
	}
	
	public int getTTL() {
		return ttl;
	}
	protected void setTTL(int ttl) {
		table.setValue(ArchTable.ITEMS.TTL,this.ttl=ttl);
	}
	
	public Date getArchived() throws DoceException{
		// Content that is never archived has no archive date.
		if(period==org.rentario.base.ArchiveOptions.NEVER.getCode()) return null;
		Calendar cal=Calendar.getInstance();
		// The period is measured from the closed time, or from the current moment if the item is
		// still open. Only the date moves; the time of day is kept.
		if(closed!=null)
			cal.setTime(closed);
		switch(getPeriod()){
		case WEEK:
			// Goes back to the first day of the week that contains the date.
			cal.add(Calendar.DAY_OF_YEAR, -1*((cal.get(Calendar.DAY_OF_WEEK)-cal.getFirstDayOfWeek()+7)%7));
			break;
		case MONTH:
			// For the 17th, adding 1-17 = -16 days lands on the 1st.
			cal.add(Calendar.DAY_OF_YEAR, 1-cal.get(Calendar.DAY_OF_MONTH));
			break;
		case QUARTER:
			// move to the first month of the quarter
			switch(cal.get(Calendar.MONTH)){
			case Calendar.FEBRUARY:
			case Calendar.MARCH:
				cal.add(Calendar.MONTH, 0-cal.get(Calendar.MONTH));
				break;
			case Calendar.MAY:
			case Calendar.JUNE:
				cal.add(Calendar.MONTH, 3-cal.get(Calendar.MONTH));
				break;
			case Calendar.AUGUST:
			case Calendar.SEPTEMBER:
				cal.add(Calendar.MONTH, 6-cal.get(Calendar.MONTH));
				break;
			case Calendar.NOVEMBER:
			case Calendar.DECEMBER:
				cal.add(Calendar.MONTH, 9-cal.get(Calendar.MONTH));
				break;
			}
			cal.add(Calendar.DAY_OF_YEAR, 1-cal.get(Calendar.DAY_OF_MONTH));
			break;
		case YEAR:
			cal.add(Calendar.DAY_OF_YEAR, 1-cal.get(Calendar.DAY_OF_YEAR));
			break;
		default:
			// Any other period goes to 1 January and then five years back.
			cal.add(Calendar.DAY_OF_YEAR, 1-cal.get(Calendar.DAY_OF_YEAR));
			cal.add(Calendar.YEAR, -5);
			break;
		
		}
		return cal.getTime();
	}
	
	@Override
	protected void removePendingFrom(Date date) throws DoceException {
		// The archive row is deleted before the base class handles the same pending removal, and
		// only when the item is marked for removal and was last modified before the given date.
		if(super.isPendingRemove() && super.getModified().before(date))
			try {
				AT t=new AT();
				t.getWhere().addEqual(t, ArchTable.ITEMS.LID, this.getLocalID());
				PreparedStatement st=t.prepareDelete();
				try{
					st.executeUpdate();
				}finally{
					st.close();
				}
			} catch (SQLException e) {
			throw new DoceException("",e);
			}
		super.removePendingFrom(date);
	}

	@Override
	protected void addElements(Element root, boolean full) throws DoceException {
		Element elt=root.getOwnerDocument().createElement("arch-info");
		elt.setAttribute("index", index);
		// Times are written as hexadecimal milliseconds, so 4096 ms becomes "1000", and "0" stands
		// for a missing time.
		elt.setAttribute("opened", opened==null?"0":Long.toHexString(opened.getTime()));
		elt.setAttribute("closed", closed==null?"0":Long.toHexString(closed.getTime()));
		elt.setAttribute("period", Integer.toString(period));
		elt.setAttribute("ttl", Integer.toString(ttl));
		root.appendChild(elt);
	}
	
	protected static Hashtable<String,XmlEntryHandler> xml_entries_handler=new Hashtable<String,XmlEntryHandler>();
	static{
		// Base handlers are copied first, so this class's "arch-info" entry is added on top of
		// them.
		xml_entries_handler.putAll(AbstractEcmContent.xml_entries_handler);
		xml_entries_handler.put("arch-info", new XmlEntryHandler(){
			@Override public void handle(Object object, Node node) throws DoceException {
				AbstractArchContent content=(AbstractArchContent)object;
				Element elt=(Element)node;
				content.setIndex(elt.getAttribute("index"));
				String val=elt.getAttribute("opened");
				// "0" maps to null, which clears closed but leaves opened unchanged because
				// setOpened ignores null.
				if("0".equals(val)) content.setOpened(null);
				else content.setOpened(new Date(Long.parseLong(val, 16)));
				val=elt.getAttribute("closed");
				if("0".equals(val)) content.setClosed(null);
				else content.setClosed(new Date(Long.parseLong(val, 16)));
				content.setPeriod(org.rentario.base.ArchiveOptions.get(Integer.parseInt(elt.getAttribute("period"))));
				content.setTTL(Integer.parseInt(elt.getAttribute("ttl")));
			}
		});
	}
}
