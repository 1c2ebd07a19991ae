/*
 * A JSP tag that shows a contact's communication entries as an HTML table in a portlet page and,
 * unless it is view-only, edits them from request parameters. The setters store tag attributes.
 * doStartTag first applies any pending action (save, new, delete, edit, cancel) to the contact,
 * then writes the table, an optional edit form, and buttons whose action URLs come from
 * composeUrl. Every request parameter name starts with the tag name, and the selected entry is
 * carried between requests in a hidden field. The finally block clears most attribute fields after
 * each use.
 */
package org.rentario.portal.tags;

import java.util.Hashtable;
import java.util.Vector;

import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.rentario.DoceException;
import org.rentario.base.Rentario;
import org.rentario.dir.Comm;
import org.rentario.dir.Contact;
import org.rentario.dir.Department;
import org.rentario.dir.Employee;
import org.rentario.dir.comm.CommType;

public class CommList extends TagSupport {
	private static final long serialVersionUID = 1L;
	/**
	 * Extra action URL parameters parsed from the nop attribute; a value of "?" stands for the
	 * contact's universal ID, which composeUrl fills in.
	 */
	private Hashtable<String, String> nopParm = null;
	private String contactAttribute = null;
	private String name = null;
	private String cssClass = null;
	private String style = null;
	/**
	 * Holds the formkey until doStartTag adds it to the front of name, then holds the portlet
	 * window ID, which prefixes every rendered field name.
	 */
	private String wid = null;
	private boolean viewOnly = false;
	/**
	 * A vcard view is also view-only and additionally hides the visibility and primary columns.
	 */
	private boolean isVcard = false;

	public void setName(String val)
	{
		name=val;
	}
	
	public void setNop(String val)
	{
		nopParm = new Hashtable<String, String>();
		parseParm(val,nopParm);
	}
	
	public void setContact(String id)
	{
		contactAttribute = id;
	}
	
	public void setFormkey(String val)
	{
		wid = val;
	}
	
	public void setStyle(String val)
	{
		style = val;
	}
	
	public void setClass(String val)
	{
		cssClass = val;
	}

	/**
	 * Only "vcard" or "yes" make the view read-only; null or any other value leaves it editable.
	 */
	public void setViewonly(String val) {
		isVcard = "vcard".equals(val);
		if(isVcard) viewOnly = true;
		else viewOnly = "yes".equals(val);
	}
	
	/**
	 * Parses "name:value;name:value" into result, where a value may be wrapped in single quotes to
	 * keep ';' or spaces, and an empty value is stored as "?". Example: "id:;mode:'a;b'" gives
	 * id="?" and mode="a;b", because the ';' inside the quotes is appended while isStr is set.
	 */
	private void parseParm(String val,Hashtable<String, String> result)
	{		
		String n=null;
		String v=null;
		boolean isStr = false;
		StringBuffer str=new StringBuffer();
		for(char c:val.toCharArray())
		{
			switch(c)
			{
			// A space that starts a token is skipped; any other space falls through to default and
			// is kept.
			case ' ':if((str.length()==0)&&((n==null)||(v==null))) break;
			default:str.append(c);
				break;
			// Only the first ':' ends the name, so later colons stay in the value.
			case ':':if(n==null)
					 {
						n=str.toString().trim();
						str=new StringBuffer();
					 }
					 else
					 {
						str.append(c);
					 }
					break;
			case '\'':if(n!=null)
					  {
				 	  	// A quote with nothing collected opens a quoted value; the closing quote
				 	  	// stores the text untrimmed, unlike ';'-ended values.
				 	  	isStr = (str.length()==0);
				 		if(!isStr)
				 		{
				 			v=str.toString();
				 			result.put(n, v);
				 			str=new StringBuffer();
				 			n=null;
				 			v=null;
				 		}
					  }
					  else
					  {
						  str.append(c);
					  }
			 		break;
			// A ';' outside quotes ends an unquoted value; a ';' with no name and nothing
			// collected is dropped.
			case ';':if(n!=null&v==null&!isStr)
					 {
				 		v=str.toString().trim();
				 		result.put(n, (v.length()==0?"?":v));
				 		str=new StringBuffer();
				 		n=null;
				 		v=null;
					 }
					 else if(n!=null||str.length()>0)
					 {
						str.append(c);
					 }
					break;
			}
		}
		// Stores the last pair when the text ends without a ';'.
		if(n!=null&v==null)
		{
 			v=str.toString().trim();
	 		result.put(n, (v.length()==0?"?":v));
		}
		str = null;
		n=null;
		v=null;
	}
	
