/*
 * Contract for objects reached by URL: each supplies its URLs, a display name, a local id and an
 * int access value for a given DirName.
 */
package org.rentario.base;

import org.rentario.DoceException;
import org.rentario.dir.DirName;

public interface URLAccessible {
	public String[] getURL();
	public String getDisplayName()throws DoceException;
	public int getCurrentAccess(DirName dname)throws DoceException;
	public int getLID();
}
