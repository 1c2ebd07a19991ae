/*
 * Holds a document's own fields on top of its ECM content, reading them from a documents-table row
 * and writing them back through a private table object that setters stage values into. update()
 * saves the base content first, then inserts or updates the documents row keyed by that local id,
 * then saves the correspondents list. Correspondents (authors, signers, recipients) share one
 * lazily loaded list, where each entry carries a single relation code. The same fields round-trip
 * through a "document-info" XML element, with dates written as hex milliseconds.
 */
package org.rentario.ecm;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.base.AbstractContent;
import org.rentario.base.DoceRecord;
import org.rentario.base.Rentario;
import org.rentario.dir.Contact;
import org.rentario.dir.Correspondent;
import org.rentario.dir.DirName;
import org.rentario.dir.Directory;
import org.rentario.jdbc.tables.DocumentsTable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 Реализация основного класса для документа
 */
abstract class AbstractDocument
        extends AbstractEcmContent
        implements DoceRecord {
    private static final long serialVersionUID = 5378452453328281632L;

    private String externalNumber = null;
    private java.util.Date externalDate = null;
    private String registerNumber = null;
    private int registerId = 0;
    private java.util.Date registerDate = null;
    private boolean isConfidential = false;
    private int templateId = 0;

    private int type = 0;

    private boolean registrated = false;

    /**
     * The confidential and registered flags come from integer columns, where any value above zero
     * means true.
     */
    protected AbstractDocument(ResultSet rs) throws SQLException, DoceException {
        super(rs);
        externalNumber = rs.getString(DocumentsTable.ITEMS.EXT_NUMBER.getName());
        externalDate = rs.getTimestamp(DocumentsTable.ITEMS.EXT_DATE.getName());
        registerNumber = rs.getString(DocumentsTable.ITEMS.REG_NUMBER.getName());
        registerDate = rs.getTimestamp(DocumentsTable.ITEMS.REG_DATE.getName());
        registerId = rs.getInt(DocumentsTable.ITEMS.REGISTER_LID.getName());
        isConfidential = rs.getInt(DocumentsTable.ITEMS.IS_CONFIDENCIAL.getName()) > 0;
        templateId = rs.getInt(DocumentsTable.ITEMS.TEMPLATE_LID.getName());
        type = rs.getInt(DocumentsTable.ITEMS.TYPE.getName());
        registrated = rs.getInt(DocumentsTable.ITEMS.REGISTRATED.getName()) > 0;
    }

    /**
     * Adding the current user as author loads the correspondents list and records it, so a new
     * document starts with one author.
     */
    protected AbstractDocument(DoceClass dc) throws DoceException {
        super(dc);
        addAuthor(Rentario.getCurrentUser());
    }

    /**
     * A document stays a draft until the registered flag read from its row is positive; nothing in
     * this class sets that flag.
     */
    public boolean isDraft() {
        return ! registrated;
    }

    /**
     * Each override only calls super; redeclaring these protected methods in this nested class
     * lets AbstractDocument call them on its table.
     */
    private static class DTable extends DocumentsTable {
        private static final long serialVersionUID = 1L;

        @Override
        protected PreparedStatement prepareUpdate()
                throws DoceException, SQLException {
            return super.prepareUpdate();
        }
        @Override
        protected PreparedStatement prepareInsert()
                throws DoceException, SQLException {
            return super.prepareInsert();
        }
        @Override
        protected PreparedStatement prepareDelete()
                throws SQLException, DoceException {
            return super.prepareDelete();
        }
    }
    /**
     * One per document; setters stage column values here, and update() turns them into a single
     * INSERT or UPDATE.
     */
    private DTable table = new DTable();

    @Override
    public boolean hasNoUpdates() {
        boolean hasNo;
        // When the correspondents list was never loaded, it is not consulted; otherwise the first
        // correspondent with pending changes makes the result false.
        if (super.hasNoUpdates() && table.hasNoUpdates()) {
            hasNo = true;
            if (null != corrs) {
                for (Correspondent corr : corrs)
                    if (! (hasNo = corr.hasNoUpdates()))
                        break;
            }
        } else hasNo = false;
        return hasNo;
    }

    private Vector<Correspondent> corrs = null;

    @Override
    protected int update(boolean setModified) throws DoceException {
        PreparedStatement st;
        int lid = getLocalID();
        // Returns early so a document with nothing staged issues no SQL at all.
        if (hasNoUpdates()) return lid;
        try {
            // A local id of zero means the content was never saved: the base update assigns the
            // id, and the documents row must be inserted under that same id.
            if (0 == lid) {
                lid = super.update(setModified);
                table.setValue(DocumentsTable.ITEMS.LID, lid);
                st = table.prepareInsert();
            } else {
                super.update(setModified);
                // The WHERE clause on LID must be set before prepareUpdate builds the statement.
                table.getWhere().addEqual(table, DocumentsTable.ITEMS.LID, lid);
                // only correspondents may have changed
                st = table.hasNoUpdates() ? null : table.prepareUpdate();
            }
            try {
                // Correspondents are saved after the documents row so they refer to an id that
                // already has a row; the statement is closed even if that save fails.
                if (st != null) st.executeUpdate();
                if (null != corrs)
                    Correspondent.update(corrs, lid);
            } finally {if (st != null) st.close();}
        } catch (SQLException e) {throw new DoceException("", e);}
        return lid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        // The assignment both updates the field and passes the new value to the table, so the
        // cached field and the staged column never differ.
        table.setValue(DocumentsTable.ITEMS.TYPE, this.type = type);
    }

    public void setExternalNumber(String val) throws DoceException {
        table.setValue(DocumentsTable.ITEMS.EXT_NUMBER, externalNumber = val);
    }

    @Override
    public String getExternalNumber() {
        return externalNumber;
    }

    public void setExternalDate(Date val) throws DoceException {
        table.setValue(DocumentsTable.ITEMS.EXT_DATE, externalDate = val);
    }

    @Override
    public Date getExternalDate() throws DoceException {
        return externalDate;
    }

    /**
     * Unlike the other setters, this changes only the field and the display name; nothing is
     * staged in the table.
     */
    void setRegisterNumber(String val) throws DoceException {
        registerNumber = val;
        rebuildRegisteredTitle();
    }

    @Override
    public String getRegisterNumber() {
        return registerNumber;
    }

    protected int getRegisterID() {
        return registerId;
    }

    public DoceRegister getRegister() throws DoceException {
        return DoceRegister.loadByID(registerId);
    }

    void setRegisterID(int reg) {
        registerId = reg;
    }

    void setRegisterDate(java.util.Date val) throws DoceException {
        registerDate = val;
        rebuildRegisteredTitle();
    }

    /**
     * Builds the display name as the root data's Title, a space, the register number and, when a
     * register date exists, " от " plus the date as two-digit day, two-digit month and four-digit
     * year; for Title "Приказ" and number "15" with no date it gives "Приказ 15".
     */
    private void rebuildRegisteredTitle() throws DoceException {
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        StringBuffer title = new StringBuffer()
                .append(getData("root").getString("Title"))
                .append(' ')
                .append(getRegisterNumber());
        if (getRegisterDate() != null)
            title.append(" от ")
                    .append(df.format(getRegisterDate()));
        super.setDisplayName(title.toString());
    }

    @Override
    public Date getRegisterDate() {
        return registerDate;
    }

    public void setConfidential(boolean val) throws DoceException {
        // Stored as 1 or 0 to match the integer column read in the ResultSet constructor.
        table.setValue(DocumentsTable.ITEMS.IS_CONFIDENCIAL, (isConfidential = val)?1:0);
    }

    public boolean isConfidential() {
        return isConfidential;
    }

    // Виды связи с корреспондентом: 1 - автор, 2 - подписант, 3 - получатель, 0 - нет
    public void setAuthors(Vector<DirName> authors) throws DoceException {
        setCorrs(authors, 1);
    }

    public void addAuthor(Contact author) throws DoceException {
        addCorr(author, 1);
    }

    public void setSigners(Vector<DirName> signers) throws DoceException {
        setCorrs(signers, 2);
    }

    public void addSigner(Contact signer) throws DoceException {
        addCorr(signer, 2);
    }

    public void setRecipients(Vector<DirName> recipients) throws DoceException {
        setCorrs(recipients, 3);
    }

    public void addRecipient(Contact o) throws DoceException {
        addCorr(o, 3);
    }

    @Override
    public Vector<DirName> getAuthors() throws DoceException {
        Vector<DirName> ret = new Vector<DirName>();
        if (null == corrs)
            corrs = Correspondent.load(getLocalID());
        Iterator<Correspondent> itr = corrs.iterator();
        while (itr.hasNext()) {
            Correspondent corr = itr.next();
            // Correspondents demoted to relation 0 by setCorrs stay in the list but are skipped
            // here, which is how they disappear from these results.
            if(corr.getRelation() == 1)
                ret.add(named(corr));
        }
        return ret;
    }

    @Override
    public Vector<DirName> getSigners() throws DoceException {
        Vector<DirName> ret = new Vector<DirName>();
        if (null == corrs)
            corrs = Correspondent.load(getLocalID());
        Iterator<Correspondent> itr = corrs.iterator();
        while (itr.hasNext()) {
            Correspondent corr = itr.next();
            if(corr.getRelation() == 2)
                ret.add(named(corr));
        }
        return ret;
    }

    @Override
    public Vector<DirName> getRecipients() throws DoceException {
        Vector<DirName> ret = new Vector<DirName>();
        if (null == corrs)
            corrs = Correspondent.load(getLocalID());
        Iterator<Correspondent> itr = corrs.iterator();
        while (itr.hasNext()) {
            Correspondent corr = itr.next();
            if(corr.getRelation() == 3)
                ret.add(named(corr));
        }
        return ret;
    }

    /**
     * The directory entry a correspondent stands for, so employees come back as Employee; the
     * correspondent itself when the entry can't be read.
     */
    private static DirName named(Correspondent corr) throws DoceException {
        // Looks the entry up by the correspondent's universal id.
        DirName n = Directory.load(corr.getUniversalID());
        return n == null ? corr : n;
    }

    /**
     * Existing holders of this relation that are missing from the new list are set to relation 0
     * rather than removed, and the new names are then added or re-related; for authors A and B,
     * setAuthors([B, C]) leaves A at 0, B at 1 and adds C at 1.
     */
    private void setCorrs(Vector<DirName> recipients, int rel) throws DoceException {
        // Changing correspondents touches only the list, not the table, so the modified date is
        // set here.
        super.setModified(new Date());
        if (null == corrs)
            corrs = Correspondent.load(getLocalID());
        for (Correspondent corr : corrs) {
            if(corr.getRelation() == rel && indexOf(recipients, corr) < 0) {
                corr.setRelation(0);
            }
        }
        for (DirName n : recipients) {
            addCorr(n, rel);
        }
    }
    private void addCorr(DirName co, int rel) throws DoceException {
        super.setModified(new Date());
        if (null == corrs)
            corrs = Correspondent.load(getLocalID());
        // The lookup is by universal id (a Correspondent and its directory entry are not equal),
        // so a contact already on the list gets its relation overwritten: each correspondent holds
        // exactly one relation, and adding an author as signer removes them as author.
        int idx = indexOf(corrs, co);
        if(idx < 0) {
            corrs.add(new Correspondent(co, rel));
        } else corrs.get(idx).setRelation(rel);
    }

    private static int indexOf(Vector<? extends DirName> names, DirName n) {
        // Linear scan comparing universal ids with equals; returns the first match, or -1 when
        // none matches.
        for (int i = 0; i < names.size(); i++)
            if (names.get(i).getUniversalID().equals(n.getUniversalID())) return i;
        return -1;
    }

    protected int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        table.setValue(DocumentsTable.ITEMS.TEMPLATE_LID, this.templateId = templateId);
    }

    @Override
    protected void removePendingFrom(Date date) throws DoceException {

        // Deletes the documents row only when the content is marked for removal and was last
        // modified before the cut-off; the base removal then runs in every case.
        if (super.isPendingRemove() && super.getModified().before(date)) {
            PreparedStatement st;
            try {
                // A fresh table is used so values staged in this document's own table do not mix
                // into the DELETE.
                DTable t = new DTable();
                t.getWhere().addEqual(t, DocumentsTable.ITEMS.LID, getLocalID());
                st = t.prepareDelete();
                try {st.executeUpdate();} finally {st.close();}
            } catch (SQLException e) {throw new DoceException("", e);}
        }
        super.removePendingFrom(date);
    }

    protected static Hashtable<String, AbstractContent.XmlEntryHandler>
            xml_entries_handler = new Hashtable<String, AbstractContent.XmlEntryHandler>();
    static {
        // Copying the base handlers first keeps every entry the parent understands, then adds this
        // class's own element.
        xml_entries_handler.putAll(AbstractEcmContent.xml_entries_handler);
        xml_entries_handler.put("document-info", new AbstractContent.XmlEntryHandler() {
            @Override
            public void handle(Object object, Node node)
                    throws DoceException {
                AbstractDocument me = (AbstractDocument)object;
                Element elt = (Element)node;

                me.setExternalNumber(elt.getAttribute("externalNumber"));
                String val = elt.getAttribute("externalDate");
                // "0" stands for no date; any other value is parsed as hexadecimal milliseconds,
                // so "1a" gives 26 ms after the epoch, and an empty or non-hex value makes
                // Long.parseLong throw NumberFormatException.
                if ("0".equals(val))
                    me.setExternalDate(null);
                else me.setExternalDate(new Date(Long.parseLong(val, 16)));

                // The register number is applied before the register date, and each setter
                // rebuilds the display name, so the final title is built once both values are in
                // place.
                me.setRegisterNumber(elt.getAttribute("registerNumber"));
                val = elt.getAttribute("registerDate");
                if("0".equals(val))
                    me.setRegisterDate(null);
                else me.setRegisterDate(new Date(Long.parseLong(val, 16)));

                // A missing type attribute comes back from DOM as an empty string, which makes
                // Integer.parseInt throw NumberFormatException.
                me.setType(Integer.parseInt(elt.getAttribute("type")));
                // Only the exact string "yes" sets confidential; any other value clears it.
                me.setConfidential("yes".equals(elt.getAttribute("confidential")));
            }
        });
    }

    @Override
    protected void addElements(Element root, boolean full) throws DoceException {
        // даты пишутся в шестнадцатеричном виде, "0" - дата не задана
        Element elt = root.getOwnerDocument().createElement("document-info");
        elt.setAttribute("externalNumber", externalNumber);
        // Long.toHexString writes the value that the handler above reads back with
        // Long.parseLong(val, 16), so a date survives export and import exactly.
        elt.setAttribute("externalDate",
                externalDate != null
                ?Long.toHexString(externalDate.getTime())
                :"0");
        elt.setAttribute("registerNumber", registerNumber);
        elt.setAttribute("registerDate",
                registerDate != null
                        ?Long.toHexString(registerDate.getTime())
                        :"0");
        elt.setAttribute("type", Integer.toString(type));
        // Writes "yes" or "no", the form the import handler checks for.
        elt.setAttribute("confidential", isConfidential ?"yes":"no");
        // Every call appends a new "document-info" child, so calling it twice on one root produces
        // two elements.
        root.appendChild(elt);
    }
}
