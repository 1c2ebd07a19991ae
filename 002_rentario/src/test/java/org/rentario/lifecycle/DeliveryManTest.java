/*
 * Starts one mail server and one XMPP server on free ports for the whole class, then in each test
 * makes a database, points the site profile at those servers, queues messages or tasks in a
 * session, closes it and runs DeliveryMan once through ThreadRun. Results are read back three
 * ways: the stored messages' sent flags, the mail GreenMail received, and, for XMPP, a Smack
 * client logged in as the recipient that collects incoming messages. Each test uses its own
 * database; the two servers are the state the tests share.
 */
package org.rentario.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.rentario.base.DoceMessage;
import org.rentario.base.DoceSiteProfile;
import org.rentario.base.RunTypes;
import org.rentario.base.Rentario;
import org.rentario.dir.Comm;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;
import org.rentario.dir.comm.CommType;
import org.rentario.ecm.DoceDocument;
import org.rentario.ecm.DoceProfile;
import org.rentario.ecm.DoceTask;
import org.rentario.ecm.ECM;
import org.rentario.utils.TestDatabase;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** DeliveryMan against a real SMTP server (GreenMail) and XMPP server (Vysper) on loopback. */
public class DeliveryManTest {
	/**
	 * Domain of the in-test XMPP server; the XMPP accounts and the employees' mail addresses are
	 * all in it, and the TLS key pair is issued for it.
	 */
	private static final String DOMAIN = "rentario.test";
	private static GreenMail smtp;
	private static XMPPServer xmpp;
	private static int xmppPort;

