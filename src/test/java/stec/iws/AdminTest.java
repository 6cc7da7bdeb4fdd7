package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* CommandServlet under /admin of the shipped aliases.ini, with the shipped username, password and remote_admin=n */
public class AdminTest {
	/**
	 * Static because the server creates the servlet; set again before each test.
	 */
	static CountDownLatch destroyed;

	/* tells when the server destroys its servlets */
	public static class ProbeServlet extends HttpServlet {
		public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
			res.setContentLength(2);
			res.getOutputStream().print("up");
		}

		public void destroy() {
			destroyed.countDown();
		}
	}

	@Before
	public void setUp() throws Exception {
		destroyed = new CountDownLatch(1);
		TestServer.prepare();
		TestServer.append("config/servlets.ini", "probe=stec.iws.AdminTest$ProbeServlet");
		TestServer.append("config/aliases.ini", "/probe=servlet:probe");
		// A delay longer than the 3000 ms that stop() allows.
		TestServer.append("config/iws.ini", "shutdown_delay=5");
		TestServer.start();
	}

	@After
	public void tearDown() throws Exception {
		TestServer.stop();
	}

	private static String admin(String query) throws Exception {
		// CommandServlet writes one status line and no HTTP header
		return TestServer.get("/admin?" + query).trim();
	}

	private static void assertStopped() throws Exception {
		// Up to 5 seconds for destroy to be called.
		assertTrue("servlets destroyed", destroyed.await(5, TimeUnit.SECONDS));
		// the listening socket is freed when the accepting thread wakes from its close: wait for that thread
		TestServer.stop();
		try {
			// A refused connection shows the listener is closed.
			new Socket("127.0.0.1", TestServer.port).close();
			fail("the port still accepts");
		} catch (ConnectException e) {
			// refused: the listener is closed
		}
	}

	/* action=stop answers 200, the server stops with STOP and destroys its servlets; the stop request
	 * does not wait for itself, so with nothing else running it ends well before shutdown_delay */
	@Test
	public void stop() throws Exception {
		assertEquals("up", TestServer.body(TestServer.get("/probe")));
		long begin = System.currentTimeMillis();
		assertEquals("200", admin("id=admin&pw=change_me&action=stop"));
		assertEquals(Constants.STOP, iws.getShutdownCode());
		assertStopped();
		// Proves the stop did not wait out shutdown_delay.
		assertTrue(System.currentTimeMillis() - begin < 3000);
	}

	/* action=restart answers 200 and stops with the RESTART code */
	@Test
	public void restart() throws Exception {
		assertEquals("up", TestServer.body(TestServer.get("/probe")));
		assertEquals("200", admin("id=admin&pw=change_me&action=restart"));
		assertEquals(Constants.RESTART, iws.getShutdownCode());
		assertStopped();
	}

	/* an unknown action 501, a wrong id or password 401, and no credentials 401 also when none are
	 * configured; the server goes on */
	@Test
	public void refusals() throws Exception {
		assertEquals("501", admin("id=admin&pw=change_me&action=pause"));
		assertEquals("401", admin("id=admin&pw=wrong&action=stop"));
		assertEquals("401", admin("id=root&pw=change_me&action=stop"));
		assertEquals("401", admin("action=stop"));
		// Empty configured credentials still refuse a request with none.
		iws.adminUsername = "";
		iws.adminPassword = "";
		assertEquals("401", admin("action=stop"));
		assertEquals("up", TestServer.body(TestServer.get("/probe")));
	}

	/* remote_admin=n: a client neither 127.0.0.1 nor the server's own address (127.0.0.1 here) gets 403 */
	@Test
	public void remoteAdminRefused() throws Exception {
		try (Socket s = new Socket()) {
			s.bind(new InetSocketAddress("127.0.0.2", 0));
			s.connect(new InetSocketAddress("127.0.0.1", TestServer.port), 5000);
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			out.write("GET /admin?id=admin&pw=change_me&action=stop HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n".getBytes());
			assertEquals("403", TestServer.read(s.getInputStream()).trim());
		}
		// The refused stop leaves the server running.
		assertEquals("up", TestServer.body(TestServer.get("/probe")));
	}
}
