/*
 * Renders a DoceDocument as PDF, HTML, RTF or raw XML. A DOM is first built from the document for
 * the chosen target, then either fed through Apache FOP or written out with a JAXP transformer.
 * The HTTP entry point picks the target from the response's content type and reports failures as a
 * 500 error with a short origin trace. PDF and RTF runs share one static lock, and the FOP factory
 * is configured from a file path taken from the portal properties.
 */
package org.rentario.portal.fop;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import javax.naming.NamingException;
import javax.portlet.PortalContext;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.rentario.ecm.DoceDocument;
import org.rentario.portlet.container.VivPortalContext;
import org.rentario.utils.DoceDocBuilder;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DoceDocRenderer {
  /**
   * Target codes passed both to DoceDocBuilder.build and to the switch in transform; any other
   * value builds the DOM but writes nothing.
   */
  public final static int TARGET_PDF = 0;
  public final static int TARGET_HTML = 1;
  public final static int TARGET_RTF = 2;
  public final static int TARGET_XML = 3;

  /**
   * Class-wide monitor shared by every renderer instance, so only one PDF or RTF FOP run from this
   * class happens at a time.
   */
  private static Object inUse = new Object();

  private TransformerFactory tFactory = null;

  private VivPortalContext portal = null;

  /**
   * The portal context must be a VivPortalContext, since its properties supply the FOP
   * configuration and XSL paths.
   */
  public DoceDocRenderer(PortalContext p,
  		Locale l)
  throws IOException, NamingException, SQLException {
    portal = (VivPortalContext)p;
    tFactory = TransformerFactory.newInstance();
  }

  /**
   * Content types are compared case-insensitively. Any type other than application/pdf, text/html
   * or text/xml, for example application/rtf, renders RTF. The response's content type must be set
   * before this call.
   */
  public void transform(DoceDocument doc,Connection c,HttpServletResponse response) throws Exception {
    String target=response.getContentType();
    try {
      if (target.equalsIgnoreCase("application/pdf")) {
        transform(TARGET_PDF, doc, c, response.getOutputStream() );
      }else if (target.equalsIgnoreCase("text/html") ) {
          transform(TARGET_HTML, doc, c, response.getOutputStream() );
      }else if (target.equalsIgnoreCase("text/xml") ) {
          transform(TARGET_XML, doc, c, response.getOutputStream() );
      }else {
          transform(TARGET_RTF, doc, c, response.getOutputStream() );
      }
    } catch (Exception e) {
      // The error text names the class that threw and the first org.rentario frame, e.g. "msg in X
      // org.rentario.A:run (42)".
      StackTraceElement[] els = e.getStackTrace();
      String m = e.getMessage()+" in "+els[0].getClassName();
      for (int i=0; i<els.length; i++) {
        if (els[i].getClassName().startsWith("org.rentario.")) {
            m = m + "    " +els[i].getClassName()+":"+els[i].getMethodName()+
            " ("+els[i].getLineNumber()+")";
            break;
        }
      }
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,m);
    }
  }

  /**
   * Creates a new factory on every call and applies the configuration file named by
   * rentario.fop-xconf. If that configuration gives no base URL, the file's directory becomes both
   * the base and the font base; for example, "/etc/fop/fop.xconf" gives "/etc/fop". Any failure is
   * printed, and the partly configured factory is still returned.
   */
  private FopFactory initRenderer()
  throws IOException, SAXException {
    FopFactory fopFactory = FopFactory.newInstance();
    try {
      String xconf = portal.getProperty("rentario.fop-xconf");
      DefaultConfigurationBuilder cfgBuilder = new DefaultConfigurationBuilder();
      Configuration cfg = cfgBuilder.buildFromFile(new File(xconf));
      fopFactory.setUserConfig(cfg);
      if (fopFactory.getBaseURL() == null || "".equals(fopFactory.getBaseURL())) {
        String base = xconf.substring(0,xconf.lastIndexOf(File.separatorChar));
        fopFactory.setBaseURL(base);
        fopFactory.getFontManager().setFontBaseURL(base);
      }
      fopFactory.setBreakIndentInheritanceOnReferenceAreaBoundary(true);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return fopFactory;
  }

  public void transform(int target, DoceDocument doc,Connection c,
            OutputStream output) throws Exception {
    FopFactory fopFactory = initRenderer();
    DoceDocBuilder ddb = new DoceDocBuilder(doc);
    // The DOM is built before the target is checked, so it is created even for target codes the
    // switch does not handle.
    Document domdoc = ddb.build(target, c);
    Fop fop = null;
    switch (target) {
      case (DoceDocRenderer.TARGET_PDF) :
        synchronized(inUse) {
          fopFactory = initRenderer();
          fop = fopFactory.newFop(org.apache.fop.apps.MimeConstants.MIME_PDF, output);
          Transformer transformer = tFactory.newTransformer();
          // An identity transform turns the DOM into SAX events that FOP consumes, writing the PDF
          // straight to output.
          Result res = new SAXResult(fop.getDefaultHandler());
          transformer.transform(new DOMSource(domdoc), res);
        }
        break;
      case (DoceDocRenderer.TARGET_HTML) :
        // HTML output needs the XSL file named by rentario.fo2html-xsl; a missing file raises an
        // exception.
        File xslt = new File(portal.getProperty("rentario.fo2html-xsl"));
        if (xslt.exists()) {
          // Applies the configured stylesheet to the built DOM and streams the result to output.
          Transformer transformer = tFactory.newTransformer(new StreamSource(xslt));
          Result res = new StreamResult(output);
          transformer.transform(new DOMSource(domdoc), res);
        } else throw new Exception("XSL file not exists: "+ xslt.getPath());
        break;
      case (DoceDocRenderer.TARGET_RTF) :
        synchronized(inUse) {
          fopFactory = initRenderer();
          fop = fopFactory.newFop(org.apache.fop.apps.MimeConstants.MIME_RTF, output);
          Transformer transformer = tFactory.newTransformer();
          // Same pipeline as PDF, but FOP is created for the RTF MIME type.
          Result res = new SAXResult(fop.getDefaultHandler());
          transformer.transform(new DOMSource(domdoc), res);
        }
        break;
      case (DoceDocRenderer.TARGET_XML) :
        // An identity transform serializes the built DOM to output unchanged.
        Transformer transformer = tFactory.newTransformer();
        Result res = new StreamResult(output);
        transformer.transform(new DOMSource(domdoc), res);
        break;
    }
  }
}
