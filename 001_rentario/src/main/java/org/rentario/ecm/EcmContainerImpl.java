/*
 * Loads one container row through a joined select and exposes it as a DoceContainer, along with
 * the subject, class and UID of its parent row. getTable builds the select. The two get methods
 * add a WHERE clause on either the local ID or on the UID and class, run the query, and pass the
 * first row to the constructor, which reads the parent columns. Task containers use that parent
 * for their URL and display name. Replication is passed on to whatever ECM.getContainer returns
 * for the same UID.
 */
package org.rentario.ecm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.DoceContainer;
import org.rentario.base.DoceContent;
import org.rentario.dir.DirName;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

class EcmContainerImpl extends AbstractEcmContent implements DoceContainer {
    private static final long serialVersionUID = 1L;

    /**
     * Starts from the base content select, giving it fresh creator and modifier tables and false
     * as its last argument. It then adds the aliased columns parent_subject, parent_class and
     * parent_uid. Both joins match the container's PARENT_LID to the parent's LID, and both are
     * LEFT joins, so containers without a parent still come back with those columns NULL.
     */
    static AbstractTable getTable(	ContentTable containerContent,
    								SubjectsTable containerSubj,
                                    ContentTable taskDocContent,
                                    SubjectsTable taskDocSubj
    						) throws DoceException {
        AbstractTable select =
            AbstractEcmContent.getTable(containerContent, containerSubj,
                    new ContentTable(), new SubjectsTable(), 
                    new ContentTable(), new SubjectsTable(), false
            );
        return select.addToResult(SubjectsTable.ITEMS.TITLE,
                "parent_subject", taskDocSubj)
            .addToResult(ContentTable.ITEMS.CLASS_ID,
                "parent_class", taskDocContent)
            .addToResult(ContentTable.ITEMS.UID,
                "parent_uid", taskDocContent)
            .joinWith(containerContent, taskDocSubj, AbstractTable.JOINS.LEFT,
                    ContentTable.ITEMS.PARENT_LID, SubjectsTable.ITEMS.LID)
            .joinWith(containerContent, taskDocContent, AbstractTable.JOINS.LEFT,
                    ContentTable.ITEMS.PARENT_LID, ContentTable.ITEMS.LID);
    }
    
    /**
     * Returns null when no row has this LID; only the first row is read.
     */
    static EcmContainerImpl get(int localID) throws DoceException {
    	ContentTable containerContent = new ContentTable();
    	SubjectsTable containerSubj = new SubjectsTable(); 
    	ContentTable taskDocContent = new ContentTable();
    	SubjectsTable taskDocSubj = new SubjectsTable();
    	EcmContainerImpl ret = null;
    	AbstractTable select = getTable(containerContent, 
    			containerSubj, taskDocContent, taskDocSubj)
    			.setWhere( Condition.createAnd()
    						.addEqual(containerContent, 
    								ContentTable.ITEMS.LID, localID));
        // Any SQLException from preparing, executing or reading is rethrown as a DoceException.
        // The statement is closed in the finally block whether or not the query succeeds.
        try{
            PreparedStatement st = select.prepareSelect();
            try{
                ResultSet rs = st.executeQuery();
                if(rs.next()) 
                	ret = new EcmContainerImpl(rs);
                rs.close();
            } finally {
            	st.close();
            }
        } catch (SQLException e) {
            throw new DoceException("", e);
        }
        return ret;
    }

