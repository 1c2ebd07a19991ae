/*
 * Catalog entry for one country row, keyed by its code and shown by name, never expandable and
 * always selectable. The preferred flag is read from the PREF column and written back through
 * setComment, which updates that row by its row id over the main connection.
 */
package org.rentario.catalogs;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.rentario.DoceException;
import org.rentario.base.Rentario;
import org.rentario.jdbc.tables.CountriesTable;

public class CountryItem extends CatalogItem {
	/**
	 * Row id, used only to aim the update in setComment at this country.
	 */
	private int lid=0;
	private boolean prefered=false;
	
	CountryItem(ResultSet rs) throws SQLException{
		lid=rs.getInt(CountriesTable.ITEMS.ID.getName());
		super.setId(rs.getString(CountriesTable.ITEMS.CODE3.getName()));
		super.setValue(rs.getString(CountriesTable.ITEMS.NAME.getName()));
		super.setSelectable(true);
		super.setExpandable(false);
		// Any PREF value above zero counts as preferred.
		prefered=rs.getInt(CountriesTable.ITEMS.PREF.getName())>0;
	}

	/**
	 * Countries form a flat list, so the path is always empty.
	 */
	@Override
	public Vector<CatalogItem> getPath() throws DoceException {
		return new Vector<CatalogItem>();
	}
	
	// a non-null comment marks a preferred country
	@Override
	public String getComment(){
		return prefered?"":null;
	}
	@Override
	protected void setComment(String comment){
		boolean pref=comment!=null;
		CountriesTable t=new CountriesTable();
		t.getWhere().addEqual(t, CountriesTable.ITEMS.ID, lid);
		t.setValue(CountriesTable.ITEMS.PREF, pref?1:0);
		try {
			PreparedStatement ps=t.prepareUpdate(Rentario.getConnection());
			try{
				ps.executeUpdate();
				// The cached flag changes only once the update has run without throwing.
				prefered=pref;
			}finally{
				ps.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (DoceException e) {
			e.printStackTrace();
		}
	}

}
