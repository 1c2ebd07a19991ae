/*
 * Renders the contact's messages as an HTML table, with the unread ones shown in bold and given a
 * mark-as-read link. Only the contact's LID survives serialization, and getContact reloads the
 * Employee from it when needed. getSearchResult fetches messages with DoceMessage.find, using that
 * contact and a connection from Rentario, and builds the rows.
 */
package org.rentario.portlets.cabinet;

import java.io.Serializable;
import java.util.Vector;

import javax.portlet.PortletException;

import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.DoceMessage;
import org.rentario.base.Rentario;
import org.rentario.dir.Employee;

public class MessagesBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int userLid = 0;
	/**
	 * Transient, so after deserialization it is null and getContact loads it again from userLid.
	 */
	private transient Employee user = null;

	/**
	 * If loading fails, the stack trace is printed and null is returned, and the next call tries
	 * again.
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
		// The LID is copied so the contact can be restored after the transient field is lost.
		userLid = user.getLID();
	}

	public String getSearchResult() throws PortletException {
		StringBuffer ret = new StringBuffer();
		try {
			Vector<DoceMessage> messages = DoceMessage.find(getContact(), Rentario.getConnection());
			for (DoceMessage m : messages) {
				String id = new DoceUID(m.getUniversalID()).toString();
				ret.append(m.isUnread() ? "<tr class=\"unread\" id=\"" : "<tr id=\"").append(id).append("\"><td>")
					.append(CabinetBean.date(m.getTimestamp())).append("</td><td>")
					.append(m.getSender() == null ? "" : CabinetBean.html(m.getSender().getDisplayName())).append("</td><td>")
					.append(m.isUnread() ? "<b>" : "").append(CabinetBean.html(m.getMessage())).append(m.isUnread() ? "</b>" : "");
				// A link line is written only when the message has a link and a URL; the link text
				// falls back to the first URL when there is no link info.
				if (m.hasLink() && m.getURL() != null)
					ret.append("<br><a href=\"").append(CabinetBean.html(m.getURL()[0])).append("\">")
						.append(CabinetBean.html(m.getLinkInfo() == null ? m.getURL()[0] : m.getLinkInfo())).append("</a>");
				ret.append("</td><td>");
				// Only unread messages get the mark-as-read action; every message gets the remove
				// action.
				if (m.isUnread())
					ret.append("<a href=\"#\" onclick=\"return cabinetDo(this,'markMessage','message','").append(id).append("')\">Прочитано</a> ");
				ret.append("<a href=\"#\" onclick=\"return cabinetDo(this,'removeMessage','message','").append(id).append("')\">Удалить</a></td></tr>");
			}
			// With no messages, plain text is returned without a table.
			if (messages.isEmpty())
				ret.append("Нет сообщений");
			else
				ret.insert(0, "<table class=\"cabinet-list\">").append("</table>");
		} catch (Exception e) {
			throw new PortletException(e);
		}
		return ret.toString();
	}

}
