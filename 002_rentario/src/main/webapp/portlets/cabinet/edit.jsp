<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="javax.portlet.*" %><%!
	static String h(Object s) {
		return s == null ? "" : s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><%
	// Settings of the cabinet: its title and the employee whose cabinet it shows (Cabinet.doSubmitPreferences).
	RenderRequest renderRequest = (RenderRequest) request.getAttribute("javax.portlet.request");
	RenderResponse renderResponse = (RenderResponse) request.getAttribute("javax.portlet.response");
	PortletPreferences prefs = renderRequest.getPreferences();
	String ns = renderResponse.getNamespace();
	PortletURL save = renderResponse.createActionURL();
	save.setParameter("do", "submitPreferences");
	save.setPortletMode(PortletMode.VIEW);
	PortletURL cancel = renderResponse.createRenderURL();
	cancel.setPortletMode(PortletMode.VIEW);
%><form onsubmit="<%= save %>">
<p>Заголовок <input type="text" name="<%= ns %>Title" value="<%= h(prefs.getValue("javax.portlet.title", "")) %>"></p>
<p>Кабинет сотрудника (идентификатор, пусто — свой) <input type="text" name="<%= ns %>PreferedUser" value="<%= h(prefs.getValue("PreferedUser", "")) %>" size="34"></p>
<p><input type="submit" value="Сохранить"> <a href="<%= cancel %>">Отмена</a></p>
</form>
