/*
 * Runs the document application bean against a database created once for the class. Setup finds
 * admin under a system session, then switches to an admin session and saves a second employee who
 * later acts as signer or delegate. Rentario keeps the current user's session, so each test and
 * each step that changes the acting user first starts that user's session. compose builds a memo
 * from the memo template with title, text and signer filled in, as a posted form would. The tests
 * follow the memo through send, the signer's task and numbering, a delegated task returning to its
 * controller, a dropped reply, per-task messages, a template field and a refusal for an empty
 * signer.
 */
package org.rentario.portlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.DoceACL;
import org.rentario.base.DoceForm;
import org.rentario.base.DoceMessage;
import org.rentario.base.Rentario;
import org.rentario.base.RunTypes;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;
import org.rentario.ecm.DoceDocument;
import org.rentario.ecm.DoceTask;
import org.rentario.ecm.DoceTemplate;
import org.rentario.ecm.ECM;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.rentario.jdbc.tables.TasksTable;
import org.rentario.lifecycle.EcmSystem;
import org.rentario.portal.DocePortalContext;
import org.rentario.portal.fop.DoceDocRenderer;
import org.rentario.utils.TestDatabase;

/** The document application on a database made by the install code, with its template. */
public class DocumentTest {
	/**
	 * Database name given to TestDatabase.create and appended to the server URL for the
	 * connection.
	 */
	private static final String DB = "rt_doc_app";
	private static Properties p;
	private static Connection c;
	private static Employee admin, petrov;

	@BeforeClass
	public static void makeDatabase() throws Exception {
		p = TestDatabase.create(DB);
		c = DriverManager.getConnection(TestDatabase.URL + "/" + DB + "?useUnicode=true&characterEncoding=UTF-8",
				TestDatabase.ADMIN, TestDatabase.PASSWORD);
		// The EcmSystem session comes first so that the directory lookup of admin can run; only
		// then is the admin session started with that user.
		Rentario.startSession(p, new EcmSystem(), c);
		admin = Directory.getUserByLogin("admin", c, null);
		Rentario.startSession("admin", p, admin, c);
		// The second employee goes into admin's department and is saved once for all tests.
		petrov = new Employee(admin.getParentDep(c));
		petrov.setLastName("Петров");
		petrov.setLogin("petrov");
		petrov.save(c);
	}

	@AfterClass
	public static void close() throws Exception {
		// The session is stopped before its connection is closed.
		Rentario.stopSession();
		c.close();
	}

	private static DocumentBean compose(String title, String signer) throws DoceException {
		Rentario.startSession("admin", p, admin, c);
		DocumentBean bean = new DocumentBean();
		// getTemplates groups templates by a key, and the memo template sits under the empty key;
		// its string form is what compose takes as the template id.
		bean.compose(bean.getTemplates().get("").get("Служебная записка").toString(), null, null);
		Map<String, String[]> form = new HashMap<String, String[]>();
		form.put("Title", new String[] { title });
		form.put("Text", new String[] { "Прошу закупить бумагу." });
		form.put("Signer", new String[] { signer });
		// populate takes the form in servlet-parameter shape, each name mapped to an array of
		// values.
		bean.populate(form);
		return bean;
	}

	@Test
	public void memoSignedBySecondUserGetsItsNumberAndPrints() throws Exception {
		DocumentBean bean = compose("О бумаге", "petrov");
		bean.save();
		// the view posts the correspondents again with the send
		bean.populate(Collections.singletonMap("authors", new String[] { "admin" }));
		bean.send();
		String id = bean.getDocument().getUniversalID().toString();

		Rentario.startSession("petrov", p, petrov, c);
		// The signer's task list is read with fresh table objects; exactly one task must be there,
		// it must have no delegated controller, and ECM must resolve its local id to the task
		// itself.
		Vector<DoceTask> tasks = DoceTask.load(DoceTask.getUserTasksTable(petrov, null, new TasksTable(),
				new ContentTable(), new ContentTable(), new SubjectsTable()), null);
		assertEquals(1, tasks.size());
		assertTrue(tasks.get(0).getACL4(DoceACL.PLAINS.DELEGATED_CONTROLLER).isEmpty());
		assertTrue(ECM.getContainer(tasks.get(0).getLID()) instanceof DoceTask);
		DocumentBean signer = new DocumentBean();
		signer.open(tasks.get(0).getUniversalID().toString());
		// Completing the task with REQUEST_COMPLITE and a comment acts as the signature; the admin
		// then reopens the memo and expects register number СЗ-001 and a display name of title,
		// number and "от".
		signer.doTask(tasks.get(0).getUniversalID().toString(), DoceTask.REQUEST_COMPLITE, 1, "Согласен", null);

		Rentario.startSession("admin", p, admin, c);
		bean.open(id);
		DoceDocument doc = bean.getDocument();
		assertEquals("СЗ-001", doc.getRegisterNumber());
		assertEquals("Администратор", DocumentBean.names(doc.getAuthors()));
		assertTrue(doc.getDisplayName().startsWith("О бумаге СЗ-001 от "));

		Properties portal = new Properties();
		// The renderer finds the FOP configuration and the FO-to-HTML stylesheet through these two
		// properties, given as absolute paths to the web app's files.
		portal.setProperty("rentario.fop-xconf", new File("src/main/webapp/WEB-INF/fop.xconf").getAbsolutePath());
		portal.setProperty("rentario.fo2html-xsl", new File("src/main/webapp/WEB-INF/fo2html.xsl").getAbsolutePath());
		DoceDocRenderer renderer = new DoceDocRenderer(new DocePortalContext(admin, portal, "test") {}, Locale.getDefault());
		ByteArrayOutputStream pdf = new ByteArrayOutputStream(), html = new ByteArrayOutputStream();
		renderer.transform(DoceDocRenderer.TARGET_PDF, doc, c, pdf);
		renderer.transform(DoceDocRenderer.TARGET_HTML, doc, c, html);
		// ISO-8859-1 maps each byte to one char, so the %PDF header compares exactly whatever
		// binary data follows.
		assertTrue(pdf.toString("ISO-8859-1").startsWith("%PDF"));
		String text = html.toString("UTF-8");
		assertTrue(text, text.contains("О бумаге") && text.contains("СЗ-001") && text.contains("Прошу закупить бумагу."));
	}

