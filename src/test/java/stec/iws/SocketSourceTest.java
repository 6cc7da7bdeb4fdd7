package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;

/* socket_source queue and worker, max_client_requests, wait_on_full, debug */
public class SocketSourceTest {
	static Semaphore entered;
	static CountDownLatch release;

	/* holds its request until the test releases it */
	public static class BlockServlet extends HttpServlet {
		public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
			entered.release();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// answer at once
			}
			res.setContentLength(2);
			res.getOutputStream().print("ok");
		}
	}

	private final List<Socket> sockets = new ArrayList<Socket>();

	@After
	public void tearDown() throws Exception {
		if (release != null) {
			release.countDown();
		}
		for (Socket s : sockets) {
			s.close();
		}
		TestServer.stop();
	}

	private static void start(String iwsIni) throws Exception {
		entered = new Semaphore(0);
		release = new CountDownLatch(1);
		TestServer.prepare();
		TestServer.append("config/iws.ini", iwsIni);
		TestServer.append("config/servlets.ini", "block=stec.iws.SocketSourceTest$BlockServlet");
		TestServer.append("config/aliases.ini", "/block=servlet:block");
		TestServer.start();
	}

	/* a connection from the given local address, with nothing sent yet */
	private Socket connect(String from) throws Exception {
		Socket s = new Socket();
		sockets.add(s);
		s.bind(new InetSocketAddress(from, 0));
		s.connect(new InetSocketAddress("127.0.0.1", TestServer.port), 5000);
		s.setSoTimeout(10000);
		return s;
	}

	private static String request(Socket s, String uri) throws Exception {
		s.getOutputStream().write(("GET " + uri + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		return TestServer.read(s.getInputStream());
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/* serves a file, then a stop ends every handler thread and closes the port */
	private static void servesAndStops() throws Exception {
		assertTrue(TestServer.get("/index.html").startsWith("HTTP/1.1 200"));
		ThreadGroup handlers = iws.handlerGroup;
		TestServer.stop();
		waitFor(() -> handlers.activeCount() == 0);
		try {
			new Socket("127.0.0.1", TestServer.port).close();
			fail("the port still accepts");
		} catch (ConnectException e) {
			// closed
		}
	}

	@Test
	public void queueServesAndStops() throws Exception {
		start("socket_source=queue\nconnections=2");
		servesAndStops();
	}

	@Test
	public void workerServesAndStops() throws Exception {
		start("socket_source=worker\nconnections=2");
		servesAndStops();
	}

	/* worker mode: a stop waits for the running request, sees it end and does not sit out shutdown_delay */
	@Test
	public void workerStopWaitsForRunningRequests() throws Exception {
		start("socket_source=worker\nconnections=2\nshutdown_delay=5");
		Socket s = connect("127.0.0.1");
		s.getOutputStream().write("GET /block HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n".getBytes());
		assertTrue(entered.tryAcquire(5, TimeUnit.SECONDS));
		long begin = System.currentTimeMillis();
		Thread stop = new Thread(iws::destroy);
		stop.start();
		stop.join(1500);
		assertTrue("stopped while a request runs", stop.isAlive());
		release.countDown();
		assertEquals("ok", TestServer.body(TestServer.read(s.getInputStream())));
		stop.join(10000);
		assertTrue(System.currentTimeMillis() - begin < 4000);
	}

	/* max_client_requests=1: connections one after another are all served */
	@Test
	public void maxClientRequestsLetsSequentialConnectionsIn() throws Exception {
		start("max_client_requests=1");
		for (int i = 0; i < 100; i++) {
			assertTrue(TestServer.send("GET /index.html HTTP/1.0\r\n\r\n").contains(" 200 "));
		}
	}

	@Test
	public void maxClientRequests() throws Exception {
		start("max_client_requests=2");
		clientLimit();
	}

	@Test
	public void workerMaxClientRequests() throws Exception {
		start("socket_source=worker\nconnections=4\nmax_client_requests=2");
		clientLimit();
	}

	/* a third open connection from 127.0.0.1 is dropped; the other two and other clients are served; closing releases */
	private void clientLimit() throws Exception {
		Socket a = connect("127.0.0.1");
		Socket b = connect("127.0.0.1");
		// worker handlers count their sockets in any order: both are counted before the third comes
		waitFor(() -> iws.clientAddresses.size() == 3);
		InputStream over = connect("127.0.0.1").getInputStream();
		assertEquals("dropped", -1, over.read());
		assertTrue(request(connect("127.0.0.2"), "/index.html").startsWith("HTTP/1.1 200"));
		assertTrue(request(a, "/index.html").startsWith("HTTP/1.1 200"));
		assertTrue(request(b, "/index.html").startsWith("HTTP/1.1 200"));
		waitFor(() -> iws.clientAddresses.isEmpty());
		assertTrue(TestServer.get("/index.html").startsWith("HTTP/1.1 200"));
	}

	/* with max_connections handlers busy, a new connection waits (no handler past the maximum) and is then served */
	@Test
	public void waitOnFull() throws Exception {
		start("connections=1\nmax_connections=1\nwait_on_full=y");
		List<Socket> busy = new ArrayList<Socket>();
		while (busy.size() < iws.maxConnections) {
			Socket s = connect("127.0.0.1");
			s.getOutputStream().write("GET /block HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n".getBytes());
			assertTrue(entered.tryAcquire(5, TimeUnit.SECONDS));
			busy.add(s);
		}
		Socket waiting = connect("127.0.0.1");
		waiting.setSoTimeout(300);
		waiting.getOutputStream().write("GET /index.html HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n".getBytes());
		try {
			fail("answered while the pool is full: " + waiting.getInputStream().read());
		} catch (SocketTimeoutException e) {
			// waits
		}
		release.countDown();
		waiting.setSoTimeout(10000);
		assertTrue(TestServer.read(waiting.getInputStream()).startsWith("HTTP/1.1 200"));
		for (Socket s : busy) {
			assertEquals("ok", TestServer.body(TestServer.read(s.getInputStream())));
		}
	}

	/* debug=y: the debug directory is cleared at start and each connection's bytes in and out go to a .dbg file */
	@Test
	public void debugFiles() throws Exception {
		File old = new File(TestServer.prepare(), "debug/old.dbg");
		old.getParentFile().mkdirs();
		old.createNewFile();
		TestServer.append("config/iws.ini", "debug=y");
		TestServer.start();
		assertFalse(old.exists());
		String answer = TestServer.get("/index.html");
		File[] files = old.getParentFile().listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".dbg"));
		String dbg = new String(Files.readAllBytes(files[0].toPath()), "ISO-8859-1");
		assertTrue(dbg, dbg.startsWith("GET /index.html HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n"));
		assertTrue(dbg, dbg.endsWith(answer));
	}
}
