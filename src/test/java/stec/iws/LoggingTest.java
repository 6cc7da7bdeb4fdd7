package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;

public class LoggingTest {
	/* no query: throws before anything is sent; ?ise or ?late: commits, then throws */
	public static class BoomServlet extends HttpServlet {
		public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
			String q = req.getQueryString();
			if (q == null) {
				throw new RuntimeException("boom");
			}
			// flushBuffer commits the response, so the exceptions below are thrown after the
			// status and headers have gone out.
			res.getWriter().print("partial");
			res.flushBuffer();
			if (q.equals("ise")) {
				throw new IllegalStateException("ignored");
			}
			throw new UnsupportedOperationException("late");
		}
	}

	/* records every access entry with the thread that wrote it */
	public static class RecordingLogger extends Logger {
		/**
		 * Written by the logger's thread and read by the test thread. writers is a synchronized
		 * list for the same reason.
		 */
		static volatile Thread runner;
		static final List<Thread> writers = Collections.synchronizedList(new ArrayList<Thread>());

		public void run() {
			// Set only when run executes, that is when the logger gets a thread of its own.
			runner = Thread.currentThread();
			super.run();
		}

		public void output(AccessLogEntry access) {
			writers.add(Thread.currentThread());
		}

		public void output(EventLogEntry entry) {
		}

		public void output(ErrorLogEntry error) {
		}
	}

	private PrintStream oldOut, oldErr;
	private ByteArrayOutputStream out, err;
	private boolean running;

	@After
	public void tearDown() throws Exception {
		// The captured streams are restored even when stopping the server fails.
		try {
			stop();
		} finally {
			if (oldOut != null) {
				System.setOut(oldOut);
				System.setErr(oldErr);
			}
		}
	}

	/* a fresh server whose stdout/stderr are captured, with the given logger.ini and templates.ini lines */
	private void start(String loggerIni, String templates) throws Exception {
		// The real streams are saved only once. A second start in one test would otherwise save
		// the capturing streams and never restore the real ones.
		if (oldOut == null) {
			oldOut = System.out;
			oldErr = System.err;
		}
		out = new ByteArrayOutputStream();
		err = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		TestServer.prepare();
		// The '$' is the binary name of the nested class, and /boom is aliased to that servlet.
		TestServer.append("config/servlets.ini", "boom=stec.iws.LoggingTest$BoomServlet");
		TestServer.append("config/aliases.ini", "/boom=servlet:boom");
		TestServer.append("config/logger.ini", loggerIni);
		TestServer.append("config/templates.ini", templates);
		TestServer.start();
		running = true;
	}

	private void stop() throws Exception {
		if (running) {
			running = false;
			TestServer.stop();
		}
	}

	private static void assertLine(String regex, String text) {
		// (?m) lets ^ and $ match at line ends, so the pattern must match one whole line somewhere
		// in the text.
		assertTrue(text, Pattern.compile("(?m)^" + regex + "$").matcher(text).find());
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(TestServer.base, path).toPath()), "ISO-8859-1");
	}

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/* the shipped ConsoleLogger prints events and default-template access lines to stdout, errors with traces to stderr */
	@Test
	public void consoleLoggerWritesAccessEventAndErrorLines() throws Exception {
		start("", "");
		TestServer.get("/index.html");
		// Taken before the next request, to show the access line is printed before the response
		// returns.
		String atOnce = out.toString("ISO-8859-1");
		TestServer.get("/boom");
		stop();
		String o = out.toString("ISO-8859-1");
		long length = new File(TestServer.base, "wwwroot/index.html").length();
		assertLine("127\\.0\\.0\\.1 - - \\[[^\\]]+\\] \"GET /index\\.html HTTP/1\\.1\" 200 " + length, atOnce);
		assertLine("127\\.0\\.0\\.1 - - \\[[^\\]]+\\] \"GET /boom HTTP/1\\.1\" 500 \\d+", o);
		assertLine("\\[[^\\]]+\\] The server was started\\.", o);
		assertLine("\\[[^\\]]+\\] The server was stopped\\.", o);
		String e = err.toString("ISO-8859-1");
		assertLine("java\\.lang\\.RuntimeException: boom", e);
		assertTrue(e, e.contains("at stec.iws.LoggingTest$BoomServlet.service("));
	}

	/* FileLogger writes the three logs under basedir, named by the week's start, the access log headed by the header template */
	@Test
	public void fileLoggerWritesThreeLogsUnderBasedir() throws Exception {
		start("service=stec.iws.FileLogger?basedir=mylogs&access_log_header_template=head",
			"head=#Software: %logo%\\n#Date: %xdate%");
		TestServer.get("/index.html");
		TestServer.get("/boom");
		stop();
		Calendar week = Calendar.getInstance();
		// Goes back to the day whose DAY_OF_WEEK is 1. For example, a Wednesday (4) is moved by 1
		// - 4 = -3 days.
		week.add(Calendar.DATE, 1 - week.get(Calendar.DAY_OF_WEEK));
		String prefix = "mylogs/" + format("yyyyMMdd", week.getTime()) + "_";
		String access = read(prefix + "access.log");
		// "\n" in the template is written as a newline, and %xdate% gives the date as yyyy-MM-dd.
		assertTrue(access, access.startsWith("#Software: " + iws.getReleaseInfo() + "\n#Date: " + format("yyyy-MM-dd", new Date()) + "\n"));
		assertLine("127\\.0\\.0\\.1 - - \\[[^\\]]+\\] \"GET /index\\.html HTTP/1\\.1\" 200 \\d+", access);
		String events = read(prefix + "events.log");
		assertLine("\\[[^\\]]+\\] The server was started\\.", events);
		assertLine("\\[[^\\]]+\\] The server was stopped\\.", events);
		String errors = read(prefix + "errors.log");
		assertLine("java\\.lang\\.RuntimeException: boom", errors);
	}

	/* once the period has changed, the next entry goes to a new file, headed again */
	@Test
	public void fileLoggerRollsOverWhenTheDayChanges() throws Exception {
		start("service=stec.iws.FileLogger?log_rollover_interval=daily&access_log_header_template=head", "head=#Head");
		Calendar earlier = Calendar.getInstance();
		earlier.set(2001, Calendar.JANUARY, 2, 0, 0, 0);
		Method open = FileLogger.class.getDeclaredMethod("openAccessLog", Calendar.class);
		open.setAccessible(true);
		// Opens the access log as if on 2 January 2001, so the next request falls in a new day and
		// rolls over.
		open.invoke(iws.logger, earlier);
		TestServer.get("/index.html");
		stop();
		// The old file holds only its header; the request went to today's file.
		assertEquals("#Head\n", read("logs/20010102_access.log"));
		String today = read("logs/" + format("yyyyMMdd", new Date()) + "_access.log");
		assertLine("#Head\n127\\.0\\.0\\.1 - - \\[[^\\]]+\\] \"GET /index\\.html HTTP/1\\.1\" 200 \\d+", today);
	}

	/* a named template gives its fields; none gives the built-in comma-separated line */
	@Test
	public void accessLogTemplateNamedAndNone() throws Exception {
		start("service=stec.iws.ConsoleLogger?access_log_template=mine",
			"mine=%request_method%|%request_uri%|%query_string%|%status_code%|%user_agent%|%xuser_agent%|%referer%|%remote_user%|%port%|%xdate%");
		TestServer.get("/index.html?x=1", "User-Agent: Test Agent/1.0", "Referer: http://ref.example/");
		stop();
		assertLine(Pattern.quote("GET|/index.html|x=1|200|Test Agent/1.0|Test+Agent/1.0|http://ref.example/|-|" + TestServer.port
			+ "|" + format("yyyy-MM-dd", new Date())), out.toString("ISO-8859-1"));

		// A second server in the same test; stop reset running, so tearDown will not stop it
		// twice.
		start("service=stec.iws.ConsoleLogger?access_log_template=none", "");
		TestServer.get("/index.html");
		stop();
		long length = new File(TestServer.base, "wwwroot/index.html").length();
		assertLine("127\\.0\\.0\\.1, 127\\.0\\.0\\.1, \\d\\d/\\d\\d/\\d\\d, \\d\\d:\\d\\d:\\d\\d, -, localhost:" + TestServer.port
			+ ", 127\\.0\\.0\\.1, " + length + ", \\d+, \\d+, 200, 0, GET, /index\\.html, -, -, HTTP/1\\.1, -", out.toString("ISO-8859-1"));
	}

	/* on a keep-alive connection each entry counts only its own request's bytes */
	@Test
	public void requestLengthIsPerRequestOnKeepAlive() throws Exception {
		start("service=stec.iws.ConsoleLogger?access_log_template=len", "len=length %request_length%");
		String first = "GET /index.html HTTP/1.1\r\nHost: localhost\r\n\r\n";
		String second = "GET /index.html HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n";
		// Both requests go in one write on one connection. The second asks to close, so the server
		// ends the connection after answering.
		TestServer.send(first + second);
		stop();
		String o = out.toString("ISO-8859-1");
		// The first request is 45 bytes (26 + 17 + 2) and the second 64 (45 + 19 for the
		// Connection line). The two values differ, so a running total would fail.
		assertLine("length " + first.length(), o);
		assertLine("length " + second.length(), o);
	}

	/* the n flags silence their logs; a listed exception class is not logged, another one is */
	@Test
	public void flagsAndIgnoredExceptionsSilenceLogging() throws Exception {
		start("log_access=n\nlog_events=n\nlog_errors=n", "");
		TestServer.get("/index.html");
		TestServer.get("/boom");
		stop();
		assertEquals("", out.toString("ISO-8859-1"));
		assertFalse(err.toString("ISO-8859-1"), err.toString("ISO-8859-1").contains("boom"));

		// The list is comma-separated; the space after the comma must be accepted.
		start("ignore_exceptions=java.lang.NullPointerException, java.lang.IllegalStateException", "");
		TestServer.get("/boom?ise");
		TestServer.get("/boom?late");
		stop();
		String e = err.toString("ISO-8859-1");
		assertFalse(e, e.contains("IllegalStateException"));
		assertLine("java\\.lang\\.UnsupportedOperationException: late", e);
	}

	/* with an interval the logger's own thread writes the entry; without one it is written before the reply ends */
	@Test
	public void intervalHandsEntriesToTheLoggerThread() throws Exception {
		RecordingLogger.runner = null;
		RecordingLogger.writers.clear();
		start("service=stec.iws.LoggingTest$RecordingLogger?interval=100", "");
		TestServer.get("/index.html");
		// Waits at most 5 s, 50 times 100 ms, for the logger thread to write the entry.
		for (int i = 0; i < 50 && RecordingLogger.writers.isEmpty(); i++) {
			Thread.sleep(100);
		}
		stop();
		assertNotNull(RecordingLogger.runner);
		assertEquals(1, RecordingLogger.writers.size());
		assertSame(RecordingLogger.runner, RecordingLogger.writers.get(0));

		RecordingLogger.runner = null;
		RecordingLogger.writers.clear();
		start("service=stec.iws.LoggingTest$RecordingLogger", "");
		TestServer.get("/index.html");
		// No waiting here: without an interval the entry already exists when the response has been
		// read.
		assertEquals(1, RecordingLogger.writers.size());
		stop();
		// run never executed, so no logger thread was started.
		assertNull(RecordingLogger.runner);
	}
}
