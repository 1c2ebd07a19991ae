/*
 * Starts the web app in Jetty on a freshly created database and checks the login form, admin's
 * rendered portal page and a multipart post, all through plain HTTP requests. Each test installs a
 * new CookieManager first, so it gets its own server session and does not depend on the other
 * tests.
 */
package org.rentario.portal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.rentario.utils.TestDatabase;

/**
 * The web app in Jetty 9.4 with its web.xml and jetty-env.xml, on a database made by the install code.
 */
public class PortalWebAppTest {
	private static final String DB = "rt_web_portal";
	private static Server server;
	private static String portal;

	@BeforeClass
	public static void start() throws Exception {
		TestDatabase.create(DB);
		// the server settings are read again from the JNDI names jetty-env.xml binds
		new File("rentario.properties").delete();
		server = TestWebApp.start(DB);
		// Every request in this class goes to this single portal URL.
		portal = TestWebApp.host(server) + "/rentario/portal";
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null)
			server.stop();
		new File("rentario.properties").delete();
	}

	@Test
	public void adminLogsInAndSeesThePortalPageWithItsPortlets() throws Exception {
		CookieHandler.setDefault(new CookieManager());
		// Before login, a GET answers with the login form.
		assertTrue(TestWebApp.request(portal, null).contains("name=\"login\""));
		String page = TestWebApp.request(portal, "login=admin&password=" + TestDatabase.ADMIN_PASSWORD);
		List<String> titles = new ArrayList<String>();
		try (Connection c = TestDatabase.connect(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT portlet_title FROM " + DB + ".portlet WHERE portlet_restricted=0")) {
			while (rs.next())
				titles.add(rs.getString(1));
		}
		assertFalse(titles.isEmpty());
		for (String title : titles)
			assertTrue(title + " in " + page, page.contains(">" + title + "<"));
		assertTrue(page.contains("runAction('exit')"));
	}

	@Test
	public void wrongPasswordGetsTheLoginFormAgain() throws Exception {
		CookieHandler.setDefault(new CookieManager());
		String page = TestWebApp.request(portal, "login=admin&password=wrong");
		assertTrue(page.contains("name=\"login\""));
		// The failed login leaves no session, so a later GET still shows the form.
		assertTrue(TestWebApp.request(portal, null).contains("name=\"login\""));
	}

	@Test
	public void aFileIsPostedWithThePortalForm() throws Exception {
		CookieHandler.setDefault(new CookieManager());
		TestWebApp.request(portal, "login=admin&password=" + TestDatabase.ADMIN_PASSWORD);
		HttpURLConnection http = (HttpURLConnection) new URL(portal).openConnection();
		http.setDoOutput(true);
		// The body below is written by hand with the fixed boundary rt.
		http.setRequestProperty("Content-Type", "multipart/form-data; boundary=rt");
		try (OutputStream out = http.getOutputStream()) {
			out.write(("--rt\r\nContent-Disposition: form-data; name=\"f\"; filename=\"rt_web_upload.txt\"\r\n\r\n"
					+ "text\r\n--rt--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		// Any status below 400 passes, redirects included.
		assertTrue(http.getResponseCode() < 400);
		// Files that the upload left in the web app's upload folder with the upload_ prefix are
		// deleted.
		for (File f : new File("src/main/webapp/upload").listFiles((d, n) -> n.startsWith("upload_")))
			f.delete();
	}
}
