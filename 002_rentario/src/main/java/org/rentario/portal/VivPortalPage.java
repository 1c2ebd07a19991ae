/*
 * Builds and manages a portal page whose portlet windows sit in an upper row, a list of columns
 * and a bottom row, each stored in the page record as a semicolon-separated string of window IDs.
 * The template constructor copies each referenced template portlet into a new window owned by this
 * page, rewrites the layout strings with the new IDs and stores the page. updateFromReferense then
 * resolves IDs into the inherited applications map and picks a default portlet for the expanded
 * slot kept in extended. saveAsTemplate reverses this, cloning the windows into a user-less page
 * that replaces any template at the same index in one transaction. expandPortlet, reInitApp and
 * destroy change applications and extended afterwards.
 */
package org.rentario.portal;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.WindowState;
import javax.servlet.http.HttpSession;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.PortalPageTable;
import org.rentario.jdbc.tables.PortletPrefTable;
import org.rentario.jdbc.tables.PortletTable;
import org.rentario.portlet.container.VivContainerSession;
import org.rentario.portlet.container.VivJspPortlet;
import org.w3c.dom.Document;

public class VivPortalPage extends VivEditablePage implements VivPage, Serializable {
	private static final long serialVersionUID = -5990023838894247097L;
	private static Logger LOGGER = Logger.getLogger(VivPortalPage.class);

	public String processingPart = null;
	public String processingPartType = null;
	/**
	 * Window ID of the single portlet currently in double-window or maximized state, or null when
	 * none is expanded.
	 */
	private String extended = null;
	/**
	 * First usable window ID found by updateFromReferense; used for extended when no expanded
	 * portlet is on the page.
	 */
	private String defaultAppId = null;

	/**
	 * With createFromTemplate false the row is used as is; either way updateFromReferense runs
	 * last, so the applications map and default portlet come from the final layout strings.
	 */
	public VivPortalPage(DocePortalContext portal, ResultSet rs, boolean createFromTemplate) throws PortletException, SQLException, DoceException {
		super(portal, rs);
		super.setUserLid(Rentario.getCurrentUser().getLID());
		if (createFromTemplate) {
			try {
				if (hasUpperRow()) {
					String upperRow = super.getString("UpperLineApps");
					super.setString("UpperLineApps", createUserPortlets(upperRow));
				}
				// The bottom row is copied only when BottomLine is exactly "1"; other values leave
				// BottomLineApps untouched.
				if ("1".equals(super.getString("BottomLine"))) {
					String bottomRow = super.getString("BottomLineApps");
					super.setString("BottomLineApps", createUserPortlets(bottomRow));
				}
				// Columns are copied into an array before cv is cleared and refilled in the same
				// order, so column i keeps its position, e.g. ["a;b","c"] becomes ["x;y","z"].
				Vector<String> cv = super.getStrings("ColumnsApps");
				String[] cols = new String[cv.size()];
				Iterator<String> cvi = cv.iterator();
				int i = 0;
				while (cvi.hasNext()) {
					cols[i] = cvi.next();
					i++;
				}
				cv.clear();
				for (int i2 = 0; i2 < cols.length; i2++) {
					cols[i2] = createUserPortlets(cols[i2]);
					cv.add(cols[i2]);
				}
				super.setStrings("ColumnsApps", cv);
			} catch (DoceException e) {
				throw new PortletException(e);
			}
			// Stored only after every layout string holds the new window IDs.
			store();
		}
		updateFromReferense();
	}

	/**
	 * Creates an empty page: blank XML with a root element, no rows, no columns, and Maximized 1,
	 * which updateFromReferense reads as the first column.
	 */
	public VivPortalPage(DocePortalContext portal, String title) throws PortletException, DoceException {
		super(portal);
		super.setBlankXmlContent("root");
		super.setUserLid(Rentario.getCurrentUser().getLID());
		this._portal = portal;
		setTitle(title);
		setUpperRow(false);
		setBottomRow(false);
		setString("UpperLineApps", "");
		setString("BottomLineApps", "");
		setString("ColumnsApps", "");
		setInteger("Maximized", 1);
		reloadPrivate();
	}

