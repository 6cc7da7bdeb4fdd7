package stec.iws;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.Hashtable;

import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;

/**
 * Serves the requests of one connection at a time: it gets its socket as socket_source says,
 * reads each request, finds the session, checks access, runs the servlet and logs the access.
 */
public class RequestHandler implements Runnable {
	protected Request request;
	protected Response response;
	protected Socket socket;
	protected boolean keepAlive;
	protected long keepAliveExpires;
	protected int requestsLeft;
	protected boolean buffered;
	protected OutputStream mirrorStream;
	protected Realm realm;
	protected boolean authenticated;
	protected ServletImpl holder;
	protected ServletContextImpl context;

	// the shared socket of worker mode
	private ServerSocket serverSocket;

	public RequestHandler() {
		request = new Request(this);
		response = new Response(this);
	}

	/**
	 * In worker mode each handler accepts connections itself on this shared server socket.
	 */
	public RequestHandler(ServerSocket serverSocket) {
		this();
		this.serverSocket = serverSocket;
	}

	/**
	 * Hands a socket to a handler waiting in the last branch of run; notify wakes its wait.
	 */
	protected final synchronized void setSocket(Socket socket) {
		this.socket = socket;
		notify();
	}

	protected final boolean keepAliveAllowed() {
		return iws.keepAlive && !iws.shutdownRequested;
	}

	/* ends this connection after the current response */
	protected final void shutdown() {
		keepAlive = false;
	}

	/**
	 * Three sources of sockets: worker accepts its own, queue takes from requestQueue until it
	 * gives null, otherwise the handler waits for setSocket.
	 */
	public void run() {
		if (iws.socket_source == iws.WORKER_SOCKET_SOURCE) {
			while (!iws.shutdownRequested) {
				Socket s;
				try {
					s = serverSocket.accept();
				} catch (InterruptedIOException ioe) {
					// An accept timeout only brings the loop back to the shutdown check.
					continue;
				} catch (Exception e) {
					if (!iws.shutdownRequested && !iws.ignoreException(e)) {
						iws.log(e);
					}
					continue;
				}
				// A connection accepted once shutdown is requested is closed unanswered.
				if (iws.shutdownRequested) {
					close(s);
					break;
				}
				// A client over its limit is neither counted nor served here.
				if (iws.isClientOverLimit(s)) {
					continue;
				}
				iws.incrementOpenRequests();
				try {
					socket = s;
					serve();
				} finally {
					iws.decrementOpenRequests();
				}
			}
			try {
				serverSocket.close();
			} catch (Exception e) {
				// ignore
			}
		} else if (iws.socket_source == iws.QUEUE_SOCKET_SOURCE) {
			Socket s;
			// A null from the queue ends this handler.
			while ((s = iws.requestQueue.dequeue()) != null) {
				try {
					socket = s;
					serve();
				} finally {
					synchronized (iws.connectionLock) {
						iws.activeRequests--;
					}
				}
			}
		} else {
			while (true) {
				synchronized (this) {
					while (socket == null && !iws.shutdownRequested) {
						try {
							// The one-second timeout lets a requested shutdown be seen even when
							// no notify comes.
							wait(Constants.SECOND);
						} catch (InterruptedException ie) {
							// ignore
						}
					}
				}
				// Still null here only when shutdown was requested.
				if (socket == null) {
					return;
				}
				try {
					serve();
				} finally {
					// Cleared before the handler goes back to idleHandlers, so its next wait
					// blocks until setSocket gives a new socket.
					socket = null;
					synchronized (iws.idleHandlers) {
						iws.activeRequests--;
						iws.idleHandlers.addElement(this);
						iws.idleHandlers.notify();
					}
				}
			}
		}
	}

