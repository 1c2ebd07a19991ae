/*
 * Keeps an editable portal page layout made of an optional upper row, an optional bottom row and a
 * list of columns, each held as a semicolon-separated list of container-session IDs in the page's
 * stored settings, plus a maximized (preview) column. process() applies one edit command from a
 * request, rebuilds every list through createConfigurationFor so each ID has a live session,
 * deletes stored preferences of sessions no longer placed, and writes the layout back to the
 * settings. Sessions taken off during editing wait in removedApps: store() deletes their
 * preferences and saves the page, while reload() re-reads the settings and returns them to
 * applications.
 */
package org.rentario.portal;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.portlet.PortletException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.PortalPageTable;
import org.rentario.jdbc.tables.PortletPrefTable;
import org.rentario.jdbc.tables.PortletTable;
import org.rentario.portlet.container.VivContainerSession;

public abstract class VivEditablePage extends AbstractPage implements VivPage{
	private static final long serialVersionUID = -4966219494423412760L;
	public boolean hasUpperRow = false;
	public boolean hasBottomRow = false;
	public int colCount = 1;
	public int previewCol = 0;

	/**
	 * Semicolon-separated session IDs for the two rows; null or "" both mean an empty row.
	 */
	private String upperRow = null;
	private String bottomRow = null;
	private Vector<String> cols = null;
	private boolean editMode = false;
	public String processingPart = null;
	public String processingPartType = null;
	protected DocePortalContext _portal = null;
	/**
	 * Live sessions keyed by portlet ID; every ID listed in a row or column is expected to be a
	 * key here after process().
	 */
	protected Hashtable<String,VivContainerSession> applications
				= new Hashtable<String,VivContainerSession>();
	private Hashtable<String,VivContainerSession> removedApps
			= new Hashtable<String,VivContainerSession>();
	protected Hashtable<String,VivContainerSession> previewApps = null;
	

	protected VivEditablePage(DocePortalContext portal) throws PortletException, DoceException {
		_portal = portal;
		hasUpperRow = hasUpperRow();
		hasBottomRow = hasBottomRow();
		cols = getStrings("ColumnsApps");
		colCount = cols.size();
		// Maximized is stored 1-based, so a stored 2 gives previewCol 1; process() writes
		// previewCol+1 back.
		previewCol = getInteger("Maximized")-1;
		if(getString("UpperLineApps")!=null) upperRow = getString("UpperLineApps");
		if(getString("BottomLineApps")!=null) bottomRow = getString("BottomLineApps");
		if(!applications.isEmpty()) applications.putAll(applications);
	}
	
	/**
	 * Builds the page from a result row through the superclass, then derives the layout fields
	 * from the loaded settings.
	 */
	public VivEditablePage(DocePortalContext portal,ResultSet rs) throws SQLException, DoceException, PortletException {
		super(rs);
		_portal = portal;
		reloadPrivate();
	}
	
	public void reload() throws PortletException{
		try{
			PortalPageTable ppt = new PortalPageTable();
			// Selects the DATA column of the page row whose UID equals this page's ID bytes.
			PreparedStatement st = ppt.addToResult(PortalPageTable.ITEMS.DATA,ppt).setWhere(
							Condition.createAnd().addEqual(ppt,PortalPageTable.ITEMS.UID,new DoceUID(this.getID()).getBytes())
						).prepareSelect();
			try{
				ResultSet rs = st.executeQuery();
				if(rs.next()){
					setXmlContent(rs.getCharacterStream(1),"root");
				}
				rs.close();
			}finally{
				st.close();
			}

			// Runs even when no row was found, so the fields are re-derived from whatever settings
			// are already loaded.
			reloadPrivate();
		}catch(Exception e){
			throw new PortletException(e);
		}
	}

