package org.rentario.portal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.rentario.DoceException;
import org.rentario.base.DoceContent;
import org.rentario.ecm.DoceAttachment;
import org.rentario.ecm.ECM;

/**
 * Answers the file URL of an attachment, webdav/&lt;UID&gt;/&lt;name&gt; (EcmContentImpl.getURL),
 * with the stored file. Content that is no file, or that the user may not read, is not found.
 */
public class AttachmentDownload extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String[] path = String.valueOf(request.getPathInfo()).split("/");
		try {
			DoceContent content = path.length > 1 ? ECM.getContent(path[1]) : null;
			if (content instanceof DoceAttachment)
				send(response, ((DoceAttachment) content).getMimeType(), ((DoceAttachment) content).getFile());
			else
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} catch (DoceException e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Sends a temporary copy of a stored file (getFile, getPhoto give one) and deletes it; no file
	 * is not found.
	 */
	static void send(HttpServletResponse response, String mimeType, File f) throws IOException {
		if (f == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			response.setContentType(mimeType);
			response.setContentLength((int) f.length());
			Files.copy(f.toPath(), response.getOutputStream());
		} finally {
			if (!f.delete())
				f.deleteOnExit();
		}
	}
}
