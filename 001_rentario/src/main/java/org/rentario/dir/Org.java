/*
 * Models an organization record in the directory: its own columns sit in an OrgsTable row keyed by
 * the same local id as the content and subject rows that AbstractContact reads. Loading goes
 * through getTable, which joins those rows and keeps only the organization class. Setters change a
 * field and stage the same value in orgsTable; update writes the staged columns after the parent's
 * write and then starts a fresh staging table. XML import and replication read VivContact nodes
 * through fromNode and the static handler map, and keep whichever copy has the later modified
 * date; saveAsDuplicateOf merges one org into another.
 */
package org.rentario.dir;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.NoAccessException;
import org.rentario.base.AbstractContent;
import org.rentario.base.DoceACL;
import org.rentario.base.Rentario;
import org.rentario.dir.comm.AddressException;
import org.rentario.dir.comm.CommType;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.DepartmentsTable;
import org.rentario.jdbc.tables.OrgsTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Org extends AbstractContact implements Contact, OrgStructure, Serializable, DirName {
	private static final long serialVersionUID = 1L;

	private String name = null;
	private String officialName = null;
	private String country = null;
	private String countryName = null;
	private String region = null;
	private Vector<String> regionName = null;
	private String ogrn = null;
	private String inn = null;
	private String okpo = null;
	private String kpp = null;

	private String businesses = null;

	/**
	 * Local id of the primary org this one was merged into; zero means it is not a duplicate.
	 */
	private int duplicateof = 0;
	
	/**
	 * Set at load time; when true, save, saveAsDuplicateOf and update throw NoAccessException
	 * before touching the database.
	 */
	private boolean denyUpdates=false;
	private boolean isHolding=false; // Головная организация
	private boolean isGlobal=false;
	/**
	 * The overrides only call super. Because they are declared in this package, Org can call
	 * prepareInsert and prepareUpdate on orgsTable, which it could not do on a plain OrgsTable if
	 * those methods are protected in another package.
	 */
	private class LocalOrgsTable extends OrgsTable {
		private static final long serialVersionUID = 1L;
		@Override
		protected PreparedStatement prepareInsert() throws SQLException, DoceException {
			return super.prepareInsert();
		}
		@Override
		protected PreparedStatement prepareUpdate() throws SQLException, DoceException {
			return super.prepareUpdate();
		}
	}

	/**
	 * Staging buffer for changed org columns. Setters write into it, hasNoUpdates checks it, and
	 * update replaces it with a new empty instance after each write attempt.
	 */
	LocalOrgsTable orgsTable = new LocalOrgsTable();

	public Org() throws DoceException {
		super(DoceClass.ORGANIZATION);
	}

	/**
	 * Builds the parent's content/subject select, adds every OrgsTable column, inner-joins on
	 * content LID = org LID and sets a WHERE on the organization class id. Callers append further
	 * conditions to that WHERE with getWhere().
	 */
	static AbstractTable getTable(ContentTable orgCnt, SubjectsTable orgSubj, OrgsTable orgOrg) {
		AbstractTable select = AbstractContact.getTable(orgCnt, orgSubj);
		select.addToResult(OrgsTable.ITEMS.ANY,orgOrg)
		.joinWith(orgCnt, orgOrg, AbstractTable.JOINS.INNER, ContentTable.ITEMS.LID, OrgsTable.ITEMS.LID)
		.setWhere(Condition.createAnd().addEqual(orgCnt, ContentTable.ITEMS.CLASS_ID, DoceClass.ORGANIZATION.getId()));
		return select;
	}

	/**
	 * Looks up an org by universal id. It returns null when no row matches; any SQLException is
	 * wrapped in a DoceException. Only the first row is read.
	 */
	public static Org get(DoceUID orgId, Connection c) throws DoceException {
		Org ret=null;
		try {
			PreparedStatement st=null;
			try {
				ContentTable orgCnt = new ContentTable();
				SubjectsTable orgSubj = new SubjectsTable();
				OrgsTable orgOrg = new OrgsTable();
				AbstractTable select = getTable(orgCnt, orgSubj, orgOrg);
				select.getWhere()
				.addEqual(orgCnt, ContentTable.ITEMS.UID, orgId.getBytes());
				st = select.prepareSelect();
				ResultSet rs=st.executeQuery();
				if(rs.first()) ret=new Org(rs);
				rs.close();
			}finally{
				if(st!=null)st.close();
			}
		} catch (SQLException e) {
			throw new DoceException("error in SQL",e);
		}
		return ret;
	}
	/**
	 * Resolves duplicates. If the current row has a nonzero DUPLICATE_OF_ID, for example 42, it
	 * runs a second select for org LID 42 and returns that primary org, or null when the row is
	 * gone. Otherwise it builds the org from the given row.
	 */
	protected static Org get(ResultSet rs) throws SQLException, DoceException{
		Org ret=null;
		int duplicateof=rs.getInt(OrgsTable.ITEMS.DUPLICATE_OF_ID.getName());
		if(duplicateof!=0){
			PreparedStatement st=null;
			try {
				ContentTable orgCnt = new ContentTable();
				SubjectsTable orgSubj = new SubjectsTable();
				OrgsTable orgOrg = new OrgsTable();
				AbstractTable select = getTable(orgCnt, orgSubj, orgOrg);
				select.getWhere()
				.addEqual(orgOrg, OrgsTable.ITEMS.LID, duplicateof);
				st = select.prepareSelect();
				ResultSet rs0=st.executeQuery();
				if(rs0.first()) ret=new Org(rs0);
				rs0.close();
			}finally{
				if(st!=null)st.close();
			}
		}else{
			ret=new Org(rs);
		}
		return ret;
	}

	/**
	 * Reads the parent's columns first, then the org columns from the same row. GLOBAL and HOLDING
	 * count as true for any value above zero.
	 */
	private Org(ResultSet rs) throws SQLException, DoceException{
		super(rs);
		name = rs.getString(OrgsTable.ITEMS.NAME.getName());
		officialName = rs.getString(OrgsTable.ITEMS.OFFICIAL_NAME.getName());
		country = rs.getString(OrgsTable.ITEMS.COUNTRY.getName());
		region = rs.getString(OrgsTable.ITEMS.REGION.getName());
		ogrn = rs.getString(OrgsTable.ITEMS.OGRN.getName());
		inn = rs.getString(OrgsTable.ITEMS.INN.getName());
		okpo = rs.getString(OrgsTable.ITEMS.OKPO.getName());
		kpp = rs.getString(OrgsTable.ITEMS.KPP.getName());
		isGlobal=rs.getInt(OrgsTable.ITEMS.GLOBAL.getName())>0;
		isHolding=rs.getInt(OrgsTable.ITEMS.HOLDING.getName())>0;
		businesses = rs.getString(OrgsTable.ITEMS.BUSINESS.getName());
		// Global orgs become read-only when loaded on a user thread; the same row loaded elsewhere
		// can still be updated.
		denyUpdates= Rentario.isUserThread() && isGlobal;
	}
	
	@Override
	public void save(Connection connection) throws DoceException {
		if (denyUpdates) throw new NoAccessException();
		// Returns before any connection work when neither the parent nor orgsTable has staged
		// changes.
		if (hasNoUpdates()) return;
		Connection c = Rentario.getConnection();
		try {
			Savepoint savePoint = null;
			boolean autoCommit = c.getAutoCommit();
			if (autoCommit) c.setAutoCommit(false);
			else savePoint = c.setSavepoint();
			try {
				update(true);
				if (savePoint == null) c.commit();
			} catch (Exception ae) {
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
	/**
	 * Merges this org into primary. It repoints other orgs that were duplicates of this one, moves
	 * child content rows whose PARENT_LID is this org onto the primary, then marks this org's own
	 * row as a duplicate. All of this runs in one transaction on the given connection.
	 */
	public void saveAsDuplicateOf(Org primary, Connection connection) throws DoceException {
		if (denyUpdates) throw new NoAccessException();
		// The field is set before the transaction, so it keeps the primary's id even if the writes
		// fail.
		duplicateof=primary.getLocalID();
		try {
			boolean autoCommit = connection.getAutoCommit();
			connection.setAutoCommit(false);
			try {
				OrgsTable orgOrg = new OrgsTable();
				// The WHERE matches rows whose DUPLICATE_OF_ID equals this org's LID, so chains
				// collapse. If B was a duplicate of this org A, B now points straight at the
				// primary.
				updateClusteredTable(orgOrg.setValue(OrgsTable.ITEMS.DUPLICATE_OF_ID, duplicateof)
						.setWhere(Condition.createAnd().addEqual(orgOrg, OrgsTable.ITEMS.DUPLICATE_OF_ID, getLocalID())),OrgsTable.ITEMS.LID);
				ContentTable orgCnt = new ContentTable();
				updateClusteredTable(orgCnt.setValue(ContentTable.ITEMS.PARENT_LID, duplicateof)
						.setWhere(Condition.createAnd().addEqual(orgCnt, ContentTable.ITEMS.PARENT_LID, getLocalID())),ContentTable.ITEMS.LID);
				orgsTable.setValue(OrgsTable.ITEMS.DUPLICATE_OF_ID, duplicateof);
				update(true);
				connection.commit();
			}catch(Exception e){
				// Any failure triggers the rollback. Autocommit is restored in every case.
				connection.rollback();
				if (e instanceof DoceException) throw (DoceException) e;
				if (e instanceof RuntimeException) throw (RuntimeException) e;
				throw new DoceException("", e);
			}finally{
				connection.setAutoCommit(autoCommit);
			}
		} catch (SQLException e) {
			throw new DoceException("", e);
		}
	}


	@Override
	public boolean hasNoUpdates() {
		if (super.hasNoUpdates() && orgsTable.hasNoUpdates())
			return true;
		return false;
	}
	@Override
	protected int update(boolean setModified) throws DoceException {
		if (denyUpdates) throw new NoAccessException();
		if (hasNoUpdates()) return getLocalID();
		PreparedStatement st = null;
		// isNew must be read before super.update, because the parent write assigns the id that
		// decides between insert and update.
		boolean isNew = isNew();
		int lid = super.update(setModified);
		System.out.println("super inserted as "+lid);
		try {
			if (isNew) {
				orgsTable.setValue(OrgsTable.ITEMS.LID, lid);
				st=orgsTable.prepareInsert();
				st.executeUpdate();
			} else {
				// An existing org whose only changes were in parent columns skips the org-table
				// UPDATE entirely.
				if(!orgsTable.hasNoUpdates()){
					orgsTable.setWhere(Condition.createAnd().addEqual(orgsTable,OrgsTable.ITEMS.LID, getLocalID()));
					st=orgsTable.prepareUpdate();
					st.executeUpdate();
				}
			}
		} catch (SQLException e) {
			throw new DoceException("can't update organization", e);
		} finally {
			// Runs whether the write succeeded or failed, so staged org values are discarded
			// either way and must be set again before a retry.
			orgsTable = new LocalOrgsTable();
			try {
				if (st != null)	st.close();
			} catch (SQLException e) {}
		}
		return lid;
	}
	
	public static int SELECT_LIMIT=50;

	/**
	 * True when the Organizations table has a row whose OrgID equals the given string; false
	 * otherwise. The statement is closed even when the query throws.
	 */
	static boolean isHoldingOrg(String _orgId,Connection c) throws SQLException{
		boolean ret=false;
		PreparedStatement st=c.prepareStatement("SELECT `OrgID` FROM `Organizations` WHERE `OrgID`=?;");
		try{
			st.setString(1, _orgId);
			ResultSet rs=st.executeQuery();
			if(rs.first()) ret=true;
			rs.close();
		}finally{
			st.close();
		}
		return ret;
	}

	/**
	 * Also sets the display name, so getDisplayName and the parent's stored display name follow
	 * the org name.
	 */
	public void setOrgName(String name) {
		orgsTable.setValue(OrgsTable.ITEMS.NAME, (this.name = name));
		setDisplayName(name);
	}
	
	/**
	 * Employees are those whose content PARENT_LID is this org. Orgs with a home site are queried
	 * through Holding, the rest through Contractors; start is passed through unchanged.
	 */
	public Vector<Employee> getWorkingEmployees(ContentTable empCnt, Connection c, int start) throws SQLException, DoceException{
		if(getHomeSiteId()!=0) return Holding._getWorkingEmployees(c, start, Rentario.getCurrentUser(), empCnt, Condition.createAnd().addEqual(empCnt, ContentTable.ITEMS.PARENT_LID, getLocalID()));
		else return Contractors._getEmployees(c, start, empCnt, Condition.createAnd().addEqual(empCnt, ContentTable.ITEMS.PARENT_LID, getLocalID()), Rentario.getCurrentUser());
	}
	public Vector<Employee> getFiredEmployees(Connection c, int start) throws SQLException, DoceException{
		ContentTable empCnt = new ContentTable();
		if(getHomeSiteId()!=0) return Holding._getFiredEmployees(c, start, empCnt, Condition.createAnd().addEqual(empCnt, ContentTable.ITEMS.PARENT_LID, getLocalID()),Rentario.getCurrentUser());
		else return Contractors._getFired(c, start, empCnt, Condition.createAnd().addEqual(empCnt, ContentTable.ITEMS.PARENT_LID, getLocalID()),Rentario.getCurrentUser());
	}

	/**
	 * The official name is also stored as the parent's comment.
	 */
	public void setOfficialName(String officialName) {
		orgsTable.setValue(OrgsTable.ITEMS.OFFICIAL_NAME, (this.officialName = officialName));
		setComment(officialName);
	}

	public String getOfficialName() {return officialName;}

	public void setCountryCode(String country) {
		orgsTable.setValue(OrgsTable.ITEMS.COUNTRY, (this.country = country));
	}

	public String getCountryCode() {return country;}
	
	public String getCountryName(){return this.countryName;}

	public void setRegionCode(String region) {
		orgsTable.setValue(OrgsTable.ITEMS.REGION, (this.region = region));
	}

	public String getRegionCode() {return region;}

	public Vector<String> getRegionName() {return regionName;}

	/**
	 * Returns a region name by index and falls back to the last element when the index is out of
	 * range. With three names, n=5 or n=-1 both give the third one. A null or empty list gives
	 * null.
	 */
	public String getRegionName(int n) {
		String ret=null;
		if(regionName==null || regionName.isEmpty()) ret=null;
		else if(n<0) ret=regionName.lastElement();
		else if(n>=regionName.size()) ret=regionName.lastElement();
		else ret=regionName.elementAt(n);
		return ret;
	}

	public void setOGRN(String ogrn) {
		orgsTable.setValue(OrgsTable.ITEMS.OGRN, (this.ogrn = ogrn));
	}

	public String getOGRN() {return ogrn;}

	public void setINN(String inn) {
		orgsTable.setValue(OrgsTable.ITEMS.INN, this.inn = inn);
	}

	public String getINN() {return inn;}

	public void setKPP(String kpp) throws DoceException {
		orgsTable.setValue(OrgsTable.ITEMS.KPP, this.kpp = kpp);
	}

	public String getKPP() throws DoceException {return kpp;}

	public void setOKPO(String okpo) {
		orgsTable.setValue(OrgsTable.ITEMS.OKPO, (this.okpo = okpo));
	}

	public String getOKPO() {return okpo;}

	/**
	 * Joins the codes into one column value, each preceded by " V", then drops the leading space.
	 * For example ["A","B"] becomes " VA VB" and then "VA VB". A null or empty input stores null.
	 */
	public void setBusinesses(Iterable<String> v){
		StringBuffer b=new StringBuffer();
		if(v!=null){
			for (String code : v) b.append(" V").append(code);
			if(b.length()>0) b.deleteCharAt(0);
		}
		// This sets the field and stages it in orgsTable.
		if (b.length() == 0) businesses = null;
		else businesses = b.toString();
		orgsTable.setValue(OrgsTable.ITEMS.BUSINESS, businesses);
	}
	
	/**
	 * Elimination is the parent's pending-remove flag; this org adds no separate state for it.
	 */
	public boolean isEliminated() {return super.isPendingRemove();}

	/**
	 * Sets or clears the pending-remove flag and writes it at once with update(true).
	 */
	public void setEliminated(boolean eliminate, Connection c)
			throws SQLException, DoceException {
		
		if (eliminate) {
			// Orgs with a home site refuse elimination if the first page of working employees
			// (start 0) is not empty. Only orgs without a home site also flag their child content
			// rows.
			if (getHomeSiteId()!=0) {
				ContentTable cCnt=new ContentTable();
				Vector<Employee> col=getWorkingEmployees(cCnt, c, 0);
				boolean hasWorking=!col.isEmpty();
				if(hasWorking) throw new DoceException("Невозможно ликвидировать, есть работающие сотрудники.");
				setPendingRemove(true);
				update(true);
			}else{
				ContentTable orgCnt = new ContentTable();
				updateClusteredTable(orgCnt.setValue(ContentTable.ITEMS.PENDING_REMOVE, 1)
						.setWhere(Condition.createAnd().addEqual(orgCnt, ContentTable.ITEMS.PARENT_LID, getLocalID())),null);
				setPendingRemove(true);
				update(true);
			}
		}else{
			// Restoring mirrors elimination: only orgs without a home site also clear the flag on
			// their child content rows.
			if(getHomeSiteId()==0){
				ContentTable orgCnt = new ContentTable();
				updateClusteredTable(orgCnt.setValue(ContentTable.ITEMS.PENDING_REMOVE, 0)
						.setWhere(Condition.createAnd().addEqual(orgCnt, ContentTable.ITEMS.PARENT_LID, getLocalID())),null);
			}
			setPendingRemove(false);
			update(true);
		}
	}

	/**
	 * Reverses setBusinesses. "VA VB" yields ["A","B"], and a null column yields an empty vector,
	 * never null.
	 */
	public Vector<String> getBusinesses(){
		Vector<String> ret=new Vector<String>();
		if(businesses!=null){
			// substring(1) strips the leading V, and splitting undoes the " V" joining.
			String[] ss=businesses.substring(1).split(" V");
			for (String code : ss) ret.add(code);
		}
		return ret;
	}


	@Override
	public String getOrgName() {return name;}

	@Override
	public Org getOrganization(Connection c) throws DoceException {return this;}

	@Override
	public String getParentDepName() {return null;}

	@Override
	public boolean isFromMyOrg(OrgStructure cnt) {
		if(cnt == null)	return false;
		// A contact belongs to this org when its org universal id matches this org's id.
		return getUniversalID().equals(cnt.getOrgUID());
	}


	@Override
	public String getDisplayName() {return this.name;}

	/**
	 * Builds an org from a VivContact node's "field" children, matched by a case-insensitive name
	 * attribute. A UUID field is required. If no stored org has that UUID, or the stored one is
	 * older, the parsed org replaces it and is written with update(false), so its imported
	 * modified date is kept. Otherwise the stored org is returned unchanged.
	 */
	protected static Org fromNode(Node root,Connection c, Employee me) throws DoceException {
		if(!"VivContact".equals(root.getNodeName())) throw new DoceException("Node not a VivContact");
		Org org=new Org();
		NodeList nl=root.getChildNodes();
		for(int i=0;i<nl.getLength();i++){
			Node n=nl.item(i);
			if("field".equals(n.getNodeName())){
				String fld=n.getAttributes().getNamedItem("name").getNodeValue();
				if("UUID".equalsIgnoreCase(fld)) org.setUniversalID(new DoceUID(n.getTextContent()));
				else if ("Name".equalsIgnoreCase(fld)) org.setOrgName(n.getTextContent());
				else if ("OfficialName".equalsIgnoreCase(fld)) org.setOfficialName(n.getTextContent());
				else if ("Country".equalsIgnoreCase(fld)) org.setCountryCode(n.getTextContent());
				else if ("Region".equalsIgnoreCase(fld)) org.setRegionCode(n.getTextContent());
				else if ("OGRN".equalsIgnoreCase(fld)) org.setOGRN(n.getTextContent());
				else if ("INN".equalsIgnoreCase(fld)) org.setINN(n.getTextContent());
				else if ("OKPO".equalsIgnoreCase(fld)) org.setOKPO(n.getTextContent());
				else if ("Businesses".equalsIgnoreCase(fld)) org.setBusinesses(Arrays.asList(n.getTextContent().split(" V")));
				else if ("Comms".equalsIgnoreCase(fld)){
					NodeList nlC=n.getChildNodes();
					Vector<Comm> vc=org.getComms();
					for (int j=0;j<nlC.getLength();j++) {
						// Only element children are parsed as comms; a comm that fails to parse is
						// skipped and the rest are still added.
						if(nlC.item(j).getNodeType()==Node.ELEMENT_NODE) try{
							vc.add(Comm.fromNode(nlC.item(j),org));
						}catch(DoceException e){}
					}
					org.updateComms(vc, null);
				}else if (("Modified".equalsIgnoreCase(fld))){
					// The modified time is read as a hexadecimal count of milliseconds since the
					// epoch.
					org.setModified(new Date(Long.parseLong(n.getTextContent(),16)));
				}
			}
		}
		if(org.getUniversalID()==null) throw new DoceException("VivContact node is incorect");
		Org existOrg=Org.get(org.getUniversalID(), c);
		if(existOrg==null || existOrg.getModified().before(org.getModified())){
			if(existOrg!=null) org.replace(existOrg);
			org.update(false);
		}else{
			org=existOrg;
		}
		return org;
	}

	@Override
	protected void addElements(Element root,boolean full) throws DoceException {
		super.addElements(root,full);
		Document dom = root.getOwnerDocument();
		Element elt = dom.createElement("org_properties");
		elt.setAttribute("name", name); 
		elt.setAttribute("official", officialName);
		elt.setAttribute("country", country); 
		elt.setAttribute("region", region);
		elt.setAttribute("ogrn", ogrn); 
		elt.setAttribute("inn", inn);
		elt.setAttribute("okpo", okpo);
		elt.setAttribute("kpp", kpp);
		if(full){
			if(duplicateof!=0) elt.setAttribute("duplicateof", Directory.getDirName(duplicateof, Rentario.getConnection()).getUniversalID().toString());
			elt.setAttribute("holding", (isHolding?"yes":"no"));
			elt.setAttribute("global", (isGlobal?"yes":"no"));
		}
		root.appendChild(elt);
		elt = dom.createElement("org_businesses");
		for (String b:getBusinesses()) elt.appendChild(dom.createElement("item")).setTextContent(b);
		root.appendChild(elt);
	}
	@Override
	public Node toNode(Document dom)throws DoceException {
		// Builds the short VivContact form without the duplicate, holding and global attributes.
		Element root=dom.createElement("VivContact");
		root.setAttribute("notemp","Organization");
		addElements(root, false);
		return root;
	}

	@Override
	public Node replicate(Document dom) throws DoceException {
		// Builds the full VivContact form used when replicating.
		Element root=dom.createElement("VivContact");
		root.setAttribute("notemp","Organization");
		addElements(root, true);
		return root;
	}

	@Override
	public Org replicate(Node node, Connection c)throws DoceException {
		NodeList nl=node.getChildNodes();
		for(int i=0;i<nl.getLength();i++){
			XmlEntryHandler h=xml_entries_handler.get(nl.item(i).getNodeName());
			if(h!=null)h.handle(this, nl.item(i));
		}
		Org local=null;
		try {
			ContentTable orgCnt = new ContentTable();
			SubjectsTable orgSubj = new SubjectsTable();
			OrgsTable orgOrg = new OrgsTable();
			PreparedStatement st=getTable(orgCnt, orgSubj, orgOrg)
					.setWhere(Condition.createAnd()
						.addEqual(orgCnt, ContentTable.ITEMS.UID, getUniversalID().getBytes())
						.addEqual(orgCnt, ContentTable.ITEMS.CLASS_ID, getUniversalID().getClassID())
					).prepareSelect(c);
			try{
				ResultSet rs = st.executeQuery();
				if(rs.first()) local=new Org(rs);
			}finally{
				st.close();
			}
		} catch (SQLException e) {
			throw new DoceException(e.getMessage(), e);
		}
		if(local!=null){
			if(!local.getModified().before(getModified())) return local;
			replace(local);
			if(duplicateof!=0) saveAsDuplicateOf((Org)Directory.load(Directory.getDirName(duplicateof, c).getUniversalID()), c);
		}
		return this;
	}

	@Override
	public void fire() {}

	@Override
	public boolean hasCrossOrgPrivelege() {return true;}

	@Override
	public boolean hasHoldingPrivelege() {return false;}

	/**
	 * Only orgs with a home site can be the head org; for the rest the holding flag is ignored.
	 */
	@Override
	public boolean isMyOrgIsHeadQuarter() {
		if(getHomeSiteId()==0) return false;
		else return isHolding;
	}

	@Override
	public boolean isStranger() {
		// An org with no home site counts as a stranger; getCurrentAccess and the employee lookups
		// branch on this.
		if(getHomeSiteId()==0) return true;
		else return false;
	}
	/**
	 * A null value removes the primary SMTP comm if there is one. Otherwise the address is checked
	 * by the SMTP type and stored on the existing primary comm or a new one. An invalid address
	 * becomes a DoceException carrying the same message. setPhone and setPostalAddress follow the
	 * same steps for their types.
	 */
	public void setEmail(String val) throws DoceException {
		try {
			Comm comm = Comm.getPrimaryComm(this, CommType.TYPES.SMTP);
			if (val != null) {
				if (comm == null) {
					comm = new Comm(this);
					comm.setType(CommType.TYPES.SMTP);
					comm.setPrimary(true);
				}
				comm.setAddress(CommType.get(CommType.TYPES.SMTP)
						.verifyAddress(val));
				this.setComm(comm);
			} else if (comm != null)
				this.deleteComm(comm);
		}catch(AddressException e){
			throw new DoceException(e.getMessage());
		}
	}

	public void setPhone(String val) throws DoceException {
		try {
			Comm comm = Comm.getPrimaryComm(this, CommType.TYPES.PHONE);
			if (val != null) {
				if (comm == null) {
					comm = new Comm(this);
					comm.setType(CommType.TYPES.PHONE);
					comm.setPrimary(true);
				}
				comm.setAddress(CommType.get(CommType.TYPES.PHONE)
						.verifyAddress(val));
				this.setComm(comm);
			} else if (comm != null)
				this.deleteComm(comm);
		}catch(AddressException e){
			throw new DoceException(e.getMessage());
		}
	}

	public void setPostalAddress(String val) throws DoceException {
		try {
			Comm comm = Comm.getPrimaryComm(this, CommType.TYPES.POST);
			if (val != null) {
				if (comm == null) {
					comm = new Comm(this);
					comm.setType(CommType.TYPES.POST);
					comm.setPrimary(true);
				}
				comm.setAddress(CommType.get(CommType.TYPES.POST)
						.verifyAddress(val));
				this.setComm(comm);
			} else if (comm != null)
				this.deleteComm(comm);
		}catch(AddressException e){
			throw new DoceException(e.getMessage());
		}
	}
	@Override
	protected void removePendingFrom(Date date) throws DoceException {
		if(isPendingRemove()) return;
		super.removePendingFrom(date);
	}
	@Override
	public Department getParentDep(Connection c) throws DoceException {return null;}

	@Override
	public void setPreferedCommNull(boolean f) throws DoceException {}

	@Override
	public boolean isPreferedCommNull() throws DoceException {return true;}

	@Override
	public DoceUID getOrgUID() {return getUniversalID();}

	@Override
	public int getHomeDepartmentLID() {return 0;}

	@Override
	public int getCurrentAccess(DirName user)throws DoceException {
		if(user.isStranger()) return 0;
		else if(isStranger()) return super.getAccessLevel(user, DoceACL.PLAINS.BASE);
		else if(user.getUniversalID().getClassID()==DoceClass.USER.getId()) return 10;
		return 0;
	}

	@Override
	public String[] getURL() {
		// The universal id string appears twice in the single returned path, as
		// "portal/<uid>/<uid>".
		String strUID = getUniversalID().toString();
		return new String[] {"portal/"+strUID+"/"+strUID};
	}

	@Override
	public String getSubject() throws DoceException {return "организация";}


	/**
	 * Starts with a copy of the parent's handlers and then adds org_properties and org_businesses,
	 * so replicate handles both the shared and the org-specific elements.
	 */
	protected static Hashtable<String, XmlEntryHandler> xml_entries_handler=new Hashtable<String, AbstractContent.XmlEntryHandler>();
	static{
		xml_entries_handler.putAll(AbstractContact.xml_entries_handler);
		xml_entries_handler.put("org_properties", new XmlEntryHandler() {
			@Override
			public void handle(Object object, Node node) throws DoceException {
				Org me=(Org)object;
				Element elt=(Element) node;
				me.setOrgName(elt.getAttribute("name"));
				me.setOfficialName(elt.getAttribute("official"));
				me.setCountryCode(elt.getAttribute("country"));
				me.setRegionCode(elt.getAttribute("region"));
				me.setOGRN(elt.getAttribute("ogrn"));
				me.setINN(elt.getAttribute("inn"));
				me.setOKPO(elt.getAttribute("okpo"));
				me.setKPP(elt.getAttribute("kpp"));
				String val;
				// DOM getAttribute returns "" for an absent attribute, so each length check
				// applies that attribute only when it was present. A present duplicateof is staged
				// here and merged by replicate once the org's local id is known.
				val=elt.getAttribute("duplicateof");if(val.length()>0) me.orgsTable.setValue(OrgsTable.ITEMS.DUPLICATE_OF_ID, me.duplicateof=Directory.load(new DoceUID(val)).getLID());
				// A present holding or global attribute sets the flag to true only for the exact
				// text "yes"; any other non-empty text sets it to false.
				val=elt.getAttribute("holding");if(val.length()>0) me.setHolding("yes".equals(val));
				val=elt.getAttribute("global");if(val.length()>0) me.setGlobal("yes".equals(val));
			}
		});
		xml_entries_handler.put("org_businesses", new XmlEntryHandler() {
			@Override
			public void handle(Object object, Node node) throws DoceException {
				Org me=(Org)object;
				Vector<String> v=new Vector<String>();
				Element elt=(Element) node;
				// getElementsByTagName also finds nested item elements, not only direct children.
				NodeList nl=elt.getElementsByTagName("item");
				for(int i=0;i<nl.getLength();i++) v.add(nl.item(i).getTextContent());
				me.setBusinesses(v);
			}
		});
	}
	protected boolean isHolding() {return isHolding;}
	protected void setHolding(boolean f) throws DoceException {
		// The flag is stored in the column as 1 or 0.
		orgsTable.setValue(OrgsTable.ITEMS.HOLDING, (isHolding = f)?1:0);
	}
	protected boolean isGlobal() {return isGlobal;}
	protected void setGlobal(boolean f) throws DoceException {
		orgsTable.setValue(OrgsTable.ITEMS.GLOBAL, (isGlobal = f)?1:0);
	}

	/**
	 * Finds the department of the given org that has no parent department (DEPARTMENT_LID is
	 * null). Only the first row is used, and null is returned when there is none.
	 */
	public static Department getRootDepartment(DoceUID orgUid) throws DoceException {
		ContentTable dcnt= new ContentTable();
		SubjectsTable dsubj=new SubjectsTable();
		DepartmentsTable ddep = new DepartmentsTable();
		AbstractTable select = Department.getTable(dcnt, dsubj, ddep, null, orgUid);
		select.getWhere().addIsNull(dcnt, ContentTable.ITEMS.DEPARTMENT_LID);
		Department ret=null;
		try {
			PreparedStatement st=select.prepareSelect();
			try {
				ResultSet rs = st.executeQuery();
				if(rs.next()) ret= new Department(rs);
				rs.close();
			}finally{
				st.close();
			}
		} catch (SQLException e) {
			throw new DoceException("", e);
		}
		return ret;
	}



}
