<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="org.rentario.portal.*" %><%!
	static String h(Object s) {
		return s == null ? "" : s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><%
	// One maximized portlet: DocePortal hands over the page bean with that portlet expanded.
	PageBean pageBean = (PageBean) request.getAttribute("currentPage");
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<base href="<%= request.getAttribute("org.rentario.portal.contextname") %>/">
<title><%= h(pageBean.getExpTitle()) %></title>
<link rel="stylesheet" href="css/portal.css">
<script src="scripts/portal.js"></script>
</head>
<body>
<form id="portal" method="post" action="portal">
<input type="hidden" name="portal.action" value="">
<input type="hidden" id="portal.token" value="<%= h(request.getAttribute("rentario.portal.action.token")) %>">
<div id="portal-dialog" class="portal-dialog" style="display:none"></div>
<div class="portlet" id="<%= pageBean.getExpPortletID() %>"><div class="portlet-title"><%= h(pageBean.getExpTitle()) %></div>
<div class="portlet-body"><%= pageBean.getMaxContent() %></div></div>
</form>
</body>
</html>
