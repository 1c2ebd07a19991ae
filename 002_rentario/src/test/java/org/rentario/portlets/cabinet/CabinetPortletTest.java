package org.rentario.portlets.cabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.rentario.DoceProperties;
import org.rentario.DoceUID;
import org.rentario.base.DoceMessage;
import org.rentario.base.Rentario;
import org.rentario.base.RunTypes;
import org.rentario.delegation.OutOfOfficeDelegation;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;
import org.rentario.ecm.DoceDocument;
import org.rentario.ecm.DoceTask;
import org.rentario.ecm.DoceTemplate;
import org.rentario.lifecycle.EcmSystem;
import org.rentario.portal.DoceFavorits;
import org.rentario.portal.TestWebApp;
import org.rentario.utils.TestDatabase;

/**
 * The cabinet as the portal shows it to admin (the web app in Jetty 9.4), on a database made by
 * the install code with a document, two tasks and a message made through the ecm classes.
 */
public class CabinetPortletTest {
	/**
	 * Database name shared by TestDatabase.create, TestWebApp.start and the catalog that session()
	 * selects.
	 */
	private static final String DB = "rt_cab_portlet";
	private static Properties profile;
	private static Employee admin, petrov;
	private static Server server;
	private static String host;
	private static HttpClient http;

	@BeforeClass
	public static void start() throws Exception {
		profile = TestDatabase.create(DB);
		// On its first call session() also looks up admin, so it must run before admin is used.
		session();
		petrov = new Employee(admin.getParentDep(Rentario.getConnection()));
		petrov.setLastName("Петров");
		petrov.setLogin("petrov");
		petrov.setPassword("petrov-1");
		petrov.save(Rentario.getConnection());
		DoceDocument doc = new DoceDocument();
		// The first template in the list is used; the document's Text field is what the preview
		// test later finds in the HTML.
		doc.setTemplateId(DoceTemplate.getTemplatesList().firstElement().getLID());
		doc.setDisplayName("Договор поставки");
		doc.getData().setString("Text", "Поставка бумаги");
		doc.save();
		for (String[] t : new String[][] { { "REVIEW", "Согласовать смету" }, { "SIGN", "Подписать договор" } }) {
			// Together with the second employee's task, these give the inbox counts checked later:
			// two new tasks for admin, one of them to sign, and three tasks under control.
			DoceTask task = doc.composeTask(null, RunTypes.valueOf(t[0]), admin, null);
			task.setSubject(t[1]);
			task.save();
		}
		DoceTask forPetrov = doc.composeTask(null, RunTypes.TODO, petrov, null);
		forPetrov.setSubject("Проверить склад");
		forPetrov.save();
		DoceMessage m = new DoceMessage(admin, null, Rentario.getConnection());
		m.setMessage("Совещание в 10:00");
		m.send(Rentario.getConnection());
		// The setup session ends here; tests that query the database reopen one through session().
		Rentario.stopSession();

		// the web app reads this server profile; its DataSource is the one jetty-env.xml binds
		Properties p = new Properties();
		// The profile is copied so the two web-app-only keys do not change the one the test thread
		// uses.
		p.putAll(profile);
		p.setProperty("rentario.jdbc.source", "jdbc/rentario");
		p.setProperty("rentario.lifecycle.disable", "yes");
		// stop() deletes rentario.properties from the working directory afterwards.
		DoceProperties.store(p);
		server = TestWebApp.start(DB);
		host = TestWebApp.host(server);
	}

	@AfterClass
	public static void stop() throws Exception {
		Rentario.stopSession();
		// server is still null if setup failed before Jetty started, so only a started server is
		// stopped.
		if (server != null)
			server.stop();
		new File("rentario.properties").delete();
	}

	@Test
	public void foldersShowTheirCounters() throws Exception {
		String page = login();
		// The expected labels follow from the setup data: bold name with (total/unread) where
		// something is unread, plain name with a count otherwise.
		assertEquals("<b>Входящие</b> (2/2)", label(page, "IN_ALL"));
		assertEquals("<b>На подпись</b> (1/1)", label(page, "IN_SIGN"));
		assertEquals("На контроле (3)", label(page, "CTRL_ALL"));
		session();
		// The number of messages is not fixed by the setup alone, so total and unread are counted
		// from the database; at least one must be unread for the bold form to apply.
		int unread = 0, all = 0;
		for (DoceMessage m : DoceMessage.find(admin, Rentario.getConnection())) {
			all++;
			unread += m.isUnread() ? 1 : 0;
		}
		assertTrue(unread > 0);
		assertEquals("<b>Сообщения</b> (" + all + "/" + unread + ")", label(page, "MESSAGES"));
	}

	@Test
	public void taskFilterNarrowsTheFolder() throws Exception {
		String page = folder(login(), "IN_ALL");
		assertTrue(page, page.contains("Согласовать смету") && page.contains("Подписать договор"));
		// the whole form, as the browser posts it: unchanged filters with the changed text
		page = post(page, ":action:", "direction", "in", "maxStatus", "4", "showDelegation", "false",
				"showDelegationOnly", "false", "text", "смет");
		assertTrue(page, page.contains("Согласовать смету"));
		assertFalse(page, page.contains("Подписать договор"));
	}

