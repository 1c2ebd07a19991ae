/*
 * Holds one sort key: the item, the table it is resolved against, and the order direction.
 */
package org.rentario.jdbc;

import java.io.Serializable;

public class Sort implements Serializable {
	private static final long serialVersionUID = 1l;
	AbstractTable itemTable;
	SQLItem item;
	AbstractSelect.ORDERS order;
	public Sort(AbstractTable t,SQLItem i, AbstractSelect.ORDERS o){
		this.itemTable = t;
		this.item = i;
		this.order = o;
	}
}
