/*
 * Represents a document record: content joined to its documents row, plus a list of
 * correspondents. getTable extends the document select with every documents column, using an inner
 * join on LID. Correspondents are added through addCorrespondent and filtered by relation code 1,
 * 2 or 3 for authors, signers and recipients. Text comes from the attachment or from the text
 * nodes of the "root" data document, and replication is passed to ECM by local ID.
 */
package org.rentario.ecm;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.rentario.DoceException;
import org.rentario.base.DoceContent;
import org.rentario.base.DoceRecord;
import org.rentario.base.Rentario;
import org.rentario.dir.Correspondent;
import org.rentario.dir.DirName;
import org.rentario.dir.Employee;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.DocumentsTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class EcmDocImpl extends AbstractDocument implements DoceRecord {
    private static final long serialVersionUID = 1L;

    EcmDocImpl(ResultSet rs) throws SQLException, DoceException {
    	super(rs);
    }

    @Override
    public String getTextOnly() throws DoceException {
        String text = null;    	
        // Any failure is printed to standard error and null is returned.
        try {
            if(super.hasAttachment()) {
                text = super.getFileText(); 
            } else {
                StringWriter sw = new StringWriter();
                Node root = super.getData("root").getDocument()
                		.getDocumentElement();
                processTextOnly(root, sw);
                text = sw.toString();
            }
        } catch (Exception e) {
            System.err.println("Document "+getUniversalID()+" is incorrect!");
            e.printStackTrace();
        }
        return  text;
    }

    /**
     * Walks the children depth-first in document order and writes each text node followed by a
     * space. For example, <a>x<b>y</b></a> yields "x y ". Children that are not text nodes are
     * only recursed into, so comments and CDATA sections add nothing.
     */
    private void processTextOnly(Node node, StringWriter writer) {
        NodeList nodes = node.getChildNodes();
        for (int i=0; i<nodes.getLength(); i++){
            Node child = nodes.item(i);
            if(child.getNodeType()==Node.TEXT_NODE){
                writer.write(child.getTextContent());
                writer.write(' ');
            } else processTextOnly(child,writer);
        }
    }

	@Override
	public Node replicate(Document dom) throws DoceException {
		return ECM.getContent(super.getLocalID()).replicate(dom);
	}

	@Override
	public DoceContent replicate(Node node, Connection c) throws DoceException {
		return ECM.getContent(getLocalID()).replicate(node, c);
	}

	@Override
	public int getCurrentAccess(DirName user) throws DoceException {
		// Members of the DoceAdmins group get level 100 whatever the document. Otherwise the
		// stored level is used when the user is the current user, and a computed level for anyone
		// else.
		if(	user instanceof Employee &&
			((Employee)user).isMemberOf("DoceAdmins")) return 100;
		else if (Rentario.getCurrentUser().equals(user))
			return current_access_level;
		else return super.calculateAccess(user);
	}

	@Override
	public int getLID(){ 
		return super.getLocalID();
	}

	/**
	 * Each call builds a new Vector. It is empty when no correspondent with relation 1 has been
	 * added.
	 */
	@Override
	public Vector<DirName> getAuthors() throws DoceException {
		Vector<DirName> ret = new Vector<DirName>();
		for(Correspondent corr: corrs)
			if (corr.getRelation() == 1)
				ret.add(corr);
		return ret;
	}

	@Override
	public Vector<DirName> getSigners() throws DoceException {
		Vector<DirName> ret = new Vector<DirName>();
		for(Correspondent corr: corrs)
			if (corr.getRelation() == 2)
				ret.add(corr);
		return ret;
	}

	@Override
	public Vector<DirName> getRecipients() throws DoceException {
		Vector<DirName> ret = new Vector<DirName>();
		for(Correspondent corr: corrs)
			if (corr.getRelation() == 3)
				ret.add(corr);
		return ret;
	}

	static AbstractTable getTable(ContentTable select,
			SubjectsTable selectSubjects,
			ContentTable creatorContent, SubjectsTable selectCreator,
			ContentTable modifierContent, SubjectsTable selectModifier,
			DocumentsTable documents, boolean asSuperuser
	) throws DoceException {
		AbstractTable ret = AbstractDocument.getTable(select,
				selectSubjects, creatorContent,  selectCreator, 
				modifierContent, selectModifier, asSuperuser);
		// The INNER join drops content rows that have no matching documents row. A null alias is
		// passed together with ITEMS.ANY.
		ret.addToResult(DocumentsTable.ITEMS.ANY, null, documents)
			.joinWith(select, documents, AbstractTable.JOINS.INNER,
				ContentTable.ITEMS.LID, DocumentsTable.ITEMS.LID);
		
		return ret;
	}
	
	/**
	 * Keeps insertion order. addCorrespondent does not check for duplicates.
	 */
	private Vector<Correspondent> corrs = new Vector<Correspondent>();

	void addCorrespondent(Correspondent corr) {corrs.add(corr);}
}
