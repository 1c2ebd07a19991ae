/*
 * Keeps the named items of a DoceDataObject in a DOM tree and converts every typed value to and
 * from strings. All writes go through putValues, which rebuilds one item element and sets the
 * modified flag; all reads go through getStrings, then parse numbers or dates or resolve directory
 * ids. Content comes in from a stream, a reader or a ready document, and leaves as UTF-8 text via
 * serialize. Because the DOM is transient, Java serialization carries the document as its XML
 * text, and readObject parses it back.
 */
package org.rentario;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.rentario.dir.Contact;
import org.rentario.dir.DirName;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A DoceDataObject kept as an XML document. Each item is an element
 * &lt;item name="..."&gt; under the root, with one &lt;v&gt; child per value. Dates are stored
 * as milliseconds, directory names as their universal ids.
 */
public class DoceXMLdataObject implements DoceDataObject, Serializable {
	private static final long serialVersionUID = 1L;
	private static final String ITEM = "item";
	private static final String VALUE = "v";

	/**
	 * Transient because the DOM tree itself is not written by default serialization; writeObject
	 * adds it as text instead.
	 */
	private transient Document document;
	private boolean modified = false;

	public DoceXMLdataObject() {
		// A new object starts as an empty root named "root" and counts as unmodified.
		setBlankXmlContent("root");
	}

	private static DocumentBuilder builder() throws DoceException {
		try {
			DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
			df.setNamespaceAware(true);
			return df.newDocumentBuilder();
		} catch (Exception e) {
			throw new DoceException("XML parser", e);
		}
	}

	/** An empty document whose root element has the given name; it counts as unmodified. */
	public void setBlankXmlContent(String root) {
		try {
			document = builder().newDocument();
		} catch (DoceException e) {
			// Wrapped unchecked because this method declares no checked exception; a parser that
			// cannot be built leaves no usable document.
			throw new IllegalStateException(e);
		}
		// A null root name, or "*", falls back to "root".
		document.appendChild(document.createElement(root == null || "*".equals(root) ? "root" : root));
		modified = false;
	}

	/** Reads stored content, which counts as unmodified. The root name is not checked. */
	private void load(Document doc, String root) {
		// A null document, or one without a root element, is replaced by a blank one; otherwise
		// the given document is used as it is, and the modified flag is left as it was.
		if (doc == null || doc.getDocumentElement() == null) setBlankXmlContent(root);
		else document = doc;
	}

	/** Reads the document; an empty or absent stream gives a blank one with the given root. */
	public void setXMLContent(InputStream in, String root) throws DoceException {
		if (in == null) {
			setBlankXmlContent(root);
			return;
		}
		try {
			// The whole stream is read first so that zero bytes can give a blank document rather
			// than a parse error.
			byte[] b = in.readAllBytes();
			if (b.length == 0) setBlankXmlContent(root);
			else load(builder().parse(new ByteArrayInputStream(b)), root);
		} catch (DoceException e) {
			// Rethrown unchanged so a parser-setup failure is not reported as invalid XML data.
			throw e;
		} catch (Exception e) {
			throw new DoceException("Неверные XML данные", e);
		}
	}

	public void setXmlContent(Reader in, String root) throws DoceException {
		if (in == null) {
			setBlankXmlContent(root);
			return;
		}
		try {
			// Unlike the stream form, an empty reader is not treated as blank, so it fails to
			// parse and raises DoceException.
			load(builder().parse(new InputSource(in)), root);
		} catch (DoceException e) {
			throw e;
		} catch (Exception e) {
			throw new DoceException("Неверные XML данные", e);
		}
	}

	/** Replaces the content with the given document, which counts as a change. */
	public void setXmlContent(Document doc, String root) throws DoceException {
		load(doc, root);
		setModified(true);
	}

