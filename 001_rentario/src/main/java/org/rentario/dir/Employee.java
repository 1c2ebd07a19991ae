/*
 * Loads, edits, serializes and persists employee records: personal names, job and academic titles,
 * login credentials, assistants, work calendar, signature image and mail credentials. Rows come
 * from a select that joins content, subject and employee tables, and setters both update the
 * in-memory field and queue the same value in a pending employee-table row, which update writes as
 * an insert or an update after the inherited content row is saved. XML import and export use a
 * versioned contact element whose child elements are dispatched through a shared handler table,
 * and imports keep whichever of the incoming and stored copies was modified later. Password checks
 * try JAAS, then LDAP, then the stored hash, and keep the stored hash and digest blocks in step
 * with accepted passwords.
 */
package org.rentario.dir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Authenticator;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.DoceXMLdataObject;
import org.rentario.NoAccessException;
import org.rentario.auth.DoceMailAuthenticator;
import org.rentario.base.AbstractContent;
import org.rentario.base.AdminRequest;
import org.rentario.base.DoceACL;
import org.rentario.base.DoceSiteProfile;
import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.AclTable;
import org.rentario.jdbc.tables.AssistantsTable;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.DepartmentsTable;
import org.rentario.jdbc.tables.EmployeesTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.rentario.utils.LdapUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;



/**
 * Сотрудник
 * 
 * @see Contact
 *
 */
public class Employee extends AbstractOrgContact implements OrgStructure, Contact, Serializable
{
	private static final long serialVersionUID = -7127903467083600830L;

	private static Logger LOG = Logger.getLogger(Employee.class);
	/** Направление по падежам: не направление*/
	public static final int DIR_NONE  = 0;
	/** Направление по падежам: ему,ей,им*/
	public static final int DIR_TO   = 1;
	/** Направление по падежам: от него,от неё,от них*/
	public static final int DIR_FROM = 2;
	/** Направление по падежам: в ,на*/
	public static final int DIR_V    = 3;
	
    private String title = null;
    private String acaTitle = null;
    private String lastName = null;
    private String firstName = null;
    private String middleName = null;
    private String login = null;
    /**
     * Base64 of the SHA-256 of the password, or null when no password is set; compared by
     * checkPasswordByHash.
     */
    private String passHash = null;
    /**
     * Up to six 16-byte MD5 blocks of "name:realm:password" variants, padded with zero blocks to
     * 96 bytes; null when no digest was generated.
     */
    private byte[] digest = null;
    private String netUserName = null;
    private boolean hasCrossOrgPrivelege = false;
    private boolean hasHoldingPrivelege = false;
    private boolean isGlobal = false;
    private boolean preferedNullComm = false;
    /**
     * Id of the work calendar; 0 means none is assigned.
     */
    private int calendar = 0;

    //падежи фамилии
    private String lastNameTo = null;
    private String lastNameFrom = null;
    private String lastNameV = null;
    //падежи звания
    private String titleTo = null;
    private String titleFrom = null;
    private String titleV = null;
    //падежи научных степеней, званий
	private String acaTitleTo = null;
	private String acaTitleFrom = null;
    private String acaTitleV = null;

	/**
	 * Plain password kept from setPassword until the next update, which uses it to regenerate the
	 * digest blocks.
	 */
	private String new_password = null;
	/**
	 * Количество обрабатываемых селектом записей
	 */
	public static int SELECT_LIMIT = 50;
	/**
	 * Пердикаты поиска<br/>
	 * SRCH_ID - по идентификатору<br/> 
	 * SRCH_LOGIN - по логину*/
	public final static int SRCH_ID=0, SRCH_LOGIN=1;
	

	public final static int MAILOPT_NONE = 0, MAILOPT_COPY = 1, MAILOPT_TOA = 2;

	/**
	 * The overrides only call super, but declaring them in a class nested in Employee makes these
	 * protected table methods callable from update, which lives in a different package from
	 * EmployeesTable.
	 */
	private class LocalUsrTable extends EmployeesTable {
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
	 * Holds the column values queued by setters since the last write; update replaces it with a
	 * fresh instance after each insert or update so values are not written twice.
	 */
	LocalUsrTable usrTable = new LocalUsrTable();
	
	/**
	 * Starts from the inherited content/subject select, adds all employee columns, inner-joins on
	 * the local id and keeps only rows of the user class, so every finder here reads employees
	 * only.
	 */
	static AbstractTable getTable(ContentTable ucnt, SubjectsTable usubj, EmployeesTable uemp)
	{
		AbstractTable select=AbstractOrgContact.getTable(ucnt, usubj, null, null)
		      .addToResult(EmployeesTable.ITEMS.ANY, uemp)
		      .joinWith(ucnt, uemp, AbstractTable.JOINS.INNER, ContentTable.ITEMS.LID, EmployeesTable.ITEMS.LID);
		select.getWhere().addEqual(ucnt, ContentTable.ITEMS.CLASS_ID, DoceClass.USER.getId());
		return select;
	}
	/**
	 * Looks up a single employee by universal id or by login, depending on qt; any other qt value
	 * returns null without querying.
	 */
	static Employee find(String empRef, int qt, Connection connection, Employee me) throws DoceException {
		Employee usr = null;
		PreparedStatement st=null;
		try {
			ContentTable ucnt = new ContentTable();
			SubjectsTable usubj = new SubjectsTable();
			EmployeesTable uemp = new EmployeesTable();
			AbstractTable select = getTable(ucnt, usubj, uemp);
			// Each branch builds its own where clause on the shared select, so only one predicate
			// is ever applied per call.
			switch(qt){
			case SRCH_ID:
				select.getWhere().addEqual(ucnt, ContentTable.ITEMS.UID, new DoceUID(empRef).getBytes());
				st = select.prepareSelect(connection);
				try{
					ResultSet rs=st.executeQuery();
					if(rs.first()) usr = get(rs);
					rs.close();
				} finally {st.close();}
				break;
			case SRCH_LOGIN:
				select.getWhere().addEqual(uemp, EmployeesTable.ITEMS.LOGIN, empRef);
				st = select.prepareSelect(connection);
				try{
					ResultSet rs = st.executeQuery();
					if(rs.first()) usr = get(rs);
					else {
						// An exact login miss triggers a second query on fresh table objects,
						// because the first select already carries the exact-match condition.
						rs.close();
						ucnt = new ContentTable();
						usubj = new SubjectsTable();
						uemp = new EmployeesTable();
						select = getTable(ucnt, usubj, uemp);
						// Matches stored logins that continue with an '@' suffix, so a login
						// entered without its domain part still finds the account when exactly one
						// such login exists.
						select.getWhere().addLike(uemp, EmployeesTable.ITEMS.LOGIN, empRef+"@%");
						PreparedStatement st1 = select.prepareSelect(connection);
						try {
							rs = st1.executeQuery();
							if(rs.first()) {
								usr = get(rs);
							}
							// the login prefix is ambiguous
							if(rs.next()){
								rs.close();
								throw new NoAccessException();
							}
						} finally {st1.close();}

					}
				}finally {st.close();}
				break;
			}
		} catch (DoceException e) {
			throw e;
		} catch (Exception e){
			throw new DoceException("Ошибка при работе с контактом",e);
		} finally {
			try { 
				if(st!=null) st.close();
			} catch (SQLException e) { LOG.fatal("Can't close sql-statement",e); }
		}
		// Null when no row matched; DoceException subclasses pass through unchanged, other
		// failures are wrapped.
		return usr;
	}
	/**
	 * Поиск конктакта по заданному параметру<br/>
	 * 
	 * @param empRef значение поисковых параметров 
	 * @param connection соединение с БД
	 * @return Контакт
	 * @throws DoceException возникает при невозможности получения контакта из БД
	 */
	public static Vector<Employee> find(String empRef, Connection connection, Employee me) throws DoceException {
		// Collects every employee whose login equals empRef exactly, in result-set order; returns
		// an empty vector when there are none.
		Vector<Employee> ret = new Vector<Employee>();
		PreparedStatement st=null;
		ContentTable ucnt = new ContentTable();
		SubjectsTable usubj = new SubjectsTable();
		EmployeesTable uemp = new EmployeesTable();
		AbstractTable select = getTable(ucnt, usubj, uemp);
		try {
			select.getWhere().addEqual(uemp, EmployeesTable.ITEMS.LOGIN, empRef);
			st = select.prepareSelect(connection);
			ResultSet rs = st.executeQuery();
			if(rs.first()) {
				do ret.add(get(rs));
				while(rs.next());
			}
			rs.close();
		} catch (DoceException e) {
			throw e;
		} catch (Exception e){
			throw new DoceException("Ошибка при работе с контактом",e);
		} finally {
			try { 
				if(st!=null) st.close();
			} catch (SQLException e) { LOG.fatal("Can't close sql-statement",e); }
		}
		return ret;
	}

    /**
     * Creates an unsaved employee with no department; fromNode uses it before filling fields from
     * XML.
     */
    protected Employee() throws DoceException {
    	super(DoceClass.USER);
    }

