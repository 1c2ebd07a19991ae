/*
 * Represents plain ECM content rows and builds portal URLs for any AbstractContent. The two find
 * methods run the base content select filtered by LID, or by class and UID. The UID lookup builds
 * a DoceAttachment for attached files and links, and an EcmContentImpl for every other class.
 * getURL chooses the URL shape by class, and for attached files it asks the content for its file
 * name and open script. Replication is passed to the object that ECM returns for the same UID.
 */
package org.rentario.ecm;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.AbstractContent;
import org.rentario.base.DoceContent;
import org.rentario.base.Rentario;
import org.rentario.dir.DirName;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

class EcmContentImpl extends AbstractEcmContent {
    private static final long serialVersionUID = 1518624780166231406L;

    protected static EcmContentImpl find(int lid) throws DoceException {
        EcmContentImpl ret=null;
        ContentTable select = new ContentTable();
        // The return value is dropped: the query runs from select itself. Its existing WHERE is
        // kept by ANDing it with the LID test, rather than being replaced.
        getTable(select,
                new SubjectsTable(),
                new ContentTable(), new SubjectsTable(),
                new ContentTable(), new SubjectsTable(), false
        );
        select.setWhere(Condition.createAnd()
                .add(select.getWhere())
                .addEqual(select, ContentTable.ITEMS.LID, lid));
        try{
            PreparedStatement st = select.prepareSelect();
            try{
                ResultSet rs = st.executeQuery();
                if(rs.next()) ret = new EcmContentImpl(rs);
                rs.close();
            } finally {
            	st.close();
            }
        } catch (SQLException e) {
            throw new DoceException("", e);
        }
        return ret;
    }

    protected static AbstractEcmContent find(DoceUID uid) throws DoceException {
		AbstractEcmContent ret=null;
        ContentTable select = new ContentTable();
        getTable(select,
                new SubjectsTable(),
                new ContentTable(), new SubjectsTable(),
                new ContentTable(), new SubjectsTable(), false
        );
		select.setWhere(Condition.createAnd()
				.add(select.getWhere())
				.addEqual(select, ContentTable.ITEMS.CLASS_ID, uid.getClassID())
                .addEqual(select, ContentTable.ITEMS.UID, uid.getBytes()));
		try{
            PreparedStatement st = select.prepareSelect();
			try{
				ResultSet rs = st.executeQuery();
				// Only the class ID decides the Java type: ATTACHED_FILE and ATTACHED_LINK rows
				// become DoceAttachment, and every other class becomes EcmContentImpl. Null is
				// returned when no row matches.
				if(rs.next()) ret = uid.getClassID()==DoceClass.ATTACHED_FILE.getId()
						|| uid.getClassID()==DoceClass.ATTACHED_LINK.getId() ? new DoceAttachment(rs) : new EcmContentImpl(rs);
				rs.close();
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new DoceException("", e);
		}
		return ret;
        
    }

    EcmContentImpl(ResultSet rs) throws SQLException, DoceException {
    	super(rs);
    }

	/**
	 * Returns the access level stored when the row was read, whatever user is passed.
	 */
	@Override
	public int getCurrentAccess(DirName user) throws DoceException {
		return current_access_level;
	}

	/**
	 * ATTACHED_FILE returns the file text, while ATTACHED_LINK and PAGE return the text of the
	 * "data" document. DOCUMENT returns the file text when it has an attachment, otherwise the text
	 * of the "data" document. Every other class ends with display name and subject joined by a space.
	 */
	@Override
	public String getTextOnly() throws DoceException {
		switch(DoceClass.get(this.getUniversalID().getClassID())) {
        case DOCUMENT :
            if(super.hasAttachment())
                    return super.getFileText();
            else return super.getData("data").getDocument().getTextContent();
        case ATTACHED_FILE : return super.getFileText();
        case ATTACHED_LINK :
        case PAGE : return super.getData("data").getDocument().getTextContent();
        default : break;
        }
		return new StringBuffer().append(super.getDisplayName())
				.append(' ').append(super.getSubject()).toString();
	}

	@Override
	public int getLID(){return getLocalID();} 

	@Override
	public String[] getURL() {
		return getURL(this);
	}
	
    /**
     * Returns a one- or two-element array. The first element is always "portal/U/U" for the UID
     * string U. For ATTACHED_FILE and ATTACHED_LINK, a second element holds a script that opens
     * the target.
     */
    static String[] getURL(AbstractContent cnt) {
		String strUID = cnt.getUniversalID().toString();
		switch(DoceClass.get(cnt.getUniversalID().getClassID())){
		case ATTACHED_FILE :
			StringBuffer uri = new StringBuffer(); 
			uri.append("webdav/");
			uri.append(strUID);
			uri.append('/');
			
			// For a file named "a b.txt", URLEncoder gives "a+b.txt", so the URI becomes
			// "webdav/U/a+b.txt". The access level stays 0 if it cannot be read, and the name
			// falls back to "file" if encoding fails. Content that is not an AbstractEcmContent
			// keeps the URI "webdav/U/" with no file name.
			if (cnt instanceof AbstractEcmContent) {
				int level = 0;
				try {
					level = ((AbstractEcmContent)cnt)
							.getCurrentAccess(Rentario.getCurrentUser());
				} catch (DoceException e) {}
				try {
					uri.append(URLEncoder.encode(
							((AbstractEcmContent)cnt).getFileName(), "UTF-8" ));
				} catch (Exception e) {
					uri.append("file");
				}
				// If the content cannot produce its own open script, a generic portal_open call
				// that opens the WebDAV URI in a new window is returned instead.
				try {
					return new String[]{
						"portal/"+strUID+"/"+strUID,
						((AbstractEcmContent)cnt).getFileOpenScript(
								uri.toString(),	level)};
				} catch(DoceException e) {
					return new String[]{"portal/"+strUID+"/"+strUID,
							"portal_open('" + uri.toString() 
							+ "','_blank');"};
				}
			}
			return new String[]{"portal/"+strUID+"/"+strUID,
				"portal_open('" + uri.toString() + "','_blank');"};
		case ATTACHED_LINK :
			// Links open through the portal's "?redirect" address for the UID rather than through
			// WebDAV.
			return new String[]{"portal/"+strUID+"/"+strUID, "portal_open('portal/"+cnt.getUniversalID()+"?redirect','_blank');"};
		default :
			return new String[]{"portal/"+strUID+"/"+strUID};
		}
	}

	@Override
	public Node replicate(Document dom) throws DoceException {
		// Passed on to ECM's registered object for this UID. An exception is thrown if that object
		// is an EcmContentImpl, since calling it would re-enter this method.
		DoceContent dc = ECM.getContent(getUniversalID());
		if(dc instanceof EcmContentImpl)
				throw new DoceException("content can't be replicated");
		else return dc.replicate(dom);
	}

	@Override
	public DoceContent replicate(Node node, Connection c) throws DoceException {
		DoceContent dc = ECM.getContent(getUniversalID());
		if(dc instanceof EcmContentImpl)
				throw new DoceException("content can't be replicated");
		else return dc.replicate(node, c);
	}

}
