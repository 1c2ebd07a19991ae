/*
 * Drives the directory portlet of the web app's descriptor through DocePortalContext and the
 * VivContainer servlet as admin. render returns the view's output split into four URLs; act posts
 * form fields to the action URL and renders again; resource fetches a JSON resource through
 * container.service. Each test opens a new connection and admin session over one database made
 * once for the class, so data saved in one test stays for later ones. Several tests call directory
 * classes directly instead of the portlet.
 */
package org.rentario.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceURL;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.rentario.base.Rentario;
import org.rentario.dir.Comm;
import org.rentario.dir.Department;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;
import org.rentario.dir.Group;
import org.rentario.dir.Org;
import org.rentario.dir.comm.CommType;
import org.rentario.lifecycle.EcmSystem;
import org.rentario.portal.tags.ContactCard;
import org.rentario.portlet.container.VivContainer;
import org.rentario.portlet.container.VivContainerSession;
import org.rentario.portlets.directory.DirectoryBean;
import org.rentario.utils.TestDatabase;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.w3c.dom.Element;

/**
 * The directory portlet of the web app's descriptor driven through the portal context and the
 * container servlet, as admin of a database made by the install code.
 */
public class DirectoryPortletTest {
	private static Properties profile;

	/**
	 * One container and one HTTP session for each test instance; the session carries the portal
	 * context to the container.
	 */
	private final VivContainer container = new VivContainer();
	private final MockHttpSession session = new MockHttpSession();
	private DocePortalContext portal;
	private VivContainerSession app;
	private Connection c;
	private Department root;
	private Employee admin;

	/** Stands in for view.jsp: the bean in the portlet session, the URLs of an action, the tree root,
	 * the opened department's node and the list. */
	private final RequestDispatcher view = new Dispatch() {
		void run(ServletRequest q, ServletResponse p) throws IOException {
			RenderRequest req = (RenderRequest) q.getAttribute("javax.portlet.request");
			RenderResponse res = (RenderResponse) q.getAttribute("javax.portlet.response");
			DirectoryBean d = (DirectoryBean) req.getPortletSession().getAttribute("directory");
			// The bean is kept in the portlet session, so what an action put in it is still there
			// at the next render.
			if (d == null)
				req.getPortletSession().setAttribute("directory", d = new DirectoryBean());
			// A page context of the current request is set at each render, since every render
			// comes with a new request.
			d.setContext(new MockPageContext(ctx, (HttpServletRequest) q));
			ResourceURL tree = res.createResourceURL(), node = res.createResourceURL(), list = res.createResourceURL();
			tree.setResourceID("deptree.json");
			node.setResourceID("deptree.json");
			// Points at the bean's opened department; tests read this URL as index 2 of render().
			node.setParameter("id", d.getOpenedDepartment().getUid());
			list.setResourceID("list.json");
			// Single spaces separate the URLs, which is what render splits on.
			p.getWriter().print(res.createActionURL() + " " + tree + " " + node + " " + list);
		}
	};

	private final MockServletContext ctx = new MockServletContext() {
		@Override
		public RequestDispatcher getRequestDispatcher(String path) {
			// Only the view's path gets the dispatcher above; any other path goes to the mock
			// context's own.
			return "/portlets/directory/view.jsp".equals(path) ? view : super.getRequestDispatcher(path);
		}
	};

	@BeforeClass
	public static void database() throws Exception {
		profile = TestDatabase.create("rt_dir_portlet");
	}

	@Before
	public void open() throws Exception {
		c = TestDatabase.connect();
		Rentario.startSession(profile, new EcmSystem(), c);
		admin = Directory.getUserByLogin("admin", c, null);
		// A system session first, to look up the admin, then a session of the admin itself for the
		// rest of the test.
		Rentario.startSession(profile, admin, c);
		root = Org.getRootDepartment(admin.getOrgUID());
		container.init(new MockServletConfig(ctx));
		portal = new DocePortalContext(admin, new Properties(), "test");
		session.setAttribute(VivContainer.PORTAL_CONTEXT_IN_SESSION, portal);
		// The descriptor is read from the web app's source path, relative to the working directory
		// of the test run.
		VivPortletDescriptor descr = new VivPortletDescriptor("src/main/webapp/portlets/directory/WEB-INF/portlet.xml");
		DocePortletPreferences prefs = new DocePortletPreferences(descr, null, "directory");
		prefs.setTemporary();
		app = new VivContainerSession(prefs.getWindowID(), portal, prefs, descr);
		// The portlet becomes the current page, which storeParameters and doAction in act work on.
		portal.setCurrentPage(new VivBookmark(portal, app, true));
	}

	@After
	public void close() throws Exception {
		Rentario.stopSession();
		// Clears the directory cache, so the next test reads employees and departments from the
		// database.
		Directory.clear();
		c.close();
	}

