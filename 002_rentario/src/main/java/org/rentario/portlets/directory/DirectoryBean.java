/*
 * Per-session state of the directory portlet: the opened department and folder, the form shown and
 * the bean it edits, the preferences form, and the current user's role flags. setContext
 * initialises it once from the JSP page context. Directory then calls populate on each action
 * before editDepartment, editEmployee, saveForm or closeForm. The JSON feeds read the opened
 * department and folder to build their output. Forms are held as MyBean, so saveForm works the
 * same for department and employee forms. The role flags come from matching the preference lists
 * against the user's full-access ids.
 */
package org.rentario.portlets.directory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import javax.portlet.PortletException;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletURL;
import javax.portlet.ResourceResponse;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;
import javax.servlet.jsp.PageContext;

import org.apache.commons.beanutils.BeanUtils;
import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.EditableNames;
import org.rentario.base.Rentario;
import org.rentario.dir.Department;
import org.rentario.dir.DirName;
import org.rentario.dir.Employee;
import org.rentario.dir.Holding;
import org.rentario.dir.Org;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.DepartmentsTable;

public class DirectoryBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Selects which rows printList returns for the opened department. Request parameters set it by
     * constant name through setOpenedFolderCode.
     */
    enum FOLDERS {
        WORKING, STRUCTURE, FIRED
    };

    /**
     * Which form the page shows; getForm exposes it as the constant name.
     */
    enum FORMS {
        FOLDER, ORGANIZATION, DEPARTMENT, EMPLOYEE, ADDRESSEE
    };

    private FOLDERS opened = FOLDERS.STRUCTURE;
    /**
     * Department whose contents and tree path are shown. It starts at the root department of the
     * user's organisation and is replaced by setDepartment.
     */
    private DepartmentBean openedDepartment = null;
    private PrefsBean prefsBean = null;
    /**
     * The open form, or null while the folder is shown; populate fills it and saveForm replaces
     * it.
     */
    private MyBean edited = null;
    private String favSearch = null;
    private String listSearch = null;
    private boolean ldapEnabled = false;
    private FORMS form = FORMS.FOLDER;
    private boolean userManager = false;
    private boolean netAdmin = false;

    /**
     * Makes the setup in setContext run once per bean. A failure leaves it false, so the next call
     * tries again.
     */
    private boolean initialized = false;

    public void setContext(PageContext context) {
        if (!initialized) {
            try {
                // Portlet containers expose the portlet request to JSPs under this request
                // attribute.
                PortletRequest request = (PortletRequest) context
                        .getRequest().getAttribute("javax.portlet.request");
                Department dep = Org.getRootDepartment(Rentario.getCurrentUser()
                        .getOrgUID());
                openedDepartment = new DepartmentBean(dep);
                prefsBean = new PrefsBean(request);
                reloadPrefs(request.getPreferences());
                initialized = true;
            } catch (Exception e) {
                // Setup errors are printed and swallowed, so the page still renders with the
                // fields still unset.
                e.printStackTrace();
            }

        }
    }

    /**
     * For each preference list, resolves the stored ids into names, collects their LIDs, sorts
     * them and binary-searches each of the user's full-access ids. A match in UserManagers sets
     * userManager; a match in NetAdmins sets both flags. Example: UserManagers resolving to LIDs 7
     * and 3 sorts to [3, 7], and a user with 7 among their full-access ids becomes a user manager.
     * The flags are only ever set to true here, never cleared.
     */
    void reloadPrefs (PortletPreferences preferences){
        EditableNames names = new EditableNames();
        try {
            names.refreshFromIDs(preferences.getValue("UserManagers", ""),
                    Rentario.getConnection(),
                    Rentario.getCurrentUser());
            int[] lids = new int[names.size()];
            for (int i = 0; i< names.size(); i++){
                lids[i] = names.get(i).getLID();
            }
            if (lids.length > 0) {
                System.err.println("UserManagers " + lids[0] );
            }
            // binarySearch gives defined results only on a sorted array, so sorting must come
            // first.
            Arrays.sort(lids);
            Integer[] fullAccess = Rentario.getCurrentUser().getFullAccess();
            for (int i=0; i<fullAccess.length; i++){
                if (Arrays.binarySearch(lids,fullAccess[i]) >= 0) {
                    userManager = true;
                    break;
                }
            }
        } catch (DoceException e) {
            // A failure on this list is printed, and the NetAdmins check below still runs.
            e.printStackTrace();
        }
        try {
            names.refreshFromIDs(preferences.getValue("NetAdmins", ""),
                    Rentario.getConnection(),
                    Rentario.getCurrentUser());
            int[] lids = new int[names.size()];
            for (int i = 0; i< names.size(); i++){
                lids[i] = names.get(i).getLID();
            }
            if (lids.length > 0) {
                System.err.println("NetAdmins " + lids[0] );
            }
            Arrays.sort(lids);
            Integer[] fullAccess = Rentario.getCurrentUser().getFullAccess();
            for (int i=0; i<fullAccess.length; i++){
                if (Arrays.binarySearch(lids,fullAccess[i]) >= 0) {
                    userManager = true;
                    netAdmin = true;
                    break;
                }
            }
        } catch (DoceException e) {
            e.printStackTrace();
        }
    }

    public String getOpenedFolderCode() {
        return opened.toString();
    }

    /**
     * An unknown name makes valueOf throw. When the call comes through populate, BeanUtils wraps
     * that in InvocationTargetException, which populate turns into a PortletException.
     */
    public void setOpenedFolderCode(String val) {
        opened = FOLDERS.valueOf(val);
    }

    public String getFavSearch() {
        return favSearch;
    }

    public void setFavSearch(String favSearch) {
        this.favSearch = favSearch;
    }

    public String getListSearch() {
        return listSearch;
    }

    public void setListSearch(String listSearch) {
        this.listSearch = listSearch;
    }

    public DepartmentBean getOpenedDepartment() {
        return openedDepartment;
    }

    public PrefsBean getPrefsBean() {
        return prefsBean;
    }

    /**
     * If the lookup fails, the error is printed and the previously opened department stays open.
     */
    public void setDepartment(String uid) {
        try {
            openedDepartment = new DepartmentBean(Department.get(new DoceUID(
                    uid), Rentario.getConnection()));
        } catch (DoceException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null uid opens a blank form whose parent is the opened department. Any other uid loads
     * that department into the form.
     */
    void editDepartment(String uid) throws DoceException {
        if (uid == null) {
            edited = new DepartmentBean();
            ((DepartmentBean) edited).setParent(openedDepartment.uid);
        } else {
            edited = new DepartmentBean(Department
                    .get(new DoceUID(uid), Rentario.getConnection()));
        }
        form = FORMS.DEPARTMENT;
    }

    void editEmployee(String uid) throws DoceException {
        // A new employee form is tied to the opened department's uid.
        edited = uid == null ? new EmployeeBean(openedDepartment.uid)
                : new EmployeeBean((Employee) org.rentario.dir.Directory.load(new DoceUID(uid)));
        form = FORMS.EMPLOYEE;
    }

    void closeForm() {
        edited = null;
        form = FORMS.FOLDER;
    }

    void saveForm() throws DoceException {
        // Requires an open form. Keeping the returned bean means later edits and saves work on the
        // saved record.
        edited = edited.updateDbRecord();
    }

    /** The form being edited (DepartmentBean while the form is DEPARTMENT, EmployeeBean while EMPLOYEE), or null. */
    public MyBean getEdited() {
        return edited;
    }

    public boolean isLdapEnabled() {
        return ldapEnabled;
    }

    public String getForm() {
        return form.toString();
    }

    /**
     * Builds a JSON array of ids from "root" down to the opened department by pushing each parent
     * onto a stack while walking up, then popping them in top-down order. Example: opened D under
     * C under top department T gives [ "root","T","C","D" ]. An opened department without a uid
     * starts the walk at its parent. A failed lookup returns the plain text "error" instead of an
     * array.
     */
    public String getTreeSelectPath() {
        StringBuffer path = new StringBuffer();
        path.append("[ \"root\"");
        try {
            DoceUID start = new DoceUID((openedDepartment.uid == null) ? openedDepartment.parentUid
                    : openedDepartment.uid);
            Department dep = Department.get(start, Rentario.getConnection());
            Stack<String> stack = new Stack<String>();
            stack.push(dep.getUniversalID().toString());
            while (dep.getParentDepUID() != null) {
                dep = dep.getParentDep(Rentario.getConnection());
                stack.push(dep.getUniversalID().toString());
            }
            while (!stack.isEmpty()) {
                path.append(",\"").append(stack.pop()).append("\"");
            }
        } catch (DoceException e) {
            return "error";
        }
        path.append(" ]");
        return path.toString();
    }

    public void populate(Map<String, String[]> parameterMap)
            throws PortletException {
        try {
            // Parameters are copied by property name onto the open form, the preferences form and
            // this bean, in that order. A parameter whose name matches properties in more than one
            // of them sets each one.
            if (edited!=null) BeanUtils.populate(edited,parameterMap);
            BeanUtils.populate(prefsBean,parameterMap);
            BeanUtils.populate(this, parameterMap);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new PortletException(e);
        }
    }

    public void printDepartmentNode(String code, ResourceResponse response)
            throws DoceException, UnsupportedEncodingException, IOException {
        // Null or "root" answers with the single top node that lists every organisation.
        if ((code == null) || (("root").equals(code))) {
            OutputStream out = response.getPortletOutputStream();
            out.write(getOrgNodes(response).getBytes("UTF-8"));
            out.flush();
            return;
        }
        Department dep = Department.get(new DoceUID(code),
                Rentario.getConnection());
        String rootUid = dep.getUniversalID().toString();
        StringBuffer ret = new StringBuffer();
        // The node carries its id, its parent (the parent department's uid, or "root" for a top
        // department), an escaped label and whether it can be expanded.
        ret.append("{ \"id\": \"").append(rootUid).append("\", \"parent\": \"")
                .append(
                        (dep.getParentDepUID() == null) ? "root" : dep
                                .getParentDepUID().toString())
                .append("\", \"label\": \"").append(jsonEscape(dep.getDisplayName()));
        ret.append("\", \"expandable\": ")
                .append((dep.getExpandableItemsCount() > 0) ? "true" : "false");

        // Only this node's own link asks for the maximized window; the child links built below
        // keep the current window state.
        PortletURL url = response.createRenderURL();
        try {
            url.setWindowState(WindowState.MAXIMIZED);
        } catch (WindowStateException e) {
            e.printStackTrace();
        }
        url.setParameter("department", rootUid);

        ret.append(", \"url\": \"").append(url.toString())
                .append("\", \"children\": [");
        // Selects the child departments: content rows inner-joined to departments on LID, filtered
        // to items of class DEPARTMENT whose department LID is this one. The result columns are
        // name, raw uid and expandable-item count, matching column indexes 1 to 3 below.
        DepartmentsTable depsTable = new DepartmentsTable();
        ContentTable cnt = new ContentTable();
        cnt.joinWith(cnt, depsTable, AbstractTable.JOINS.INNER, ContentTable.ITEMS.LID,
                DepartmentsTable.ITEMS.LID);
        cnt.addToResult(DepartmentsTable.ITEMS.NAME, depsTable);
        cnt.addToResult(ContentTable.ITEMS.UID, cnt);
        cnt.addToResult(ContentTable.ITEMS.EXPITEM_COUNT, cnt);
        cnt.getWhere().addEqual(cnt, ContentTable.ITEMS.DEPARTMENT_LID,
                dep.getLID());
        cnt.getWhere().addEqual(cnt, ContentTable.ITEMS.CLASS_ID,
                DoceClass.DEPARTMENT.getId());

        PreparedStatement st = cnt.prepareSelect();
        try {
            try {
                ResultSet rs = st.executeQuery();
                // first is true only on the first row, so no comma is written before the first
                // child.
                for (boolean first = true; rs.next(); first = false) {
                    // The department uid is rebuilt from its class and the raw bytes in column 2.
                    String uidStr = new DoceUID(DoceClass.DEPARTMENT, rs
                            .getBytes(2)).toString();
                    ret.append(first ? "{ \"id\": \"" : ",{ \"id\": \"").append(uidStr).append(
                            "\", \"parent\": \"").append(rootUid).append(
                            "\", \"label\": \"").append(jsonEscape(rs.getString(1)));
                    ret.append("\", \"expandable\": ").append(
                            (rs.getInt(3) > 0) ? "true" : "false");
                    url = response.createRenderURL();
                    url.setParameter("department", uidStr);
                    ret.append(", \"url\": \"")
                            .append(url.toString()).append("\"}");
                }
                rs.close();
            } finally {
                // The statement is closed even when the query or reading the rows fails.
                st.close();
            }
        } catch (SQLException e) {
            // SQL errors reach the caller as a DoceException with an empty message.
            throw new DoceException("", e);
        }
        ret.append("]}");
        OutputStream out = response.getPortletOutputStream();
        out.write(ret.toString().getBytes("UTF-8"));
        out.flush();
    }

    /**
     * The rows of list.json for the opened department: its fired employees in folder FIRED, its
     * subdepartments and working employees in STRUCTURE, its working employees in WORKING. A row's
     * url opens the subdepartment or the employee's card; for a user manager an employee's row has
     * edit too, which opens the employee's form.
     */
    public void printList(ResourceResponse response) throws DoceException, IOException {
        Department dep = Department.get(new DoceUID(openedDepartment.uid), Rentario.getConnection());
        Vector<DirName> rows = new Vector<DirName>();
        try {
            // Only STRUCTURE lists subdepartments, and they come before the employees.
            if (opened == FOLDERS.STRUCTURE)
                rows.addAll(dep.getDepartments(Rentario.getConnection()));
            // FIRED lists fired employees; WORKING and STRUCTURE both list working employees.
            rows.addAll(opened == FOLDERS.FIRED ? dep.getFiredEmployees(Rentario.getConnection(), 0)
                    : dep.getWorkingEmployees(Rentario.getConnection(), 0));
        } catch (SQLException e) {
            throw new DoceException("", e);
        }
        StringBuffer ret = new StringBuffer("[");
        for (DirName row : rows) {
            PortletURL url = response.createRenderURL();
            url.setParameter(row instanceof Department ? "department" : "contact",
                    row.getUniversalID().toString());
            // Anything longer than the opening bracket means a row is already written, so each
            // later row gets a leading comma.
            ret.append(ret.length() > 1 ? ",{ \"id\": \"" : "{ \"id\": \"")
                    .append(row.getUniversalID().toString())
                    .append("\", \"icon\": \"").append(row instanceof Department ? "folder_closed.gif" : "addressee.gif")
                    .append("\", \"title\": \"").append(jsonEscape(row.getDisplayName()))
                    .append("\", \"url\": \"").append(url.toString()).append("\"");
            if (userManager && !(row instanceof Department)) {
                PortletURL edit = response.createActionURL();
                edit.setParameter("action", "EDIT_EMPLOYEE");
                edit.setParameter("uid", row.getUniversalID().toString());
                ret.append(", \"edit\": \"").append(edit.toString()).append("\"");
            }
            ret.append("}");
        }
        ret.append("]");
        // The header takes the form "items first-last/total"; for example, 3 rows give "items
        // 0-2/3".
        response.addProperty("Content-Range", "items 0-" + (rows.size() - 1) + "/" + rows.size());
        OutputStream out = response.getPortletOutputStream();
        out.write(ret.toString().getBytes("UTF-8"));
        out.flush();
    }

    /**
     * Builds the top node, with each root department returned by Holding for the current user as a
     * child. Every entry is written with a leading comma, and substring(1) drops the first one.
     * With no organisations, children is an empty array.
     */
    private String getOrgNodes(ResourceResponse response) throws DoceException {
        StringBuffer ret = new StringBuffer();
        try {
            Vector<Department> orgs = Holding.getRootDepartments(
                    Rentario.getConnection(), Rentario.getCurrentUser());
            for (Department dep : orgs) {
                ret.append(",{ \"id\": \"")
                        .append(dep.getUniversalID().toString())
                        .append("\", \"parent\": \"root")
                        .append("\", \"label\": \"")
                        .append(jsonEscape(dep.getDisplayName()));
                ret.append("\", \"expandable\": ")
                        .append((dep.getExpandableItemsCount() > 0) ? "true" : "false");
                PortletURL url = response.createRenderURL();
                url.setParameter("department", dep.getUniversalID().toString());
                ret.append(", \"url\": \"")
                        .append(url.toString()).append("\"}");
            }
        } catch (SQLException e) {
            throw new DoceException("", e);
        }
        return new StringBuilder("{ \"id\": \"root\", \"label\": \"library\", \"children\": [")
                .append(ret.length() == 0 ? "" : ret.substring(1)).append("]}").toString();
    }

    public boolean isUserManager() {
        return userManager;
    }

    public boolean isNetAdmin() {
        return netAdmin;
    }

    private static String jsonEscape(String s) {
        if (s == null) return null;
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }
}
