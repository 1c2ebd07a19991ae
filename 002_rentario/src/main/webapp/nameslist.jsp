<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="org.rentario.DoceClass,org.rentario.base.Rentario,org.rentario.dir.*" %><%!
	static String h(Object s) {
		return s == null ? "" : s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><%
	// The employees of the user's organisation whose name holds the typed part "enter", as the items
	// the name pickers of NmInput show: the id of each in its li, then the name, and the title and
	// department.
	String enter = request.getParameter("enter");
	Employee me = Rentario.getCurrentUser();
	Org org = Directory.getOrganization(me.getOrgUID(), Rentario.getConnection(), me);
%><ul><% if (enter != null) for (DirName n : Contractors.getContacts(Rentario.getConnection(), 0, org, enter, me))
	if (n.getUniversalID().getClassID() == DoceClass.USER.getId()) {
		Employee e = (Employee) Directory.load(n.getUniversalID());
		String comment = e.getTitle(0) == null ? e.getParentDepName() : e.getTitle(0) + ", " + e.getParentDepName(); %>
<li id="<%= e.getUniversalID() %>"><div><%= h(e.getDisplayName()) %></div><div class="portlet-font-dim"><%= h(comment) %></div></li><% } %>
</ul>
