/*
 * Fills an XSL-FO template DOM with the data of a DoceDocument by replacing "@"-functions found in
 * text nodes. buildDocument and build obtain the FO DOM and call buildAttachmentsList, which
 * caches attachment names and the document being answered; walkTree then recurses through the
 * nodes and hands each text node to computeTextForNode. computeTextForNode scans the text for
 * calls such as @string(field) or @if(cond), builds the output in a ComputeTextForNodeBuffer, and
 * printBuffer writes it back, possibly replacing the node with cloned paragraphs or graphics. A
 * WalkerNotes object carries the @if/@endif suppression state, the enclosing block names and the
 * open @part state across the nodes of one walk. Nodes between @part and @partend are collected
 * into a DocTreePart, whose render clones them once per list item and walks each clone with that
 * item as the field-name prefix.
 */
package org.rentario.utils;

import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Stack;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.DoceContent;
import org.rentario.base.DoceForm;
import org.rentario.base.DoceFormField;
import org.rentario.base.DoceRelation;
import org.rentario.base.Rentario;
import org.rentario.dir.Contact;
import org.rentario.dir.DirName;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;
import org.rentario.dir.OrgStructure;
import org.rentario.ecm.DoceDocument;
import org.rentario.ecm.DoceTask;
import org.rentario.ecm.ECM;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Формирование документа RentaRio по FO-шаблону с подстановкой данных документа
 */
public class DoceDocBuilder {
    /**
     * Целевые форматы документа
     */
    public static final int
            TARGET_PDF = 0,
            TARGET_HTML = 1,
            TARGET_RTF = 2,
            TARGET_XML = 3;
    private static Logger LOGGER = Logger.getLogger(DoceDocBuilder.class);
    /**
     * The document whose data, approvals and relations fill the template; walkTree receives it
     * again as a parameter and threads it through the recursion.
     */
    private DoceDocument doc = null;
    private Vector<String> atNames = null;
    /**
     * Target of the first relation of type 0, read by $RespN, $RespD and $Response; it stays null
     * when no such relation exists.
     */
    private DoceDocument responseTo = null;
    private DateFormat dateFormat;
    /**
     * User taken at construction; it is passed to the directory lookups and to isFromMyOrg, which
     * decides whether an organisation name is printed.
     */
    private Employee me;
    /**
     * Single-entry cache for getAcception, keyed by the task's assignee.
     */
    private DoceTask lastAcception = null;

    /**
     * конструктор
     * @param _doc Документ
     * @throws org.rentario.DoceException в случае проблем с доступом к данным
     */
    public DoceDocBuilder(DoceDocument _doc) throws DoceException {
        doc = _doc;
        // The current user is read once, so every later build on this instance formats names
        // relative to the same user.
        me = Rentario.getCurrentUser();
        // SimpleDateFormat keeps internal state and is not thread-safe, so each builder creates
        // its own instance.
        dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    }

    /**
     * Заполняет данными FO-шаблон документа, оставляя условия по $target
     * для последующей обработки
     * @param c Соединение с БД
     * @return DOM-документ FO
     */
    public Document buildDocument(Connection c) throws DoceException {
        Document domdoc = null;
        try {
            // Starts from the template's FO rather than the document's stored FO, so every data
            // function is evaluated. Because the walk uses TARGET_XML, conditions whose argument
            // begins with $target are written back into the text unresolved.
            domdoc = doc.getTemplate().getFO();
            buildAttachmentsList(c);
            // Walks from the root element with no part prefix, through the public-facing overload
            // that creates fresh WalkerNotes.
            walkTree(null, domdoc.getDocumentElement(), TARGET_XML, c);
            return domdoc;
        } catch (Exception e) {
            // Any failure, including an exception from a function that has no catch of its own
            // such as @signstamp, reaches the caller as a DoceException with the cause attached.
            throw new DoceException("Не удаётся сформировать документ‚", e);
        }
    }

    /**
     * Produces output for a concrete target from the document's own FO: for TARGET_XML the DOM is
     * returned unwalked, for the other targets a walk resolves whatever functions and conditions
     * the stored FO still holds, including $target ones.
     */
    public Document build(int target, Connection c) throws DoceException {
        Document domdoc = null;
        try {
            domdoc = doc.getFO();
            buildAttachmentsList(c);
            // The walk begins at the Document node itself, so page-sequence resets and block
            // tracking apply to the whole tree.
            if (target!=TARGET_XML) walkTree(null, domdoc, target, c);
            return domdoc;
        } catch (Exception e) {
            throw new DoceException("Не удаётся сформировать документ‚", e);
        }
    }

    /**
     * Заполнение списков имён файлов и имени документа, на который нужно ответить
     * @param c Соединение с БД
     * @throws DoceException При любых ошибках взаимодействия с БД
     */
    private void buildAttachmentsList(Connection c) throws DoceException {
        // The attachment list is built on the first call only; later builds on the same instance
        // reuse it even if the content has since changed.
        if (atNames==null) {
            atNames = new Vector<String>();
            Vector<DoceContent> cnt = ECM.getContent(doc, 0, 0);
            for (DoceContent content : cnt) {
                // Folders are left out, so $HasAttachments and @attachments count only non-folder
                // items.
                if (content.getContentType() != DoceClass.FOLDER)
                    atNames.add(content.getDisplayName());
            }
        }
        // Relations are scanned again on every call; the loop stops at the first relation of type
        // 0, so with several of them only the earliest in getRelatedTo order is answered.
        Vector<DoceRelation> rels = doc.getRelatedTo();
        for (DoceRelation rel : rels)
            if (rel.getRelationType()==0) {
                responseTo = rel.getTo();
                break;
            }
    }

    /**
     * Основной цикл обработки дерева шаблона, выполняет в том числе поиск @-функций и вставку данных ДОЧа
     * @param part Текущая часть шаблона или null
     * @param elt Первый элемент обрабатываемого дерева
     * @return Признак того, что узел нужно удалить
     */
    private boolean walkTree(String part, Node elt, int target, Connection c) throws Exception {
        // Each call gets fresh WalkerNotes, so the walk render runs over a part copy does not
        // share condition or part state with the walk that collected the part, and inside that
        // copy isPartComplited starts true, letting the functions be evaluated.
        WalkerNotes notes = new WalkerNotes();
        return walkTree(doc, part, elt, target, c, notes, 0);
    }
    
