<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="javax.portlet.*,org.rentario.portlets.directory.*" %><%@ taglib uri="/rentario" prefix="r" %><%!
	static String h(Object s) {
		return s == null ? "" : s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	/** An action URL of this portlet with the parameters name1, value1, name2, value2... */
	static String act(RenderResponse response, String... p) {
		PortletURL u = response.createActionURL();
		for (int i = 0; i + 1 < p.length; i += 2)
			u.setParameter(p[i], p[i + 1]);
		return u.toString();
	}
	static final String[][] FOLDERS = { { "STRUCTURE", "Структура" }, { "WORKING", "Сотрудники" }, { "FIRED", "Уволенные" } };
%><%
	// The directory: DirectoryBean lives in the portlet session under "directory", where
	// Directory.processAction binds the action parameters onto it and serves deptree.json and list.json.
	RenderRequest renderRequest = (RenderRequest) request.getAttribute("javax.portlet.request");
	RenderResponse renderResponse = (RenderResponse) request.getAttribute("javax.portlet.response");
	PortletSession ps = renderRequest.getPortletSession();
	DirectoryBean directory = (DirectoryBean) ps.getAttribute("directory");
	if (directory == null) {
		directory = new DirectoryBean();
		ps.setAttribute("directory", directory);
	}
	directory.setContext(pageContext);
	if (renderRequest.getParameter("department") != null)
		directory.setDepartment(renderRequest.getParameter("department"));
	String contact = renderRequest.getParameter("contact");
	String ns = renderResponse.getNamespace();
	ResourceURL tree = renderResponse.createResourceURL();
	tree.setResourceID("deptree.json");
	ResourceURL list = renderResponse.createResourceURL();
	list.setResourceID("list.json");
	DepartmentBean opened = directory.getOpenedDepartment();
%><style>
.directory-tree ul { margin: 0; padding-left: 1.2em; list-style: none; }
.directory-tree .selected { background-color: #d5e0ec; }
</style>
<div class="directory">
<table width="100%"><tr><td width="30%" valign="top"><div class="directory-tree" id="<%= ns %>tree"></div></td>
<td valign="top">
<% if (opened != null) { %><p><b><%= h(opened.getName()) %></b>
	<a href="<%= act(renderResponse, "action", "NEW_DEPARTMENT") %>">Новое подразделение</a>
<% if (directory.isUserManager()) { %>	<a href="<%= act(renderResponse, "action", "NEW_EMPLOYEE") %>">Новый сотрудник</a><% } %>
	<a href="<%= act(renderResponse, "action", "EDIT_DEPARTMENT", "uid", opened.getUid()) %>">Изменить</a></p><% } %>
<% if ("DEPARTMENT".equals(directory.getForm()) && directory.getEdited() instanceof DepartmentBean) {
	DepartmentBean dep = (DepartmentBean) directory.getEdited(); %>
<fieldset><legend><%= dep.isNew() ? "Новое подразделение" : "Подразделение" %></legend>
	<p>Название <input name="<%= ns %>name" value="<%= h(dep.getName()) %>" size="40"></p>
	<div>Руководитель <r:nmInput name="headerUid" value='<%= dep.getHeaderUid() == null ? "" : dep.getHeaderUid() %>'/></div>
	<p><a href="<%= act(renderResponse, "action", "SAVE_FORM") %>">Сохранить</a>
	<a href="<%= act(renderResponse, "action", "CLOSE_FORM") %>">Закрыть</a></p></fieldset>
<% } %>
<% if ("EMPLOYEE".equals(directory.getForm()) && directory.getEdited() instanceof EmployeeBean) {
	EmployeeBean emp = (EmployeeBean) directory.getEdited();
	renderRequest.setAttribute("employee", emp.getEmployee()); %>
<fieldset><legend><%= emp.isNew() ? "Новый сотрудник" : "Сотрудник" %></legend>
	<p>Фамилия <input name="<%= ns %>lastName" value="<%= h(emp.getLastName()) %>" size="30"></p>
	<p>Имя <input name="<%= ns %>firstName" value="<%= h(emp.getFirstName()) %>" size="30"></p>
	<p>Отчество <input name="<%= ns %>middleName" value="<%= h(emp.getMiddleName()) %>" size="30"></p>
	<p>Должность <input name="<%= ns %>title" value="<%= h(emp.getTitle()) %>" size="40"></p>
	<p>Имя входа <input name="<%= ns %>login" value="<%= h(emp.getLogin()) %>" size="20">
	Пароль <input type="password" name="<%= ns %>password" value="" size="20"></p>
	<div>Средства связи <r:commList name="comms" contact="employee"/></div>
	<p><a href="<%= act(renderResponse, "action", "SAVE_FORM") %>">Сохранить</a>
	<a href="<%= act(renderResponse, "action", "CLOSE_FORM") %>">Закрыть</a></p></fieldset>
<% } %>
<p><% for (String[] f : FOLDERS) { %>
	<a href="<%= act(renderResponse, "openedFolderCode", f[0]) %>"<%= f[0].equals(directory.getOpenedFolderCode()) ? " class=\"selected\"" : "" %>><%= f[1] %></a><% } %></p>
<ul id="<%= ns %>list"></ul>
<% if (contact != null) { %><r:contactCard uuid="<%= contact %>" atf="yes"/><% } %>
</td></tr></table>
</div>
<script>
(function () {
	var treeUrl = '<%= tree %>', path = <%= directory.getTreeSelectPath() %>;
	function get(url, done) {
		var x = new XMLHttpRequest();
		x.open('GET', url);
		x.onload = function () { if (x.status == 200) done(JSON.parse(x.responseText)); };
		x.send();
	}
	// Lists the departments under ul; a department's subdepartments are asked for by its id when
	// it is opened, and those on the path of the opened department are opened at once.
	function branch(ul, items) {
		items.forEach(function (it) {
			var li = ul.appendChild(document.createElement('li'));
			var plus = li.appendChild(document.createElement('a')), a = li.appendChild(document.createElement('a'));
			plus.href = '#';
			plus.textContent = '+ ';
			plus.onclick = function () {
				if (!li.querySelector('ul'))
					get(treeUrl + '&id=' + encodeURIComponent(it.id), function (node) {
						if (node.id == it.id) branch(li.appendChild(document.createElement('ul')), node.children);
					});
				return false;
			};
			a.href = it.url;
			a.textContent = it.label;
			if (it.id == path[path.length - 1]) a.className = 'selected';
			if (path.indexOf(it.id) >= 0) plus.onclick();
		});
	}
	get(treeUrl, function (root) {
		branch(document.getElementById('<%= ns %>tree').appendChild(document.createElement('ul')), root.children);
	});
	get('<%= list %>', function (rows) {
		var ul = document.getElementById('<%= ns %>list');
		// A user manager's employee row opens the employee's form by the name and the card by the icon.
		rows.forEach(function (row) {
			var li = ul.appendChild(document.createElement('li'));
			if (row.edit) {
				var card = li.appendChild(document.createElement('a'));
				card.href = row.url;
				card.title = 'Карточка';
				card.appendChild(document.createElement('img')).src = 'img/' + row.icon;
			}
			var a = li.appendChild(document.createElement('a'));
			a.href = row.edit || row.url;
			a.textContent = row.title;
		});
	});
})();
</script>
