/*
 * Writes a bare URL path, with no surrounding markup, to an icon or image under the portal context
 * name that the request carries as an attribute; the icon takes precedence, and both attributes
 * are cleared after each use.
 */
package org.rentario.portal.tags;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class Src extends TagSupport
{
	private static final long serialVersionUID = 1L;
	private String image=null;
	private String icon=null;

	/*
	 * 1) tag must be attribute:
	 *
	 * public void setATTR_NAME(String val){...}
	 *
	 * 2) attributes variables must be reset in method doStartTag()
	 */
    public void setImage(String val)
    {
    	this.image=val;
    }

    public void setIcon(String val)
    {
        this.icon=val;
    }

    public int doStartTag()
    {
    	JspWriter out=pageContext.getOut();
    	HttpServletRequest request=(HttpServletRequest)pageContext.getRequest();
		String ctxName=(String)request.getAttribute("org.rentario.portal.contextname");

		try
		{
	    	// Example: context "/portal" and icon "save.png" give "/portal/icons/save.png". With
	    	// neither attribute set, nothing is written.
	    	if(icon!=null)
	    	{
	    		out.write(ctxName);
	    		out.write("/icons/");
	    		out.write(icon);
	    	}
	    	else if(image!=null)
	    	{
	    		out.write(ctxName);
	    		out.write("/img/");
	    		out.write(image);
	    	}
		}
		catch (Exception e)
		{
		}

    	image=null;
    	icon=null;
		return SKIP_BODY;
	}
}
