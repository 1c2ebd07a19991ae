/*
 * Backs a preferences form for view styles, portal pages and the current user's preferred
 * communication channels. setRequest must run before getPages, because it takes the portlet render
 * request from a servlet request attribute and getPages reads from that request. The user's
 * preferred-null flag, preferred addresses and own channels are loaded from the current user on
 * first access and cached for the bean's lifetime. updateCommPreferences writes them back, keeping
 * only those of the user's own channels whose address is in the selected set.
 */
package org.rentario.portlets.preferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.portlet.ActionRequest;
import javax.portlet.RenderRequest;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;

import org.rentario.DoceException;
import org.rentario.base.DoceSiteProfile;
import org.rentario.base.Rentario;
import org.rentario.dir.Comm;
import org.rentario.dir.Employee;
import org.rentario.portal.DocePortalContext;
import org.rentario.portal.VivPage;

public class FacesBean implements Serializable {
	private static final long serialVersionUID = 3L;
	/**
	 * A code plus a display label, offered as one entry in the view-style list.
	 */
	public static class Face {
		private String code;
		private String name;
		Face(String code, String name){
			this.code=code;this.name=name;
		}
		
		public String getCode(){return code;}
		public void setCode(String code){this.code = code;}
		public String getName(){return name;}
		public void setName(String name){this.name = name;}
	}
	
	/**
	 * Transient, so after deserialization it stays null until setRequest is called again.
	 */
	private transient RenderRequest renderRequest=null;
	/**
	 * One list shared by all instances; its "std" code matches the initial selectedFace.
	 */
	private static Face[] faces = {new Face("std","Стандартное отображение")};
	private String selectedFace="std";
	
	public void setRequest(ServletRequest request){
		renderRequest=(RenderRequest)request.getAttribute("javax.portlet.request");
	}
	
	public Face[] getFaces(){return faces;}
	public String getSelectedFace(){return selectedFace;}
	public void setSelectedFace(String selectedFace){this.selectedFace = selectedFace;}

    /**
     * Keeps the portal pages that are not bookmarks and records their count as a side effect, so
     * getPagesCount reports 0 until this has run.
     */
    public List<VivPage> getPages() throws ServletException {
        Vector<VivPage> pages = ((DocePortalContext) renderRequest.getPortalContext()).getPages();
        Vector<VivPage> ret = new Vector<VivPage>();
        for(VivPage p : pages)
            if(!p.isBookmark())
                ret.add(p);
        pagesCount=ret.size();
        return ret;
    }
	

	private int pagesCount=0;
	public int getPagesCount(){return pagesCount;}

    /**
     * Only the exact profile value "yes" gives true, and a failure to read the profile also yields
     * true.
     */
    public boolean isOnlyDefaultComm() {
        try {
            return "yes".equals(Rentario.getSiteProfile().getString(DoceSiteProfile.ONLY_DEFAULT_COMM.name()));
        } catch (DoceException e) {
            return true;
        }
    }
    public void setPreferNullComm(boolean preferNull){preferNullComm=preferNull;}
	/**
	 * Null means not yet loaded or set; updateCommPreferences skips saving while it is null.
	 */
	private Boolean preferNullComm=null;
	public boolean isPreferNullComm(){
        if(preferNullComm==null)
            try {
            	preferNullComm = Rentario.getCurrentUser().isPreferedCommNull();
            } catch (DoceException e) {
            	preferNullComm = false;
            }
		return preferNullComm;
	}

	private Vector<String> userPreferedComm=null;
	public Vector<String> getUserPreferedComm() {
		if(userPreferedComm==null){
            userPreferedComm=new Vector<String>();
            // Any failure leaves an empty list cached, so the user is not queried again.
            try {
				for(Comm pc : Rentario.getCurrentUser().getPreferedComms())
                    userPreferedComm.add(pc.getAddress());
			} catch (Exception e) { }
		}
		return userPreferedComm;
	}

	private boolean testCommChecked=false;
	/**
	 * Compares against the cached addresses only, so if neither getUserPreferedComm nor
	 * setUserPreferedComm has run yet, the result is false.
	 */
	public void setTestComm(Comm comm) {
		if(userPreferedComm==null)
			testCommChecked=false;
		else
			testCommChecked=userPreferedComm.contains(comm.getAddress());
	}
	public boolean isTestCommChecked(){return testCommChecked;}

	/**
	 * Replaces the cached contents in place; duplicate addresses are kept as given.
	 */
	public void setUserPreferedComm(String[] addresses) {
		if(userPreferedComm==null)
			userPreferedComm = new Vector<String>();
		userPreferedComm.clear();
		for(String address : addresses)
			userPreferedComm.add(address);
	}

	/**
	 * Builds the saved list by filtering getMyComms by address, so selected addresses that are not
	 * among the user's own channels are dropped. Profile errors are printed and rethrown
	 * unchecked.
	 */
	void updateCommPreferences(ActionRequest request) {
		if(preferNullComm==null)
			return;
        try {
    		ArrayList<Comm> comms =new ArrayList<Comm>();
    		for(Comm c : getMyComms())
    			if(userPreferedComm.contains(c.getAddress()))
    				comms.add(c);
    		Employee user = Rentario.getCurrentUser();
            user.setPreferedCommNull(preferNullComm);
            user.setPreferedComms(comms);
            user.save(Rentario.getConnection());
        } catch (DoceException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
	}

	private Vector<Comm> myComms = null;
	public Vector<Comm> getMyComms() {
		// Cached on the first call; a failure caches an empty list.
		if(myComms==null)
			try {
				myComms = Rentario.getCurrentUser().getComms();
			} catch (DoceException e) {
				myComms = new Vector<Comm>();
			}
		return myComms;
	}

}
