/*
 * Captures a portlet's output instead of sending it to the client, and rewrites the HTML when it
 * is read back through toString. Output goes into a char buffer through getWriter or into a byte
 * buffer through getOutputStream. Header, status, error and redirect calls are discarded, while
 * cookies, URL encoding and read-only queries go to the wrapped response. The rewrite turns forms
 * into spans and submit inputs into buttons that carry the form's onsubmit script.
 */
package org.rentario.portal;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class DoceContainerResponse
				implements HttpServletResponse {
	/**
	 * Filled through getWriter; when both buffers exist, toString uses this one and ignores the
	 * bytes.
	 */
	private CharArrayWriter buffer = null;
	private DoceServletOutputStream bytes = null;
	private HttpServletResponse servletResponse = null;
	private String portletId = null;
	private String userAgent = null;

	protected DoceContainerResponse(
			HttpServletResponse response, String portlet_id, String user_agent) {
		servletResponse = response;
		portletId = portlet_id;
		// Stored lowercased, or empty when null, so verifyHtmlFragment can test for "msie" without
		// a null check.
		userAgent = user_agent==null ? "" : user_agent.toLowerCase();
	}

	public String toString() {
		char[] r = new char[0];
		if(buffer!=null)
			r = buffer.toCharArray();
		else if(bytes!=null)
			r = new String(bytes.buffer.toByteArray(), java.nio.charset.Charset.forName(getCharacterEncoding())).toCharArray();

		try {
			return verifyHtmlFragment(new CharArrayReader(r));
		} catch (Exception e) { e.printStackTrace(); return e.toString(); }
	}

	public void addCookie(Cookie cookie) {
		servletResponse.addCookie(cookie);
	}
	public void addDateHeader(String name, long date) {}
	public void addHeader(String name, String value) {}
	public void addIntHeader(String name, int value) {}
	public boolean containsHeader(String name) {
		return servletResponse.containsHeader(name);
	}
	public String encodeRedirectURL(String url) {
		return servletResponse.encodeRedirectURL(url);
	}
	public String encodeRedirectUrl(String url) {
		return servletResponse.encodeRedirectURL(url);
	}
	public String encodeURL(String url) {
		return servletResponse.encodeURL(url);
	}
	public String encodeUrl(String url) {
		return servletResponse.encodeURL(url);
	}
	public void sendError(int code) throws IOException {}
	public void sendError(int code, String message) throws IOException {}	
	public void sendRedirect(String location) throws IOException {}
	public void setDateHeader(String name, long date) {}
	public void setHeader(String name, String value) {}
	public void setIntHeader(String name, int value) {}
	public void setStatus(int code) {}
	public void setStatus(int code, String message) {}


	public void flushBuffer() throws IOException {}

	public int getBufferSize() {
		return servletResponse.getBufferSize();
	}

	public String getCharacterEncoding() {
		return servletResponse.getCharacterEncoding();
	}

	public String getContentType() {
		return servletResponse.getContentType();
	}

	public Locale getLocale() {
		return servletResponse.getLocale();
	}

	public ServletOutputStream getOutputStream() throws IOException {
		if(bytes==null)
			bytes = new DoceServletOutputStream();
		return bytes;
	}

	public PrintWriter getWriter() throws IOException {
		if(buffer==null)
			buffer = new CharArrayWriter();
		// Each call wraps the same CharArrayWriter in a new PrintWriter, so every writer appends
		// to one shared buffer.
		return new PrintWriter(buffer);
	}

	public boolean isCommitted() {
		return servletResponse.isCommitted();
	}

	public void reset() {}
	public void resetBuffer() {}
	public void setBufferSize(int size) {}
	public void setCharacterEncoding(String encoding) {}
	public void setContentLength(int length) {}
	public void setContentType(String type) {}
	public void setLocale(Locale locale) {}


	/**
	 * Scans the text one character at a time, copying text outside tags as is. After '<' the tag
	 * body collects in b until '>'. It is then parsed into an HtmlTag, possibly rewritten, and
	 * emitted as its toString plus '>'. onSubmit holds the current form's script from its opening
	 * tag to its closing tag.
	 */
	private String verifyHtmlFragment(Reader reader) throws IOException {
		StringBuffer verifiedBuffer = new StringBuffer();
		StringBuffer b = new StringBuffer();
		HtmlTag tag = null;
		boolean tag_started = false;
		String onSubmit = null;
		boolean ieUsed = userAgent.contains("msie");
		int ci;

		while( (ci=reader.read())>=0 ) {
			char ch = (char)ci;
			switch (ch) {
				case '<':
					tag_started = true;
					// The '<' is written at once, and the rebuilt tag body follows it later.
					verifiedBuffer.append(ch);
					break;

				case '>':
					if (tag_started)
						tag_started = false;
					if (b.length()>0) {
						tag = new HtmlTag(b.toString());
						b = new StringBuffer();
					} else
						verifiedBuffer.append(ch);
					break;
				case '!':
					// A '!' directly after '<' leaves tag mode, so comments and doctype
					// declarations are copied unparsed.
					if (tag_started && b.length()==0)
						tag_started=false;
					if (tag_started)
						b.append(ch);
					else
						verifiedBuffer.append(ch);
					break;
				default:
					if (tag_started)
						b.append(ch);
					else
						verifiedBuffer.append(ch);
			}
			if (tag!=null) {
				// For example, <form action="/x" onsubmit="go()"> becomes <span> and sets onSubmit
				// to go(). Without onsubmit, the portlet's runAction call is used instead.
				if ("form".equalsIgnoreCase(tag.name)) {
					tag.name = "span";
					if (tag.attrs.containsKey("onsubmit")) {
						onSubmit = tag.attrs.get("onsubmit");
						tag.attrs.remove("onsubmit");
					} else
						onSubmit = "runAction('a:"+portletId+":action:');";

					if (tag.attrs.containsKey("action"))
						tag.attrs.remove("action");
					if (tag.attrs.containsKey("enctype"))
						tag.attrs.remove("enctype");
					if (tag.attrs.containsKey("method"))
						tag.attrs.remove("method");
					if (tag.attrs.containsKey("target"))
						tag.attrs.remove("target");

				} else if ("/form".equalsIgnoreCase(tag.name)) {
					tag.name = "/span";
					// Inputs after the form's end get no submit script.
					onSubmit = null;

				} else {
					if ("input".equalsIgnoreCase(tag.name)) {
						// The type value is compared case-sensitively, unlike the tag name.
						if ("submit".equals(tag.attrs.get("type"))) {
							tag.attrs.put("type", "button");
							if (!tag.attrs.containsKey("value"))
								tag.attrs.put("value", "Ok");
							if(onSubmit!=null)
								tag.attrs.put("onclick", onSubmit);

						} else if (
							"text".equals(tag.attrs.get("type"))
							&& onSubmit!=null)
						{
							// Builds an onfocus script that registers a keypress listener calling
							// the form script when Enter (key code 13) is pressed. The IE branch
							// uses attachEvent and window.event; the other branch uses
							// addEventListener with capture off.
							StringBuffer onFocus = new StringBuffer();

							if(ieUsed)
								onFocus.append("this.attachEvent('onkeypress',")
								.append("function (e) {")
								.append(" if (window.event.keyCode == 13) {");
							else
								onFocus.append("this.addEventListener('keypress',")
								.append("function (e) {")
								.append(" if (e.keyCode == 13) {");

							// A leading "javascript:" prefix is dropped because the script runs
							// inside a function body.
							onFocus.append(
								onSubmit.startsWith("javascript:")
								? onSubmit.substring("javascript:".length())
								: onSubmit).append(";");

							onFocus.append(" }}");
							if(ieUsed)
								onFocus.append(");");
							else
								onFocus.append(",false);");

							String onl;
							if (tag.attrs.containsKey("onfocus"))
								onl = tag.attrs.get("onfocus");
							else
								onl = "";

							// Any existing onfocus script runs after the listener is registered.
							onFocus.append(onl);

							tag.attrs.put("onfocus", onFocus.toString());
						}
					}
				}
				verifiedBuffer.append(tag.toString()).append('>');
				tag = null;
			}
		}
		return verifiedBuffer.toString();
	}

	/**
	 * Parsed tag body: the name, a map of lowercased attribute names, bare options such as
	 * "checked", and whether the body ended with '/'.
	 */
	class HtmlTag {
		String name;
		HashMap<String, String> attrs;
		Vector<String> opts;
		boolean ended = false;

		/**
		 * Expects a non-empty body; the caller only builds a tag when b is not empty.
		 */
		public HtmlTag(String s) {
			if(s.charAt(s.length()-1)=='/') {
				ended = true;
				s = s.substring(0, s.length()-1);
			}
			Vector<String> tag_parts = new Vector<String>();
			{
				StringBuffer part = new StringBuffer();
				boolean isTextVal = false;
				// Splits on space, newline and tab, except inside double quotes; single quotes do
				// not protect spaces. Consecutive spaces produce empty parts, which are dropped
				// when options are collected.
				for(char ch:s.toCharArray())
					switch (ch) {
						case ' ': case '\n': case '\t':
							if(isTextVal) {
								part.append(ch);
							} else {
							tag_parts.add(part.toString().trim());
							part = new StringBuffer();
							}
							break;
						case '"': isTextVal = !isTextVal; //и без break;
						default:
							part.append(ch);
					}
				tag_parts.add(part.toString().trim());
			}
			name = tag_parts.firstElement();
			attrs = new HashMap<String, String>();
			opts = new Vector<String>();
			for(int i=1; i<tag_parts.size(); i++) {
				String attr = tag_parts.get(i);
				// Parts without '=', or starting with it, become options unless empty.
				int eq = attr.indexOf('=');
				if(eq>0) {
					if(eq<attr.length()) {
						String val = attr.substring(eq+1);
						// Strips the first and last characters when the value starts with a quote,
						// e.g. "x" becomes x. A value of exactly two characters, such as "",
						// becomes empty.
						if(val.length()>1
							&& (val.charAt(0)=='"' || val.charAt(0)=='\''))
						{
							if(val.length()>2)
								val=val.substring(1,val.length()-1);
							else
								val="";
						}
						attrs.put(attr.substring(0, eq).toLowerCase(), val);
					} else
						attrs.put(attr.substring(0, eq).toLowerCase(), "");
				} else
					if(!"".equals(attr))
						opts.add(attr);
			}
		}

		/**
		 * Attributes come out in HashMap order with each value in double quotes, then options,
		 * then '/' if self-closing. For example, input type='text' disabled/ is rebuilt as input
		 * type="text" disabled/.
		 */
		public String toString() {
			StringBuffer ret = new StringBuffer();
			ret.append(name);
			if(!attrs.isEmpty())
				for(String key:attrs.keySet())
					ret.append(' ').append(key).append('=')
					.append('"').append(attrs.get(key)).append('"');
			if(!opts.isEmpty())
				for(String opt:opts)
					ret.append(' ').append(opt);
			if(ended)
				ret.append('/');
			return ret.toString();
		}
	}

	/**
	 * Header and status queries report nothing, matching the header setters that do nothing.
	 */
	public String getHeader(String name) {
		return null;
	}

	public Collection<String> getHeaderNames() {
		return null;
	}

	public Collection<String> getHeaders(String name) {
		return null;
	}

	public int getStatus() {
		return 0;
	}
}
