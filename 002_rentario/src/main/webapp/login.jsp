<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%
	// DocePortalFilter forwards here while the session has no portal context; the form posts
	// back to the address that was asked for.
	String uri = (String) request.getAttribute("javax.servlet.forward.request_uri");
	String query = (String) request.getAttribute("javax.servlet.forward.query_string");
	if (uri == null) uri = request.getContextPath() + "/portal";
	if (query != null) uri = uri + "?" + query;
	Object error = request.getAttribute("loginError");
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<base href="<%= request.getContextPath() %>/">
<title>Вход в портал</title>
<link rel="stylesheet" href="css/portal.css">
</head>
<body class="portal-login">
<form method="post" action="<%= uri.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") %>">
<img class="portal-logo" src="logo" alt="">
<h1>Вход в портал</h1>
<% if (error != null) { %><p class="portal-error"><%= error %></p><% } %>
<p><label>Имя пользователя<br><input name="login" autofocus></label></p>
<p><label>Пароль<br><input type="password" name="password"></label></p>
<p><button type="submit">Войти</button></p>
</form>
</body>
</html>
