/*
 * Builds and prepares SQL SELECT, COUNT, INSERT, UPDATE and DELETE statements for one table, with
 * optional joins to other tables or to nested selects. Callers set it up through chained setters:
 * result columns, joins, a where condition, paging, sorting and grouping from the superclass, and
 * column values through setValue. They then call a prepare method, which writes the SQL text and
 * collects the positional parameter values in the same pass. The parameter list always follows the
 * order in which placeholders appear in the text, and values are bound counting from 1. Table
 * aliases T1, T2 and so on are reassigned on every select rendering.
 */
package org.rentario.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.rentario.DoceException;
import org.rentario.base.Rentario;

public abstract class AbstractTable extends AbstractSelect implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER=Logger.getLogger(AbstractTable.class);

	/**
	 * OUTER has no case of its own in prepareSqlSelect, so it renders as a plain JOIN.
	 */
	public static enum JOINS {
		INNER,
		OUTER,
		LEFT,
		RIGHT
	}

	/**
	 * One join entry. joinedSelect is written either as a table name (joinWithTable) or as a
	 * parenthesised subselect. When joinByTable is set, it supplies the left-hand field in place
	 * of this table or the joined list.
	 */
	static class Join implements Serializable {
		private static final long serialVersionUID = 1L;
		JOINS joinType;
		SQLItem sourceItem;
		SQLItem joinedItem;
		/**
		 * Comparison code read by getJoinCondition: 0 '=', 1 '!=', 2 '>', 3 '<', 4 '>=', 5 '<='.
		 * Both join builders store 0.
		 */
		int condition;
		boolean joinWithTable;
		AbstractSelect joinedSelect;
		AbstractTable joinByTable;
	}
	/**
	 * Marker that setValue stores in place of a null value, so pending values are never null.
	 * fillParameters reaches its fallback for it and binds a VARCHAR null.
	 */
	private class NULL implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	protected ArrayList<ResultColumn> columns=new ArrayList<ResultColumn>();

	/**
	 * Row offset and page size passed to the SQL provider when a select is rendered. clearSQL
	 * resets limit to 0, not to 50.
	 */
	private int start=0;
	private int limit=50;

	protected ArrayList<Join> joins=new ArrayList<Join>();

	/**
	 * Never null: setWhere(null) and clearSQL both install a fresh empty AND condition.
	 */
	protected Condition whereCondition=Condition.createAnd();

	/**
	 * Provider-enclosed alias; it is null until setTableAlias runs and again after clearSQL.
	 */
	private String tableAliaseInQuery=null;

	public AbstractTable addToResult(SQLItem item, AbstractSelect t) {
		return addToResult(null, item, null, t);
	}

	public AbstractTable addToResult(SQLItem item, String aliase, AbstractSelect t) {
		return addToResult(null, item, aliase, t);
	}

	public AbstractTable addToResult(String sqlTemplate, SQLItem item, AbstractSelect t) {
		return addToResult(sqlTemplate, item, null, t);
	}

	public AbstractTable addToResult(String sqlTemplate, SQLItem item, String aliase, AbstractSelect t) {
		SQLItem[] items = {item};
		AbstractSelect tt[] = {t};
		addToResult(sqlTemplate, items, aliase, tt);
		return this;
	}

	/**
	 * Pairs every item with the same select t, so all items are aliased from that one table.
	 */
	public AbstractTable addToResult(String sqlTemplate, SQLItem[] items, AbstractSelect t) {
		AbstractSelect tt[]=new AbstractSelect[items.length];
		for(int i=0; i<items.length; i++) tt[i]=t;
		addToResult(sqlTemplate, items, null, tt);
		return this;
	}

	/**
	 * Every other SQLItem overload ends here. appendColumns aliases item i from select i, so items
	 * and t must have the same length.
	 */
	public AbstractTable addToResult(String sqlTemplate, SQLItem[] items, String aliase, AbstractSelect[] t) {
		columns.add(new ResultColumn(items, sqlTemplate, aliase, t));
		return this;
	}

	/**
	 * Literal column, rendered as a ? placeholder with val as its bound parameter.
	 */
	public AbstractTable addToResult(Integer val, String aliase) {
		columns.add(new ResultColumn(val, aliase));
		return this;
	}

	public AbstractTable addToResult(String val, String aliase) {
		columns.add(new ResultColumn(val, aliase));
		return this;
	}

	/**
	 * The joined table's own where condition, grouping and sorting are merged into this query. The
	 * left-hand field comes from bySelect when it is non-null.
	 */
	public AbstractTable joinWith(AbstractTable bySelect, AbstractTable joinedSelect, JOINS type, SQLItem selfItem, SQLItem joinedItem) {
		Join j=new Join();
		j.joinedSelect=joinedSelect;
		j.joinType=type;
		j.sourceItem=selfItem;
		j.joinedItem=joinedItem;
		j.joinWithTable=true;
		j.condition=0;
		j.joinByTable=bySelect;
		joins.add(j);
		return this;
	}

	/**
	 * The joined select is rendered as a nested subquery. Its where, grouping and sorting are not
	 * merged at this level, because those loops check joinWithTable.
	 */
	public AbstractTable joinWithSelect(AbstractTable bySelect, AbstractSelect joinedSelect, JOINS type, SQLItem selfItem, SQLItem joinedItem) {
		Join j=new Join();
		j.joinedSelect=joinedSelect;
		j.joinType=type;
		j.sourceItem=selfItem;
		j.joinedItem=joinedItem;
		j.joinWithTable=false;
		j.condition=0;
		j.joinByTable=bySelect;
		joins.add(j);
		return this;
	}

	public AbstractTable setWhere(Condition where) {
		if(where!=null){
			whereCondition=where;
		} else {
			whereCondition=Condition.createAnd();
		}
		return this;
	}

	public Condition getWhere() {
		return whereCondition;
	}

	public PreparedStatement prepareSelect() throws DoceException {
		return prepareSelect(Rentario.getConnection());
	}

	@Override
	public String toString() {
		StringBuffer sql;
		ArrayList<Object> requestParameters=new ArrayList<Object>();

		try {
			sql=prepareSqlSelect(1, requestParameters);
		} catch (DoceException e) {
			sql=new StringBuffer().append(e.getMessage());
		}
		SQL.getProvider().applyFrameConditions(sql, start, limit);
		return sql.toString();
	}

	/**
	 * Wraps the whole select, with joins and where, in SELECT COUNT(*) FROM (...) AS C0. It asks
	 * the provider for frame 0, 0 instead of start and limit, then writes the saved offset and
	 * limit back. It always uses Rentario.getConnection().
	 */
	public PreparedStatement prepareCountOf() throws DoceException {
		PreparedStatement pst=null;
		ArrayList<Object> requestParameters = new ArrayList<Object>();
		StringBuffer sql=prepareSqlSelect(1, requestParameters);
		int offset;
		int limit;
		sql.insert(0, "SELECT COUNT(*) FROM (").append(") AS C0");
		offset=this.start;
		limit=this.limit;
		SQL.getProvider().applyFrameConditions(sql, 0, 0);
		setOffset(offset);
		setLimit(limit);
		if(LOGGER.isDebugEnabled()){
			StringBuffer b=new StringBuffer();
			for (Object val : requestParameters) {
				b.append(',').append(val.toString());
			}
			LOGGER.debug(sql.toString()+" ["+b.toString()+"]");
		}

		try {
			pst = Rentario.getConnection().prepareStatement(sql.toString());
			// If binding fails, the statement is closed before the error is rethrown and wrapped
			// with the SQL text, so the caller never receives a half-bound statement.
			try {
				int offs=0;
				for (Object val : requestParameters) {
					offs++;
					set(pst, offs, val);
				}
			} catch (SQLException e) {
				try {
					pst.close();
				} catch (SQLException e1) {}
				throw e; 
			}
		} catch (SQLException e) {
			throw new DoceException("Error by "+sql.toString(), e);
		}
		return pst;
	}

	public PreparedStatement prepareSelect(Connection c) throws DoceException {
		return prepareSelect(c, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * The default overload uses forward-only, read-only cursors; type and concur are the JDBC
	 * ResultSet constants.
	 */
	public PreparedStatement prepareSelect(Connection c, int type, int concur) throws DoceException {
		PreparedStatement pst=null;
		ArrayList<Object> requestParameters = new ArrayList<Object>();
		StringBuffer sql=prepareSqlSelect(1, requestParameters);
		SQL.getProvider().applyFrameConditions(sql, start, limit);
		if(LOGGER.isDebugEnabled()){
			StringBuffer b=new StringBuffer();
			for (Object val : requestParameters) {
				b.append(',').append(val.toString());
			}
			LOGGER.debug(sql.toString()+" ["+b.toString()+"]");
		}
		try {
			pst = c.prepareStatement(sql.toString(), type, concur);
			try {
				int offs=0;
				for (Object val : requestParameters) {
					offs++;
					set(pst, offs, val);
				}
			} catch (SQLException e) {
				try {
					pst.close();
				} catch (SQLException e1) {}
				throw e; 
			}
		} catch (SQLException e) {
			throw new DoceException("Error by "+sql.toString(), e);
		}
		return pst;
	}

	/**
	 * Parameters are appended in placeholder order: literal columns, then the parameters of nested
	 * subselects, then this table's where, then each joined table's where. counter is passed by
	 * value, so increments here do not reach the caller. Example: counter 1 with two joins gives
	 * this table T1 and the joins T2 and T3; every nested subselect then starts from 4.
	 */
	StringBuffer prepareSqlSelect(Integer counter, ArrayList<Object> requestParameters) throws DoceException {
		StringBuffer select=new StringBuffer();
		boolean isFirst=true;
		select.append("SELECT ");
		// Aliases must exist before columns and ON clauses are written, because appendColumns and
		// getJoinCondition read them.
		setTableAlias(counter++);
		for(Join j: joins) {
			j.joinedSelect.setTableAlias(counter++);
		}
		appendColumns(select, true, requestParameters);
		select.append(" FROM ").append(getTableName()).append(" AS ").append(getTableAlias());
		for(Join j : joins) {
			switch(j.joinType) {
			case INNER: select.append(" INNER JOIN "); break;
			case LEFT: select.append(" LEFT JOIN "); break;
			case RIGHT: select.append(" RIGHT JOIN "); break;
			default: select.append(" JOIN "); break;
			}
			if(j.joinWithTable) {
				select.append(((AbstractTable)j.joinedSelect).getTableName()).
				append(" AS ").append(j.joinedSelect.getTableAlias()).
				append(" ON (").append(getJoinCondition(j, null)).append(')');
			} else {
				// The alias is read before the nested render. If the joined select is an
				// AbstractTable, its prepareSqlSelect re-aliases it from counter, while the AS and
				// ON here must keep the name assigned above.
				String aliasInJoin=j.joinedSelect.getTableAlias();
				select.
				append("( ").
				append(j.joinedSelect.prepareSqlSelect(counter, requestParameters)).
				append(" ) AS ").
				append(aliasInJoin).
				append(" ON (").
				append(getJoinCondition(j, aliasInJoin)).
				append(')');
			}
		}

		// This table's condition goes first; the conditions of joined tables follow, joined with
		// AND into the same WHERE clause, and their parameters are added in that same order.
		StringBuffer where=new StringBuffer();

		if(!whereCondition.isEmpty()) {
			whereCondition.prepareSql(this, where, counter, requestParameters, joins);
		}
		if(joins.size()>0) for(Join j: joins) {
			if(j.joinWithTable && (!((AbstractTable)j.joinedSelect).whereCondition.isEmpty())) {
				// The AND is added only when text already exists, so an empty own condition leaves
				// no leading AND.
				if(where.length()>0) where.append(" AND ");
				((AbstractTable)j.joinedSelect).
					whereCondition.
					prepareSql(((AbstractTable)j.joinedSelect), where, counter, requestParameters, joins);
			}
		}
		if(where.length()>0)
			select.append(" WHERE ").append(where);

		// Grouping and sorting each start with true. The returned flag is passed through the
		// joined tables so that each clause keyword and its separators are written once.
		isFirst=appendGrouping(select, true);
		for(Join j: joins) {
			if(j.joinWithTable) {
				isFirst=j.joinedSelect.appendGrouping(select, isFirst);
			}
		}
		isFirst=appendSorting(select, true);
		for(Join j: joins) {
			if(j.joinWithTable) {
				isFirst=j.joinedSelect.appendSorting(select, isFirst);
			}
		}
		return select;
	}

	/**
	 * Builds "left op right" for an ON clause. The left field comes from joinByTable if it is set.
	 * Otherwise it comes from this table when the item's table equals element 1 of getTable(), or
	 * else from the single joined select whose table matches; two matches throw a DoceException.
	 * For subselect joins, the right field is re-aliased to aliasInJoin.
	 */
	private String getJoinCondition(Join j, String aliasInJoin) throws DoceException {
		StringBuffer condition=new StringBuffer();
		if(j.joinByTable!=null) {
			j.joinByTable.get(j.sourceItem).toFieldName(condition);
		} else if(!j.sourceItem.getTable().equals(getTable()[1])){
			AbstractField af = null;
			for(Join jj: joins) {
				if(j.sourceItem.getTable().equals(jj.joinedSelect.getTable()[1])) {
					if(af==null) {
						af=jj.joinedSelect.get(j.sourceItem);
					} else {
						throw new DoceException("joined more than one table `"+j.sourceItem.getTable()+"` with field `"+j.sourceItem.getName()+"` and field in join condition have no table reference");
					}
				}
			}
			af.toFieldName(condition);
		} else {
			get(j.sourceItem).toFieldName(condition);
		}
		switch(j.condition) {
		case 0: condition.append('='); break;
		case 1: condition.append("!="); break;
		case 2: condition.append('>'); break;
		case 3: condition.append('<'); break;
		case 4: condition.append(">="); break;
		case 5: condition.append("<="); break;
		}
		AbstractField item=j.joinedSelect.get(j.joinedItem);
		if(aliasInJoin!=null) {
			item.setTableAliase(aliasInJoin);
		}
		item.toFieldName(condition);
		return condition.toString();
	}

	private void appendColumns(StringBuffer select, boolean isFirst, ArrayList<Object> columnsValues) {
		// With no result columns the list is *. Otherwise each column is a literal bound as ?, a
		// function template, or a plain field.
		if(columns.size()==0) {
			select.append("*");
		} else
			for(ResultColumn col : columns) {
				if(!isFirst){ 
					select.append(',');
				} else {
					isFirst = false;
				}
				if(col.val!=null){
					select.append("?");
					columnsValues.add(col.val);
				}else if(col.function!=null) {
					// Templates chain: the first item renders with col.function, and each later
					// item uses the previous output as its template. With two items, the second
					// item's rendering wraps the first's. Only the last buffer is appended.
					StringBuffer buff=null;
					for(int idx=0; idx<col.items.length; idx++) {
						String functionTemplate;
						if(buff==null) {
							functionTemplate=col.function;
						} else {
							functionTemplate=buff.toString();
						}
						buff=new StringBuffer();
						get(col.items[idx]).
							setFunction(functionTemplate).
							setTableAliase(col.select[idx].getTableAlias()).
							toFieldsReference(buff);
					}
					select.append(buff);
				} else {
					// For a field from another table, the first joined table (not subselect) with
					// a matching table supplies the alias. If none matches, no text is written for
					// this column.
					String itemTable=col.items[0].getTable();
					if(!itemTable.equals(col.select[0].getTable()[1])) {
						for(Join j: joins) {
							if(j.joinWithTable && itemTable.equals(j.joinedSelect.getTable()[1])) {
								get(col.items[0]).
								setTableAliase(j.joinedSelect.getTableAlias()).
								toFieldsReference(select);
								break;
							}
						}
					} else {
						get(col.items[0]).
						setTableAliase(col.select[0].getTableAlias()).
						toFieldsReference(select);
					}
				}
				if(col.aliase!=null) {
					select.append(" AS ").append(SQL.getProvider().enclose(col.aliase));
				}
			}
	}

	@Override
	String getTableAlias(){
		return tableAliaseInQuery;
	}

	@Override
	void setTableAlias(int index){
		// For example, index 2 gives the provider's enclosed form of "T2".
		tableAliaseInQuery=SQL.getProvider().enclose("T"+index);
	}

	public AbstractTable setOffset(int start) {
		this.start=start;
		return this;
	}
	public AbstractTable setLimit(int limit) {
		this.limit=limit;
		return this;
	}

	String progKey=null;
	String getProgKey() {
		return progKey;
	}
	void setProgKey(String key) {
		this.progKey=key;
	}

	/**
	 * Only sorting is cleared; grouping, joins and where are kept.
	 */
	public void clearOrder() {
		sort.clear();
	}

	/**
	 * A column is a literal when val is set. Otherwise function decides between a template and a
	 * plain field, and items[i] is paired with select[i].
	 */
	class ResultColumn implements Serializable {
		private static final long serialVersionUID = 1L;
		SQLItem[] items=null;
		String function=null;
		Object val=null;
		String aliase=null;
		AbstractSelect[] select=null;

		ResultColumn(SQLItem[] items, String function, String aliase, AbstractSelect[] select) {
			this.items=items;
			this.function=function;
			this.select=select;
			this.aliase=aliase;
		}

		ResultColumn(Object val, String aliase) {
			this.items=null;
			this.val=val;
			this.aliase=aliase;
		}
	}

	private class Update implements Serializable {
		private static final long serialVersionUID = 1L;
		SQLItem item;
		Object obj;

		Update(SQLItem item, Object obj) {
			this.item=item;
			this.obj=obj;
		}
	}

	/**
	 * Pending column values in the order each item was first set. That order fixes the column and
	 * placeholder order in INSERT and UPDATE.
	 */
	ArrayList<Update> update=new ArrayList<Update>();

	/**
	 * Maps each item to its index in update, so a repeated setValue replaces the value in place.
	 */
	HashMap<SQLItem, Integer> updateFields=new HashMap<SQLItem, Integer>();

	public boolean hasNoUpdates() {
		return update.isEmpty();
	}

	/**
	 * Example: setValue(a,1), setValue(b,2), setValue(a,3) leaves update as [a=3, b=2]. An item
	 * from another table only causes a printed stack trace; the value is still recorded.
	 */
	public AbstractTable setValue(SQLItem item, Object o) {
		Update uv;
		try {
			if(!getTable()[1].equals(item.getTable())) {
				new DoceException("you try to set "+item.getName()+" from "+item.getTable()+" in "+getTableName()+" table").printStackTrace();
			}
		} catch(Exception e) {};

		uv=new Update(item, o==null?new NULL():o);
		if(updateFields.containsKey(item)) {
			update.set(updateFields.get(item), uv);
		} else {
			update.add(uv);
			updateFields.put(item, update.size()-1);
		}
		return this;
	}

	/**
	 * Binds in list order starting at index 1. A Date is bound as a Timestamp with its
	 * milliseconds. Long, Double, BigDecimal and Boolean go through setObject. Any other type,
	 * including the NULL marker, is bound as a VARCHAR null.
	 */
	private void fillParameters(PreparedStatement pst, ArrayList<Object> requestParameters) throws SQLException {
		int idx=1;
		for(Object o : requestParameters) {
			if(o instanceof byte[]) pst.setBytes(idx++, (byte[])o); else 
				if(o instanceof Integer) pst.setInt(idx++, (Integer)o); else
				if(o instanceof Long || o instanceof Double || o instanceof BigDecimal || o instanceof Boolean) pst.setObject(idx++, o); else
					if(o instanceof Date) pst.setTimestamp(idx++, new Timestamp(((Date)o).getTime())); else
						if(o instanceof InputStream) pst.setBinaryStream(idx++, (InputStream)o); else
							if(o instanceof Reader) pst.setCharacterStream(idx++, (Reader)o); else
								if(o instanceof String) pst.setString(idx++, (String)o); else 
									pst.setNull(idx++, Types.VARCHAR);
		}
	}

	protected PreparedStatement prepareInsert() throws SQLException, DoceException {
		return prepareInsert(Rentario.getConnection());
	}

	/**
	 * The first call (pst null) builds the INSERT from the pending values and adds it as the first
	 * batch row. Later calls reuse that SQL and only rebind, so every row must set the same items
	 * in the same order as the first. Pending values are cleared after each row.
	 */
	protected PreparedStatement prepareInsertBath(PreparedStatement pst) throws SQLException, DoceException {
		if(pst==null) {
			pst=prepareInsert(Rentario.getConnection());
			pst.addBatch();
			update.clear();
			updateFields.clear();
			return pst;
		} else {
			ArrayList<Object> requestParameters=new ArrayList<Object>();
			for(Update item : update) {
				requestParameters.add(item.obj);
			}
			fillParameters(pst, requestParameters);
			pst.addBatch();
			update.clear();
			updateFields.clear();
			return pst;
		}
	}

	/**
	 * At least one pending value is required. With none, substring(1) on the empty field list
	 * throws StringIndexOutOfBoundsException; otherwise it drops the leading comma.
	 */
	public PreparedStatement prepareInsert(Connection connection) throws SQLException {
		ArrayList<Object> requestParameters=new ArrayList<Object>();
		PreparedStatement pst;
		StringBuffer fields=new StringBuffer();
		StringBuffer values=new StringBuffer();
		for(Update item : update) {
			fields.append(',').append(SQL.getProvider().enclose(item.item.getName()));
			values.append(",?");
			requestParameters.add(item.obj);
		}
		StringBuffer sql=new StringBuffer().append("INSERT INTO ").append(getTableName()).append(" ("+fields.substring(1)+") VALUES ("+values.substring(1)+")");
		SQL.getProvider().applyFrameConditions(sql, 0, 0);
		if(LOGGER.isDebugEnabled()){
			StringBuffer b=new StringBuffer();
			for (Object val : requestParameters) {
				b.append(',').append(val.toString());
			}
			LOGGER.debug(sql.toString()+" ["+b.toString()+"]");
		}
		pst= connection.prepareStatement(sql.toString());
		fillParameters(pst, requestParameters);
		return pst;
	}

	protected PreparedStatement prepareUpdate() throws SQLException, DoceException {
		return prepareUpdate(Rentario.getConnection());
	}

	/**
	 * Later rows rebind the SET values first and then the where values, which is the placeholder
	 * order prepareUpdate produced for the first row.
	 */
	protected PreparedStatement prepareUpdateBath(PreparedStatement pst) throws SQLException, DoceException {
		if(pst==null) {
			pst=prepareUpdate();
			pst.addBatch();
			update.clear();
			updateFields.clear();
			return pst;
		} else {
			ArrayList<Object> requestParameters=new ArrayList<Object>();
			for(Update item : update) {
				requestParameters.add(item.obj);
			}

			// builds the where clause only to collect its parameter values
			StringBuffer where=new StringBuffer();

			if(!whereCondition.isEmpty()) {
				whereCondition.prepareSql(this, where, 1, requestParameters, joins);
			}


			fillParameters(pst, requestParameters);
			pst.addBatch();
			update.clear();
			updateFields.clear();
			return pst;
		}
	}

	public PreparedStatement prepareUpdate(Connection connection) throws SQLException, DoceException {
		return prepareUpdate(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * SET parameters are collected before the where parameters, matching their positions in the
	 * text.
	 */
	protected PreparedStatement prepareUpdate(Connection connection, int type, int concur) throws SQLException, DoceException {
		ArrayList<Object> requestParameters=new ArrayList<Object>();
		PreparedStatement pst;
		StringBuffer fields=new StringBuffer();
		for(Update item : update) {
			fields.append(',').append(SQL.getProvider().enclose(item.item.getName())).append("=?");
			requestParameters.add(item.obj);
		}
		StringBuffer sql=new StringBuffer().append("UPDATE ").append(getTableName()).append(" SET ").append(fields.substring(1));

		StringBuffer where=new StringBuffer();

		if(!whereCondition.isEmpty()) {
			whereCondition.prepareSql(this, where, 1, requestParameters, joins);
		}


		if(where.length()>0)
			sql.append(" WHERE ").append(where);
		SQL.getProvider().applyFrameConditions(sql, 0, 0);
		if(LOGGER.isDebugEnabled()){
			StringBuffer b=new StringBuffer();
			for (Object val : requestParameters) {
				b.append(',').append(val.toString());
			}
			LOGGER.debug(sql.toString()+" ["+b.toString()+"]");
		}
		pst= connection.prepareStatement(sql.toString(), type, concur);
		fillParameters(pst, requestParameters);
		return pst;
	}

	protected PreparedStatement prepareDelete() throws SQLException, DoceException {
		return prepareDelete(Rentario.getConnection());
	}

	/**
	 * Without a where condition, the statement has no WHERE clause and affects every row of the
	 * table.
	 */
	public PreparedStatement prepareDelete(Connection connection) throws SQLException, DoceException {
		ArrayList<Object> requestParameters=new ArrayList<Object>();
		PreparedStatement pst;
		StringBuffer sql=new StringBuffer().append("DELETE FROM ").append(getTableName());

		StringBuffer where=new StringBuffer();

		if(!whereCondition.isEmpty()) {
			whereCondition.prepareSql(this, where, 1, requestParameters, joins);
		}


		if(where.length()>0)
			sql.append(" WHERE ").append(where);
		SQL.getProvider().applyFrameConditions(sql, 0, 0);
		if(LOGGER.isDebugEnabled()){
			StringBuffer b=new StringBuffer();
			for (Object val : requestParameters) {
				b.append(',').append(val.toString());
			}
			LOGGER.debug(sql.toString()+" ["+b.toString()+"]");
		}
		pst= connection.prepareStatement(sql.toString());
		fillParameters(pst, requestParameters);
		return pst;
	}

	/**
	 * Returns the instance to an empty configuration, including the superclass's grouping and
	 * sorting; limit becomes 0 rather than the initial 50.
	 */
	protected void clearSQL() {
		update.clear();
		updateFields.clear();
		group.clear();
		sort.clear();
		joins.clear();
		whereCondition=Condition.createAnd();
		columns.clear();
		start = 0;
		limit = 0;
		tableAliaseInQuery=null;
		progKey=null;
	}

	/**
	 * Only table joins are counted; subselect joins are ignored. Tables are compared using equals
	 * on whole getTable() results.
	 */
	public boolean isJoinedWith(AbstractSelect table) {
		for(Join j: joins) {
			if(j.joinWithTable && j.joinedSelect.getTable().equals(table.getTable())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Narrows the return type to AbstractTable so calls can keep chaining.
	 */
	@Override
	public AbstractTable setOrder(AbstractTable t, SQLItem item, AbstractSelect.ORDERS order) {
		super.setOrder(t, item, order);
		return this;
	}

	@Override
	public AbstractTable setGrouping(AbstractTable t, SQLItem item) {
		super.setGrouping(t, item);
		return this;
	}

	@Override
	String findTableAlias(SQLItem i) throws DoceException {
		if(i.getTable().equals(getTable()[1])) {
			return getTableAlias();
		}
		String af = null;
		for(Join j: joins) {
			if(i.getTable().equals(j.joinedSelect.getTable()[1])) {
				if(af==null) {
					af=j.joinedSelect.getTableAlias();
				} else {
					throw new DoceException("joined more than one table `"+i.getTable()+"` with field `"+i.getName()+"` and field in sql request have no table reference");
				}
			}
		}
		return af;
	}
}