	public Document getDocument() {
		return document;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(serialize().getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	public Reader getReader() {
		return new StringReader(serialize());
	}

	private String serialize() {
		try {
			// A new Transformer for each call; its text output is what getInputStream, getReader
			// and writeObject hand out.
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter sw = new StringWriter();
			t.transform(new DOMSource(document), new StreamResult(sw));
			return sw.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean isModified() {
		return modified;
	}

	protected void setModified(boolean modified) {
		this.modified = modified;
	}

	private Element findItem(String fld) {
		// Looks only at direct children of the root; when two items share a name, the first one
		// wins and later ones are never read or written.
		for (Node n = document.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ITEM.equals(n.getNodeName())
					&& fld.equals(((Element) n).getAttribute("name")))
				return (Element) n;
		return null;
	}

	private void putValues(String fld, Vector<String> values) {
		Element item = findItem(fld);
		// A null list removes the item, while an empty list keeps the item with no values;
		// getString returns null in both cases.
		if (values == null) {
			if (item != null) document.getDocumentElement().removeChild(item);
		} else {
			if (item == null) {
				item = document.createElement(ITEM);
				item.setAttribute("name", fld);
				document.getDocumentElement().appendChild(item);
			}
			while (item.getFirstChild() != null) item.removeChild(item.getFirstChild());
			for (String s : values) {
				Element v = document.createElement(VALUE);
				// A null entry becomes an empty v element, which reads back as "" rather than
				// null.
				if (s != null) v.setTextContent(s);
				item.appendChild(v);
			}
		}
		// Set even when a removal finds no item, so a cleared absent item still counts as a
		// change.
		setModified(true);
	}

	@Override
	public Vector<String> getItems() {
		Vector<String> ret = new Vector<String>();
		// Item names come in document order, and a duplicate name is listed once for each element.
		for (Node n = document.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ITEM.equals(n.getNodeName()))
				ret.add(((Element) n).getAttribute("name"));
		return ret;
	}

	@Override
	public Vector<String> getStrings(String fld) throws DoceException {
		Vector<String> ret = new Vector<String>();
		Element item = findItem(fld);
		if (item != null)
			for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling())
				if (VALUE.equals(n.getNodeName())) ret.add(n.getTextContent());
		return ret;
	}

	@Override
	public String getString(String fld) throws DoceException {
		Vector<String> v = getStrings(fld);
		return v.isEmpty() ? null : v.get(0);
	}

	@Override
	public int getInteger(String fld) throws DoceException {
		String s = getString(fld);
		// A missing or blank value gives 0; surrounding spaces are trimmed, so " 42 " gives 42,
		// while "4.2" raises DoceException.
		if (s == null || s.trim().isEmpty()) return 0;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			throw new DoceException("Значение " + fld + " не число", e);
		}
	}

	@Override
	public double getDouble(String fld) throws DoceException {
		String s = getString(fld);
		if (s == null || s.trim().isEmpty()) return 0;
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			throw new DoceException("Значение " + fld + " не число", e);
		}
	}

	/**
	 * First tries milliseconds, so "0" gives the Date at zero milliseconds; anything else must
	 * match yyyy-MM-dd in the default time zone, or DoceException is raised.
	 */
	private static Date toDate(String s) throws DoceException {
		if (s == null || s.trim().isEmpty()) return null;
		try {
			return new Date(Long.parseLong(s.trim()));
		} catch (NumberFormatException e) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd").parse(s.trim());
			} catch (ParseException pe) {
				throw new DoceException("Значение " + s + " не дата", pe);
			}
		}
	}

	@Override
	public Date getDate(String fld) throws DoceException {
		return toDate(getString(fld));
	}

	@Override
	public Vector<Date> getDates(String fld) throws DoceException {
		Vector<Date> ret = new Vector<Date>();
		for (String s : getStrings(fld)) {
			Date d = toDate(s);
			// Blank values are dropped, so the result can be shorter than the item's value list.
			if (d != null) ret.add(d);
		}
		return ret;
	}

	@Override
	public void setString(String fld, String value) throws DoceException {
		Vector<String> v = null;
		if (value != null) {
			v = new Vector<String>();
			v.add(value);
		}
		putValues(fld, v);
	}

	@Override
	public void setInteger(String fld, int value) throws DoceException {
		setString(fld, Integer.toString(value));
	}

	@Override
	public void setDouble(String fld, double value) throws DoceException {
		setString(fld, Double.toString(value));
	}

	@Override
	public void setDate(String fld, Date value) throws DoceException {
		// Stored as milliseconds; a null date removes the item.
		setString(fld, value == null ? null : Long.toString(value.getTime()));
	}

	@Override
	public void setStringArray(String fld, String[] value) throws DoceException {
		Vector<String> v = null;
		if (value != null) {
			v = new Vector<String>();
			for (String s : value) v.add(s);
		}
		putValues(fld, v);
	}

	@Override
	public void setStrings(String fld, Vector<String> value) throws DoceException {
		putValues(fld, value == null ? null : new Vector<String>(value));
	}

	@Override
	public void setDateArray(String fld, Date[] value) throws DoceException {
		Vector<Date> v = null;
		if (value != null) {
			v = new Vector<Date>();
			for (Date d : value) v.add(d);
		}
		setDates(fld, v);
	}

	@Override
	public void setDates(String fld, Vector<Date> value) throws DoceException {
		Vector<String> v = null;
		if (value != null) {
			v = new Vector<String>();
			// Null dates are skipped rather than stored as empty values.
			for (Date d : value) if (d != null) v.add(Long.toString(d.getTime()));
		}
		putValues(fld, v);
	}

	/**
	 * A DirName is stored as its universal id; any other object as its toString, so id strings
	 * pass through unchanged.
	 */
	private static String idOf(Object o) {
		if (o instanceof DirName) return ((DirName) o).getUniversalID().toString();
		return o == null ? null : o.toString();
	}

	private <E> Vector<String> ids(Vector<E> value) {
		if (value == null) return null;
		Vector<String> v = new Vector<String>();
		for (E e : value) {
			String id = idOf(e);
			// Null and repeated ids are dropped and first-seen order is kept: names with ids A, B,
			// A store A and B.
			if (id != null && !v.contains(id)) v.add(id);
		}
		return v;
	}

	@Override
	public <E> void setContacts(String fld, Vector<E> value) throws DoceException {
		putValues(fld, ids(value));
	}

	@Override
	public void setContact(String fld, Contact value) throws DoceException {
		setString(fld, idOf(value));
	}

	@Override
	public <E> void setNames(String fld, Vector<E> value) throws DoceException {
		putValues(fld, ids(value));
	}

	@Override
	public void setName(String fld, DirName value) throws DoceException {
		setString(fld, idOf(value));
	}

	@Override
	public void addToContacts(String fld, Contact value) throws DoceException {
		// Compiles only because Contact is a kind of DirName, so contacts share the id handling of
		// names.
		addToNames(fld, value);
	}

	@Override
	public void addToNames(String fld, DirName value) throws DoceException {
		if (value == null) return;
		Vector<String> v = getStrings(fld);
		String id = idOf(value);
		// When the id is already present, nothing is written and the modified flag stays as it
		// was.
		if (!v.contains(id)) {
			v.add(id);
			putValues(fld, v);
		}
	}

	/** Names the current user may open; those without access are left out. */
	@Override
	public Vector<DirName> getNames(String fld, Connection c, Employee me) throws DoceException {
		Vector<DirName> ret = new Vector<DirName>();
		for (String s : getStrings(fld)) {
			// A stored value that is not a valid id string makes the DoceUID constructor throw,
			// failing the whole call; ids that Directory.load returns null for are skipped. The
			// connection and employee are not used here.
			DirName d = Directory.load(new DoceUID(s));
			if (d != null) ret.add(d);
		}
		return ret;
	}

	@Override
	public DirName getName(String fld, Connection c, Employee me) throws DoceException {
		Vector<DirName> v = getNames(fld, c, me);
		// The first name that resolves, which need not be the first stored id.
		return v.isEmpty() ? null : v.get(0);
	}

	@Override
	public Vector<Contact> getContacts(String fld, Connection c, Employee me) throws DoceException {
		Vector<Contact> ret = new Vector<Contact>();
		for (DirName d : getNames(fld, c, me))
			if (d instanceof Contact) ret.add((Contact) d);
		return ret;
	}

	@Override
	public Contact getContact(String fld, Connection c, Employee me) throws DoceException {
		Vector<Contact> v = getContacts(fld, c, me);
		return v.isEmpty() ? null : v.get(0);
	}

	/** The plain names of every stored id, without an access check. */
	@Override
	public Vector<DirName> getAccessNames(String fld, Connection c, Employee me) throws DoceException {
		Vector<DirName> ret = new Vector<DirName>();
		for (String s : getStrings(fld)) {
			// Resolves each id through Directory.getDirName with the given connection; the
			// employee argument is not used.
			DirName d = Directory.getDirName(new DoceUID(s), c);
			if (d != null) ret.add(d);
		}
		return ret;
	}

	@Override
	public DirName getAccessName(String fld, Connection c, Employee me) throws DoceException {
		Vector<DirName> v = getAccessNames(fld, c, me);
		return v.isEmpty() ? null : v.get(0);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// The default fields, including the modified flag, go first, then the document as XML
		// text.
		out.writeObject(serialize());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		try {
			// The flag restored by defaultReadObject survives, since loading from a reader leaves
			// it unchanged unless the text has no root element.
			setXmlContent(new StringReader((String) in.readObject()), "root");
		} catch (DoceException e) {
			throw new IOException(e);
		}
	}
}
