package org.rentario.portal;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.dir.DirName;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;

/**
 * Answers the photo URL of a contact card, foto?id=&lt;UID&gt; (ContactCard), with the photo of that
 * employee. An entry that is no employee, has no photo, or that the user may not see, is not found.
 */
public class EmployeePhoto extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		try {
			DirName entry = Directory.load(new DoceUID(request.getParameter("id")));
			if (entry instanceof Employee)
				AttachmentDownload.send(response, ((Employee) entry).getPhotoMimeType(), ((Employee) entry).getPhoto());
			else
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} catch (DoceException e) {
			throw new ServletException(e);
		}
	}
}
