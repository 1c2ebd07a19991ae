package org.rentario.portlets;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.DoceACL;
import org.rentario.base.DoceContent;
import org.rentario.base.DoceForm;
import org.rentario.base.DoceFormField;
import org.rentario.base.DoceWorkFlow;
import org.rentario.base.Rentario;
import org.rentario.base.RunTypes;
import org.rentario.dir.Contact;
import org.rentario.dir.DirName;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;
import org.rentario.ecm.DoceDocument;
import org.rentario.ecm.DoceTask;
import org.rentario.ecm.DoceTemplate;
import org.rentario.ecm.ECM;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.rentario.jdbc.tables.TasksTable;

/**
 * The document a "document" window edits: composed from a template or opened by its id or by a
 * task of it. Form fields are written to the document's data, names as logins or universal ids
 * separated by ';'. The workflow and the tasks do the rest.
 */
public class DocumentBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String DATE = "yyyy-MM-dd";

	private DoceDocument doc = null;
	private String responseTo = null;
	private String message = null;

	/** A new document of the template, to contact "to", answering document "responseTo". */
	public void compose(String template, String to, String responseTo) throws DoceException {
		DoceTemplate t = (DoceTemplate) ECM.getContent(new DoceUID(template));
		if (t == null) throw new DoceException("Шаблон не найден");
		doc = new DoceDocument();
		doc.setTemplateId(t.getLID());
		doc.setType(t.getDocType());
		doc.setDisplayName(t.getDisplayName());
		// the composer edits his document, as the creator of an attachment does his
		doc.setAccessLevel(Rentario.getCurrentUser(), 100, DoceACL.PLAINS.BASE);
		if (to != null && to.length() > 0) {
			DirName n = Directory.load(new DoceUID(to));
			if (n instanceof Contact) doc.addRecipient((Contact) n);
			doc.getData().addToNames("SendTo", n);
		}
		this.responseTo = responseTo;
	}

	/** The document with this universal id, or the document of the task with it. */
	public void open(String id) throws DoceException {
		DoceUID uid = new DoceUID(id);
		responseTo = null;
		if (uid.getClassID() == DoceClass.TASK.getId())
			uid = ((DoceTask) ECM.getContainer(uid)).getByContent().getUniversalID();
		doc = (DoceDocument) ECM.getContent(uid);
		if (doc == null) throw new DoceException("Документ не найден или недоступен");
	}

	/** Reads the stored document again, so the view shows what the workflow made of it. */
	public void refresh() throws DoceException {
		if (doc != null && !doc.isNew()) open(doc.getUniversalID().toString());
	}

	public DoceDocument getDocument() {
		return doc;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/** Templates the current user may compose from: group ("" for none) to name to id. */
	public Hashtable<String, Hashtable<String, DoceUID>> getTemplates() throws DoceException {
		return DoceTemplate.getTemplates(null, null);
	}

	public Vector<DoceFormField> getFields() throws DoceException {
		Vector<DoceFormField> ret = new Vector<DoceFormField>();
		DoceForm form = doc.getForm();
		for (DoceFormField f = form.getFirstField(); f != null; f = form.getNextField()) ret.add(f);
		return ret;
	}

	/** A field as the view shows and the form posts it. */
	public String getValue(DoceFormField f) throws DoceException {
		switch (f.getType()) {
		case 2: case 3: case 11:
			Date d = doc.getData().getDate(f.getName());
			return d == null ? "" : new SimpleDateFormat(DATE).format(d);
		case 7: case 8: case 9:
			return ids(doc.getData().getNames(f.getName(), Rentario.getConnection(), Rentario.getCurrentUser()));
		default:
			String s = doc.getData().getString(f.getName());
			return s == null ? "" : s;
		}
	}

	/** Display names separated by "; ". */
	public static String names(Vector<DirName> v) throws DoceException {
		StringBuilder b = new StringBuilder();
		for (DirName n : v) b.append(b.length() == 0 ? "" : "; ").append(n.getDisplayName());
		return b.toString();
	}

	/** Universal ids separated by "; ", as name inputs post them. */
	public static String ids(Vector<DirName> v) {
		StringBuilder b = new StringBuilder();
		for (DirName n : v) b.append(b.length() == 0 ? "" : "; ").append(n.getUniversalID());
		return b.toString();
	}

	/**
	 * Writes the posted fields: form fields by name, correspondents as "authors" and "recipients".
	 */
	public void populate(Map<String, String[]> p) throws DoceException {
		for (DoceFormField f : getFields()) {
			String[] v = p.get(f.getName());
			if (v == null) continue;
			switch (f.getType()) {
			case 2: case 3: case 11:
				try {
					doc.getData().setDate(f.getName(), v[0].trim().length() == 0 ? null : new SimpleDateFormat(DATE).parse(v[0].trim()));
				} catch (java.text.ParseException e) {
					throw new DoceException("Поле '" + f.getLabel() + "': дата ожидается в виде ГГГГ-ММ-ДД");
				}
				break;
			case 7: case 8: case 9:
				doc.getData().setNames(f.getName(), names(v[0]));
				break;
			default:
				doc.getData().setString(f.getName(), v[0]);
				if ("Title".equals(f.getName()) && v[0].length() > 0 && doc.isDraft()) doc.setDisplayName(v[0]);
			}
		}
		if (p.get("authors") != null) doc.setAuthors(names(p.get("authors")[0]));
		if (p.get("recipients") != null) doc.setRecipients(names(p.get("recipients")[0]));
	}

	/** Directory entries of logins or universal ids separated by ';'. */
	static Vector<DirName> names(String value) throws DoceException {
		Vector<DirName> ret = new Vector<DirName>();
		for (String s : value.split(";")) {
			s = s.trim();
			if (s.length() == 0) continue;
			DirName n = s.matches("[A-Z][0-9A-F]{32}") ? Directory.load(new DoceUID(s))
					: Directory.getUserByLogin(s, Rentario.getConnection(), Rentario.getCurrentUser());
			if (n == null) throw new DoceException("Не найден: " + s);
			ret.add(n);
		}
		return ret;
	}

	public void save() throws DoceException {
		doc.save();
		// the answered document is linked once this one has its id
		if (responseTo != null && responseTo.length() > 0) {
			doc.setRelatedTo((DoceDocument) ECM.getContent(new DoceUID(responseTo)), org.rentario.base.DoceRelation.RESPONSE);
			responseTo = null;
			doc.save();
		}
	}

	/**
	 * Saves the draft and sends it along the template's route. A document the workflow refuses
	 * gives its messages.
	 */
	public void send() throws DoceException {
		save();
		DoceWorkFlow wf = new DoceWorkFlow(doc, null, null);
		try {
			wf.sendDraft();
		} catch (DoceException e) {
			throw new DoceException(e.getMessage() + ": " + wf.buildResultForErrors().replace("<br>", " "), e);
		}
	}

	/** Tasks of the document the current user may see. */
	public Vector<DoceTask> getTasks() throws DoceException {
		if (doc.isNew()) return new Vector<DoceTask>();
		return DoceTask.load(DoceTask.getDocumentTasksTable(doc, new TasksTable(), new ContentTable(),
				new ContentTable(), new SubjectsTable()), null);
	}

	public boolean isExecutor(DoceTask t) throws DoceException {
		return Rentario.getCurrentUser().equals(t.getTo());
	}

	public boolean isController(DoceTask t) throws DoceException {
		return Rentario.getCurrentUser().equals(t.getController());
	}

	/**
	 * Gives the task one of the workflow's steps (the setWfTask codes of DoceTask) with its result
	 * (1 agreed or done, 3 refused) and comment; date is the asked or the new control date.
	 */
	public void doTask(String taskId, int code, int result, String comment, Date date) throws DoceException {
		DoceTask t = (DoceTask) ECM.getContainer(new DoceUID(taskId));
		switch (code) {
		case DoceTask.REQUEST_COMPLITE:
			t.setResult(result);
			if (RunTypes.TODO.equals(t.getRunType())) t.setReport(comment);
			else t.setReviewComment(comment);
			break;
		case DoceTask.REQUEST_DATECHANGE:
			t.setRequestedDate(date);
			t.setRequestComment(comment);
			break;
		case DoceTask.PROCESS_DATECHANGED:
			t.setControlDate(date != null ? date : t.getRequestedDate());
			break;
		case DoceTask.REQUEST_CANCEL:
		case DoceTask.PROCESS_BACK:
			t.setRequestComment(comment);
			break;
		default:
			break;
		}
		t.setWfTask(code);
		t.save();
	}

	/** Passes the execution, or the control when the current user controls it, to an employee. */
	public void delegate(String taskId, String to) throws DoceException {
		DoceTask t = (DoceTask) ECM.getContainer(new DoceUID(taskId));
		Vector<DirName> v = names(to);
		if (v.size() != 1 || !(v.get(0) instanceof Employee)) throw new DoceException("Укажите одного сотрудника");
		if (isExecutor(t)) t.delegateTo((Employee) v.get(0));
		else if (isController(t)) t.delegateCtrl((Employee) v.get(0));
		else throw new DoceException("Задачу может передать только исполнитель или контролёр");
		t.save();
	}

	/** The attachments and other content filed in the document. */
	public Vector<DoceContent> getAttachments() throws DoceException {
		if (doc.isNew()) return new Vector<DoceContent>();
		return ECM.getContent(doc, 0, 0);
	}

	public void removeAttachment(String id) throws DoceException {
		ECM.removeContent(ECM.getContent(new DoceUID(id)), doc);
	}
}
