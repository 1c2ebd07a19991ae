/*
 * Integration tests of the console installer that share one install made in install(). That method
 * empties the server of the test databases and user, and lays out a working folder holding lib,
 * drivers and an empty war. It also fills a state folder that the asadmin script under ../stubs
 * reads and logs into, then feeds Loader its answers. The tests read what that run left in the
 * database, the script's log and the working folder, and the later tests run Loader again on the
 * same databases. The shared statics work, state and installOutput hold the folders and the first
 * run's printed output.
 */
package org.rentario.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.rentario.DoceProperties;

/**
 * Runs the console installer (Loader -t) in a working folder laid out like the real one, against
 * the local MariaDB and stubs/asadmin.
 */
public class LoaderTest {
	/**
	 * Each connection setting can be overridden by a system property, so the same tests can run
	 * against another server.
	 */
	static final String URL = System.getProperty("rentario.test.db.url", "jdbc:mysql://127.0.0.1:3306");
	static final String ADMIN = System.getProperty("rentario.test.db.admin", "rtadmin");
	static final String ADMIN_PASSWORD = System.getProperty("rentario.test.db.password", "rtadmin");
	/**
	 * The two databases and the user that the installer creates. install() drops them first, so
	 * each run starts on an empty server.
	 */
	static final String DB = "rt_setup_main", STORAGE = "rt_setup_s0", USER = "rt_setup_user", PASSWORD = "rt$1pw";

	/**
	 * As a ClassRule, the folder lasts for the whole class and is removed after the last test.
	 */
	@ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * work is Loader's working directory. state is handed to the script through ASADMIN_STATE, and
	 * the script writes asadmin.log and libraries there.
	 */
	static File work, state;
	static String installOutput;

