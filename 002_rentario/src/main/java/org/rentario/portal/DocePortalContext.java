/*
 * Keeps one user's portal state between requests: the list of pages, the page now shown, the event
 * listeners and the stored request parameters. It turns portal action strings and queued portlet
 * events into page changes, new application windows or portlet includes. getPages loads the user's
 * pages lazily; most other methods then work on currentPage. doAction handles one action,
 * processEventStack drains the events that action raised, and doRedirect sends the browser to the
 * resulting page and window, in that order.
 */
package org.rentario.portal;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.WindowState;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.DoceContent;
import org.rentario.base.DoceMessage;
import org.rentario.base.DoceSiteProfile;
import org.rentario.base.Rentario;
import org.rentario.dir.Employee;
import org.rentario.ecm.ECM;
import org.rentario.jdbc.AbstractSelect;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.DoceClassTable;
import org.rentario.jdbc.tables.PortalPageTable;
import org.rentario.jdbc.tables.PortletTable;
import org.rentario.portlet.container.VivAbstractURL;
import org.rentario.portlet.container.VivContainerSession;
import org.rentario.portlet.container.VivEvent;
import org.rentario.portlet.container.VivPortalContext;

public class DocePortalContext extends VivPortalContext {
    private static Logger LOGGER = Logger.getLogger(DocePortalContext.class);
    /**
     * Owner of this context, set once in the constructor and never null; role checks, login and
     * display name all read it.
     */
    private Employee user;
    private Vector<VivPage> pagesList = null;
    private VivPage currentPage = null;
    /**
     * Upload size limit from the "maxPostSize" property; zero and unparsable values become
     * 1024*1024.
     */
    private int maxPostSize = 0;
    /**
     * Directory from the "uploadDirectory" property; stays null when the property is absent.
     */
    private String uploadPath = null;
    /**
     * Event name to the container sessions that asked for it; processEventStack includes each of
     * them in order for events it does not handle itself.
     */
    private transient Hashtable<String,Vector<VivContainerSession>> listeners
            = new Hashtable<String,Vector<VivContainerSession>>();
    /**
     * Container sessions register here for the events their descriptor lists.
     */
    protected void addEventListener(String ev, VivContainerSession c){
        // The list is created on the first registration for an event; registering the same session
        // twice adds it twice, so it gets that event twice.
        if(!listeners.containsKey(ev))
            listeners.put(ev, new Vector<VivContainerSession>());
        listeners.get(ev).add(c);
    }
    /**
     * Fails with ServletException when no user is given, so later code can read user without a
     * null check.
     */
    protected DocePortalContext(Employee user, Properties properties,
            String portalInfoString) throws ServletException {
        super(properties, portalInfoString);
        if(user==null)throw new ServletException("try to create DocePortalContext without user atribute.");
        this.user=user;
        try{
            // Example: "abc" makes parseInt throw, maxPostSize becomes 0, then the next line
            // raises it to 1048576; a negative value passes through unchanged.
            maxPostSize = Integer.parseInt(properties.getProperty("maxPostSize", "0"));
        }catch(NumberFormatException nfe){
            maxPostSize = 0;
        }
        if(maxPostSize==0)maxPostSize=1024*1024;
        uploadPath = properties.getProperty("uploadDirectory");
    }
    /**
     * Hands out the current page's own map, so callers change it directly; with no current page
     * they get a new empty map.
     */
    protected Map<String,String[]> getStoredParameters(){
        if(currentPage!=null)
            return currentPage.getStored();
        else
            return new HashMap<String,String[]>();
    }
    /**
     * Returns only the first of several values, and "" when there is no current page or no such
     * parameter.
     */
    public String getStoredParameter(String name){
        if(currentPage==null)return "";
        String[] p = currentPage.getStored().get(name);
        if(p==null)return "";
        return p[0];
    }
    protected void removeStoredParameter(String name){
        if(currentPage!=null)
            currentPage.getStored().remove(name);
    }
    /**
     * Drops every stored parameter whose name carries the portlet prefix: for id "p1" it removes
     * "p1_x" but not "p10_x".
     */
    protected void removeAppParameters(String portletId){
        if(currentPage!=null){
            Map<String,String[]> stored = currentPage.getStored();
            // Names are gathered first and removed in a second loop, because removing from the map
            // while iterating its key set would throw ConcurrentModificationException.
            ArrayList<String> ra = new ArrayList<String>();
            for(String param : stored.keySet()){
                if(param.startsWith(portletId+"_"))
                    ra.add(param);
            }
            for(String param : ra){
                stored.remove(param);
            }
        }
    }
    /**
     * Needs a current page; it simply delegates to it.
     */
    protected String expandPortlet(String portletId){
    	return currentPage.expandPortlet(portletId);
    }
    /**
     * Loads the pages once per context and caches them; later calls return the same Vector, which
     * callers also add to and remove from.
     */
    public Vector<VivPage> getPages() throws ServletException {
        if(pagesList==null){
            try {
                pagesList=new Vector<VivPage>();
                PortalPageTable ppt=new PortalPageTable();
                // Pages are selected by the login id of the request's current user, in ascending
                // index order.
                PreparedStatement st=ppt.setWhere(Condition.createAnd()
                        .addEqual(ppt, PortalPageTable.ITEMS.USER_LID, Rentario.getCurrentUser().getLID()))
                        .setOrder(ppt, PortalPageTable.ITEMS.INDEX, AbstractSelect.ORDERS.ASC)
                        .prepareSelect();
                try{
                    ResultSet rs=st.executeQuery();
                    while(rs.next())
                        pagesList.add(new VivPortalPage(this, rs, false));
                    rs.close();
                }finally{
                    st.close();
                }
                // A user with no saved pages gets a generated start page, so the list is never
                // empty right after loading.
                if(pagesList.isEmpty())
                    pagesList.add(createStartPage());
                // The current page is set only if none was chosen before, so a reload keeps the
                // user's selection.
                if(currentPage==null)
                    currentPage=pagesList.firstElement();
            } catch (Exception e) {
                // Resetting the cache to null makes the next call query again instead of returning
                // a half-filled list.
                pagesList=null;
                throw new ServletException(e);
            }
        }
        return pagesList;
    }
    /**
     * The first page of a user: the applications he may add himself, placed in a column beside the
     * centre one, which shows the first of them.
     */
    private VivPortalPage createStartPage() throws Exception {
        VivPortalPage page = new VivPortalPage(this, "Главная");
        StringBuilder apps = new StringBuilder();
        // One stored preferences set is created for each registered descriptor, so every
        // registered application gets a window on the new page.
        for(VivPortletDescriptor descr : VivPortletDescriptor.getRegistered(false,
                DocePortalFilter.getHttpServletRequest().getServletContext())){
            DocePortletPreferences prefs = new DocePortletPreferences(descr, page, null);
            prefs.store();
            // Window ids are joined with ";" without a leading separator: ids w1 and w2 give
            // "w1;w2".
            apps.append(apps.length()==0?"":";").append(prefs.getWindowID());
        }
        // Two columns: the first is left empty and the second holds all the windows, e.g. {"",
        // "w1;w2"}.
        page.setStringArray("ColumnsApps", new String[]{"", apps.toString()});
        page.store();
        // The page is reloaded from what store just saved before it is returned.
        page.reload();
        page.updateFromReferense();
        return page;
    }
    public VivPage getCurrentPage() {
        return currentPage;
    }
    void setCurrentPage(VivPage currentPage) {
        this.currentPage = currentPage;
    }
    /**
     * Linear search by id over getPages; null when no page matches.
     */
    VivPage getPage(String pageId) throws ServletException{
        for(VivPage page : getPages()){
            if(page.getID().equals(pageId)) return page;
        }
        return null;
    }
    
