package org.rentario.portal;

import java.io.File;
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
 * employee, or with the blank image img/nofoto.gif when the employee has none, so the card shows no
 * broken image. An entry that is no employee, or that the user may not see, is not found.
 */
public class EmployeePhoto extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		try {
			DirName entry = Directory.load(new DoceUID(request.getParameter("id")));
			File photo = entry instanceof Employee ? ((Employee) entry).getPhoto() : null;
			if (photo != null)
				AttachmentDownload.send(response, ((Employee) entry).getPhotoMimeType(), photo);
			else if (entry instanceof Employee)
				request.getRequestDispatcher("/img/nofoto.gif").forward(request, response);
			else
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} catch (DoceException e) {
			throw new ServletException(e);
		}
	}
}