    /**
     * Recursive worker: processes elt and its subtree and returns true when the caller must remove
     * elt; elementLevel is passed down but not read.
     */
    private boolean walkTree(DoceDocument doc, String part, Node elt, int target, Connection c,
            WalkerNotes notes, int elementLevel) throws Exception {
        boolean destroy = false;
        // Records whether this call pushed onto notes.blockName, so the pop at the end matches it
        // exactly.
        boolean iSetBlockName = false;

        String nodeName = elt.getNodeName();

        // A new page sequence clears any suppression left open by the previous one, so an unclosed
        // @if cannot swallow the following pages.
        if (nodeName.equals("fo:page-sequence")) {
            notes.destroyUntil = null;
            notes.ifDeep = -1;
            notes.blockName.clear();
        }

        // Block names are tracked only outside an open @part; the top of this stack tells
        // DocTreePart whether an expanded text line is cloned as an fo:list-item or as an
        // fo:block.
        if (notes.isPartComplited) {
            // put it in Blocks stack
            if (nodeName.equals("fo:table")) {
                iSetBlockName=true;
            } else if (nodeName.equals("fo:table-row")) {
                iSetBlockName=true;
            } else if (nodeName.equals("fo:list-block")) {
                iSetBlockName=true;
            } else if (nodeName.equals("fo:block")) {
                iSetBlockName=true;
            }
        }

        if (iSetBlockName)
            notes.blockName.push(nodeName);
        
        // Only text nodes carry @-functions; elements are processed only through their children.
        if (elt.getNodeType() == Node.TEXT_NODE) {
            destroy = computeTextForNode(doc, part, elt, target, c, notes);
        } else if (elt.hasChildNodes()) {
            destroy = notes.destroyUntil != null;
            NodeList nl = elt.getChildNodes();
            DocTreePart doc_part = null;

            // Children met while a @part is open; they were copied into doc_part and are removed
            // from the tree once the part is rendered.
            Vector<Node> partTemplateElements = new Vector<Node>();
            for(int i = 0; i < nl.getLength(); i++){
                Node child = nl.item(i);
                if (child!=null) {
                    boolean destroySubtree = this.walkTree(doc, part, child,
                                target, c, notes, elementLevel + 1);
                    destroy = destroy && notes.destroyUntil != null;
                    // Between @part and @partend every child, including the one holding @part,
                    // becomes a block of doc_part. Their functions stay unevaluated here because
                    // computeTextForNode only recognises @partend while a part is open.
                    if (!notes.isPartComplited) {
                        if(doc_part==null)
                            doc_part = new DocTreePart(child);
                        else
                            doc_part.addBlock(child);
                        partTemplateElements.add(child);
                    }else{
                        // The first child whose walk closes the part (the one holding @partend)
                        // triggers rendering; that child is not copied into the part.
                        if(doc_part!=null){
                            int oldLength = nl.getLength();
                            // render inserts the expanded copies and a marker comment before the
                            // first collected child; only after that are the collected originals
                            // removed.
                            doc_part.render(c, target, notes.parts_item);
                            doc_part = null;
                            notes.parts_item = null;
                            for(Node child0 : partTemplateElements){
                                removeChildTree(child0);
                                if(child0.getParentNode()!=null)
                                    elt.removeChild(child0);
                            }
                            // Shifts the index past the inserted and removed nodes. Example:
                            // children c0..c4 with c1,c2 collected and @partend in c3 at i=3; 4
                            // rendered nodes and a comment make the length 10, removing c1,c2
                            // leaves 8, and i becomes 3+8-5=6, the new position of c3.
                            i += nl.getLength() - oldLength;
                        }
                    }
                    if (destroySubtree) {
                        removeChildTree(child);
                        if (child.getParentNode()!= null)
                            elt.removeChild(child);
                        // Removing the child shifts the later siblings left by one, so the same
                        // index is visited again on the next iteration.
                        i--;
                    }
                }
            }
        }

        if (iSetBlockName)
            notes.blockName.pop();

        // Exit from a page sequence resets the condition state as on entry and forces destroy to
        // false, so a page sequence is never removed.
        if (nodeName.equalsIgnoreCase("fo:page-sequence")) {
            notes.destroyUntil = null;
            notes.ifDeep = -1;
            notes.blockName.clear();
            destroy = false;
        }
        return destroy;
    }
    
    /**
     * Recursively detaches the descendants of node, visiting each child's subtree before removing
     * that child from node; the caller removes node itself.
     */
    private void removeChildTree(Node node){
        if(node.hasChildNodes()){
            NodeList nl = node.getChildNodes();
            for(int i = 0; i < nl.getLength(); i++){
                Node child = nl.item(i);
                
                if(child!=null)
                    removeChildTree(child);
                if(child.getParentNode()!=null)
                    node.removeChild(child);
            }
        }
    }

