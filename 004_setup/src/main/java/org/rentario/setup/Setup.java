/*
 * Drives an installation in three stages. First, String-returning setters validate and store
 * connection and server settings, returning null when accepted or a message (Russian when the
 * locale language is "ru") when refused. Next, create or migrate prepares the main and storage
 * databases over JDBC and fills serverProfile. Last, doInstall writes datasource XML and a batch
 * of asadmin commands and runs it against the GlassFish admin port. Every asadmin call has its
 * output drained by StreamGobbler threads that echo into log, so start must run before any of them
 * and finish after.
 */
package org.rentario.setup;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JProgressBar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.rentario.DoceClass;
import org.rentario.DoceUID;
import org.rentario.base.Rentario;
import org.rentario.jdbc.SQL;
import org.rentario.lifecycle.EcmSystem;
import org.rentario.utils.DbUtils;
import org.w3c.dom.Document;



public class Setup {

	/**
	 * Selects the Russian variant of every validation message; it is set only by the locale
	 * constructor.
	 */
	private boolean rus = false;
	private String asadminPath = null;
	/**
	 * Password file handed to asadmin through --passwordfile; it stays null, and the option is
	 * left out, until setAsadminPassword gets a non-empty value.
	 */
	private File admpwd = null;
	private String appHost = "127.0.0.1";
	private String gfhost = "localhost";
	private String gfport = "4848";
	private SQL dialect = SQL.MYSQL;
	private String databaseUrl = "jdbc:mysql://localhost:3306";
	private String databaseName = "rentario";
	private String databaseUser = "rentario";
	private String sqlAdminName = "root";
	private String sqlAdminPassword = null;
	private String datasourceName = "jdbc/rentario";
	/**
	 * Starts as "jdbc/rentario", because datasourceName is initialised first. Null means storage
	 * shares the main datasource: doInstall then writes no second resource, and create keeps using
	 * the main server for storage.
	 */
	private String storageDatasourceName = datasourceName;
	private String storageDatabaseName = "rentario_s0";
	/**
	 * Null until setStorageUrl runs; setStorageDatasourceName compares it with databaseUrl, so
	 * setStorageUrl must be called first.
	 */
	private String storageUrl = null;
	private String storageUser = "rentario";
	private String storagePassword = null;
	private String storageAdminName = "root";
	private String storageAdminPassword = null;
	private String databasePassword;
	private String doceAdminPassword = null;
	/**
	 * When null, create builds this document from the bundled setup.xml template.
	 */
	private Document setupDoc = null;
	/**
	 * Filled by migrate or create and read back by doInstall for the site id.
	 */
	private Properties serverProfile = new Properties();

	private String orgName = null;
	/**
	 * Absolute path of the driver jar found by installJdbcDriver. Once set, checkJdbcDriver
	 * reports true without asking the server, and doInstall adds an add-library command for it.
	 */
	private String uploadDriver = null;
	private String poolClass = "com.mysql.jdbc.jdbc2.optional.MysqlConnectionPoolDataSource";
	/**
	 * Null means doInstall emits every command without a --target option.
	 */
	private String target = null;
	/**
	 * Domain name that doInstall stops, restarts and records in .install.
	 */
	private String domain = null;

	public Setup(Document setupDoc, Locale locale) {
		this(setupDoc);
		this.rus = "ru".equals(locale.getLanguage());
	}

	public Setup(Document setupDoc) {
		this.setupDoc = setupDoc;
	}

	public void start() throws FileNotFoundException {
		// Opens setup.log in the working directory. It must run before any asadmin call, because
		// each StreamGobbler prints every line it reads into this writer.
		log = new PrintWriter(new OutputStreamWriter(new FileOutputStream("setup.log")));
	}

	public void finish() throws IOException {
		log.flush();
		log.close();
	}

	/**
	 * Shared by all gobbler threads; it is flushed and closed only by finish.
	 */
	public PrintWriter log;

	/**
	 * Returns the single line asadmin prints. It returns null when asadmin writes anything to
	 * stderr or anything other than exactly one line to stdout.
	 */
	public String getGlassfishVersion() throws IOException, InterruptedException {
		// On Windows the command runs through cmd.exe /C. asadminPath and the password file are
		// wrapped in double quotes so that split keeps a path containing spaces as one argument.
		StringBuffer cmd = new StringBuffer();
		if (File.separatorChar == '\\')
			cmd.append("cmd.exe /C ");
		cmd.append('"').append(asadminPath).append('"').append(" --interactive false --terse true")
			.append(" --host ").append(gfhost).append(" --port ").append(gfport);
		if (admpwd != null)
			cmd.append(" --passwordfile ").append('"').append(admpwd.getAbsolutePath()).append('"');
		cmd.append(" version");
		Process proc = Runtime.getRuntime().exec(split(cmd));
		// Each stream is drained by its own thread so asadmin cannot stall on a full pipe. Both
		// threads are joined after waitFor, so the buffers hold all output before they are read.
		StreamGobbler errGobbler = new StreamGobbler(proc.getErrorStream());
		errGobbler.start();
		StreamGobbler outGobbler = new StreamGobbler(proc.getInputStream());
		outGobbler.start();
		proc.waitFor();
		errGobbler.join();
		outGobbler.join();
		if (errGobbler.buff.size() > 0) return null;
		if (outGobbler.buff.size() != 1) return null;
		return outGobbler.buff.get(0);
	}

