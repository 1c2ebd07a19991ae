<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Properties,javax.portlet.*,org.rentario.dir.DirName,org.rentario.portlets.attachment.AttachmentBean" %><%@ taglib uri="/rentario" prefix="r" %><%!
	static String h(Object s) {
		return s == null ? "" : s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><%
	// The card of a file or link attachment. Save posts the portal form with action=save, as
	// multipart for a file, whose field is "upload". Editors are universal ids separated by ';'.
	RenderRequest renderRequest = (RenderRequest) request.getAttribute("javax.portlet.request");
	RenderResponse renderResponse = (RenderResponse) request.getAttribute("javax.portlet.response");
	PortletSession ps = renderRequest.getPortletSession();
	AttachmentBean bean = (AttachmentBean) ps.getAttribute("resource");
	if (bean == null) {
		bean = new AttachmentBean();
		ps.setAttribute("resource", bean);
	}
	bean.setRequest(request);
	Properties m = bean.getMessages();
	String ns = renderResponse.getNamespace();
	PortletURL save = renderResponse.createActionURL();
	save.setParameter("action", "save");
	String id = renderRequest.getPortletSession().getPortletContext().getInitParameter("uid");
%><% if (id != null) { %><div><r:button type="favorit" object="<%= id %>" title="Добавить в избранное"/>
<r:button type="folders" object="<%= id %>" folder="<%= bean.getParentUid() %>" title="Папки"/> <r:button type="linkcopy" object="<%= id %>"/></div><% } %>
<table>
<tr><td><%= h(m.getProperty("PARENT")) %></td><td><%= h(bean.getParentName()) %></td></tr>
<tr><td><%= h(m.getProperty("TITLE")) %></td><td><input name="<%= ns %>title" size="40" value="<%= h(bean.getTitle()) %>"></td></tr>
<tr><td><%= h(m.getProperty("SUBJECT")) %></td><td><textarea name="<%= ns %>subject" cols="40" rows="3"><%= h(bean.getSubject()) %></textarea></td></tr>
<% if (bean.isFile()) { %><tr><td><%= h(m.getProperty("FILE")) %></td><td><a href="<%= h(bean.getFileUrl()) %>"><%= h(bean.getFilename()) %></a> <input type="file" name="<%= ns %>upload"></td></tr>
<% } else { %><tr><td><%= h(m.getProperty("URL")) %></td><td><input name="<%= ns %>url" size="40" value="<%= h(bean.getUrl()) %>"></td></tr>
<% } %><tr><td><%= h(m.getProperty("EDITORS")) %></td><td><% if (bean.getEditors() != null) for (DirName d : bean.getEditors()) { %><%= h(d.getDisplayName()) %>; <% } %>
	<input name="<%= ns %>editorsValue" size="40" value="<%= h(bean.getEditorsValue()) %>"></td></tr>
<tr><td><%= h(m.getProperty("CREATED")) %></td><td><%= h(bean.getCreated()) %> <%= h(bean.getCreatedBy()) %></td></tr>
<% if (bean.getModified() != null) { %><tr><td><%= h(m.getProperty("MODIFIED")) %></td><td><%= h(bean.getModified()) %> <%= h(bean.getModifiedBy()) %></td></tr>
<% } %></table>
<% if (bean.isEditable()) { %><a href="<%= save %>">[<%= h(m.getProperty("SAVE")) %>]</a><% } %>
<% if (bean.isFile()) { %><script>document.getElementById('portal').enctype = 'multipart/form-data';</script><% } %>
