/*
 * Keeps a document template: a content record plus a row in the templates table, with its entry
 * form stored as Base64-encoded XML under data "root"/"form" and an optional printable XSL-FO
 * layout under data "data"/"printable". Instances come from a result set row through load and
 * find, or from XML through the handler table, and setters write both the field and a pending
 * column value in table. save opens or joins a transaction and calls update, which serialises the
 * form and then inserts or updates the templates row. importXML turns a Word XML or FO file into
 * the stored layout, merging fragmented inline runs with walkTree first.
 */
package org.rentario.ecm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.DoceXMLdataObject;
import org.rentario.NoAccessException;
import org.rentario.base.AbstractAclEnabledContent;
import org.rentario.base.AbstractContent;
import org.rentario.base.AclEntry;
import org.rentario.base.DoceACL;
import org.rentario.base.DoceContainer;
import org.rentario.base.DoceContent;
import org.rentario.base.DoceForm;
import org.rentario.base.DoceRoutin;
import org.rentario.base.Rentario;
import org.rentario.dir.DirName;
import org.rentario.dir.Employee;
import org.rentario.dir.Org;
import org.rentario.jdbc.AbstractSelect;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.rentario.jdbc.tables.TemplatesTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DoceTemplate extends AbstractEcmContent{
	private static final long serialVersionUID = -7382466527760655423L;
	/**
	 * Values stored in REGISTER_SEARCHTYPE; new templates start with SEARCHREG_BY_SIGNER.
	 */
	static public final int SEARCHREG_BY_SIGNER = 0;
	static public final int SEARCHREG_BY_INITIATOR = 1;
	/**
	 * Filled from the Base64 "form" string when read from the database, or left as an empty
	 * DoceForm; update re-encodes it only when isUpdated reports a change.
	 */
	private DoceForm form  = null;
	private String regCategory = null;
	private int regSearch = SEARCHREG_BY_SIGNER;
	/**
	 * Zero means no folder is set; getDefaultFolder and getTemporaryFolder then return null, and
	 * addElements writes an empty element.
	 */
	private int folderId = 0;
	private int tmpFolderId = 0;
	private String docTopic = null;
	private int docType = 0;
	private boolean addressing = false;
	
	/**
	 * TemplatesTable lives in another package, so its protected prepare methods cannot be called
	 * on it from here; overriding them in this nested class redeclares them in this package so
	 * DoceTemplate can call them on its own table.
	 */
	private static class TTable extends TemplatesTable{
		private static final long serialVersionUID = 1L;
		protected PreparedStatement prepareUpdate() throws DoceException, SQLException {
			return super.prepareUpdate();
		}
		protected PreparedStatement prepareInsert() throws DoceException, SQLException {
			return super.prepareInsert();
		}
		protected PreparedStatement prepareDelete() throws SQLException, DoceException {
			return super.prepareDelete();
		}
	}
	/**
	 * Collects pending column values from every setter; update turns them into an INSERT or
	 * UPDATE, and hasNoUpdates asks it whether anything is pending.
	 */
	private TTable table = new TTable();
	/**
	 * Builds a template from the current row of a select made by getTable, so all template columns
	 * are present alongside the content columns read by the superclass.
	 */
	private DoceTemplate(ResultSet rs) throws SQLException, DoceException{
		super(rs);
		regCategory = rs.getString(TemplatesTable.ITEMS.REGISTER_CATEGORY.getName());
		folderId = rs.getInt(TemplatesTable.ITEMS.DEF_FOLDER_LID.getName());
		docTopic = rs.getString(TemplatesTable.ITEMS.DOCUMENT_TOPIC.getName());
		docType = rs.getInt(TemplatesTable.ITEMS.DOCUMENT_TYPE.getName());
		// Addressing is stored as an integer; any positive value counts as true, matching the 1/0
		// that setAddressing writes.
		addressing = rs.getInt(TemplatesTable.ITEMS.ADDRESSING.getName())>0;
		tmpFolderId = rs.getInt(TemplatesTable.ITEMS.TMP_FOLDER_LID.getName());
		regSearch  = rs.getInt(TemplatesTable.ITEMS.REGISTER_SEARCHTYPE.getName());
		try{
			DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
			df.setNamespaceAware(true);
			DocumentBuilder docBuilder = df.newDocumentBuilder();
			// The form is kept as Base64 text; its UTF-8 bytes are decoded on the fly and parsed
			// namespace-aware. A null string gives an empty form instead of an error.
			String formAsBase64 = getData("root").getString("form");
			if(formAsBase64!=null){
				InputSource source = new InputSource(
					new Base64InputStream(
						new ByteArrayInputStream(formAsBase64.getBytes("UTF-8"))
					));
				form = new DoceForm(docBuilder.parse(source));
			}else{
				form = new DoceForm();
			}
		}catch(Exception e){
			// Any decoding or parsing failure is wrapped, so one broken form stops the load of the
			// whole result set in load.
			throw new DoceException("?",e);
		}
		
	}

	/**
	 * Создание нового шаблона с пустой формой
	 * @throws DoceException
	 */
	public DoceTemplate() throws DoceException{
		super(DoceClass.DOCUMENT_TEMPLATE);
		try{
			form = new DoceForm();
		}catch(Exception e){
			throw new DoceException("?", e);
		}
	}
	
	public DoceForm getForm(){
		return form;
	}
	
	/**
	 * Only checks whether the "printable" string exists; it does not check that it decodes.
	 */
	public boolean hasFO() throws DoceException{
		DoceXMLdataObject data = super.getData("data");
		if(data.getString("printable")!=null){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Returns the stored layout, or a fresh parse of the bundled simpleform.xml resource when none
	 * is stored, so callers always get a document unless parsing fails.
	 */
	public Document getFO() throws DoceException{
		DoceXMLdataObject data = super.getData("data");
		String foAsBase64 = data.getString("printable");
		try {
			DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
			df.setNamespaceAware(true);
			DocumentBuilder docBuilder = df.newDocumentBuilder();
			InputSource source;
			if(foAsBase64==null){
				source = new InputSource(
						new InputStreamReader(
							getClass().getClassLoader().getResourceAsStream("org/rentario/base/simpleform.xml")
							,"UTF-8"
				));
			}else{
				source = new InputSource(
					new Base64InputStream(
						new ByteArrayInputStream(foAsBase64.getBytes("UTF-8"))
				));
			}
			return docBuilder.parse(source);
		}catch(Exception e){
			throw new DoceException("",e);
		}
	}
	
	/**
	 * Mirror of getFO: serialises the DOM with an identity transformer, Base64-encodes it and
	 * stores it as "printable".
	 */
	private void replaceFO(Document doc) throws DoceException{
		DoceXMLdataObject data = super.getData("data");
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			TransformerFactory tf = TransformerFactory.newInstance();
			Base64OutputStream b64 = new Base64OutputStream(baos);
			tf.newTransformer().transform(new DOMSource(doc), new StreamResult(b64));
			// Closing the Base64 stream flushes the last partial block and its padding; reading
			// baos before this would lose the tail of the encoding.
			b64.close();
			data.setString("printable", new String(baos.toByteArray(),"UTF-8"));
		}catch(Exception e){
			throw new DoceException("",e);
		}
	}
	
	public String getDocTopic(){
		return docTopic;
	}
	public void setDocTopic(String val){
		// The assignment inside the call keeps the field and the pending column value equal; the
		// same pattern is used by every setter below.
		table.setValue(TemplatesTable.ITEMS.DOCUMENT_TOPIC, (this.docTopic = val));
	}

	public int getDocType(){
		return docType;
	}
	public void setDocType(int val){
		table.setValue(TemplatesTable.ITEMS.DOCUMENT_TYPE, (this.docType = val));
	}

	public boolean getAddressing(){
		return addressing;
	}
	public void setAddressing(boolean val){
		// Stored as 1 or 0, which the constructor reads back with the greater-than-zero test.
		table.setValue(TemplatesTable.ITEMS.ADDRESSING, (this.addressing = val)?1:0);
	}
	
	/**
	 * Сохранение шаблона как новой его версии
	 * @return новый шаблон (его новая версия)
	 * @throws DoceException
	 */
	public DoceTemplate saveAsNewVersion()throws DoceException{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document doc;
		try {
			doc = dbf.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e1) {
			throw new DoceException("", e1);
		}
		Element root = (Element) doc.appendChild(doc.createElement("root"));
		addElements(root,true);
		// Passing true as the clone flag creates replaceOnCloning, which the DoceRoutin handler
		// uses to tell clone reads from plain replication.
		DoceTemplate ret = new DoceTemplate(root,true,Rentario.getConnection());
		ret.setUniversalID(new DoceUID(DoceClass.DOCUMENT_TEMPLATE));
		
		try{
			Connection c = Rentario.getConnection();
			Savepoint savePoint = null;
			boolean autoCommit = c.getAutoCommit();
			// With auto-commit on, the method owns the transaction and commits at the end;
			// otherwise it runs inside the caller's transaction and can only roll back to its own
			// savepoint.
			if(autoCommit){
				c.setAutoCommit(false);
			}else{
				savePoint = c.setSavepoint();
			}
			try{
				ret.save();
				AbstractTable t = new TemplatesTable();
				t.setValue(TemplatesTable.ITEMS.VERSIONOF_LID, ret.getLID()).
					setWhere(Condition.createAnd().
							addEqual(t, TemplatesTable.ITEMS.LID, this.getLocalID()));
				PreparedStatement update = t.prepareUpdate(c);
				try{
					update.executeUpdate();
				}finally{
					update.close();
				}
				// Only commits a transaction it started itself; a caller's transaction is left
				// open for the caller to finish.
				if(autoCommit)c.commit();
			}catch(Exception e){
				if(savePoint==null){
					c.rollback();
				}else{
					c.rollback(savePoint);
				}
				throw e;
			}finally{
				// Auto-commit is switched back on only if it was on before, so a caller's setting
				// is left as it was.
				if(autoCommit)c.setAutoCommit(autoCommit);
			}
		}catch(Exception e){
			throw new DoceException("",e);
		}
		// From here on this object is retired: the setters, hasNoUpdates and save all use table,
		// so further work goes through the returned version.
		table = null;
		return ret;
	}

	/**
	 * Only flags the record for removal and saves the flag; the templates row itself is deleted
	 * later by removePendingFrom.
	 */
	public void delete() throws DoceException{
		super.setPendingRemove(true);
		save();
	}
	
	/**
	 * Запись изменений в базу данных и выполнение изменений базы данных
	 */
	public void save() throws DoceException{
		if(hasNoUpdates())return;
		Connection c = Rentario.getConnection();
		if(getCurrentAccess(Rentario.getCurrentUser())<100)
			throw new NoAccessException();
		try{
			Savepoint savePoint = null;
			boolean autoCommit = c.getAutoCommit();
			if(autoCommit){
				c.setAutoCommit(false);
			}else{
				savePoint = c.setSavepoint();
			}
			try{
				// Routines gathered from XML are written after the template row, in the same
				// transaction, and the list is cleared only after all of them succeed, so a failed
				// save keeps them for a retry.
				update(true);
				for(DoceRoutin r:unsavedRoutins)
					r.update();
				unsavedRoutins.clear();
				if(autoCommit)c.commit();
			}catch(Exception ae){
				if(savePoint==null){
					c.rollback();
				}else{
					c.rollback(savePoint);
				}
				throw new DoceException("",ae);
			}finally{
				if(autoCommit)c.setAutoCommit(autoCommit);
			}
		}catch(SQLException e){
			throw new DoceException("",e);
		}
	}

	/**
	 * True only when the superclass, the templates columns and the form all report no change.
	 */
	public boolean hasNoUpdates() {
		if(super.hasNoUpdates()
				&&table.hasNoUpdates()
				&&!form.isUpdated()) return true;
		else return false;
	}

	

	/**
	 * Returns the template's local id: the existing one, or the one assigned by the superclass on
	 * first write.
	 */
	protected int update(boolean setModified) throws DoceException{
		if(hasNoUpdates())return getLocalID();
		// The form is encoded before super.update so the new "form" string is part of the content
		// data written by the superclass.
		if(form.isUpdated()){
			try{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				TransformerFactory tf = TransformerFactory.newInstance();
				Base64OutputStream b64 = new Base64OutputStream(baos);
				tf.newTransformer().transform(new DOMSource(form.getDocument()), new StreamResult(b64));
				b64.close();
				getData("root").setString("form",new String(baos.toByteArray(),"UTF-8"));
			}catch(Exception e){
				throw new DoceException("",e);
			}
		}
		// An empty reader list marks the template as public, so every call re-derives public
		// access from the current ACL.
		super.setPublicAccess(getReaders().isEmpty());
		int lid = getLocalID();
		PreparedStatement st;
		try{
			// A zero local id means the record was never stored: the superclass insert yields the
			// id, which then becomes the key of the new templates row.
			if(lid==0){
				lid = super.update(setModified);
				table.setValue(TemplatesTable.ITEMS.LID, lid);
				st = table.prepareInsert();
			}else{
				super.update(setModified);
				((AbstractTable)table).getWhere().addEqual(table, TemplatesTable.ITEMS.LID, lid);
				st = table.prepareUpdate();
			}
			try{
				st.executeUpdate();
			}finally{
				st.close();
			}
		}catch(SQLException e){
			throw new DoceException("",e);
		}
		return lid;
	}

	/**
	 * Установка категории регистрации для шаблона
	 * @param category название категории
	 */
	public void setRegCategory(String category){
		this.table.setValue(TemplatesTable.ITEMS.REGISTER_CATEGORY, regCategory = category);
	}
	/**
	 * Возвращает категорию регистрации для шаблона
	 * @return категория регистрации
	 */
	public String getRegCategory(){
		return regCategory;
	}

	/**
	 * Установка способа поиска реестра для шаблона
	 * @param val способ поиска реестра
	 */
	public void setRegSearch(int val){
		this.table.setValue(TemplatesTable.ITEMS.REGISTER_SEARCHTYPE, regSearch = val);
	}
	
	/**
	 * Возвращает значение способа поиска реестра для шаблона
	 * @return
	 */
	public int getRegSearch(){
		return regSearch;
	}
	/**
	 * Указывает - в какую папку сохранять документы созданные на основании
	 * данного шаблона без явного указания папки
	 * @param folderId
	 */
	public void setDefaultFolder(int folderId){
		table.setValue(TemplatesTable.ITEMS.DEF_FOLDER_LID,this.folderId = folderId);
	}
	/**
	 * Возвращает папку для шаблона (в него будут сохранены созданные
	 * на основании этого шаблона документы)
	 * @return
	 * @throws DoceException 
	 */
	public DoceContainer getDefaultFolder() throws DoceException{
		if(folderId!=0)
			return ECM.getContainer(folderId);
		return null;
	}
	
	/**
	 * Указывает - в какую папку сначала сохранить документы созданные
	 * на основании данного шаблона
	 * @param folderId
	 */
	public void setTemporaryFolder(int folderId){
		table.setValue(TemplatesTable.ITEMS.TMP_FOLDER_LID, tmpFolderId = folderId);
	}
	/**
	 * Возвращает папку для временного размещения (сохранения)
	 * созданных на основании шаблона документов
	 * @return
	 * @throws DoceException 
	 */
	public DoceContainer getTemporaryFolder() throws DoceException{
		if(tmpFolderId!=0)
			return ECM.getContainer(tmpFolderId);
		return null;
	}
	
	/**
	 * Возвращает первый регламент шаблона
	 * @return
	 * @throws DoceException
	 */
	public DoceRoutin getFirstRoutin() throws DoceException{
		return new DoceRoutin(this);
	}
	
	/**
	 * Reads the file as UTF-8, parses it with external general and parameter entities turned off
	 * and without expanding entity references, turns Word XML into FO when needed, cleans the FO
	 * with walkTree and stores it with replaceFO.
	 */
	public void importXML(File xls, Connection c, String word2fo_xsl_path, boolean noVersion) throws DoceException {
		PushbackReader reader = null;
		try{
			InputStreamReader fileReader = new InputStreamReader(new FileInputStream(xls),"UTF-8");
			reader = new PushbackReader(fileReader);
			// Skips up to 16 leading characters until it meets '<' (character code 60) and pushes
			// that back, so a byte order mark or other text before the root does not reach the
			// parser. For example, BOM then '<' reads the BOM, then '<', which is unread.
			for(int i=0;i<16;i++){
				if(reader.read()==60){
					reader.unread(60);
					break;
				}
			}
			DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
			df.setFeature("http://xml.org/sax/features/external-general-entities", false);
			df.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			df.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = df.newDocumentBuilder();
			Document in = docBuilder.parse(new InputSource(reader));
			in.setStrictErrorChecking(false);
			TransformerFactory tFactory = TransformerFactory.newInstance();
			
			// An fo:root document is used as it is; a document with any other root element that is
			// not w:wordDocument also goes on unconverted.
			if("fo:root".equals(in.getDocumentElement().getNodeName())){
			}else if("w:wordDocument".equals(in.getDocumentElement().getNodeName())){
				// The first parse consumed the reader, so the file is opened again and the same
				// leading skip is repeated before the XSLT reads it.
				reader.close();
				fileReader = new InputStreamReader(new FileInputStream(xls),"UTF-8");
				reader = new PushbackReader(fileReader);
				for(int i=0;i<16;i++){
					if(reader.read()==60){
						reader.unread(60);
						break;
					}
				}
				File xsltFile = new File(word2fo_xsl_path);
				if(!xsltFile.exists()){
					throw new DoceException("файл перобразований (XSLT) не найден");
				}
				StringWriter transformBuff = new StringWriter();
				Transformer transformer = tFactory.newTransformer(new StreamSource(xsltFile));
				// The stylesheet is given versionParam 2.0; its output is buffered as a string and
				// parsed again so walkTree and replaceFO work on a DOM.
				transformer.setParameter("versionParam", "2.0");
				transformer.transform(new StreamSource(reader), new StreamResult(transformBuff));
				in = docBuilder.parse(new InputSource(new StringReader(transformBuff.toString())));
			}
			// Starts at the document's first child, normally the root element.
			walkTree(in.getFirstChild());
			replaceFO(in);
		}catch(Exception e){
			throw new DoceException("?",e);
		}finally{
			if(reader!=null) try{ reader.close(); }catch(Exception e){}
		}
	}
	
	/**
	 * Within the children of one node, collects a run of sibling fo:inline elements whose
	 * attributes match and joins their text into the first text child of the run's first inline.
	 * It removes the merged inlines and every fo:static-content child, and recurses into the other
	 * children that have children.
	 */
	private void walkTree(Node subtree) {
		NodeList nl = subtree.getChildNodes();
		// Removal is deferred to the end because the NodeList is live: removing during the loop
		// would shift indexes and skip siblings.
		Vector<Node> nodesToRemove = new Vector<Node>();
		// Holds the joined text of the current run; it is written back into lastInlineText
		// whenever the run ends.
		StringBuffer imploded = new StringBuffer();
		Node lastInline = null;
		Node lastInlineText = null;
		for(int i=0; i<nl.getLength(); i++){
			Node node = nl.item(i);
			if("fo:static-content".equalsIgnoreCase(node.getNodeName())){
				nodesToRemove.add(node);
			}else if("fo:inline".equalsIgnoreCase(node.getNodeName())){
				// The first inline of a run only records itself and its first direct text child;
				// if it has none, the text gathered for this run is later dropped.
				if(lastInline==null){
					lastInline = node;
					lastInlineText = null;
					NodeList tnl = node.getChildNodes();
					for(int j=0; j<tnl.getLength(); j++){
						if(tnl.item(j).getNodeType()==Node.TEXT_NODE){
							lastInlineText = tnl.item(j);
							break;
						}
					}
					if(lastInlineText!=null) imploded.append(lastInlineText.getTextContent());
					continue;
				}
				// Compares each attribute of the run's first inline with the same attribute of
				// this one, ignoring "language". Attributes present only on this node are not
				// checked, so the match is one-way.
				NamedNodeMap attrs0 = lastInline.getAttributes();
				NamedNodeMap attrs1 = node.getAttributes();
				boolean equals = true;
				for(int j=0;j<attrs0.getLength(); j++){
					String nodeName = attrs0.item(j).getNodeName();
					if("language".equals(nodeName)){
						continue;
					}
					Node node1 = attrs1.getNamedItem(nodeName);
					if(node1==null){
						equals = false;
						break;
					}
					if(!attrs0.item(j).getNodeValue().equals(node1.getNodeValue())){
						equals = false;
						break;
					}
				}
				// Even with matching attributes, an inline with a child whose leader-length parses
				// to a non-zero number (for example "12pt" gives 12) starts a new run instead of
				// being merged. Values the locale number format cannot parse are ignored.
				if(equals){
					NumberFormat nf = NumberFormat.getNumberInstance();
					NodeList leaders = node.getChildNodes();
					for(int j=0;j<leaders.getLength();j++){
						Node leader = leaders.item(j);
						NamedNodeMap la = leader.getAttributes();
						if(la!=null){
							Node ll = la.getNamedItem("leader-length");
							if(ll!=null){
								try{
									if(nf.parse(ll.getNodeValue()).floatValue()!=0){
										equals = false;
										break;
									}
								}catch(Exception e){
								}
							}
						}
					}
				}
				if(equals){
					// getTextContent takes all descendant text of the merged inline, so nested
					// markup inside it is flattened into the run's text.
					imploded.append(node.getTextContent());
					nodesToRemove.add(node);
				}else{
					// A non-matching inline closes the current run by writing its joined text,
					// then becomes the first inline of a new run.
					if(lastInlineText!=null) lastInlineText.setNodeValue(imploded.toString());
					imploded.delete(0, imploded.length());
					lastInline = node;
					lastInlineText = null;
					NodeList tnl = node.getChildNodes();
					for(int j=0; j<tnl.getLength(); j++){
						if(tnl.item(j).getNodeType()==Node.TEXT_NODE){
							lastInlineText = tnl.item(j);
							break;
						}
					}
					if(lastInlineText!=null) imploded.append(lastInlineText.getTextContent());
					
				}
			}else if(node.getNodeType()==Node.TEXT_NODE){
				// Whitespace-only text between inlines keeps the run open; any text with visible
				// characters closes it.
				if(lastInline!=null&&node.getTextContent().trim().length()>0){
					if(lastInlineText!=null)lastInlineText.setNodeValue(imploded.toString());
					imploded.delete(0, imploded.length());
					lastInline = null;
				}
				
			}else{
				// Any other node closes the run before recursing, so runs never span across
				// elements such as blocks.
				if(lastInline!=null){
					if(lastInlineText!=null)lastInlineText.setNodeValue(imploded.toString());
					imploded.delete(0, imploded.length());
					lastInline = null;
				}
				if(node.hasChildNodes()) walkTree(node);
			}
		}
		// Flushes a run that lasts until the last child.
		if(lastInline!=null){
			if(lastInlineText!=null)lastInlineText.setNodeValue(imploded.toString());
			imploded.delete(0, imploded.length());
		}
		if(nodesToRemove!=null){
			for(Node oldChild:nodesToRemove){
				subtree.removeChild(oldChild);
			}
		}
	}

	/**
	 * Устанавливает список читателей шаблона
	 * @param readers контакты, которым дается доступ на чтение шаблона
	 * @throws DoceException
	 */
	public void setReaders(Vector<DirName> readers) throws DoceException{
		for(AclEntry e:getACL4(10,DoceACL.PLAINS.BASE)){
			if(readers.contains(e)) continue;
			super.removeAccess(e, DoceACL.PLAINS.BASE);
		}
		for(DirName n:readers){
			super.setAccessLevel(n, 10, DoceACL.PLAINS.BASE);
		}
	}
	
	/**
	 * Возвращает список читателей шаблона 
	 * @return контакты которые имеют доступ на чтение шаблона
	 * @throws DoceException
	 */
	public Vector<DirName> getReaders() throws DoceException{
		// Copies the BASE entries at level 10 into a new vector; changing it does not change the
		// ACL.
		Vector<DirName> ret = new Vector<DirName>();
		for(AclEntry e: getACL4(10, DoceACL.PLAINS.BASE)){
			ret.add(e);
		}
		return ret;
	}
	
	/**
	 * Устанавливает список контактов для прав на редактирование
	 * @param readers
	 * @throws DoceException
	 */
	public void setEditors(Vector<DirName> readers) throws DoceException{
		for(AclEntry e:getACL4(100,DoceACL.PLAINS.MANAGER)){
			if(readers.contains(e)) continue;
			super.removeAccess(e, DoceACL.PLAINS.MANAGER);
		}
		for(DirName n:readers){
			super.setAccessLevel(n, 100, DoceACL.PLAINS.MANAGER);
		}
	}
	
	/**
	 * Возвращает список контактов которые имеют административный доступ к шаблон
	 * @return контакты которые имеют доступ на редактирования шаблона
	 * @throws DoceException если что-то пошло не так
	 */
	public Vector<DirName> getEditors() throws DoceException{
		Vector<DirName> ret = new Vector<DirName>();
		for(AclEntry e: getACL4(100, DoceACL.PLAINS.MANAGER)){
			ret.add(e);
		}
		return ret;
	}
	
	/**
	 * Возвращает текущий уровень доступа для заданного пользователя
	 * @param usr пользователь для определения уровня доступа
	 * @return уровень доступа (0-нет доступа, 10-просмотр, 100-административный)
	 * @throws DoceException если что-то пошло не так
	 */
	public int getCurrentAccess(Employee usr) throws DoceException {
		if(Rentario.getCurrentUser().equals(usr))
			return current_access_level;
		int level = 0;
		Integer[] allLids = usr.getFullAccess();
		Arrays.sort(allLids);
		for(AclEntry e:getACL4(DoceACL.PLAINS.BASE)){
			if(Arrays.binarySearch(allLids, e.getLID())<0) continue;
			if(level<e.getAccessLevel())
				level = e.getAccessLevel();
			if(level==100) break;
		}
		return level;
	}

	/**
	 * Добавляет указанный контакт в список читателей
	 * @param reader контакт который имеет доступ на чтение шаблона
	 * @throws DoceException если что-то пошло не так
	 */
	public void addReader(DirName reader) throws DoceException {
		super.setAccessLevel(reader, 10, DoceACL.PLAINS.BASE);
	}

	/**
	 * Удаляет указанный контакт из списка связанные с правами на чтение шаблона
	 * @param reader контакт который имеет доступ на чтение шаблона
	 * @throws DoceException если что-то пошло не так
	 */
	public void removeReader(DirName reader) throws DoceException {
		super.removeAccess(reader, DoceACL.PLAINS.BASE);
	}

	/**
	 * Получает массив всех шаблонов которые существуют в базе
	 * @return массив всех шаблонов которые существуют в базе
	 * @throws SQLException если что-то пошло не так
	 * @throws DoceException если что-то пошло не так
	 */
	public static Vector<DoceTemplate> getTemplatesList() throws SQLException, DoceException {
		SubjectsTable subj = new SubjectsTable();
		TemplatesTable templates = new TemplatesTable();
		AbstractTable select = getTable(
				new ContentTable(),
				subj,
				new ContentTable(),
				new SubjectsTable(),
				new ContentTable(),
				new SubjectsTable(), templates, false);
		select
		.setWhere(
				Condition.createAnd().add(select.getWhere()).
					addIsNull(templates, TemplatesTable.ITEMS.VERSIONOF_LID))
		.setOrder(
				subj, 
				SubjectsTable.ITEMS.TITLE,
				AbstractSelect.ORDERS.ASC);
		return load(select);
	}

	/**
	 * Extends the common content select with all template columns and an inner join on the local
	 * id, so only content that has a templates row is returned.
	 */
	public static AbstractTable getTable(
			ContentTable select,
			SubjectsTable selectSubjects,
			ContentTable creatorContent,
			SubjectsTable selectCreator,
			ContentTable modifierContent,
			SubjectsTable selectModifier,
			TemplatesTable templates, boolean asSuperuser
	) throws DoceException {
		AbstractTable ret = getTable(
				select,
				selectSubjects,
				creatorContent,
				selectCreator,
				modifierContent,
				selectModifier, asSuperuser);
		ret.addToResult(TemplatesTable.ITEMS.ANY, null, templates);
		ret.joinWith(
				select,
				templates,
				AbstractTable.JOINS.INNER,ContentTable.ITEMS.LID,
				TemplatesTable.ITEMS.LID);
		return ret;
	}

	/**
	 * Загружает заданный список (в виде таблицы) шаблонов
	 * @param select
	 * @return
	 * @throws SQLException
	 * @throws DoceException
	 */
	public static Vector<DoceTemplate> load(AbstractTable select) throws SQLException, DoceException {
		Vector<DoceTemplate> templates = new Vector<DoceTemplate>();
		PreparedStatement st = select.prepareSelect();
		try{
			ResultSet rs = st.executeQuery();
			while (rs.next())
				templates.add(new DoceTemplate(rs));
			rs.close();
		}finally{
			st.close();
		}
		return templates;
	}

	/**
	 * Writes a DoceTemplate element with the superclass fields and the template's own fields.
	 * Folders are written as universal ids, not local ids, so the FolderID and TmpFolderID
	 * handlers can resolve them with ECM.getContainer on import. The first routine and its next
	 * routines follow.
	 */
	protected void addElements(Element parentNode, boolean full) throws DoceException{
		Document doc = parentNode.getOwnerDocument();
		Element root = doc.createElement("DoceTemplate");
		parentNode.appendChild(root);
		super.addElements(root, full);
		Element p = doc.createElement("RegCategory");
		// Missing values still produce an empty element, so the set of child elements is the same
		// for every template.
		if(regCategory!=null)p.setTextContent(regCategory);
		root.appendChild(p);
		p = doc.createElement("RegSearch");
		p.setTextContent(Integer.toString(regSearch));
		root.appendChild(p);
		p = doc.createElement("FolderID");
		if(folderId!=0)
			p.setTextContent(ECM.getContainer(folderId).getUniversalID().toString());
		root.appendChild(p);
		p = doc.createElement("TmpFolderID");
		if(tmpFolderId!=0)
			p.setTextContent(ECM.getContainer(tmpFolderId).getUniversalID().toString());
		root.appendChild(p);
		p = doc.createElement("DocTopic");
		if(docTopic!=null)p.setTextContent(docTopic);
		root.appendChild(p);
		p = doc.createElement("DocType");
		if(docType!=0)p.setTextContent(Integer.toString(docType));
		root.appendChild(p);
		p = doc.createElement("Addressing");
		p.setTextContent(addressing?"true":"false");
		root.appendChild(p);
		DoceRoutin r = getFirstRoutin();
		if(r!=null){
			r.addElements(root,full);
			for(DoceRoutin chr:r.getNextRoutins(Rentario.getConnection()))
				chr.addElements(root,full);
		}
	}

	/**
	 * Maps child element names to setters and is seeded with the parent's handlers. Because each
	 * handler calls a public setter, a template read from XML carries pending column changes for
	 * save to write.
	 */
	protected static Hashtable<String, AbstractContent.XmlEntryHandler> xml_entries_handler = new Hashtable<String, AbstractContent.XmlEntryHandler>();
	static{
		xml_entries_handler.putAll(AbstractAclEnabledContent.xml_entries_handler);
		xml_entries_handler.put("RegCategory",new AbstractContent.XmlEntryHandler(){
			public void handle(Object object, Node node) throws DoceException {
				DoceTemplate me = (DoceTemplate)object;
				me.setRegCategory(node.getTextContent());
			}
		});
		xml_entries_handler.put("RegSearch",new AbstractContent.XmlEntryHandler(){
			public void handle(Object object, Node node) throws DoceException {
				DoceTemplate me = (DoceTemplate)object;
				me.setRegSearch(Integer.parseInt(node.getTextContent()));
			}
		});
		xml_entries_handler.put("FolderID",new AbstractContent.XmlEntryHandler(){
			public void handle(Object object, Node node) throws DoceException {
				DoceTemplate me = (DoceTemplate)object;
				me.setDefaultFolder(ECM.getContainer(node.getTextContent()).getLID());
			}
		});
		xml_entries_handler.put("TmpFolderID",new AbstractContent.XmlEntryHandler(){
			public void handle(Object object, Node node) throws DoceException {
				DoceTemplate me = (DoceTemplate)object;
				me.setTemporaryFolder(ECM.getContainer(node.getTextContent()).getLID());
			}
		});
		xml_entries_handler.put("DocTopic",new AbstractContent.XmlEntryHandler(){
			public void handle(Object object, Node node) throws DoceException {
				DoceTemplate me = (DoceTemplate)object;
				me.setDocTopic(node.getTextContent());
			}
		});
		xml_entries_handler.put("DocType",new AbstractContent.XmlEntryHandler(){
			public void handle(Object object, Node node) throws DoceException {
				DoceTemplate me = (DoceTemplate)object;
				me.setDocType(Integer.parseInt(node.getTextContent()));
			}
		});
		xml_entries_handler.put("Addressing",new AbstractContent.XmlEntryHandler(){
			public void handle(Object object, Node node) throws DoceException {
				DoceTemplate me = (DoceTemplate)object;
				me.setAddressing("true".equalsIgnoreCase(node.getTextContent()));
			}
		});
		// Each DoceRoutin element becomes a routine tied to this template, read in clone mode when
		// replaceOnCloning exists, and queued in unsavedRoutins until save.
		xml_entries_handler.put("DoceRoutin",new AbstractContent.XmlEntryHandler(){
			public void handle(Object object, Node node) throws DoceException {
				DoceTemplate me = (DoceTemplate)object;
				DoceRoutin r = new DoceRoutin(me);
				r.readFromNode(node,me.replaceOnCloning!=null,me.replaceOnCloning);
				me.unsavedRoutins.add(r);
			}
		});
	}
	
	/**
	 * Created only by the XML constructor with clone true; the DoceRoutin handler passes it to
	 * readFromNode for clone reads.
	 */
	private Hashtable<String, DoceUID> replaceOnCloning = null; 
	@Override
	public Node replicate(Document dom) throws DoceException {
		Element ret = dom.createElement("DoceTemplate");
		addElements(ret, true);
		return ret;
	}

	@Override
	public DoceTemplate replicate(Node node, Connection c) throws DoceException {
		NodeList nl = node.getChildNodes();
		for(int i=0;i<nl.getLength();i++){
			XmlEntryHandler h = xml_entries_handler.get(nl.item(i).getNodeName());
			if(h!=null) h.handle(this,nl.item(i));
		}
		DoceTemplate local = null;
		try{
			ContentTable content = new ContentTable();
			AbstractTable t = 
					getTable(content,
							new SubjectsTable(),
							new ContentTable(),
							new SubjectsTable(),
							new ContentTable(),
							new SubjectsTable(),
							new TemplatesTable(), true);
			t.setWhere(
					Condition.createAnd().add(t.getWhere()).
						addEqual(content, ContentTable.ITEMS.UID, getUniversalID().getBytes()).
						addEqual(content, ContentTable.ITEMS.CLASS_ID, getUniversalID().getClassID()));
			PreparedStatement st = t.prepareSelect(); 
			try{
				ResultSet rs = st.executeQuery();
				if(rs.first())
					local = new DoceTemplate(rs);
			}finally{
				st.close();
			}
		}catch(SQLException e){
			throw new DoceException(e.getMessage(), e);
		}
		if(local!=null){
			if(!local.getModified().before(getModified())) return local;
			replace(local);
		}
		return this;
	}
	
	/**
	 * Filled by the DoceRoutin handler and emptied by save once the routines are written.
	 */
	private Vector<DoceRoutin> unsavedRoutins = new Vector<DoceRoutin>();
	/**
	 * Builds a template from an element produced by addElements; unknown child names are skipped
	 * because only mapped handlers run.
	 */
	protected DoceTemplate(Node fromNode, boolean clone, Connection c) throws DoceException{
		super(DoceClass.DOCUMENT_TEMPLATE);
		try{
			if(clone) replaceOnCloning = new Hashtable<String, DoceUID>();
			NodeList nl = fromNode.getChildNodes();
			for(int i=0;i<nl.getLength();i++){
				XmlEntryHandler h = xml_entries_handler.get(nl.item(i).getNodeName());
				if(h!=null) h.handle(this,nl.item(i));
			}
		}catch(Exception e){
			throw new DoceException("?",e);
		}
	}
	
	/**
	 * Returns the visible latest templates grouped by the part of the display name before the
	 * first '/'. Example: "Letters/Outgoing" goes to tree["Letters"]["Outgoing"], while "Memo" or
	 * "/Memo" (slash at index 0) go to tree[""]. With no contact, all latest templates are
	 * returned.
	 */
	public static Hashtable<String, Hashtable<String, DoceUID>> getTemplates(DirName forContact, DoceDocument forDoc)throws DoceException{
		Hashtable<String, Hashtable<String, DoceUID>> tree = new Hashtable<String, Hashtable<String, DoceUID>>();
		ContentTable t_cnt = new ContentTable();
		SubjectsTable t_subj = new SubjectsTable();
		TemplatesTable t_templ = new TemplatesTable();
		AbstractTable select = getTable(
				t_cnt,
				t_subj,
				new ContentTable(),
				new SubjectsTable(),
				new ContentTable(),
				new SubjectsTable(), t_templ, false);
		Condition whereClause = Condition.createAnd().add(select.getWhere()).addIsNull(t_templ, TemplatesTable.ITEMS.VERSIONOF_LID);
		if(forContact!=null){
			if(forDoc!=null){
				// For a document of type 0, a non-addressing source template limits the list to
				// type-0 templates with the same topic, and an addressing one to addressing type-0
				// templates. Type 1 maps to type-2 templates and any other type to type-1
				// templates.
				if(forDoc.getType()==0){
					DoceTemplate t = forDoc.getTemplate();
					if(!t.getAddressing()){
						whereClause.
							addEqual(t_templ, TemplatesTable.ITEMS.DOCUMENT_TOPIC, t.getDocTopic()).
							addEqual(t_templ, TemplatesTable.ITEMS.DOCUMENT_TYPE, 0);
					}else{
						whereClause.
							addEqual(t_templ, TemplatesTable.ITEMS.ADDRESSING, 1).
							addEqual(t_templ, TemplatesTable.ITEMS.DOCUMENT_TYPE, 0);
					}
				}else if(1==forDoc.getType()){
					whereClause.
						addEqual(t_templ, TemplatesTable.ITEMS.ADDRESSING, 1).
						addEqual(t_templ, TemplatesTable.ITEMS.DOCUMENT_TYPE, 2);
				}else{
					whereClause.
						addEqual(t_templ, TemplatesTable.ITEMS.ADDRESSING, 1).
						addEqual(t_templ, TemplatesTable.ITEMS.DOCUMENT_TYPE, 1);
				}
			}else if(forContact.isStranger()){
				whereClause.
					addEqual(t_templ, TemplatesTable.ITEMS.ADDRESSING, 1).
					add(Condition.createOr().
						addEqual(t_templ, TemplatesTable.ITEMS.DOCUMENT_TYPE, 2).
						addEqual(t_templ, TemplatesTable.ITEMS.DOCUMENT_TYPE, 1));
			}else if(!(forContact instanceof Org)){
				whereClause.
					addEqual(t_templ, TemplatesTable.ITEMS.ADDRESSING, 1).
					addEqual(t_templ, TemplatesTable.ITEMS.DOCUMENT_TYPE, 0);
			}else{
				return tree;
			}
		}
		select.setWhere(whereClause);
		select.setOrder(t_subj, SubjectsTable.ITEMS.TITLE, AbstractSelect.ORDERS.ASC);
		try{
			Vector<DoceTemplate> templates = DoceTemplate.load(select);
			String root = "/";
			Hashtable<String, DoceUID> plain = new Hashtable<String, DoceUID>();
			Hashtable<String, DoceUID> last = null;
			for(DoceTemplate t:templates){
				String name = t.getDisplayName();
				int idx = name.indexOf('/');
				if(idx<1){plain.put(name, t.getUniversalID());continue;}
				// Only the previous prefix is compared, so grouping relies on the title ordering
				// above to bring names with the same prefix together.
				if(root.equals(name.substring(0, idx))){
					last.put(name.substring(idx+1), t.getUniversalID());
					continue;
				}
				root = name.substring(0, idx);
				last = new Hashtable<String, DoceUID>();
				last.put(name.substring(idx+1), t.getUniversalID());
				tree.put(root, last);
			}
			if(!plain.isEmpty())
				tree.put("", plain);
			templates.clear();
		}catch(Exception e){			
			throw new DoceException("Ошибка получения списка шаблонов",e);
		}
		return tree;
	}

	/**
	 * Same shortcut as the Employee overload: the current user gets the cached level, anyone else
	 * a level computed by the superclass.
	 */
	@Override
	public int getCurrentAccess(DirName user) throws DoceException {
		if(user.equals(Rentario.getCurrentUser()))
			return current_access_level;
		else
			return super.calculateAccess(user);
	}
	
	@Override
	public String getTextOnly() throws DoceException {
		return super.getDisplayName();
	}

	/**
	 * Looks a template up by class id and universal id bytes in the non-superuser view; returns
	 * null when no row is visible.
	 */
	protected static DoceContent find(DoceUID uid) throws DoceException {
		ContentTable cnt = new ContentTable();
		AbstractTable select = getTable(
				cnt,
				new SubjectsTable(),
				new ContentTable(),
				new SubjectsTable(),
				new ContentTable(),
				new SubjectsTable(),
				new TemplatesTable(), false);
		select.setWhere(Condition.createAnd().add(select.getWhere()).
				addEqual(cnt, ContentTable.ITEMS.CLASS_ID, uid.getClassID()).
				addEqual(cnt, ContentTable.ITEMS.UID, uid.getBytes()));
		DoceTemplate ret = null;
		try{
			PreparedStatement st = select.prepareSelect();
			try{
				ResultSet rs = st.executeQuery();
				if (rs.next())
					ret = new DoceTemplate(rs);
				rs.close();
			}finally{
				st.close();
			}
		}catch(SQLException e){
			throw new DoceException("", e);
		}
		return ret;
	}

	/**
	 * Same lookup by content local id, also null when nothing matches.
	 */
	protected static DoceTemplate find(int templateId) throws DoceException {
		ContentTable cnt = new ContentTable();
		AbstractTable select = getTable(
				cnt,
				new SubjectsTable(),
				new ContentTable(),
				new SubjectsTable(),
				new ContentTable(),
				new SubjectsTable(),
				new TemplatesTable(), false);
		select.setWhere(Condition.createAnd().add(select.getWhere()).
				addEqual(cnt, ContentTable.ITEMS.LID, templateId));
		DoceTemplate ret = null;
		try{
			PreparedStatement st = select.prepareSelect();
			try{
				ResultSet rs = st.executeQuery();
				if (rs.next())
					ret = new DoceTemplate(rs);
				rs.close();
			}finally{
				st.close();
			}
		}catch(SQLException e){
			throw new DoceException("", e);
		}
		return ret;
	}

	@Override
	public int getLID() {
		return getLocalID();
	}

	@Override
	protected void removePendingFrom(Date date) throws DoceException {
		if(super.isPendingRemove()&&super.getModified().before(date)){
			try{
				TTable t = new TTable();
				t.getWhere().addEqual(t, TemplatesTable.ITEMS.LID, getLocalID());
				PreparedStatement st = t.prepareDelete();
				try{
					st.executeUpdate();
				}finally{
					st.close();
				}
			}catch(SQLException e){
				throw new DoceException("",e);
			}
		}
		super.removePendingFrom(date);
	}
}
