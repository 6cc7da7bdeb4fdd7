package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/* FileServlet reached through RequestHandler over real sockets on the shipped layout */
public class FileServingTest {
	private static final String INDEX = "wwwroot/index.html";
	private boolean started;

	/* starts on a copy of the shipped layout plus the given iws.ini and servlets.ini lines */
	private void start(String iwsLines, String servletsLines) throws Exception {
		TestServer.prepare();
		TestServer.append("config/iws.ini", iwsLines);
		TestServer.append("config/servlets.ini", servletsLines);
		TestServer.start();
		started = true;
	}

	@After
	public void stop() throws Exception {
		if (started) {
			TestServer.stop();
		}
	}

	/**
	 * Only the lines before the blank line are searched, and the name is matched
	 * case-insensitively. With no blank line the head is empty and the result is null.
	 */
	private static String header(String response, String name) {
		String head = response.substring(0, Math.max(0, response.indexOf("\r\n\r\n")));
		for (String line : head.split("\r\n")) {
			if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
				return line.substring(name.length() + 1).trim();
			}
		}
		return null;
	}

	private static String file(String name) throws Exception {
		return new String(Files.readAllBytes(new File(TestServer.base, name).toPath()), "ISO-8859-1");
	}

	/* one response read by its Content-Length, leaving the connection open */
	private static String readOne(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		while (!bytes.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
			int c = in.read();
			if (c == -1) {
				break;
			}
			bytes.write(c);
		}
		String head = bytes.toString("ISO-8859-1");
		int left = Integer.parseInt(header(head, "Content-Length"));
		while (left-- > 0) {
			bytes.write(in.read());
		}
		return bytes.toString("ISO-8859-1");
	}

	/* what the server wrote before it closed, also when it reset the connection over unread input */
	private static String sendUnread(String request) throws Exception {
		try (Socket s = new Socket("127.0.0.1", TestServer.port)) {
			// A 10 s timeout turns a server that never answers into a failure instead of a hang.
			s.setSoTimeout(10000);
			s.getOutputStream().write(request.getBytes("ISO-8859-1"));
			InputStream in = s.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The server may reset the connection over unread request input. Whatever arrived
			// before the reset is still returned.
			try {
				for (int c; (c = in.read()) != -1;) {
					bytes.write(c);
				}
			} catch (java.net.SocketException e) {
				// reset after the answer
			}
			return bytes.toString("ISO-8859-1");
		}
	}

	@Test
	public void getSendsTheFileWithItsMimeType() throws Exception {
		start("", "");
		String css = "body { color: red; }\n";
		TestServer.append("wwwroot/style.css", css);
		String r = TestServer.get("/style.css");
		assertTrue(r, r.startsWith("HTTP/1.1 200 OK\r\n"));
		assertEquals("text/css", header(r, "Content-Type"));
		// ISO-8859-1 maps one byte to one character, so the string length equals the byte count.
		assertEquals(file("wwwroot/style.css").length(), Integer.parseInt(header(r, "Content-Length")));
		assertEquals(file("wwwroot/style.css"), TestServer.body(r));
	}

	@Test
	public void headSendsHeadersWithoutBody() throws Exception {
		start("", "");
		String r = TestServer.send("HEAD /index.html HTTP/1.1\r\nHost: localhost\r\n\r\n");
		assertTrue(r, r.startsWith("HTTP/1.1 200 OK\r\n"));
		assertEquals("text/html", header(r, "Content-Type"));
		assertTrue(r, header(r, "Last-Modified") != null);
		assertEquals("", TestServer.body(r));
	}

	@Test
	public void rootRedirectsToTheDefaultFile() throws Exception {
		start("", "");
		String r = TestServer.get("/");
		assertTrue(r, r.startsWith("HTTP/1.1 302 Found\r\n"));
		assertEquals("/index.html", header(r, "Location"));
		r = TestServer.get(header(r, "Location"));
		assertEquals(file(INDEX), TestServer.body(r));
	}

	@Test
	public void missingFileGetsTheMessagesPage() throws Exception {
		start("", "");
		String r = TestServer.get("/nothing.html");
		assertTrue(r, r.startsWith("HTTP/1.1 404 Not Found\r\n"));
		assertEquals("text/html", header(r, "Content-Type"));
		// The 404 body is html/messages.html with %error% and %message% filled in.
		String page = file("html/messages.html").replace("%error%", "404 Not Found")
			.replace("%message%", "The url /nothing.html was not found.");
		assertEquals(page, TestServer.body(r));
	}

	@Test
	public void ifModifiedSinceTheLastModifiedDateGives304() throws Exception {
		start("", "");
		String lastModified = header(TestServer.get("/index.html"), "Last-Modified");
		// Echoing the server's own Last-Modified value back must count as not modified.
		String r = TestServer.get("/index.html", "If-Modified-Since: " + lastModified);
		assertTrue(r, r.startsWith("HTTP/1.1 304 Not Modified\r\n"));
		assertEquals("", TestServer.body(r));
	}

	@Test
	public void rangeGivesPartialContent() throws Exception {
		start("", "");
		String all = file(INDEX);
		// Both ends are inclusive: bytes 6 to 19 are 14 bytes, substring(6, 20).
		String r = TestServer.get("/index.html", "Range: bytes=6-19");
		assertTrue(r, r.startsWith("HTTP/1.1 206 Partial Content\r\n"));
		assertEquals("bytes 6-19/" + all.length(), header(r, "Content-Range"));
		assertEquals(all.substring(6, 20), TestServer.body(r));
		// an end past the file, and a suffix longer than the file, stop at the last byte
		r = TestServer.get("/index.html", "Range: bytes=6-100000");
		assertEquals("bytes 6-" + (all.length() - 1) + "/" + all.length(), header(r, "Content-Range"));
		assertEquals(all.substring(6), TestServer.body(r));
		// A suffix range asks for the last 100000 bytes. Clipped to a shorter file, it gives 0 to
		// length-1.
		r = TestServer.get("/index.html", "Range: bytes=-100000");
		assertEquals("bytes 0-" + (all.length() - 1) + "/" + all.length(), header(r, "Content-Range"));
		assertEquals(all, TestServer.body(r));
	}

	/* a file that gives fewer bytes than its length is not cached, and asking again does not fail */
	@Test
	public void shortReadIsNotCached() throws Exception {
		// ten bytes long, five bytes read
		IOHandler shortFile = (IOHandler) Proxy.newProxyInstance(IOHandler.class.getClassLoader(), new Class[] { IOHandler.class },
			(proxy, method, args) -> method.getName().equals("length") ? (Object) 10L
				: method.getName().equals("getInputStream") ? new ByteArrayInputStream(new byte[5])
				: method.getName().equals("lastModified") ? (Object) 0L : "/short");
		FileCache cache = new FileCache(1000);
		// Asked twice to show that a failed read leaves nothing behind that breaks the next
		// request; size 0 shows nothing was kept.
		assertNull(cache.get(shortFile));
		assertNull(cache.get(shortFile));
		assertEquals(0, cache.size());
	}

	@Test
	public void directoryIsListedWhenAccessIsOn() throws Exception {
		// Servlet "file" is mapped to FileServlet with directory_access=y given as a query-string
		// parameter.
		start("", "file=stec.iws.FileServlet?directory_access=y");
		TestServer.append("wwwroot/docs/notes.txt", "notes");
		String r = TestServer.get("/docs/");
		assertTrue(r, r.startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(r, TestServer.body(r).contains("<h1>Index of /docs/ on localhost</h1>"));
		assertTrue(r, TestServer.body(r).contains("<a href=\"/docs/notes.txt\">notes.txt</a>"));
	}

	/* with negotiation, a directory's own template is found under the default type's suffix and sent as that type */
	@Test
	public void listingTemplateOfTheDefaultType() throws Exception {
		// default_content_type takes type=suffix. text/plain is accepted but has no variant, so
		// the default type's .htm template is used.
		start("content_negotiation=y\ndefault_content_type=text/html=htm\ncontent_types=text/html=htm", "file=stec.iws.FileServlet?directory_access=y");
		TestServer.append("wwwroot/docs/.directory.html.htm", "own listing");
		String r = TestServer.get("/docs/", "Accept: text/plain");
		assertEquals("text/html; charset=ISO-8859-1", header(r, "Content-Type"));
		assertEquals("own listing", TestServer.body(r).trim());
	}

	@Test
	public void twoRequestsOnOneKeepAliveConnection() throws Exception {
		start("", "");
		try (Socket s = new Socket("127.0.0.1", TestServer.port)) {
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			InputStream in = s.getInputStream();
			out.write("GET /index.html HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes("ISO-8859-1"));
			String first = readOne(in);
			assertTrue(first, first.startsWith("HTTP/1.1 200 OK\r\n"));
			// The first response must keep the connection open, or the second request below would
			// fail.
			assertEquals("Keep-Alive", header(first, "Connection"));
			out.write("GET /nothing.html HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes("ISO-8859-1"));
			String second = readOne(in);
			assertTrue(second, second.startsWith("HTTP/1.1 404 Not Found\r\n"));
			// Checked after the second exchange, so the first body's length is known to have been
			// exact: readOne stopped right at its end.
			assertEquals(file(INDEX), TestServer.body(first));
		}
	}

	@Test
	public void acceptLanguagePicksTheVariant() throws Exception {
		start("content_negotiation=y", "");
		TestServer.append("wwwroot/page.html.en", "english");
		TestServer.append("wwwroot/page.html.de", "deutsch");
		// fr has no variant, and de at q=0.8 outranks en at q=0.5.
		String r = TestServer.get("/page.html", "Accept-Language: fr, de;q=0.8, en;q=0.5");
		assertTrue(r, r.startsWith("HTTP/1.1 200 OK\r\n"));
		assertEquals("de", header(r, "Content-Language"));
		assertEquals("text/html", header(r, "Content-Type"));
		assertEquals(file("wwwroot/page.html.de"), TestServer.body(r));
	}

	@Test
	public void malformedRequestLineGives400() throws Exception {
		start("", "");
		String r = sendUnread("NONSENSE\r\n\r\n");
		// A request line that cannot be parsed is answered as HTTP/1.0.
		assertTrue(r, r.startsWith("HTTP/1.0 400 Bad Request\r\n"));
		assertTrue(r, TestServer.body(r).contains("<h1>400 Bad Request</h1>"));
	}

	@Test
	public void overLongLinesGive414And413() throws Exception {
		// The limit is 128, and each long line below is over it. An over-long request line gives
		// 414 as HTTP/1.0; an over-long header after a valid request line gives 413 as HTTP/1.1.
		start("max_request_header_length=128", "");
		// 200 characters 'a', 201 with the slash.
		String longUri = "/" + new String(new char[200]).replace('\0', 'a');
		String r = sendUnread("GET " + longUri + " HTTP/1.1\r\nHost: localhost\r\n\r\n");
		assertTrue(r, r.startsWith("HTTP/1.0 414 Request-URI Too Long\r\n"));
		r = sendUnread("GET /index.html HTTP/1.1\r\nX-Long: " + longUri + "\r\n\r\n");
		assertTrue(r, r.startsWith("HTTP/1.1 413 Request Entity Too Large\r\n"));
	}
}
