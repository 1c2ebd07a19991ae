package org.rentario.portal;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSession;

import org.rentario.portlet.container.VivContainer;
import org.springframework.mock.web.MockHttpServletRequest;

/** A request dispatcher of the portlet tests that runs the same code on forward and on include. */
abstract class Dispatch implements RequestDispatcher {
	abstract void run(ServletRequest q, ServletResponse p) throws ServletException, IOException;

	public void forward(ServletRequest q, ServletResponse p) throws ServletException, IOException {
		run(q, p);
	}

	public void include(ServletRequest q, ServletResponse p) throws ServletException, IOException {
		run(q, p);
	}

	/** A portal request whose /portlet dispatches to the container servlet, as web.xml maps it. */
	static MockHttpServletRequest portalRequest(ServletContext ctx, HttpSession session, VivContainer container,
			String method, String p) {
		MockHttpServletRequest r = new MockHttpServletRequest(ctx, method, "/rentario/portal") {
			@Override
			public RequestDispatcher getRequestDispatcher(String path) {
				return "/portlet".equals(path) ? new Dispatch() {
					void run(ServletRequest q, ServletResponse s) throws ServletException, IOException {
						container.service(q, s);
					}
				} : super.getRequestDispatcher(path);
			}
		};
		r.setContextPath("/rentario");
		r.setSession(session);
		r.setCharacterEncoding("UTF-8");
		r.setAttribute(VivContainer.ENCODED_PARAMETERS_ATTRIBUTE, p);
		return r;
	}
}
