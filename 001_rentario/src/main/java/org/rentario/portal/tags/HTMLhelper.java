package org.rentario.portal.tags;

/**
 * Escapes text for HTML content and attribute values.
 */
class HTMLhelper {
	/** The text with &amp; &lt; &gt; " ' escaped; null gives "". */
	static String encodeText(String text) {
		if (text == null) return "";
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
