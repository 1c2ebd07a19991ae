package org.rentario.portlets.cabinet;

import java.io.Serializable;
import java.util.Vector;

import javax.portlet.PortletException;

import org.rentario.DoceException;
import org.rentario.base.DoceMessage;
import org.rentario.base.Rentario;
import org.rentario.dir.Employee;

public class MessagesBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int userLid = 0;
	/**
	 * Only the LID survives serialization. getContact reloads the employee from it.
	 */
	private transient Employee user = null;

	/**
	 * On DoceException the trace is printed and null is returned.
	 */
	public Employee getContact() {
		if(user == null)
			try {
				this.user = Employee.get(this.userLid);
			} catch (DoceException e) {
				e.printStackTrace();
			}
		return user;
	}

	public void setContact(Employee contact) {
		this.user = contact;
		// A null contact throws NullPointerException here.
		userLid = user.getLID();
	}

	public String getSearchResult() throws PortletException {
		StringBuffer ret = new StringBuffer();
		try {
			Vector<DoceMessage> messages = DoceMessage.find(getContact(), Rentario.getConnection());
			for (DoceMessage m : messages) {
				m.isUnread();
				m.getUniversalID();
				m.getSender();
				m.getMessage();
				m.hasLink();
				m.getLinkInfo();
				m.getTimestamp();
			}
			ret.append("Нет сообщений");
		} catch (Exception e) {
			throw new PortletException(e);
		}
		return ret.toString();
	}

}
