/*
 * Reads the calendar URL from the server profile, downloads the document and parses it into a
 * namespace-aware DOM. A missing profile, or an absent or blank URL, fails before any network
 * access. Any failure while opening, reading or parsing the stream is rethrown as a DoceException
 * that carries the URL.
 */
package org.rentario.client;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.rentario.DoceException;
import org.rentario.base.Rentario;
import org.w3c.dom.Document;

/**
 * The shared production calendar, a WorkCalendarSyncronization document as CalendarSynchronizer
 * writes it, fetched from the URL in the server profile key rentario.services.calendar.
 */
public class PublicCalendar {
	public static final String URL_PROPERTY = "rentario.services.calendar";

	public static Document get() throws DoceException {
		Properties p = Rentario.getServerProfile();
		String url = p == null ? null : p.getProperty(URL_PROPERTY);
		if (url == null || url.trim().isEmpty())
			throw new DoceException("Не задан адрес общего календаря (" + URL_PROPERTY + ")");
		try {
			DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
			df.setNamespaceAware(true);
			// The value is trimmed again here, so blanks around it in the profile don't reach the
			// URL parser.
			InputStream in = new URL(url.trim()).openStream();
			try {
				return df.newDocumentBuilder().parse(in);
			} finally {
				// Closing in finally frees the stream even when parsing throws.
				in.close();
			}
		} catch (Exception e) {
			throw new DoceException("Не удалось получить общий календарь " + url, e);
		}
	}
}
