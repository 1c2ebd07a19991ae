package org.rentario.portal;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.rentario.utils.TestDatabase;

/**
 * Test helper: the web app from src/main/webapp at /rentario in Jetty 9.4 on a free loopback port,
 * its jetty-env.xml JNDI names pointing at database db through the test administrator login.
 */
public final class TestWebApp {
	private TestWebApp() {}

	public static Server start(String db) throws Exception {
		System.setProperty("rentario.db.url", TestDatabase.URL);
		System.setProperty("rentario.db.name", db);
		System.setProperty("rentario.db.user", TestDatabase.ADMIN);
		System.setProperty("rentario.db.password", TestDatabase.PASSWORD);
		Server server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/rentario");
		webapp.setParentLoaderPriority(true);
		// no annotation scanning: struts2's asm 3.3 breaks Jetty's scanner
		webapp.setConfigurationClasses(new String[] { "org.eclipse.jetty.webapp.WebInfConfiguration",
				"org.eclipse.jetty.webapp.WebXmlConfiguration", "org.eclipse.jetty.webapp.MetaInfConfiguration",
				"org.eclipse.jetty.webapp.FragmentConfiguration", "org.eclipse.jetty.plus.webapp.EnvConfiguration",
				"org.eclipse.jetty.plus.webapp.PlusConfiguration", "org.eclipse.jetty.webapp.JettyWebXmlConfiguration" });
		webapp.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		webapp.addBean(new ServletContainerInitializersStarter(webapp), true);
		server.setHandler(webapp);
		server.start();
		return server;
	}

	/** "http://127.0.0.1:port" of a started server. */
	public static String host(Server server) {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** GET, or POST of the form fields when given; redirects are followed. */
	public static String request(String url, String form) throws Exception {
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
