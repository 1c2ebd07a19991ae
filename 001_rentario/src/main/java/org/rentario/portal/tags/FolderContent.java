/*
 * Renders, as a JSP tag, an HTML table of the first 50 entries of the container looked up by
 * folder id, one row per entry with an icon, encoded name, full-text notes, subject and action
 * links. doStartTag first stores the folder's archive date, closed date and the current user's
 * access level in fields, then calls printEntry for each entry. printEntry reads those fields to
 * decide whether edit and remove links appear and whether the entry is marked as archived, so the
 * fields must be filled before any row is printed. Any exception ends the output early, and the
 * tag body is always skipped.
 */
package org.rentario.portal.tags;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.base.DoceContainer;
import org.rentario.base.DoceContent;
import org.rentario.base.Rentario;
import org.rentario.ecm.DoceFolder;
import org.rentario.ecm.ECM;

public class FolderContent extends TagSupport {
	private static final long serialVersionUID = 1L;
	/**
	 * Set through the JSP attribute setter setFolderid, not setFolderId.
	 */
	private String folderId = null;
	private String width = "100%";
    /**
     * Cutoff date: entries modified at or before it count as archived. It is never null once
     * doStartTag has set it.
     */
    private Date archived = null;
	private Date closed = null;
	/**
	 * The user's access level on the container, 0 when the container is not found. printEntry
	 * needs at least 50 here before it offers removal.
	 */
	private int currFolderAccess = 0;
	
	public void setFolderid(String val) {
		this.folderId = val;
	}

	public void setWidth(String val) {
		this.width = val;
	}
	
	public int doStartTag() {
		try {
			JspWriter out = pageContext.getOut();
			HttpServletRequest request = (HttpServletRequest) pageContext
					.getRequest();
			RenderRequest renderRequest = (RenderRequest) request
					.getAttribute("javax.portlet.request");
			RenderResponse renderResponse = (RenderResponse) request
					.getAttribute("javax.portlet.response");

			// Only the first page is requested: offset 0, at most 50 entries.
			int start = 0;
			int limit = 50;

			DoceContainer container = ECM.getContainer(folderId);
            // Reset so that dates from an earlier use of this tag instance do not carry over to a
            // container that is not a folder.
            this.archived = null;
            this.closed = null;
            if ((container != null) && (container instanceof DoceFolder)) {
                DoceFolder currentFolder = (DoceFolder) container;
                this.archived = currentFolder.getArchived();
                this.closed = currentFolder.getClosed();
            }
            // With epoch 0 as the cutoff, any entry modified after the epoch counts as not
            // archived, whether the container is not a folder or the folder has no archive date.
            if (this.archived == null)
                this.archived = new Date(0);
            currFolderAccess = (container != null) ? container.getCurrentAccess(Rentario.getCurrentUser()) : 0;

			String text = request.getParameter("foldersearch");
			if ((text != null) && (text.trim().length() == 0))
				text = null;

			Vector<DoceContent> fs = ECM.getContent(ECM.getContainer(folderId), start, limit);

			out.print("<table width=\"");
			out.print(this.width);
			out.print("\">");
			
			if (fs != null) {
				Iterator<DoceContent> iter = fs.iterator();
				while (iter.hasNext()) {
					DoceContent e = iter.next();
					printEntry(container, e, out, renderRequest, renderResponse);
				}
			}

			out.print("</table>");
		} catch (Exception ioe) {
			System.out.println("Error in FolderContent: " + ioe);
		}

		return SKIP_BODY;
	}
	
