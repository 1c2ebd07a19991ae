/*
 * Holds the state of a portlet form that edits one employee's delegation settings. profileType
 * picks the profile being edited: 2 is the out-of-office profile and 1 is the header profile.
 * setContact binds the employee and builds both profiles. The profiles and the employee are
 * transient, so after serialization head(), ooo() and asUser() rebuild them lazily from userLid.
 * The Dlg accessors read and write the rule at index editRule, and most of them first check that
 * index against the active profile's rule count. action() applies the form's commands and returns
 * the new selection as render parameters.
 */
package org.rentario.portlets.cabinet;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.Rentario;
import org.rentario.delegation.DoceDelegationProfile;
import org.rentario.delegation.DoceDelegationRule;
import org.rentario.delegation.HeaderDelegation;
import org.rentario.delegation.OutOfOfficeDelegation;
import org.rentario.dir.Contact;
import org.rentario.dir.DirName;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;

/**
 * Backing bean for delegation editor dialog and page
 */
public class DelegationBean implements Serializable {
	private static final long serialVersionUID = 1L;
    private static final String UIDATEFORMAT = "yyyy-MM-dd";

	/**
	 * 1 selects the header profile and 2 the out-of-office profile. 0, which save and discard
	 * restore, selects neither, though most accessors then fall back to the header profile.
	 */
	private int profileType = 0;
	/**
	 * Index of the selected rule in the active profile, or -1 when none is selected. Accessors
	 * whose range check fails do nothing and return their empty value.
	 */
	private int editRule = -1;
    private String errText;
    /**
     * Kept as a plain int so that asUser() can reload the employee after the transient fields are
     * lost.
     */
    private int userLid = 0;
	
    /**
     * Set to null after save or discard so that the next ooo() call reloads the profile.
     */
    private transient OutOfOfficeDelegation outOfOfficeDelegation = null;
    private transient HeaderDelegation headerDelegation = null;
    private transient Employee user = null;

    public void setEditRule(int editRule)
    {
        this.editRule = editRule;
    }
    
