<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Vector,org.rentario.portal.*,org.rentario.portlet.container.VivContainerSession" %><%!
	static String h(Object s) {
		return s == null ? "" : s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	/** The portlets of one ';' list of window ids of the page, as the columns show them; the
	 * maximised one is in the centre column. One not in view mode offers "Просмотр". */
	static String portlets(PageBean pageBean, String ids) throws Exception {
		StringBuilder b = new StringBuilder();
		for (String id : ids == null ? new String[0] : ids.split(";")) {
			VivContainerSession app = pageBean.getCurrentPage().getApplication(id);
			if (app == null || id.equals(pageBean.getCurrentPage().getMaximizedID())) continue;
			pageBean.setApplication(app);
			String body = pageBean.getAppContent(); // first, so the title bar shows a mode this request set
			b.append("<div class=\"portlet\" id=\"").append(id).append("\"><div class=\"portlet-title\"><span class=\"portlet-modes\">")
				.append(javax.portlet.PortletMode.VIEW.equals(app.getMode()) ? "" : "<a href=\"javascript:runAction('view:" + id + "')\">Просмотр</a> ")
				.append("<a href=\"javascript:runAction('expand:").append(id).append("')\">развернуть</a></span>").append(pageBean.getPortletTabTitle()).append("</div>\n<div class=\"portlet-body\">")
				.append(body).append("</div></div>\n");
		}
		return b.toString();
	}
	/** In the page editor: the titles of a part's portlets with their remove and move commands. */
	static String editItems(VivPage page, String ids) {
		StringBuilder b = new StringBuilder();
		for (String id : ids == null ? new String[0] : ids.split(";")) {
			VivContainerSession app = page.getApplication(id);
			if (app == null) continue;
			b.append("<div>").append(h(app.getPortletTitle())).append(" <a href=\"javascript:runAction('epa:remApp").append(id)
				.append("')\">убрать</a> <a href=\"javascript:runAction('epa:mvApp").append(id).append("')\">в выбранную часть</a></div>");
		}
		return b.toString();
	}
	static String part(VivPortalPage page, int index, String title, String ids) {
		return "<td class=\"portal-edit-part\"><label><input type=\"radio\" name=\"selectedPart\" value=\"" + index + "\""
			+ (page.getSelectedPart() == index ? " checked" : "") + "> " + title + "</label>" + editItems(page, ids) + "</td>";
	}
%><%
	// The portal page: DocePortal hands over the context, its context path and the action token.
	DocePortalContext portal = (DocePortalContext) request.getAttribute("portal");
	Vector<VivPage> pages = portal.getPages();
	VivPage current = portal.getCurrentPage();
	boolean editing = current != null && current.isEditMode();
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<base href="<%= request.getAttribute("org.rentario.portal.contextname") %>/">
<title><%= h(portal.getTitle()) %></title>
<link rel="stylesheet" href="webjars/dijit/1.17.3/themes/claro/claro.css">
<link rel="stylesheet" href="css/portal.css">
<script>var dojoConfig = { async: false, parseOnLoad: true, packages: [ { name: 'dijit', location: '../../dijit/1.17.3' } ] };</script>
<script src="webjars/dojo/1.17.3/dojo.js"></script>
<script src="webjars/prototype/1.7.3.0/prototype.js"></script>
<script src="scripts/portal.js"></script>
</head>
<body class="claro">
<form id="portal" method="post" action="portal">
<input type="hidden" name="portal.action" value="">
<input type="hidden" id="portal.token" value="<%= h(request.getAttribute("rentario.portal.action.token")) %>">
<div class="portal-header">
	<img class="portal-logo" src="logo" alt="">
	<span class="portal-title"><%= h(portal.getTitle()) %></span>
	<span class="portal-user"><%= h(portal.getUserName()) %>
		<a href="javascript:runAction('addPage')">Новая страница</a><%
		if (portal.isEditablePage() && !editing) { %>
		<a href="javascript:runAction('editPage')">Настроить страницу</a><% }
		if (portal.isAnyBookmarkOpened()) { %>
		<a href="javascript:runAction('closeBookmarks')">Закрыть закладки</a><% } %>
		<a href="javascript:runAction('open.preferences')">Настройки</a>
		<a href="javascript:runAction('open.help')">Справка</a>
		<a href="javascript:runAction('exit')">Выход</a></span>
</div>
<div class="portal-pages"><% for (VivPage p : pages) { %>
	<span class="portal-page<%= p == current ? " portal-page-current" : "" %>"><a href="javascript:runAction('page:<%= p.getID() %>')"><%= h(p.getTitle()) %></a><%
		if (p.isBookmark()) { %> <a href="javascript:runAction('close:<%= p.getID() %>')" title="Закрыть">&times;</a><% } %></span><% } %>
</div>
<% if (portal.isWasError()) { %><div class="portal-error"><%= h(portal.getLastError()) %></div><% } %>
<% if (current == null) { %><p>Нет ни одной страницы.</p><% } else {
	PageBean pageBean = new PageBean();
	pageBean.setRequest(request);
	pageBean.setResponse(response);
	pageBean.setCurrentPage(current);
	VivPortalPage portalPage = current instanceof VivPortalPage ? (VivPortalPage) current : null;
	if (editing) {
		// The page editor VivEditablePage.process drives: the parts with their portlets, one part selected.
%><div class="portal-edit">
<p>Название <input name="Title" value="<%= h(portalPage.getTitle()) %>">
	<a href="javascript:runAction('epa:U+-')">верхняя строка</a>
	<a href="javascript:runAction('epa:B+-')">нижняя строка</a>
	<a href="javascript:runAction('epa:CL+')">+ колонка слева</a>
	<a href="javascript:runAction('epa:CR+')">+ колонка справа</a>
	<a href="javascript:runAction('epa:CL-')">&minus; колонка слева</a>
	<a href="javascript:runAction('epa:CR-')">&minus; колонка справа</a></p>
<table class="portal-columns"><%
	if (portalPage.hasUpperRow()) { %><tr><%= part(portalPage, -1, "Верхняя строка", portalPage.getString("UpperLineApps")) %></tr><% } %>
<tr><% for (PageColumnBean column : pageBean.getColumns()) { %><%= part(portalPage, column.getIndex(),
	column.isCenter() ? "Центр (развёрнутое приложение)" : "Колонка " + (column.getIndex() + 1), portalPage.getStrings("ColumnsApps").get(column.getIndex())) %><% } %></tr><%
	if (portalPage.hasBottomRow()) { %><tr><%= part(portalPage, -2, "Нижняя строка", portalPage.getString("BottomLineApps")) %></tr><% } %>
</table>
<p>Приложение <select name="selectedApp"><% for (VivPortletDescriptor d : pageBean.getAvailableApplications()) { %>
	<option value="<%= d.getUniversalID() %>"><%= h(d.getTitle()) %></option><% } %></select>
	<a href="javascript:runAction('epa:addApp')">добавить в выбранную часть</a></p>
<p><a href="javascript:runAction('submitEditPage:')">Сохранить</a>
	<a href="javascript:runAction('cancelEditPage:')">Отмена</a></p>
</div><% } else {
	if (portalPage != null && portalPage.hasUpperRow()) { %><div class="portal-row"><%= portlets(pageBean, portalPage.getString("UpperLineApps")) %></div><% }
%><table class="portal-columns"><tr><% for (PageColumnBean column : pageBean.getColumns()) { %>
<td class="portal-<%= column.getRegion() %>"><% if (column.isCenter()) { VivContainerSession app = pageBean.getExpanded();
	// rendered before its title bar, which then shows the mode a URL of this request has set
	String body = pageBean.getMaxContent(); %>
	<div class="portlet" id="<%= pageBean.getExpPortletID() %>"><div class="portlet-title"><%= h(pageBean.getExpTitle()) %><% if (app != null) { %><span class="portlet-modes"><%
		if (pageBean.isExpNotViewMode()) { %> <a href="javascript:runAction('view:<%= app.getPortletID() %>')">Просмотр</a><% }
		if (pageBean.isExpSupportEdit()) { %> <a href="javascript:runAction('edit:<%= app.getPortletID() %>')">Настройка</a><% }
		if (pageBean.isExpSupportHelp()) { %> <a href="javascript:runAction('help:<%= app.getPortletID() %>')">Справка</a><% } %></span><% } %></div>
	<div class="portlet-body"><%= body %></div></div><%
	} else for (VivContainerSession app : column.getApplications()) { if (app == null) continue; %>
	<%= portlets(pageBean, app.getPortletID()) %><% } %>
</td><% } %>
</tr></table><%
	if (portalPage != null && portalPage.hasBottomRow()) { %><div class="portal-row"><%= portlets(pageBean, portalPage.getString("BottomLineApps")) %></div><% }
	} } %>
</form>
</body>
</html>