	/** Installs once from scratch; the tests below look at what it left. */
	@BeforeClass public static void install() throws Exception {
		// Dropping runs on the admin connection, and IF EXISTS lets the very first run pass on a
		// server that never had them.
		try (Connection c = admin(); Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + DB);
			st.execute("DROP DATABASE IF EXISTS " + STORAGE);
			st.execute("DROP USER IF EXISTS '" + USER + "'@'127.0.0.1'");
		}
		work = tmp.newFolder("installer");
		state = tmp.newFolder("asadmin");
		// The script reports this version and domain list. The run test later expects stop-domain
		// domain1, the domain listed as running.
		Files.write(new File(state, "version").toPath(), "GlassFish Server Open Source Edition 3.1.2.2 (build 5)\n".getBytes());
		Files.write(new File(state, "domains").toPath(), "domain2 not running\ndomain1 running\n".getBytes());
		new File(work, "lib").mkdir();
		new File(work, "drivers").mkdir();
		// Copies the jars that the test classpath loaded these classes from, under the file names
		// that the add-library checks look for.
		Files.copy(jarOf(org.apache.log4j.Logger.class), new File(work, "lib/log4j-1.2.17.jar").toPath());
		Files.copy(jarOf(com.mysql.jdbc.Driver.class), new File(work, "drivers/mysql-connector-java-5.1.49.jar").toPath());
		// An empty file is enough, since the checks only look for its path in the deploy command;
		// failedBatchIsReportedAsAnError removes it to make the batch fail.
		Files.write(new File(work, "rentario.war").toPath(), new byte[0]);
		// The answers go one per prompt, in prompt order, with empty strings as empty lines. The
		// database block is URL, name, an empty line, user, password, SQL admin and password; then
		// come an empty line, the storage name and its admin. The last two answers are the
		// organisation name and the admin's password.
		installOutput = run(String.join("\n", new File("../stubs/asadmin").getCanonicalPath(), "gfpass", "", "1", "y",
				URL, DB, "", USER, PASSWORD, ADMIN, ADMIN_PASSWORD,
				"", STORAGE, ADMIN, ADMIN_PASSWORD, "Org $1 & Co", "admin$1"));
	}

	@Test public void consoleInstallFillsDatabaseAndSendsBatch() throws Exception {
		// The expected stored value is the Base64 of the SHA-256 digest of the password bytes, in
		// the default charset.
		String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest("admin$1".getBytes()));
		// Logging in as the created user also shows that the user exists and can read the main
		// database.
		try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT usr_password FROM " + DB + ".usr WHERE usr_login='admin'")) {
			assertTrue(installOutput, rs.next());
			assertEquals(hash, rs.getString(1));
		}
		// The script appends each command it was given to this log, and commands from one batch
		// carry the "multimode:" prefix.
		String log = read(new File(state, "asadmin.log"));
		String w = work.getCanonicalPath();
		assertTrue(log, log.contains("--passwordfile " + w + "/.asadmin list-domains"));
		assertTrue(log, log.contains("multimode: create-custom-resource --restype=java.lang.String --factoryclass=org.glassfish.resources.custom.factory.PrimitivesAndStringFactory --property value=\"" + DB + "\" resource/rentario.setup.database"));
		assertTrue(log, log.contains("multimode: add-library --type common " + w + "/drivers/mysql-connector-java-5.1.49.jar"));
		assertTrue(log, log.contains("multimode: add-library --type common " + w + "/lib/log4j-1.2.17.jar"));
		assertTrue(log, log.contains("multimode: add-resources " + w + "/resource.xml"));
		assertTrue(log, log.contains("multimode: stop-domain domain1"));
		assertTrue(log, log.contains("multimode: deploy --force true --contextroot rentario --verify false " + w + "/rentario.war"));
		// resource.xml holds the user's password exactly as it was typed, '$' included.
		assertTrue(read(new File(work, "resource.xml")).contains("<property name=\"password\" value=\"" + PASSWORD + "\"/>"));
		assertTrue(read(new File(state, "libraries")).contains("mysql-connector-java-5.1.49.jar"));
	}

	/**
	 * -f with the profile the web app saved (rentario.properties, no login in it, so the user and his
	 * password are asked): its database is brought to the current release, its site id kept.
	 */
	@Test public void upgradeFromPropertiesRaisesReleaseAndKeepsSite() throws Exception {
		// Winding RELEASE back to 22 gives the upgrade work to do; afterwards it must read 23.
		try (Connection c = admin(); Statement st = c.createStatement()) {
			st.executeUpdate("UPDATE " + DB + ".const SET const_val='22' WHERE const_var='RELEASE'");
		}
		Properties old = new Properties();
		old.setProperty("rentario.jdbc.source", "jdbc/rentario");
		old.setProperty("rentario.jdbc.database", DB);
		old.setProperty("rentario.jdbc.engine", "mysql");
		old.setProperty("rentario.jdbc.siteId", "7");
		File props = new File("rentario.properties").getAbsoluteFile();
		// The profile that -f then reads from props is stored with siteId 7, and the run must
		// carry that value into the batch.
		DoceProperties.store(old);
		String out;
		try {
			// The upgrade asks fewer questions, so this list has no "y" line and no organisation
			// or admin password.
			out = run(String.join("\n", new File("../stubs/asadmin").getCanonicalPath(), "", "", "1",
					URL, DB, "", USER, PASSWORD, "", STORAGE, ADMIN, ADMIN_PASSWORD), "-f", props.getPath());
		} finally {
			// Deleting the profile in finally keeps later tests and runs from picking it up.
			props.delete();
		}
		try (Connection c = admin(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT const_val FROM " + DB + ".const WHERE const_var='RELEASE'")) {
			assertTrue(rs.next());
			assertEquals(out, "23", rs.getString(1));
		}
		// The work folder's commands.txt must show the site id taken from the profile, not a new
		// one.
		assertTrue(out, read(new File(work, "commands.txt")).contains("--property value=\"7\" resource/rentario.setup.siteId"));
	}

	/** A second install into the same two databases adds a site and configures the server again. */
	@Test public void secondInstallIntoTheSameDatabasesFinishes() throws Exception {
		String out = run(String.join("\n", new File("../stubs/asadmin").getCanonicalPath(), "gfpass", "", "1",
				URL, DB, "", USER, PASSWORD, "", STORAGE, ADMIN, ADMIN_PASSWORD, "Org 2", "admin$1"));
		// A finished install prints "Ok." on its last line.
		assertTrue(out, out.endsWith("\nOk.\n"));
	}

	/** A batch that asadmin cannot carry out, here with the war missing, ends the install with its error. */
	@Test public void failedBatchIsReportedAsAnError() throws Exception {
		File war = new File(work, "rentario.war"), away = new File(work, "rentario.war.away");
		// Asserting the rename makes the test fail outright if the war could not be moved away.
		assertTrue(war.renameTo(away));
		String out;
		try {
			out = run(String.join("\n", new File("../stubs/asadmin").getCanonicalPath(), "gfpass", "", "1",
					URL, DB, "", USER, PASSWORD, "", STORAGE, ADMIN, ADMIN_PASSWORD, "Org 3", "admin$1"));
		} finally {
			// The war is restored in finally so that other tests that deploy still find it.
			away.renameTo(war);
		}
		assertTrue(out, out.contains("asadmin multimode failed") && !out.endsWith("\nOk.\n"));
	}

	@Test public void settersRejectBadAnswers() {
		// Setup needs no install here. A non-null return marks a rejected answer: an empty
		// password, a database URL without the jdbc: prefix, or a storage URL that is only a host.
		Setup setup = new Setup(null);
		assertNotNull(setup.setDatabasePassword(""));
		assertNotNull(setup.setStoragePassword(""));
		assertNotNull(setup.setDoceAdminPassword(""));
		assertNotNull(setup.setDatabaseUrl("mysql://127.0.0.1:3306"));
		assertNotNull(setup.setStorageUrl("127.0.0.1"));
	}

	/**
	 * Callers close the connection, here by try-with-resources.
	 */
	static Connection admin() throws Exception {
		return DriverManager.getConnection(URL, ADMIN, ADMIN_PASSWORD);
	}

	/**
	 * The jar or folder the class was loaded from, as a file path.
	 */
	static java.nio.file.Path jarOf(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Runs Loader -t in the working folder with the answers on stdin and returns what it printed. */
	static String run(String answers, String... args) throws Exception {
		// Starts a separate headless JVM on this test's classpath, so Loader runs as it would from
		// the console.
		java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), Loader.class.getName(), "-t"));
		// Any extra arguments, such as -f and a path, come after -t.
		cmd.addAll(java.util.Arrays.asList(args));
		// Running in work makes Loader's relative paths resolve there, and stderr is merged so
		// failures show up in the returned text.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(work).redirectErrorStream(true);
		pb.environment().put("ASADMIN_STATE", state.getPath());
		Process p = pb.start();
		// Closing stdin after the answers means any further read by Loader meets end of input
		// rather than waiting.
		try (OutputStream in = p.getOutputStream()) { in.write((answers + "\n").getBytes(StandardCharsets.UTF_8)); }
		// Output is read to the end before waitFor, so a full pipe cannot stall the process.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// If Loader has not exited within two minutes the test fails, showing what it printed so
		// far.
		assertTrue(out, p.waitFor(2, TimeUnit.MINUTES));
		return out;
	}
}