    /**
     * Places the new employee in the given department through the inherited moveTo.
     */
    public Employee(Department dep) throws DoceException {
    	super(DoceClass.USER);
    	super.moveTo(dep);
    }
    
    protected static Employee get(ResultSet rs)throws DoceException, SQLException {
    	return new Employee(rs);
    }

    /**
     * The inherited constructor reads the content and subject columns first, then load reads the
     * employee columns from the same row.
     */
    private Employee(ResultSet rs)throws DoceException, SQLException {
    	super(rs);
    	load(rs);
    }

    /**
     * Parses the string as XML and hands its first child to fromNode, which requires a VivContact
     * element; any parse or lookup error is wrapped in a DoceException.
     */
    protected static Employee fromXML(String ref, Connection c, Employee me) throws DoceException{
    	try {
			DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();   
			// External general and parameter entities are switched off and entity references are
			// not expanded, so the parser does not fetch external content named in the input.
			df.setFeature("http://xml.org/sax/features/external-general-entities", false);
			df.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			df.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = df.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(ref));
			Document dom = docBuilder.parse(is);
			dom.setXmlStandalone(true);
			return fromNode(dom.getFirstChild(), c);
		} catch (Exception e) {
			throw new DoceException("",e);
		}
    }

	/**
	 * Serializes the employee through toNode, without login or password; returns null instead of
	 * throwing when building or transforming the document fails.
	 */
	public String toString(){
		StringWriter sw = new StringWriter();
	    try {
	    	DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
	    	DocumentBuilder docBuilder = df.newDocumentBuilder();
	    	Document dom = docBuilder.newDocument();
	    	dom.setXmlStandalone(true);
	    	dom.appendChild(toNode(dom));
	    	TransformerFactory tf = TransformerFactory.newInstance();
            tf.newTransformer().transform(new DOMSource(dom), new StreamResult(sw));
	    } catch(Exception e) {
	    	return null;
	    }
	    return sw.toString();
	}

	/**
	 * Appends the user_properties element with one named field per title and name form; the
	 * case-declined values come from the getters, so derived forms are written even when no
	 * explicit form is stored.
	 */
	@Override
	protected void addElements(Element contact, boolean full) throws DoceException {
		// The inherited elements are always written in short form, whatever full is.
		super.addElements(contact, false);
    	Document dom = contact.getOwnerDocument();

    	Element user_properties = dom.createElement("user_properties");
    	contact.appendChild(user_properties);
    	Element fld = dom.createElement("field");
    	fld.setAttribute("name", "Title");
    	user_properties.appendChild(fld);
    	fld.setTextContent(getTitle());
    	fld = dom.createElement("field");
    	fld.setAttribute("name", "TitleTo");
    	user_properties.appendChild(fld);
    	fld.setTextContent(getTitle(DIR_TO));
    	fld = dom.createElement("field");
    	fld.setAttribute("name", "TitleFrom");
    	user_properties.appendChild(fld);
    	fld.setTextContent(getTitle(DIR_FROM));
    	fld = dom.createElement("field");
    	fld.setAttribute("name", "TitleV");
    	user_properties.appendChild(fld);
    	fld.setTextContent(getTitle(DIR_V));
    	fld = dom.createElement("field");
    	fld.setAttribute("name", "AcaTitle");
    	user_properties.appendChild(fld);
    	fld.setTextContent(getAcademicTitle());
    	fld = dom.createElement("field");
    	fld.setAttribute("name", "AcaTitleTo");
    	user_properties.appendChild(fld);
    	fld.setTextContent(getAcademicTitle(DIR_TO));
    	fld = dom.createElement("field");
    	fld.setAttribute("name", "AcaTitleFrom");
    	user_properties.appendChild(fld);
    	fld.setTextContent(getAcademicTitle(DIR_FROM));
    	fld = dom.createElement("field");
    	fld.setAttribute("name", "AcaTitleV");
    	user_properties.appendChild(fld);
    	fld.setTextContent(getAcademicTitle(DIR_V));
    	fld = dom.createElement("field");
    	fld.setAttribute("name", "LastName");
    	user_properties.appendChild(fld);
    	fld.setTextContent(getLastName());
    	fld = dom.createElement("field");
    	fld.setAttribute("name", "LastNameTo");
    	user_properties.appendChild(fld);
    	fld.setTextContent(getLastName(DIR_TO));
    	fld = dom.createElement("field");
    	fld.setAttribute("name", "LastNameFrom");
    	user_properties.appendChild(fld);
    	fld.setTextContent(getLastName(DIR_FROM));
    	fld = dom.createElement("field");
    	fld.setAttribute("name", "LastNameV");
    	user_properties.appendChild(fld);
    	fld.setTextContent(getLastName(DIR_V));
    	fld = dom.createElement("field");
    	fld.setAttribute("name", "FirstName");
    	user_properties.appendChild(fld);
    	fld.setTextContent(getFirstName());
    	fld = dom.createElement("field");
    	fld.setAttribute("name", "MiddleInitials");
    	user_properties.appendChild(fld);
    	fld.setTextContent(getMiddleName());
    	// Login and the stored password hash are written only in the full form used by replicate,
    	// never by toNode.
    	if(full){
        	fld = dom.createElement("field");
        	fld.setAttribute("name", "Login");
        	user_properties.appendChild(fld);
        	fld.setTextContent(getLogin());
        	fld = dom.createElement("field");
        	fld.setAttribute("name", "Password");
        	user_properties.appendChild(fld);
        	fld.setTextContent(passHash);
    	}
	}


	/**
	 * Version "2" tells fromNode to dispatch the children through the handler table instead of
	 * reading legacy flat fields.
	 */
	@Override
	public Node toNode(Document dom) throws DOMException, DoceException {
		Element contact = dom.createElement("VivContact");
		contact.setAttribute("version", "2");
    	addElements(contact, false);
		return contact;
	}
	/**
	 * Same element as toNode but with login and password hash included, for copying a record to
	 * another store.
	 */
	@Override
	public Node replicate(Document dom) throws DOMException, DoceException {
		Element contact = dom.createElement("VivContact");
		contact.setAttribute("version", "2");
    	addElements(contact, true);
		return contact;
	}
	/**
	 * Fills this object from the node, then compares it with the stored copy found by universal id
	 * and class id.
	 */
	@Override
	public Employee replicate(Node node, Connection c) throws DoceException {
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			AbstractContent.XmlEntryHandler h = xml_entries_handler.get(nl.item(i).getNodeName());
			if(h!=null) h.handle(this, nl.item(i));
		}
		Employee local = null;
    	try {
			ContentTable ucnt = new ContentTable();
			SubjectsTable usubj = new SubjectsTable();
			EmployeesTable uemp = new EmployeesTable();
			AbstractTable select = getTable(ucnt, usubj, uemp);
			select.getWhere().addEqual(ucnt, ContentTable.ITEMS.UID, this.getUniversalID().getBytes())
			                 .addEqual(ucnt, ContentTable.ITEMS.CLASS_ID, this.getUniversalID().getClassID());
			PreparedStatement st = select.prepareSelect(c);
			try {
				ResultSet rs = st.executeQuery();
				if(rs.first()) {
					local = new Employee(rs);
				}
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new DoceException(e.getMessage(), e);
		}
		if(local !=null){
			// The stored copy wins when it is not older, so equal modification times keep the
			// local record; otherwise this object takes over its identity through replace.
			if(!local.getModified().before(this.getModified())) return local;
			else this.replace(local);
		}
		return this;
	}
	

    /**
     * Maps child element names to their readers; it starts with the parent class's handlers and
     * adds user_properties, so both sets of elements are read for version 2 nodes.
     */
    protected static Hashtable<String, AbstractContent.XmlEntryHandler> xml_entries_handler  = new Hashtable<String, AbstractContent.XmlEntryHandler>();
    static{
		xml_entries_handler.putAll(AbstractOrgContact.xml_entries_handler);
		xml_entries_handler.put("user_properties", new AbstractContent.XmlEntryHandler(){
			public void handle(Object object, Node node)throws DoceException {
				readPropertiesFromNode((Employee)object, node);
			}
		});
    }
    