	/**
	 * Issues the same asadmin command line with list-domains. Lines such as "domain1 running"
	 * yield "domain1"; a line with " not running" is skipped; i > 0 drops a line that starts with
	 * " running".
	 */
	public ArrayList<String> getAvailableDomains() throws IOException, InterruptedException {
		ArrayList<String> ret = new ArrayList<String>();
		StringBuffer cmd = new StringBuffer();
		if (File.separatorChar == '\\')
			cmd.append("cmd.exe /C ");
		cmd.append('"').append(asadminPath).append('"').append(" --interactive false --terse true")
			.append(" --host ").append(gfhost).append(" --port ").append(gfport);
		if (admpwd != null)
			cmd.append(" --passwordfile ").append('"').append(admpwd.getAbsolutePath()).append('"');
		cmd.append(" list-domains");
		Process proc = Runtime.getRuntime().exec(split(cmd));
		StreamGobbler errGobbler = new StreamGobbler(proc.getErrorStream());
		errGobbler.start();
		StreamGobbler outGobbler = new StreamGobbler(proc.getInputStream());
		outGobbler.start();
		proc.waitFor();
		errGobbler.join();
		outGobbler.join();
		for (String s : outGobbler.buff) {
			int i = s.indexOf(" not running");
			if (i < 0) {
				i = s.indexOf(" running");
				if (i > 0)
					ret.add(s.substring(0, i));
			}
		}
		return ret;
	}

	/**
	 * Same parsing as getAvailableDomains, applied to the output of list-clusters, so only running
	 * clusters are returned.
	 */
	public ArrayList<String> getAvailableClusters() throws IOException, InterruptedException {
		ArrayList<String> ret = new ArrayList<String>();
		StringBuffer cmd = new StringBuffer();
		if (File.separatorChar == '\\')
			cmd.append("cmd.exe /C ");
		cmd.append('"').append(asadminPath).append('"').append(" --interactive false --terse true")
			.append(" --host ").append(gfhost).append(" --port ").append(gfport);
		if (admpwd != null)
			cmd.append(" --passwordfile ").append('"').append(admpwd.getAbsolutePath()).append('"');
		cmd.append(" list-clusters");
		Process proc = Runtime.getRuntime().exec(split(cmd));
		StreamGobbler errGobbler = new StreamGobbler(proc.getErrorStream());
		errGobbler.start();
		StreamGobbler outGobbler = new StreamGobbler(proc.getInputStream());
		outGobbler.start();
		proc.waitFor();
		errGobbler.join();
		outGobbler.join();
		for (String s : outGobbler.buff) {
			int i = s.indexOf(" not running");
			if (i < 0) {
				i = s.indexOf(" running");
				if (i > 0)
					ret.add(s.substring(0, i));
			}
		}
		return ret;
	}

	/**
	 * Null is accepted and stored; only the empty string is refused.
	 */
	public String setTargetDomain(String target) {
		if (target != null && target.isEmpty()) {
			if (rus) return "Должен быть указан домен.";
			else return "Target can't be empty";
		}
		this.domain = target;
		return null;
	}
	public String getTargetDomain() {
		return this.domain;
	}

	/**
	 * Null is accepted and leaves every command in doInstall without --target; an empty string is
	 * refused.
	 */
	public String setTargetServer(String target) {
		if (target != null && target.isEmpty()) {
			if (rus) return "Должен быть указан кластер или виртуальный сервер.";
			else return "Target can't be empty";
		}
		this.target = target;
		return null;
	}
	public String getTargetServer() {
		return this.target;
	}


