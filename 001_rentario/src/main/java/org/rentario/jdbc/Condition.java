/*
 * Builds a tree of SQL WHERE predicates and renders it as a parameterized SQL fragment. The public
 * add methods append Clause records to one list. A Condition joins its clauses either all with AND
 * or all with OR, depending on which factory created it. prepareSql walks the clauses in insertion
 * order and writes each one as a parenthesized term into the caller's buffer. It appends bind
 * values to the caller's list in the same order as their '?' markers, recursing into nested
 * conditions and subselects. Field names are resolved through the given select, its joins, or an
 * explicit table.
 */
package org.rentario.jdbc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.rentario.DoceException;

public class Condition implements Serializable {
	private static final long serialVersionUID = 1l;

	/**
	 * Operator codes stored in Clause.op. UNDEFINED marks a plain nested condition or a template
	 * clause, and NOT marks a negated nested condition.
	 */
	static final int UNDEFINED = -1;
	static final int EQUALS = 0;
	static final int NOT_EQUALS = 1;
	static final int GREATE = 2;
	static final int LOWER = 3;
	static final int GREATE_OR_EQUALS = 4;
	static final int LOWER_OR_EQUALS = 5;
	static final int LIKE = 6;
	static final int NOT_LIKE = 7;
	static final int NOT = 8;
	static final int IN = 9;
	static final int NOT_IN = 10;
	static final int EXISTS = 11;
	static final int NOT_EXISTS = 12;

	/**
	 * Connective codes held in type and written between this condition's rendered clauses.
	 */
	protected final static int AND = 0;
	protected final static int OR = 1;
	
	private int type;
	protected Condition(int type){
		this.type = type;
	}
	public static Condition createAnd() {
		return new Condition(AND);
	}
	public static Condition createOr() {
		return new Condition(OR);
	}
	
	/**
	 * Clauses in insertion order; both the rendered SQL and the bind-value order follow it.
	 */
	private ArrayList<Clause> clauses = new ArrayList<Clause>();
	public Condition add(Condition value) {
		clauses.add(new Clause(UNDEFINED,null,value,null));
		return this;
	}
	public Condition addNot(Condition value) {
		clauses.add(new Clause(NOT,null,value,null));
		return this;
	}
	private Condition add(SQLItem fieldName,int op,Object value,AbstractTable t) {
		clauses.add(new Clause(op,fieldName,value,t));
		return this;
	}

