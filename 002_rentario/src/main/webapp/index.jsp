<%@ page session="false" %><% response.sendRedirect("portal"); %>
