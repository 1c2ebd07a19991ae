/*
 * Keeps an employee's favourites in the "favorits" profile. It holds a "contacts" list of
 * directory contacts and a "linksBuffer" list of up to seven content ids, most recent first;
 * favourite content itself goes through ECM.putContent and removeContent. Each list change reads
 * the stored list, edits it in memory, writes it back and saves the profile. String ids are routed
 * by their first character, and adding requires an access level of at least 10.
 */
package org.rentario.portal;

import java.util.Vector;

import org.rentario.base.Rentario;
import org.rentario.dir.Contact;
import org.rentario.dir.Employee;
import org.rentario.ecm.ECM;

public class DoceFavorits {
	private static final int MAX_LINKS_IN_BUFFER = 7;

	/**
	 * Returns the owner's favourite contacts that are not strangers. Any failure is printed, and
	 * an empty or partial list is returned.
	 */
	public static Vector<Contact> getContacts(Employee owner ) {
		Vector<Contact> ret = new Vector<Contact>();
		try {
			org.rentario.ecm.DoceProfile p
				= ECM.getProfile(owner, "favorits");
			Vector<Contact> fc = p.getContacts(
				"contacts",
				Rentario.getConnection(),
				owner );
			for(Contact c:fc)
				if(!c.isStranger())
					ret.add(c);
		} catch (Exception e) { 
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Returns only the stranger contacts, the complement of getContacts, with the same error
	 * handling.
	 */
	public static Vector<Contact> getContragents(Employee owner ) {
		Vector<Contact> ret = new Vector<Contact>();
		try {
			org.rentario.ecm.DoceProfile p
				= ECM.getProfile(owner, "favorits");
			Vector<Contact> fc = p.getContacts(
				"contacts",
				Rentario.getConnection(),
				owner );
			for(Contact c:fc)
				if(c.isStranger())
					ret.add(c);
		} catch (Exception e) { 
			e.printStackTrace();
		}

		return ret;
	}

	public static void add(Contact cnt) throws org.rentario.DoceException {
		add(Rentario.getCurrentUser(), cnt);
	}
	public static void add(
			Employee owner, Contact cnt) throws org.rentario.DoceException {
		if (cnt!=null) {
			org.rentario.ecm.DoceProfile p
				= ECM.getProfile(owner, "favorits");
			Vector<Contact> v = p.getContacts(
				"contacts",
				Rentario.getConnection(),
				owner);
			// A contact is added only if no equal one is already listed, so repeated adds are
			// harmless.
			if (!v.contains(cnt))
				v.add(cnt);
			p.setContacts("contacts", v);
			p.save();
		}
	}
	/**
	 * Loads the list through the given connection rather than Rentario's. Duplicates within cnts
	 * are also skipped, since v grows as the loop runs.
	 */
	public static void add(
			Employee owner,
			Vector<Contact> cnts,
			java.sql.Connection c) throws org.rentario.DoceException {
		if (cnts!=null) {
			org.rentario.ecm.DoceProfile p
				= ECM.getProfile(owner, "favorits");
			Vector<Contact> v = p.getContacts(
				"contacts", c, owner);
			for (Contact cnt:cnts)
				if (!v.contains(cnt))
					v.add(cnt);
			p.setContacts("contacts", v);
			p.save();
		}
	}
	public static void rm(
			Employee owner, Contact cnt) throws org.rentario.DoceException {
		if (cnt!=null) {
			org.rentario.ecm.DoceProfile p
				= ECM.getProfile(owner, "favorits");
			Vector<Contact> v = p.getContacts(
				"contacts",
				Rentario.getConnection(),
				owner);
			// Vector.remove drops only the first equal element.
			v.remove(cnt);
			p.setContacts("contacts", v);
			p.save();
		}
	}

	public static void add(
			Employee owner, org.rentario.base.DoceContent cnt)
			throws org.rentario.DoceException
	{
		ECM.putContent(cnt, owner);
	}

	public static void add(String objId) throws org.rentario.DoceException {
		add(Rentario.getCurrentUser(), objId);
	}
	public static void add(
			Employee owner, String objId)
			throws org.rentario.DoceException {
		// Throws DoceException for a null id; an empty id fails at charAt with
		// StringIndexOutOfBoundsException instead.
		if (objId==null)
			throw new org.rentario.DoceException(
				"не правильное использование метода");
		// the first character of the UID tells a directory contact from content
		switch (objId.charAt(0)){
			case 'C':
			case 'O':
			case 'Q':
				org.rentario.dir.DirName cn
					= org.rentario.dir.Directory.load(
						new org.rentario.DoceUID(objId));
				// Directory objects that are not contacts, or that lack access, are skipped
				// silently. Content without access raises a DoceException instead.
				if(cn instanceof Contact
						&& ((Contact)cn).getCurrentAccess(owner)>=10)
					add(owner,(Contact)cn);
				break;
			default:
				org.rentario.base.DoceContent cnt = ECM.getContent(objId);
				if(cnt.getCurrentAccess(owner)>=10)
					add(owner,cnt);
				else
					throw new org.rentario.DoceException(
						"Вы не имеете доступа к"
						+ " указанному объекту.");
		}
	}

	public static void rm(
			Employee owner, String objId)
			throws org.rentario.DoceException {
		if (objId==null)
			throw new org.rentario.DoceException(
				"не правильное использование метода");
		// Ids starting with 'C', 'O' or 'Q' go to the directory. All other ids are removed as content.
		switch (objId.charAt(0)){
			case 'C':
			case 'O':
			case 'Q':
				org.rentario.dir.DirName cn
					= org.rentario.dir.Directory.load(
						new org.rentario.DoceUID(objId));
				// No access level is checked here before removal, in either branch.
				if(cn instanceof Contact)
					rm(owner,(Contact)cn);
				break;
			default:
				org.rentario.base.DoceContent cnt = ECM.getContent(objId);
				ECM.removeContent(cnt, owner);
		}
	}

	public static void addLink(
			org.rentario.base.DoceContent c)
			throws org.rentario.DoceException {

		org.rentario.ecm.DoceProfile p
			= ECM.getProfile(Rentario.getCurrentUser(), "favorits");
		Vector<String> v = p.getStrings("linksBuffer");

		// Moves the id to the front. For example, with seven ids A–G, adding a new H gives H,A..G
		// and drops G; adding D again moves it to the front and keeps seven.
		String lval = c.getUniversalID().toString();
		int idx = v.indexOf(lval);
		if(idx>=0)
			v.remove(idx);
		v.add(0, lval);
		// One removal is enough because at most one id was added, provided the stored list already
		// held at most seven.
		if(v.size()>MAX_LINKS_IN_BUFFER)
			v.removeElementAt(MAX_LINKS_IN_BUFFER);
		p.setStrings("linksBuffer", v);
		p.save();
	}

	public static Vector<org.rentario.base.DoceContent> getLinks() {
		Vector<org.rentario.base.DoceContent> ls
			= new Vector<org.rentario.base.DoceContent>();
		try {
			org.rentario.ecm.DoceProfile p
				= ECM.getProfile(Rentario.getCurrentUser(), "favorits");
			Vector<String> v = p.getStrings("linksBuffer");
			// Ids whose content fails to load are skipped silently, so the result can be shorter
			// than the buffer.
			for(String s:v)
				try { ls.add(ECM.getContent(s)); } catch(Exception e) {}
		} catch(Exception e) {}
		return ls;
	}
	
	public static Vector<org.rentario.base.DoceContent> getLinks(int type) {
		Vector<org.rentario.base.DoceContent> ls
			= new Vector<org.rentario.base.DoceContent>();
		try {
			org.rentario.ecm.DoceProfile p
				= ECM.getProfile(Rentario.getCurrentUser(), "favorits");
			Vector<String> v = p.getStrings("linksBuffer");
			for(String s:v)
				try {
					org.rentario.base.DoceContent c = ECM.getContent(s);
					// A negative type returns every loadable link; otherwise only content whose
					// type id equals type is returned.
					if(type<0)
						ls.add(c);
					else if(type==c.getContentType().getId())
						ls.add(c);
				} catch(Exception e) {}
		} catch(Exception e) {}
		return ls;
	}
}
