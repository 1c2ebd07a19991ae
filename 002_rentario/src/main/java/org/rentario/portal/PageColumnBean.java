/*
 * Holds one column of applications for display: its zero-based index, a selection flag, and a
 * region name derived from the column's offset from the maximized column.
 */
package org.rentario.portal;

import java.util.ArrayList;

import org.rentario.portlet.container.VivContainerSession;

public class PageColumnBean {

	PageColumnBean(ArrayList<VivContainerSession> apps, int offset, int idx) {
		applications = apps;
		index = idx;
		// The assignment both stores center and tests it. Offset 0 gives "center", a negative
		// offset "leading" and a positive one "trailing"; for example, offset -1 gives "leading".
		if (center = (offset==0)){
			region = "center";
		}else{
			if(offset<0){
				region = "leading";
			}else{
				region = "trailing";
			}
		}
	}

	private String region;
	public String getRegion(){
		return region;
	}
	public void setRegion(String r){
		region = r;
	}
	
	/**
	 * True when the column holds no applications. The applications list must not be null here.
	 */
	public boolean isEmpti(){
		if(applications.size()==0)return true;
		return false;
	}
	
    private boolean center;
    public boolean isCenter(){
    	return center;
    }
    public void setCenter(boolean c) {
		center = c;
	}

	private ArrayList<VivContainerSession> applications = null;

	public ArrayList<VivContainerSession> getApplications() {
		return applications;
	}
	public void setApplications(ArrayList<VivContainerSession> apps) {
		applications = apps;
	}

	private int index;

	public int getIndex() {
		return index;
	}
	public void setIndex(int idx) {
		index = idx;
	}

	private boolean selected;
	public boolean isSelected(){
		return selected;
	}
	public void setSelected(boolean s){
		selected = s;
	}
}
