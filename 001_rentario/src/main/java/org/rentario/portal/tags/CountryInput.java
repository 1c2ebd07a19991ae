/*
 * Writes a country field as a JSP tag inside a portlet: in edit mode a select filled from the
 * Countries catalog, ending with a "full list" option that replaces the select's content via an
 * Ajax.Updater request to countries.jsp, and in view-only mode just the chosen country's name. The
 * current value is read from the render request parameter named by the name attribute. A
 * per-window JavaScript variable cc_<windowID> tracks the selected value between the change
 * handler and the Ajax request. All attributes are reset at the end of doStartTag.
 */
package org.rentario.portal.tags;

import java.io.IOException;
import java.util.Vector;

import javax.portlet.RenderRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.rentario.DoceException;
import org.rentario.catalogs.CatalogItem;
import org.rentario.catalogs.Countries;

public class CountryInput extends TagSupport {
	private static final long serialVersionUID = 1L;
    private String  name      = null;
    private String  style     = null;
    private String  wid       = null;
    private String anyText    = null;
    private String action    = null;
    private boolean viewOnly=false;

    public void setViewonly(final String val){viewOnly="yes".equalsIgnoreCase(val);}
    public void setName(final String val){name = val;}
    public void setStyle(final String val){style = val;}
    public void setFormkey(final String val){wid = val;}
    public void setAny(final String val){anyText = val;}
    public void setAction(final String val){action = val;}
    
    public int doStartTag()
    {
        // отображаем поле в текущей позиции документа
        try {
            final JspWriter out = pageContext.getOut();
            final HttpServletRequest request=(HttpServletRequest) pageContext.getRequest();
            final RenderRequest renderRequest=(RenderRequest)request.getAttribute("javax.portlet.request");
            // The formkey attribute prefixes the parameter name, so formkey "f1" and name
            // "country" read parameter "f1_country"; wid is then reused for the portlet window ID,
            // giving the element name windowID_f1_country.
            if (wid!=null) name = wid + "_"+name;
            // A portlet render request is required here, since the window ID and parameter come
            // from it.
            wid=renderRequest.getWindowID();
            StringBuffer form_name = new StringBuffer();
            form_name.append(wid);
            form_name.append('_');
            form_name.append(name);
            String form_value = renderRequest.getParameter(name);
            if (form_value == null) form_value = "";
            if (!viewOnly) 
            {
            	// If the current value is not in the catalog list, its item is looked up and
            	// appended so the selected country stays visible in the options.
            	final Vector<CatalogItem> ccs =(new Countries()).listCatalog();
            	boolean doAdd=true;
            	for (final CatalogItem cs: ccs) {
            		if(cs.getId().equals(form_value)) doAdd=false;
            	}
            	final CatalogItem chosen = (new Countries()).getItem(form_value);
            	if (doAdd && chosen != null)
            		ccs.add(chosen);
            	
            	// значение из запроса экранируется для строкового литерала JavaScript
            	final String jsValue = form_value.replace("\\", "\\\\").replace("'", "\\'")
            			.replace("\r", "\\r").replace("\n", "\\n").replace("<", "\\x3C");
            	// The script variable starts with the request value and is sent as parameter C
            	// when the full list is loaded.
            	out.print("<script>\tcc_"+wid+" = '"+jsValue+"'; </script>");
            	out.print("<select name=\"");
            	out.print(form_name.toString());
            	out.print("\" id=\"");
            	out.print(form_name.toString());
            	if (style != null)
            	{   	
            		out.print("\" style=\"");
            		out.print(style);
            	} else {
            		out.print("\" style=\"width:200px;");
            	}
            	// "-A" is a marker option: choosing it resets the selection to the first option,
            	// turns the text blue and replaces the select's content with the countries.jsp
            	// response.
            	out.print("\" onChange=\" if (this.options[this.selectedIndex].value=='-A') {");
            	out.print(" this.style.color='blue'; this.selectedIndex=0;");
            	out.print(" new Ajax.Updater('"+form_name+"','");
            	out.print(renderRequest.getContextPath());
            	out.print("/countries.jsp?C='+cc_"+wid);
            	out.print(", {requestHeaders: ['x-request-target' ,' '+id ],");
            	out.print(" evalScripts: true");
            	out.print("\t});");
            	out.print("}");
            	
            	// Any real choice is stored in the script variable, then the optional action
            	// script runs.
            	out.print(" else { cc_"+wid+" = this.options[this.selectedIndex].value; ");
            	if (action!=null) out.print(action+';');
            	out.print("}");
            	
            	out.print("\" >");
            	// The "any" option has an empty value and is preselected when the request gave no
            	// value.
            	if (anyText!=null){
            		out.print("<option value=\"\"");
            		if (form_value.equals("")) out.print(" selected");
            		out.print(">");
            		out.print(HTMLhelper.encodeText(anyText));
            		out.print("</option>");
            	}
            	if (ccs != null){
            		for (final CatalogItem cs: ccs){
            			out.print("<option value=\"");
            			out.print(cs.getId());
            			out.print("\"");
            			if (form_value.equals(cs.getId())) out.print(" selected");
            			out.print(">");
            			out.print(HTMLhelper.encodeText(cs.getValue()));
            			out.print("</option>");
            		}
            		out.print("<option value=\"-A\"\t");
            		out.print(">полный список...");
            		out.print("</option>");
            	}
            	out.print("</select>");
            } else {
            	final CatalogItem chosen = (new Countries()).getItem(form_value);
            	// This local name hides the name field; a null catalog item prints nothing.
            	String name=chosen==null?null:chosen.getValue();
            	if (name!=null)
            		out.print(HTMLhelper.encodeText(name));
            }
        } catch (final IOException ioe) {
            System.out.println("Error in StrInput: " + ioe);
        } catch (final DoceException e) {
            System.out.println("Error in StrInput: " + e);
		}
        // Every attribute is reset so a reused tag instance starts from defaults.
        name = null;
        style = null;
        wid = null;
        anyText=null;
        action=null;
        viewOnly=false;
        return SKIP_BODY;
    }
}
