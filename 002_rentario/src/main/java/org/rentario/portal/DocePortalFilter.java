package org.rentario.portal;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.rentario.base.DoceSession;
import org.rentario.base.Rentario;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;
import org.rentario.lifecycle.AbstractProcessThread;

/**
 * Runs before every request: keeps the request for the thread, binds the Rentario session of the
 * user to it and closes the connection that session opened. A request without a portal context in
 * its HTTP session gets the login form; static files, the logo and the logout page pass without
 * login.
 */
public class DocePortalFilter implements Filter {
	private static final Logger LOGGER = Logger.getLogger(DocePortalFilter.class);
	private static final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();

	public static HttpServletRequest getHttpServletRequest() {
		return currentRequest.get();
	}

	@Override
	public void init(FilterConfig config) {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		String path = request.getServletPath();
		if (path.startsWith("/img/") || path.startsWith("/icons/") || path.startsWith("/css/")
				|| path.startsWith("/scripts/") || path.startsWith("/webjars/")) {
			chain.doFilter(req, res);
			return;
		}
		currentRequest.set(request);
		Connection connection = null;
		try {
			Properties props = AbstractProcessThread.readSetupProperties(
					(String) request.getAttribute("org.rentario.multihome.valve"));
			HttpSession session = request.getSession();
			DocePortalContext context = (DocePortalContext) session.getAttribute("org.rentario.portal.context");
			// each request has a session of its own, so requests of one user may run side by side
			DoceSession doceSession = Rentario.startSession(session, props, context == null ? null : context.getUser(), null);
			connection = Rentario.getConnection();
			request.setAttribute("org.rentario.DoceSession", doceSession);
			request.setAttribute("org.rentario.ServerProfile", props);
			request.setAttribute("org.rentario.portal.contextname", request.getContextPath());

			if (context == null && !"/logo".equals(path) && !"/logout.jsp".equals(path)) {
				String login = request.getParameter("login");
				Employee user = null;
				if (login != null) {
					user = Directory.getUserByLogin(login, connection, null);
					if (user != null) {
						// the password check may store the user's digest, so he is the session user
						Rentario.startSession(session, props, user, connection);
						if (!user.checkPassword(request.getParameter("password"), connection, props))
							user = null;
					}
				}
				if (user == null) {
					if (login != null)
						request.setAttribute("loginError", "Неверное имя пользователя или пароль");
					request.getRequestDispatcher("/login.jsp").forward(request, response);
					return;
				}
				context = new DocePortalContext(user, props, request.getServletContext().getServletContextName());
				session.setAttribute("org.rentario.portal.context", context);
				LOGGER.info("login " + login);
				String query = request.getQueryString();
				response.sendRedirect(query == null ? request.getRequestURI() : request.getRequestURI() + "?" + query);
				return;
			}
			chain.doFilter(request, response);
		} catch (ServletException | IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		} finally {
			Rentario.stopSession();
			Directory.clear();
			currentRequest.remove();
			if (connection != null)
				try {
					connection.close();
				} catch (SQLException e) {
					LOGGER.error("can't close connection", e);
				}
		}
	}
}
