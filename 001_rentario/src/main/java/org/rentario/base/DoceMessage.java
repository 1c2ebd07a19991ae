/*
 * Keeps one user notification as a row of the messages table. Each setter sets its field and also
 * queues the column through setValue, and save writes the queued values as an insert for a new
 * message or as an update keyed by its UID. A message is either built for a recipient and linked
 * content, reusing the stored row for that pair when there is one, or read from a stored row,
 * after which isNew is false. send marks it unread and unsent and stores it only on the
 * recipient's home site, while sendToComm pushes it to the recipient's preferred devices.
 */
package org.rentario.base;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.dir.Comm;
import org.rentario.dir.Contact;
import org.rentario.dir.DirName;
import org.rentario.dir.Employee;
import org.rentario.ecm.ECM;
import org.rentario.jdbc.AbstractSelect;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.MessagesTable;
import org.rentario.lifecycle.EcmSystem;

public class DoceMessage
extends MessagesTable
implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Row key. It is null until load reads it or the content constructor makes a new one, and the
	 * UID-only constructor leaves it null when no row matches.
	 */
	private byte[] uuid;
	private Employee recipient;
	private Contact sender = null;
	private Timestamp timestamp = null;
	private boolean unread = true;
	private boolean sended = false;
	/**
	 * LID of the linked content; 0 means no link.
	 */
	private int link = 0;
	/**
	 * The content's two URL parts joined as "part0;part1"; setLink matches rows by this same
	 * string and getURL splits it back.
	 */
	private String url = null;
	private String message = null;
	private String linkInfo = null;
	/**
	 * Cache for getLinked; it is transient, so a deserialized message resolves its link again from
	 * the LID.
	 */
	private transient URLAccessible content = null;
	/**
	 * True until the message is loaded or saved; save uses it to choose insert over update, and
	 * delete sets it back to true.
	 */
	private boolean isNew = true ;
	
	/**
	 * Возвращает признак того, что сообщение ещё не загружено из базы и не сохранено в ней.
	 */
	public boolean isNew(){return isNew;}
	private void setNew(boolean f){isNew=f;}

	/**
	 * When stored content is given, this reuses the stored message for the same recipient and
	 * linked LID if one exists (a new task has no LID yet: LID 0 links nothing). Otherwise it fills
	 * in a new message that is not yet saved.
	 */
	public DoceMessage(DirName to, URLAccessible cnt, Connection c) throws DoceException {
		uuid = null;
		content=cnt;

		// Without content, or with LID 0, there is nothing to match, so the branch below builds a
		// fresh message.
		if(cnt!=null && cnt.getLID()!=0){
			PreparedStatement st = null;
			try {
				st = findRS(to, cnt.getLID(), c);
				ResultSet rs = st.executeQuery();

				// Only the first matching row is loaded; if there is none, uuid stays null and a
				// new message is built below.
				if(rs.first()) load(rs);
				rs.close();
			} catch (Exception e) {
				throw new DoceException("Не могу создать объект", e);
			} finally {
				try {
					if (st != null) st.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached when no stored row matched; the values queued here are written only when save
		// runs.
		if(uuid==null){
			uuid=new DoceUID().getBytes();
			setTimestamp(new Timestamp(System.currentTimeMillis()));
			setSender(Rentario.getCurrentUser());

			// Only an Employee can be a recipient; any other DirName, or null, ends in the
			// exception below.
			recipient=(to instanceof Employee)?(Employee)to:null;
			if (recipient == null)
				throw new DoceException("Нет получателя сообщения");
			setValue(ITEMS.RECIPIENT_LID, recipient.getLID());

			link=(cnt==null)?0:cnt.getLID();
			setValue(ITEMS.LINK_LID, link);
			
			// For URL parts "a" and "b" this gives "a;b".
			url = (cnt==null)?null:
				new StringBuilder()
					.append(cnt.getURL()[0])
					.append(";")
					.append(cnt.getURL()[1]).toString();
			setValue(ITEMS.URL, url);

			// Runs after recipient is set, since the link info depends on the recipient's access.
			setLinkInfo(cnt, c);
		}
	}

	/**
	 * Loads the message with the given UID. If no row matches, the object keeps its defaults: no
	 * uuid, no recipient, and isNew still true.
	 */
	public DoceMessage(byte[] messageId, Connection c) throws DoceException {
		PreparedStatement st = null;
		try {
			MessagesTable mt=new MessagesTable();
			st = mt.addToResult(ITEMS.ANY, mt)
			.setWhere(Condition.createAnd()
				.addEqual(mt, ITEMS.UID, messageId)
			).prepareSelect();
			try{
				ResultSet rs = st.executeQuery();
				if(rs.first()) load(rs);
				rs.close();
			}finally{ st.close(); st=null; }
		} catch (Exception e) {
			throw new DoceException("Не могу создать объект", e);
		}
	}

	/**
	 * Both flags are only queued as column values. They reach the table here only when the
	 * recipient's home site is this site; otherwise nothing is written. Marking unread also
	 * refreshes the timestamp.
	 */
	public void send(Connection c) throws DoceException{
		setUnread(true);
		setSendedToComm(false);
		if(recipient.getHomeSiteId()==Rentario.getSiteId())
			save(c);
	}

	/**
	 * Выполняет отправку сообщения всем предпочитаемым устройствам связи получателя.
	 */
	protected void sendToComm(Connection c) throws DoceException{
		Logger log=Logger.getLogger(getClass());
		Vector<Comm> comms = recipient.getPreferedComms();
		// A failure on one device is logged and the loop goes on, so the other devices still get
		// the message.
		for(Comm comm : comms)
			try{
				if(log.isDebugEnabled()) log.debug("try to send by "+comm.getAddress());
				comm.sendMessage(sender, getMessage(), getLinked());
			}catch(Exception e){
				log.error("Не могу отправить сообщение на адрес "+comm.getAddress(), e);
			}
		if(log.isDebugEnabled()&&comms.size()==0)
			log.debug(recipient.getDisplayName()+" have not CommDevice");
		// Set even when every device failed or there were none. This only queues the column; it is
		// stored on the next save.
		setSendedToComm(true);
	}

	protected void save(Connection c) throws DoceException {
		// Nothing queued means nothing to write. This returns before the recipient check, so a
		// message with no queued values never throws here.
		if(hasNoUpdates()) return;
		if (recipient == null)
			throw new DoceException("Нет получателя сообщения");
		PreparedStatement pst = null;
		try {
			// A new row gets a fresh timestamp and its UID at insert time; an existing one is
			// updated where its UID matches.
			if(isNew()){
				setTimestamp(new Timestamp(System.currentTimeMillis()));
				setValue(ITEMS.UID, uuid);
				pst = prepareInsert();
			}else{
				setWhere(
					Condition.createAnd()
						.addEqual(this, ITEMS.UID, uuid)
				);
				pst = prepareUpdate();
			}
			try {
				pst.executeUpdate();
			} finally {
				pst.close();
				pst = null;
			}
			// After the first successful insert, later saves update the same row.
			setNew(false);
		} catch (Exception e) {
			throw new DoceException("Ошибка при работе с JDBC", e);
		}
	}

	protected DoceMessage(ResultSet rs) throws DoceException {
		try{
			load(rs);
		}catch(SQLException e){
			throw new DoceException("Не могу создать объект", e);
		}
	}
	/**
	 * Builds, without running it, a select of all columns for messages with this recipient LID and
	 * link LID; callers execute it and close it.
	 */
	private static PreparedStatement findRS(DirName to, int lid, Connection c) throws SQLException, DoceException{
		PreparedStatement st;
		MessagesTable mt=new MessagesTable();
		st = mt.addToResult(ITEMS.ANY, mt)
		.setWhere(Condition.createAnd()
			.addEqual(mt, ITEMS.RECIPIENT_LID, to.getLID())
			.addEqual(mt, ITEMS.LINK_LID, lid)
		).prepareSelect();
		return st;
	}
	/**
	 * Reads a full row into the fields without queuing any column values, so a loaded message has
	 * nothing to save until a setter changes it.
	 */
	private void load(ResultSet rs) throws SQLException, DoceException{
		uuid=rs.getBytes(ITEMS.UID.getName());
		recipient = Employee.get(rs.getInt(ITEMS.RECIPIENT_LID.getName()));
		int val;
		val=rs.getInt(ITEMS.SENDER_LID.getName());
		// A sender LID of zero means the message has no sender. The system user (EcmSystem, LID 1) of
		// the background threads has no usr row, so it is made here rather than read.
		if(val!=0) sender = val==1 ? new EcmSystem() : Employee.get(val);
		timestamp=rs.getTimestamp(ITEMS.TIMESTAMP.getName());
		// A READED that is null or 0 reads as unread; setUnread writes null for unread and "1" for
		// read.
		unread=rs.getInt(ITEMS.READED.getName())==0;
		// setSendedToComm stores SENDED as "1" or "0"; any positive value reads as sent.
		sended=rs.getInt(ITEMS.SENDED.getName())>0;
		link=rs.getInt(ITEMS.LINK_LID.getName());
		url=rs.getString(ITEMS.URL.getName());
		message=rs.getString(ITEMS.TEXT.getName());
		linkInfo = rs.getString(ITEMS.LINK_INFO.getName());
		setNew(false);
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		setValue(ITEMS.TIMESTAMP,timestamp);
		this.timestamp = timestamp;
	}

	public boolean isUnread() {
		return unread;
	}

	public void setUnread(boolean unread, Connection c) throws DoceException {
		setUnread(unread);
		save(c);
	}

	/**
	 * Marking read queues READED "1". Marking unread queues null and a new timestamp, so the
	 * message moves to the top of find's newest-first list.
	 */
	private void setUnread(boolean unread){
		setValue(ITEMS.READED,unread?null:"1");
		this.unread = unread;
		if(unread)
			setTimestamp(new Timestamp(System.currentTimeMillis()));
	}
	
	public boolean isSendedToComm() {
		return sended;
	}

	protected void setSendedToComm(boolean sended) {
		setValue(ITEMS.SENDED, sended?"1":"0");
		this.sended = sended;
	}
	
	/**
	 * Resolves the link lazily, first as content and then as a container, and any exception counts
	 * as not found. Null means the link is 0 or neither lookup found it, and a null result is not
	 * cached, so the next call tries again.
	 */
	public URLAccessible getLinked() throws DoceException {
		if(link==0) return null;
		if(content!=null) return content;
		try{
			content=ECM.getContent(link);
		}catch(Exception e){
			content=null;
		}
		if(content == null){
			try{
				content=ECM.getContainer(link);
			}catch(Exception e){
				content=null;
			}
		}
		return content;
	}

	public boolean hasLink() {
		if(link!=0) return true;
		else return false;
	}
	public int getLinkID(){
		return link;
	}
	/**
	 * Links the messages stored about content before it had its LID (a new task's notices, link
	 * 0) to its LID; they are found by the content's URL.
	 */
	public static void setLink(URLAccessible cnt, Connection c) throws DoceException {
		MessagesTable mt=new MessagesTable();
		mt.setValue(ITEMS.LINK_LID, cnt.getLID());
		// The URL string is joined the same way as in the constructor, so only messages made for
		// this same content match; every such row gets the LID in one update.
		mt.setWhere(Condition.createAnd()
			.addEqual(mt, ITEMS.LINK_LID, 0)
			.addEqual(mt, ITEMS.URL, cnt.getURL()[0]+";"+cnt.getURL()[1]));
		try{
			PreparedStatement st = mt.prepareUpdate(c);
			try{ st.executeUpdate(); }finally{ st.close(); }
		}catch(SQLException e){
			throw new DoceException("Ошибка при работе с JDBC", e);
		}
	}
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		setValue(ITEMS.TEXT,message);
		this.message = message;
	}

	public byte[] getUniversalID() {
		return uuid;
	}

	public Contact getRecipient() {
		return recipient;
	}

	public Contact getSender() {
		return sender;
	}

	public void setSender(Contact sender) {
		if(sender!=null)
			setValue(ITEMS.SENDER_LID, sender.getLID());
		else
			setValue(ITEMS.SENDER_LID, null);
		this.sender = sender;
	}
	public String getLinkInfo(){
		return linkInfo;
	}
	/**
	 * The display name is kept only when the recipient's current access to the object is 10 or
	 * more; for example, access 5 stores null. LINK_INFO is queued as null whenever linkInfo is
	 * null.
	 */
	private void setLinkInfo(URLAccessible accObject, Connection c) throws DoceException{
		if(accObject==null)
			linkInfo=null;
		else
		if( accObject.getCurrentAccess(recipient) < 10 )
			linkInfo=null;
		else{
			linkInfo = accObject.getDisplayName();
		}
		setValue(ITEMS.LINK_INFO, linkInfo);
	}
	
	/**
	 * Returns the first stored message for this recipient and content LID, or null when there is
	 * none; unlike the constructor, it does not skip LID 0.
	 */
	public static DoceMessage find(DirName to, URLAccessible cnt, Connection c) throws DoceException {
		DoceMessage ret=null;
		PreparedStatement st = null;
		try {
			st = findRS(to, cnt.getLID(), c);
			ResultSet rs = st.executeQuery();

			if(rs.first())
				ret=new DoceMessage(rs);
			rs.close();
		} catch (Exception e) {
			throw new DoceException("Не могу создать объект", e);
		} finally {
			try {
				if (st != null) st.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Same lookup as above, keyed by a container's LID.
	 */
	public static DoceMessage find(Contact to, DoceContainer cnt, Connection c) throws DoceException {
		DoceMessage ret=null;
		PreparedStatement st = null;
		try {
			st = findRS(to, cnt.getLID(), c);
			ResultSet rs = st.executeQuery();

			if(rs.first())
				ret=new DoceMessage(rs);
			rs.close();
		} catch (Exception e) {
			throw new DoceException("Не могу создать объект", e);
		} finally {
			try {
				if (st != null) st.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	public static Vector<DoceMessage> find(Contact to, Connection c) throws DoceException {
		return find(to, c, false);
	}
	/**
	 * Returns up to the 50 newest messages by timestamp. When removeIflinkUnresolved is true, a
	 * message whose link no longer resolves through getLinked is deleted from the table and left
	 * out, so the result can hold fewer than 50 even when more rows exist.
	 */
	public static Vector<DoceMessage> find(Contact to, Connection c, boolean removeIflinkUnresolved)
																throws DoceException {
		Vector<DoceMessage> ret = new Vector<DoceMessage>();
		PreparedStatement st = null;
		try {
			MessagesTable mt=new MessagesTable();
			st = mt.addToResult(ITEMS.ANY, mt)
			.setWhere(Condition.createAnd()
				.addEqual(mt, ITEMS.RECIPIENT_LID, to.getLID())
			).setLimit(50)
			.setOrder(mt, ITEMS.TIMESTAMP, AbstractSelect.ORDERS.DESC)
			.prepareSelect();
			ResultSet rs = st.executeQuery();
			// first() followed by do/while reads every row starting from the first, and an empty
			// result skips the loop.
			if(rs.first()) do{
				DoceMessage dm=new DoceMessage(rs);
				if(dm.hasLink() && removeIflinkUnresolved && dm.getLinked()==null) {
					dm.delete(c); dm=null;
				}
				if(dm!=null) ret.add(dm);
			}while(rs.next());
			rs.close();
		} catch (Exception e) {
			throw new DoceException("Не могу создать объект", e);
		} finally {
			try {
				if (st != null) st.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	/**
	 * Counts this recipient's rows whose READED is null, which is what setUnread(true) writes.
	 */
	public static int getUnreadCount(Contact to, Connection c) throws DoceException{
		int ret=0;
		try{
			MessagesTable mt=new MessagesTable();
			PreparedStatement st = mt.setWhere(
					Condition.createAnd()
				.addEqual(mt, ITEMS.RECIPIENT_LID, to.getLID())
				.addIsNull(mt, ITEMS.READED)	
			).prepareCountOf();
			try{
				ResultSet rs = st.executeQuery();
				if(rs.first()) ret=rs.getInt(1);
				rs.close();
			}finally{ st.close(); st=null; }
		}catch(SQLException e){
			throw new DoceException("", e);
		}
		return ret;
	}
	/**
	 * Counts all of the recipient's messages, without the 50-row limit that find applies.
	 */
	public static int getCount(Contact to, Connection c) throws DoceException{
		int ret=0;
		try{
			MessagesTable mt=new MessagesTable();
			PreparedStatement st = mt.setWhere(
				Condition.createAnd()
				.addEqual(mt, ITEMS.RECIPIENT_LID, to.getLID())
			).prepareCountOf();
			try{
				ResultSet rs = st.executeQuery();
				if(rs.first()) ret=rs.getInt(1);
				rs.close();
			}finally{ st.close(); st=null; }
		}catch(SQLException e){
			throw new DoceException("", e);
		}
		return ret;
	}
	
	/**
	 * Deletes the row by UID. On success isNew is true again, so a later save with queued values
	 * would insert the row anew.
	 */
	public void delete(Connection c) throws DoceException{
		PreparedStatement st = null;
		try {
			setWhere(
				Condition.createAnd()
				.addEqual(this, ITEMS.UID, uuid)
			);
			st = prepareDelete();
			try{
				st.executeUpdate();
				setNew(true);
			}finally{ st.close(); st=null; }
		} catch (Exception e) {
			throw new DoceException("Не могу удалить сообщение", e);
		} finally {
			try {
				if (st != null) st.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Splits the stored "part0;part1" string: "a;b" gives {"a","b"}, and there is null when no URL
	 * is stored.
	 */
	public String[] getURL(){
		if(url==null) return null;
		return url.split(";");
	}
}