	/* serves the requests of one connection, then closes it */
	private final void serve() {
		try {
			// Each option at -1 keeps the platform default.
			if (iws.socketTimeout != -1) {
				socket.setSoTimeout(iws.socketTimeout);
			}
			if (iws.noDelay != -1) {
				socket.setTcpNoDelay(iws.noDelay == 1);
			}
			// 1 lingers for linger seconds, 0 turns linger off, any other value leaves it as it
			// is.
			if (iws.waitOnClose == 1) {
				socket.setSoLinger(true, iws.linger);
			} else if (iws.waitOnClose == 0) {
				socket.setSoLinger(false, 0);
			}
			if (iws.socketSendBufferSize != -1) {
				socket.setSendBufferSize(iws.socketSendBufferSize);
			}
			if (iws.socketReceiveBufferSize != -1) {
				socket.setReceiveBufferSize(iws.socketReceiveBufferSize);
			}
			if (iws.debug) {
				long id;
				// Counted under iws.lock so concurrent handlers get distinct ids.
				synchronized (iws.lock) {
					id = ++iws.debugRequestId;
				}
				mirrorStream = iws.openDebugStream("request", id);
			}
			request.initInput(socket);
			response.attachSocket(socket);
			requestsLeft = iws.keepAliveRequests;
			keepAliveExpires = System.currentTimeMillis() + iws.keepAliveTimeoutMillis;
			// Ends when serveRequest gives false, the response is not keep-alive, or shutdown is
			// requested; the expiry restarts after each request.
			while (serveRequest() && keepAlive && !iws.shutdownRequested) {
				keepAliveExpires = System.currentTimeMillis() + iws.keepAliveTimeoutMillis;
			}
		} catch (InterruptedIOException ioe) {
			// the client sent nothing in time
		} catch (Exception e) {
			if (!iws.ignoreException(e)) {
				iws.log(e);
			}
		} finally {
			if (mirrorStream != null) {
				try {
					mirrorStream.close();
				} catch (Exception e) {
					// ignore
				}
				mirrorStream = null;
			}
			// released first, so a client that reconnects at once is not counted twice
			iws.releaseClient(socket);
			response.closeOutput();
			close(socket);
		}
	}

