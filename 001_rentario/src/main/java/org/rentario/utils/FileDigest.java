/*
 * Computes a SHA-256 digest of a whole stream, read in 1 KB chunks until end of stream. The stream
 * is not closed.
 */
package org.rentario.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.rentario.DoceException;

public class FileDigest {
	public static byte[] forStream(InputStream file) throws DoceException, IOException {
		try {
			MessageDigest algorithm = MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[1024];
			int numRead;
			do {
				numRead = file.read(buffer);
				if (numRead > 0) {
					algorithm.update(buffer, 0, numRead);
				}
			} while (numRead != -1);
			return algorithm.digest();
		} catch (NoSuchAlgorithmException e) {
			// Raised only if the runtime provides no SHA-256 implementation.
			throw new DoceException("Не доступна библиотека шифрования", e);
		}
	}
}
