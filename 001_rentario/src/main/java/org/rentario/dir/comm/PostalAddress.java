/*
 * Courier postal address channel: text is accepted without any check or change, and nothing can be
 * sent through it. getUri gives null, so no link is made.
 */
package org.rentario.dir.comm;

import java.util.Locale;

public class PostalAddress extends CommType {
	private static final long serialVersionUID=1L;
	public PostalAddress() {
		super(TYPES.POST);
	}
	@Override
	public String getName(Locale locale) {
		return "курьерская почта";
	}
	@Override
	public String getIconPath() {
		return "icons/printer.png";
	}
	
	@Override
	public String verifyAddress(String addr) throws AddressException {
		return addr;
	}
	@Override
	public String getUri(String addr) {
		return null;
	}

}
