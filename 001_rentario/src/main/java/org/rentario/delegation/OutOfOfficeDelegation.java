/*
 * Manages an employee's out-of-office rules, keeping one default rule apart from the others. The
 * default holds the delegate, date range and enabled flag, and those setters copy their value to
 * every other rule. createRule seeds new rules from the default, and save stores the default first
 * and then the profile.
 */
package org.rentario.delegation;

import java.io.Serializable;
import java.util.Date;

import org.rentario.DoceException;
import org.rentario.dir.Employee;

public class OutOfOfficeDelegation extends DoceDelegationProfile implements Serializable {
	private static final long serialVersionUID = 1L;
	private DoceDelegationRule defaultRule;

	public OutOfOfficeDelegation(Employee user)
	throws DoceException {
		super(user, DoceDelegationRule.TYPE_OUTOFOFFICE);
		// the last loaded rule is kept apart as the default rule
		if(!rules().isEmpty())
			defaultRule = rules().remove(rules().size()-1);
		else defaultRule = new DoceDelegationRule(user, DoceDelegationRule.TYPE_OUTOFOFFICE, 65535);

	}
	
	@Override
	public DoceDelegationRule createRule() throws DoceException {
		// The new rule copies the default's dates and enabled flag, so it starts aligned with the
		// profile.
		DoceDelegationRule rule = super._addRule();
		rule.setFromDate(defaultRule.getFromDate());
		rule.setToDate(defaultRule.getToDate());
		rule.setEnabled(defaultRule.isEnabled());
		return rule;
	}

	public Employee getDefaultTo() throws DoceException {
		return defaultRule.getDelegatedTo();
	}
	public void setDefaultTo(Employee user) {
		defaultRule.setDelegatedTo(user);
	}
	public Date getFromDate() {
		return defaultRule.getFromDate();
	}
	public void setFromDate(Date fromDate) {
		defaultRule.setFromDate(fromDate);
		for (DoceDelegationRule rule: rules())
			rule.setFromDate(fromDate);
	}
	public Date getToDate() {
		return defaultRule.getToDate();
	}
	public void setToDate(Date toDate) {
		defaultRule.setToDate(toDate);
		for (DoceDelegationRule rule: rules())
			rule.setToDate(toDate);
	}
	public boolean isEnabled() {
		return defaultRule.isEnabled();
	}
	public void setEnabled(boolean enabled) {
		defaultRule.setEnabled(enabled);
		for (DoceDelegationRule rule: rules())
			rule.setEnabled(enabled);
	}
	@Override
	public void save() throws DoceException {
		defaultRule.save();
		super.save();
	}
}
