/*
 * Runs a standalone HTTP server whose whole state lives in static fields. `init` first checks the
 * license, then reads the configuration files. It then builds the logger, session store,
 * connection pools and socket handlers, starts the request handler threads and opens the listening
 * socket. `run` then accepts connections until `shutdownRequested` is set, and `destroy` tears
 * everything down. `socket_source` picks one of three ways for accepted sockets to reach
 * `RequestHandler` threads: handed straight to an idle handler, placed on a `RequestQueue`, or
 * accepted by each worker itself. The counters `handlerCount`, `activeRequests` and `openRequests`
 * are shared with the handlers under the `idleHandlers` or `connectionLock` monitors, and
 * per-client counts live in `clientAddresses`. `main` calls `init` before `run` and always ends
 * with `destroy`, which the `destroyed` flag makes safe to call more than once.
 */
package stec.iws;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.CRC32;

import stec.lang.DString;
import stec.sql.ConnectionPoolManager;
import stec.util.LocalStrings;

/**
 * Holds every server setting and counter in static fields; the only instance is the one `run`
 * creates to call `listen`.
 */
public final class iws {
	private final static String COPYRIGHT_LOWER        = "Copyright (c) 1998-2004 Examplesoft. All rights reserved.";

	private final static int CODE_0  = 0;
    private final static int CODE_1  = 1;
    private final static int CODE_2  = 2;
    private final static int CODE_3  = 3;
    private final static int CODE_4  = 4;
    private final static int CODE_5  = 5;
    private final static int CODE_6  = 6;
    private final static int CODE_7  = 7;
    private final static int CODE_8  = 8;
    private final static int CODE_9  = 9;
    private final static int CODE_10 = 10;
    private final static int CODE_11 = 11;
    private final static int CODE_12 = 12;
    private final static int CODE_13 = 13;
    private final static int CODE_14 = 14;
    private final static int CODE_15 = 15;
    private final static int CODE_16 = 16;
    private final static int CODE_17 = 17;
    private final static int CODE_18 = 18;
    private final static int CODE_19 = 19;
    private final static int CODE_20 = 20;
    private final static int CODE_21 = 21;

	/* license message codes */
	private final static int EVALUATION_EXPIRED = -1;
	/**
	 * Like the other negative codes below, this selects a fixed text in `printLicenseMessage`; any
	 * other value passed there is read as a count of days left.
	 */
	private final static int EVALUATION_NOTICE = -2;
	private final static int INIT_FAILED = -3;
	private final static int NOT_LICENSED = -4;
	private final static int EVALUATION_ENDED = -5;
	private final static int LICENSE_EXPIRED = -6;
	private final static int LICENSE_EXPIRED_RENEW = -7;

	private final static String COPYRIGHT                  = "Copyright (C) 1998-2004 Examplesoft. All rights reserved.";
	private final static String VENDOR_NAME                = "Examplesoft";
	private final static String PRODUCT_INTERNET           = "Internet Server";
	private final static String PRODUCT_APPLICATION        = "Application/Web Server";
    private final static String VERSION                    = "1.11.3";
    private final static String VERSION_SUFFIX             = null;
    private final static String BUILD_DATE                 = "05/02/2004";

	// if not null, used in place of BUILD_DATE ("MM/dd/yyyy") for the evaluation period checks
	private final static String BUILD_DATE_OVERRIDE        = null;

	private final static String PREVIEW_RELEASE            = "Preview Release";
    private final static String BINARY_RELEASE             = "Binary Release";
    private final static String RESELLER_RELEASE           = "Reseller Release";
    private final static String EARLY_RELEASE              = "Early Release";
	/**
	 * Release name used when no license resource is bundled; `parseLicense` can replace it for
	 * binary or reseller licenses.
	 */
	private final static String DEFAULT_RELEASE            = PREVIEW_RELEASE;

    /**
     * Length of a fresh trial: a new control record stores now plus this many days as its end
     * time.
     */
    private final static int EVALUATION_DAYS               = 90;
    /**
     * Together with `LICENSE_WARNING_DAYS` this sets the hard window after the build date, 180 +
     * 30 = 210 days, that `checkLicenseWindow` enforces.
     */
    private final static int EXTENDED_DAYS                 = 180;
    /**
     * Grace days after a license or trial end; `parseLicense` and `checkTrialPeriod` subtract the
     * whole days elapsed from it.
     */
    private final static int LICENSE_WARNING_DAYS          = 30;
	private final static long MILLIS_PER_DAY			   = 86400000L;	// 24 * 60 * 60 * 1000
    /**
     * Number base in which the trial control file stores its end timestamp as text.
     */
    private final static int RADIX                         = 36;
    /**
     * Each byte of the control string is XORed with this mask when written and again when read
     * back, so the same mask restores it.
     */
    private final static char XOR_MASK                     = 0x80;
    /**
     * Chunk size for reading the license resource into memory.
     */
    private final static int BUFFER_SIZE                   = 4096;

	/**
	 * Classpath resource whose absence selects the preview path in `loadLicense`.
	 */
	private final static String LICENSE_RESOURCE           = "/stec/iws/license.bin";
	/**
	 * The first decoded license field must equal this, or `decodeLicense` ends the process.
	 */
	private final static String LICENSE_FORMAT_VERSION     = "1.0.0";

	/**
	 * Set true by the preview path and by an "Enterprise Edition" license field; read through
	 * `isEnterprise`.
	 */
	private static boolean enterpriseEdition = false;
	/**
	 * Ensures the banner is printed at most once per process, even though several license paths
	 * call `printBanner`.
	 */
	private static boolean bannerPrinted = false;

	/**
	 * Set only after `loadLicense` returns, so a later `init` call skips the license checks.
	 */
	private static boolean licenseChecked = false;
	/**
	 * Printed in the banner and appended to every version string; `loadLicense` and `parseLicense`
	 * may change it.
	 */
	private static String releaseName = DEFAULT_RELEASE;

	/**
	 * Decoded license fields with the checksum line already removed. Index 0 is the format
	 * version, 1 the license type, 2 and 3 the begin and end times in milliseconds, 4 the product
	 * name, 5 the version and 6 the build date. Index 7 is the edition, 9 to 20 the licensee
	 * details and 21 the serial number. Stays null when no license resource exists.
	 */
	private static String[] licenseFields;

    /**
     * Looks up localized message texts by key, with optional arguments substituted in.
     */
    protected static LocalStrings localStrings = new LocalStrings("stec.iws.LocalStrings");

    // loaded from the ./config/*.ini files
    public  static Hashtable mimetypes;             // filename extension -> mimetype
    /**
     * Each table here is reloaded from its `./config` file on every `init`.
     */
    public  static Hashtable messages;
	public  static Hashtable aliases;
	public  static Hashtable servlets;
	public  static Hashtable servlet_contexts;      // servlet contexts
	public  static Hashtable hosts;                 // hosts
	public  static Hashtable locales;               // locales
	public  static Hashtable resources;             // resources
	public  static Hashtable realms;                // realms

    /**
     * When false, `init` leaves `resources` and `realms` unloaded.
     */
    protected static boolean securityEnabled;

    /**
     * `destroy` uses this group to tell handler threads from others and to stop or interrupt them
     * all at once.
     */
    protected static ThreadGroup handlerGroup;      // thread group for request handlers
    // idle request handlers waiting for a socket (main socket source)
    protected static Vector idleHandlers;

    // if we're running out of a .jar or .zip then baseDirectory will be the jarfile and
    // runningFromArchive will be true.
    protected static String baseDirectory;
    /**
     * Canonical path from `getWorkDirectory`, so the directory exists once configuration is
     * loaded.
     */
    protected static String contextDirectory;
    protected static boolean runningFromArchive;

    /**
     * An empty name makes `verifyAdminLogin` reject everyone.
     */
    protected static String adminUsername;
    protected static String adminPassword;

    protected static int port;				        // IP port number that we'll listen to
    protected static int connections;               // number of threads created to service connections
    protected static int maxConnections;			// maximum number of threads that will be created
	/**
	 * `handlerCount - activeRequests` is the number of free handlers; `listen` grows the pool only
	 * when this reaches zero.
	 */
	protected static int handlerCount;              // current number of handlers
	/**
	 * `listen` increments this when it assigns or queues a socket; `destroy` waits for it to fall
	 * before stopping handlers.
	 */
	protected static int activeRequests;            // current number of active (working) handlers
	/**
	 * Used in worker mode, where `destroy` waits on it; it is changed only through the
	 * synchronized increment and decrement methods.
	 */
	protected static int openRequests;              // current number of executing requests
	protected static int inputBufferSize;
	protected static int outputBufferSize;

	protected static int socketSendBufferSize;
	protected static int socketReceiveBufferSize;

	/**
	 * In milliseconds after `loadIwsConfig`; -1 makes `destroy` wait with no time limit for active
	 * requests.
	 */
	protected static int shutdownDelay;
	/**
	 * Three states from the configuration: 1 for "y", 0 for "n", -1 when unset or any other value.
	 */
	protected static int waitOnClose;
    /**
     * Set to 128 when the configured value is missing or negative.
     */
    protected static int linger;
    protected static int keepAliveTimeout;
    protected static boolean keepAlive;
    /**
     * Same three-state encoding as `waitOnClose`.
     */
    protected static int noDelay;
    /**
     * Derived from `keepAliveTimeout` in seconds; -1 means no timeout.
     */
    protected static int keepAliveTimeoutMillis;
    protected static int keepAliveRequests;
    /**
     * Passed to the socket handler when the listening socket is opened, and used as the queue size
     * in queue mode.
     */
    protected static int backlog;
    protected static ServerSocket serverSocket;
	protected static String[] defaultFiles;         // list of default files for server
	protected static boolean shellEnabled;
	protected static boolean dnsLookup;
	protected static boolean remoteAdminEnabled;
	protected static boolean restartDisabled;
	protected static boolean servletChaining;
	protected static boolean obscureServer;

	/**
	 * Empty until configuration is loaded, then replaced with the result of `Utils.getExtensions`.
	 */
	protected static String[] extensions;

	/**
	 * When present, `args[0]` is the base directory; otherwise the current directory is used.
	 */
	protected static String[] args;
	/**
	 * Comma-separated servlet names loaded into the root context at the end of `init`.
	 */
	protected static String preloadServlets;

	// logging
	protected static boolean logErrors = true;
	protected static boolean logEvents;
	protected static boolean logAccess;
	/**
	 * Null until `init` creates it and again after `destroy`; while it is null, the `log` methods
	 * write to the console streams.
	 */
	protected static Logger logger;
	/**
	 * A class name, optionally followed by '?' and parameters, which `init` splits and passes to
	 * the logger's `init`.
	 */
	protected static String loggerClassName;

	/**
	 * Exception class names that `ignoreException` matches, ignoring case; null when none are
	 * configured.
	 */
	protected static String[] ignoredExceptions;

	// session control
	protected static SessionStore sessionStore;
	/**
	 * Same "class?parameters" form as `loggerClassName`.
	 */
	protected static String sessionStoreClassName;
	/**
	 * In milliseconds; a background session thread is started only when this is above zero.
	 */
	protected static long sessionInterval;
	/**
	 * In milliseconds, at least one minute, or -1 for sessions that never time out.
	 */
	protected static long sessionTimeout;
	/**
	 * 1 for URL-based sessions and 2 for cookie-based ones, from the "source" key.
	 */
	protected static int sessionSource;
	protected static String sessionName;
	protected static String sessionComment;
	protected static String sessionDomain;
	protected static String sessionPath;
	protected static int sessionMaxAge;
	protected static boolean sessionSecure;
	protected static boolean checkIpAddress;
	protected static boolean checkSessionSource;

	protected static boolean debug;

	/**
	 * Starts at zero; the value it carries is not changed anywhere here.
	 */
	protected static long debugRequestId = 0;

	/**
	 * Set by `clearDebugDirectory`, and `openDebugStream` creates its files inside it, so it must
	 * be set before any debug stream is opened.
	 */
	protected static File debugDirectory;

	/**
	 * Milliseconds between connection pool maintenance runs; the maintenance thread starts only
	 * when this is above zero.
	 */
	protected static long connectionPoolInterval;
	/**
	 * Null makes the socket handler bind to all addresses; both an empty value and "*" are turned
	 * into null.
	 */
	protected static String ipAddress;
	/**
	 * Set by `shutdown` and handed to `System.exit` by `main` and `shutdown`.
	 */
	private static int exitCode = 0;
	protected static long startTime;

	protected static boolean sslEnabled;

	// socket handlers
	protected static String plainSocketHandlerClass;
	/**
	 * Always created by `init`; `secureSocketHandler` exists only when a class name is configured.
	 */
	protected static SocketHandler plainSocketHandler;
	protected static String secureSocketHandlerClass;
	protected static SocketHandler secureSocketHandler;

	/**
	 * Set by `loadStartupServlets`, or looked up in `destroy` when no servlets were preloaded.
	 */
	protected static ServletContextImpl rootContext;