	public void saveAsTemplate(int index) throws SQLException, PortletException, DoceException, IOException {
		PortalPageTable ppt = new PortalPageTable();
		// Selects the existing template for this index, meaning rows with no user LID and the
		// given INDEX.
		AbstractTable table = ppt.addToResult(PortalPageTable.ITEMS.ANY, ppt)
		.setWhere(Condition.createAnd()
			.addIsNull(ppt, PortalPageTable.ITEMS.USER_LID)
			.addEqual(ppt, PortalPageTable.ITEMS.INDEX, Integer.valueOf(index)));
		VivPortalPage pageTemplate = new VivPortalPage(_portal, getTitle());
		// User LID 0 is what updateFromReferense treats as a public page.
		pageTemplate.setUserLid(0);
		Hashtable<String, VivContainerSession> newApps = new Hashtable<String, VivContainerSession>();
		Hashtable<String, String> map = new Hashtable<String, String>();
		// Each portlet gets a new preferences object with the same descriptor tied to the template
		// page; map records old window ID to new one for the XML rewrite below.
		for (VivContainerSession c : applications.values()) {
			DocePortletPreferences prefs = (DocePortletPreferences) c.getPreferences();
			DocePortletPreferences tprefs = new DocePortletPreferences(prefs.getDescriptor(), pageTemplate, null);
			map.put(c.getPortletID(), tprefs.getWindowID());
			newApps.put(tprefs.getWindowID(), new VivContainerSession(tprefs.getWindowID(), _portal, tprefs, tprefs.getDescriptor()));
		}
		// save page as string
		StringWriter sw = new StringWriter();
		TransformerFactory tf = TransformerFactory.newInstance();
		Document pageDom = getDocument();
		try {
			tf.newTransformer().transform(new DOMSource(pageDom), new StreamResult(sw));
		} catch (Exception e) {
			// A transform failure is only logged, and the method carries on with whatever text was
			// written.
			LOGGER.error("can't transform page template", e);
		}
		String pageXML = sw.toString();

		// swap map ids
		for (String oldid : map.keySet()) {
			// replaceAll swaps each occurrence of an old window ID in the page XML text for its
			// new ID, so the template's layout points at the cloned windows.
			pageXML = pageXML.replaceAll(oldid, map.get(oldid));
		}

		// write result to new template object
		pageTemplate.setXmlContent(new StringReader(pageXML), "root");

		// With auto-commit on, it is switched off and a failure rolls back everything; with it
		// already off, a savepoint limits the rollback to this method's work inside the caller's
		// transaction.
		Savepoint savePoint = null;
		Connection conn = Rentario.getConnection();
		boolean autoCommit = conn.getAutoCommit();
		try {
			if (autoCommit)
				conn.setAutoCommit(false);
			else
				savePoint = conn.setSavepoint();

			PreparedStatement st = table.prepareSelect();
			try {
				ResultSet rs = st.executeQuery();
				// Only the first matching template row is deleted, through a page built from that
				// row without copying portlets.
				if (rs.first())
					(new VivPortalPage(_portal, rs, false)).delete();
				rs.close();
			} finally {
				st.close();
			}

			// The new page and then each cloned window's preferences are written before the single
			// commit.
			pageTemplate.save();

			for (VivContainerSession c : newApps.values())
				c.getPreferences().store();

			conn.commit();
		} catch (Exception e) {
			if (savePoint == null)
				conn.rollback();
			else
				conn.rollback(savePoint);
			LOGGER.error("can't save page template", e);
			// The original exception is rethrown after rollback and logging.
			throw e;
		} finally {
			// Auto-commit is restored only if this method turned it off.
			if (autoCommit)
				conn.setAutoCommit(autoCommit);
		}
	}

