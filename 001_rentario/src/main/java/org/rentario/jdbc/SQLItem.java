/*
 * Names a column and its table; Condition uses the table name to pick the select or join that
 * resolves it.
 */
package org.rentario.jdbc;

import java.io.Serializable;

public interface SQLItem extends Serializable{
	public String getTable();
	public String getName();
}
