/*
 * Holds a document registration journal: one register row joined with the content and archive rows
 * it extends, plus the logic that numbers documents registered into it. Setters store each value
 * in a field and queue the matching column in a private table object; update() then writes those
 * queued columns after checking that the index is unique per year and the category per department.
 * loadByCategory picks the journal for a signer's department, or builds an unsaved copy of a
 * template. registrateDocument turns the format string into a prefix, suffix, counter width and
 * numbering period, then takes the next counter under a named database lock. The register-info XML
 * element carries the same fields between copies through addElements and replicate.
 */
package org.rentario.ecm;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.NoAccessException;
import org.rentario.base.AbstractContent;
import org.rentario.base.AclEntry;
import org.rentario.base.DoceACL;
import org.rentario.base.Rentario;
import org.rentario.dir.Department;
import org.rentario.dir.DirName;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;
import org.rentario.jdbc.AbstractSelect;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.SQL;
import org.rentario.jdbc.tables.ArchTable;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.DocumentsTable;
import org.rentario.jdbc.tables.RegistersTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DoceRegister extends AbstractArchContent implements Serializable
{
	private static final long serialVersionUID = -4429216869435628021L;
	public static final String ITEM_REGISTRATOR = "Registrator";
	public static final String ITEM_OWNERS = "Owners";
	public static final String ITEM_READERS = "Readers";

	/**
	 * A null format is reported by getFormat as "$REG-$P:Y3". parseFormat reads this field
	 * directly and gives the same result for null: the index, a dash, and three digits counted per
	 * year.
	 */
	private String category = null;
	private String format = null;
	private boolean isTemplate = false;
	/**
	 * Set only on copies built from a template. While it is set, update() skips both uniqueness
	 * checks; a successful update() clears it.
	 */
	private boolean justMakedFromTemplate = false;
	/**
	 * Zero means no start number. registrateDocument uses a nonzero value once, for the first
	 * number in a period, then resets it to 0 and saves.
	 */
	private int startFrom = 0;

	/**
	 * Zero stands for no registrator, both in the column and in the XML attribute.
	 */
	private int registratorLID = 0;

	/**
	 * Collects pending column values for the register row. hasNoUpdates asks it whether anything
	 * changed, and update() inserts or updates from it.
	 */
	private RTable table = new RTable();

	/**
	 * Built from the parent's handlers plus register-info. replicate(Node, Connection) looks up
	 * each child element's name here.
	 */
	protected static Hashtable<String, AbstractContent.XmlEntryHandler> xml_entries_handler;

	static
	{
		xml_entries_handler = new Hashtable<>();
		xml_entries_handler.putAll(AbstractArchContent.xml_entries_handler);
		// An empty registrator attribute leaves the registrator unchanged, "0" clears it, and any
		// other value is loaded as a directory UID. startFrom must parse as an integer, or the
		// NumberFormatException propagates.
		xml_entries_handler.put("register-info", new XmlEntryHandler()
		{
			@Override
			public void handle(Object object, Node node) throws DoceException
			{
				DoceRegister me = (DoceRegister) object;
				Element elt = (Element) node;
				me.setCategory(elt.getAttribute("category"));
				me.setFormat(elt.getAttribute("format"));
				me.setTemplate("yes".equals(elt.getAttribute("template")));
				me.setStartFrom(Integer.parseInt(elt.getAttribute("startFrom")));
				String val = elt.getAttribute("registrator");
				if (val.length() > 0)
				{
					if ("0".equals(val))
						me.setRegistrator(null);
					else
						me.setRegistrator((Employee) Directory.load(new DoceUID(val)));
				}
			}
		});
	}

	/**
	 * Reads the register columns that getTable adds to the result. Any ISTEMPLATE value above 0
	 * counts as a template.
	 */
	DoceRegister(ResultSet rs) throws SQLException, DoceException
	{
		super(rs);
		category = rs.getString(RegistersTable.ITEMS.CATEGORY.getName());
		isTemplate = rs.getInt(RegistersTable.ITEMS.ISTEMPLATE.getName()) > 0;
		format = rs.getString(RegistersTable.ITEMS.FORMAT.getName());
		startFrom = rs.getInt(RegistersTable.ITEMS.START_NUMBER.getName());
		registratorLID = rs.getInt(RegistersTable.ITEMS.REGISTRATOR.getName());
	}

	/**
	 * Copies only the display name, index, category and format. The start number, registrator and
	 * parent department are not copied, and the copy is never a template and has not been saved
	 * yet.
	 */
	private DoceRegister(DoceRegister template) throws DoceException
	{
		super(DoceClass.REGISTER);
		setDisplayName(template.getDisplayName());
		setIndex(template.getIndex());
		setCategory(template.getCategory());
		setTemplate(false);
		setFormat(template.getFormat());
		justMakedFromTemplate = true;
	}

	/**
	 * Extends the archive-content select with an inner join to the registers table on LID and
	 * returns all register columns, so every row can feed the ResultSet constructor.
	 */
	public static AbstractTable getTable(ContentTable select, SubjectsTable selectSubjects, ContentTable creatorContent, SubjectsTable selectCreator, ContentTable modifierContent, SubjectsTable selectModifier,
			ArchTable arch, RegistersTable registers, boolean asSuperuser) throws DoceException
	{
		AbstractTable ret = AbstractArchContent.getTable(select, selectSubjects, creatorContent, selectCreator, modifierContent, selectModifier, arch, asSuperuser);
		ret.joinWith(select, registers, AbstractTable.JOINS.INNER, ContentTable.ITEMS.LID, RegistersTable.ITEMS.LID);
		ret.addToResult(RegistersTable.ITEMS.ANY, null, registers);
		return ret;
	}

	/**
	 * Returns null when no row matches. On SQLException it prints the stack trace and also returns
	 * null.
	 */
	public static DoceRegister loadByID(int id) throws DoceException
	{
		DoceRegister ret = null;
		try
		{
			ContentTable content = new ContentTable();
			AbstractTable select = getTable(content, new SubjectsTable(), new ContentTable(), new SubjectsTable(), new ContentTable(), new SubjectsTable(), new ArchTable(), new RegistersTable(), true);
			select.setWhere(Condition.createAnd().add(select.getWhere()).addEqual(content, ContentTable.ITEMS.LID, id));
			final PreparedStatement st = select.prepareSelect();
			try
			{
				ResultSet rs = st.executeQuery();
				if (rs.next())
					ret = new DoceRegister(rs);
				rs.close();
			}
			finally
			{
				st.close();
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Only open registers (CLOSED is null) of the category are considered. If there is exactly
	 * one, it is used whatever the signer's department. If there are several, the search climbs
	 * the signer's departments until a register owned by one of them is found, the top is reached,
	 * or the first department with an index has been scanned. After that, a register with no
	 * parent department is used. If nothing is found, the last template seen during the climb is
	 * copied under the nearest indexed department.
	 */
	public static DoceRegister loadByCategory(String _category, Employee forSigner) throws DoceException
	{
		DoceRegister ret = null;
		DoceRegister nearestTemplate = null;
		Department nearestDep = null;
		PreparedStatement st = null;
		try
		{
			ContentTable content = new ContentTable();
			ArchTable arch = new ArchTable();
			RegistersTable regs = new RegistersTable();
			AbstractTable select = getTable(content, new SubjectsTable(), new ContentTable(), new SubjectsTable(), new ContentTable(), new SubjectsTable(), arch, regs, true);
			select.setWhere(Condition.createAnd().add(select.getWhere()).addEqual(content, ContentTable.ITEMS.CLASS_ID, DoceClass.REGISTER.getId()).addEqual(regs, RegistersTable.ITEMS.CATEGORY, _category)
					.addIsNull(arch, ArchTable.ITEMS.CLOSED));
			st = select.prepareSelect();
			ResultSet rs = st.executeQuery();
			if (!rs.first())
			{
				rs.close();
				throw new DoceException("Журнал регистрации не найден. Категория:" + _category);
			}
			int count = 0;
			Vector<DoceRegister> registers = new Vector<>();
			do
			{
				count++;
				registers.add(new DoceRegister(rs));
			}
			while (rs.next());
			rs.close();
			if (count == 1)
				ret = registers.firstElement();
			else
			{
				// A signer with no department cannot be placed in the tree, so the lookup is
				// refused.
				Department td = forSigner.getParentDep(Rentario.getConnection());
				if (td == null)
					throw new NoAccessException();
				do
				{
					// nearestDep is set only once, at the first department that has an index. The
					// loop condition then stops the climb after that department's registers have
					// been scanned.
					if (nearestDep == null && td.getIndex() != null) nearestDep = td;
					for (DoceRegister r : registers)
						if (td.getLID() == r.getParentLid())
						{
							ret = r;
							break;
						}
						else if (r.isTemplate) nearestTemplate = r;
					td = td.getParentDep(Rentario.getConnection());
				}
				while (td != null && ret == null && nearestDep == null);
				// A register whose parent lid is 0 belongs to no department and serves as the
				// fallback for every signer.
				if (ret == null) for (DoceRegister r : registers)
					if (r.getParentLid() == 0)
					{
						ret = r;
						break;
					}
			}
		}
		catch (SQLException e)
		{
			throw new DoceException("?", e);
		}
		finally
		{
			try
			{
				if (st != null) st.close();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}

		// A template is never handed out directly; the caller gets an unsaved copy, which
		// registrateDocument persists on first use.
		if (ret != null && ret.isTemplate()) ret = new DoceRegister(ret);

		// Reached when the climb ended before any indexed department. Climbing continues to the
		// first department with an index, or to the top department even if it has none.
		if (ret == null && nearestDep == null)
		{
			Department td = forSigner.getParentDep(Rentario.getConnection());
			while (td.getParentDepUID() != null && td.getIndex() == null)
				td = td.getParentDep(Rentario.getConnection());
			nearestDep = td;
		}

		// Example: signer in department A, which has no index, under B with index "12"; the only
		// template has index "IN". The climb records the template at A, sets nearestDep to B, and
		// stops. The copy gets index "12-IN" and parent B. A template with no index takes B's
		// index alone.
		if (ret == null && nearestDep != null && nearestTemplate != null) try
		{
			ret = new DoceRegister(nearestTemplate);
			if (nearestTemplate.getIndex() != null)
			{
				String depIndex;
				if (nearestDep.getIndex() != null)
					depIndex = nearestDep.getIndex() + "-";
				else depIndex = "";
				ret.setIndex(depIndex + nearestTemplate.getIndex());
			}
			else ret.setIndex(nearestDep.getIndex());
			ret.setParentLid(nearestDep.getLID());
		}
		catch (Exception e1)
		{
			throw new DoceException("?", e1);
		}
		if (ret == null) throw new DoceException("Журнал регистрации не найден. Категория:" + _category + " Пользователь:" + forSigner.getDisplayName());
		return ret;
	}

	DoceRegister() throws DoceException
	{
		super(DoceClass.REGISTER);
	}

	/**
	 * True only when neither the inherited fields nor the queued register columns have changes.
	 */
	@Override
	public boolean hasNoUpdates()
	{
		if (super.hasNoUpdates() && table.hasNoUpdates()) return true;
		return false;
	}

	/**
	 * Requires access of at least 100. In auto-commit mode, auto-commit is turned off for the
	 * write, committed and restored afterwards. Otherwise a savepoint marks the rollback point and
	 * the caller commits.
	 */
	public void save(Connection c) throws DoceException
	{
		if (hasNoUpdates()) return;
		if (getCurrentAccess(Rentario.getCurrentUser()) < 100) throw new NoAccessException();
		try
		{
			Savepoint savePoint = null;
			final boolean autoCommit = c.getAutoCommit();
			if (autoCommit)
				c.setAutoCommit(false);
			else savePoint = c.setSavepoint();
			try
			{
				update(true);
				if (autoCommit) c.commit();
			}
			catch (Exception ae)
			{
				// In auto-commit mode no savepoint was taken, so the whole transaction is rolled
				// back.
				if (savePoint == null)
					c.rollback();
				else c.rollback(savePoint);
				throw new DoceException("", ae);
			}
			finally
			{
				// Restores auto-commit to true after both commit and rollback; in the other mode
				// the connection's setting was never changed.
				if (autoCommit) c.setAutoCommit(autoCommit);
			}
		}
		catch (SQLException e)
		{
			throw new DoceException("", e);
		}
	}

	/**
	 * Validation runs before any write, so a failed check leaves the database untouched. The check
	 * order is: empty index, then index overlap within a year, then category within the
	 * department.
	 */
	@Override
	protected int update(boolean setModified) throws DoceException
	{
		if (hasNoUpdates()) return getLocalID();
		if (getIndex() == null || "".equals(getIndex())) throw new DoceException("Register Index must not be empty.");
		// Both dates are moved to January 1, 00:00:00 of their year. For example, an opening date
		// in May becomes January 1 of the same year, so comparisons work on whole years.
		Calendar opened = Calendar.getInstance();
		opened.setTime(getOpened());
		int yearOpened = opened.get(Calendar.YEAR);
		opened.set(yearOpened, 0, 1, 0, 0, 0);
		int yearClosed = 0;
		Calendar closed = Calendar.getInstance();
		if (getClosed() != null)
		{
			closed.setTime(getClosed());
			yearClosed = closed.get(Calendar.YEAR);
			closed.set(yearClosed, 0, 1, 0, 0, 0);
		}

		// Looks for other registers with the same template flag and index whose lifetime overlaps
		// this one. For an open register, any match that is still open, or that opened after the
		// start of this register's opening year, conflicts. The register's own row is skipped by
		// comparing LIDs.
		if (!justMakedFromTemplate)
		{
			ArchTable arch = new ArchTable();
			SubjectsTable subj = new SubjectsTable();
			AbstractTable select = new RegistersTable();
			// The result column order is LID, TITLE, CLOSED; the loop below reads them by position
			// 1, 2 and 3.
			select.addToResult(RegistersTable.ITEMS.LID, select).addToResult(SubjectsTable.ITEMS.TITLE, subj).addToResult(ArchTable.ITEMS.CLOSED, arch).joinWith(select, subj,
					AbstractTable.JOINS.INNER, RegistersTable.ITEMS.LID, SubjectsTable.ITEMS.LID).joinWith(select, arch, AbstractTable.JOINS.INNER, RegistersTable.ITEMS.LID, ArchTable.ITEMS.LID);
			Condition cond = Condition.createAnd();
			cond.addEqual(select, RegistersTable.ITEMS.ISTEMPLATE, (isTemplate() ? 1 : 0));
			cond.addEqual(arch, ArchTable.ITEMS.INDEX, getIndex());
			if (yearClosed == 0)
				cond.add(Condition.createOr().addIsNull(arch, ArchTable.ITEMS.CLOSED)
						.addGreate(arch, ArchTable.ITEMS.OPENED, new java.sql.Timestamp(opened.getTimeInMillis())));
			else
				cond.add(Condition.createAnd().addLower(arch, ArchTable.ITEMS.OPENED, new java.sql.Timestamp(opened.getTimeInMillis()))
						.add(Condition.createOr().addIsNull(arch, ArchTable.ITEMS.CLOSED)
								.addGreateOrEqual(arch, ArchTable.ITEMS.CLOSED, new java.sql.Timestamp(closed.getTimeInMillis()))));
			select.setWhere(cond);
			try
			{
				final PreparedStatement st1 = select.prepareSelect();
				try
				{
					final ResultSet rs1 = st1.executeQuery();
					while (rs1.next())
						if (getLocalID() == rs1.getInt(1))
							continue;
						else
						{
							// The first foreign row ends the scan. Its title and whether it is
							// closed go into the exception message.
							String dupTopic = rs1.getString(2);
							Timestamp dupClosed = rs1.getTimestamp(3);
							rs1.close();
							throw new DoceException(
									"Индекс журнала должен быть уникальным в пределах года."
											+ (dupClosed == null ? " У действующего журнала '" : " У закрытого журнала '") + dupTopic
											+ "' время жизни пересекается с текущим.");
						}
					rs1.close();
				}
				finally
				{
					st1.close();
				}
			}
			catch (SQLException e)
			{
				throw new DoceException("", e);
			}
		}

		// Only open registers with a non-empty category are checked. Among open registers of the
		// same class and category, only one may belong to the same parent department; a parent lid
		// of 0 is matched against a NULL PARENT_LID.
		if (category != null & !"".equals(category) & !justMakedFromTemplate & yearClosed == 0)
		{
			AbstractTable select = new ContentTable();
			RegistersTable regs = new RegistersTable();
			ArchTable arch = new ArchTable();
			select.addToResult(ContentTable.ITEMS.LID, select).joinWith(select, regs, AbstractTable.JOINS.INNER, ContentTable.ITEMS.LID, RegistersTable.ITEMS.LID)
					.joinWith(select, arch, AbstractTable.JOINS.INNER, ContentTable.ITEMS.LID, ArchTable.ITEMS.LID);
			Condition cond = Condition.createAnd().addEqual(select, ContentTable.ITEMS.CLASS_ID, DoceClass.REGISTER.getId()).addEqual(regs, RegistersTable.ITEMS.CATEGORY, category)
					.addIsNull(arch, ArchTable.ITEMS.CLOSED);
			if (getParentLid() == 0)
				cond.addIsNull(select, ContentTable.ITEMS.PARENT_LID);
			else cond.addEqual(select, ContentTable.ITEMS.PARENT_LID, getParentLid());
			select.setWhere(cond);
			try
			{
				final PreparedStatement st1 = select.prepareSelect();
				try
				{
					final ResultSet rs1 = st1.executeQuery();
					while (rs1.next())
						if (getLocalID() == rs1.getInt(1))
							continue;
						else
						{
							rs1.close();
							throw new DoceException("Категория журнала должна быть уникальна в рамках подразделения");
						}
					rs1.close();
				}
				finally
				{
					st1.close();
				}
			}
			catch (SQLException e)
			{
				throw new DoceException("", e);
			}
		}
		try
		{
			if (isNew())
			{
				// The parent's update writes the content and archive rows first and returns the
				// LID, which keys the register row. A new register gets an insert; an existing one
				// gets an update restricted to that LID.
				int lid = super.update(true);
				table.setValue(RegistersTable.ITEMS.LID, lid);
				final PreparedStatement st = table.prepareInsert();
				try
				{
					st.executeUpdate();
				}
				finally
				{
					st.close();
				}
			}
			else
			{
				int lid = super.update(true);
				table.getWhere().addEqual(table, RegistersTable.ITEMS.LID, lid);
				final PreparedStatement st = table.prepareUpdate();
				try
				{
					st.executeUpdate();
				}
				finally
				{
					st.close();
				}
			}
		}
		catch (SQLException e)
		{
			throw new DoceException("", e);
		}
		// Cleared only after every write has succeeded, so later saves of this object run the
		// uniqueness checks.
		justMakedFromTemplate = false;
		return getLocalID();
	}

	public void setCategory(String _category)
	{
		// The field and the queued column are set in a single expression, so the two always agree;
		// the other setters follow the same pattern.
		table.setValue(RegistersTable.ITEMS.CATEGORY, category = _category);
	}

	public String getCategory()
	{
		return category;
	}

	/**
	 * Returns the composed number and also writes it, with its counters and date, to the
	 * document's row and to the doc object. The lock name is the index and the year of the date,
	 * so registrations in the same journal and year are serialised.
	 */
	public RegNum registrateDocument(DoceDocument doc, Date date, Connection c) throws DoceException
	{
		RegNum i = new RegNum();
		i.date = date;
		i.index = getIndex();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.setTime(date);
		int year = tomorrow.get(Calendar.YEAR);
		final String lock = getIndex() + "/" + year;
		// tomorrow becomes the next day at 00:00:01 and is used as the exclusive upper bound of
		// the date window searched below.
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 0);
		tomorrow.set(Calendar.MINUTE, 0);
		tomorrow.set(Calendar.SECOND, 1);
		final Calendar fromDate = Calendar.getInstance();
		fromDate.setTime(date);
		fromDate.set(Calendar.HOUR_OF_DAY, 0);
		fromDate.set(Calendar.MINUTE, 0);
		fromDate.set(Calendar.SECOND, 1);
		final ParsedFormat pfmt = parseFormat(doc, date, c);

		// Moves fromDate to the exclusive lower bound of the numbering period. DAY gives the
		// previous day, MONTH the last day of the previous month, the default YEAR the last day of
		// the previous year, and CENTURY one day before the register was created. For example, a
		// date on the 15th minus 15 days lands on the last day of the previous month.
		switch (pfmt.period)
		{
			case DAY:
				fromDate.add(Calendar.DAY_OF_YEAR, -1);
				break;

			case MONTH:
				fromDate.add(Calendar.DAY_OF_YEAR, -1 * fromDate.get(Calendar.DATE));
				break;

			case CENTURY:
				fromDate.setTime(getCreated());
				fromDate.add(Calendar.DAY_OF_YEAR, -1);
				break;

			default:
				fromDate.add(Calendar.DAY_OF_YEAR, -1 * fromDate.get(Calendar.DAY_OF_YEAR));
				break;
		}

		PreparedStatement pSelect = null;
		PreparedStatement pSelf = null;
		PreparedStatement pUpdate = null;
		PreparedStatement st = null;
		try
		{
			boolean lockEstablished = false;

			DTable documents = new DTable();
			DocumentsTable dt = new DocumentsTable();
			// Reads the document's own counters first, so a document that already has an INT1
			// keeps its number instead of taking a new one.
			pSelf = dt.addToResult(DocumentsTable.ITEMS.INT1, dt).addToResult(DocumentsTable.ITEMS.INT2, dt)
					.setWhere(Condition.createAnd().addEqual(dt, DocumentsTable.ITEMS.LID, doc.getLID())).prepareSelect();

			lockEstablished = SQL.getProvider().createLock(c, lock);
			DoceException e = null;
			if (!lockEstablished) throw new DoceException("Не удаётся выполнить блокировку журнала. Индекс:" + getIndex() + " за " + year);
			try
			{
				int d_register_lid;
				// An unsaved register, such as a template copy, first looks for an open register
				// with the same department and index. If it finds one, that register's LID is
				// reused; otherwise this register is saved under the lock and its new LID is used.
				if (isNew())
				{
					RegistersTable rt = new RegistersTable();
					ArchTable arch = new ArchTable();
					ContentTable cnt = new ContentTable();
					st = cnt.addToResult(RegistersTable.ITEMS.LID, rt).joinWith(cnt, rt, AbstractTable.JOINS.INNER, ContentTable.ITEMS.LID, RegistersTable.ITEMS.LID)
							.joinWith(cnt, arch, AbstractTable.JOINS.INNER, ContentTable.ITEMS.LID, ArchTable.ITEMS.LID)
							.setWhere(Condition.createAnd().addEqual(cnt, ContentTable.ITEMS.DEPARTMENT_LID, getParentLid())
									.addEqual(cnt, ContentTable.ITEMS.CLASS_ID, DoceClass.REGISTER.getId()).addIsNull(arch, ArchTable.ITEMS.CLOSED)
									.addEqual(arch, ArchTable.ITEMS.INDEX, getIndex()))
							.prepareSelect();
					ResultSet rs = st.executeQuery();
					if (!rs.next())
					{
						save(c);
						d_register_lid = getLocalID();
					}
					else d_register_lid = rs.getInt(1);
					rs.close();
				}
				else d_register_lid = getLocalID();
				ResultSet rs = pSelf.executeQuery();
				if (rs.first())
				{
					i.int1 = rs.getInt(1);
					i.int2 = rs.getInt(2);
				}
				rs.close();
				// The newest document in the window is found by sorting INT1 and then INT2 in
				// descending order with a limit of 1. If none is found, both counters stay 0, so
				// int1 becomes 1, or the start number when one is set.
				if (i.int1 == 0)
				{
					dt = new DocumentsTable();
					pSelect = dt.addToResult(DocumentsTable.ITEMS.INT1, dt).addToResult(DocumentsTable.ITEMS.INT2, dt)
							.setWhere(Condition.createAnd().addEqual(dt, DocumentsTable.ITEMS.REGISTER_LID, d_register_lid)
									.addGreate(dt, DocumentsTable.ITEMS.REG_DATE, fromDate.getTime()).addLower(dt, DocumentsTable.ITEMS.REG_DATE, tomorrow.getTime()))
							.setOrder(dt, DocumentsTable.ITEMS.INT1, AbstractSelect.ORDERS.DESC).setOrder(dt, DocumentsTable.ITEMS.INT2, AbstractSelect.ORDERS.DESC).setLimit(1)
							.prepareSelect(Rentario.getConnection(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
					rs = pSelect.executeQuery();
					if (rs.first())
					{
						i.int1 = rs.getInt(1);
						i.int2 = rs.getInt(2);
					}
					rs.close();
					if (i.int1 == 0 && isStartFrom())
					{
						i.int1 = getStartFrom();
						// The start number is cleared and saved at once, so it applies only to the
						// first number after it was set.
						setStartFrom(0);
						save(c);
					}
					else i.int1++;

					// If the day after the registration date has already begun, the date is in the
					// past: the sub-counter goes one above the newest value read. Otherwise the
					// sub-counter is reset to 0.
					tomorrow.setTime(date);
					tomorrow.set(Calendar.HOUR_OF_DAY, 0);
					tomorrow.set(Calendar.MINUTE, 0);
					tomorrow.set(Calendar.SECOND, 1);
					tomorrow.add(Calendar.DAY_OF_MONTH, 1);
					if (tomorrow.getTimeInMillis() < System.currentTimeMillis())
						i.int2++;
					else i.int2 = 0;
				}

				// Example: before "IN-", length 3 and int1 7 give "IN-007". With int2 2 the result
				// is "IN-007/2", and the suffix, if any, follows.
				final NumberFormat fmt = NumberFormat.getIntegerInstance();
				fmt.setMinimumIntegerDigits(pfmt.length);
				fmt.setGroupingUsed(false);
				if (i.int2 == 0)
					i.number = pfmt.before + fmt.format(i.int1) + pfmt.after;
				else
					i.number = pfmt.before + fmt.format(i.int1) + "/" + i.int2 + pfmt.after;

				documents.setValue(DocumentsTable.ITEMS.REGISTER_LID, d_register_lid)
						.setValue(DocumentsTable.ITEMS.REG_DATE, date)
						.setValue(DocumentsTable.ITEMS.REG_NUMBER, i.number)
						.setValue(DocumentsTable.ITEMS.INT1, i.int1)
						.setValue(DocumentsTable.ITEMS.INT2, i.int2)
						.setValue(DocumentsTable.ITEMS.REGISTRATED, 1);
				documents.getWhere().addEqual(documents, DocumentsTable.ITEMS.LID, doc.getLID());

				pUpdate = documents.prepareUpdate(Rentario.getConnection(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
				pUpdate.executeUpdate();
				doc.setRegisterNumber(i.number);
				doc.setRegisterID(d_register_lid);
				doc.setRegisterDate(date);
			}
			catch (Exception any_e)
			{
				// The failure is kept until the lock has been released in the finally block, then
				// rethrown; the outer catch wraps it once more.
				e = new DoceException("?", any_e);
			}
			finally
			{
				SQL.getProvider().releaseLock(c, lock);
			}

			if (e != null) throw e;
		}
		catch (Exception e)
		{
			throw new DoceException("?", e);
		}
		finally
		{
			if (st != null) try
			{
				st.close();
			}
			catch (SQLException e)
			{}
			if (pSelf != null) try
			{
				pSelf.close();
			}
			catch (SQLException e)
			{}
			if (pSelect != null) try
			{
				pSelect.close();
			}
			catch (SQLException e)
			{}
			if (pUpdate != null) try
			{
				pUpdate.close();
			}
			catch (SQLException e)
			{}
		}
		if (i.number == null) i = null;
		return i;
	}

	public void setTemplate(boolean isTemplate)
	{
		table.setValue(RegistersTable.ITEMS.ISTEMPLATE, (this.isTemplate = isTemplate) ? 1 : 0);
	}

	public boolean isTemplate()
	{
		return isTemplate;
	}

	public void setFormat(String newFormat)
	{
		table.setValue(RegistersTable.ITEMS.FORMAT, format = newFormat);
	}

	public String getFormat()
	{
		// The default reads as: the register index, a dash, a three-digit counter, and yearly
		// numbering.
		if (format == null) return "$REG-$P:Y3";
		return format;
	}

	public void setStartFrom(int newStartFrom)
	{
		table.setValue(RegistersTable.ITEMS.START_NUMBER, startFrom = newStartFrom);
	}

	public boolean isStartFrom()
	{
		if (startFrom != 0) return true;
		return false;
	}

	public int getStartFrom()
	{
		return startFrom;
	}

	/**
	 * True if any of the employee's access LIDs equals the LID of any ACL entry returned for the
	 * arguments 10 and BASE. The nested loops stop at the first match.
	 */
	public boolean isReadAll(Employee emp) throws DoceException
	{
		boolean contains = false;
		final Integer[] nl = emp.getAnyAccess();
		final Vector<AclEntry> v = super.getACL4(10, DoceACL.PLAINS.BASE);
		for (AclEntry c : v)
		{
			for (Integer l : nl)
				if (contains = l == c.getLID()) break;
			if (contains) break;
		}
		return contains;
	}

	/**
	 * Lists each distinct non-null category of open registers once, through GROUP BY. It returns
	 * null, not an empty array, when there are none.
	 */
	public static String[] getAvailableCategories(Connection c) throws DoceException
	{
		String[] ret = null;
		PreparedStatement st = null;
		try
		{
			ArchTable arch = new ArchTable();
			RegistersTable rt = new RegistersTable();
			st = rt.addToResult(RegistersTable.ITEMS.CATEGORY, rt).joinWith(rt, arch, AbstractTable.JOINS.INNER, RegistersTable.ITEMS.LID, ArchTable.ITEMS.LID)
					.setWhere(Condition.createAnd().addIsNull(arch, ArchTable.ITEMS.CLOSED).addNotIsNull(rt, RegistersTable.ITEMS.CATEGORY)).setGrouping(rt, RegistersTable.ITEMS.CATEGORY)
					.prepareSelect();
			ResultSet rs = st.executeQuery();
			if (rs.first())
			{
				Vector<String> v = new Vector<>();
				do
					v.add(rs.getString(1));
				while (rs.next());
				ret = new String[v.size()];
				ret = v.toArray(ret);
			}
		}
		catch (Exception e)
		{
			throw new DoceException("", e);
		}
		finally
		{
			try
			{
				if (st != null) st.close();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Without a format, or with one containing no '$', the prefix is the index plus a dash. The
	 * counter width is 3 when there is no format, or the format's length otherwise, so "0000"
	 * gives four digits. Otherwise the loop splits the text into tokens. Text before the $P period
	 * token becomes the prefix and text after it the suffix.
	 */
	protected ParsedFormat parseFormat(DoceDocument doc, Date date, Connection connection) throws DoceException
	{
		ParsedFormat fmt = new ParsedFormat();
		if (format == null)
		{
			fmt.before = getIndex() + "-";
			fmt.length = 3;
			return fmt;
		}
		if (format.indexOf('$') < 0)
		{
			fmt.before = getIndex() + "-";
			fmt.length = format.length();
			return fmt;
		}
		final Calendar forDate = Calendar.getInstance();
		forDate.setTime(date);
		StringBuffer substr = new StringBuffer();
		StringBuffer before = new StringBuffer();
		StringBuffer after = null;
		char waitFor = '0';
		char mask = '\n';
		boolean waitForDigit = false;
		for (char ch : format.toCharArray())
		{
			// After a '%', the next character becomes the letter the token repeats, so "%YYYY"
			// keeps growing until a different character arrives and is then converted as one
			// token.
			if (substr.length() == 1)
			{
				if (substr.charAt(0) == '%') waitFor = ch;
			}
			else if (waitFor != '0' && ch != waitFor)
			{
				if (after == null)
					before.append(parseV(substr, forDate, fmt, doc, connection));
				else
					after.append(parseV(substr, forDate, fmt, doc, connection));
				waitFor = '0';
				substr = new StringBuffer();
			}
			// $P:x and $C:K tokens take every following digit as their argument. When the first
			// non-digit arrives, the token is converted; a $P token also switches all later output
			// to the suffix. Example: "$P:M4-%YY" gives monthly numbering, a width of 4 and the
			// suffix "-" plus the two-digit year.
			if (waitForDigit && !Character.isDigit(ch))
			{
				if (after == null)
					before.append(parseV(substr, forDate, fmt, doc, connection));
				else
					after.append(parseV(substr, forDate, fmt, doc, connection));
				if (substr.charAt(1) == 'P')
					after = new StringBuffer();
				waitFor = '0';
				waitForDigit = false;
				substr = new StringBuffer();
			}
			if (ch == '$' || ch == '%')
			{
				if (after == null)
					before.append(parseV(substr, forDate, fmt, doc, connection));
				else
					after.append(parseV(substr, forDate, fmt, doc, connection));
				waitFor = '0';
				substr = new StringBuffer();
			}
			else mask = '\n';
			if (ch != mask) substr.append(ch);

			// mask makes a doubled "$$" or "%%" produce one literal character. The first one is
			// kept in substr and the second is dropped, so parseV returns the lone character
			// unchanged.
			if (ch == '$')
				mask = mask == '$' ? '\n' : ch;
			else if (ch == '%') mask = mask == '%' ? '\n' : ch;

			// Department tokens are resolved as soon as they are complete. $RDP uses the first
			// recipient that is an Employee, $SDP the main signer, and $DEP the creator; each is
			// resolved through getDepIndex.
			if (substr.toString().equals("$RDP"))
			{
				Department dep = null;
				for (DirName rcp : doc.getRecipients())
					if (rcp instanceof Employee)
					{
						dep = ((Employee) rcp).getParentDep(connection);
						break;
					}
				if (after == null)
					before.append(getDepIndex(dep, connection));
				else
					after.append(getDepIndex(dep, connection));
				substr = new StringBuffer();
			}
			else if (substr.toString().equals("$SDP"))
			{
				Department dep = null;
				final DirName ms = doc.getMainSigner();
				if (ms instanceof Employee)
					dep = ((Employee) ms).getParentDep(connection);
				if (after == null)
					before.append(getDepIndex(dep, connection));
				else
					after.append(getDepIndex(dep, connection));
				substr = new StringBuffer();
			}
			else if (substr.toString().equals("$DEP"))
			{
				Department dep = null;
				dep = doc.getCreator().getParentDep(connection);
				if (after == null)
					before.append(getDepIndex(dep, connection));
				else
					after.append(getDepIndex(dep, connection));
				substr = new StringBuffer();
			}
			else if (substr.toString().equals("$REG"))
			{
				if (after == null)
					before.append(getIndex());
				else
					after.append(getIndex());
				substr = new StringBuffer();
			}
			else if (substr.toString().equals("$C:K") || substr.toString().equals("$P:D") || substr.toString().equals("$P:M") || substr.toString().equals("$P:Y")
					|| substr.toString().equals("$P:C")) waitForDigit = true;
		}
		// A token still open when the format ends, such as a trailing "$P:Y3", is converted here.
		if (substr.length() > 0)
			if (after == null)
				before.append(parseV(substr, forDate, fmt, doc, connection));
			else
				after.append(parseV(substr, forDate, fmt, doc, connection));
		fmt.before = before.toString();
		fmt.after = after == null ? "" : after.toString();
		return fmt;
	}

	/**
	 * Walks up from dep to the first department that has an index. It returns "" for a null dep or
	 * when no ancestor has one.
	 */
	private String getDepIndex(Department dep, Connection connection) throws DoceException
	{
		while (dep != null)
		{
			if (dep.getIndex() != null) return dep.getIndex();
			dep = dep.getParentDep(connection);
		}
		return "";
	}

	/**
	 * Sets how far back registrateDocument looks for the last used counter, which is how often
	 * numbering restarts.
	 */
	public enum PERIOD
	{
		DAY, MONTH, YEAR, CENTURY
	};

	/**
	 * The defaults (empty prefix and suffix, yearly period, three digits) apply to any part the
	 * format does not set.
	 */
	class ParsedFormat
	{
		String before = "";
		String after = "";
		PERIOD period = PERIOD.YEAR;
		int length = 3;
	}

	private String parseV(StringBuffer substr, Calendar date, ParsedFormat fmt, DoceDocument doc, Connection connection) throws DoceException
	{
		if (substr.length() == 0) return "";
		final NumberFormat nf = NumberFormat.getIntegerInstance();
		nf.setGroupingUsed(false);
		// %D and %M give the day and month without padding. %DD and %MM give two digits and %YY
		// the last two digits of the year. Any four-character % token gives the day of year in
		// three digits, and a five-character one the full year. Months count from 1 (January).
		if (substr.charAt(0) == '%')
			switch (substr.length())
			{
				case 2:
					switch (substr.charAt(1))
					{
						case 'D':
							return Integer.toString(date.get(Calendar.DAY_OF_MONTH));
						case 'M':
							return Integer.toString(date.get(Calendar.MONTH) + 1);
					}
					// Letters other than D or M leave the switch, and the token text is returned
					// unchanged.
					break;

				case 3:
					nf.setMinimumIntegerDigits(2);
					switch (substr.charAt(1))
					{
						case 'D':
							return nf.format(date.get(Calendar.DAY_OF_MONTH));
						case 'M':
							return nf.format(date.get(Calendar.MONTH) + 1);
						case 'Y':
							return Integer.toString(date.get(Calendar.YEAR)).substring(2);
					}
					break;

				case 4:
					nf.setMinimumIntegerDigits(3);
					return nf.format(date.get(Calendar.DAY_OF_YEAR));

				case 5:
					return Integer.toString(date.get(Calendar.YEAR));
			}
		else if (substr.charAt(0) == '$' && substr.length() > 4) switch (substr.charAt(1))
		{
			case 'C':
				switch (substr.charAt(3))
				{
					case 'K':
						Integer cc = Integer.valueOf(Integer.parseInt(substr.substring(4)));
						Hashtable<Integer, String> cats = null;
						Vector<DirName> recipients = null;

						if (1 == doc.getType())
						{
							recipients = new Vector<>();
							recipients.add(doc.getMainSigner());
						}
						else recipients = doc.getRecipients();
						for (DirName name : recipients)
						{
						}
						throw new DoceException("Для контрагента не определена необходимая для регистрации категория");
				}
				break;

			// Sets the period and counter width and adds nothing to the number. An unknown period
			// letter returns the token unchanged before its digits are parsed.
			case 'P':
				switch (substr.charAt(3))
				{
					case 'C':
						fmt.period = PERIOD.CENTURY;
						break;
					case 'D':
						fmt.period = PERIOD.DAY;
						break;
					case 'M':
						fmt.period = PERIOD.MONTH;
						break;
					case 'Y':
						fmt.period = PERIOD.YEAR;
						break;
					default:
						return substr.toString();
				}
				fmt.length = Integer.parseInt(substr.substring(4));
				return "";
		}
		return substr.toString();
	}

	@Override
	public int getCurrentAccess(DirName user) throws DoceException
	{
		return super.calculateAccess(user);
	}

	@Override
	public String getTextOnly() throws DoceException
	{
		return getDisplayName();
	}

	@Override
	public int getLID()
	{
		return getLocalID();
	}

	/**
	 * The register row is deleted before the parent removes its own rows. The deletion happens
	 * only when this object is marked for pending removal and was last modified before date.
	 */
	@Override
	protected void removePendingFrom(Date date) throws DoceException
	{
		if (super.isPendingRemove() && super.getModified().before(date))
		{
			try
			{
				RTable t = new RTable();
				t.getWhere().addEqual(t, RegistersTable.ITEMS.LID, getLocalID());
				PreparedStatement st = t.prepareDelete();
				try
				{
					st.executeUpdate();
				}
				finally
				{
					st.close();
				}
			}
			catch (SQLException e)
			{
				throw new DoceException("", e);
			}
		}
		super.removePendingFrom(date);
	}

	public Employee getRegistrator() throws DoceException
	{
		if (registratorLID == 0) return null;
		return Employee.get(registratorLID);
	}

	public void setRegistrator(Employee usr)
	{
		if (usr == null)
			registratorLID = 0;
		else registratorLID = usr.getLID();
		// No registrator is stored as a NULL column rather than 0.
		table.setValue(RegistersTable.ITEMS.REGISTRATOR, registratorLID == 0 ? null : registratorLID);
	}

	/**
	 * Writes the same attributes the static register-info handler reads, so another instance can
	 * rebuild the fields. The registrator is written as its universal ID, or "0" when there is
	 * none.
	 */
	@Override
	protected void addElements(Element node, boolean full) throws DoceException
	{
		super.addElements(node, full);
		Element elt = node.getOwnerDocument().createElement("register-info");
		node.appendChild(elt);
		elt.setAttribute("category", category);
		elt.setAttribute("format", format);
		elt.setAttribute("template", isTemplate ? "yes" : "no");
		elt.setAttribute("startFrom", Integer.toString(startFrom));
		elt.setAttribute("registrator", registratorLID == 0 ? "0" : getRegistrator().getUniversalID().toString());
	}

	@Override
	public Node replicate(Document dom) throws DoceException
	{
		Element ret = dom.createElement("DoceAttachment");
		addElements(ret, true);
		return ret;
	}

	/**
	 * Applies every known child element to this object, then looks for a local register with the
	 * same universal ID and class. A local copy that is not older than the incoming one is
	 * returned as it is. Otherwise the local copy is replaced, and this object is returned.
	 */
	@Override
	public DoceRegister replicate(Node node, Connection c) throws DoceException
	{
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			XmlEntryHandler h = xml_entries_handler.get(nl.item(i).getNodeName());
			if (h != null) h.handle(this, nl.item(i));
		}
		DoceRegister local = null;
		try
		{
			ContentTable content = new ContentTable();
			AbstractTable select = getTable(content, new SubjectsTable(), new ContentTable(), new SubjectsTable(), new ContentTable(), new SubjectsTable(), new ArchTable(), new RegistersTable(), true);
			select.setWhere(Condition.createAnd().add(select.getWhere()).addEqual(content, ContentTable.ITEMS.UID, getUniversalID().getBytes()).addEqual(content, ContentTable.ITEMS.CLASS_ID, getUniversalID().getClassID()));
			final PreparedStatement st = select.prepareSelect();
			try
			{
				ResultSet rs = st.executeQuery();
				if (rs.first())
					local = new DoceRegister(rs);
			}
			finally
			{
				st.close();
			}
		}
		catch (SQLException e)
		{
			throw new DoceException(e.getMessage(), e);
		}
		if (local != null) if (!local.getModified().before(getModified()))
			return local;
		else replace(local);
		return this;
	}

	/**
	 * The select must return the columns getTable produces, because each row goes through the
	 * ResultSet constructor. Any failure is wrapped in a DoceException.
	 */
	public static List<DoceRegister> load(AbstractTable select) throws DoceException
	{
		ArrayList<DoceRegister> ret = new ArrayList<>();
		try
		{
			PreparedStatement st = select.prepareSelect();
			try
			{
				ResultSet rs = st.executeQuery();
				while (rs.next())
					ret.add(new DoceRegister(rs));
				rs.close();
			}
			finally
			{
				st.close();
			}
		}
		catch (Exception e)
		{
			throw new DoceException("", e);
		}
		return ret;
	}

	/**
	 * index and date are copied from the inputs, number is the formatted result, int1 is the main
	 * counter, and int2 is the sub-counter for backdated entries (0 when unused).
	 */
	public class RegNum
	{
		public String index = null;
		public String number = null;
		public Date date = null;
		public int int1 = 0;
		public int int2 = 0;
	}

	/**
	 * Redeclares the protected prepare methods in this package, so DoceRegister can call them on
	 * its pending-column table and in removePendingFrom.
	 */
	private static class RTable extends RegistersTable
	{
		private static final long serialVersionUID = 1L;

		@Override
		protected PreparedStatement prepareUpdate() throws DoceException, SQLException
		{
			return super.prepareUpdate();
		}

		@Override
		protected PreparedStatement prepareInsert() throws DoceException, SQLException
		{
			return super.prepareInsert();
		}

		@Override
		protected PreparedStatement prepareDelete() throws SQLException, DoceException
		{
			return super.prepareDelete();
		}

	}

	/**
	 * Declares the three-argument prepareUpdate public and delegates to the parent;
	 * registrateDocument uses it to write the document's registration columns.
	 */
	private static class DTable extends DocumentsTable
	{
		private static final long serialVersionUID = 1L;

		@Override
		public PreparedStatement prepareUpdate(Connection c, int type, int concur) throws SQLException, DoceException
		{
			return super.prepareUpdate(c, type, concur);
		}

	}
}
