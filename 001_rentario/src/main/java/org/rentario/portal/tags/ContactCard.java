/*
 * Renders a JSP tag that writes an HTML contact card for the directory entry named by its uuid
 * attribute: a photo cell for employees, name and affiliation lines, a table of communication
 * channels, and a row of action icons. doStartTag loads the entry, writes all markup straight to
 * the page writer, then resets the three attributes. The action links are JavaScript strings, and
 * composeCreateDocMenu builds either an overlib popup menu of document templates or, when exactly
 * one template exists, a direct runAction call. Whether a portlet render request is present
 * decides if scripts call the current window or window.parent.window.
 */
package org.rentario.portal.tags;

import java.io.IOException;
import java.util.Hashtable;

import javax.portlet.RenderRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.Rentario;
import org.rentario.dir.Comm;
import org.rentario.dir.Contact;
import org.rentario.dir.Department;
import org.rentario.dir.DirName;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;
import org.rentario.dir.Org;
import org.rentario.dir.OrgStructure;
import org.rentario.ecm.DoceDocument;
import org.rentario.ecm.DoceTemplate;
import org.rentario.portlet.container.VivPortalContext;

public class ContactCard extends TagSupport {
	private static final long serialVersionUID = 1L;
    private String uuid = null;
    private String removeAction = null;
    private boolean showATF = false;
    
    public void setUuid(final String val){uuid = val;}
    /**
     * The value is a script fragment written verbatim into an onClick attribute; while it stays
     * null the remove icon is not rendered.
     */
    public void setRff(final String val){removeAction = val;}
    /**
     * Only "yes", in any letter case, enables the add-to-favourites icon; any other value,
     * including null, leaves it off.
     */
    public void setAtf(final String val){showATF = "yes".equalsIgnoreCase(val);}
    
