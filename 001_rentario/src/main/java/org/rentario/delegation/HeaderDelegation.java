package org.rentario.delegation;

import java.io.Serializable;

import org.rentario.DoceException;
import org.rentario.dir.Employee;

/**
 * The delegation rules a head keeps for tasks that reach him.
 */
public class HeaderDelegation extends DoceDelegationProfile implements Serializable {
	private static final long serialVersionUID = 1L;

	public HeaderDelegation(Employee user) throws DoceException {
		super(user, DoceDelegationRule.TYPE_HEADERRULES);
	}

	@Override
	public DoceDelegationRule createRule() throws DoceException {
		return super._addRule();
	}
}
