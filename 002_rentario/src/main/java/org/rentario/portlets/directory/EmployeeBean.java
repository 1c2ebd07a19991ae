package org.rentario.portlets.directory;

import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.Rentario;
import org.rentario.dir.Department;
import org.rentario.dir.Employee;

public class EmployeeBean implements MyBean {

    private static final long serialVersionUID = 1L;

    String uid = null;
    private Employee employee = null;
    private String lastName = null;
    private String firstName = null;
    private String middleName = null;
    private String title = null;
    private String login = null;
    private String password = null;

    /** A new employee of the department depUid; r:commList keeps his comms until he is saved. */
    public EmployeeBean(String depUid) throws DoceException {
        employee = new Employee(Department.get(new DoceUID(depUid), Rentario.getConnection()));
        lastName = "Новый сотрудник";
    }

    public EmployeeBean(Employee emp) {
        employee = emp;
        uid = emp.getUniversalID().toString();
        lastName = emp.getLastName();
        firstName = emp.getFirstName();
        middleName = emp.getMiddleName();
        title = emp.getTitle();
        login = emp.getLogin();
    }

    public boolean isNew() {
        return uid == null;
    }
    public String getUid() {
        return uid;
    }
    /** The employee the form edits, whose comms the form shows with r:commList. */
    public Employee getEmployee() {
        return employee;
    }
    public String getLastName() {
        return lastName;
    }
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
    public String getFirstName() {
        return firstName;
    }
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
    public String getMiddleName() {
        return middleName;
    }
    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getLogin() {
        return login;
    }
    public void setLogin(String login) {
        this.login = login;
    }
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Saves the form into the employee with his comms and returns the form of the saved employee;
     * an empty login field stores no login, an empty password field leaves his password as it is.
     */
    @Override
    public MyBean updateDbRecord() throws DoceException {
        employee.setLastName(lastName);
        employee.setFirstName(firstName);
        employee.setMiddleName(middleName);
        employee.setTitle(title);
        employee.setLogin(login != null && login.length() > 0 ? login : null);
        if (password != null && password.length() > 0)
            employee.setPassword(password);
        employee.save(Rentario.getConnection());
        return new EmployeeBean(Employee.get(employee.getLID()));
    }
}
