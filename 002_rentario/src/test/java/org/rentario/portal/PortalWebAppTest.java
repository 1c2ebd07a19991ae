package org.rentario.portal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.rentario.DoceClass;
import org.rentario.DoceUID;
import org.rentario.base.Rentario;
import org.rentario.jdbc.SQL;
import org.rentario.lifecycle.EcmSystem;
import org.rentario.utils.DbUtils;
import org.xml.sax.InputSource;

/**
 * The web app in Jetty 9.4 with its web.xml and jetty-env.xml, on a database made by the install code.
 */
public class PortalWebAppTest {
	private static final String DB_URL = System.getProperty("rentario.test.db.url", "jdbc:mysql://127.0.0.1:3306");
	private static final String DB = "rt_web_portal";
	private static final String ADMIN_PASSWORD = "web-admin-1";
	private static Server server;
	private static String portal;

	@BeforeClass
	public static void start() throws Exception {
		createDatabase();

		// the server settings are read again from the JNDI names jetty-env.xml binds
		new File("rentario.properties").delete();
		System.setProperty("rentario.db.url", DB_URL);
		System.setProperty("rentario.db.name", DB);
		System.setProperty("rentario.db.user", "rt_web");
		System.setProperty("rentario.db.password", "rt_web");
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/rentario");
		webapp.setParentLoaderPriority(true);
		webapp.setConfigurationClasses(new String[] { "org.eclipse.jetty.webapp.WebInfConfiguration",
				"org.eclipse.jetty.webapp.WebXmlConfiguration", "org.eclipse.jetty.webapp.MetaInfConfiguration",
				"org.eclipse.jetty.webapp.FragmentConfiguration", "org.eclipse.jetty.plus.webapp.EnvConfiguration",
				"org.eclipse.jetty.plus.webapp.PlusConfiguration", "org.eclipse.jetty.webapp.JettyWebXmlConfiguration" });
		webapp.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		webapp.addBean(new ServletContainerInitializersStarter(webapp), true);
		server.setHandler(webapp);
		server.start();
		portal = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/rentario/portal";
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
		assertTrue(request(portal, null).contains("name=\"login\""));
		String page = request(portal, "login=admin&password=" + ADMIN_PASSWORD);
		List<String> titles = new ArrayList<String>();
		try (Connection c = adminConnection(); Statement st = c.createStatement();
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
		String page = request(portal, "login=admin&password=wrong");
		assertTrue(page.contains("name=\"login\""));
		assertTrue(request(portal, null).contains("name=\"login\""));
	}

	/**
	 * The database as the installer's Setup.create makes it: its setup.xml filled in and installed,
	 * and a storage on the same server.
	 */
	private static void createDatabase() throws Exception {
		String xml = new String(Files.readAllBytes(Paths.get("../004_setup/src/main/resources/org/rentario/setup/setup.xml")),
				StandardCharsets.UTF_8)
				.replace("$site-uid", new DoceUID().toString())
				.replace("$org-uid", new DoceUID(DoceClass.ORGANIZATION).toString())
				.replace("$org-name", "Web")
				.replace("$dep-uid", new DoceUID(DoceClass.DEPARTMENT).toString())
				.replace("$emp-uid", new DoceUID(DoceClass.USER).toString())
				.replace("$group-uid", new DoceUID(DoceClass.GROUP).toString())
				.replace("$password-hash", Base64.getEncoder().encodeToString(
						MessageDigest.getInstance("SHA-256").digest(ADMIN_PASSWORD.getBytes())));
		Properties profile = new Properties();
		profile.setProperty("rentario.jdbc.source", "jdbc/rentario");
		profile.setProperty("rentario.jdbc.engine", "mysql");
		profile.setProperty("rentario.jdbc.database", DB);
		try (Connection c = adminConnection()) {
			DbUtils.createUserDatabase(SQL.MYSQL, DB, "rt_web", "rt_web", "127.0.0.1", c);
			Rentario.startSession(profile, new EcmSystem(), c);
			DbUtils.install(DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))), profile, c);
			DbUtils.registerStorage(DB, null, DB + "_s0", c);
			Rentario.stopSession();
			DbUtils.createUserDatabase(SQL.MYSQL, DB + "_s0", "rt_web", "rt_web", "127.0.0.1", c);
			DbUtils.setupStorage(DB + "_s0", SQL.MYSQL, c);
		}
	}

	private static Connection adminConnection() throws Exception {
		return DriverManager.getConnection(DB_URL, System.getProperty("rentario.test.db.admin", "rtadmin"),
				System.getProperty("rentario.test.db.password", "rtadmin"));
	}

	/** GET, or POST of the form fields when given; redirects are followed. */
	private static String request(String url, String form) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			http.setDoOutput(true);
			try (OutputStream out = http.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = http.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
