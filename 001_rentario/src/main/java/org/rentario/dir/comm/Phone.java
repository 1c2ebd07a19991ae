/*
 * Landline phone channel. verifyAddress keeps a leading plus and the digits, rejecting input with
 * '@' or fewer than 3 or more than 15 characters. displayAddress lays the digits into a template
 * chosen by digit count. Templates come from the site profile and live in a static table shared by
 * all instances. Access is locked on that table, and the table is rebuilt when the profile's
 * modification time changes; the built-in set is used only when the profile yields none.
 */
package org.rentario.dir.comm;

import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.rentario.DoceException;
import org.rentario.base.DoceSiteProfile;
import org.rentario.base.Rentario;

public class Phone extends CommType {
	private static final long serialVersionUID=1L;
	public Phone() {
		super(TYPES.PHONE);
	}	

	@Override
	public String getIconPath() {
		return "icons/telephone.png";
	}

	@Override
	public String getName(Locale lang) {
		return "телефон";
	}

	@Override
	public String verifyAddress(String addr) throws AddressException {
		if(addr==null||addr.length()==0) throw new AddressException("Телефонный номер не может быть пустым");
		// Otherwise an e-mail address could pass as its digits alone, so any '@' is refused before
		// digits are collected.
		if(addr.indexOf('@')>=0) throw new AddressException("Это не телефонный номер");
		StringBuffer address=new StringBuffer();
		switch(addr.charAt(0)) {
		case '+':address.append('+');
		default:
			if(Character.isDigit(addr.charAt(0)))
				address.append(addr.charAt(0));
		}
		for(int i=1;i<addr.length();i++) if(Character.isDigit(addr.charAt(i))) address.append(addr.charAt(i));
		if(address.length()<3) throw new AddressException("Это не телефонный номер");
		if(address.length()>15) throw new AddressException("Количество цифр телефонного номера не может быть более 15 цифр");
		return address.toString();
	}

	@Override
	public String displayAddress(String addr) {
		StringBuffer buff=new StringBuffer();
		int addrOffset;
		String format;
		if(addr.charAt(0)=='+') {
			buff.append('+');
			format=getFormat(addr.length()-1);
			addrOffset=1;
		}else {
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
	private static Hashtable<Integer, String> formats=new Hashtable<Integer, String>();
	/**
	 * Modification time of the profile the cached templates were read from; getFormat compares it
	 * on every call.
	 */
	private static Date formatsModified=new Date(0);
	private static void loadFormats() throws DoceException {
		Vector<String> strings
			=Rentario.getSiteProfile()
			.getStrings(DoceSiteProfile.COMM_PHONE_FORMAT.toString());
		formatsModified=Rentario.getSiteProfile().getModified();
		if(strings!=null)
			for(String format: strings) {
				// Each profile template is keyed by its count of %, so a later template with the
				// same count replaces an earlier one.
				int count=0;
					for (char ch : format.toCharArray())
						if (ch == '%')
							count++;
				formats.put(count, format);
			}
		if (formats.isEmpty()) {
			formats.put(3, "%-%%");
			formats.put(4, "%%-%%");
			formats.put(5, "%-%%-%%");
			formats.put(6, "%%-%%-%%");
			formats.put(7, "%%-%%-%%%");
			formats.put(8, "% %%-%%-%%%");
			formats.put(9, "%% %%-%%-%%%");
			formats.put(10, "8 (%%%) %%-%%-%%%");
			formats.put(11, "% (%%%) %%-%%-%%%");
			formats.put(12, "%% %%% %%-%%-%%%");
			formats.put(13, "%% %% %% %%-%%-%%%");
			formats.put(14, "%% %% %%% %%-%%-%%%");

		}
	}

	private String getFormat(int digitsCount) {
		String format = null;
		int i;
		try {
			synchronized (formats) {
				// reload formats when the site profile has changed
				if (Rentario.getSiteProfile().getModified().getTime() != formatsModified
						.getTime())
					formats.clear();
				if (formats.isEmpty())
					loadFormats();
				// The largest key not above digitsCount wins. For 15 digits key 14 is used and one
				// extra % is prepended, so the first digit stands before the template.
				for (i = digitsCount; i > 0
						&& (format = formats.get(i)) == null; i--)
					;
			}
		} catch (Exception e) {
			// Any failure leaves a template of bare % marks, so the digits are shown without
			// separators.
			i = 0;
			format = null;
		}
		if (format == null)
			format = "";
		for (; i < digitsCount; i++)
			format = new StringBuilder("%").append(format).toString();
		return format;
	}

}
