/*
 * Represents one day of a work calendar: a category number and a last-modified time, keyed by
 * calendar id and date in DayTable. The connection constructor loads one day and leaves updated
 * null when no row exists. find reads a range of rows, and the Node constructor rebuilds an entry
 * written by toNode. update writes category and modified back, choosing UPDATE or INSERT by
 * whether updated was set. Entries built from XML refuse to store.
 */
package org.rentario.dir;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Vector;

import org.rentario.DoceException;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.DayTable;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class WorkCalEntry {
	/**
	 * toNode and the Node constructor share this pattern, so each can parse what the other writes;
	 * Z keeps the zone offset.
	 */
	static final String SIMPLE_DATE_FORMAT="yyyy-MM-dd HH:mm:ss Z";
	int calId=0;
	java.util.Date day=null;
	java.util.Date updated=null;
	int category=0;
	/**
	 * Set only by the XML constructor; it makes update throw.
	 */
	private boolean dontUpdate = false;
	/**
	 * DayTable's prepare methods are protected in another package. Overriding them in this nested
	 * class places them in org.rentario.dir, where WorkCalEntry may call them.
	 */
	private class LDT extends DayTable {
		private static final long serialVersionUID = 1L;
		protected java.sql.PreparedStatement prepareUpdate() throws SQLException, DoceException {
			return super.prepareUpdate();
		}protected java.sql.PreparedStatement prepareInsert() throws DoceException , SQLException {
			return super.prepareInsert();
		} protected PreparedStatement prepareDelete() throws SQLException, DoceException {
			return super.prepareDelete();
		}
	}
	/**
	 * Collects the column values for the next update; it is replaced after each successful write.
	 */
	private LDT ldt = new LDT();
	/**
	 * Loads modified and category for this calendar and day. With no matching row, updated stays
	 * null and category stays 0, so the next update inserts. Columns are read by position in
	 * addToResult order: 1 is MODIFIED, 2 is CATEGORY.
	 */
	WorkCalEntry(int calendar, java.util.Date day,Connection connection) throws SQLException, DoceException {
		calId=calendar;
		this.day = day;
		DayTable dayt = new DayTable();
		AbstractTable select=dayt.addToResult(DayTable.ITEMS.MODIFIED,dayt)
			.addToResult(DayTable.ITEMS.CATEGORY,dayt)
			.setWhere(
				org.rentario.jdbc.Condition.createAnd()
					.addEqual(dayt,DayTable.ITEMS.DATE,day)
					.addEqual(dayt, DayTable.ITEMS.CALENDAR,calendar)
				)
			;
		PreparedStatement pst = select.prepareSelect(connection);
		try{
			ResultSet rs = pst.executeQuery();
			if (rs.next()) {
				this.updated = rs.getTimestamp(1);
				this.category = rs.getInt(2);
			}
		}finally{
			pst.close();
		}
	}
	/**
	 * Entries read from XML refuse to store. A row that was loaded (updated non-null before the
	 * call) is updated by calendar and day; otherwise one is inserted. updated then holds
	 * setUpdated. After success ldt is replaced, so values set here do not leak into the next call.
	 */
	void update(java.util.Date setUpdated,Connection connection) throws SQLException, DoceException {
		if (dontUpdate) throw new SQLException("object cat't be stored in database");
		boolean stored = updated!=null;
		ldt.setValue(DayTable.ITEMS.MODIFIED,setUpdated);
		ldt.setValue(DayTable.ITEMS.CATEGORY,category);
		PreparedStatement pst;
		if (stored) {   
			ldt.setWhere(org.rentario.jdbc.Condition.createAnd()
					.addEqual(ldt,DayTable.ITEMS.CALENDAR,calId)
					.addEqual(ldt,DayTable.ITEMS.DATE,day)
					);
			pst = ldt.prepareUpdate();
		}else{
			ldt.setValue(DayTable.ITEMS.CALENDAR, calId);
			ldt.setValue(DayTable.ITEMS.DATE, day);
			pst = ldt.prepareInsert();
		}
		try {
			pst.executeUpdate();
			updated=setUpdated;
			this.ldt = new LDT();
		} finally {
			pst.close();
		}
	}
	/**
	 * Writes Day, Updated and Category children. day and updated must both be non-null, since each
	 * is formatted. Category is written in hex, for example 26 as "1a".
	 */
	Node toNode(Document dom) {
		DateFormat df=new SimpleDateFormat(SIMPLE_DATE_FORMAT);
		Element root=dom.createElement("WorkCalDay"),fld=null;
		fld=dom.createElement("Day");fld.setTextContent(df.format(day.getTime()));root.appendChild(fld);
		fld=dom.createElement("Updated");fld.setTextContent(df.format(updated.getTime()));root.appendChild(fld);
		fld=dom.createElement("Category");fld.setTextContent(Integer.toHexString(category));root.appendChild(fld);
		return root;
	}
	/**
	 * Children other than Day, Updated and Category are ignored, and a missing child leaves that
	 * field at null or 0. The calendar id comes from the argument, not from the node.
	 */
	WorkCalEntry(int calendar,Node node) throws DOMException, ParseException {
		DateFormat df=new SimpleDateFormat(SIMPLE_DATE_FORMAT);
		dontUpdate = true;
		this.calId = calendar;
		Node n;
		NodeList nl=node.getChildNodes();
		for (int i=0;i<nl.getLength();i++) {
			 n=nl.item(i);
			 if ("Day".equals(n.getNodeName()))
				 this.day=df.parse(n.getTextContent());
			 else if ("Updated".equals(n.getNodeName()))
				 this.updated=df.parse(n.getTextContent());
			 else if ("Category".equals(n.getNodeName()))
				 // written by toNode as hex
				 this.category=Integer.parseInt(n.getTextContent(),16);
		}
	}
	/**
	 * Lists days of one calendar with DATE after from (exclusive) and up to to (inclusive); a null
	 * bound leaves that side open. A category above 0 must match exactly, below 0 matches any
	 * non-zero category, and 0 adds no test. For example, from day 1 and to day 7 returns days 2
	 * through 7.
	 */
	static Vector<WorkCalEntry> find(int calendar,int category,java.util.Date from, java.util.Date to,Connection connection) throws SQLException, DoceException {
		Vector<WorkCalEntry> ret = new Vector<WorkCalEntry>();
		DayTable select=new org.rentario.jdbc.tables.DayTable();
		select.addToResult(DayTable.ITEMS.ANY,select);
		select.setLimit(0);
		Condition where=org.rentario.jdbc.Condition.createAnd()
			.addEqual(select, DayTable.ITEMS.CALENDAR, calendar);
		if (from!=null) where.addGreate(select, DayTable.ITEMS.DATE, from);
		if (to!=null) where.addLowerOrEqual(select, DayTable.ITEMS.DATE, to);
		if (category>0) where.addEqual(select, DayTable.ITEMS.CATEGORY,category);
		else if (category<0) where.addNotEqual(select, DayTable.ITEMS.CATEGORY,0);
		PreparedStatement pst=select.setWhere(where).prepareSelect(connection);
		try{
			ResultSet rs = pst.executeQuery();
			while(rs.next()) 
				ret.add(new WorkCalEntry(rs));
			rs.close();
		}finally{pst.close();}
		return ret;
	}
	/**
	 * Builds an entry from a full DayTable row. updated comes from MODIFIED, so an entry whose row
	 * has a modified time is later updated rather than inserted.
	 */
	private WorkCalEntry(ResultSet rs) throws SQLException {
		this.calId = rs.getInt(DayTable.ITEMS.CALENDAR.getName());
		this.day = rs.getDate(DayTable.ITEMS.DATE.getName());
		this.updated = rs.getTimestamp(DayTable.ITEMS.MODIFIED.getName());
		this.category= rs.getInt(DayTable.ITEMS.CATEGORY.getName()); 
	}
}