	/**
	 * Appends each clause to sb in parentheses and adds bind values to values in the order their
	 * '?' appear. Example: an AND condition built with addEqual(t,a,5) then addLike(t,b,"x%")
	 * yields (<a>=?)AND(<b> LIKE ?) with values [5, "x%"].
	 */
	protected void prepareSql(AbstractSelect t, StringBuffer sb,
			Integer counter, ArrayList<Object> values, ArrayList<AbstractTable.Join> joins)
					throws DoceException {
		boolean first = true;
		String plus;
		for(Clause c : clauses) {
			// A nested condition with no clauses is dropped entirely, so it also does not use up
			// the first position that suppresses the connective.
			boolean skip = false;
			if(c.val!=null && c.val instanceof Condition) {
				skip = ((Condition)c.val).isEmpty();
			}
			if(!skip) {
				if(first) {
					first=false;
					plus = "";
				} else {
					// The connective is written without spaces; the parentheses on both sides keep
					// the SQL tokens apart.
					switch(type) {
					case AND:
						plus = "AND";
						break;
					default:
						plus = "OR";
					}
				}
				sb.append(plus);
				sb.append('(');

				// No lookup for clauses without an item (nested, template, EXISTS); an explicit
				// table wins; otherwise the item is searched in the select and then its joins.
				AbstractField field = ( c.item==null? null :
						( c.table==null ? findTableField(t,c.item,joins) :
							c.table.get(c.item)));

				// A null value renders IS NULL for EQUALS and NOT ... IS NULL for any other
				// operator, adding no bind value; addIsNull and addNotIsNull rely on this.
				if(c.val==null) {
					if(c.op==EQUALS) {
						sb.append(field.toString()).append(" IS NULL");
					} else {
						sb.append("NOT ").append(field.toString()).append(" IS NULL");
					}
				} else if(c.val instanceof Condition) {
					// Only clauses added through addNot get the prefix; the nested condition
					// writes its own parenthesized terms inside this clause's parentheses.
					if(c.isNot()) sb.append("NOT ");
					((Condition)c.val).prepareSql(t, sb, counter, values, joins);
				} else if(c.val instanceof Frase) {
					// Each '?' in the template is matched to the next object. SQLItem objects
					// replace their '?' with the field text from the select. Other objects keep
					// the '?', become bind values, and move offset past it. Example: "? > ?" with
					// [item, 10] becomes "<field> > ?" and adds 10.
					Frase p = (Frase)c.val;
					StringBuffer fb = new StringBuffer(p.template);
					int offset = 0;
					for(Object o : p.objects){
						int idx = fb.indexOf("?", offset);
						if(o instanceof SQLItem) {
							fb.deleteCharAt(idx);
							fb.insert(idx, t.get((SQLItem) o).toString());
						} else {
							values.add(o);
							offset = idx+1;
						}
					}
					sb.append(fb);
				} else {
					// EXISTS and NOT EXISTS write no field, since those clauses carry no item.
					switch(c.op) {
					case EQUALS:
						sb.append(field.toString()).append("=");
						break;
					case NOT_EQUALS:
						sb.append(field.toString()).append("!=");
						break;
					case GREATE:
						sb.append(field.toString()).append(">");
						break;
					case LOWER:
						sb.append(field.toString()).append("<");
						break;
					case GREATE_OR_EQUALS:
						sb.append(field.toString()).append(">=");
						break;
					case LOWER_OR_EQUALS:
						sb.append(field.toString()).append("<=");
						break;
					case LIKE:
						sb.append(field.toString()).append(" LIKE ");
						break;
					case NOT_LIKE:
						sb.append("NOT ").append(field.toString()).append(" LIKE ");
						break;
					case IN:
						sb.append(field.toString()).append(" IN");
						break;
					case NOT_IN:
						sb.append("NOT ").append(field.toString()).append(" IN");
						break;
					case EXISTS:
						sb.append("EXISTS");
						break;
					case NOT_EXISTS:
						sb.append("NOT EXISTS");
						break;
					}

					// A subselect is inlined and its bind values join the shared list. A Join
					// renders the other table's field with no bind value. An array becomes a list
					// of markers. Anything else becomes a single bind value.
					if(c.val instanceof AbstractSelect) {
						sb.append('(').append(((AbstractSelect)c.val).prepareSqlSelect(counter++, values)).append(')');
					} else if(c.val instanceof Join) {
						Join j = (Join)c.val;
						sb.append(j.table.get(j.item).toString());
					} else if(c.val instanceof Object[]) {
						if(((Object[])c.val).length>0) {
							sb.append('(');
							for(Object val: (Object[])c.val){
								sb.append('?').append(',');
								values.add(val);
							}
							// Removes the trailing comma left by the loop; three values give
							// (?,?,?).
							sb.deleteCharAt(sb.length()-1);
							sb.append(')');
						}
					} else {
						sb.append('?');
						values.add(c.val);
					}
				}
				sb.append(')');
			}
		}
	}

	/**
	 * Looks first at the second entry of the select's getTable(), then at joined selects. Returns
	 * null when nothing matches, and throws when two joins share the table name because the
	 * reference would be ambiguous.
	 */
	private AbstractField findTableField(AbstractSelect t, SQLItem item, ArrayList<AbstractTable.Join> joins) throws DoceException {
		if(item.getTable().equals(t.getTable()[1])) {
			return t.get(item);
		}
		AbstractField af = null;
		for(AbstractTable.Join j : joins){
			if(item.getTable().equals(j.joinedSelect.getTable()[1])) {
				if(af == null){
					af = j.joinedSelect.get(item);
				} else {
					throw new DoceException("joined more than one table `" +
							item.getTable() + "` with field `" + item.getName() +
							"` and field in where condition have no table reference"
							);
				}
			}
		}
		return af;
	}

	/**
	 * Right-hand side of a column-to-column comparison: an item resolved against its own table,
	 * adding no bind value.
	 */
	private class Join implements Serializable {
		private static final long serialVersionUID = 1l;
		SQLItem item;
		AbstractTable table;
		Join(SQLItem item, AbstractTable table) {
			this.item = item;
			this.table = table;
		}
	}