	public String getAsadminPath() {
		return asadminPath;
	}
	/**
	 * Only checks that the path exists; the value is stored unchanged and quoted later when
	 * commands are built.
	 */
	public String setAsadminPath(String value) {
		File f = new File(value);
		if (f.exists()) {
			asadminPath = value;
			return null;
		} else {
			if (rus) return "Файл по указанному пути не найден";
			else return "file not found";
		}
	}
	/**
	 * SQL.fromCode maps the code to a dialect. Only MYSQL resets poolClass; any other dialect
	 * keeps the pool class set before.
	 */
	public void setSQLDialect(String dc) {
		dialect = SQL.fromCode(dc);
		switch (dialect) {
		case MYSQL:
			poolClass = "com.mysql.jdbc.jdbc2.optional.MysqlConnectionPoolDataSource";
			break;
		default:
			break;
		}
	}
	/**
	 * Returns true at once when installJdbcDriver has already picked a jar. Otherwise it asks the
	 * server for its common libraries and looks for a line that starts with the dialect's jar-name
	 * prefix.
	 */
	public boolean checkJdbcDriver() throws IOException, InterruptedException {
		if (uploadDriver != null) return true;
		String pattern;
		switch (dialect) {
		case MYSQL:
			pattern = "mysql-connector-java-";
			poolClass = "com.mysql.jdbc.jdbc2.optional.MysqlConnectionPoolDataSource";
			break;

		default:
			pattern = null;
			break;
		}
		StringBuffer cmd = new StringBuffer();
		if (File.separatorChar == '\\')
			cmd.append("cmd.exe /C ");
		cmd.append('"').append(asadminPath).append('"').append(" --interactive false --terse true")
			.append(" --host ").append(gfhost).append(" --port ").append(gfport);
		if (admpwd != null)
			cmd.append(" --passwordfile ").append('"').append(admpwd.getAbsolutePath()).append('"');
		cmd.append(" list-libraries --type common");
		Process proc = Runtime.getRuntime().exec(split(cmd));
		StreamGobbler errGobbler = new StreamGobbler(proc.getErrorStream());
		errGobbler.start();
		StreamGobbler outGobbler = new StreamGobbler(proc.getInputStream());
		outGobbler.start();
		proc.waitFor();
		errGobbler.join();
		outGobbler.join();
		for (String s : outGobbler.buff) {
			if (s.startsWith(pattern)) return true;
		}
		return false;
	}

	/**
	 * Scans the drivers directory under the working directory and stores the first file whose name
	 * starts with the MySQL connector prefix. File.listFiles gives no fixed order, so with several
	 * matching jars any one may be chosen. If none matches, it throws.
	 */
	public void installJdbcDriver() throws IOException, URISyntaxException {
		String pattern = "mysql-connector-java-";
		File libDir = new File("drivers");
		for (File source : libDir.listFiles()) {
			if (source.getName().startsWith(pattern)) {
				uploadDriver = source.getAbsolutePath();
				break;
			}
		}
		if (uploadDriver == null)
			throw new IOException("Driver for SQL-dialect is not found");
	}

	/**
	 * Copies the whole file through channels, starting at offset 0 for source.length() bytes.
	 * force(false) pushes the content to disk without the metadata, and both streams are closed
	 * even when the transfer throws.
	 */
	private void fileCopy(File source, File dest) throws IOException {
	    FileInputStream in = new FileInputStream(source);
	    FileOutputStream out = new FileOutputStream(dest);
	    try {
	        FileChannel toChannel = out.getChannel();
	        toChannel.transferFrom(in.getChannel(), 0, source.length());
	        toChannel.force(false);
	    } finally {
	    	out.close();
	        in.close();
	    }
	}

	/**
	 * An empty value restores the default MySQL URL. A value without the "jdbc:" prefix is refused
	 * and the previous URL is kept.
	 */
	public String setDatabaseUrl(String value) {
		if (value.isEmpty())
			databaseUrl = "jdbc:mysql://localhost:3306";
		else {
			if (value.startsWith("jdbc:")) databaseUrl = value;
			else {
				if (rus) return "URL сервера должен начинаться с 'jdbc:'";
				else return "incorrect url";
			}
		}
		return null;
	}
	public String setDatabaseName(String value) {
		if (value.isEmpty()) databaseName = "rentario";
		else databaseName = value;
		return null;
	}

	public String setDatabaseUser(String value) {
		if (value.isEmpty()) databaseUser = "rentario";
		else databaseUser = value;
		return null;
	}
	/**
	 * An empty password is refused and the earlier value stays in place; the storage and admin
	 * password setters below follow the same rule.
	 */
	public String setDatabasePassword(String value) {
		if (value.isEmpty()){
			if (rus) return "пароль не должен быть пустым";
			else return "password must not be empty";
		} else databasePassword = value;
		return null;
	}

	public String setStorageUser(String value) {
		// An empty value copies whatever databaseUser holds at this moment, so setDatabaseUser
		// should run first.
		if (value.isEmpty()) storageUser = databaseUser;
		else storageUser = value;
		return null;
	}
	public String setStoragePassword(String value) {
		if (value.isEmpty()){
			if (rus) return "пароль не должен быть пустым";
			else return "password must not be empty";
		} else storagePassword = value;
		return null;
	}

	/**
	 * Loading the class registers the MySQL driver with DriverManager. Any failure is rethrown as
	 * an IOException carrying a Russian message.
	 */
	private void loadDriver() throws IOException {
		try {
			Class<?> n = Class.forName("com.mysql.jdbc.Driver");
			n.newInstance();
		} catch (Exception ex) {
			throw new IOException("Не могу загрузить JDBC-драйвер", ex);
		}
	}

