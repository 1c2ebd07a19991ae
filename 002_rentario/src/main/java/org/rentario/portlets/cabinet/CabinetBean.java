/*
 * Backs a portlet cabinet view for one employee. It picks whose cabinet is shown and with what
 * access, counts messages, tasks and drafts with a single UNION query, and turns those counts into
 * a JSON navigator tree with a render URL per folder. setRequest must run on each render before
 * the other getters, because it loads the message texts, resolves the contact, sets the render
 * response and refills the counters that getCounter, getNavigator and the checked-folder getters
 * read. Folder sub-beans are created on demand, cached per folder and bound to the contact in
 * force when they were created, and resetContact drops them. populate pushes request parameters
 * into the current folder bean and then into this bean.
 */
package org.rentario.portlets.cabinet;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.DoceACL;
import org.rentario.base.Rentario;
import org.rentario.base.RunTypes;
import org.rentario.delegation.OutOfOfficeDelegation;
import org.rentario.dir.Contact;
import org.rentario.dir.Department;
import org.rentario.dir.DirName;
import org.rentario.dir.Directory;
import org.rentario.dir.Employee;
import org.rentario.jdbc.AbstractSelect;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.SQLItem;
import org.rentario.jdbc.UnionSelect;
import org.rentario.jdbc.tables.AclTable;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.DocCorrsTable;
import org.rentario.jdbc.tables.DocumentsTable;
import org.rentario.jdbc.tables.MessagesTable;
import org.rentario.jdbc.tables.TasksTable;

