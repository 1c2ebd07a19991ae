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
<div class="portlet" id="<%= pageBean.getExpPortletID() %>"><div class="portlet-title"><%= h(pageBean.getExpTitle()) %></div>
<div class="portlet-body"><%= pageBean.getMaxContent() %></div></div>
</form>
</body>
</html>
