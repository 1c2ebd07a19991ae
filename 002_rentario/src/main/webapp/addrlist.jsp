<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="org.rentario.base.Rentario,org.rentario.dir.*" %><%!
	static String h(Object s) {
		return s == null ? "" : s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><%
	// The outside organisations, their addressees and employees whose name holds the typed part
	// "enter", as the items the contact pickers of NmInput show: the id of each in its li, then the name, and the country of
	// an organisation or the organisation of a person.
	String enter = request.getParameter("enter");
%><ul><% if (enter != null) for (DirName found : Contractors.getContacts(Rentario.getConnection(), 0, null, enter, Rentario.getCurrentUser())) {
	DirName n = Directory.load(found.getUniversalID());
	String comment = n instanceof Org ? ((Org) n).getCountryName() : n instanceof AbstractOrgContact ? ((AbstractOrgContact) n).getOrgName() : null; %>
<li id="<%= n.getUniversalID() %>"><div><%= h(n.getDisplayName()) %></div><div class="portlet-font-dim"><%= h(comment) %></div></li><% } %>
</ul>
