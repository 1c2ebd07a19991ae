/*
 * Holds a mail login and password for javax.mail and converts them to and from an encrypted text
 * form. fromString decrypts that text into a new authenticator and toString(account) produces it.
 * Both derive the AES key from the MD5 hash of the employee's universal ID followed by the
 * account, so text decodes only with the same employee and account.
 */
package org.rentario.auth;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

import org.rentario.DoceException;
import org.rentario.dir.Employee;

public class DoceMailAuthenticator extends Authenticator {
	private final String login;
	private final String password;
	private Employee me;

	public DoceMailAuthenticator(String login, String pwd, Employee user) {
		this.login = login;
		this.password = pwd;
		this.me = user;
	}

	/**
	 * @param buff
	 *            encoded string with login and password split by ':'
	 * @param account
	 *            config unique_id for decoding password
	 * @param user
	 *            user use config
	 * @return new MailAuthenticator
	 * @throws DoceException
	 */
	public static DoceMailAuthenticator fromString(String buff, String account,
			Employee user) throws DoceException {
		String pwd = null;
		String login = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding",
					"SunJCE");
			// MD5 gives 16 bytes, so this is an AES-128 key, and it matches the key toString
			// builds for the same employee and account.
			SecretKeySpec key = new SecretKeySpec(getHash(user
					.getUniversalID().toString().concat(account)), "AES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			// Each byte was written as two base-32 digits of its value plus 256, e.g. 0 as "80"
			// and 255 as "fv"; subtracting 256 and masking recovers it, and an odd trailing
			// character is ignored.
			int len = buff.length() / 2;
			byte ret[] = new byte[len];
			for (int i = 0; i < len; i++)
				ret[i] = (byte) ((Integer.parseInt(buff
						.substring(i * 2, i * 2 + 2), 32) - 256) & 0xFF);

			byte[] decoded = cipher.doFinal(ret);
			String val = new String(decoded, "UTF-8");
			int di = val.indexOf(':');
			// The split is at the first colon, so the password may contain colons but the login
			// may not, and an empty login is rejected.
			if (di > 0) {
				login = val.substring(0, di);
				pwd = val.substring(di + 1);
			} else
				throw new DoceException("Not valid string for account "
						+ account);
		} catch (DoceException e) {
			throw e;
		} catch (Exception e) {
			// Other failures, such as bad digits, a wrong key or bad padding, are wrapped with an
			// empty message.
			throw new DoceException("", e);
		}
		return new DoceMailAuthenticator(login, pwd, user);
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(login, password);
	}

	/**
	 * @param account
	 *            config unique_id for encrypt
	 * @return coded string
	 */
	public String toString(String account) {
		StringBuffer val = new StringBuffer();
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding",
					"SunJCE");
			SecretKeySpec key = new SecretKeySpec(getHash(me.getUniversalID()
					.toString().concat(account)), "AES");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] bytes = cipher.doFinal((login + ':' + password)
					.getBytes("UTF-8"));
			for (int i = 0; i < bytes.length; i++)
				val.append(Integer.toString((bytes[i] & 0xFF) + 256, 32));
		} catch (Exception e) {
			// Any encryption failure yields null instead of an exception.
			return null;
		}
		return val.toString();
	}

	private static byte[] getHash(String buff) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		return md.digest(buff.getBytes());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof DoceMailAuthenticator))
			return false;
		DoceMailAuthenticator auth2 = (DoceMailAuthenticator) obj;
		// Only login and password are compared; the employee is ignored.
		if (login.equals(auth2.login) && password.equals(auth2.password))
			return true;
		return false;
	}

}
