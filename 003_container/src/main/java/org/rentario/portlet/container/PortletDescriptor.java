/*
 * Read-only view of one portlet's configuration: implementation class path, init parameters,
 * context name, supported modes and window states, listened events and resource locality.
 */
package org.rentario.portlet.container;

import java.util.Enumeration;
import java.util.Vector;

public interface PortletDescriptor {

	public String getClassPath();

	public String getInitParameter(String name);

	public Enumeration<String> getInitParameterNames();

	public String getContextName();

	public boolean supportMode(String mode);

	public boolean supportState(String mode);

	public Vector<String> getListenEvents();

	public boolean isLocalResource();

}
