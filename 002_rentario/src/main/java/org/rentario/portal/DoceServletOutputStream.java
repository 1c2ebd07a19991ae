/*
 * Collects every byte written into an in-memory buffer that subclasses and same-package code read
 * through the protected field.
 */
package org.rentario.portal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class DoceServletOutputStream extends ServletOutputStream {
	protected ByteArrayOutputStream buffer; 
	
	public DoceServletOutputStream() {
		buffer = new ByteArrayOutputStream();
	}
	
	@Override
	public void write(int b) throws IOException {
		buffer.write(b);
	}
}