	/**
	 * Binding to port 0 lets the OS choose a free port; the socket is closed at once, so the port
	 * is only likely to stay free until a server binds it.
	 */
	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}

	@BeforeClass
	public static void servers() throws Exception {
		smtp = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		File keys = new File("target/rt_thr_xmpp.jks");
		// keytool -genkeypair fails when the alias already exists in the keystore, so a file left
		// by an earlier run is removed first.
		keys.delete();
		Process kt = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", keys.getPath(), "-storetype", "JKS", "-storepass", "secret", "-keypass", "secret",
				"-alias", DOMAIN, "-keyalg", "RSA", "-dname", "CN=" + DOMAIN).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// A non-zero keytool exit fails setup here, before the XMPP server is given a keystore
		// without the key.
		assertEquals(0, kt.waitFor());
		MemoryStorageProviderRegistry users = new MemoryStorageProviderRegistry();
		AccountManagement am = (AccountManagement) users.retrieve(AccountManagement.class);
		// Accounts for the sending robot and for Petrov, the only XMPP recipient; the passwords
		// must match the site profile below and the reader's login.
		am.addUser(EntityImpl.parseUnchecked("rentario@" + DOMAIN), "robot-secret");
		am.addUser(EntityImpl.parseUnchecked("petrov@" + DOMAIN), "petrov-secret");
		xmpp = new XMPPServer(DOMAIN);
		TCPEndpoint endpoint = new TCPEndpoint();
		endpoint.setPort(xmppPort = freePort());
		xmpp.addEndpoint(endpoint);
		xmpp.setStorageProviderRegistry(users);
		xmpp.setTLSCertificateInfo(keys, "secret");
		xmpp.start();
	}

	@AfterClass
	public static void stop() {
		// The null checks let teardown run even when setup failed before a server was made.
		if (smtp != null) smtp.stop();
		if (xmpp != null) xmpp.stop();
	}

	private static Employee withComm(String lastName, String login, CommType.TYPES type, String address) throws Exception {
		Employee e = ThreadRun.employee(lastName, login);
		Comm comm = new Comm(e);
		comm.setType(type);
		comm.setAddress(address);
		e.setComm(comm);
		// The one comm is also the only preferred comm, the channel the delivery is expected to
		// use for this employee.
		e.setPreferedComms(Collections.singleton(comm));
		e.save(Rentario.getConnection());
		return e;
	}

	@Test
	public void messagesGoToPreferredMailAndXmpp() throws Exception {
		Properties p = TestDatabase.create("rt_thr_messages");
		Connection c = TestDatabase.connect();
		Employee ivanov, petrov, admin;
		try {
			Rentario.startSession(p, new EcmSystem(), c);
			// as the preferences page stores them: unset values as ""
			DoceProfile site = Rentario.getSiteProfile();
			site.setString(DoceSiteProfile.DEFAULT_COMM.name(), "");
			site.setString(DoceSiteProfile.SMTP_RELAY_ADDR.name(), "127.0.0.1");
			// The port is read from the running SMTP server, so it matches the free port setup
			// chose.
			site.setString(DoceSiteProfile.SMTP_RELAY_PORT.name(), Integer.toString(smtp.getSmtp().getPort()));
			site.setString(DoceSiteProfile.SMTP_USER_NAME.name(), "");
			site.setPassword(DoceSiteProfile.SMTP_USER_PASSWORD.name(), "");
			site.setString(DoceSiteProfile.SMTP_USER_ADDR.name(), "rentario@" + DOMAIN);
			site.setString(DoceSiteProfile.XMPP_SERVER_ADDR.name(), "127.0.0.1");
			site.setString(DoceSiteProfile.XMPP_SERVER_PORT.name(), Integer.toString(xmppPort));
			site.setString(DoceSiteProfile.XMPP_USER_NAME.name(), "rentario@" + DOMAIN);
			site.setPassword(DoceSiteProfile.XMPP_USER_PASSWORD.name(), "robot-secret");
			site.save();
			ivanov = withComm("Иванов", "ivanov", CommType.TYPES.SMTP, "ivanov@" + DOMAIN);
			petrov = withComm("Петров", "petrov", CommType.TYPES.XMPP, "petrov@" + DOMAIN);
			admin = Directory.getUserByLogin("admin", c, Rentario.getCurrentUser());
			// The messages are sent in the admin session, which makes the administrator their
			// sender; the final check looks for Администратор in the mail subject.
			Rentario.startSession("admin", p, admin, c);
			// the administrator has no comms: no default comm is set either
			for (Employee to : new Employee[] { ivanov, petrov, admin }) {
				DoceMessage m = new DoceMessage(to, null, c);
				m.setMessage("Совещание в 10:00");
				// The message is stored for DeliveryMan, which marks it sent once passed on; the
				// retry below works by clearing that mark.
				m.send(c);
			}
		} finally {
			Rentario.stopSession();
			c.close();
		}
		// The reader logs in and starts collecting before DeliveryMan runs, so Petrov's message
		// cannot arrive while nobody listens.
		XMPPConnection reader = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", xmppPort, DOMAIN));
		reader.connect();
		reader.login("petrov", "petrov-secret");
		PacketCollector inbox = reader.createPacketCollector(new PacketTypeFilter(Message.class));
		try {
			ThreadRun.once(new DeliveryMan(), p);
			// Waits up to 10000 ms for the first message; null means none came in that time.
			Message im = (Message) inbox.nextResult(10000);
			// The in-test server now and then drops a message whose sender disconnects right after
			// it: Petrov's message is then marked unsent and delivered again, twice at most.
			for (int i = 0; im == null && i < 2; i++) {
				// Clearing message_sended for Petrov makes the next DeliveryMan run pick his
				// message again; with at most two retries the message is sent three times at most.
				try (Connection u = TestDatabase.connect();
						PreparedStatement st = u.prepareStatement("UPDATE rt_thr_messages.message SET message_sended=0 WHERE message_recipient=?")) {
					st.setInt(1, petrov.getLID());
					st.executeUpdate();
				}
				ThreadRun.once(new DeliveryMan(), p);
				im = (Message) inbox.nextResult(10000);
			}
			assertTrue(im != null && im.toXML().contains("Совещание в 10:00"));
		} finally {
			reader.disconnect();
		}
		c = TestDatabase.connect();
		try {
			Rentario.startSession(p, new EcmSystem(), c);
			for (Employee to : new Employee[] { ivanov, petrov, admin })
				assertTrue(DoceMessage.find(to, c).firstElement().isSendedToComm());
		} finally {
			Rentario.stopSession();
			c.close();
		}
		MimeMessage[] mail = smtp.getReceivedMessages();
		// Only Ivanov prefers mail, so exactly one mail is expected: Petrov's goes by XMPP and the
		// administrator has no comm.
		assertEquals(1, mail.length);
		assertEquals("ivanov@" + DOMAIN, mail[0].getAllRecipients()[0].toString());
		assertTrue(mail[0].getSubject().contains("Администратор"));
		// The mail is multipart; its first body part holds the message text.
		assertTrue(((MimeMultipart) mail[0].getContent()).getBodyPart(0).getContent().toString().contains("Совещание в 10:00"));
	}

	@Test
	public void newTaskDeliveredAndOverdueAlerted() throws Exception {
		Properties p = TestDatabase.create("rt_thr_tasks");
		Connection c = TestDatabase.connect();
		Employee ivanov;
		DoceTask queued, overdue;
		try {
			Rentario.startSession(p, new EcmSystem(), c);
			DoceProfile site = Rentario.getSiteProfile();
			site.setString(DoceSiteProfile.SMTP_RELAY_ADDR.name(), "127.0.0.1");
			site.setString(DoceSiteProfile.SMTP_RELAY_PORT.name(), Integer.toString(smtp.getSmtp().getPort()));
			site.setString(DoceSiteProfile.SMTP_USER_ADDR.name(), "rentario@" + DOMAIN);
			site.save();
			// A mail address different from the other test's lets the final loop pick this alert
			// out of everything GreenMail received.
			ivanov = withComm("Иванов", "ivanov", CommType.TYPES.SMTP, "alerts@" + DOMAIN);
			Rentario.startSession("admin", p, Directory.getUserByLogin("admin", c, Rentario.getCurrentUser()), c);
			DoceDocument doc = new DoceDocument();
			doc.setDisplayName("О поставке");
			doc.save();
			// a task left at status 0 (delivery), as one that came from another site
			queued = doc.composeTask(null, RunTypes.TODO, ivanov, null);
			queued.setSubject("Подготовить договор");
			// After the run this task must be at S_DELIVERED, with a message to Ivanov that
			// carries its subject.
			queued.setWfTask(DoceTask.REQUEST_NO);
			queued.save();
			Calendar yesterday = Calendar.getInstance();
			yesterday.add(Calendar.DAY_OF_YEAR, -1);
			// Due yesterday, so the task is already overdue when the thread runs.
			overdue = doc.composeTask(null, RunTypes.TODO, ivanov, yesterday.getTime());
			overdue.setSubject("Согласовать смету");
			overdue.save();
			// its next alert has come
			PreparedStatement st = c.prepareStatement("UPDATE `rt_thr_tasks`.`task` SET `task_alert_date`=? WHERE `task_lid`=?");
			st.setTimestamp(1, new Timestamp(yesterday.getTimeInMillis()));
			st.setInt(2, overdue.getLID());
			st.executeUpdate();
			st.close();
		} finally {
			Rentario.stopSession();
			c.close();
		}
		ThreadRun.once(new DeliveryMan(), p);
		c = TestDatabase.connect();
		try {
			// Read back as Ivanov, the executor, on a new connection.
			Rentario.startSession("ivanov", p, ivanov, c);
			DoceTask t = (DoceTask) ECM.getContainer(queued.getLID());
			assertEquals(DoceTask.S_DELIVERED, t.getStatus());
			assertEquals("Подготовить договор", DoceMessage.find(ivanov, t, c).getMessage());
			t = (DoceTask) ECM.getContainer(overdue.getLID());
			assertTrue(DoceMessage.find(ivanov, t, c).getMessage().startsWith("ВНИМАНИЕ!!! Истёк срок исполнения: Согласовать смету"));
			// The next alert must lie in the future after the run, so a following run does not
			// send the same alert again at once.
			assertTrue(t.getNextAlert().after(new Date()));
		} finally {
			Rentario.stopSession();
			c.close();
		}
		// the alert, sent by the system user, reaches the executor by mail
		boolean mailed = false;
		// Every received mail is scanned, since the inbox can also hold the queued task's mail and
		// the other test's mail.
		for (MimeMessage mail : smtp.getReceivedMessages())
			mailed |= mail.getAllRecipients()[0].toString().equals("alerts@" + DOMAIN) && ((MimeMultipart) mail.getContent())
					.getBodyPart(0).getContent().toString().contains("ВНИМАНИЕ!!! Истёк срок исполнения: Согласовать смету");
		assertTrue(mailed);
	}
}
