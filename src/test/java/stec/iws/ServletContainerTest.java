package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.GenericServlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* the servlet container, configured as a user configures it, through real requests */
public class ServletContainerTest {
	/**
	 * Prefix for the binary names of the nested servlets, joined with '$', so "Info" becomes
	 * "stec.iws.ServletContainerTest$Info".
	 */
	static final String P = "stec.iws.ServletContainerTest$";
	/**
	 * Static because the container makes the servlet instances itself; setUp resets them so each
	 * test counts from zero.
	 */
	static final AtomicInteger inits = new AtomicInteger(), destroys = new AtomicInteger();
	/**
	 * Set only once the server is started, so tearDown never stops a server that is not running,
	 * or one the test already stopped.
	 */
	private boolean running;

	/* prints what the servlet sees of its config, context and request */
	public static class Info extends GenericServlet {
		public void init() {
			inits.incrementAndGet();
		}

		public void service(ServletRequest req, ServletResponse res) throws IOException {
			HttpServletRequest r = (HttpServletRequest) req;
			ServletContext c = getServletContext();
			// Read before it is set: the first request in a context prints seen=null and later
			// ones seen=yes, which shows whether two contexts share attributes.
			Object seen = c.getAttribute("seen");
			c.setAttribute("seen", "yes");
			res.setContentType("text/plain");
			// The identity hash lets a test tell whether two requests reached the same instance.
			res.getWriter().print("name=" + getServletName() + " greeting=" + getInitParameter("greeting") + " sp=" + r.getServletPath()
				+ " pi=" + r.getPathInfo() + " cp=" + r.getContextPath() + " color=" + c.getInitParameter("color") + " seen=" + seen
				+ " tmp=" + c.getAttribute("javax.servlet.context.tempdir") + " id=" + System.identityHashCode(this));
		}

		public void destroy() {
			destroys.incrementAndGet();
		}
	}