	/**
	 * True only when the application user can log in and the database already exists. Any failure
	 * to connect or query gives false; only a driver-loading failure is thrown.
	 */
	public boolean checkConnection() throws IOException {
		loadDriver();
		try {
			Connection c = DriverManager.getConnection(databaseUrl, databaseUser, databasePassword);
			try {
				return SQL.getProvider(dialect).isDbExists(databaseName, c);
			} finally {
				c.close();
			}
		} catch (Exception ignor) {}
		return false;
	}

	public boolean checkStorageConnection() throws IOException {
		loadDriver();
		try {
			Connection c = DriverManager.getConnection(storageUrl, storageUser, storagePassword);
			try {
				return SQL.getProvider(dialect).isDbExists(storageDatabaseName, c);
			} finally {
				c.close();
			}
		} catch (Exception ignor) {}
		return false;
	}

	public String setSqlAdminName(String value) {
		if (value.isEmpty()) sqlAdminName = "root";
		else sqlAdminName = value;
		return null;
	}
	public String setSqlAdminPassword(String value) {
		if (value.isEmpty()){
			if (rus) return "пароль не может быть пустым";
			else return "root password must not be empty";
		} else sqlAdminPassword = value;
		return null;
	}

	public String setStorageAdminName(String value) {
		if (value.isEmpty()) storageAdminName = "root";
		else storageAdminName = value;
		return null;
	}
	public String setStorageAdminPassword(String value) {
		if (value.isEmpty()){
			if (rus) return "пароль не может быть пустым";
			else return "root password must not be empty";
		} else storageAdminPassword = value;
		return null;
	}

	/**
	 * Checks only that the SQL admin can log in; it does not load the driver itself and does not
	 * look for the database.
	 */
	public boolean checkAdminConnection() throws IOException {
		try {
			Connection c = DriverManager.getConnection(databaseUrl, sqlAdminName, sqlAdminPassword);
			c.close();
			return true;
		} catch (Exception ignor) {}
		return false;
	}

	public boolean checkStorageAdminConnection() throws IOException {
		try {
			Connection c = DriverManager.getConnection(storageUrl, storageAdminName, storageAdminPassword);
			c.close();
			return true;
		} catch (Exception ignor) {}
		return false;
	}

	/**
	 * Ensures the "jdbc/" prefix, so "rentario" becomes "jdbc/rentario". doInstall relies on this
	 * prefix when it cuts the pool name.
	 */
	public String setDatasourceName(String value) {
		if (value.isEmpty()) datasourceName = "jdbc/rentario";
		else if (value.startsWith("jdbc/")) datasourceName = value;
		else datasourceName = "jdbc/" + value;
		return null;
	}
	public String setStorageName(String value) {
		if (value.isEmpty()) storageDatabaseName = "rentario_s0";
		else storageDatabaseName = value;
		return null;
	}
	/**
	 * An empty value copies the current databaseUrl, which later makes setStorageDatasourceName
	 * treat storage as shared.
	 */
	public String setStorageUrl(String value) {
		if (value.isEmpty()) storageUrl = getDatabaseUrl();
		else {
			if (value.startsWith("jdbc:")) storageUrl = value;
			else {
				if (rus) return "URL сервера должен начинаться с 'jdbc:'";
				else return "incorrect url";
			}
		}
		return null;
	}
	/**
	 * Same URL as the main database forces null. Otherwise an empty value gives null, and
	 * "storage" becomes "jdbc/storage". A null result means one datasource serves both databases.
	 */
	public String setStorageDatasourceName(String value) {
		if (storageUrl.equals(databaseUrl)) {
			storageDatasourceName = null;
			return null;
		}
		if (value.isEmpty()) storageDatasourceName = null;
		else if (value.startsWith("jdbc/")) storageDatasourceName = value;
		else storageDatasourceName = "jdbc/" + value;
		return null;
	}

	public String getStorageUrl() {
		return storageUrl;
	}

	public String getDatabaseUrl() {
		return databaseUrl;
	}


	public String setAppHost(String value) {
		if (value.isEmpty()) appHost = "127.0.0.1";
		else appHost = value;
		return null;
	}

