/*
 * Serves the site logo image for GET requests, caching one entry per value of the
 * "org.rentario.multihome.valve" request attribute. An entry is built from the base64 logo string
 * in the site profile, falling back to /img/logo.gif bundled with the web application. A cached
 * entry older than two minutes is checked against the profile's modification date and rebuilt when
 * the profile is newer. A matching If-None-Match header gets a 304 reply, and any exception
 * redirects to ./img/logo.gif.
 */
package org.rentario.portal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.apache.tika.Tika;
import org.rentario.DoceException;
import org.rentario.base.DoceSiteProfile;
import org.rentario.base.Rentario;
import org.rentario.ecm.DoceProfile;

/**
 * Servlet implementation class PortalLogo
 */
public class PortalLogo extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(PortalLogo.class);
    /**
     * Shared by all requests. Lookup, building and freshness checks all run while holding this
     * table's lock.
     */
    private static Hashtable<String,Logo> profiles = new Hashtable<String, Logo>();
    /**
     * @see HttpServlet#HttpServlet()
     */
    public PortalLogo() {
        super();
    }

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		try{
			String valve = (String)request.getAttribute("org.rentario.multihome.valve");
			String key;
			// A missing attribute maps to the key "".
			if(valve==null) key = "";
			else key = valve;
			Logo logo = null;
			synchronized(profiles){
				logo = profiles.get(key);
				if(logo==null){
					DoceProfile siteProfile = Rentario.getSiteProfile();
					String encoded = 
						siteProfile.getString(DoceSiteProfile.IMG_LOGO.toString());
					if(encoded==null)logo = new Logo(new byte[0]);
					else {
						logo = new Logo(Base64.decodeBase64(encoded.getBytes("UTF-8")));
					}
					// The image is empty when the profile has no logo string or the string decodes
					// to no bytes.
					if(logo.img.length==0){
						InputStream in = request.getServletContext().getResourceAsStream("/img/logo.gif");
						try{
							ByteArrayOutputStream buffer = new ByteArrayOutputStream();
							int value;
							while((value = in.read())>=0) buffer.write(value);
							logo = new Logo(buffer.toByteArray());
						}finally{
							in.close();
						}
					}
					profiles.put(key, logo);
				}else if(logo.stamp+120000<System.currentTimeMillis()){
					// check update logo
					java.util.Date dbModified = ExtRentario.getLogoDate();
					// Reached once the cached stamp is over 120000 ms (two minutes) old. Without a
					// newer profile date, only the stamp is reset, so the next check comes two
					// minutes later.
					if(dbModified!=null){
						if(dbModified.getTime()>logo.modified){
							// built again as on the first request, with its fallback image
							profiles.remove(key);
							// The recursive call re-enters the synchronized block on the same
							// thread, which Java monitors allow, and then finds no entry for the
							// key.
							doGet(request, response);
							return;
						}else{
							logo.setStamp();
						}
					}else{
						logo.setStamp();
					}
				}
			}
			String etag = 
				request.getHeader("If-None-Match");
			if(etag!=null){
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Client request updates for ETag %s", etag));
				}
				// Exact string comparison, including the surrounding quotes of the stored ETag.
				if(etag.equals(logo.etag)){
					response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					if (LOG.isDebugEnabled()) {
						LOG.debug("send not modified");
					}
					return;
				}
			}
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType(logo.contentType);
			response.setContentLength(logo.img.length);
			response.setHeader("Content-disposition",
					String.format("attachment; filename=%s",
							 logo.filename));
			// Clients may cache the logo for 300 seconds.
			response.setHeader("Cache-Control",
					"private, max-age="+
					(300));		
			response.setHeader("ETag", logo.etag);
			response.getOutputStream().write(logo.img);
			response.flushBuffer();
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("send %s as %s with ETag %s",
						logo.filename,
						logo.contentType,
						logo.etag));
			}
		}catch(Exception e){
			// On any failure, the stack trace is printed and the client is redirected to the
			// static image.
			e.printStackTrace();
			response.sendRedirect("./img/logo.gif");
		}
	}

	/**
	 * Image bytes plus their derived metadata. stamp is the time of creation or of the last
	 * freshness check.
	 */
	private static class Logo{
		long stamp;
		String etag = null;
		long modified = 0;
		String contentType = null;
		String filename = null;
		byte[] img = null;
		
		public Logo(byte[] bs) throws DoceException, IOException {
			if(bs==null) img = new byte[0];
			else img = bs;
			// An empty image keeps etag, contentType and filename null and modified at 0.
			if(img.length>0){
				java.util.Date dbModified = ExtRentario.getLogoDate();
				if(dbModified!=null){
					modified = dbModified.getTime();
				}
				Tika tika = new Tika();
				// Tika detects the type from the bytes themselves. The file extension follows the
				// suffix of the type: "image/png" gives logo.png, and unknown types give
				// logo.image.
				contentType = tika.detect(new ByteArrayInputStream(bs));
				StringBuffer sb = new StringBuffer().append("logo.");
				if(contentType.endsWith("gif")){
					filename = sb.append("gif").toString();
				}else if(contentType.endsWith("jpeg")){
					filename = sb.append("jpg").toString();
				}else if(contentType.endsWith("png")){
					filename = sb.append("png").toString();
				}else
					filename = sb.append("image").toString();
				// The ETag is "LOGO" plus the modified time in hex, in quotes. For example,
				// modified 255 gives "LOGOff".
				etag = new StringBuffer()
					.append('"')
					.append("LOGO")
					.append(Long.toHexString(modified))
					.append('"').toString();
			}
			setStamp();
		}
		
		public void setStamp(){
			stamp = System.currentTimeMillis();
		}
		
	}
	/**
	 * Gives the modification date of the "SITE_PROFILE" profile through the inherited
	 * getProfileModified.
	 */
	private static class ExtRentario extends Rentario {
		static Date getLogoDate() 
			throws DoceException{
			return 
				getProfileModified("SITE_PROFILE");
		}
	}
}
