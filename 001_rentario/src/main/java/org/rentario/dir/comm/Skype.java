/*
 * Skype channel whose addresses are checked with the mail address parser and linked through the
 * skype: URI scheme.
 */
package org.rentario.dir.comm;

import java.util.Locale;

import javax.mail.internet.InternetAddress;

import org.rentario.DoceException;

public class Skype extends CommType {
	private static final long serialVersionUID=1L;
	public Skype() {
		super(TYPES.SKYPE);
	}
	public boolean canSendMessage() throws DoceException {
		return false;
	}

	@Override
	public String getIconPath() {
		return "icons/skype.png";
	}

	@Override
	public String getName(Locale lang) {
		return "Skype";
	}

	@Override
	public String verifyAddress(String addr) throws AddressException {
		// Only the part before the first '/' (when not at position 0) is parsed, yet the original
		// untrimmed addr is returned. A parse error is rethrown as this package's
		// AddressException.
		String internet=addr.trim();
		int idx;
		if((idx=internet.indexOf('/'))>0) {
			internet=internet.substring(0, idx);
		}
		try {
			new InternetAddress(internet);
			return addr;
		} catch (javax.mail.internet.AddressException e) {
			throw new AddressException(e.getLocalizedMessage());
		}
	}

	@Override
	public String getUri(String addr) {
		return "skype:".concat(addr);
	}

}
