<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Vector,org.rentario.catalogs.*" %><%
	// The options of the full country list, which CountryInput's select loads; C is the chosen code.
	String chosen = request.getParameter("C");
	for (CatalogItem item : new Countries().listCatalog(new Vector<CatalogItem>())) {
%><option value="<%= item.getId() %>"<%= item.getId().equals(chosen) ? " selected" : "" %>><%=
	item.getValue().replace("&", "&amp;").replace("<", "&lt;") %></option>
<% } %>