	/**
	 * Brings the database of an earlier configuration up to the current release, logged in as the
	 * database user set before (that configuration's rentario.jdbc.login, or the one asked for when
	 * it has none, as the web app's saved profile). Its rentario.jdbc.* values, the site id among
	 * them, go into the server profile that doInstall reads.
	 */
	public void migrate(Properties upgradeFrom, JProgressBar progress) throws Exception {
		if (progress != null) progress.setValue(0);
		// The defaults are written first, so any rentario.jdbc.* key from upgradeFrom replaces
		// them: an old rentario.jdbc.database overrides databaseName here.
		serverProfile.setProperty("rentario.jdbc.source", datasourceName);
		serverProfile.setProperty("rentario.jdbc.engine", dialect.getCode());
		serverProfile.setProperty("rentario.jdbc.database", databaseName);
		for (String key : upgradeFrom.stringPropertyNames())
			if (key.startsWith("rentario.jdbc."))
				serverProfile.setProperty(key, upgradeFrom.getProperty(key));
		Connection c = DriverManager.getConnection(databaseUrl, databaseUser, databasePassword);
		try {
			// Running checkRelease inside a session; the finally block stops the session and
			// closes the connection even when the upgrade throws.
			Rentario.startSession(serverProfile, new EcmSystem(), c);
			DbUtils.checkRelease(c, serverProfile);
		} finally {
			Rentario.stopSession();
			c.close();
		}
		if (progress != null) progress.setValue(100);
	}

