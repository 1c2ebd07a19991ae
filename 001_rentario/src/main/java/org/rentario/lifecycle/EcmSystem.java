/*
 * Stands for the system itself as an Employee: the constructor sets a fixed universal ID, a fixed
 * last name and an empty title, load() adds only the home site ID, and getLocalID returns 1.
 */
package org.rentario.lifecycle;

import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.dir.Employee;

public final class EcmSystem extends Employee {
	private static final long serialVersionUID = 1L;
		
	public EcmSystem() throws DoceException {
		super();
		super.setUniversalID(new DoceUID("C00000000000000000000000000000000"));
		super.setLastName("СЭД Доцеро");
		super.setTitle("");
	}
	protected static EcmSystem load(int siteId) throws DoceException {
		EcmSystem ret = new EcmSystem();
		ret.setHomeSiteId(siteId);
		return ret;
	}
	@Override
	protected int getLocalID() {
		return 1;
	};
}
