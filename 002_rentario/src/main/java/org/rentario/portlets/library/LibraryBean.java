package org.rentario.portlets.library;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.Vector;

import javax.portlet.PortletException;
import javax.portlet.PortletURL;
import javax.portlet.ResourceResponse;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;
import javax.servlet.http.HttpServletRequest;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.base.DoceContainer;
import org.rentario.base.DoceContent;
import org.rentario.base.DoceContentCategory;
import org.rentario.base.Rentario;
import org.rentario.dir.Department;
import org.rentario.dir.Directory;
import org.rentario.ecm.ECM;
import org.rentario.jdbc.AbstractSelect;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.tables.ArchTable;
import org.rentario.jdbc.tables.ContainerContentTable;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.rentario.portal.FolderBean;

public class LibraryBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private Properties messages = null;
	Vector<String> treeSelectPath = new Vector<String>();
	private CategoryBean categoryBean = null;
	private DocumentsBean documentsBean = null;
	private FoldersBean foldersBean = null;
	
	/**
	 * Messages load only once per bean. If loading fails, messages stays an empty Properties
	 * rather than null, so no retry is made and labels print as "null".
	 */
	public void setRequest(HttpServletRequest request) {
		if (messages == null) {
			try {
				messages = new Properties();
				// The ISO-639 three-letter code picks the file, e.g. "rus" gives messages.rus.xml.
				// If that file is absent, messages.xml is used.
				String lang3symb = request.getLocale().getISO3Language();
				InputStream in = request.getServletContext().getResourceAsStream("/portlets/library/messages."+lang3symb+".xml");
				if (in==null)
					in = request.getServletContext().getResourceAsStream("/portlets/library/messages.xml");
				messages.loadFromXML(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The tree starts with FOLDERS selected.
	 */
	public LibraryBean() {
		treeSelectPath.add(PARTS.FOLDERS.toString());
	}
	
	/**
	 * The code is a slash-separated node id such as "FOLDERS/12/34", and it replaces the whole
	 * selection path.
	 */
	public void setFolder(String code) {
		System.err.println("setFolder "+code);
		String[] path = code.split("/");
		if (path.length>0) {
			treeSelectPath.clear();
			for (int i = 0; i<path.length; i++) {
				treeSelectPath.add(path[i]);
			}
			if (treeSelectPath.size()==0) treeSelectPath.add(PARTS.FOLDERS.toString());
			StringBuffer name = new StringBuffer();
			
			getFolderBean().setNamePath(name.toString());
		}
	}
	
	/**
	 * The first path element must be a PARTS name, or valueOf throws. Beans are created lazily and
	 * kept, so returning to a part reuses its state. Every part except CATEGORY and DOCUMENTS
	 * shares foldersBean.
	 */
	public FolderBean getFolderBean() {
		FolderBean bean = null;
		switch (PARTS.valueOf(treeSelectPath.firstElement())) {
		case CATEGORY:
			if (categoryBean == null) categoryBean = new CategoryBean();
			bean = categoryBean;
			break;
		case DOCUMENTS:
			if (documentsBean == null) documentsBean = new DocumentsBean();
			bean = documentsBean;
			break;
		default:
			if (foldersBean == null) foldersBean = new FoldersBean();
			bean = foldersBean;
		}
		return bean;
	}
	
	/**
	 * Lists the id of every ancestor so the tree can expand down to the selection. For example,
	 * [FOLDERS, 12, 34] gives ["root","FOLDERS","FOLDERS/12","FOLDERS/12/34"], which matches the
	 * ids printFoldersNode builds.
	 */
	public String getTreeSelectPath() {
		StringBuffer ret = new StringBuffer().append("[\"root\"");
		StringBuffer path = new StringBuffer();
		for (String p : treeSelectPath) {
			ret.append(',').append('"').append(jsString(path.toString() + p)).append('"');
			path.append(p).append('/');
		}
		ret.append(']');
		return ret.toString();
	}
	
	/**
	 * The container selected in the tree: the last element of a path longer than the part name is
	 * its LID.
	 */
	DoceContainer getContainer() throws DoceException {
		return ECM.getContainer(Integer.parseInt(treeSelectPath.lastElement()));
	}

	String getContainerUid() throws PortletException {
		try {
			return getContainer().getUniversalID().toString();
		} catch (DoceException e) {
			throw new PortletException(e);
		}
	}

	/**
	 * Prints the grid rows of the selected container as a JSON array, with the fields of the
	 * FoldersBean columns, and returns their count. A part with no container selected, and a
	 * category, give no rows. A row's url opens it: a render URL selecting a folder or department,
	 * the open script of other content.
	 */
	int printFolderContent(PrintWriter out, ResourceResponse response) throws DoceException {
		Vector<DoceContent> v = new Vector<DoceContent>();
		if (treeSelectPath.size() > 1 && PARTS.valueOf(treeSelectPath.firstElement()) != PARTS.CATEGORY)
			v = ECM.getContent(getContainer(), 0, 50);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		out.print("[");
		for (int i = 0; i < v.size(); i++) {
			DoceContent c = v.get(i);
			String icon = "cnt_file.gif";
			String url;
			if (c.getContentType() == DoceClass.FOLDER || c.getContentType() == DoceClass.DEPARTMENT) {
				icon = "folder_closed.gif";
				PortletURL u = response.createRenderURL();
				try {
					u.setWindowState(WindowState.MAXIMIZED);
				} catch (WindowStateException e) {
					e.printStackTrace();
				}
				StringBuilder tid = new StringBuilder();
				for (String p : treeSelectPath)
					tid.append(p).append('/');
				u.setParameter("folder", tid.append(c.getLID()).toString());
				url = u.toString();
			} else {
				if (c.getContentType() == DoceClass.DOCUMENT)
					icon = "cnt_doc.gif";
				else if (c.getContentType() == DoceClass.ATTACHED_LINK)
					icon = "cnt_web.gif";
				String[] urls = c.getURL();
				// a file or link opens by its script, other content (a document) by its plain URL
				url = urls.length > 1 ? "javascript:" + urls[urls.length - 1] : urls[0];
			}
			if (i != 0) out.print(",");
			out.print("{ \"id\": \"" + jsString(c.getUniversalID()));
			out.print("\", \"icon\": \"" + icon);
			out.print("\", \"title\": \"" + jsString(c.getDisplayName()));
			out.print("\", \"author\": \"" + jsString(c.getCreatorName()));
			out.print("\", \"modifier\": \"" + jsString(c.getModifierName()));
			out.print("\", \"modified\": \"" + (c.getModified() == null ? "" : df.format(c.getModified())));
			out.print("\", \"url\": \"" + jsString(url) + "\"}");
		}
		out.print("]");
		return v.size();
	}

	void printFolderNode(String code, ResourceResponse response) throws DoceException, IOException {
		if (code==null || "root".equals(code)) {
			OutputStream out = response.getPortletOutputStream();
			out.write(getRootNodes(response).getBytes("UTF-8"));
			out.flush();
		} else {
			String[] path = code.split("/");
			// The first segment must be a PARTS name, or valueOf throws IllegalArgumentException.
			PARTS part = PARTS.valueOf(path[0]);
			if (!part.expandable) {
				PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getPortletOutputStream(), "UTF-8"));
				out.print("{ \"id\": \"");
				out.print(part.toString());
				out.print("\", \"label\": \"");
				out.print(messages.getProperty(part.toString()));
				out.print("\", \"expandable\": false");
				PortletURL url = response.createRenderURL();
				try {
					url.setWindowState(WindowState.MAXIMIZED);
				} catch (WindowStateException e) {
					e.printStackTrace();
				}
				url.setParameter("folder", part.toString());
				out.print(", \"url\": \"");
				out.print(jsString(url));
				out.print("\"}");
				out.flush();
				return;
			}
			// HOME_FOLDER falls through to printFoldersNode, as do FOLDERS and CLOSED_FOLDERS.
			switch (part) {
			case HOME_FOLDER:
				int length = path.length;
				break;
			case CATEGORY:
				printCategoryNode(code, path, part, response);
				return;
			}
			printFoldersNode(code, path, part, response);
		}
	}
	
	private void printCategoryNode(String code, String[] path, PARTS part, ResourceResponse response) throws DoceException, IOException {
		PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getPortletOutputStream(), "UTF-8"));
		out.print("{ \"id\": \"");
		out.print(part.toString());
		out.print("\", \"label\": \"");
		out.print(messages.getProperty(part.toString()));
		PortletURL url;
		url = response.createRenderURL();
		try {
			url.setWindowState(WindowState.MAXIMIZED);
		} catch (WindowStateException e) {
			e.printStackTrace();
		}
		url.setParameter("folder", part.toString());
		out.print("\", \"url\": \"");
		out.print(jsString(url));
		Vector<DoceContentCategory> list = DoceContentCategory.getList(Rentario.getConnection());
		// An empty category list gives a leaf with no children array.
		if (!list.isEmpty()) {
			out.print("\", \"expandable\": true, \"children\": [");
			for (int i = 0; i<list.size(); i++) {
				DoceContentCategory item = list.get(i);
				String tid = part.toString()+"/"+item.getId();
				if (i!=0) out.print(", ");
				out.print("{ \"id\": \"");
				out.print(jsString(tid));
				out.print("\", \"label\": \"");
				out.print(jsString(item.getName()));
				out.print("\", \"expandable\": false, \"url\": \"");
				// Category leaves use action URLs, while all other nodes use render URLs.
				url = response.createActionURL();
				try {
					url.setWindowState(WindowState.MAXIMIZED);
				} catch (WindowStateException e) {
					e.printStackTrace();
				}
				url.setParameter("folder", tid);
				out.print(jsString(url));
				out.print("\"}");
			}
			out.print("]}");
		} else {
			out.print("\", \"expandable\": false}");
		}
		out.flush();
	}

	private void printFoldersNode(String code, String[] path, PARTS part, ResourceResponse response) throws DoceException, IOException {
		StringBuffer ret = new StringBuffer();
		DoceContainer parent = null;
		if (path.length>1) {
			// The last segment is taken as a container LID, so it must be numeric, or parseInt
			// throws. A bare part name leaves parent null, and root departments are listed.
			int folderLid = Integer.parseInt(path[path.length-1]);
			parent = ECM.getContainer(folderLid);
		}
		Vector<DoceContent> v = new Vector<DoceContent>();
		if (parent == null) {
			// Departments come first, ahead of folders ordered by title.
			v.addAll(Directory.getRootDepartments());
		} else if (parent.getContentType() == DoceClass.DEPARTMENT) {
			Department d;
			if (parent instanceof Department) {
				d = (Department)parent;
			} else {
				d = Department.get(parent.getUniversalID(), Rentario.getConnection());
			}
			v.addAll(d.getDepartments(Rentario.getConnection()));
		}
		
		ContentTable cnt = new ContentTable();
		ContainerContentTable cc = new ContainerContentTable();
		SubjectsTable cntSubjects = new SubjectsTable();
		ContentTable creatorCnt = new ContentTable();
		SubjectsTable creatorSubjects = new SubjectsTable();
		ContentTable modifierCnt = new ContentTable();
		SubjectsTable modifierSubjects = new SubjectsTable();
		AbstractTable select = ECM.getContentTable(parent, cnt, cc, 
				cntSubjects, creatorCnt, creatorSubjects, 
				modifierCnt, modifierSubjects);

		ArchTable arch = new ArchTable();
		// The left join keeps folders that have no archive row. Their CLOSED value is null, so
		// they count as open.
		select.joinWith(cnt, arch, AbstractTable.JOINS.LEFT, ContentTable.ITEMS.LID, ArchTable.ITEMS.LID);
		
		select.getWhere().addEqual(cnt, ContentTable.ITEMS.CLASS_ID, DoceClass.FOLDER.getId());
		if (part==PARTS.CLOSED_FOLDERS) {
			select.getWhere().addNotIsNull(arch, ArchTable.ITEMS.CLOSED);
		} else {
			select.getWhere().addIsNull(arch, ArchTable.ITEMS.CLOSED);
		}
		
		select.setOrder(cntSubjects, SubjectsTable.ITEMS.TITLE, AbstractSelect.ORDERS.ASC);
		v.addAll(ECM.loadContent(select, null));
		
		// Every child is prefixed with ",". substring(1) drops the first comma, and an empty
		// buffer marks the node not expandable.
		for (DoceContent ent : v) {
			String tid = code+"/"+ent.getLID();
			ret.append(",{ \"id\": \"").append(jsString(tid));
			ret.append("\", \"label\": \"")
			.append(jsString(ent.getDisplayName()))
			.append(" (").append(ent.getItemsCount()).append(')');
			ret.append("\", \"expandable\": ").append(ent.getExpandableItemsCount()>0 ? "true" : "false");
			PortletURL url = response.createRenderURL();
			try {
				url.setWindowState(WindowState.MAXIMIZED);
			} catch (WindowStateException e) {
				e.printStackTrace();
			}
			url.setParameter("folder", tid);
			ret.append(", \"url\": \"").append(jsString(url)).append("\"}");
		}
		PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getPortletOutputStream(), "UTF-8"));
		out.print("{ \"id\": \"");
		out.print(jsString(code));
		out.print("\", \"label\": \"");
		if (parent!=null) {
			out.print(jsString(parent.getDisplayName()));
			out.print(" (");
			out.print(parent.getItemsCount());
			out.print(")");
		} else {
			out.print(messages.getProperty(part.toString()));
		}
		if (ret.length()>0) {
			out.print("\", \"expandable\": true");
			out.print(", \"children\": [");
			out.print(ret.substring(1));
			out.print("]");
		} else {
			out.print("\", \"expandable\": false");
		}
		out.print("}");
		out.flush();
	}

	/**
	 * Builds one child per PARTS constant in declaration order. Because PARTS is never empty,
	 * substring(1) always has a comma to drop.
	 */
	private String getRootNodes(ResourceResponse response) {
		StringBuffer ret = new StringBuffer();
		for (PARTS part : PARTS.values()) {
			ret.append(",{ \"id\": \"").append(part.toString())
				.append("\", \"parent\": \"").append("root")
				.append("\", \"label\": \"").append(messages.getProperty(part.toString()));
			ret.append("\", \"expandable\": ").append(part.expandable ? "true" : "false");
			PortletURL url = response.createRenderURL();
			try {
				url.setWindowState(WindowState.MAXIMIZED);
			} catch (WindowStateException e) {
				e.printStackTrace();
			}
			url.setParameter("folder", part.toString());
			ret.append(", \"url\": \"").append(jsString(url)).append("\"}");
		}
		
		return "{ \"id\": \"root\", \"label\": \"library\", \"children\": ["
				+ret.substring(1)+"]}";
	}

	/**
	 * Escapes a value for use inside a double- or single-quoted JavaScript string. A null value
	 * becomes "null".
	 */
	private static String jsString(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\u0027"); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '<': sb.append("\\u003c"); break;
			case '>': sb.append("\\u003e"); break;
			case '&': sb.append("\\u0026"); break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Constant names serve as tree ids, message keys and the "folder" parameter. Renaming one
	 * breaks saved paths and message files.
	 */
	enum PARTS {
		FOLDERS(true),
		HOME_FOLDER(true),
		CATEGORY(true),
		CLOSED_FOLDERS(true),
		DOCUMENTS(false),
		TEMPLATES(false);
		boolean expandable;
		PARTS(boolean e) {this.expandable=e;}
	}

}
