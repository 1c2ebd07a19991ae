/*
 * Renders a portal toolbar button as a JSP tag that emits Dojo (dijit) markup and script. The type
 * keyword passed to setType picks a behaviour and a default icon. When an object id is given,
 * doStartTag uses it to build the button's onClick script, or it prints a placeholder span plus a
 * script that attaches a template drop-down. The setters fill the instance fields before
 * doStartTag runs, and composeCreateDocMenu reads iconPath, name, title and cssClass from those
 * same fields. It must therefore run inside doStartTag, before the finally block clears them.
 */
package org.rentario.portal.tags;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.DoceContent;
import org.rentario.base.Rentario;
import org.rentario.dir.DirName;
import org.rentario.dir.Directory;
import org.rentario.ecm.DoceDocument;
import org.rentario.ecm.DoceTemplate;
import org.rentario.ecm.ECM;
import org.rentario.portlet.container.VivPortalContext;

public class Button extends TagSupport  {
	private static final long serialVersionUID = 1L;
	/**
	 * Behaviour codes chosen by setType. TYPE_OTHER is the default; it runs no object-specific
	 * branch, so such a button shows only when the action attribute is given.
	 */
	private static final int TYPE_OTHER = 0;
	private static final int TYPE_FAVOR	= 1;
	private static final int TYPE_FOLDERS = 2;
	private static final int TYPE_LDOC = 3;
	private static final int TYPE_LCOPY = 4;
	private static final int TYPE_LPASTE = 5;
	private static final int TYPE_ADOC = 6;
	/**
	 * Tag attributes filled by the container's setters. The finally block of doStartTag clears
	 * name through uiFolder after each use, but keeps cssClass.
	 */
	private String name = null;
	private int type = TYPE_OTHER;
	private String title = null;
	private String iconPath = null;
	private String action = null;
	private String object = null;
	private String uiFolder = null;
	private String cssClass = null;

	public void setName(String val) {
		this.name = val;
	}
	
	/**
	 * Maps the keyword to a behaviour code and, if no icon is set yet, to a default icon. The
	 * result depends on attribute order: a setIcon call after this replaces the default, and an
	 * icon set before it is kept. Keywords such as home, delete or mailto only choose an icon and
	 * leave type as TYPE_OTHER. A null or unknown value changes nothing.
	 */
	public void setType(String val) {
		if(val!=null) {
		if("favorit".equals(val)) {
			this.type = TYPE_FAVOR;
			this.iconPath = iconPath == null ? "icons/star.png" : iconPath;
		} else if("folders".equals(val)) {
			this.type = TYPE_FOLDERS;
			this.iconPath = iconPath == null ? "icons/folder_magnify.png" : iconPath;
		} else if("addlinked".equals(val)) {
			this.type = TYPE_LDOC;
			this.iconPath = iconPath == null ? "icons/note_add.png" : iconPath;
		} else if("linkcopy".equals(val)) {
			this.type = TYPE_LCOPY;
			this.iconPath = iconPath == null ? "icons/link.png" : iconPath;
		} else if("linkpaste".equals(val)) {
			this.type = TYPE_LPASTE;
			this.iconPath = iconPath == null ? "icons/link_add.png" : iconPath;
		} else if("home".equals(val)) {
			this.iconPath = iconPath == null ? "icons/house.png" : iconPath;
		} else if("delete".equals(val)) {
			this.iconPath = iconPath == null ? "icons/delete.png" : iconPath;
		} else if("editFolder".equals(val)) {
			this.iconPath = iconPath == null ? "icons/folder_edit.png" : iconPath;
		} else if("editNote".equals(val)) {
			this.iconPath = iconPath == null ? "icons/note_edit.png" : iconPath;
		} else if("message".equals(val)) {
			this.iconPath = iconPath == null ? "icons/note_go.png" : iconPath;
		} else if("mailto".equals(val)) {
			this.iconPath = iconPath == null ? "icons/email.png" : iconPath;
		} else if("addrto".equals(val)) {
			this.type = TYPE_ADOC;
			this.iconPath = iconPath == null ? "icons/note_add.png" : iconPath;
		}
		}
		
	}
	
	public void setTitle(String val) {
		this.title = val;
	}