	/**
	 * The getString checks keep the previous row list when the setting is absent.
	 */
	protected void reloadPrivate() throws PortletException, DoceException {
		hasUpperRow = hasUpperRow();
		hasBottomRow = hasBottomRow();
		cols = getStrings("ColumnsApps");
		colCount = cols.size();
		previewCol = getInteger("Maximized")-1;
		if(getString("UpperLineApps")!=null) upperRow = getString("UpperLineApps");
		if(getString("BottomLineApps")!=null) bottomRow = getString("BottomLineApps");
		applications.putAll(removedApps); // сессии, убранные при редактировании, возвращаются
		removedApps.clear();
	}

	public void store() throws DoceException{
		// Preferences that were never stored have nothing to delete, so isNew() ones are skipped.
		for(VivContainerSession app:removedApps.values()){ // удаление преференций удаленных сессий
			DocePortletPreferences prefs = (DocePortletPreferences)app.getPreferences();
			if(!prefs.isNew()) prefs.remove();
		}
		removedApps.clear(); // удаленные сессии больше не возвращаются отменой
		for(VivContainerSession app:applications.values()){ // сохранение преференций новых сессий
			DocePortletPreferences prefs = (DocePortletPreferences)app.getPreferences();
			if(prefs.isNew()) try{	prefs.store();
			} catch (IOException e) { e.printStackTrace(); return; }
		}
		// The page settings are saved only after the preference deletes and inserts.
		super.save();
	}
	public void delete() throws DoceException {
		super.remove();
	}
	/**
	 * Keeps known IDs and replaces unknown ones with a new session cloned from the referenced
	 * template, whose preferences are stored at once; with "a;b" where only a is known the result
	 * is "a;" plus the new portlet ID.
	 */
	private String createConfigurationFor(String value){
		if(value==null) return null;
		if(value.equals("")) return null;
		String[] ids = value.split(";");
		StringBuffer verified = new StringBuffer();
		VivContainerSession container;
		for(int i=0;i<ids.length ; i++)
		if(!applications.containsKey(ids[i])) try {
			VivContainerSession template = VivPortalPage.getAppReference(ids[i],_portal);
			DocePortletPreferences dpp
					= new DocePortletPreferences(
							((DocePortletPreferences)template.getPreferences()).getDescriptor() , this, null);
			container = new VivContainerSession(dpp.getWindowID()
					, _portal, dpp, dpp.getDescriptor());
			container.getPreferences().store();
			applications.put(container.getPortletID(), container);
			verified.append(';').append(container.getPortletID());
		} catch (Exception e) {
			// An ID whose template lookup or store fails is dropped from the returned list.
			container=null;
		} else verified.append(';').append(ids[i]);
		// Strips the leading ';' added before the first ID; an input of only unusable IDs gives
		// "".
		if(verified.length()>0) return verified.substring(1);
		else return "";
	}

	private int selectedPart;
	public int getSelectedPart(){return selectedPart;}
	
	public void setSelectedPart(int index){selectedPart = index;}
	
