/*
 * Catalog of countries read from CountriesTable, narrowed by one search text that matches the
 * start of the CODE3 column or any part of the name. applyFilter(field, text) stores the text and
 * the next listCatalog uses it. Each result row becomes a CountryItem, and getItem looks one up by
 * its code.
 */
package org.rentario.catalogs;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.rentario.DoceException;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.CountriesTable;

public class Countries extends Catalog{

	
	@Override
	public String[] getFieldsTitles() {
		
		return new String[]{"Наименование или код"};
	}

	@Override
	public Vector<CatalogItem> listCatalog(Vector<CatalogItem> path) throws DoceException {
		Vector<CatalogItem> ret=new Vector<CatalogItem>();
		AbstractTable t=new CountriesTable();
		t.addToResult(CountriesTable.ITEMS.ANY,t);
		// With no filter set every country is listed; the path argument plays no part.
		if(filter_text!=null)
		t.setWhere(Condition.createOr()
				.addLike(t, CountriesTable.ITEMS.CODE3, filter_text+"%")
				.addLike(t, CountriesTable.ITEMS.NAME, "%"+filter_text+"%"));
		try {
			PreparedStatement ps=t.prepareSelect();
			try{
				ResultSet rs=ps.executeQuery();
				while(rs.next()){
					ret.add(new CountryItem(rs));
				}
				rs.close();
			}finally{
				ps.close();
			}
		} catch (SQLException e) {
			throw new DoceException("",e);
		}
			
		return ret;
	}

	@Override
	public void applyFilter(Vector<CatalogItem> path) {
		//DONOTHING
	}
	@Override
	public void applyFilter(final int field,final String filter) {
		// The field index is ignored: the one text searches both columns.
		filter_text=filter;
	}
	
	/**
	 * null means no filter; a value stays in force until applyFilter replaces it.
	 */
	private String filter_text=null;

	/**
	 * The id must be a String code; only the first matching row is used, and null is returned when
	 * none matches.
	 */
	@Override
	public CatalogItem getItem(Object id) throws DoceException {
		CatalogItem ret=null;
		AbstractTable t=new CountriesTable();
		t.addToResult(CountriesTable.ITEMS.ANY,t)
				.setWhere(Condition.createAnd().addEqual(t, CountriesTable.ITEMS.CODE3, (String)id));
		try {
			PreparedStatement ps=t.prepareSelect();
			try{
				ResultSet rs=ps.executeQuery();
				while(rs.next()){
					ret=new CountryItem(rs);
					break;
				}
				rs.close();
			}finally{
				ps.close();
			}
		} catch (SQLException e) {
			throw new DoceException("",e);
		}
			
		return ret;
	}

}
