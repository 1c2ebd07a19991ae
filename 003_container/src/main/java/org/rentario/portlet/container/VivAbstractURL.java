/*
 * Base state for portlet URLs: multi-valued parameters and properties plus a secure flag, and a
 * codec that packs both maps into one URL-safe token and unpacks it back. getSingleParameter
 * serialises the maps as small XML elements and Base64-encodes the UTF-8 bytes.
 * parseSingleParameter reverses that, using a SAX handler that fills caller-supplied maps. The two
 * methods must agree on the element names k, p, v and the n attribute.
 */
package org.rentario.portlet.container;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.portlet.PortletSecurityException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.codec.binary.Base64;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class VivAbstractURL {
	/**
	 * Each parameter name maps to all its values; a name is encoded as a p element.
	 */
	protected Map<String, String[]> parameters;
	/**
	 * Properties travel alongside parameters but are encoded as k elements, so the decoder can
	 * keep the two apart.
	 */
	protected Map<String, String[]> properties;
	protected boolean isSecure;

	public VivAbstractURL() {
		this.parameters = new HashMap<String, String[]>();
		this.properties = new HashMap<String, String[]>();
		this.isSecure = false;
	}

	/**
	 * Appends rather than replaces: the existing array is copied into a list and a new, longer
	 * array is stored, so {"x"} plus "y" becomes {"x","y"}.
	 */
	public void addProperty(final String name, final String value) {
		String[] p = this.properties.get(name);
		if (p == null)
			this.properties.put(name, new String[] { value });
		else {
			final List<String> l = new ArrayList<String>(Arrays.asList(p));
			l.add(value);
			this.properties.put(name, l.toArray(new String[l.size()]));
		}
	}

	public Map<String, String[]> getParameterMap() {
		return this.parameters;
	}

	public void setParameter(final String name, final String value) {
		this.parameters.put(name, new String[] { value });
	}

	public void setParameter(final String name, final String[] values) {
		this.parameters.put(name, values);
	}

	/**
	 * Keys already present are overwritten, not merged, and the caller's arrays are stored as
	 * given.
	 */
	public void setParameters(final Map<String, String[]> map) {
		this.parameters.putAll(map);
	}

	public void setProperty(final String name, final String value) {
		this.properties.put(name, new String[] { value });
	}

	public void setSecure(final boolean secure) throws PortletSecurityException {
		this.isSecure = secure;
	}

	public void write(Writer writer) throws IOException {
	}

	public void write(Writer writer, boolean escapeXML) throws IOException {
	}

	/** Escapes XML markup characters so names and values cannot alter the encoded structure. */
	private static String escapeXml(String s) {
		if (s == null)
			return null;
		// The ampersand is replaced first so later replacements are not escaped twice: "a<b"
		// becomes "a&lt;b", whereas replacing & last would turn it into "a&amp;lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Packs properties and parameters into an XML fragment and encodes it as URL-safe Base64. */
	protected String getSingleParameter() {
		final StringBuffer params = new StringBuffer();
		// Map iteration order is not fixed, so the element order in the token can differ between
		// runs for the same content.
		for (String pn : this.properties.keySet()) {
			String[] pv = this.properties.get(pn);
			params.append("<k n=\"").append(escapeXml(pn)).append("\">");
			for (int j = 0; j < pv.length; j++)
				params.append("<v>").append(escapeXml(pv[j])).append("</v>");
			params.append("</k>");
		}
		for (String pn : this.parameters.keySet()) {
			String[] pv = this.parameters.get(pn);
			params.append("<p n=\"").append(escapeXml(pn)).append("\">");
			for (int j = 0; j < pv.length; j++)
				params.append("<v>").append(escapeXml(pv[j])).append("</v>");
			params.append("</p>");
		}
		try {
			// For a property a=[x] the text is <k n="a"><v>x</v></k>, and its UTF-8 bytes are
			// encoded with the URL-safe alphabet and no padding, so the token can sit in a URL
			// unescaped.
			return Base64.encodeBase64URLSafeString(params.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return e.getMessage();
		}
	}

	/**
	 * Results are written into the two maps passed in; on any decode or parse failure the stack
	 * trace is printed and whatever entries were completed before the error stay in the maps.
	 */
	public static void parseSingleParameter(final String encoded, Map<String, String[]> parameters,
			Map<String, String[]> properties) {
		UrlContentHandler handler = new UrlContentHandler(parameters, properties);
		try {
			String content = new String(Base64.decodeBase64(encoded), "UTF-8");
			// The fragment can hold several top-level k and p elements, which is not well-formed
			// XML alone, so a d root element is wrapped around it.
			StringBuffer builder = new StringBuffer().append("<d>").append(content).append("</d>");
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which is what the handler
			// compares against; without it localName may be empty and nothing would be collected.
			factory.setNamespaceAware(true);
			SAXParser saxParser = factory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			xmlReader.setContentHandler(handler);
			xmlReader.parse(new InputSource(new StringReader(builder.toString())));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tracks the current k or p element and collects its v values, then stores them into one of
	 * the two maps when that element closes.
	 */
	private static class UrlContentHandler extends DefaultHandler {
		Map<String, String[]> properties;
		Map<String, String[]> parameters;
		private boolean isParameter;
		private String key;
		private ArrayList<String> val;
		private StringBuffer v;

		public UrlContentHandler(Map<String, String[]> parameters, Map<String, String[]> properties) {
			this.parameters = parameters;
			this.properties = properties;
		}

		/**
		 * On a <k> (property) or <p> (parameter) element, remembers its name and starts a new list of values.
		 */
		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
				throws SAXException {

			if ("k".equals(localName)) {
				key = atts.getValue("n");
				isParameter = false;
				val = new ArrayList<String>();
			} else if ("p".equals(localName)) {
				key = atts.getValue("n");
				isParameter = true;
				val = new ArrayList<String>();
			}

			// Create a new StringBuffer to hold values
			v = new StringBuffer();
		}

		/**
		 * A closing <v> adds the collected text as a value; any other closing element stores the current values.
		 */
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if ("v".equals(localName)) {
				// v was reset at the v start tag, so it holds exactly that value's text, including
				// decoded entities such as &amp; turning back into &.
				val.add(v.toString());
			} else if ("k".equals(localName) || "p".equals(localName)) {
				// isParameter, set at the matching start tag, picks the target map; a repeated
				// name replaces the earlier entry rather than adding values.
				if (isParameter)
					parameters.put(key, val.toArray(new String[val.size()]));
				else
					properties.put(key, val.toArray(new String[val.size()]));
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// The parser may deliver one text node in several chunks, so chunks are appended
			// rather than assigned.
			v.append(ch, start, length);
		}

	}
}