	/* serves one request; false when the connection has ended */
	private final boolean serveRequest() throws Exception {
		// Serves one request, resetting the state of the previous one on the same connection.
		long start = System.currentTimeMillis();
		// the streams count the whole connection: the access log takes this request's share
		long readBefore = request.inputStream.getBytesRead(), writtenBefore = response.outputStream.getBytesWritten();
		request.recycle();
		response.recycle();
		response.setStatus(200);
		response.location = null;
		request.pathInfo = null;
		request.authPassword = null;
		authenticated = false;
		realm = null;
		buffered = false;
		keepAlive = false;
		// The root context stands until the path is known, so an early error still has a context
		// and holder.
		context = ServletContextManager.getServletContext("/");
		holder = new ServletImpl(new ServletInstance(null, null, null), context);

		try {
			// Any result but 1 ends the connection with no answer.
			if (request.parseRequestLine() != 1) {
				return false;
			}
			// Keep-alive needs it allowed, a protocol version above 0 and no "Connection: close".
			keepAlive = keepAliveAllowed() && request.getServerProtocolVersion() > 0
				&& !"close".equalsIgnoreCase(request.getHeader("Connection"));

			// a session id sent in the path, as Response.encodeURL writes it
			String path = request.requestUri;
			String sessionId = null;
			int source = 1;
			// With sessionName "sid", "/a/b;sid=42" gives sessionId "42" and path "/a/b"; the 2
			// skips ';' and '='.
			int pos = path.indexOf(";" + iws.sessionName + "=");
			if (pos != -1) {
				sessionId = path.substring(pos + iws.sessionName.length() + 2);
				path = path.substring(0, pos);
			}
			// The undecoded path is kept for dispatching; the access check uses the decoded,
			// normalized one.
			String rawPath = path;
			path = Utils.normalizeURI(Utils.decodeURL(path));
			context = ServletContextManager.getServletContext(path);
			holder = new ServletImpl(new ServletInstance(null, null, null), context);

			// A session cookie overrides an id in the path; source 1 is the path, 2 the cookie.
			Cookie cookie = Utils.extractCookie(request.cookies, iws.sessionName);
			if (cookie != null) {
				sessionId = cookie.getValue();
				source = 2;
			}
			if (sessionId != null) {
				Session s = iws.sessionStore.getSession(context, sessionId);
				// A session that fails any check is dropped: the request goes on without one.
				if (s != null && s.isValid()
					&& (!iws.checkIpAddress || s.address.equals(socket.getInetAddress()))
					&& (!iws.checkSessionSource || s.sessionSource == source)) {
					s.updateLastAccessed();
					request.session = s;
					request.requestedSessionIdSource = source;
				}
			}

			if (!iws.securityEnabled || authorize(path)) {
				// A context uri "/app/" gives base "/app", so "/app/x" is dispatched as "/x".
				String base = context.uri.endsWith("/") ? context.uri.substring(0, context.uri.length() - 1) : context.uri;
				if (rawPath.startsWith(base)) {
					rawPath = rawPath.substring(base.length());
				}
				RequestDispatcherImpl dispatcher = context.findDispatcher(request.getServerName(), rawPath);
				if (dispatcher == null) {
					response.sendError(404);
				} else {
					request.servletPath = dispatcher.servletPath;
					request.pathInfo = dispatcher.pathInfo;
					dispatch(dispatcher.servlet);
				}
			}
		} catch (UnavailableException e) {
			response.sendError(503, Utils.escapeHtml(e.getMessage()));
		} catch (InterruptedIOException ioe) {
			// A timeout before the request line is read ends the connection silently.
			if (request.method == null) {
				return false;
			}
			sendError(ioe);
		} catch (IOException e) {
			// a broken connection gets no answer; Request's own 413 and 414 do
			if (response.statusCode < 400) {
				throw e;
			}
			sendError(e);
		} catch (Exception e) {
			sendError(e);
		}

		// Reached after errors too, so the unread body is released before the next request on the
		// connection.
		response.flush();
		request.releaseInput();

		if (iws.logger != null) {
			AccessLogEntry entry = new AccessLogEntry();
			entry.timestamp = start;
			entry.responseTime = System.currentTimeMillis() - start;
			entry.localAddress = request.getLocalAddr();
			entry.remoteAddress = request.getRemoteAddr();
			entry.remoteHost = request.getRemoteHost();
			entry.remoteUser = request.getRemoteUser();
			entry.host = request.getServerName();
			entry.port = request.getServerPort();
			entry.requestMethod = request.getMethod();
			entry.requestURI = request.getRequestURI();
			entry.baseURI = request.getRequestURI();
			entry.queryString = request.getQueryString();
			entry.protocol = request.getProtocol();
			entry.statusCode = response.statusCode;
			// The Content-Length header when set, else the bytes written for this request only.
			entry.contentLength = response.contentLengthHeader() < 0 ? response.outputStream.getBytesWritten() - writtenBefore : response.contentLengthHeader();
			entry.requestLength = request.getContentLength() < 0 ? request.inputStream.getBytesRead() - readBefore : request.getContentLength();
			entry.userAgent = request.getHeader("User-Agent");
			entry.referer = request.getHeader("Referer");
			iws.logger.log(entry);
		}
		return true;
	}

	/* a bad request, or the 413 or 414 that Request has set */
	private final void sendError(Exception e) throws Exception {
		// A status under 400 becomes 400; a committed response gets no error page.
		if (!response.committed) {
			response.sendError(response.statusCode < 400 ? 400 : response.statusCode, Utils.escapeHtml(e.getMessage()));
		}
	}

	/* resources.ini: computers first, then the Basic credentials of the users */
	private final boolean authorize(String path) throws Exception {
		String descriptor = RealmManager.lookupResource(path);
		if (descriptor == null) {
			return true;
		}
		Hashtable params = Utils.parseParameters(descriptor);
		String name = parameter(params, "realm");
		Realm r = null;
		try {
			r = RealmManager.loadRealm(name);
		} catch (Exception e) {
			// a realm that fails to load, a missing users.ini for one, answers 500 too
			iws.log(e);
		}
		if (r == null) {
			response.sendError(500);
			return false;
		}
		String method = request.getMethod();
		String computers = parameter(params, "computers");
		if (computers != null) {
			// 1 lets the computer in, 0 forbids it, any other result goes on to the credentials.
			int allowed = r.authenticateComputer(computers, request.getRemoteHost(), request.getRemoteAddr(), method);
			if (allowed == 1) {
				return true;
			} else if (allowed == 0) {
				response.sendError(403);
				return false;
			}
		}
		String authorization = request.getHeader("Authorization");
		String scheme = Constants.AUTH_SCHEME_BASIC + " ";
		if (authorization != null && authorization.regionMatches(true, 0, scheme, 0, scheme.length())) {
			// Malformed Base64 throws, and serveRequest answers that with 400.
			String credentials = new String(Base64.getDecoder().decode(authorization.substring(scheme.length()).trim()));
			int colon = credentials.indexOf(':');
			request.authType = Constants.AUTH_SCHEME_BASIC;
			// Split at the first colon, so a password may contain ':'; with no colon the password
			// is "".
			request.remoteUser = colon == -1 ? credentials : credentials.substring(0, colon);
			request.authPassword = colon == -1 ? "" : credentials.substring(colon + 1);
			if (r.authenticateUser(parameter(params, "users"), request.remoteUser, request.authPassword, method)) {
				authenticated = true;
				realm = r;
				request.addHeader("Remote-User", request.remoteUser);
				return true;
			}
		}
		response.setHeader("WWW-Authenticate", "Basic realm=\"" + name + "\"");
		response.sendError(401);
		return false;
	}

