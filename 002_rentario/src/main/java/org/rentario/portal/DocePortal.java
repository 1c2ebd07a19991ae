/*
 * Serves the portal pages and answers their form posts, using a per-session DocePortalContext
 * stored under "org.rentario.portal.context". doGet strips the context path from the URI, splits
 * what follows /portal/ into a page name and a window id, and then takes one of several routes. It
 * can print the whole portal through /subforms/home.jsp, forward a portlet resource, render one
 * portlet body, redirect a link attachment, create an application from the query, or answer 409.
 * Each full print stores a fresh action token. doPost runs a posted action only when it starts
 * with that token; multipart bodies are first wrapped in DoceMultipartRequest.
 */
package org.rentario.portal;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.portlet.WindowState;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.DoceContent;
import org.rentario.ecm.DoceAttachment;
import org.rentario.ecm.ECM;
import org.rentario.portlet.container.VivContainerSession;
import org.rentario.portlet.container.VivJspPortlet;

/**
 * Servlet implementation class DocePortal
 */
public class DocePortal extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// The context must already be in the session; every branch below reads or updates it.
		DocePortalContext context = (DocePortalContext) request.getSession()
				.getAttribute("org.rentario.portal.context");

		// URI formula:
		// /any-portal-context/portal/page/portletWindowID/portletResourceId?getParam=val
		//
		// contextPath => /any-portal-context
		// pathTail => getRequestURI - contextPath => /portal/page/portletWindowID
		// pageName => first segment after /portal/
		// windowId => rest of the path after pageName, or "" if none

		String path = request.getRequestURI().substring(
				request.getContextPath().length());
		// Render phase is the default here; includeResource switches it to RESOURCE_PHASE before
		// forwarding.
		request.setAttribute("javax.portlet.lifecycle_phase", "RENDER_PHASE");
		request.setAttribute("org.rentario.portal.contextname", request
				.getServletContext().getContextPath());
		// The raw "p" parameter is handed on to the portlet as its encoded parameters.
		request.setAttribute("org.rentario.portlet.encodedParameters",
				request.getParameter("p"));

		// empty portal called at /portal or /portal/
		if (path.length() == 0 || path.endsWith("/portal")) {
			// A new token per printed page means only forms from the latest page pass the token
			// check in doPost.
			context.setActionToken(new DoceUID().toString());
			printPortalPage(request, response, context);
			return;
		}

		// cut to /page/portletWindowID...
		path = path.substring(path.indexOf("/portal/") + "/portal/".length());

		// Searching from index 1 finds the first separator after the page name, e.g. "home/abc"
		// gives 4, so the page is "home" and the window id is "abc"; for "home" alone the result
		// is -1 and the whole path is the page.
		int pageNameSeparator = 1;
		pageNameSeparator = path.indexOf('/', pageNameSeparator);
		String pageName;
		if (pageNameSeparator > 0)
			pageName = path.substring(0, pageNameSeparator);
		else
			pageName = path;

		// A request for "/portal/" leaves an empty page name and gets the plain portal page.
		if (pageName.length() == 0)
		{
			context.setActionToken(new DoceUID().toString());
			printPortalPage(request, response, context);
			return;
		}
		
		// "story" is answered with status 200 and no body.
		if ("story".equals(pageName)) {
			response.setStatus(HttpServletResponse.SC_OK);
			return;
		}

		String windowId;

		// The window id keeps everything after the first separator, so "home/abc/img.png" gives
		// "abc/img.png".
		if (pageNameSeparator > 0)
			windowId = path.substring(pageNameSeparator + 1);
		else
			windowId = "";

		VivPage p = context.getPage(pageName);
		VivContainerSession c;

		// it's a page
		if (p != null && !pageName.equals(windowId)) {
			if (windowId.length() > 0) {
				// If the window id names an application on the page, that portlet is expanded;
				// otherwise an application registered under the page's own name receives the
				// request as a resource; with neither, the page is simply printed.
				if (p.getApplication(windowId) != null) {
					p.expandPortlet(windowId);
				} else {
					c = p.getApplication(pageName);
					if (c != null) {
						includeResource(c, request, response);
						return;
					}
				}
			}
			context.setCurrentPage(p);
			context.setActionToken(new DoceUID().toString());
			printPortalPage(request, response, context);
			return;
		}

		// it's a page window + getParams
		if (pageName.equals(windowId)) {
			context.setActionToken(new DoceUID().toString());

			Vector<VivPage> pages = context.getPages();
			c = null;
			for (VivPage page : pages) {
				if ((c = page.getApplication(pageName)) != null) {
					break;
				}
			}
			if (c == null) {
				// The portal is printed whether or not creation succeeds.
				if (context.createApplication(pageName,
						splitQuery(request.getQueryString()),
						request.getServletContext()))
					printPortalPage(request, response, context);
				else
					printPortalPage(request, response, context);
			} else {
				context.createBookmark(c, false);
				printPortalPage(request, response, context);
			}
			return;
		}

		// it's a uuid portlet page resource request
		Vector<VivPage> pages = context.getPages();
		for (VivPage page : pages) {
			if ((c = page.getApplication(pageName)) != null) {
				if (path.endsWith(pageName))
				{
					response.setContentType("text/html; charset=UTF-8");
					includeRenderBody(c, request, response);
				} else
					includeResource(c, request, response);
				return;
			}
		}

		// the open script of a link attachment, portal/<uid>?redirect, goes to the link's address
		if (request.getParameter("redirect") != null) try {
			DoceContent link = ECM.getContent(pageName);
			if (link instanceof DoceAttachment) {
				response.sendRedirect(((DoceAttachment) link).getUrlLink());
				return;
			}
		} catch (DoceException e) {
			// not a content id: answered below
		}

		// Names made of 32 hex digits with an optional leading letter are taken as ids and are
		// never used to create an application; other names are tried as application names with the
		// query parameters.
		if (!(pageName.matches("[a-zA-Z]?[0-9a-fA-F]{32}"))
				&& context.createApplication(pageName,
						splitQuery(request.getQueryString()),
						request.getServletContext())) {
			context.setActionToken(new DoceUID().toString());
			printPortalPage(request, response, context);
			return;
		}

		// Anything still unmatched is logged to stderr and answered with 409 Conflict.
		System.err.println("Send error 409, page " + pageName + " app "
				+ windowId);
		response.sendError(HttpServletResponse.SC_CONFLICT);
	}

	/**
	 * Exposes the token and the context to the JSP, which reads them under these attribute names;
	 * include keeps the response open for the caller.
	 */
	private void printPortalPage(HttpServletRequest request,
			HttpServletResponse response, DocePortalContext context)
			throws ServletException, IOException {
		response.setContentType("text/html; charset=UTF-8");
		request.setAttribute("rentario.portal.action.token",
				context.getActionToken());
		request.setAttribute("portal", context);
		response.setCharacterEncoding("UTF-8");
		request.getRequestDispatcher("/subforms/home.jsp").include(request,
				response);
	}

	/**
	 * Uses forward rather than include, so nothing may have been written to the response yet; the
	 * target is the session's own context name, or "/portlet" when that is null.
	 */
	private void includeResource(VivContainerSession c,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		request.setAttribute("javax.portlet.lifecycle_phase",
				"RESOURCE_PHASE");
		request.setAttribute("org.rentario.portlet.session", c);
		if (c.getContextName() == null)
			request.getRequestDispatcher("/portlet").forward(request,
					response);
		else
			request.getRequestDispatcher(c.getContextName()).forward(
					request, response);
	}

	/**
	 * With fr=maximized the portlet is expanded and shown inside /subforms/portlet.jsp with a
	 * PageBean for the current page; otherwise only its render body is written.
	 */
	private void includeRenderBody(VivContainerSession c,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		DocePortalContext context = (DocePortalContext) request.getSession()
				.getAttribute("org.rentario.portal.context");

		boolean max = "maximized".equalsIgnoreCase(request.getParameter("fr"));
		request.setAttribute("WS_PREVIEW", max ? "1" : "0");
		request.setAttribute("org.rentario.portlet.encodedParameters",
				request.getParameter("p"));
		request.setAttribute("javax.portlet.lifecycle_phase", "RENDER_PHASE");

		request.setAttribute("org.rentario.portlet.session", c);

		if (max) {
			context.expandPortlet(c.getPortletID());
			PageBean pageBean = new PageBean();
			pageBean.setCurrentPage(context.getCurrentPage());
			pageBean.setRequest(request);
			pageBean.setResponse(response);
			request.setAttribute("currentPage", pageBean);
			request.setAttribute("portal", context);
			request.setAttribute("rentario.portal.action.token", context.getActionToken());
			request.getRequestDispatcher("/subforms/portlet.jsp").include(
					request, response);
		} else {
			// Only the WS_DOUBLEWIN case remembers the previous state and restores it after
			// rendering; the NORMAL case leaves the portlet in NORMAL, and with neither state
			// supported the state is untouched.
			WindowState storedState = null;
			if (c.supportState(VivJspPortlet.WS_DOUBLEWIN)) {
				storedState = c.getState();
				c.setState(VivJspPortlet.WS_DOUBLEWIN);
			} else if (c.supportState(WindowState.NORMAL)) {
				c.setState(WindowState.NORMAL);
			}
			response.getWriter().print(context.getRenderBody(c, request, response));
			if (storedState != null)
				c.setState(storedState);
		}

	}

	@Override
	protected void doPost(HttpServletRequest _request,
			HttpServletResponse response) throws ServletException, IOException {

		HttpServletRequest request;
		DocePortalContext context = (DocePortalContext) _request.getSession()
				.getAttribute("org.rentario.portal.context");

		// upload
		String contentType = _request.getContentType();
		// Only multipart bodies are wrapped; every other post is used as it came.
		if ((contentType != null) && (contentType.startsWith("multipart/"))) {

			String path = context.getUploadPath();
			// The default is the web application's "upload" folder (Jetty gives the root path
			// without a trailing separator). The
			// directory must exist and be writable before parsing starts.
			if (path == null) {
				path = _request.getSession().getServletContext()
						.getRealPath("/upload");
			}
			File dir = new File(path);

			// These checks run outside the try below, so a missing or read-only folder reaches the
			// container as an exception rather than as the size-limit redirect.
			if (!dir.isDirectory()) {
				throw new IOException("Upload directory not found " + path);
			}
			if (!dir.canWrite()) {
				throw new IOException("Insufficient access to upload directory " + path);
			}

			try {
				// the portal pages are UTF-8, and so are the fields their forms send
				_request.setCharacterEncoding("UTF-8");
				request = new DoceMultipartRequest(_request, path,
						context.getMaxPostSize());
			} catch (IOException e) {
				StringBuffer b = _request.getRequestURL();

				response.sendRedirect(b.toString());

				context.setLastError("Превышен размер загружаемых файлов, "
						+ "установлено ограничение в "
						+ Integer.toString(context.getMaxPostSize()) + " байт.");
				return;
			}

		} else
			request = _request;

		// The current page stores all posted parameters before any action runs, including posts
		// whose token is rejected.
		VivPage page = context.getCurrentPage();
		if (page != null)
			page.storeParameters(request.getParameterMap());

		String action;
		String tokenizedAction = request.getParameter("portal.action");
		// A post with no action just redirects back to the same URL.
		if (tokenizedAction == null || "".equals(tokenizedAction)) {
			StringBuffer b = request.getRequestURL();
			response.sendRedirect(b.toString());
		} else {
			// The token prefix is removed, e.g. token "T" and posted "Tsave" give the action
			// "save"; without the prefix the whole value is kept only for the log line.
			action = tokenizedAction.startsWith(context.getActionToken())
					? tokenizedAction.substring(context.getActionToken().length())
					: tokenizedAction;
			// A stale or foreign token redirects without running the action.
			if (!(tokenizedAction.startsWith(context.getActionToken()))) {
				System.out.println("invalid portal.action " + action);
				context.doRedirect(null, request, response);
			} else {
				System.out.println("valid portal.action " + action);
				// doAction returns a redirect target or null; on null the queued events are
				// processed first and then the context picks the redirect.
				String redirect = context.doAction(action, request, response);
				if (redirect == null) {
					context.processEventStack(request, response);
					context.doRedirect(null, request, response);
				} else
					response.sendRedirect(redirect);
			}
		}
	}

	/**
	 * Splits on "&" and then on the first "=" of each pair, decoding both sides as UTF-8, so
	 * "x=1&y&x=a=b" gives x to "a=b" and y to "". A later duplicate replaces the value but keeps
	 * the key's first position, and a null query gives an empty map.
	 */
	public static Map<String, String> splitQuery(String query)
			throws UnsupportedEncodingException {
		Map<String, String> query_pairs = new LinkedHashMap<String, String>();
		if (query == null)
			return query_pairs;
		String[] pairs = query.split("&");
		for (String pair : pairs) {
			int idx = pair.indexOf("=");
			// parameter without a value
			if (idx < 0) {
				query_pairs.put(URLDecoder.decode(pair, "UTF-8"), "");
				continue;
			}
			query_pairs.put(
					URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
					URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
		}
		return query_pairs;
	}

}