    /**
     * Обрабатывает @-функции в тексте узла.
     * @param textNode DOM узел, из которого взять текст
     * @param target Формат выходного документа
     * @return Признак того, что узел нужно удалить
     */
    private boolean computeTextForNode(DoceDocument doc, String part,
            Node textNode, int target, Connection c,
            WalkerNotes notes) throws Exception {
        // The node is removable from the start if it is entered while a condition suppresses
        // content.
        boolean destroy = notes.destroyUntil != null;
        // Set when the text contained a control function (@if, @ifnot, @endif, @part, @partend); a
        // node left with no output after such a call is removed.
        boolean destroyIfEmpty = false;
        // Name form index passed to getOfficialName and getTitle: 0 by default, 1 for "to", 2 for
        // "from", 3 for "acc".
        int name_dir = 0;
        boolean doProperCase = false;
        
        ComputeTextForNodeBuffer buff = new ComputeTextForNodeBuffer();
        buff.in = textNode.getTextContent();
        // A node without text content is left untouched and only reports the current suppression
        // state.
        if (buff.in == null) return destroy;

        // Each pass copies the text before the next "@" (unless suppressed) and then tests the
        // start of buff.in against each function in a fixed order. Each check consumes its call,
        // so adjacent calls such as "@org(a)@department(b)" can both be handled in one pass.
        while (buff.in.indexOf("@") >=0) {
            int idx = buff.in.indexOf("@");
            if (notes.destroyUntil == null && idx > 0)
                buff.out.append(buff.in.substring(0, idx));
            if (idx>0) buff.in = buff.in.substring(idx);
            // Stays true when no function matched at this "@"; the step at the end of the loop
            // then passes the "@" through as plain text.
            boolean skipThisDog = true;
            String evalText = null;
            
            // Data functions are evaluated only outside an open @part; inside one the text is kept
            // as is until render walks each copy.
            if(notes.isPartComplited){
                evalText = isFunction("@org", buff);
                // evalName returns true when it handled nothing; the first result is assigned and
                // the rest are combined with &=, so skipThisDog stays true only if none of these
                // name functions matched.
                skipThisDog = evalName(evalText, part, NAMES.ORG, 0,
                        notes, buff);

                evalText = isFunction("@department", buff);
                skipThisDog &= evalName(evalText, part, NAMES.DEPARTMENT, 0,
                        notes, buff);
 
                evalText = isFunction("@orghier", buff);
                // A limit of 1 prints only the first department chain, while 0 (as for @org) joins
                // every value with ", ".
                skipThisDog &= evalName(evalText, part, NAMES.ORGHIER, 1,
                        notes, buff);
                
                evalText = isFunction("@phone", buff);
                skipThisDog &= evalName(evalText, part, NAMES.PHONE, 0,
                        notes, buff);
                
                evalText = isFunction("@email", buff);
                skipThisDog &= evalName(evalText, part, NAMES.EMAIL, 0,
                        notes, buff);
                
                evalText = isFunction("@names", buff);
                skipThisDog &= evalName(evalText, part, NAMES.OFFICIAL_NAME, 0,
                        notes, buff);
                
                evalText = isFunction("@officialname", buff);
                // Same attribute as @names, but only the first name is printed.
                skipThisDog &= evalName(evalText, part, NAMES.OFFICIAL_NAME, 1,
                        notes, buff);
                
                evalText = isFunction("@officialtitle", buff);
                skipThisDog &= evalName(evalText, part, NAMES.OFFICIAL_TITLE, 1,
                        notes, buff);
                
                evalText = isFunction("@academictitle", buff);
                skipThisDog &= evalName(evalText, part, NAMES.ACADEMIC_TITLE, 1,
                        notes, buff);

                evalText = isFunction("@string", buff);
                // Inside a rendered part the field name gets the part as prefix: in part "2",
                // @string(title) reads field "2_title".
                if (evalText!=null && part!=null)
                    evalText = part+"_"+evalText;
                if (notes.destroyUntil == null && evalText != null) {
                    skipThisDog = false;
                    try {
                        Vector<String> v = null;
                        // Because of the prefix above, $RespN is recognised only outside parts; it
                        // prints the external number of the answered document when its type is 1
                        // and its register number otherwise.
                        if (evalText.equals("$RespN") && responseTo!=null) {
                            v=new Vector<String>();
                            if (responseTo.getType()==1)
                                v.add(responseTo.getExternalNumber());
                            else
                                v.add(responseTo.getRegisterNumber());
                        }
                        // Only the first value of a multi-valued field is printed; any failure is
                        // written inline as {message} so the rest of the document still renders,
                        // as in the other catch blocks below.
                        if (v==null) v = doc.getData().getStrings(evalText);
                        if (v!=null && !v.isEmpty()) {
                            Object itemValue = v.firstElement();
                            if (itemValue != null)
                                buff.out.append(itemValue.toString());
                        }
                    } catch (Exception e) {
                        buff.out.append("{").append(e.getMessage()).append(
                                "}");
                    }
                }

                evalText = isFunction("@date", buff);
                if (evalText!=null && part!=null)
                    evalText = part+"_"+evalText;
                if (notes.destroyUntil == null && evalText != null) {
                    skipThisDog = false;
                    try {
                        Date dt = null;
                        // $RespD mirrors $RespN with dates; when the answered document has no
                        // date, dt stays null and the field named $RespD is tried instead.
                        if (evalText.equals("$RespD") && responseTo!=null) {
                            if (responseTo.getType()==1)
                                dt=responseTo.getExternalDate();
                            else
                                dt=responseTo.getRegisterDate();
                        }
                        if (dt==null) dt = doc.getData().getDate(evalText);
                        if (dt != null)
                            buff.out.append(dateFormat.format(dt));
                    } catch (Exception e) {
                        buff.out.append("{").append(e.getMessage()).append(
                                "}");
                    }
                }

                // Every value of the field and every line inside a value become separate lines.
                // Example: values ["a\nb", "c"] are joined to "a\nb\nc" and split into a, b and c,
                // each later printed as its own paragraph by printBuffer.
                evalText = isFunction("@text", buff);
                if (notes.destroyUntil == null && evalText != null) {
                    skipThisDog = false;
                    try {
                        String[] text = {""};
                        // The prefix is applied inside the guard here, with the same effect as for
                        // @string and @date.
                        if (evalText != null && part != null)
                            evalText = part + "_" + evalText;
                        Vector<String> value = doc.getData().getStrings(evalText);
                        if (value == null) {
                            text = new String[]{""};
                        } else if (!value.isEmpty()) {
                            String s = value.firstElement();
                            for (int i = 1; i < value.size(); i++)
                                s += ("\n" + value.get(i));
                            text = s.split("\n");
                        } else {
                            text = new String[]{""};
                        }

                        value = new Vector<String>(text.length);
                        for (String line : text)
                            value.add(line);

                        // printText prepends the text already collected on this node to the first
                        // line.
                        printText(buff, value);
                    } catch (Exception e) {
                        buff.out.append("{").append(e.getMessage()).append(
                                "}");
                        e.printStackTrace();
                    }
                }

                // @registernumber takes no parentheses and is matched case-insensitively by
                // prefix; it prints the document's own register number.
                if (notes.destroyUntil == null && buff.in.toLowerCase().startsWith("@registernumber")) {
                    buff.in = buff.in.substring("@registernumber".length());
                    skipThisDog = false;
                    try {
                        String value = doc.getRegisterNumber();
                        if (value != null)
                            buff.out.append(value);
                    } catch (Exception e) {
                        buff.out.append("{").append(e.getMessage()).append(
                                "}");
                    }
                }

                evalText = isFunction("@signstamp", buff);
                if (evalText!=null && part!=null)
                    evalText = part+"_"+evalText;
                if (notes.destroyUntil == null && evalText != null) {
                    skipThisDog = false;
                    // The signer is looked up through the contact field; the stamp is drawn only
                    // for an Employee who has a sign date on this document and a stored stamp.
                    Contact signer = doc.getData().getContact(evalText, c, me);
                    if (   (signer!=null) && (signer instanceof Employee)
                            && (doc.getDateSignedBy((Employee)signer)!=null)
                            && (((Employee)signer).getSignStamp()!=null)  ) {
                        Element elt = textNode.getOwnerDocument()
                            .createElement("fo:external-graphic");
                        elt.setAttribute("height", "1");
                        elt.setAttribute("display-align", "center");
                        elt.setAttribute("z-index", "-10");
                        elt.setAttribute("src", new StringBuffer()
                            .append("url('data:")
                            .append(((Employee)signer).getSignStampMimeType())
                            .append(";base64,")
                            .append(((Employee)signer).getSignStamp())
                            .append("')").toString());
                        insertElement(buff, elt);
                    }
                }

                evalText = isFunction("@recipients", buff);
                if (evalText!=null && part!=null)
                    evalText = part+"_"+evalText;
                if (notes.destroyUntil == null && evalText != null) {
                    skipThisDog = false;
                    try {
                        Vector<Contact> values;
                        // Inside a part built from "names:" or "accept:" the single directory
                        // entry named by the part is used instead of the field.
                        if (part != null && part.startsWith("name:")) {
                            values = new Vector<Contact>();
                            values.add((Contact) (Directory.load(new DoceUID(
                                    part.substring("name:".length())))));
                        } else {
                            values = doc.getData().getContacts(evalText,
                                    Rentario.getConnection(), null);
                        }

                        Vector<String> text = new Vector<String>();
                        if (values != null) {
                            for (DirName entry : values) {
                                if (entry instanceof Contact) {
                                    Contact adr = (Contact) entry;
                                    // Each recipient takes several lines: an outside contact gets
                                    // its postal address split into lines; an employee gets the
                                    // organisation name when it differs from the current user's,
                                    // the title in form 1 with its first letter raised, and the
                                    // name in form 1; any other contact gets its display name.
                                    if (adr.isStranger()) {
                                        String pa = adr.getPostalAddress();
                                        if (pa != null) {
                                            String[] t = pa.split("\n");
                                            for (String t1 : t) text.add(t1);
                                        }
                                    } else if (entry instanceof Employee) {
                                        Employee cnt = (Employee) entry;
                                        if (!cnt.isFromMyOrg(me))
                                            text.add(cnt.getOrgName());
                                        char[] t = cnt.getTitle(1).toCharArray();
                                        t[0] = Character.toUpperCase(t[0]);
                                        text.add(new String(t));
                                        text.add(cnt.getOfficialName(1));
                                    } else {
                                        text.add(entry.getDisplayName());
                                    }
                                    // An empty line separates recipients; printText and
                                    // printBuffer turn it into an empty paragraph.
                                    text.add("");
                                }

                            }
                        }
                        if (!text.isEmpty())printText(buff, text);
                    } catch (Exception e) {
                        buff.out.append("{").append(e.getMessage()).append(
                                "}");
                    }
                }

                evalText = isFunction("@accstatus", buff);
                // The approval functions need a part, whose text after the "name:" prefix is taken
                // as the approver's id; outside a part they match, consume their call and print
                // nothing.
                if (   (notes.destroyUntil == null) && (evalText != null)
                    && (part!=null)) {
                    skipThisDog = false;
                    DoceTask acception = getAcception(Directory.load(new DoceUID(
                                part.substring("name:".length()))));
                    if (acception!=null) {
                        // Result 1 prints the approved marker and any other result the rejected
                        // one; when no approval task exists for this person a third marker is
                        // printed.
                        if (1==acception.getResult())
                            buff.out.append("СОГЛАСОВАНО");
                        else
                            buff.out.append("НЕ СОГЛАСОВАНО");
                    } else {
                        buff.out.append("СОГЛАСОВАНИЕ НЕ ПРОВОДИЛОСЬ");
                    }
                }

                evalText = isFunction("@acccomment", buff);
                if (   (notes.destroyUntil == null) && (evalText!=null)
                    && (part!=null) ) {
                    skipThisDog = false;
                    DoceTask acception = getAcception(Directory.load(new DoceUID(
                                part.substring("name:".length()))));
                    if (acception!=null) {
                        String comm = acception.getReviewComment();
                        if (comm!=null && !"".equals(comm))
                            buff.out.append(comm.replace('\n',' '));
                    }
                }

                evalText = isFunction("@accdate", buff);
                if (   (notes.destroyUntil == null) && (evalText!=null)
                    && (part!=null)) {
                    skipThisDog = false;
                    DoceTask acception = getAcception(Directory.load(new DoceUID(
                                part.substring("name:".length()))));
                    // Nothing is printed while the approval task has no close date.
                    if (   (acception!=null)
                        && (acception.getClosed()!=null) )
                        buff.out.append(dateFormat.format(acception.getClosed()));
                }

                // @acceptionlist takes no parentheses and lists every approval task of the
                // document in getAcception order, each entry ending with an empty line.
                if (   (notes.destroyUntil == null)
                    && (buff.in.toLowerCase().startsWith("@acceptionlist"))) {
                    buff.in = buff.in.substring("@acceptionlist".length());
                    skipThisDog = false;
                    try {
                        Vector<DoceTask> atasks = doc.getAcception();
                        Vector<String> text = new Vector<String>();
                        for (DoceTask acception: atasks) {
                            // Entry layout: status, comment lines, organisation name when it
                            // differs from the current user's, title in form 0 with its first
                            // letter raised, and a signature line of underscores before the name,
                            // with a slash before the name when getInitialTo() is set.
                            if (1 == acception.getResult())
                                text.add("СОГЛАСОВАНО");
                            else
                                text.add("НЕ СОГЛАСОВАНО");
                            String comm = acception.getReviewComment();
                            if (comm!=null && !"".equals(comm))
                                for (String comp: comm.split("\n"))
                                    text.add(comp);
                            Employee cnt = acception.getTo();
                            if (!cnt.isFromMyOrg(me))
                                text.add(cnt.getOrgName());
                            {
                                Employee emp = cnt;
                                char[] t = emp.getTitle(0)
                                        .toCharArray();
                                t[0] = Character.toUpperCase(t[0]);
                                text.add(new String(t));
                                if (acception.getInitialTo()==null)
                                    text.add("____________ "
                                        +emp.getOfficialName(0));
                                else
                                    text.add("____________ /"
                                    +acception.getTo().getOfficialName(0));
                            }
                            text.add("");
                        }
                        if (!text.isEmpty())printText(buff, text);
                    } catch (Exception e) {
                        buff.out.append("{").append(e.getMessage()).append(
                                "}");
                    }
                }

                evalText = isFunction("@acceptionfield", buff);
                // Same layout as @acceptionlist, but only tasks whose assignee is among the names
                // in the given field; the field name gets no part prefix.
                if ((notes.destroyUntil == null) && (evalText != null) ) {
                    skipThisDog = false;
                    try {
                        Vector<DirName> fieldList = doc.getData().getNames(
                                evalText, c, me);
                        Vector<DoceTask> atasks = doc.getAcception();
                        Vector<String> text = new Vector<String>();
                        for (DoceTask acception: atasks) {
                            if (!fieldList.contains(acception.getTo()))
                                continue;
                            if (1 == acception.getResult())
                                text.add("СОГЛАСОВАНО");
                            else
                                text.add("НЕ СОГЛАСОВАНО");
                            String comm = acception.getReviewComment();
                            if (comm!=null && !"".equals(comm))
                                for (String comp: comm.split("\n"))
                                    text.add(comp);
                            Employee cnt = acception.getTo();
                            if (!cnt.isFromMyOrg(me))
                                text.add(cnt.getOrgName());
                            {
                                Employee emp = cnt;
                                char[] t = emp.getTitle(0)
                                        .toCharArray();
                                t[0] = Character.toUpperCase(t[0]);
                                text.add(new String(t));
                                if (acception.getInitialTo()==null)
                                    text.add("____________ "
                                        +emp.getOfficialName(0));
                                else
                                    text.add("____________ /"
                                    +acception.getTo().getOfficialName(0));
                            }
                            text.add("");
                        }
                        if (!text.isEmpty())printText(buff, text);
                    } catch (Exception e) {
                        buff.out.append("{").append(e.getMessage()).append(
                                "}");
                    }
                }
                
                evalText = isFunction("@nameslist", buff);
                name_dir = 0;
                // An optional second argument picks the name form: "@nameslist(signers, to)" reads
                // field signers with name_dir 1; an unknown word keeps form 0. A comma at position
                // 0 is not taken as a separator.
                if (evalText!=null && evalText.indexOf(',')>0) {
                    String[] et = evalText.split(",");
                    evalText = et[0].trim();
                    String k = et[1].trim().toLowerCase();
                    if (k.equals("to")) {
                        name_dir = 1;
                    } else if (k.equals("from")) {
                        name_dir = 2;
                    } else if (k.equals("acc")) {
                        name_dir = 3;
                    }
                }
                if (evalText!=null && part!=null)
                    evalText = part+"_"+evalText;
                if (notes.destroyUntil == null && evalText != null) {
                    skipThisDog = false;
                    try {
                        Vector<DirName> values;
                        if (part != null && part.startsWith("name:")) {
                            values = new Vector<DirName>();
                            values.add((Directory.load(new DoceUID(
                                    part.substring("name:".length())))));
                        } else {
                            values = doc.getData().getNames(evalText,
                                    Rentario.getConnection(), null);
                        }
                        
                        Vector<String> text = new Vector<String>();
                        if (values != null) {
                            for (DirName entry : values) {
                                if (entry instanceof Employee)
                                    text.add(((Employee)entry).getOfficialName(
                                            name_dir));
                                else
                                    text.add(entry.getDisplayName());
                            }
                        }
                        // Each name becomes its own paragraph; employees use their official name
                        // in the chosen form, other entries their display name.
                        if (!text.isEmpty()) printText(buff, text);
                    } catch (Exception e) {
                        buff.out.append("{").append(e.getMessage()).append(
                                "}");
                    }
                }

                evalText = isFunction("@officiallist", buff);
                name_dir = 0;
                doProperCase = false;
                // Arguments are "field, form" or "field, p" or "field, form, p"; "p" raises the
                // first letter of the first title only, e.g. "@officiallist(signers, to, p)".
                if (evalText!=null && evalText.indexOf(',')>0) {
                    String[] et = evalText.split(",");
                    evalText = et[0].trim();
                    String k = et[1].trim().toLowerCase();
                    if (k.equals("to")) {
                        name_dir = 1;
                    } else if (k.equals("from")) {
                        name_dir = 2;
                    } else if (k.equals("acc")) {
                        name_dir = 3;
                    } else {
                        doProperCase = k.equals("p");
                    }
                    if (et.length>2 && et[2]!=null)
                        doProperCase = et[2].toLowerCase().equals("p");
                }
                if (evalText!=null && part!=null)
                    evalText = part+"_"+evalText;
                // Unlike @nameslist, all entries go into the current line, joined with ", ", each
                // employee as "title name" when a title exists.
                if (notes.destroyUntil == null & evalText != null) {
                    skipThisDog = false;
                    try {
                        Vector<DirName> values;
                        if (part != null && part.startsWith("name:")) {
                            values = new Vector<DirName>();
                            values.add(Directory.load(new DoceUID(
                                    part.substring("name:".length()))));
                        } else {
                            values = doc.getData().getNames(evalText,
                                    Rentario.getConnection(), null);
                        }

                        int count = 0;
                        if (values != null) {
                            for (DirName cont : values) {
                                if (cont instanceof Employee) {
                                    Employee emp = (Employee) cont;
                                    if (++count>1) buff.out.append(", ");
                                    String title = emp.getTitle(name_dir);
                                    if (title!=null && title.length()>0) {
                                        if (doProperCase & count==1)
                                            title = Character.toUpperCase(
                                                    title.charAt(0))
                                                    +title.substring(1);
                                        
                                        buff.out.append(title);
                                        buff.out.append(' ');
                                    }
                                    buff.out.append(emp.getOfficialName(name_dir));
                                } else {
                                    if (++count>1) buff.out.append(", ");
                                    buff.out.append(cont.getDisplayName());
                                }
                            }
                        }
                    } catch (Exception e) {
                        buff.out.append("{").append(e.getMessage()).append(
                                "}");
                    }
                }
                
                // @attachments takes no parentheses; the list is copied because printText changes
                // the first element of the vector it receives, and the cached atNames must stay
                // unchanged for later nodes and builds.
                if (   (notes.destroyUntil == null) && (buff.in.toLowerCase().startsWith("@attachments"))) {
                    buff.in = buff.in.substring("@attachments".length());
                    skipThisDog = false;
                    try {
                        if (!atNames.isEmpty())
                            printText(buff, new Vector<String>(atNames));
                    } catch (Exception e) {
                        buff.out.append("{").append(e.getMessage()).append(
                                "}");
                    }
                }

                //Проверка функции условий
                evalText = isFunction("@ifnot", buff);
                // ifDeep counts nesting even inside a suppressed branch, so inner @endif calls can
                // be matched to their own @if. When building TARGET_XML a $target condition is
                // written back verbatim and its depth pushed to skippedDeep, so the matching
                // @endif is kept too.
                if (evalText != null) {
                    notes.ifDeep++;
                    skipThisDog = false;
                    destroyIfEmpty = true;
                    if ( (target!=TARGET_XML)
                            | !evalText.trim().toLowerCase().startsWith("$target")) {
                        // isEmptyOrFalse returns true when the condition holds or the field is
                        // filled, so @ifnot suppresses content in that case; a new suppression
                        // starts only when none is active, and its depth is recorded so only the
                        // matching @endif ends it.
                        if (notes.destroyUntil == null
                                && isEmptyOrFalse(evalText, part, doc, c, target)) {
                            notes.destroyUntil = "@endif";
                            notes.destroyDeep.push(notes.ifDeep);
                        }
                    } else {
                        notes.skippedDeep.push(notes.ifDeep);
                        buff.out.append("@ifnot(");
                        buff.out.append(evalText);
                        buff.out.append(")");
                    }
                }
                evalText = isFunction("@if", buff);
                if (evalText != null) {
                    notes.ifDeep++;
                    skipThisDog = false;
                    destroyIfEmpty = true;
                    if ( (target!=TARGET_XML)
                            | !evalText.trim().toLowerCase().startsWith("$target")) {
                        // @if suppresses content when the condition does not hold or the field is
                        // empty.
                        if (notes.destroyUntil == null
                                && !isEmptyOrFalse(evalText, part, doc, c , target)) {
                            notes.destroyUntil = "@endif";
                            notes.destroyDeep.push(notes.ifDeep);
                        }
                    } else {
                        notes.skippedDeep.push(notes.ifDeep);
                        buff.out.append("@if(");
                        buff.out.append(evalText);
                        buff.out.append(")");
                    }
                }
                //Обработка конца условия @endif
                if (buff.in.toLowerCase().startsWith("@endif")) {
                    skipThisDog = false;
                    destroyIfEmpty = true;
                    // An @endif whose depth matches a kept $target condition is written back
                    // instead of being evaluated; the -2 sentinel in skippedDeep never matches,
                    // since the depth here is never below -1.
                    if (notes.skippedDeep.peek().intValue() == notes.ifDeep) {
                        buff.out.append("@endif");
                        notes.skippedDeep.pop();                        
                    } else if (notes.destroyUntil != null
                            && notes.destroyUntil.equalsIgnoreCase("@endif")
                            && notes.ifDeep == notes.destroyDeep.peek().intValue()) {
                        notes.destroyUntil = null;
                        notes.destroyDeep.pop();
                    }

                    if (--notes.ifDeep<0) notes.ifDeep =-1;
                    buff.in = buff.in.substring("@endif".length());
                    //@if/@ifnot закончен
                }
                
                // @part(arg) opens a part whose argument render later expands: "names:field",
                // "accept:field" or a plain multi-valued field. "@partend" also starts with
                // "@part", but isFunction returns null for it, so it is consumed only by the check
                // below.
                if (buff.in.toLowerCase().startsWith("@part")) {
                    evalText = isFunction("@part", buff);
                    if (evalText != null) {
                        notes.parts_item = evalText;
                        skipThisDog = false;
                        destroyIfEmpty = true;
                        notes.isPartComplited = false;
                    } else if (LOGGER.isDebugEnabled()){
                        LOGGER.warn("invalid syntax near "
                                +(buff.in.length()>15?buff.in.substring(0, 15):buff.in));
                    }
                }
                
            }//notes.isPartComplited condition end
            
            // @partend is the only function recognised while a part is open; it closes the part,
            // and the walk in walkTree then renders the collected nodes.
            if(buff.in.toLowerCase().startsWith("@partend")){
                skipThisDog = false;
                destroyIfEmpty = true;                
                    buff.in = buff.in.substring("@partend".length());
                    notes.isPartComplited = true;
            }

            // No function matched at this "@": it is copied unless suppressed, and one character
            // is consumed so the loop always advances.
            if (skipThisDog && buff.in.length() >= 1) {
                if (notes.destroyUntil == null)
                    buff.out.append(buff.in.charAt(0));
                buff.in = buff.in.substring(1);
            }
        }

        // Whatever follows the last "@" is copied unless suppressed.
        if (notes.destroyUntil == null && buff.in.length() > 0) buff.out.append(buff.in);
        // A text node that held only control functions, such as "@if(x)", ends up empty and is
        // removed; otherwise removal depends on whether suppression is still active.
        if (destroyIfEmpty && buff.out.length() == 0 && buff.fragments.size()==0 && buff.text==null) {
            destroy = true;
        } else {
            destroy = destroy && notes.destroyUntil != null;
        }

        // The output is written back even when the node is about to be removed by the caller.
        printBuffer(buff, textNode, notes);
        return destroy;

    }
    