	@Test
	public void treeListsTheOrganisationsDepartment() throws Exception {
		// Index 1 is the URL of the tree root.
		String tree = resource(render()[1]);
		assertTrue(tree, tree.contains("\"id\": \"" + root.getUniversalID() + "\"")
				&& tree.contains("\"label\": \"Администрация\""));
	}

	@Test
	public void newDepartmentIsSavedUnderTheOpenedOneEditedAndShowsInTheTree() throws Exception {
		String action = render()[0];
		// NEW_DEPARTMENT starts a new department under the opened one, here the root; the
		// SAVE_FORM after it saves that form.
		act(action, "action", "NEW_DEPARTMENT");
		act(action, "action", "SAVE_FORM", "name", "Бухгалтерия", "headerUid", admin.getUniversalID().toString());
		// the form now holds the saved department, which is saved again under a new name
		String node = resource(act(action, "action", "SAVE_FORM", "name", "Бухгалтерия и касса")[2]);
		// The opened department is still the root, so its node must now list the renamed
		// department as a child with the root as parent.
		assertTrue(node, node.contains("\"children\": [{ \"id\"") && node.contains("\"parent\": \"" + root.getUniversalID()
				+ "\", \"label\": \"Бухгалтерия и касса\""));
	}

	@Test
	public void newEmployeeIsSavedInTheOpenedDepartmentAndSignsInWithThePasswordGiven() throws Exception {
		String action = render()[0];
		act(action, "action", "NEW_EMPLOYEE");
		act(action, "action", "SAVE_FORM", "lastName", "Смирнов", "firstName", "Иван", "title", "бухгалтер", "login", "smirnov",
				"password", "пароль-1");
		// Clears the cache so the lookup reads the saved employee from the database.
		Directory.clear();
		Employee e = Directory.getUserByLogin("smirnov", c, null);
		// The display name is the last name followed by the first name.
		assertTrue(String.valueOf(e), e != null && "Смирнов Иван".equals(e.getDisplayName())
				&& root.getUniversalID().equals(e.getParentDepUID()) && e.checkPassword("пароль-1", c, profile));
	}

	@Test
	public void employeeSavedWithAnEmptyLoginHasNoLoginToSignInWith() throws Exception {
		String action = render()[0];
		act(action, "action", "NEW_EMPLOYEE");
		act(action, "action", "SAVE_FORM", "lastName", "Орлов", "login", "", "password", "");
		Directory.clear();
		// No employee may be found under the empty login, so the blank login field gives nobody a
		// login to sign in with.
		assertTrue(Directory.getUserByLogin("", c, null) == null);
	}

	@Test
	public void departmentNamedInQuotesShowsInTheTreeEscaped() throws Exception {
		Department office = new Department(root);
		office.setName("Отдел \"Касса\"");
		office.save(c);
		String node = resource(render()[2]);
		// The quotes must appear escaped as \" inside the JSON label, so the tree stays valid
		// JSON.
		assertTrue(node, node.contains("\"label\": \"Отдел \\\"Касса\\\"\""));
	}

	@Test
	public void employeeShowsInTheWorkingListNotInTheFiredOne() throws Exception {
		employee(root, "Петров");
		Employee fired = employee(root, "Сидоров");
		fired.fire();
		fired.save(c);
		Department store = new Department(root);
		store.setName("Склад");
		store.save(c);
		employee(store, "Кузнецов");
		String action = render()[0];
		// openedFolderCode switches the list between working and fired employees; index 3 is the
		// list URL, and Кузнецов, in a sub-department, must not show in the root's list.
		String working = resource(act(action, "openedFolderCode", "WORKING")[3]);
		String firedList = resource(act(action, "openedFolderCode", "FIRED")[3]);
		assertTrue(working, working.contains("Петров") && !working.contains("Сидоров") && !working.contains("Кузнецов"));
		assertTrue(firedList, firedList.contains("Сидоров") && !firedList.contains("Петров"));
	}

	@Test
	public void contactCardShowsTheEmployeesPhoneAndMail() throws Exception {
		Employee e = new Employee(root);
		e.setLastName("Иванов");
		for (String[] a : new String[][] { { "PHONE", "84951234567" }, { "SMTP", "ivanov@example.org" } }) {
			Comm comm = new Comm(e);
			comm.setType(CommType.TYPES.valueOf(a[0]));
			comm.setAddress(a[1]);
			// setComm is called once per comm on the same employee, and the card must show both
			// the phone and the mail address.
			e.setComm(comm);
		}
		e.save(c);
		// Cleared so the tag loads the employee from the database.
		Directory.clear();
		MockHttpServletResponse res = new MockHttpServletResponse();
		// UTF-8, so the Cyrillic name survives into getContentAsString.
		res.setCharacterEncoding("UTF-8");
		MockPageContext page = new MockPageContext(ctx, new MockHttpServletRequest(ctx), res);
		ContactCard card = new ContactCard();
		card.setPageContext(page);
		card.setUuid(e.getUniversalID().toString());
		card.doStartTag();
		// The tag writes to the page's buffered writer; flushing moves its output into the
		// response before it is read.
		page.getOut().flush();
		String html = res.getContentAsString();
		// All non-digits are removed before the phone check, so a formatted number such as 8 (495)
		// 123-45-67 still matches.
		assertTrue(html, html.contains("Иванов") && html.replaceAll("\\D", "").contains("84951234567")
				&& html.contains("ivanov@example.org"));
	}

