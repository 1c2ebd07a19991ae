/*
 * Base for query builders that produce SELECT SQL. It holds this table's alias in the query and
 * lists of sort and grouping items. It writes ORDER BY and GROUP BY clauses into a StringBuffer
 * and binds parameter values to a PreparedStatement. Subclasses supply the table names, the lookup
 * of column aliases and the main SQL text.
 */
package org.rentario.jdbc;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import org.rentario.DoceException;

public abstract class AbstractSelect implements Serializable{
	private static final long serialVersionUID = 1L;

	public enum ORDERS{NONE,ASC,DESC};
	private String tableAliaseInQuery = "UNDEFINED";
	String getTableAlias(){ return tableAliaseInQuery;};
	/**
	 * The alias is "T" plus the table number, quoted by the provider, so table 2 gives an enclosed
	 * T2. Until this is called the alias stays "UNDEFINED".
	 */
	void setTableAlias(int tableNo){
		tableAliaseInQuery = SQL.getProvider().enclose("T"+tableNo);
	}
	abstract protected String[] getTable();
	abstract public PreparedStatement prepareSelect() throws DoceException;
	abstract StringBuffer prepareSqlSelect(Integer tableNum,ArrayList<Object> keysValues) throws DoceException;
	AbstractField get(SQLItem field){
		return SQL.getProvider().getField(field.getTable(),field.getName()).setTableAliase(getTableAlias());

	}
	
	String getTableName(){
		return SQL.getProvider().enclose(getTable());
	}
	
	ArrayList<Sort> sort=new ArrayList<Sort>();
	public AbstractSelect setOrder(AbstractTable itemTable,SQLItem field,ORDERS order){
		sort.add(new Sort(itemTable, field, order));
		return this;
	}
	public void setOrder(OrderClause orderClause){
		for(Sort sortItem : orderClause) setOrder(sortItem.itemTable,sortItem.item,sortItem.order);
	}	
	/**
	 * When isFirst is true, " ORDER BY " is written before the first item and each later item is
	 * preceded by a comma. The method returns false once it has written anything and returns
	 * isFirst unchanged if there are no sort items.
	 */
	boolean appendSorting(StringBuffer select,boolean isFirst)throws DoceException{
		if(!sort.isEmpty()){
			for(Sort sortItem : sort){
				if(!isFirst)select.append(',');
				else{
					select.append(" ORDER BY ");	
					isFirst=false;
				}
				// A sort item with its own table is resolved through that table. Otherwise the
				// column is taken from this select, with its alias found by findTableAlias.
				if(sortItem.itemTable!=null)sortItem.itemTable.get(sortItem.item).toFieldName(select);
				else get(sortItem.item).setTableAliase(findTableAlias(sortItem.item)).toFieldName(select);
				// Any order other than DESC, including NONE, is written as ASC.
				if(sortItem.order==ORDERS.DESC)select.append(" DESC"); else select.append(" ASC");
			}
		}
		return isFirst;
	}
	
	/**
	 * Pairs an optional table with a field for use as a grouping item.
	 */
	static class TItem implements Serializable{
		private static final long serialVersionUID = 1L;
		AbstractTable itemTable=null;
		SQLItem item=null;
		TItem(AbstractTable itemTable, SQLItem field){
			this.itemTable=itemTable;
			this.item=field;
		}
	}
	protected ArrayList<TItem> group = new ArrayList<TItem>();
	public AbstractSelect setGrouping(AbstractTable itemTable,SQLItem field){
		group.add(new TItem(itemTable, field));
		return this;
	}
	/**
	 * Uses the same isFirst convention as appendSorting, but writes " GROUP BY ". Each column's
	 * alias is resolved through findTableAlias.
	 */
	boolean appendGrouping(StringBuffer select,boolean isFirst)throws DoceException{
		if(!group.isEmpty()){
			for(TItem groupItem : group){
				if(!isFirst)select.append(',');
				else{
					select.append(" GROUP BY ");	
					isFirst=false;
				}				
				get(groupItem.item).setTableAliase(findTableAlias(groupItem.item)).toFieldName(select);
			}
		}
		return isFirst;
	}
	
	abstract String findTableAlias(SQLItem field)throws DoceException;

	/**
	 * Binds by runtime type: null becomes SQL NULL, and a Date becomes a Timestamp with the same
	 * milliseconds. Values of any other type leave the parameter unset.
	 */
	void set(PreparedStatement ps,int fieldNo, Object value) throws SQLException{
		if(value==null)ps.setNull(fieldNo,java.sql.Types.NULL);
		else if(value instanceof String) ps.setString(fieldNo,(String)value);
		else if(value instanceof Integer) ps.setInt(fieldNo,(int)value);
		else if(value instanceof Date) ps.setTimestamp(fieldNo,new Timestamp(((Date)value).getTime()));
		else if(value instanceof byte[]) ps.setBytes(fieldNo,(byte[])value);
	}
}