    /**
     * Starts empty; only the getter and setter below touch it.
     */
    private String actionToken = "";
    
    String getActionToken() {
        return actionToken;
    }
    
    void setActionToken(String token) {
        actionToken = token;
    }
    
    /**
     * Interprets one action string by its prefix and returns a URL to go to only for "exit"; every
     * other action returns null and changes state in place. Many branches need a current page and
     * an existing application with the given id.
     */
    String doAction(String action,
            HttpServletRequest _request, HttpServletResponse _response) throws ServletException, IOException {
        if (action.startsWith("a:")) {
            String appId=action.substring("a:".length());
            // For "a:app1:k=v" params becomes "k=v" and appId "app1"; the id must be followed by a
            // colon.
            String params=appId.substring(appId.indexOf(":")+1);
            appId=appId.substring(0, appId.indexOf(":"));
            VivContainerSession c=currentPage.getApplication(appId);
            if (c!=null) {
                // The request attributes tell the included portlet servlet which phase, session
                // and encoded parameters to use; a session with no context name is served by
                // "/portlet".
                _request.setAttribute("org.rentario.portlet.encodedParameters", params);
                _request.setAttribute("javax.portlet.lifecycle_phase", "ACTION_PHASE");
                _request.setAttribute("org.rentario.portlet.session",c);
                if (c.getContextName() == null) {
                    _request.getRequestDispatcher("/portlet").include(_request, _response);
                } else {
                    _request.getRequestDispatcher(c.getContextName()).include(_request, _response);
                }
            }
        } else if (action.startsWith("view:")) {
            String appId=action.substring("view:".length());
            VivContainerSession c=currentPage.getApplication(appId);
            c.setMode(PortletMode.VIEW);
        } else if (action.startsWith("edit:")) {
            String appId=action.substring("edit:".length());
            VivContainerSession c=currentPage.getApplication(appId);
            c.setMode(PortletMode.EDIT);
        } else if (action.startsWith("help:")) {
            String appId=action.substring("help:".length());
            VivContainerSession c=currentPage.getApplication(appId);
            c.setMode(PortletMode.HELP);
        } else if (action.equals("exit")) {
            // Logging out destroys all pages first and only then invalidates the session, since
            // page destruction is given that session.
            String resume;
            cleanSessionData(_request.getSession());
            _request.getSession().invalidate();
            // When that property is set the logout target is assembled from two other properties
            // plus a fixed logout query; otherwise it is logout.jsp.
            if (getProperty("com.iplanet.am.naming.url")!=null) {
                resume = getProperty("viv.docs.dominoUrl")
                        + getProperty("viv.docs.pathToForms")
                        + "?logout&redirectto=/amserver/UI/Logout";
            } else {
                resume = "logout.jsp";
            }
            return resume;
        } else if(action.startsWith("expand:")) {
            String appId = action.substring("expand:".length());
            expandPortlet(appId);
        } else if (action.startsWith("page:")) {
        	// An unknown page id leaves the current page unchanged.
        	final String pageId = action.substring("page:".length());
            for(VivPage p : getPages()){
                if(p.getID().equals(pageId)){
                    currentPage=p;
                    break;
                }
            }
        } else if (action.startsWith("max:")) {
            // Opens the named application of the current page as its own bookmark page.
            createBookmark(action.substring("max:".length()));
        } else if (action.startsWith("close:")) {
            String appId=action.substring("close:".length());
            destroyBookmark(appId, _request);
        } else if (action.equals("open.preferences")) {
            createApplication("preferences", new HashMap<String,String>(), _request.getServletContext());
        } else if (action.equals("open.help")) {
            createApplication("help", new HashMap<String,String>(), _request.getServletContext());
        } else if (action.startsWith("cabinet:")) {
            // a user's cabinet, as GET /portal/cabinet?user=<uid> opens it
            HashMap<String,String> val = new HashMap<String,String>();
            // Everything after "cabinet:" is passed on as the "user" value, which
            // createApplication uses to build the window id.
            val.put("user", action.substring("cabinet:".length()));
            createApplication("cabinet", val, _request.getServletContext());
        } else if (action.startsWith("search#")) {
            // search actions are not handled here
        } else if (action.startsWith("closeBookmarks")) {
        	// Ids are collected first, since destroyBookmark removes from the same page list being
        	// walked.
        	Vector<String> td = new Vector<String>();
            for(VivPage p : getPages()){
                if(p.isBookmark()) td.add(p.getID());
            }
            for(String id : td)
                destroyBookmark(id, _request);
        } else if (action.startsWith("reinit:")) {
            String appId=action.substring("reinit:".length());
            VivContainerSession c=currentPage.getApplication(appId);
            if(c!=null){
                // The window state is saved before reinitialising and put on the fresh session
                // fetched afterwards, so the window keeps its size.
                WindowState state = c.getState();
                try {
                    currentPage.reInitApp(appId, _request.getSession());
                } catch (PortletException e) {
                    LOGGER.error("rentario.portal error",e);
                }
                c=currentPage.getApplication(appId);
                c.setState(state);
            }
        } else if (action.startsWith("editPage")) {
            if(currentPage instanceof VivEditablePage)
                ((VivEditablePage)currentPage).setEditMode(true);
        } else if (action.startsWith("cancelEditPage:")) {
            // Cancelling reloads the stored page, dropping unsaved edits, before leaving edit
            // mode.
            if(currentPage instanceof VivEditablePage) {
            	try {
					((VivEditablePage)currentPage).reload();
	                ((VivEditablePage)currentPage).setEditMode(false);
					} catch (PortletException e) {
						LOGGER.error("can't reload user page",e);
					}
            }
        } else if (action.startsWith("addPage")) {
            try {
            	// The new page becomes current at once and is appended to the cached list; nothing
            	// here stores it.
            	currentPage = new VivPortalPage(this, "Новая страница");
            	getPages().add(currentPage);
            } catch (PortletException e) {
				LOGGER.error("rentario.portal error",e);
			} catch (DoceException e) {
				LOGGER.error("rentario.portal error",e);
			}
        } else if (action.startsWith("epa:")) {
            if(currentPage instanceof VivEditablePage) {
                try {
                	// "remApp" and "mvApp" carry the target application right after the keyword:
                	// "remAppX" sets onApp to "X" (cut at 6 characters), "mvAppX" also gives "X"
                	// (cut at 5).
                	String pageDoEdit=action.substring("epa:".length());
                	if(pageDoEdit.startsWith("remApp")){
                		_request.setAttribute("onApp", pageDoEdit.substring(6));
                		pageDoEdit = "remApp";
                    }else if(pageDoEdit.startsWith("mvApp")){
                    	_request.setAttribute("onApp", pageDoEdit.substring(5));
                		pageDoEdit = "mvApp";
                    }
                    _request.setAttribute("pageDoEdit",pageDoEdit);
            		((VivEditablePage)currentPage).process(_request);
                } catch (PortletException e) {
                    LOGGER.error("rentario.portal error",e);
                }
            }
        } else if (action.startsWith("submitEditPage:")) {
            if(currentPage instanceof VivEditablePage) {
                try {
                	// Edits are applied, stored, refreshed from their reference and only then is
                	// edit mode left; any failure is logged and leaves the page in edit mode.
                	VivEditablePage editablePage=(VivEditablePage)currentPage;
                	editablePage.process(_request);
                	editablePage.store();
                	((VivPortalPage)editablePage).updateFromReferense();
                	editablePage.setEditMode(false);
                } catch (Exception e) {
                    LOGGER.error("rentario.portal error",e);
                }
            }
        } else if (action.startsWith("composeBy:")) {
            Hashtable<String, String> val = new Hashtable<String, String>();
            // "composeBy:t1:bob:m2" gives template t1, to bob and response.to m2; a value with no
            // colon, or one starting with a colon (idx 0), is taken whole as the template.
            String tid = action.substring("composeBy:".length());
            int idx=tid.indexOf(':');
            if (idx>0) {
                String[] parms = tid.split(":");
                val.put("template", parms[0]);
                if (parms.length>1) {
                    val.put("to",parms[1]);
                }
                if (parms.length>2) {
                    val.put("response.to", parms[2]);
                }
            } else {
                val.put("template", tid);
            }
            createApplication("document",val, _request.getServletContext());
        } else if (action.startsWith("atf:")) {
            // Adds the content id to the favourites; a failure is only logged.
            String cid=action.substring("atf:".length());
             try {
                 DoceFavorits.add(cid);
             } catch (DoceException de) {
                 LOGGER.error("rentario.portal error",de);
             }
        } else if (action.startsWith("add2fold:")) {
            // The value is "contentId:containerId"; add2fold, copy2fold and rm4fold all split it
            // the same way.
            String[] dest = action.substring("add2fold:".length()).split(":");
            try {
                ECM.putContent(ECM.getContent(dest[0]), ECM.getContainer(dest[1]));
            } catch (Exception e) {
                LOGGER.error("rentario.portal error",e);
            }
        } else if (action.startsWith("copy2fold:")) {
            String[] dest = action.substring("copy2fold:".length()).split(":");
            // Title and subject for the copy come from request parameters, not from the action
            // string.
            String title = _request.getParameter("foldman_ctf_title");
            String subj = _request.getParameter("foldman_ctf_subject");
            try {
                ECM.copyContent(ECM.getContent(dest[0]), ECM.getContainer(dest[1]),
                        title, subj);
            } catch (Exception e) {
                LOGGER.error("rentario.portal error",e);
            }
        } else if (action.startsWith("rm4fold:")) {
            String[] dest = action.substring("rm4fold:".length()).split(":");
            try {
                ECM.removeContent(ECM.getContent(dest[0]), ECM.getContainer(dest[1]));
            } catch (Exception e) {
                LOGGER.error("rentario.portal error",e);
            }
        } else if (action.startsWith("copyLinkTo:")) {
            // Saves a link to the content among the favourites instead of the content itself.
            String id=action.substring("copyLinkTo:".length());
            try {
                DoceContent c=ECM.getContent(id);
                DoceFavorits.addLink(c);
            } catch (Exception e) {
                LOGGER.error("rentario.portal error",e);
            }
        }
        return null;
    }