    /**
     * Reads each "field" child by its name attribute, compared case-insensitively; unknown names
     * are ignored, and the setters queue every value for the next update.
     */
    private static void readPropertiesFromNode(Employee usr, Node root)throws DOMException, DoceException{
		NodeList nl = root.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if("field".equals(n.getNodeName())) {
				String fld = n.getAttributes().getNamedItem("name").getNodeValue();
			    if("EmpID".equalsIgnoreCase(fld)) {
			    	usr.setUniversalID(new DoceUID(n.getTextContent()));
			    } else if("Title".equalsIgnoreCase(fld)) {
			    	usr.setTitle(n.getTextContent());
			    } else if("TitleTo".equalsIgnoreCase(fld)) {
			    	usr.setTitleTo(n.getTextContent());
			    } else if("TitleFrom".equalsIgnoreCase(fld)) {
			    	usr.setTitleFrom(n.getTextContent());
			    } else if("TitleV".equalsIgnoreCase(fld)) {
			    	usr.setTitleV(n.getTextContent());
			    } else if("AcaTitle".equalsIgnoreCase(fld)) {
			    	usr.setAcademicTitle(n.getTextContent());
			    } else if("AcaTitleTo".equalsIgnoreCase(fld)) {
			    	usr.setAcademicTitleTo(n.getTextContent());
			    } else if("AcaTitleFrom".equalsIgnoreCase(fld)) {
			    	usr.setAcademicTitleFrom(n.getTextContent());
			    } else if("AcaTitleV".equalsIgnoreCase(fld)) {
			    	usr.setAcademicTitleV(n.getTextContent());
			    } else if("Comms".equalsIgnoreCase(fld)) {
    				// Only element children are parsed as communications, so whitespace text nodes
    				// between them are skipped.
    				NodeList nlC = n.getChildNodes();
    				Vector<Comm>comms = new Vector<Comm>();
    				for (int j = 0; j < nlC.getLength(); j++) {
    					if (nlC.item(j).getNodeType() == Node.ELEMENT_NODE)
    						comms.add(Comm.fromNode(nlC.item(j), usr));
					}
    				usr.updateComms(comms, null);
			    } else if("LastName".equalsIgnoreCase(fld)) {
			    	usr.setLastName(n.getTextContent());
			    } else if("LastNameTo".equalsIgnoreCase(fld)) {
			    	usr.setLastNameTo(n.getTextContent());
			    } else if("LastNameFrom".equalsIgnoreCase(fld)) {
			    	usr.setLastNameFrom(n.getTextContent());
			    } else if("LastNameV".equalsIgnoreCase(fld)) {
			    	usr.setLastNameV(n.getTextContent());
			    } else if("FirstName".equalsIgnoreCase(fld)) {
			    	usr.setFirstName(n.getTextContent());
			    } else if("MiddleInitials".equalsIgnoreCase(fld)) {
			    	usr.setMiddleName(n.getTextContent());
			    } else if("Login".equalsIgnoreCase(fld)) {
			    	usr.setLogin(n.getTextContent());
			    } else if("Password".equalsIgnoreCase(fld)) {
			    	// The hash is stored as received, not re-hashed, and the digest is cleared
			    	// because it cannot be rebuilt without the plain password.
			    	usr.passHash = n.getTextContent();
			    	usr.usrTable.setValue(EmployeesTable.ITEMS.PASSWORD, usr.passHash);
			    	usr.usrTable.setValue(EmployeesTable.ITEMS.DIGEST, usr.digest = null);
			    } else if("Modified".equalsIgnoreCase(fld)) {
			    	// The timestamp is hexadecimal milliseconds, so "3e8" becomes 1000 ms after
			    	// the epoch.
			    	usr.setModified(new Date(Long.parseLong(n.getTextContent(), 16)));
			    }
			    // Runs after every field, so the display name always reflects the names read so
			    // far.
			    usr.refreshDisplayName();
			}
		}
	}

	/**
	 * Builds an employee from a VivContact node; version 2 dispatches children to handlers, any
	 * other version reads fields straight from the root and then requires an EmpID.
	 */
	public static Employee fromNode(Node root, Connection c) throws SQLException,
			DoceException {
		if(!"VivContact".equals(root.getNodeName())) throw new DoceException("Node not a VivContact");
		Employee usr = new Employee();
		if("2".equals(((Element)root).getAttribute("version"))){
			NodeList nl = root.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				AbstractContent.XmlEntryHandler h = xml_entries_handler.get(nl.item(i).getNodeName());
				if(h!=null) h.handle(usr, nl.item(i));
			}
		} else {
			readPropertiesFromNode(usr, root);
			if(usr.getUniversalID()==null) throw new DoceException("VivContact node is incorect");
		}
		// With a connection, the stored record with the same universal id is compared by
		// modification time; without one, the parsed object is returned as is.
		if(c!=null){
			Employee existUsr = null;
			ContentTable ucnt = new ContentTable();
			SubjectsTable usubj = new SubjectsTable();
			EmployeesTable uemp = new EmployeesTable();
			AbstractTable select = getTable(ucnt, usubj, uemp);
			select.getWhere().addEqual(ucnt, ContentTable.ITEMS.UID, usr.getUniversalID().getBytes());
			PreparedStatement st = select.prepareSelect(c);
			try {
				ResultSet rs = st.executeQuery();
				if(rs.first()) {
					existUsr = Employee.get(rs);
				}
				rs.close();
			}catch(NoAccessException e){
			} finally {
				st.close();
			}
			// Only a strictly newer incoming record replaces the stored one; on a tie or an older
			// import the stored employee is returned instead.
			if(existUsr!=null)
				if(existUsr.getModified().before(usr.getModified()))
					usr.replace(existUsr);
				else usr = existUsr;
		}
		return usr;
	}


	/**
	 * True only when neither the inherited content row nor the employee row has queued changes.
	 */
	@Override
	public boolean hasNoUpdates() {
		if(super.hasNoUpdates()
		 &&usrTable.hasNoUpdates())
			return true;
		return false;
	}
	/**
	 * Runs update in a transaction on the connection from Rentario.getConnection; returns at once
	 * when nothing is queued.
	 */
	@Override
	public void save(Connection connection) throws DoceException{
		if(hasNoUpdates()) return;
		Connection c = Rentario.getConnection();
		try{
			// With autocommit on, the transaction is begun here and committed or rolled back as a
			// whole; inside an existing transaction a savepoint is used so only this save is
			// undone on failure.
			Savepoint savePoint=null;
			boolean autoCommit = c.getAutoCommit();
			if(autoCommit) c.setAutoCommit(false);
			else savePoint = c.setSavepoint();
			try{
				this.update(true);
				if(savePoint==null) c.commit();
				else c.releaseSavepoint(savePoint);
			}	catch (Exception ae) {
				if(savePoint==null) c.rollback();
				else c.rollback(savePoint);
				throw new DoceException("",ae);
			} finally {if(autoCommit) c.setAutoCommit(autoCommit);}
		} catch (SQLException e){
			throw new DoceException("",e);
		}
	}

	/**
	 * Writes the inherited content row and then the employee row, returning the local id; an
	 * organisation is always required, and a department is required whenever the home site id is
	 * not 0.
	 */
	@Override
	protected int update(boolean setModified) throws DoceException {
		if(hasNoUpdates()) return this.getLocalID();
		// Builds the digest from the pending plain password before anything is written, so the
		// queued digest goes out with this update.
		if(this.new_password!=null) generateDigest(this.new_password);
		if(this.getOrgLID()==0)
			throw new DoceException("Ошибка сохранения: не указана организация сотрудника");
		if(this.getHomeSiteId()!=0)
			if(this.getParentDepLID()==0)
				throw new DoceException("Ошибка сохранения: не указано подразделение сотрудника");
		// Captured before super.update so the insert-or-update choice reflects the state prior to
		// this save; the lid it returns becomes the key of a new employee row.
		boolean isNew = isNew();
		int lid =  super.update(setModified);
		// An existing employee with no queued employee columns needs no second statement.
		if(!isNew && usrTable.hasNoUpdates()) return lid;
		try {
			PreparedStatement st;
			if(isNew) {
				usrTable.setValue(EmployeesTable.ITEMS.LID, lid);
				st = this.usrTable.prepareInsert();
			} else {
				this.usrTable.setWhere(Condition.createAnd().addEqual(usrTable, EmployeesTable.ITEMS.LID, this.getLocalID()));
				st = this.usrTable.prepareUpdate();
			}
			try {
				st.executeUpdate();
			} finally {
				// The pending row is discarded even when the statement fails, so queued values are
				// lost on error.
				this.usrTable = new LocalUsrTable();
				st.close();
			}
			return lid;
		} catch (SQLException e) {
    		throw new DoceException("",e);
		}
	}

