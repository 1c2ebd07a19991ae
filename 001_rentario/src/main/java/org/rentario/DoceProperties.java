package org.rentario;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The server profile of a virtual server (rentario.portal.virtualserver), stored in the working
 * folder as rentario.properties, or rentario-&lt;server&gt;.properties for a named server, in the
 * Properties XML format that the installer's -f reads.
 */
public class DoceProperties extends Properties {
	private static final long serialVersionUID = 1L;

	private static File fileFor(String multihome) {
		if (multihome == null || multihome.isEmpty()) return new File("rentario.properties");
		return new File("rentario-" + multihome + ".properties");
	}

	/** Reads the stored profile; FileNotFoundException when none is stored. */
	public static DoceProperties getInstance(String multihome) throws IOException {
		File f = fileFor(multihome);
		if (!f.isFile()) throw new FileNotFoundException(f.getAbsolutePath());
		DoceProperties p = new DoceProperties();
		InputStream in = new FileInputStream(f);
		try {
			p.loadFromXML(in);
		} finally {
			in.close();
		}
		return p;
	}

	/** Stores the profile of the server named by rentario.portal.virtualserver and returns it. */
	public static DoceProperties store(Properties props) throws IOException {
		DoceProperties p = new DoceProperties();
		p.putAll(props);
		OutputStream out = new FileOutputStream(fileFor(p.getProperty("rentario.portal.virtualserver")));
		try {
			p.storeToXML(out, "Rentario server profile");
		} finally {
			out.close();
		}
		return p;
	}
}