    /**
     * Polls the event queue until it is empty and returns an error text or null. The four portal
     * events are handled here, and any other event is passed to its registered listeners. A
     * failure in a portal event returns at once and leaves later events queued; listener failures
     * are only logged.
     */
    String processEventStack(HttpServletRequest _request, HttpServletResponse _response) {
        VivEvent e = getEventQ().poll();
        int cntr = 0;
        while(e!=null){
            String eventName = e.getName();
            if(LOGGER.isDebugEnabled()) 
                LOGGER.debug("portal process event "+eventName);
            if(eventName.equals("NewApplication")){
                try {
                    Object obj=e.getValue();
                    // A NewApplication value is either an id string or a map; in a map "uid" wins
                    // over "context", and a map with neither does nothing.
                    if (obj instanceof String) {
                        createApplication((String)obj,null, _request.getServletContext());
                    } else if (obj instanceof Map) {
                        Map<String,String> map = (Map<String,String>)obj;
                        String uid=map.get("uid");
                        String context=map.get("context");
                        if (uid!=null) {
                            createApplication(uid, map, _request.getServletContext());
                        } else if (context!=null){
                            createApplication(context, map, _request.getServletContext());
                        }
                    } else {
                        LOGGER.warn("unknown NewApplication event");
                    }
                } catch (Exception e1){
                    LOGGER.error("rentario.portal error",e1);
                    return ("не могу открыть приложение");
                }                    
            } else if(eventName.equals("CloseApp")){
                try {
                    // The value is the id of the page to close.
                    destroyBookmark((String) e.getValue(), _request);
                } catch (Exception e2) {
                    LOGGER.error("rentario.portal error",e2);
                    return ("ошибка при закрытии приложения");
                }
            } else if(eventName.equals("addToFavorits")){
                 try {
                  // Puts the content named by "content" into the current user's own container.
                  Hashtable<String, String> val = (Hashtable<String, String>) e.getValue();
                  DoceContent cont= ECM.getContent(val.get("content"));
                 ECM.putContent(cont, Rentario.getCurrentUser());
                 } catch (Exception e3) {
                     LOGGER.error("rentario.portal error",e3);
                     return "ошибка при помещении в папку";
                 }
            } else if(eventName.equals("markMessage")){
                 try {
                  Hashtable<String, String> val = (Hashtable<String, String>) e.getValue();
                  final DoceMessage msg = new DoceMessage(new DoceUID(val.get("id")).getBytes(), Rentario.getConnection());
                  // The message is updated only when it is still unread, so already read messages
                  // cause no write.
                  if(msg.isUnread()) msg.setUnread(false, Rentario.getConnection());
                 } catch (Exception e3) {
                     LOGGER.error("rentario.portal error",e3);
                     return "ошибка при отметке сообщения";
                 }
            } else {
                // Events with no registered listener are dropped without notice.
                Vector<VivContainerSession> el= listeners.get(eventName);
                if(el!=null){
                    Iterator<VivContainerSession> ei = el.iterator();
                    // One failing listener stops the remaining listeners of this event, but later
                    // events are still processed.
                    try {
                        while(ei.hasNext()){
                            VivContainerSession elc = ei.next();
                            // The event-phase attributes are set again for each listener because
                            // each include goes to a different session.
                            _request.setAttribute("javax.portlet.lifecycle_phase", "EVENT_PHASE");
                            _request.setAttribute("org.rentario.portlet.session",elc);
                            _request.setAttribute("org.rentario.portlet.event",e);
                            if (elc.getContextName() == null) {
                                _request.getRequestDispatcher("/portlet").include(_request, _response);
                            } else {
                                _request.getRequestDispatcher(elc.getContextName()).include(_request, _response);
                            }
                        }
                    } catch (Exception ee) {
                        LOGGER.error("rentario.portal error",ee);
                    }
                }
            }
            cntr++;
            // The counter rises after each event, so the 101st event in one call brings it to 101;
            // the queue is then cleared and an error returned, which ends event chains that keep
            // refilling the queue.
            if(cntr>100){
                getEventQ().clear();
                return ("слишком длинная цепь событий");
            }
            e = getEventQ().poll();
        }
        return null;
    }

