/*
 * Sends one-off Jabber chat messages for the site, as a communication type that is usable only
 * when an XMPP server address is configured. sendMessage reads the account, server and port from
 * the site profile, opens a new connection, logs in, sends a single message to the target address
 * and then disconnects. verifyAddress checks an address before it is used, and getUri turns an
 * address into an xmpp: link.
 */
package org.rentario.dir.comm;

import java.util.Locale;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.rentario.DoceException;
import org.rentario.base.DoceSiteProfile;
import org.rentario.base.Rentario;
import org.rentario.base.URLAccessible;
import org.rentario.dir.Contact;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.proxy.ProxyInfo;

public class Xmpp extends CommType {
	
	private static final long serialVersionUID = 1L;
	public Xmpp(){
		super(TYPES.XMPP);
	}
	
	@Override
	public boolean canSendMessage() throws DoceException {
		boolean canSend = false;
		String relay =  Rentario.getSiteProfile().getString(DoceSiteProfile.XMPP_SERVER_ADDR.name());
		// Sending is possible only when the server address setting is present and non-empty; a
		// null value stops the check before length() is called.
		canSend = relay != null;
		if(canSend)
			canSend = relay.length()>0;
		return canSend;
	}
	@Override
	public String getIconPath() {
		return "icons/xmpp_icon.png";
	}
	@Override
	public String getName(Locale lang) {
		return "Jabber (XMPP)";
	}

	@Override
	public String verifyAddress(String addr) throws AddressException {
		if(addr==null)
			throw new AddressException("XMPP адрес (JID) не должен быть пустым");
		String bare;
		// The resource part after '/' is dropped only for validation: "user@host/phone" is checked
		// as "user@host" but returned whole. A slash at index 0 is not treated as a separator.
		int slashPos=addr.indexOf('/');
		if(slashPos>0)
			bare=addr.substring(0,slashPos).trim();
		else 
			bare=addr.trim();
		try {
			// The bare address is checked with the mail address parser, and its failure is
			// rethrown as this package's AddressException with the same message.
			new InternetAddress(bare);
		} catch (javax.mail.internet.AddressException e) {
			throw new AddressException(e.getMessage());
		}
		return addr;
	}
	@Override
	public String getUri(String addr) {
		return "xmpp:".concat(addr);
	}

	@Override
	public void sendMessage(String address, Contact from, String text,
			URLAccessible cnt) throws DoceException {
		Logger log=Logger.getLogger(getClass());
		try {
			String username=Rentario.getSiteProfile().getString(DoceSiteProfile.XMPP_USER_NAME.name());
			String password=Rentario.getSiteProfile().getPassword(DoceSiteProfile.XMPP_USER_PASSWORD.name());
			String xmppServer=Rentario.getSiteProfile().getString(DoceSiteProfile.XMPP_SERVER_ADDR.name());
			String port=Rentario.getSiteProfile().getString(DoceSiteProfile.XMPP_SERVER_PORT.name());
			// A user name like "robot@host" gives login "robot" and service domain "host". Without
			// '@' the domain stays null and the shorter configuration constructor is used.
			String[] userParts=username.split("@");
			String login=userParts[0];
			String domain=null;
			if(userParts.length>1) domain=userParts[1];
			if(log.isDebugEnabled())
				log.debug("establish connection with " + xmppServer);
			int xmppPort;
			// An empty or missing port falls back to 5222. A non-numeric value throws
			// NumberFormatException, which the outer catch wraps.
			if(port!=null && port.length()>0)
				xmppPort = Integer.parseInt(port);
			else
				xmppPort = 5222;
			if(log.isDebugEnabled())
				log.debug("try to connect by " + xmppServer + ":" + xmppPort + "," + domain);
			String pHost = null;
			int pPort = 0;
			String pUser = null;
			String pPassword = null;
			// No proxy is used; the null host, zero port and null credentials only fill the
			// constructor for type NONE.
			ProxyInfo smackProxy = new ProxyInfo(ProxyInfo.ProxyType.NONE, pHost , pPort, pUser, pPassword);
			ConnectionConfiguration config;
			if(domain!=null)
					config = new ConnectionConfiguration(xmppServer, xmppPort, domain, smackProxy);
				 else 
					config = new ConnectionConfiguration(xmppServer,xmppPort, smackProxy);
			XMPPConnection conn = new XMPPConnection(config);
			conn.connect();
			if(log.isDebugEnabled())
				log.debug(xmppServer + " connected");
		// The inner try makes sure the connection opened above is disconnected whether login, the
		// authentication check or sending fails.
		try
		{
			conn.login(login,password);
			if(!conn.isAuthenticated())
				throw new DoceException("XMPP пользователь не прошёл аутентификацию"); 
			if(log.isDebugEnabled())
				log.debug("login by " + username + "success");
			ChatManager chatmanager = conn.getChatManager();
			// Replies are ignored; the chat exists only to carry this single message.
			Chat newChat = chatmanager.createChat(address, new MessageListener() {
				@Override
				public void processMessage(Chat chat, Message message) {
					//do nothing
				}
			});
			Message mess = new Message();
			mess.setSubject("Сообщение от " + from.getDisplayName());
			mess.setLanguage("ru_RU");
			// The body is "<sender>: <content name>\n<content URI>\n<text>" when content is
			// attached, and "<sender>: <text>" otherwise.
			StringBuffer htext=new StringBuffer();
			htext.append(from.getDisplayName()).append(": ");
			if(cnt!=null){
				htext.append(cnt.getDisplayName()).append('\n');
				htext.append(Rentario.getURI(cnt)).append('\n');
			}
			htext.append(text);
			mess.addBody("ru_RU", htext.toString());
			newChat.sendMessage(mess);
		}finally {
			conn.disconnect();
		}
	} catch (Exception e) {
		throw new DoceException("не могу отправить сообщение по XMPP",e);
	}

	}
	
	
}
