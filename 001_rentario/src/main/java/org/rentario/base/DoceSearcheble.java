/*
 * Declares what full-text search uses from an item: its plain text, settable highlight and
 * document strings, and its content type.
 */
package org.rentario.base;

import org.rentario.DoceClass;
import org.rentario.DoceException;

public interface DoceSearcheble {
	public String getTextOnly() throws DoceException;
	public void setFThighlight(String highlight);
	public String getFThighlight();
	
	public void setFTdoc(String doc);
	public String getFTdoc();
	
	public DoceClass getContentType();
}
