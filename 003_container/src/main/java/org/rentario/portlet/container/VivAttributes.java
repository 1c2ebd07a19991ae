/*
 * Attribute table with its own externalized format: each serialisable entry is written as a VALUE
 * marker, the UTF key, a byte length and that many bytes of Java serialisation, and the sequence
 * ends with END. Entries that are not Serializable are skipped.
 */
package org.rentario.portlet.container;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

public class VivAttributes extends Hashtable<String, Object> implements Externalizable {
	static final int VALUE = 0;
	static final int END = 1;

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int type = in.readInt();
		Object value;
		byte[] buff;
		int len;
		String key;
		while (type != END) {
			key = in.readUTF();
			len = in.readInt();
			// Zero length is written when serialising a value failed, so that key is dropped on
			// reading.
			if (len > 0) {
				buff = new byte[len];
				in.readFully(buff);
				value = new ObjectInputStream(new ByteArrayInputStream(buff)).readObject();
				super.put(key, value);
			}
			try {
				// A stream ending without an END marker is read as a normal end, not an error.
				type = in.readInt();
			} catch (EOFException e) {
				type = END;
			}
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		Object obj;
		if (!super.isEmpty()) {
			for (String key : super.keySet()) {
				obj = super.get(key);
				if (obj instanceof Serializable) {
					out.writeInt(VALUE);
					out.writeUTF(key);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					try {
						new ObjectOutputStream(baos).writeObject(obj);
						out.writeInt(baos.size());
						out.write(baos.toByteArray());
					} catch (Exception nse) {
						// zero length tells the reader that no value follows
						out.writeInt(0);
					}
				}
			}
			// An empty table and a full one both end with END, so an empty table is just that
			// single int.
			out.writeInt(END);
		} else {
			out.writeInt(END);
		}
	}
}