	/**
	 * Polled by the `listen` loops; setting it ends them after the next accept or sleep.
	 */
	protected static boolean shutdownRequested = false;
	/**
	 * Makes `destroy` run only once until `init` clears it again.
	 */
	protected static boolean destroyed = false;
	/**
	 * Set only at the end of `init`, so `destroy` unloads servlets and contexts only after a
	 * startup that got that far.
	 */
	private static boolean started = false;
	/**
	 * Set from the "SERVICE" system property; when set, `main` and `shutdown` do not call
	 * `System.exit` and no shutdown hook is added.
	 */
	protected static boolean serviceMode = false;
	/**
	 * Keeps repeated `init` calls from registering more than one shutdown hook.
	 */
	private static boolean shutdownHookAdded = false;
	/**
	 * When set, `shutdown` only sends a request to the server's own port instead of calling
	 * `destroy`.
	 */
	private static boolean forceShutdown = false;
	/**
	 * When set, `shutdown` always exits the process and no shutdown hook is added.
	 */
	private static boolean forceExit = false;
	/**
	 * In main mode with a full pool, true makes the listener wait on `idleHandlers` instead of
	 * closing the new socket.
	 */
	protected static boolean waitOnFull;
	/**
	 * Accept timeout in milliseconds, or -1 for none; with a timeout, accept returns periodically
	 * with an `InterruptedIOException` that `listen` skips.
	 */
	private static int serverSocketTimeout = -1;
	protected static int socketTimeout;
	/**
	 * -1 when no "server_protocol" key is set, otherwise the result of
	 * `Utils.parseServerProtocolVersion`.
	 */
	protected static int serverProtocolVersion;
	protected static boolean sendVary;
	protected static String fileEncoding;
	protected static boolean contentNegotiation;
	protected static String defaultLanguage;
	protected static String defaultCharset;
	protected static Locale defaultLocale;
	/**
	 * Name and extension pair from `parseContentMapping`; null when no default is configured.
	 */
	protected static String[] defaultContentEncoding;
	protected static Hashtable contentEncodings = new Hashtable(); // <String encoding, String[] extensions>
	protected static String[] defaultContentType;
	protected static Hashtable contentTypes = new Hashtable(); // <String content type, String[] extensions>
	/**
	 * This limit and the three below use -1 for no limit, and `loadIwsConfig` raises any other
	 * value to a minimum.
	 */
	protected static int maxRequestHeaderLength;
	protected static int maxRequestHeaderCount;
	protected static int maxRequestContentLength;
	protected static int maxClientRequests;
	protected static Hashtable clientAddresses = new Hashtable(); // <Socket socket, String ipAddress> or <String ipAddress, ClientAddress clientAddress>

	/**
	 * Text of `./html/messages.html`, read when the main configuration is loaded.
	 */
	protected static String messagesHtml;

	// queuing
	protected static RequestQueue requestQueue;

	/**
	 * Guards `openRequests`, and in queue mode also `handlerCount` and `activeRequests`.
	 */
	protected static Object connectionLock = new Object();
	protected static Object lock = new Object();

	public static final int WORKER_SOCKET_SOURCE = 0;
	public static final int MAIN_SOCKET_SOURCE = 1;
	public static final int QUEUE_SOCKET_SOURCE = 2;
	/**
	 * Chosen from the "socket_source" key; any value other than "worker" or "queue" gives
	 * `MAIN_SOCKET_SOURCE`.
	 */
	public static int socket_source = MAIN_SOCKET_SOURCE;

	protected static boolean multilineRequestHeaders;

	// server banner for outgoing data
	protected final static String serverSoftware = localStrings.getLocalString("server_software");

	/**
	 * Cached on first use in `loadLicense` to read the license resource through this class.
	 */
	static Class iwsClass;

    /** main: executes the web server
     */
    public static final void main(String[] args) throws Exception {
		// Any failure in `init` or `run` is logged, and `destroy` runs in `finally` so a failed
		// startup still releases what was created.
		try {
        	init(args);
        	run();
		} catch (Throwable t) {
			log(t);
		} finally {
			destroy();
		}

		// In service mode the hosting process decides when to exit, so only the thread returns.
		if (!serviceMode) {
			System.exit(exitCode);
		}
    }

	/**
	 * Blocks until shutdown is requested; the instance exists only to call `listen`.
	 */
	public static final void run() throws Exception {
		new iws().listen();
	}

	/**
	 * In main and queue modes this thread accepts connections until shutdown. In worker mode the
	 * workers accept on their own, so this thread only sleeps in one-second steps until shutdown,
	 * which keeps `run` from returning early.
	 */
	private final void listen() throws Exception {
		if (socket_source != WORKER_SOCKET_SOURCE) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 1); /* increase priority to insure port service */
			while (!shutdownRequested) {
				Socket requestSocket;
	            try {
					// Closing `serverSocket` in `destroy` makes this throw; the error is handled
					// below and the loop then sees `shutdownRequested`.
					requestSocket = serverSocket.accept();
				} catch (InterruptedIOException ioe) {
					// this branch taken if server_socket_timeout set and a timeout occurs
					// we can ignore this exception
					continue;
				} catch (Throwable t) {
					// Other accept errors are logged unless listed in `ignoredExceptions`; in
					// every case the loop goes back to accepting.
					try {
						if (!ignoreException(t)) {
							try {
								log(t);
							} catch (Exception ex) {
								// ignore
							}
						}
						continue;
					} catch (Throwable throwable) {
						continue;
					}
				}

				// A socket accepted after shutdown was requested is closed, not handed to any handler.
				if (shutdownRequested) {
					// The `break` ends the loop with `shutdownRequested` set, so the check after
					// the loop does not throw.
					requestSocket.close();
					break;
				}

				if (socket_source == QUEUE_SOCKET_SOURCE) {
					/* drop the connection if the client has too many open requests */
					if (isClientOverLimit(requestSocket)) {
						// `isClientOverLimit` has already closed the socket, so it is simply
						// dropped here.
						continue;
					}

					// When every handler is busy and the pool may grow (`maxConnections` -1 means
					// no cap), one more handler thread starts; it takes work from the queue, not
					// from this socket. For example, with `handlerCount` 4, `activeRequests` 4 and
					// `maxConnections` 8, a new socket makes both counters 5.
					synchronized (connectionLock) {
						/* resize the pool if nothing is available to service a request */
						if ((handlerCount - activeRequests) == 0
							&& (handlerCount < maxConnections || maxConnections == -1)) {
							handlerCount += 1;
							new Thread(handlerGroup, new RequestHandler()).start();
						}
						// Queued sockets count as active even before a handler takes them, so the
						// free count stays right while sockets wait in the queue.
						activeRequests++;
					}

					/* queue the socket for the request handlers */
					requestQueue.enqueue(requestSocket);
				} else if (socket_source == MAIN_SOCKET_SOURCE) {
					/* hand the socket to an idle handler or start a new one */
					RequestHandler  requestHandler;
					// The same monitor that guards the idle pool is the one `waitOnFull` waits on,
					// so taking a handler and waiting cannot interleave.
					synchronized (idleHandlers) {
						if ((handlerCount - activeRequests) == 0) {
							/* nothing available, see if we're allowed to resize the pool */
							if (handlerCount < maxConnections || maxConnections == -1) {
								// The client limit is checked before a thread is created, so a
								// rejected client never costs a thread; `isClientOverLimit` closes
								// the socket itself.
								if (isClientOverLimit(requestSocket)) {
									continue;
								}
							} else if (waitOnFull) {
								// With the pool at its cap and `waitOnFull` set, the listener
								// blocks until notified on `idleHandlers`; meanwhile no other
								// socket is accepted.
								if (isClientOverLimit(requestSocket)) {
									continue;
								}

								// wait for connection to free up
								try {
									// `wait` releases the `idleHandlers` monitor; once woken,
									// control continues to the handler creation below.
									idleHandlers.wait();
								} catch (InterruptedException ie) {
									// ignore
								}
							} else {
								// At the cap and without `waitOnFull`, the connection is closed at
								// once, so the client sees it dropped rather than delayed.
								try {
									/* if we can't resize the pool, drop the request */
									requestSocket.close();
								} catch (Exception e) {
									// ignore
								}
								continue;
							}

							// The new handler gets its socket before its thread starts, so it
							// begins work on this connection right away.
							handlerCount += 1;
							activeRequests++;

							requestHandler = new RequestHandler();
							requestHandler.setSocket(requestSocket);

							new Thread(handlerGroup, requestHandler).start();
						} else {
							/* an idle handler is available */
							if (isClientOverLimit(requestSocket)) {
								continue;
							}

							// Takes the most recently pooled handler from the end of the vector,
							// so removing it shifts no other elements.
							int i = idleHandlers.size() - 1;
							requestHandler = (RequestHandler) idleHandlers.elementAt(i);
							idleHandlers.removeElementAt(i); // unpool it
							activeRequests++;
							requestHandler.setSocket(requestSocket);
						}
					}
				}
			}

