/*
 * Request that also exposes uploaded files, looked up by form field name as file names and File
 * objects.
 */
package org.rentario.portlet.container;

import java.io.File;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public interface VivMultipartRequest extends HttpServletRequest {
	Enumeration<String> getFileParameterNames ();
    String[] getFileNames(String name);
	File[] getFile (String name);
}
