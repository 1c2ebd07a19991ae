/*
 * Describes an object bound to a site, with a flag marking it global instead.
 */
package org.rentario.dir;

import java.sql.Connection;

import org.rentario.DoceException;

public interface RouteObject {
	public int getSiteID();
	public Site getSite(Connection c) throws DoceException;
	public void setSite(Site site);
	public void setGlobal(boolean b);
	public boolean isGlobal();
}
