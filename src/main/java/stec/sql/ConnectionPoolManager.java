package stec.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import stec.iws.iws;

/**
 * JDBC connection pools, kept by name. Each pool opens its initial connections when it is
 * created; run() replaces connections that have been open longer than the pool's timeout.
 */
public class ConnectionPoolManager implements Runnable {
	/**
	 * By name; a later pool of the same name replaces the entry.
	 */
	private static Hashtable pools = new Hashtable();

	private long interval;

	private static final class Pool {
		String url;
		Properties props;
		int size;
		long timeout;					// ms, -1 = never
		Vector connections = new Vector();	// Connection
		/**
		 * Parallel to connections: close(i) removes both so the indexes stay aligned.
		 */
		Vector openedAt = new Vector();		// Long, opening time of the same index
		boolean closed;

		synchronized void open() throws Exception {
			connections.addElement(DriverManager.getConnection(url, props));
			openedAt.addElement(Long.valueOf(System.currentTimeMillis()));
		}

		/** Closes the expired connections, then opens new ones up to the pool size. */
		synchronized void refresh() {
			if (closed) {
				return;
			}
			if (timeout != -1) {
				long now = System.currentTimeMillis();
				// Backwards, so a removal does not shift the indexes still to visit.
				for (int i = connections.size() - 1; i >= 0; i--) {
					// With timeout 1000, a connection opened at 0 is closed at 1000.
					if (now - ((Long) openedAt.elementAt(i)).longValue() >= timeout) {
						close(i);
					}
				}
			}
			try {
				while (connections.size() < size) {
					open();
				}
			} catch (Exception e) {
				// The first failed open stops the refill; the gap is retried on the next refresh.
				iws.log(e);
			}
		}

		synchronized void closeAll() {
			// Set first, so a later refresh does not reopen connections.
			closed = true;
			for (int i = connections.size() - 1; i >= 0; i--) {
				close(i);
			}
		}

		private void close(int i) {
			try {
				((Connection) connections.elementAt(i)).close();
			} catch (Exception e) {
			}
			connections.removeElementAt(i);
			openedAt.removeElementAt(i);
		}
	}

	public ConnectionPoolManager(long intervalMillis) {
		interval = intervalMillis;
	}

	/**
	 * Loads the driver (none when it is "") and opens initSize connections to url. Nothing
	 * asks for more, so maxSize is not used.
	 */
	public static void createConnectionPool(String name, String driver, String url, Properties props,
			int initSize, int maxSize, long timeoutMillis) throws Exception {
		// driver must not be null.
		if (driver.length() > 0) {
			Class.forName(driver);
		}
		Pool pool = new Pool();
		pool.url = url;
		pool.props = props;
		// A negative initSize gives an empty pool.
		pool.size = Math.max(initSize, 0);
		pool.timeout = timeoutMillis;
		try {
			for (int i = 0; i < pool.size; i++) {
				pool.open();
			}
		} catch (Exception e) {
			// The connections opened so far are closed and the pool is never registered.
			pool.closeAll();
			throw e;
		}
		synchronized (pools) {
			pools.put(name, pool);
		}
	}

	public static void destroyAllConnectionPools() {
		Vector all;
		synchronized (pools) {
			// Removed under the lock, closed outside it.
			all = new Vector(pools.values());
			pools.clear();
		}
		for (Enumeration e = all.elements(); e.hasMoreElements();) {
			((Pool) e.nextElement()).closeAll();
		}
	}

	/** Every interval until shutdown is requested, refreshes all pools. */
	public void run() {
		while (!iws.shutdown()) {
			try {
				// The first refresh comes one interval after start.
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				return;
			}
			if (iws.shutdown()) {
				return;
			}
			Vector all;
			synchronized (pools) {
				// A snapshot, so opening connections does not hold the pools lock.
				all = new Vector(pools.values());
			}
			for (Enumeration e = all.elements(); e.hasMoreElements();) {
				((Pool) e.nextElement()).refresh();
			}
		}
	}
}
