/*
 * Holds the site-wide system settings form: realm, domain, home, default communication types, SMTP
 * and XMPP relay, LDAP connection and phone number formats. The constructor copies each value out
 * of the site profile once, the setters edit the bean's copy, and store() writes them all back and
 * saves the profile in one call. Multi-valued settings are edited as text: default channels are
 * kept as a ';'-joined string in the profile, while LDAP provider URLs and phone formats are shown
 * and accepted one per line. Several LDAP getters supply fallback values when the profile holds
 * none.
 */
package org.rentario.portlets.preferences;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Vector;

import org.rentario.DoceException;
import org.rentario.base.DoceSiteProfile;
import org.rentario.base.Rentario;
import org.rentario.ecm.DoceProfile;

public class PPrefSystemBean implements Serializable {
	private static final long serialVersionUID = 1L;

    private String realm;
    private String windomain;
    private String home;
    /**
     * Built by splitting the profile value on ';'; a missing value gives an empty array.
     */
    private String[] defaultComm;
    private boolean onlyDefaultComm;
    private String smtpHost;
    private String smtpPort;
    private String smtpLogin;
    private String smtpPassword;
    private String smtpFrom;
    private String xmppHost;
    private String xmppPort;
    private String xmppLogin;
    private String xmppPassword;

    /**
     * Edited in place by setLdapProviders and handed to the profile by store().
     */
    private Vector<String> ldapProviders;
    private String ldapAuthMethod;
    private String ldapPrincipal;
    private String ldapCredentials;
    private String ldapBaseDN;
    private String ldapUserSubtree;
    private String ldapGroupsSubtree;
    private String ldapUserLoginAttr;
    private String ldapGroupMemberAttr;
    private String ldapUserClass;
    private String ldapGroupClass;
    private boolean ldapIsActiveDirectory;

    /**
     * Non-null after construction, even when reading the profile fails.
     */
    private Vector<String> phoneFormats;

	/**
	 * An exception stops loading at that point and only phoneFormats is then reset, so fields not
	 * yet read keep the Java defaults (null, false).
	 */
	public PPrefSystemBean(){
        try {
            DoceProfile site = Rentario.getSiteProfile();
            realm = site.getString(DoceSiteProfile.DIGEST_REALM.name());
            windomain = site.getString(DoceSiteProfile.WIN_DOMAIN.name());
            home = site.getString(DoceSiteProfile.HOME.name());
            String vv = site.getString(DoceSiteProfile.DEFAULT_COMM.name());
            // For example "a;b" becomes {"a","b"}.
            defaultComm = vv==null ? new String[0] : vv.split(";");
            // Only the exact value "yes" counts as true; store() writes "yes" or "no".
            onlyDefaultComm = "yes".equals(site.getString(DoceSiteProfile.ONLY_DEFAULT_COMM.name()));
            smtpHost = site.getString(DoceSiteProfile.SMTP_RELAY_ADDR.name());
            smtpPort = site.getString(DoceSiteProfile.SMTP_RELAY_PORT.name());
            smtpLogin = site.getString(DoceSiteProfile.SMTP_USER_NAME.name());
            smtpPassword = site.getPassword(DoceSiteProfile.SMTP_USER_PASSWORD.name());
            smtpFrom = site.getString(DoceSiteProfile.SMTP_USER_ADDR.name());
            xmppHost = site.getString(DoceSiteProfile.XMPP_SERVER_ADDR.name());
            xmppPort = site.getString(DoceSiteProfile.XMPP_SERVER_PORT.name());
            xmppLogin = site.getString(DoceSiteProfile.XMPP_USER_NAME.name());
            xmppPassword = site.getPassword(DoceSiteProfile.XMPP_USER_PASSWORD.name());
            ldapProviders=site.getStrings(DoceSiteProfile.LDAP_PROVIDERS.name());
            ldapAuthMethod=site.getString(DoceSiteProfile.LDAP_AUTH_METHOD.name());
            ldapUserSubtree=site.getString(DoceSiteProfile.LDAP_USER_FILTER.name());
            ldapBaseDN=site.getString(DoceSiteProfile.LDAP_BASEDN.name());
            ldapGroupsSubtree=site.getString(DoceSiteProfile.LDAP_GROUP_FILTER.name());
            ldapPrincipal=site.getString(DoceSiteProfile.LDAP_PRINCIPAL.name());
            ldapCredentials=site.getPassword(DoceSiteProfile.LDAP_CREDENTIALS.name());
            ldapUserLoginAttr=site.getString(DoceSiteProfile.LDAP_LOGIN_ATTRIBUTE.name());
            ldapUserClass=site.getString(DoceSiteProfile.LDAP_USER_CLASS.name());
            ldapGroupClass=site.getString(DoceSiteProfile.LDAP_GROUP_CLASS.name());
            // Stored as "1" or "0"; any other value reads as false.
            ldapIsActiveDirectory="1".equals(site.getString(DoceSiteProfile.LDAP_OPTIMIZE2MSAD.name()));
            ldapGroupMemberAttr=site.getString(DoceSiteProfile.LDAP_MEMBER_ATTRIBUTE.name());
            phoneFormats=site.getStrings(DoceSiteProfile.COMM_PHONE_FORMAT.name());
            if(phoneFormats==null)
            	phoneFormats=new Vector<String>();
        } catch (Exception e) {
        	phoneFormats=new Vector<String>();
        }
	}