	/**
	 * One predicate: operator, left-hand item, right-hand value (literal, array, subselect, Join,
	 * Frase or nested Condition) and the optional table that resolves the item.
	 */
	private static class Clause implements Serializable {
		private static final long serialVersionUID = 1l;
		int op = Condition.UNDEFINED;
		SQLItem item = null;
		Object val = null;
		AbstractTable table = null;
		Clause(int op, SQLItem item, Object val, AbstractTable t) {
			this.op = op;
			this.item = item;
			this.val = val;
			this.table = t;
		}
		/**
		 * Used for EXISTS and template clauses, which carry no table.
		 */
		Clause(int op, SQLItem item, Object val) {
			this.op = op;
			this.item = item;
			this.val = val;
		}
		boolean isNot() {
			if(op==Condition.NOT) return true;
			return false;
		}
	}

	/**
	 * Expands to a nested OR of equalities, one per element; null or empty input adds nothing.
	 * Example: [1,2] gives ((<f>=?)OR(<f>=?)) with values 1 and 2.
	 */
	public Condition addInSet(AbstractTable t, SQLItem fieldName, Object[] a) {
		if(a == null || a.length<=0)
			return this;
		Condition orClause = createOr();
		for(int i=0;i<a.length;i++){
			orClause.clauses.add(new Clause(Condition.EQUALS,fieldName,a[i],t));
		}
		add(orClause);
		return this;
	}
	/**
	 * Nested AND of inequalities, one per element; null or empty input adds nothing.
	 */
	public Condition addNotInSet(AbstractTable t, SQLItem fieldName, Object[] a) {
		if(a == null || a.length<=0)
			return this;
		Condition andClause = createAnd();
		for(Object o : a){
			andClause.clauses.add(new Clause(Condition.NOT_EQUALS,fieldName,o,t));
		}
		add(andClause);
		return this;
	}
	/**
	 * The String cast picks an overload; the null value makes prepareSql render IS NULL.
	 */
	public Condition addIsNull(AbstractTable t, SQLItem item) {
		addEqual(t,item,(String)null);
		return this;
	}
	public Condition addNotIsNull(AbstractTable t, SQLItem item) {
		addNotEqual(t,item,(String)null);
		return this;
	}
	public Condition addEqual(AbstractTable t, SQLItem item, Integer val) {
		add(item,EQUALS,val,t);return this;
	}
	public Condition addEqual(AbstractTable t, SQLItem item, String val) {
		add(item,EQUALS,val,t);return this;
	}
	public Condition addEqual(AbstractTable t, SQLItem item, byte[] val) {
		add(item,EQUALS,val,t);return this;
	}
	public Condition addEqual(AbstractTable t, SQLItem item, Date val) {
		add(item,EQUALS,val,t);return this;
	}
	public Condition addNotEqual(AbstractTable t, SQLItem item, Integer val) {
		add(item,NOT_EQUALS,val,t);return this;
	}
	public Condition addNotEqual(AbstractTable t, SQLItem item, String val) {
		add(item,NOT_EQUALS,val,t);return this;
	}
	public Condition addNotEqual(AbstractTable t, SQLItem item, byte[] val) {
		add(item,NOT_EQUALS,val,t);return this;
	}
	public Condition addNotEqual(AbstractTable t, SQLItem item, Date val) {
		add(item,NOT_EQUALS,val,t);return this;
	}
	public Condition addLike(AbstractTable t, SQLItem item, String val) {
		add(item,LIKE,val,t);return this;
	}
	public Condition addNotLike(AbstractTable t, SQLItem item, String val) {
		add(item,NOT_LIKE,val,t);return this;
	}
	public Condition addGreate(AbstractTable t, SQLItem item, Date val) {
		add(item,GREATE,val,t);return this;
	}
	public Condition addGreate(AbstractTable t, SQLItem item, Integer val) {
		add(item,GREATE,val,t);return this;
	}
	public Condition addLower(AbstractTable t, SQLItem item, Date val) {
		add(item,LOWER,val,t);return this;
	}
	public Condition addLower(AbstractTable t, SQLItem item, Integer val) {
		add(item,LOWER,val,t);return this;
	}
	public Condition addGreateOrEqual(AbstractTable t, SQLItem item, Date val) {
		add(item,GREATE_OR_EQUALS,val,t);return this;
	}
	public Condition addGreateOrEqual(AbstractTable t, SQLItem item, Integer val) {
		add(item,GREATE_OR_EQUALS,val,t);return this;
	}
	public Condition addLowerOrEqual(AbstractTable t, SQLItem item, Date val) {
		add(item,LOWER_OR_EQUALS,val,t);return this;
	}
	public Condition addLowerOrEqual(AbstractTable t, SQLItem item, Integer val) {
		add(item,LOWER_OR_EQUALS,val,t);return this;
	}
	/**
	 * Compares two columns, possibly from different tables, without any bind value.
	 */
	public Condition addEqual(AbstractTable select1, SQLItem item1,
			SQLItem item2, AbstractTable select2) {
		clauses.add(new Clause(EQUALS,item1,new Join(item2,select2),select1));
		return this;
	}
	public Condition addNotEqual(AbstractTable select1, SQLItem item1,
			SQLItem item2, AbstractTable select2) {
		clauses.add(new Clause(NOT_EQUALS,item1,new Join(item2,select2),select1));
		return this;
	}
	public Condition addGreateOrEqual(AbstractTable select1, SQLItem item1,
			SQLItem item2, AbstractTable select2) {
		clauses.add(new Clause(GREATE_OR_EQUALS,item1,new Join(item2,select2),select1));
		return this;
	}
	public Condition addLowerOrEqual(AbstractTable select1, SQLItem item1,
			SQLItem item2, AbstractTable select2) {
		clauses.add(new Clause(LOWER_OR_EQUALS,item1,new Join(item2,select2),select1));
		return this;
	}
	public Condition addGreate(AbstractTable select1, SQLItem item1,
			SQLItem item2, AbstractTable select2) {
		clauses.add(new Clause(GREATE,item1,new Join(item2,select2),select1));
		return this;
	}
	public Condition addLower(AbstractTable select1, SQLItem item1,
			SQLItem item2, AbstractTable select2) {
		clauses.add(new Clause(LOWER,item1,new Join(item2,select2),select1));
		return this;
	}
	/**
	 * Compares the item with a subselect whose parameters are merged into the outer list.
	 */
	public Condition addEqual(AbstractTable t, SQLItem item1,AbstractSelect select) {
		clauses.add(new Clause(EQUALS, item1, select, t));
		return this;
	}
	public Condition addIn(AbstractTable t, SQLItem item1,AbstractSelect select) {
		clauses.add(new Clause(IN, item1, select, t));
		return this;
	}
	public Condition addNotIn(AbstractTable t, SQLItem item1,AbstractSelect select) {
		clauses.add(new Clause(NOT_IN, item1, select, t));
		return this;
	}
	/**
	 * No item, so only EXISTS and the parenthesized subselect are written.
	 */
	public Condition addExists(AbstractSelect select) {
		clauses.add(new Clause(EXISTS, null, select));
		return this;
	}
	public Condition addNotExists(AbstractSelect select) {
		clauses.add(new Clause(NOT_EXISTS, null, select));
		return this;
	}

	/**
	 * Raw SQL template plus the objects that fill its '?' markers, in order.
	 */
	private class Frase implements Serializable {
		private static final long serialVersionUID = 1l;
		String template;
		Object[] objects;
		Frase(String template, Object[] objects){
			this.template = template;
			this.objects = objects;
		}
	}
	/**
	 * Appends a free-form template clause; unlike the other adders it does not return this for
	 * chaining.
	 */
	public void add(String template, Object[] objects) {
		clauses.add(new Clause(UNDEFINED, null, new Frase(template, objects)));
	}
	/**
	 * prepareSql skips a nested condition for which this is true.
	 */
	public boolean isEmpty() {
		return clauses.isEmpty();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for(Clause c : clauses) {
			if(c.item!=null)
			sb.append(c.item.getName());
			sb.append('<').append(c.op).append('>').append(c.val).append(", ");
		}
		return sb.toString();
	}
}