//***************************************************************************************************	
    
    /**
     * Возвращает Vector подчинённых контактов
     * @param connection
     * @return подчинённые
     * @throws DoceException
     */
	public Vector<Employee> getAssistants(Connection connection) throws DoceException {
		// Lists employees linked to this one as assistants, that is rows whose manager id is this
		// local id.
		Vector<Employee>assistants = new Vector<Employee>();
		PreparedStatement st=null;
		try {
			ContentTable ucnt = new ContentTable();
			SubjectsTable usubj = new SubjectsTable();
			EmployeesTable uemp = new EmployeesTable();
			AssistantsTable asist = new AssistantsTable();
			AbstractTable select = getTable(ucnt, usubj, uemp);
			// Joins the assistants table on its assistant id so each result row is the assistant's
			// employee record.
			select.joinWith(select, asist, AbstractTable.JOINS.INNER, ContentTable.ITEMS.LID, AssistantsTable.ITEMS.ASSISTANT_LID);
			select.getWhere().addEqual(asist, AssistantsTable.ITEMS.MANAGER_LID, this.getLocalID());
			st=select.prepareSelect(connection);
			ResultSet rs = st.executeQuery();
			if(rs.first()) {
				// Rows that raise NoAccessException while being read are skipped rather than
				// failing the whole list.
				do try{
					assistants.add(get(rs));
				} catch (NoAccessException e){}
				while(rs.next());
			}
			rs.close();
		} catch (Exception e) {
			throw new DoceException("Ошибка при получении списка ассистентов контакта", e);
		} finally {
			try { if(st!=null)st.close();
			} catch (SQLException e) { LOG.fatal("Can't close sql-statement",e); }
		}		
		return assistants;
	}
	
	/**
	 * The reverse of getAssistants: joins on the manager id and filters by this employee as
	 * assistant, listing those it assists.
	 */
	public Vector<Contact> getAssistantFor(Connection connection) throws DoceException {
		Vector<Contact> a = new Vector<Contact>();
		PreparedStatement st=null;
		try {
			ContentTable ucnt = new ContentTable();
			SubjectsTable usubj = new SubjectsTable();
			EmployeesTable uemp = new EmployeesTable();
			AssistantsTable asist = new AssistantsTable();
			AbstractTable select = getTable(ucnt, usubj, uemp);
			select.joinWith(select, asist, AbstractTable.JOINS.INNER, ContentTable.ITEMS.LID, AssistantsTable.ITEMS.MANAGER_LID);
			select.getWhere().addEqual(asist, AssistantsTable.ITEMS.ASSISTANT_LID, this.getLocalID());
			st=select.prepareSelect(connection);
			ResultSet rs = st.executeQuery();
			if(rs.first()) {
				do try{
					a.add(get(rs));
				} catch (NoAccessException e){}
				while(rs.next());
			}
			rs.close();
		} catch (Exception e) {
			throw new DoceException("Ошибка при получении списка асистируемых", e);
		} finally {
			try { if (st != null) st.close();
			} catch (SQLException e) { LOG.fatal("Can't close sql-statement",e); }
		}
		return a;
	}

	/**
	 * Добавляет ассистента
	 * @param connection соединение с БД
	 * @param usr ассистент
	 * @throws DoceException
	 */
	public void addAssistant(Connection connection, Employee usr) throws DoceException {
		PreparedStatement st=null;
		try {
			// Inserts one link with type 0 and the current time; nothing here checks for an
			// existing identical link.
			AssistantsTable select = new AssistantsTable();
			select.setValue(AssistantsTable.ITEMS.MANAGER_LID, this.getLocalID());
			select.setValue(AssistantsTable.ITEMS.ASSISTANT_LID, usr.getLocalID());
			select.setValue(AssistantsTable.ITEMS.TYPE, 0);
			select.setValue(AssistantsTable.ITEMS.MODIFIED, new Date());
			st = select.prepareInsert(connection);
			st.executeUpdate();
		} catch (Exception e) {
			throw new DoceException("Ошибка при работе с контактом",e);
		} finally {
			try { 
				if(st!=null) st.close();
			} catch (SQLException e) { LOG.fatal("Can't close sql-statement",e); }
		}
	}

	/**
	 * Удаляет ассистента
	 * @param connection соединение с БД
	 * @param usr Ассистент
	 * @throws DoceException
	 */
	public void removeAssistant(Connection connection, Employee usr) throws DoceException {
		PreparedStatement st=null;
		try {
			// Deletes every link between this manager and the given assistant local id.
			AssistantsTable select = new AssistantsTable();
			select.setWhere(Condition.createAnd()
					.addEqual(select, AssistantsTable.ITEMS.MANAGER_LID, this.getLocalID())
					.addEqual(select, AssistantsTable.ITEMS.ASSISTANT_LID, usr.getLocalID()));
			st = select.prepareDelete(connection);
			st.executeUpdate();
		} catch (Exception e) {
			throw new DoceException("Ошибка при работе с контактом",e);
		} finally {
			try { 
				if(st!=null) st.close();
			} catch (SQLException e) { LOG.fatal("Can't close sql-statement",e); }
		}
	}
	
	/**
	 * Устанавливает набор вспомогательных
	 * @param assistants набор
	 * @param connection соединение с БД 
	 * @throws DoceException
	 */
	public void setAssistants(Vector<Employee> assistants, Connection connection) throws DoceException {
		// A null list leaves links untouched, while an empty list removes all current assistants.
		if(assistants==null) return;
		if(assistants.isEmpty()) {
			for(Employee assistant:getAssistants(connection))
				removeAssistant(connection, assistant);
			return;
		}
		// Each current assistant found in the list is kept, every other one is removed.
		for(Employee assistant:getAssistants(connection)){
			boolean doRemove = true;
			for(int i=0;i<assistants.size();i++){
				if(assistant.equals(assistants.get(i))) {
					doRemove = false;
					// Matched entries are removed from the passed vector, so the caller's vector
					// is changed and ends up holding only the employees still to add.
					assistants.remove(i);
					break;
				}
			}
			if(doRemove) removeAssistant(connection, assistant);
		}
		for(Employee assistant:assistants)
			addAssistant(connection, assistant);
	}