    /**
     * Merges the pending run into the first line and appends the lines to buff.text; text.set(0)
     * needs at least one element, so every caller passes a non-empty vector. Example: out "To: "
     * and lines [A, B] give [To: A, B].
     */
    private void printText(ComputeTextForNodeBuffer buff, Vector<String> text) {
        if (text != null) {
            text.set(0, buff.out.toString()+text.firstElement());
            if (buff.text == null) buff.text = text;
            else buff.text.addAll(text);
            buff.out.delete(0, buff.out.length());
        }
    }

    /**
     * Records the text collected so far as fragment i paired with element i, then starts a fresh
     * run; printBuffer later interleaves them.
     */
    private void insertElement(ComputeTextForNodeBuffer buff, Element element) {
        buff.fragments.add(buff.out.toString());
        buff.elements.add(element);
        buff.out = new StringBuffer();
    }

    /**
     * Writes the result back in one of three ways: multi-line output replaces the enclosing block
     * with one clone per line; inserted elements replace the text node with text and element
     * nodes; otherwise only the node's text changes. When buff.text is set, the line path is
     * taken.
     */
    private void printBuffer(ComputeTextForNodeBuffer buff, Node textNode,
            WalkerNotes notes) {
        Vector<String> text = buff.text;
        if (text != null) {
            // Text produced after the last list function joins the last line.
            text.set(text.size()-1, text.lastElement()+buff.out.toString());
            if (!text.isEmpty()) {
                // The enclosing fo:block or fo:list-item is the unit cloned for each line;
                // replacing it replaces the original text node as well.
                DocTreePart p = new DocTreePart(textNode, notes);
                for (String t : text) 
                    p.appendParagraph(t);
                p.parentNode.replaceChild(p.fragment, p.insPoint);
            }
        } else if (buff.fragments.size() > 0) {
            DocumentFragment fragment = textNode.getOwnerDocument()
                    .createDocumentFragment();
            for (int i=0; i<buff.fragments.size(); i++) {
                String textFragment = buff.fragments.get(i);
                // Empty runs before an element are skipped, but the trailing run is always
                // appended, even when empty.
                if (textFragment.length()>0)
                    fragment.appendChild(textNode.getOwnerDocument()
                        .createTextNode(textFragment));
                fragment.appendChild(buff.elements.get(i));
            }
            fragment.appendChild(textNode.getOwnerDocument()
                    .createTextNode(buff.out.toString()));
            textNode.getParentNode().replaceChild(fragment, textNode);
        } else textNode.setTextContent(buff.out.toString());
    }
    
