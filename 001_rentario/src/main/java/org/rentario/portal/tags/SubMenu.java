/*
 * Emits JavaScript that builds nested dijit popup menus. It tracks nesting with a Stack of
 * property strings kept in the page attribute "current-menu", which must already exist. doStartTag
 * declares pMenuN, where N is the stack's current size, and pushes this submenu's properties. The
 * tag body is then included. doEndTag pops those properties and attaches pMenuN as a popup to the
 * enclosing menu bar or parent menu.
 */
package org.rentario.portal.tags;

import java.io.IOException;
import java.util.Stack;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class SubMenu extends TagSupport
{
	private static final long serialVersionUID = 1L;
	private String label=null;
	private String style=null;
	private String region=null;

    public void setLabel(String label)
    {
        this.label=label;
    }

    public void setStyle(String style)
    {
        this.style=style;
    }

    public void setRegion(String region)
    {
        this.region=region;
    }

	public int doStartTag() throws JspException
	{
		// The tag must sit inside a MenuBar or SubMenu; otherwise a JspException stops the page.
		Tag parent=findAncestorWithClass(this, MenuBar.class);
		if(parent==null) parent=findAncestorWithClass(this, SubMenu.class);
		if(parent==null)
			throw new JspException("the 'SubMenu' Tag must have MenuBar or SubMenu as a parent");
		Stack<String> properties=(Stack<String>)pageContext.getAttribute("current-menu");
		JspWriter out=pageContext.getOut();
		try
		{
			out.print("pMenu");
			// The variable is numbered by the current depth, so an empty stack yields pMenu0.
			out.print(properties.size());
			out.print("=new dijit.Menu({});");
			StringBuffer b=new StringBuffer();
			if(style!=null)
			{
				b.append("style:'");
				b.append(style);
				b.append("',");
			}
			// Each property ends with a comma so that doEndTag can append "popup:" right after the
			// popped text.
			b.append("label:'");
			b.append(label);
			b.append("',");
			if(region!=null)
			{
				b.append("region:'");
				b.append(region);
				b.append("',");
			}
			properties.push(b.toString());
		}
		catch (IOException e)
		{
			throw new JspException(e);
		}
		label=null;
		style=null;
		region=null;
		// Including the body lets nested items write their code between this menu's declaration
		// and its attachment.
		return EVAL_BODY_INCLUDE;
	}


	public int doEndTag() throws JspException
	{
		// The nearest SubMenu is checked first, so a nested submenu attaches to its parent menu
		// and not to the bar.
		Tag parent=findAncestorWithClass(this, SubMenu.class);
		if(parent==null) parent=findAncestorWithClass(this, MenuBar.class);
		JspWriter out=pageContext.getOut();
		try
		{
			Stack<String> properties=(Stack<String>)pageContext.getAttribute("current-menu");
			// Trace: a top-level submenu starts at size 0 and declares pMenu0, then the push makes
			// the size 1; here the pop brings it back to 0, giving "popup: pMenu0".
			if(parent instanceof MenuBar)
			{
				out.print("pMenuBar.addChild(new dijit.PopupMenuBarItem({");
				out.print(properties.pop());
				out.print("popup: pMenu");
				out.print(properties.size());
				out.print("}));");
			}
			else
			{
				out.print("pMenu");
				// size()-2 is taken before the pop. Example: an inner submenu at size 2 prints
				// pMenu0.addChild, and after the pop size 1 gives "popup: pMenu1".
				out.print(properties.size()-2);
				out.print(".addChild(new dijit.PopupMenuItem({");
				out.print(properties.pop());
				out.print("popup: pMenu");
				out.print(properties.size());
				out.print("}));");
			}
			return EVAL_PAGE;
		}
		catch (IOException e)
		{
			throw new JspException(e);
		}
	}
}
