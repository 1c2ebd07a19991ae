<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="javax.portlet.*,org.rentario.base.Rentario,org.rentario.dir.Comm,org.rentario.dir.comm.CommType,org.rentario.portal.VivPage,org.rentario.portlets.preferences.*" %><%@ taglib uri="/rentario" prefix="r" %><%!
	static String h(Object s) {
		return s == null ? "" : s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	/** Two radio buttons name=true and name=false, one of them checked. */
	static String yesNo(String ns, String name, boolean value, String yes, String no) {
		return "<label><input type=\"radio\" name=\"" + ns + name + "\" value=\"true\"" + (value ? " checked" : "") + "> " + yes + "</label> "
			+ "<label><input type=\"radio\" name=\"" + ns + name + "\" value=\"false\"" + (value ? "" : " checked") + "> " + no + "</label>";
	}
	static String text(String ns, String name, String label, String value, String type) {
		return "<tr><td>" + label + "</td><td><input type=\"" + type + "\" name=\"" + ns + name + "\" value=\"" + h(value) + "\" size=\"40\"></td></tr>\n";
	}
	static String area(String ns, String name, String label, String value) {
		return "<tr><td>" + label + "</td><td><textarea name=\"" + ns + name + "\" rows=\"4\" cols=\"40\">" + h(value) + "</textarea></td></tr>\n";
	}
%><%
	// The preferences: Preferences.processAction binds this form onto the same beans and saves them.
	RenderRequest renderRequest = (RenderRequest) request.getAttribute("javax.portlet.request");
	RenderResponse renderResponse = (RenderResponse) request.getAttribute("javax.portlet.response");
	String ns = renderResponse.getNamespace();
	FacesBean faces = new FacesBean();
	faces.setRequest(request);
	PagesBean pages = new PagesBean();
	pages.setRequest(request);
%><form>
<h4>Средства связи</h4>
<% renderRequest.setAttribute("me", Rentario.getCurrentUser()); %><r:commList name="myComms" contact="me"/>
<h4>Уведомления</h4>
<p><%= yesNo(ns, "preferNullComm", faces.isPreferNullComm(), "не присылать", "присылать на выбранные средства связи") %></p>
<p><% for (Comm c : faces.getMyComms()) { %><label><input type="checkbox" name="<%= ns %>userPreferedComm" value="<%= h(c.getAddress()) %>"<%=
	faces.getUserPreferedComm().contains(c.getAddress()) ? " checked" : "" %>> <%= h(c.getTypeName(renderRequest.getLocale())) %>: <%= h(c.getDisplayAddress()) %></label><br><% } %>
<% if (faces.isOnlyDefaultComm()) { %>На портале используются только средства связи по умолчанию.<% } %></p>
<h4>Страницы</h4>
<ul><% for (VivPage p : pages.getPages()) { %><li><a href="javascript:runAction('page:<%= p.getID() %>')"><%= h(p.getTitle()) %></a></li><% } %></ul>
<% if (renderRequest.isUserInRole("DoceAdmins")) { PPrefSystemBean sys = new PPrefSystemBean(); %>
<h4>Портал</h4>
<table>
<%= text(ns, "portalTitle", "Заголовок портала", pages.getPortalTitle(), "text") %>
<%= text(ns, "portalLogoAction", "Сценарий логотипа (custom.js)", pages.getPortalLogoAction(), "text") %>
<%= text(ns, "realm", "Область (realm)", sys.getRealm(), "text") %>
<%= text(ns, "windomain", "Домен Windows", sys.getWindomain(), "text") %>
<%= text(ns, "home", "Адрес портала (HOME)", sys.getHome(), "text") %>
<tr><td>Средства связи по умолчанию</td><td><% for (CommType t : CommType.getTypes()) { %><label><input type="checkbox" name="<%= ns %>defaultComm" value="<%= t.getId() %>"<%=
	sys.isDefaultComm(Integer.toString(t.getId())) ? " checked" : "" %>> <%= h(t.getName(renderRequest.getLocale())) %></label> <% } %><br>
	<%= yesNo(ns, "onlyDefaultComm", sys.isOnlyDefaultComm(), "только они", "и выбранные пользователями") %></td></tr>
<%= text(ns, "smtpHost", "SMTP сервер", sys.getSmtpHost(), "text") %>
<%= text(ns, "smtpPort", "SMTP порт", sys.getSmtpPort(), "text") %>
<%= text(ns, "smtpLogin", "SMTP пользователь", sys.getSmtpLogin(), "text") %>
<%= text(ns, "smtpPassword", "SMTP пароль", sys.getSmtpPassword(), "password") %>
<%= text(ns, "smtpFrom", "Адрес отправителя", sys.getSmtpFrom(), "text") %>
<%= text(ns, "xmppHost", "XMPP сервер", sys.getXmppHost(), "text") %>
<%= text(ns, "xmppPort", "XMPP порт", sys.getXmppPort(), "text") %>
<%= text(ns, "xmppLogin", "XMPP пользователь", sys.getXmppLogin(), "text") %>
<%= text(ns, "xmppPassword", "XMPP пароль", sys.getXmppPassword(), "password") %>
<%= area(ns, "ldapProviders", "LDAP серверы (по одному в строке)", sys.getLdapProviders()) %>
<%= text(ns, "ldapAuthMethod", "LDAP способ входа", sys.getLdapAuthMethod(), "text") %>
<%= text(ns, "ldapPrincipal", "LDAP пользователь", sys.getLdapPrincipal(), "text") %>
<%= text(ns, "ldapCredentials", "LDAP пароль", sys.getLdapCredentials(), "password") %>
<%= text(ns, "ldapBaseDN", "LDAP base DN", sys.getLdapBaseDN(), "text") %>
<%= text(ns, "ldapUserSubtree", "LDAP фильтр пользователей", sys.getLdapUserSubtree(), "text") %>
<%= text(ns, "ldapGroupsSubtree", "LDAP фильтр групп", sys.getLdapGroupsSubtree(), "text") %>
<%= text(ns, "ldapUserLoginAttr", "LDAP атрибут имени входа", sys.getLdapUserLoginAttr(), "text") %>
<%= text(ns, "ldapGroupMemberAttr", "LDAP атрибут участника группы", sys.getLdapGroupMemberAttr(), "text") %>
<%= text(ns, "ldapUserClass", "LDAP класс пользователя", sys.getLdapUserClass(), "text") %>
<%= text(ns, "ldapGroupClass", "LDAP класс группы", sys.getLdapGroupClass(), "text") %>
<tr><td>Active Directory</td><td><%= yesNo(ns, "ldapIsActiveDirectory", sys.getLdapIsActiveDirectory(), "да", "нет") %></td></tr>
<%= area(ns, "phoneFormats", "Форматы телефонов (по одному в строке)", sys.getPhoneFormats()) %>
</table>
<% } %>
<p><input type="submit" value="Сохранить"></p>
</form>
