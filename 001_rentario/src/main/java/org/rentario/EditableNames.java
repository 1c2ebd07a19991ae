package org.rentario;

import java.sql.Connection;
import java.util.Vector;

import org.rentario.dir.DirName;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;

/**
 * A list of directory names that a form edits as a string of universal ids, separated by ';'
 * (',' and white space are read too).
 */
public class EditableNames extends Vector<DirName> {
	private static final long serialVersionUID = 1L;

	public EditableNames() {
		super();
	}

	public EditableNames(Vector<DirName> names) {
		super();
		if (names != null) addAll(names);
	}

	/** Replaces the list with the names of the given ids; ids the user may not open are skipped. */
	public void refreshFromIDs(String ids, Connection c, Employee me) throws DoceException {
		clear();
		if (ids == null) return;
		for (String id : ids.split("[;,\\s]+")) {
			if (id.isEmpty()) continue;
			DirName d = Directory.load(new DoceUID(id));
			if (d != null && !contains(d) && d.getCurrentAccess(me) >= 10) add(d);
		}
	}

	/** The ids of the list joined by the separator, ";" when it is null. */
	public String getStringFromIDs(String separator) {
		StringBuilder sb = new StringBuilder();
		for (DirName d : this) {
			if (sb.length() > 0) sb.append(separator == null ? ";" : separator);
			sb.append(d.getUniversalID().toString());
		}
		return sb.toString();
	}
}