	@Test
	public void passedTaskReturnsToItsControllerForApproval() throws Exception {
		Rentario.startSession("admin", p, admin, c);
		DoceDocument doc = new DoceDocument();
		doc.setDisplayName("О передаче");
		doc.save();
		DoceTask task = doc.composeTask(null, RunTypes.TODO, admin, null);
		task.setSubject("Проверить счёт");
		task.save();
		String id = task.getUniversalID().toString();
		// The task is delegated to the second employee while admin is acting. The delegate only
		// requests completion, so admin must still be its controller and finish it with
		// PROCESS_COMPLITE before the status becomes S_COMPLITED.
		new DocumentBean().delegate(id, "petrov");

		Rentario.startSession("petrov", p, petrov, c);
		new DocumentBean().doTask(id, DoceTask.REQUEST_COMPLITE, 1, "Готово", null);

		Rentario.startSession("admin", p, admin, c);
		DocumentBean bean = new DocumentBean();
		assertTrue(bean.isController((DoceTask) ECM.getContainer(new DoceUID(id))));
		bean.doTask(id, DoceTask.PROCESS_COMPLITE, 1, "", null);
		assertEquals(DoceTask.S_COMPLITED, ((DoceTask) ECM.getContainer(new DoceUID(id))).getStatus());
	}

	@Test
	public void documentOpenedAfterAnAbandonedReplyIsSavedWithoutResponseRelation() throws Exception {
		DocumentBean answered = compose("О столах", "admin");
		answered.save();
		DocumentBean other = compose("О стульях", "admin");
		other.save();
		String id = other.getDocument().getUniversalID().toString();

		DocumentBean bean = new DocumentBean();
		// The third argument makes the new draft a reply to the first memo. Opening another
		// document before saving must drop that pending reply, so the saved document has no
		// related documents.
		bean.compose(bean.getTemplates().get("").get("Служебная записка").toString(), null,
				answered.getDocument().getUniversalID().toString());
		bean.open(id);
		bean.save();
		assertTrue(((DoceDocument) ECM.getContent(new DoceUID(id))).getRelatedTo().isEmpty());
	}

	@Test
	public void eachNewTaskGetsItsOwnMessage() throws Exception {
		Rentario.startSession("admin", p, admin, c);
		Employee sidorov = new Employee(admin.getParentDep(c));
		sidorov.setLastName("Сидоров");
		sidorov.setLogin("sidorov");
		sidorov.save(c);
		// Two sends to the same new signer must give that signer two messages, each linked to a
		// task.
		compose("Первая", "sidorov").send();
		compose("Вторая", "sidorov").send();
		assertEquals(2, DoceMessage.find(sidorov, c).size());
		for (DoceMessage m : DoceMessage.find(sidorov, c))
			assertTrue(m.getLinked() instanceof DoceTask);
	}

	@Test
	public void templatesFormReadsBackWithItsField() throws Exception {
		Rentario.startSession("admin", p, admin, c);
		DoceTemplate t = new DoceTemplate();
		t.setDisplayName("Заявка");
		DoceForm form = t.getForm();
		// A field is created and appended before the save; the template read back from ECM must
		// report exactly one field.
		form.appendField(form.createField());
		t.save();
		assertEquals(1, ((DoceTemplate) ECM.getContent(t.getUniversalID())).getForm().getFieldsCount());
	}

	@Test
	public void memoWithoutSignerIsRefusedWithTheWorkflowsMessage() throws Exception {
		// An empty signer is accepted by populate, but send refuses it with a DoceException whose
		// message names the required signer field.
		DocumentBean bean = compose("Без подписанта", "");
		try {
			bean.send();
			fail();
		} catch (DoceException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Поле 'Подписант' должно быть заполнено."));
		}
	}
}
