/*
 * Represents one delegation rule of an employee: a database row holding type, owner, enabled flag,
 * date range, order and delegate, plus an XML blob holding document filters, run types and sender
 * lists. Setters update the field and also record the column through the inherited setValue, so
 * save() can write only what is pending. The constructors either build a new rule with a fresh UID
 * or rebuild one from a query row. The two isApplicable overloads test a document, or a task and
 * its content, against the stored filters. getReference builds a readable summary of those filters
 * for log output.
 */
package org.rentario.delegation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.DoceXMLdataObject;
import org.rentario.base.DoceContent;
import org.rentario.base.Rentario;
import org.rentario.base.RunTypes;
import org.rentario.dir.Contact;
import org.rentario.dir.DirName;
import org.rentario.dir.Employee;
import org.rentario.ecm.DoceDocument;
import org.rentario.ecm.DoceTask;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.RulesTable;

public class DoceDelegationRule extends RulesTable {
	private static final long serialVersionUID = 1L;
	/**
	 * Only HEADERRULES and OUTOFOFFICE pass the constructor's range check, so TYPE_ANY can never
	 * be the type of a created rule.
	 */
	public static final int TYPE_OUTOFOFFICE = 2;
	public static final int TYPE_HEADERRULES = 1;
	public static final int TYPE_ANY = 0;
	protected static Logger LOGGER = Logger.getLogger(DoceDelegationRule.class);
	/**
	 * Row key: a fresh DoceUID for new rules, the stored bytes for loaded ones, and the UID
	 * condition that save() matches when updating.
	 */
	private byte[] uuid = null;
	private int type = TYPE_OUTOFOFFICE;
	private int owner_lid = 0;
	private boolean enabled = false;
	private Date fromDate = null;
	private Date toDate = null;
	private int order = 0;
	private int delegatedTo_lid = 0;
	/**
	 * XML store for every setting that has no column of its own: doc types, templates, titles, run
	 * types, sender list, modifiedBy and the notFromHeader flag.
	 */
	private DoceXMLdataObject data = new DoceXMLdataObject();
	/**
	 * Picks INSERT or UPDATE in save(); true after the creating constructor, false after loading
	 * from a row.
	 */
	private boolean isNew = true;
	

	void setNew(boolean f) {
		isNew = f;
	}

	boolean isNew() { return isNew; }
	
	/**
	 * Rejects the type before setting anything, so a failed call records no column values; the
	 * owner must be non-null because setOwner reads its LID.
	 */
	protected DoceDelegationRule(Employee owner, int type, int order)
			throws DoceException {
		super();
		if (type < TYPE_HEADERRULES ||type > TYPE_OUTOFOFFICE)
			throw new DoceException("Delegation Rule for this type can't be created");
		setOwner(owner);
		setOrder(order);
		setType(type);
		uuid = new DoceUID().getBytes();
		data.setBlankXmlContent("DoceDelegationRule");
		setNew(true);
	}
	
	/**
	 * Reads every column straight into the fields without calling setValue, so a freshly loaded
	 * rule has no pending column changes; a stored ENABLED above zero means enabled.
	 */
	protected DoceDelegationRule(ResultSet rs) throws DoceException, SQLException {
		super();
		data.setXMLContent(rs.getBinaryStream(ITEMS.XML.getName()), "DoceDelegationRule");
		uuid = rs.getBytes(ITEMS.UID.getName());
		type = rs.getInt(ITEMS.TYPE.getName());
		owner_lid = rs.getInt(ITEMS.OWNER.getName());
		enabled = rs.getInt(ITEMS.ENABLED.getName())>0;
		fromDate = rs.getTimestamp(ITEMS.FROM_DATE.getName());
		toDate = rs.getTimestamp(ITEMS.TO_DATE.getName());
		order = rs.getInt(ITEMS.ORDER.getName());
		delegatedTo_lid = rs.getInt(ITEMS.DELEGATED.getName());
		setNew(false);
	}
	