    /**
     * A bookmark page has the same id as its portlet; an existing one is reused, otherwise a new
     * one is appended. Either way it becomes current and the portlet is expanded on it. A null
     * session does nothing, and the result is always "".
     */
    protected String createBookmark(VivContainerSession c, boolean isTemp)
			throws ServletException {
		if (c != null) {
			Iterator<VivPage> i = getPages().iterator();
			VivPage pg = null;
			while (i.hasNext()) {
				pg = i.next();
				if (pg.getID().equals(c.getPortletID()))
					break;
				// Clearing pg on each mismatch means it is non-null after the loop only when the
				// break found a match.
				pg = null;
			}
			if (pg == null) {
				VivBookmark newPage = new VivBookmark(this, c, isTemp);
				getPages().add(newPage);
				currentPage = newPage;
			} else {
				currentPage = pg;
			}
			// Expansion uses currentPage, which now is the bookmark.
			expandPortlet(c.getPortletID());
		}
		return "";
	}
    /**
     * A portlet id not on the current page gives null, which the overload ignores.
     */
    private String createBookmark(String portletId) throws ServletException{
        VivContainerSession c = currentPage.getApplication(portletId);
        return createBookmark(c,false);
    }
    /**
     * Removes the page whose id equals the portlet id and destroys it with the session.
     */
    protected String destroyBookmark(String portletId, HttpServletRequest request) throws ServletException{
        VivPage rmPg = null;
        for(int i=0;i<getPages().size();i++){
            rmPg = getPages().get(i);
            if(!rmPg.getID().equals(portletId))continue;
            getPages().remove(i);
            // Closing the current page moves the view to the first remaining page, or to none when
            // the list is now empty.
            if(rmPg.getID().equals(currentPage.getID())){
                if(getPages().isEmpty())
                    currentPage=null;
                else
                    currentPage=getPages().firstElement();
            }
            rmPg.destroy(request.getSession());
            rmPg = null;
            break;
        }
        // After a removal rmPg is null and "" is returned; when nothing matched, rmPg still holds
        // the last page checked, so the not-found text is returned, and "" again for an empty
        // list.
        return rmPg!=null?"закладка не найдена":"";
    }
    /**
     * Destroys every loaded page and clears listeners and queued events, so a later getPages
     * starts from the database.
     */
    private void cleanSessionData(HttpSession session) {
        if(pagesList!=null){
            Iterator<VivPage> i = pagesList.iterator();
            while(i.hasNext()){
                i.next().destroy(session);
            }
            pagesList=null;
        }
        currentPage=null;
        listeners.clear();
        getEventQ().clear();
    }
    /**
     * Opens or focuses an application and returns whether one is available afterwards. A uid that
     * parses as a DoceUID is content, whose portlet comes from its class; any other uid is a
     * context name. Singleton applications are reused from any page; otherwise a temporary window
     * is made and shown as a bookmark. Values in val then go to the descriptor's init parameters.
     */
    boolean createApplication(String uid, Map<String,String> val, ServletContext ctx) throws ServletException {
        if(uid==null)return false;
        VivContainerSession newInst = null;
        DoceUID doceUID;
        // Any parse failure just selects the context-name path below.
        try{
        	doceUID = new DoceUID(uid);
        }catch(Exception exc){
        	doceUID = null;
        }
        VivPortletDescriptor descr = null;
        String windowId=null;
        try{
        	if(doceUID!=null){
                String className =null;
                DoceContent content = ECM.getContent(doceUID);
                DoceClassTable dct = new DoceClassTable();
                // The class name is read by the content's class id; the content type's default
                // application is used when no row matches.
                AbstractTable ctable = dct
                        .addToResult(DoceClassTable.ITEMS.NAME,dct)
                        .setWhere(Condition
                                .createAnd()
                                .addEqual(dct, DoceClassTable.ITEMS.ID,
                                          content.getUniversalID().getClassID()));
                PreparedStatement st = ctable.prepareSelect();
                try{
                    ResultSet rs = st.executeQuery();
                    if (rs.next()) {
                        className = rs.getString(1);
                    }
                    rs.close();
                }finally{
                    st.close();
                }
                if(className==null)
                    className = content.getContentType().getDefaultApplication();
                PortletTable pt = new PortletTable();
                // The first portlet registered for that class becomes the descriptor; with none,
                // nothing is opened.
                AbstractTable table = pt.addToResult(PortletTable.ITEMS.ANY, pt).setWhere(Condition
                            .createAnd().addEqual(pt,PortletTable.ITEMS.CLASS,className));
                st = table.prepareSelect();
                try{
                    ResultSet rs = st.executeQuery();
                    if (rs.next()) {
                        descr = new VivPortletDescriptor(rs,ctx);
                    }
                    rs.close();
                }finally{
                    st.close();
                }
            }else{
                if("cabinet".equals(uid)){
                	// Cabinet windows are keyed by user, e.g. "cabinet_u1", so a second request
                	// for the same user only focuses the window already open.
                	windowId = "cabinet_" + val.get("user");
                    for(VivPage page : getPages()){
                    	if(page.getApplication(windowId)!=null){
                    		setCurrentPage(page);
                    		page.expandPortlet(windowId);
                    		return true;
                    	}
                    }
                }else{
                    // An application already open under this id anywhere is focused instead of
                    // opened again.
                    for(VivPage page : getPages()){
                    	if(page.getApplication(uid)!=null){
                    		setCurrentPage(page);
                    		page.expandPortlet(uid);
                    		return true;
                    	}
                    }
                }
            	// Matches registered contexts ending in "/" plus the id, e.g. "%/help".
            	PortletTable pt = new PortletTable();
	            AbstractTable table = pt.addToResult(PortletTable.ITEMS.ANY, pt).setWhere(Condition
	                        .createAnd().addLike(pt,PortletTable.ITEMS.CONTEXT,"%/"+uid));
	            PreparedStatement st = table.prepareSelect();
	            try{
	                ResultSet rs = st.executeQuery();
	                if (rs.next()) {
	                	descr = new VivPortletDescriptor(rs,ctx);
	                }
	                rs.close();
	            }finally{
	                st.close();
	            }
	            // Only help and preferences have built-in descriptor files; other unknown ids are
	            // logged and nothing is opened.
	            if(descr==null){
	                if (uid.equals("help")) {
	                    descr = new VivPortletDescriptor(ctx.getRealPath("/portlets/help/portlet.xml"));
	                } else if (uid.equals("preferences")) {
	                    descr = new VivPortletDescriptor(ctx.getRealPath("/portlets/preferences/portlet.xml"));
	                } else {
	                    LOGGER.warn("Not found application by context '"+uid+
	                                "'. Application not created. " +
	                                "If application is installed it must be registered.");
	                }
	            } else if (windowId == null && !"yes".equals(descr.getInitParameter("userSessionSingleton"))) {
	            	// Non-singleton applications get a new unique window id, so each call opens
	            	// another window; the cabinet keeps its user-based id.
	            	windowId = new DoceUID().toString();
	            }
            }
        }catch(Exception e){
            LOGGER.error("rentario.portal error",e);
        }            	
            // Exceptions above are only logged, so this step runs with whatever descriptor was
            // found.
            if (descr!=null) {
                try {
                    if ("yes".equals(descr.getInitParameter("userSessionSingleton"))) {
                        // The current page is searched first and then all pages, and the page
                        // holding the instance becomes current.
                        newInst = currentPage.getAppForClass(descr.getClassPath());
                        if(newInst==null){
                            for(VivPage page : getPages()){
                                newInst=page.getAppForClass(descr.getClassPath());
                                if(newInst!=null){
                                    setCurrentPage(page);
                                    break;
                                }
                            }
                        }
                    }
                    if(newInst==null){
                        // Content windows keep a null windowId, so the content uid becomes their
                        // window id.
                        final DocePortletPreferences prefs = new DocePortletPreferences(
                                descr, null, windowId == null ? uid : windowId);
                        // New windows are temporary and become temporary bookmarks.
                        prefs.setTemporary();
                        newInst = new VivContainerSession(prefs.getWindowID(),
                                this, prefs, descr);
                        createBookmark(newInst, true);
                    }else{
                        // An existing singleton is only expanded on the page now current.
                        currentPage.expandPortlet(newInst.getPortletID());
                    }
                } catch (Exception ne) {
                    LOGGER.error("rentario.portal error",ne);
                }
            }
        if(newInst != null){
            if(val!=null){
            	Iterator<String> ei = val.keySet().iterator();
                while(ei.hasNext()){
                    String k=ei.next();
                    // Key "p" holds an encoded parameter string; each decoded name keeps only its
                    // first value. Other keys are copied as they are.
                    if("p".equals(k)){
                        HashMap<String,String[]> m = new HashMap<String,String[]>();
                        VivAbstractURL.parseSingleParameter(val.get(k), m, m);
                        for(String pk : m.keySet()){
                        	descr.init_params.put(pk, m.get(pk)[0]);
                        }
                    }else{
                    	descr.init_params.put(k, val.get(k));
                    }
                }
            }
            // content opens on its id, which its portlet reads as "uid" (AttachmentBean)
            if(doceUID!=null) descr.init_params.put("uid", uid);
            // Content opened by id also gets "uid" set after the other values, so it replaces any
            // "uid" given in val.
            return true;
        }
        return false;
    }
    /**
     * With a null action it redirects to the current page and its maximized window; with an "a:"
     * action to the current page and that application's window. Other actions send no redirect.
     */
    void doRedirect(String action,
                    HttpServletRequest request, HttpServletResponse response)
                    throws IOException {
        if (action!=null) {
            if (action.startsWith("a:")) {
                String appId = action.substring("a:".length());
                // This target starts from the full request URL, while the null-action target
                // starts from the context path.
                StringBuffer b = request.getRequestURL().append("/portal");
                VivPage p = getCurrentPage();
                if (p!=null) {
                    b.append('/').append(p.getID());
                    VivContainerSession app=p.getApplication(appId);
                    if (app!=null) {
                        b.append('/').append(app.getPortletID());
                    }
                }
                response.sendRedirect(b.toString());
            }
        } else {
            StringBuffer b = new StringBuffer().append(request.getContextPath()).append("/portal");
            VivPage cp = getCurrentPage();
            if (cp!=null) {
                b.append('/').append(cp.getID());
                // The maximized id is appended only when the page really holds such an
                // application.
                VivContainerSession c =cp.getApplication(cp.getMaximizedID());
                if (c!=null) {
                    b.append('/').append(cp.getMaximizedID());
                }
            }
            response.sendRedirect(b.toString());
        }
    }

