/*
 * Declares a record of named items, each holding an ordered list of values that callers read and
 * write as strings, numbers, dates or directory names. Every getter and setter works on one item
 * name (fld); the single-value forms sit beside list forms of the same item. The directory getters
 * also take a database connection and the current employee, which an implementation may use to
 * resolve stored ids into names. isModified reports whether content was changed through the
 * setters.
 */
package org.rentario;

import java.sql.Connection;
import java.util.Date;
import java.util.Vector;

import org.rentario.dir.Contact;
import org.rentario.dir.DirName;
import org.rentario.dir.Employee;

/**
 * Named items of values: strings, numbers, dates and directory names.
 */
public interface DoceDataObject {
	/**
	 * Returns the names of all items present, in the order the implementation keeps them.
	 */
	public Vector<String> getItems() throws DoceException;

	public Vector<String> getStrings(String fld) throws DoceException;

	public Vector<Date> getDates(String fld) throws DoceException;

	public int getInteger(String fld) throws DoceException;

	public double getDouble(String fld) throws DoceException;

	public String getString(String fld) throws DoceException;

	public Date getDate(String fld) throws DoceException;

	public Contact getContact(String fld, Connection c, Employee me) throws DoceException;

	public Vector<Contact> getContacts(String fld, Connection c, Employee me) throws DoceException;

	public DirName getName(String fld, Connection c, Employee me) throws DoceException;

	public Vector<DirName> getNames(String fld, Connection c, Employee me) throws DoceException;

	public DirName getAccessName(String fld, Connection c, Employee me) throws DoceException;

	public Vector<DirName> getAccessNames(String fld, Connection c, Employee me) throws DoceException;

	public void setString(String fld, String value) throws DoceException;

	public void setInteger(String fld, int value) throws DoceException;

	public void setDouble(String fld, double value) throws DoceException;

	public void setDate(String fld, Date value) throws DoceException;

	public void setStringArray(String fld, String[] value) throws DoceException;

	public void setStrings(String fld, Vector<String> value) throws DoceException;

	public void setDateArray(String fld, Date[] value) throws DoceException;

	public void setDates(String fld, Vector<Date> value) throws DoceException;

	/**
	 * Generic so callers can pass vectors of directory names or of plain id values; the element
	 * type is left to the implementation to convert.
	 */
	public <E> void setContacts(String fld, Vector<E> value) throws DoceException;

	public void setContact(String fld, Contact value) throws DoceException;

	public <E> void setNames(String fld, Vector<E> value) throws DoceException;

	public void setName(String fld, DirName value) throws DoceException;

	public void addToContacts(String fld, Contact value) throws DoceException;

	public void addToNames(String fld, DirName value) throws DoceException;

	/**
	 * Lets the caller decide whether the content must be written back after edits.
	 */
	public boolean isModified();
}