    /**
     * Проверка условия функций @if/@ifnot
     * @param evalText Условие для ДА/НЕТ оценки
     * @return <i>истина</i>, если условие выполнено или поле заполнено
     */
    private boolean isEmptyOrFalse(String evalText, String part,
            DoceDocument doc, Connection c, int target)
            throws DoceException {
        // $HasAttachments and $TargetHTML are compared case-insensitively and $Response exactly;
        // anything else is looked up as a form field by exact name.
        if (evalText.equalsIgnoreCase("$HasAttachments"))
            return !atNames.isEmpty();

        if (evalText.equalsIgnoreCase("$TargetHTML")) {
            if (target==TARGET_HTML) return true; else return false;
        }
        
        if (evalText.equals("$Response")) {
            if (responseTo!=null) return true;
                else return false;
        }
        
        DoceForm form = doc.getForm();
        // Walks the form's field iterator until a name matches; f is null when no field has that
        // name.
        DoceFormField f = form.getFirstField();
        while (f!=null && !f.getName().equals(evalText))
            f = form.getNextField();
        boolean notEmpty = false;
        if (f!=null) {
            switch (f.getType()) {
                // Field type codes 0, 1 and 6 count as filled when the string is non-null and
                // non-empty.
                case 0:
                case 1:
                case 6:
                    String s = doc.getData().getString(f.getName());
                    notEmpty = s!=null;
                    if (notEmpty) notEmpty = !s.equals("");
                    break;
                case 2:
                case 3:
                    notEmpty = doc.getData().getDate(f.getName()) != null;
                    break;
                case 5:
                    Vector<String> v = doc.getData().getStrings(f.getName());
                    if (v!=null) {
                        // For type 5 more than one value is required; a single value ["x"] counts
                        // as not filled.
                        notEmpty = v.size() > 1;
                    }
                    break;
                case 7:
                case 8:
                case 9:
                    notEmpty = doc.getData().getName(f.getName(), c, null) != null;
                    break;
                default:
                    break;
            }
        } else if (part!=null) {
            if ("sendto".equals(evalText.toLowerCase())) {
                notEmpty = doc.getData().getName(part+"_sendto", c, null) != null;
            } else if ("ctrldate".equals(evalText.toLowerCase())) {
                notEmpty = doc.getData().getDate(part+"_ctrldate") != null;
            } else if ("hastask".equals(evalText.toLowerCase())) {
                String s = doc.getData().getString(part+"_hastask");
                notEmpty = s!=null;
                if (notEmpty) notEmpty = s.equals("1");
            } else if ("orderbody".equals(evalText.toLowerCase())) {
                String s = doc.getData().getString(part+"_orderbody");
                notEmpty = s!=null;
                if (notEmpty) notEmpty = !s.equals("");
            }
        }
        return notEmpty;
    }

