/*
 * Represents a directory name attached to a document under a relation code (AUTHOR, SENDER or
 * RECIPIENT), where PENDING_DELETE (0) marks the link for removal. load reads the links of one or
 * more documents. Values are staged in the private CT table by the constructor and setRelation.
 * The static update then writes back each correspondent with staged values, choosing insert,
 * update or delete from isNew and relation.
 */
package org.rentario.dir;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.rentario.DoceException;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.DocCorrsTable;
import org.rentario.jdbc.tables.DocCorrsTable.ITEMS;

public class Correspondent extends DirNameImp{
    private static final long serialVersionUID = 1L;
    private int relation;
    /**
     * Stays 0 until the link is loaded or update runs.
     */
    private int docLID = 0;
    /**
     * True for objects built from a DirName; false once loaded or after a write succeeds, and it
     * decides insert versus update or delete.
     */
    private boolean isNew = true;
    public static final int PENDING_DELETE=0;
    public static final int AUTHOR = 1;
    public static final int SENDER = 2;
    public static final int RECIPIENT = 3;

    /*private table methods
    *
    *
    */
    private static class CT extends DocCorrsTable {
        private static final long serialVersionUID = 1L;
        /**
         * These overrides only call super; declaring them in this nested class puts them in this
         * package, so update can call these protected methods on table.
         */
        @Override
        protected PreparedStatement prepareUpdate() throws DoceException,
                SQLException {
            return super.prepareUpdate();
        }
        @Override
        protected PreparedStatement prepareInsert() throws DoceException,
                SQLException {
            return super.prepareInsert();
        }
        @Override
        protected PreparedStatement prepareDelete() throws SQLException,
                DoceException {
            return super.prepareDelete();
        }
    }
    private CT table = new CT();
    /*constructors
    *
    *
    *
    * */
    public Correspondent(DirName co, int rel) throws DoceException{
        super(co);
        setRelation(rel);
        // The link row takes the correspondent's own LID and its orgLid; the document LID is set
        // only at insert.
        table.setValue(ITEMS.CORR_LID, getLID());
        table.setValue(ITEMS.ORG_LID, orgLid);
    }
    /**Создаётся при загрузке корреспондентов документа*/
    private Correspondent(ResultSet rs) throws SQLException{
        super(rs);
        // Values go only into fields, not into table; isNew false routes any later write to an
        // update or a delete.
        relation = rs.getInt(DocCorrsTable.ITEMS.RELATION.getName());
        docLID = rs.getInt(DocCorrsTable.ITEMS.DOC_LID.getName());
        isNew = false;
    }

    /*static methods
    **
    **
    **
    **/
    public static Vector<Correspondent> load(Integer[] docLIDs) throws DoceException{
        Vector<Correspondent> ret = new Vector<Correspondent>();
        // No ids return an empty list: an empty set would add no condition.
        if(docLIDs.length == 0) return ret;
        DocCorrsTable select = new DocCorrsTable();
        select
            .addToResult(ITEMS.ANY, select)
            .setWhere(Condition.createAnd()
                .addInSet(select, ITEMS.DOC_LID, docLIDs));
        // expand extends the select through CORR_LID, the column that links each row to the
        // directory name read by super(rs).
        DirNameImp.expand(select, ITEMS.CORR_LID);
        final PreparedStatement st = select.prepareSelect();
        ResultSet rs;
        // Any SQLException from the query or from closing is rethrown as a DoceException with an
        // empty message.
        try{
        try{
            rs = st.executeQuery();
            while(rs.next()){
                ret.add(new Correspondent(rs));
            }
            rs.close();
        }finally{
            st.close();
        }
        }catch(SQLException e){throw new DoceException("", e);}
        return ret;
    }

    public static Vector<Correspondent> load(int docLID) throws DoceException{
        // LID 0 stands for no document, so no query is run.
        if(docLID == 0) return new Vector<Correspondent>();
        return load(new Integer[]{docLID});
    }

    /*
     *getters-setters
     *
     */
    public int getRelation(){
        return relation;
    }
    public int getDocLID(){
        return docLID;
    }
    public void setRelation(int rel){
        // Assigns the field and stages the same value in table in one expression.
        table.setValue(ITEMS.RELATION, relation = rel);
    }
    public boolean hasNoUpdates(){
        return table.hasNoUpdates();
    }

    /*
     *static update of document correspondents
     *
     * */
    public static void update(Vector<Correspondent> corrs, int docLID)
        throws SQLException,DoceException{
        // A null list is ignored, and correspondents whose table has nothing staged are skipped,
        // so unchanged loaded links are not written.
        if(corrs == null) return;
        for(Correspondent c: corrs)
            if(!c.hasNoUpdates())
                c.update(docLID);
    }

    /*private update method uses in static method update
    *
    **/
    private void update(int docLid) throws SQLException, DoceException{
        this.docLID = docLid;
        PreparedStatement st = null;
        // Four cases: relation 0 and never stored runs nothing; 0 and stored deletes by document
        // and correspondent LID; nonzero and new inserts with the document LID; nonzero, stored
        // and changed updates.
        if(relation == PENDING_DELETE){
            if(!isNew){
                table.setWhere(Condition.createAnd()
                    .addEqual(table, ITEMS.DOC_LID, docLID)
                    .addEqual(table, ITEMS.CORR_LID, getLID()));
                st = table.prepareDelete();
            }
        } else {
            if(isNew){
                table.setValue(ITEMS.DOC_LID, docLID);
                st = table.prepareInsert();
            } else if(!table.hasNoUpdates()) {
                table.setWhere(Condition.createAnd()
                        .addEqual(table, ITEMS.DOC_LID, docLID)
                        .addEqual(table, ITEMS.CORR_LID, getLID()));
                st = table.prepareUpdate();
            }
        }
        if(st != null)
            try{
                st.executeUpdate();
                // isNew turns false only after the statement succeeds; if it throws, the object
                // stays new and a later update inserts again.
                isNew = false;
            }finally{
                st.close();
            }
    }
}
