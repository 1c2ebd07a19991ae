/*
 * Starts an UnboundID in-memory directory with a service account, the admin user and a Sales group
 * that lists him. It also makes a test database and writes the site profile so that Rentario binds
 * to that directory. Each test runs in its own session on a copy of the database profile, so flags
 * one test sets don't reach the next. Changes to the directory do carry over, which makes the name
 * order matter.
 */
package org.rentario.dir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.Vector;

import javax.security.auth.login.Configuration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.rentario.base.DoceSiteProfile;
import org.rentario.base.Rentario;
import org.rentario.ecm.DoceProfile;
import org.rentario.lifecycle.EcmSystem;
import org.rentario.utils.LdapUtils;
import org.rentario.utils.TestDatabase;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

/**
 * Sign-in and groups of the installed "admin" against an in-memory LDAP server on loopback, with
 * the LDAP settings stored in the site profile as the preferences page stores them (blank fields
 * as ""). The methods run in name order: the first starts from the installed stored password.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LdapLoginTest {
	private static final String BASE = "dc=rentario,dc=test", ADMIN_DN = "uid=admin," + BASE;
	/**
	 * Static, so the bind interceptor can search it and every test shares the one server.
	 */
	private static InMemoryDirectoryServer ldap;
	private static Properties db;
	/**
	 * The per-test copy of db that the tests put their login flags on.
	 */
	private Properties profile;

	@BeforeClass
	public static void start() throws Exception {
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE);
		// A null schema turns off schema checking, so entries of classes such as user and group
		// are accepted.
		cfg.setSchema(null);
		// Port 0 takes a free port, which is read back later through getListenPort.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		// as Active Directory does, a simple bind may name the user by his userPrincipalName
		cfg.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest r) throws LDAPException {
				SimpleBindRequest b = r.getRequest();
				// A bind name that parses as a DN is passed on unchanged.
				if (DN.isValidDN(b.getBindDN()))
					return;
				// Otherwise the name is matched against userPrincipalName: "admin" finds ADMIN_DN,
				// and the request is rewritten to bind as that DN with the same password. With no
				// match the request goes on unchanged.
				SearchResultEntry e = ldap.searchForEntry(BASE, SearchScope.SUB,
						Filter.createEqualityFilter("userPrincipalName", b.getBindDN()));
				if (e != null)
					r.setRequest(new SimpleBindRequest(e.getDN(), b.getPassword().getValue()));
			}
		});
		ldap = new InMemoryDirectoryServer(cfg);
		ldap.add("dn: " + BASE, "objectClass: domain", "dc: rentario");
		ldap.add("dn: cn=portal," + BASE, "objectClass: person", "cn: portal", "userPassword: portal-secret");
		ldap.add("dn: " + ADMIN_DN, "objectClass: user", "uid: admin", "userPrincipalName: admin",
				"userPassword: ldap-secret");
		ldap.add("dn: ou=groups," + BASE, "objectClass: organizationalUnit", "ou: groups");
		// The groups test later deletes this member value.
		ldap.add("dn: cn=Sales,ou=groups," + BASE, "objectClass: top", "objectClass: group", "cn: Sales", "member: " + ADMIN_DN);
		ldap.startListening();

		db = TestDatabase.create("rt_ldap_login");
		// Setup runs in a session of its own, stopped in finally, so the profile and the group are
		// stored before any test opens its session.
		Rentario.startSession(db, new EcmSystem(), TestDatabase.connect());
		try {
			DoceProfile site = Rentario.getSiteProfile();
			Vector<String> providers = new Vector<String>();
			providers.add("ldap://127.0.0.1:" + ldap.getListenPort());
			site.setStrings(DoceSiteProfile.LDAP_PROVIDERS.name(), providers);
			site.setString(DoceSiteProfile.LDAP_AUTH_METHOD.name(), "simple");
			site.setString(DoceSiteProfile.LDAP_BASEDN.name(), BASE);
			site.setString(DoceSiteProfile.LDAP_USER_FILTER.name(), "");
			site.setString(DoceSiteProfile.LDAP_GROUP_FILTER.name(), "ou=groups," + BASE);
			site.setString(DoceSiteProfile.LDAP_PRINCIPAL.name(), "cn=portal," + BASE);
			site.setPassword(DoceSiteProfile.LDAP_CREDENTIALS.name(), "portal-secret");
			site.setString(DoceSiteProfile.LDAP_LOGIN_ATTRIBUTE.name(), "");
			site.setString(DoceSiteProfile.LDAP_USER_CLASS.name(), "");
			site.setString(DoceSiteProfile.LDAP_GROUP_CLASS.name(), "");
			site.setString(DoceSiteProfile.LDAP_OPTIMIZE2MSAD.name(), "0");
			site.setString(DoceSiteProfile.LDAP_MEMBER_ATTRIBUTE.name(), "");
			site.save();
			// Stores a local Sales group, whose LID groupsFromLdap looks up.
			Group.get("Sales", Rentario.getConnection()).save(Rentario.getConnection());
		} finally {
			Rentario.stopSession();
		}
	}

	@AfterClass
	public static void stopLdap() {
		// true also closes the connections that are still open.
		ldap.shutDown(true);
	}

	@Before
	public void startSession() throws Exception {
		profile = new Properties();
		// Copying db keeps the flags set by one test out of the others.
		profile.putAll(db);
		Rentario.startSession(profile, new EcmSystem(), TestDatabase.connect());
	}

	@After
	public void stopSession() {
		Rentario.stopSession();
	}

	private Employee admin() throws Exception {
		return Employee.find("admin", Employee.SRCH_LOGIN, Rentario.getConnection(), null);
	}

	@Test
	public void bindByLdapPassword() throws Exception {
		profile.setProperty("rentario.login.useLdap", "yes");
		Employee admin = admin();
		// LDAP refuses the installed password, the stored hash takes it and makes the digest of it
		assertTrue(admin.checkPassword(TestDatabase.ADMIN_PASSWORD, Rentario.getConnection(), profile));
		// The digest is the MD5 of "login:RENTARIO:password" as 32 hex digits.
		assertEquals(md5("admin:RENTARIO:" + TestDatabase.ADMIN_PASSWORD), admin.getDigest().get(0));
		// With the stored password turned off, only LDAP decides: the installed password now fails
		// and the directory's password passes.
		profile.setProperty("rentario.login.noStored", "yes");
		assertFalse(admin.checkPassword(TestDatabase.ADMIN_PASSWORD, Rentario.getConnection(), profile));
		assertFalse(admin.checkPassword("wrong", Rentario.getConnection(), profile));
		assertTrue(admin.checkPassword("ldap-secret", Rentario.getConnection(), profile));
	}

	@Test
	public void bindRefusedByTheSecondProviderAfterAnUnreachableFirstIsFalse() throws Exception {
		// this session's site profile only: a provider that is down is listed before the working one
		DoceProfile site = Rentario.getSiteProfile();
		Vector<String> providers = new Vector<String>();
		providers.add("ldap://127.0.0.1:1");
		providers.addAll(site.getStrings(DoceSiteProfile.LDAP_PROVIDERS.name()));
		site.setStrings(DoceSiteProfile.LDAP_PROVIDERS.name(), providers);
		// The working second provider refuses the wrong password, and the result is false, not an
		// error from the unreachable first one. The right password then succeeds.
		assertFalse(LdapUtils.login(profile, "admin", "wrong"));
		assertTrue(LdapUtils.login(profile, "admin", "ldap-secret"));
	}

	@Test
	public void groupsFromLdap() throws Exception {
		profile.setProperty("rentario.groups.useLdap", "yes");
		Employee admin = admin();
		// his own session, as the portal's: the site profile loads with his access
		Rentario.startSession(profile, admin, TestDatabase.connect());
		assertTrue(admin.isMemberOf("Sales"));
		// Membership must hold both by name and by the local group's LID.
		assertTrue(admin.isMemberOf(Group.get("Sales", Rentario.getConnection()).getLID()));
		// the background refresh of the names cache takes up a membership removed in LDAP
		ldap.modify("dn: cn=Sales,ou=groups," + BASE, "changetype: modify", "delete: member");
		Directory.refreshNamesCache();
		// admin() is called again, so the user is read anew after the refresh.
		assertFalse(admin().isMemberOf("Sales"));
	}

	@Test
	public void jaasLoginContext() throws Exception {
		// The JAAS configuration file is taken from a sibling module, resolved against basedir.
		System.setProperty("java.security.auth.login.config",
				new File(System.getProperty("basedir", "."), "../002_rentario/src/main/webapp/WEB-INF/rentario-jaas.conf").getPath());
		System.setProperty("rentario.jaas.ldap.url", "ldap://127.0.0.1:" + ldap.getListenPort() + "/" + BASE);
		// A null configuration makes JAAS read the file named above on its next lookup.
		Configuration.setConfiguration(null);
		// Runs last in name order, so the earlier bind tests still see the first password.
		ldap.modify("dn: " + ADMIN_DN, "changetype: modify", "replace: userPassword", "userPassword: jaas-secret");
		// Names the entry of that file that checkPassword is to use.
		profile.setProperty("jaas.login.context", "Rentario");
		Employee admin = admin();
		assertFalse(admin.checkPassword("wrong", Rentario.getConnection(), profile));
		assertTrue(admin.checkPassword("jaas-secret", Rentario.getConnection(), profile));
	}

	private static String md5(String s) throws Exception {
		// Signum 1 keeps the digest positive, and %032x restores the leading zeros that BigInteger
		// drops.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
	}
}
