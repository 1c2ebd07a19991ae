/*
 * Backs the portal page-settings form: it lists non-bookmark pages from the render request's
 * portal context and reads or writes the portal title and logo action. setRequest must be called
 * before getPages or getPortalTitle, because both read the render request it stores. The render
 * request is transient, so it must be set again after deserialization.
 */
package org.rentario.portlets.preferences;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import javax.portlet.RenderRequest;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;

import org.rentario.DoceException;
import org.rentario.base.DoceSiteProfile;
import org.rentario.base.Rentario;
import org.rentario.portal.DocePortalContext;
import org.rentario.portal.VivPage;

public class PagesBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private transient RenderRequest renderRequest=null;

	public void setRequest(ServletRequest request){
		renderRequest=(RenderRequest)request.getAttribute("javax.portlet.request");
	}
	
    /**
     * Filters out bookmark pages and records the count for getPagesCount, which stays 0 until this
     * runs.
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
	 * Read from the portal context, not from the site profile entry that setPortalTitle writes.
	 */
	public String getPortalTitle(){
		return ((DocePortalContext) renderRequest.getPortalContext()).getTitle();
	}
	
	/**
	 * Errors are rethrown unchecked, so the caller can tell the write failed.
	 */
	public void setPortalTitle(String value){
        try {
            Rentario.getSiteProfile().setString(DoceSiteProfile.PORTAL_TITLE.name(), value);
        } catch (DoceException e) {
            throw new RuntimeException(e);
        }
    }
	
	/**
	 * A failure to read the profile yields an empty string instead of an exception.
	 */
	public String getPortalLogoAction(){
		try {
			return Rentario.getSiteProfile().getString(DoceSiteProfile.PORTAL_LOGO_JS.name());
		} catch (DoceException e) {
			return "";
		}
	}
	
	/**
	 * As with setPortalTitle, profile errors are rethrown unchecked.
	 */
	public void setPortalLogoAction(String value){
		try {
			Rentario.getSiteProfile().setString(DoceSiteProfile.PORTAL_LOGO_JS.name(), value);
		} catch (DoceException e) {
			throw new RuntimeException(e);
		}
	}

}
