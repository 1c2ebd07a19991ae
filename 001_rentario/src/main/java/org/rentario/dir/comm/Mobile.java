/*
 * Mobile phone channel. verifyAddress reduces the entered number to an optional leading plus and
 * its digits, requiring 9 to 15 characters. displayAddress renders such a number through
 * digit-count templates in which each % takes the next digit. The templates sit in a per-instance
 * table filled on first use, and no link URI is produced.
 */
package org.rentario.dir.comm;

import java.util.Hashtable;
import java.util.Locale;

import org.rentario.DoceException;

public class Mobile extends CommType {
	private static final long serialVersionUID=1L;
	public Mobile() {
		super(TYPES.MOBILE);
	}

	@Override
	public String getIconPath() {
		return "icons/phone.png";
	}

	@Override
	public String getName(Locale lang) {
		return "мобильный телефон";
	}

	@Override
	public String verifyAddress(String addr) throws AddressException {
		if(addr==null||addr.length()==0) throw new AddressException("Телефонный номер не может быть пустым");
		StringBuffer address=new StringBuffer();
		// The '+' case falls through to default, where the non-digit '+' adds nothing more; e.g.
		// "+7 (912) 345-67-89" becomes "+79123456789".
		switch(addr.charAt(0)) {
		case '+':address.append('+');
		default:
			if(Character.isDigit(addr.charAt(0)))
				address.append(addr.charAt(0));
		}
		for(int i=1;i<addr.length();i++) if(Character.isDigit(addr.charAt(i))) address.append(addr.charAt(i));
		// The bounds count the '+' too, so "+12345678" with nine characters passes.
		if(address.length()>15||address.length()<9) throw new AddressException("Количество цифр мобильного номера не может быть более 15 цифр и меньше 9");
		return address.toString();
	}

	@Override
	public String displayAddress(String addr) {
		StringBuffer buff=new StringBuffer();
		String format;
		int addrOffset;
		if(addr.charAt(0)=='+') {
			buff.append('+');
			format=getFormat(addr.length()-1);
			addrOffset=1;
		} else {
			format=getFormat(addr.length());
			addrOffset=0;
		}
		for(char ch:format.toCharArray()) {
			if(ch!='%') buff.append(ch);
			else buff.append(addr.charAt(addrOffset++));
		}
		return buff.toString();
	}

	@Override
	public String getUri(String addr) {
		return null;
	}
	private Hashtable<Integer, String> formats=new Hashtable<Integer, String>();
	private void loadFormats() throws DoceException {
		if(formats.isEmpty()) {
			formats.put(4, "%%-%%");
			formats.put(5, "%-%%-%%");
			formats.put(6, "%%-%%-%%");
			formats.put(7, "%%-%%-%%%");
			formats.put(10, "8 (%%%) %%-%%-%%%");
			formats.put(11, "% (%%%) %%-%%-%%%");
			formats.put(12, "%% %%% %%-%%-%%%");
		}
	}

	/**
	 * Walks down from digitsCount to the largest key present, then prepends one % per surplus
	 * digit. For 9 digits key 7 matches, and "%%%%-%%-%%%" turns "912345678" into "9123-45-678".
	 */
	private String getFormat(int digitsCount) {
		String format = null;
		int i;
		try {
			if (formats.isEmpty())
				loadFormats();
			// take the longest known format not exceeding the digit count
			for (i = digitsCount; i > 0
					&& (format = formats.get(i)) == null; i--)
				;
		} catch (Exception e) {
			// On failure the template becomes bare % marks only, so the digits are shown without
			// separators.
			i = 0;
			format = null;
		}
		if (format == null)
			format = "";
		// remaining digits are placed in front of the format
		for (; i < digitsCount; i++)
			format = new StringBuilder("%").append(format).toString();
		return format;
	}
}
