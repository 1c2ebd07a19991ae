/*
 * E-mail channel that can send only when the site profile names an SMTP relay. sendMessage reads
 * relay host, port, sender address and credentials from the profile. It builds a two-part
 * plain/HTML message naming the sender and an optional linked object, and hands it to the mail
 * transport. The inner authenticator supplies the credentials when a password is configured.
 */
package org.rentario.dir.comm;

import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;
import org.rentario.DoceException;
import org.rentario.base.DoceSiteProfile;
import org.rentario.base.Rentario;
import org.rentario.base.URLAccessible;
import org.rentario.dir.Contact;

public class Smtp extends CommType {
	private static final long serialVersionUID=1L;
	public Smtp() {
		super(TYPES.SMTP);
	}
	public boolean canSendMessage() throws DoceException {
		boolean canSend=false;
		String relay=Rentario.getSiteProfile().getString(DoceSiteProfile.SMTP_RELAY_ADDR.name());
		canSend=relay!=null;
		if(canSend) canSend=relay.length()>0;
		return canSend;
	}
	@Override
	public String getIconPath() {
		return "icons/email.png";
	}
	@Override
	public String getName(Locale lang) {
		return "электронная почта";
	}
	@Override
	public String verifyAddress(String addr) throws AddressException {
		if(addr==null) throw new AddressException("E-mail адрес не должен быть пустым");
		InternetAddress ia=null;
		try {
			ia = new InternetAddress(addr.trim());
		} catch (javax.mail.internet.AddressException e) {
			throw new AddressException(e.getLocalizedMessage());
		}
		// getAddress keeps only the address part, so a value with a display name and angle
		// brackets is stored as the bare address inside the brackets.
		return ia.getAddress();
	}
	@Override
	public String getUri(String addr) {
		return "mailto:".concat(addr);
	}
	@Override
	public void sendMessage(
			String address,
			Contact from, 
			String text,
			URLAccessible cnt)
	throws DoceException {
		try {
			Logger log=Logger.getLogger(getClass());
			String useraddr=Rentario.getSiteProfile().getString(DoceSiteProfile.SMTP_USER_ADDR.name());
			String host=Rentario.getSiteProfile().getString(DoceSiteProfile.SMTP_RELAY_ADDR.name());
			String port=Rentario.getSiteProfile().getString(DoceSiteProfile.SMTP_RELAY_PORT.name());
			// A missing or empty port falls back to the standard SMTP port 25.
			if(port==null || port.length()==0) port="25";
			String username=Rentario.getSiteProfile().getString(DoceSiteProfile.SMTP_USER_NAME.name());
			String password=Rentario.getSiteProfile().getPassword(DoceSiteProfile.SMTP_USER_PASSWORD.name());
			if(log.isDebugEnabled())
				log.debug(new StringBuilder("Sending mail to ").append(address).toString());
			// These are the JVM-wide system properties, so host, port and auth settings stay set
			// for later sends in the same process. That is why mail.smtp.auth is removed when no
			// password is configured.
			Properties properties = System.getProperties();
			properties.setProperty("mail.smtp.host", host);
			properties.setProperty("mail.smtp.port", port);
			Session session;
			// Authentication is enabled only when the profile holds a password; the submitter is
			// then the configured user name.
			if(password!=null) {
				MailAuthenticator authenticator=new MailAuthenticator(username, password);
				properties.setProperty("mail.smtp.submitter", authenticator.getPasswordAuthentication().getUserName());
				properties.setProperty("mail.smtp.auth", "true");
				session = Session.getInstance(properties,authenticator);
			}else {
				properties.remove("mail.smtp.auth");
				session = Session.getInstance(properties);
			}
			String cntUri=null;
			if(cnt!=null) cntUri=Rentario.getURI(cnt);
			Message msg = new MimeMessage(session);
			msg.setHeader("MIME-Version", "1.0");
			msg.setFrom(new InternetAddress(useraddr));
			msg.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
			// from must be non-null, since its display name feeds the subject and the HTML body;
			// any exception here ends up as the DoceException below.
			msg.setSubject(new StringBuilder("Сообщение от ").append(from.getDisplayName()).toString());
			msg.setSentDate(new Date());
			msg.setHeader("X-Mailer","Rentario Portal SMTP CommDevice 0.0.1");
			// In multipart/alternative the later part is the preferred rendering, so the
			// plain-text part is added first and the HTML part second.
			MimeMultipart multipart=new MimeMultipart("alternative");
			StringBuffer htext=new StringBuffer();
			MimeBodyPart part = new MimeBodyPart();
			part.setHeader("MIME-Version", "1.0");
			// When an object is given, the plain part starts with its URI followed by a blank
			// line.
			if(cnt!=null) {
				htext.append(cntUri);
				htext.append("\n\n");
			}
			htext.append(text);
			part.setText(htext.toString(),"UTF-8","plain");
			multipart.addBodyPart(part);
			htext=new StringBuffer();
			htext.append("<html><head>");
			htext.append("<meta http-equiv=\"Content-Type\"");
			htext.append(" content=\"text/html; charset=UTF-8\" />");
			htext.append("</head><body>");
			htext.append("<div>");
			// Every inserted value passes through escapeHtml, so characters such as < and & appear
			// as text rather than markup.
			htext.append(escapeHtml(from.getDisplayName()));
			htext.append(" отправил(а) сообщение ");
			htext.append("</div>");
			if(cnt!=null) {
				htext.append("<a href=\"");
				htext.append(escapeHtml(cntUri));
				htext.append("\">");
				htext.append(escapeHtml(cnt.getDisplayName()));
				htext.append("</a>");
			}
			htext.append("<div>");
			htext.append(escapeHtml(text));
			htext.append("</div>");
			htext.append("</html>");
			part = new MimeBodyPart();
			part.setHeader("MIME-Version", "1.0");
			part.setText(htext.toString(),"UTF-8","html");
			multipart.addBodyPart(part);
			msg.setContent((Multipart) multipart);
			Transport.send(msg);
			if(log.isDebugEnabled())
				log.debug(new StringBuilder("mail to ").append(address).append(" is sended").toString());
		} catch(Exception e) {
			throw new DoceException("Не могу отправить почтовое сообщение", e);
		}
	}
	/**
	 * Replaces the five HTML-significant characters with entities, e.g. a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;; null comes back as null.
	 */
	private static String escapeHtml(String s) {
		if(s==null) return null;
		StringBuilder sb=new StringBuilder(s.length());
		for(char ch:s.toCharArray()) {
			switch(ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
	/**
	 * Holds the profile user name and password and returns them as a new PasswordAuthentication
	 * each time the mail session asks.
	 */
	class MailAuthenticator extends Authenticator {
		private String username;
		private String password;
		MailAuthenticator(String username,String password) {
			this.username=username;
			this.password=password;
		}
		protected PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(username,password);
	    }
	}

}
