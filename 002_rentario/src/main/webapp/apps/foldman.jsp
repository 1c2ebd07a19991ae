<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="org.rentario.base.Rentario" %><%
	// Dialog of the folders button (Button type folders): puts the content id into, copies it to or
	// removes it from the folder the button was shown in (home) or the user's own folder, by the portal
	// actions add2fold:, copy2fold: (with the copy's title and subject) and rm4fold:.
	String id = String.valueOf(request.getParameter("id")).replaceAll("\\W", "");
	String home = request.getParameter("home") == null ? null : request.getParameter("home").replaceAll("\\W", "");
	String[][] folders = { { home, "Текущая папка" }, { Rentario.getCurrentUser().getUniversalID().toString(), "Избранное" } };
%><p>Копия: название <input name="foldman_ctf_title"> тема <input name="foldman_ctf_subject"></p>
<table><% for (String[] f : folders) if (f[0] != null) { String ids = id + ":" + f[0]; %>
<tr><td><%= f[1] %></td><td><a href="javascript:runAction('add2fold:<%= ids %>')">положить</a>
	<a href="javascript:runAction('copy2fold:<%= ids %>')">копировать</a>
	<a href="javascript:runAction('rm4fold:<%= ids %>')">убрать</a></td></tr><% } %>
</table>