    /**
     * Выделяет аргумент у функции
     * @param funcName Функция без аргументов и скобок
     * @param buff Буфер с обрабатываемой и получаемой строками
     * @return Аргумент функции
     */
    private String isFunction(String funcName, ComputeTextForNodeBuffer buff) {
        // Returns null when buff.in does not start with funcName followed by "("
        // (case-insensitive); otherwise it returns the argument up to the matching ")" and removes
        // the whole call from buff.in.
        String evalBody = null;
        if (   (buff.in.toLowerCase().startsWith(
                    funcName.toLowerCase() + "("))) {
            evalBody = "";
            int idx = (buff.in.indexOf("(") + 1);
            int idx1 = buff.in.indexOf(")", idx);
            int idx2 = buff.in.indexOf("(", idx);
            int idx3;
            // Nested parentheses move the closing search forward. Example "@if(f(a))x": idx=4,
            // first ")" at 7, "(" at 5, so the loop moves the close to 8; then no further "(" is
            // found, the argument is "f(a)" and buff.in becomes "x".
            while (   (idx1 > idx2) & (idx2 > 0)) {
                idx1 = buff.in.indexOf(")", idx1 + 1);
                if (idx1<0) break;
                idx2 = buff.in.indexOf("(", idx2+1);
                if (idx2<0) break;
                idx3 = buff.in.indexOf("(", idx2);
                if (idx3 < idx1) break;
            }
            if ((idx < buff.in.length()) & (idx1 > idx)) {
                evalBody = buff.in.substring(idx, idx1);
                idx1 = idx1 + 1;
                if (idx1 < buff.in.length())
                    buff.in = buff.in.substring(idx1);
                else
                    buff.in = "";
            } else {// Если аргумента нет - выходим
                // With no closing parenthesis or an empty argument, the name is copied to the
                // output and only the name is consumed, leaving "(" in the input, while evalBody
                // stays an empty string that callers treat as a found call.
                buff.out = buff.out.append(funcName);
                buff.in = buff.in.substring(funcName.length());
            }
        }
        return evalBody;
    }

