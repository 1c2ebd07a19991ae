/*
 * Presents the current portal page to a view layer: its title, id and bookmark flag, its layout as
 * a list of column beans, and the rendered body of its expanded application. setCurrentPage must
 * run before the page getters, since they all read currentPage. getMaxContent stores the expanded
 * application in the application field, which getAppContent and getPortletTabTitle then use;
 * setApplication can also set it. request and response must be set before rendering, because the
 * content methods take the "portal" context from a request attribute and pass both objects to it.
 */
package org.rentario.portal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.rentario.DoceException;
import org.rentario.portlet.container.VivContainerSession;

public class PageBean {

	private VivPage currentPage;
	public String getTitle() {
		return currentPage.getTitle();
	}

	public void setTitle(String title) {
		// Only portal pages take a title. For other pages, or when the portal page throws
		// PortletException, the call has no effect.
		if(currentPage instanceof VivPortalPage){
			try {
				((VivPortalPage)currentPage).setTitle(title);;
			} catch (javax.portlet.PortletException e){
			}
		}
	}
	
	public VivPage getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(VivPage currentPage) {
		this.currentPage = currentPage;
		// sel stays -1 for pages that are not portal pages, so no column index matches and every
		// column ends up unselected.
		int sel = -1;
		if(currentPage instanceof VivPortalPage){
			sel = ((VivPortalPage)currentPage).getSelectedPart();
		}
		ArrayList<PageColumnBean> columns = getColumns();
		for(int i = 0;i<columns.size();i++){
			columns.get(i).setSelected(i==sel);
		}
	}

	/**
	 * For a portal page, each string in "ColumnsApps" becomes one column, whose application ids
	 * are separated by ';'. Empty ids are skipped, so "a;;b" gives two applications. The offset is
	 * i-maximized. For example, with Maximized=2 and three columns the offsets are -1, 0 and 1,
	 * which gives leading, center and trailing regions. The index is zero-based.
	 */
	public ArrayList<PageColumnBean> getColumns(){
		ArrayList<PageColumnBean> columns = new ArrayList<PageColumnBean>();
		if(currentPage instanceof VivPortalPage){
			VivPortalPage pp = (VivPortalPage) currentPage;
			// The default of 1 makes the first column the center one when "Maximized" cannot be
			// read.
			int maximized = 1;
			Vector<String> cai = null;
			try {
				cai = pp.getStrings("ColumnsApps");
				maximized  = pp.getInteger("Maximized"); 
			} catch (DoceException e) {
				// If getStrings throws, cai is null and becomes empty, so no columns are built. If
				// only getInteger throws, the columns are still built with maximized at 1.
				if (cai == null) cai = new Vector<String>();
			}
			
			int i= 1;
			for(String part:cai){
				String[] ids = part.split(";");
				ArrayList<VivContainerSession> apps = new ArrayList<VivContainerSession>();
				for(String id:ids){
					if(id.length()>0){
						apps.add(currentPage.getApplication(id));
					}
				}
				PageColumnBean col = 
					new PageColumnBean(apps, i-maximized, i-1);
				col.setSelected(i-1==pp.getSelectedPart());
				columns.add(col);
				i++;
			}
			return columns;
		}
		// A page that is not a portal page gives a single center column holding its maximized
		// application, or an empty list when no application is found for that id.
		ArrayList<VivContainerSession> apps = new ArrayList<VivContainerSession>();
		VivContainerSession app = getExpanded();
		if(app!=null){
			apps.add(app);
			columns.add(
					new PageColumnBean(apps, 0, 0));
		}
		return columns;
	}
	public VivContainerSession getExpanded() {
		return currentPage.getApplication(currentPage.getMaximizedID());
	}
	
	public void setExpanded(VivContainerSession expanded) {
		currentPage.expandPortlet(expanded.getPortletID());
	}

	public boolean isBookmark() {
		return currentPage.isBookmark();
	}
	
	public String getId() {
		return currentPage.getID();
	}

	/**
	 * The getters for the expanded application return "" or false when the page has no application
	 * for its maximized id.
	 */
	public String getExpTitle() {
		VivContainerSession app = getExpanded();
		return app==null?"":app.getPortletTitle();
	}

	public String getExpPortletID() {
		VivContainerSession app = getExpanded();
		return app==null?"":app.getPortletID();
	}

	public boolean isExpSupportEdit() {
		VivContainerSession app = getExpanded();
		return app==null?false:app.supportMode(PortletMode.EDIT);
	}

	public boolean isExpSupportHelp() {
		VivContainerSession app = getExpanded();
		return app==null?false:app.supportMode(PortletMode.HELP);
	}

	public boolean isExpNotViewMode() {
		VivContainerSession app = getExpanded();
		return app==null?false:app.getMode()!=PortletMode.VIEW;
	}

    private HttpServletRequest request;

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	private HttpServletResponse response;

	public HttpServletResponse getResponse() {
		return response;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}
	
	/**
	 * Sets WS_PREVIEW to "1" before rendering. When there is no expanded application, it returns a
	 * message pointing the user to the page settings menu instead of rendering.
	 */
	public String getMaxContent() throws IOException,ServletException{
		application = getExpanded();
		DocePortalContext portal = (DocePortalContext) request.getAttribute("portal");
	    request.setAttribute("WS_PREVIEW", "1");
		if(application!=null){
			return portal.getRenderBody(application, request, response);
		}else
			return "Нет активного приложения. Для настройки " +
					"страницы выберите пункт меню \"" +
					"настройки-настройки страницы\";.";
	}

	private VivContainerSession application = null;
	/**
	 * Renders whatever the application field holds, with WS_PREVIEW "0". When none is set, it
	 * returns an error message.
	 */
	public String getAppContent() throws IOException,ServletException{
		DocePortalContext portal = (DocePortalContext) request.getAttribute("portal");
	    request.setAttribute("WS_PREVIEW", "0");
		if(application!=null){
			return portal.getRenderBody(application, request, response);
		}else
			return "Ошибка приложение не указано.";
	}

	/**
	 * Builds an HTML table holding the application title and a help icon. Clicking the icon calls
	 * runAction with "help:" followed by the portlet id. The image path is built from the context
	 * path, and the application field must be set.
	 */
	public String getPortletTabTitle() {
		StringBuffer sb = new StringBuffer();
		sb.append("<table style='width:100%'>")
			.append("<tr><td>")
			.append("<span class='portlet-font'>")
			.append(application.getPortletTitle())
			.append("</span>")
			.append("</td>");
			sb.append("<td width='1%'>");
			sb.append("<span onClick=\"runAction('")
			.append("help:")
			.append(application.getPortletID())
			.append("');\">");
			sb.append("<img src='")
			.append(request.getContextPath())
			.append("/img/portal_help.gif'>")
			.append("</span>");
			sb.append("</td>");
		sb.append("</tr>").append("</table>");
		return sb.toString();
	}

	public VivContainerSession getApplication() {
		return application;
	}

	public void setApplication(VivContainerSession application) {
		this.application = application;
	}

	/**
	 * Asks the descriptor registry for the registered portlets, passing false and the servlet
	 * context.
	 */
	public List<VivPortletDescriptor> getAvailableApplications() throws DoceException {
		System.out.println("enter PageBean.getAvailableApplications()");
		return VivPortletDescriptor.getRegistered(
				false,
				request.getServletContext()
				);
	}

}
