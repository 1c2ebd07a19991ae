/*
 * Combines several table selects into one UNION query and turns it into a prepared statement.
 * prepareSqlSelect renders each member with its own alias, joins them with UNION, then appends
 * union-level grouping and sorting. prepareSelect applies dialect paging, prepares the statement
 * and binds every collected parameter by position. Grouping and ordering take items with a null
 * table, because the union exposes no alias of its own.
 */
package org.rentario.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.rentario.DoceException;
import org.rentario.base.Rentario;

public class UnionSelect extends AbstractSelect {
	private static final long serialVersionUID = 1l;
	private static final Logger LOGGER = Logger.getLogger(UnionSelect.class);

	public UnionSelect() {super();	}
	
	/**
	 * Member selects, rendered in insertion order.
	 */
	ArrayList<AbstractTable> tables = new ArrayList<AbstractTable>();
	public UnionSelect add(AbstractTable select){
		tables.add(select);
		return this;
	}
	
	@Override
	public PreparedStatement prepareSelect() throws DoceException {
		return prepareSelect(Rentario.getConnection());
	}

	/**
	 * Builds the SQL, applies the offset and limit through the provider, then binds parameters
	 * 1..n in collection order. If binding fails, the statement is closed before the error is
	 * rethrown. Any SQLException becomes a DoceException carrying the SQL text.
	 */
	public PreparedStatement prepareSelect(Connection c) throws DoceException {
		PreparedStatement pst = null;
		ArrayList<Object> requestParameters = new ArrayList<Object>();
		StringBuffer sql = prepareSqlSelect(1, requestParameters);
		SQL.getProvider().applyFrameConditions(sql, start, limit);
		if(LOGGER.isDebugEnabled()) LOGGER.debug(sql.toString());
		try {
			pst = c.prepareStatement(sql.toString());
			try {
				int offset = 0;
				for (Object val : requestParameters) {
					set(pst, ++offset, val);
				}
			} catch (SQLException e) {
				try {pst.close(); } catch (SQLException e1) {}
				throw e;
			}
		} catch (SQLException e) {
			throw new DoceException("Error by " + sql.toString(), e);
		}
		return pst;
	}

	
	/**
	 * Paging window handed to applyFrameConditions.
	 */
	private int start=0, limit=0;
	public UnionSelect setLimit(int limit){
		this.limit = limit;
		return this;
	}

	public UnionSelect setOffset(int start){
		this.start = start;
		return this;
	}

	@Override
	protected StringBuffer prepareSqlSelect(Integer counter,
			ArrayList<Object> requestParameters)
			throws DoceException {
		StringBuffer sql = new StringBuffer();
		boolean isFirst = true;
		// The union takes the first alias number and each member the next; starting from 1, the
		// union gets alias 1 and the members 2, 3 and so on.
		setTableAlias(counter++);
		for(AbstractTable t : tables){
			t.setTableAlias(counter++);
			if(isFirst) isFirst = false;
			else sql.append(" UNION ");
			sql.append(t.prepareSqlSelect(counter, requestParameters));
		}
		// Grouping and sorting apply to the whole union, after the last member.
		appendGrouping(sql, true);
		appendSorting(sql, true);
		return sql;
	}

	@Override
	protected String[] getTable() {
		return new String[]{"union_select"};
	}

	@Override
	String findTableAlias(SQLItem i) throws DoceException {
		return null;
	}

	/**
	 * Passes a null table so the item is not tied to any single member select.
	 */
	public UnionSelect setGrouping(SQLItem i){
		return (UnionSelect) super.setGrouping(null,i);
	}	
	
	public UnionSelect setOrder(SQLItem i, ORDERS order){
		return (UnionSelect) super.setOrder(null,i,order);
	}

}