	public void process(HttpServletRequest request) throws PortletException {
		String partVal=request.getParameter("selectedPart");
		// -1 selects the upper row, -2 the bottom row, 0 and up a column; a missing or non-numeric
		// value falls back to 0.
		try{	selectedPart = Integer.parseInt(partVal);
		} catch(Exception e){	selectedPart = 0;}
		String editTitle = request.getParameter("Title");
		if(editTitle!=null) this.setTitle(editTitle );
		// A null or "refresh" command returns before any layout is rewritten, though the title
		// above is already set.
		String cmd = (String)request.getAttribute("pageDoEdit");
		if(cmd==null) return;
		else if(cmd.equals("refresh")) return;
		else if(cmd.equals("U+-")){
			if(hasUpperRow) {
				hasUpperRow = false;
				if(selectedPart==-1) selectedPart=0;
			} else {
				hasUpperRow = true;
				selectedPart=-1;
			}
		} else if(cmd.equals("B+-")){
			if(hasBottomRow) {
				hasBottomRow = false;
				if(selectedPart==-2) selectedPart=0;
			} else {
				hasBottomRow = true;
				selectedPart=-2;
			}
		} else if(cmd.equals("CL+")){
			// With colCount 5 a sixth column is still added; at 6 the command is refused.
			if(colCount>5) return;
			cols.insertElementAt("",0);
			colCount++;
			// Inserting at index 0 shifts every column right, so previewCol follows the same
			// column.
			previewCol++;
			selectedPart=0;
		} else if(cmd.equals("CR+")){
			if(colCount>5) return;
			colCount++;
			selectedPart=colCount-1;
			cols.add("");
		} else if(cmd.equals("CL-")){
			// The leftmost column cannot be removed while it is the preview column; the right-hand
			// case below has the same rule.
			if(previewCol==0) return;
			cols.remove(0);
			colCount--;
			if(selectedPart==colCount) selectedPart=0;
			previewCol--;
		} else if(cmd.equals("CR-")){
			if(previewCol>=colCount-1) return;
			colCount--;
			cols.remove(cols.size()-1);
			if(selectedPart==colCount) selectedPart=0;
		} else if(cmd.equals("remApp")){
			String app = (String)request.getAttribute("onApp");
			if(app==null) app = "NONE";
			removeApp(app);
		} else if(cmd.equals("addApp")){
			String app = request.getParameter("selectedApp");
			if(app!=null) addApp(app,selectedPart,request.getServletContext());
		} else if(cmd.equals("mvApp")){
			String app = (String)request.getAttribute("onApp");
			if(app==null) app = "NONE";
			removeApp(app);
			// removeApp parks the session in removedApps and addApp restores that same session
			// into the selected part.
			addApp(app,selectedPart,request.getServletContext());
		}
		// Collects every placed ID; the leading ';' only adds an empty first element after the
		// split.
		String allApps = "";
		if(hasUpperRow&(upperRow!=null)){
			upperRow = createConfigurationFor(upperRow);
			allApps = allApps+";"+upperRow;
		}
		if(hasBottomRow&(bottomRow!=null)){
			bottomRow = createConfigurationFor(bottomRow);
			allApps = allApps+";"+bottomRow;
		}
		for(int i=0;i<colCount;i++)
			if(cols.get(i)!=null){
				cols.set(i, createConfigurationFor(cols.get(i)));
				allApps = allApps+";"+cols.get(i);
			} else cols.set(i, "");
		String[] sortedApps = allApps.split(";");
		// Sorted so binarySearch can tell whether a session key is still placed.
		Arrays.sort(sortedApps);
		try{
			// delete stored preferences of sessions no longer placed on the page
			for(String key:applications.keySet())
				if(Arrays.binarySearch(sortedApps, key)<0)
					try{
						PortletPrefTable ppt = new PortletPrefTable();
						PortletTable pt = new PortletTable();
						AbstractTable table=DocePortletPreferences.getTable(ppt,pt);
						table.getWhere().addEqual(ppt, PortletPrefTable.ITEMS.UID, new DoceUID(key).getBytes());
						PreparedStatement st = table.prepareDelete(Rentario.getConnection());
						try{
							st.executeUpdate();
						}finally{
							st.close();
						}
					} catch(SQLException e) {
						throw new PortletException(e);
					} 
			// The edited fields are written back to the settings; nothing reaches the database
			// until save.
			setUpperRow(hasUpperRow);
			setString("UpperLineApps",upperRow);
			setBottomRow(hasBottomRow);
			setString("BottomLineApps",bottomRow);
			setStrings("ColumnsApps",cols);
			setInteger("Maximized", previewCol+1);
		} catch(DoceException de) {
			throw new PortletException(de);
		}

	}
	/**
	 * Finds the session in applications, else in removedApps, else creates one from the portlet
	 * descriptor whose preferences stay new until store(); then appends its ID to the target part.
	 */
	private void addApp(String suid, int part, ServletContext ctx) {
		String appPrefUID = null;
		if(applications.containsKey(suid)) {
			appPrefUID = applications.get(suid).getPortletID();
		} else if(removedApps.containsKey(suid)) {
			VivContainerSession restored = removedApps.remove(suid);
			appPrefUID = restored.getPortletID();
			applications.put(appPrefUID,restored);
		} else {
			try {
				VivPortletDescriptor d = VivPortletDescriptor.get(suid,ctx);
				DocePortletPreferences p = new DocePortletPreferences(d, this, null);
				appPrefUID = p.getWindowID();
				applications.put(appPrefUID,new VivContainerSession(appPrefUID, _portal, p, d));
			} catch (Exception e) {
				appPrefUID = null;
				e.printStackTrace();
				return;
			}
		}
		if(part==-1) upperRow = addSubs(upperRow,appPrefUID);
		else if(part==-2) bottomRow = addSubs(bottomRow,appPrefUID);
		else for(int i=0;i<colCount;i++)
			if((part==i)&(i!=previewCol)){
				cols.set(i, addSubs(cols.get(i),appPrefUID));
			} 
	}
	/**
	 * addSubs(null, "x") and addSubs("", "x") give "x"; addSubs("a", "x") gives "a;x".
	 */
	private String addSubs(String value,String sub){
		if(value==null) return sub;
		if(value.equals("")) return sub;
		return (new StringBuilder(value)).append(";").append(sub).toString();
	}

