/*
 * Checks user passwords against LDAP servers and looks up users, groups and group memberships in a
 * directory. The static login binds with the user's own credentials to each configured provider
 * URL in turn. The instance side binds once with the site's service account. That instance is
 * shared per thread through a ThreadLocal and reference-counted: getInstance increments the count,
 * close decrements it, and only the last close shuts the context and clears the thread's entry.
 * The search methods build OR filters from escaped values, log naming errors and return whatever
 * they had collected.
 */
package org.rentario.utils;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;
import org.rentario.DoceException;
import org.rentario.NoAccessException;
import org.rentario.base.DoceSiteProfile;
import org.rentario.base.Rentario;
import org.rentario.ecm.DoceProfile;

public class LdapUtils {
	/**
	 * Creates the thread's instance lazily on the first get(). If construction fails it returns
	 * null, which the ThreadLocal keeps, so later get() calls on that thread also return null
	 * until remove() is called.
	 */
	private static class ThreadUtils extends ThreadLocal<LdapUtils> {
		protected LdapUtils initialValue() {
			// the site profile that construction loads asks for the user's access, which asks
			// for an LdapUtils again: that nested get() returns this null instead of recursing
			set(null);
			try {
				return new LdapUtils();
			} catch (NoAccessException nae) {
				LOG.warn("Ldap is not configured");
			} catch (Exception e) {
				LOG.error("can't initialize Ldap", e);
			}
			return null;
		}
	}

	private static Logger LOG=Logger.getLogger(LdapUtils.class);
	/**
	 * Returns true on the first provider that accepts the bind. Returns false as soon as a
	 * provider rejects the credentials, without trying the rest. Throws only when every URL failed
	 * with some other naming error. An empty user name or password is refused before any bind is
	 * tried.
	 */
	public static boolean login(Properties serverProfile, String userName, String pwd) throws DoceException {
		boolean success=false;
		if (userName==null || userName.length()==0
				|| pwd==null || pwd.length()==0)
			throw new NoAccessException();
		DoceProfile site = Rentario.getSiteProfile();
		Vector<String> urls=site.getStrings(DoceSiteProfile.LDAP_PROVIDERS.name());
		if (urls==null || urls.size()==0)
			throw new NoAccessException();
		Hashtable<String,String> env=new Hashtable<String,String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		String portalLdapAuthMethod = site.getString(DoceSiteProfile.LDAP_AUTH_METHOD.name());
		if (portalLdapAuthMethod==null || portalLdapAuthMethod.length()==0) 
			portalLdapAuthMethod = "DIGEST-MD5 simple";
		String principal = userName;
		int endIndex;
		// For DIGEST-MD5 the realm part is dropped, so "user@corp" binds as "user". A leading '@'
		// (index 0) leaves the name unchanged.
		if ( portalLdapAuthMethod.indexOf("DIGEST-MD5")>=0
				&& (endIndex =principal.indexOf('@'))>0)
			principal = principal.substring(0, endIndex);
		env.put(Context.SECURITY_AUTHENTICATION, portalLdapAuthMethod);
		env.put(Context.SECURITY_PRINCIPAL, principal);
		env.put(Context.SECURITY_CREDENTIALS, pwd);
		// JNDI reads these LDAP timeouts in milliseconds; the defaults are 500 for connect and
		// 1000 for read.
		env.put("com.sun.jndi.ldap.connect.timeout", serverProfile.getProperty("com.sun.jndi.ldap.connect.timeout", "500"));
		env.put("com.sun.jndi.ldap.read.timeout", serverProfile.getProperty("com.sun.jndi.ldap.read.timeout", "1000"));
		NamingException e = null;
		for (String url : urls) {
			env.put(Context.PROVIDER_URL, url);
			try {
				DirContext ctx = new InitialDirContext(env);
				success = true;
				ctx.close();
				break;
			} catch (AuthenticationException ae) {
				// Clearing the earlier error makes a rejected password return false, even if a
				// previous URL failed to connect.
				e = null;
				break;
			} catch (NamingException ne) {
				e=ne;
			}
		}
		// With URLs [A, B], where A refuses the connection and B rejects the password, the result
		// is false; if both are unreachable, the error from B is thrown.
		if (!success && e != null)
			throw new DoceException("can't login by "+principal, e);
		return success;
	}
	private static ThreadUtils utils4thread = new ThreadUtils();
	/**
	 * The first call on a thread builds the instance with a count of 0 and raises it to 1. Each
	 * call must be matched by close(). Returns null when LDAP is not configured.
	 */
	public static LdapUtils getInstance() {
		LdapUtils inst = utils4thread.get();
		if (inst!=null)
			inst.instances++;
		return inst;
	}