	public void setIcon(String val) {
		this.iconPath = val;
	}
		
	public void setAction(String val) {
		this.action = val;
	}

	public void setObject(String val) {
		this.object = val;
	}

	public void setFolder(String val) {
		this.uiFolder = val;
	}

	public void setCssClass(String val) {
		this.cssClass = val;
	}

	/**
	 * Always returns SKIP_BODY, so any tag body is ignored, on success and on error alike.
	 */
	public int doStartTag() {
	  
	  try {
		  JspWriter out = pageContext.getOut();
		  HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		  // Inside a portlet the render request is found under this attribute. Outside one, the
		  // portal context comes from the session attribute "portal".
		  RenderRequest renderRequest =  (RenderRequest)request.getAttribute("javax.portlet.request");
		  
		  VivPortalContext portal;
		  if (renderRequest != null) {
			  portal = (VivPortalContext)renderRequest.getPortalContext();
		  } else {
			  portal = (VivPortalContext)request.getSession().getAttribute("portal");
		  }
		  
		// With no object attribute, no type-specific code runs and the action attribute is used
		// unchanged.
		if(object!=null) {
		switch (type) {
		case TYPE_FAVOR:
  			// URL-encoding the id keeps characters such as & or = from splitting the add2favor.jsp
  			// query. The dialog is 300 by 200.
  			action = getDialogCode("apps/add2favor.jsp?id="+encodeParam(object), "Добавить в избранное", 300, 200);
		break;
		case TYPE_ADOC:
		{
			// Resolves the directory entry addressed by object. The span with a random id is where
			// the script from composeCreateDocMenu attaches its button. Setting action to null
			// stops the standard button below from also being printed.
			DirName addr = Directory.getDirName(new DoceUID(object), Rentario.getConnection());
			String id = "menu-"+UUID.randomUUID().toString();
			out.print("<span id=\""+ id +"\"></span>");
			out.print(composeCreateDocMenu(addr,null,portal,id));
			action = null;
		}
		break;
		case TYPE_FOLDERS:
		{
			DoceContent content = ECM.getContent(object);
			action = getFoldersCode(content, uiFolder, object);
		}
		break;
		case TYPE_LDOC:
		{
			// Caption and icon come from the document: a template without addressing gets the
			// new-revision caption and the edit icon, a document of type 2 the register-reply
			// caption, and any other the create-reply caption. name is replaced only when the tag
			// supplied one, so an icon-only button stays without a label.
			DoceDocument doc = (DoceDocument)ECM.getContent(object);
			if(!doc.getTemplate().getAddressing())
			{
				title = "новая редакция";
				if (name!= null ){
				name = title;
				}
				iconPath = "icons/note_edit.png";
			} 
			else if(2 == doc.getType())
			{
				title = "зарегистрировать ответ";
				if (name!= null ){
					name = title;
					}
				
				iconPath = "icons/new.png";
			} 
			else {
				title = "создать ответ";
				if (name!= null ){
					name = title;
					}

				iconPath = "icons/new.png";
				
			}
			String id = "menu-"+UUID.randomUUID().toString();
			out.print("<span id=\""+ id +"\"></span>");
			// The menu targets the document's main signer as recipient and passes doc, so each
			// compose action also carries the document id.
			out.print(composeCreateDocMenu(doc.getMainSigner(),doc,portal,id));
			action = null;
		}
		break;
		case TYPE_LCOPY:
		{
			DoceContent content = ECM.getContent(object);
			// Picks the tooltip from the content class that DoceClass derives from the id's class
			// id. Unlisted classes fall to the generic resource caption.
			switch (DoceClass.get(content.getUniversalID().getClassID())) {
					case ATTACHED_FILE:
						title = "Копировать ссылку на файл";
						break;
					case ATTACHED_LINK: 
						title = "Копировать ссылку на страницу";
						break;
					case DOCUMENT: 
						title = "Копировать ссылку на документ";
						break;
					default: 
						title = "Копировать ссылку на ресурс";
				}
  			action = "runAction('copyLinkTo:"+escapeJs(object)+"')";
		}
		break;

		case TYPE_LPASTE:
		{
			// Builds the dialog HTML as plain markup. The two-argument getDialogCode later escapes
			// it into entities so it fits inside the onClick attribute.
			StringBuffer html=new StringBuffer();
			html.append("<div style=\"width:300; height:400;\">");
			html.append("<table class=\"portal-dialog\">");
			html.append("<tr><td colspan=\"2\">");
			html.append("Щёлкните по ссылке которую необходимо вставить:");
			html.append("<div style=\"margin:5; width:290; height:300; overflow:auto; background-color:white;\">");
			Vector<DoceContent> ls;
			if(object.equalsIgnoreCase("all")) {
				ls=new Vector<DoceContent>();
			} else {
				ls=new Vector<DoceContent>();
			}
			if(!ls.isEmpty()) {
				PortletURL u = null;
				String id_parm = null;
				if(action != null && !action.startsWith("javascript:")) {
					RenderResponse r = (RenderResponse)request.getAttribute("javax.portlet.response");
					u = r.createActionURL();
					for (String pp: action.split("&")) {
						String[] p = pp.split("=");
						if(p.length>1) {
							if("%uuid%".equals(p[1])) {
								id_parm = p[0];
							} else {
								u.setParameter(p[0], p[1]);
							}
						}
					}
				}
				for (DoceContent dc: ls) {
					u.setParameter(id_parm, dc.getUniversalID().toString());
					html.append("<div onClick=\"");
					html.append(u.toString());
					html.append("; window.parent.window.cClick();\"");
					html.append(" style=\"cursor:pointer; height:24pt; border-bottom:1px solid;\">");
					html.append("<div style=\"font-weight:bold;\">");
					html.append(dc.getDisplayName());
					html.append("</div>");
					html.append(dc.getSubject());
					html.append("</div>");
				}
			} else {
				// With an empty link list the dialog shows instructions and the copy button's
				// link.png icon.
				html.append("Буфер ссылок пуст.<br>");
				html.append("Для копирования в буфер ссылки на ресурс используйте кнопку <img alt=\"копировать как ссылку\" src=\"icons/link.png\"> она присутствует практически во всех списках документов и папках системы.<br>");
			}
			html.append("</div>");
			html.append("</td></tr>");
			html.append("<tr><td colspan=\"2\">");
			html.append("В буфер ссылок может быть добавлено до 7 ссылок, новые будут замещать старые.");
			html.append("<div align=\"right\">");
			html.append("<input type=\"button\" value=\"Закрыть\" onClick=\"dijit.byId('RentarioPortal_Dialog').hide();\">");
			html.append("</div>");
			html.append("</td></tr>");
			html.append("</table>");
			html.append("</div>");
  			action = getDialogCode(html.toString(), "Вставка ссылки");
		}
		break;
		}
		}
		// Prints the standard dijit.form.Button span with action as its onClick script. title
		// passes through escapeAttr, while action, cssClass, iconPath and name are printed as they
		// are.
		if (action != null) {
	  		out.print("<script> dojo.require(\"dijit.form.Button\");</script>");
            out.print("<span dojoType=\"dijit.form.Button\"");
            if(title != null) {
            	out.print(" title=\"");
            	out.print(escapeAttr(title));
            	out.print("\"");
            }
            out.print(" onClick=\"");
            out.print(action);
            if(cssClass != null) {
            	out.print("\" class=\"");
            	out.print(cssClass);
            	out.print("\"");
            } else {
            	out.print("\"");
            }
            out.print("><span>");
            if(iconPath!=null) {
                out.print("<img src='");
                out.print(iconPath);
                out.print("' align='left' style='margin-right:3px;'>");
            }
            if(name!=null) out.print(name);
            out.print("</span></span>");
		}
	  }catch(Exception e) {
		System.out.println("Error in Button: "+e);
		e.printStackTrace();
		return(SKIP_BODY);
	  } finally {
		  name = null;
		  type = TYPE_OTHER;
		  title = null;
		  iconPath = null;
		  action = null;
		  object = null;
		  uiFolder = null;
	  }
	  return(SKIP_BODY);
  }

