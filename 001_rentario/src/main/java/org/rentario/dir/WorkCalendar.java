package org.rentario.dir;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import org.rentario.DoceException;
import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractSelect;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.CalendarTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A production calendar: a row of table calendar and its days in table day. A day with a non-zero
 * category is not a working day. A year without any day row counts Saturday and Sunday as days off.
 * Calendar 0 is the state calendar, used when an employee has none.
 */
public class WorkCalendar {
	private int id;
	private String name = null;
	private Date updated = null;
	private boolean stored = false;
	/** Days off by month (year*12+month), and whether a year has any day row. */
	private HashMap<Integer, HashSet<Integer>> daysOff = new HashMap<Integer, HashSet<Integer>>();
	private HashMap<Integer, Boolean> yearFilled = new HashMap<Integer, Boolean>();

	/** Loads the calendar row; without one the name and updated stay null. */
	public WorkCalendar(int id) throws DoceException {
		this.id = id;
		CalendarTable t = new CalendarTable();
		t.addToResult(CalendarTable.ITEMS.NAME, t).addToResult(CalendarTable.ITEMS.MODIFIED, t)
				.setWhere(Condition.createAnd().addEqual(t, CalendarTable.ITEMS.ID, id));
		try {
			PreparedStatement pst = t.prepareSelect(Rentario.getConnection());
			try {
				ResultSet rs = pst.executeQuery();
				if (rs.next()) {
					stored = true;
					name = rs.getString(1);
					updated = rs.getTimestamp(2);
				}
				rs.close();
			} finally {
				pst.close();
			}
		} catch (SQLException e) {
			throw new DoceException("Не удалось прочитать календарь " + id, e);
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** When the calendar row was last stored, or null if it never was. */
	public Date getUpdated() {
		return updated;
	}

	/** Stores the calendar row under its own id, stamped now. */
	public void update() throws DoceException {
		Date now = new Date();
		CalendarTable t = new CalendarTable();
		t.setValue(CalendarTable.ITEMS.NAME, name).setValue(CalendarTable.ITEMS.MODIFIED, now);
		try {
			Connection c = Rentario.getConnection();
			PreparedStatement pst;
			if (stored) {
				t.setWhere(Condition.createAnd().addEqual(t, CalendarTable.ITEMS.ID, id));
				pst = t.prepareUpdate(c);
			} else {
				t.setValue(CalendarTable.ITEMS.ID, id);
				pst = t.prepareInsert(c);
			}
			try {
				pst.executeUpdate();
			} finally {
				pst.close();
			}
		} catch (SQLException e) {
			throw new DoceException("Не удалось сохранить календарь " + id, e);
		}
		stored = true;
		updated = now;
	}

	private static Calendar midnight(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	private boolean isWorkday(Calendar day) throws SQLException, DoceException {
		int year = day.get(Calendar.YEAR);
		Boolean filled = yearFilled.get(year);
		if (filled == null) {
			Calendar from = midnight(day.getTime());
			from.set(year - 1, Calendar.DECEMBER, 31);
			Calendar to = midnight(day.getTime());
			to.set(year, Calendar.DECEMBER, 31);
			filled = !WorkCalEntry.find(id, 0, from.getTime(), to.getTime(), Rentario.getConnection()).isEmpty();
			yearFilled.put(year, filled);
		}
		if (!filled) {
			int wd = day.get(Calendar.DAY_OF_WEEK);
			return wd != Calendar.SATURDAY && wd != Calendar.SUNDAY;
		}
		int month = year * 12 + day.get(Calendar.MONTH);
		HashSet<Integer> off = daysOff.get(month);
		if (off == null) {
			off = new HashSet<Integer>();
			Calendar from = midnight(day.getTime());
			from.set(Calendar.DAY_OF_MONTH, 1);
			from.add(Calendar.DAY_OF_MONTH, -1);
			Calendar to = midnight(day.getTime());
			to.set(Calendar.DAY_OF_MONTH, to.getActualMaximum(Calendar.DAY_OF_MONTH));
			Calendar d = Calendar.getInstance();
			for (WorkCalEntry e : WorkCalEntry.find(id, -1, from.getTime(), to.getTime(), Rentario.getConnection())) {
				d.setTime(e.day);
				off.add(d.get(Calendar.DAY_OF_MONTH));
			}
			daysOff.put(month, off);
		}
		return !off.contains(day.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * The date n working days after from (before it for n below 0), at the same time of day; n 0
	 * gives from itself.
	 */
	public Date add(Date from, int n) throws DoceException {
		if (n == 0) return from;
		Calendar cal = Calendar.getInstance();
		cal.setTime(from);
		int step = n > 0 ? 1 : -1;
		try {
			for (int left = Math.abs(n); left > 0;) {
				cal.add(Calendar.DAY_OF_MONTH, step);
				if (isWorkday(cal)) left--;
			}
		} catch (SQLException e) {
			throw new DoceException("Не удалось прочитать календарь " + id, e);
		}
		return cal.getTime();
	}

	/** Holidays of the Russian Federation as {month, day}. */
	private static final int[][] HOLIDAYS = { { Calendar.JANUARY, 1 }, { Calendar.JANUARY, 2 },
			{ Calendar.JANUARY, 3 }, { Calendar.JANUARY, 4 }, { Calendar.JANUARY, 5 }, { Calendar.JANUARY, 6 },
			{ Calendar.JANUARY, 7 }, { Calendar.JANUARY, 8 }, { Calendar.FEBRUARY, 23 }, { Calendar.MARCH, 8 },
			{ Calendar.MAY, 1 }, { Calendar.MAY, 9 }, { Calendar.JUNE, 12 }, { Calendar.NOVEMBER, 4 } };

	/**
	 * Writes the days off of the year: Saturdays and Sundays (category 1) and holidays (category
	 * 2). Days that already have a row are kept.
	 */
	public void fillYear(int year) throws DoceException {
		try {
			Connection c = Rentario.getConnection();
			Calendar cal = midnight(new Date());
			cal.set(year - 1, Calendar.DECEMBER, 31);
			Calendar last = midnight(new Date());
			last.set(year, Calendar.DECEMBER, 31);
			HashSet<Date> existing = new HashSet<Date>();
			for (WorkCalEntry e : WorkCalEntry.find(id, 0, cal.getTime(), last.getTime(), c))
				existing.add(midnight(e.day).getTime());
			Date now = new Date();
			while (cal.before(last)) {
				cal.add(Calendar.DAY_OF_MONTH, 1);
				int category = 0;
				int wd = cal.get(Calendar.DAY_OF_WEEK);
				if (wd == Calendar.SATURDAY || wd == Calendar.SUNDAY) category = 1;
				for (int[] h : HOLIDAYS)
					if (cal.get(Calendar.MONTH) == h[0] && cal.get(Calendar.DAY_OF_MONTH) == h[1]) category = 2;
				if (category == 0 || existing.contains(cal.getTime())) continue;
				WorkCalEntry e = new WorkCalEntry(id, cal.getTime(), c);
				e.category = category;
				e.update(now, c);
			}
		} catch (SQLException e) {
			throw new DoceException("Не удалось заполнить календарь " + id + " на " + year + " год", e);
		}
		yearFilled.clear();
		daysOff.clear();
	}

	/** The days off after from up to and including to. */
	public Vector<Date> getNotWorkdaysIn(Date from, Date to) throws DoceException {
		Vector<Date> ret = new Vector<Date>();
		try {
			for (WorkCalEntry e : WorkCalEntry.find(id, -1, from, to, Rentario.getConnection()))
				ret.add(e.day);
		} catch (SQLException e) {
			throw new DoceException("Не удалось прочитать календарь " + id, e);
		}
		return ret;
	}

	/** Every calendar, by id. */
	public static Vector<WorkCalendar> listAll() throws DoceException {
		Vector<WorkCalendar> ret = new Vector<WorkCalendar>();
		CalendarTable t = new CalendarTable();
		t.addToResult(CalendarTable.ITEMS.ID, t).setOrder(t, CalendarTable.ITEMS.ID, AbstractSelect.ORDERS.ASC);
		t.setLimit(0);
		Vector<Integer> ids = new Vector<Integer>();
		try {
			PreparedStatement pst = t.prepareSelect(Rentario.getConnection());
			try {
				ResultSet rs = pst.executeQuery();
				while (rs.next()) ids.add(rs.getInt(1));
				rs.close();
			} finally {
				pst.close();
			}
		} catch (SQLException e) {
			throw new DoceException("Не удалось прочитать календари", e);
		}
		for (int i : ids) ret.add(new WorkCalendar(i));
		return ret;
	}

	/**
	 * &lt;WorkCalendar id name modified&gt; with a WorkCalDay element for each day row after
	 * since (all rows when since is null).
	 */
	public Node toNode(Document dom, Date since) throws DoceException {
		Element root = dom.createElement("WorkCalendar");
		root.setAttribute("id", Integer.toString(id));
		if (name != null) root.setAttribute("name", name);
		if (updated != null)
			root.setAttribute("modified", new SimpleDateFormat(WorkCalEntry.SIMPLE_DATE_FORMAT).format(updated));
		try {
			for (WorkCalEntry e : WorkCalEntry.find(id, 0, since, null, Rentario.getConnection()))
				root.appendChild(e.toNode(dom));
		} catch (SQLException e) {
			throw new DoceException("Не удалось прочитать календарь " + id, e);
		}
		return root;
	}

	/**
	 * Takes a calendar written by toNode: the calendar row is made if it is missing, and each day
	 * newer than the stored one replaces it. A null connection means the session's.
	 */
	public static void synchonize(Node node, Connection c) throws DoceException {
		try {
			if (c == null) c = Rentario.getConnection();
			Element el = (Element) node;
			int id = Integer.parseInt(el.getAttribute("id"));
			WorkCalendar wc = new WorkCalendar(id);
			if (!wc.stored) {
				wc.setName(el.getAttribute("name"));
				wc.update();
			}
			NodeList nl = node.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				if (!"WorkCalDay".equals(nl.item(i).getNodeName())) continue;
				WorkCalEntry x = new WorkCalEntry(id, nl.item(i));
				WorkCalEntry local = new WorkCalEntry(id, x.day, c);
				if (local.updated == null || local.updated.before(x.updated)) {
					local.category = x.category;
					local.update(x.updated, c);
				}
			}
		} catch (DoceException e) {
			throw e;
		} catch (Exception e) {
			throw new DoceException("Не удалось синхронизировать календарь", e);
		}
	}
}
