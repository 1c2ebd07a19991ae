/*
 * Abstract base for a contact's communication channels. The factory get maps each TYPES constant
 * to a subclass that names the channel, gives its icon, normalizes and checks an address, formats
 * it for display and builds a link URI. By default a channel cannot send, and sendMessage does
 * nothing.
 */
package org.rentario.dir.comm;

import java.io.Serializable;
import java.util.Locale;
import java.util.Vector;

import org.rentario.DoceException;
import org.rentario.base.URLAccessible;
import org.rentario.dir.Contact;

public abstract class CommType implements Serializable{
	private static final long serialVersionUID=1L;
	public enum TYPES {
		PHONE,
		MOBILE,
		SMTP,
		XMPP,
		SKYPE,
		ICQ,
		LOCAL,
		POST
	}
	protected TYPES type;
	protected CommType(TYPES type)
	{this.type=type;}
	/**
	 * LOCAL has no case, so it yields null; getTypes drops such nulls, so LOCAL never appears in
	 * its list.
	 */
	public static CommType get(TYPES type) {
		switch (type) {
		case PHONE: return new Phone();
		case MOBILE: return new Mobile();
		case SMTP: return new Smtp();
		case XMPP: return new Xmpp();
		case SKYPE: return new Skype();
		case ICQ: return new Icq();
		case POST: return new PostalAddress();
		}
		return null;
	}
	public static Vector<CommType> getTypes() throws DoceException {
		Vector<CommType> types=new Vector<CommType>();
		for(TYPES type:TYPES.values()) {
			CommType ct=CommType.get(type);
			if(ct!=null) types.add(ct);
		}
		return types;
	}
	public TYPES getType() {
		return type;
	}
	/**
	 * Ids are enum ordinals, so ids stored elsewhere stay valid only while the constant order is
	 * unchanged.
	 */
	public int getId() {
		return type.ordinal();
	}
	/**
	 * An id outside 0 to TYPES.values().length-1 throws ArrayIndexOutOfBoundsException.
	 */
	public static CommType get(int id) {
		TYPES type=CommType.TYPES.values()[id];
		return CommType.get(type);
	}
	public abstract String getName(Locale lang);
	public abstract String getIconPath();
	public boolean canSendMessage() throws DoceException {
		return false;
	}
	public void sendMessage(
			String address, 
			Contact from,
			String mess,URLAccessible cnt) throws DoceException {}
	public abstract String verifyAddress(String addr) throws AddressException;
	public String displayAddress(String addr) {
		return addr;
	}
	public abstract String getUri(String addr);
}
