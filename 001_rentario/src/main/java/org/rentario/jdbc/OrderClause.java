/*
 * Ordered list of sort keys, each built from a table, an item and a direction.
 */
package org.rentario.jdbc;

import java.util.Vector;

public class OrderClause extends Vector<Sort> {
	private static final long serialVersionUID = 1l;

	public void add(AbstractTable t, SQLItem item, AbstractSelect.ORDERS order) {
		super.add(new Sort(t,item,order));
	}

}
