/*
 * Declares a serializable, URL-accessible, searchable holder of content, with its identity, a
 * user's current access level and item counts.
 */
package org.rentario.base;

import java.io.Serializable;

import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.dir.DirName;

public interface DoceContainer extends URLAccessible, DoceSearcheble, Serializable {
	public DoceUID getUniversalID();
	public int getHomeDepartmentLID();
	public String getDisplayName() throws DoceException;
	public int getCurrentAccess(DirName user) throws DoceException;
	public int getLID();
	public int getExpandableItemsCount();
	public int getItemsCount();
}