	/**
	 * Splits on ";" only when a separator appears after the first character, so "a;b" yields two
	 * copies and returns "x;y". An ID whose copy fails is logged and left out, and an all-failed
	 * input returns "".
	 */
	private String createUserPortlets(String t) {
		String ret = null;
		String[] templates;
		if (t.indexOf(";") > 0) {
			templates = t.split(";");
		} else {
			templates = new String[] { t };
		}
		for (int i = 0; i < templates.length; i++)
			try {
				VivContainerSession template = getAppReference(templates[i], _portal);
				DocePortletPreferences tprefs = (DocePortletPreferences) template.getPreferences();
				DocePortletPreferences prefs = new DocePortletPreferences(tprefs.getDescriptor(), this, null);
				prefs.store();
				applications.put(prefs.getWindowID(), new VivContainerSession(prefs.getWindowID(), _portal, prefs, prefs.getDescriptor()));
				if (ret == null)
					ret = prefs.getWindowID();
				else
					ret += ";" + prefs.getWindowID();
			} catch (Exception e) {
				LOGGER.error("Ошибка при инициализации пользовательских портлетов", e);
			}
		if (ret == null)
			ret = "";
		return ret;
	}

	protected void updateFromReferense() throws PortletException {
		// User LID 0 marks the page public; this method never sets it back to false.
		if (super.getUserLid() == 0)
			isPublic = true;
		try {
			// Maximized is a 1-based column number; it is turned into an index and clamped below.
			int previewCol = super.getInteger("Maximized") - 1;
			Vector<String> cols = super.getStrings("ColumnsApps");
			if (cols == null)
				cols = new Vector<String>();
			// An empty sentinel column ensures cols is never empty; an out-of-range index falls on
			// it, e.g. Maximized 5 with two columns clamps to index 2, finding no default there.
			cols.add("");
			if (previewCol >= cols.size() - 1)
				previewCol = cols.size() - 1;
			if (previewCol < 0)
				previewCol = 0;
			defaultAppId = null;
			// Takes the first ID of the chosen column that is neither empty nor ".", without
			// loading it into applications.
			for (String app : cols.get(previewCol).split(";"))
				if ((defaultAppId == null) && !"".equals(app) && !".".equals(app))
					defaultAppId = app;

			if ("".equals(defaultAppId))
				defaultAppId = null;
			if (".".equals(defaultAppId))
				defaultAppId = null;
			// Each fallback stage runs only while no default exists; it loads every ID of its row
			// that is not yet in applications, and the first usable ID becomes the default.
			if ((defaultAppId == null) & hasUpperRow()) {
				String[] apps = super.getString("UpperLineApps").split(";");
				for (String app : apps)
					if (("".equals(app) ? false : true) & (".".equals(app) ? false : true)) {
						if (!applications.containsKey(app))
							try {
								applications.put(app, getAppReference(app, _portal));
							} catch (Exception e) {
								// A failed lookup is only logged; the ID can still become the
								// default although it is not in applications.
								LOGGER.error(e.getMessage());
							}
						if (defaultAppId == null)
							defaultAppId = app;
					}
			}
			// The column fallback is skipped when only the sentinel column exists.
			if (((defaultAppId == null) ? true : false) & ((cols.size() > 1) ? true : false))
				for (String col : cols) {
					String[] apps = col.split(";");
					for (String app : apps)
						if (("".equals(app) ? false : true) & (".".equals(app) ? false : true)) {
							if (!applications.containsKey(app))
								try {
									applications.put(app, getAppReference(app, _portal));
								} catch (Exception e) {
									LOGGER.error(e.getMessage());
								}
							if (defaultAppId == null)
								defaultAppId = app;
						}
				}
			if ((defaultAppId == null) & hasBottomRow()) {
				String[] apps = super.getString("BottomLineApps").split(";");
				for (String app : apps)
					if (("".equals(app) ? false : true) & (".".equals(app) ? false : true)) {
						if (!applications.containsKey(app))
							try {
								applications.put(app, getAppReference(app, _portal));
							} catch (Exception e) {
								LOGGER.error(e.getMessage());
							}
						if (defaultAppId == null)
							defaultAppId = app;
					}
			}
			// An already extended portlet of the page keeps that role; the default is used only
			// when none is set or it has left the page.
			if (getApplication(extended) == null)
				if (defaultAppId != null)
					extended = defaultAppId;
		} catch (DoceException e) {
			throw new PortletException(e);
		}
	}

