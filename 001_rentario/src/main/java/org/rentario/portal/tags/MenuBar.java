/*
 * Opens a Dojo menu bar that nested item tags fill in. doStartTag writes an empty placeholder span
 * with a random id. It stores a stack holding that id in the page attribute current-menu and opens
 * a script whose require callback builds a global pMenuBar. Nested tags print their addChild
 * statements into that callback. doEndTag places the bar into the span, starts it and closes the
 * callback and the script.
 */
package org.rentario.portal.tags;

import java.io.IOException;
import java.util.Stack;
import java.util.UUID;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class MenuBar extends TagSupport {
    private static final long serialVersionUID = 1L;
    private String cssClass = null;
    private String style = null;
    
    public void setCssClass(String val) {
	    this.cssClass = val;
	}
    
    public void setStyle(String val) {
	    this.style = val;
	}
    
    public int doStartTag() throws JspException {
	    JspWriter out = pageContext.getOut();
	    try {
		    Stack<String> ids = new Stack<String>();
		    // Element 0 of the stack is the bar's id, which doEndTag reads back. MenuItem uses the
		    // stack's size to name its target menu variable.
		    ids.add(UUID.randomUUID().toString());
	        pageContext.setAttribute("current-menu", ids);
	        out.print("<span id=\"menu-");
	        out.print(ids.elementAt(0));
	        out.print("\">");
	        out.print("</span>");
	        out.print("<script type=\"text/javascript\">");
	        
	        out.print("require(['dijit/MenuBar','dijit/MenuBarItem','dijit/PopupMenuBarItem',");
	        out.print("'dijit/Menu','dijit/MenuItem','dijit/PopupMenuItem'], function() {");
	        // When cssClass is set, it replaces the bar's base class and style is ignored.
	        if (this.cssClass != null) {
		        out.print("pMenuBar = new dijit.MenuBar({baseClass:'");
		        out.print(this.cssClass);
		        out.print("'});");
	        } else {
		        out.print("pMenuBar = new dijit.MenuBar({style:'");
		        out.print(this.style);
		        out.print("'});");
	        }
		    // The body is included so that nested items write their statements inside the callback
		    // that is still open.
		    return EVAL_BODY_INCLUDE;
	    } catch (IOException e) {
		    throw new JspException(e);
	    }
    }
    
    public int doEndTag() throws JspException {
	    JspWriter out = pageContext.getOut();
	    try {
			// This relies on doStartTag having stored the stack under the same page attribute.
			Stack<String> ids = (Stack) pageContext.getAttribute("current-menu");
			out.print("pMenuBar.placeAt('menu-");
			out.print(ids.elementAt(0));
			out.print("');");
			out.print("pMenuBar.startup();");
			out.print("});</script>");
		    return EVAL_PAGE;
	    } catch (IOException e) {
		    throw new JspException(e);
	    }
    }
    
}