	/**
	 * First value of a parameter, or null when it is absent.
	 */
	private static final String parameter(Hashtable params, String name) {
		String[] values = (String[]) params.get(name);
		return values == null ? null : values[0];
	}

	/* runs the servlet, and with servlet_chaining each servlet that its content type names */
	private final void dispatch(ServletImpl servlet) throws Exception {
		ByteArrayOutputStream chain = null;
		InputStream input = request.inputStream.getInputStream();
		if (iws.servletChaining) {
			chain = new ByteArrayOutputStream();
			response.outputStream.setTarget(chain);
			buffered = true;
		}
		try {
			while (true) {
				holder = servlet;
				// A SingleThreadModel servlet runs one request at a time on its instance.
				if (servlet.servlet instanceof SingleThreadModel) {
					synchronized (servlet.servlet) {
						servlet.servlet.service(request, response);
					}
				} else {
					servlet.servlet.service(request, response);
				}
				if (!buffered) {
					break;
				}
				response.flush();
				String type = response.contentTypeHeader();
				String name = type == null ? null : ServletManager.findMimeType(type.split(";")[0].trim());
				if (name == null) {
					break;
				}
				servlet = ServletManager.loadServlet(context, name);
				if (servlet == null) {
					break;
				}
				// the body that this servlet left unread is skipped; the next one reads the output
				request.releaseInput();
				byte[] bytes = chain.toByteArray();
				request.inputStream.setInput(new ByteArrayInputStream(bytes));
				request.inputStream.setBytesAvailable(bytes.length);
				request.inputState = Request.STATE_NONE;
				request.reader = null;
				chain.reset();
				response.outputStream.setTarget(chain);
				response.writer = null;
				response.outputState = Response.STATE_NONE;
				// The next servlet writes a different body, so the old length must not stay.
				response.headers.remove("Content-Length");
			}
		} catch (UnavailableException e) {
			String name = servlet.config.servletName;
			// The delay is recorded by servlet name; a permanent one also unloads the servlet.
			ServletManager.delays.put(name, new Delay(e.getUnavailableSeconds()));
			if (e.isPermanent()) {
				ServletManager.unloadServlet(context, name);
			}
			if (!response.committed) {
				response.sendError(503);
			}
		} catch (ThreadDeath td) {
			// Rethrown so the thread really stops.
			throw td;
		} catch (Throwable t) {
			if (!response.committed) {
				response.sendException(t);
			} else {
				if (!iws.ignoreException(t)) {
					iws.log(t);
				}
				// Once committed no error can be sent, so the connection ends after this response.
				keepAlive = false;
			}
		}
		// The original input is restored and the collected bytes go to the socket: with buffered
		// still set, with a Content-Length of their size.
		if (chain != null) {
			request.releaseInput();
			request.inputStream.setInput(input);
			response.flush();
			byte[] bytes = chain.toByteArray();
			boolean whole = !buffered;
			buffered = false;
			response.attachSocket(socket);
			if (whole) {
				response.outputStream.writeBytes(bytes);
			} else {
				response.setContentLength(bytes.length);
				response.outputStream.write(bytes);
			}
		}
	}

	private static final void close(Socket s) {
		try {
			s.close();
		} catch (Exception e) {
			// ignore
		}
	}
}
