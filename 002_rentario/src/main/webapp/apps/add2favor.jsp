<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%
	// Dialog of the favourites buttons (Button type favorit, ContactCard): the portal action atf:<id>.
	String id = String.valueOf(request.getParameter("id")).replaceAll("\\W", "");
%><p>Добавить в избранное?</p>
<p><a href="javascript:runAction('atf:<%= id %>')">Добавить</a> <a href="javascript:cClick()">Отмена</a></p>
