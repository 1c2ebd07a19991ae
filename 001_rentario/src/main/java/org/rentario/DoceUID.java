package org.rentario;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The universal id of a Rentario object: 16 bytes (column uid) and the object's class (column
 * cnt_class_id). Its string form is the class letter, when there is a class, and 32 hex digits.
 */
public class DoceUID implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final byte[] bytes;
	private final DoceClass cls;

	/** A new id without a class. */
	public DoceUID() {
		this((DoceClass) null);
	}

	/** A new id of the given class. */
	public DoceUID(DoceClass cls) {
		this.cls = cls;
		this.bytes = new byte[16];
		RANDOM.nextBytes(bytes);
	}

	public DoceUID(byte[] bytes) {
		this(null, bytes);
	}

	public DoceUID(DoceClass cls, byte[] bytes) {
		this.cls = cls;
		this.bytes = bytes == null ? null : bytes.clone();
	}

	/** Parses the string form; anything else is refused. */
	public DoceUID(String s) throws DoceException {
		if (s == null || !s.matches("[a-zA-Z]?[0-9a-fA-F]{32}"))
			throw new DoceException("Неверный идентификатор: " + s);
		if (s.length() == 33) {
			cls = DoceClass.get(Character.toUpperCase(s.charAt(0)));
			if (cls == null) throw new DoceException("Неверный идентификатор: " + s);
			s = s.substring(1);
		} else
			cls = null;
		bytes = new byte[16];
		for (int i = 0; i < 16; i++)
			bytes[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
	}

	public byte[] getBytes() {
		return bytes == null ? null : bytes.clone();
	}

	/** The class id, 0 when the id has no class. */
	public int getClassID() {
		return cls == null ? 0 : cls.getId();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(33);
		if (cls != null) sb.append(cls.getLetter());
		if (bytes != null)
			for (byte b : bytes) {
				sb.append(Character.forDigit((b >> 4) & 0xF, 16));
				sb.append(Character.forDigit(b & 0xF, 16));
			}
		return sb.toString().toUpperCase();
	}

	/** Equal to another DoceUID with the same class and bytes, or to its string form. */
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (o instanceof DoceUID) {
			DoceUID u = (DoceUID) o;
			return cls == u.cls && Arrays.equals(bytes, u.bytes);
		}
		if (o instanceof String) return toString().equalsIgnoreCase((String) o);
		return false;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
