/*
 * Renders a JSP tag that picks directory entries: a hidden form field holds the chosen value, and
 * a list below it shows each entry resolved from that value with its display name and a dimmed
 * descriptive line. The page sets attributes through the setters, and doStartTag then calls
 * printMulti to write the markup. Afterwards doStartTag puts most attributes back to their
 * defaults. The hidden field's name joins the portlet window ID, an optional formkey and the base
 * name. Its value comes from the value attribute or, when that is absent, from the request
 * parameter of the same name.
 */
package org.rentario.portal.tags;

import java.io.IOException;

import javax.portlet.RenderRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.EditableNames;
import org.rentario.base.Rentario;
import org.rentario.dir.Department;
import org.rentario.dir.DirName;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;
import org.rentario.dir.Group;
import org.rentario.dir.Org;
import org.rentario.dir.OrgStructure;
import org.rentario.portlet.container.VivPortalContext;

public class NmInput extends TagSupport
{
	private static final long serialVersionUID = 1L;
	/**
	 * Base field name; printMulti prefixes it with the formkey when one is set, and that prefixed
	 * form is also the request parameter it reads.
	 */
	private String name=null;
	private String style=null;
	private String minchars=null;
	/**
	 * Holds the formkey attribute only until printMulti runs; that method then overwrites it with
	 * the portlet window ID.
	 */
	private String wid=null;
	/**
	 * Passed unchanged as the third argument of the dialog call in the generated onClick; the
	 * default is "p", and doStartTag restores it after each use.
	 */
	private String type="p";
	private boolean viewOnly=false;
	private boolean contragents=false;
	private boolean multiply=false;
	/**
	 * An explicit value takes precedence; when it is null, printMulti reads the request parameter
	 * instead.
	 */
	private String value=null;

	/*
	 * 1) tag must be attribute:
	 *
	 * public void setATTR_NAME(String val){...}
	 *
	 * 2) attributes variables must be reset in method doStartTag()
	 */

    public void setViewonly(String val)
    {
        // Only "yes", in any letter case, turns the flag on; null or any other text leaves it
        // false.
        viewOnly="yes".equalsIgnoreCase(val);
    }

    public void setName(String val)
    {
        this.name=val;
    }

    public void setStyle(String val)
    {
        this.style=val;
    }

    public void setMinchars(String val)
    {
        this.minchars=val;
    }

    public void setFormkey(String val)
    {
        this.wid=val;
    }

    public void setContragents(String val)
    {
        this.contragents="yes".equalsIgnoreCase(val);
    }

    public void setMultiply(String val)
    {
        this.multiply="yes".equalsIgnoreCase(val);
    }

    public void setType(String val)
    {
        this.type=val;
    }

    public void setValue(String val)
    {
        this.value=val;
    }


    public int doStartTag()
	{
    	try
		{
    		// Without multiply, forceSingle is true, which selects the single-choice dialog
    		// functions and the singular prompt wording.
    		if(multiply)
        		printMulti(false);
    		else
        		printMulti(true);
    	}
    	catch (Exception ioe)
		{
    		System.out.println("Error in NmInput: " + ioe);
		}
    	// These resets let a handler instance reused by the container start its next tag with
    	// default attributes.
    	style=null;
    	minchars=null;
    	wid=null;
        viewOnly=false;
        this.multiply=false;
        this.type="p";
        this.contragents = false;
        this.value=null;
		return SKIP_BODY;
	}