	/**
	 * Writes pending changes as one INSERT or UPDATE and stamps modifiedBy with the current user
	 * first; a SQLException is wrapped in a DoceException.
	 */
	protected void save() throws DoceException {
		// Returns without touching the database when the base table reports no pending column
		// values and the XML is unchanged.
		if(hasNoUpdates() && !data.isModified()) return;
		data.setContact("modifiedBy", Rentario.getCurrentUser());
		PreparedStatement pst = null;
		try {
			// A new row needs its UID and the full XML set as columns before the insert statement
			// is prepared.
			if (isNew()) {
				setValue(ITEMS.UID, uuid);
				setValue(ITEMS.XML, data.getInputStream());
				pst = prepareInsert();
			} else {
				// An update rewrites the XML column only when the XML changed and matches the row
				// by UID.
				if (data.isModified())
					setValue(ITEMS.XML, data.getInputStream());
				setWhere(Condition.createAnd().addEqual(this, ITEMS.UID,
						this.uuid));
				pst = prepareUpdate();
			}
			try {
				pst.executeUpdate();
			} finally {
				pst.close();
			}
		} catch (SQLException e) {
			throw new DoceException(
					"\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0438 \u043e\u0431\u044a\u0435\u043a\u0442\u0430", e);
		}
	}
	
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		setValue(ITEMS.ORDER, this.order = order);
	}
	public Employee getDelegatedTo() throws DoceException {
		return Employee.get(delegatedTo_lid);
	}
	/**
	 * Null clears the delegate: the field becomes 0 and the column is set to null instead of a
	 * LID.
	 */
	public void setDelegatedTo(Employee delegatedTo) {
		if(delegatedTo==null) {
			this.delegatedTo_lid = 0;
			setValue(ITEMS.DELEGATED, null);
		}
		else setValue(ITEMS.DELEGATED, this.delegatedTo_lid = delegatedTo.getLID());
	}
	public int getType() {
		return type;
	}
	protected void setType(int type) {
		setValue(ITEMS.TYPE, this.type = type);
	}
	public Employee getOwner() throws DoceException {
		return Employee.get(owner_lid);
	}
	protected void setOwner(Employee owner) {
		setValue(ITEMS.OWNER, owner_lid = owner.getLID());
	}
	@SuppressWarnings("unchecked")
	public Vector<String> getDocTypes() throws DoceException {
		return data.getStrings("docTypes");
	}
	public void setDocTypes(Vector<String> docTypes) throws DoceException {
		data.setStrings("docTypes", docTypes);
	}
	@SuppressWarnings("unchecked")
	public Vector<String> getDocTemplates() throws DoceException {
		return data.getStrings("docTemplates");
	}
	public void setDocTemplates(Vector<String> docTemplates)
			throws DoceException {
		data.setStrings("docTemplates", docTemplates);
	}
	@SuppressWarnings("unchecked")
	public Vector<String> getDocTitles() throws DoceException {
		return data.getStrings("docTitles");
	}
	public void setDocTitles(Vector<String> docTitles) throws DoceException {
		data.setStrings("docTitles", docTitles);
	}
	@SuppressWarnings("unchecked")
	public Vector<Contact> getDocListFrom() throws DoceException {
		return data.getContacts("docListFrom", Rentario.getConnection(),
				Rentario.getCurrentUser());
	}
	public void setDocListFrom(Vector<Contact> docListFrom)
			throws DoceException {
		data.setContacts("docListFrom", docListFrom);
	}
	public Contact getModifiedBy() throws DoceException {
		return data.getContact("modifiedBy", Rentario.getConnection(), Rentario.getCurrentUser());
	}
	public void setModifiedBy(Contact modifiedBy) throws DoceException {
		data.setContact("modifiedBy", modifiedBy);
	}
	public boolean isNotFromHeader() throws DoceException {
		return "1".equals(data.getString("notFromHeader"));
	}
	/**
	 * False is written as null rather than "0", and only the string "1" reads back as true.
	 */
	public void setNotFromHeader(boolean notFromHeader) throws DoceException {
		data.setString("notFromHeader", notFromHeader?"1":null);
	}
	
	/**
	 * Each filter is tested in turn, and the first mismatch returns false. A null list skips its
	 * filter, but an empty non-null list matches nothing, because contains is then false for every
	 * value.
	 */
	public boolean isApplicable(DoceDocument doc) throws DoceException {
		if(!enabled) return false;
		Vector<String> v = getDocTemplates();
		if(v!=null && !v.contains(doc.getTemplate().getUniversalID()))
			return false;
		
		v = getDocTitles();
		if(v!=null && !v.contains(doc.getDisplayName()))
			return false;
		
		// The sender filter passes when at least one signer of the document is in the list.
		Vector<Contact> vc = getDocListFrom();
		if(vc!=null) {
			boolean contains = false;
			for(DirName signer : doc.getSigners())
				if(vc.contains(signer)) {contains=true;break;}
			if(!contains) return false;
		}
		// The header is the head of the owner's parent department. Any exception from this lookup
		// or the check is swallowed, so the rule then counts as applicable.
		try{
			Employee header = this.getOwner().getParentDep(Rentario.getConnection()).getHeader(Rentario.getConnection());
			if(isNotFromHeader()) {
				boolean fromHeader = false;
				for(DirName signer : doc.getSigners())
					if(signer.equals(header)) {fromHeader=true;break;}
				if(fromHeader) return false;
			}
		}catch (Exception e) {}
		return true;
	}

	/**
	 * Like the document overload, but a null or empty list skips its filter. When the task's
	 * content is not a DoceDocument, the template and sender checks are skipped, while the title
	 * check still uses the content's display name. Each rejection is logged at debug level with
	 * getReference.
	 */
	public boolean isApplicable(DoceTask task, RunTypes runType) throws DoceException {
		if(!enabled) {
			if(LOGGER.isDebugEnabled()) 
				LOGGER.debug(this.getReference()+" -\u043d\u0435 \u0432\u043a\u043b\u044e\u0447\u0435\u043d\u043e");
			return false;
		}
		DoceContent doc = task.getByContent();
		DoceDocument ddoc = null;
		if(doc instanceof DoceDocument) ddoc = (DoceDocument)doc;
		
		Vector<String> v = getDocTemplates();
		// Example: templates ["T1"] with a document whose template ID is "T2" returns false; an
		// empty template list lets it through.
		if(v!=null && !v.isEmpty() && ddoc!=null && !v.contains(ddoc.getTemplate().getUniversalID())) {
			if(LOGGER.isDebugEnabled()) 
				LOGGER.debug(this.getReference()+" -\u043d\u0435 \u0441\u043e\u043e\u0442\u0432\u0435\u0441\u0442\u0432\u0443\u0435\u0442 \u0448\u0430\u0431\u043b\u043e\u043d");
			return false;
		}
		
		v = getDocTitles();
		if(v!=null && !v.isEmpty() && !v.contains(doc.getDisplayName())) {
			if(LOGGER.isDebugEnabled()) 
				LOGGER.debug(this.getReference()+" -\u043d\u0435 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u043d\u0430\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u0435".replace("\u0442\u0441\u0442\u0432", "\u0442\u0441\u0442\u0432"));
			return false;
		}
		
		v = getRunTypes();
		// No run types stored means every task passes this step.
		if(v==null || v.isEmpty()) {}
		else if(runType==null) {
			if(!v.contains("control")) {
				if(LOGGER.isDebugEnabled()) 
					LOGGER.debug(this.getReference()+" -\u043d\u0435 \u043d\u0430 \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u044c");
				return false;
			}}
		else if(!v.contains(task.getRunType().name())) {
			if(LOGGER.isDebugEnabled()) 
				LOGGER.debug(this.getReference()+" -\u043d\u0435 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0442\u0438\u043f \u0437\u0430\u0434\u0430\u0447\u0438");
			return false;
		}
		
		Vector<Contact> vc = getDocListFrom();
		// The sender filter passes if the task's sender is in the list, and otherwise if any
		// signer of the document is.
		if(vc!=null && !vc.isEmpty() & ddoc!=null) {
			boolean contains = false;
			if(vc.contains(task.getFrom())) contains=true;
			else for(DirName signer : ddoc.getSigners())
				if(vc.contains(signer)) {contains=true;break;}
			if(!contains) {
				if(LOGGER.isDebugEnabled()) 
					LOGGER.debug(this.getReference()+" -\u043d\u0435 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u0435\u043b\u044c");
				return false;
			}
		}
		
		try{
			Employee header = this.getOwner().getParentDep(Rentario.getConnection()).getHeader(Rentario.getConnection());
			// With notFromHeader set, the rule is refused when the task came from the owner's
			// department header or the header signed the document.
			if(isNotFromHeader()) {
				boolean fromHeader = false;
				if(task.getFrom().equals(header)) {
					fromHeader=true;
				} else if(ddoc!=null) for(DirName signer : ddoc.getSigners())
					if(signer.equals(header)) {fromHeader=true;break;}
				if(fromHeader) {
					if(LOGGER.isDebugEnabled()) 
						LOGGER.debug(this.getReference()+" -\u043e\u0442 \u0440\u0443\u043a\u043e\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044f");
					return false;
				}
			}
		}catch (Exception e) {}
		if(LOGGER.isDebugEnabled())
			LOGGER.debug(this.getReference()+" -\u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0437\u0430\u0434\u0430\u0447\u0435");
		return true;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		setValue(ITEMS.ENABLED, (this.enabled=enabled)?1:0);
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		setValue(ITEMS.FROM_DATE, this.fromDate = fromDate);
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		setValue(ITEMS.TO_DATE, this.toDate = toDate);
	}
	@SuppressWarnings("unchecked")
	public Vector<String> getRunTypes() throws DoceException {
		return data.getStrings("runTypes");
	}
	public void setRunTypes(Vector<String> runTypes) throws DoceException {
		data.setStrings("runTypes", runTypes);
	}
	public byte[] getUniversalId() {
		return uuid;
	}
	
	/**
	 * Builds a description phrase by phrase from doc types, templates, titles, senders, run types
	 * and the notFromHeader flag. Any exception while building is appended after a separator, so
	 * this method never throws.
	 */
	public String getReference() {
		StringBuffer ref = new StringBuffer();
		try {
			Vector<String> tt = getDocTypes();
			if(!tt.isEmpty()){
				// Each stored doc type code adds its own word. Codes not among these three add
				// nothing.
				final String[] dt = {"INT","INC","OUT"};
				ref.append("\u0434\u043b\u044f ");
				for(String t:tt)
					if(dt[1].equals(t))ref.append("\u0432\u0445\u043e\u0434\u044f\u0449\u0438\u0445 ");
					else if(dt[2].equals(t))ref.append("\u0438\u0441\u0445\u043e\u0434\u044f\u0449\u0438\u0445 ");
					else if(dt[0].equals(t))ref.append("\u0432\u043d\u0443\u0442\u0440\u0435\u043d\u043d\u0438\u0445 ");
				ref.append("\u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u043e\u0432 ");
			} else ref.append("\u0434\u043b\u044f \u0432\u0441\u0435\u0445 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u043e\u0432 ");
			tt = getDocTemplates();
			if(!tt.isEmpty()) ref.append("\u043f\u043e \u0437\u0430\u0434\u0430\u043d\u043d\u044b\u043c \u0448\u0430\u0431\u043b\u043e\u043d\u0430\u043c ");		
			tt = getDocTitles();
			// A single title is quoted as is. Two or more titles only add a generic phrase.
			if(tt.size()==1) ref.append("\u0441 \u043d\u0430\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u0435\u043c ").append(tt.firstElement()).append(' ');		
			else if(!tt.isEmpty()) ref.append("\u0441 \u0437\u0430\u0434\u0430\u043d\u043d\u044b\u043c\u0438 \u043d\u0430\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u044f\u043c\u0438 ");		
			Vector<Contact> cc = getDocListFrom();
			if(cc.size()==1) ref.append("\u043e\u0442 ").append(cc.firstElement().getDisplayName()).append(' ');		
			else if(!cc.isEmpty()) ref.append("\u043e\u0442 \u0443\u043a\u0430\u0437\u0430\u043d\u043d\u044b\u0445 \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u0435\u043b\u0435\u0439 ");		
			tt = getRunTypes();
			// A single run type is named, and any name other than the five listed falls back to
			// one default phrase. Two or more run types add a generic phrase.
			if(tt.size()==1) {
				ref.append("\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043d\u044b\u0445 ");
				final String rt = tt.firstElement();
				if(RunTypes.REVIEW.name().equals(rt)) ref.append("\u043d\u0430 \u0440\u0430\u0441\u0441\u043c\u043e\u0442\u0440\u0435\u043d\u0438\u0435");
				else if(RunTypes.ACCEPT.name().equals(rt)) ref.append("\u043d\u0430 \u0441\u043e\u0433\u043b\u0430\u0441\u043e\u0432\u0430\u043d\u0438\u0435");
				else if(RunTypes.SIGN.name().equals(rt)) ref.append("\u043d\u0430 \u043f\u043e\u0434\u043f\u0438\u0441\u0430\u043d\u0438\u0435");
				else if(RunTypes.REGISTER.name().equals(rt)) ref.append("\u043d\u0430 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044e");
				else if(RunTypes.TODO.name().equals(rt)) ref.append("\u043d\u0430 \u0438\u0441\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u0435");
				else ref.append("\u043d\u0430 \u043e\u0437\u043d\u0430\u043a\u043e\u043c\u043b\u0435\u043d\u0438\u0435");
			} else if (!tt.isEmpty()) ref.append("\u043f\u043e \u0442\u0438\u043f\u0430\u043c \u0437\u0430\u0434\u0430\u0447 ");
			if(this.isNotFromHeader())
				ref.append("\u0438 \u041d\u0415 \u043e\u0442 \u043d\u0435\u043f\u043e\u0441\u0440\u0435\u0434\u0441\u0442\u0432\u0435\u043d\u043d\u043e\u0433\u043e \u0440\u0443\u043a\u043e\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044f");
		} catch (Exception e) {
			ref.append("/\u043e\u0448\u0438\u0431\u043a\u0430: ").append(e.getMessage());
		}
		return ref.toString();
	}
}
