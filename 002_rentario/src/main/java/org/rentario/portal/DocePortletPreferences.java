/*
 * Keeps one portlet's preferences, backed by a database record through AbstractPortletPreferences
 * and checked against a VivPortletDescriptor. The first constructor loads a stored record and then
 * copies the descriptor's read-only values over it, so those always match the descriptor. The
 * second starts a new set from a descriptor and page, copying the title and every descriptor
 * default. Reads return the caller's default when a value is missing or cannot be read. Writes to
 * read-only keys are ignored, and store saves the record unless setTemporary was called.
 */
package org.rentario.portal;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.portlet.PortletPreferences;
import javax.portlet.ReadOnlyException;
import javax.servlet.ServletContext;

import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.tables.PortletPrefTable;
import org.rentario.jdbc.tables.PortletTable;

/**
 * Класс хранения переменных конфигурации portlet, с корневым документом в
 * базе данных
 */
public class DocePortletPreferences extends AbstractPortletPreferences
		implements PortletPreferences, Serializable {
	private static final long serialVersionUID = 2782101754844612758L;

	/**
	 * super(rs) loads the stored values first, so the read-only copy below replaces whatever the
	 * record held for those keys.
	 */
	protected DocePortletPreferences(ResultSet rs, ServletContext context)
			throws SQLException, DoceException {
		super(rs);
		descr = new VivPortletDescriptor(rs, context);
		// The window id is the DoceUID text of the record id.
		windowId = new DoceUID(super.getID()).toString();

		for (String prefName : descr.getData().getItems())
			if (descr.isReadOnlyValue(prefName))
				data.setStrings(prefName, descr.getData().getStrings(prefName));
	}

	protected DocePortletPreferences(VivPortletDescriptor descr,
			AbstractPage page, String portletId) throws DoceException {
		super(descr, page);
		// With no portletId given, the window id is derived from the record id, as in the other
		// constructor.
		if (portletId == null)
			windowId = new DoceUID(super.getID()).toString();
		else
			windowId = portletId;
		this.descr = descr;
		// The title is set before the defaults, so a javax.portlet.title entry in the descriptor
		// data replaces it in the loop.
		data.setString("javax.portlet.title", descr.getTitle());
		for (String prefName : descr.getData().getItems())
			data.setStrings(prefName, descr.getData().getStrings(prefName));
	}

	private VivPortletDescriptor descr = null;
	private String windowId = null;
	protected String appReferenceUNID = null;
	/**
	 * Set once by setTemporary; from then on store saves nothing.
	 */
	private boolean isTemporary = false;

	String getWindowID() {
		return windowId;
	}

	VivPortletDescriptor getDescriptor() {
		return descr;
	}

	public static AbstractTable getTable(PortletPrefTable ppt, PortletTable pt) {
		return AbstractPortletPreferences.getTable(ppt, pt);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	/**
	 * Returns a new map on each call; an item whose read fails is printed and left out.
	 */
	public Map<String, String[]> getMap() {
		Hashtable<String, String[]> map = new Hashtable<String, String[]>();
		for (String itemName : data.getItems()) {
			try {
				Vector<String> v = data.getStrings(itemName);
				map.put(itemName, v.toArray(new String[v.size()]));
			} catch (DoceException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	public Enumeration<String> getNames() {
		return Collections.enumeration(data.getItems());
	}

	/**
	 * Returns def when the value is null or reading it fails.
	 */
	@Override
	public String getValue(String key, String def) {
		String val = null;
		try {
			val = data.getString(key);
		} catch (DoceException e) {
			e.printStackTrace();
		}
		if (val != null)
			return val;
		return def;
	}

	public String[] getValues(String key, String[] def) {
		Vector<String> val = null;
		try {
			val = data.getStrings(key);
		} catch (DoceException e) {
			e.printStackTrace();
		}
		if (val != null)
			return val.toArray(new String[val.size()]);
		return def;
	}

	/**
	 * Read-only status comes only from the descriptor, not from the stored record.
	 */
	public boolean isReadOnly(String key) {
		return descr.isReadOnlyValue(key);
	}

	/**
	 * A read-only key is left as it is and no exception is thrown; only a failing write raises
	 * ReadOnlyException.
	 */
	public void reset(String key) throws ReadOnlyException {
		if (!isReadOnly(key))
			try {
				data.setStrings(key, null);
			} catch (DoceException e) {
				throw new ReadOnlyException(e);
			}
	}

	@Override
	public void setValue(String key, String value) throws ReadOnlyException {
		if (!isReadOnly(key))
			try {
				data.setString(key, value);
			} catch (DoceException e) {
				throw new ReadOnlyException(e);
			}
	}

	public void setValues(String key, String[] values)
			throws ReadOnlyException {
		if (!isReadOnly(key))
			try {
				data.setStringArray(key, values);
			} catch (DoceException e) {
				throw new ReadOnlyException(e);
			}
	}

	protected void setTemporary() {
		isTemporary = true;
	}

	@Override
	public void store() throws IOException {
		if (isTemporary)
			return;
		try {
			super.save();
		} catch (DoceException e) {
			throw new IOException("can't store portlet preferences", e);
		}
	}

}
