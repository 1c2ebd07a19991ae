/*
 * Exercises the portlet container without a web server. A portlet.xml written to a temporary
 * folder describes a help portlet whose view and help pages both resolve, through the overridden
 * servlet context, to an in-memory dispatcher. That dispatcher prints the mode, parameter y and
 * three URLs it builds. The main test renders once and pulls the action, render and resource URLs
 * out of the body with regular expressions. It then feeds each URL back through the portal context
 * or the container servlet, so each step depends on markup an earlier render produced. All
 * requests share one mock session that holds the portal context, and the Rentario session opened
 * at the start is closed in the finally block.
 */
package org.rentario.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.EventRequest;
import javax.portlet.PortletMode;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceURL;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.rentario.base.Rentario;
import org.rentario.dir.Employee;
import org.rentario.portlet.container.VivContainer;
import org.rentario.portlet.container.VivContainerSession;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * Drives the help portlet through the portal context and the container servlet: render, the
 * action its action URL names, an event to the window that listens for it, and a resource.
 */
public class PortletContainerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The test uses a single container and a single mock session, and request() passes both to
	 * every mock request it builds, so all phases can reach the portal context stored in the
	 * session.
	 */
	private final VivContainer container = new VivContainer();
	private final MockHttpSession session = new MockHttpSession();

	/** Stands in for the help view JSP: prints the mode, parameter y and the URLs a view builds. */
	private final RequestDispatcher view = new Dispatch() {
		void run(ServletRequest q, ServletResponse p) throws IOException {
			try {
				// Reads the portlet request and response from the standard attributes a portlet
				// container sets on an included page.
				RenderRequest req = (RenderRequest) q.getAttribute("javax.portlet.request");
				RenderResponse res = (RenderResponse) q.getAttribute("javax.portlet.response");
				PortletURL a = res.createActionURL();
				a.setParameter("x", "1");
				// The action URL asks for HELP mode, so running it switches the window to HELP;
				// the render URL asks for VIEW and carries y=2.
				a.setPortletMode(PortletMode.HELP);
				PortletURL r = res.createRenderURL();
				r.setParameter("y", "2");
				r.setPortletMode(PortletMode.VIEW);
				ResourceURL u = res.createResourceURL();
				u.setResourceID("/portlets/help/page.html");
				p.getWriter().print(req.getPortletMode() + " y=" + req.getParameter("y") + " <a href=\"" + a
						+ "\">a</a><a href=\"" + r + "\">r</a><img src=\"" + u + "\">");
			} catch (Exception e) {
				// A failed cast or URL call is wrapped because run may only throw IOException.
				throw new IOException(e);
			}
		}
	};

	private final MockServletContext ctx = new MockServletContext() {
		@Override
		public RequestDispatcher getRequestDispatcher(String path) {
			// Only the configured page path gets the fake dispatcher; any other path falls back to
			// the mock context's own.
			return "/portlets/help/view.jsp".equals(path) ? view : super.getRequestDispatcher(path);
		}
	};

	@Test
	public void helpPortletRendersActsGetsEventsAndServesResources() throws Exception {
		File xml = tmp.newFile("portlet.xml");
		Files.write(xml.toPath(), ("<portlet><portlet-name>Справка</portlet-name>"
				+ "<portlet-class>org.rentario.portlets.help.PortalHelp</portlet-class>"
				+ "<init-param><name>viewPage</name><value>/portlets/help/view.jsp</value></init-param>"
				+ "<init-param><name>helpPage</name><value>/portlets/help/view.jsp</value></init-param>"
				+ "<supports><portlet-mode>HELP</portlet-mode></supports>"
				+ "<supported-processing-event><name>ping</name></supported-processing-event></portlet>")
				.getBytes(StandardCharsets.UTF_8));
		// The container must be initialised with the context that holds the overridden dispatcher
		// before any render goes through it.
		container.init(new MockServletConfig(ctx));
		Employee user = new Employee() {
		};
		Rentario.startSession(new Properties(), user, null);
		try {
			DocePortalContext portal = new DocePortalContext(user, new Properties(), "test");
			session.setAttribute(VivContainer.PORTAL_CONTEXT_IN_SESSION, portal);
			VivPortletDescriptor descr = new VivPortletDescriptor(xml.getPath());
			DocePortletPreferences prefs = new DocePortletPreferences(descr, null, "help");
			prefs.setTemporary();
			VivContainerSession app = new VivContainerSession(prefs.getWindowID(), portal, prefs, descr);
			portal.setCurrentPage(new VivBookmark(portal, app, true));

			String body = portal.getRenderBody(app, request("GET", null), new MockHttpServletResponse());
			// The first render has no parameters, so y prints as null, and the window is in VIEW,
			// whose PortletMode toString is the lower-case "view".
			assertTrue(body, body.startsWith("view y=null "));
			// Action links appear as javascript:runAction('a:help:<id>') and render links as a
			// location.href to /rentario/portal/help?p=<id>; the resource pattern keeps the path
			// and the p id apart because both are needed for the resource request later.
			Matcher action = Pattern.compile("href=\"javascript:runAction\\('(a:help:[\\w-]+)'\\)\"").matcher(body);
			Matcher render = Pattern.compile("href=\"javascript:location.href='/rentario/portal/help\\?p=([\\w-]+)'\"")
					.matcher(body);
			Matcher resource = Pattern.compile("src=\"(/rentario/portal/help/[^?\"]+)\\?p=([\\w-]+)\"").matcher(body);
			assertTrue(body, action.find() && render.find() && resource.find());

			// Sending the render URL's p id back replays its parameter, so y now prints as 2.
			body = portal.getRenderBody(app, request("GET", render.group(1)), new MockHttpServletResponse());
			assertTrue(body, body.startsWith("view y=2 "));

			MockHttpServletRequest post = request("POST", null);
			// The action id from the first render carries x=1 and HELP mode; the assertions read
			// them from the request attribute the container left on the POST and from the window.
			portal.doAction(action.group(1), post, new MockHttpServletResponse());
			assertEquals("1", ((ActionRequest) post.getAttribute("javax.portlet.request")).getParameter("x"));
			assertEquals(PortletMode.HELP, app.getMode());

			((ActionResponse) post.getAttribute("javax.portlet.response")).setEvent("ping", "hello");
			// The event is set on the action response, and processEventStack delivers it to the
			// window that declares ping as a processing event. It returns null here, and
			// afterwards the POST's request attribute holds the EventRequest with the value.
			assertNull(portal.processEventStack(post, new MockHttpServletResponse()));
			assertEquals("hello", ((EventRequest) post.getAttribute("javax.portlet.request")).getEvent().getValue());

			body = portal.getRenderBody(app, request("GET", null), new MockHttpServletResponse());
			// The mode set by the action persists, so this render goes to the helpPage and starts
			// with "help".
			assertTrue(body, body.startsWith("help "));
			// the render URL's mode stays the window's, and a mode the title bar sets later is kept
			assertTrue(body, render.reset(body).find());
			portal.getRenderBody(app, request("GET", render.group(1)), new MockHttpServletResponse());
			assertEquals(PortletMode.VIEW, app.getMode());
			// A bare "help:help" action id, without the a: prefix and the parameter id, sets HELP
			// again; the following render shows the mode is kept.
			portal.doAction("help:help", request("POST", null), new MockHttpServletResponse());
			body = portal.getRenderBody(app, request("GET", null), new MockHttpServletResponse());
			assertTrue(body, body.startsWith("help "));

			// The resource call is shaped as a forward: the forward request_uri attribute holds
			// the resource path, and the lifecycle phase attribute marks the resource phase. The
			// window session is attached directly, and the container answers by forwarding to the
			// resource ID.
			MockHttpServletRequest get = request("GET", resource.group(2));
			get.setAttribute("javax.servlet.forward.request_uri", resource.group(1));
			get.setAttribute("javax.portlet.lifecycle_phase", "RESOURCE_PHASE");
			get.setAttribute(VivContainer.PORTLET_SESSION_ATTRIBUTE, app);
			MockHttpServletResponse res = new MockHttpServletResponse();
			container.service(get, res);
			assertEquals("/portlets/help/page.html", res.getForwardedUrl());
		} finally {
			Rentario.stopSession();
		}
	}

	@Test
	public void portletOutputKeepsAnExclamationMarkInsideATag() throws Exception {
		// Both the comment's "<!" and the "!" inside the quoted attribute must pass through the
		// buffered response unchanged.
		DoceContainerResponse res = new DoceContainerResponse(new MockHttpServletResponse(), "help", null);
		res.getWriter().print("<!-- x --><a title=\"Внимание!\">a</a>");
		assertEquals("<!-- x --><a title=\"Внимание!\">a</a>", res.toString());
	}

	@Test
	public void portletWithoutOutputRendersNothing() throws Exception {
		// With nothing written, toString yields the empty string rather than null.
		assertEquals("", new DoceContainerResponse(new MockHttpServletResponse(), "help", null).toString());
	}

	private MockHttpServletRequest request(String method, String p) {
		return Dispatch.portalRequest(ctx, session, container, method, p);
	}
}