	static String getFoldersCode(DoceContent content, String uiFolder, String object) throws DoceException {
		String title;
		switch (DoceClass.get(content.getUniversalID().getClassID())) {
				case ATTACHED_FILE:
					title = "Файл ";
					break;
				case ATTACHED_LINK: 
					title = "Страница ";
					break;
				case DOCUMENT: 
					title = "Документ ";
					break;
				default: 
					title = "Ресурс ";
		}
		// String.valueOf turns a null display name into the text "null" instead of throwing.
		title+=escapeJs(String.valueOf(content.getDisplayName()));
		return getDialogCode("apps/foldman.jsp?id="+encodeParam(object)+(uiFolder==null?"":"&home="+encodeParam(uiFolder)), title, 600, 400);
	}

	/**
	 * UTF-8 is a charset every JVM must support, so the checked exception is rethrown unchecked.
	 * Spaces are encoded as +.
	 */
	private static String encodeParam(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String escapeJs(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c < 0x20) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	/**
	 * & is replaced first so the entities made by the later replacements are not escaped twice.
	 * Example: a<b becomes a&lt;b, not a&amp;lt;b.
	 */
	private static String escapeAttr(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("'", "&#39;");
	}

	/**
	 * Joins caption, a CSS size string and url into an openDDialog call. Example: width 300 and
	 * height 200 give 'width:300;height:200;overflow:auto;'. Nothing is escaped here, so callers
	 * pass an encoded url and a caption without quotes.
	 */
	public static String getDialogCode(String url, String caption, int width, int height) {
  		return (new StringBuffer())
  					.append("openDDialog('").append(caption)
  					.append("','width:").append(Integer.toString(width)).append(";height:").append(Integer.toString(height)).append(";overflow:auto;','")
  					.append(url)
  					.append("');").toString();
	}

	/**
	 * Entity-encodes the HTML for openSDialog. The single quote becomes &amp;#039;, so after the
	 * browser decodes the onClick attribute it is still the entity &#039; and cannot close the JS
	 * string. These replaceAll patterns contain no regex metacharacters.
	 */
	public static String getDialogCode(String html, String caption) {
  		StringBuffer b=new StringBuffer();
  		b.append("openSDialog('").append(caption).append("','")
  			.append(html.replaceAll("<", "&lt;")
  					    .replaceAll(">", "&gt;")
  					    .replaceAll("'", "&amp;#039;")
  					    .replaceAll("\"","&quot;"))
  			.append("');");
		return b.toString();
	}

	/**
	 * Returns a script that, on page load, builds a compose button from the templates that
	 * DoceTemplate offers for recipient and doc, and appends it to the span with spanId. The
	 * templates arrive grouped by section name, and the empty name holds top-level entries. Any
	 * exception yields an empty string, so no button appears.
	 */
	String  composeCreateDocMenu(DirName recipient, DoceDocument doc, VivPortalContext ctx, String spanId) {
		StringBuffer ret = new StringBuffer();
		ret.append("<script>");
		try {
			Hashtable<String,Hashtable<String,DoceUID>> t = DoceTemplate.getTemplates(recipient, doc);
			String single = null;
			// Exactly one group with exactly one template gives a plain button that composes
			// directly. One empty group gives no output. Any other shape gives a drop-down menu.
			if(t.size()==1) {
				Hashtable<String,DoceUID> ht = t.elements().nextElement();
				if(ht.size()==0) return ""; 
				if(ht.size()==1) 
					single = ht.elements().nextElement().toString();
			}
			if(single==null) {
		        ret.append(" dojo.require(\"dijit.form.DropDownButton\");");
		        ret.append(" dojo.require(\"dijit.Menu\");");
		        ret.append(" dojo.require(\"dijit.MenuItem\");");
		        ret.append(" dojo.require(\"dijit.PopupMenuItem\");");
				ret.append("dojo.addOnLoad(function() {");
		        ret.append(" pSubMenu = new dijit.Menu({});");
			    for (String part : t.keySet()) {
			    	Hashtable<String,DoceUID> list = t.get(part);
			    	// A non-empty section name becomes a popup entry holding its templates.
			    	// pSubSubMenu is reassigned for each section, and each PopupMenuItem takes the
			    	// menu built just before it.
			    	boolean isPopup = !"".equals(part);
			    	if(isPopup) {
				        ret.append(" pSubSubMenu = new dijit.Menu({style:\"border:1px #CFCFCF solid;\"});");
			    		for (String key: list.keySet()) {
					        ret.append(" pSubSubMenu.addChild(new dijit.MenuItem ({label: \"");
					        ret.append(escapeJs(key));
					        // The action text is composeBy:<template id>:<recipient id>, with
					        // :<doc id> appended when doc is given. With a null recipient and
					        // document D it reads composeBy:T::D.
					        ret.append("\", onClick: function () {runAction('composeBy:");
					        ret.append(list.get(key));
							ret.append(':');
							if(recipient!=null) ret.append(recipient.getUniversalID());
							if(doc!=null) {ret.append(':');ret.append(doc.getUniversalID());}
							ret.append("')}");
					        ret.append(" }));");
			    		}
				        ret.append(" pSubMenu.addChild(new dijit.PopupMenuItem ({label: \"");
				        ret.append(escapeJs(part));
				        ret.append("\",popup: pSubSubMenu	}));");
			    	} else {
			    		for (String key: list.keySet()) {
					        ret.append(" pSubMenu.addChild(new dijit.MenuItem ({label: \"");
					        ret.append(escapeJs(key));
					        ret.append("\",onClick: function () { runAction('composeBy:");
					        ret.append(list.get(key));
							ret.append(':');
							if(recipient!=null) ret.append(recipient.getUniversalID());
							if(doc!=null) {ret.append(':');ret.append(doc.getUniversalID());}
							ret.append("')}");
					        ret.append(" }));");
			    		}
			    	}
			    	
			    }
		        // The label is either imgTagFrom markup followed by name, or name alone in quotes.
		        // These values come from this instance's fields as set by doStartTag.
		        ret.append(" var button = new dijit.form.DropDownButton({label:");
		        if(iconPath != null) {
			        ret.append("( imgTagFrom(\"");
			        ret.append(iconPath);
			        ret.append("\",\"left\",\"margin-right:3px;\") + \"");
			        if(name != null) ret.append(name);
			        ret.append("\" )");

		        } else {
			        ret.append("\"");
			        if(name != null) ret.append(name);
			        ret.append("\"");
		        }
		        if(title != null) {
			        ret.append(", title: \"");
			        ret.append(escapeJs(title));
			        ret.append("\"");
		        }
		        ret.append(", dropDown: pSubMenu});");
		        ret.append(" dojo.byId(\"");
		        ret.append(spanId);
		        ret.append("\").appendChild(button.domNode);");
			    
			} else {
		        ret.append(" dojo.require(\"dijit.form.Button\");");
				ret.append("dojo.addOnLoad(function() {");
		        ret.append(" var button = new dijit.form.Button({label:");
		        if(iconPath != null) {
			        ret.append("( imgTagFrom(\"");
			        ret.append(iconPath);
			        ret.append("\",\"left\",\"margin-right:3px;\") + \"");
			        if(name != null) ret.append(name);
			        ret.append("\" )");

		        } else {
			        ret.append("\"");
			        if(name != null) ret.append(name);
			        ret.append("\"");
		        }
		        if(title != null) {
			        ret.append(", title: \"");
			        ret.append(escapeJs(title));
			        ret.append("\"");
		        }
		        // cssClass is applied only to the single-template button, not to the drop-down
		        // variant.
		        if(cssClass != null) {
			        ret.append(", class: \"");
			        ret.append(cssClass);
			        ret.append("\"");
		        }
		        ret.append(", onClick: function() {runAction('composeBy:");
		        ret.append(single);
				ret.append(':');
				if(recipient!=null) ret.append(recipient.getUniversalID());
				if(doc!=null) {ret.append(':');ret.append(doc.getUniversalID());}
				ret.append("')}");
		        ret.append(" });");
		        ret.append(" dojo.byId(\"");
		        ret.append(spanId);
		        ret.append("\").appendChild(button.domNode);");
	        }
			// Closes the addOnLoad function opened in either branch.
			ret.append("});");
			ret.append("</script>");
		} catch(Exception e) {
			System.out.println("Error in Button menu: "+e);
			e.printStackTrace();
			return"";
		}
		return ret.toString();
	}
}
