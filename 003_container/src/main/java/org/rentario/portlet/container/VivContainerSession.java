/*
 * Keeps the per-user state of one portlet window (mode, window state, render parameters,
 * preferences, and any pending action error) and runs the action, event, resource and render
 * phases against a portlet it loads lazily. The action and event phases update mode and state from
 * the portlet's response, while render reads them to build the render request. An exception caught
 * in action is stored and shown once by the next render instead of calling the portlet. Fields
 * marked transient are empty after deserialization, so restoreContext must supply the portal,
 * servlet context and HTTP request before getPortlet or getPortletSession run.
 */
package org.rentario.portlet.container;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.portlet.Portlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.ResourceServingPortlet;
import javax.portlet.WindowState;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class VivContainerSession implements Serializable{
	private static final long serialVersionUID = 3289945860443882256L;
	private PortletPreferences _portletPreferences=null;
	private PortletDescriptor _portletDescriptor;
	/**
	 * Caching settings handed to every render response; getExpirationTime reads its expiration
	 * time back.
	 */
	private VivCacheControl _cacheCtrl;
	private String _portletID;
	/**
	 * True until the first render finishes, whether or not that render succeeded.
	 */
	private boolean _isNew;
	/**
	 * Created on demand by getPortletSession and reused afterwards.
	 */
	private VivPortletSession vivPortletSession = null;

	protected VivPortletMode mode = new VivPortletMode();
	protected VivWindowState state = new VivWindowState();
	/**
	 * Filled from the portal's stored parameters just before a render or action request is built;
	 * render clears it right after.
	 */
	private Map<String, String[]> renderParameterMap = Collections.synchronizedMap(new HashMap<String, String[]>());
	/**
	 * Set from the URL parameters at render, and from the mode and render parameters at the end of
	 * a successful action.
	 */
	private String renderQueryString = null;

	/**
	 * Transient, so these are null after deserialization until restoreContext sets them again.
	 */
	private transient VivPortalContext _portal=null;
	private transient ServletContext _servletContext=null;
	private transient HttpServletRequest _httpRequest=null;

	/**
	 * Stack trace of the last failure, consumed and reset by doRenderWithErrors; being transient,
	 * it does not survive serialization.
	 */
	private transient StringWriter actionError = null;
	private transient String actionErrMsg = null;
	
	public VivContainerSession(String portId,VivPortalContext portal, PortletPreferences portletPreferences,
			PortletDescriptor portletDescriptor) throws PortletException{
		_isNew=true;

		_portal = portal;

		_portletPreferences = portletPreferences;		
		_portletDescriptor = portletDescriptor;
		_portletID=portId;
		_cacheCtrl = new VivCacheControl();
		// Registers this session with the portal once per event name the descriptor listens to; a
		// failure is printed and construction still completes.
		try{
		    Vector<String> evs = _portletDescriptor.getListenEvents();
		    for(String ev:evs){
			_portal.addEventListener(ev,this);
		    }
		}
		catch (Exception ae){
		    ae.printStackTrace();
		}
	}
	
	void render(HttpServletRequest request, HttpServletResponse response, String params){
		WindowState ws=state.get();
		// A double-window state is resolved per request: the request attribute WS_PREVIEW equal to
		// "1" gives the preview state, and anything else gives the navigator state.
		if(ws==VivJspPortlet.WS_DOUBLEWIN){
			if("1".equals(request.getAttribute("WS_PREVIEW")))
				ws=VivJspPortlet.WS_PREVIEW;
			else
				ws=VivJspPortlet.WS_NAVIGATOR;
		}
		// The stored parameters are copied in before the render request is built and cleared right
		// after, so they are present only while that request is constructed; the portal's copy is
		// kept.
		storeRenderParameters(false);
		VivRenderRequest renderRequest=new VivRenderRequest(request,params,mode.getMode(),ws,this);
		renderParameterMap.clear();
		renderQueryString = params;

		VivRenderResponse renderResponse=null;
		try{
		    renderResponse=new VivRenderResponse(response,renderRequest,_cacheCtrl);

		    request.setAttribute("javax.portlet.config", portletConfig);
		    request.setAttribute("javax.portlet.response", renderResponse);
		    request.setAttribute("javax.portlet.request", renderRequest);

		    doRenderWithErrors(renderRequest, renderResponse);
		    
		    // A title set by the portlet during render is written to the preferences, where
		    // getPortletTitle reads it back.
		    String newTitle=renderResponse.getTitle();
		    if(newTitle!=null)
			    _portletPreferences.setValue("javax.portlet.title", newTitle);
		}
		catch (Exception e) {
		    e.printStackTrace();
		    // The inner catch also absorbs the case where the response itself failed to be created
		    // and the writer cannot be reached.
		    try{
			renderResponse.getWriter().write("Ошибка приложения: "+escapeHtml(e.getMessage()));
		    }catch(Exception e2){}
		    
		}
		
		_isNew=false;
	}

	protected Vector<String> viewItems=new Vector<String>();
	protected Vector<String> navigatorItems=new Vector<String>();
	protected Vector<String> editItems=new Vector<String>();
	
	/**
	 * When an earlier action failed, prints that error instead of calling the portlet; otherwise
	 * renders and turns a PortletException into an error block with a button that runs the reinit
	 * action for this portlet ID.
	 */
	private void doRenderWithErrors(VivRenderRequest req, VivRenderResponse res)throws IOException{
	    PrintWriter pw = null;
	    // Detailed stack traces are shown only in the preview or maximized state, where there is
	    // room for them.
	    boolean isMax= (req.getWindowState() == VivJspPortlet.WS_PREVIEW)|(req.getWindowState()==WindowState.MAXIMIZED);
	    if(actionError != null ){
		pw = res.getWriter();
		pw.print("<h3>Ошибка приложения</h3><p>");
		pw.print(escapeHtml(actionErrMsg));
		pw.print("</p>");
	    }else {
		try{
		    getPortlet().render(req, res);
		}
		catch(PortletException e){
		    // Reuses the action error field so that the detail block below can print this trace
		    // the same way.
		    actionError = new StringWriter();
		    e.printStackTrace(new PrintWriter(actionError));
		    pw = res.getWriter();
		    pw.print("<h3>Ошибка приложения</h3><p>");
		    pw.print(escapeHtml(e.getMessage()));
		    pw.print("</p>");
		    pw.print("<input type=\"button\" value=\"Перезагрузить приложение\" ");
		    pw.print("onClick=\"runAction('reinit:");
		    pw.print(_portletID);
		    pw.print("');\">");

		}
	    }
	    // pw is non-null only when an error was printed, so a successful render never gets the
	    // detail block.
	    if((pw != null)& isMax){
		pw.print("<p>Подробное описание ошибки:</p>");
		pw.print("<div style=\"overflow:auto;width:95%;height:100pt;\"><code>");
		pw.print(escapeHtml(actionError.toString()));
		pw.print("</code></div>");
	    }
	    // Clearing here makes a stored action error appear in exactly one render.
	    actionError = null;
	}

	/**
	 * Escapes the five HTML-significant characters, and null yields the text "null". Example: a<b
	 * becomes a&lt;b.
	 */
	private static String escapeHtml(String text){
	    if(text == null)
		return String.valueOf(text);
	    StringBuilder sb = new StringBuilder(text.length());
	    for(int i = 0; i < text.length(); i++){
		char c = text.charAt(i);
		switch(c){
		    case '&': sb.append("&amp;"); break;
		    case '<': sb.append("&lt;"); break;
		    case '>': sb.append("&gt;"); break;
		    case '"': sb.append("&quot;"); break;
		    case '\'': sb.append("&#39;"); break;
		    default: sb.append(c);
		}
	    }
	    return sb.toString();
	}
	
	/**
	 * Calls the portlet's serveResource with the current mode and state; neither the mode nor the
	 * state is changed.
	 */
	void serve(HttpServletRequest request,HttpServletResponse response, String params)throws IOException{
		VivResourceRequest req = new VivResourceRequest(request,params,mode.getMode(),state.get(),this);
		VivResourceResponse res = new VivResourceResponse(response,this,req);

		request.setAttribute("javax.portlet.config", portletConfig);
		request.setAttribute("javax.portlet.request", req);
		request.setAttribute("javax.portlet.response", res);

		try {
			// A portlet without resource support answers 501, and any exception during serving
			// answers 500.
			if(getPortlet() instanceof ResourceServingPortlet){
				((ResourceServingPortlet)getPortlet()).serveResource(req, res);
			}else{
				System.err.println("portlet "+getPortlet().getClass().getCanonicalName()
						+" not implement ResourceServingPortlet interface");
				response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Runs processAction and then applies the window state and mode the portlet asked for; any
	 * exception is stored for the next render instead of propagating.
	 */
	void action(HttpServletRequest request,HttpServletResponse response, String params){
	    try{

		// Passing true also removes this portlet's parameters from the portal after copying them,
		// so they are used once.
		storeRenderParameters(true);
		VivActionRequest actRequest = new VivActionRequest(request,params,mode.getMode(),state.get(),this);
		WindowState newState=actRequest.getWindowState();
		if(!state.equals(newState)){
		    // Maximized and double-window requests are delegated to the portal's expandPortlet
		    // instead of being stored locally; any other new state is stored. The same rule runs
		    // again after processAction for the state the response asks for.
		    if((newState == WindowState.MAXIMIZED) || (newState == VivJspPortlet.WS_DOUBLEWIN))
			_portal.expandPortlet(_portletID);
		    else
			state.set(newState);
		}
		VivActionResponse actResponse = new VivActionResponse(response,actRequest,this);
		request.setAttribute("javax.portlet.config", portletConfig);
		request.setAttribute("javax.portlet.request", actRequest);
		request.setAttribute("javax.portlet.response", actResponse);
		getPortlet().processAction(actRequest,actResponse);

		newState=actResponse.getWindowState();
		if(!state.equals(newState)){
		    if((newState==WindowState.MAXIMIZED) || (newState == VivJspPortlet.WS_DOUBLEWIN))
			_portal.expandPortlet(_portletID);
		    else
			state.set(newState);
		}

		mode.set(actResponse.getPortletMode());

		// The URL object is built only to serialize the mode plus the new render parameters into
		// renderQueryString. For example, EDIT mode sets the mode property to "edit".
		VivResourceURL dummyUrl=new VivResourceURL(_portletID, request);
		if(mode.getMode()==PortletMode.EDIT)
			dummyUrl.setProperty("portlet.mode","edit");
		else if(mode.getMode()==PortletMode.HELP)
			dummyUrl.setProperty("portlet.mode","help");
		else
			dummyUrl.setProperty("portlet.mode", "view");
		dummyUrl.parameters.putAll(actResponse.getRenderParameterMap());
		renderQueryString = dummyUrl.getSingleParameter();
	    }catch(Exception e){
		actionError = new StringWriter();
		e.printStackTrace(new PrintWriter(actionError));
		actionErrMsg = e.getMessage();
	    }
	}
	
	/**
	 * Delivers an event to the portlet and applies the resulting window state and mode under the
	 * same rules as action.
	 */
	void event(VivEvent event, HttpServletRequest request,String params){
	    	VivEventRequest eRequest=new VivEventRequest(request,params,mode.getMode(),state.get(),this,event);
		// Events have no HTTP response of their own, so the response is created without one.
		VivEventResponse eResponse = new VivEventResponse(null,eRequest,this);
		request.setAttribute("javax.portlet.config", portletConfig);
		request.setAttribute("javax.portlet.request", eRequest);
		request.setAttribute("javax.portlet.response", eResponse);
		try {
		    if(getPortlet() instanceof PortletEventListener){
			((PortletEventListener)getPortlet()).handleEvent(eRequest, eResponse);
		    }else{
			System.err.println("portlet "+getPortlet().getClass().getCanonicalName()
					+" defined as event listener by not implement PortletEventListener interface");
		    }
		}
		catch (Exception e) {
		    e.printStackTrace();
		    // On failure the method returns before touching the state or mode, so they stay as
		    // they were.
		    return;
		}
		// A portlet that is not an event listener only gets a log line, and the state and mode are
		// still taken from its untouched response.
		WindowState newState=eResponse.getWindowState();
		if(!state.equals(newState)){
		    if((newState==WindowState.MAXIMIZED)  || (newState == VivJspPortlet.WS_DOUBLEWIN))
			_portal.expandPortlet(_portletID);
		    else
			state.set(newState);
		}
		mode.set(eResponse.getPortletMode());
	}
	
	public String getPortletTitle() {
		return _portletPreferences.getValue("javax.portlet.title", "Без имени");
	}	
	public String getPortletID() {
		return _portletID;
	}
	/**
	 * EDIT and HELP are supported when the descriptor declares them or when an editPage or
	 * helpPage init parameter exists; every other mode is reported as supported.
	 */
	public boolean supportMode(PortletMode mode){
		boolean ret=false;
		if(mode==PortletMode.EDIT){
			ret = _portletDescriptor.supportMode("EDIT");
			if(!ret)
				ret=_portletDescriptor.getInitParameter("editPage") != null;
		}else if(mode==PortletMode.HELP){
			ret=_portletDescriptor.supportMode("HELP");
			if(!ret)
				ret=_portletDescriptor.getInitParameter("helpPage") != null;
		}else
			ret=true;
		return ret;
	}
	/**
	 * Only the four known states are checked against the descriptor by name; any other state is
	 * unsupported.
	 */
	public boolean supportState(WindowState state){
		if(state==WindowState.MAXIMIZED)
			return _portletDescriptor.supportState("MAXIMIZED");
		else if(state==WindowState.NORMAL)
			return _portletDescriptor.supportState("NORMAL");
		else if(state==WindowState.MINIMIZED)
			return _portletDescriptor.supportState("MINIMIZED");
		else if(state==VivJspPortlet.WS_DOUBLEWIN)
			return _portletDescriptor.supportState("DOUBLEWIN");
		return false;
	}
	public PortletMode getMode() {
		return mode.getMode();
	}
	public WindowState getState() {
		return state.get();
	}
	protected boolean isNew(){
		return _isNew;
	}
	public String getPortletClass() throws PortletException {
		return getPortlet().getClass().getName();
	}
	/**
	 * Removes every session attribute whose name starts with the portlet ID plus ".", then destroys the
	 * loaded portlet. A later getPortlet call loads a new instance.
	 */
	public void destroy(HttpSession session) {
		Enumeration<String> ae=session.getAttributeNames();
		while(ae.hasMoreElements()){
			String attr=ae.nextElement();
			if(attr.startsWith(_portletID+".")){
				session.removeAttribute(attr);
			}
		}
		if(_portlet!=null){
			_portlet.destroy();
			_portlet=null;
		}
	}
	
	public PortletPreferences getPreferences() {
		return _portletPreferences;
	}
	public int getExpirationTime() {
		return _cacheCtrl.getExpirationTime();
	}


	private transient Portlet _portlet=null;
	private transient PortletConfig portletConfig = null;
	public String getFormAction(){
		return "";
	}
	/**
	 * Loads and initializes the portlet class on first use through the servlet context's class
	 * loader, and caches it until destroy or deserialization clears it.
	 */
	public Portlet getPortlet()throws PortletException{
		if(_portlet==null){
			String className=_portletDescriptor.getClassPath();
			// A descriptor without a class name falls back to a fixed default portlet class.
			if(className==null)
				className="org.rentario.portal.DoceJspPortlet";
			String contextUri= _portletDescriptor.getContextName();
			VivPortletContext pctx=null;
			try{
				if(contextUri==null)
					contextUri="/rentario";
					
					pctx = new VivPortletContext(_servletContext, _portletDescriptor);
					// Needs the servlet context from restoreContext; any failure to load or
					// instantiate is reported as a PortletException naming the class.
					Class<?> cl = _servletContext.getClassLoader().loadClass(className);
					_portlet=(Portlet)cl.newInstance();
			}
			catch (Exception e) {
				throw new PortletException("Ошибка загрузки класса "+className,e);
			}
			portletConfig = new VivPortletConfig(pctx,_portletPreferences);
			boolean initDone=false;
			try{
				_portlet.init(portletConfig);
				initDone=true;
			}
			finally{
				// A failed init leaves no cached instance, so the next call tries a fresh load
				// instead of returning a half-initialized portlet.
				if(!initDone)
					_portlet=null;
			}
		}
		
		return _portlet;
	}

	/**
	 * Returns the existing session after rebinding it to the current HTTP session, creates one
	 * only when create is true, and otherwise returns null. The prefix is the same one destroy
	 * uses to remove session attributes.
	 */
	protected VivPortletSession getPortletSession(boolean create){
	    if(vivPortletSession!=null)
		vivPortletSession.refreshHttpSession(_httpRequest.getSession(),getPortletContext());
	    else if(create){
		vivPortletSession=new VivPortletSession(
			_portletID+".");
		vivPortletSession.refreshHttpSession(_httpRequest.getSession(), getPortletContext());
	    }
	    return vivPortletSession;
	}
	
	protected VivPortalContext getPortalContext(){
	    return _portal;
	}
	
	/**
	 * A new context object is built on every call.
	 */
	protected VivPortletContext getPortletContext(){
	    return new VivPortletContext(_servletContext,_portletDescriptor);
	}
	
	protected Map<String, String[]> getRenderParameterMap(){
		return renderParameterMap;
	}
	
	/**
	 * The public parameters are the portal's whole stored map, with no filtering by portlet.
	 */
	protected Map<String, String[]> getPublicParameterMap(){
		return _portal.getStoredParameters();
	}

	private void writeObject(ObjectOutputStream out)throws IOException{
		out.defaultWriteObject();
	}
	
	/**
	 * Must run before any phase method after deserialization, because the fields it sets are
	 * transient.
	 */
	protected void restoreContext(VivPortalContext portal, ServletContext servletContext,HttpServletRequest httpRequest){
		_portal = portal;
		_servletContext = servletContext;
		_httpRequest = httpRequest;
	}

    /**
     * Example: for ID "p1", stored key "p1_q" becomes "q". With clearCache, the matched entries
     * are then removed from the portal.
     */
    private void storeRenderParameters(boolean clearCache) {
	Map<String, String[]> source = 
		_portal.getStoredParameters();
	// stored keys carry the portlet ID plus one separator character as prefix
	int namespaceLen = getPortletID().length() + 1;
	for (Object key :source.keySet()) {
	    if (((String)key).startsWith(getPortletID()+"_")) {
		String privateKey =
			((String)key).substring(namespaceLen);
		renderParameterMap.put(privateKey, source.get(key));
	    }
	}
	if(clearCache)
	    _portal.removeAppParameters(getPortletID());
    }

	public void setState(WindowState ws) {
		state.set(ws);
	}
	public void setMode(PortletMode pm) {
		mode.set(pm);
	}

	/**
	 * Returns null for descriptors marked as local resources.
	 */
	public String getContextName() {
		if(_portletDescriptor.isLocalResource())
			return null;
		else
			return _portletDescriptor.getContextName();
	}

    public String getRenderQueryString() {
	return renderQueryString;
    }
}
