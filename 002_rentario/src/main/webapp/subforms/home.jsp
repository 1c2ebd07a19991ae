<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Vector,org.rentario.portal.*,org.rentario.portlet.container.VivContainerSession" %><%!
	static String h(Object s) {
		return s == null ? "" : s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><%
	// The portal page: DocePortal hands over the context, its context path and the action token.
	DocePortalContext portal = (DocePortalContext) request.getAttribute("portal");
	Vector<VivPage> pages = portal.getPages();
	VivPage current = portal.getCurrentPage();
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<base href="<%= request.getAttribute("org.rentario.portal.contextname") %>/">
<title><%= h(portal.getTitle()) %></title>
<link rel="stylesheet" href="css/portal.css">
<script src="scripts/portal.js"></script>
</head>
<body>
<form id="portal" method="post" action="portal">
<input type="hidden" name="portal.action" value="">
<input type="hidden" id="portal.token" value="<%= h(request.getAttribute("rentario.portal.action.token")) %>">
<div class="portal-header">
	<img class="portal-logo" src="logo" alt="">
	<span class="portal-title"><%= h(portal.getTitle()) %></span>
	<span class="portal-user"><%= h(portal.getUserName()) %>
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
%><table class="portal-columns"><tr><% for (PageColumnBean column : pageBean.getColumns()) { %>
<td class="portal-<%= column.getRegion() %>"><% if (column.isCenter()) { VivContainerSession app = pageBean.getExpanded(); %>
	<div class="portlet" id="<%= pageBean.getExpPortletID() %>"><div class="portlet-title"><%= h(pageBean.getExpTitle()) %><% if (app != null) { %>
		<span class="portlet-modes"><%
		if (pageBean.isExpNotViewMode()) { %> <a href="javascript:runAction('view:<%= app.getPortletID() %>')">Просмотр</a><% }
		if (pageBean.isExpSupportEdit()) { %> <a href="javascript:runAction('edit:<%= app.getPortletID() %>')">Настройка</a><% }
		if (pageBean.isExpSupportHelp()) { %> <a href="javascript:runAction('help:<%= app.getPortletID() %>')">Справка</a><% } %></span><% } %></div>
	<div class="portlet-body"><%= pageBean.getMaxContent() %></div></div><%
	} else for (VivContainerSession app : column.getApplications()) { if (app == null) continue; pageBean.setApplication(app); %>
	<div class="portlet" id="<%= app.getPortletID() %>"><div class="portlet-title"><a href="javascript:runAction('expand:<%= app.getPortletID() %>')"><%= h(app.getPortletTitle()) %></a></div>
	<div class="portlet-body"><%= pageBean.getAppContent() %></div></div><% } %>
</td><% } %>
</tr></table><% } %>
</form>
</body>
</html>