    /**
     * Needs a current page; for page id "abc" it gives "/abc".
     */
    protected String getPageContextPath() {
        return new StringBuilder().append('/').append(getCurrentPage().getID())
                .toString();
    }

    Employee getUser() {
        return user;
    }

    /**
     * Login of the user given to the constructor.
     */
    protected String getRemoteUser() {
        return user.getLogin();
    }

    /**
     * Membership lookup failures are logged and count as not in the role.
     */
    public boolean isUserInRole(String role) {
        try {
            return user.isMemberOf(role);
        } catch (DoceException e) {
            LOGGER.error("can't get user role membership",e);
            return false;
        }
    }

    public String getTitle() {
        String title;
        try {
            // The title comes from the site profile; a missing value or a lookup failure falls
            // back to a fixed title.
            title = Rentario.getSiteProfile().getString(DoceSiteProfile.PORTAL_TITLE.toString());
        } catch (DoceException e) {
            title=null;
        }
        return title==null?"Портал Доцеро":title;
    }

    public String getUserName() {
        return user.getDisplayName();
    }

    /**
     * True as soon as one loaded page is a bookmark; loads the pages first if needed.
     */
    public boolean isAnyBookmarkOpened() throws ServletException {
        for (VivPage p : getPages()) {
            if(p.isBookmark())return true;
        }
        return false;
    }

