/*
 * Declares one lookup of an integer access value for a directory name.
 */
package org.rentario.base;

import org.rentario.DoceException;
import org.rentario.dir.DirName;

public interface DoceAccessedByFlow {
	public int getAccessByFlow(DirName user) throws DoceException;
}