    /**
     * Writes the hidden input, then a div that opens a names dialog on click unless view-only,
     * then a ul with one li per resolved entry, or a click prompt when nothing resolves.
     */
    private void printMulti(boolean forceSingle) throws IOException, DoceException
    {
       	JspWriter out=pageContext.getOut();
       	HttpServletRequest request=(HttpServletRequest)pageContext.getRequest();
       	RenderRequest renderRequest =(RenderRequest)request.getAttribute("javax.portlet.request");

       	// Example: formkey "f1" and name "author" make name "f1_author"; with window ID "w7" the
       	// field becomes "w7_f1_author", and the request parameter "f1_author" is read.
       	if(wid!=null)
       		name=wid+"_"+name;

       	// From here on wid means the window ID, not the formkey.
       	wid=renderRequest.getWindowID();

       	String form_name=wid+"_"+name;
       	// A missing parameter becomes the empty string, so both the hidden field and the ID lookup
       	// below get "".
       	if(value==null) {
	    	value=renderRequest.getParameter(name);
	    	if(value==null) value="";
       	}

    	out.print("<input name=\"");
    	out.print(form_name);
    	out.print("\" id=\"");
    	out.print(form_name);
    	out.print("\" type=\"hidden\"");
    	out.print(" value=\"");
    	// The ampersand is escaped first; escaping it later would turn the entities added here
    	// into "&amp;lt;" and the like.
    	out.print(value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;"));
    	out.print("\">");
    	// View-only output has no onClick, so the list cannot be changed from the page.
    	if(viewOnly)
    		out.print("<div>");
    	else
    	{
    		out.print("<div style=\"cursor:pointer;\"");
    		if(forceSingle)
    		{
    			if(contragents)
    				out.print(" onClick=\"javascript:saddrDialog('");
    			else
    				out.print(" onClick=\"javascript:snameDialog('");
    		}
    		else
				if(contragents)
					out.print(" onClick=\"javascript:addrDialog('");
				else
					out.print(" onClick=\"javascript:namesDialog('");
    		// The dialog gets the window ID, the hidden field's id so it knows where to write the
    		// chosen IDs back, and the type string.
    		out.print(renderRequest.getWindowID());
    		out.print("','");
    		out.print(form_name);
    		out.print("','");
    		out.print(this.type);
    		out.print("');\">");
    	}
    	out.print("<ul>");
    	// refreshFromIDs turns the stored value into directory names using the shared connection
    	// and the current user; if nothing results, the prompt branch below runs.
    	EditableNames names=new EditableNames();
		names.refreshFromIDs(value, Rentario.getConnection(), Rentario.getCurrentUser());
    	if(!names.isEmpty())
    	{
    		String comment;
	    	for(DirName nm : names)
	    	{
	    		comment="";
	    		// For an Org the descriptor is country and first region joined by ", ", and a null
	    		// part is left out; for example, country "X" with no region gives just "X".
	    		if(nm instanceof Org)
	    		{
	    			if(((Org)nm).getCountryName()!=null)
	    				comment=((Org)nm).getCountryName();
	    			if(((Org)nm).getRegionName(0)!=null)
	    			{
	    				if(comment.length()>0)
	    					comment=comment.concat(", ");
	    				comment=comment.concat(((Org)nm).getRegionName(0));
	    			}
	    		}
	    		else if(nm instanceof Department)
	    			comment="подразделение";
	    		else if(nm instanceof Group)
	    			comment="группа";
	    		else if(nm instanceof Employee)
	    		{
	    			// For an Employee it is the first title plus ", " plus the parent department
	    			// name, or only the department name when the title is null.
	    			comment=((Employee)nm).getTitle(0);
	    			if(comment!=null)
	    				comment=comment+", "+((Employee)nm).getParentDepName();
	    			else
	    				comment=((Employee)nm).getParentDepName();
	    		}
	    		else if(nm instanceof OrgStructure)
	    			comment="адресат в "+((OrgStructure)nm).getParentDepName();
	    		else
	    			comment="?";
		    	out.print("<li id=\"");
		    	// The li id is the entry's universal ID, printed as is; the display name and the
		    	// descriptor both pass through HTMLhelper.encodeText.
		    	out.print(nm.getUniversalID());
		    	out.print("\"><div>");
		    	out.print(HTMLhelper.encodeText(nm.getDisplayName()));
		    	out.print("</div>");
		    	out.print("<div class=\"portlet-font-dim\">");
		    	out.print(HTMLhelper.encodeText(comment));
		    	out.print("</div>");
		    	out.print("</li>");
	    	}
    	}
    	else if(!viewOnly)
    	{
    		// The prompt is singular or plural by forceSingle, and names counterparties or
    		// employees by the contragents flag.
    		out.print("<li><div>Щелните для добавления ");
    		if(forceSingle)
    		{
    			if(contragents)
    				out.print("контрагента");
    			else
    				out.print("сотрудника");
    		}
    		else
    			if(contragents)
    				out.print("контрагентов");
    			else
    				out.print("сотрудников");
    		out.print("</div>");
    		out.print("<div class=\"portlet-font-dim\">");
    		out.print("Щелчёк по списку вызывает диалоговое окно.</div></li>");
    	}
    	// Closes the ul and the div opened in whichever branch ran above.
    	out.print("</ul></div>");
    }

    private void printSingle() throws IOException, DoceException
    {
       	JspWriter out=pageContext.getOut();
       	HttpServletRequest request=(HttpServletRequest)pageContext.getRequest();
       	RenderRequest renderRequest =(RenderRequest)request.getAttribute("javax.portlet.request");

       	if(wid!=null)
       	{
       		name=wid+"_"+name;
       		wid=renderRequest.getWindowID()+"_"+name;
       	}
       	else
       		wid=renderRequest.getWindowID();

       	VivPortalContext portal=(VivPortalContext)renderRequest.getPortalContext();

    	final String form_name=wid+"_"+name;
    	if(value==null) {
	    	value=renderRequest.getParameter(name);
	    	if(value==null) value="";
    	}

		StringBuffer edit_name=new StringBuffer();
		edit_name.append(wid).append("_e_").append(name);

		String edit_value="";
    	DirName c=null;
    	if(value.length()==33)
    	{
    		try
    		{
    			c=Directory.getDirName(new DoceUID(value), Rentario.getConnection());
    			if(c!=null)
    				edit_value=c.getDisplayName();
    		}
    		catch (DoceException e)
    		{
    			edit_value="<ошибка>";
    		}
    	}

    	out.print("<input name=\"");
    	out.print(form_name);
    	out.print("\" id=\"");
    	out.print(form_name);
    	out.print("\" type=\"hidden\"");
    	out.print(" value=\"");
    	out.print(value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;"));
    	out.print("\">");
		if(viewOnly)
		{
    		if(c!=null)
    		{
    			out.print("<div>");
    			out.print(HTMLhelper.encodeText(edit_value));
        		if(c instanceof Employee)
        		{
        			out.print("<br><span class=\"portlet-font-dim\">");
        			String title=((Employee)c).getTitle(0);
        			if(title!=null)
        				title=title+", "+((Employee)c).getParentDepName();
        			else
        				title=((Employee)c).getParentDepName();
        			out.print(HTMLhelper.encodeText(title));
        			out.print("</span>");
        		}
        		else if(c instanceof Org)
        		{
        			out.print("<br><span class=\"portlet-font-dim\">");
        			if(((Org)c).getCountryName()!=null)
        			{
        				out.print(((Org)c).getCountryName());
        				out.print(", ");
        			}
        			if(((Org)c).getRegionName(0)!=null)
        				out.print(((Org)c).getRegionName(0));
        			out.print("</span>");
        		}
        		else if(c instanceof OrgStructure)
        		{
        			out.print("<br><span class=\"portlet-font-dim\">");
        			out.print(((OrgStructure)c).getOrgName());
        			out.print("</span>");
        		}
    			out.print("</div>");
    		}
		}
    	else
    	{
    		out.print("<input type=\"text\" name=\"");
    		out.print(edit_name);
    		out.print("\"");
    		if(style==null)
    			out.print(" style=\"width:95%;\"");
    		else
    		{
        		out.print(" style=\"");
        		out.print(style);
        		out.print("\"");
    		}
	    	out.print(" id=\"");
	    	out.print(edit_name);
	    	out.print("\"");
    		out.print(" value=\"");
    		out.print(HTMLhelper.encodeText(edit_value));
    		out.print("\"");
			out.print(" autocomplete = \"off\"");
			out.print(" onFocus=\"");
	    	out.print("nameDlgFName='"); out.print(form_name); out.print("';");
	    	out.print("nameDlgViewElt='"); out.print(edit_name); out.print("';");
			out.print("new Ajax.Autocompleter('");
			out.print(edit_name);
			out.print("','");
			out.print(edit_name);
			out.print("_selectValue', '");
			if(contragents)
				out.print("addrlist.jsp");
			else
				out.print("nameslist.jsp");
			out.print("', { paramName: 'enter', ");
			if(type!=null)
			{
				out.print("parameters: 'type="); out.print(type); out.print("', ");
			}
			if(minchars==null)
				out.print("minChars: 2, ");
			else
			{
				out.print("minChars: "); out.print(minchars); out.print(", ");
			}
			out.print(" indicator: '");
			out.print(edit_name);
			out.print("_indicatorRegion',");
			out.print(" updateElement: selectContact");
			out.print("});\"");
			out.print(" onChange=\"");
			out.print("if(this.value=='') document.getElementById('");
			out.print(form_name);
			out.print("').value='';\">");
    		out.print("<div id=\""); out.print(edit_name); out.print("_indicatorRegion\"");
    		out.print(" style=\"display:none;background-color:white;\">");
    		out.print("<font class=\"portlet-font-dim\">Загрузка данных...</font>");
    		out.print("</div>");
			out.print("<div id=\""); out.print(edit_name); out.print("_selectValue");
			out.print("\" class=\"portal-dropdown-selectValue\"></div>");
			out.print("<script type=\"text/javascript\">");
			out.print("document.getElementById('");
			out.print(edit_name);
			out.print("_selectValue').style.display='none';");
			out.print("</script>");
    	}
	}
}
