/*
 * Holds one department's form fields as strings. It is either copied from a stored department or
 * left blank with a fixed default name for a new one, and updateDbRecord writes it back. A null
 * uid marks a new department, so setParent must be called before a new one is saved.
 */
package org.rentario.portlets.directory;

import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.Rentario;
import org.rentario.dir.Department;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;

public class DepartmentBean implements MyBean {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null until the bean is built from a stored department; isNew and updateDbRecord branch
     * on it.
     */
    String uid = null;
    String parentUid = null;
    private String name = null;
    private String headerUid = null;

    public DepartmentBean() {
        name = "Новое подразделение";
    }

    void setParent(String depUid) {
        parentUid = depUid;
    }

    public boolean isNew(){
        if (uid == null){
            return true;
        }
        return false;
    }
    public DepartmentBean(Department dep) throws DoceException {
        uid = dep.getUniversalID().toString();
        name = dep.getName();
        Employee header = dep.getHeader(Rentario.getConnection());
        // A department without a header leaves headerUid null, which updateDbRecord handles the
        // same as an empty string.
        headerUid = header == null ? null : header.getUniversalID()
                .toString();
    }
    public String getUid() {
        return uid;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getHeaderUid() {
        return headerUid;
    }
    public void setHeaderUid(String headerUid) {
        this.headerUid = headerUid;
    }
    /**
     * Saves the form into the department (a new one under the parent) and returns the form of
     * the saved department.
     */
    @Override
    public MyBean updateDbRecord() throws DoceException {
        // A new department is built with its parent, loaded from parentUid. An existing one is
        // reloaded by uid, so fields this bean doesn't hold are left as loaded.
        Department dep = isNew() ? new Department(Department.get(new DoceUID(parentUid),
                Rentario.getConnection())) : Department.get(new DoceUID(uid), Rentario.getConnection());
        dep.setName(name);
        dep.setHeader(headerUid == null || headerUid.isEmpty() ? null
                : (Employee) Directory.load(new DoceUID(headerUid)));
        dep.save(Rentario.getConnection());
        // DirectoryBean.saveForm replaces its open form with this rebuilt bean.
        return new DepartmentBean(dep);
    }
}
