/*
 * Represents an addressee, a contact attached to an organization, and moves it between database
 * rows, XML and the store. A row becomes an Addressee through the ResultSet constructor, used by
 * load(DoceUID, Connection) and by replicate(Node, Connection). XML is read by load(String), which
 * parses text and hands the root to load(Node); toNode and replicate(Document) write it back. Each
 * XML path merges with any stored copy of the same universal ID, keeping whichever has the later
 * modified date. save writes pending updates inside a transaction or a savepoint.
 */
package org.rentario.dir;

import java.io.Serializable;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.AbstractContent;
import org.rentario.base.Rentario;
import org.rentario.dir.comm.CommType;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Addressee extends AbstractOrgContact implements Serializable {
	private static final long serialVersionUID = 1L;

    public static int SELECT_LIMIT = 50;

    /**
     * Package-private no-argument form, used by load(Node) to build an empty addressee before
     * fields are filled in from XML.
     */
    Addressee() throws DoceException {
        super(DoceClass.ADDRESSEE);
    }

    /**
     * An organization is required, so a null org is rejected before moveTo places the new
     * addressee under it.
     */
    protected Addressee(Org org) throws DoceException {
        super(DoceClass.ADDRESSEE);
        if(org==null) throw new DoceException("Нельзя создать адресата без организации");
        super.moveTo(org);
    }

    protected Addressee(ResultSet rs) throws DoceException, SQLException {
        super(rs);
    }

    /**
     * Joins the content and subject tables, filters on both the UID bytes and its class id, and
     * builds an Addressee from the first matching row; it returns null when no row matches, and
     * SQL errors are rethrown as DoceException.
     */
    public static Addressee load(DoceUID uid, Connection c) throws DoceException {
        Addressee ret = null;
        PreparedStatement st = null;
        try{
            ContentTable cnt = new ContentTable();
            SubjectsTable subj = new SubjectsTable();
            AbstractTable select = getTable(cnt, subj, null, null);
            select.getWhere()
                .addEqual(cnt, ContentTable.ITEMS.UID, uid.getBytes())
                .addEqual(cnt, ContentTable.ITEMS.CLASS_ID, uid.getClassID());
            st = select.prepareSelect();
            ResultSet rs = st.executeQuery();
            if(rs.next()) ret = new Addressee(rs);
            rs.close();
        } catch (SQLException e) {
            throw new DoceException("Не могу загрузить адресата", e);
        } finally {
            try {
                if (st != null) st.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Parses the text into a DOM and passes its first child to the static load(Node), so the
     * VivContact element must be the document's first child or loading fails.
     */
    protected Addressee load(String xml) throws DoceException {
        Addressee ret = null;
        try {
            DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
            // external entities are not resolved
            df.setFeature("http://xml.org/sax/features/external-general-entities", false);
            df.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            df.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = df.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xml));
            Document dom = docBuilder.parse(is);
            dom.setXmlStandalone(true);
            ret = load(dom.getFirstChild());
            dom = null;
        } catch (Exception ex) {
            throw new DoceException("Не могу загрузить адресата", ex);
        }
        // Parsing or loading failures are rethrown with their cause.
        return ret;
    }

    @Override
    public void save(Connection connection) throws DoceException {
        if(hasNoUpdates()) return;
        final Connection c = Rentario.getConnection();
        try {
            Savepoint savePoint=null;
            boolean autoCommit = c.getAutoCommit();
            if (autoCommit) c.setAutoCommit(false); else savePoint = c.setSavepoint();
            try {
                update(true);
                if (autoCommit) c.commit();
            } catch (Exception ae) {
                // Without a savepoint the whole transaction is rolled back; inside a caller's
                // transaction only the work since the savepoint is undone.
                if (savePoint == null) c.rollback();
                else c.rollback(savePoint);
                throw new DoceException("", ae);
            } finally {
                if (autoCommit) c.setAutoCommit(autoCommit);
            }
        } catch (SQLException e) {
            throw new DoceException("", e);
        }
    }

    @Override
    public Node toNode(Document dom) throws DoceException {
        // toNode and replicate(Document) differ only in the flag given to addElements; both write
        // version 2, which load(Node) uses to choose the handler-based reader.
        Element root = dom.createElement("VivContact");
        root.setAttribute("notemp","Addressee");
        root.setAttribute("version", "2");
        addElements(root, false);
        return root;
    }

    @Override
    public Node replicate(Document dom) throws DoceException {
        Element root = dom.createElement("VivContact");
        root.setAttribute("notemp","Addressee");
        root.setAttribute("version", "2");
        addElements(root, true);
        return root;
    }

    @Override
    public Addressee replicate(Node node, Connection c) throws DoceException {
        // Each child element whose name has a registered handler is applied to this instance
        // first, so the incoming modified date and universal ID are set before the lookup below.
        NodeList nl = node.getChildNodes();
        for (int i=0;i<nl.getLength();i++) {
            AbstractContent.XmlEntryHandler h = xml_entries_handler.get(nl.item(i).getNodeName());
            if(h!=null) h.handle(this,nl.item(i));
        }
        Addressee local = null;
        try {
            ContentTable cnt = new ContentTable();
            SubjectsTable subj = new SubjectsTable();
            AbstractTable select = getTable(cnt, subj, null, null);
            select.getWhere()
                .addEqual(cnt, ContentTable.ITEMS.UID, getUniversalID().getBytes())
                .addEqual(cnt, ContentTable.ITEMS.CLASS_ID, getUniversalID().getClassID());
            PreparedStatement st = select.prepareSelect();
            try {
                ResultSet rs = st.executeQuery();
                // Uses first() rather than next(), so the statement's result set must allow
                // positioning.
                if (rs.first()) {
                    local = new Addressee(rs);
                }
            } finally {
                st.close();
            }
        } catch (SQLException e) {throw new DoceException(e.getMessage(),e);}
        if(local!=null) {
            // A stored copy modified at the same time or later wins and is returned unchanged; an
            // older stored copy is replaced by this incoming one.
            if(!local.getModified().before(getModified())) {
                return local;
            }
            replace(local);
        }

        return this;
    }

    protected static Addressee load(Node root) throws DoceException, SQLException {
        if(!"VivContact".equals(root.getNodeName())) throw new DoceException("Node not a VivContact");
        Addressee ret = new Addressee();
        NodeList nl = root.getChildNodes();

        // Version 2 nodes are read through the handler table kept on Employee, keyed by child
        // element name; any other version uses the field-by-name format below.
        if("2".equals(((Element)root).getAttribute("version"))) {
            for (int i=0;i<nl.getLength();i++){
                AbstractContent.XmlEntryHandler h = Employee.xml_entries_handler.get(nl.item(i).getNodeName());
                if(h!=null) h.handle(ret,nl.item(i));
            }
        } else {
            for (int i=0;i<nl.getLength();i++){
                Node n = nl.item(i);
                // Only elements named field are read, matched on their name attribute without
                // regard to case; unknown field names are skipped.
                if("field".equals(n.getNodeName())){
                    String fld = n.getAttributes().getNamedItem("name").getNodeValue();
                    if("UUID".equalsIgnoreCase(fld))
                        ret.setUniversalID(new DoceUID(n.getTextContent()));
                    else if("OrgID".equalsIgnoreCase(fld)) {
                        // The organization is looked up by UID with the current connection and
                        // user, and the addressee is moved under it.
                        ret.moveTo(Directory.getOrganization(new DoceUID(n.getTextContent()),
                                Rentario.getConnection(),
                                Rentario.getCurrentUser()));
                    } else if("Name".equalsIgnoreCase(fld)) {
                        ret.setDisplayName(n.getTextContent());
                    } else if("Comms".equalsIgnoreCase(fld)) {
                        Vector<Comm> comms = new Vector<Comm>();
                        NodeList nlC = n.getChildNodes();
                        // Only element children become Comm entries; an entry that fails to parse
                        // is dropped and the rest are kept, and the list is applied only if at
                        // least one survived.
                        for(int j=0;j<nlC.getLength();j++)
                            if(nlC.item(j).getNodeType()==Node.ELEMENT_NODE)
                                try {
                                    comms.add(Comm.fromNode(nlC.item(j), ret));
                                } catch(DoceException e) {}
                        if(!comms.isEmpty()) ret.updateComms(comms,null);
                    } else if("Modified".equalsIgnoreCase(fld)) {
                        // The date is read as a hexadecimal count of milliseconds, so a value of
                        // "3e8" gives 1000 ms after the epoch.
                        ret.setModified(new Date(Long.parseLong(n.getTextContent(), 16)));
                    } else if("PostalAddress".equalsIgnoreCase(fld)) {
                        ret.setPostalAddress(n.getTextContent());
                    }
                }
            }
        }
        // As in replicate, a stored copy that is not older is returned in place of the parsed one;
        // when the stored copy is older, the parsed addressee replaces it and is returned.
        Addressee exist = Addressee.load(ret.getUniversalID(),Rentario.getConnection());
        if(exist!=null){
            if(exist.getModified().before(ret.getModified())) ret.replace(exist);
            else ret=exist;
        }
        return ret;
    }

    /**
     * Reuses the primary postal comm if one exists; otherwise it creates one marked primary and
     * public before setting the address and storing it through setComm.
     */
    public void setPostalAddress(String val) throws DoceException {
        Comm comm = Comm.getPrimaryComm(this, CommType.TYPES.POST);
        if(comm==null) {
            comm = new Comm(this);
            comm.setType(CommType.TYPES.POST);
            comm.setPrimary(true);
            comm.setPublic(true);
        }
        comm.setAddress(val);
        setComm(comm);
    }

    @Override
    public boolean hasHoldingPrivelege() {return true;}

    @Override
    public boolean hasCrossOrgPrivelege() {return true;}

    @Override
    public boolean isStranger() throws DoceException {
        // A home site id of 0 always counts as a stranger; otherwise an addressee outside the
        // current user's organization does.
        if(getHomeSiteId()==0) return true;
        return !super.getOrgUID().equals(Rentario.getCurrentUser().getOrgUID());
    }

    @Override
    public void setPreferedCommNull(boolean f) throws DoceException {
    }

    @Override
    public boolean isPreferedCommNull() throws DoceException {
        return true;
    }

    @Override
    protected void removePendingFrom(Date date) throws DoceException {
        // An addressee already pending removal returns early, so the inherited removal runs only
        // once.
        if(isPendingRemove()) return;
        super.removePendingFrom(date);
    }

    @Override
    public String getSubject() {
        // A label followed by the organization name.
        return "адресат в "+super.getOrgName();
    }
}