    /**
     * Returns the requested attribute of a directory entry, or null when the entry's type does not
     * carry it; any exception yields the text "$ERROR", which is then printed like a value.
     */
    private String name(DirName cont, NAMES name, int name_dir) {
        String ret = null;
        try {
            switch (name) {
                case ORG:
                    if (cont instanceof OrgStructure) {
                        OrgStructure st = (OrgStructure) cont;
                        if (st.getOrgName() != null) {
                            ret = st.getOrgName();
                        }
                    }
                    break;
                case DEPARTMENT:
                    if (cont instanceof OrgStructure) {
                        OrgStructure st = (OrgStructure) cont;
                        if (st.getParentDepName() != null) {
                            ret =  st.getParentDepName();
                        }
                    }
                    break;
                case ORGHIER:
                    if (cont instanceof OrgStructure) {
                        // Lists the display names of the entry's parent department, then that
                        // department's parent and so on, joined with ", "; without a parent
                        // department the organisation name is used.
                        OrgStructure dep = ((OrgStructure)cont)
                                .getParentDep(Rentario.getConnection());
                        
                        StringBuffer buff = new StringBuffer();
                        if (dep != null) {
                            while(dep!=null) {
                                buff.append(dep.getDisplayName());
                                dep=dep.getParentDep(Rentario.getConnection());
                                if (dep!=null) buff.append(", ");
                            }
                        }
                        else
                            buff.append(((OrgStructure)cont).getOrgName());
                        ret = buff.toString();
                    }
                    break;
                case OFFICIAL_NAME:
                    if (cont instanceof Employee) {
                        ret = ((Employee)cont).getOfficialName(name_dir);
                    } else
                        ret = cont.getDisplayName();
                    break;
                case PHONE:
                    if (cont instanceof Contact) {
                        ret = ((Contact)cont).getPhone();
                    }
                    break;
                case EMAIL:
                    if (cont instanceof Contact) {
                        ret = ((Contact)cont).getEmail();
                    }
                    break;
                case OFFICIAL_TITLE:
                    if (cont instanceof Employee) {
                        Employee emp = (Employee) cont;
                        String title = emp.getTitle(name_dir);
                        if (title != null && title.length() > 0) {
                            ret = title;
                        }
                    }
                    break;
                case ACADEMIC_TITLE:
                    if (cont instanceof Employee) {
                        Employee emp = (Employee) cont;
                        String title = emp.getAcademicTitle(name_dir);
                        if (title != null && title.length() > 0) {
                            ret = title;
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            ret = "$ERROR"; 
        }
        return ret;
    }

    private boolean evalName(String evalText, String part, NAMES name,
            int limit, WalkerNotes notes,
            ComputeTextForNodeBuffer buff) {
        boolean skipThisDog = true;
       
        int name_dir = 0;
        boolean doProperCase = false;
        if (evalText!=null && evalText.indexOf(',')>0) {
            String[] et = evalText.split(",");
            evalText = et[0].trim();
            String k = et[1].trim().toLowerCase();
            if (k.equals("to")) {
                name_dir = 1;
            } else if (k.equals("from")) {
                name_dir = 2;
            } else if (k.equals("acc")) {
                name_dir = 3;
            } else {
                doProperCase = k.equals("p");
            }
            if (et.length>2 && et[2]!=null)
                doProperCase = et[2].toLowerCase().equals("p");
        }
        
        if (evalText!=null && part!=null)
            evalText = part+"_"+evalText;
        if (notes.destroyUntil == null & evalText != null) {
            skipThisDog = false;
            try {
                Vector<DirName> values;
                // Inside a "names:" or "accept:" part, the single entry named by the part replaces
                // the field's list.
                if (part != null && part.startsWith("name:")) {
                    values = new Vector<DirName>();
                    values.add((Directory.load(new DoceUID(
                            part.substring("name:".length()))))
                            );
                } else {
                    values = doc.getData().getNames(evalText,
                            Rentario.getConnection(), null);
                }

                int count = 0;
                if (values != null) {
                    for (DirName cont : values) {
                        String name_val = name(cont, name, name_dir);
                        // Entries without the attribute are skipped and do not count toward the
                        // limit or the separators.
                        if (name_val != null) {
                            if (++count>1) buff.out.append(", ");
                            if (doProperCase) {
                                buff.out.append(Character.toUpperCase(
                                        name_val.charAt(0)));
                                buff.out.append(name_val.substring(1));
                            } else {
                                buff.out.append(name_val);
                            }
                            // With a non-zero limit, output stops after that many values; 0 prints
                            // every value.
                            if (limit !=0 && count >= limit) return skipThisDog;
                        }
                    }
                }
            } catch (Exception e) {
                buff.out.append("{").append(e.getMessage()).append("}");
            }
        }

        return skipThisDog;
    }

    private DoceTask getAcception(DirName dirName) throws DoceException {
        if (lastAcception!=null && !lastAcception.getTo().equals(dirName))
            lastAcception=null;
        if (lastAcception==null)
            lastAcception = doc.getAcception(dirName);
        return lastAcception;
    }
    
    /**
     * Attributes that name() can extract for the name functions.
     */
    private enum NAMES { ORG, DEPARTMENT, ORGHIER, OFFICIAL_NAME, PHONE, EMAIL,
        OFFICIAL_TITLE, ACADEMIC_TITLE, };

    private class WalkerNotes {
        public String destroyUntil = null;
        public int ifDeep = -1;
        public Stack<String> blockName = new Stack<String>();
        public boolean isPartComplited = true;
        public String parts_item = null;
        public Stack<Integer> skippedDeep = new Stack<Integer>();
        public Stack<Integer> destroyDeep = new Stack<Integer>();
        /**
         * skippedDeep and destroyDeep hold the depths of kept $target conditions and of the
         * suppressing condition; the -2 sentinels give peek an element and never equal a real
         * depth.
         */
        public WalkerNotes() {
            skippedDeep.push(-2);
            destroyDeep.push(-2);
        }
    }

    /**
     * Per-text-node work area: in is the unconsumed input, out the current output run, text the
     * lines produced by list functions, and fragments with elements the parallel lists used for
     * inserted graphics.
     */
    private class ComputeTextForNodeBuffer {
        String in;
        StringBuffer out = new StringBuffer();
        Vector<String> text = null;
        Vector<String> fragments = new Vector<String>();;
        Vector<Element> elements = new Vector<Element>();
    }

    protected class DocTreePart{
        /**
         * Set only by the text-node constructor; cloneParagraph puts the line text into the copy
         * of this node.
         */
        private Node textNode = null;
        public Node parentNode=null;
        public Node insPoint=null;
        public DocumentFragment fragment=null;
        /**
         * Label number for the next appendParagraph call; it starts at 1.
         */
        public int paragraphLabel=1;
        /**
         * Counter for the ids given by cloneSubTree.
         */
        private int next_id=0;

        /**
         * Copies are later inserted before this first block.
         */
        public DocTreePart(Node blockNode){
            parentNode = blockNode.getParentNode();
            insPoint=blockNode;
            fragment = blockNode.getOwnerDocument().createDocumentFragment();
            addBlock(blockNode);
        }

        /**
         * Climbs from the text node to the nearest fo:block, or to the nearest fo:list-item when
         * the innermost tracked block is an fo:list-block.
         */
        public DocTreePart(Node textNode, WalkerNotes notes) {
            String searchNodeName;
            if (notes.blockName.isEmpty()) searchNodeName = "fo:block";
            else if ("fo:list-block".equals(notes.blockName.peek()))
                searchNodeName = "fo:list-item";
            else searchNodeName = "fo:block";
            this.textNode = textNode;
            Node blockNode = textNode.getParentNode();
            while (!blockNode.getNodeName().equalsIgnoreCase(searchNodeName))
                blockNode = blockNode.getParentNode();
            parentNode = blockNode.getParentNode();
            insPoint = blockNode;
            fragment = blockNode.getOwnerDocument().createDocumentFragment();
        }

        /**
         * Each line gets a shallow copy of the whole block; cloneParagraph rebuilds its children
         * from the original block with this line's text.
         */
        public void appendParagraph(String text) {
            Node p = insPoint;
            Node clone = p.cloneNode(false);
            fragment.appendChild(clone);
            cloneParagraph(p, clone, text, paragraphLabel++);
        }

        /**
         * Rebuilds template's children under clone one node at a time; with empty or null text, a
         * cloned fo:block gets white-space-collapse set to false.
         */
        private void cloneParagraph(Node template, Node clone, String text, int label) {
            boolean textIsEmpty = "".equals(text)||text==null;
            if (textIsEmpty && clone.getNodeName().equalsIgnoreCase("fo:block"))
                ((Element)clone).setAttribute("white-space-collapse", "false");
            if (template.hasChildNodes()){
                NodeList nl = template.getChildNodes();
                for(int i = 0; i < nl.getLength(); i++){
                    Node tChild=nl.item(i);
                    Node cChild=tChild.cloneNode(false);
                    clone.appendChild(cChild);
                    // A list-item-label gets the label number as its text, and label -1 marks that
                    // recursion. render numbers parts from 1, appendParagraph numbers lines from
                    // paragraphLabel, and the no-parts case passes 0.
                    if(cChild.getNodeName().equalsIgnoreCase("fo:list-item-label")){
                        cloneParagraph(tChild,cChild, Integer.toString(label), -1);
                    }else{
                        if((label<0)&(cChild.getNodeName().equalsIgnoreCase("fo:block"))){
                            cChild.setTextContent(text);
                        }else{
                            // Outside the text-node case textNode is null, so the subtree is
                            // copied unchanged, with only the list labels numbered.
                            if(tChild.equals(textNode)){
                                cloneSubTree(tChild, cChild);
                                cChild.setTextContent(text);
                            }else{
                                cloneParagraph(tChild,cChild, text, label);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Adds a full copy of blockNode to the fragment; normalize then merges adjacent text nodes
         * in it.
         */
        public void addBlock(Node blockNode) {
            Node clone = blockNode.cloneNode(false);
            fragment.appendChild(clone);
            cloneSubTree(blockNode, clone);
            fragment.normalize();
        }

        /**
         * Copies template's subtree into clone node by node, giving each copied element that has
         * an id a new value from this instance's counter (DocTreePart0, DocTreePart1, …); the
         * counter is per instance, so separate parts both start at 0.
         */
        private void cloneSubTree(Node template, Node clone){
            if (clone.getNodeType()==Element.ELEMENT_NODE) {
                if (((Element)clone).hasAttribute("id")) {
                    ((Element)clone).setAttribute("id","DocTreePart"+(next_id++));
                }
            }
            if(template.hasChildNodes()){
                NodeList nl = template.getChildNodes();
                for(int i = 0; i < nl.getLength(); i++){
                    Node tChild=nl.item(i);
                    Node cChild=tChild.cloneNode(false);
                    clone.appendChild(cChild);
                    cloneSubTree(tChild, cChild);
                }
            }
        }

        /**
         * Expands the collected blocks: each copy is walked with its part as prefix, and all
         * copies go in before a marker comment placed before the first original block; the marker
         * stays in the tree.
         */
        public void render(Connection c, int target, String parts_field)
                throws Exception{
            insPoint=parentNode.insertBefore(parentNode.getOwnerDocument()
                .createComment("insertion point for a part"), insPoint);

            DocumentFragment clone=null;
            DocumentFragment rp=parentNode.getOwnerDocument().createDocumentFragment();
            
            Vector<String> parts=null;
            if(parts_field!=null){
LOGGER.debug("build parts for "+parts_field);
                // "names:field" yields one part "name:<id>" per directory entry in the field.
                if(parts_field.startsWith("names:")){
                    Vector<DirName> v = doc.getData().getNames(
                            parts_field.substring(6), c, me);
                    parts = new Vector<String>(v.size());
                    for(int i=0; i<v.size(); i++){
                        parts.add("name:"+v.get(i).getUniversalID());
                    }
                }else
                if(parts_field.startsWith("accept:")){
                    String fname = parts_field.substring(7);
                    Vector<DirName> f = null;
                    if (fname.length()>0) {
                        f = doc.getData().getNames(fname, c, me);
                    }
                    Vector<DoceTask> v = doc.getAcception();
                    parts = new Vector<String>(v.size());
                    for(int i=0; i<v.size(); i++){
                        if (f==null)
                            parts.add("name:"+v.get(i).getTo().getUniversalID());
                        else
                            if (f.contains(v.get(i).getTo()))
                            parts.add("name:"+v.get(i).getTo().getUniversalID());
                    }
                }else{
                    // Any other argument is a multi-valued field whose values become part
                    // prefixes.
                    parts = doc.getData().getStrings(parts_field);
                }
            }
            
            int label=1;
            // A null list gives one copy walked without a prefix and with label 0, while an empty
            // list gives no copies, so the section disappears.
            if (parts!=null)
            for(String part:parts) {
LOGGER.debug("build part "+part);
                clone = parentNode.getOwnerDocument().createDocumentFragment();
                // List labels in each copy are numbered 1, 2, … in part order.
                cloneParagraph(fragment, clone, null, label++);
                // The walk gets fresh notes, so conditions inside the copy are evaluated
                // independently of the outer walk.
                walkTree(part, clone, target, c);
                clone.normalize();
                cloneSubTree(clone, rp);
            }
            else {
                clone = parentNode.getOwnerDocument().createDocumentFragment();
                cloneParagraph(fragment, clone, null, 0);
                walkTree(null, clone, target, c);
                clone.normalize();
                cloneSubTree(clone, rp);
            }
            // Inserting the fragment moves all the copies before the marker in one step.
            parentNode.insertBefore(rp, insPoint);
            clone = null;
        }
        
    }
}
