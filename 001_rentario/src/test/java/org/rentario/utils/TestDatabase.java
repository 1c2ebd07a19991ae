package org.rentario.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.rentario.DoceClass;
import org.rentario.DoceUID;
import org.rentario.base.Rentario;
import org.rentario.jdbc.SQL;
import org.rentario.lifecycle.EcmSystem;
import org.w3c.dom.Document;

/**
 * Test helper for every module (published in the rentario-core test-jar): makes a database on the
 * local MariaDB the way the installer's Setup.create does, from the installer's setup.xml.
 * The server and its administrator come from the system properties rentario.test.db.url,
 * rentario.test.db.admin and rentario.test.db.password.
 */
public final class TestDatabase {
	public static final String URL = System.getProperty("rentario.test.db.url", "jdbc:mysql://127.0.0.1:3306");
	public static final String ADMIN = System.getProperty("rentario.test.db.admin", "rtadmin");
	public static final String PASSWORD = System.getProperty("rentario.test.db.password", "rtadmin");
	/** Password of portal user "admin" in every database made here. */
	public static final String ADMIN_PASSWORD = "admin-secret";
	public static final String ORG_NAME = "Тестовая организация";

	private TestDatabase() {}

	/** A connection as the server administrator, with no default schema. */
	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(URL, ADMIN, PASSWORD);
	}

	/**
	 * Drops and makes database name and its storage name_s, owned by the administrator login.
	 * Returns the server profile (rentario.jdbc.engine, .database, .siteId) for
	 * Rentario.startSession.
	 */
	public static Properties create(String name) throws Exception {
		Properties p = new Properties();
		p.setProperty("rentario.jdbc.engine", SQL.MYSQL.getCode());
		p.setProperty("rentario.jdbc.database", name);
		Connection c = connect();
		try {
			ResultSet rs = c.createStatement().executeQuery("SELECT SUBSTRING_INDEX(CURRENT_USER(),'@',-1)");
			rs.next();
			String host = rs.getString(1);
			DbUtils.createUserDatabase(SQL.MYSQL, name, ADMIN, PASSWORD, host, c);
			Rentario.startSession(p, new EcmSystem(), c);
			try {
				DbUtils.install(setupDocument(), p, c);
				DbUtils.registerStorage(name, null, name + "_s", c);
			} finally {
				Rentario.stopSession();
			}
			DbUtils.createUserDatabase(SQL.MYSQL, name + "_s", ADMIN, PASSWORD, host, c);
			DbUtils.setupStorage(name + "_s", SQL.MYSQL, c);
		} finally {
			c.close();
		}
		return p;
	}

	/** The installer's template with new ids, ORG_NAME and the hash of ADMIN_PASSWORD. */
	public static Document setupDocument() throws Exception {
		File f = new File(System.getProperty("basedir", "."), "../004_setup/src/main/resources/org/rentario/setup/setup.xml");
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(ADMIN_PASSWORD.getBytes());
		String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
				.replace("$site-uid", new DoceUID().toString())
				.replace("$org-uid", new DoceUID(DoceClass.ORGANIZATION).toString())
				.replace("$org-name", ORG_NAME)
				.replace("$dep-uid", new DoceUID(DoceClass.DEPARTMENT).toString())
				.replace("$emp-uid", new DoceUID(DoceClass.USER).toString())
				.replace("$group-uid", new DoceUID(DoceClass.GROUP).toString())
				.replace("$password-hash", Base64.getEncoder().encodeToString(hash));
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}
}