	private void printEntry(DoceContainer container, DoceContent content,
							JspWriter out, RenderRequest renderRequest, RenderResponse renderResponse)
			throws IOException, DoceException, WindowStateException {

		PortletURL u_forward = renderResponse.createActionURL();
		u_forward.setParameter("action", "forward");
		u_forward.setParameter("unid", content.getUniversalID().toString());
		String[] url = content.getURL();
		// url[0] is the address of the content's card, which the preview script opens. url[1],
		// when present, is the open script; otherwise preview is reused. Both are written into
		// onClick attributes without encoding.
		String urlPreview = "location.href='" + url[0] + "'";
		// Clicking the icon runs the open script, and clicking the name runs the preview script.
		String urlOpen = ((url.length > 1) ? url[1] : urlPreview);

		int entryAccess = content.getCurrentAccess(Rentario.getCurrentUser());
        // Not archived only when the folder is not closed and the entry was modified strictly
        // after the cutoff. A modification at exactly the archive instant compares equal, so that
        // entry counts as archived.
        boolean entryNotIsArchived = (this.closed == null) && (content.getModified().compareTo(this.archived) > 0);
        // Editing depends on the entry's own access (at least 100), while removal depends on the
        // folder's access (at least 50). Both are refused for archived entries.
        boolean allowModify = entryNotIsArchived && (entryAccess >= 100);
        boolean allowRemove = entryNotIsArchived && (this.currFolderAccess >= 50);
		        
        String icon;
        // The default branch sits in the middle of the list, but Java still takes it only for
        // types no case names. Types mapped to an empty icon produce the image path img/.gif.
        switch(content.getContentType()){
        case FOLDER: icon = "folder_closed";
        	// Folders may be edited whenever the access allows it, even when archived.
        	allowModify = entryAccess >= 100;
        	// A folder already marked for removal gets no second remove link.
        	allowRemove = allowRemove && !content.isPendingRemove();
        	break;
        case PAGE: icon = "cnt_web"; break;
        case ATTACHED_FILE: icon = "cnt_file"; break;
        case ATTACHED_LINK: icon = "cnt_web"; break;
        case DOCUMENT: icon = "cnt_doc"; break;
        default: icon = "cnt_audio"; 
        	break;
        case ADDRESSEE: icon = "addressee"; break;
        case DEPARTMENT: icon = ""; 
        	// Departments never get a remove link.
        	allowRemove = false;
        	break;
        case PROJECT: icon = ""; break;
        case ORGANIZATION : icon = "company"; break;
        case USER : icon = ""; break;
        }
        
        out.print("<tr class=\"portlet-view-table-row\">");
        	out.print("<td width=\"1%\" align=\"center\">");
                out.print("<img src=\"img/"+icon+".gif\" align=\"middle\" border=\"0\"");
                out.print(" onClick=\""+urlOpen+"\" style=\"cursor:pointer;\">");
        	out.print("</td>");
        	out.print("<td>");
                    out.print("<div><a href=\"javascript://nop/\" onClick=\""+urlPreview+"\">");
                    out.print(HTMLhelper.encodeText(content.getDisplayName()));
                    out.print("</a></div>");
                    if (content.getFTdoc()!=null)
                	out.print("<div>Приложение к &quot;" + HTMLhelper.encodeText(content.getFTdoc()) + "&quot;</div>");
                    if (content.getFThighlight()!=null)
                	out.print("<div>" + HTMLhelper.encodeText(content.getFThighlight()) + "</div>");
        	out.print("<font class=\"portlet-font-dim\">");
        		out.print((content.getSubject()==null)?"&nbsp;":HTMLhelper.encodeText(content.getSubject()));
	        out.print("</font>");  
	        // Departments get neither the folder-management link nor the forward-message link.
	        if (content.getContentType()!=DoceClass.DEPARTMENT) {
		        out.print("<div style=\"text-align:right;\">");
                    out.print("<a style=\"padding:3px;\" href=\"javascript:");
                    // When no container was found, a null container id is passed to the script
                    // builder.
                    out.print(Button.getFoldersCode(content, (container != null) ? container.getUniversalID().toString() : null, content.getUniversalID()
                            .toString()));
                    out.print("\">");
                        out.print("управление&nbsp;папками");
                    out.print("</a>");
	                out.print("<a style=\"padding:3px;\" href=\"");
	                    out.print(u_forward.toString());
	                out.print("\">");
	            	    out.print("сообщение&nbsp;со&nbsp;связью");
	                out.print("</a>");
	            }
		        if (allowModify) {
		            PortletURL u = renderResponse.createActionURL();
		            u.setParameter("action", "editSource");
		            u.setParameter("source", content.getUniversalID().toString());
		            u.setWindowState(WindowState.MAXIMIZED);
		            out.print("<a style=\"padding:3px;\" href=\"");
		            	out.print(u.toString());
		            out.print("\">");
		            	out.print("изменить");
		            out.print("</a>");
		        }
			if (allowRemove) {
	        	// Removal goes through a render URL with navigate=remove in the maximized window,
	        	// while editing uses an action URL.
	        	PortletURL u = renderResponse.createRenderURL();
	        	u.setParameter("navigate", "remove");
	        	u.setParameter("source", content.getUniversalID().toString());
	        	u.setWindowState(WindowState.MAXIMIZED);		        	
		        	out.print("<a style=\"padding:3px;\" href=\"");
		        		out.print(u.toString());
		        	out.print("\">");	
		            	out.print("удалить");
		        	out.print("</a>");
				}
			
			// The archive marker appears for every entry of a closed folder as well as for entries
			// modified at or before the cutoff.
			if (!entryNotIsArchived) 
				out.print("<font class=\"portlet-font-dim\">архив</font>");
		        out.print("</div>");
        	out.print("</td>");
        out.print("</tr>");
	}

}
