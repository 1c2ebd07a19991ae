<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Arrays,java.util.Vector,javax.portlet.*,org.rentario.base.*,org.rentario.ecm.ECM,org.rentario.delegation.DoceDelegationRule,org.rentario.portlets.cabinet.*" %><%@ taglib uri="/rentario" prefix="r" %><%!
	static String h(Object s) {
		return s == null ? "" : s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	static String on(boolean b, String attr) {
		return b ? " " + attr : "";
	}
	/** An action URL of this portlet with the parameters name1, value1, name2, value2... */
	static String act(RenderResponse response, String... p) {
		PortletURL u = response.createActionURL();
		for (int i = 0; i + 1 < p.length; i += 2)
			u.setParameter(p[i], p[i + 1]);
		return u.toString();
	}
	static final String[][] DOC_TYPES = { { "0", "Внутренний" }, { "1", "Входящий" }, { "2", "Исходящий" } };
	static final String[][] STATUSES = { { "1", "Новое" }, { "2", "Принято" }, { "3", "Исполнено" }, { "4", "Завершено" },
		{ "5", "Не исполнено" }, { "6", "Отменено" } };
	static final String[][] RUN_TYPES = { { "TODO", "Исполнение" }, { "REVIEW", "Рассмотрение" }, { "READ", "Ознакомление" },
		{ "SIGN", "Подписание" }, { "ACCEPT", "Согласование" }, { "REGISTER", "Регистрация" },
		{ "PREACCEPT", "Предварительное согласование" }, { "PREREVIEW", "Предварительное рассмотрение" } };
	/** Check boxes name=value; the hidden empty value is sent when none is checked. */
	static String boxes(String ns, String name, String[][] values, String empty, Iterable<String> checked) {
		StringBuilder b = new StringBuilder("<input type=\"hidden\" name=\"" + ns + name + "\" value=\"" + empty + "\">");
		for (String[] v : values) {
			boolean on = false;
			if (checked != null)
				for (String c : checked)
					on |= v[0].equals(c);
			b.append("<label><input type=\"checkbox\" name=\"").append(ns).append(name).append("\" value=\"").append(v[0]).append('"')
					.append(on(on, "checked")).append('>').append(v[1]).append("</label> ");
		}
		return b.toString();
	}
%><%
	// The cabinet: CabinetBean lives in the portlet session under "cabinet", where Cabinet.processAction
	// binds the action parameters onto it; setRequest reloads the contact and the counters at each render.
	RenderRequest renderRequest = (RenderRequest) request.getAttribute("javax.portlet.request");
	RenderResponse renderResponse = (RenderResponse) request.getAttribute("javax.portlet.response");
	PortletConfig portletConfig = (PortletConfig) request.getAttribute("javax.portlet.config");
	PortletSession ps = renderRequest.getPortletSession();
	CabinetBean cabinet = (CabinetBean) ps.getAttribute("cabinet");
	if (cabinet == null) {
		cabinet = new CabinetBean();
		ps.setAttribute("cabinet", cabinet);
		// another user's cabinet is opened with the init parameter user
		if (portletConfig.getInitParameter("user") != null)
			ps.setAttribute("asId", portletConfig.getInitParameter("user"));
	}
	cabinet.setRequest(request);
	if (renderRequest.getParameter("currentFolder") != null)
		cabinet.setCurrentFolder(renderRequest.getParameter("currentFolder"));
	if (ps.getAttribute("outOufOfficeEnabled") != null)
		cabinet.setOutOfOffice((Boolean) ps.getAttribute("outOufOfficeEnabled"));
	String ns = renderResponse.getNamespace();
	String run = renderResponse.createActionURL().toString();
	ResourceURL preview = renderResponse.createResourceURL();
	preview.setResourceID("ID");
	PortletURL edit = renderResponse.createRenderURL();
	edit.setPortletMode(PortletMode.EDIT);
%><style>
.cabinet-tree ul { margin: 0; padding-left: 1.2em; }
.cabinet-list td, .cabinet-list th { border-bottom: 1px solid #ccc; padding: 2px 4px; text-align: left; vertical-align: top; }
</style>
<script>
// Posts an action of the cabinet whose element e is part of, with one parameter.
function cabinetDo(e, action, name, value) {
	while (!e.getAttribute('data-run')) e = e.parentNode;
	[['action', action], [name, value]].forEach(function (p) {
		if (!p[0]) return;
		var f = document.createElement('input');
		f.type = 'hidden';
		f.name = e.getAttribute('data-ns') + p[0];
		f.value = p[1];
		e.appendChild(f);
	});
	runAction(e.getAttribute('data-run'));
	return false;
}
// Opens the HTML preview of a document, a resource of the cabinet.
function cabinetPreview(e, id) {
	while (!e.getAttribute('data-run')) e = e.parentNode;
	window.open(e.getAttribute('data-preview').replace('/ID?', '/' + id + '?'));
	return false;
}
</script>
<div class="cabinet" data-ns="<%= ns %>" data-run="<%= h(run.substring(run.indexOf('\'') + 1, run.lastIndexOf('\''))) %>" data-preview="<%= h(preview) %>">
<% if (!cabinet.isAccessGranted()) { %><p>Нет доступа к кабинету <%= h(cabinet.getContact().getDisplayName()) %></p><% } else { %>
<p><b><%= h(cabinet.getContact().getDisplayName()) %></b><%= cabinet.isOutOfOffice() ? " — режим отсутствия включён" : "" %>
	<a href="<%= edit %>">Настройка</a></p>
<table width="100%"><tr><td width="25%" valign="top"><div class="cabinet-tree"></div>
<script>
(function () {
	var items = [<%= cabinet.getNavigator() %>], path = <%= cabinet.getTreeSelectPath() %>;
	var nodes = { root: document.currentScript.previousElementSibling }, lists = {};
	items.forEach(function (it) {
		if (!it.parent) return;
		var li = document.createElement('li'), a = document.createElement('a');
		a.href = it.url;
		a.innerHTML = it.label;
		if (it.id == path[path.length - 1]) a.style.backgroundColor = '#d5e0ec';
		li.appendChild(a);
		if (!lists[it.parent]) lists[it.parent] = nodes[it.parent].appendChild(document.createElement('ul'));
		lists[it.parent].appendChild(li);
		nodes[it.id] = li;
	});
})();
</script></td>
<% if (cabinet.isExpanded()) { %><td valign="top">
<% if (cabinet.isCurrentMessages()) { %>
<%= cabinet.getMessagesFolder().getSearchResult() %>
<% } else if (cabinet.isCurrentDrafts()) { %>
<%= cabinet.getDraftsFolder().getSearchResult() %>
<% } else if (cabinet.isCurrentHistory()) { DocHistBean history = cabinet.getHistoryFolder(); %>
<form>
	<select name="<%= ns %>relation"><option value="">Все</option>
		<option value="auth"<%= on("auth".equals(history.getRelation()), "selected") %>>Автор</option>
		<option value="sign"<%= on("sign".equals(history.getRelation()), "selected") %>>Подписант</option></select>
	Дата с <input type="date" name="<%= ns %>docDateFrom" value="<%= history.getDocDateFrom() %>"> <%= h(history.getDocDateFromError()) %>
	по <input type="date" name="<%= ns %>docDateTo" value="<%= history.getDocDateTo() %>"> <%= h(history.getDocDateToError()) %>
	<input type="text" name="<%= ns %>text" value="<%= h(history.getText()) %>">
	<input type="submit" value="Найти">
</form>
<%= history.getSearchResult() %>
<% } else if (cabinet.isCurrentFavorits()) {
	DoceContainer favorits = ECM.getContainer(cabinet.getContact().getUniversalID());
	Vector<DoceContent> list = favorits == null ? new Vector<DoceContent>() : ECM.getContent(favorits, 0, 50);
	// the contacts put into favourites, with the contact card's "удалить из избранных"
	Vector<org.rentario.dir.Contact> contacts = org.rentario.portal.DoceFavorits.getContacts(cabinet.getContact());
	contacts.addAll(org.rentario.portal.DoceFavorits.getContragents(cabinet.getContact()));
	if (list.isEmpty() && contacts.isEmpty()) { %>Нет избранного<% } else { %><table class="cabinet-list"><% for (DoceContent c : list) { %>
	<tr><td><a href="<%= h(c.getURL()[0]) %>"><%= h(c.getDisplayName()) %></a></td>
	<td><a href="#" onclick="return cabinetPreview(this,'<%= c.getUniversalID() %>')">Просмотр</a>
		<a href="#" onclick="return cabinetDo(this,'removeFromFavorits','id','<%= c.getUniversalID() %>')">Убрать</a></td></tr><% } %>
</table><% for (org.rentario.dir.Contact ct : contacts) { String rm = "return cabinetDo(this,'removeFromFavorits','id','" + ct.getUniversalID() + "')"; %>
<r:contactCard uuid="<%= ct.getUniversalID().toString() %>" rff="<%= rm %>"/><% } } %>
<% } else if (cabinet.isCurrentOutOfOffice()) { DelegationBean dlg = cabinet.getOutOfOfficeFolder(); %>
<p>Режим отсутствия <% if (cabinet.isOutOfOffice()) { %>включён <a href="<%= act(renderResponse, "action", "disableDelegation") %>">Выключить</a><% } else { %>выключен<% } %></p>
<% if (dlg.getProfileType() == 0) { %>
<p><a href="<%= act(renderResponse, "profileType", "2") %>">Настроить отсутствие</a>
	<a href="<%= act(renderResponse, "profileType", "1") %>">Правила делегирования руководителя</a></p>
<% } else { %>
<h4><%= dlg.isOutOfOffice() ? "Отсутствие" : "Правила делегирования руководителя" %></h4>
<% if (dlg.getErrText() != null) { %><p class="portal-error"><%= h(dlg.getErrText()) %></p><% } %>
<form onsubmit="<%= act(renderResponse, "action", "delegation", "delegation", "save") %>">
<% if (dlg.isOutOfOffice()) { %>
<p>С <input type="date" name="<%= ns %>defFromDate" value="<%= dlg.getDefFromDate() %>">
	по <input type="date" name="<%= ns %>defToDate" value="<%= dlg.getDefToDate() %>"></p>
<div>Заместитель <r:nmInput name="defToUuid" value='<%= dlg.getDefToUuid() %>'/></div>
<p><select name="<%= ns %>dlgEnabled"><option value="1">Включено</option><option value=""<%= on("".equals(dlg.getDlgEnabled()), "selected") %>>Выключено</option></select></p>
<% } %>
<table class="cabinet-list"><% for (int i = 0; i < dlg.getRulesCount(); i++) { DoceDelegationRule rule = dlg.getRule(i); %>
	<tr><td><%= i == dlg.getEditRule() ? "&#9654;" : "" %></td>
	<td><%= rule.getDelegatedTo() == null ? "" : h(rule.getDelegatedTo().getDisplayName()) %></td>
	<td><%= rule.isEnabled() ? "включено" : "выключено" %></td>
	<td><a href="<%= act(renderResponse, "editRule", Integer.toString(i)) %>">Изменить</a></td></tr><% } %>
</table>
<% if (dlg.getEditRule() >= 0 && dlg.getEditRule() < dlg.getRulesCount()) { %>
<div>Кому <r:nmInput name="dlgToUuid" value='<%= dlg.getDlgToUuid() %>'/></div>
<% if (dlg.isHeader()) { %>
<p><select name="<%= ns %>dlgEnabled"><option value="1">Включено</option><option value=""<%= on("".equals(dlg.getDlgEnabled()), "selected") %>>Выключено</option></select></p>
<% } %>
<p>Заголовок документа <input type="text" name="<%= ns %>dlgDocTitle" value="<%= h(dlg.getDlgDocTitle()) %>"></p>
<p>Виды документов <%= boxes(ns, "dlgDocTypes", DOC_TYPES, "", Arrays.asList(dlg.getDlgDocTypes())) %></p>
<p>Виды поручений <%= boxes(ns, "dlgRunTypes", RUN_TYPES, "", Arrays.asList(dlg.getDlgRunTypes())) %></p>
<p>От кого (через запятую) <input type="text" name="<%= ns %>dlgFromUuids" value="<%= dlg.getDlgFromUuids() %>" size="70"></p>
<p><select name="<%= ns %>dlgNotFromHeader"><option value="">Все поручения</option>
	<option value="1"<%= on(dlg.isNotFromHeader(), "selected") %>>Кроме поручений руководителя</option></select>
	<a href="<%= act(renderResponse, "action", "delegation", "delegation", "1") %>">Выше</a>
	<a href="<%= act(renderResponse, "action", "delegation", "delegation", "-1") %>">Ниже</a>
	<a href="<%= act(renderResponse, "action", "delegation", "delegation", "rm") %>">Удалить правило</a></p>
<% } %>
<p><input type="submit" value="Сохранить">
	<a href="<%= act(renderResponse, "action", "delegation", "delegation", "add") %>">Добавить правило</a>
	<a href="<%= act(renderResponse, "action", "delegation", "delegation", "discard") %>">Отменить</a></p>
</form>
<% } %>
<% } else { TasksBean tasks = cabinet.getCurrentTaskFolder(); %>
<form>
	<select name="<%= ns %>direction">
		<option value="any">Все</option>
		<option value="in"<%= on("in".equals(tasks.getDirection()), "selected") %>>Входящие</option>
		<option value="control"<%= on("control".equals(tasks.getDirection()), "selected") %>>На контроле</option>
		<option value="out"<%= on("out".equals(tasks.getDirection()), "selected") %>>Исходящие</option></select>
	<select name="<%= ns %>maxStatus"><option value="4">Открытые</option><option value="0"<%= on(tasks.getMaxStatus() == 0, "selected") %>>Все</option></select>
	<select name="<%= ns %>showDelegation"><option value="true">С делегированными</option>
		<option value="false"<%= on(!tasks.getShowDelegation(), "selected") %>>Без делегированных</option></select>
	<select name="<%= ns %>showDelegationOnly"><option value="false">Все</option>
		<option value="true"<%= on(tasks.getShowDelegationOnly(), "selected") %>>Только делегированные</option></select>
	<input type="text" name="<%= ns %>text" value="<%= h(tasks.getText()) %>">
	<input type="submit" value="Найти"><br>
	Создано с <input type="date" name="<%= ns %>createdFrom" value="<%= tasks.getCreatedFrom() %>">
	по <input type="date" name="<%= ns %>createdTo" value="<%= tasks.getCreatedTo() %>">
	срок с <input type="date" name="<%= ns %>controlFrom" value="<%= tasks.getControlFrom() %>">
	по <input type="date" name="<%= ns %>controlTo" value="<%= tasks.getControlTo() %>"><br>
	<%= boxes(ns, "taskType", new String[][] { { "4", "Подписание" }, { "2", "Рассмотрение" }, { "5", "Согласование" },
		{ "1", "Исполнение" }, { "6", "Регистрация" }, { "3", "Ознакомление" }, { "8", "Предв. рассмотрение" },
		{ "7", "Предв. согласование" } }, "0", tasks.getTaskType() == null ? null : Arrays.asList(tasks.getTaskType())) %><br>
	<%= boxes(ns, "statuses", STATUSES, "0", tasks.getStatuses() == null ? null : Arrays.asList(tasks.getStatuses())) %>
</form>
<%= tasks.getSearchResult() %>
<% } %>
</td><% } %></tr></table>
<% } %>
</div>