	@Test
	public void aDepartmentTakenAsAGroupYieldsItsEmployees() throws Exception {
		Department store = new Department(root);
		store.setName("Склад");
		store.save(c);
		Employee e = employee(store, "Кузнецов");
		Group g = new Group(store);
		assertTrue(g.hasNextUser(c));
		// Кузнецов is the only employee of the department, so the group's first user id must be
		// his.
		assertEquals(e.getUniversalID(), g.nextUserId(c));
	}

	@Test
	public void orgKppAndBusinessCodesAreReadBackAsSaved() throws Exception {
		Org org = Org.get(admin.getOrgUID(), c);
		org.setKPP("770101001");
		org.setBusinesses(Arrays.asList("62.01", "63.11"));
		org.save(c);
		// Fetched again after saving, so the checks read a new object, not the one the values were
		// set on.
		org = Org.get(admin.getOrgUID(), c);
		assertEquals("770101001", org.getKPP());
		assertEquals(Arrays.asList("62.01", "63.11"), org.getBusinesses());
	}

	@Test
	public void departmentExportNamesItsCreatorModifierAndParentDepartment() throws Exception {
		Department store = new Department(root);
		store.setName("Склад");
		store.save(c);
		// replicate writes the department into a new DOM document; its content element carries
		// creator, modifier and home as universal ids.
		Element content = (Element) ((Element) Department.get(store.getUniversalID(), c).replicate(DocumentBuilderFactory
				.newInstance().newDocumentBuilder().newDocument())).getElementsByTagName("content").item(0);
		assertEquals(admin.getUniversalID().toString(), content.getAttribute("creator"));
		assertEquals(admin.getUniversalID().toString(), content.getAttribute("modifier"));
		// home names the parent department, here the root.
		assertEquals(root.getUniversalID().toString(), content.getAttribute("home"));
	}

	private Employee employee(Department dep, String lastName) throws Exception {
		Employee e = new Employee(dep);
		e.setLastName(lastName);
		e.save(c);
		return e;
	}

	/** The view's output split into its URLs: action, tree root, opened node, list. */
	private String[] render() throws Exception {
		// A GET with no resource parameter renders the portlet; an error text in the body fails
		// the test at once, with the body as message.
		String body = portal.getRenderBody(app, request("GET", null), new MockHttpServletResponse());
		assertFalse(body, body.contains("Ошибка"));
		return body.split(" ");
	}

	/**
	 * Posts the form fields name, value... of the portlet with its action URL, as the portal page
	 * does, and renders the portlet again.
	 */
	private String[] act(String url, String... fields) throws Exception {
		// The action URL is a script call runAction('a:...'); group 1 is the action id that
		// doAction takes.
		Matcher m = Pattern.compile("runAction\\('(a:[^']+)'\\)").matcher(url);
		assertTrue(url, m.find());
		MockHttpServletRequest post = request("POST", null);
		for (int i = 0; i < fields.length; i += 2)
			post.addParameter(app.getPortletID() + "_" + fields[i], fields[i + 1]);
		portal.getCurrentPage().storeParameters(post.getParameterMap());
		portal.doAction(m.group(1), post, new MockHttpServletResponse());
		return render();
	}

	private String resource(String url) throws Exception {
		// Group 1 is the path and group 2 the value of p: for /rentario/portal/x?p=ab-1 they are
		// /rentario/portal/x and ab-1.
		Matcher m = Pattern.compile("(/rentario/portal/[^?]+)\\?p=([\\w-]+)").matcher(url);
		assertTrue(url, m.find());
		MockHttpServletRequest get = request("GET", m.group(2));
		// These attributes have the container take the request as a forwarded resource request of
		// this portlet session.
		get.setAttribute("javax.servlet.forward.request_uri", m.group(1));
		get.setAttribute("javax.portlet.lifecycle_phase", "RESOURCE_PHASE");
		get.setAttribute(VivContainer.PORTLET_SESSION_ATTRIBUTE, app);
		MockHttpServletResponse res = new MockHttpServletResponse() {
			@Override
			public void setContentType(String type) {
				// MockHttpServletResponse would parse it with spring-web, which the tests go without
			}
		};
		container.service(get, res);
		// Decoded as UTF-8 explicitly, since no content type or encoding is set on this response.
		return new String(res.getContentAsByteArray(), StandardCharsets.UTF_8);
	}

	private MockHttpServletRequest request(String method, String p) {
		// All requests share this test's HTTP session, which holds the portal context.
		return Dispatch.portalRequest(ctx, session, container, method, p);
	}
}