	/**
	 * Builds an action URL from the RenderResponse stored under "javax.portlet.response", copies
	 * each nop parameter, and sets name + "_action" to act. Its result is placed straight into an
	 * onclick attribute.
	 */
	private String composeUrl(Hashtable<String, String> parms,Contact whom, String act) {
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		RenderResponse response = (RenderResponse) request.getAttribute("javax.portlet.response");
		PortletURL url = response.createActionURL();
		if(parms!=null)
		{
			for(String key:parms.keySet())
			{
				String val = parms.get(key);
				if("?".equals(val))
					val=whom.getUniversalID().toString();
				url.setParameter(key,val);
			}
		}
	    url.setParameter(name+"_action", act);
	    return url.toString();
	}

	public int doStartTag() {
		try {
			HttpServletRequest request = (HttpServletRequest) pageContext
					.getRequest();
			RenderRequest renderRequest = (RenderRequest) request
					.getAttribute("javax.portlet.request");
			// Must run before wid is overwritten below, since the formkey is still in wid here.
			if (wid != null)
				name = wid + "_" + name;
			wid = renderRequest == null ? null : renderRequest.getWindowID();

			// Outside a portlet request the contact is looked up as a page attribute instead.
			Contact contact = (Contact) (renderRequest == null ? pageContext
					.getAttribute(contactAttribute) : renderRequest
					.getAttribute(contactAttribute));
			String action = renderRequest == null ? "" : renderRequest
					.getParameter(name + "_action");

			// Selected entry: -1 means none, -2 a new entry being added, and 0 or more an index
			// into the contact's comms.
			int onCommId = renderRequest == null ? -1 : commIdFromStr(renderRequest
					.getParameter(name));
			String err=null;
			Comm edComm=null;
			String vType =renderRequest == null ? "" : renderRequest.getParameter(name + "_type");
			String vAddress =renderRequest == null ? "" : renderRequest.getParameter(name + "_address");
			String vComment =renderRequest == null ? "" : renderRequest.getParameter(name + "_comment");
			String vPublic =renderRequest == null ? "" : renderRequest.getParameter(name + "_isPublic");
			String vPrimary =renderRequest == null ? "" : renderRequest.getParameter(name + "_isPrimary");
			// Dispatches on the first letter of the action; an unknown letter changes nothing.
			if ((action != null) && (action.length() > 0)) {
				switch (action.charAt(0)) {
				case 's':
					// Save either builds a new entry (id -2) or takes the indexed one; an
					// out-of-range index saves nothing.
					if(onCommId==-2) edComm=new Comm(contact);
					else
						if((onCommId>=0)&&(onCommId< contact.getComms().size()))
									edComm=contact.getComms().get(onCommId);
					if(edComm!=null)
					{
						try
						{
							int t=0;
							// An empty type falls back to 0 and is used as an ordinal into
							// CommType.TYPES; a non-numeric value throws and ends in the outer
							// catch.
							if((vType!=null)&&(vType.length()>0)) t=Integer.parseInt(vType);
							edComm.setType(CommType.TYPES.values()[t]);
							edComm.setComment(vComment);
							edComm.setAddress(vAddress);
							// Entries of a stranger contact are always public and never get the
							// primary flag.
							if(contact.isStranger())
								edComm.setPublic(true);
							else
							{
								edComm.setPublic("yes".equals(vPublic));
								edComm.setPrimary("yes".equals(vPrimary));
							}
							// On success the form closes; on DoceException edComm stays set, so
							// the form is shown again with the submitted values and err.
							contact.setComm(edComm);
							edComm=null;
							onCommId=-1;
						}catch(DoceException de)
						{
							err=de.getMessage();
						}
					}
					break;
				case 'n':
					onCommId = -2;
					edComm=new Comm(contact);
				  break;
				case 'd':
					// Delete acts on the radio button sent as name + "_select".
					onCommId = renderRequest == null ? -1 : commIdFromStr(renderRequest
							.getParameter(name + "_select"));
					if((onCommId>=0)&&(onCommId< contact.getComms().size()))
					{
							edComm=contact.getComms().get(onCommId);
							contact.deleteComm(edComm);
							edComm=null;
					}
					onCommId = -1;
				  break;
				case 'e':
					onCommId = renderRequest == null ? -1 : commIdFromStr(renderRequest
							.getParameter(name + "_select"));
					if((onCommId>=0)&&(onCommId< contact.getComms().size()))
					{
							edComm=contact.getComms().get(onCommId);
							// Fills the form values from the stored entry, with the type as its
							// ordinal.
							vType=Integer.toString(edComm.getType().ordinal());
							vAddress=edComm.getDisplayAddress();
							vComment=edComm.getComment();
							vPublic=edComm.isPublic()?"yes":"no";
							vPrimary=edComm.isPrimary()?"yes":"no";
					}
					if(edComm==null)
					  	onCommId = -1;
				  break;
				case 'c':
					edComm=null;
					onCommId = -1;
				  break;
				}
			}
			// With no render request wid is null, so this string starts with the text "null".
			String fieldName = wid + '_' + name;
			JspWriter out = pageContext.getOut();
			StringBuffer htmFragment = new StringBuffer();
			Vector<Comm> coms = contact.getComms();
			// Carries the selected id into the next request; commIdFromStr reads it back, e.g.
			// "..._comm_-2" gives -2.
			if(!viewOnly)
			  htmFragment.append(
					"<input type=\"hidden\" name=\"").append(fieldName)
							.append("\" value=\"").append(
									onCommId == -1 ? "" : commIdToStr(contact,onCommId)).append(
									"\">");
			htmFragment.append(
					"<table").append(cssClass != null ? " class=\""
					+ cssClass + "\"" : "").append(style != null ? " style=\""
					+ style + "\"" : "").append(
					">").append(
					"<col>").append(
					"<col width=\"20\">").append(
					"<col>").append(
					"<col width=\"20\">").append(
					"<col align=\"left\">").append(
					"<tbody valign=\"middle\">");
			// Decides whether non-public entries are listed: never for a stranger; in view-only
			// mode only for an Employee whose parent department reports them as header or curator;
			// always when editable.
			boolean amAheader=contact.isStranger()?false:(
								  viewOnly?
								     (contact instanceof Employee)?
								    	((Employee)contact).getParentDep(Rentario.getConnection()).isHeaderOrCourator((Employee)contact)
									  :
									 false
								  :
									true);
			int i=0;
			for (Comm comm : coms) {
				// The entry being edited is replaced by the form, and non-public entries are left
				// out unless amAheader.
				if((!(comm.equals(edComm)))&(amAheader|comm.isPublic()))
				{
					// i advances only for rows actually written.
					String commId = commIdToStr(contact,i++);
					htmFragment.append(
							"<tr id=\"").append(commId).append("\">");
					if(!viewOnly)
					{
						htmFragment.append(
								"<td>").append(
								"<input type=\"radio\" name=\"").append(
								fieldName).append(
								"_select\" value=\"").append(commId).append("\"")
								.append(edComm!=null?" disabled":"")
								.append(">")
								.append(HTMLhelper.encodeText(comm.getComment())).append("</td>");
					}else
						htmFragment.append(
							"<td></td>");
					htmFragment.append(
								"<td>").append(
								"<div title=\"").append(HTMLhelper.encodeText(comm.getTypeName(null))).append(':').append(HTMLhelper.encodeText(comm.getComment()))
												.append("\"><img src=\"").append(
								comm.getIconPath()).append("\"></div>").append(
										"</td>");
					String uri=comm.getUri();
					// The address is linked only when its scheme is not javascript, vbscript or
					// data.
					if(uri!=null && !isScriptUri(uri))
					{
						htmFragment.append(
							"<td>").append(
							"<a href=\"").append(HTMLhelper.encodeText(uri)).append("\">").append(HTMLhelper.encodeText(comm.getDisplayAddress())).append("</a></td>");
					}else
					{
						htmFragment.append(
							"<td>").append(
							HTMLhelper.encodeText(comm.getDisplayAddress())).append("</td>");
					}
					if(!isVcard && !contact.isStranger()) {
						htmFragment.append(
								"<td>").append(
								"<div title=\"").append(comm.isPublic()?"общедоступный":"только для руководителей").append("\">")
												.append(	comm.isPublic()?
												   "<img src=\"icons/world.png\">"	
												  :
												   "<img src=\"icons/lock.png\">"
											    ).append(
														"</div>").append(
										"</td>");
						htmFragment.append(
								"<td>").append(comm.isPrimary()?"<div title=\"для использования в документах\"><img src=\"icons/page_white_star.png\"></div>":"&nbsp;").append(
										"</td>");
					}
					htmFragment.append(
								"</tr>");
				}
			}
			// The form for the entry in edComm is written only in editable mode.
			if((!viewOnly)&(edComm!=null))
			{
				int t=0;
				// Here the parsed type is matched against each CommType id to preselect an option.
				if((vType!=null)&&(vType.length()>0)) t=Integer.parseInt(vType);
				htmFragment.append(	"<tr><td colspan=\"2\">тип</td>");
				htmFragment.append(	"<td colspan=\"2\"><select name=\"").append(fieldName).append("_type").append("\">");
				for(CommType ct:CommType.getTypes())
				{
					htmFragment.append(	"<option value=\"").append(Integer.toString(ct.getId())).append("\"").append(ct.getId()==t?" selected":"").append(">").append(ct.getName(request.getLocale()));
				}
				htmFragment.append(	"</select></td>");
				htmFragment.append(	"</tr>");
				htmFragment.append(	"<tr><td colspan=\"2\">номер или адрес</td>");
				htmFragment.append(	"<td colspan=\"2\">").append("<input type\"text\" name=\"").append(fieldName).append("_address").append("\" value=\"").append(vAddress!=null?HTMLhelper.encodeText(vAddress):"").append("\" size=\"25\">").append(	"</td></tr>");
				htmFragment.append(	"<tr><td colspan=\"2\"><a name=\"").append("commEdit").append(fieldName).append("\"></a>комментарий</td>");
				htmFragment.append(	"<td colspan=\"2\">").append("<input type\"text\" name=\"").append(fieldName).append("_comment").append("\" value=\"").append(vComment!=null?HTMLhelper.encodeText(vComment):"").append("\" size=\"15\">").append(	"</td></tr>");
				if(!contact.isStranger())
				{
					htmFragment.append(	"<tr><td colspan=\"2\">доступность</td>");
					htmFragment.append(	"<td colspan=\"2\">").append("<select name=\"").append(fieldName).append("_isPublic").append("\">")
													.append("<option value=\"yes\"").append("yes".equals(vPublic)?" selected":"").append(">общедоступный")
													.append("<option value=\"no\"").append("yes".equals(vPublic)?"":" selected").append(">только для руководителей")
													.append("</select>").append(	"</td></tr>");
					htmFragment.append(	"<tr><td colspan=\"2\"></td>");
					// The hidden "no" field supplies a value when the checkbox is left unchecked,
					// since browsers send only checked boxes.
					htmFragment.append(	"<td colspan=\"2\">").append("<input type=\"checkbox\" name=\"").append(fieldName).append("_isPrimary").append("\"").append(" value=\"yes\"").append("yes".equals(vPrimary)?" checked":"")
													.append(">использовать в документах").append("<input type=\"hidden\" name=\"").append(fieldName).append("_isPrimary").append("\"").append(" value=\"no\">")
													.append("</td></tr>");
				}
				if(err!=null)
				{
					htmFragment.append(	"<tr><td colspan=\"5\">").append("<span style=\"color:red;\">").append(HTMLhelper.encodeText(err)).append("</span>").append(	"</td></tr>");			
				}
				// Scrolls the page to the anchor written in the comment row so the open form is
				// visible.
				htmFragment.append("<script>window.location.hash = '").append("commEdit").append(fieldName).append("';</script>");
			}else
			  if(!viewOnly)
			  {
				// Without a form, the same field names are sent as empty hidden values.
				htmFragment.append(	"<tr><td>").append("<input type=\"hidden\" name=\"").append(fieldName).append("\" value=\"\">").append("<input type=\"hidden\" name=\"").append(fieldName).append("_comment\" value=\"\">")
							.append("<input type=\"hidden\" name=\"").append(fieldName).append("_address\" value=\"\">")
							.append("<input type=\"hidden\" name=\"").append(fieldName).append("_isPublic\" value=\"\">")
							.append("<input type=\"hidden\" name=\"").append(fieldName).append("_isPrimary\" value=\"\">")
							.append("<input type=\"hidden\" name=\"").append(fieldName).append("_type\" value=\"\">")
							.append(	"</td></tr>");
			  }
			if(!viewOnly)
			{
				htmFragment.append("<tr><td colspan=\"5\">");
				// Edit and delete appear only when the contact has entries; while a form is open
				// only apply and cancel are offered.
				if(edComm==null)
				{
					if(!coms.isEmpty())
					{
						htmFragment.append("<span title=\"").append("изменить выбранный").append("\" onclick=\"")
						 .append(composeUrl(nopParm,contact, "e")).append("\" style=\"white-space:nowrap;cursor:pointer;\">")
							 .append("<img src=\"icons/telephone_edit.png\" style=\"margin:0 5 0 5;\">")
							 .append("изменить выбранный").append("</span>");
						htmFragment.append("<span title=\"").append("удалить выбранный").append("\" onclick=\"")
						 .append(composeUrl(nopParm,contact, "d")).append("\" style=\"white-space:nowrap;cursor:pointer;\">")
						 .append("<img src=\"icons/telephone_delete.png\" style=\"margin:0 5 0 5;\">")
						 .append("удалить выбранный").append("</span>");
					}
					htmFragment.append("<span title=\"").append("добавить").append("\" onclick=\"")
					 .append(composeUrl(nopParm,contact, "n")).append("\" style=\"white-space:nowrap;cursor:pointer;\">")
					 .append("<img src=\"icons/telephone_add.png\" style=\"margin:0 5 0 5;\">")
					 .append("добавить").append("</span>");
				}
				else
				{
					htmFragment.append("<span title=\"").append("применить").append("\" onclick=\"").append(composeUrl(nopParm,contact, "s"))
		             .append("\" style=\"white-space:nowrap;cursor:pointer;\">")
		             .append("<img src=\"icons/accept.png\" style=\"margin:0 5 0 5;\">")
		             .append("применить").append("</span>");
				htmFragment.append("<span title=\"").append("отменить правку").append("\" onclick=\"").append(composeUrl(nopParm,contact, "c"))
		             .append("\" style=\"white-space:nowrap;cursor:pointer;\">")
		             .append("<img src=\"icons/stop.png\" style=\"margin:0 5 0 5;\">")
		             .append("отменить правку").append("</span>");
				}
				htmFragment.append("</td></tr>");
			}
			htmFragment.append("</tbody>").append("</table>");
			out.println(htmFragment.toString());
		} catch (Exception e) {
			System.out.println("Error in CommList: " + e);
			e.printStackTrace();
		}finally
		{
			// Clears attribute state so a reused tag instance starts from defaults; name is not
			// among the fields cleared.
			nopParm=null;
			contactAttribute=null;
			cssClass=null;
			style=null;
			wid=null;
			viewOnly=false;
			isVcard=false;
		}
		return SKIP_BODY;
	}

