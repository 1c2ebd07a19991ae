/*
 * ICQ channel: any address is accepted unchanged and nothing can be sent. The link URI is the
 * address after the icq: scheme prefix.
 */
package org.rentario.dir.comm;

import java.util.Locale;

import org.rentario.DoceException;

public class Icq extends CommType {
	private static final long serialVersionUID=1L;
	public Icq() {
		super(TYPES.ICQ);
	}
	public boolean canSendMessage() throws DoceException {
		return false;
	}
	@Override
	public String getIconPath() {
		return "icons/icq.png";
	}

	@Override
	public String getName(Locale lang) {
		return "ICQ";
	}

	@Override
	public String getUri(String addr) {
		return "icq:".concat(addr);
	}

	@Override
	public String verifyAddress(String addr) throws AddressException {
		return addr;
	}

}