	@Test
	public void messageIsMarkedRead() throws Exception {
		String page = folder(login(), "MESSAGES");
		// The message id is taken from the markMessage call in the page. Posting the cabinet's run
		// action with action=markMessage must remove that call from the page and clear the unread
		// flag in the database.
		String id = find(page, "'markMessage','message','(\\w+)'");
		page = post(page, run(page), "action", "markMessage", "message", id);
		assertFalse(page.contains("'markMessage','message','" + id + "'"));
		session();
		assertFalse(new DoceMessage(new DoceUID(id).getBytes(), Rentario.getConnection()).isUnread());
	}

	@Test
	public void outOfOfficeRuleIsSavedAndSwitchedOff() throws Exception {
		String page = folder(login(), "OUT_OF_OFFICE");
		// The pattern captures only the part after the portlet name, beginning with a colon, which
		// is the form post() expects.
		page = post(page, find(page, "runAction\\('a:[^:]+(:[^']+)'\\)\">Настроить отсутствие"));
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		// The range runs from yesterday to five days ahead, in days of 86400000 ms, so the rule is
		// active when the test runs.
		String from = df.format(new Date(System.currentTimeMillis() - 86400000L)),
				to = df.format(new Date(System.currentTimeMillis() + 5 * 86400000L));
		// The Save button's runAction id is searched only inside that input element, so another
		// runAction on the page cannot be taken by mistake.
		page = post(page, find(find(page, "(<input[^>]*value=\"Сохранить\"[^>]*>)"), "runAction\\('a:[^:]+(:[^']+)'\\)"),
				"defFromDate", from, "defToDate", to, "dlgEnabled", "1");
		session();
		OutOfOfficeDelegation ooo = new OutOfOfficeDelegation(admin);
		assertTrue(ooo.isEnabled());
		assertEquals(to, df.format(ooo.getToDate()));
		assertTrue(page, page.contains("режим отсутствия включён"));

		// switched off with the form open, which then shows the saved state; the stand-in is picked by name
		page = post(page, find(page, "runAction\\('a:[^:]+(:[^']+)'\\)\">Настроить отсутствие"));
		page = post(page, find(page, "runAction\\('a:[^:]+(:[^']+)'\\)\">Выключить"));
		assertFalse(new OutOfOfficeDelegation(admin).isEnabled());
		assertTrue(page, page.contains("<option value=\"\" selected>Выключено"));
		assertEquals(find(page, "data-ns=\"([^\"]+)\"") + "defToUuid", find(page, "snameDialog\\('[^']*','([^']*)'"));
	}

	@Test
	public void documentIsPreviewedFromHistory() throws Exception {
		String page = folder(login(), "HISTORY");
		// The preview URL carries ID as a placeholder in its path; it is replaced with the
		// document id from the cabinetPreview call before the HTML is fetched.
		String html = send(HttpRequest.newBuilder(URI.create(host + find(page, "data-preview=\"([^\"]+)\"")
				.replace("/ID?", "/" + find(page, "cabinetPreview\\(this,'(\\w+)'\\)") + "?"))));
		assertTrue(html, html.startsWith("<html") && html.contains("Поставка бумаги"));
	}

	@Test
	public void favouriteContactIsShownAndRemovedFromFavourites() throws Exception {
		session();
		// admin is added as its own favourite contact, so the favourites folder has exactly this
		// entry to remove.
		DoceFavorits.add(admin, admin);
		String id = admin.getUniversalID().toString();
		String page = folder(login(), "FAVORITS");
		assertTrue(page, page.contains("'removeFromFavorits','id','" + id + "'"));
		page = post(page, run(page), "action", "removeFromFavorits", "id", id);
		assertFalse(page, page.contains("'removeFromFavorits','id','" + id + "'"));
		session();
		assertTrue(DoceFavorits.getContacts(admin).isEmpty());
	}

	@Test
	public void aUsersCabinetOpensOnce() throws Exception {
		login();
		String open = host + "/rentario/portal/cabinet?user=" + admin.getUniversalID();
		// Opening the same cabinet URL twice must not add a page: both answers have the same
		// number of portal-page elements, and the namespace is cabinet_<uid>_.
		String first = send(HttpRequest.newBuilder(URI.create(open))), again = send(HttpRequest.newBuilder(URI.create(open)));
		assertEquals("cabinet_" + admin.getUniversalID() + "_", find(first, "data-ns=\"([^\"]+)\""));
		assertEquals(first.split("class=\"portal-page").length, again.split("class=\"portal-page").length);
	}

	@Test
	public void emptyDraftsKeepTheCabinet() throws Exception {
		// The drafts folder holds nothing in this database; the page must not show the application
		// error, and the tree must still be rendered.
		String page = folder(login(), "DRAFTS");
		assertFalse(page, page.contains("Ошибка приложения"));
		assertEquals("<b>Входящие</b> (2/2)", label(page, "IN_ALL"));
	}

