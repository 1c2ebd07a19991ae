/*
 * Adds one entry to an enclosing Dojo menu by printing a JavaScript addChild statement into the
 * script opened by MenuBar. The nearest SubMenu ancestor is used if there is one, otherwise a
 * MenuBar, and the tag fails without either. A bar parent gets a MenuBarItem added to pMenuBar. A
 * submenu parent gets a MenuItem added to the variable named pMenu plus the stack size minus one.
 * The label text and the action script are printed as given.
 */
package org.rentario.portal.tags;

import java.io.IOException;
import java.util.Stack;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class MenuItem extends TagSupport  {
    private static final long serialVersionUID = 1L;
    private String label = null;
    private String action = null;
    private String style = null;
    private String icon = null;

	public void setLabel(String label) {
		this.label = label;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public void setStyle(String style) {
		this.style = style;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	@Override
    public int doStartTag() throws JspException {
		// SubMenu is looked up first so that an item inside a submenu nested in the bar goes to
		// the submenu, not to the bar.
		Tag parent = findAncestorWithClass(this, SubMenu.class);
		if (parent == null)
			parent = findAncestorWithClass(this, MenuBar.class);
	    if (parent == null)
		    throw new JspException("the 'MenuItem' Tag must have MenuBar or SubMenu as a parent");
	    @SuppressWarnings("unchecked")
		Stack<String> ids = (Stack<String>) pageContext.getAttribute("current-menu");
	    
	    JspWriter out = pageContext.getOut();
	    try {
			if (((Object)parent) instanceof MenuBar) {
				out.print("pMenuBar.addChild(new dijit.MenuBarItem({");
			} else {
				out.print("pMenu");
				// For example, a stack holding the bar id and one submenu id has size 2, so the
				// item goes to pMenu1.
				out.print(ids.size() -1);
				out.print(".addChild(new dijit.MenuItem ({");
			}
			if (this.style != null) {
				out.print("style:'");
				out.print(this.style);
				out.print("',");
			}
			out.print("label:'");
			// The icon is written as an img tag inside the label string, with a path built from
			// the request's context-name attribute plus /icons/.
			if (this.icon != null) {
				HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
		        String ctxName = (String)request.getAttribute("org.rentario.portal.contextname");		
		        out.print("<img src=\"");
				out.print(ctxName);
				out.print("/icons/");
				out.print(this.icon);
				out.print("\"/>");
			}
			out.print(this.label);
			out.print("',onClick: function () {");
			// The action text becomes the body of the onClick function.
			out.print(this.action);
			out.print("}");
			out.print("}));");
		} catch (IOException e) {
		    throw new JspException(e);
		}

        // Cleared so that optional attributes such as style or icon from one use do not reach the
        // next use of a reused tag instance.
        this.label = null;
        this.action = null;
        this.style = null;
        this.icon = null;
        
        return SKIP_BODY;
    }
	
	
}