	/**
	 * The session moves to removedApps, keyed by its ID, so store() can delete its preferences and
	 * addApp can place it again. The ID is also taken out of every row and column.
	 */
	private void removeApp(String app) {
		if(applications.containsKey(app)) {
			VivContainerSession removed = applications.remove(app);
			removedApps.put(app,removed);
		}
		if(upperRow!=null) upperRow = removeSubs(upperRow,app);
		if(bottomRow!=null) bottomRow = removeSubs(bottomRow,app);
		for(int i=0;i<colCount;i++)
			if(cols.get(i)!=null){
				cols.set(i, removeSubs(cols.get(i),app));
			}
	}
	/**
	 * Removing "b" from "a;b;c" gives "a;c", from "b" gives null, and from "a;c" returns it
	 * unchanged.
	 */
	private String removeSubs(String value,String sub){
		String ret = null;
		if(value.indexOf(sub)>=0) {
			String[] parts = value.split(";");
			if(parts.length>1){
				for(int i=0;i<parts.length;i++)
					if(!parts[i].equals(sub)) {
						if(ret!=null) ret=ret+";"+parts[i];
						else ret = parts[i];
					}
			} else ret = null;
		} else ret = value;
		return ret;
	}
	@Override
	public String getTitle() {
		try {
			// A failed read is reported as a null title rather than an exception.
			return super.getString("Title");
		} catch (DoceException e) {
			return null;
		}
	}
	public void setTitle(String title) throws PortletException {
		try {
			super.setString("Title",title);
		} catch (DoceException e) {
			throw new PortletException(e);
		}
	}
	public boolean hasUpperRow() throws PortletException {
		try {
			// Only the exact string "1" counts as visible, so an absent setting means no row.
			return "1".equals(super.getString("UpperLine"));
		} catch (DoceException e) {
			throw new PortletException(e);
		}
	}
	public void setUpperRow(boolean visible) throws PortletException{
		try {
			if(visible) {
				super.setString("UpperLine","1");
			} else {
				super.setString("UpperLine","0");
			}
		} catch (DoceException e) {
			throw new PortletException(e);
		}
	}
	public boolean hasBottomRow() throws PortletException {
		try {
			return "1".equals(super.getString("BottomLine"));
		} catch (DoceException e) {
			throw new PortletException(e);
		}
	}
	public void setBottomRow(boolean visible) throws PortletException{
		try {
			if(visible) {
				super.setString("BottomLine","1");
			} else {
				super.setString("BottomLine","0");
			}
		} catch (DoceException e) {
			throw new PortletException(e);
		}
	}
	@Override
	public boolean isEditMode() {
		return editMode;
	}
	public void setEditMode(boolean mode) {
		editMode = mode;
	}
}