    /**
     * Renders one window into a capturing response, which also receives the portlet id and user
     * agent, and returns the captured text instead of writing to the client.
     */
    String getRenderBody(VivContainerSession app,
                         HttpServletRequest request,
                         HttpServletResponse response) throws IOException, ServletException {
        String userAgent = request.getHeader( "user-agent" );
        // The browser's user-agent header is read here and handed to the wrapper, which may be
        // null if the client sent none.
        DoceContainerResponse containerResponse = new DoceContainerResponse(response, app.getPortletID(), userAgent);
        request.setAttribute("javax.portlet.lifecycle_phase", "RENDER_PHASE");
        request.setAttribute("org.rentario.portlet.session", app);
        if (app.getContextName() == null) {
            request.getRequestDispatcher("/portlet").include(request, containerResponse);
        } else {
            request.getRequestDispatcher(app.getContextName()).include(request, containerResponse);
        }
        return containerResponse.toString();
    }

    /**
     * False with no current page, otherwise true only for editable pages.
     */
    public boolean isEditablePage() {
        if(currentPage==null)return false;
        return (currentPage instanceof VivEditablePage);
    }

    String getUploadPath() {
        return uploadPath;
    }

    int getMaxPostSize() {
        return maxPostSize;
    }
    
    /**
     * One pending error message; it remains until getLastError reads it.
     */
    private String lastError = null;
	public void setLastError(String string) {
		lastError=string;		
	}
	/**
	 * True while a message set by setLastError has not yet been read.
	 */
	public boolean isWasError() {
		if(lastError!=null)return true;
		return false;
	}
	/**
	 * Reading the message also clears it, so a second call finds no message.
	 */
	public String getLastError() {
		String ret = new String(lastError);
		lastError=null;
		return ret;
	}
}