	/* include or forward (init parameter mode) to /target/x?p=1 (or init parameter to), then tell what the caller sees again
	 * and whether the response has a length */
	public static class Dispatch extends GenericServlet {
		public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
			HttpServletRequest r = (HttpServletRequest) req;
			// The "to" init parameter overrides the default target.
			String to = getInitParameter("to") == null ? "/target/x?p=1" : getInitParameter("to");
			if ("forward".equals(getInitParameter("mode"))) {
				// Nothing is written before the forward, so the response is the target's alone,
				// headers included.
				r.getRequestDispatcher(to).forward(req, res);
				return;
			}
			res.getWriter().print("before " + r.getParameter("p") + "|");
			r.getRequestDispatcher(to).include(req, res);
			// Printed after the include, to show that the caller's own path and query came back
			// and whether the include left a Content-Length on the caller's response.
			res.getWriter().print("|after " + Target.show(r) + " cl=" + ((HttpServletResponse) res).containsHeader("Content-Length"));
		}
	}

	public static class Target extends GenericServlet {
		static String show(HttpServletRequest r) {
			return "uri=" + r.getRequestURI() + " sp=" + r.getServletPath() + " pi=" + r.getPathInfo() + " qs=" + r.getQueryString()
				+ " p=" + r.getParameter("p");
		}

		public void service(ServletRequest req, ServletResponse res) throws IOException {
			String text = "[" + show((HttpServletRequest) req) + "]";
			res.setContentType("text/plain");
			((HttpServletResponse) res).setHeader("X-Target", "yes");
			// The length is set only with the "length" init parameter, so a test can check what an
			// include does with a target that sizes its response.
			if (getInitParameter("length") != null) {
				res.setContentLength(text.length());
			}
			res.getWriter().print(text);
		}
	}

	/* parameter p, then the first line of the body through getReader */
	public static class Form extends GenericServlet {
		public void service(ServletRequest req, ServletResponse res) throws IOException {
			// The parameter is read before the body, so a body that is not form data must still be
			// there for getReader.
			res.getWriter().print(req.getParameter("p") + "|" + req.getReader().readLine());
		}
	}

	/* the body line by line through RequestInputStream.readLine, at most 5 lines */
	public static class Lines extends GenericServlet {
		public void service(ServletRequest req, ServletResponse res) throws IOException {
			// The cast holds only while the container's request stream is a RequestInputStream.
			RequestInputStream in = (RequestInputStream) req.getInputStream();
			String line;
			// Capped at five lines, so a readLine that never returns null cannot loop on.
			for (int i = 0; i < 5 && (line = in.readLine()) != null; i++) {
				res.getWriter().print("[" + line + "]");
			}
		}
	}

	/* init parameter mode: init throws permanently, service throws once for 1 s (temp) or permanently (perm) */
	public static class Flaky extends GenericServlet {
		/**
		 * Kept per instance: "ok2" in the test shows the instance is kept across a temporary
		 * UnavailableException.
		 */
		int calls;

		public void init() throws ServletException {
			inits.incrementAndGet();
			if ("init".equals(getInitParameter("mode"))) {
				throw new UnavailableException("broken");
			}
		}

		public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
			calls++;
			if ("perm".equals(getInitParameter("mode"))) {
				throw new UnavailableException("gone");
			}
			// Only the first call fails, and only for 1 second.
			if (calls == 1) {
				throw new UnavailableException("busy", 1);
			}
			res.getWriter().print("ok" + calls);
		}

		public void destroy() {
			destroys.incrementAndGet();
		}
	}

	public static class Single extends GenericServlet implements SingleThreadModel {
		static final AtomicInteger inside = new AtomicInteger(), most = new AtomicInteger();

		public void service(ServletRequest req, ServletResponse res) throws IOException {
			// Records the highest number of requests inside at once; the 200 ms sleep widens the
			// window so overlapping requests would raise it above 1.
			most.accumulateAndGet(inside.incrementAndGet(), Math::max);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// ignore
			}
			inside.decrementAndGet();
			res.getWriter().print("ok");
		}
	}

	/* chaining: Source answers text/x-upper, which aliases.ini hands to Upper */
	public static class Source extends GenericServlet {
		public void service(ServletRequest req, ServletResponse res) throws IOException {
			res.setContentType("text/x-upper");
			res.getWriter().print("hello chain");
		}
	}

	public static class Upper extends GenericServlet {
		public void service(ServletRequest req, ServletResponse res) throws IOException {
			InputStream in = req.getInputStream();
			// ISO-8859-1 maps each byte of the chained output to one char.
			String text = new String(in.readAllBytes(), "ISO-8859-1");
			res.setContentType("text/plain");
			res.getWriter().print(text.toUpperCase());
		}
	}

	/* ?n= is read as a number; otherwise a 404 with a message of its own */
	public static class Fail extends GenericServlet {
		public void service(ServletRequest req, ServletResponse res) throws IOException {
			if (req.getParameter("n") == null) {
				((HttpServletResponse) res).sendError(404, "Keine Größe");
				return;
			}
			res.getWriter().print(Integer.parseInt(req.getParameter("n")));
		}
	}

	public static class Localized extends GenericServlet {
		public void service(ServletRequest req, ServletResponse res) throws IOException {
			res.setLocale(Locale.GERMANY);
			res.setContentType("text/plain");
			res.getWriter().print(res.getLocale());
		}
	}

	@Before
	public void setUp() throws Exception {
		inits.set(0);
		destroys.set(0);
		TestServer.prepare();
		// Each test appends further entries to these files.
		TestServer.append("config/servlets.ini", "info=" + P + "Info?greeting=hi\ntarget=" + P + "Target");
		TestServer.append("config/aliases.ini", "/info=servlet:info\n/target=servlet:target");
	}

	@After
	public void tearDown() throws Exception {
		if (running) {
			TestServer.stop();
		}
	}

	private void start() throws Exception {
		running = true;
		TestServer.start();
	}

	private static String get(String uri, String host) throws Exception {
		// Connection: close makes the server end the connection, so the read has an end.
		return TestServer.send("GET " + uri + " HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n\r\n");
	}

	private static int status(String response) {
		// Characters 9 to 12 of "HTTP/1.1 200 OK" are "200".
		return Integer.parseInt(response.substring(9, 12));
	}

	/* init parameters, servlet path and path info; preloaded, created once, destroyed on stop */
	@Test
	public void servletMappingRunsThePreloadedServletOnce() throws Exception {
		// Preloading runs init during start, so inits is 1 before any request.
		TestServer.append("config/iws.ini", "preload_servlets=info");
		start();
		assertEquals(1, inits.get());
		String first = TestServer.body(TestServer.get("/info/a/b"));
		assertTrue(first, first.startsWith("name=info greeting=hi sp=/info pi=/a/b cp= "));
		String second = TestServer.body(TestServer.get("/info"));
		assertTrue(second, second.contains(" sp=/info pi=null "));
		// The same id text means the same servlet instance.
		assertEquals(first.substring(first.indexOf(" id=")), second.substring(second.indexOf(" id=")));
		assertEquals(1, inits.get());
		// Cleared before stopping, so tearDown does not stop again, and destroy is counted after
		// stop returns.
		running = false;
		TestServer.stop();
		assertEquals(1, destroys.get());
	}

	/* an extension filter runs before the servlet mapping of the same path */
	@Test
	public void extensionFilterComesBeforeServletMapping() throws Exception {
		TestServer.append("config/servlets.ini", "shout=" + P + "Info?greeting=loud");
		TestServer.append("config/aliases.ini", ".shout=filter:shout");
		start();
		// ".SHOUT" in upper case still matches the ".shout" alias.
		String body = TestServer.body(TestServer.get("/info/page.SHOUT"));
		assertTrue(body, body.startsWith("name=shout greeting=loud sp=/info/page.SHOUT pi=null "));
	}

	/* a servlet under a context: alias sees that context */
	@Test
	public void contextAliasGivesTheServletItsOwnContext() throws Exception {
		TestServer.append("config/contexts.ini", "shop=color=blue\nsite=color=red");
		TestServer.append("config/servlets.ini", "shopinfo=" + P + "Info");
		// "*" makes site the context of every path outside /shop, so /info sees color=red.
		TestServer.append("config/aliases.ini", "/shop=context:shop\n/shop/run=servlet:shopinfo\n*=context:site");
		start();
		String first = TestServer.body(TestServer.get("/shop/run/item"));
		// Canonical, since the tempdir attribute is compared as text.
		File temp = new File(new File(TestServer.base, "contexts/shop"), "temp").getCanonicalFile();
		assertTrue(first, first.startsWith("name=shopinfo greeting=null sp=/shop/run pi=/item cp=/shop color=blue seen=null tmp=" + temp + " "));
		assertTrue(temp.isDirectory());
		assertTrue(TestServer.body(TestServer.get("/shop/run")).contains(" seen=yes "));
		String other = TestServer.body(TestServer.get("/info"));
		assertTrue(other, other.contains(" cp= color=red seen=null "));
	}

	/* hosts.ini chooses the document root by the Host header, * for all others */
	@Test
	public void virtualHostsServeTheirOwnDocumentRoots() throws Exception {
		for (String host : new String[] { "alpha", "beta" }) {
			new File(TestServer.base, host).mkdirs();
			Files.writeString(new File(TestServer.base, host + "/who.txt").toPath(), host);
		}
		TestServer.append("config/hosts.ini", "alpha.test=./alpha\n*=./beta");
		start();
		// The Host header matches alpha.test with other letter case and a port.
		assertEquals("alpha", TestServer.body(get("/who.txt", "Alpha.test:" + TestServer.port)));
		assertEquals("beta", TestServer.body(get("/who.txt", "other.test")));
	}

	/* include inserts, forward replaces with the target's headers; the target sees its own path and query, the caller gets its own back */
	@Test
	public void includeAndForwardRunTheTargetWithItsPath() throws Exception {
		TestServer.append("config/servlets.ini", "inc=" + P + "Dispatch\nfwd=" + P + "Dispatch?mode=forward");
		TestServer.append("config/aliases.ini", "/inc=servlet:inc\n/fwd=servlet:fwd");
		start();
		String inc = TestServer.get("/inc/y?p=0");
		// The target sees its own path and the query p=1, not the caller's p=0.
		String target = "[uri=/target/x sp=/target pi=/x qs=p=1 p=1]";
		assertEquals("before 0|" + target + "|after uri=/inc/y sp=/inc pi=/y qs=p=0 p=0 cl=false", TestServer.body(inc));
		// An include does not pass on the target's headers.
		assertFalse(inc, inc.contains("X-Target"));
		String forward = TestServer.get("/fwd?p=0");
		assertEquals(forward, 200, status(forward));
		assertTrue(forward, forward.contains("\r\nContent-Type: text/plain\r\n") && forward.contains("\r\nX-Target: yes\r\n"));
		assertEquals(target, TestServer.body(forward));
	}

	/* a response with no length keeps none when the included servlet sets its own */
	@Test
	public void includeOfASizedTargetLeavesTheLengthUnset() throws Exception {
		TestServer.append("config/servlets.ini", "sized=" + P + "Target?length=y\nincsized=" + P + "Dispatch?to=/sized/x");
		TestServer.append("config/aliases.ini", "/sized=servlet:sized\n/incsized=servlet:incsized");
		start();
		assertTrue(TestServer.body(TestServer.get("/incsized")).endsWith(" cl=false"));
	}

	/* a relative path is joined to the servlet's directory, in the root context too */
	@Test
	public void relativeDispatchFromTheRootContext() throws Exception {
		// "target/rel" is joined to "/" of /rel, and "../target/rel" to "/deep/" of /deep/rel;
		// both come to /target/rel.
		TestServer.append("config/servlets.ini", "rel=" + P + "Dispatch?to=target/rel\ndeep=" + P + "Dispatch?to=../target/rel");
		TestServer.append("config/aliases.ini", "/rel=servlet:rel\n/deep/rel=servlet:deep");
		start();
		String target = "[uri=/target/rel sp=/target pi=/rel qs=null p=null]";
		assertEquals("before null|" + target + "|after uri=/rel sp=/rel pi=null qs=null p=null cl=false", TestServer.body(TestServer.get("/rel")));
		assertTrue(TestServer.body(TestServer.get("/deep/rel")).contains(target));
	}

	/* query parameters for any method; a body is form data only when its type says so, and is decoded in its declared charset */
	@Test
	public void parametersForEachMethodAndBodyType() throws Exception {
		TestServer.append("config/servlets.ini", "form=" + P + "Form");
		TestServer.append("config/aliases.ini", "/form=servlet:form");
		start();
		assertEquals("1|null", TestServer.body(TestServer.send("DELETE /form?p=1 HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n")));
		// Content-Length 7 is the length of {"a":1}.
		String post = "POST /form?p=1 HTTP/1.1\r\nHost: x\r\nConnection: close\r\nContent-Length: 7\r\n";
		assertEquals("1|{\"a\":1}", TestServer.body(TestServer.send(post + "Content-Type: application/json\r\n\r\n{\"a\":1}")));
		// p=%C3%A9 is 8 bytes; %C3%A9 is the UTF-8 encoding of é.
		String utf8 = "POST /target/x HTTP/1.1\r\nHost: x\r\nConnection: close\r\nContent-Length: 8\r\nAccept-Charset: ISO-8859-1, UTF-8\r\n"
			+ "Content-Type: application/x-www-form-urlencoded; charset=UTF-8\r\n\r\np=%C3%A9";
		assertTrue(TestServer.body(TestServer.send(utf8)).endsWith(" p=\u00e9]"));
	}

	/* readLine stops at the end of the declared body, and gives null when the client ends the body early */
	@Test
	public void lineReadsEndWithTheBody() throws Exception {
		TestServer.append("config/servlets.ini", "lines=" + P + "Lines");
		TestServer.append("config/aliases.ini", "/lines=servlet:lines");
		start();
		String next = "GET /index.html HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n";
		// The 5-byte body "ab\ncd" is followed at once by a second request on the same connection;
		// readLine must stop at byte 5 and leave that request unread.
		assertEquals("[ab][cd]", TestServer.body(TestServer.send("POST /lines HTTP/1.1\r\nHost: x\r\nContent-Length: 5\r\n\r\nab\ncd" + next)));
		try (Socket s = new Socket("127.0.0.1", TestServer.port)) {
			// Ten bytes are declared but only three are sent before the output is shut, so the
			// second readLine gives null.
			s.getOutputStream().write("POST /lines HTTP/1.1\r\nHost: x\r\nConnection: close\r\nContent-Length: 10\r\n\r\nab\n".getBytes("ISO-8859-1"));
			s.shutdownOutput();
			assertEquals("[ab]", TestServer.body(TestServer.read(s.getInputStream())));
		}
	}

	/* UnavailableException: an error response until the delay has passed; a permanent one unloads */
	@Test
	public void unavailableServletIsNotRunUntilItsDelayHasPassed() throws Exception {
		TestServer.append("config/servlets.ini", "temp=" + P + "Flaky\nperm=" + P + "Flaky?mode=perm\nbroken=" + P + "Flaky?mode=init");
		TestServer.append("config/aliases.ini", "/temp=servlet:temp\n/perm=servlet:perm\n/broken=servlet:broken");
		start();
		// The first call throws UnavailableException for 1 second.
		assertEquals(503, status(TestServer.get("/temp")));
		String meanwhile = TestServer.get("/temp");
		assertEquals(meanwhile, 503, status(meanwhile));
		// A request within the delay is refused without running the servlet.
		assertTrue(meanwhile, meanwhile.contains("Servlet temp is unavailable for another 1 seconds."));
		// A little over the 1-second delay.
		Thread.sleep(1050);
		// "ok2": the same instance ran again, on its second call.
		assertEquals("ok2", TestServer.body(TestServer.get("/temp")));

		assertEquals(503, status(TestServer.get("/perm")));
		// A permanent UnavailableException destroys the servlet; the temporary one did not.
		assertEquals(1, destroys.get());
		assertTrue(TestServer.get("/perm").contains("Servlet perm is permanently unavailable."));
		// One init each for temp and perm.
		assertEquals(2, inits.get());

		assertTrue(status(TestServer.get("/broken")) >= 400);
		assertTrue(status(TestServer.get("/broken")) >= 400);
		// broken's init ran only once across both requests.
		assertEquals(3, inits.get());
	}

	/* servlet_chaining=y: a body left unread, with or without a chain, is skipped before the next request on the connection */
	@Test
	public void chainingSkipsAnUnreadBodyOnAKeptAliveConnection() throws Exception {
		TestServer.append("config/iws.ini", "servlet_chaining=y");
		TestServer.append("config/servlets.ini", "source=" + P + "Source\nupper=" + P + "Upper");
		TestServer.append("config/aliases.ini", "/source=servlet:source\ntext/x-upper=mime:upper");
		start();
		// Content-Length 12 is the length of "x=1234567890"; neither Source nor the static file
		// reads that body. get has no closing blank line; the "\r\n" at the start of the next
		// piece ends its headers.
		String post = " HTTP/1.1\r\nHost: x\r\nContent-Length: 12\r\n\r\nx=1234567890", get = "GET /index.html HTTP/1.1\r\nHost: x\r\n";
		String answer = TestServer.send("POST /source" + post + get + "\r\nPOST /index.html" + post + get + "Connection: close\r\n\r\n");
		// Splitting on the status line gives one piece more than the number of 200 responses.
		assertEquals(answer, 4, answer.split("HTTP/1.1 200 ").length - 1);
		assertTrue(answer, answer.contains("HELLO CHAIN"));
	}

	/* servlet_chaining=y: a mime: alias that names no servlet ends the chain with the output so far */
	@Test
	public void chainingEndsAtAMimeAliasWithNoServlet() throws Exception {
		TestServer.append("config/iws.ini", "servlet_chaining=y");
		TestServer.append("config/servlets.ini", "source=" + P + "Source");
		TestServer.append("config/aliases.ini", "/source=servlet:source\ntext/x-upper=mime:nobody");
		start();
		String response = TestServer.get("/source");
		assertEquals(response, 200, status(response));
		assertEquals("hello chain", TestServer.body(response));
	}

	/* a SingleThreadModel servlet is not entered by two requests at once */
	@Test
	public void singleThreadModelServletServesOneRequestAtATime() throws Exception {
		TestServer.append("config/servlets.ini", "single=" + P + "Single");
		TestServer.append("config/aliases.ini", "/single=servlet:single");
		start();
		// Reset after start, since "most" is static.
		Single.most.set(0);
		List<Thread> threads = new ArrayList<>();
		List<String> bodies = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			Thread t = new Thread(() -> {
				try {
					String body = TestServer.body(TestServer.get("/single"));
					synchronized (bodies) {
						bodies.add(body);
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			threads.add(t);
			t.start();
		}
		for (Thread t : threads) {
			// Bounded, so a hung request fails the test rather than stalling it.
			t.join(10000);
		}
		assertEquals("[ok, ok, ok]", bodies.toString());
		assertEquals(1, Single.most.get());
	}

	/* servlet_chaining=y passes a response whose type has a mime: alias through that servlet */
	@Test
	public void chainingPassesTheResponseThroughTheMimeServlet() throws Exception {
		TestServer.append("config/iws.ini", "servlet_chaining=y");
		TestServer.append("config/servlets.ini", "source=" + P + "Source\nupper=" + P + "Upper");
		TestServer.append("config/aliases.ini", "/source=servlet:source\ntext/x-upper=mime:upper");
		start();
		String response = TestServer.get("/source");
		assertEquals("HELLO CHAIN", TestServer.body(response));
		assertTrue(response, response.contains("Content-Type: text/plain"));
		// 11 is the length of "HELLO CHAIN".
		assertTrue(response, response.contains("Content-Length: 11\r\n"));
	}

	/* a * alias that is not a context: still the Default context, not an endless walk */
	@Test
	public void starAliasOfAServletFallsBackToTheDefaultContext() throws Exception {
		TestServer.append("config/aliases.ini", "*=servlet:info");
		start();
		String body = TestServer.body(TestServer.get("/info"));
		// The Default context has no color parameter.
		assertTrue(body, body.contains(" cp= color=null "));
	}

	/* an alias that names a servlet missing from servlets.ini, or a class that does not exist, answers 404 */
	@Test
	public void aliasOfAServletWithNoClassAnswers404() throws Exception {
		TestServer.append("config/servlets.ini", "noclass=no.such.Servlet");
		TestServer.append("config/aliases.ini", "/ghost=servlet:ghost\n/noclass=servlet:noclass");
		start();
		assertEquals(404, status(TestServer.get("/ghost/x")));
		assertEquals(404, status(TestServer.get("/noclass")));
		// The server still answers after the two failed lookups.
		assertFalse(TestServer.get("/info").isEmpty());
	}

	/* an error page tells the exception that the servlet let through as text, and counts its bytes in the charset it is sent in */
	@Test
	public void errorPageShowsTheExceptionAsTextAndCountsItsBytes() throws Exception {
		TestServer.append("config/iws.ini", "default_charset=UTF-8");
		TestServer.append("config/servlets.ini", "fail=" + P + "Fail");
		TestServer.append("config/aliases.ini", "/fail=servlet:fail");
		start();
		// %3C decodes to "<", so parseInt fails on "1<2" and the page must show it escaped.
		String failed = TestServer.get("/fail?n=1%3C2");
		assertEquals(failed, 500, status(failed));
		assertTrue(failed, failed.contains("For input string: \"1&lt;2\""));
		String missing = TestServer.get("/fail");
		// The UTF-8 bytes of ö and ß (C3 B6 and C3 9F), one char for each byte.
		assertTrue(missing, missing.contains("Keine Gr\u00c3\u00b6\u00c3\u009fe"));
		// With one char for each byte, the body's length is its byte count.
		assertTrue(missing, missing.contains("\r\nContent-Length: " + TestServer.body(missing).length() + "\r\n"));
	}

	/* setLocale may come before the content type is set */
	@Test
	public void localeCanBeSetBeforeTheContentType() throws Exception {
		TestServer.append("config/servlets.ini", "localized=" + P + "Localized");
		TestServer.append("config/aliases.ini", "/localized=servlet:localized");
		start();
		// Locale.GERMANY prints as "de_DE".
		assertEquals("de_DE", TestServer.body(TestServer.get("/localized")));
	}

	/* Utils.encodeURL: two hex digits for each byte, a character above Latin-1 as its UTF-8 bytes */
	@Test
	public void encodeURLWritesTwoHexDigitsForEachByte() throws Exception {
		// Each byte is written as two lowercase hex digits, so \n is %0a, not %a.
		assertEquals("a%0ab%09", Utils.encodeURL("a\nb\t"));
		// € lies above Latin-1 and becomes its three UTF-8 bytes; é stays one byte, and a space
		// becomes "+".
		assertEquals("%e2%82%ac+%e9", Utils.encodeURL("\u20ac \u00e9"));
		// With UTF-8 given, é becomes its two UTF-8 bytes.
		assertEquals("a%0a%c3%a9", Utils.encodeURL("a\n\u00e9", "UTF-8"));
	}
}
