<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Map,javax.portlet.*,org.rentario.portal.FolderBean,org.rentario.portal.FolderButtons,org.rentario.portal.FolderColumnBean,org.rentario.portlets.library.LibraryBean" %><%!
	static String h(Object s) {
		return s == null ? "" : s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><%
	// The library: the tree from the navigator.json resource (?id=<node>), the buttons of the
	// selected folder and its grid from content.json. Tree and grid links are portlet URLs.
	RenderRequest renderRequest = (RenderRequest) request.getAttribute("javax.portlet.request");
	RenderResponse renderResponse = (RenderResponse) request.getAttribute("javax.portlet.response");
	PortletSession ps = renderRequest.getPortletSession();
	LibraryBean library = (LibraryBean) ps.getAttribute("library");
	if (library == null) {
		library = new LibraryBean();
		ps.setAttribute("library", library);
	}
	library.setRequest(request);
	if (renderRequest.getParameter("folder") != null)
		library.setFolder(renderRequest.getParameter("folder"));
	FolderBean folder = library.getFolderBean();
	String ns = renderResponse.getNamespace();
	ResourceURL navigator = renderResponse.createResourceURL();
	navigator.setResourceID("navigator.json");
	ResourceURL content = renderResponse.createResourceURL();
	content.setResourceID("content.json");
%><table width="100%"><tr><td valign="top" width="30%"><ul id="<%= ns %>tree"></ul></td>
<td valign="top"><div><% if (folder.getButtons() != null) for (FolderButtons b : folder.getButtons()) {
	PortletURL u = renderResponse.createActionURL();
	for (Map.Entry<String, String> e : b.getAction().entrySet())
		u.setParameter(e.getKey(), e.getValue()); %><a href="<%= h(u) %>">[<%= h(b.getName()) %>]</a> <% } %></div>
<table id="<%= ns %>grid" width="100%"><thead><tr><% for (FolderColumnBean c : folder.getColumns()) { %><th width="<%= h(c.getWidth()) %>"><%= h(c.getName()) %></th><% } %></tr></thead><tbody></tbody></table>
</td></tr></table>
<script>
(function() {
	var selected = <%= library.getTreeSelectPath() %>;
	var columns = [<% for (FolderColumnBean c : folder.getColumns()) { %>{ field: '<%= c.getField() %>', formater: '<%= c.getFormater() %>' },<% } %>];
	function load(url, done) {
		var x = new XMLHttpRequest();
		x.onload = function() { done(JSON.parse(x.responseText)); };
		x.open('GET', url);
		x.send();
	}
	function link(text, url) {
		var a = document.createElement('a');
		a.href = url;
		a.textContent = text;
		return a;
	}
	// a tree item; the ones on the selected path open themselves
	function item(node, list) {
		var li = document.createElement('li'), children = document.createElement('ul');
		var toggle = document.createElement('span');
		toggle.textContent = node.expandable ? '+ ' : '• ';
		toggle.style.cursor = 'pointer';
		toggle.onclick = function() {
			if (!node.expandable) return;
			if (children.firstChild) { children.innerHTML = ''; toggle.textContent = '+ '; return; }
			toggle.textContent = '- ';
			load('<%= navigator %>&id=' + encodeURIComponent(node.id), function(n) {
				(n.children || []).forEach(function(c) { item(c, children); });
			});
		};
		var a = link(node.label, node.url);
		if (node.id == selected[selected.length - 1]) a.style.fontWeight = 'bold';
		li.appendChild(toggle);
		li.appendChild(a);
		li.appendChild(children);
		list.appendChild(li);
		if (selected.indexOf(node.id) >= 0) toggle.onclick();
	}
	var formaters = {
		titleFormatter: function(v, row) { return link(v, row.url); },
		contactFormatter: function(v) { return document.createTextNode(v || ''); },
		dateFormatter: function(v) { return document.createTextNode(v || ''); }
	};
	load('<%= navigator %>&id=root', function(root) {
		root.children.forEach(function(c) { item(c, document.getElementById('<%= ns %>tree')); });
	});
	load('<%= content %>', function(rows) {
		var body = document.getElementById('<%= ns %>grid').tBodies[0];
		rows.forEach(function(row) {
			var tr = body.insertRow(-1);
			columns.forEach(function(c) {
				tr.insertCell(-1).appendChild((formaters[c.formater] || formaters.contactFormatter)(row[c.field], row));
			});
		});
	});
})();
</script>