			// Reached only if the accept loop ends without a shutdown request, which is reported
			// as an error to `main`.
			if (!shutdownRequested) {
				// should never get here
				throw new Exception(localStrings.getLocalString("err.socket_listener_exited_without_shutdown"));
			}
		} else {
			// Worker mode needs no accept loop here; sleeping keeps `run` from returning until
			// shutdown is requested.
			while (!shutdownRequested) {
				try {
					Thread.sleep(Constants.SECOND);
				} catch (InterruptedException ex) {
					// ignore
				}
			}
		}
	}

	/* destroy the server */
	public static final synchronized void destroy() {
		// Synchronized on the class, and the `destroyed` flag makes every later call return at
		// once. This lets the shutdown hook, `main`'s `finally` block and `shutdown` all call it
		// safely.
		if (destroyed) {
			return;
		}
		// Set before the waits below, so the `listen` loops and handler threads see the shutdown
		// while requests drain.
		shutdownRequested = true;
		destroyed = true;
		// a stop sent as a request (CommandServlet) runs on a handler thread and does not wait for itself
		int self = handlerGroup != null && Thread.currentThread().getThreadGroup() == handlerGroup ? 1 : 0;

		// listener socket and request handlers
		if (socket_source == MAIN_SOCKET_SOURCE) {
			// Closing the listening socket first stops new connections and wakes a blocked accept.
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (Exception e) {
					log(e);
				}
				serverSocket = null;
			}

			if (handlerGroup != null) {
				try {
					// When called from a handler thread, `self` is 1, so the wait ends when only
					// the caller's own request remains. For example, with 3 active requests
					// including the caller, it waits until 1 is left.
					if (shutdownDelay == -1) {
						while (activeRequests > self) {
							try {
								Thread.sleep(Constants.SECOND);
							} catch (InterruptedException ie) {
								// ignore
							}
						}
					} else {
						// With the default `shutdownDelay` of 60000 ms, this waits at most about
						// 60 seconds, checking once per second.
						long endTime = System.currentTimeMillis() + shutdownDelay;
						while ((System.currentTimeMillis() < endTime) && (activeRequests > self)) {
							try {
								Thread.sleep(Constants.SECOND);
							} catch (InterruptedException ie) {
								// ignore
							}
						}
					}
				} catch (Exception e) {
					log(e);
				}

				try {
					// Stops every remaining handler thread, idle or busy. When `destroy` runs on a
					// handler thread, the caller is stopped too; that arrives as the `ThreadDeath`
					// caught below, and teardown continues.
					handlerGroup.stop();
				} catch (ThreadDeath td) {
					// a stop sent as a request (CommandServlet) runs here on a handler thread: it
					// goes on to destroy the rest
				} catch (Exception e) {
					log(e);
				}
				handlerGroup = null;
			}
		} else if (socket_source == QUEUE_SOCKET_SOURCE) {
			// Queue mode drains active requests the same way, then interrupts the handlers instead
			// of stopping them.
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (Exception e) {
					log(e);
				}
				serverSocket = null;
			}

			try {
				if (shutdownDelay == -1) {
					while (activeRequests > self) {
						try {
							Thread.sleep(Constants.SECOND);
						} catch (InterruptedException ie) {
							// ignore
						}
					}
				} else {
					long endTime = System.currentTimeMillis() + shutdownDelay;
					while ((System.currentTimeMillis() < endTime) && (activeRequests > self)) {
						try {
							Thread.sleep(Constants.SECOND);
						} catch (InterruptedException ie) {
							// ignore
						}
					}
				}
			} catch (Exception e) {
				log(e);
			}

			// an interrupt makes RequestQueue.dequeue return null to the handlers waiting in it
			if (handlerGroup != null) {
				handlerGroup.interrupt();
			}
		} else if (socket_source == WORKER_SOCKET_SOURCE) { 
			try {
				if (shutdownDelay == -1) {
					// Worker mode has no `activeRequests` bookkeeping and waits on `openRequests`
					// instead; the counter is read under `connectionLock`, not the class monitor
					// this method holds.
					while (getOpenRequests() > 0) {
						try {
							Thread.sleep(Constants.SECOND);
						} catch (InterruptedException ie) {
							// ignore
						}
					}
				} else {
					long endTime = System.currentTimeMillis() + shutdownDelay;
					while ((System.currentTimeMillis() < endTime) && (getOpenRequests() > 0)) {
						try {
							Thread.sleep(Constants.SECOND);
						} catch (InterruptedException ie) {
							// ignore
						}
					}
				}
			} catch (Exception e) {
				log(e);
			}
		}

		// Socket handlers are destroyed only after the request threads have drained or been
		// stopped.
		if (plainSocketHandler != null) {
			try {
				plainSocketHandler.destroy();
			} catch (Exception e) {
				log(e);
			}
		}

		if (secureSocketHandler != null) {
			try {
				secureSocketHandler.destroy();
			} catch (Exception e) {
				log(e);
			}
		}

		// ServletManager
		if (started) {
			// Servlets are unloaded only if `init` completed. The root context may still be null
			// when no servlets were preloaded, so it is looked up here.
			if (rootContext == null) {
				try {
					rootContext = ServletContextManager.getServletContext("/");
				} catch (Exception e) {
					log(e);
				}
			}

			if (rootContext != null) {
				try {
					ServletManager.destroyAll(rootContext);
				} catch (Exception e) {
					log(e);
				}
			}

			try {
				ServletContextManager.unloadAll();
			} catch (Exception e) {
				log(e);
			}
		}

		// SessionStore class
		if (sessionStore != null) {
			// The field is cleared whether `destroy` succeeds or fails, so a later `isClustered`
			// call cannot reach a destroyed store.
			try {
				sessionStore.destroy();
			} catch (Exception e) {
				sessionStore = null;
				log(e);
			}

			sessionStore = null;
		}

		// RealmManager
		try {
			// Each manager is unloaded in its own try block, so one failure does not skip the
			// rest.
			RealmManager.unloadAll();
		} catch (Exception e) {
			log(e);
		}

		// ConnectionPoolManager
		try {
			ConnectionPoolManager.destroyAllConnectionPools();
		} catch (Exception e) {
			log(e);
		}

		// Logged before the logger is destroyed, so the message still reaches the configured
		// logger.
		log(localStrings.getLocalString("msg.server_was_stopped"));

		// Logger class
		if (logger != null) {
			// After this, `logger` is null and later `log` calls fall back to the console.
			try {
				logger.destroy();
			} catch (Exception e) {
				logger = null;
				log(e);
			}

			logger = null;
		}
	}

	/* request that the server shut down with the given exit code */
	public static final void shutdown(int exit_code) {
		// With `forceShutdown`, only a request to the server's own port is sent, which wakes a
		// blocked accept; teardown then happens in `main`'s `finally` after `listen` sees the
		// flag. In worker mode nothing else is done here, because the sleeping `listen` loop
		// notices the flag within a second.
		exitCode = exit_code;
		shutdownRequested = true;
		if (forceShutdown) {
			sendShutdownRequest();
		} else if (socket_source != WORKER_SOCKET_SOURCE) {
			destroy();
			// Exits at once when forced, or when there is no accept timeout and the server is not
			// a service; otherwise this method simply returns.
			if (forceExit || (serverSocketTimeout == -1 && !serviceMode)) {
				System.exit(exitCode);
			}
		}
	}

	/**
	 * Before a logger exists, or after `destroy` clears it, this unwraps nested
	 * `InvocationTargetException`s to the root target so failures in reflective calls show their
	 * real cause. A configured logger receives the throwable unchanged.
	 */
	public static final void log(Throwable t, String prepend) {
		try {
			if (logger == null) {
				while (t instanceof InvocationTargetException) {
					t = ((InvocationTargetException) t).getTargetException();
				}
				if (prepend != null && prepend.length() > 0) {
					System.err.println(prepend);
				}
				t.printStackTrace(System.err);
			} else {
				logger.log(t, prepend);
			}
		} catch (Exception e) {
			// A failure while logging is printed to stderr and never thrown back to the caller.
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Without a logger, plain messages go to stdout, while throwables go to stderr.
	 */
	public static final void log(String message) {
		try {
			if (logger == null) {
				System.out.println(message);
			} else {
				logger.log(message);
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	public static final void log(Throwable t) {
		// An empty prefix prints no extra line in the console fallback.
		log(t, "");
	}

	/**
	 * The decoded first field must match `LICENSE_FORMAT_VERSION`; otherwise a not-licensed
	 * message is printed and the process exits with code 0 instead of throwing.
	 */
	private final static String[] decodeLicense(String code) throws Exception {
		String[] fields = LicenseDecoder.decode(code);
		if (!fields[0].equals(LICENSE_FORMAT_VERSION)) {
			printLicenseMessage(NOT_LICENSED);
			System.exit(0);
		}
		return fields;
	}

	/**
	 * Prints at most once. Because `PRODUCT_APPLICATION` is non-null, the application product name
	 * is printed rather than the internet one.
	 */
	private final static void printBanner() {
		if (!bannerPrinted) {
			bannerPrinted = true;

            System.err.print(VENDOR_NAME);
            System.err.print(" (R) ");
            if (PRODUCT_APPLICATION == null) {
                System.err.print(PRODUCT_INTERNET);
            } else {
                System.err.print(PRODUCT_APPLICATION);
            }
            System.err.print(" Version ");
            System.err.print(VERSION);
			if (VERSION_SUFFIX != null) {
				System.err.print(VERSION_SUFFIX);
			}
            System.err.print(' ');
            System.err.print(BUILD_DATE);
            System.err.print(' ');
            System.err.println(releaseName);
            System.err.println(COPYRIGHT);
            System.err.println();
		}
	}

	private final static String readLine() {
		StringBuffer buf = new StringBuffer();
		try {
			int b;
			while ((b = System.in.read()) != -1) {
				if (b == '\n') {
					break;
				}
				if (b == '\r') {
					continue;
				}
				buf.append((char) b);
			}
		} catch (Exception e) {
			// ignore
		}
		System.err.println();
		return buf.toString();
	}

	private final static void reportStatus(boolean message) {
	}

	/**
	 * Chooses a path by whether the license resource is on the classpath. Without it, preview mode
	 * runs the trial checks and turns on enterprise features; with it, the license is decoded and
	 * validated. Any exception on either path prints the not-licensed message and ends the
	 * process.
	 */
	private final static void loadLicense() {
		// try to load the (possibly nonexistant) license file and validate it
		int step = 1;
		try {
			String serialNumber = null;
			// Reads the resource through this class, loading and caching the `Class` object on
			// first use.
			InputStream input = (iwsClass == null ? (iwsClass = classForName("stec.iws.iws")) :
					iwsClass).getResourceAsStream(LICENSE_RESOURCE);
			if (input == null) {
				// preview/free no-license version
				releaseName = DEFAULT_RELEASE;
				printBanner();
				// `checkTrialPeriod` may itself end the process; if it returns, the server starts
				// in preview mode.
				checkTrialPeriod();
				enterpriseEdition = true;
				step = 0;
				reportStatus(true);
			} else {
				// binary release
				releaseName = BINARY_RELEASE;
				printBanner();
				parseLicense(input);
			}
		} catch (Exception e) {
			// the license could not be read or validated
			releaseName = PREVIEW_RELEASE;
			printBanner();

			if (step != 0) {
				reportStatus(false);
			}
			printLicenseMessage(NOT_LICENSED);
			System.exit(0);
		}
	}

	/**
	 * Compares only the major and minor parts of the licensed version (field 5). For example, a
	 * licensed "2.5.1" has its first dot at index 1 and second at index 3, giving the prefix
	 * "2.5", so any `VERSION` starting with "2.5" passes. Returns false when there is no second
	 * dot or the first dot is the last character.
	 */
	private final static boolean isVersionCompatible() throws Exception {
		String released = licenseFields[5];
		int index = released.indexOf('.');
		if (index == -1) {
			return false;
		} else if (index == (released.length() - 1)) {
			return false;
		}
		index = released.indexOf('.', index + 1);
		if (index == -1) {
			return false;
		}
		return VERSION.startsWith(released.substring(0, index));
	}

	private final static void parseLicense(InputStream input) throws Exception {
		// Reads the whole resource into memory; `toString` decodes the bytes with the platform
		// default charset.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] block = new byte[BUFFER_SIZE];
		int len;
		// Loops until end of stream, so a resource larger than one block is read in full.
		while ((len = input.read(block)) != -1) {
			buf.write(block, 0, len);
		}

		// decode the license
		licenseFields = decodeLicense(buf.toString());

		// set the type of server
		if (licenseFields[7].equalsIgnoreCase("Enterprise Edition")) {
			// The edition is taken from field 7, ignoring case; any other text turns enterprise
			// features off.
			enterpriseEdition = true;
		} else {
			enterpriseEdition = false;
		}

		// validate the product name
		String license_type = licenseFields[1];
		// The checks depend on the license type. Corporate, ISV and OEM licenses need only the
		// expected product name. End-User licenses also need a compatible major and minor version.
		// Evaluator and Temporary licenses need the exact version and build date. Reseller
		// licenses get no product check in this step.
		if (license_type.equalsIgnoreCase("Corporate")
				|| license_type.equalsIgnoreCase("ISV")
				|| license_type.equalsIgnoreCase("OEM")) {
			if (!licenseFields[4].equalsIgnoreCase("Examplesoft Internet Server")) {
				printLicenseMessage(NOT_LICENSED);
				System.exit(0);
			}
		} else if (license_type.equalsIgnoreCase("End-User")) {
			if (!licenseFields[4].equalsIgnoreCase("Examplesoft Internet Server")
					|| !isVersionCompatible()) {
				printLicenseMessage(NOT_LICENSED);
				System.exit(0);
			}
		} else if ((license_type.equalsIgnoreCase("Evaluator")
				|| license_type.equalsIgnoreCase("Temporary"))) {
			if (!licenseFields[4].equalsIgnoreCase("Examplesoft Internet Server")
					|| !licenseFields[5].equalsIgnoreCase(VERSION)
					|| !licenseFields[6].equalsIgnoreCase(BUILD_DATE)) {
				printLicenseMessage(NOT_LICENSED);
				System.exit(0);
			}
		}

		// validate end date for the following types
		if ((license_type.equalsIgnoreCase("Corporate")
				|| license_type.equalsIgnoreCase("ISV")
				|| license_type.equalsIgnoreCase("OEM")
				|| license_type.equalsIgnoreCase("Reseller")
				|| license_type.equalsIgnoreCase("Evaluator"))) {
			// The build date, not today, is compared with the license end (field 3). So these
			// types may run any release built on or before the end, while later builds are
			// refused.
			SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
			long timestamp = df.parse(BUILD_DATE).getTime();
			// Field 3 holds the end time as milliseconds since the epoch, in decimal text.
			long expires = Long.parseLong(licenseFields[3]);
			if (timestamp > expires) {
				if (license_type.equalsIgnoreCase("Evaluator")) {
					printLicenseMessage(NOT_LICENSED);
				} else {
					printLicenseMessage(LICENSE_EXPIRED);
				}
				System.exit(0);
			}
		}

		// validate the license period for reseller/evaluator types
		if (license_type.equalsIgnoreCase("Reseller")
				|| license_type.equalsIgnoreCase("Evaluator")) {
			// Reseller and Evaluator licenses are also checked against the current clock, using
			// begin and end times from fields 2 and 3.
			long beginDate = Long.parseLong(licenseFields[2]);
			long endDate = Long.parseLong(licenseFields[3]);
			long currentDate = System.currentTimeMillis();

			// if current date is before the license begin_date, bail.
			if (currentDate < beginDate) {
				// A clock earlier than the license start is treated as an expired license rather
				// than as a not-yet-valid one.
				if (license_type.equalsIgnoreCase("Evaluator")) {
					printLicenseMessage(LICENSE_EXPIRED);
				} else {
					printLicenseMessage(LICENSE_EXPIRED_RENEW);
				}
				System.exit(0);
			}

			// after the end date there is a grace period of LICENSE_WARNING_DAYS days
			if (currentDate > endDate) {
				// Whole days past the end are subtracted from the 30-day grace period, and integer
				// division drops partial days. For example, 10.5 days past the end gives 30 - 10 =
				// 20 days and only a warning; 30 or more days past the end gives 0 or less and the
				// process exits.
				int warn_days = LICENSE_WARNING_DAYS - (int) ((currentDate - endDate) / MILLIS_PER_DAY);
				if (warn_days > 0) {
					System.err.println("Your license to use this software has expired.");
					if (license_type.equalsIgnoreCase("Evaluator")) {
						System.err.println("If after " + warn_days + " day period you would like to continue to use it,\n" +
							"you must license it.");
					} else {
						System.err.println("If after " + warn_days + " day period you would like to continue to use it,\n" +
							"you must renew your license.");
					}
					System.err.println();
				} else {
					if (license_type.equalsIgnoreCase("Evaluator")) {
						printLicenseMessage(LICENSE_EXPIRED);
					} else {
						printLicenseMessage(LICENSE_EXPIRED_RENEW);
					}
					System.exit(0);
				}
			}
		}

		// print (long) message for reseller/evaluator license
		if (license_type.equalsIgnoreCase("Reseller")) {
			// The reseller release name replaces the binary one, so later banners and version
			// strings show it.
			releaseName = RESELLER_RELEASE;
			System.err.println("THIS SOFTWARE IS LICENSED FOR INTERNAL DEVELOPMENT AND TESTING USE ONLY.");
			System.err.println("THIS SOFTWARE IS NOT FOR SALE, RESALE, LEASE, RENT OR TRANSFER.");
			System.err.println();
		} else if (license_type.equalsIgnoreCase("Evaluator")) {
			System.err.println("THIS SOFTWARE IS LICENSED FOR INTERNAL EVALUATION USE ONLY.");
			System.err.println("THIS SOFTWARE IS NOT FOR SALE, RESALE, LEASE, RENT OR TRANSFER.");
			System.err.println();
		} else if (license_type.equalsIgnoreCase("Temporary")) {
			System.err.println("Please take a moment to register this software at http://www.examplesoft.example.");
			System.err.println();
		}

		// write licensee information (if given)
		if (license_type.equalsIgnoreCase("Corporate") ||
				license_type.equalsIgnoreCase("ISV") ||
				license_type.equalsIgnoreCase("OEM") ||
				license_type.equalsIgnoreCase("End-User") ||
				license_type.equalsIgnoreCase("Reseller")) {
			// The licensee block is printed in the same layout that `getLicenseInfo` builds;
			// optional fields are skipped when empty, while fields 14, 16 and 17 are always
			// printed.
			System.err.println("This software is licensed to:");
			if (licenseFields[9].length() > 0) {
				System.err.print(licenseFields[9]);
			}
			if (licenseFields[10].length() > 0) {
				if (licenseFields[9].length() > 0) {
					System.err.print(' ');
				}
				System.err.print(licenseFields[10]);
			}
			if (licenseFields[9].length() > 0 || licenseFields[10].length() > 0) {
				System.err.println();
			}
			if (licenseFields[11].length() > 0) {
				System.err.println(licenseFields[11]);
			}
			if (licenseFields[12].length() > 0) {
				System.err.println(licenseFields[12]);
			}
			if (licenseFields[13].length() > 0) {
				System.err.println(licenseFields[13]);
			}
			System.err.print(licenseFields[14]);
			if (licenseFields[15].length() > 0) {
				System.err.print(", ");
				System.err.print(licenseFields[15]);
			}
			System.err.print(' ');
			System.err.print(licenseFields[16]);
			System.err.print(' ');
			System.err.println(licenseFields[17]);
			if (licenseFields[18].length() > 0) {
				System.err.println(licenseFields[18]);
			}
			if (licenseFields[19].length() > 0) {
				System.err.println(licenseFields[19]);
			}
			if (licenseFields[20].length() > 0) {
				System.err.println(licenseFields[20]);
			}
			System.err.println();
		}

		// The serial number is printed for every license type that gets this far.
		System.err.print("Serial Number: ");
		System.err.println(licenseFields[21]);
		System.err.println();
	}

	// this is used only by the preview software, not the full version.
	private final static void checkTrialPeriod() throws Exception {
		// `BUILD_DATE_OVERRIDE`, when set, replaces the build date in both the control string and
		// the window check.
		String timestamp;
		if (BUILD_DATE_OVERRIDE == null) {
			timestamp = BUILD_DATE;
		} else {
			timestamp = BUILD_DATE_OVERRIDE;
		}
		// The control string identifies this exact release, so each release gets its own record in
		// a shared control file.
		String control = VENDOR_NAME + " " + PRODUCT_INTERNET + " " + VERSION + " " +
				timestamp;
		// candidate directories for the trial control file
		String[] trialPaths = {
			"c:/windows/system",
			"c:/winnt/system32",
			"/etc",
			"/var/tmp",
			System.getProperty("java.home")
		};
		// After the loop this holds the chosen control file; it is used only when
		// `accessibleControl` is true.
		File hiddenFile = null;
		boolean accessibleControl = false;
		String path_name = null;
		// Tries the candidate directories in order. It picks the first one that exists and is
		// readable and writable, and whose per-user dot file is either absent or itself readable
		// and writable.
		for (int i = 0; i < trialPaths.length; i++) {
			hiddenFile = new File(trialPaths[i]);

			// cannot store control file if we can't write to the filesystem
			if (!hiddenFile.exists() || !hiddenFile.canRead() || !hiddenFile.canWrite()) {
				continue;
			}

			// attempt to find the control file, try to write it
			path_name = trialPaths[i] + "/" + "." +
					System.getProperty("user.name") + ".font.properties";
			hiddenFile = new File(path_name);
			if (!hiddenFile.exists()) {
				accessibleControl = true;
				break;
			} else if (hiddenFile.canRead() && hiddenFile.canWrite()) {
				accessibleControl = true;
				break;
			}
		}

		// With no usable location, the trial cannot be tracked, so startup is refused.
		if (!accessibleControl) {
			printLicenseMessage(INIT_FAILED);
			System.exit(0);
		}
		long now = System.currentTimeMillis();
		boolean validControl = false;
		if (hiddenFile.exists()) {
			// A control file modified later than the current clock shows that the clock moved
			// backward, which is treated as an expired trial.
			if (now < hiddenFile.lastModified()) {
				// if time was somehow set backward
				printLicenseMessage(EVALUATION_EXPIRED);
				System.exit(0);
			}

			// Records are read until end of file. Each record is a length byte, that many
			// characters of the base-36 end time, another length byte, then the masked control
			// string.
			FileInputStream in = new FileInputStream(hiddenFile);
			int count;
			while ((count = in.read()) != -1) {
				byte[] temp = new byte[count];
				in.read(temp);
				// `value` is the trial end time that was stored when the record was written: the
				// write time plus `EVALUATION_DAYS` days.
				long value = Long.parseLong(new String(temp), RADIX);
				// The control string length comes from the next single byte; `count` is the number
				// of bytes actually read, used to build the string.
				temp = new byte[in.read()];
				count = in.read(temp);
				for (int i = 0; i < temp.length; i++) {
					temp[i] ^= XOR_MASK;
				}
				// The mask is undone before comparing, so only this release's record can match.
				String controlString = new String(temp, 0, count);
				if (controlString.equals(control)) {
					validControl = true;
					long today = now;
					// The trial runs until 30 days after the stored end. Past that point it exits;
					// before it, `extended_days` counts the days left. For example, 5 days past
					// the end gives 30 - 5 = 25, and "After 25 days" is printed.
					if (now > value + (LICENSE_WARNING_DAYS * MILLIS_PER_DAY)) {
						// if over the trial period
						printLicenseMessage(EVALUATION_EXPIRED);
						System.exit(0);
					} else {
						// Before the stored end, `today - value` is negative and `extended_days`
						// exceeds 30. For example, 60 days before the end gives 30 + 60 = 90,
						// which `checkLicenseWindow` must also allow.
						int extended_days = LICENSE_WARNING_DAYS -
								(int) ((today - value) / MILLIS_PER_DAY);

						// if over the trial period
						checkLicenseWindow(extended_days);

						// give them a chance to see the end of trial message here
						if (today > value) {
							// Past the stored end, the days-left message is printed; before it,
							// only the general evaluation notice is shown.
							printLicenseMessage(extended_days);
						} else {
							printLicenseMessage(EVALUATION_NOTICE);
						}
					}
					break;
				}
			}
		}

		// No record for this release means a first run. At least 90 + 30 = 120 days must remain in
		// the build date window, or the trial is refused before anything is written.
		if (!validControl) {
			checkLicenseWindow(EVALUATION_DAYS +
				LICENSE_WARNING_DAYS);
			// Opened in append mode, so records for other releases in the same file are kept.
			FileOutputStream out = new FileOutputStream(path_name, true);

			// set the expiration date
			String hex = Long.toString(now + ((EVALUATION_DAYS) * MILLIS_PER_DAY),
				RADIX);
			// `write(int)` stores only the low byte of each length, matching the single-byte
			// lengths the reader expects.
			out.write(hex.length());
			out.write(hex.getBytes());
			out.write(control.length());
			byte[] temp = control.getBytes();
			for (int i = 0; i < temp.length; i++) {
				temp[i] ^= XOR_MASK;
			}
			out.write(temp);
			out.close();

			printLicenseMessage(EVALUATION_NOTICE);
		}
	}

	/**
	 * The allowed window runs from the build date to 210 days after it. The process exits if the
	 * clock is before the window, after it, or if fewer whole days remain than `extended_days`.
	 * For example, 100 days after the build date, 110 days remain, so a new trial needing 120 is
	 * refused.
	 */
	private final static void checkLicenseWindow(int extended_days) throws Exception {
		DateFormat df = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		long date = System.currentTimeMillis();

		String timestamp;
		if (BUILD_DATE_OVERRIDE == null) {
			timestamp = BUILD_DATE;
		} else {
			timestamp = BUILD_DATE_OVERRIDE;
		}
		long begin = df.parse(timestamp).getTime();
		if (date < begin) {
			// clock set before the build date
			printLicenseMessage(EVALUATION_ENDED);
			System.exit(0);
		}
		long end = begin + ((EXTENDED_DAYS + LICENSE_WARNING_DAYS) * MILLIS_PER_DAY);
		if (date > end) {
			printLicenseMessage(EVALUATION_ENDED);
			System.exit(0);
		}
		int warn_days = (int) ((end - date) / MILLIS_PER_DAY);
		if (warn_days < extended_days) {
			printLicenseMessage(EVALUATION_ENDED);
			System.exit(0);
		}
	}

	/**
	 * The seven negative codes select fixed texts; any other value is printed as a number of days
	 * left, with 1 shown as "today".
	 */
	private final static void printLicenseMessage(int extended_days) {
		if (extended_days == EVALUATION_EXPIRED) {
			System.err.print("Your ");
			System.err.print(EVALUATION_DAYS);
			System.err.print(" day evaluation period is over. If you would like to continue to use\n");
			System.err.print(VENDOR_NAME);
			System.err.print(' ');
			System.err.print(PRODUCT_INTERNET);
			System.err.println(", you must license it.");
		} else if (extended_days == EVALUATION_NOTICE) {
			System.err.print("This is a ");
			System.err.print(EVALUATION_DAYS);
			System.err.print(" day evaluation version of ");
			System.err.print(VENDOR_NAME);
			System.err.print(' ');
			System.err.print(PRODUCT_INTERNET);
			System.err.println(".\nIf after evaluation period you would like to continue to use it,\n" +
				"you must license it.");
		} else if (extended_days == INIT_FAILED) {
			System.err.print("Unable to initialize ");
			System.err.print(VENDOR_NAME);
			System.err.print(' ');
			System.err.println(PRODUCT_INTERNET);
		} else if (extended_days == NOT_LICENSED) {
			System.err.println("You are not licensed to use this software.");
			System.err.println("If you would like to use this software you must license it.");
		} else if (extended_days == LICENSE_EXPIRED) {
			System.err.println("Your license to use this software has expired.");
			System.err.println("If you would like to continue to use this software you must license it.");
		} else if (extended_days == LICENSE_EXPIRED_RENEW) {
			System.err.println("Your license to use this software has expired.");
			System.err.println("If you would like to continue to use this software you must renew your license.");
		} else if (extended_days == EVALUATION_ENDED) {
			System.err.println("This product's evaluation period is over. Please download a newer version.");
		} else {
			System.err.print("Your ");
			System.err.print(EVALUATION_DAYS);
			System.err.print(" day evaluation period is over. After ");
			if (extended_days == 1) {
				System.err.print("today");
			} else {
				System.err.print(extended_days);
				System.err.print(" days");
			}
			System.err.print(" this software will not\nrun. If you would like to continue to use ");
			System.err.print(VENDOR_NAME);
			System.err.print(' ');
			System.err.print(PRODUCT_INTERNET);
			System.err.println(",\nyou must license it.");
		}
		System.err.println();
	}

	/**
	 * Runs the license load once per process; `licenseChecked` stays false if `loadLicense`
	 * throws, though its own failures normally end the process.
	 */
	private final static void checkLicense() {
		if (!licenseChecked) {
			try {
				loadLicense();
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage());
			}
			licenseChecked = true;
		}
	}

    public static void init(String[] args) throws Exception {
		// Must be set before the base directory is resolved below, which reads `iws.args`.
		iws.args = args;

		// The license is checked before any flag is reset or configuration is read, so an
		// unlicensed start touches nothing else.
		checkLicense();

		// These resets let `init` run again after a `destroy`, because `destroy` leaves
		// `destroyed` and `shutdownRequested` set.
		started = false;
		exitCode = 0;

		destroyed = false;
		shutdownRequested = false;
		// Each of these modes is switched on just by the system property being present, whatever
		// its value.
		forceShutdown = (System.getProperty("FORCE_SHUTDOWN") != null);
		forceExit = (System.getProperty("FORCE_EXIT") != null);
		serviceMode = (System.getProperty("SERVICE") != null);

		boolean disableShutdownHook = (System.getProperty("DISABLE_SHUTDOWN_HOOK") != null);

		// register a shutdown hook unless disabled, running as a service, already
		// registered or forcing exit
		if (!disableShutdownHook && !serviceMode && !shutdownHookAdded && !forceExit) {
			// The hook calls `destroy`, which is idempotent, so it does no harm when `main` has
			// already destroyed the server.
			try {
				// JDK 1.3 dependent
				Runtime.getRuntime().addShutdownHook(new Thread() {
					public void run() {
						iws.destroy();
					}
				});
				shutdownHookAdded = true;
			} catch (NoSuchMethodError err) {
				// not supported
			}
		}

		// Recorded before configuration loads and returned by `getStartTime`.
		startTime = System.currentTimeMillis();

		// the server socket is opened further below
        serverSocket = null;

        // find the base directory, try to use explicit settings, use default otherwise
        if (iws.args.length == 0) {
            // if no arguments were specified, assume they started in the correct directory
            baseDirectory = ".";
        } else {
            // An explicit base directory may point to a directory or to a .jar or .zip archive.
            baseDirectory = iws.args[0];
        }

        File baseDir = new File(baseDirectory);
        if (!baseDir.exists()) {
            throw new Exception(localStrings.getLocalString("err.base_directory_does_not_exist", baseDirectory));
        }
        // The canonical path is stored so the archive check below and `getBaseDirectory` work on a
        // full path.
        baseDirectory = baseDir.getCanonicalPath();

		// see if the server was started from an archive (.jar or .zip)
		String lower_base = baseDirectory.toLowerCase();
        // The name is lowercased first, so ".JAR" and ".Zip" also count as archives.
        if (lower_base.endsWith(".jar") || lower_base.endsWith(".zip")) {
            runningFromArchive = true;
        } else {
			runningFromArchive = false;
		}

		// Starts empty so code running during configuration loading never sees a null array.
		extensions = new String[0];

		// Falls back to the encoding of a default `OutputStreamWriter` when the system property is
		// missing.
		fileEncoding = System.getProperty("file.encoding");
		if (fileEncoding == null) {
			fileEncoding = defaultEncoding();
		}

		// load iws.ini
		loadIwsConfig();

		// load session.ini
		loadSessionConfig();

		// load logger.ini
		loadLoggerConfig();

		// set up mimetypes, messages, etc
		mimetypes          = Utils.load("./config/mimetypes.ini");
		// These tables are loaded after the three loaders above, so the main, session and logger
		// settings are already in place.
		messages           = Utils.load("./config/messages.ini");
		aliases            = Utils.load("./config/aliases.ini");
		servlets           = Utils.load("./config/servlets.ini");
		servlet_contexts   = Utils.load("./config/contexts.ini");
		hosts              = Utils.load("./config/hosts.ini");
		locales            = Utils.load("./config/locales.ini");

		// In debug mode the debug directory is created if needed and emptied on every start, which
		// also sets `debugDirectory` for `openDebugStream`.
		if (debug) {
			clearDebugDirectory();
		}

		// When `securityEnabled` is false, `resources` and `realms` are left unloaded.
		if (securityEnabled) {
			resources      = Utils.load("./config/resources.ini");
			realms         = Utils.load("./config/realms.ini");
		}

		// Replaces the empty array set earlier.
		extensions = Utils.getExtensions();

		// load the database connection pools (if any)
		loadConnectionPools();

		// set up the logger
		int query_at = loggerClassName.indexOf('?');
		// For example, "stec.iws.ConsoleLogger" has no '?', so the class gets an empty parameter
		// table. "a.B?x=1" gives class "a.B" with parameters parsed from "x=1" by
		// `Utils.parseParameters`.
		String logger_class;
		Hashtable logger_params;
		if (query_at == -1) {
			logger_class = loggerClassName;
			logger_params = new Hashtable();
		} else {
			logger_class = loggerClassName.substring(0, query_at);
			logger_params = Utils.parseParameters(loggerClassName.substring(query_at + 1));
		}
		// The class needs a public no-argument constructor. The field is assigned only after the
		// logger's `init` succeeds, so `log` keeps using the console until then.
		Logger new_logger = (Logger) Class.forName(logger_class).newInstance();
		new_logger.init(logger_params);
		logger = new_logger;

		// start the logger thread if an interval > 0
		if (logger.interval > 0) {
			// Daemon threads, here and for the session store, do not keep the JVM alive after the
			// main thread exits.
			Thread logger_thread = new Thread(logger);
			logger_thread.setDaemon(true);
			logger_thread.start();
		}

		// set up session store
		query_at = sessionStoreClassName.indexOf('?');
		// The session store class name is split into class and parameters the same way as the
		// logger's.
		String session_store_class;
		Hashtable session_store_params;
		if (query_at == -1) {
			session_store_class = sessionStoreClassName;
			session_store_params = new Hashtable();
		} else {
			session_store_class = sessionStoreClassName.substring(0, query_at);
			session_store_params = Utils.parseParameters(sessionStoreClassName.substring(query_at + 1));
		}
		SessionStore new_session_store = (SessionStore) Class.forName(session_store_class).newInstance();
		new_session_store.init(session_store_params);
		sessionStore = new_session_store;

		// start the session store thread if an interval > 0
		if (sessionInterval > 0) {
			// The thread starts only when `loadSessionConfig` left a positive interval; -1
			// disables maintenance.
			Thread session_store_thread = new Thread(sessionStore);
			session_store_thread.setDaemon(true);
			session_store_thread.start();
		}

		// Only queue mode uses a `RequestQueue`; the other modes leave `requestQueue` untouched.
		if (socket_source == QUEUE_SOCKET_SOURCE) {
			// Without a positive backlog the default constructor is used; otherwise the backlog is
			// passed to the queue.
			if (backlog < 1) {
				requestQueue = new RequestQueue();
			} else {
				requestQueue = new RequestQueue(backlog);
			}
		}

		// start the connection handlers
		if (socket_source != WORKER_SOCKET_SOURCE) {
			// All initial handlers start idle, so the free count equals `connections`.
			handlerCount = connections;
			activeRequests = 0;

			// The group lets `destroy` recognise handler threads and stop or interrupt them
			// together.
			ThreadGroup requestHandlers = handlerGroup = new ThreadGroup("RequestHandlers");
			RequestHandler  requestHandler;
			if (socket_source == MAIN_SOCKET_SOURCE) {
				// Only main mode keeps handlers in `idleHandlers`; queue-mode handlers are started
				// but never pooled.
				idleHandlers = new Vector(connections);
			}
			// With `connections` 0, no handler starts here and `listen` creates them on demand up
			// to `maxConnections`.
			for (int i = 0; i < connections; i++) {
				requestHandler = new RequestHandler();
				new Thread(requestHandlers, requestHandler).start();
				if (socket_source == MAIN_SOCKET_SOURCE) {
					idleHandlers.addElement(requestHandler);
				}
			}
		}

		// The plain socket handler is always created, even with SSL on, because
		// `sendShutdownRequest` and non-SSL startup use it.
		query_at = plainSocketHandlerClass.indexOf('?');
		String socket_handler_class;
		Hashtable socket_handler_params;
		if (query_at == -1) {
			socket_handler_class = plainSocketHandlerClass;
			socket_handler_params = new Hashtable();
		} else {
			socket_handler_class = plainSocketHandlerClass.substring(0, query_at);
			socket_handler_params = Utils.parseParameters(plainSocketHandlerClass.substring(
					query_at + 1));
		}
		// Loaded by reflection, so the configured class must implement `SocketHandler` and have a
		// no-argument constructor.
		plainSocketHandler = (SocketHandler) Class.forName(socket_handler_class).newInstance();
		plainSocketHandler.init(socket_handler_params);

		// A secure handler is optional here, but SSL mode later throws when it is missing.
		if (secureSocketHandlerClass != null) {
			query_at = secureSocketHandlerClass.indexOf('?');
			String secure_socket_handler_class;
			Hashtable secure_socket_handler_params;
			if (query_at == -1) {
				secure_socket_handler_class = secureSocketHandlerClass;
				secure_socket_handler_params = new Hashtable();
			} else {
				secure_socket_handler_class = secureSocketHandlerClass.substring(0, query_at);
				secure_socket_handler_params = Utils.parseParameters(secureSocketHandlerClass.substring(
						query_at + 1));
			}
			secureSocketHandler = (SocketHandler) Class.forName(secure_socket_handler_class).newInstance();
			secureSocketHandler.init(secure_socket_handler_params);
		}

		// In worker mode one listening socket is shared by all workers, each given it in its
		// constructor; the `serverSocket` field stays null.
		if (socket_source == WORKER_SOCKET_SOURCE) {
			ServerSocket workerSocket;
			if (sslEnabled) {
				if (secureSocketHandler == null) {
					throw new Exception(localStrings.getLocalString("err.was_not_specified", "secure_socket_handler"));
				}
				// The socket comes from the chosen handler with the configured port, backlog and
				// address.
				workerSocket = secureSocketHandler.getServerSocket(port, backlog, ipAddress);
			} else {
				workerSocket = plainSocketHandler.getServerSocket(port, backlog, ipAddress);
			}

			// The same accept timeout applies in worker mode, on the shared socket.
			if (serverSocketTimeout != -1) {
				workerSocket.setSoTimeout(serverSocketTimeout);
			}

			ThreadGroup requestHandlers = handlerGroup = new ThreadGroup("RequestHandlers");
			// Exactly `connections` workers are started and never added to later; `maxConnections`
			// is not read in this mode.
			for (int i = 0; i < connections; i++) {
				new Thread(requestHandlers, new RequestHandler(workerSocket)).start();
			}
		} else {
			// open the server socket
			if (sslEnabled) {
				if (secureSocketHandler == null) {
					throw new Exception(localStrings.getLocalString("err.was_not_specified", "secure_socket_handler"));
				}
				// In main and queue modes the listening socket is kept in `serverSocket`, which
				// `listen` accepts on and `destroy` closes.
				serverSocket = secureSocketHandler.getServerSocket(port, backlog, ipAddress);
			} else {
				serverSocket = plainSocketHandler.getServerSocket(port, backlog, ipAddress);
			}

			if (serverSocketTimeout != -1) {
				serverSocket.setSoTimeout(serverSocketTimeout);
			}
		}

		// Logged only after the socket is open, so the message means the server can accept
		// connections.
		logger.log(localStrings.getLocalString("msg.server_was_started"));

		// mark the server as started
		started = true;

		// Runs after `started` is set, so if preloading throws, `destroy` still unloads servlets
		// and contexts.
		loadStartupServlets();
	}

	/**
	 * Each `dbpools.ini` entry maps a pool name to a parameter string. "driver" and "url" are
	 * required; "init_size" defaults to `Constants.DEFAULT_CONNECTION_POOL_SIZE` and "max_size" to
	 * 20. Any other keys become JDBC properties. A bad entry is logged and skipped, and the
	 * remaining pools are still created.
	 */
	private final static void loadConnectionPools() throws Exception {
		Hashtable connection_pools = Utils.load("./config/dbpools.ini");
		Enumeration e = connection_pools.keys();
		while (e.hasMoreElements()) {
			try {
				String pool_name = (String) e.nextElement();

				Hashtable pool_params = Utils.parseParameters(
						(String) connection_pools.get(pool_name));

				Object obj;
				obj = pool_params.remove("driver");
				if (obj == null) {
					throw new Exception(localStrings.getLocalString("err.invalid_connection_pool_entry_was_not_specified", pool_name, "driver"));
				}
				// Parsed parameter values are string arrays, and only the first value of each key
				// is used.
				String driver = ((String[]) obj)[0];

				obj = pool_params.remove("url");
				if (obj == null) {
					throw new Exception(localStrings.getLocalString("err.invalid_connection_pool_entry_was_not_specified", pool_name, "url"));
				}
				String url = ((String[]) obj)[0];

				obj = pool_params.remove("init_size");
				int initial_connections;
				if (obj == null) {
					initial_connections = Constants.DEFAULT_CONNECTION_POOL_SIZE;
				} else {
					String str = ((String[]) obj)[0].trim();
					if (str.length() == 0) {
						initial_connections = Constants.DEFAULT_CONNECTION_POOL_SIZE;
					} else {
						try {
							initial_connections = Integer.parseInt(str);
						} catch (NumberFormatException nfe) {
							throw new Exception(localStrings.getLocalString("err.invalid_connection_pool_entry_must_be_numeric", pool_name, "init_size", str));
						}
					}
				}

				obj = pool_params.remove("max_size");
				int maximum_connections;
				if (obj == null) {
					maximum_connections = 20;
				} else {
					String str = ((String[]) obj)[0].trim();
					if (str.length() == 0) {
						maximum_connections = 20;
					} else {
						try {
							maximum_connections = Integer.parseInt(str);
						} catch (NumberFormatException nfe) {
							throw new Exception(localStrings.getLocalString("err.invalid_connection_pool_entry_must_be_numeric", pool_name, "max_size", str));
						}
					}
				}
				// The maximum is raised to fit the initial size; for example, init_size 30 with
				// max_size 20 gives a maximum of 30.
				if (initial_connections > maximum_connections) {
					maximum_connections = initial_connections;
				}

				obj = pool_params.remove("timeout");
				long timeout;
				if (obj == null) {
					timeout = 30 * Constants.MINUTE;
				} else {
					String str = ((String[]) obj)[0].trim();
					if (str.length() == 0) {
						timeout = 30 * Constants.MINUTE;
					} else {
						try {
							timeout = Integer.parseInt(str);
						} catch (NumberFormatException nfe) {
							throw new Exception(localStrings.getLocalString("err.invalid_connection_pool_entry_must_be_numeric", pool_name, "timeout", str));
						}
						// The timeout is given in minutes: "10" becomes 10 times
						// `Constants.MINUTE`, "0" or any other value below 1 becomes one `MINUTE`,
						// and "-1" is kept.
						if (timeout != -1) {
							if (timeout < 1) {
								timeout = Constants.MINUTE;
							} else {
								timeout *= Constants.MINUTE;
							}
						}
					}
				}

				// Only keys left after removing driver, url, init_size, max_size and timeout are
				// passed on as properties.
				Properties props = new Properties();
				if (pool_params.size() > 0) {
					Enumeration keys = pool_params.keys();
					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						String[] value = (String[]) pool_params.get(key);
						props.put(key, value[0]);
					}
				}

				ConnectionPoolManager.createConnectionPool(pool_name, driver, url, props,
					initial_connections, maximum_connections, timeout);
			} catch (Exception ex) {
				log(ex);
			}
		}

		// The maintenance thread starts only for a positive interval; -1 from the configuration
		// disables it.
		if (connectionPoolInterval > 0) {
			Thread thr = new Thread(new ConnectionPoolManager(connectionPoolInterval));
			thr.setDaemon(true);
			thr.start();
		}
	}

	/**
	 * Only "y", in any case, counts as true, and the value is not trimmed, so " y" or "yes" gives
	 * false. A missing key returns the default.
	 */
	private final static boolean getBoolean(Hashtable hash, String key, boolean default_value) {
		Object obj = hash.get(key);
		if (obj != null) {
			if (((String) obj).equalsIgnoreCase("y")) {
				return true;
			} else {
				return false;
			}
		}
		return default_value;
	}

	/**
	 * Values are trimmed, and a blank value counts as missing and returns the default.
	 */
	private final static String getString(Hashtable hash, String key, String default_value) {
		Object obj = hash.get(key);
		if (obj != null) {
			String val = ((String) obj).trim();
			if (val.length() > 0) {
				return val;
			}
		}
		return default_value;
	}

	/**
	 * A blank value returns the default; a non-numeric value throws with a localized message
	 * naming the file, key and value.
	 */
	private final static int getInt(Hashtable hash, String key, int default_value, String filename) throws NumberFormatException {
		Object obj = hash.get(key);
		if (obj != null) {
			String value = ((String) obj).trim();
			if (value.length() > 0) {
				try {
					return Integer.parseInt(value);
				} catch (NumberFormatException nfe) {
					throw new NumberFormatException(localStrings.getLocalString("err.config_must_be_numeric", filename, key, value));
				}
			}
		}
		return default_value;
	}

	/**
	 * Asks a default `OutputStreamWriter` for its encoding name.
	 */
	private final static String defaultEncoding() {
		return new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding();
	}

	/**
	 * For example, "gzip=gz" gives {"gzip", ".gz"}, a value that already starts with a dot is kept
	 * as it is, and "gzip" alone gives {"gzip", ""}.
	 */
	private final static String[] parseContentMapping(String mapping) {
		String[] pair = new String[2];
		int equals_at = mapping.indexOf('=');
		if (equals_at == -1) {
			pair[0] = mapping.trim();
			pair[1] = "";
		} else {
			pair[0] = mapping.substring(0, equals_at).trim();
			pair[1] = mapping.substring(equals_at + 1).trim();
			if (pair[1].charAt(0) != '.') {
				pair[1] = "." + pair[1];
			}
		}
		return pair;
	}

	private final static void loadIwsConfig() throws Exception, IOException {
		// Reads the main settings; all values are raw strings converted by the helpers above.
		Hashtable ini = Utils.load("./config/iws.ini");

		// Any value other than "worker" or "queue", or no value, selects main mode.
		String socketSource = getString(ini, "socket_source", "main");
		if (socketSource.equalsIgnoreCase("worker")) {
			socket_source = WORKER_SOCKET_SOURCE;
		} else if (socketSource.equalsIgnoreCase("queue")) {
			socket_source = QUEUE_SOCKET_SOURCE;
		} else {
			socket_source = MAIN_SOCKET_SOURCE;
		}

		// Reset first, so a restart without a "default" key clears any earlier list.
		defaultFiles = null;
        String index_file_list = getString(ini, "default", null);
		if (index_file_list != null) {
			// Splits the "default" list on ',' and trims each name.
			int count = DString.dcount(index_file_list, ',');
			if (count > 0) {
				defaultFiles = new String[count];
				for (int i = 0; i < count; i++) {
					// trim off any extra whitespace
					defaultFiles[i] = DString.extract(index_file_list, ',', i).trim();
				}
			}
		}

		// Each flag below uses `getBoolean`, so only "y" turns it on, and a missing key keeps the
		// default shown.
		shellEnabled = getBoolean(ini, "shell", false);
		dnsLookup = getBoolean(ini, "dns_lookup", false);
		remoteAdminEnabled = getBoolean(ini, "remote_admin", true);
		securityEnabled = getBoolean(ini, "security", true);
		sslEnabled = getBoolean(ini, "ssl", false);
		servletChaining = getBoolean(ini, "servlet_chaining", false);
		obscureServer = getBoolean(ini, "obscure_server", false);
		waitOnFull = getBoolean(ini, "wait_on_full", false);
		multilineRequestHeaders = getBoolean(ini, "multiline_request_headers", false);
		debug = getBoolean(ini, "debug", false);

		// A tri-state value: "y" and "n" force the option on or off, and anything else is left as
		// -1.
		String no_delay = getString(ini, "nodelay", null);
		if (no_delay == null) {
			no_delay = "";
		}
		if (no_delay.equalsIgnoreCase("y")) {
			noDelay = 1;
		} else if (no_delay.equalsIgnoreCase("n")) {
			noDelay = 0;
		} else {
			noDelay = -1;
		}

		String wait_on_close = getString(ini, "wait_on_close", null);
		if (wait_on_close == null) {
			wait_on_close = "";
		}
		if (wait_on_close.equalsIgnoreCase("y")) {
			waitOnClose = 1;
		} else if (wait_on_close.equalsIgnoreCase("n")) {
			waitOnClose = 0;
		} else {
			waitOnClose = -1;
		}

        // The -1 default marks the key as unset and is then replaced by 128.
        linger = getInt(ini, "linger", -1, "./config/iws.ini");
        if (linger < 0) {
            // assume not set
            linger = 128;
        }

        keepAlive = getBoolean(ini, "keep_alive", true);

        // Seconds, raised to `Constants.MIN_KEEP_ALIVE_TIMEOUT` unless -1, then converted to
        // milliseconds below.
        keepAliveTimeout = getInt(ini, "keep_alive_timeout", 15, "./config/iws.ini");
        if (keepAliveTimeout < Constants.MIN_KEEP_ALIVE_TIMEOUT && keepAliveTimeout != -1) {
            keepAliveTimeout = Constants.MIN_KEEP_ALIVE_TIMEOUT;
        }
		if (keepAliveTimeout == -1) {
			keepAliveTimeoutMillis = -1; /* no timeout */
		} else {
			keepAliveTimeoutMillis = keepAliveTimeout * Constants.SECOND; /* timeout converted to millis */
		}

        // Raised to `Constants.MIN_KEEP_ALIVE_REQUESTS` unless -1.
        keepAliveRequests = getInt(ini, "keep_alive_requests", 5, "./config/iws.ini");
        if (keepAliveRequests < Constants.MIN_KEEP_ALIVE_REQUESTS && keepAliveRequests != -1) {
            keepAliveRequests = Constants.MIN_KEEP_ALIVE_REQUESTS;
        }

		// When not configured, the built-in plain handler class is used.
		plainSocketHandlerClass = getString(ini, "plain_socket_handler", "stec.iws.PlainSocketHandler");

		secureSocketHandlerClass = getString(ini, "secure_socket_handler", null);

		// Given in minutes: values below 1 other than -1 become one minute, and others are
		// multiplied by `Constants.MINUTE`; for example, the default 5 becomes 5 times `MINUTE`.
		connectionPoolInterval = getInt(ini, "connection_pool_interval", 5, "./config/iws.ini");
		if (connectionPoolInterval < 1 && connectionPoolInterval != -1) {
			connectionPoolInterval = Constants.MINUTE;
		} else if (connectionPoolInterval != -1) {
			connectionPoolInterval *= Constants.MINUTE;		// convert to milliseconds
		}

		// Both 0 and -1 pass through unchanged; any other value below
		// `Constants.MIN_SOCKET_TIMEOUT` is raised to it.
		socketTimeout = getInt(ini, "socket_timeout", Constants.DEFAULT_SOCKET_TIMEOUT, "./config/iws.ini"); // in milliseconds
		if (socketTimeout < Constants.MIN_SOCKET_TIMEOUT && socketTimeout != -1 && socketTimeout != 0) {
			socketTimeout = Constants.MIN_SOCKET_TIMEOUT;
		}

		// Defaults to -1, no accept timeout; 0 is also kept as given.
		serverSocketTimeout = getInt(ini, "server_socket_timeout", -1, "./config/iws.ini"); // in milliseconds
		if (serverSocketTimeout < Constants.MIN_SERVER_SOCKET_TIMEOUT && serverSocketTimeout != -1 && serverSocketTimeout != 0) {
			serverSocketTimeout = Constants.MIN_SERVER_SOCKET_TIMEOUT;
		}

        // A port of 0 is replaced by the default port rather than asking the system for a free
        // one.
        port = getInt(ini, "port", Constants.DEFAULT_PORT, "./config/iws.ini");
        if (port == 0) {
            port = Constants.DEFAULT_PORT;
        }

		// Negative values become 0, meaning no handlers start until connections arrive.
		connections = getInt(ini, "connections", Constants.DEFAULT_CONNECTIONS, "./config/iws.ini");
		if (connections < 0) {
            connections = 0;
        }

		// Worker mode ignores `maxConnections`. Elsewhere, a value below `connections` is raised
		// to it unless -1, and 0 becomes 1. For example, with both at 0, the pool may still grow
		// to one handler.
		if (socket_source != WORKER_SOCKET_SOURCE) {
			maxConnections = getInt(ini, "max_connections", connections, "./config/iws.ini");
			if (maxConnections < connections && maxConnections != -1) {
				maxConnections = connections;
			}
			if (maxConnections == 0) {
            	maxConnections = 1;
        	}
		}

        backlog = getInt(ini, "backlog", Constants.DEFAULT_BACKLOG, "./config/iws.ini");
        // a backlog argument of 0 or less means the system will set a "good" value
        if (backlog < 0 && backlog != -1) {
            // Any negative backlog becomes -1.
            backlog = -1;
        }

		// -1 marks these buffer and socket sizes as unset.
		inputBufferSize = getInt(ini, "input_buffer_size", -1, "./config/iws.ini");
		outputBufferSize = getInt(ini, "output_buffer_size", Constants.DEFAULT_OUTPUT_BUFFER_SIZE, "./config/iws.ini");

		socketSendBufferSize = getInt(ini, "socket_send_buffer_size", -1, "./config/iws.ini");
		socketReceiveBufferSize = getInt(ini, "socket_receive_buffer_size", -1, "./config/iws.ini");

		// enforce a minimum of 128 bytes
		maxRequestHeaderLength = getInt(ini, "max_request_header_length", -1, "./config/iws.ini");
		// Requests need room for at least a minimal request line and headers, so values below 128
		// are raised to 128 unless -1.
		if (maxRequestHeaderLength < 128 && maxRequestHeaderLength != -1) {
			maxRequestHeaderLength = 128;
		}

		// enforce a minimum of 32 headers
		maxRequestHeaderCount = getInt(ini, "max_request_header_count", -1, "./config/iws.ini");
		// Values below 32 headers are raised to 32 unless -1.
		if (maxRequestHeaderCount < 32 && maxRequestHeaderCount != -1) {
			maxRequestHeaderCount = 32;
		}

		// enforce a minimum of 128 bytes
		maxRequestContentLength = getInt(ini, "max_request_content_length", -1, "./config/iws.ini");
		// Values below 128 bytes are raised to 128 unless -1.
		if (maxRequestContentLength < 128 && maxRequestContentLength != -1) {
			maxRequestContentLength = 128;
		}

		// -1 disables the per-client limit that `isClientOverLimit` checks; other values below 1
		// become 1.
		maxClientRequests = getInt(ini, "max_client_requests", -1, "./config/iws.ini");
		if (maxClientRequests < 1 && maxClientRequests != -1) {
			maxClientRequests = 1;
		}

		// Seconds, default 60. Values of 0 or more are converted to milliseconds, -1 is kept, and
		// any other negative value becomes one minute.
		shutdownDelay = getInt(ini, "shutdown_delay", 60, "./config/iws.ini");
		// shutdownDelay = -1 means wait as long as necessary for requests to end
		if (shutdownDelay >= 0) {
			// For example, the default 60 becomes 60 times `Constants.SECOND`.
			shutdownDelay *= Constants.SECOND;							// convert to milliseconds
		} else if (shutdownDelay != -1) {
			shutdownDelay = Constants.MINUTE;
		}

		// Empty defaults disable the admin login in `verifyAdminLogin`.
		adminUsername = getString(ini, "username", "");
		adminPassword = getString(ini, "password", "");

		// Empty or "*" becomes null, which binds to all local addresses.
		ipAddress = getString(ini, "ip_address", null);
		if (ipAddress != null) {
			if (ipAddress.length() == 0) {
				ipAddress = null;
			} else if (ipAddress.equals("*")) {
				ipAddress = null;
			}
		}

		// An empty or missing value leaves the protocol version at -1.
		String spv = getString(ini, "server_protocol", null);
		if (spv == null) {
			serverProtocolVersion = -1;
		} else {
			spv = spv.trim();
			if (spv.length() == 0) {
				serverProtocolVersion = -1;
			} else {
				serverProtocolVersion = Utils.parseServerProtocolVersion(spv);
			}
		}

		contentNegotiation = getBoolean(ini, "content_negotiation", false);
		sendVary = getBoolean(ini, "send_vary", false);

		// Without a default language the JVM's default locale is used; country and variant are
		// read only when a language is given.
		defaultLanguage = getString(ini, "default_language", null);
		if (defaultLanguage != null && defaultLanguage.length() == 0) {
			defaultLanguage = null;
		}
		if (defaultLanguage == null) {
			defaultLocale = Locale.getDefault();
		} else {
			String defaultCountry = getString(ini, "default_country", null);
			if (defaultCountry != null && defaultCountry.length() == 0) {
				defaultCountry = null;
			}
			if (defaultCountry == null) {
				defaultCountry = "";
			}
			String defaultVariant = getString(ini, "default_variant", null);
			if (defaultVariant != null && defaultVariant.length() == 0) {
				defaultVariant = null;
			}
			if (defaultVariant == null) {
				defaultLocale = new Locale(defaultLanguage, defaultCountry);
			} else {
				defaultLocale = new Locale(defaultLanguage, defaultCountry, defaultVariant);
			}
		}

		// An empty charset counts as not configured.
		defaultCharset = getString(ini, "default_charset", null);
		if (defaultCharset != null && defaultCharset.length() == 0) {
			defaultCharset = null;
		}

		// Parsed as a single name=extension pair, such as "gzip=gz".
		String default_content_encoding = getString(ini, "default_content_encoding", null);
		if (default_content_encoding != null) {
			defaultContentEncoding = parseContentMapping(default_content_encoding);
		}

		// map content encodings to file extensions, e.g. gzip=gz
		String content_encoding_mapping = getString(ini, "content_encodings", "");
		// Repeated names collect their extensions in order; for example, "gzip=gz,gzip=tgz" maps
		// "gzip" to {".gz", ".tgz"}, growing the array by one for each repeat.
		int content_encoding_count = DString.dcount(content_encoding_mapping, ',');
		for (int i = 0; i < content_encoding_count; i++) {
			String next_content_encoding_mapping = DString.extract(content_encoding_mapping, ',', i);
			String[] extension_to_content_encoding = parseContentMapping(next_content_encoding_mapping);
			Object obj = contentEncodings.get(extension_to_content_encoding[0]);
			String[] encoding_extensions;
			if (obj == null) {
				encoding_extensions = new String[1];
				encoding_extensions[0] = extension_to_content_encoding[1];
			} else {
				String[] old_encoding_extensions = (String[]) obj;
				encoding_extensions = new String[old_encoding_extensions.length + 1];
				System.arraycopy(old_encoding_extensions, 0, encoding_extensions, 0, old_encoding_extensions.length);
				encoding_extensions[old_encoding_extensions.length] = extension_to_content_encoding[1];
			}
			contentEncodings.put(extension_to_content_encoding[0], encoding_extensions);
		}

		// Same pair format as the default content encoding.
		String default_content_type = getString(ini, "default_content_type", null);
		if (default_content_type != null) {
			defaultContentType = parseContentMapping(default_content_type);
		}

		// map content types to file extensions
		String content_type_mapping = getString(ini, "content_types", "");
		// Built the same way as the encodings: each content type collects every extension mapped
		// to it.
		int content_type_count = DString.dcount(content_type_mapping, ',');
		for (int i = 0; i < content_type_count; i++) {
			String next_content_type_mapping = DString.extract(content_type_mapping, ',', i);
			String[] extension_to_content_type = parseContentMapping(next_content_type_mapping);
			Object obj = contentTypes.get(extension_to_content_type[0]);
			String[] type_extensions;
			if (obj == null) {
				type_extensions = new String[1];
				type_extensions[0] = extension_to_content_type[1];
			} else {
				String[] old_type_extensions = (String[]) obj;
				type_extensions = new String[old_type_extensions.length + 1];
				System.arraycopy(old_type_extensions, 0, type_extensions, 0, old_type_extensions.length);
				type_extensions[old_type_extensions.length] = extension_to_content_type[1];
			}
			contentTypes.put(extension_to_content_type[0], type_extensions);
		}

		// Stored as the raw comma-separated list; `loadStartupServlets` splits it later.
		preloadServlets = getString(ini, "preload_servlets", null);
		// Relative paths are resolved against the base directory, and the directory is created
		// when missing.
		contextDirectory = getString(ini, "contextdir", "./contexts");
		contextDirectory = getWorkDirectory(contextDirectory);

		// Read once here and kept for later use.
		messagesHtml = Utils.getItem("./html/messages.html");
    }

	private final static void loadLoggerConfig() throws Exception, IOException {
    	// Cleared first, so `log` uses the console while `init` builds the new logger.
    	logger = null;
		Hashtable ini = Utils.load("./config/logger.ini");
		// All three log categories default to on.
		logErrors = getBoolean(ini, "log_errors", true);
		logEvents = getBoolean(ini, "log_events", true);
		logAccess = getBoolean(ini, "log_access", true);

		// Without a "service" key, the console logger class is used.
		loggerClassName = getString(ini, "service", "stec.iws.ConsoleLogger");

		ignoredExceptions = null;
        String exception_list = getString(ini, "ignore_exceptions", null);
		if (exception_list != null) {
			int count = DString.dcount(exception_list, ',');
			if (count > 0) {
				ignoredExceptions = new String[count];
				for (int i = 0; i < count; i++) {
					// trim off any extra whitespace
					ignoredExceptions[i] = DString.extract(exception_list, ',', i).trim();
				}
			}
		}
    }

	private final static void loadSessionConfig() throws Exception, IOException {
		// The session store class may carry parameters after '?', as the logger's does.
		Hashtable ini = Utils.load("./config/session.ini");
		sessionStoreClassName = getString(ini, "session_store",
			"stec.iws.MemorySessionStore");

		checkIpAddress = getBoolean(ini, "check_ip_address", true);
		checkSessionSource = getBoolean(ini, "check_session_source", true);

		// Given in minutes: -1 is kept, and other values are converted and raised to at least one
		// minute; for example, 0 becomes one `MINUTE`.
		sessionInterval = getInt(ini, "interval", 5, "./config/session.ini");
		if (sessionInterval == -1) {
			// no maintenance
		} else {
			sessionInterval *= Constants.MINUTE; // convert to milliseconds
			if (sessionInterval < Constants.MINUTE) {
				sessionInterval = Constants.MINUTE;
			}
		}

		// Same rule as the interval, with a default of 30 minutes.
		sessionTimeout = getInt(ini, "timeout", 30, "./config/session.ini");
		if (sessionTimeout == -1) {
			// never time out
		} else {
			sessionTimeout *= Constants.MINUTE; // convert to milliseconds
			if (sessionTimeout < Constants.MINUTE) {
				sessionTimeout = Constants.MINUTE;
			}
		}

		// Any value other than "url" gives cookie-based sessions.
		String source = getString(ini, "source", "cookie");
		if (source.equalsIgnoreCase("url")) {
			sessionSource = 1;
		} else { // default is cookie based sessions
			sessionSource = 2;
		}

		sessionName = getString(ini, "name", "iwsSessionID");
		sessionComment = getString(ini, "comment", null);
		sessionDomain = getString(ini, "domain", null);
		sessionPath = getString(ini, "path", null);

		// -1 when not configured.
		sessionMaxAge = getInt(ini, "max_age", -1, "./config/session.ini");
		sessionSecure = getBoolean(ini, "secure", false);
	}

	/**
	 * Each name in `preloadServlets` is trimmed and loaded into the root context. A servlet that
	 * is not found or fails to load is logged, and the rest still load. The loop ends when
	 * `DString.extract` returns null.
	 */
	private final static void loadStartupServlets() throws Exception {
		// parse the preload servlet list, we split on ',' chars
        if (preloadServlets != null) {
			int x = 0;
			String servlet;
			rootContext = ServletContextManager.getServletContext("/");
			while ((servlet = DString.extract(preloadServlets, ',', x++)) != null) {
				// trim off any whitespace and call loadServlet
				servlet = servlet.trim();
				try {
					Object object = ServletManager.loadServlet(rootContext, servlet);
					if (object == null) {
						log(localStrings.getLocalString("err.was_not_found", localStrings.getLocalString("Servlet"), servlet));
					}
				} catch (Exception ex) {
					log(ex, localStrings.getLocalString("err.unable_to_load", localStrings.getLocalString("Servlet"), servlet));
				}
			}
        }
	}

    /** getMimeType: looks up and returns the mimetype for the given file name
     */
    public static final String getMimeType(String filename) {
		// The extension runs from the last dot and is lowercased with the dot included, so
		// "Index.HTML" looks up ".html".
		String mimeType = null;
		int offset = filename.lastIndexOf('.');
		if (offset != -1) {
			mimeType = (String) mimetypes.get(filename.substring(offset).toLowerCase());
		}

        if (mimeType == null) {
            // Falls back to the "*" entry; the result is null if that entry is missing too.
            mimeType = (String) mimetypes.get("*"); /* default type */
		}

		if (mimeType != null) {
			// A stored value may hold several '&'-separated parts; only the first is returned.
			mimeType = DString.extract(mimeType, '&', 0);
		}

        return mimeType;
    }

    /** getBaseDirectory: returns the server's base directory, or the directory containing
     * the archive when running from a .jar or .zip.
     */
    public static final String getBaseDirectory() {
		// When running from an archive, the directory holding the archive is used; a path with no
		// separator gives the root separator.
		if (runningFromArchive) {
			int offset = baseDirectory.lastIndexOf(File.separatorChar);
			if (offset == -1) {
				return File.separator;
			}
			return baseDirectory.substring(0, offset);
		}
        return baseDirectory;
    }

	public static final long getStartTime() {
		return startTime;
	}

	/**
	 * An absolute path is normalized; a relative one is resolved against `getBaseDirectory`.
	 * Returns the canonical path, creating the directory if needed, and throws if the path exists
	 * but is not a directory.
	 */
	public static final String getWorkDirectory(String dirname) throws IOException {
		String dirname_absolute;
		if (Utils.isAbsolute(dirname)) {
			dirname_absolute = Utils.normalizePath(dirname);
		} else {
			String dirname_relative = Utils.normalizeURI(dirname);
			dirname_absolute = Utils.concatPaths(iws.getBaseDirectory(), dirname_relative);
		}

		File dir = new File(dirname_absolute);
		if (dir.exists()) {
			if (!dir.isDirectory()) {
				throw new IOException(localStrings.getLocalString("err.path_is_not_a_directory", dirname_absolute));
			}
		} else {
			dir.mkdirs();
		}

		return dir.getCanonicalPath();
	}

	/**
	 * Only reports whether shutdown was requested; it does not start one.
	 */
	public final static boolean shutdown() {
		return shutdownRequested;
	}

	protected final static boolean isClustered() {
		// Needs the session store created by `init`.
		return sessionStore.isDistributed();
	}

	public final static int getShutdownCode() {
		return exitCode;
	}

    /**
     * Deletes the top-level files in the debug directory, creating the directory first if needed.
     * It shares the class monitor with `openDebugStream`.
     */
    protected final static synchronized void clearDebugDirectory() throws IOException {
		debugDirectory = new File(iws.getWorkDirectory("./debug"));
		String[] files = debugDirectory.list();

		for (int i = 0; i < files.length; i++) {
            File tempFile = new File(debugDirectory, files[i]);
            tempFile.delete();
        }
    }

    /**
     * For example, prefix "req" and id 42 give "req42.dbg" in `debugDirectory`. The caller owns
     * the returned stream and must close it.
     */
    protected final static synchronized BufferedOutputStream openDebugStream(String prefix, long requestID) throws IOException {
        StringBuffer fileName = new StringBuffer(prefix);
        fileName.append(requestID);
        fileName.append(".dbg");
        File file = new File(debugDirectory, fileName.toString());
        return new BufferedOutputStream(new FileOutputStream(file));
    }

	/**
	 * Exact class names are compared, ignoring case, so subclasses of a listed exception are not
	 * ignored.
	 */
	public final static boolean ignoreException(Throwable throwable) {
		if (ignoredExceptions != null) {
			String className = throwable.getClass().getName();
			for (int i = 0; i < ignoredExceptions.length; i++) {
				if (className.equalsIgnoreCase(ignoredExceptions[i])) {
					return true;
				}
			}
		}
		return false;
	}

	// sends a request to the server's own port so a waiting listener sees the shutdown
	private final static void sendShutdownRequest() {
		// Any failure, including a missing handler, is swallowed, because this only nudges a
		// listener that may already be gone.
		try {
			Socket shutdownSocket;
			if (sslEnabled) {
				if (secureSocketHandler == null) {
					return;
				}
				shutdownSocket = secureSocketHandler.getSocket("localhost", port);
			} else {
				if (plainSocketHandler == null) {
					return;
				}
				shutdownSocket = plainSocketHandler.getSocket("localhost", port);
			}

			try {
				OutputStream outputStream = shutdownSocket.getOutputStream();
				try {
					// A minimal HTTP/1.0 request is enough to make the blocked accept return.
					outputStream.write("GET / HTTP/1.0\n".getBytes());
					outputStream.write("Connection: Close\n".getBytes());
					outputStream.write('\n');
				} finally {
					outputStream.close();
				}
			} finally {
				shutdownSocket.close();
			}
		} catch (Throwable t) {
			// ignore
		}
	}

	protected final static boolean isEnterprise() {
		return enterpriseEdition;
	}

	/** remoteAdmin: returns true if the server is enabled for remote administration.
     */
	public final static boolean remoteAdmin() {
		return remoteAdminEnabled;
	}

	public final static String getSessionName() {
		return sessionName;
	}

	public final static int getPort() {
		return port;
	}

	public final static boolean isService() {
		return serviceMode;
	}

    /**
     * An exact, case-sensitive match on both username and password is required.
     */
    public final static boolean verifyAdminLogin(String username, String password) {
		// Without a configured username nobody is granted administrator access.
		return (adminUsername.length() > 0 && username.equals(adminUsername) && password.equals(adminPassword));
    }

	public final static SocketHandler getPlainSocketHandler() {
		return plainSocketHandler;
	}

	public final static SocketHandler getSecureSocketHandler() {
		return secureSocketHandler;
	}

	public final static String getDefaultLanguage() {
		return defaultLanguage;
	}

	public final static String getDefaultCharset() {
		return defaultCharset;
	}

	public final static String[] getDefaultContentEncoding() {
		return defaultContentEncoding;
	}

	public final static String[] getDefaultContentType() {
		return defaultContentType;
	}

	public final static String getFileEncoding() {
		return fileEncoding;
	}

	public final static boolean isContentNegotiated() {
		return contentNegotiation;
	}

	public final static Locale getDefaultLocale() {
		// Falls back lazily to the JVM default if configuration never set a locale.
		if (defaultLocale == null) {
			defaultLocale = Locale.getDefault();
		}
		return defaultLocale;
	}

	/**
	 * These counters are guarded by connectionLock, not by the class monitor that destroy holds
	 * while worker-mode destroy waits on getOpenRequests.
	 */
	protected final static int getOpenRequests() {
		// Reads under `connectionLock` so the count is current even when read from another thread.
		synchronized (connectionLock) {
			return openRequests;
		}
	}
	protected final static void decrementOpenRequests() {
		synchronized (connectionLock) {
			openRequests--;
		}
	}
	protected final static void incrementOpenRequests() {
		synchronized (connectionLock) {
			openRequests++;
		}
	}

	protected static String buildVersionString() {
		StringBuffer buf = new StringBuffer();
		buf.append(VENDOR_NAME);
		buf.append(' ');
		buf.append(PRODUCT_INTERNET);
		buf.append(' ');
		buf.append(VERSION);
		if (VERSION_SUFFIX != null) {
			buf.append(VERSION_SUFFIX);
		}
		buf.append(' ');
		buf.append(BUILD_DATE);
		buf.append(' ');
		buf.append(releaseName);
		return buf.toString();
	}

	/**
	 * Only version, build date and release name, without vendor or product.
	 */
	public static String getServerVersion() {
		if (VERSION_SUFFIX == null) {
			return VERSION + " " + BUILD_DATE + " " + releaseName;
		} else {
			return VERSION + VERSION_SUFFIX + " " + BUILD_DATE + " " + releaseName;
		}
	}

	public final static String getReleaseInfo() {
		StringBuffer buf = new StringBuffer();
		buf.append(VENDOR_NAME);
		buf.append(" (R) ");
		buf.append(PRODUCT_INTERNET);
		buf.append(' ');
		buf.append(VERSION);
		if (VERSION_SUFFIX != null) {
			buf.append(VERSION_SUFFIX);
		}
		buf.append(' ');
		buf.append(BUILD_DATE);
		buf.append(' ');
		buf.append(releaseName);
		buf.append('\n');
		buf.append(COPYRIGHT);
		return buf.toString();
	}

	/**
	 * Returns an empty string without a license, and for Evaluator or Temporary licenses.
	 * Otherwise the licensee block uses the same layout as `parseLicense`, with newlines in place
	 * of console lines.
	 */
	public final static String getLicenseInfo() {
		StringBuffer buf = new StringBuffer();
		if (licenseFields != null) {
			String licenseType = licenseFields[1];
			if (licenseType.equalsIgnoreCase("Corporate")
					|| licenseType.equalsIgnoreCase("ISV")
					|| licenseType.equalsIgnoreCase("OEM")
					|| licenseType.equalsIgnoreCase("End-User")
					|| licenseType.equalsIgnoreCase("Reseller")) {
				if (licenseFields[9].length() > 0) {
					buf.append(licenseFields[9]);
				}
				if (licenseFields[10].length() > 0) {
					if (licenseFields[9].length() > 0) {
						buf.append(' ');
					}
					buf.append(licenseFields[10]);
				}
				if (licenseFields[9].length() > 0
						|| licenseFields[10].length() > 0) {
					buf.append('\n');
				}
				if (licenseFields[11].length() > 0) {
					buf.append(licenseFields[11]);
					buf.append('\n');
				}
				if (licenseFields[12].length() > 0) {
					buf.append(licenseFields[12]);
					buf.append('\n');
				}
				if (licenseFields[13].length() > 0) {
					buf.append(licenseFields[13]);
					buf.append('\n');
				}
				buf.append(licenseFields[14]);
				if (licenseFields[15].length() > 0) {
					buf.append(", ");
					buf.append(licenseFields[15]);
				}
				buf.append(' ');
				buf.append(licenseFields[16]);
				buf.append(' ');
				buf.append(licenseFields[17]);
				buf.append('\n');
				if (licenseFields[18].length() > 0) {
					buf.append(licenseFields[18]);
					buf.append('\n');
				}
				if (licenseFields[19].length() > 0) {
					buf.append(licenseFields[19]);
					buf.append('\n');
				}
				if (licenseFields[20].length() > 0) {
					buf.append(licenseFields[20]);
					buf.append('\n');
				}
			}
		}
		return buf.toString();
	}

	public final static String getSerialNumber() {
		if (licenseFields != null) {
			// Field 21 holds the serial number; without a license an empty string is returned.
			return licenseFields[21];
		}
		return "";
	}

	/**
	 * With a limit of -1, every client passes. Otherwise the client's count rises by one for each
	 * accepted socket; for example, with a limit of 2 and a count of 2, a third socket gives 3, is
	 * closed, and true is returned.
	 */
	protected final static boolean isClientOverLimit(Socket socket) {
		if (maxClientRequests == -1) {
			return false;
		}

	  	synchronized (clientAddresses) {
			// Clients are counted by IP address, so all connections from one address share a
			// single count.
			String ipAddress = socket.getInetAddress().getHostAddress();

			ClientAddress ca;

			Object obj = clientAddresses.get(ipAddress);
			if (obj == null) {
				ca = new ClientAddress();
			} else {
				ca = (ClientAddress) obj;
			}

			int requests = ca.count + 1;
			if (requests > maxClientRequests) {
				try {
					socket.close();
				} catch (Exception e) {
					// ignore
				}
				return true;
			} else {
				// The table holds two kinds of entries, socket to address and address to count, so
				// `releaseClient` can find the address from the socket alone.
				clientAddresses.put(socket, ipAddress);

				ca.count = requests;
				clientAddresses.put(ipAddress, ca);

				return false;
			}
		}
	}

	/**
	 * Acts only on sockets that passed `isClientOverLimit`. The count goes down by one, and the
	 * address entry is removed at zero so the table does not keep idle clients.
	 */
	protected final static void releaseClient(Socket socket) {
	  	synchronized (clientAddresses) {
			Object obj = clientAddresses.get(socket);
			if (obj != null) {
				clientAddresses.remove(socket);
				String ipAddress = (String) obj;
				obj = clientAddresses.get(ipAddress);
				if (obj != null) {
					ClientAddress ca = (ClientAddress) obj;
					ca.count--;
					if (ca.count <= 0) {
						clientAddresses.remove(ipAddress);
					}
				}
			}
		}
	}

	// loads a class, rethrowing ClassNotFoundException as NoClassDefFoundError
	static Class classForName(String name) {
		// Turns the checked `ClassNotFoundException` into an error, so callers need no try block.
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Turns the scrambled license text into checked fields. The two alphabets pair characters by
	 * position.
	 */
	static final class LicenseDecoder {
		// plain characters
		private final static String PLAIN_ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890`~!@#$%^&*()-_=+\\|[{]};:'\",<.>/? ";

		// scrambled counterparts of PLAIN_ALPHABET
		private final static String SCRAMBLED_ALPHABET = "q1a2z3w4s5x6e7d8c9r0f`v~t!g@b#y$h%n^u&j*m(i)k-o_l=p+Q\\A|Z[W{S]X}E;D:C'R\"F,V<T.G>B/Y?H NUJMIKOLP";

		// Decodes the license text into its fields, exiting if a checksum does not match.
		private final static String[] decode(String code) throws Exception {
			// Works in place on the bytes of the text; any byte not found in `SCRAMBLED_ALPHABET`
			// is left unchanged by the substitution.
			byte[] alphabet = code.getBytes();
			int count = alphabet.length;

			// descramble 1/5: character substitution
			for (int i = 0; i < count; i++) {
				// The index found in the scrambled alphabet selects the plain character at the
				// same index.
				int index = SCRAMBLED_ALPHABET.indexOf(alphabet[i]);
				if (index == -1) {
					continue;
				}
				// translate to decoded character
				alphabet[i] = (byte) PLAIN_ALPHABET.charAt(index);
			}

			// descramble 2/5
			byte[] shuffled = new byte[alphabet.length];
			// The copy keeps the substituted order while the next two loops write the result back
			// into `alphabet`.
			System.arraycopy(alphabet, 0, shuffled, 0, alphabet.length);

			// descramble 3/5
			int shuffledPos = 0;
			// The first half of the copy, rounded up, fills the even positions, and the rest fills
			// the odd ones. For example, "ACBD" becomes "ABCD": A and C go to positions 0 and 2, B
			// and D to positions 1 and 3.
			for (int i = 0; i < count; i += 2) {
				alphabet[i] = shuffled[shuffledPos++];
			}

			// descramble 4/5
			for (int i = 1; i < count; i += 2) {
				alphabet[i] = shuffled[shuffledPos++];
			}

			// descramble 5/5: split into lines
			String decoded = new String(alphabet);
			Vector lines = new Vector();
			int start = 0;
			int index;
			// Splits on '\n'; any text after the last newline is discarded.
			while ((index = decoded.indexOf('\n', start)) != -1) {
				// Ends one character before the newline, so the character just before each '\n' is
				// dropped from the line.
				String line = decoded.substring(start, index - 1);
				lines.addElement(line);
				start = index + 1;
			}

			// read actual lines
			String[] fields = new String[lines.size()];
			// Field 0 is the checksum line, and the fields after it are the license data.
			lines.copyInto(fields);

			lines.removeAllElements();

			// field zero holds the checksums in 25 character chunks
			for (int i = 0; i < fields[0].length(); i += 25) {
				// Field 0 is cut into 25-character chunks. Chunk i is the decimal checksum of
				// field i, and the last chunk covers the checksums themselves.
				lines.addElement(fields[0].substring(i, i + 25));
			}

			// `crc` checks one field at a time, while `crc_dump` accumulates the decimal text of
			// every stored checksum it checks.
			CRC32 crc = new CRC32();
			CRC32 crc_dump = new CRC32();
			// Stops before the last chunk, which is checked separately below.
			for (int i = 1; i < (lines.size() - 1); i++) {
				if (fields[i].length() <= 0) {
					// Empty fields are skipped, and their checksums are not added to `crc_dump`
					// either.
					continue;
				}
				// A mismatch ends the process with the not-licensed message instead of throwing.
				long stored_crc = Long.valueOf((String) lines.elementAt(i)).longValue();
				crc_dump.update(String.valueOf(stored_crc).getBytes());
				crc.reset();
				crc.update(fields[i].getBytes());
				if (stored_crc != crc.getValue()) {
					printLicenseMessage(NOT_LICENSED);
					System.exit(0);
				}
			}

			// the last chunk is the checksum over all field checksums
			long stored_crc_dump = Long.valueOf((String) lines.elementAt(lines.size() - 1)).longValue();
			// Compares the last chunk against `crc_dump`, the checksum over the stored checksums.
			if (stored_crc_dump != crc_dump.getValue()) {
				printLicenseMessage(NOT_LICENSED);
				System.exit(0);
			}

			// drop the checksum line
			int decoded_length = fields.length - 1;
			// Dropping the checksum line shifts every field down by one, so the result's index 0
			// is the format version that `decodeLicense` checks.
			String[] result_fields = new String[decoded_length];
			System.arraycopy(fields, 1, result_fields, 0, decoded_length);

			return result_fields;
		}
	}
}