	private int commIdFromStr(String text) {
		// a missing or empty id means no entry is selected
		if (text == null || text.length() == 0) return -1;
		// Reads the digits after the last '_', e.g. "42_comm_3" gives 3 and "42_comm_-2" gives -2;
		// text without a number there throws NumberFormatException.
		return Integer.parseInt(text.substring(text.lastIndexOf('_') + 1));
	}

	/**
	 * Collects the characters before the first ':', dropping spaces and control characters and
	 * lowercasing the rest, so " Java\tScript:x" yields "javascript"; a URI without ':' never
	 * matches.
	 */
	private boolean isScriptUri(String uri) {
		StringBuilder scheme = new StringBuilder();
		for (char c : uri.toCharArray()) {
			if (c == ':') break;
			if (c > ' ') scheme.append(Character.toLowerCase(c));
		}
		String s = scheme.toString();
		return uri.indexOf(':') >= 0 && ("javascript".equals(s) || "vbscript".equals(s) || "data".equals(s));
	}

	/**
	 * Builds the row and option id, e.g. universal ID 42 and index 3 give "42_comm_3", which
	 * commIdFromStr turns back into 3.
	 */
	private String commIdToStr(Contact cont,int i) {
		return cont.getUniversalID().toString() + "_comm_" + i;
	}
}