    public int doStartTag()
    {
        try {
            final JspWriter out = pageContext.getOut();
            final HttpServletRequest request=(HttpServletRequest) pageContext.getRequest();
            VivPortalContext portal=null;
            boolean fromPortlet=false;
            DirName ci=null;
            try {
            	// The portlet container stores its RenderRequest under this attribute, so its
            	// presence is how the tag tells portlet rendering from a plain servlet page.
            	final RenderRequest renderRequest=(RenderRequest)request.getAttribute("javax.portlet.request");
            	if (renderRequest!=null) {
            		fromPortlet=true;
                	portal = (VivPortalContext)renderRequest.getPortalContext();
                    ci = Directory.load(new DoceUID(uuid));
            	} else {
                	// Outside a portlet the portal context comes from the session attribute
                	// "portal" and may be null; it is only passed on to composeCreateDocMenu.
                	portal = (VivPortalContext)request.getSession().getAttribute("portal");
                	ci = Directory.load(new DoceUID(uuid));
            	}
            	// When the lookup finds nothing, a placeholder Org carrying an error text as its
            	// official name is used so the rest of the card still renders.
            	if (ci==null){
            		ci=new Org();
            		((Org)ci).setOfficialName("Ошибка при открытии контакта");
            	}
			} catch (final DoceException e) {
				// Nothing has been printed yet, so a failed load ends in the outer catch with no
				// card output at all.
				throw new IOException(e);
			}
    		// данные визитной карточки
            out.print("<div class=\"portal-vcard\">");
            out.print("<table><tr>");
    		
            // фото (если сотрудник)
            out.print("<td valign=\"top\">");
            // The photo cell is always written, empty for non-employees, so the name column keeps
            // its position.
            if (ci instanceof Employee) {
            	out.print("<img class=\"portal-vcard-photo\" src=\"");
            	out.print(request.getContextPath());
            	out.print("/foto?id=");
            	out.print(ci.getUniversalID());
            	out.print("\">");
            }
            out.print("</td>");
            
            // имя и должность (если сотрудник) или название организации
            out.print("<td>");
            out.print("<div class=\"portlet-section-header\">");
            out.print(HTMLhelper.encodeText(ci.getDisplayName()));
            out.print("</div>");
            if (ci instanceof Employee) {
            	// An empty header div whose id is the employee's universal ID is written; this tag
            	// puts no content in it.
            	out.print("<div id=\"");
            	out.print(ci.getUniversalID());
            	out.print("\" class=\"portlet-section-header\"></div>");
            }
            if (ci instanceof Employee){
            	// The parent department name is preferred, and the organisation name is used only
            	// when the department name is null.
            	out.print(HTMLhelper.encodeText(((Employee)ci).getParentDepName()==null?((Employee)ci).getOrgName():((Employee)ci).getParentDepName()));
            	out.print("<br>");
            	// Only the first title, index 0, is shown.
            	final String title=((Employee)ci).getTitle(0);
            	if (title != null) {
                	out.print(HTMLhelper.encodeText(title));
                	out.print("<br>");
            	}
            } else if (ci instanceof Org) {
            	out.print(HTMLhelper.encodeText(((Org)ci).getOfficialName()));
            	out.print("<br>");
                if (((Org)ci).getCountryName()!= null)
                	out.print(HTMLhelper.encodeText(((Org)ci).getCountryName()));
                // Only the first region is shown, separated from the country by one space.
                if (((Org)ci).getRegionName(0) != null) {
                	out.print(' ');
                	out.print(HTMLhelper.encodeText(((Org)ci).getRegionName(0)));
                }
                out.print("<br>");
            } else if (ci instanceof OrgStructure) {
            	out.print(HTMLhelper.encodeText(((OrgStructure)ci).getOrgName()));
            	out.print("<br>");
            }            	
            // A non-null dismissal value marks a fired employee, flagged in red.
            if (ci instanceof Employee && ((Employee)ci).getFired()!=null){
            	out.print("<font color=\"red\">УВОЛЕН</font>");
            }

            // коммуникации
    		try{
		    	// The channel table is built in a buffer and printed only after the loop, so a
		    	// failure part way prints none of it.
		    	final StringBuffer htmFragment = new StringBuffer();
		    	htmFragment.append("<table>");
		    	htmFragment.append("<col width=\"20\">");
		    	htmFragment.append("<col>");
		    	// Decides whether non-public channels are shown: true only for a non-stranger
		    	// Employee whose parent department, loaded through Rentario.getConnection, reports
		    	// that employee as header or curator.
		    	final boolean amAheader;
		    	if (ci.isStranger()) amAheader=false;
		    	else {
		    		if(ci instanceof Employee){
			    		final Employee emp = (Employee)ci;
			    		final Department dep = emp.getParentDep(Rentario.getConnection());
			    		amAheader = dep != null && dep.isHeaderOrCourator(emp);
			    	} else amAheader = false; 
		    	}
		    	if (ci instanceof Contact) {
			    	for(Comm comm: ((Contact)ci).getComms()){
			    		// Both operands are booleans, so the non-short-circuit | gives the same
			    		// result as ||.
			    		if (comm.isPublic()|amAheader){
			    			htmFragment.append("<tr>");
				    		htmFragment.append("<td>").append("<div title=\"")
				    		.append(HTMLhelper.encodeText(comm.getTypeName(null))).append(':')
				    		.append(HTMLhelper.encodeText(comm.getComment()))
				    		.append("\"><img src=\"")
				    		.append(comm.getIconPath())
				    		.append("\"></div>").append("</td>");
				    		final String uri = comm.getUri(); 
				    		// A link is written only for a non-null URI whose scheme is not a
				    		// script scheme; otherwise the address is shown as plain text.
				    		if (uri!=null && !isScriptUri(uri))
				    			htmFragment.append("<td>").append("<a href=\"")
				    			.append(HTMLhelper.encodeText(uri)).append("\">")
				    			.append(HTMLhelper.encodeText(comm.getDisplayAddress())).append("</a></td>");
				    		else htmFragment.append("<td>")
				    		.append(HTMLhelper.encodeText(comm.getDisplayAddress())).append("</td>");
				    		htmFragment.append("</tr>");
			    		}
			    	}
		    	}
		    	htmFragment.append("</table>");
		    	out.print(htmFragment.toString());
    		}catch (Exception e) {
    			throw new IOException(e);
    		}
            
            // направления действий
            
            // 1. создание нового ucn
    		out.print("<div title=\"адресовать\" style=\"display:inline;\">");
            out.print("<a href=\"#\" onClick=\"");
            // The create-document action passes no source document, so generated actions carry
            // only the template and recipient IDs.
            out.print(composeCreateDocMenu(ci, null, portal, fromPortlet));
            out.print("\">");
            out.print("<img class=\"portal-vcard-icons\"");
            out.print(" onmouseover=\"this.className='portal-vcard-icons-hover';\"");
            out.print(" onmouseout=\"this.className='portal-vcard-icons';\"");
            out.print(" src=\"icons/note_add.png\">");
            out.print("</a>");
            out.print("</div>");

            // 2. вызов кабинета
            if (!ci.isStranger()) {
                out.print("<div title=\"открыть кабинет\" style=\"display:inline;\">");
                out.print("<a href=\"#\" onClick=\"javascript:");
                if (fromPortlet) out.print("runAction('cabinet:");
                else out.print("window.parent.window.runAction('cabinet:");
                out.print(ci.getUniversalID());
                out.print("');\">");
                out.print("<img class=\"portal-vcard-icons\"");
                out.print(" onmouseover=\"this.className='portal-vcard-icons-hover';\"");
                out.print(" onmouseout=\"this.className='portal-vcard-icons';\"");
                out.print(" src=\"icons/house.png\">");
                out.print("</a>");
                out.print("</div>");
            }

            // 3. удаление из избранных
            if (removeAction != null) {
                out.print("<div title=\"удалить из избранных\" style=\"display:inline;\">");
                out.print("<a href=\"#\" onClick=\"");
                // Inside a portlet, window.parent.window.cClick() is called before the supplied
                // remove script.
                if (fromPortlet) out.print("window.parent.window.cClick();");
                out.print(removeAction);
                out.print("\">");
                out.print("<img class=\"portal-vcard-icons\"");
                out.print(" onmouseover=\"this.className='portal-vcard-icons-hover';\"");
                out.print(" onmouseout=\"this.className='portal-vcard-icons';\"");
                out.print(" src=\"icons/delete.png\">");
                out.print("</a>");
                out.print("</div>");
            }
            
            //		 4. добавление в избранное
            if (showATF) {
                out.print("<div title=\"добавить в избранные\" style=\"display:inline;\">");
                out.print("<a href=\"#\" onClick=\"");
                // Opens apps/add2favor.jsp for this contact in a 300 by 200 dialog.
                out.print(Button.getDialogCode("apps/add2favor.jsp?id="+ci.getUniversalID(), "Добавить в избранные", 300, 200));
                out.print("\">");
                out.print("<img class=\"portal-vcard-icons\"");
                out.print(" onmouseover=\"this.className='portal-vcard-icons-hover';\"");
                out.print(" onmouseout=\"this.className='portal-vcard-icons';\"");
                out.print(" src=\"icons/folder_user.gif\">");
                out.print("</a>");
                out.print("</div>");
            }
            
            out.print("</td>");
            out.print("</tr></table>");
            out.print("</div>");
        } catch (final Exception ioe) {
            // Any failure is only printed to standard output; markup written before it stays on
            // the page, possibly with open tags.
            System.out.println("Error in NmInput: " + ioe);
        }
        // The attributes are reset after the try block so it happens on both paths, and a reused
        // tag instance does not keep a previous card's values.
        uuid = null;
        removeAction = null;
        showATF = false;
        return SKIP_BODY;
    }

