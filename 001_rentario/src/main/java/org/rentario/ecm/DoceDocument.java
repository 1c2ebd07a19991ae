/*
 * Represents a stored document on top of AbstractDocument, created fresh or rebuilt from a query
 * row, with its XML data reached through getData("root"). Form, print layout and first routine
 * come from the document itself and otherwise from its template. Print output is made by copying
 * an fo:root subtree into a new namespaced DOM, or by DoceDocBuilder when there is none; plain
 * text is gathered from that output. Relations are loaded lazily into relations_v, edited in
 * memory and written by save, which then runs the record update inside a transaction or savepoint.
 * Review results and acceptance settings are kept as elements and integer items in the root data,
 * and replicate merges an incoming XML node with the stored copy by modification time.
 */
package org.rentario.ecm;

import java.io.File;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceXMLdataObject;
import org.rentario.base.AbstractContent;
import org.rentario.base.DoceAccessedByFlow;
import org.rentario.base.DoceContainer;
import org.rentario.base.DoceContent;
import org.rentario.base.DoceForm;
import org.rentario.base.DoceRecord;
import org.rentario.base.DoceRelation;
import org.rentario.base.DoceRoutin;
import org.rentario.base.DoceSavedReview;
import org.rentario.base.Rentario;
import org.rentario.base.RunTypes;
import org.rentario.dir.Department;
import org.rentario.dir.DirName;
import org.rentario.dir.Employee;
import org.rentario.dir.Group;
import org.rentario.dir.WorkCalendar;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.DocumentsTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.rentario.jdbc.tables.TasksTable;
import org.rentario.utils.DoceDocBuilder;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DoceDocument extends AbstractDocument implements
                DoceRecord, DoceContent, DoceContainer, DoceAccessedByFlow {
        private static final long serialVersionUID = -1809901716149345179L;
        /**
         * Every element that copyAsFO creates is put in this XSL-FO namespace, and getFO uses it
         * for the root of the print DOM.
         */
        static final String FO_NAMESPACE = "http://www.w3.org/1999/XSL/Format";
        public static final String ITEMNAME_NOT_ALLOWED_TO_CHANGE = "rentario.notAllowedToChange";
        public static final String ITEMNAME_RECIPIENTS = "Recipients";
        public static final String ITEMNAME_TYPE = "Type";
        public static final String ITEMNAME_IS_CONFIDENTIAL = "isConfidential";
        public static final String ITEMNAME_REGISTER_DATE = "RegisterDate";
        public static final String ITEMNAME_REGISTER_INDEX = "RegisterIndex";
        public static final String ITEMNAME_REGISTER_NUMBER = "RegisterNumber";
        public static final String ITEMNAME_EXTERNAL_NUMBER = "ExternalNumber";
        public static final String ITEMNAME_EXTERNAL_DATE = "ExternalDate";
        public static final String ITEMNAME_SUBJECT = "Subject";
        public static final String ITEMNAME_TOPIC = "Topic";
        public static final String ITEMNAME_SIGNER = "Signer";
        public static final String ITEMNAME_AUTHOR = "Author";

        public static final int TYPE_INTERNAL = 0;
        public static final int TYPE_INCOMING = 1;
        public static final int TYPE_OUTGOING = 2;

        /**
         * Reads the row the cursor is on; load and replicate call it for each row they fetch.
         */
        DoceDocument(ResultSet rs) throws SQLException, DoceException {
                super(rs);
        }

        /**
         * A new, unsaved record of class DOCUMENT with no relations loaded yet.
         */
        public DoceDocument() throws DoceException {
                super(DoceClass.DOCUMENT);
        }

        /**
         * A template id of 0 means the document has no template, so null is returned instead of a
         * lookup.
         */
        public DoceTemplate getTemplate() throws DoceException {
                if (super.getTemplateId() != 0)
                        return DoceTemplate.find(super.getTemplateId());
                return null;
        }

        public DoceForm getForm() throws DoceException {
                // data without a VivForm of its own is filled by the template's form, if there is a template
                if (getData("root").getDocument().getElementsByTagName("VivForm").getLength() == 0) {
                        DoceTemplate t = getTemplate();
                        if (t != null)
                                return t.getForm();
                }
                // Reached when the data has its own VivForm or there is no template, so a
                // document's own form always takes priority over the template's.
                return new DoceForm(getData("root").getDocument());
        }

        /**
         * For non-draft documents the first fo:root in the root data is used. If there is none and
         * the template has no FO of its own, the bundled simpleform.xml is used. Drafts, documents
         * without a template, and documents whose template has its own FO all fall through to
         * DoceDocBuilder. Example: a registered document with no fo:root and a template whose
         * hasFO is true leaves fo_root null and is built by DoceDocBuilder.
         */
        public Document getFO() throws DoceException {
                if (!isDraft()) {
                        DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
                        // Namespace awareness makes the parsed resource and the new document keep
                        // element namespaces, which the FO copy depends on.
                        df.setNamespaceAware(true);
                        Document draft = getData("root").getDocument();
                        // getElementsByTagName matches the qualified name, so only elements
                        // written with the literal fo prefix are found.
                        NodeList fo_roots = draft.getDocumentElement()
                                        .getElementsByTagName("fo:root");
                        Node fo_root = null;
                        if (fo_roots.getLength() == 0) {
                                try {
                                        DoceTemplate t = getTemplate();
                                        if (t != null && !t.hasFO()) {
                                                DocumentBuilder db = df.newDocumentBuilder();
                                                // If the resource is missing, the null stream makes
                                                // the reader constructor throw, and the catch below
                                                // wraps that error.
                                                InputStreamReader st = new InputStreamReader(
                                                                getClass().getClassLoader().getResourceAsStream(
                                                                                "org/rentario/base/simpleform.xml"), "UTF-8");
                                                Document sffo = db.parse(new InputSource(st));
                                                fo_root = sffo.getDocumentElement();
                                                st.close();
                                        }
                                } catch (Exception e) {
                                        throw new DoceException("Ошибка работы с шаблоном", e);
                                }
                        } else {
                                fo_root = fo_roots.item(0);
                        }
                        if (fo_root != null) {
                                try {
                                        DocumentBuilder db = df.newDocumentBuilder();
                                        // The new document's root is created directly in the FO
                                        // namespace. copyAsFO copies only the children of the
                                        // source fo:root beneath it, so the source root's own
                                        // attributes are not carried over.
                                        Document fo = db.getDOMImplementation()
                                                        .createDocument(FO_NAMESPACE, "fo:root", null);
                                        copyAsFO(fo, fo.getDocumentElement(), fo_root);
                                        return fo;
                                } catch (Exception e) {
                                        throw new DoceException("Ошибка работы с XML", e);
                                }
                        }
                }
                // DoceDocBuilder runs on a connection from Rentario and covers every case that did
                // not return above.
                DoceDocBuilder ddb = new DoceDocBuilder(this);
                return ddb.buildDocument(Rentario.getConnection());
        }

        /**
         * Copies item's subtree under root in depth-first order. Each element is recreated in the
         * FO namespace with the same qualified name, and its attributes are copied by name and
         * value with setAttribute, without namespaces. Every other kind of node is imported into
         * fo and appended. The method then recurses with the new node as the parent, which keeps
         * the tree's nesting.
         */
        private static void copyAsFO(Document fo, Node root, Node item) {
                NodeList childs = item.getChildNodes();
                for (int i = 0; i < childs.getLength(); i++) {
                        Node fnode = childs.item(i), tnode;
                        if (fnode.getNodeType() == Node.ELEMENT_NODE) {
                                Element elt = (Element) root.appendChild(fo.createElementNS(
                                                FO_NAMESPACE, fnode.getNodeName()));
                                if (fnode.hasAttributes()) {
                                        NamedNodeMap attrs = fnode.getAttributes();
                                        for (int j = 0; j < attrs.getLength(); j++)
                                                elt.setAttribute(((Attr) attrs.item(j)).getName(),
                                                                ((Attr) attrs.item(j)).getValue());
                                }
                                tnode = elt;
                        } else {
                                // Nodes from another document cannot be appended directly, so they
                                // go through importNode first.
                                tnode = root.appendChild(fo.importNode(fnode, true));
                        }
                        copyAsFO(fo, tnode, fnode);
                }
        }

        /**
         * Returns null when there are no signers and the only signer when there is one. Otherwise
         * it scores each Employee signer and keeps the highest score; the >= comparison lets a
         * later signer win a tie. Signers that are not Employees are never scored, and if none is
         * scored the first signer is returned.
         */
        public DirName getMainSigner() throws DoceException {
                Vector<DirName> signers = super.getSigners();
                if (signers.size() == 0)
                        return null;
                if (signers.size() == 1)
                        return signers.firstElement();
                DirName main = null;
                // Starting at -1000 means the first scored employee is taken unless its score is
                // lower than that.
                int power = -1000, spower;
                Department dep;
                // the highest-ranked signer wins: own organisation first, then by department header level
                for (DirName s : signers) {
                        if (s instanceof Employee) {
                                // Belonging to the current user's organisation adds 1000, so such
                                // a signer normally outranks any signer from outside it.
                                spower = ((Employee) s).isFromMyOrg(Rentario.getCurrentUser()) ? 1000
                                                : 0;
                                dep = ((Employee) s).getParentDep(Rentario.getConnection());
                                if (dep.getHeader(Rentario.getConnection()).equals(s))
                                        spower++;
                                // Each ancestor department headed by this signer resets the score
                                // to 1001, and every other ancestor subtracts 1. Example: a signer
                                // in the current user's organisation, not head of own department
                                // D2 but head of D2's parent D1, which has no parent, scores 1000
                                // + 0, then 1001. A same-organisation head of D2 under an ancestor
                                // headed by someone else scores 1000 + 1 - 1 = 1000.
                                while ((dep = dep.getParentDep(Rentario.getConnection())) != null) {
                                        if (dep.getHeader(Rentario.getConnection()).equals(s))
                                                spower = 1001;
                                        else
                                                spower--;
                                }
                                if (spower >= power) {
                                        power = spower;
                                        main = s;
                                }
                        }
                }
                if (main == null)
                        return signers.firstElement();
                else
                        return main;
        }

        /**
         * Looks through this document's SIGN tasks and takes the closed date of the first one
         * addressed to user. If none gives a date and user is among the signers, the register date
         * is returned instead; otherwise the result is null.
         */
        public Date getDateSignedBy(Employee user) throws DoceException {
                Date ret = null;
                TasksTable tt = new TasksTable();
                AbstractTable select = DoceTask.getDocumentTasksTable(
                                this, tt, new ContentTable(),
                                new ContentTable(), new SubjectsTable());
                select.getWhere().addEqual(tt, TasksTable.ITEMS.RUN_TYPE,
                                RunTypes.SIGN.getId());
                Vector<DoceTask> tl = DoceTask.load(select, null);
                for (DoceTask t : tl)
                        if (t.getTo().equals(user)) {
                                ret = t.getClosed();
                                break;
                        }
                if (ret == null && getSigners().contains(user))
                        ret = getRegisterDate();
                return ret;
        }

        public Vector<DoceTask> getAcception() throws DoceException {
                // Acceptance is measured against the LastReviewVersion date stored in the root
                // data.
                return DoceTask.getAcception(this,
                                getData().getDate("LastReviewVersion"));
        }

        public DoceTask getAcception(DirName contact) throws DoceException {
                return DoceTask.getAcception(this,
                                getData().getDate("LastReviewVersion"), contact);
        }

        /**
         * Loads this document's tasks, filtered through addLower on STATUS with 4, and collects
         * the routine of each task that has one. Tasks share routines freely, so the same routine
         * can appear once per task. The result is never null; it is empty when nothing matches.
         */
        public Vector<DoceRoutin> getRoutins() throws DoceException {
                TasksTable tt = new TasksTable();
                AbstractTable select = DoceTask.getDocumentTasksTable(
                                this, tt, new ContentTable(),
                                new ContentTable(), new SubjectsTable());
                select.getWhere().addLower(tt,
                                TasksTable.ITEMS.STATUS, 4);
                Vector<DoceTask> tv = DoceTask.load(select, null);
                Vector<DoceRoutin> rv;
                if (!tv.isEmpty()) {
                        rv = new Vector<DoceRoutin>(tv.size());
                        DoceRoutin r;
                        for (DoceTask t : tv) {
                                r = t.getRoutin();
                                if (r != null)
                                        rv.add(r);
                        }
                } else
                        rv = new Vector<DoceRoutin>(1);
                return rv;
        }

        /**
         * Uses the first routine from getRoutins. Only when that gives 0 and the document is still
         * a draft does it fall back to the template's first routine. Returns 0 when neither yields
         * one.
         */
        public int getRoutinID() throws DoceException {
                int id = 0;
                Vector<DoceRoutin> rv = getRoutins();
                if (!rv.isEmpty())
                        id = rv.firstElement().getId();
                if (id == 0 && isDraft()) {
                        DoceTemplate t = getTemplate();
                        if (t != null) {
                                DoceRoutin r = t.getFirstRoutin();
                                if (r != null)
                                        id = r.getId();
                        }
                }
                return id;
        }

        /**
         * Relation changes are written first, outside the transaction below, and each updated
         * relation moves the modification time to now. The record itself is updated only when
         * hasNoUpdates is false.
         */
        public void save() throws DoceException {
                if (relations_v != null)
                        for (DoceRelation r : relations_v) {
                                r.update();
                                setModified(new Date());
                        }
                if (hasNoUpdates())
                        return;
                Connection c = Rentario.getConnection();
                try {
                        Savepoint s = null;
                        boolean autoCommit = c.getAutoCommit();
                        // With auto-commit on, this method owns the transaction and commits it.
                        // Otherwise it works inside the caller's transaction, marking a savepoint
                        // and leaving the commit to the caller.
                        if (autoCommit)
                                c.setAutoCommit(false);
                        else
                                s = c.setSavepoint();
                        try {
                                update(true);
                                if (autoCommit)
                                        c.commit();
                        } catch (Exception ae) {
                                // Without a savepoint the whole transaction this method started is
                                // rolled back; with one, only the work since the savepoint is
                                // undone, so the caller's earlier work survives.
                                if (s == null)
                                        c.rollback();
                                else
                                        c.rollback(s);
                                throw new DoceException("", ae);
                        } finally {
                                // Restores auto-commit only when it was switched off above, so a
                                // caller's manual transaction mode is left as it was.
                                if (autoCommit)
                                        c.setAutoCommit(autoCommit);
                        }
                } catch (SQLException e) {
                        throw new DoceException("", e);
                }
        }

        public DoceTask composeTask(DoceRoutin routin, RunTypes runType,
                        Employee to, java.util.Date ctrlDate) throws DoceException {
                return _composeTask(routin, runType, to, ctrlDate);
        }

        public DoceTask composeTask(DoceRoutin routin, RunTypes runType,
                        Group to, java.util.Date ctrlDate) throws DoceException {
                return _composeTask(routin, runType, to, ctrlDate);
        }

        /**
         * Both public overloads pass only an Employee or a Group, which the cast at the end relies
         * on. Deadlines are counted on the executor's work calendar when it is an Employee, and on
         * WorkCalendar(0) for a group.
         */
        private DoceTask _composeTask(DoceRoutin routin, RunTypes runType,
                        DirName to, java.util.Date ctrlDate) throws DoceException {
                WorkCalendar wc;
                if (to instanceof Employee)
                        wc = ((Employee) to).getWorkCalendar();
                else
                        wc = new WorkCalendar(0);
                DoceTask task;
                if (routin != null) {
                        task = new DoceTask(this, routin);
                        task.setDateChangeDenied(routin.isDateChangeDenied());
                        task.setSubject(routin.getSubject());
                        if (ctrlDate != null)
                                task.setControlDate(ctrlDate);
                        else {
                                // A routine with 0 days falls back to 3. Example: numDays 0 gives
                                // wc.add(now, 3), and numDays 5 gives wc.add(now, 5).
                                int n = routin.getNumDays();
                                task.setControlDate(wc.add(new Date(), n == 0 ? 3 : n));
                        }
                } else {
                        // Without a routine, the default day count comes from the run type
                        // instead.
                        task = new DoceTask(this, runType);
                        if (ctrlDate != null)
                                task.setControlDate(ctrlDate);
                        else
                                task.setControlDate(wc.add(new Date(), DoceTask
                                                .getDefaultDays(runType)));
                }
                if (to instanceof Employee)
                        task.setExecutor((Employee) to);
                else
                        task.setExecutor((Group) to);
                return task;
        }

        public boolean hasUncomplitedTasks() throws DoceException {
                return DoceTask.hasUncomplited(getLID());
        }

        @Override
        public String getTextOnly() {
                String text = null;
                try {
                        if (super.hasAttachment()) {
                                text = super.getFileText();
                        } else {
                                StringWriter sw = new StringWriter();
                                Node root = getFO().getDocumentElement();
                                processTextOnly(root, sw);
                                text = sw.toString();
                        }
                } catch (Exception e) {
                        System.err.println("Document " + getUniversalID()
                                        + " is incorrect!");
                        e.printStackTrace();
                }
                return text;
        }

        /**
         * Walks the tree depth-first and writes each TEXT_NODE's content followed by a space.
         * Other node types, including CDATA sections, are only descended into, so their own text
         * is not written.
         */
        private void processTextOnly(Node node, StringWriter writer) {
                NodeList nl = node.getChildNodes();
                Node nln;
                for (int i = 0; i < nl.getLength(); i++) {
                        nln = nl.item(i);
                        if (nln.getNodeType() == Node.TEXT_NODE) {
                                writer.write(nln.getTextContent());
                                writer.write(' ');
                        } else
                                processTextOnly(nln, writer);
                }
        }

        /**
         * Without a template there is no print form. For a draft it depends only on the template's
         * FO; for other documents an attachment rules it out even when the template has FO.
         */
        public boolean hasPrintForm() throws DoceException {
                DoceTemplate t = getTemplate();
                if (t != null) {
                        if (isDraft())
                                return t.hasFO();
                        else if (!hasAttachment() && t.hasFO())
                                return true;
                        else
                                return false;
                } else
                        return false;
        }

        /**
         * Cache of relations in both directions, null until getRelations first fills it. Edits
         * made here reach the database only through save.
         */
        private Vector<DoceRelation> relations_v = null;

        private Vector<DoceRelation> getRelations() throws DoceException {
                if (relations_v == null) {
                        // A new record has nothing stored yet, so it starts with an empty list
                        // instead of querying.
                        if (isNew())
                                relations_v = new Vector<DoceRelation>();
                        else
                                relations_v = DoceRelation.getRelated(this);
                }
                return relations_v;
        }

        /**
         * Matches an existing relation by getToID against the target's LID and changes its type in
         * place; otherwise it appends a new relation. No duplicate is added for the same target.
         */
        public void setRelatedTo(DoceDocument document, int type)
                        throws DoceException {
                Vector<DoceRelation> rs = getRelations();
                boolean updated = false;
                for (DoceRelation r : rs)
                        if (r.getToID() == document.getLID()) {
                                r.setRelation(type);
                                updated = true;
                                break;
                        }
                if (!updated)
                        rs.add(new DoceRelation(this, document, type));
        }

        public void deleteRelatedTo(DoceDocument document) throws DoceException {
                Vector<DoceRelation> rs = getRelations();
                for (DoceRelation r : rs)
                        if (r.getToID() == document.getLID()) {
                                // A relation that was never stored is simply dropped from the
                                // list. A stored one stays in it, flagged as removed, so save
                                // still passes it to update. The break right after is needed
                                // because removing inside a for-each loop would otherwise make the
                                // next iteration throw ConcurrentModificationException.
                                if (r.isNew())
                                        rs.remove(r);
                                else
                                        r.setRemoved();
                                break;
                        }
        }

        /**
         * Filters the cached list to relations whose source is this document; getRelatedFrom does
         * the same for relations whose target is this document.
         */
        public Vector<DoceRelation> getRelatedTo() throws DoceException {
                Vector<DoceRelation> ret = new Vector<DoceRelation>();
                Vector<DoceRelation> rs = getRelations();
                for (DoceRelation r : rs)
                        if (r.getFromID() == getLID())
                                ret.add(r);
                return ret;
        }

        public Vector<DoceRelation> getRelatedFrom() throws DoceException {
                Vector<DoceRelation> ret = new Vector<DoceRelation>();
                Vector<DoceRelation> rs = getRelations();
                for (DoceRelation r : rs)
                        if (r.getToID() == getLID())
                                ret.add(r);
                return ret;
        }

        public boolean hasRelated() throws DoceException {
                // Relations flagged as removed but not yet saved still count here.
                return !getRelations().isEmpty();
        }

        /**
         * Without a routine the value stored in the document is used. With a routine, its style is
         * used unless it is 2, in which case the stored value is read instead. A result of 2 is
         * reported as 0. Example: routine style 2 with stored 1 gives 1; routine style 2 with
         * stored 2 gives 0.
         */
        public int getAcceptionStyle(DoceRoutin routin) throws DoceException {
                DoceXMLdataObject data = getData("root");
                int style = routin == null ? data
                                .getInteger("rentario.AcceptionStyle") : routin
                                .getAcceptionStyle();
                // style 2 defers to the value stored in the document
                if (style == 2)
                        style = data.getInteger("rentario.AcceptionStyle");
                return style == 2 ? 0 : style;
        }

        public boolean isRevokeStopAcception(DoceRoutin routin)
                        throws DoceException {
                // True exactly when getRevokeStopAcception returns 0.
                if (getRevokeStopAcception(routin) == 0)
                        return true;
                else
                        return false;
        }

        public void setAcceptionStyle(int style) throws DoceException {
                getData("root").setInteger("rentario.AcceptionStyle",
                                style);
        }

        public void setRevokeStopAcception(int val) throws DoceException {
                getData("root").setInteger("rentario.isRevokeStopAcception",
                                val);
        }

        /**
         * Follows the same rule as getAcceptionStyle: the document's stored value applies when
         * there is no routine or the routine's style is 2, and the routine's own value applies
         * otherwise.
         */
        public int getRevokeStopAcception(DoceRoutin routin) throws DoceException {
                int val = 0;
                if (routin == null) {
                        val = getData("root").getInteger(
                                        "rentario.isRevokeStopAcception");
                } else if (routin.getAcceptionStyle() == 2) {
                        val = getData("root").getInteger(
                                        "rentario.isRevokeStopAcception");
                } else {
                        val = routin.getRevokeStopAcception();
                }
                return val;
        }

        /**
         * Removes existing SavedReview elements before appending a new one built from review. A
         * null review only clears them. The changed DOM is then written back through setXmlContent
         * under the name VivDocument.
         */
        public void saveReview(Vector<DoceSavedReview> review)
                        throws DoceException {
                Document doc = getData("root").getDocument();
                Element docElt = doc.getDocumentElement();
                NodeList nl = docElt.getElementsByTagName("SavedReview");
                for (int i = 0; i < nl.getLength(); i++)
                        docElt.removeChild(nl.item(i));
                if (review != null) {
                        Element root = doc.createElement("SavedReview");
                        for (DoceSavedReview task : review)
                                root.appendChild(task.toXML(doc));
                        docElt.appendChild(root);
                }
                getData("root").setXmlContent(doc, "VivDocument");
        }

        /**
         * Returns null when there is no SavedReview element, which callers can tell apart from an
         * empty review. Only the first element is read, and every one of its child nodes becomes
         * an entry.
         */
        public Vector<DoceSavedReview> getSavedReview() throws DoceException {
                Vector<DoceSavedReview> ret = null;
                Document doc = getData("root").getDocument();
                NodeList nl = doc.getElementsByTagName("SavedReview");
                if (nl.getLength() > 0) {
                        ret = new Vector<DoceSavedReview>();
                        Node root = nl.item(0);
                        nl = root.getChildNodes();
                        for (int i = 0; i < nl.getLength(); i++)
                                ret.add(new DoceSavedReview(nl.item(i)));
                        return ret;
                }
                return ret;
        }

        /**
         * The saved review is read before its elements are removed, and it is then written out
         * again as a FinalReview element stamped with the current user's display name, universal
         * id and the current time in yyyy-MM-dd HH:mm Z form. Earlier FinalReview elements are
         * kept. With no saved review, only the removal happens.
         */
        public void finalizeReview() throws DoceException {
                Document doc = getData("root").getDocument();
                Element docElt = doc.getDocumentElement();
                Vector<DoceSavedReview> review = getSavedReview();
                NodeList nl = docElt.getElementsByTagName("SavedReview");
                for (int i = 0; i < nl.getLength(); i++)
                        docElt.removeChild(nl.item(i));
                if (review != null) {
                        Element root = doc.createElement("FinalReview");
                        root.setAttribute("by", Rentario.getCurrentUser()
                                        .getDisplayName());
                        root
                                        .setAttribute("at",
                                                        new SimpleDateFormat("yyyy-MM-dd HH:mm Z")
                                                                        .format(new Date()));
                        root.setAttribute("byId", Rentario.getCurrentUser()
                                        .getUniversalID().toString());
                        for (DoceSavedReview task : review)
                                root.appendChild(task.toXML(doc));
                        docElt.appendChild(root);
                }
                getData("root").setXmlContent(doc, "VivDocument");
        }

        @Override
        public int getAccessByFlow(DirName usr) throws DoceException {
                if (Rentario.getCurrentUser().equals(usr))
                        return current_access_level;
                else
                        return super.calculateAccess(usr);
        }

        @Override
        public int getHomeDepartmentLID() {
                return super.getParentLid();
        }

        @Override
        public int getLID() {
                return getLocalID();
        }

        @Override
        public int getCurrentAccess(DirName user) throws DoceException {
                // Employees in the DoceAdmins group get level 100 and skip the flow-based
                // calculation.
                if (user instanceof Employee
                                && ((Employee) user).isMemberOf("DoceAdmins"))
                        return 100;
                else
                        return getAccessByFlow(user);
        }

        public DoceXMLdataObject getData() throws DoceException {
                return super.getData("root");
        }

        @Override
        public File getFile() throws DoceException {
                return super.getFile();
        }

        @Override
        public String getFileName() throws DoceException {
                return super.getFileName();
        }

        public String getMimeType() throws DoceException {
                return super.getFileMimetype();
        }

        @Override
        public Node replicate(Document dom) throws DoceException {
                Element ret = dom.createElement("DoceDocument");
                addElements(ret, true);
                return ret;
        }

        /**
         * First applies the incoming node to this object, using the handler registered for each
         * child name and skipping names that have none. It then looks up the stored copy with the
         * same universal id bytes and class id, querying as superuser. If that copy is not older,
         * it is returned unchanged; otherwise this object replaces it. Example: stored 10:00 and
         * incoming 09:00 keeps the stored copy, equal times also keep it, and incoming 11:00
         * replaces it.
         */
        @Override
        public DoceDocument replicate(Node node, Connection c)
                        throws DoceException {
                Node n;
                AbstractContent.XmlEntryHandler h;
                NodeList nl = node.getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                        n = nl.item(i);
                        h = xml_entries_handler.get(n.getNodeName());
                        if (h != null)
                                h.handle(this, n);
                }
                DoceDocument local = null;
                try {
                        ContentTable t = new ContentTable();
                        AbstractTable select = getTable(t, new SubjectsTable(),
                                        new ContentTable(), new SubjectsTable(), new ContentTable(),
                                        new SubjectsTable(), new DocumentsTable(), true);
                        select.setWhere(Condition.createAnd().add(select.getWhere()).addEqual(t,
                                        ContentTable.ITEMS.UID, getUniversalID().getBytes())
                                        .addEqual(t, ContentTable.ITEMS.CLASS_ID,
                                                        getUniversalID().getClassID()));
                        PreparedStatement st = select.prepareSelect();
                        try {
                                ResultSet rs = st.executeQuery();
                                if (rs.first())
                                        local = new DoceDocument(rs);
                        } finally {
                                st.close();
                        }
                } catch (SQLException e) {
                        throw new DoceException(e.getMessage(), e);
                }
                if (local != null) {
                        if (!local.getModified().before(getModified()))
                                return local;
                        // replace is reached only when the stored copy is strictly older than this
                        // one.
                        replace(local);
                }
                return this;
        }

        /**
         * Extends AbstractDocument's query with every DocumentsTable column. The inner join on LID
         * means only content rows that also have a documents row are returned.
         */
        public static AbstractTable getTable(ContentTable select,
                        SubjectsTable selectSubjects, ContentTable creatorContent,
                        SubjectsTable selectCreator, ContentTable modifierContent,
                        SubjectsTable selectModifier, DocumentsTable documents,
                        boolean asSuperuser) throws DoceException {
                AbstractTable ret = AbstractDocument.getTable(select,
                                selectSubjects, creatorContent, selectCreator, modifierContent,
                                selectModifier, asSuperuser);
                ret.addToResult(DocumentsTable.ITEMS.ANY, null,
                                documents);
                ret.joinWith(select, documents, AbstractTable.JOINS.INNER, ContentTable.ITEMS.LID,
                                DocumentsTable.ITEMS.LID);
                return ret;
        }

        /**
         * Creates one document per row of select and returns an empty list when there are none.
         * The statement is closed in the finally block, and any failure, SQL or otherwise, is
         * rethrown as a DoceException.
         */
        public static List<DoceDocument> load(AbstractTable select)
                        throws DoceException {
                ArrayList<DoceDocument> ret = new ArrayList<DoceDocument>();
                try {
                        PreparedStatement st = select.prepareSelect();
                        try {
                                ResultSet rs = st.executeQuery();
                                while (rs.next()) {
                                        ret.add(new DoceDocument(rs));
                                }
                                rs.close();
                                return ret;
                        } finally {
                                st.close();
                        }
                } catch (Exception e) {
                        throw new DoceException("", e);
                }

        }
}