	// escapes special characters of an LDAP filter assertion value (RFC 4515)
	private static String escapeFilterValue(String value) {
		// Null passes through unchanged; "(a*b)" becomes "\28a\2ab\29".
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Number of getInstance calls on this thread not yet matched by close().
	 */
	private int instances = 0;
	private DirContext ctx = null;
	/**
	 * Field initializers run before the constructor body, so site is already loaded when the
	 * constructor reads the other settings.
	 */
	private DoceProfile site = Rentario.getSiteProfile();
	private String userClass = site.getString(DoceSiteProfile.LDAP_USER_CLASS.name());
	private String groupClass;
	private String searchBase;
	private String userLoginAttribute;
	private String groupMembersAttribute;
	private String groupSearchBase;
	private boolean optimize2MSAD;

	/**
	 * Applies defaults for the class, login and member attributes, then binds with the service
	 * account to the provider URLs in order and keeps the first context that opens.
	 */
	private LdapUtils() throws DoceException {
		if (userClass==null || userClass.length()==0)
			userClass="user";
		groupClass = site.getString(DoceSiteProfile.LDAP_GROUP_CLASS.name());
		if (groupClass==null || groupClass.length()==0)
			groupClass="top";
		searchBase = site.getString(DoceSiteProfile.LDAP_BASEDN.name());
		userLoginAttribute = site.getString(DoceSiteProfile.LDAP_LOGIN_ATTRIBUTE.name());
		if (userLoginAttribute==null || userLoginAttribute.length()==0)
			userLoginAttribute="userPrincipalName";
		groupMembersAttribute = site.getString(DoceSiteProfile.LDAP_MEMBER_ATTRIBUTE.name());
		if (groupMembersAttribute==null || groupMembersAttribute.length()==0)
			groupMembersAttribute="member";
		// Used only as a parent DN in getGroupNameForDN, not as a search base.
		groupSearchBase = site.getString(DoceSiteProfile.LDAP_GROUP_FILTER.name());
		optimize2MSAD = "1".equals(site.getString(DoceSiteProfile.LDAP_OPTIMIZE2MSAD.name()));
		Vector<String> urls=site.getStrings(DoceSiteProfile.LDAP_PROVIDERS.name());
		if (urls==null || urls.size()==0)
			throw new NoAccessException();
		Hashtable<String,String> env=new Hashtable<String,String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put("com.sun.jndi.ldap.connect.timeout", Rentario.getServerProfile().getProperty("com.sun.jndi.ldap.connect.timeout", "500"));
		env.put("com.sun.jndi.ldap.read.timeout", Rentario.getServerProfile().getProperty("com.sun.jndi.ldap.read.timeout", "1000"));
		// Tells JNDI to follow referrals automatically during searches.
		env.put("java.naming.referral", "follow");
		String portalLdapUser 
		= site.getString(DoceSiteProfile.LDAP_PRINCIPAL.name());
		String portalLdapPassword
		= site.getPassword(DoceSiteProfile.LDAP_CREDENTIALS.name());
		if (portalLdapUser==null || portalLdapUser.length()==0
				|| portalLdapPassword==null || portalLdapPassword.length()==0)
			throw new NoAccessException();
		String portalLdapAuthMethod = site.getString(DoceSiteProfile.LDAP_AUTH_METHOD.name());
		if (portalLdapAuthMethod==null || portalLdapAuthMethod.length()==0) 
			portalLdapAuthMethod = "DIGEST-MD5 simple";
		env.put(Context.SECURITY_AUTHENTICATION, portalLdapAuthMethod);
		env.put(Context.SECURITY_PRINCIPAL, portalLdapUser);
		env.put(Context.SECURITY_CREDENTIALS, portalLdapPassword);
		// Each failing URL replaces this, so the exception thrown wraps the last URL's error.
		DoceException e = new NoAccessException();
		for (String url : urls) {
			try {
				env.put(Context.PROVIDER_URL, url);
				ctx = new InitialDirContext(env);
			} catch (Exception ne) {
				e  = new DoceException("",ne);
				continue;
			}
			break;
		}
		if (ctx==null){
			throw e;
		}
		if (LOG.isDebugEnabled())
			LOG.debug("directory context initialized");
	}

	/**
	 * Returns the full DNs of users matching any login. For logins a and b with the default
	 * attribute, the filter is (&(objectClass=user)(|(userPrincipalName=a)(userPrincipalName=b))).
	 */
	public Vector<String> getDNbyLogin(Iterable<String> logins) throws DoceException {
		Vector<String> userCN = new Vector<String>();
		try {
			SearchControls srchControls = new SearchControls();
			srchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			srchControls.setReturningObjFlag(false);
			StringBuffer filter=new StringBuffer().append("(&(objectClass=")
					.append(userClass).append(")(|");
			for (String userLogin : logins) {
				filter.append("(").append(userLoginAttribute)
						.append("=").append(escapeFilterValue(userLogin)).append(")");
			}
			filter.append("))");

			if (LOG.isDebugEnabled())
				LOG.debug("searching for "+filter.toString());
			NamingEnumeration res = ctx.search(searchBase, filter.toString(), srchControls);
			while (res.hasMoreElements()) {
				SearchResult sr = (SearchResult)res.next();
				userCN.add(sr.getNameInNamespace());
			}
			res.close();
		} catch (NamingException e) {
			LOG.warn("Problem searching directory", e);
		}
		return userCN;
	}

	/**
	 * Matches users or groups by DN or login and collects their memberOf values. Entries without
	 * memberOf are skipped. The same group appears once per matched entry that lists it.
	 */
	public Vector<String> getNamesInMemberOf(Iterable<String> loginsOrDNs) {
		Vector<String> mof=new Vector<String>();
		StringBuffer filter=new StringBuffer().append("(&(|(objectClass=")
				.append(userClass).append(")")
				.append("(objectClass=").append(groupClass)
				.append("))(|");
		for (String dn : loginsOrDNs) {
			// A value counts as a DN when its third character is '=': "CN=Sales,DC=x" or
			// "OU=Staff,DC=x" match on distinguishedName, while "user1" matches on the login
			// attribute.
			if(dn.length()>2 && dn.charAt(2)=='=')
				filter.append("(").append("distinguishedName")
						.append("=").append(escapeFilterValue(dn)).append(")");
			else
				filter.append("(").append(userLoginAttribute)
						.append("=").append(escapeFilterValue(dn)).append(")");
		}
		filter.append("))");

		if (LOG.isDebugEnabled())
			LOG.debug("searching for "+filter.toString());
		try {
			SearchControls srchControls = new SearchControls();
			srchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			srchControls.setReturningObjFlag(true);
			srchControls.setReturningAttributes(new String[]{"distinguishedName","memberOf"});
			NamingEnumeration res = ctx.search(searchBase, filter.toString(), srchControls);
			while (res.hasMoreElements()) {
				SearchResult sr = (SearchResult)res.next();
				Attributes attrs = sr.getAttributes();
				Attribute attr = attrs.get("memberOf");
				if (attr == null)
					continue;
				NamingEnumeration names = attr.getAll();
				while (names.hasMore()) {
					String dn = (String)names.next();
					mof.add(dn);
				}
			}
			res.close();
		} catch (NamingException e) {
			LOG.warn("Problem searching directory for "+filter.toString(), e);
		}
		return mof;
	}

	/**
	 * Returns the DNs of groups whose member attribute holds any of the given DNs, by equality on
	 * that attribute.
	 */
	public Vector<String> getGroupsWithMember(final Iterable<String> dni) throws DoceException{
		Vector<String> mof=new Vector<String>();
		StringBuffer filter=new StringBuffer()
		.append("(&(objectClass=")
		.append(groupClass)
		.append(")(|");
		for (String dn : dni) {
			filter.append("(").append(groupMembersAttribute)
			.append("=").append(escapeFilterValue(dn)).append(")");
		}
		filter.append("))");
		if (LOG.isDebugEnabled())
			LOG.debug("searching for "+filter.toString());
		try {
			SearchControls srchControls = new SearchControls();
			srchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			srchControls.setReturningObjFlag(false);
			NamingEnumeration res = ctx.search(searchBase, filter.toString(), srchControls);
			while (res.hasMoreElements()) {
				SearchResult sr = (SearchResult)res.next();
				mof.add(sr.getNameInNamespace());
			}
			res.close();
		} catch (NamingException e) {
			LOG.warn("Problem searching directory for "+filter.toString(), e);
		}
		return mof;
	}

	/**
	 * Returns the value of the leftmost RDN, or null when a group base is set and the DN is not
	 * under it. With base "OU=Groups,DC=x", "CN=Sales,OU=Groups,DC=x" gives "Sales".
	 */
	public String getGroupNameForDN(String dn) throws DoceException {
		Name grFilter=null,name;
		boolean add;
		try {
			NameParser nameParser = ctx.getNameParser("");
			if (groupSearchBase!=null && groupSearchBase.length()>0)
				grFilter = nameParser.parse(groupSearchBase);
			name = nameParser.parse(dn);
			add = grFilter==null;
		} catch (NamingException ne) {
			throw new DoceException("",ne);
		}
		if (!add) {
			// LDAP names index their components from the rightmost RDN, so startsWith checks that
			// the DN lies under the base.
			add = name.startsWith(grFilter);
		}
		if (add) {
			String cn = name.get(name.size()-1);
			// Keeps the text after the first '=': "CN=Sales" becomes "Sales".
			return cn.substring(cn.indexOf('=')+1);
		}
		return null;
	}

	/**
	 * Only the call that brings the count to zero closes the context and removes the thread entry;
	 * the next getInstance on that thread then opens a new connection.
	 */
	public void close() {
		if (--instances>0)
			return;
		if (ctx!=null)
			try {
				ctx.close();
			} catch (NamingException e) {
				LOG.warn(e);
			}
		ctx = null;
		utils4thread.remove();
		if (LOG.isDebugEnabled())
			LOG.debug("directory context closed");
	}

	/**
	 * Reports whether LDAP_OPTIMIZE2MSAD is set to "1"; nothing in this class reads it.
	 */
	public boolean isMsActiveDirectory() {
		return optimize2MSAD;
	}

	/**
	 * Runs close() when the garbage collector finalizes the instance.
	 */
	protected void finalize() throws Throwable {
		close();
	}

}
