<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="javax.portlet.*" %><%!
	static String h(Object s) {
		return s == null ? "" : s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><%
	// The new folder form: title and subject, posted with action=save.
	RenderRequest renderRequest = (RenderRequest) request.getAttribute("javax.portlet.request");
	RenderResponse renderResponse = (RenderResponse) request.getAttribute("javax.portlet.response");
	String ns = renderResponse.getNamespace();
	PortletURL save = renderResponse.createActionURL();
	save.setParameter("action", "save");
	String created = renderRequest.getParameter("created");
%><% if (created != null) { %><p>Папка «<%= h(created) %>» создана.</p><% } %>
<table>
<tr><td>Название</td><td><input name="<%= ns %>title" size="40"></td></tr>
<tr><td>Описание</td><td><textarea name="<%= ns %>subject" cols="40" rows="3"></textarea></td></tr>
</table>
<a href="<%= save %>">[Создать]</a>
