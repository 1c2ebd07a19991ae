<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.*,org.rentario.DoceClass,org.rentario.base.*,org.rentario.ecm.ECM" %><%
	// Dialog of the folders button (Button type folders): puts the content id into, copies it to or
	// removes it from the folder the button was shown in (home), the user's own folder or a folder of
	// his department (where the library makes a new folder), by the portal actions add2fold:,
	// copy2fold: (with the copy's title and subject) and rm4fold:.
	String id = String.valueOf(request.getParameter("id")).replaceAll("\\W", "");
	String home = request.getParameter("home") == null ? null : request.getParameter("home").replaceAll("\\W", "");
	List<String[]> folders = new ArrayList<String[]>(Arrays.asList(new String[][] { { home, "Текущая папка" }, { Rentario.getCurrentUser().getUniversalID().toString(), "Избранное" } }));
	for (DoceContent c : ECM.getContent(ECM.getContainer(Rentario.getCurrentUser().getParentDep(Rentario.getConnection()).getUniversalID()), 0, 50))
		if (c.getContentType() == DoceClass.FOLDER && !c.getUniversalID().toString().equals(home))
			folders.add(new String[] { c.getUniversalID().toString(), c.getDisplayName().replace("&", "&amp;").replace("<", "&lt;") });
%><p>Копия: название <input name="foldman_ctf_title"> тема <input name="foldman_ctf_subject"></p>
<table><% for (String[] f : folders) if (f[0] != null) { String ids = id + ":" + f[0]; %>
<tr><td><%= f[1] %></td><td><a href="javascript:runAction('add2fold:<%= ids %>')">положить</a>
	<a href="javascript:runAction('copy2fold:<%= ids %>')">копировать</a>
	<a href="javascript:runAction('rm4fold:<%= ids %>')">убрать</a></td></tr><% } %>
</table>