	@SuppressWarnings("resource")
	static VivContainerSession getAppReference(String app, DocePortalContext portal) throws PortletException {
		try {
			PortletPrefTable ppt = new PortletPrefTable();
			PortletTable pt = new PortletTable();
			AbstractTable table = DocePortletPreferences.getTable(ppt, pt);
			table.getWhere().addEqual(ppt, PortletPrefTable.ITEMS.UID, (new DoceUID(app)).getBytes());
			PreparedStatement st = table.prepareSelect();
			DocePortletPreferences prefs = null;
			try {
				ResultSet rs = st.executeQuery();
				try {
					if (rs.next()) {
						prefs = new DocePortletPreferences(rs, DocePortalFilter.getHttpServletRequest().getServletContext());
					}
				} finally {
					rs.close();
				}
			} finally {
				st.close();
			}

			if (prefs == null) {
				throw new PortletException("No user application founded by id " + app);
			} else
				return new VivContainerSession(app, portal, prefs, prefs.getDescriptor());
		} catch (Exception e) {
			throw new PortletException(e);
		}
	}

	@Override
	public String getMaximizedID() {
		if (extended == null)
			return null;
		return extended;
	}

	/**
	 * Unlike getMaximizedID, returns the literal string "null" when nothing is expanded.
	 */
	public String getPreviewed() {
		if (extended == null)
			return "null";
		return extended;
	}

	@Override
	public String expandPortlet(String appId) {
		VivContainerSession c = getApplication(appId);
		if (c != null) {
			if (c.supportState(VivJspPortlet.WS_DOUBLEWIN)) {
				c.setState(VivJspPortlet.WS_DOUBLEWIN);
				if ((getApplication(extended) != null) & (!c.getPortletID().equals(extended))) {
					applications.get(extended).setMode(PortletMode.VIEW);
					applications.get(extended).setState(WindowState.NORMAL);
				}
				extended = c.getPortletID();
			} else if (c.supportState(WindowState.MAXIMIZED)) {
				c.setState(WindowState.MAXIMIZED);
				if ((getApplication(extended) != null) & (!c.getPortletID().equals(extended))) {
					applications.get(extended).setMode(PortletMode.VIEW);
					applications.get(extended).setState(WindowState.NORMAL);
				}
				extended = c.getPortletID();
			} else
				return "приложение не поддерживает развёрнутый режим";
		} else
			return "приложение не найдено";
		return null;
	}

	@Override
	public void destroy(HttpSession session) {
		// Every container is destroyed with the session before the map is emptied, and extended is
		// cleared so getMaximizedID returns null afterwards.
		Enumeration<VivContainerSession> containers = applications.elements();
		while (containers.hasMoreElements())
			containers.nextElement().destroy(session);
		extended = null;
		applications.clear();
	}

	@Override
	public boolean isBookmark() {
		return false;
	}

	@Override
	public VivContainerSession getApplication(String appId) {
		if ((appId == null) || (appId.length() == 0))
			return null;
		if (applications.containsKey(appId))
			return applications.get(appId);
		else
			return null;
	}

	@Override
	public VivContainerSession getAppForClass(String className) {
		Iterator<VivContainerSession> i = applications.values().iterator();
		while (i.hasNext()) {
			VivContainerSession c = i.next();
			try {
				if (!c.getPortletClass().equals(className))
					continue;
				return c;
			} catch (PortletException e) {
				LOGGER.error(e.getMessage());
			}
		}
		return null;
	}

	private boolean isPublic = false;

	@Override
	public boolean isPublic() {
		return isPublic;
	}

	/**
	 * Synchronized map whose entries build up across calls; a repeated key overwrites its earlier
	 * values.
	 */
	private Map<String, String[]> storedParameters = Collections.synchronizedMap(new HashMap<String, String[]>());

	@Override
	public Map<String, String[]> getStored() {
		return storedParameters;
	}

	@Override
	public void storeParameters(Map<String, String[]> map) {
		for (String key : map.keySet()) {
			// The portal.action parameter is never stored.
			if (!key.equals("portal.action"))
				storedParameters.put(key, map.get(key));
		}
	}

	@Override
	public void reInitApp(String appId, HttpSession session) throws PortletException {
		VivContainerSession app = getApplication(appId);
		if (app != null) {
			applications.remove(appId);
			app.destroy(session);
			applications.put(appId, getAppReference(appId, _portal));
		}
	}

	/**
	 * Both hooks use default serialization only.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}
}
