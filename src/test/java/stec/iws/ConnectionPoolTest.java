package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stec.sql.ConnectionPoolManager;

/* dbpools.ini pools on an H2 database in memory, counted from the database side */
public class ConnectionPoolTest {
	private static final String URL = "jdbc:h2:mem:iwspools";
	private Connection watcher;

	@Before
	public void openWatcher() throws Exception {
		// This connection stays open for the whole test, so the in-memory database is not dropped
		// between pools. As sa it sees every session.
		watcher = DriverManager.getConnection(URL, "sa", "");
		// Two users, so each pool's sessions can be counted apart.
		watcher.createStatement().execute("CREATE USER IF NOT EXISTS POOLER PASSWORD 'pw' ADMIN; CREATE USER IF NOT EXISTS KEEPER PASSWORD 'pw' ADMIN");
	}

	@After
	public void closeWatcher() throws Exception {
		ConnectionPoolManager.destroyAllConnectionPools();
		watcher.close();
	}

	/* the ids of the open sessions of a database user */
	private Set<Integer> sessions(String user) throws Exception {
		Set<Integer> ids = new TreeSet<>();
		// H2 keeps user names in upper case, which is why callers pass POOLER and KEEPER.
		try (ResultSet rs = watcher.createStatement().executeQuery("SELECT SESSION_ID FROM INFORMATION_SCHEMA.SESSIONS WHERE USER_NAME = '" + user + "'")) {
			while (rs.next()) {
				ids.add(rs.getInt(1));
			}
		}
		return ids;
	}

	@Test
	public void poolsLoadBadEntriesAreSkippedDestroyClosesAll() throws Exception {
		TestServer.prepare();
		// Only "good" is complete; the other three each lack or break one field and must be
		// skipped, not stop the start.
		TestServer.append("config/dbpools.ini", "good=driver=org.h2.Driver&url=" + URL + "&init_size=3&max_size=5&timeout=30&user=pooler&password=pw\n"
			+ "nodriver=url=" + URL + "&init_size=1&user=pooler&password=pw\n"
			+ "nourl=driver=org.h2.Driver&init_size=1&user=pooler&password=pw\n"
			+ "badsize=driver=org.h2.Driver&url=" + URL + "&init_size=many&user=pooler&password=pw");
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Skipped entries are reported on stderr while the server starts, so it is captured only
		// around start.
		System.setErr(new PrintStream(log, true));
		try {
			TestServer.start();
		} finally {
			System.setErr(err);
		}
		try {
			// Exactly the three initial connections of "good", so no skipped entry opened
			// anything.
			assertEquals(3, sessions("POOLER").size());
			String logged = log.toString();
			assertTrue(logged, logged.contains("Invalid connection pool entry nodriver: driver was not specified."));
			assertTrue(logged, logged.contains("Invalid connection pool entry nourl: url was not specified."));
			assertTrue(logged, logged.contains("Invalid connection pool entry badsize: init_size must be numeric, but it is 'many'."));
		} finally {
			TestServer.stop();
		}
		// Stopping the server destroys the pools, which closes every connection they held.
		assertEquals(0, sessions("POOLER").size());
	}

	/* the maintenance thread as iws starts it: a pool with a timeout gets new connections, one with -1 keeps its own */
	@Test
	public void maintenanceReplacesExpiredConnections() throws Exception {
		Properties pooler = new Properties();
		pooler.put("user", "pooler");
		pooler.put("password", "pw");
		Properties keeper = new Properties();
		keeper.put("user", "keeper");
		keeper.put("password", "pw");
		// "short" expires its connections after 200 ms; "never" has -1 and keeps its one
		// connection.
		ConnectionPoolManager.createConnectionPool("short", "org.h2.Driver", URL, pooler, 2, 2, 200);
		ConnectionPoolManager.createConnectionPool("never", "org.h2.Driver", URL, keeper, 1, 1, -1);
		Set<Integer> first = sessions("POOLER");
		Set<Integer> kept = sessions("KEEPER");
		assertEquals(2, first.size());
		// The maintenance loop runs while this flag is false; setting it true in finally ends the
		// thread.
		iws.shutdownRequested = false;
		Thread maintenance = new Thread(new ConnectionPoolManager(100));
		maintenance.start();
		try {
			Set<Integer> now = first;
			// Polls every 50 ms for up to 5 s until both sessions have been replaced by ones with
			// new ids.
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
				now = sessions("POOLER");
				if (now.size() == 2 && Collections.disjoint(now, first)) {
					break;
				}
			}
			assertEquals(2, now.size());
			assertTrue(now + " " + first, Collections.disjoint(now, first));
			// The -1 pool still has the very same session it opened.
			assertEquals(kept, sessions("KEEPER"));
		} finally {
			iws.shutdownRequested = true;
			maintenance.join(5000);
		}
		ConnectionPoolManager.destroyAllConnectionPools();
		assertEquals(0, sessions("POOLER").size() + sessions("KEEPER").size());
	}
}
