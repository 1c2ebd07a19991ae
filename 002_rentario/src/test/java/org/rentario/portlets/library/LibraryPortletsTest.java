package org.rentario.portlets.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.rentario.DoceProperties;
import org.rentario.base.DoceACL;
import org.rentario.base.Rentario;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;
import org.rentario.ecm.DoceDocument;
import org.rentario.ecm.DoceTemplate;
import org.rentario.ecm.ECM;
import org.rentario.lifecycle.EcmSystem;
import org.rentario.portal.TestWebApp;
import org.rentario.utils.TestDatabase;

/**
 * The library, new folder and attachment portlets in the web app (Jetty), as admin on a database
 * made by the install code: a folder made in the first department, a file uploaded into it and
 * read back through its URL, a link added, the folder listed.
 */
public class LibraryPortletsTest {
	/** A portlet URL as the library's JSON carries it: javascript:location.href='…'. */
	private static final String URL = "href=\\\\u0027(.+?)\\\\u0027";
	private static Properties profile;
	private static Server server;
	private static String host;

	@BeforeClass
	public static void start() throws Exception {
		profile = TestDatabase.create("rt_lib_portlets");
		profile.setProperty("rentario.jdbc.source", "jdbc/rentario");
		File upload = Files.createTempDirectory("rt_lib").toFile();
		upload.deleteOnExit();
		profile.setProperty("uploadDirectory", upload.getPath());
		DoceProperties.store(profile);
		server = TestWebApp.start("rt_lib_portlets");
		host = TestWebApp.host(server);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null)
			server.stop();
		new File("rentario.properties").delete();
	}

	@Test
	public void folderFileAndLinkThroughThePortlets() throws Exception {
		CookieHandler.setDefault(new CookieManager());
		String page = send("/rentario/portal", "login=admin&password=" + TestDatabase.ADMIN_PASSWORD, null);
		String navigator = find(page, "/rentario/portal/[\\w-]+/navigator\\.json\\?p=[\\w-]+");
		String content = navigator.replace("/navigator.json", "/content.json");
		// the first department under FOLDERS, chosen by its tree URL /rentario/portal/<page>/<library>?p=…
		String department = find(get(navigator + "&id=FOLDERS"), URL);
		String library = department.substring(0, department.indexOf('?'));
		page = action(get(department), "создать папку", null);
		page = action(page, "Создать", "title=Договоры");
		assertTrue(page, page.contains("Папка «Договоры» создана"));
		// the department now counts the folder and opens in the tree
		String tree = get(navigator + "&id=FOLDERS");
		assertTrue(tree, tree.contains(" (1)\", \"expandable\": true"));

		get(library);
		String row = find(get(content), "\\{[^{]*\"Договоры\"[^}]*\\}"), folder = find(row, URL);
		byte[] data = { 'P', 'K', 3, 4, 0, (byte) 0xff, '\n', (byte) 0xd0, (byte) 0x94 };
		page = action(get(folder), "создать файл", null);
		action(page, "Сохранить", "title=Договор 1&upload=" + new String(data, StandardCharsets.ISO_8859_1));
		page = get(library);
		String file = find(get(content), "portal_open\\(\\\\u0027(webdav/[^\\\\]+)\\\\u0027");
		assertArrayEquals(data, read(host + "/rentario/" + file));

		page = action(page, "создать ссылку", null);
		action(page, "Сохранить", "title=Сайт&url=http://127.0.0.1/");
		get(library);
		String list = get(content);
		assertTrue(list, list.contains("\"title\": \"Договор 1\"") && list.contains("\"title\": \"Сайт\""));
		// the file's card, opened again, shows its folder and downloads the file by its name
		String uid = file.split("/")[1], card = get("/rentario/portal/" + uid + "/" + uid);
		assertTrue(card, card.contains("<td>Договоры</td>"));
		assertArrayEquals(data, read(host + "/rentario/" + find(card, "<a href=\"(webdav/" + uid + "/contract\\.txt)\">contract\\.txt</a>")));

		// a document put into the folder opens from the listing by its plain URL
		String doc;
		try (Connection c = DriverManager.getConnection(TestDatabase.URL + "/rt_lib_portlets?useUnicode=true&characterEncoding=UTF-8",
				TestDatabase.ADMIN, TestDatabase.PASSWORD)) {
			Rentario.startSession(profile, new EcmSystem(), c);
			Employee admin = Directory.getUserByLogin("admin", c, new EcmSystem());
			Rentario.startSession(profile, admin, c);
			try {
				DoceTemplate t = (DoceTemplate) ECM.getContent(DoceTemplate.getTemplates(admin, null).get("").get("Служебная записка"));
				DoceDocument d = new DoceDocument();
				d.setTemplateId(t.getLID());
				d.setType(t.getDocType());
				d.setDisplayName("Записка");
				d.setAccessLevel(admin, 100, DoceACL.PLAINS.BASE);
				d.save();
				doc = d.getUniversalID().toString();
			} finally {
				Rentario.stopSession();
			}
		}
		send("/rentario/portal", "portal.action=" + find(get(library), "id=\"portal.token\" value=\"([^\"]+)\"") + "add2fold:" + doc + ":"
				+ find(row, "\"id\": \"(\\w+)\""), null);
		list = get(content);
		assertTrue(list, list.contains("\"url\": \"portal/" + doc + "/" + doc + "\""));
	}

	/**
	 * Posts the portal form with the action of the link labelled [label], and the fields
	 * (name=value&amp;…) of that portlet; a field "upload" is sent as a file.
	 */
	private static String action(String page, String label, String fields) throws Exception {
		Matcher m = Pattern.compile("runAction\\('(a:([\\w-]+):[\\w-]+)'\\)\">\\[" + label + "]").matcher(page);
		assertTrue(label + " in " + page, m.find());
		String form = "portal.action=" + find(page, "id=\"portal.token\" value=\"([^\"]+)\"") + m.group(1);
		for (String f : fields == null ? new String[0] : fields.split("&"))
			form += "&" + m.group(2) + "_" + f;
		return send("/rentario/portal", form, m.group(2) + "_upload");
	}

	/** GET, or POST of the form (multipart when it has the file field); redirects are followed. */
	private static String send(String path, String form, String fileField) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(host + path).openConnection();
		if (form != null) {
			http.setDoOutput(true);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (form.contains("&" + fileField + "=")) {
				http.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
				for (String f : form.split("&")) {
					String[] nv = f.split("=", 2);
					boolean file = nv[0].equals(fileField);
					body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"" + nv[0] + "\""
							+ (file ? "; filename=\"contract.txt\"\r\nContent-Type: application/octet-stream" : "")
							+ "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
					body.write(nv[1].getBytes(file ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8));
					body.write("\r\n".getBytes());
				}
				body.write("--b0undary--\r\n".getBytes());
			} else
				for (String f : form.split("&")) {
					String[] nv = f.split("=", 2);
					body.write(((body.size() > 0 ? "&" : "") + nv[0] + "=" + URLEncoder.encode(nv[1], "UTF-8")).getBytes());
				}
			try (OutputStream out = http.getOutputStream()) {
				body.writeTo(out);
			}
		}
		return new String(read(http), StandardCharsets.UTF_8);
	}

	private static String get(String path) throws Exception {
		return send(path, null, null);
	}

	private static byte[] read(String url) throws Exception {
		return read((HttpURLConnection) new URL(url).openConnection());
	}

	private static byte[] read(HttpURLConnection http) throws Exception {
		try (InputStream in = http.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/** The first group of the first match, or the whole match when there is no group. */
	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(regex + " in " + text, m.find());
		return m.groupCount() > 0 ? m.group(1) : m.group();
	}
}
