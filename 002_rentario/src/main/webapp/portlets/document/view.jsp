<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.*,java.text.SimpleDateFormat,javax.portlet.*,org.rentario.DoceUID,org.rentario.base.*,org.rentario.ecm.*,org.rentario.portlets.DocumentBean" %><%@ taglib uri="/rentario" prefix="r" %><%!
	static String h(Object s) {
		return s == null ? "" : s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	static final String[] STATUS = {"доставляется", "доставлена", "принята", "исполнена, ждёт утверждения",
			"выполнена", "не выполнена", "отменена", "удалена"};
%><%
	// A document: its form fields, correspondents, attachments and tasks, the buttons of its
	// workflow and its print. Inputs are names of the window (namespace) and go with the action.
	RenderRequest renderRequest = (RenderRequest) request.getAttribute("javax.portlet.request");
	RenderResponse renderResponse = (RenderResponse) request.getAttribute("javax.portlet.response");
	DocumentBean bean = (DocumentBean) renderRequest.getPortletSession().getAttribute("document");
	String ns = renderResponse.getNamespace();
	DoceDocument doc = bean.getDocument();
	SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
%><% if (bean.getMessage() != null) { %><div class="portal-error"><%= h(bean.getMessage()) %></div><% } %>
<% if (doc == null) {
	// no document yet: the templates to compose from
	for (Map.Entry<String, Hashtable<String, DoceUID>> g : bean.getTemplates().entrySet()) { %>
<div><%= h(g.getKey()) %><% for (Map.Entry<String, DoceUID> t : g.getValue().entrySet()) {
		PortletURL u = renderResponse.createActionURL(); u.setParameter("action", "compose"); u.setParameter("template", t.getValue().toString()); %>
	<div><a href="<%= u %>"><%= h(t.getKey()) %></a></div><% } %></div><% }
} else {
	boolean edit = doc.isDraft() && doc.getCurrentAccess(Rentario.getCurrentUser()) >= 50;
%><h3><%= h(doc.getDisplayName()) %></h3>
<% if (!doc.isNew()) { String id = doc.getUniversalID().toString(); %><div><r:button type="favorit" object="<%= id %>" title="Добавить в избранное"/>
<r:button type="folders" object="<%= id %>" title="Папки"/> <r:button type="linkcopy" object="<%= id %>"/></div><% } %>
<% if (!doc.isDraft()) { %><p>Зарегистрирован: <%= h(doc.getRegisterNumber()) %> от <%= h(df.format(doc.getRegisterDate())) %></p><% } %>
<table><% for (DoceFormField f : bean.getFields()) { int type = f.getType(); %>
<tr><td><%= h(f.getLabel()) %><%= f.isEmptyNotAllowed() ? " *" : "" %></td><td><%
	if (type == 7 || type == 8 || type == 9) { %><%= h(DocumentBean.names(doc.getData().getNames(f.getName(), Rentario.getConnection(), Rentario.getCurrentUser()))) %><br><% }
	if (!edit) { if (type < 7 || type > 9) { %><%= h(bean.getValue(f)) %><% } }
	else if (type == 1) { %><textarea name="<%= ns %><%= h(f.getName()) %>" cols="50" rows="5"><%= h(bean.getValue(f)) %></textarea><% }
	else { %><input name="<%= ns %><%= h(f.getName()) %>" size="50" value="<%= h(bean.getValue(f)) %>"><% } %></td></tr><% } %>
<tr><td>Авторы</td><td><%= h(DocumentBean.names(doc.getAuthors())) %><% if (edit) { %><br><input name="<%= ns %>authors" size="50" value="<%= h(DocumentBean.ids(doc.getAuthors())) %>"><% } %></td></tr>
<tr><td>Подписали</td><td><%= h(DocumentBean.names(doc.getSigners())) %></td></tr>
<tr><td>Получатели</td><td><%= h(DocumentBean.names(doc.getRecipients())) %><% if (edit) { %><br><input name="<%= ns %>recipients" size="50" value="<%= h(DocumentBean.ids(doc.getRecipients())) %>"><% } %></td></tr>
</table>
<% if (edit) { %><p>Сотрудников указывают логинами или кодами через «;».</p><%
	PortletURL save = renderResponse.createActionURL(); save.setParameter("action", "save");
	PortletURL send = renderResponse.createActionURL(); send.setParameter("action", "send"); %>
<a href="<%= save %>">[Сохранить]</a> <% if (doc.isNew() || !doc.hasUncomplitedTasks()) { %><a href="<%= send %>">[Отправить по маршруту]</a><% } } %>
<% if (!doc.isNew()) {
	ResourceURL pdf = renderResponse.createResourceURL(); pdf.setResourceID("pdf");
	ResourceURL html = renderResponse.createResourceURL(); html.setResourceID("html"); %>
<a href="<%= pdf %>" target="_blank">[Печать PDF]</a> <a href="<%= html %>" target="_blank">[Печать HTML]</a>
<h4>Приложения</h4><% for (DoceContent c : bean.getAttachments()) {
		PortletURL rm = renderResponse.createActionURL(); rm.setParameter("action", "detach"); rm.setParameter("id", c.getUniversalID().toString()); %>
<div><a href="portal/<%= c.getUniversalID() %>/<%= c.getUniversalID() %>"><%= h(c.getDisplayName()) %></a><% if (edit) { %> <a href="<%= rm %>">[Убрать]</a><% } %></div><% }
	if (edit) { PortletURL af = renderResponse.createActionURL(); af.setParameter("action", "attach"); af.setParameter("file", "true");
		PortletURL al = renderResponse.createActionURL(); al.setParameter("action", "attach"); al.setParameter("file", "false"); %>
<a href="<%= af %>">[Добавить файл]</a> <a href="<%= al %>">[Добавить ссылку]</a><% } %>
<h4>Задачи</h4>
<table border="1" cellspacing="0"><tr><th>Задача</th><th>Исполнитель</th><th>Контролёр</th><th>Срок</th><th>Состояние</th><th>Действие</th></tr>
<% for (DoceTask t : bean.getTasks()) { String id = t.getUniversalID().toString(); int st = t.getStatus();
	boolean ex = bean.isExecutor(t) && st < DoceTask.S_DONE && t.getRequestType() == DoceTask.REQUEST_NO;
	boolean ct = bean.isController(t) && st < DoceTask.S_COMPLITED;
	Map<Integer, String> codes = new LinkedHashMap<Integer, String>();
	if (ex) { codes.put(DoceTask.REQUEST_COMPLITE, "Выполнить");
		if (!t.isDateChangeDenied()) codes.put(DoceTask.REQUEST_DATECHANGE, "Просить перенести срок");
		codes.put(DoceTask.REQUEST_CANCEL, "Просить отменить"); }
	if (ct && st == DoceTask.S_DONE) { codes.put(DoceTask.PROCESS_COMPLITE, "Утвердить"); codes.put(DoceTask.PROCESS_UNCOMPLITE, "Не выполнена"); }
	if (ct && (st == DoceTask.S_DONE || t.getRequestType() != DoceTask.REQUEST_NO)) codes.put(DoceTask.PROCESS_BACK, "Вернуть");
	if (ct) { codes.put(DoceTask.PROCESS_DATECHANGED, "Перенести срок"); codes.put(DoceTask.PROCESS_CANCEL, "Отменить"); } %>
<tr><td><%= h(t.getSubject()) %><% if (t.getRequestComment() != null) { %><br><i><%= h(t.getRequestComment()) %></i><% } %></td>
<td><%= h(t.getExecutorName()) %></td><td><%= h(t.getControllerName()) %></td>
<td><%= t.getControlDate() == null ? "" : h(df.format(t.getControlDate())) %><%= t.getRequestedDate() == null ? "" : " (просят " + h(df.format(t.getRequestedDate())) + ")" %></td>
<td><%= st < STATUS.length ? STATUS[st] : "" %><%= t.getResult() == 1 ? ", да" : t.getResult() == 3 ? ", нет" : "" %></td>
<td><% if (!codes.isEmpty()) { %>
	<select name="<%= ns %>result<%= id %>"><option value="1">да / согласен</option><option value="3">нет / вернуть</option></select>
	<input name="<%= ns %>comment<%= id %>" size="20" placeholder="комментарий"> <input name="<%= ns %>date<%= id %>" size="10" placeholder="ГГГГ-ММ-ДД"><br><%
	for (Map.Entry<Integer, String> c : codes.entrySet()) { PortletURL u = renderResponse.createActionURL();
		u.setParameter("action", "task"); u.setParameter("task", id); u.setParameter("code", c.getKey().toString()); %>
	<a href="<%= u %>">[<%= c.getValue() %>]</a><% }
	PortletURL dl = renderResponse.createActionURL(); dl.setParameter("action", "delegate"); dl.setParameter("task", id); %>
	<br><input name="<%= ns %>to<%= id %>" size="15" placeholder="логин"> <a href="<%= dl %>">[Передать]</a><% } %></td></tr><% } %>
</table><% } } %>