    static EcmContainerImpl get(DoceUID uid) throws DoceException {
    	ContentTable containerContent = new ContentTable();
    	SubjectsTable containerSubj = new SubjectsTable(); 
    	ContentTable taskDocContent = new ContentTable();
    	SubjectsTable taskDocSubj = new SubjectsTable();
    	EcmContainerImpl ret = null;
    	// The UID bytes and the class ID must both match, so equal bytes under a different class
    	// do not select the row.
    	AbstractTable select = getTable(containerContent, 
    			containerSubj, taskDocContent, taskDocSubj)
    			.setWhere( Condition.createAnd()
    					.addEqual(containerContent, 
    							ContentTable.ITEMS.UID, uid.getBytes())
    					.addEqual(containerContent, 
    							ContentTable.ITEMS.CLASS_ID, uid.getClassID()));
        try{
            PreparedStatement st = select.prepareSelect();
            try{
                ResultSet rs = st.executeQuery();
                if(rs.next()) 
                	ret = new EcmContainerImpl(rs);
                rs.close();
            } finally {
            	st.close();
            }
        } catch (SQLException e) {
            throw new DoceException("", e);
        }
        return ret;
    }

    /**
     * Both parent fields stay null unless the row's parent_class is nonzero.
     */
    private String parent_subject = null;
    private DoceUID parent_uid = null;

    
    protected EcmContainerImpl(ResultSet rs) throws SQLException, DoceException {
    	super(rs);
        int parentClass = rs.getInt("parent_class");
        // JDBC getInt returns 0 for SQL NULL, so 0 here means the left joins found no parent row.
        if(parentClass!=0){
            parent_subject = rs.getString("parent_subject");
            parent_uid = new DoceUID(DoceClass.get(parentClass),
                    rs.getBytes("parent_uid"));
        }
    }

	@Override
	public String[] getURL() {
		// For a task with a parent whose UID prints as P, and a task UID that prints as T, the
		// result is {"portal/P/P?task=T", "_self"}. A task without a parent gets two empty
		// strings. Any other class is handled by the shared content URL logic.
		if(super.getUniversalID().getClassID()
				==DoceClass.TASK.getId()){
        	if(parent_uid!=null) {
        		String strUID = parent_uid.toString();
        		return new String[] 
          		      {	"portal/"+strUID+"/"+strUID
          		      	+"?task="+getUniversalID().toString(), "_self"};
        	}
            return new String[] {"",""};
        }
		return EcmContentImpl.getURL(this);
	}
	
	@Override
	public int getHomeDepartmentLID() {
		return super.getHomeDepartmentLid(); 
	}
	
	@Override
	public String getDisplayName() throws DoceException {
        // For tasks the name comes from parent_subject. With no parent, the inherited
        // display name is used.
        if(super.getUniversalID().getClassID()
                ==DoceClass.TASK.getId() && parent_subject!=null){
            return "Задача по документу " + parent_subject;
        } else return super.getDisplayName();
    }
	
    @Override
	public int getCurrentAccess(DirName user) throws DoceException {
		// a user's own card is the container of his favourites, which he fills himself
		if (user.getLID() == getLID()) return 100;
		return super.calculateAccess(user);
	}
    
	@Override
	public int getLID(){return getLocalID();} 

	/**
	 * Containers supply no text of their own.
	 */
	@Override
	public String getTextOnly() throws DoceException {
		return null;
	}

	@Override
	public Node replicate(Document dom) throws DoceException {
		// Replication goes to the object ECM registers for this UID. If that object is itself an
		// EcmContainerImpl, calling it would re-enter this same method, so an exception is thrown
		// instead.
		DoceContainer dc = ECM.getContainer(getUniversalID());
		if(dc instanceof EcmContainerImpl)
				throw new DoceException("content can't be replicated");
		if(dc instanceof DoceContent)
				return ((DoceContent)dc).replicate(dom);
		else throw new DoceException("content can't be replicated");
	}

	@Override
	public DoceContent replicate(Node node, Connection c) throws DoceException {
		DoceContainer dc = ECM.getContainer(getUniversalID());
		if(dc instanceof EcmContainerImpl)
				throw new DoceException("content can't be replicated");
		if(dc instanceof DoceContent)
				return ((DoceContent)dc).replicate(node, c);
		else throw new DoceException("content can't be replicated");
	}
    
}
