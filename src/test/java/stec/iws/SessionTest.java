package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.junit.After;
import org.junit.Test;

public class SessionTest {
	/* names of the values that were told they are unbound */
	static final List<String> unbound = new Vector<String>();

	public static class Value implements HttpSessionBindingListener {
		final String name;

		Value(String name) {
			this.name = name;
		}

		public void valueBound(HttpSessionBindingEvent e) {
		}

		public void valueUnbound(HttpSessionBindingEvent e) {
			unbound.add(name);
		}

		public String toString() {
			return name;
		}
	}

	/* ?put=v stores v (a Value), ?clear sets it to null, ?timeout=s sets the interval, ?invalidate ends the session;
	 * without ?create it only looks the session up */
	public static class SessionServlet extends HttpServlet {
		public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
			// A session is made only with ?create; otherwise an existing one is only looked up.
			HttpSession s = req.getSession(req.getParameter("create") != null);
			String line = "session=" + (s == null ? null : s.getId());
			if (s != null) {
				if (req.getParameter("put") != null) {
					s.setAttribute("v", new Value(req.getParameter("put")));
				}
				if (req.getParameter("clear") != null) {
					s.setAttribute("v", null);
				}
				if (req.getParameter("timeout") != null) {
					s.setMaxInactiveInterval(Integer.parseInt(req.getParameter("timeout")));
				}
				line += " v=" + s.getAttribute("v") + " cookie=" + req.isRequestedSessionIdFromCookie()
					+ " url=" + req.isRequestedSessionIdFromURL() + " link=" + res.encodeURL("/s/next");
				// Invalidated after the line is built, so the line still shows the value.
				if (req.getParameter("invalidate") != null) {
					s.invalidate();
				}
			}
			res.setContentType("text/plain");
			res.getWriter().print(line);
		}
	}

	private static void start(String sessionIni) throws Exception {
		unbound.clear();
		TestServer.prepare();
		TestServer.append("config/servlets.ini", "session=" + SessionServlet.class.getName());
		TestServer.append("config/aliases.ini", "/s=servlet:session");
		TestServer.append("config/session.ini", sessionIni);
		TestServer.start();
	}

	@After
	public void stop() throws Exception {
		TestServer.stop();
	}

	/* a GET of uri sent from the local address from, with a session cookie unless id is null */
	static String get(String from, String uri, String id) throws Exception {
		try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), TestServer.port, InetAddress.getByName(from), 0)) {
			// A stalled server fails the test instead of blocking it.
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			out.write(("GET " + uri + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n"
				+ (id == null ? "" : "Cookie: IWSSESSIONID=" + id + "\r\n") + "\r\n").getBytes("ISO-8859-1"));
			out.flush();
			return TestServer.read(s.getInputStream());
		}
	}

	static String id(String response) {
		Matcher m = Pattern.compile("session=(\\w+)").matcher(TestServer.body(response));
		return m.find() ? m.group(1) : null;
	}

	/* getSession(true) sends the cookie; the cookie brings back the same session and its values */
	@Test
	public void cookieBringsBackTheSession() throws Exception {
		start("source=cookie");
		String first = get("127.0.0.1", "/s?create=1&put=red", null);
		String id = id(first);
		// The cookie is sent when the session is made.
		assertTrue(first, first.contains("\r\nSet-Cookie: IWSSESSIONID=" + id));
		String second = TestServer.body(get("127.0.0.1", "/s", id));
		assertEquals("session=" + id + " v=red cookie=true url=false link=/s/next", second);
	}

	/* with source=url, encodeURL adds ;IWSSESSIONID=<id> and a request to that url finds the session */
	@Test
	public void urlParameterBringsBackTheSession() throws Exception {
		start("source=url");
		String first = get("127.0.0.1", "/s?create=1&put=blue", null);
		String id = id(first);
		assertFalse(first, first.contains("Set-Cookie"));
		String link = "/s/next;IWSSESSIONID=" + id;
		// The link comes last in the line.
		assertTrue(first, first.endsWith("link=" + link));
		assertEquals("session=" + id + " v=blue cookie=false url=true link=" + link,
			TestServer.body(get("127.0.0.1", link + "?x=1", null)));
	}

	/* a null value removes the attribute, and the old value is told it is unbound */
	@Test
	public void nullValueRemovesTheAttribute() throws Exception {
		start("source=cookie");
		String id = id(get("127.0.0.1", "/s?create=1&put=red", null));
		assertTrue(TestServer.body(get("127.0.0.1", "/s?clear=1", id)).startsWith("session=" + id + " v=null "));
		assertEquals("[red]", unbound.toString());
	}

	/* an invalidated session and one that timed out (removed by the store's maintenance) are
	 * not found again, and their values are told they are unbound */
	@Test
	public void invalidatedOrTimedOutSessionIsGone() throws Exception {
		start("source=cookie");
		String gone = id(get("127.0.0.1", "/s?create=1&put=a&invalidate=1", null));
		assertEquals("[a]", unbound.toString());
		assertEquals("session=null", TestServer.body(get("127.0.0.1", "/s", gone)));

		// A 1-second timeout, so the session has expired after the 1100 ms sleep.
		String old = id(get("127.0.0.1", "/s?create=1&put=b&timeout=1", null));
		ServletContextImpl context = ServletContextManager.getServletContext("/");
		assertTrue(context.sessions.containsKey(old));
		Thread.sleep(1100);
		// Called directly, so the removal happens here in the test.
		iws.sessionStore.checkSessionStore();
		assertFalse(context.sessions.containsKey(old));
		assertEquals("[a, b]", unbound.toString());
		String again = get("127.0.0.1", "/s", old);
		assertEquals("session=null", TestServer.body(again));
		// An expiry date in 1970 tells the client to drop the stale cookie.
		assertTrue(again, again.contains("Set-Cookie: IWSSESSIONID=" + old + ";Expires=Thu, 01-Jan-1970"));
	}

	/* with check_ip_address=y a session id sent from another address is not accepted */
	@Test
	public void sessionIdFromAnotherAddressIsRefused() throws Exception {
		start("source=cookie\ncheck_ip_address=y");
		String id = id(get("127.0.0.1", "/s?create=1&put=c", null));
		// The id is valid, but it comes from another address.
		assertEquals("session=null", TestServer.body(get("127.0.0.2", "/s", id)));
		// The new session gets its own id, and the old one is not ended, so nothing is unbound.
		String other = id(get("127.0.0.2", "/s?create=1", id));
		assertNotEquals(id, other);
		assertTrue(unbound.toString(), unbound.isEmpty());
		// The first session still works from its own address.
		assertTrue(TestServer.body(get("127.0.0.1", "/s", id)).startsWith("session=" + id + " v=c cookie=true"));
	}
}
