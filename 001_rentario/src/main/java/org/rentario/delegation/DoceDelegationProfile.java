/*
 * Holds the delegation rules of one owner, loaded from the rules table at construction, and lets
 * callers edit them in memory before save writes them back. Removing, moving and adding change
 * only the in-memory list and order numbers. Removed rules that already have rows are remembered
 * by unique id, so that save can delete those rows after saving the remaining rules. The object is
 * itself a table, and save builds its delete statements on it.
 */
package org.rentario.delegation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.rentario.DoceException;
import org.rentario.dir.Employee;
import org.rentario.jdbc.AbstractSelect;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.RulesTable;

/**
 * Класс для работы с набором правил делегирования для одного руководителя
 * */
public abstract class DoceDelegationProfile extends RulesTable {
    private static final long serialVersionUID = 1L;

    private Employee owner;
    private int type;
    /**
     * Kept in query order from readRules; moveRule swaps list positions and order values together.
     */
    private Vector<DoceDelegationRule> rules=new Vector<DoceDelegationRule>();
    /**
     * Unique ids of removed rules that already have rows; save clears them once every delete has
     * run.
     */
    private Vector<byte[]> removedRules=new Vector<byte[]>();

    protected  DoceDelegationProfile(Employee owner, int type) throws DoceException {
        this.owner=owner;
        this.type=type;
        // Reading here means constructing a profile queries the database at once.
        readRules();
    }

    /**
     * Returns the held list itself, so changes made through it are written by save.
     */
    protected Vector<DoceDelegationRule> rules() {
        return rules;
    }

    private void readRules() throws DoceException {
        try {
	    AbstractTable select=new RulesTable();
            select
                .addToResult(ITEMS.ANY,select)
                .setWhere(Condition.createAnd()
                    .addEqual(select,ITEMS.OWNER, Integer.valueOf(owner.getLID()))
                );
            // For TYPE_ANY only enabled rules are loaded, sorted by type and then order; for a
            // specific type, disabled rules are loaded too.
            if (type==DoceDelegationRule.TYPE_ANY) {
                select.getWhere()
                    .addGreate(select,ITEMS.ENABLED,Integer.valueOf(0));
                select.setOrder(select, ITEMS.TYPE, AbstractSelect.ORDERS.ASC)
                .setOrder(select,ITEMS.ORDER,AbstractSelect.ORDERS.ASC);
            }
            else {
                select.getWhere()
                    .addEqual(select,ITEMS.TYPE,Integer.valueOf(type));
                select.setOrder(select,ITEMS.ORDER,AbstractSelect.ORDERS.ASC);
            }
            PreparedStatement pst=select.prepareSelect();
            try {
                ResultSet rs=pst.executeQuery();
                while (rs.next()) rules.add(new DoceDelegationRule(rs));
                rs.close();
            }
            finally {pst.close();}
        } catch (SQLException e) {
            throw new DoceException("",e);
        }
    }

    public Employee getOwner() {
        return owner;
    }

    public int getRulesCount() {
        return rules.size();
    }

    public DoceDelegationRule getRule(int i) {
        return rules.get(i);
    }

    public void removeRule(int i) {
        DoceDelegationRule rule=rules.remove(i);
        // A rule that was never saved has no row, so it is simply dropped.
        if(!rule.isNew())
            removedRules.add(rule.getUniversalId());
    }

    /**
     *  Перемещение правила
     *
     * @param i - индекс правила
     * @param upper - смещение вверх, (-вн) смещение вниз
     * @return новый индекс правила
     */
    public int moveRule(int i,int upper) {
        DoceDelegationRule ruleFrom=rules.get(i);
        int orderFrom=ruleFrom.getOrder();
        // A positive upper moves the rule toward index 0, and the target is clamped, e.g. i=2,
        // upper=5 gives 0. With orders 10,20,30, moveRule(2,1) returns 1: positions keep 10,20,30,
        // but the last two rules change places. Rules in between never shift.
        int to=i-upper;
        if (to<0) to=0;
        else if(to>=rules.size()) to=rules.size()-1;
        DoceDelegationRule ruleTo=rules.get(to);
        ruleFrom.setOrder(ruleTo.getOrder());
        ruleTo.setOrder(orderFrom);
        rules.set(to,ruleFrom);
        rules.set(i,ruleTo);
        return to;
    }

    public abstract DoceDelegationRule createRule() throws DoceException;
    protected DoceDelegationRule _addRule() throws DoceException {
        // One more than the last rule's order, or 0 for an empty list; the rule stays in memory
        // only until save.
        int order=0;
        if (rules.size()>0)
            order=rules.lastElement().getOrder()+1;
        DoceDelegationRule rule=new DoceDelegationRule(owner,type,order);
        rules.add(rule);
        return rule;
    }

    public void save() throws DoceException {
        // Every kept rule saves itself before the removed rows are deleted.
        for (DoceDelegationRule rule:rules) rule.save();
        if (removedRules.size()>0) {
            try {
                for (byte[] uuid : removedRules) {
                    // Replaces this table's where clause for each UID, giving one delete statement
                    // per removed rule.
                    setWhere(Condition.createAnd()
                            .addEqual(this, ITEMS.UID, uuid));
                    PreparedStatement pst = prepareDelete();
                    try {
                        pst.executeUpdate();
                    } finally {
                        pst.close();
                    }
                }
                // Cleared only after all deletes succeed. After an SQLException the ids stay, and
                // a later save runs their deletes again.
                removedRules.clear();
            } catch (SQLException e) {
                throw new DoceException("", e);
            }
        }
    }
}
