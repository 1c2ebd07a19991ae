/*
 * Starts the installer as either a Swing wizard or a console dialog, chosen by command-line
 * switches. main reads the switches and loads an optional setup file. That file is either an XML
 * setup document or an XML properties file from an earlier configuration, and main hands what it
 * loaded to the chosen front end. The console path drives a Setup object directly: start, then one
 * validated prompt per setting, then create or migrate, doInstall and finish. The GUI path builds
 * a frame around SetupPane on the Swing event thread.
 */
package org.rentario.setup;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class Loader {
	/**
	 * Switches are scanned left to right. -t or /t selects the console dialog, and -f or /f takes
	 * the next argument as a file path. A missing path, or any failure reading the file, prints a
	 * message and returns without starting setup. Other arguments are ignored.
	 */
	public static void main(String[] args) {
		boolean useGraphics = true;
		org.w3c.dom.Document setupDoc = null;
		Properties upgradeFrom = null;
		for (int i = 0; i < args.length; i++) {
			String p = args[i];
			if ("-t".equals(p) || "/t".equals(p)) {
				useGraphics = false;
			} else if ("-f".equals(p) || "/f".equals(p)) {
				// The path is the next argument, so i moves past it; when -f is the last argument,
				// the length check catches it.
				i++;
				if (i == args.length) {
					System.out.println("after "+p+" you must specify filepath.");
					return;
				}
				String fileName = args[i];

				try {
					DocumentBuilderFactory dbf =
						DocumentBuilderFactory.newInstance();
					dbf.setNamespaceAware(true);
					// External general and parameter entities and external DTD loading are
					// switched off, so parsing does not fetch anything the file refers to.
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					DocumentBuilder db = dbf.newDocumentBuilder();
					setupDoc = db.parse(new File(fileName));
					// A root element named properties marks a file in XML properties format. The
					// DOM is dropped, setupDoc becomes null, and the same file is read again
					// through Properties.loadFromXML as the earlier configuration.
					if ("properties".
							equals(setupDoc.getDocumentElement().
									getNodeName())) {
						setupDoc = null;
						upgradeFrom = new Properties();
						upgradeFrom.
							loadFromXML(
									new FileInputStream(fileName));
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("Invalid file specified.");
					return;
				}
			}
		}

		// The GUI is built on the Swing event thread through invokeLater; the console dialog runs
		// on the calling thread.
		if (useGraphics)
			SwingUtilities.invokeLater(
					new GUILauncher(setupDoc,upgradeFrom));
		else
			setup(setupDoc,upgradeFrom);
	}

	/**
	 * Runnable that builds and shows the setup window, holding the parsed document and the earlier
	 * configuration until run is called on the event thread.
	 */
	private static class GUILauncher implements Runnable {
		org.w3c.dom.Document setupDoc = null;
		Properties upgradeFrom;

		GUILauncher(org.w3c.dom.Document doc, Properties props) {
			setupDoc=doc;
			upgradeFrom=props;
		}

		public void run() {
			JFrame frame = new JFrame("Rentario Setup");
			// If the default locale is not Russian, the frame takes the first Russian locale
			// listed by getAvailableLocales; if none is listed, the default stays.
			java.util.Locale locale = java.util.Locale.getDefault();
			if (!"ru".equals(locale.getLanguage()))
				for (java.util.Locale l : java.util.Locale.getAvailableLocales())
					if ("ru".equals(l.getLanguage())) {
						locale = l;
						break;
					}
			frame.setLocale(locale);
			frame.setPreferredSize(new Dimension(400,300));
			Point p = GraphicsEnvironment.
					getLocalGraphicsEnvironment().
					getCenterPoint();
			
			// Shifting the screen centre by half of the 400 by 300 preferred size centres the
			// window; e.g. a centre of 960,540 gives a location of 760,390.
			p.translate(-200,-150);
			frame.setLocation(p);
			// A failure reading the icon resource is printed and skips the close-operation call
			// after it; the window is still built and shown.
			try {
				frame.setTitle("Rentario");
				frame.setIconImage(new ImageIcon(ImageIO.read(getClass().getClassLoader().getResourceAsStream("org/rentario/setup/ui/icon.gif"))).getImage());
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			} catch (Exception e) {e.printStackTrace();}
			// SetupPane is also the window listener, so closing the frame goes through its
			// windowClosing. If its constructor throws FileNotFoundException, the frame is still
			// packed and shown without the pane.
			try {
				SetupPane pane = new SetupPane(setupDoc,upgradeFrom);
				frame.add(pane);
				frame.addWindowListener(pane);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			frame.pack();
			frame.setVisible(true);
		}
	}

	/**
	 * Each setting uses the same loop: print a prompt, read one line and pass it to the Setup
	 * setter. While the setter returns an error text, print it and ask again, clearing the buffer
	 * each time. Any exception, including end of input, prints its stack trace and ends the dialog
	 * without calling finish.
	 */
	private static void setup(org.w3c.dom.Document setupDoc, Properties upgradeFrom) {
		try {
		java.io.InputStreamReader reader = new java.io.InputStreamReader(System.in);
		// One 1024-character buffer is reused for every answer. A longer answer makes put throw
		// BufferOverflowException, which ends the dialog.
		java.nio.CharBuffer buff = java.nio.CharBuffer.allocate(1024);
		Setup setup = new Setup(setupDoc);
		setup.start();

		String err = null;
		do {
			System.out.println("Enter full path to asadmin utility:");
			read(reader, buff);
			err = setup.setAsadminPath(buff.toString());
			if (err != null)
				System.out.println(err);
			// read flipped the buffer, so clear restores position and limit; without it the next
			// answer would be written into the shortened limit of the previous one.
			buff.clear();
		} while (err != null);
		
		do {
			System.out.println("Enter glassfish administrator password:");
			read(reader, buff);
			err = setup.setAsadminPassword(buff.toString());
			if (err != null)
				System.out.println(err);
			buff.clear();
		} while (err != null);
		
		do {
			System.out.println("Enter ip address used by this server (default 127.0.0.1):");
			read(reader, buff);
			err = setup.setAppHost(buff.toString());
			if (err != null)
				System.out.println(err);
			buff.clear();
		} while (err != null);
		
		// The domain is asked only when Setup has none yet. The answer is a 1-based menu number,
		// e.g. 2 picks domains.get(1), and a non-number or out-of-range number becomes the error
		// text through the exception message. An empty domain list throws and ends the dialog.
		if (setup.getTargetDomain()==null)
			do {
				java.util.ArrayList<String> domains = setup.getAvailableDomains();
				if (domains.size()>0) {
					System.out.println("Select domain for install:");
					int i=1;
					for (String n : domains)
						System.out.println((i++)+". "+n);
					read(reader, buff);
					try {
						err = setup.setTargetDomain(domains.get(Integer.parseInt(buff.toString())-1));
					} catch (Exception e) {
						err=e.getMessage();
					}
					if (err != null)
						System.out.println(err);
				} else 
					throw new Exception("Application server is not running");
				buff.clear();
			} while (err != null);
		
		
		// Every earlier loop exits with err null, so with no clusters this loop prints nothing,
		// runs once and leaves the target server unset. Otherwise the choice works like the domain
		// menu and goes to setTargetServer.
		do {
			java.util.ArrayList<String> clusters = setup.getAvailableClusters();
			if (clusters.size()>0) {
				System.out.println("Select cluster for install:");
				int i=1;
				for (String n : clusters)
					System.out.println((i++)+". "+n);
				read(reader, buff);
				try {
					err = setup.setTargetServer(clusters.get(Integer.parseInt(buff.toString())-1));
				} catch (Exception e) {
					err=e.getMessage();
				}
			}
			
			if (err != null)
				System.out.println(err);
			buff.clear();
		} while (err != null);
		
		// The dialect menu is only printed; MySQL is set without reading an answer.
		System.out.println("Select SQL Dialect of database:");
		System.out.println("1.MySQL");
		System.out.println("2.Oracle");
		System.out.println("3.MS SQL");
		System.out.println("4.Postgress");
		System.out.println("1 entered (MySQL only available now)");
		setup.setSQLDialect(org.rentario.jdbc.SQL.MYSQL.getCode());
		
		// Repeats until the driver is found. An answer starting with lowercase y calls
		// installJdbcDriver; anything else, including an empty line, prints a hint and checks
		// again.
		while (!setup.checkJdbcDriver()) {
			System.out.println("Jdbc driver is not found in server libraris");
			System.out.println("install it? ( y - yes, n - no)");
			read(reader, buff);
			if (buff.length() > 0 && buff.charAt(0)=='y')
				setup.installJdbcDriver();
			else
				System.out.println("copy driver into domain/lib catalog and try again");
			buff.clear();
		}
		do {
			// The prompt shows Setup's current URL as the default.
			System.out.println("Enter main database server url (default '"+setup.getDatabaseUrl()+"'):");
			read(reader, buff);
			err = setup.setDatabaseUrl(buff.toString());
			if (err != null)
				System.out.println(err);
			buff.clear();
		} while (err != null);
		do {
			System.out.println("Enter main database name (default 'rentario'):");
			read(reader, buff);
			err = setup.setDatabaseName(buff.toString());
			if (err != null)
				System.out.println(err);
			buff.clear();
		} while (err != null);
		do {
			System.out.println("Enter new main database datasource name (default 'rentario'):");
			read(reader, buff);
			err = setup.setDatasourceName(buff.toString());
			if (err != null)
				System.out.println(err);
			buff.clear();
		} while (err != null);
		// The user and his password are asked unless the earlier configuration holds them; the web
		// app's saved profile does not.
		if (upgradeFrom == null || upgradeFrom.getProperty("rentario.jdbc.login") == null) {
			do {
				System.out.println("Enter databases User name (default 'rentario'):");
				read(reader, buff);
				err = setup.setDatabaseUser(buff.toString());
				if (err != null)
					System.out.println(err);
				buff.clear();
			} while (err != null);
			do {
				System.out.println("Enter databases User password:");
				read(reader, buff);
				err = setup.setDatabasePassword(buff.toString());
				if (err != null)
					System.out.println(err);
				buff.clear();
			} while (err != null);
		} else {
			// Both values come from the earlier configuration, and the setters' results are not
			// checked here.
			setup.setDatabaseUser(upgradeFrom.getProperty("rentario.jdbc.login"));
			setup.setDatabasePassword(upgradeFrom.getProperty("rentario.jdbc.password"));
		}
		// If the main database cannot be reached with the given user, administrator credentials
		// are asked. If that check fails too, the dialog returns without create, doInstall or
		// finish.
		if (!setup.checkConnection()) {
			System.out.println("Database connection is not established.");
			do {
				System.out.println("Enter SQL administrator name (default 'root'):");
				read(reader, buff);
				err = setup.setSqlAdminName(buff.toString());
				if (err != null)
					System.out.println(err);
				buff.clear();
			} while (err != null);
			do {
				System.out.println("Enter SQL administrator password:");
				read(reader, buff);
				err = setup.setSqlAdminPassword(buff.toString());
				if (err != null)
					System.out.println(err);
				buff.clear();
			} while (err != null);
			if (!setup.checkAdminConnection()) {
				System.out.println("Database connection is not established. Exiting.");
				return;
			} else
				System.out.println("Ok.");
		}

		do {
			// The main database URL is offered as the default storage URL.
			System.out.println("Enter file-storage database server url (default '"
					+setup.getDatabaseUrl()+"'):");
			read(reader, buff);
			err = setup.setStorageUrl(buff.toString());
			if (err != null)
				System.out.println(err);
			buff.clear();
		} while (err != null);
		do {
			System.out.println("Enter file-storage database name (default 'rentario_s0'):");
			read(reader, buff);
			err = setup.setStorageName(buff.toString());
			if (err != null)
				System.out.println(err);
			buff.clear();
		} while (err != null);
		// A storage URL equal to the main URL as an exact string means one server. The storage
		// datasource name is set to null, and no separate storage user or password is asked.
		if (setup.getStorageUrl().equals(setup.getDatabaseUrl())) {
			setup.setStorageDatasourceName(null);
		} else {
			do {
				System.out.println("Enter new file-storage database datasource name (default 'rentario-s0'):");
				read(reader, buff);
				err = setup.setStorageDatasourceName(buff.toString());
				if (err != null)
					System.out.println(err);
				buff.clear();
			} while (err != null);
			do {
				System.out.println("Enter file-storage database User name (default 'rentario'):");
				read(reader, buff);
				err = setup.setStorageUser(buff.toString());
				if (err != null)
					System.out.println(err);
				buff.clear();
			} while (err != null);
			do {
				System.out.println("Enter file-storage database User password:");
				read(reader, buff);
				err = setup.setStoragePassword(buff.toString());
				if (err != null)
					System.out.println(err);
				buff.clear();
			} while (err != null);
		}
		// Same fallback as for the main database: storage administrator credentials are asked, and
		// a second failed check ends the dialog.
		if (!setup.checkStorageConnection()) {
			System.out.println("Database connection is not established.");
			do {
				System.out.println("Enter storage server administrator name (default 'root'):");
				read(reader, buff);
				err = setup.setStorageAdminName(buff.toString());
				if (err != null)
					System.out.println(err);
				buff.clear();
			} while (err != null);
			do {
				System.out.println("Enter storage server administrator password:");
				read(reader, buff);
				err = setup.setStorageAdminPassword(buff.toString());
				if (err != null)
					System.out.println(err);
				buff.clear();
			} while (err != null);
			if (!setup.checkStorageAdminConnection()) {
				System.out.println("Database connection is not established. Exiting.");
				return;
			} else
				System.out.println("Ok.");
		}

		// Organization name and administrator password are asked only on a fresh install, not when
		// upgrading from an earlier configuration.
		if (upgradeFrom==null) {
			do {
				System.out.println("Enter short name of youre organization:");
				read(reader, buff);
				err = setup.setOrgName(buff.toString());
				if (err != null)
					System.out.println(err);
				buff.clear();
			} while (err != null);
			do {
				System.out.println("Enter Rentario administrator password:");
				read(reader, buff);
				err = setup.setDoceAdminPassword(buff.toString());
				if (err != null)
					System.out.println(err);
				buff.clear();
			} while (err != null);
		}

		System.out.println("Try to create database tables.");

		// A fresh install creates the tables; an upgrade passes the earlier configuration to
		// migrate. Both receive null as their last argument.
		if (upgradeFrom == null) {
			setup.create(null);
			System.out.println("Ok.");
		} else {
			setup.migrate(upgradeFrom, null);
			System.out.println("Ok.");
		}

		// finish is the last Setup call, after doInstall; an exception anywhere earlier skips
		// both.
		setup.doInstall();
		setup.finish();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads one line of the answer into buff, without its line end, and flips buff so that
	 * toString and charAt see the answer. The end of input ends the dialog.
	 */
	private static void read(java.io.Reader reader, java.nio.CharBuffer buff) throws java.io.IOException {
		int c;
		// Characters are read one at a time up to '\n', and each '\r' is dropped, so "yes\r\n" and
		// "yes\n" both put "yes".
		while ((c = reader.read()) >= 0 && c != '\n')
			if (c != '\r') buff.put((char) c);
		// End of input with nothing read throws EOFException. End of input after some characters
		// returns them as the last answer.
		if (c < 0 && buff.position() == 0) throw new java.io.EOFException("no more answers");
		buff.flip();
	}
}