	@Test
	public void anotherEmployeesCabinetOpens() throws Exception {
		login();
		String page = send(HttpRequest.newBuilder(URI.create(host + "/rentario/portal/cabinet?user=" + petrov.getUniversalID())));
		assertTrue(page, page.contains("<p><b>Петров"));
	}

	@Test
	public void anEmployeeWithNoAccessIsRefusedAnotherEmployeesCabinet() throws Exception {
		// The second employee has no access to admin's cabinet, so the page must show the refusal
		// text.
		login("petrov", "petrov-1");
		String page = send(HttpRequest.newBuilder(URI.create(host + "/rentario/portal/cabinet?user=" + admin.getUniversalID())));
		assertTrue(page, page.contains("Нет доступа к кабинету"));
	}

	@Test
	public void controlAndAssignedListsHoldOnlyTheTasksOfThatRole() throws Exception {
		String page = login("petrov", "petrov-1");
		// The second employee's only task was composed by admin. It must therefore appear in
		// neither of that employee's control lists, nor in the inbox list filtered to the outgoing
		// direction.
		assertEquals("Делегированный контроль (0)", label(page, "DLG_CTRL"));
		for (String folder : new String[] { "DLG_CTRL", "CTRL_ALL" }) {
			String list = folder(page, folder);
			assertFalse(list, list.contains("Проверить склад"));
		}
		page = post(folder(page, "IN_ALL"), ":action:", "direction", "out", "maxStatus", "4", "showDelegation", "false",
				"showDelegationOnly", "false", "text", "");
		assertFalse(page, page.contains("Проверить склад"));
	}

	/** The test thread works as admin. */
	private static void session() throws Exception {
		// Each call opens a new connection on the test catalog; only the first needs the EcmSystem
		// session to look up admin.
		Connection c = TestDatabase.connect();
		c.setCatalog(DB);
		if (admin == null) {
			Rentario.startSession(profile, new EcmSystem(), c);
			admin = Directory.getUserByLogin("admin", c, new EcmSystem());
		}
		Rentario.startSession(profile, admin, c);
	}

	private static String login() throws Exception {
		return login("admin", TestDatabase.ADMIN_PASSWORD);
	}

	private static String login(String user, String password) throws Exception {
		// A fresh client and cookie store per login, so no portal session carries over between
		// tests; the redirect after the login POST is followed to the portal page.
		http = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
		return send(HttpRequest.newBuilder(URI.create(host + "/rentario/portal")).POST(form(
				"login=" + user + "&password=" + password)));
	}

	/** The label of a folder of the cabinet tree. */
	private static String label(String page, String folder) {
		// The tree is JSON with id before label, and the label may contain HTML such as <b>.
		return find(page, "\"id\": \"" + folder + "\", \"label\": \"([^\"]*)\"");
	}

	/** The page after following the tree link of a folder (the cabinet maximized). */
	private static String folder(String page, String folder) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(host
				+ find(page, "\"id\": \"" + folder + "\",[^}]*\"url\": \"javascript:location.href='([^']*)'"))));
	}

	/** The encoded parameters of the cabinet's action without parameters, with a leading colon. */
	private static String run(String page) {
		// Captures from the colon after "a:<portlet>" up to the closing quote.
		return find(page, "data-run=\"a:[^:]+(:[^\"]+)\"");
	}

	/**
	 * Posts the portal form of the page with the cabinet's action (its encoded parameters) and
	 * cabinet fields name, value...
	 */
	private static String post(String page, String params, String... fields) throws Exception {
		// The namespace ends with one extra character that is dropped for the action id. For
		// example, data-ns cabinet_<uid>_ gives a:cabinet_<uid> followed by params, while each
		// field name keeps the full namespace as its prefix.
		String ns = find(page, "data-ns=\"([^\"]+)\"");
		StringBuilder b = new StringBuilder("portal.action=").append(URLEncoder.encode(
				find(page, "id=\"portal.token\" value=\"([^\"]*)\"") + "a:" + ns.substring(0, ns.length() - 1) + params, "UTF-8"));
		// fields alternate name and value, so their count must be even; each value is URL-encoded
		// as UTF-8.
		for (int i = 0; i < fields.length; i += 2)
			b.append('&').append(ns).append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		return send(HttpRequest.newBuilder(URI.create(host + "/rentario/portal")).POST(form(b.toString())));
	}

	private static HttpRequest.BodyPublisher form(String body) {
		return HttpRequest.BodyPublishers.ofString(body);
	}

	private static String send(HttpRequest.Builder request) throws Exception {
		// Every request, GET included, carries the form content type, and bodies are decoded as
		// UTF-8.
		return http.send(request.header("Content-Type", "application/x-www-form-urlencoded").build(),
				HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// Fails with the pattern and the whole text when nothing matches; otherwise it returns
		// group 1, so each pattern passed here needs a capture group.
		assertTrue(regex + " in " + text, m.find());
		return m.group(1);
	}
}