public class CabinetBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private Properties messages=null;
	/**
	 * Indexed as [dir][run type][0 = total, 1 = unread]. Dir 0 is messages, 1 incoming tasks, 2
	 * controlled tasks, 3 delegated incoming, 4 delegated controlled and 5 drafts, matching the
	 * constants selected in buildCountersTable and FOLDERS.counter_idx. Run type 0 of each dir
	 * holds that dir's total.
	 */
	private int counters[][][] = new int[6][10][2];
	/**
	 * Set by resetContact. Full access comes from the own cabinet, the DoceAdmins role or the
	 * user's full-access list; partial access comes from the read-only list or from heading or
	 * curating one of the contact's departments.
	 */
	private boolean fullAccessGranted = false;
	private boolean partialAccessGranted = false;
	private boolean outOfOffice = false;
    /**
     * Refreshed on each setRequest from whether the portlet window is maximized.
     */
    private boolean isExpanded = false;
	
	public boolean isAccessGranted(){
		return fullAccessGranted | partialAccessGranted;
	}
	public boolean isFullAccess() {
		return fullAccessGranted ;
	}
    public boolean isPartialAccess() {
        return partialAccessGranted;
    }
    public boolean isExpanded() {
        return isExpanded;
    }

	/**
	 * Runs before every counter query, so folders absent from the result show 0 and nothing from
	 * the previous render survives.
	 */
	private void clearCounters(){
		for(int i1=0;i1<6;i1++){
			for(int i2=0;i2<10;i2++){
				for(int i3=0;i3<2;i3++){
					counters[i1][i2][i3]=0;
				}
			}
		}
	}

	/**
	 * Expects the servlet request of a portlet render, since the portlet request and response are
	 * read from the container's standard javax.portlet.request and javax.portlet.response
	 * attributes.
	 */
	public void setRequest(HttpServletRequest request) {
		RenderRequest renderRequest=(RenderRequest) request.getAttribute("javax.portlet.request");
		renderResponse=(RenderResponse) request.getAttribute("javax.portlet.response");
		// Messages load once per bean. The three-letter ISO language of the request locale picks
		// the file, e.g. "eng" gives messages.eng.xml, with messages.xml as fallback. A load
		// failure is only printed and leaves messages non-null, so loading is not retried.
		if(messages==null){
			try{
				messages=new Properties();
				String lang3symb=request.getLocale().getISO3Language();
				InputStream in=request.getServletContext().getResourceAsStream("/portlets/cabinet/messages."+lang3symb+".xml");
				if(in==null){
					in=request.getServletContext().getResourceAsStream("/portlets/cabinet/messages.xml");
				}
				messages.loadFromXML(in);
			}catch(Exception e){e.printStackTrace();}
		}
		// The contact is resolved only once per bean; resetContact also nulls taskCounterTable so
		// the query below is built for that contact.
		if(contact==null){
			resetContact(renderRequest);
		}
		// The query is built once and kept; being transient, it is also rebuilt here after the
		// bean is deserialized.
		if(taskCounterTable==null){
			buildCountersTable();
		}
		clearCounters();
		// Each row is (dir, run type, total, unread). Rows with a nonzero run type are also added
		// into run type 0 of their dir, e.g. incoming rows (1,3,4,1) and (1,5,2,0) give
		// counters[1][0] = {6,1}. Any exception, including a dir or run type outside the array, is
		// printed and leaves the counters read so far.
		try{
			PreparedStatement st=taskCounterTable.prepareSelect();
			try{
				ResultSet rs=st.executeQuery();
				while(rs.next()){
					int dir=rs.getInt(1);
					int rt=rs.getInt(2);
					int count=rs.getInt(3);
					int unread=rs.getInt(4);
					counters[dir][rt][0]=count;
					counters[dir][rt][1]=unread;
					if(rt!=0){
						counters[dir][0][0]+=count;
						counters[dir][0][1]+=unread;
					}
				}
				rs.close();
			}finally{
				st.close();
			}
		}catch(Exception e){e.printStackTrace();}
        // Every navigator URL asks for a maximized window, which is what marks the expanded view.
        isExpanded=renderRequest.getWindowState()==WindowState.MAXIMIZED;
    }
	/**
	 * Transient, so neither the built query nor the response travels with a serialized session;
	 * the next setRequest restores both.
	 */
	private transient AbstractSelect taskCounterTable=null;
	private transient RenderResponse renderResponse=null;

	
	/**
	 * Builds six SELECTs with the same column shape (dir, rt, count, n), where dir is a constant
	 * naming the counter row and n counts unread items. Messages are those addressed to the
	 * contact, with unread ones having READED null or below 1. Incoming tasks need an EXECUTOR ACL
	 * entry for the contact and count STATUS below 2 as unread. Controlled and both delegated
	 * kinds use their own ACL plains with n fixed to 0. Reads contact, so it must run after
	 * resetContact.
	 */
	private void buildCountersTable(){
		AbstractTable t_mess = new MessagesTable();
		t_mess.addToResult(0, "dir").addToResult(0, "rt").addToResult("COUNT(*)", MessagesTable.ITEMS.ANY, t_mess).addToResult("SUM(IF(IFNULL(?,0)<1,1,0))", MessagesTable.ITEMS.READED, "n", t_mess);
		t_mess.setWhere(Condition.createAnd().addEqual(t_mess, MessagesTable.ITEMS.RECIPIENT_LID, contact.getLID()));

		AbstractTable t_in = new TasksTable();
		t_in.addToResult(1, "dir").addToResult(TasksTable.ITEMS.RUN_TYPE, "rt", t_in).addToResult("COUNT(*)", TasksTable.ITEMS.ANY, t_in).addToResult("SUM(IF(?<2,1,0))",TasksTable.ITEMS.STATUS, "n", t_in);
		AclTable acl=new AclTable();
		acl.getWhere().addEqual(acl, AclTable.ITEMS.CNT_LID, TasksTable.ITEMS.LID, t_in).addEqual(acl, AclTable.ITEMS.PLAIN, DoceACL.PLAINS.EXECUTOR.getId()).addEqual(acl, AclTable.ITEMS.USER_LID, contact.getLID());
		t_in.getWhere().addExists(acl);
		
		AbstractTable t_ctrl = new TasksTable();
		t_ctrl.addToResult(2, "dir").addToResult(TasksTable.ITEMS.RUN_TYPE,"rt",t_ctrl).addToResult("COUNT(*)", TasksTable.ITEMS.ANY, t_ctrl).addToResult(0, "n");
		acl=new AclTable();
		acl.getWhere().addEqual(acl, AclTable.ITEMS.CNT_LID, TasksTable.ITEMS.LID, t_ctrl).addEqual(acl, AclTable.ITEMS.PLAIN, DoceACL.PLAINS.CONTROLLER.getId()).addEqual(acl, AclTable.ITEMS.USER_LID, contact.getLID());
		t_ctrl.getWhere().addExists(acl);
		
		AbstractTable t_dlg_in = new TasksTable();
		t_dlg_in.addToResult(3, "dir").addToResult(TasksTable.ITEMS.RUN_TYPE,"rt",t_dlg_in).addToResult("COUNT(*)", TasksTable.ITEMS.ANY, t_dlg_in).addToResult(0, "n");
		acl=new AclTable();
		acl.getWhere().addEqual(acl, AclTable.ITEMS.CNT_LID, TasksTable.ITEMS.LID, t_dlg_in).addEqual(acl, AclTable.ITEMS.PLAIN, DoceACL.PLAINS.DELEGATED_EXECUTOR.getId()).addEqual(acl, AclTable.ITEMS.USER_LID, contact.getLID());
		t_dlg_in.getWhere().addExists(acl);
		
		AbstractTable t_dlg_ctrl = new TasksTable();
		t_dlg_ctrl.addToResult(4, "dir").addToResult(TasksTable.ITEMS.RUN_TYPE,"rt",t_dlg_ctrl).addToResult("COUNT(*)", TasksTable.ITEMS.ANY, t_dlg_ctrl).addToResult(0, "n");
		acl=new AclTable();
		acl.getWhere().addEqual(acl, AclTable.ITEMS.CNT_LID, TasksTable.ITEMS.LID, t_dlg_ctrl).addEqual(acl, AclTable.ITEMS.PLAIN, DoceACL.PLAINS.DELEGATED_CONTROLLER.getId()).addEqual(acl, AclTable.ITEMS.USER_LID, contact.getLID());
		t_dlg_ctrl.getWhere().addExists(acl);
		
		// Drafts are unregistered documents where the contact is a correspondent with relation 1
		// and no content item links them to a non-history task with status below 4; their run type
		// is always 0.
		AbstractTable t_drafts = new DocumentsTable();
		t_drafts.addToResult(5, "dir").addToResult(0, "rt").addToResult("COUNT(*)", DocumentsTable.ITEMS.ANY, t_drafts).addToResult(0, "n");
		ContentTable taskCnt = new ContentTable();
		TasksTable tasks=new TasksTable();
		taskCnt.joinWith(taskCnt, tasks, AbstractTable.JOINS.INNER, ContentTable.ITEMS.LID, TasksTable.ITEMS.LID);
		taskCnt.getWhere().addEqual(taskCnt, ContentTable.ITEMS.PARENT_LID, DocumentsTable.ITEMS.LID, t_drafts)
							.addEqual(tasks, TasksTable.ITEMS.ISHISTORY, 0)
							.addLower(tasks, TasksTable.ITEMS.STATUS, 4);
		t_drafts.getWhere().addNotExists(taskCnt).addEqual(t_drafts, DocumentsTable.ITEMS.REGISTRATED, 0);
		DocCorrsTable corrs=new DocCorrsTable(); corrs.getWhere().addEqual(corrs, DocCorrsTable.ITEMS.DOC_LID, DocumentsTable.ITEMS.LID, t_drafts);
		corrs.getWhere().addEqual(corrs, DocCorrsTable.ITEMS.RELATION, 1).addEqual(corrs, DocCorrsTable.ITEMS.CORR_LID, contact.getLID());
		t_drafts.getWhere().addExists(corrs);
		
		// each task part counts by run type: a GROUP BY after a UNION binds to its last SELECT only
		for(AbstractTable t : new AbstractTable[]{t_in, t_ctrl, t_dlg_in, t_dlg_ctrl})
			t.setGrouping(t, TasksTable.ITEMS.RUN_TYPE);
		// Part order does not affect the counters, since each row carries its dir. The union is
		// grouped by the dir and rt result aliases, which DirItem and RunTypeItem name.
		taskCounterTable=new UnionSelect().add(t_in).add(t_ctrl).add(t_mess)
				.add(t_dlg_in).add(t_dlg_ctrl).add(t_drafts)
				.setGrouping(new DirItem()).setGrouping(new RunTypeItem());
	}

	/**
	 * Grouping items that refer to a result alias rather than a table column, hence the null
	 * table.
	 */
	private class DirItem implements SQLItem,Serializable {
		private static final long serialVersionUID = 1L;
		public String getTable(){return null;}
		public String getName(){return "dir";}
	}
	private class RunTypeItem implements SQLItem,Serializable{
		private static final long serialVersionUID = 1L;
		public String getTable(){return null;}
		public String getName(){return "rt";}
	}

	/**
	 * Recomputes contact and access from scratch, dropping the folder cache and counter query
	 * because both were bound to the previous contact. The target comes from the portlet session
	 * attribute asId, else the PreferedUser preference; an empty value means the user's own
	 * cabinet.
	 */
	private void resetContact(RenderRequest renderRequest){
		try{
			fullAccessGranted=false;
			partialAccessGranted=false;
			folders.clear();
			taskCounterTable=null;
			Employee me=Rentario.getCurrentUser();
			String asId=(String)renderRequest.getPortletSession().getAttribute("asId");
			if(asId==null) asId=renderRequest.getPreferences().getValue("PreferedUser", "");
			if("".equals(asId))	asId=null;
			if(contact==null){
				contact=me;
			}
			// Own cabinet: full access regardless of roles or lists.
			if(asId==null || me.getUniversalID().equals(asId)){
				fullAccessGranted=true;
				contact=me;
			}else{
				if(contact.getUniversalID().equals(asId)){
					if(!me.equals(contact)){
						Directory.refresh(contact);
					}
				}else{
					// An id that does not load as an Employee falls back to the current user.
					Object as=Directory.load(new DoceUID(asId));
					if(as instanceof Employee)
						contact=(Employee)as;
					else
						contact=me;
					if(renderRequest.isUserInRole("DoceAdmins")){
						fullAccessGranted=true;
					}
					if(asId!=null){
						// The full-access list is checked first. The read-only list is consulted
						// only when full access was not granted, may be null, and gives partial
						// access.
						for(int lid:me.getFullAccess()){
							if(lid==contact.getLID()){
								fullAccessGranted=true;
								break;
							}
						}
						if(!fullAccessGranted && me.getReadOnlyAccess()!=null){
							for(int lid:me.getReadOnlyAccess()){
								if(lid==contact.getLID()){
									partialAccessGranted=true;
									break;
								}
							}
						}
						// Walks from the contact's department up through its parents. The user
						// gets partial access as the head of any of them, or as a curator when not
						// the head. The walk stops at the first grant or when no parent remains.
						if(!fullAccessGranted){
							Department asDep=contact.getParentDep(Rentario.getConnection());
							while(asDep!=null){
								Contact header=asDep.getHeader(Rentario.getConnection());
								if(header!=null)
									if(((Object)header).equals(me)) partialAccessGranted=true;
								if (!(fullAccessGranted | partialAccessGranted)) {
									Vector<DirName> headers=asDep.getCourators();
									for(DirName h:headers){
										if(((Object)h).equals(me)) partialAccessGranted=true;
									}
								}
								if(fullAccessGranted | partialAccessGranted) asDep=null;
								else asDep=asDep.getParentDep(Rentario.getConnection());
							}
						}
					}
				}
			}
			// Out-of-office state is read for the resolved contact, not the logged-in user. A
			// DoceException anywhere above is printed and leaves the flags as set so far.
			setOutOfOffice(new OutOfOfficeDelegation(contact).isEnabled());
		}catch (DoceException e) {e.printStackTrace();}
	}
	private Employee contact=null;
	public Employee getContact() {
		return contact;
	}
	/**
	 * Replaces only the field; cached folder beans and the counter query stay built for the
	 * contact they were created with.
	 */
	public void setContact(Employee contact) {
		this.contact = contact;
	}
	
	/**
	 * Each constant names a navigator folder with its counter coordinates: dir index, or -1 for
	 * folders without counters, and run type, where 0 is the dir total. Declaration order is the
	 * tree order in getNavigator, and a constant with a nonzero run type hangs under the last
	 * top-level constant before it. DLG_CTRL is placed under DLG_ALL explicitly and does not
	 * become a parent, so the DLG_ run types declared after it still fall under DLG_ALL.
	 */
	public enum FOLDERS{
		MESSAGES(0,0),
		IN_ALL(1,0),IN_SIGN(1,RunTypes.SIGN.getId()),IN_REVIEW(1,RunTypes.REVIEW.getId()),IN_ACCEPT(1,RunTypes.ACCEPT.getId()),
		IN_TODO(1,RunTypes.TODO.getId()),IN_REGISTER(1,RunTypes.REGISTER.getId()),IN_READ(1,RunTypes.READ.getId()),
		IN_PREREVIEW(1,RunTypes.PREREVIEW.getId()),IN_PREACCEPT(1,RunTypes.PREACCEPT.getId()),
		CTRL_ALL(2,0),CTRL_SIGN(2,RunTypes.SIGN.getId()),CTRL_REVIEW(2,RunTypes.REVIEW.getId()),CTRL_ACCEPT(2,RunTypes.ACCEPT.getId()),
		CTRL_TODO(2,RunTypes.TODO.getId()),CTRL_REGISTER(2,RunTypes.REGISTER.getId()),CTRL_READ(2,RunTypes.READ.getId()),
		CTRL_PREREVIEW(2,RunTypes.PREREVIEW.getId()),CTRL_PREACCEPT(2,RunTypes.PREACCEPT.getId()),
		DLG_ALL(3,0),DLG_CTRL(4,0),
		DLG_SIGN(3,RunTypes.SIGN.getId()),DLG_REVIEW(3,RunTypes.REVIEW.getId()),DLG_ACCEPT(3,RunTypes.ACCEPT.getId()),
		DLG_TODO(3,RunTypes.TODO.getId()),DLG_REGISTER(3,RunTypes.REGISTER.getId()),
		FAVORITS(-1,0),DRAFTS(5,0),HISTORY(-1,0),TASKS(-1,0),OUT_OF_OFFICE(-1,0);
		int counter_idx;
		int counter_rt; 
		FOLDERS(int dir,int rt){
			counter_idx=dir;
			counter_rt=rt;
		}
	};
	private Hashtable<FOLDERS,Object> folders=new Hashtable<FOLDERS,Object>();
	private FOLDERS checked=null;
	/**
	 * valueOf throws IllegalArgumentException for a name that is not a constant.
	 */
	public void setCheckedFolder(String folderName) {
		this.checked = FOLDERS.valueOf(folderName);
	}
	public int getCheckedCount(){
		return getCounter(checked,0);
	}
	public int getCheckedUnread(){
		return getCounter(checked, 1);
	}
	/**
	 * Column 0 is the total and column 1 the unread count. Folders with a negative index report 0.
	 * DLG_ALL sums the delegated incoming and delegated control totals, e.g. 2 and 3 give 5. The
	 * folder must not be null, so checked must be set before the checked getters are used.
	 */
	private int getCounter(FOLDERS folder,int column){
		if(folder.counter_idx<0) return 0;
		if(folder.counter_idx==3 && folder.counter_rt==0){
			return counters[3][0][column]+counters[4][0][column];
		}else{
			return counters[folder.counter_idx][folder.counter_rt][column];
		}
	}
	/**
	 * True when the folder set by setCheckedFolder is the one being shown.
	 */
	public boolean isChecked(){
		if(current==checked) return true;
		else return false;
	}
	/**
	 * Set from the currentFolder parameter that each navigator URL carries, applied through
	 * populate.
	 */
	private FOLDERS current=FOLDERS.MESSAGES;
	public void setCurrentFolder(String folderName){
		this.current=FOLDERS.valueOf(folderName);
	}
	/**
	 * Creates and caches the task list bean for the current folder on first use. Dirs 1 and 2 list
	 * incoming and controlled tasks without delegation, and dirs 3 and 4 list only delegated ones,
	 * all with max status 4; any other folder lists the "any" direction. The task type is the
	 * folder's run type, which is 0 for the _ALL folders.
	 */
	public TasksBean getCurrentTaskFolder(){
		TasksBean bean=(TasksBean)folders.get(current);
		if(bean==null){
			bean=new TasksBean();
			folders.put(current, bean);
			bean.setTaskType(new String[]{Integer.toString(current.counter_rt)});
			bean.setContact(contact);
			switch(current.counter_idx){
			case(1):
				bean.setDirection("in");
				bean.setMaxStatus(4);
				bean.setShowDelegation(false);
				if(current.counter_rt>0 && current.counter_rt<100) bean.setTaskType(new String[]{Integer.toString(current.counter_rt)});
				break;
			case(2):
				bean.setDirection("control");
				bean.setMaxStatus(4);
				bean.setShowDelegation(false);
				if(current.counter_rt>0 && current.counter_rt<100) bean.setTaskType(new String[]{Integer.toString(current.counter_rt)});
				break;
			case(3):
				bean.setDirection("in");
				bean.setMaxStatus(4);
				bean.setShowDelegationOnly(true);
				if(current.counter_rt>0 && current.counter_rt<100) bean.setTaskType(new String[]{Integer.toString(current.counter_rt)});
				break;
			case(4):
				bean.setDirection("control");
				bean.setMaxStatus(4);
				bean.setShowDelegationOnly(true);
				break;
			default:
				bean.setDirection("any");
			}
		}
		return bean;
	}
	/**
	 * The drafts, history, messages and out-of-office beans follow the same pattern: each is
	 * created once under a fixed key and bound to the contact at that moment.
	 */
	public DraftsBean getDraftsFolder(){
		DraftsBean bean=(DraftsBean)folders.get(FOLDERS.DRAFTS);
		if(bean==null){
			bean=new DraftsBean();
			folders.put(FOLDERS.DRAFTS,bean);
			bean.setContact(contact);
		}
		return bean;
	}
	public DocHistBean getHistoryFolder(){
		DocHistBean bean=(DocHistBean)folders.get(FOLDERS.HISTORY);
		if(bean==null){
			bean=new DocHistBean();
			folders.put(FOLDERS.HISTORY,bean);
			bean.setContact(contact);
		}
		return bean;
	}
	public MessagesBean getMessagesFolder(){
		MessagesBean bean=(MessagesBean)folders.get(FOLDERS.MESSAGES);
		if(bean==null){
			bean=new MessagesBean();
			folders.put(FOLDERS.MESSAGES,bean);
			bean.setContact(contact);
		}
		return bean;
	}
	public DelegationBean getOutOfOfficeFolder(){
		DelegationBean bean=(DelegationBean)folders.get(FOLDERS.OUT_OF_OFFICE);
		if(bean==null){
			bean=new DelegationBean();
			folders.put(FOLDERS.OUT_OF_OFFICE,bean);
			bean.setContact(contact);
		}
		return bean;
	}
	/**
	 * Favourites share the history bean and its cache entry.
	 */
	public Object getFavoritsFolder(){
		return getHistoryFolder();
	}
	public boolean isOutOfOffice() {
		return outOfOffice;
	}
	public void setOutOfOffice(boolean outOfOffice) {
		this.outOfOffice = outOfOffice;
	}
	
	private String treeSelectPath="";
	/**
	 * Returns comma-separated JSON objects, not wrapped in an array: a root node, then one node
	 * per folder in declaration order. Labels come from the message texts keyed by constant name,
	 * bold when there are unread items, with "(total)" or "(total/unread)" for counted folders.
	 * Needs setRequest first for messages, counters and renderResponse.
	 */
	public String getNavigator(){
		StringBuffer ret=new StringBuffer();
		ret.append("{ \"id\": \"root\", \"label\": \"cabinet\"}");
		// p holds the last top-level folder, so run-type folders can name it as their parent.
		String p="root";
		for(FOLDERS f:FOLDERS.values()){
			ret.append(",").append("{ \"id\": \"").append(f.toString()).append("\", \"label\": \"");
			int unread=getCounter(f,1);
			int count=getCounter(f,0);
			if(unread>0){
				ret.append("<b>").append(messages.getProperty(f.toString())).append("</b>");
			}else{
				ret.append(messages.getProperty(f.toString()));
			}
			if(f.counter_idx>=0){
				ret.append(" (").append(count);
				if(unread>0) ret.append('/').append(unread);
				ret.append(')');
			}
			if(f==FOLDERS.DLG_CTRL){
				ret.append("\", \"parent\": \"").append(FOLDERS.DLG_ALL.toString()).append("\", \"icon\": \"dijitFolderClosed");
			}else{
				// Top-level folders hang under root and become p. Those without a case here, the
				// _ALL folders, get the closed-folder icon only when empty and no icon field
				// otherwise.
				if(f.counter_rt==0){
					ret.append("\", \"parent\": \"").append("root");
					switch(f){
					case DRAFTS:
						ret.append("\", \"icon\": \"dijitFolderClosed");
						break;
					case FAVORITS:
						ret.append("\", \"icon\": \"dijitFolderClosed");
						break;
					case HISTORY:
						ret.append("\", \"icon\": \"dijitFolderClosed");
						break;
					case MESSAGES:
						ret.append("\", \"icon\": \"dijitFolderClosed");
						break;
					case TASKS:
						ret.append("\", \"icon\": \"dijitFolderClosed");
						break;
					case OUT_OF_OFFICE:
						ret.append("\", \"icon\": \"dijitLeaf");
						break;
					default:
						if(count==0) ret.append("\", \"icon\": \"dijitFolderClosed");
					}
					p=f.toString();
				}else{
					ret.append("\", \"parent\": \"").append(p).append("\", \"icon\": \"dijitFolderClosed");
				}
			}
			// Each node links to a maximized render of the cabinet with currentFolder set to the
			// node's constant name.
			PortletURL url=renderResponse.createRenderURL();
			try{
				url.setWindowState(WindowState.MAXIMIZED);
			}catch(WindowStateException e){e.printStackTrace();}
			url.setParameter("currentFolder", f.toString());
			ret.append("\", \"url\": \"").append(url.toString());
			ret.append("\"}");
			// Records the tree path of the current folder, e.g. IN_SIGN gives ['root', 'IN_ALL',
			// 'IN_SIGN'] and MESSAGES gives ['root', 'MESSAGES']. getTreeSelectPath is therefore
			// only current after this method has run.
			if(f==current) {
				StringBuffer b=new StringBuffer();
				b.append("['root', ");
				if(!f.toString().equals(p)) b.append("'").append(p).append("', ");
				b.append("'").append(f.toString()).append("']");
				treeSelectPath=b.toString();
			}
		}
		return ret.toString();
	}
	
	public String getTreeSelectPath(){
		return treeSelectPath;
	}
	
	/**
	 * The current folder bean, if already created, is populated before this bean. It is therefore
	 * the folder shown before any currentFolder parameter in the same map takes effect.
	 */
	void populate(Map<String, String[]> parameterMap) throws IllegalAccessException, InvocationTargetException {
		Map<String, String[]> properties=simpleProperties(parameterMap);
		Object cfb=folders.get(current);
		if(cfb!=null) BeanUtils.populate(cfb, properties);
		BeanUtils.populate(this, properties);
	}
	
	/**
	 * Keeps only parameters whose whole name is a Java identifier, so BeanUtils sees no nested or
	 * indexed property paths, and drops contact so no parameter reaches setContact. For example,
	 * "page" is kept, while "bean.page" and "rows[0]" are dropped.
	 */
	private static Map<String, String[]> simpleProperties(Map<String, String[]> parameterMap){
		Map<String, String[]> ret=new HashMap<String, String[]>();
		for(Map.Entry<String, String[]> e:parameterMap.entrySet()){
			String name=e.getKey();
			if(name==null || name.length()==0 || "contact".equals(name)) continue;
			boolean simple=Character.isJavaIdentifierStart(name.charAt(0));
			for(int i=1;simple && i<name.length();i++) simple=Character.isJavaIdentifierPart(name.charAt(i));
			if(simple) ret.put(name, e.getValue());
		}
		return ret;
	}
	
	/** Text for HTML content and attributes; null gives "". */
	static String html(Object text){
		// & is replaced first, so the entities added by the later replacements are not escaped
		// again.
		if(text==null) return "";
		return text.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	/**
	 * A new formatter is made per call, as SimpleDateFormat is not thread-safe; the output is
	 * day.month.year with a four-digit year.
	 */
	static String date(Date date){
		return date==null ? "" : new SimpleDateFormat("dd.MM.yyyy").format(date);
	}
	/** Display names of the list, comma separated. */
	static String names(Vector<DirName> list){
		StringBuilder ret=new StringBuilder();
		// The separator is added only once something has been appended, and the joined text is
		// escaped once at the end.
		if(list!=null) for(DirName n:list) ret.append(ret.length()==0 ? "" : ", ").append(n.getDisplayName());
		return html(ret);
	}

	/**
	 * Flags that let the page pick which folder view to render.
	 */
	public boolean isCurrentOutOfOffice(){if(current==FOLDERS.OUT_OF_OFFICE) return true;else return false;}
	public boolean isCurrentDrafts(){if(current==FOLDERS.DRAFTS) return true;else return false;}
	public boolean isCurrentFavorits(){if(current==FOLDERS.FAVORITS) return true;else return false;}
	public boolean isCurrentMessages(){if(current==FOLDERS.MESSAGES) return true;else return false;}
	public boolean isCurrentHistory(){if(current==FOLDERS.HISTORY) return true;else return false;}
	public boolean isCurrentTasks(){if(current==FOLDERS.TASKS) return true;else return false;}
}
