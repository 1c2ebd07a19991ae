/*
 * Represents one step of a document route, kept as a row of the routins table. The id, uid,
 * template local id and previous-step id live in table columns, and the other fields live in the
 * XML document inherited from DoceXMLdataObject. Steps form chains through the previous-step id:
 * getNextRoutins walks forward, and remove relinks successors before deleting a row. Setters
 * record column values in the RT table object, and update writes them, inserting when id is 0 and
 * updating otherwise. addElements and readFromNode move a step to and from XML, using a uid map to
 * rewire predecessor links when steps are cloned.
 */
package org.rentario.base;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.DoceXMLdataObject;
import org.rentario.dir.Contact;
import org.rentario.dir.Employee;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.SQL;
import org.rentario.jdbc.tables.RoutinsTable;
import org.rentario.jdbc.tables.RoutinsTable.ITEMS;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DoceRoutin extends DoceXMLdataObject implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Role codes are stored as an integer under "Role". The successor constructor adds one to the
	 * previous role, except that ROLE_MEMBER stays ROLE_MEMBER.
	 */
	public static final int ROLE_INITIATOR = 0; 
	public static final int ROLE_REVIEWER = 1;
	public static final int ROLE_IHEADER = 2;
	public static final int ROLE_SIGNER = 3;
	public static final int ROLE_RECIPIENT = 4;
	public static final int ROLE_COPYTO = 5;
	public static final int ROLE_MEMBER = 6;
	public static final int ROLE_REGISTRATOR = 7;
	
	/**
	 * Codes for the integer kept under "AcceptionStyle".
	 */
	public static final int ACCEPT_PARALLEL = 0;
	public static final int ACCEPT_CONSISTENTLY = 1;
	public static final int ACCEPT_USER = 2;
	
	/**
	 * Codes for the integer kept under "isRevokeStopAcception".
	 */
	public static final int REVOKE_RETURN = 0;
	public static final int REVOKE_NEXT = 1;
	public static final int REVOKE_USER = 2;
	
	/**
	 * Stays null until a row is loaded or a constructor generates a new uid.
	 */
	private DoceUID uid = null;
	/**
	 * 0 means the step has not been stored yet; isNew and update branch on this.
	 */
	private int id = 0;
	private int parentTemplateLID = 0;
	/**
	 * 0 means the step has no predecessor, so getPreviousRoutin then returns null.
	 */
	private int previousRoutinId = 0;
	/** New uid of a cloned step's predecessor, resolved to its id when this step is inserted. */
	private DoceUID previousUid = null;
	
	/**
	 * Redeclaring the protected prepare methods in this package lets DoceRoutin call them on its
	 * own table object.
	 */
	private static class RT extends RoutinsTable
	{
		private static final long serialVersionUID = 1L;
		protected PreparedStatement prepareUpdate()throws DoceException, SQLException{return super.prepareUpdate();}
		protected PreparedStatement prepareInsert()throws DoceException, SQLException{return super.prepareInsert();}
		protected PreparedStatement prepareDelete()throws SQLException, DoceException{return super.prepareDelete();}
	}
	/**
	 * Collects pending column values; setParentTemplate, setPreviousRoutin and update write into
	 * it.
	 */
	private RT table = new RT();	

	/**
	 * The template is recorded twice, as its local id in the column and as its universal id string
	 * in the XML.
	 */
	private void setParentTemplate(AbstractContent t) throws DoceException
	{
		table.setValue(ITEMS.TEMPLATE_LID, parentTemplateLID = t.getLocalID());
		setString("template", t.getUniversalID().toString());
	}

	public DoceRoutin(DoceRoutin previous)throws DoceException
	{
		this.uid = new DoceUID();
		super.setBlankXmlContent("root");
		table.setValue(ITEMS.TEMPLATE_LID, parentTemplateLID = previous.parentTemplateLID);
		this.setString("template", previous.getString("template"));
		// If the predecessor is still unsaved, its id is 0, which records no predecessor.
		this.setPreviousRoutin(previous.getId());
		this.setRole(previous.getRole()==ROLE_MEMBER ? ROLE_MEMBER : previous.getRole() + 1);
		RunTypes type = RunTypes.READ;
		if(previous.getType().equals(RunTypes.TODO))
			type = RunTypes.REVIEW;
		else if(previous.getType().equals(RunTypes.REVIEW))
			type = RunTypes.SIGN;
		else if(previous.getType().equals(RunTypes.SIGN))
			type = RunTypes.TODO;
		this.setType(type);
	}
	
	/**
	 * If no row has this id, the fields keep their defaults: id 0 and a null uid.
	 */
	public DoceRoutin(int routinId) throws DoceException
	{
		try{
			RoutinsTable rt = new RoutinsTable();
			PreparedStatement st = rt.addToResult(RoutinsTable.ITEMS.ANY, rt)
					.setWhere(Condition.createAnd().addEqual(rt, ITEMS.ID, routinId)).prepareSelect(); 
			try{
    			ResultSet rs = st.executeQuery();
    			try{
        			if(rs.first()){
        				fromResultSet(rs);
        			}
    			}finally{
    				rs.close();
    			}
			}finally{
				st.close();
			}
		}catch(SQLException e){throw new DoceException("?", e);}
	}
	
	/**
	 * Same lookup as the id constructor, but it matches the raw uid bytes.
	 */
	public DoceRoutin(DoceUID routinUid) throws DoceException
	{
		try{
			RoutinsTable rt = new RoutinsTable();
			PreparedStatement st = rt.addToResult(RoutinsTable.ITEMS.ANY, rt)
					.setWhere(Condition.createAnd().addEqual(rt, ITEMS.UID, routinUid.getBytes())).prepareSelect(); 
			try{
    			ResultSet rs = st.executeQuery();
    			try{
        			if(rs.first()){
        				fromResultSet(rs);
        			}
    			}finally{
    				rs.close();
    			}
			}finally{
				st.close();
			}
		}catch(SQLException e){throw new DoceException("?", e);}
	}

	/**
	 * Fills the fields only and does not touch the table object, so loaded values are not pending
	 * updates. By JDBC rules getInt returns 0 for a NULL previous id, which matches the "no
	 * predecessor" value.
	 */
	private void fromResultSet(ResultSet rs) throws SQLException, DoceException 
	{
		id = rs.getInt(ITEMS.ID.getName());
		uid = new DoceUID(rs.getBytes(ITEMS.UID.getName()));
		parentTemplateLID = rs.getInt(ITEMS.TEMPLATE_LID.getName());
		previousRoutinId = rs.getInt(ITEMS.PREVIOUSE_ROUTIN_ID.getName());
		super.setXMLContent(rs.getBinaryStream(ITEMS.DATA.getName()),"root");
	}
	
	/**
	 * Reads only the current row, so callers can step through a result set.
	 */
	private DoceRoutin(ResultSet rs)throws DoceException
	{
		try{
			fromResultSet(rs);
		}catch(SQLException e){throw new DoceException("?", e);}
	}

	public DoceRoutin(AbstractContent template) throws DoceException {
		RoutinsTable rt = new RoutinsTable();
		PreparedStatement st = rt.addToResult(RoutinsTable.ITEMS.ANY, rt)
				.setWhere(Condition.createAnd().addEqual(rt, ITEMS.TEMPLATE_LID, template.getLocalID()).addIsNull(rt, ITEMS.PREVIOUSE_ROUTIN_ID)).prepareSelect();
		try{ 
			ResultSet rs = st.executeQuery();
			if(rs.first()){
				fromResultSet(rs);
			}else{
				this.uid = new DoceUID();
				setParentTemplate(template);
				setTitle("Подготовка документа"); 
				setSubject("Внести изменения в черновик документа");
				setRole(ROLE_INITIATOR);
				this.setType(RunTypes.TODO);
			}
			rs.close();
		}catch(Exception e){throw new DoceException("?", e);}
		finally{
			try{
				if(st != null)st.close();
			}catch(SQLException e){e.printStackTrace();}
		}
	}
	
	/**
	 * Returns the steps whose previous id equals this id, using the caller's connection. The
	 * vector is empty when there are none.
	 */
	public Vector<DoceRoutin> getNextRoutins(Connection c) throws DoceException
	{
		Vector<DoceRoutin> routins = new Vector<DoceRoutin>();
		PreparedStatement st = null;
		try {
			RoutinsTable rt = new RoutinsTable();
			st = rt.addToResult(RoutinsTable.ITEMS.ANY, rt)
					.setWhere(Condition.createAnd().addEqual(rt, ITEMS.PREVIOUSE_ROUTIN_ID, id)).prepareSelect(c);
			ResultSet rs = st.executeQuery();
			if(rs.first()){
				do{
					routins.add(new DoceRoutin(rs));
				}while(rs.next());
			}
			rs.close();
		} catch (SQLException e) {
			throw new DoceException("?", e);
		}finally{
			try{
				if(st != null)st.close();
			}catch(SQLException e){e.printStackTrace();}
		}
		return routins; 
	}

	/**
	 * Does nothing when there are no pending column values and the XML is unchanged. The XML is
	 * copied into the DATA column only when it was modified.
	 */
	public void update()throws DoceException
	{
		if(table.hasNoUpdates() && !super.isModified())
			return;
		if(super.isModified())
			table.setValue(ITEMS.DATA, super.getInputStream());
		try {
			if (id == 0) {
				// A cloned predecessor has its id only once it is stored, before this step.
				if (previousUid != null) setPreviousRoutin(new DoceRoutin(previousUid).getId());
				table.prepareInsert().executeUpdate();
				// The new id is read from the provider on the application connection, and isNew
				// turns false from here on.
				id = SQL.getProvider().getLastInsertedID(Rentario.getConnection());
			}else {
				// Limits the update to this step's own row.
				table.getWhere().addEqual(table, ITEMS.ID, id);
				table.prepareUpdate().executeUpdate();
			}
		} catch (SQLException e) {
			throw new DoceException("", e);
		}

	}

	public void setRole(int role)throws DoceException{setInteger("Role", role); }
	public int getRole()throws DoceException{return super.getInteger("Role");}

	/**
	 * Drops any member contact that is not an Employee.
	 */
	public Vector<Employee> getRoleMembers(Connection c)throws DoceException
	{
		Vector<Contact> cv = super.getContacts("Members", c, null);
		Vector<Employee> v = new Vector<Employee>();
		for(Contact cnt : cv){
			if(cnt instanceof Employee)
				v.add((Employee)cnt);
		}
		return v;
	}
	
	/**
	 * Clears the Members list first, so the given employees replace it rather than extend it.
	 */
	public void setRoleMembers(Vector<Employee> members)throws DoceException
	{
		super.setContacts("Members", null); 
		for(Employee emp : members){
			super.addToContacts("Members", emp);
		}
	}
	
	public void setNumDays(int numDays)throws DoceException
	{super.setInteger("NumDays", numDays);}
	public int getNumDays()throws DoceException
	{return super.getInteger("NumDays");}
	
	/**
	 * Stored as "1" or "0". isDateChangeDenied treats any other value, including a missing one, as
	 * false.
	 */
	public void setDateChangeDenied(boolean dateChangeDenied)throws DoceException
	{
		if(dateChangeDenied)
			super.setString("DCDenied", "1");
		else
			super.setString("DCDenied", "0");
	}
	public boolean isDateChangeDenied()throws DoceException
	{ 
		return "1".equals(super.getString("DCDenied")); 
	}

	public void setType(RunTypes type)throws DoceException {
		super.setString("Type", type.name());
	}

	public RunTypes getType()throws DoceException {
		String t = super.getString("Type");
		if(t != null)
			return RunTypes.valueOf(t);
		return RunTypes.TODO;
	}
	

	/**
	 * Sets both the field and the column, so the new link is written at the next update.
	 */
	public void setPreviousRoutin(int routinId)
	{
		table.setValue(ITEMS.PREVIOUSE_ROUTIN_ID, previousRoutinId = routinId);
	}
	
	/**
	 * Loads the predecessor from the database again on every call.
	 */
	public DoceRoutin getPreviousRoutin() throws DoceException
	{
		if(previousRoutinId==0)
			return null;
		return new DoceRoutin(previousRoutinId);
	}
	
	public int getPreviousRoutinId()
	{
		return previousRoutinId;
	}
		
	/**
	 * Flattens each entry to "key:value"; a null map stores an empty list. The order follows
	 * Hashtable iteration.
	 */
	public void setActions(Hashtable<String, String> actions) throws DoceException
	{
		Vector<String> val = new Vector<String>(); 
		if(actions!=null)
			for(String key : actions.keySet()){
				val.add(new StringBuilder(key).append(":").append(actions.get(key)).toString());
			}
		super.setStrings("Actions", val);
	}
	/**
	 * Splits at the first colon, so values may contain colons but keys cannot. For example,
	 * "send:mail:x" gives key "send" and value "mail:x". Strings with no colon or an empty key
	 * (idx 0) are skipped.
	 */
	public Hashtable<String, String> getActions() throws DoceException
	{
		Hashtable<String, String> actions = new Hashtable<String, String>();
		Vector<String> av = super.getStrings("Actions");
		if(av!=null)
		{
			for(String str : av){
				int idx = str.indexOf(':');
				if(idx>0)
					actions.put(str.substring(0, idx),  str.substring(idx+1));
			}		
			return actions;
		}
		return actions;
	}


	public String getTitle() throws DoceException {
		return super.getString("Title");
	}
	public void setTitle(String value) throws DoceException {
		super.setString("Title", value);
	}

	public String getSubject() throws DoceException {
		return super.getString("Subject");
	}
	public void setSubject(String value) throws DoceException {
		super.setString("Subject", value);
	}

	public int getId() {
		return id;
	}
	public DoceUID getUniversalID() {
		return uid;
	}
	public boolean isNew() {
		if(id==0)
			return true;
		return false;
	}

	/**
	 * Points each successor at this step's predecessor and saves it, then deletes this row. For a
	 * chain A→B→C, removing B leaves C pointing at A; if B was first, C gets 0.
	 */
	public void remove(Connection c) throws DoceException{
		try {
			for(DoceRoutin r : getNextRoutins(c)){
				r.setPreviousRoutin(getPreviousRoutinId());
				r.update();
			}
			RT t = new RT();
			t.getWhere().addEqual(t, ITEMS.ID, id);
			PreparedStatement st = t.prepareDelete();
			try{
				st.executeUpdate(); 
			}finally{
				st.close();
			}
		} catch (SQLException e) {
			throw new DoceException("Не могу удалить этап", e);
		}
	}

	/**
	 * Writes a DoceRoutin element with UUID, PreviouseRoutin (empty for a first step) and a deep
	 * copy of the XML root imported into the target document.
	 */
	public void addElements(Node parentNode, boolean full)
			throws DOMException, DoceException {
		Document doc = parentNode.getOwnerDocument();
		Element root = doc.createElement("DoceRoutin");
		parentNode.appendChild(root);
		
		Element p = doc.createElement("UUID");
		p.setTextContent(getUniversalID().toString());
		root.appendChild(p);
		
		p = doc.createElement("PreviouseRoutin");
		if(previousRoutinId!=0)
			p.setTextContent(Integer.toString(getPreviousRoutinId()));
		root.appendChild(p);
		
		root.appendChild(doc.importNode(super.getDocument().getFirstChild(), true));
	}

	/**
	 * A plain read adopts the node's uid and previous id. A clone keeps this object's new uid,
	 * maps the old uid string to it in m, and resolves the predecessor through m. The children of
	 * "root" are appended to the existing XML root, not put in its place.
	 */
	public void readFromNode(Node n, boolean clone, Hashtable<String, DoceUID> m)
			throws DOMException, DoceException {
		
		NodeList nl = n.getChildNodes();
		for(int i =0; i<nl.getLength(); i++){
			Node p = nl.item(i);
			if("UUID".equals(p.getNodeName())){
				if(!clone){
					this.uid = new DoceUID(p.getTextContent());
				}else{
					m.put(p.getTextContent(), uid);
				}
			}
			else if("PreviouseRoutin".equals(p.getNodeName())){
				// Cloned links go through m, so a predecessor must be read before the steps that
				// follow it.
				// An empty element marks a first step, whose previous id stays NULL.
				if(clone){
					String oldId = p.getTextContent();
					if(oldId != null && !"".equals(oldId)){
						// The old predecessor row is loaded to get its uid, so the source rows
						// must still exist. If m has no entry for it yet, previousUid stays null.
						DoceUID oldUid = new DoceRoutin(Integer.parseInt(oldId)).getUniversalID();
						previousUid = m.get(oldUid.toString());
					}
				}else if(!"".equals(p.getTextContent())){
					this.setPreviousRoutin(Integer.parseInt(p.getTextContent()));
				}
			}
			else if("root".equals(p.getNodeName())){
				Node root = super.getDocument().getFirstChild();
				NodeList pl = p.getChildNodes();
				for(int j = 0; j<pl.getLength(); j++){
					root.appendChild(root.getOwnerDocument().importNode(pl.item(j), true));
				}
			}
		}
		
	}

	/**
	 * Reads every row with setLimit(0) and keeps the steps whose member list contains usr, as
	 * judged by Contact equality.
	 */
	public static Vector<DoceRoutin> getUserRoles(Contact usr, Connection c) throws DoceException {
		Vector<DoceRoutin> rv = new Vector<DoceRoutin>(); 
		PreparedStatement st = null;
		try {
			RoutinsTable rt = new RoutinsTable();
			st = rt.addToResult(RoutinsTable.ITEMS.ANY, rt).setLimit(0).prepareSelect(c);
		
			ResultSet rs = st.executeQuery();
			try{
    			if(rs.first()){
    				do{
    					DoceRoutin r = new DoceRoutin(rs);
    					if(r.getRoleMembers(c).contains(usr)){
    						rv.add(r);
    					}
    				}while(rs.next());
    			}
			}catch(SQLException e){throw new DoceException("?", e);}
			finally{
				rs.close();
			}
		} catch (SQLException e1) {
			throw new DoceException("?", e1);
		}finally{
			try{
				if(st != null)st.close();
			}catch(SQLException e){e.printStackTrace();}
		}
		return rv;
	}

	public int getAcceptionStyle() throws DoceException {
		return super.getInteger("AcceptionStyle");
	}
	public void setAcceptionStyle(int val) throws DoceException {
		super.setInteger("AcceptionStyle", val);
	}

	public void setRevokeStopAcception(int val) throws DoceException {
		super.setInteger("isRevokeStopAcception", val); 
	}
	public int getRevokeStopAcception() throws DoceException {
		return super.getInteger("isRevokeStopAcception");
	}
	
	/**
	 * Returns an empty stored value as null.
	 */
	public String getLinkedField() throws DoceException{
		String val = super.getString("linkedField");
		if(val==null)
			return null;
		if(val.length()==0)
			return null;
		return val;
	}
	/**
	 * A blank or whitespace-only value is stored as null; any other value is stored untrimmed.
	 */
	public void setLinkedField(String val) throws DoceException {
		if(val==null)
			super.setString("linkedField", null);
		else if(val.trim().length()==0) 
			super.setString("linkedField", null);
		else
			super.setString("linkedField", val);
	
	}

	/**
	 * Only the exact empty string becomes null; whitespace is kept, and the getter returns the raw
	 * value.
	 */
	public void setDaysLinkedField(String val) throws DoceException {
		if(val==null)
			super.setString("daysLinkedField", val);
		else if(val.length()==0) 
			super.setString("daysLinkedField", null);
		else
			super.setString("daysLinkedField", val);
	}
	public String getDaysLinkedField() throws DoceException {
		return super.getString("daysLinkedField");
	} 
	
}