	/**
	 * Builds or reuses the setup document, makes sure the main database exists, installs it and
	 * registers storage, then makes sure the storage database exists and sets it up, moving the
	 * progress bar from 0 to 100 along the way.
	 */
	public void create(JProgressBar progress) throws Exception {
		Connection c = null;
		if (progress != null) progress.setValue(0);
		try {
			if (setupDoc == null) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					// The template is read with a single read into a 20480-char buffer. After the
					// read, the position sits at buffDL, and subSequence counts from the position,
					// so resetting it to 0 makes subSequence(0, buffDL) cover exactly the
					// characters read.
					CharBuffer buff = CharBuffer.allocate(20480);
					InputStreamReader in = new InputStreamReader(this.getClass().getClassLoader().getResourceAsStream("org/rentario/setup/setup.xml"), "UTF-8");
					int buffDL = in.read(buff);
					in.close();
					buff.position(0);
					// Each run makes fresh ids for the site, organization, department, employee
					// and group. Every substituted value passes through mask so the XML still
					// parses, and the admin password goes in only as its hash.
					DoceUID siteUid = new DoceUID();
					DoceUID orgUid = new DoceUID(DoceClass.ORGANIZATION);
					DoceUID depUid = new DoceUID(DoceClass.DEPARTMENT);
					DoceUID empUid = new DoceUID(DoceClass.USER);
					DoceUID groupUid = new DoceUID(DoceClass.GROUP);
					String xml = buff.subSequence(0, buffDL).toString()
							.replace("$site-uid", mask(siteUid.toString()))
							.replace("$org-uid", mask(orgUid.toString()))
							.replace("$org-name", mask(orgName))
							.replace("$dep-uid", mask(depUid.toString()))
							.replace("$emp-uid", mask(empUid.toString()))
							.replace("$group-uid", mask(groupUid.toString()))
							.replace("$password-hash", mask(getHash(doceAdminPassword)));
					DocumentBuilder db = dbf.newDocumentBuilder();
					setupDoc = db.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
					if (progress != null) progress.setValue(30);
				} catch (Exception e) {
					setupDoc = null;
					throw e;
				}
			}
			serverProfile.setProperty("rentario.jdbc.source", datasourceName);
			serverProfile.setProperty("rentario.jdbc.engine", dialect.getCode());
			serverProfile.setProperty("rentario.jdbc.database", databaseName);
			try {
				// Tries the application user first; if that login throws SQLException, the SQL
				// admin account is used instead.
				c = DriverManager.getConnection(databaseUrl, databaseUser, databasePassword);
			} catch (SQLException e) {
				c = DriverManager.getConnection(databaseUrl, sqlAdminName, sqlAdminPassword);
			}
			// A missing database is created by the SQL admin together with its user, and c then
			// remains the admin connection for the install steps.
			if (!SQL.getProvider(dialect).isDbExists(databaseName, c)) {
				c.close();
				c = DriverManager.getConnection(databaseUrl, sqlAdminName, sqlAdminPassword);
				DbUtils.createUserDatabase(dialect, databaseName, databaseUser, databasePassword, appHost, c);
			}
			// install and registerStorage run inside a session, and the session is stopped even if
			// either throws.
			Rentario.startSession(serverProfile, new EcmSystem(), c);
			try {
				DbUtils.install(setupDoc, serverProfile, c);
				if (progress != null) progress.setValue(80);
				DbUtils.registerStorage(databaseName, storageDatasourceName, storageDatabaseName, c);
			} finally {
				Rentario.stopSession();
			}
			// With a separate storage datasource, the connection moves to the storage server as
			// the storage user, falling back to the storage admin account when that login fails.
			if (storageDatasourceName != null) {
				c.close();
				try {
					c = DriverManager.getConnection(storageUrl, storageUser, storagePassword);
				} catch (SQLException e) {
					if (storageDatasourceName == null)
						c = DriverManager.getConnection(databaseUrl, sqlAdminName, sqlAdminPassword);
					else
						c = DriverManager.getConnection(storageUrl, storageAdminName, storageAdminPassword);
				}
			}
			if (progress != null) progress.setValue(90);
			// A missing storage database is created by an admin. With shared storage, the SQL
			// admin is used when its password was given, otherwise the storage admin. The owner is
			// the storage user on a separate server, or the main database user when shared.
			if (!SQL.getProvider(dialect).isDbExists(storageDatabaseName, c)) {
				c.close();
				if (storageDatasourceName == null) c = DriverManager.getConnection(databaseUrl,
						(sqlAdminPassword != null) ? sqlAdminName : storageAdminName,
						(sqlAdminPassword != null) ? sqlAdminPassword : storageAdminPassword);
				else
					c = DriverManager.getConnection(storageUrl, storageAdminName, storageAdminPassword);
				if (storageDatasourceName != null)
					DbUtils.createUserDatabase(dialect, storageDatabaseName, storageUser, storagePassword, appHost, c);
				else
					DbUtils.createUserDatabase(dialect, storageDatabaseName, databaseUser, databasePassword, appHost, c);
			}
			// setupStorage runs on whichever connection is current at this point, so its account
			// depends on the branches above.
			DbUtils.setupStorage(storageDatabaseName, dialect, c);
			if (progress != null) progress.setValue(100);
		} finally {
			// Closes the last connection opened, whichever branch produced it.
			if (c != null) c.close();
		}
	}

	 /**
	  * Hashes the password bytes in the platform default charset with SHA-256 and Base64-encodes
	  * the 32-byte digest, which always gives 44 characters.
	  */
	 private String getHash(String pwd) throws NoSuchAlgorithmException{
		  MessageDigest md = MessageDigest.getInstance("SHA-256");
		  byte[] hashBytes = md.digest(pwd.getBytes());
		  return java.util.Base64.getEncoder().encodeToString(hashBytes);
	 }

	/**
	 * Escapes a value for XML text or a double-quoted attribute. The ampersand is replaced first;
	 * otherwise the entities made by the later steps would be escaped again, and "<" would end as
	 * "&amp;lt;" instead of "&lt;".
	 */
	private String mask(String val) {
		return val
			.replaceAll("&", "&amp;")
			.replaceAll("\"", "&quot;")
			.replaceAll("<", "&lt;")
			.replaceAll(">", "&gt;");
	}

	public void doInstall()
			throws IOException, URISyntaxException {
		// Reads the resource.xml template the same way create reads setup.xml: one read, position
		// reset to 0, then subSequence over the chars read.
		CharBuffer buff = CharBuffer.allocate(20480);
		InputStreamReader in = new InputStreamReader(this.getClass().getClassLoader().getResourceAsStream("org/rentario/setup/resource.xml"), "UTF-8");
		int buffDL = in.read(buff);
		in.close();
		buff.position(0);
		// The pool name strips the "jdbc/" prefix that setDatasourceName guarantees, so
		// "jdbc/rentario" gives "rentarioPool".
		String resXml = new String(buff.subSequence(0, buffDL).toString())
			.replace("$datasource-classname", mask(poolClass))
			.replace("$datasource-name", mask(datasourceName))
			.replace("$datasource-pool", mask(datasourceName.substring(5)+"Pool"))
			.replace("$database-url",  mask(databaseUrl))
			.replace("$database-user",  mask(databaseUser))
			.replace("$database-password",  mask(databasePassword));

		// Any old file is deleted first so createNewFile can succeed; if it still returns false,
		// the install stops with an IOException.
		File resource = new File("resource.xml");
		if (resource.exists()) resource.delete();
		if (resource.createNewFile()) {
			OutputStreamWriter out;
			out = new OutputStreamWriter(new FileOutputStream(resource), "UTF-8");
			out.write(resXml);
			out.flush();
			out.close();
			File resource2 = null;
			// A second resource file is produced only for a separate storage datasource, filled
			// from the same template with the storage settings.
			if (storageDatasourceName != null) {
				resXml = buff.subSequence(0, buffDL).toString()
						.replace("$datasource-classname", mask(poolClass))
						.replace("$datasource-name", mask(storageDatasourceName))
						.replace("$datasource-pool", mask(storageDatasourceName.substring(5)+"Pool"))
						.replace("$database-url",  mask(storageUrl))
						.replace("$database-user",  mask(storageUser))
						.replace("$database-password",  mask(storagePassword));
				resource2 = new File("resource2.xml");
				if (resource2.exists()) resource2.delete();
				if (resource2.createNewFile()) {
					out = new OutputStreamWriter(new FileOutputStream(resource2), "UTF-8");
					out.write(resXml);
					out.flush();
					out.close();
				} else {
					throw new IOException(
							"File " + resource2.getAbsolutePath() + " can not be created.");
				}
			}

			// libsPath joins the absolute paths with spaces, so one add-library command takes
			// every file in lib: a.jar and b.jar become "/x/lib/a.jar /x/lib/b.jar".
			StringBuffer libs = new StringBuffer();
			StringBuffer libsPath = new StringBuffer();

			File libDir = new File("lib");
			File[] libraries = libDir.listFiles();
			boolean first = true;
			for (File source : libraries) {
				if (first){
					libs.append(source.getName());
					libsPath.append(source.getAbsolutePath().replace('\\', '/'));
					first = false;
				} else {
					libs.append(',').append(source.getName());
					libsPath.append(' ').append(source.getAbsolutePath().replace('\\', '/'));
				}
			}

			// Each command in the batch file ends with the platform line separator, one asadmin
			// command per line.
			String lineDelimiter = System.getProperty("line.separator");

			StringBuffer commandsText = new StringBuffer();

            // Four custom resources publish the datasource name, database name, engine code and
            // site id as JNDI strings. The site id comes from serverProfile and is "1" when no
            // rentario.jdbc.siteId was set.
            commandsText.append("create-custom-resource");
            if (target != null) commandsText.append(" --target ").append(target);
           	commandsText.append(" --restype=java.lang.String --factoryclass=org.glassfish.resources.custom.factory.PrimitivesAndStringFactory")
			   	.append(" --property value=\"").append(datasourceName).append("\" resource/rentario.setup.datasource")
			   	.append(lineDelimiter);

            commandsText.append("create-custom-resource");
            if (target != null) commandsText.append(" --target ").append(target);
           	commandsText.append(" --restype=java.lang.String --factoryclass=org.glassfish.resources.custom.factory.PrimitivesAndStringFactory")
			   	.append(" --property value=\"").append(databaseName).append("\" resource/rentario.setup.database")
			   	.append(lineDelimiter);

            commandsText.append("create-custom-resource");
            if (target != null) commandsText.append(" --target ").append(target);
           	commandsText.append(" --restype=java.lang.String --factoryclass=org.glassfish.resources.custom.factory.PrimitivesAndStringFactory")
			   	.append(" --property value=\"").append(dialect.getCode()).append("\" resource/rentario.setup.engine")
			   	.append(lineDelimiter);

            commandsText.append("create-custom-resource");
            if (target != null) commandsText.append(" --target ").append(target);
            commandsText.append(" --restype=java.lang.String --factoryclass=org.glassfish.resources.custom.factory.PrimitivesAndStringFactory")
            	.append(" --property value=\"").append(serverProfile.getProperty("rentario.jdbc.siteId", "1")).append("\" resource/rentario.setup.siteId")
            	.append(lineDelimiter);

            // The driver jar is added only when installJdbcDriver located one.
            if (uploadDriver != null) {
    		            commandsText.append("add-library");
    		            if (target != null) commandsText.append(" --target ").append(target);
    		        	commandsText.append(" --type common ")
    				   	.append(uploadDriver.replace('\\', '/')).append(lineDelimiter);
			}

            // Adds all jars from the lib directory, then the resource files. The domain restart
            // follows these and precedes the deploy.
            commandsText.append("add-library");
            if (target != null) commandsText.append(" --target ").append(target);
            commandsText.append(" --type common ")
        	.append(libsPath).append(lineDelimiter);

            commandsText.append("add-resources");
            if (target != null) commandsText.append(" --target ").append(target);
            commandsText.append(" ").append(resource.getAbsolutePath().replace('\\', '/'))
        	.append(lineDelimiter);


            if (resource2 != null) {
   		            commandsText.append("add-resources");
   		            if (target != null) commandsText.append(" --target ").append(target);
   		            commandsText.append(" ").append(resource2.getAbsolutePath().replace('\\', '/'))
   		            .append(lineDelimiter);
   		            }

            commandsText.append("stop-domain ").append(domain).append(lineDelimiter);
            commandsText.append("start-domain ").append(domain).append(lineDelimiter);

            // Deploys rentario.war from the working directory under context root rentario; --force
            // true replaces an existing deployment.
            commandsText.append("deploy --force true --contextroot rentario --verify false");
            if (target != null) commandsText.append(" --target ").append(target);
            commandsText.append(" ")
            	.append(new File("rentario.war").getAbsolutePath().replace('\\', '/'))
            	.append(lineDelimiter);

			File commands = new File("commands.txt");
			if (commands.exists()) commands.delete();
			if (commands.createNewFile()) {
				out = new OutputStreamWriter(new FileOutputStream(commands), "UTF-8");
				out.write(commandsText.toString());
				out.flush();
				out.close();
				StringBuffer cmd = new StringBuffer();
				if (File.separatorChar == '\\') cmd.append("cmd.exe /C ");
				cmd.append('"').append(asadminPath).append('"').append(" --interactive false --terse true")
				.append(" --host ").append(gfhost).append(" --port ").append(gfport);
				if (admpwd != null) cmd.append(" --passwordfile ").append('"').append(admpwd.getAbsolutePath()).append('"');
				cmd.append(" multimode --file ").append('"').append(commands.getAbsolutePath()).append('"');
				Process proc = Runtime.getRuntime().exec(split(cmd));
				StreamGobbler errGobbler = new StreamGobbler(proc.getErrorStream());
				errGobbler.start();
				StreamGobbler outGobbler = new StreamGobbler(proc.getInputStream());
				outGobbler.start();
				// .install records asadminPath, domain and the optional target as XML properties.
				// It is written after the batch starts and before waiting, so it exists even when
				// the batch fails.
				Properties inst = new Properties();
				inst.setProperty("asadminPath", asadminPath);
				inst.setProperty("domain", domain);
				if (target != null) inst.setProperty("target", target);
				FileOutputStream instOut = new FileOutputStream(".install");
				try {
					inst.storeToXML(instOut, "Stored install perameters");
				} finally {
					instOut.close();
				}
	            // An interrupt or a failed batch ends the install with an error.
	            try {
					proc.waitFor();
					errGobbler.join();
					outGobbler.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IOException("asadmin multimode interrupted", e);
				}
				// A non-zero exit fails the install with the collected stderr lines joined by
				// newlines.
				if (proc.exitValue() != 0)
					throw new IOException("asadmin multimode failed: " + String.join("\n", errGobbler.buff));
			} else {
				throw new IOException(
						"File " + commands.getAbsolutePath() + " can not be created.");
			}
		} else {
			throw new IOException(
					"File " + resource.getAbsolutePath() + " can not be created.");
		}
	}


	/**
	 * Reads its stream line by line, in the platform default charset, until end of stream. Each
	 * line is kept in buff and echoed to log. Callers read buff only after join.
	 */
	private class StreamGobbler extends Thread
	{
	    InputStream is;
	    ArrayList<String> buff = new ArrayList<String>();
	    StreamGobbler(InputStream is)
	    {
	        this.is = is;
	    }
	    @Override
	    public void run()
	    {
	        try
	        {
	            InputStreamReader isr = new InputStreamReader(is);
	            BufferedReader br = new BufferedReader(isr);
	            String line = null;
	            while ( (line = br.readLine()) != null) {
	            	buff.add(line);
	                log.println(line);
	            }
	            br.close();
	        } catch (IOException ioe)
	          {
	            // A read error is written to log instead of thrown, and buff keeps the lines read
	            // before it.
	            ioe.printStackTrace(log);
	          }
	    }
	}

	/**
	 * Splits a command line into its words. A word in double quotes is taken whole, without the
	 * quotes, so a path with spaces stays one word.
	 */
	private static String[] split(CharSequence cmd) {
		ArrayList<String> ret = new ArrayList<String>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"|\\S+").matcher(cmd);
		while (m.find()) ret.add(m.group(1) != null ? m.group(1) : m.group());
		return ret.toArray(new String[ret.size()]);
	}

	/**
	 * Writes .asadmin in the working directory with the same value under both password keys,
	 * replacing any earlier file. An empty value leaves admpwd as it was.
	 */
	public String setAsadminPassword(String value) throws IOException {
		if (!value.isEmpty()) {
			admpwd = new File(".asadmin");
			if (admpwd.exists()) admpwd.delete();
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(admpwd));
			out.write("AS_ADMIN_PASSWORD=");
			out.write(value);
			out.write("\nAS_ADMIN_ADMINPASSWORD=");
			out.write(value);
			out.flush();
			out.close();
		}
		return null;
	}

	/**
	 * Substituted for $org-name in the setup template when create builds the document.
	 */
	public String setOrgName(String value) {
		orgName = value;
		return null;
	}

	/**
	 * Stored in plain form here; create puts only its SHA-256 hash into the setup document.
	 */
	public String setDoceAdminPassword(String value) {
		if (value.isEmpty()){
			if (rus) return "пароль не может быть пустым";
			else return "root password must not be empty";
		} else doceAdminPassword = value;
		return null;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getDatabaseUser() {
		return databaseUser;
	}

	public String getDatasourceName() {
		return datasourceName;
	}

	public String getStorageName() {
		return storageDatabaseName;
	}

	public String getStorageUser() {
		return storageUser;
	}

	public String getStorageDatasourceName() {
		return storageDatasourceName;
	}

	/**
	 * Splits at the first colon: "gf.local:4849" gives host gf.local and port 4849. Without a
	 * colon, the port resets to 4848, and an empty text gives "localhost".
	 */
	public String setServer(String text) {
		int i = text.indexOf(':');
		if (i > 0) {
			gfhost = text.substring(0, i);
			gfport = text.substring(i+1);
		} else {
			gfhost = text.isEmpty() ? "localhost" : text;
			gfport = "4848";
		}
		return null;
	}
	public String getServer() {
		return gfhost + ":" + gfport;
	}
	public boolean isServerLocal() {
		return gfhost.equalsIgnoreCase("localhost") || gfhost.equals("127.0.0.1");
	}

}
