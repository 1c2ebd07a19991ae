/*
 * Drives the web app running in Jetty over HTTP the way a browser would, against a database that
 * TestDatabase creates. Before each test, admin logs in with a fresh cookie store. Each action is
 * then posted prefixed by the token scraped from the last page, and the test checks either the
 * returned HTML or rows read straight from the database. Objects a test needs beforehand are made
 * in-process through Rentario sessions on a direct JDBC connection, and each of those sessions is
 * stopped in a finally block before the HTTP steps begin. The field page carries the latest
 * response from step to step, so every find reads what the previous request returned and the steps
 * must run in order.
 */
package org.rentario.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.rentario.DoceXMLdataObject;
import org.rentario.base.DoceACL;
import org.rentario.base.DoceContainer;
import org.rentario.base.DoceSiteProfile;
import org.rentario.base.Rentario;
import org.rentario.dir.Comm;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;
import org.rentario.dir.Org;
import org.rentario.dir.comm.CommType;
import org.rentario.ecm.DoceAttachment;
import org.rentario.ecm.DoceDocument;
import org.rentario.ecm.DoceFolder;
import org.rentario.ecm.DoceProfile;
import org.rentario.ecm.DoceTemplate;
import org.rentario.ecm.ECM;
import org.rentario.lifecycle.EcmSystem;
import org.rentario.utils.TestDatabase;

/**
 * Portal actions posted as the portal page posts them (DocePortal.doPost, DocePortalContext.doAction),
 * by admin logged in to the web app in Jetty on a database made by the install code.
 */
public class PortalActionsTest {
	/**
	 * Name of the schema TestDatabase creates. It is also prefixed to table names in queries that
	 * run on TestDatabase.connect().
	 */
	private static final String DB = "rt_portal_actions";
	/**
	 * Connection properties returned by TestDatabase.create, passed to every in-process
	 * Rentario.startSession.
	 */
	private static Properties props;
	private static Server server;
	private static String root;
	/**
	 * HTML of the most recent response. act, find and selectedPart all read it, and act and
	 * request overwrite it.
	 */
	private String page;

