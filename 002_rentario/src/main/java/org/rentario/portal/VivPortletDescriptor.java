/*
 * Builds a portlet descriptor from a portlet.xml deployment file. The file is read either from a
 * path or through a servlet or portlet context, using the context name held by the parent record
 * loaded from a database row. Parsing fills the supported window states and modes, the listened
 * events, the init parameters and the read-only preference names. It also copies preference values
 * into the inherited data store, except for names the store already held. Static lookups query the
 * portlet table and build one descriptor per row, choosing the constructor by the runtime type of
 * the context object.
 */
package org.rentario.portal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.portlet.PortletContext;
import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.PortletTable;
import org.rentario.portlet.container.PortletDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VivPortletDescriptor
  extends AbstractPortletDescriptor
  implements PortletDescriptor, Serializable
{ private static final long serialVersionUID = 1L;
  /**
   * Filled only during parsing, from window-state texts found anywhere under supports elements;
   * repeated states are kept as separate entries.
   */
  Vector<String> supportStates = new Vector<String>();
  /**
   * Filled only during parsing, from portlet-mode texts found anywhere under supports elements.
   */
  Vector<String> supportModes = new Vector<String>();
  /**
   * Names taken from supported-processing-event elements; setListenEvents swaps in a different
   * vector rather than copying into this one.
   */
  Vector<String> events = new Vector<String>();
  /**
   * Maps init parameter name to value; a later init-param with the same name overwrites the
   * earlier one.
   */
  Hashtable<String, String> init_params = new Hashtable<String, String>();
  /**
   * Names of preferences marked read-only; the empty string appears here when such a preference
   * has no name element.
   */
  Vector<String> readOnly = new Vector<String>();

  /**
   * Exact, case-sensitive match against the parsed texts, including any whitespace around them in
   * the XML.
   */
  @Override
  public boolean supportMode(String mode)
  { return supportModes.contains(mode);}
  
  @Override
  public boolean supportState(String state)
  {return supportStates.contains(state);}
  
  @Override
  public String getInitParameter(String name)
  {return init_params.get(name);}
  
  /**
   * Keys come back in Hashtable order, not in the order they appear in the descriptor.
   */
  @Override
  public Enumeration<String> getInitParameterNames()
  {return init_params.keys();}

  /**
   * Both flags are cleared first so that loadFromStream can turn them on only from the Restricted
   * and RentarioLocalResource init parameters. A missing file is rethrown as DoceException
   * carrying its absolute path, and loadFromStream closes the stream.
   */
  public VivPortletDescriptor(String path) throws DoceException
  { super.setRestricted(false); super.setLocalResource(false);
    File descrFile = new File(path);
    try
    { InputStream in = new FileInputStream(descrFile);
      loadFromStream(in); }
    catch (FileNotFoundException e)
    { throw new DoceException("Дескриптор приложения не найден "
        .concat(descrFile.getAbsolutePath()));}}

  /**
   * After the parent constructor has consumed the row, its context name is prefixed to the
   * resource path; for example, "/app" gives "/app/WEB-INF/portlet.xml".
   */
  public VivPortletDescriptor(ResultSet rs, ServletContext context)
  throws DoceException, SQLException
  { super(rs);
    loadFromStream(context.getResourceAsStream(
      super.getContextName().concat("/WEB-INF/portlet.xml")));}

  /**
   * Same as the servlet variant, but the resource is resolved through the portlet context.
   */
  public VivPortletDescriptor(ResultSet rs, PortletContext context)
  throws DoceException, SQLException
  { super(rs);
    loadFromStream(context.getResourceAsStream(
      super.getContextName().concat("/WEB-INF/portlet.xml")));}

  /**
   * The stream is decoded as UTF-8 whatever the XML declares, because a Reader is handed to the
   * parser. Any parser setup or parse failure becomes a DoceException with the cause, and the
   * stream is closed either way. Only direct element children of the root are examined.
   */
  private void loadFromStream(InputStream in) throws DoceException
  { Document doc = null;
    try
    { DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
      // descriptors must not pull in external entities or DTDs
      df.setFeature("http://xml.org/sax/features/external-general-entities", false);
      df.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      df.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder docBuilder = df.newDocumentBuilder();
      doc = docBuilder.parse(new InputSource(new InputStreamReader(in,"UTF-8"))); }
    catch (Exception e)
    { throw new DoceException("?",e); }
    finally
    { if (in != null) try { in.close(); } catch (IOException e) {} }
      
    // Names already in the data store before parsing; these keep their stored values instead of
    // the values from the file.
    Vector<String> noReplace = data.getItems();
    Element root = doc.getDocumentElement();
    NodeList root_nl = root.getChildNodes();
    for (int i = 0; i < root_nl.getLength(); i++)
    { if (root_nl.item(i).getNodeType()==Node.ELEMENT_NODE)
      { Element r = (Element)(root_nl.item(i));
        // portlet-name sets the title only when no title is set yet.
        if (r.getNodeName().equals("portlet-name"))
        { if (getTitle() == null) setTitle(r.getTextContent());}
        else if (r.getNodeName().equals("portlet-class"))
          setClassPath(r.getTextContent());
	else if (r.getNodeName().equals("init-param"))
        { NodeList nl = r.getElementsByTagName("name");
          String nm = null;
          if (nl != null) nm = nl.item(0).getTextContent();
          if (nm == null) nm = "init-param";
          // Every value element rewrites the same key, so an init-param with two values keeps only
          // the last one.
          nl = r.getElementsByTagName("value");
          if (nl != null)
          { for (int j=0; j<nl.getLength(); j++)
            { String val = nl.item(j).getTextContent();
              if (val==null) val="";
              init_params.put(nm,val);}}
          else init_params.put(nm,"");}
        else if (r.getNodeName().equals("supports"))
        { NodeList nl = r.getElementsByTagName("window-state");
          if (nl != null) 
          { for (int j=0; j<nl.getLength(); j++)
              supportStates.add(nl.item(j).getTextContent());}
          nl = r.getElementsByTagName("portlet-mode");
          if (nl != null)
          { for (int j=0; j<nl.getLength(); j++)
              supportModes.add(nl.item(j).getTextContent());}}
        else if (r.getNodeName().equals("supported-processing-event"))
        { NodeList nl = r.getElementsByTagName("name");
          if (nl != null)
          {for (int j=0; j<nl.getLength(); j++) 
            events.add(nl.item(j).getTextContent());}}
        else if (r.getNodeName().equals("portlet-preferences"))
        { NodeList nl = r.getElementsByTagName("preference");
          if (nl != null)
          { for (int j=0; j<nl.getLength(); j++)
            { String name = "", value=null;
              // A preference is writable unless it has a read-only element whose text is not "false".
              boolean ro = false;
              // Only direct element children of a preference are read. With several value elements
              // the last one wins, and a preference without a value stores null.
              NodeList pnl = nl.item(j).getChildNodes();
              for (int jj = 0; jj < pnl.getLength(); jj++)
              { if (pnl.item(jj).getNodeType()==Node.ELEMENT_NODE)
                { if(pnl.item(jj).getNodeName().equals("name"))
                    name=pnl.item(jj).getTextContent();
                  else if(pnl.item(jj).getNodeName().equals("value"))
                    value=pnl.item(jj).getTextContent();
                  else if(pnl.item(jj).getNodeName().equals("read-only"))
                    ro = !"false".equals(pnl.item(jj).getTextContent());}}
              // Names held before parsing are not overwritten, but their read-only flag is still
              // recorded.
              if (!noReplace.contains(name)) data.setString(name,value); 
              if (ro) readOnly.add(name);}}}}}
    // The Restricted and RentarioLocalResource init parameters enable their flags only when their
    // value is exactly "1".
    if(this.isRestrictedInCode()) this.setRestricted(true);
    if ("1".equals(getInitParameter("RentarioLocalResource")))
      this.setLocalResource(true);}

  public boolean isReadOnlyValue(String name)
  {return readOnly.contains(name);}

  public boolean isRestrictedInCode()
  {return "1".equals(getInitParameter("Restricted"));}

  /**
   * The connection argument is ignored; saving is delegated to the parent.
   */
  public void store(Connection c) throws DoceException
  {super.save();}

  public String getUniversalID()
  {return new DoceUID(super.getID()).toString();}

  /**
   * Returns the live vector, so changes made by callers alter this descriptor.
   */
  public Vector<String> getListenEvents()
  { return events;}

  public void setListenEvents(Vector<String> listenEvents)
  { events = listenEvents;}

  /**
   * Returns null instead of throwing when the data store reports an error for the name.
   */
  public Vector<String> getValues(String preference)
  { try { return data.getStrings(preference); }
    catch (DoceException e) { return null;}}

  public Vector<String> getValuesNames()
  { return data.getItems();}

  /**
   * Selects every portlet row, adding a RESTRICTED = 0 condition when restricted portlets are to
   * be hidden. Each row builds a descriptor that reads its portlet.xml through the given context;
   * anything that is not a PortletContext is cast to ServletContext. SQL errors become a
   * DoceException, and the statement is closed even when a row fails to load.
   */
  public static List<VivPortletDescriptor> getRegistered(boolean showRestricted, Object context)
  throws DoceException
  { ArrayList<VivPortletDescriptor> ret = new ArrayList<VivPortletDescriptor>();
    PortletTable t = new PortletTable();
    t.addToResult(PortletTable.ITEMS.ANY,t);
    if (!showRestricted) t.getWhere().addEqual(t,PortletTable.ITEMS.RESTRICTED,0);
    PreparedStatement st = t.prepareSelect();
    try
    { try { ResultSet rs = st.executeQuery();
        while (rs.next())
        { if (context instanceof PortletContext)
            ret.add(new VivPortletDescriptor(rs, (PortletContext)context));
          else
            ret.add(new VivPortletDescriptor(rs, (ServletContext)context));}
        rs.close();}
      finally { st.close();}}
    catch (SQLException e) { throw new DoceException("", e);}
    return ret;}

  public void delete() throws DoceException {remove();}

  public static VivPortletDescriptor get(String appId, PortletContext context) throws DoceException {
    return _get(appId, context);}
  public static VivPortletDescriptor get(String appId, ServletContext context) throws DoceException {
    return _get(appId, context);}
  /**
   * Matches the UID column against the bytes of appId parsed as a DoceUID, uses only the first
   * row, and returns null when nothing matches. Unlike getRegistered, the ServletContext check
   * comes first here.
   */
  private static VivPortletDescriptor _get(String appId, Object context) throws DoceException {
    VivPortletDescriptor ret = null;
    try {
      PortletTable pt = new PortletTable();
      PreparedStatement st = pt.addToResult(PortletTable.ITEMS.ANY, pt)
          .setWhere(Condition.createAnd().addEqual(pt, PortletTable.ITEMS.UID, new DoceUID(appId).getBytes()))
          .prepareSelect();
      try {
        ResultSet rs = st.executeQuery();
        if (rs.next())
          if (context instanceof ServletContext)
            ret = new VivPortletDescriptor(rs, (ServletContext)context);
          else
            ret = new VivPortletDescriptor(rs, (PortletContext)context);
        rs.close();
      } finally {
        st.close();
      }
    } catch (SQLException e) {
      throw new DoceException("", e);
    }
    return ret;
  }
}