    /**
     * Before matching, all characters from 0x00 to 0x20 are removed and the rest lower-cased, so "
     * Java\tScript:go()" becomes "javascript:go()" and returns true.
     */
    private static boolean isScriptUri(final String uri) {
        final String scheme = uri.replaceAll("[\\x00-\\x20]", "").toLowerCase();
        return scheme.startsWith("javascript:") || scheme.startsWith("vbscript:");
    }
    
    /**
     * Returns JavaScript for an onClick attribute: an overlib call showing a sticky menu of
     * templates grouped by section, or, for a single template, a direct runAction('composeBy:...')
     * call.
     */
    protected static String composeCreateDocMenu (
            final DirName recipient,
            final DoceDocument doc,
            final VivPortalContext ctx,
            final boolean fromPortlet){
        StringBuffer ret = new StringBuffer();
        // The menu HTML sits inside a double-quoted attribute and a single-quoted JavaScript
        // string, so its markup is written entity-encoded.
        ret.append("javascript:overlib('&lt;div style=&quot;text-align:left;&quot;&gt;");
        Hashtable<String, Hashtable<String, DoceUID>> tree=null;
        String single=null;
        try{
        	tree=DoceTemplate.getTemplates(recipient, doc);
	    	// The single case needs exactly one group holding exactly one template; any other
	    	// shape builds the menu.
	    	if (tree.size()==1) {
	    		Hashtable<String, DoceUID> ht = tree.elements().nextElement(); 
	    		if (ht.size()==1) {
	    			single = ht.elements().nextElement().toString();
	    		}
	    	}
    		if (single==null) {
//					if => not SINGLE
	    		for(String part: tree.keySet()){
	    			Hashtable<String, DoceUID> list = tree.get(part);
			    	// A group with an empty name is shown as a row of dashes.
			    	if(part.equals("")) part="-----";
			    	ret.append("&lt;span class=&quot;portlet-font-dim&quot;&gt;").append(part)
    					.append("&lt;/span&gt;&lt;br&gt;");
			    	for(String key: list.keySet()){
			    		final DoceUID id = list.get(key);
			    		StringBuffer u = new StringBuffer();
			    		u.append("javascript:");
			    		if (!fromPortlet) u.append("window.parent.window.");
				    	u.append("runAction('composeBy:");
				    	// The action string has the form composeBy:templateId:recipientId, with
				    	// :docId appended when a document is given; with template T, recipient R
				    	// and no document it is composeBy:T:R.
				    	u.append(id);
				    	u.append(':');
				    	if (recipient!=null) u.append(recipient.getUniversalID());
				    	if (doc!=null) {u.append(':'); u.append(doc.getUniversalID());}
				    	u.append("');");
	    				ret.append("&lt;span class=&quot;portal-menu-cascade-item&quot;");
	    				ret.append(" name=&quot;");ret.append(id);ret.append("&quot;");
	    				ret.append(" id=&quot;");ret.append(id);ret.append("&quot;");
	    				ret.append(" onclick=&quot;");
				    	// The apostrophe is encoded twice. The attribute parser turns &amp;#039;
				    	// into &#039;, which only becomes ' when overlib inserts the menu HTML, so
				    	// it cannot end the quoted string early.
				    	ret.append(u.toString().replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("'","&amp;#039;"));
				    	ret.append("&quot;");
	    				ret.append("&gt;");
	    				ret.append(key);
	    				ret.append("&lt;/span&gt;");
			    	}
	    		}
	    		
			} else {
//					else            => SINGLE
		    	final StringBuffer u = new StringBuffer();
	    		u.append(single);
		    	u.append(':');
		    	if (recipient!=null) u.append(recipient.getUniversalID());
		    	if (doc!=null) {u.append(':'); u.append(doc.getUniversalID());}
		    	// The single case discards the overlib prefix built so far and returns only the
		    	// direct call.
		    	ret = new StringBuffer();
		    	ret.append("javascript:");
		    	if (!fromPortlet) ret.append("window.parent.window.");
		    	ret.append("runAction('composeBy:");
		    	ret.append(u.toString().replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("'","&amp;#039;"));
		    	ret.append("');");
			}
        }catch(final Exception e){
        	// On failure the error text is appended to whatever was built so far.
        	ret.append("Ошибка: ").append(e.getMessage());
        }
        // The closing of the overlib call is added only in the menu case and only when templates
        // were loaded; if getTemplates failed, the string stays unclosed.
        if (tree!=null && single==null) {
        	ret.append("&lt;/div&gt;'")
        		.append(",STICKY, NOCLOSE);");        	
        }
        return ret.toString();
    }
}