//***************************************************************************************************	

	public String getPhotoFileName() throws DoceException {
		// The photo is stored as the content's attached file; these four methods delegate to the
		// inherited file accessors.
		return getFileName();
	}
    
	public String getPhotoMimeType() throws DoceException {
		return getFileMimetype();
	}
    
	public File getPhoto() throws DoceException {
		return getFile();
	}

	public void setPhoto(String fileName, File in) throws DoceException {
		replaceFile(fileName, in);
	}
	
	
	/**
	 * Copies the employee columns of the current row into fields without queuing them, so a
	 * freshly loaded employee has no pending updates.
	 */
	private void load(ResultSet rs) throws SQLException, DoceException{
		lastName = rs.getString(EmployeesTable.ITEMS.LAST_NAME.getName());
		firstName = rs.getString(EmployeesTable.ITEMS.FIRST_NAME.getName());
		middleName = rs.getString(EmployeesTable.ITEMS.MIDDLE_NAME.getName());
		refreshDisplayName();
		login = rs.getString(EmployeesTable.ITEMS.LOGIN.getName());
		passHash = rs.getString(EmployeesTable.ITEMS.PASSWORD.getName());
		digest = rs.getBytes(EmployeesTable.ITEMS.DIGEST.getName());
		netUserName = rs.getString(EmployeesTable.ITEMS.NETUSERNAME.getName());
		title = rs.getString(EmployeesTable.ITEMS.TITLE.getName());
		lastNameTo = rs.getString(EmployeesTable.ITEMS.LAST_NAME_TO.getName());
		lastNameFrom = rs.getString(EmployeesTable.ITEMS.LAST_NAME_FROM.getName());
		lastNameV = rs.getString(EmployeesTable.ITEMS.LAST_NAME_V.getName());
		titleTo = rs.getString(EmployeesTable.ITEMS.TITLE_TO.getName());
		titleFrom = rs.getString(EmployeesTable.ITEMS.TITLE_FROM.getName());
		titleV = rs.getString(EmployeesTable.ITEMS.TITLE_V.getName());
        acaTitle = rs.getString(EmployeesTable.ITEMS.ACADEMIC_TITLE.getName());
        acaTitleTo = rs.getString(EmployeesTable.ITEMS.ACADEMIC_TITLE_TO.getName());
        acaTitleFrom = rs.getString(EmployeesTable.ITEMS.ACADEMIC_TITLE_FROM.getName());
        acaTitleV = rs.getString(EmployeesTable.ITEMS.ACADEMIC_TITLE_V.getName());
        calendar = rs.getInt(EmployeesTable.ITEMS.CALENDAR_ID.getName());
        // Integer flag columns are true when greater than 0.
        isGlobal = (rs.getInt(EmployeesTable.ITEMS.GLOBAL.getName()) > 0);
        hasCrossOrgPrivelege = (rs.getInt(EmployeesTable.ITEMS.CROSS_ORG.getName()) > 0);
        hasHoldingPrivelege = (rs.getInt(EmployeesTable.ITEMS.CROSS_HOLDING.getName()) > 0);
        preferedNullComm = (rs.getInt(EmployeesTable.ITEMS.PREFFEREDCOMM.getName()) > 0);
	}

	/**
	 * Joins last, first and middle name with single spaces, skipping nulls; with only first name
	 * "Иван" set the result is " Иван" with a leading space.
	 */
	private void refreshDisplayName(){
		String displayName = "";
		if(lastName != null) displayName += lastName;
		if(firstName != null) displayName += " "+firstName;
		if(middleName != null) displayName += " "+middleName;
		setDisplayName(displayName);
	}

	/**
	 * Also rewrites the comment as "academic title, title", or just the title when no academic
	 * title is set.
	 */
	public void setTitle(String title){
		this.usrTable.setValue(EmployeesTable.ITEMS.TITLE, this.title = title);
		if(acaTitle!=null)
			setComment(acaTitle+", "+this.title);
		else setComment(this.title);
	}

	public void setTitleTo(String title){
		this.usrTable.setValue(EmployeesTable.ITEMS.TITLE_TO, this.titleTo = title);
	}

	public void setTitleFrom(String title){
		this.usrTable.setValue(EmployeesTable.ITEMS.TITLE_FROM, this.titleFrom = title);
	}

	public void setTitleV(String title){
		this.usrTable.setValue(EmployeesTable.ITEMS.TITLE_V, this.titleV = title);
	}
	
	public void setAcademicTitle(String title){
		// An empty academic title is stored as null so the comment falls back to the bare job
		// title; with "профессор" and "декан" the comment becomes "профессор, декан".
		if(title!=null && title.length()==0) title=null;
		this.usrTable.setValue(EmployeesTable.ITEMS.ACADEMIC_TITLE, this.acaTitle = title);
		if(acaTitle!=null)
			setComment(acaTitle+", "+this.title);
		else setComment(this.title);
	}

	public void setAcademicTitleTo(String title){
		this.usrTable.setValue(EmployeesTable.ITEMS.ACADEMIC_TITLE_TO, this.acaTitleTo = title);
	}
	
	public void setAcademicTitleFrom(String title){
		this.usrTable.setValue(EmployeesTable.ITEMS.ACADEMIC_TITLE_FROM, this.acaTitleFrom = title);
	}

	public void setAcademicTitleV(String title){
		this.usrTable.setValue(EmployeesTable.ITEMS.ACADEMIC_TITLE_V, this.acaTitleV = title);
	}

	public String getTitle(){
		return title;
	}

	/**
	 * Returns the stored form for the direction when one exists, else declines the title word by
	 * word; DIR_NONE and unknown values return the title unchanged.
	 */
	public String getTitle(int dir){
		String[] words;
		StringBuffer joined;
		switch(dir){
		case DIR_TO:
			if(titleTo!=null) return titleTo;
			if(title!=null){
				words = title.split(" ");
				for(int i=0;i<words.length;i++){
					// The first three endings change the word and stop, so "Начальник отдела"
					// becomes "Начальнику отдела" with the rest left as is.
					if(words[i].endsWith("иректор")) {words[i] +="у"; break;}
					if(words[i].endsWith("ачальник")) {words[i] +="у"; break;}
					if(words[i].endsWith("уководитель")) {words[i] =words[i].substring(0, words[i].length()-1)+"ю"; break;}
					// Adjective and noun endings change the word and continue, so "главный
					// бухгалтер" becomes "главному бухгалтеру".
					if(words[i].endsWith("лавный")) {words[i] =words[i].substring(0, words[i].length()-2)+"ому";}
					else if(words[i].endsWith("едущий")) {words[i] =words[i].substring(0, words[i].length()-2)+"ему";}
					else if(words[i].endsWith("аведующий")) {words[i] =words[i].substring(0, words[i].length()-2)+"ему";}
					else if(words[i].endsWith("онструктор")) {words[i] +="у";}
					else if(words[i].endsWith("нженер")) {words[i] +="у";}
					else if(words[i].endsWith("пециалист")) {words[i] +="у";}
					else if(words[i].endsWith("ухгалтер")) {words[i] +="у";}
					else if(words[i].endsWith("рист")) {words[i] +="у";}
					else if(words[i].endsWith("енеджер")) {words[i] +="у";}
					else if(words[i].endsWith("онсультант")) {words[i] +="у";}
					else if(words[i].endsWith("ектор")) {words[i] +="у";}
					else if(words[i].endsWith("екан")) {words[i] +="у";}
					else if(words[i].endsWith("рофессор")) {words[i] +="у";}
					else if(words[i].endsWith("оцент")) {words[i] +="у";}
				}
				// Words are rejoined with single spaces and the trailing space dropped, keeping
				// the original word order.
				joined = new StringBuffer();
				for(int i=0;i<words.length;i++) {
					joined.append(words[i]);
					joined.append(' ');
				}
				return joined.substring(0, joined.length()-1);
			}
		// With no title at all, DIR_TO falls through here and can return a stored V or From form;
		// DIR_V itself uses the From form when no V form is stored.
		case DIR_V:
			if(titleV!=null) return titleV;
		// The genitive forms add "а" or "его"/"ого", so "ведущий инженер" becomes "ведущего
		// инженера".
		case DIR_FROM:
			if(titleFrom!=null) return titleFrom;
			if(title!=null){
				words = title.split(" ");
				for(int i=0;i<words.length;i++){
					if(words[i].endsWith("иректор")) {words[i] +="а"; break;}
					if(words[i].endsWith("ачальник")) {words[i] +="а"; break;}
					if(words[i].endsWith("уководитель")) {words[i] =words[i].substring(0, words[i].length()-1)+"я"; break;}
					if(words[i].endsWith("лавный")) {words[i] =words[i].substring(0, words[i].length()-2)+"ого";}
					else if(words[i].endsWith("едущий")) {words[i] =words[i].substring(0, words[i].length()-2)+"его";}
					else if(words[i].endsWith("аведующий")) {words[i] =words[i].substring(0, words[i].length()-2)+"его";}
					else if(words[i].endsWith("онструктор")) {words[i] +="а";}
					else if(words[i].endsWith("нженер")) {words[i] +="а";}
					else if(words[i].endsWith("пециалист")) {words[i] +="а";}
					else if(words[i].endsWith("ухгалтер")) {words[i] +="а";}
					else if(words[i].endsWith("рист")) {words[i] +="а";}
					else if(words[i].endsWith("енеджер")) {words[i] +="а";}
					else if(words[i].endsWith("онсультант")) {words[i] +="а";}
					else if(words[i].endsWith("ектор")) {words[i] +="а";}
					else if(words[i].endsWith("екан")) {words[i] +="а";}
					else if(words[i].endsWith("рофессор")) {words[i] +="а";}
					else if(words[i].endsWith("оцент")) {words[i] +="а";}
				}
				joined = new StringBuffer();
				for(int i=0;i<words.length;i++) {
					joined.append(words[i]);
					joined.append(' ');
				}
				return joined.substring(0, joined.length()-1);
			}
		}
		return title;
	}

	public String getAcademicTitle(){
		return acaTitle;
	}

	/**
	 * Same scheme as getTitle(int) for academic titles, but every word is checked with no early
	 * stop; "доктор наук" becomes "доктору наук" for DIR_TO and "доктора наук" for DIR_FROM.
	 */
	public String getAcademicTitle(int dir){
        switch(dir){
        case DIR_TO:
			if(acaTitleTo!=null) return acaTitleTo;
			if(acaTitle!=null){
				String[] words = acaTitle.split(" ");
				for(int i=0;i<words.length;i++) {
					if(words[i].endsWith("октор")) {words[i] +="у";}
					else if(words[i].endsWith("андидат")) {words[i] +="у";}
					else if(words[i].endsWith("агистр")) {words[i] +="у";}
					else if(words[i].endsWith("акалавр")) {words[i] +="у";}
					else if(words[i].endsWith("ектор")) {words[i] +="у";}
					else if(words[i].endsWith("екан")) {words[i] +="у";}
					else if(words[i].endsWith("рофессор")) {words[i] +="у";}
					else if(words[i].endsWith("оцент")) {words[i] +="у";}
				}
				StringBuffer joined = new StringBuffer();
				for(int i=0;i<words.length;i++) {
					joined.append(words[i]);
					joined.append(' ');
				}
				return joined.substring(0, joined.length()-1);
			}
        // DIR_V uses its stored form, otherwise the From form or derived genitive; an absent
        // academic title returns null.
        case DIR_V:
			if(acaTitleV!=null) return acaTitleV;
		case DIR_FROM:
			if(acaTitleFrom!=null) return acaTitleFrom;
			if(acaTitle!=null){
				String[] words = acaTitle.split(" ");
				for(int i=0;i<words.length;i++) {
					if(words[i].endsWith("октор")) {words[i] +="а";}
					else if(words[i].endsWith("андидат")) {words[i] +="а";}
					else if(words[i].endsWith("агистр")) {words[i] +="а";}
					else if(words[i].endsWith("акалавр")) {words[i] +="а";}
					else if(words[i].endsWith("ектор")) {words[i] +="а";}
					else if(words[i].endsWith("екан")) {words[i] +="а";}
					else if(words[i].endsWith("рофессор")) {words[i] +="а";}
					else if(words[i].endsWith("оцент")) {words[i] +="а";}
				}
				StringBuffer joined = new StringBuffer();
				for(int i=0;i<words.length;i++) {
					joined.append(words[i]);
					joined.append(' ');
				}
				return joined.substring(0, joined.length()-1);
			}
		}
		return acaTitle;
	}

	public void setLastName(String lastName){
		this.usrTable.setValue(EmployeesTable.ITEMS.LAST_NAME, this.lastName = lastName);
		refreshDisplayName();
	}

	public void setLastNameTo(String lastName){
		this.usrTable.setValue(EmployeesTable.ITEMS.LAST_NAME_TO, this.lastNameTo = lastName);
		refreshDisplayName();
	}

	public void setLastNameFrom(String lastName){
		this.usrTable.setValue(EmployeesTable.ITEMS.LAST_NAME_FROM, this.lastNameFrom = lastName);
		refreshDisplayName();
	}

	public void setLastNameV(String lastName){
		this.usrTable.setValue(EmployeesTable.ITEMS.LAST_NAME_V, this.lastNameV = lastName);
		refreshDisplayName();
	}

	public String getLastName(){
		return lastName;
	}

	/**
	 * Declines the last name from its ending, treating the person as female when the middle name
	 * has more than one character and ends in "а"; names of two characters or fewer are returned
	 * unchanged.
	 */
	public String getLastName(int dir){
		boolean isMan = true;
		String np = getMiddleName();
		if(np!=null && np.length()>1) isMan = np.charAt(np.length()-1) != 'а';
		switch(dir){
		case DIR_TO:
			if(lastNameTo!=null) return lastNameTo;
			// For DIR_TO a man's "Иванов" becomes "Иванову" and "Горький" becomes "Горькому".
			if(lastName!=null && lastName.length()>2){
    			if(isMan){
    				if("ов".equals(lastName.substring(lastName.length()-2))) return lastName+"у";
    				if("ев".equals(lastName.substring(lastName.length()-2))) return lastName+"у";
    				if("ин".equals(lastName.substring(lastName.length()-2))) return lastName+"у";
    				if("ий".equals(lastName.substring(lastName.length()-2))) return lastName.substring(0, lastName.length()-2)+"ому";
    			}
				// Female endings are tested for everyone, after the male ones: "Иванова" becomes
				// "Ивановой" for both To and From.
				if("ова".equals(lastName.substring(lastName.length()-3))) return lastName.substring(0, lastName.length()-1)+"ой";
				if("ева".equals(lastName.substring(lastName.length()-3))) return lastName.substring(0, lastName.length()-1)+"ой";
				if("ина".equals(lastName.substring(lastName.length()-3))) return lastName.substring(0, lastName.length()-1)+"ой";
				if("ая".equals(lastName.substring(lastName.length()-2))) return lastName.substring(0, lastName.length()-2)+"ой";
			}
			break;
		case DIR_FROM:
			if(lastNameFrom!=null) return lastNameFrom;
			if(lastName!=null && lastName.length()>2){
    			if(isMan){
    				if("ов".equals(lastName.substring(lastName.length()-2))) return lastName+"а";
    				if("ев".equals(lastName.substring(lastName.length()-2))) return lastName+"а";
    				if("ин".equals(lastName.substring(lastName.length()-2))) return lastName+"а";
    				if("ий".equals(lastName.substring(lastName.length()-2))) return lastName.substring(0, lastName.length()-2)+"ого";
    			}
				if("ова".equals(lastName.substring(lastName.length()-3))) return lastName.substring(0, lastName.length()-1)+"ой";
				if("ева".equals(lastName.substring(lastName.length()-3))) return lastName.substring(0, lastName.length()-1)+"ой";
				if("ина".equals(lastName.substring(lastName.length()-3))) return lastName.substring(0, lastName.length()-1)+"ой";
				if("ая".equals(lastName.substring(lastName.length()-2))) return lastName.substring(0, lastName.length()-2)+"ой";
			}
			break;
		case DIR_V:
			// The V direction gives the accusative, so the female "Иванова" becomes "Иванову" and
			// "Белая" becomes "Белую".
			if(lastNameV!=null) return lastNameV;
			if(lastName!=null && lastName.length()>2){
    			if(isMan){
    				if("ов".equals(lastName.substring(lastName.length()-2))) return lastName+"а";
    				if("ев".equals(lastName.substring(lastName.length()-2))) return lastName+"а";
    				if("ин".equals(lastName.substring(lastName.length()-2))) return lastName+"а";
    				if("ий".equals(lastName.substring(lastName.length()-2))) return lastName.substring(0, lastName.length()-2)+"ого";
    			}
				if("ова".equals(lastName.substring(lastName.length()-3))) return lastName.substring(0, lastName.length()-1)+"у";
				if("ева".equals(lastName.substring(lastName.length()-3))) return lastName.substring(0, lastName.length()-1)+"у";
				if("ина".equals(lastName.substring(lastName.length()-3))) return lastName.substring(0, lastName.length()-1)+"у";
				if("ая".equals(lastName.substring(lastName.length()-2))) return lastName.substring(0, lastName.length()-2)+"ую";
			}
		}
		// Reached when no rule matched or for DIR_NONE.
		return lastName;
	}
	
	public void setFirstName(String firstName){
		this.usrTable.setValue(EmployeesTable.ITEMS.FIRST_NAME, this.firstName = firstName);
		refreshDisplayName();
	}

	public String getFirstName(){
		return firstName;
	}

	public void setMiddleName(String middleName){
		this.usrTable.setValue(EmployeesTable.ITEMS.MIDDLE_NAME, this.middleName = middleName);
		refreshDisplayName();
	}

	public String getMiddleName(){
		return middleName;
	}

	public void setLogin(String login) {
		this.usrTable.setValue(EmployeesTable.ITEMS.LOGIN, this.login = login);
	}

	public String getLogin() {
		return login;
	}

	public void setNetUserName(String val) {
		this.usrTable.setValue(EmployeesTable.ITEMS.NETUSERNAME, this.netUserName = val);
	}

	public String getNetUserName(){
		return netUserName;
	}

	/**
	 * SHA-256 of the password's bytes in the platform default charset, Base64-encoded; returns
	 * null and logs if the algorithm is unavailable.
	 */
	private String getHash(String pwd){
		String hashString = null;
	    try {
	        MessageDigest md = MessageDigest.getInstance("SHA-256");
	        byte[] hashBytes = md.digest(pwd.getBytes());
	        hashString=java.util.Base64.getEncoder().encodeToString(hashBytes);
	    }
	    catch ( NoSuchAlgorithmException e ) {
	        LOG.error("Can't read password hash", e);
	    }
		return hashString;
	}
	
	/**
	 * MD5 of the UTF-8 bytes, giving the 16-byte blocks stored in the digest.
	 */
	private byte[] getMD5b(String pwd)throws DoceException{
		try {
			return MessageDigest.getInstance("MD5").digest(pwd.getBytes("UTF-8"));
		} catch (Exception e) {throw new DoceException("",e);}
	}
	
	/**
	 * Reads the bytes as an unsigned number and left-pads its hex form to 32 characters, so a hash
	 * with a leading zero byte keeps its length.
	 */
	private String convertMD5(byte[] b){
		BigInteger bi = new BigInteger(1, b);
		StringBuffer hashString = new StringBuffer().append(bi.toString(16));
		while(hashString.length() < 32) hashString.insert(0, '0');
		return hashString.toString();
	}
	
	/**
	 * Null and empty passwords both clear the stored hash; the plain password is kept so the next
	 * update can rebuild the digest.
	 */
	public void setPassword(String pwd) {
		if(pwd==null)
			this.passHash = null;
		else if(pwd.length()==0) this.passHash = null;
		else this.passHash = getHash(pwd);
		this.usrTable.setValue(EmployeesTable.ITEMS.PASSWORD, this.passHash);
		this.new_password = pwd;
	}

    /**
     * Decides validity from the first external check that yields a result, JAAS and then LDAP, and
     * falls back to the stored hash when neither answered or when they rejected and the noStored
     * property is not "yes".
     */
    public boolean checkPassword(String pwd, Connection c, Properties serverProfile) {
        Boolean valid = null;

        // An empty or missing jaas.login.context skips JAAS; failures there only log at debug
        // level and leave the result undecided.
        String jaasLoginContext = serverProfile.getProperty("jaas.login.context", "");
        if (valid == null && !"".equals(jaasLoginContext)) {
            try {
                valid = checkPasswordByJaas(jaasLoginContext, pwd);
                if (LOG.isDebugEnabled())
                    LOG.debug("login by jaas [" + jaasLoginContext + "] " + valid);
            } catch (Exception e) {
                if (LOG.isDebugEnabled())
                    LOG.debug("can't login by jaas ["
                            + jaasLoginContext + "]", e);
            }
        }

        // LDAP is consulted only when the property is exactly "yes" and JAAS gave no result.
        if (valid == null && "yes".equals(serverProfile.getProperty("rentario.login.useLdap")))
            try {
                valid = LdapUtils.login(serverProfile, login, pwd);
                if (LOG.isDebugEnabled())
                    LOG.debug("login by LDAP " + valid);
            } catch (Exception e) {
                if (LOG.isDebugEnabled())
                    LOG.debug("can't login by LDAP", e);
            }
        boolean validHash = checkPasswordByHash(pwd);
        // Example: with LDAP rejecting and noStored unset, a password matching the stored hash is
        // still accepted.
        if (valid == null) {
            valid = validHash;
        } else if (!valid && !"yes".equals(serverProfile.getProperty("rentario.login.noStored"))) {
            valid = validHash;
        }
        if (valid) {
            try {
                // An externally accepted password that differs from the stored hash is saved as
                // the new hash; a matching one with no digest gets its digest built; failures here
                // are logged and do not change the result.
                if (!validHash) {
                    setPassword(pwd);
                    update(true);
                }
                else if (digest == null) {
                    generateDigest(pwd);
                    update(true);
                }
            } catch (Exception e) {
                LOG.warn("can't update digest for " + login, e);
            }
        }
        return valid;
    }


	/**
	 * Null or empty input matches only when no hash is stored; otherwise the hashes must be equal.
	 */
	private boolean checkPasswordByHash(String pwd) {
        boolean checked = false;
        if (pwd == null) checked = (passHash == null);
        else if (pwd.length() == 0) checked = (passHash == null);
        else checked = getHash(pwd).equals(passHash);
        return checked;
    }

    /**
     * Returns true when the JAAS login succeeds; a rejected login surfaces as LoginException,
     * which checkPassword treats as no answer.
     */
    private boolean checkPasswordByJaas(String context, String pwd) throws LoginException {
        LoginContext lc = new LoginContext(context, new UserCallbackHandler(pwd));
        lc.login();
        return true;
    }

    /**
     * Builds the digest blocks, or clears the digest when the password or login is empty or null.
     */
    private void generateDigest(String pwd)throws DoceException{
		if(pwd==null || pwd.length()==0 || this.login==null || this.login.length()==0){
			this.usrTable.setValue(EmployeesTable.ITEMS.DIGEST, digest=null);
			return;
		}
		// The realm comes from the site profile and defaults to "RENTARIO" when unset or empty.
		String realm = Rentario.getSiteProfile().getString(DoceSiteProfile.DIGEST_REALM.name());
		if(realm==null || realm.length()==0) realm="RENTARIO";
		ByteArrayOutputStream baos = new ByteArrayOutputStream(16*6);
		String digestInput = this.login+":"+realm+":"+pwd;
		try {
			baos.write(getMD5b(digestInput));
			// With a Windows domain configured, variants are added for the short login before '@'
			// (only when '@' is not the first character), for "domain\short" and for
			// "domain\\short".
			String domain = Rentario.getSiteProfile().getString(DoceSiteProfile.WIN_DOMAIN.name()), shortname;
			if(domain!=null){
				if(login.indexOf('@')>0)	{
					shortname = login.substring(0, login.indexOf('@'));
					digestInput = shortname+":"+realm+":"+pwd;
					baos.write(getMD5b(digestInput));
				} else shortname = login;
				digestInput = domain+"\\"+shortname+":"+realm+":"+pwd;
				baos.write(getMD5b(digestInput));
				digestInput = domain+"\\\\"+shortname+":"+realm+":"+pwd;
				baos.write(getMD5b(digestInput));
			}
			// The login@realm variant and, when set, the network user name variant complete the
			// list, giving at most six 16-byte blocks.
			digestInput = this.login+"@"+realm+":"+realm+":"+pwd;
			baos.write(getMD5b(digestInput));
			if(netUserName!=null){
				digestInput = this.netUserName+":"+realm+":"+pwd;
				baos.write(getMD5b(digestInput));
			}
			while(baos.size()<16*6)	baos.write(NULL_DIGEST);
			// The byte array is padded with zero blocks to 96 bytes before being stored and
			// queued.
			this.usrTable.setValue(EmployeesTable.ITEMS.DIGEST, digest=baos.toByteArray());
		} catch (IOException e1) {}
	}
	
    /**
     * Returns the blocks as 32-character hex strings in stored order, stopping at the first zero
     * block; empty when no digest exists.
     */
    public Vector<String> getDigest()  {
    	Vector<String> result = new Vector<String>();
    	if(this.digest==null) return result;
    	for(int i=0; i<6; i++){
    		byte[] block = Arrays.copyOfRange(this.digest, i*16, (i+1)*16);
    		if(Arrays.equals(block, NULL_DIGEST)) break;
    		result.add(convertMD5(block));
    	}
    	return result;
    }

    /**
     * Padding block appended by generateDigest and used by getDigest as the end marker.
     */
    private static final byte[] NULL_DIGEST = new byte[16];
    
	/**
	 * An employee with home site id 0 is always a stranger; otherwise it is one only when it is
	 * outside the current user's organisation and neither organisation is the headquarters.
	 */
	@Override
	public boolean isStranger() throws DoceException {
		if(this.getHomeSiteId()==0) return true;
		if(!isFromMyOrg(Rentario.getCurrentUser()))
			if(!Rentario.getCurrentUser().isMyOrgIsHeadQuarter())
				if(!this.isMyOrgIsHeadQuarter())
					return true;
		return false;
	}

	public void setCrossOrgPrivelege(boolean val) {
		// Stored as 1 or 0 in the employee row.
		usrTable.setValue(EmployeesTable.ITEMS.CROSS_ORG, (hasCrossOrgPrivelege=val)?1:0);
	}

	@Override
	public boolean hasCrossOrgPrivelege() {
		return hasCrossOrgPrivelege;
	}

	public void setHoldingPrivelege(boolean val) {
		usrTable.setValue(EmployeesTable.ITEMS.CROSS_HOLDING, (hasHoldingPrivelege=val)?1:0);
	}

	@Override
	public boolean hasHoldingPrivelege() {
		return hasHoldingPrivelege;
	}

	/**
	 * A null calendar resets the id to 0 and writes SQL NULL to the column.
	 */
	public void setWorkCalendar(WorkCalendar cal) {
		if(cal!=null){
			usrTable.setValue(EmployeesTable.ITEMS.CALENDAR_ID, calendar = cal.getId());
		} else {
			calendar = 0;
			usrTable.setValue(EmployeesTable.ITEMS.CALENDAR_ID, null);
		}
	}

	/**
	 * Builds the calendar object from the stored id, which is 0 when none is assigned.
	 */
	public WorkCalendar getWorkCalendar() throws DoceException {
		return new WorkCalendar(calendar);
	}

	/**
	 * Hands this employee's departments to the replacer and then sends an admin transfer request.
	 */
	public void transferBusinessTo(Employee replacer, Connection c) throws DoceException {
		PreparedStatement st=null;
		try {
			// Subquery of content ids where this employee has any ACL entry, used to find
			// departments it curates.
			AclTable couratorSelect=new AclTable();
			couratorSelect.addToResult(AclTable.ITEMS.CNT_LID, couratorSelect).setWhere(
						Condition.createAnd().addEqual(couratorSelect, AclTable.ITEMS.USER_LID, this.getLocalID()));
			ContentTable cnt = new ContentTable();
			SubjectsTable subj = new SubjectsTable();
			DepartmentsTable dep = new DepartmentsTable();
			AbstractTable select = Department.getTable(cnt, subj, dep, null, null);
			// Selects departments this employee heads or has ACL entries on.
			select.getWhere().add(Condition.createOr()
					.addEqual(dep, DepartmentsTable.ITEMS.HEADER_LID, this.getLocalID())
					.addIn(cnt, ContentTable.ITEMS.LID, couratorSelect));
			st = select.prepareSelect(c);
			try{
				ResultSet rs = st.executeQuery();
				if(rs.first()) do{
					Department depart = new Department(rs);
					// A head is replaced as head; in any other department the replacer takes this
					// employee's curator place; each department is saved as it is processed.
					if(this.equals(depart.getHeader(c))) depart.setHeader(replacer);
					else {
						depart.removeCourator(this);
						depart.addCourator(replacer);
					}
					depart.update(true);
				} while(rs.next());
				rs.close();
			} finally {st.close();}
		} catch (Exception e) {throw new DoceException("Ошибка при вычислении подразделений при передаче дел.",e);}
		System.out.println("Передаю дела от "+this.getDisplayName()+" к "+replacer.getDisplayName());
		AdminRequest.createTransferBusinessRequest(this, replacer).send(c);
	}

	public int getMailOption() {
		return MAILOPT_NONE;
	}

	/**
	 * Builds initials and the declined last name, such as "И. И. Иванову" for first name "Иван",
	 * middle name "Иванович" and DIR_TO; missing parts are left out.
	 */
	public String getOfficialName(int dir){
        StringBuffer buff = new StringBuffer();
		String np = getFirstName();
        if (np != null && np.length() > 0) {
            buff.append(np.charAt(0));
            buff.append(". ");
        }
        np = this.getMiddleName();
        if (np != null && np.length() > 0) {
            buff.append(np.charAt(0));
            buff.append(". ");
        }
        np = this.getLastName(dir);
        if (np != null) buff.append(np);
        return buff.toString();
	}
	
	public String getOfficialName(){
		return getOfficialName(DIR_NONE);
	}

	public Vector<Department> getHeaderOf(Connection connection) throws DoceException {
		Vector<Department> ho = new Vector<Department>();
		try {
			DepartmentsTable dt = new DepartmentsTable();
			AclTable acl = new AclTable();
			// Matches ACL rows for this employee whose plain is MANAGER or CONTROLLER.
			Condition where = Condition.createAnd().addEqual(acl, AclTable.ITEMS.USER_LID, this.getLocalID());
			where.add(Condition.createOr()
					.addEqual(acl, AclTable.ITEMS.PLAIN, DoceACL.PLAINS.MANAGER.getId())
					.addEqual(acl, AclTable.ITEMS.PLAIN, DoceACL.PLAINS.CONTROLLER.getId()));
			PreparedStatement pst = dt.addToResult(DepartmentsTable.ITEMS.ANY,dt).joinWith(dt, acl, 
					AbstractTable.JOINS.INNER, ContentTable.ITEMS.LID, AclTable.ITEMS.CNT_LID)
					.setWhere(where)
					.prepareSelect(connection);
			try{
				ResultSet rs = pst.executeQuery();
				while(rs.next()){
					Department d = new Department(rs);
					// One department can have both plains, so duplicates are dropped using
					// Department equality.
					if(!ho.contains(d)) ho.add(d);
				}
				rs.close();
			} finally {
				pst.close();
			}
		} catch (SQLException e) { 
			throw new DoceException("Ошибка при получении списка подразделений",e); 
		}
		return ho;
	}

	@Override
	public void setPreferedCommNull(boolean f) throws DoceException {
		usrTable.setValue(EmployeesTable.ITEMS.PREFFEREDCOMM, (preferedNullComm = f)?1:0);
	}

	public boolean isGlobal() {
		return isGlobal;
	}

	@Override
	public boolean isPreferedCommNull() throws DoceException {
		return this.preferedNullComm;
	}

	
	/**
	 * Answers JAAS callbacks with the employee's login and the password being checked; any other
	 * callback type aborts the login with UnsupportedCallbackException.
	 */
	private class UserCallbackHandler implements CallbackHandler{
        private String password;
        public UserCallbackHandler(String pwd){
        	this.password = pwd;
        }
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            for (int i = 0; i < callbacks.length; i++) {
                if (callbacks[i] instanceof NameCallback) {
                    NameCallback cb = (NameCallback) callbacks[i];
                    cb.setName(Employee.this.login);
                } else if (callbacks[i] instanceof PasswordCallback) {
                    PasswordCallback cb = (PasswordCallback) callbacks[i];
                    // The password is passed as a fresh char array copied from the string.
                    char[]passwd = new char[password.length()];
                    password.getChars(0, passwd.length, passwd, 0);
                    cb.setPassword(passwd);
                } else throw new UnsupportedCallbackException(callbacks[i]);
            }
        }
	}

    /**
     * Stores a signature image in the content's xml data as Base64 together with its MIME type; a
     * null file clears both values.
     */
    public void setSignStamp(File file) throws DoceException {
		DoceXMLdataObject data = getData("xml");
    	if(file==null){
    		data.setString("SignFaximile", null);
    		data.setString("SignFaximileMimetype", null);
    	} else {
    		// Files over 4096 bytes are rejected before being read.
    		if(file.length()>4096)
    			throw new DoceException("Размер файла факсимиле подписи не должен превышать 4K");
    		try {
    			byte[] bytes = new byte[(int) file.length()];
    			FileInputStream fileInputStream = new FileInputStream(file);
    			fileInputStream.read(bytes);
    			fileInputStream.close();
    			// The type is detected from the file content with the file name as a hint, and
    			// only image/gif and image/png are accepted.
    			TikaConfig config = TikaConfig.getDefaultConfig();
    			Tika tika = new Tika(config);
                String mimeType;
                TikaInputStream stream = TikaInputStream.get(file);
    			try {
    				Metadata metadata = new Metadata();
    				metadata.add("resourceName", file.getName());
    				mimeType = tika.detect(stream, metadata);
    			} finally {
    				stream.close();
    			}
    			if(!(mimeType.equals("image/gif")||mimeType.equals("image/png")))
    				throw new DoceException("Формат факсимиле подписи должен быть GIF или PNG, переданный файл формата '"+mimeType+"' не поддерживается.");
    			data.setString("SignFaximile", new String(Base64.encodeBase64(bytes),"UTF-8"));
    			data.setString("SignFaximileMimetype", mimeType);
			} catch (IOException ioe) { throw new DoceException("",ioe); }    		
    	}
    }
    
    public String getSignStamp() throws DoceException {
    	return getData("xml").getString("SignFaximile");
    }
    
    public String getSignStampMimeType() throws DoceException {
    	return getData("xml").getString("SignFaximileMimetype");
    }

	/**
	 * Entries are stored as "accountName:value"; the first entry starting with the account name
	 * and a colon is decoded from the text after its first colon, and null is returned when none
	 * matches.
	 */
	public Authenticator getMailAuthenticator(String accountName) throws DoceException {
    	Vector<String> auths = getData("xml").getStrings("MailAuths");
    	if(auths!=null) for(String entry:auths){
    		if(entry.startsWith(accountName+":"))
    			return DoceMailAuthenticator
    					.fromString(entry.substring(entry.indexOf(':')+1), accountName, Rentario.getCurrentUser());
    	}
		return null;
	}

	public void setMailAuthenticator(String accountName,
			DoceMailAuthenticator auth) throws DoceException {
		try {
			DoceXMLdataObject data = getData("xml");
			Vector<String> auths = data.getStrings("MailAuths");
			// Any earlier entry for the account is dropped, so each account keeps one entry.
			if(auths!=null) for(String entry:auths){
				if(entry.startsWith(accountName+":")){
					auths.remove(entry);
					break;
				}
			}
			if(auths==null) auths = new Vector<String>();
	    	StringBuffer authVal = new StringBuffer();
	    	authVal.append(accountName);
	    	authVal.append(':');
			authVal.append(auth.toString(accountName));
			auths.add(authVal.toString());
			data.setStrings("MailAuths", auths);
			// Persists immediately through update; any failure is wrapped in a DoceException.
			this.update(true);
		} catch (Exception e) {throw new DoceException("can't update mailAuthenticators data",e);}
	}

	/**
	 * Role ids and group names loaded once per instance by refreshAccess and kept until the object
	 * is discarded.
	 */
	private Vector<Integer> access=null, ro_access=null, any_access=null;
	private Vector<String>groups=null;
	/**
	 * Each accessor triggers the first load; refreshAccess sets all four caches together, so
	 * checking one of them is enough.
	 */
	public boolean isMemberOf(String groupName)throws DoceException{
		if(groups==null) refreshAccess();
		return groups.contains(groupName);
	}
	public boolean isMemberOf(int roleId) throws DoceException{
		if(access==null) refreshAccess();
		return access.contains(roleId);
	}
	public Integer[] getFullAccess() throws DoceException{
		if(access==null) refreshAccess();
		Integer[] ret = new Integer[access.size()];
		return access.toArray(ret);
	}
	public Integer[] getReadOnlyAccess()throws DoceException{
		if(access==null) refreshAccess();
		// Returns null rather than an empty array when no read-only roles exist, unlike
		// getFullAccess and getAnyAccess.
		if(ro_access.size()==0) return null;
		Integer[] ret = new Integer[ro_access.size()];
		return ro_access.toArray(ret);
	}
	public Integer[] getAnyAccess() throws DoceException{
		if(access==null) refreshAccess();
		Integer[] ret = new Integer[any_access.size()];
		return any_access.toArray(ret);
	}
	/**
	 * The combined list holds full-access ids followed by read-only ids, and an id present in both
	 * appears twice.
	 */
	private void refreshAccess()throws DoceException{
		ServerAccess sa = ServerAccess.get(this);
		groups = sa.getGroupNames();
		access = sa.getAccess();
		ro_access = sa.getReadOnlyAccess();
		any_access = new Vector<Integer>();
		any_access.addAll(access);
		any_access.addAll(ro_access);
	}

	/**
	 * Does nothing when a removal is already pending, so the first pending date is kept.
	 */
	@Override
	protected void removePendingFrom(Date date) throws DoceException {
		if(isPendingRemove()) return;
		super.removePendingFrom(date);
	}

	/**
	 * Loads one employee by local id on the default connection; returns null when no row matches.
	 */
	public static Employee get(int lid) throws DoceException {
		Employee ret = null;
		PreparedStatement st=null;
		ContentTable ucnt = new ContentTable();
		SubjectsTable usubj = new SubjectsTable();
		EmployeesTable uemp =new EmployeesTable();
		AbstractTable select = getTable(ucnt, usubj, uemp);
		try {
			select.getWhere().addEqual(ucnt, ContentTable.ITEMS.LID, lid);
			st = select.prepareSelect();
			try {
				ResultSet rs = st.executeQuery();
				if(rs.first()) ret = Employee.get(rs); 
				rs.close();
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new DoceException("",e);
		}
		return ret;
	}
	/**
	 * Yields "title, department name"; a missing title appears as "null".
	 */
	@Override
	public String getSubject() throws DoceException {
		return getTitle()+", "+super.getParentDepName();
	}
}