	/**
	 * Non-LDAP string fields that are null are written as empty strings, while LDAP fields are
	 * passed on unchanged. Nothing reaches storage until the final save() call.
	 */
	protected void store()throws SQLException, DoceException{
        DoceProfile site = Rentario.getSiteProfile();
        site.setString(DoceSiteProfile.DIGEST_REALM.name(), realm==null?"":realm);
        site.setString(DoceSiteProfile.WIN_DOMAIN.name(), windomain==null?"":windomain);
        site.setString(DoceSiteProfile.HOME.name(), home==null?"":home);
        // Prefixes every entry with ';' and then drops the first character, e.g. {"a","b"} gives
        // ";a;b" and then "a;b". An empty array writes "".
        StringBuffer b = new StringBuffer();
        for(String comType : defaultComm)
            b.append(';').append(comType);
        site.setString(DoceSiteProfile.DEFAULT_COMM.name(), b.length()>0 ? b.substring(1) : "");
        site.setString(DoceSiteProfile.ONLY_DEFAULT_COMM.name(), onlyDefaultComm ? "yes" : "no" );
        site.setString(DoceSiteProfile.SMTP_RELAY_ADDR.name(), smtpHost==null?"":smtpHost);
        site.setString(DoceSiteProfile.SMTP_RELAY_PORT.name(), smtpPort==null?"":smtpPort);
        site.setString(DoceSiteProfile.SMTP_USER_NAME.name(), smtpLogin==null?"":smtpLogin);
        site.setPassword(DoceSiteProfile.SMTP_USER_PASSWORD.name(), smtpPassword==null?"":smtpPassword);
        site.setString(DoceSiteProfile.SMTP_USER_ADDR.name(), smtpFrom==null?"":smtpFrom);
        site.setString(DoceSiteProfile.XMPP_SERVER_ADDR.name(), xmppHost==null?"":xmppHost);
        site.setString(DoceSiteProfile.XMPP_SERVER_PORT.name(), xmppPort==null?"":xmppPort);
        site.setString(DoceSiteProfile.XMPP_USER_NAME.name(), xmppLogin==null?"":xmppLogin);
        site.setPassword(DoceSiteProfile.XMPP_USER_PASSWORD.name(), xmppPassword==null?"":xmppPassword);
        // If getPhoneFormats ran while the list was empty, the built-in patterns it added are what
        // gets stored here.
        site.setStrings(DoceSiteProfile.COMM_PHONE_FORMAT.name(), phoneFormats);
        site.setStrings(DoceSiteProfile.LDAP_PROVIDERS.name(), ldapProviders);
        site.setString(DoceSiteProfile.LDAP_AUTH_METHOD.name(), ldapAuthMethod);
        site.setString(DoceSiteProfile.LDAP_BASEDN.name(), ldapBaseDN);
        site.setString(DoceSiteProfile.LDAP_USER_FILTER.name(), ldapUserSubtree);
        site.setString(DoceSiteProfile.LDAP_GROUP_FILTER.name(), ldapGroupsSubtree);
        site.setString(DoceSiteProfile.LDAP_PRINCIPAL.name(), ldapPrincipal);
        site.setPassword(DoceSiteProfile.LDAP_CREDENTIALS.name(), ldapCredentials);
        site.setString(DoceSiteProfile.LDAP_LOGIN_ATTRIBUTE.name(), ldapUserLoginAttr);
        site.setString(DoceSiteProfile.LDAP_USER_CLASS.name(), ldapUserClass);
        site.setString(DoceSiteProfile.LDAP_GROUP_CLASS.name(), ldapGroupClass);
        site.setString(DoceSiteProfile.LDAP_OPTIMIZE2MSAD.name(), ldapIsActiveDirectory ? "1" : "0");
        site.setString(DoceSiteProfile.LDAP_MEMBER_ATTRIBUTE.name(), ldapGroupMemberAttr);
        site.save();
	}