	@BeforeClass
	public static void start() throws Exception {
		props = TestDatabase.create(DB);
		// Deleted before the server starts and again after it stops, so no rentario.properties
		// left in the working directory carries over between runs.
		new File("rentario.properties").delete();
		server = TestWebApp.start(DB);
		// Base URL to which portal paths, logo, foto and nameslist.jsp are appended.
		root = TestWebApp.host(server) + "/rentario/";
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null)
			server.stop();
		new File("rentario.properties").delete();
	}

	@Before
	public void login() throws Exception {
		// A new CookieManager drops the old session cookie, so each login starts a new server
		// session; calling login() again inside a test relies on this.
		CookieHandler.setDefault(new CookieManager());
		// The answer to the credentials post is the portal page, whose token the first act reads.
		page = request("portal", "login=admin&password=" + TestDatabase.ADMIN_PASSWORD);
	}

	@Test
	public void newPageGetsAPortletMovedToAnotherColumn() throws Exception {
		act("addPage");
		act("editPage");
		act("epa:CR+");
		// selectedPart() reads the radio checked on the current page, and the first option value
		// in the page is the app that gets added.
		act("epa:addApp", "selectedPart", selectedPart(), "selectedApp", find("<option value=\"(\\w+)\""));
		// The new widget's id is scraped from its epa:mvApp action; the same hex string is matched
		// against HEX(uportlet_uid) in the query below.
		String wid = find("epa:mvApp(\\w+)");
		act("epa:CR+", "selectedPart", "1");
		// selectedPart() is read again after the second epa:CR+, so the widget is moved to
		// whatever part is checked on that page.
		act("epa:mvApp" + wid, "selectedPart", selectedPart());
		act("submitEditPage:");
		// The page row that owns the widget's uportlet row is read back, and its page_data XML
		// must list the widget only in the third ColumnsApps entry, with the first two empty.
		try (Connection c = TestDatabase.connect(); PreparedStatement st = c.prepareStatement("SELECT page_data FROM " + DB
				+ ".page JOIN " + DB + ".uportlet ON page_uid=uportlet_page_uid WHERE HEX(uportlet_uid)=?")) {
			st.setString(1, wid);
			ResultSet rs = st.executeQuery();
			assertTrue(rs.next());
			DoceXMLdataObject data = new DoceXMLdataObject();
			data.setXmlContent(rs.getCharacterStream(1), "root");
			assertEquals(Arrays.asList("", "", wid), data.getStrings("ColumnsApps"));
		}
	}

	@Test
	public void portletOfAReopenedPageGetsOneStoredCopyWhileThePageIsEdited() throws Exception {
		act("addPage");
		act("editPage");
		act("epa:U+-");
		// Two portlets are added, one with selectedPart -1 and one with 1, so the saved page has
		// stored portlets of its own.
		act("epa:addApp", "selectedPart", "-1", "selectedApp", find("<option value=\"(\\w+)\""));
		act("epa:CR+");
		act("epa:addApp", "selectedPart", "1", "selectedApp", find("<option value=\"(\\w+)\""));
		act("submitEditPage:");
		// The page id comes from the page: action of the tab marked portal-page-current.
		String pageId = find("portal-page-current\"><a href=\"javascript:runAction\\('page:(\\w+)'\\)");
		// a new session reads the page from the database: its column portlet is not yet loaded
		login();
		act("page:" + pageId);
		act("editPage");
		act("epa:CR+");
		// Counted after one epa:CR+ and compared after a second identical step: the repeat must
		// not add uportlet rows for the page.
		int stored = portletsOfPage(pageId);
		act("epa:CR+");
		assertEquals(stored, portletsOfPage(pageId));
	}

	@Test
	public void cancelInThePageEditorBringsBackARemovedPortlet() throws Exception {
		act("editPage");
		// The first widget that offers remApp is removed; after cancel, the rendered page must
		// again hold an element with that id.
		String wid = find("epa:remApp(\\w+)");
		act("epa:remApp" + wid);
		act("cancelEditPage:");
		assertTrue(page, page.contains("id=\"" + wid + "\""));
	}

	@Test
	public void helpOfASidePortletShowsThePortalHelpUntilItsViewIsClicked() throws Exception {
		// The first help: action found identifies the portlet, and the same id builds the view:
		// action scraped once help is open.
		String id = find("runAction\\('help:(\\w+)'\\);");
		act("help:" + id);
		assertTrue(page, page.contains("<h4>Справка</h4>"));
		act(find("runAction\\('(view:" + id + ")'\\)"));
		assertFalse(page, page.contains("<h4>Справка</h4>"));
	}

	@Test
	public void cancelInEditModeReturnsThePortletToViewMode() throws Exception {
		act("edit:" + find("runAction\\('edit:(\\w+)'\\)"));
		// The Cancel button's location.href target is fetched by GET rather than posted as an
		// action. The view: action must be gone both from that response and from a fresh portal
		// GET.
		page = request(find("location.href='/rentario/([^']+)'\">Отмена"), null);
		assertFalse(page, page.contains("runAction('view:"));
		page = request("portal", null);
		assertFalse(page, page.contains("runAction('view:"));
	}

	@Test
	public void documentGoesToFavouritesAndIntoAndOutOfAFolder() throws Exception {
		String doc, folder, me;
		// A system session is needed first to look admin up; the session is then restarted as
		// admin, so the folder and document are saved under his session.
		try (Connection c = connect()) {
			Rentario.startSession(props, new EcmSystem(), c);
			Employee admin = Directory.getUserByLogin("admin", c, new EcmSystem());
			Rentario.startSession(props, admin, c);
			try {
				DoceFolder f = new DoceFolder((DoceContainer) null);
				f.setDisplayName("Папка");
				f.save();
				// The template is looked up in the group keyed by the empty string by its display
				// name, then loaded through ECM.
				DoceTemplate t = (DoceTemplate) ECM.getContent(DoceTemplate.getTemplates(admin, null).get("").get("Служебная записка"));
				DoceDocument d = new DoceDocument();
				d.setTemplateId(t.getLID());
				d.setType(t.getDocType());
				d.setDisplayName("Документ");
				d.setAccessLevel(admin, 100, DoceACL.PLAINS.BASE);
				d.save();
				// Ids are kept as strings because the session ends in finally before any HTTP
				// step.
				doc = d.getUniversalID().toString();
				folder = f.getUniversalID().toString();
				me = admin.getUniversalID().toString();
			} finally {
				Rentario.stopSession();
			}
		}
		// removed reads content_remove of the link row. The expected sequence is 0 after atf
		// (admin's own container, keyed by his id), 0 after add2fold, 1 after each rm4fold, and 0
		// again when the document is added back.
		act("atf:" + doc);
		assertEquals(Integer.valueOf(0), removed(doc, me));
		act("add2fold:" + doc + ":" + folder);
		assertEquals(Integer.valueOf(0), removed(doc, folder));
		act("rm4fold:" + doc + ":" + folder);
		assertEquals(Integer.valueOf(1), removed(doc, folder));
		act("rm4fold:" + doc + ":" + me);
		assertEquals(Integer.valueOf(1), removed(doc, me));
		act("add2fold:" + doc + ":" + folder);
		assertEquals(Integer.valueOf(0), removed(doc, folder));
		act("atf:" + doc);
		assertEquals(Integer.valueOf(0), removed(doc, me));
		// The card URL repeats the document id, and the card must offer the favourites, folder and
		// copy-link controls for that id.
		page = request("portal/" + doc + "/" + doc, null);
		assertTrue(page, page.contains("apps/add2favor.jsp?id=" + doc) && page.contains("apps/foldman.jsp?id=" + doc) && page.contains("copyLinkTo:" + doc));
	}

	@Test
	public void preferenceSavedThroughThePreferencesPortletIsInTheSiteProfile() throws Exception {
		act("open.preferences");
		// The namespace keeps its trailing underscore for field names and loses it in the action.
		// For example, ns "p_" gives the action a:p:action: and the field p_smtpHost.
		String ns = find("name=\"(\\w+_)smtpHost\"");
		act("a:" + ns.substring(0, ns.length() - 1) + ":action:", ns + "preferNullComm", "true", ns + "smtpHost", "mail.test",
				ns + "portalTitle", "Портал для проверки");
		// The new portal title is checked on the response to the same post.
		assertTrue(page.contains("<title>Портал для проверки</title>"));
		try (Connection c = connect()) {
			Rentario.startSession(props, new EcmSystem(), c);
			try {
				// The profile key is the enum constant's name.
				assertEquals("mail.test", Rentario.getSiteProfile().getString(DoceSiteProfile.SMTP_RELAY_ADDR.name()));
				// admin as the web app stored him, not as an earlier test left him in this thread's cache
				Directory.clear();
				assertTrue(Directory.getUserByLogin("admin", c, new EcmSystem()).isPreferedCommNull());
			} finally {
				Rentario.stopSession();
			}
		}
	}

	@Test
	public void commTickedAsPreferredInThePreferencesStaysPreferred() throws Exception {
		try (Connection c = connect()) {
			// admin(c) leaves a session running as admin, which the finally block stops.
			Employee admin = admin(c);
			Comm comm = new Comm(admin);
			comm.setType(CommType.TYPES.SMTP);
			comm.setAddress("preferred@example.org");
			// Saved as not preferred, so only the later form post can set the flag.
			comm.setPreferred(false);
			admin.setComm(comm);
			admin.save(c);
		} finally {
			Rentario.stopSession();
		}
		// A new login, so the preferences portlet is rendered with the comm just saved.
		login();
		act("open.preferences");
		assertTrue(page, page.contains("telephone_add.png"));
		String ns = find("name=\"(\\w+_)userPreferedComm\"");
		act("a:" + ns.substring(0, ns.length() - 1) + ":action:", ns + "preferNullComm", "false", ns + "userPreferedComm",
				"preferred@example.org");
		try (Connection c = TestDatabase.connect(); PreparedStatement st = c.prepareStatement("SELECT comm_ispreffered FROM " + DB
				+ ".comm WHERE comm_address='preferred@example.org'")) {
			ResultSet rs = st.executeQuery();
			assertTrue(rs.next());
			// A value of 1 in comm_ispreffered shows the ticked choice reached the database.
			assertEquals(1, rs.getInt(1));
		}
	}

	@Test
	public void helpOpensOnABookmarkThatClosesAgain() throws Exception {
		act("open.help");
		assertTrue(page, page.contains("<h4>Справка</h4>"));
		act("closeBookmarks");
		assertFalse(page, page.contains("<h4>Справка</h4>"));
	}

	@Test
	public void preferencesAndHelpClickedTwiceOpenOneTabEach() throws Exception {
		act("open.preferences");
		act("open.preferences");
		act("open.help");
		act("open.help");
		// split gives one more piece than there are matches, so a count of 2 means exactly one
		// close: action per opened tab.
		assertEquals(page, 2, page.split("runAction\\('close:").length - 1);
	}

	@Test
	public void logoIsTheOneStoredInTheSiteProfile() throws Exception {
		// The bytes are stored base64-encoded under IMG_LOGO and must come back unchanged from
		// /logo with type image/png.
		byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
		try (Connection c = connect()) {
			Rentario.startSession(props, new EcmSystem(), c);
			try {
				DoceProfile site = Rentario.getSiteProfile();
				site.setString(DoceSiteProfile.IMG_LOGO.name(), Base64.getEncoder().encodeToString(png));
				site.save();
			} finally {
				Rentario.stopSession();
			}
		}
		HttpURLConnection http = (HttpURLConnection) new URL(root + "logo").openConnection();
		assertEquals("image/png", http.getContentType());
		try (InputStream in = http.getInputStream()) {
			assertArrayEquals(png, in.readAllBytes());
		}
	}

	@Test
	public void contactCardPhotoIsTheEmployeesPhoto() throws Exception {
		byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
		// The photo is handed to setPhoto as a temp file, which is deleted in finally after the
		// save.
		File f = File.createTempFile("rt_photo", ".png");
		Files.write(f.toPath(), png);
		Employee e;
		try (Connection c = connect()) {
			e = new Employee(Org.getRootDepartment(admin(c).getOrgUID()));
			e.setLastName("Фотографов");
			e.setPhoto("photo.png", f);
			e.save(c);
		} finally {
			Rentario.stopSession();
			f.delete();
		}
		HttpURLConnection http = (HttpURLConnection) new URL(root + "foto?id=" + e.getUniversalID()).openConnection();
		try (InputStream in = http.getInputStream()) {
			assertArrayEquals(png, in.readAllBytes());
		}
	}

	@Test
	public void contactCardWithoutPhotoGetsAnImage() throws Exception {
		Employee e = employee("Безфотов");
		HttpURLConnection http = (HttpURLConnection) new URL(root + "foto?id=" + e.getUniversalID()).openConnection();
		// Without a photo, the foto URL must still answer 200 with an image/ content type.
		assertEquals(200, http.getResponseCode());
		assertTrue(http.getContentType(), http.getContentType().startsWith("image/"));
	}

	@Test
	public void namesListAnswersATypedPartWithTheMatchingEmployee() throws Exception {
		Employee e = employee("Петров");
		// enter is a URL-encoded middle part of the last name. The list must hold the new
		// employee's li and must not contain the other name checked.
		String list = request("nameslist.jsp?type=p&enter=" + URLEncoder.encode("етро", "UTF-8"), null);
		assertTrue(list, list.contains("<li id=\"" + e.getUniversalID() + "\"><div>Петров</div>") && !list.contains("Администратор"));
	}

	@Test
	public void cabinetActionOpensThatUsersCabinet() throws Exception {
		String me;
		try (Connection c = connect()) {
			me = admin(c).getUniversalID().toString();
		} finally {
			Rentario.stopSession();
		}
		act("cabinet:" + me);
		// The cabinet portlet's namespace is cabinet_ followed by the user id and an underscore.
		assertTrue(page, page.contains("data-ns=\"cabinet_" + me + "_\""));
	}

	@Test
	public void linkOpensOnItsAddressAndItsCardWithItsTitle() throws Exception {
		String link = link()[0];
		// With redirects not followed, ?redirect must answer with the link's stored URL in
		// Location.
		HttpURLConnection http = (HttpURLConnection) new URL(root + "portal/" + link + "?redirect").openConnection();
		http.setInstanceFollowRedirects(false);
		assertEquals("http://127.0.0.1/site", http.getHeaderField("Location"));
		page = request("portal/" + link + "/" + link, null);
		assertTrue(page, page.contains("value=\"Сайт\"") && page.contains("value=\"http://127.0.0.1/site\""));
		assertTrue(page, page.contains("apps/add2favor.jsp?id=" + link) && page.contains("apps/foldman.jsp?id=" + link) && page.contains("copyLinkTo:" + link));
	}

	@Test
	public void linkIsCopiedIntoAFolderWithTheTitleOfTheFoldersDialog() throws Exception {
		String[] link = link();
		// foldman_ctf_title becomes the copy's title; the query finds the copy by that title among
		// the folder's content.
		act("copy2fold:" + link[0] + ":" + link[1], "foldman_ctf_title", "Копия сайта");
		try (Connection c = connect(); PreparedStatement st = c.prepareStatement("SELECT subj_url FROM content JOIN cnt f ON content_container_lid=f.lid"
				+ " JOIN subj ON content_content_lid=subj_lid WHERE HEX(f.uid)=? AND subj_title='Копия сайта'")) {
			// Dropping the first character of the id string leaves the part compared with
			// HEX(uid), as in removed.
			st.setString(1, link[1].substring(1));
			ResultSet rs = st.executeQuery();
			assertTrue(rs.next());
			assertEquals("http://127.0.0.1/site", rs.getString(1));
		}
	}

	@Test
	public void fileIsCopiedIntoAFolderWithItsFileName() throws Exception {
		String file, folder;
		try (Connection c = connect()) {
			admin(c);
			DoceFolder f = new DoceFolder((DoceContainer) null);
			f.setDisplayName("Файлы");
			f.save();
			File tmp = File.createTempFile("copy", ".txt");
			Files.write(tmp.toPath(), "текст".getBytes("UTF-8"));
			DoceAttachment a = new DoceAttachment(f, true);
			a.setDisplayName("Файл");
			a.setFile(tmp, "a.txt");
			a.save();
			file = a.getUniversalID().toString();
			folder = f.getUniversalID().toString();
		} finally {
			Rentario.stopSession();
		}
		// The posted title differs from the display name, so the row is found by the title the
		// dialog sent.
		act("copy2fold:" + file + ":" + folder, "foldman_ctf_title", "Копия файла");
		try (Connection c = connect(); PreparedStatement st = c.prepareStatement("SELECT attach_filename FROM content JOIN cnt f ON content_container_lid=f.lid"
				+ " JOIN subj ON content_content_lid=subj_lid JOIN attach ON attach_lid=subj_lid WHERE HEX(f.uid)=? AND subj_title='Копия файла'")) {
			st.setString(1, folder.substring(1));
			ResultSet rs = st.executeQuery();
			assertTrue(rs.next());
			// The copy keeps the file name given to setFile, not the temp file's name.
			assertEquals("a.txt", rs.getString(1));
		}
	}

	/** A link "Сайт" made by admin in a new folder: the ids of the link and of the folder. */
	private static String[] link() throws Exception {
		// Ids are returned as strings because the session is stopped in finally before the caller
		// uses them.
		try (Connection c = connect()) {
			admin(c);
			DoceFolder f = new DoceFolder((DoceContainer) null);
			f.setDisplayName("Ссылки");
			f.save();
			DoceAttachment a = new DoceAttachment(f, false);
			a.setDisplayName("Сайт");
			a.setUrlLink("http://127.0.0.1/site");
			a.save();
			return new String[] { a.getUniversalID().toString(), f.getUniversalID().toString() };
		} finally {
			Rentario.stopSession();
		}
	}

	/** Admin of the test database, the test thread's session started as him on connection c. */
	private static Employee admin(Connection c) throws Exception {
		// Looking admin up needs a session first, so it starts as the system and then again as
		// admin. The caller must stop the session.
		Rentario.startSession(props, new EcmSystem(), c);
		Employee admin = Directory.getUserByLogin("admin", c, new EcmSystem());
		Rentario.startSession(props, admin, c);
		return admin;
	}

	/** Posts the action with the action token of the last page and the given field names and values. */
	private void act(String action, String... fields) throws Exception {
		// Every action is prefixed with the token from the last page's portal.token field, which
		// may be empty (\w*); act therefore needs a page that contains that field.
		StringBuilder form = new StringBuilder("portal.action=").append(URLEncoder.encode(find("id=\"portal.token\" value=\"(\\w*)\"") + action, "UTF-8"));
		// Fields come as name/value pairs, and i + 1 < length drops a trailing name with no value.
		// For example, act("x", "a", "1", "b") posts only &a=1 after the action.
		for (int i = 0; i + 1 < fields.length; i += 2)
			form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		page = request("portal", form.toString());
	}

	private String selectedPart() {
		// The value may be negative, like the -1 part used above.
		return find("name=\"selectedPart\" value=\"(-?\\d+)\" checked");
	}

	private String find(String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);
		// On a miss, the failure message carries the whole page.
		assertTrue(regex + " in " + page, m.find());
		return m.group(1);
	}

	/** content_remove of the link of content into container, null without a link. */
	private static Integer removed(String content, String container) throws Exception {
		// Only the first matching row is read. With no link row, null is returned, so assertEquals
		// against 0 or 1 also fails when the link is missing.
		try (Connection c = TestDatabase.connect(); PreparedStatement st = c.prepareStatement("SELECT content_remove FROM " + DB + ".content JOIN "
				+ DB + ".cnt d ON content_content_lid=d.lid JOIN " + DB + ".cnt f ON content_container_lid=f.lid WHERE HEX(d.uid)=? AND HEX(f.uid)=?")) {
			st.setString(1, content.substring(1));
			st.setString(2, container.substring(1));
			ResultSet rs = st.executeQuery();
			return rs.next() ? rs.getInt(1) : null;
		}
	}

	/** Stored preference rows (uportlet) of the page. */
	private static int portletsOfPage(String pageId) throws Exception {
		try (Connection c = TestDatabase.connect(); PreparedStatement st = c.prepareStatement("SELECT COUNT(*) FROM " + DB
				+ ".uportlet WHERE HEX(uportlet_page_uid)=?")) {
			st.setString(1, pageId);
			ResultSet rs = st.executeQuery();
			// COUNT(*) always yields one row, so the unchecked next() is enough.
			rs.next();
			return rs.getInt(1);
		}
	}

	/** A new employee of the root department, saved by admin. */
	private static Employee employee(String lastName) throws Exception {
		try (Connection c = connect()) {
			Employee e = new Employee(Org.getRootDepartment(admin(c).getOrgUID()));
			e.setLastName(lastName);
			e.save(c);
			return e;
		} finally {
			Rentario.stopSession();
		}
	}

	private static Connection connect() throws Exception {
		// The schema name is in the URL, so SQL on this connection can leave table names
		// unprefixed, unlike queries on TestDatabase.connect().
		return DriverManager.getConnection(TestDatabase.URL + "/" + DB + "?useUnicode=true&characterEncoding=UTF-8", TestDatabase.ADMIN,
				TestDatabase.PASSWORD);
	}

	/** GET, or POST of the form fields when given; redirects are followed. */
	private static String request(String path, String form) throws Exception {
		// form null means a GET; otherwise the fields are posted.
		return TestWebApp.request(root + path, form);
	}
}
