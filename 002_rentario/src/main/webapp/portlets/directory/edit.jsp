<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="javax.portlet.*,org.rentario.portlets.directory.*" %><%@ taglib uri="/rentario" prefix="r" %><%!
	static String h(Object s) {
		return s == null ? "" : s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><%
	// Settings of the directory: the title, the user managers and the network administrators,
	// saved by Directory.processAction (SAVE_FORM in EDIT mode) into the portlet preferences.
	RenderRequest renderRequest = (RenderRequest) request.getAttribute("javax.portlet.request");
	RenderResponse renderResponse = (RenderResponse) request.getAttribute("javax.portlet.response");
	PortletSession ps = renderRequest.getPortletSession();
	DirectoryBean directory = (DirectoryBean) ps.getAttribute("directory");
	if (directory == null) {
		directory = new DirectoryBean();
		ps.setAttribute("directory", directory);
	}
	directory.setContext(pageContext);
	PrefsBean prefs = directory.getPrefsBean();
	String ns = renderResponse.getNamespace();
	PortletURL save = renderResponse.createActionURL();
	save.setParameter("action", "SAVE_FORM");
	PortletURL back = renderResponse.createRenderURL();
	back.setPortletMode(PortletMode.VIEW);
%><div class="directory">
<% if (prefs.getErrMessage() != null) { %><p class="portlet-msg-error"><%= h(prefs.getErrMessage()) %></p><% } %>
<p>Заголовок <input name="<%= ns %>portletTitle" value="<%= h(prefs.getPortletTitle()) %>" size="40"></p>
<div>Управляющие пользователями <r:nmInput name="userManagers" multiply="yes"
	value='<%= prefs.getUserManagers() == null ? "" : prefs.getUserManagers() %>'/></div>
<div>Администраторы сети <r:nmInput name="netAdmins" multiply="yes"
	value='<%= prefs.getNetAdmins() == null ? "" : prefs.getNetAdmins() %>'/></div>
<p><a href="<%= save %>">Сохранить</a> <a href="<%= back %>">Отмена</a></p>
</div>