    /**
     * contact must not be null, because its LID is read before anything else. If a constructor
     * throws, the trace is printed and any field not yet assigned keeps its former value.
     */
    void setContact(Employee contact)
    {
        this.user = contact;
        this.userLid = this.user.getLID();
        try {
            outOfOfficeDelegation = new OutOfOfficeDelegation(this.user);
            headerDelegation = new HeaderDelegation(this.user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the profile on first use. If construction throws, it returns null and retries on the
     * next call.
     */
    private HeaderDelegation head()
    {
        if(headerDelegation==null) {
            try {
                headerDelegation = new HeaderDelegation(this.asUser());
            } catch (DoceException e) {
                e.printStackTrace();
            }
        }
        return headerDelegation;
    }

    private OutOfOfficeDelegation ooo()
    {
        if(outOfOfficeDelegation==null) {
            try {
                outOfOfficeDelegation = new OutOfOfficeDelegation(this.asUser());
            } catch (DoceException e) {
                e.printStackTrace();
            }
        }
        return outOfOfficeDelegation;
    }

    /**
     * Loads the employee by userLid, which stays 0 until setContact runs. On failure it returns
     * null.
     */
    private Employee asUser()
    {
        if(user==null) {
            try {
                user = Employee.get(userLid);
            } catch (DoceException e) {
                e.printStackTrace();
            }
        }
        return user;
    }

    
	public boolean isOutOfOffice() {
        if(profileType==2) return true;
		return false;
	}
	
	public boolean isHeader() {
        if(profileType==1) return true;
		return false;
	}

    public int getEditRule() {
		return editRule;
	}

    public void setProfileType(int t)
	{
        profileType = t;
	}

    public int getProfileType()
    {
        return profileType;
    }

    public String getDefFromDate() {
        String dt = "";
        // Returns an empty string unless the out-of-office profile is active and has a start date.
        if (isOutOfOffice()) {
            if (ooo().getFromDate() != null)
                dt = new SimpleDateFormat(UIDATEFORMAT).format(ooo().getFromDate());
        }
        return dt;
    }

    /**
     * A null argument clears the date, and so does text that does not parse. Only the
     * out-of-office profile is changed. A new formatter is created on each call because
     * SimpleDateFormat is not thread-safe.
     */
    public void setDefFromDate(String fromDate) {
        Date dt;
        try {
            if (fromDate == null)
                dt = null;
            else
                dt = new SimpleDateFormat(UIDATEFORMAT).parse(fromDate);

            if (isOutOfOffice()) ooo().setFromDate(dt);

        } catch (ParseException e) {
            if (isOutOfOffice()) ooo().setFromDate(null);
        }
    }

    public String getDefToDate() {
        String dt = "";
        if (isOutOfOffice()) {
            if (ooo().getToDate() != null)
                dt = new SimpleDateFormat(UIDATEFORMAT).format(ooo().getToDate());
        }
        return dt;
    }

    /**
     * Same rules as setDefFromDate, applied to the end date.
     */
    public void setDefToDate(String toDate) {
        Date dt;
        try {
            if (toDate == null)
                dt = null;
            else
                dt = new SimpleDateFormat(UIDATEFORMAT).parse(toDate);

            if (isOutOfOffice()) ooo().setToDate(dt);

        } catch (ParseException e) {
            if (isOutOfOffice()) ooo().setToDate(null);
        }
    }

    /**
     * Returns "1" or "" so that a checkbox can bind to it. For the out-of-office profile it
     * reports the profile-wide flag, whatever editRule is. Otherwise it reports the selected
     * header rule's flag.
     */
    public String getDlgEnabled() {
        if(isOutOfOffice())
        {
            return ooo().isEnabled() ? "1" : "";
        }
        else
        {
            if (editRule >= 0 && editRule < head().getRulesCount())
            {
                return head().getRule(editRule).isEnabled() ? "1" : "";
            }
        }
        return "";
    }

    /**
     * Any value other than exactly "1", null included, disables.
     */
    public void setDlgEnabled(String enabled) {
        if(isOutOfOffice())
        {
            ooo().setEnabled("1".equals(enabled));
        }
        else
        {
            if (editRule >= 0 && editRule < head().getRulesCount())
            {
                head().getRule(editRule).setEnabled("1".equals(enabled));
            }
        }
    }

    /**
     * Any exception while the rule is read is swallowed, and the result is then "".
     */
    public String getDlgToUuid() {
        Employee emp = null;
        try
        {
            if(isOutOfOffice())
            {
                if (editRule >= 0 && editRule < ooo().getRulesCount())
                    emp = ooo().getRule(editRule).getDelegatedTo();
            }
            else
            {
                if (editRule >= 0 && editRule < head().getRulesCount())
                    emp = head().getRule(editRule).getDelegatedTo();
            }
        } catch (Exception e) {}
        return (emp == null ? "" : emp.getUniversalID().toString());
    }

    public String getDlgToDisplay() {
        Employee emp = null;
        try
        {
            if(isOutOfOffice())
            {
                if (editRule >= 0 && editRule < ooo().getRulesCount())
                    emp = ooo().getRule(editRule).getDelegatedTo();
            }
            else
            {
                if (editRule >= 0 && editRule < head().getRulesCount())
                    emp = head().getRule(editRule).getDelegatedTo();
            }
        } catch (Exception e) {}
        return (emp == null ? "" : emp.getDisplayName());
    }

    /**
     * If the id is null, fails to load or is not an Employee, the cast failure is caught and the
     * rule's delegate is cleared to null.
     */
    public void setDlgToUuid(String empUuid) {
        Employee emp;
        if (empUuid == null)
            emp = null;
        else
        {
            try {
                emp = (Employee) Directory.load(new DoceUID(empUuid));
            } catch (Exception e) {
                emp = null;
            }
        }

        if (isOutOfOffice())
        {
            if (editRule >= 0 && editRule < ooo().getRulesCount())
                ooo().getRule(editRule).setDelegatedTo(emp);
        }
        else
        {
            if (editRule >= 0 && editRule < head().getRulesCount())
                head().getRule(editRule).setDelegatedTo(emp);
        }
    }

    /**
     * Only the out-of-office profile has a default delegate, so in header mode this is always "".
     */
    public String getDefToUuid() {
        Employee emp = null;
        if(isOutOfOffice())
        {
            try
            {
                emp = ooo().getDefaultTo();
            } catch (Exception e) {}
        }
        return (emp == null ? "" : emp.getUniversalID().toString());
    }

    public String getDefToDisplay() {
        Employee emp = null;
        if(isOutOfOffice())
        {
            try
            {
                emp = ooo().getDefaultTo();
            } catch (Exception e) {}
        }
        return (emp == null ? "" : emp.getDisplayName());
    }

    /**
     * The lookup follows the same null-on-failure rules as setDlgToUuid. Nothing is stored unless
     * the out-of-office profile is active.
     */
    public void setDefToUuid(String empUuid) {
        Employee emp;
        if (empUuid == null)
            emp = null;
        else
        {
            try {
                emp = (Employee) Directory.load(new DoceUID(empUuid));
            } catch (Exception e) {
                emp = null;
            }
        }

        if(isOutOfOffice())
        {
            ooo().setDefaultTo(emp);
        }
    }

    /**
     * Returns 0 when profileType is neither 1 nor 2, unlike the Dlg accessors, which then fall
     * back to the header profile.
     */
    public int getRulesCount() {
        if(isOutOfOffice())
        {
            return ooo().getRulesCount();
        }
        else if(isHeader())
        {
            return head().getRulesCount();
        }
        return 0;
    }

    public DoceDelegationRule getRule(int i) {
        if(isOutOfOffice())
        {
            return ooo().getRule(i);
        }
        else if(isHeader())
        {
            return head().getRule(i);
        }
        return null;
    }

    /**
     * The command comes from the "delegation" request parameter. Only DoceException is caught, and
     * its message goes into errText.
     */
    public void action(ActionRequest request, ActionResponse response) {
        final String action = request.getParameter("delegation");

        try {
            // Any profileType other than 2, including 0, operates on the header profile.
            DoceDelegationProfile rules = isOutOfOffice() ? ooo() : head();

            if ("save".equals(action)) {
                rules.save();

                if(isOutOfOffice()) {
                    // The enabled flag is stored in the portlet session so that other views can
                    // read it without loading the profile.
                    request.getPortletSession().setAttribute("outOufOfficeEnabled", ooo().isEnabled());
                }

                // Both profiles are dropped so that the next access reloads what was just saved.
                // The selection and the profile type are reset as well.
                outOfOfficeDelegation = null;
                headerDelegation = null;
                editRule = -1;
                profileType = 0;
                response.setRenderParameter("profileType", "0");
            } else if ("add".equals(action)) {
                // The current user is the initial delegate of the new rule.
                DoceDelegationRule rule = rules.createRule();
                rule.setDelegatedTo(Rentario.getCurrentUser());
				if (isHeader()) rule.setNotFromHeader(true);

                // The new selection is the last index. For example, if the profile holds 3 rules
                // afterwards, editRule becomes 2.
                editRule = rules.getRulesCount() - 1;

                response.setRenderParameter("editRule", Integer.toString(editRule));

            } else if ("rm".equals(action)) {
                // The rule at editRule is removed and the selection is cleared.
                rules.removeRule(editRule);
                editRule = -1;
                response.setRenderParameter("editRule", Integer.toString(editRule));
            } else if ("discard".equals(action)) {
                // Dropping the unsaved profiles discards their edits, because head() and ooo()
                // reload them on the next access.
                outOfOfficeDelegation = null;
                headerDelegation = null;
                editRule = -1;
                profileType = 0;
                response.setRenderParameter("profileType", "0");
            } else {
                // Any other command is read as an integer step. moveRule applies it to the
                // selected rule, and the index it returns becomes the new selection; for example,
                // "-1" with editRule 2 asks moveRule to shift rule 2 by -1.
                int count = Integer.parseInt(action);
                editRule = rules.moveRule(editRule, count);
                response.setRenderParameter("editRule", Integer.toString(editRule));
            }
        } catch (DoceException e) {
            this.errText = e.getMessage();
        }
    }

    //Rule setter
    public void setDlgDocTitle(String val) {
        // At most one title is stored: the trimmed value as a one-element list, or null when the
        // value is null or blank. For example, " Report " is stored as ["Report"].
        Vector<String> docTitles = null;
        if (val != null) {
            val = val.trim();
            if (val.length() > 0) {
                docTitles = new Vector<String>();
                docTitles.add(val);
            }
        }
        
        try {
            DoceDelegationProfile rules = isOutOfOffice() ? ooo() : head();
            if (editRule >= 0 && editRule < rules.getRulesCount())
                rules.getRule(editRule).setDocTitles(docTitles);
        } catch (Exception e) {}        
    }
    /**
     * Only the first stored title is shown; "" is returned when there is none.
     */
    public String getDlgDocTitle() {
        String ret = "";
        try {
            DoceDelegationProfile rules = isOutOfOffice() ? ooo() : head();
            if (editRule >= 0 && editRule < rules.getRulesCount())
            {
                Vector<String> v = rules.getRule(editRule).getDocTitles();
                if (v != null && !v.isEmpty())
                    ret = v.firstElement();
            }
        } catch (Exception e) {}
        return ret;
    }
    /**
     * Never null: the result is empty when no rule is selected or the rule has no types. An array,
     * as setDlgDocTypes takes, so that the form can bind the property.
     */
    public String[] getDlgDocTypes() {
        Vector<String> ret = new Vector<String>();
        try {
            DoceDelegationProfile rules = isOutOfOffice() ? ooo() : head();
            if (editRule >= 0 && editRule < rules.getRulesCount())
            {
                Vector<String> v = rules.getRule(editRule).getDocTypes();
                if (v != null)  ret = v;
            }
        } catch (Exception e) {}
        return ret.toArray(new String[0]);
    }

    
    /**
     * Empty strings are dropped, so {"", "a"} is stored as [a]. A null array stores an empty list,
     * not null.
     */
    public void setDlgDocTypes(String[] types) {
        try {
            DoceDelegationProfile rules = isOutOfOffice() ? ooo() : head();
            if (editRule >= 0 && editRule < rules.getRulesCount())
            {
                Vector<String> v = new Vector<String>();
                if(types!=null)
                for (String t : types) if(t.length()>0) v.add(t);
                rules.getRule(editRule).setDocTypes(v);
            }
        } catch (Exception e) {}        
    }
    
    /**
     * Joins the contact ids with commas and strips the leading comma, so two contacts give
     * "id1,id2".
     */
    public String getDlgFromUuids() {
        StringBuffer ret = new StringBuffer();
        try {
            DoceDelegationProfile rules = isOutOfOffice() ? ooo() : head();
            if (editRule >= 0 && editRule < rules.getRulesCount())
            {
                Vector<Contact> v = rules.getRule(editRule).getDocListFrom();
                if (v != null)
                    for(Contact c : v) ret.append(',').append(c.getUniversalID());
            }
        } catch (Exception e) {}
        return ret.length() > 0 ? ret.substring(1) : ret.toString();
    }
    /**
     * Ids that fail to load or do not name a Contact are skipped. When none remain, null is stored
     * instead of an empty list.
     */
    public void setDlgFromUuids(String val) {
        try {
            DoceDelegationProfile rules = isOutOfOffice() ? ooo() : head();
            if (editRule >= 0 && editRule < rules.getRulesCount())
            {
                DirName from;
                Vector<Contact> v = new Vector<Contact>();
                if(val !=null) {
                    for (String uuid : val.split(",")) {
                        try {
                            from = Directory.load(new DoceUID(uuid));
                        } catch (Exception e) {
                            from = null;
                        }
                        if (from != null && from instanceof Contact) v.add((Contact) from);
                    }
                }
                if (v.isEmpty())
                    rules.getRule(editRule).setDocListFrom(null);
                else
                    rules.getRule(editRule).setDocListFrom(v);
            }
        } catch (Exception e) {}
    }
    /**
     * Mirrors getDlgDocTypes for the rule's run types.
     */
    public String[] getDlgRunTypes() {
        Vector<String> ret = new Vector<String>();
        try {
            DoceDelegationProfile rules = isOutOfOffice() ? ooo() : head();
            if (editRule >= 0 && editRule < rules.getRulesCount())
            {
                Vector<String> v = rules.getRule(editRule).getRunTypes();
                if (v != null)  ret = v;
            }
        } catch (Exception e) {}
        return ret.toArray(new String[0]);
    }

    /**
     * Same filtering as setDlgDocTypes: empty strings are dropped and a null array stores an empty
     * list.
     */
    public void setDlgRunTypes(String[] types) {
        try {
            DoceDelegationProfile rules = isOutOfOffice() ? ooo() : head();
            if (editRule >= 0 && editRule < rules.getRulesCount())
            {
                Vector<String> v = new Vector<String>();
                if(types!=null)
                for (String t : types) if(t.length()>0) v.add(t);
                rules.getRule(editRule).setRunTypes(v);
            }
        } catch (Exception e) {}        
    }
    /**
     * Returns false when no rule is selected or the rule cannot be read.
     */
    public boolean isNotFromHeader() {
        try {
            DoceDelegationProfile rules = isOutOfOffice() ? ooo() : head();
            if (editRule >= 0 && editRule < rules.getRulesCount())
                return rules.getRule(editRule).isNotFromHeader();
        } catch (Exception e) {}
        return false;
    }
    /**
     * Only exactly "1" sets the flag; any other value clears it.
     */
    public void setDlgNotFromHeader(String val) {
        try {
            DoceDelegationProfile rules = isOutOfOffice() ? ooo() : head();
            if (editRule >= 0 && editRule < rules.getRulesCount())
                rules.getRule(editRule).setNotFromHeader("1".equals(val));
        } catch (Exception e) {}
    }
    
    /**
     * Holds the message of the last DoceException from action(). action() never clears it.
     */
    public String getErrText() {
        return errText;
    }

    public void setErrText(String errText) {
        this.errText = errText;
    }
}
