package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Principal;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AccessControlTest {
	public static class WhoServlet extends HttpServlet {
		public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
			res.setContentType("text/plain");
			res.getWriter().print("user=" + req.getRemoteUser() + " auth=" + req.getAuthType()
				+ " staff=" + req.isUserInRole("staff") + " admins=" + req.isUserInRole("admins"));
		}
	}

	/* keeps the principals of its requests, as a servlet counting its users would */
	public static class KnownServlet extends HttpServlet {
		/**
		 * Shared by all requests, which run on several handler threads.
		 */
		static final Set<Principal> known = Collections.synchronizedSet(new HashSet<Principal>());

		public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
			known.add(req.getUserPrincipal());
			res.getWriter().print(known.size());
		}
	}

	/* a protected folder for two users in two groups; /lan also lets computers in by address */
	@BeforeClass
	public static void start() throws Exception {
		TestServer.prepare();
		TestServer.append("wwwroot/private/secret.txt", "secret");
		TestServer.append("config/servlets.ini", "who=" + WhoServlet.class.getName() + "\nknown=" + KnownServlet.class.getName());
		TestServer.append("config/aliases.ini", "/private/who=servlet:who\n/lan=servlet:who\n/private/known=servlet:known");
		// dns_lookup=y gives the remote host name that the hostname entries are matched against.
		TestServer.append("config/iws.ini", "security=y\ndns_lookup=y");
		// the realm cache outlives a server stop; a name of its own keeps other tests' realms apart
		TestServer.append("config/realms.ini", "Members Only=stec.iws.FileRealm\nMissing Files=stec.iws.FileRealm");
		TestServer.append("config/resources.ini", "/private=realm=Members Only&users=group.staff,group.admins\n"
			+ "/lan=realm=Members Only&users=group.staff&computers=hostname." + InetAddress.getByName("127.0.0.1").getHostName()
			+ ",ip_address.127.0.0.2,ip_range.127.0.0.3-127.0.0.5,ip_range.127.0.1.*\n/broken=realm=Missing Files&users=user.alice");
		TestServer.append("config/users.ini", "alice=wonderland\nbob=builder");
		TestServer.append("config/groups.ini", "staff=alice\nadmins=bob");
		TestServer.append("config/acl.ini", "group.staff=GET\ngroup.admins=GET,POST\nhostname."
			+ InetAddress.getByName("127.0.0.1").getHostName() + "=GET\nip_address.127.0.0.2=GET\n"
			+ "ip_range.127.0.0.3-127.0.0.5=POST\nip_range.127.0.1.*=GET");
		TestServer.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	/* a request from the local address from, with Basic credentials unless user is null */
	static String send(String from, String method, String uri, String user) throws Exception {
		// Binding the local address sets the client address the server sees; it needs that address
		// to be local on the platform.
		try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), TestServer.port, InetAddress.getByName(from), 0)) {
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			// Connection: close makes the server end the connection, so reading the response
			// returns.
			out.write((method + " " + uri + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\nContent-Length: 0\r\n"
				+ (user == null ? "" : "Authorization: Basic " + Base64.getEncoder().encodeToString(user.getBytes("ISO-8859-1")) + "\r\n")
				+ "\r\n").getBytes("ISO-8859-1"));
			out.flush();
			return TestServer.read(s.getInputStream());
		}
	}

	static String status(String response) {
		// "HTTP/1.1 200 OK" has the code at characters 9 to 11.
		return response.substring(9, 12);
	}

	/* no or wrong credentials give 401 with the realm; right ones reach the servlet as that user */
	@Test
	public void basicCredentialsOpenTheProtectedFolder() throws Exception {
		String none = send("127.0.0.1", "GET", "/private/who", null);
		assertEquals("401", status(none));
		assertTrue(none, none.contains("\r\nWWW-Authenticate: Basic realm=\"Members Only\"\r\n"));
		// Right user, wrong password.
		assertEquals("401", status(send("127.0.0.1", "GET", "/private/who", "alice:builder")));
		assertEquals("user=alice auth=Basic staff=true admins=false",
			TestServer.body(send("127.0.0.1", "GET", "/private/who", "alice:wonderland")));
		assertEquals("user=bob auth=Basic staff=false admins=true",
			TestServer.body(send("127.0.0.1", "POST", "/private/who", "bob:builder")));
		// staff's acl names GET only
		assertEquals("401", status(send("127.0.0.1", "POST", "/private/who", "alice:wonderland")));
		assertEquals("\nsecret\n", TestServer.body(send("127.0.0.1", "GET", "/private/secret.txt", "bob:builder")));
	}

	/* the principal of the same user is found again in a hash set */
	@Test
	public void principalsOfOneUserAreEqualInAHashSet() throws Exception {
		send("127.0.0.1", "GET", "/private/known", "alice:wonderland");
		// The first request already added alice; "1" holds only if both principals are equal and
		// hash alike.
		assertEquals("1", TestServer.body(send("127.0.0.1", "GET", "/private/known", "alice:wonderland")));
	}

	/* computer entries let in (hostname, address, a-b range, wildcard range) or forbid by address;
	 * an address with no entry goes on to the credentials */
	@Test
	public void computerEntriesDecideByAddress() throws Exception {
		String in = "user=null auth=null staff=false admins=false";
		assertEquals(in, TestServer.body(send("127.0.0.1", "GET", "/lan", null)));
		assertEquals(in, TestServer.body(send("127.0.0.2", "GET", "/lan", null)));
		assertEquals(in, TestServer.body(send("127.0.1.7", "GET", "/lan", null)));
		assertEquals("403", status(send("127.0.0.4", "GET", "/lan", "alice:wonderland")));
		assertEquals(in, TestServer.body(send("127.0.0.5", "POST", "/lan", null)));
		assertEquals("401", status(send("127.0.0.6", "GET", "/lan", null)));
		assertEquals("user=alice auth=Basic staff=true admins=false",
			TestServer.body(send("127.0.0.6", "GET", "/lan", "alice:wonderland")));
	}

	/* what resources.ini does not name stays open */
	@Test
	public void unprotectedResourcesStayOpen() throws Exception {
		String page = send("127.0.0.1", "GET", "/index.html", null);
		assertEquals("200", status(page));
		assertTrue(page, page.contains("It works"));
		assertFalse(page, page.contains("WWW-Authenticate"));
	}

	/* a realm that cannot load its files answers 500, as a realm missing from realms.ini does */
	@Test
	public void realmWithAMissingFileAnswers500() throws Exception {
		File groups = new File(TestServer.base, "config/groups.ini"), away = new File(TestServer.base, "config/groups.away");
		// Without groups.ini FileRealm cannot load; the name is restored in finally for the other
		// tests.
		assertTrue(groups.renameTo(away));
		try {
			assertEquals("500", status(send("127.0.0.1", "GET", "/broken/page", "alice:wonderland")));
		} finally {
			away.renameTo(groups);
		}
	}

	/* encoded dot segments are decoded before the protected prefix is looked up */
	@Test
	public void encodedDotSegmentsDoNotPassTheCheck() throws Exception {
		// Decodes and normalizes to "/private/secret.txt", which is protected.
		assertEquals("401", status(send("127.0.0.1", "GET", "/x/%2e%2e/private/secret.txt", null)));
	}

	/* Realm.checkRange: '*' matches any component, a-b is a numeric range, counts must agree */
	@Test
	public void checkRangeRules() throws Exception {
		assertTrue(Realm.checkRange("127.*.*.1", "127.3.9.1"));
		assertFalse(Realm.checkRange("127.*.*.1", "127.3.9.2"));
		// The range compares whole addresses, and spaces around '-' are allowed.
		assertTrue(Realm.checkRange("10.0.0.250 - 10.0.1.2", "10.0.1.0"));
		assertFalse(Realm.checkRange("10.0.0.250-10.0.1.2", "10.0.0.9"));
		// Component counts differ on both sides, so neither matches.
		assertFalse(Realm.checkRange("10.0.*", "10.0.0.1"));
		assertFalse(Realm.checkRange("10.0.0.1.*", "10.0.0.1"));
	}
}
