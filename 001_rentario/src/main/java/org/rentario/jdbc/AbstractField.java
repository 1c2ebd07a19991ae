/*
 * Describes one SQL column reference: its table, name, optional table alias, column alias and a
 * function template, and writes it into a SELECT clause. Subclasses write the bare column name;
 * toFieldsReference wraps it in the function and appends the alias. The setters return this so
 * they can be chained.
 */
package org.rentario.jdbc;

import java.io.Serializable;

public abstract class AbstractField implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private String table = null;
	protected String getTableType(){return table;};
	protected String fieldName;
	protected String tableAlias = null;
	protected String fieldAlias = null;
	protected String function = null;
	
	protected AbstractField(String table, String fieldName){
		this.table = table;
		this.fieldName = fieldName;
	}
	protected AbstractField(String table, String fieldName,String function, String alias){
		this.table = table;
		this.fieldName = fieldName;
		this.function = function;
		this.fieldAlias = alias;
	}
	AbstractField setFunction(String function){
		this.function = function;
		// Removing the function sets the alias back to the field name. Adding one while the alias
		// still equals the name gives a distinct alias, so field price becomes func_price.
		if(this.function==null)fieldAlias = fieldName;
		else if(fieldName.equals(fieldAlias))fieldAlias="func_"+fieldName;
		return this;
	}
	AbstractField setTableAliase(String tableAlias){
		this.tableAlias=tableAlias;
		return this;
	}
	protected abstract void toFieldName(StringBuffer select);
	void toFieldsReference(StringBuffer select){
		if(function ==null) toFieldName(select);
		else{
			// '?' in the function marks where the field name is inserted
			int idx=function.indexOf('?');
			// With no '?' (for example COUNT(*)) the function text replaces the column entirely,
			// and no field name is written.
			if(idx<0)select.append(function);
			else{
				select.append(function.substring(0,idx));
				toFieldName(select);
				select.append(function.substring(idx+1));
			}		
		}
		if(fieldAlias!=null) select.append(" AS `").append(fieldAlias).append('`');
	}
	
	public abstract String toString();
	public abstract String getTableOnly();
	public abstract String getFieldOnly();
}