	public String getRealm() {
		return realm;
	}
	public void setRealm(String realm) {
		this.realm = realm;
	}
	public String getWindomain() {
		return windomain;
	}
	public void setWindomain(String windomain) {
		this.windomain = windomain;
	}
	public String getHome() {
		return home;
	}
	public void setHome(String home) {
		this.home = home;
	}
	public String getSmtpHost() {
		return smtpHost;
	}
	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}
	public String getSmtpPort() {
		return smtpPort;
	}
	public void setSmtpPort(String smtpPort) {
		this.smtpPort = smtpPort;
	}
	public String getSmtpLogin() {
		return smtpLogin;
	}
	public void setSmtpLogin(String smtpLogin) {
		this.smtpLogin = smtpLogin;
	}
	public String getSmtpPassword() {
		return smtpPassword;
	}
	public void setSmtpPassword(String smtpPassword) {
		this.smtpPassword = smtpPassword;
	}
	public String getSmtpFrom() {
		return smtpFrom;
	}
	public void setSmtpFrom(String smtpFrom) {
		this.smtpFrom = smtpFrom;
	}
	public String getXmppHost() {
		return xmppHost;
	}
	public void setXmppHost(String xmppHost) {
		this.xmppHost = xmppHost;
	}
	public String getXmppPort() {
		return xmppPort;
	}
	public void setXmppPort(String xmppPort) {
		this.xmppPort = xmppPort;
	}
	public String getXmppLogin() {
		return xmppLogin;
	}
	public void setXmppLogin(String xmppLogin) {
		this.xmppLogin = xmppLogin;
	}
	public String getXmppPassword() {
		return xmppPassword;
	}
	public void setXmppPassword(String xmppPassword) {
		this.xmppPassword = xmppPassword;
	}

	public String[] getDefaultComm() {
		return defaultComm;
	}
	public void setDefaultComm(String[] defaultComm) {
		this.defaultComm = defaultComm;
	}
	/**
	 * Linear, case-sensitive exact-match scan of defaultComm.
	 */
	public boolean isDefaultComm(String commId){
		for(String c : defaultComm)
			if(c.equals(commId))
				return true;
		return false;
	}

	public boolean isOnlyDefaultComm() {
		return onlyDefaultComm;
	}
	public void setOnlyDefaultComm(boolean onlyDefaultComm) {
		this.onlyDefaultComm = onlyDefaultComm;
	}
	/**
	 * Joins the formats one per line for a text area. When the list is empty it first fills the
	 * field itself with ten built-in patterns, so a later store() persists them.
	 */
	public String getPhoneFormats(){
		if(phoneFormats.isEmpty()){
			phoneFormats.add("%-%%");
			phoneFormats.add("%%-%%");
			phoneFormats.add("%-%%-%%");
			phoneFormats.add("%%-%%-%%");
			phoneFormats.add("%%-%%-%%%");
			phoneFormats.add("% %%-%%-%%%");
			phoneFormats.add("%% %%-%%-%%%");
			phoneFormats.add("8 (%%%) %%-%%-%%%");
			phoneFormats.add("% (%%%) %%-%%-%%%");
			phoneFormats.add("%% %%% %%-%%-%%%");
		}
		// Same join as store(): each entry gets a '\n' prefix, and the first character is
		// stripped.
		StringBuffer b = new StringBuffer();
		for(String fmt : phoneFormats)
			b.append('\n').append(fmt);
		if(b.length()>0)
			return b.substring(1);
		return "";
	}
	/**
	 * Inverse of getPhoneFormats: splits on '\n', trims each line (which also removes a trailing
	 * '\r') and skips blank ones, e.g. " a \n\n b" gives [a, b]. A null argument leaves the list
	 * empty.
	 */
	public void setPhoneFormats(String phoneFormats) {
		this.phoneFormats.clear();
		if(phoneFormats==null)
			return;
		for(String fmt : phoneFormats.split("\n")){
			fmt = fmt.trim();
			if(fmt.length()>0)this.phoneFormats.add(fmt);
		}
	}

	/**
	 * One URL per line, built with the same prefix-and-strip join; an empty list gives "".
	 */
	public String getLdapProviders(){
		StringBuffer b = new StringBuffer();
		for(String url : ldapProviders)
			b.append('\n').append(url);
		if(b.length()>0)
			return b.substring(1);
		return "";
	}
	/**
	 * Clears and then refills the existing list, trimming each line and skipping blanks; null
	 * leaves the list empty.
	 */
	public void setLdapProviders(String providers) {
		ldapProviders.clear();
		if(providers==null)
			return;
		for(String url : providers.split("\n")){
			url = url.trim();
			if(url.length()>0)ldapProviders.add(url);
		}
	}
	public String getLdapAuthMethod() {
		return ldapAuthMethod;
	}
	public void setLdapAuthMethod(String ldapAuthMethod) {
		this.ldapAuthMethod = ldapAuthMethod;
	}
	public String getLdapPrincipal() {
		return ldapPrincipal;
	}
	public void setLdapPrincipal(String ldapPrincipal) {
		this.ldapPrincipal = ldapPrincipal;
	}
	public String getLdapCredentials() {
		return ldapCredentials;
	}
	public void setLdapCredentials(String ldapCredentials) {
		this.ldapCredentials = ldapCredentials;
	}
	public String getLdapBaseDN() {
		return ldapBaseDN;
	}
	public void setLdapBaseDN(String ldapBaseDN) {
		this.ldapBaseDN = ldapBaseDN;
	}
	public String getLdapUserSubtree() {
		return ldapUserSubtree;
	}
	public void setLdapUserSubtree(String ldapUserSubtree) {
		this.ldapUserSubtree = ldapUserSubtree;
	}
	public String getLdapGroupsSubtree() {
		return ldapGroupsSubtree;
	}
	public void setLdapGroupsSubtree(String ldapGroupsSubtree) {
		this.ldapGroupsSubtree = ldapGroupsSubtree;
	}
	public String getLdapUserLoginAttr() {
		// Falls back to "userPrincipalName" only when the field is null; an empty string is
		// returned as it is.
		return ldapUserLoginAttr == null ? "userPrincipalName" : ldapUserLoginAttr;
	}
	public void setLdapUserLoginAttr(String ldapUserLoginAttr) {
		this.ldapUserLoginAttr = ldapUserLoginAttr;
	}
	public String getLdapGroupMemberAttr() {
		// Falls back to "member" only when nothing was loaded or set.
		return ldapGroupMemberAttr == null ? "member" : ldapGroupMemberAttr;
	}
	public void setLdapGroupMemberAttr(String ldapGroupMemberAttr) {
		this.ldapGroupMemberAttr = ldapGroupMemberAttr;
	}
	public String getLdapUserClass() {
		// Falls back to "user" only when the field is null.
		return ldapUserClass == null ? "user" : ldapUserClass;
	}
	public void setLdapUserClass(String ldapUserClass) {
		this.ldapUserClass = ldapUserClass;
	}
	public String getLdapGroupClass() {
		// Falls back to "top" only when the field is null.
		return ldapGroupClass == null ? "top" : ldapGroupClass;
	}
	public void setLdapGroupClass(String ldapGroupClass) {
		this.ldapGroupClass = ldapGroupClass;
	}
	public boolean getLdapIsActiveDirectory() {
		return ldapIsActiveDirectory;
	}
	/**
	 * Takes the form's string value: only the exact text "true" sets the flag, and anything else,
	 * including null, clears it.
	 */
	public void setLdapIsActiveDirectory(String flag) {
		this.ldapIsActiveDirectory = "true".equals(flag);
	}
}
