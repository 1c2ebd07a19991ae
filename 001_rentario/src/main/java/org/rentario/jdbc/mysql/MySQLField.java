/*
 * Renders a column reference in MySQL form, quoting table and field names in backticks except the
 * * wildcard. toString reuses the same rendering, so printing a field gives its SQL text.
 */
package org.rentario.jdbc.mysql;

import org.rentario.jdbc.AbstractField;

class MySQLField extends AbstractField {
	private static final long serialVersionUID = 1L;

	MySQLField(String t, String f){
		super(t, f);
	}
	MySQLField(String t, String f, String func, String aliase){
		super(t, f, func, aliase);
	}

	@Override
	protected void toFieldName(StringBuffer select) {
		// An alias wins and is written unquoted. Otherwise a null table type gives the field
		// alone, else `table`.`field`; e.g. table type cnt and field lid give `cnt`.`lid`.
		if (tableAlias!=null)
			select.append(tableAlias)
			.append(".")
			.append(getFieldOnly());
		else if (getTableType()==null)
			select.append(getFieldOnly());
		else select.append(getTableOnly())
			.append(".")
			.append(getFieldOnly());
	}
	@Override
	public String toString(){
		StringBuffer ret = new StringBuffer();
		toFieldName(ret);
		return ret.toString();
	}
	
	@Override
	public String getTableOnly(){
		return new StringBuffer()
			.append('`')
			.append(super.getTableType())
			.append('`')
			.toString();
	}
	
	@Override
	public String getFieldOnly(){
		if ("*".equals(fieldName)) return "*";
		return new StringBuffer()
			.append('`')
			.append(fieldName)
			.append('`')
			.toString();
	}
}
