package stec.iws;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import stec.lang.DString;
import stec.lang.QuickSort;

/**
  * This class is an implementation of the interface
  * <b>javax.servlet.http.HttpServletRequest</b>.
  *
  */

public final class Request implements HttpServletRequest {
    /**
      * Auth type
      */
    protected String authType;
  
    protected String scratchString;
  
    protected String socket;
  
    /**
      * Remote user name
      */
    protected String remoteUser;

    /**
      * Password of the Basic credentials, set by RequestHandler
      */
    protected String authPassword;
  
    /**
      * Default locale name
      */
    protected String defaultLocale;

    /**
      * Remote host
      */
    protected String remoteHost;

    /**
      * Remote address
      */
    protected String remoteAddr;

    /**
      * Server name
      */
    protected String serverName;

    /**
      * Server port
      */
    protected int serverPort;

    /**
      * Method
      */
    protected String method;

    /**
      * Raw URI
      */
    protected String rawUri;

    /**
      * Request URI
      */
    protected String requestUri;

    /**
      * Query string
      */
    protected String queryString;

    /**
      * Servlet path
      */
    protected String servletPath;

    /**
      * Protocol
      */
    protected String protocol;

    /**
      * Local address
      */
    protected String localAddr;

    /**
      * Path info
      */
    protected String pathInfo;

    /**
      * Server protocol version in numeric format
      */
    protected int protocolVersion;

    /**
      * Locales.
      * This field is not part of JSDK API. It is used to keep the raw locales
      * specified in the <code>Accept-Language</code> header.
      */
    Vector locales = new Vector ();
    
    /**
      * Has locales been already parsed?
      */
    boolean localesParsed;
  
    /**
      * Charsets.
      * This field is not part of JSDK API. It is used to keep the raw chasrsets
      * specified in the <code>Accept-Charset</code> header.
      */
    Vector charsets = new Vector ();

    /**
      * Has charsets been already parsed?
      */
    boolean charsetsParsed;
  
    /**
      * Accepted types. This field is not part of JSDK API.
      * It is used to keep the raw mime types specified in the
      * <code>Accept</code> header.
      */
    String[] acceptTypes;
  
    /**
      * Has accept types been already parsed?
      */
    boolean acceptParsed;

    /**
      * Accepted encodings. This field is not part of JSDK API.
      * It is used to keep the raw encodings specified in the
      * <code>Accept-Encoding</code> header.
      */
    String[] acceptEncodings;

    /**
      * Has accept encoings been already parsed?
      */
    boolean encodingsParsed;
  
    /**
      * Attributes
      */
    protected Hashtable attributes = new Hashtable ();

    /**
      * Headers
      */
    protected Hashtable headers = new Hashtable ();

    /**
      * Parameters
      */
    protected Hashtable parameters;

    /**
      * Do the parameters still have to be parsed?
      */
    private boolean paramsPending = true;

    /**
      * Is InputStream used?
      */
    private boolean inputStreamUsed = false;

    /**
      * Cookies
      */
    protected Cookie[] cookies = null;

    /**
      * Servlet input stream
      */
    protected RequestInputStream inputStream;

    /**
      * Servlet reader
      */
    protected BufferedReader reader = null;
  
    /**
      * The requested session ID source.
      */
    protected int requestedSessionIdSource = 0;
  
    /**
      * Cached session object
      */
    protected Session session = null;
 
    /**
      * Input state
      */
    protected int inputState = STATE_NONE;
  
    /**
      * No input method called
      */
    protected static final int STATE_NONE = 0;

    /**
      * getReader method has been called but no getInputStream got called.
      */
    protected static final int STATE_READER = 1;

    /**
      * getInputStream method has been called but no getReader got called.
      */
    protected static final int STATE_STREAM = 2;
  
    /**
      * Corresponding request handler
      */
    protected RequestHandler handler;

    /**
      * Creates a new Request instance for the specified handler.
      */
    protected Request (RequestHandler handler) {
        this.handler = handler;
		inputStream = new RequestInputStream (this);
    }

    /**
      * Initialize Request object for the given socket.
      *
      * @exception Exception If an I/O error occurs.
      */
    protected final void initInput (Socket socket) throws Exception {
        // A negative buffer size buffers with the BufferedInputStream default, zero reads the
        // socket stream directly, and a positive value sets the buffer size.
        if (iws.inputBufferSize < 0) {
            inputStream.setInput (
                new BufferedInputStream (socket.getInputStream ()));
        } else if (iws.inputBufferSize == 0) {
            inputStream.setInput (socket.getInputStream ());
        } else {
            inputStream.setInput (
                new BufferedInputStream (socket.getInputStream (),
                iws.inputBufferSize));
        }
    }
  
    /**
      * Parse the incoming HTTP request line and its header lines.
      *
      * @return 0 if socket is at EOF, 1 if the request was read, -1 if the
      *         server is stopped
      * @exception Exception If an I/O error occurs.
      */
    protected final int parseRequestLine () throws Exception {
        int begin;
        int end;
        protocolVersion = 0;

        // Read the first line of the request
        String requestLine = inputStream.readHeader (true);
        // A null or an empty first line both mean the peer closed. The response is marked
        // committed so that nothing is written back.
        if (requestLine == null) {
        	handler.response.committed = true;
			return 0;
        } else if (requestLine.length () == 0) {
            handler.response.committed = true;
			return 0; // End of socket
		}

        // Parse the method
		begin = requestLine.indexOf (' ');
        if (begin == -1) {
    	    throw new Exception (iws.localStrings.getLocalString (
		        "err.invalid_request", requestLine));
		}
		method = requestLine.substring (0, begin);

        // Parse the URI and protocol
		end = requestLine.lastIndexOf (' ');
        if (end == -1) {
    	    throw new Exception (iws.localStrings.getLocalString (
		        "err.invalid_request", requestLine));
		} else if (begin == end) {
    	    throw new Exception (iws.localStrings.getLocalString (
		        "err.invalid_request", requestLine));
		}
        // The URI is everything between the first and the last space. With "GET /a?b=1 HTTP/1.1"
        // the method is "GET", the raw URI "/a?b=1" and the protocol "HTTP/1.1".
        rawUri = requestLine.substring (begin + 1, end);

        // check if query string was passed
        begin = rawUri.indexOf ('?');
        // Without a '?' queryString is left untouched; recycle sets it back to null between
        // requests.
        if (begin == -1) {
            requestUri = rawUri;
        } else {
            queryString = rawUri.substring (begin + 1);
            requestUri = rawUri.substring (0, begin);
        }
		protocol = requestLine.substring (end + 1);
        // Parse the protocol version number
        if (iws.serverProtocolVersion == -1) {
            protocolVersion = Utils.parseServerProtocolVersion (protocol);
        } else {
            protocolVersion = iws.serverProtocolVersion;
        }

        // check if requestUri is absolute, if yes then get abs path
        // from requestUri
        if (!requestUri.startsWith ("/")) {
            int index = requestUri.indexOf ("://");
            if (index != -1) {
                begin = requestUri.indexOf ('/', index + 3);
                if (begin == -1) {
                    requestUri = "/";
                } else {
                    requestUri = requestUri.substring (begin);
                }
            }
        }

        // Parse the rest and then reads header lines
        int headerCount = 1;
        // When the server stops while headers are still being read, the loop ends and -1 is
        // returned.
        while (!iws.shutdownRequested) {
            requestLine = inputStream.readHeader (false);
            // End of stream or the blank line ends the header block. Connection and Host values
            // are filled in only here, once every header is known.
            if (requestLine == null || requestLine.length () == 0) {
                InetAddress inetaddr = 
                    handler.socket.getLocalAddress ();
                localAddr = inetaddr.getHostAddress ();
                String name = getHeader ("Host");
                // Without a Host header the local interface gives the name and the default port is
                // assumed. A trailing dot of a fully qualified name is cut, so "host.example."
                // becomes "host.example".
                if (name == null) {
                    if (iws.dnsLookup) {
                        name = inetaddr.getHostName ();
                        if (name.endsWith (".")) {
                            name = name.substring (0, name.length () - 1);
                        }
                    } else {
                        name = localAddr;
                    }
                    serverPort = iws.port;
                } else {
                    // For "h:8080" the name is "h" and the port 8080. A port that is not a number
                    // leaves serverPort at -1, which getRequestURL replaces by the default port.
                    int idx = name.indexOf (':');
                    if (idx == -1) {
                        serverPort = iws.port;
                    } else {
                        String portString = name.substring (idx + 1);
                        try {
                            serverPort = Integer.parseInt (portString);
                        } catch (NumberFormatException nfe) {
                            serverPort = -1;
                        }
                        name = name.substring (0, idx);
                    }
                }
                serverName = name;
                inetaddr = handler.socket.getInetAddress ();
                remoteAddr = inetaddr.getHostAddress ();
                if (iws.dnsLookup)
                    remoteHost = inetaddr.getHostName ();
                else
                    remoteHost = remoteAddr;
                defaultLocale = iws.getDefaultLocale().toString();
                cookies = Utils.parseCookieHeader (getHeader ("Cookie"));

		        // getContentLength returns -1 when the header is absent or not a number, so the
		        // maximum is enforced only for a declared, parseable length.
		        inputStream.setBytesAvailable (getContentLength ());
                if (iws.maxRequestContentLength != -1) {
                    int contentLength = getContentLength ();
		            if ((contentLength != -1) &&
		                (contentLength > iws.maxRequestContentLength)) {
                        // Set status code to 413: Request Entity Too Large
		                handler.response.setStatus
                            (HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
                        throw new IOException (iws.localStrings.getLocalString (
                            "err.request_content_length_exceeds_maximum_request_content_length",
		                    String.valueOf (contentLength),
                            String.valueOf (iws.maxRequestContentLength)));
                    }
                }
                return 1;
            } else if (iws.maxRequestHeaderCount != -1) {
                headerCount++;
                if (headerCount > iws.maxRequestHeaderCount) {
                    // Set status code to 413: Request Entity Too Large
		            handler.response.setStatus
                        (HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
                    throw new IOException (iws.localStrings.getLocalString (
                        "err.request_header_count_exceeds_maximum_request_header_count",
		                String.valueOf (headerCount),
                        String.valueOf (iws.maxRequestHeaderCount)));
                }
            }

            // Parse a header line
            int colon = requestLine.indexOf (':');
            // Lines without a colon are skipped without error.
            if (colon != -1) {
                String headerName = requestLine.substring (0, colon);
                // Remote-User is reserved for the authenticated user name
                if (!toHeaderCase (headerName.trim ()).equals ("Remote-User")) {
                    addHeader (headerName,
                        requestLine.substring (colon + 1).trim ());
                }
            }            
        }
        return -1;
    }
  
    /**
      * Parse the locale information from the <code>Accept-Language</code>
      * header.
      */
    private final void parseAcceptLanguage () {
        // Parsed lazily on first use and only once per request; recycle clears the flag and the
        // vector.
        if (localesParsed) {
            return;
        }
    
        localesParsed = true;

        // Store the accumulated languages that have been requested in
        // a local collection, sorted by the quality value (so we can
        // add Locales in descending order)
        String accept = getHeader ("Accept-Language");
        if (accept == null) {
            locales.addElement (iws.defaultLocale);
            return;
        }

        // Group the values by their quality value
        Hashtable a = new Hashtable ();
        Vector v = new Vector ();
        int c = DString.dcount (accept, ',');
        for (int i = 0; i < c; i++) {
            String tok = DString.extract (accept, ',', i).trim ();
            double q = 1.0;
            // Only the exact text ";q=" is recognised. What follows it must parse as a number,
            // otherwise the entry gets quality 0 and is dropped below.
            int col = tok.indexOf (";q=");
            if (col != -1) {
                try {
                    q = (new Double (tok.substring (col + 3))).doubleValue ();
                } catch (NumberFormatException e) {
                    q = 0.0;
                }
                tok = tok.substring (0, col);
            }
            // Entries below 0.00005 are dropped, which includes zero and unparseable qualities.
            // The bare wildcard is dropped as well.
            if (q < 0.00005) continue; // Definitely don't want it!
            if (tok.equals ("*")) continue;
      
            // Split a tag like en-us into language and region
            String lang = null;
            String region = null;
            col = tok.indexOf ('-');
            // A tag like "en-us" gives Locale("en", "us"); a bare "fr" gives an empty region.
            if (col == -1) {
                lang = tok;
	            region = "";
            } else {
                lang = tok.substring (0, col);
	            region = tok.substring (col + 1);
            }
            Locale locale = new Locale (lang, region);
            Double qu = new Double (q);
            // Entries are grouped by equal quality. v records each distinct quality once, in the
            // order first seen, and each group keeps header order. For "de;q=0.5, en, fr" the
            // result is en, fr, de.
            Vector vec = (Vector) a.get (qu);
            if (vec == null) {
                vec = new Vector ();
                a.put (qu, vec);
                v.addElement (qu);
            }
            vec.addElement (locale);
        }

        // Sort Quality values
        if (v.size () > 1) {
            QualitySorter qs = new QualitySorter ();
            v = qs.sortVector (v);
        }

        // Process highest->lowest preference
        Enumeration qvals = v.elements ();
        while (qvals.hasMoreElements ()) {
            Vector langs = (Vector) a.get (qvals.nextElement ());
            Enumeration langel = langs.elements ();
            while (langel.hasMoreElements ()) {
                locales.addElement (langel.nextElement ());
            }
        }
        // The vector is never left empty, so getLocale can always read element 0.
        if (locales.size () == 0) {
            locales.addElement (iws.defaultLocale);
        }
    }
  
    /**
      * Parse the charset information from the <code>Accept-Charset</code>
      * header.
      */
    private final void parseAcceptCharset () {
        if (charsetsParsed) {
            return;
        }
    
        charsetsParsed = true;

        // Store the accumulated charsets that have been requested in
        // a local collection, sorted by the quality value (so we can
        // add Charsets in descending order)
        String accept = getHeader ("Accept-Charset");
        // ISO-8859-1 is used when no default charset is configured. The same fallback after
        // parsing keeps the vector non-empty for getCharset.
        if (accept == null) {
            if (iws.defaultCharset == null)
                charsets.addElement ("ISO-8859-1");
            else
                charsets.addElement (iws.defaultCharset);
            return;
        }

        // Group the values by their quality value
        Hashtable a = new Hashtable ();
        Vector v = new Vector ();
        int c = DString.dcount (accept, ',');
        for (int i = 0; i < c; i++) {
            String tok = DString.extract (accept, ',', i).trim ();
            double q = 1.0;
            int col = tok.indexOf (";q=");
            if (col != -1) {
                try {
                    q = (new Double (tok.substring (col + 3))).doubleValue ();
                } catch (NumberFormatException e) {
                    q = 0.0;
                }
                tok = tok.substring (0, col);
            }
            if (q < 0.00005) continue; // Definitely don't want it!
            if (tok.equals ("*")) continue;
            String charset = tok;
            Double qu = new Double (q);
            Vector vec = (Vector) a.get (qu);
            if (vec == null) {
                vec = new Vector ();
                a.put (qu, vec);
                v.addElement (qu);
            }
            vec.addElement (charset);
        }

        // Sort Quality values
        if (v.size () > 1) {
            QualitySorter qs = new QualitySorter ();
            v = qs.sortVector (v);
        }

        // Process highest->lowest preference
        Enumeration qvals = v.elements ();
        while (qvals.hasMoreElements ()) {
            Vector chars = (Vector) a.get (qvals.nextElement ());
            Enumeration charel = chars.elements ();
            while (charel.hasMoreElements ()) {
                charsets.addElement (charel.nextElement ());
            }
        }
        if (charsets.size () == 0) {
            if (iws.defaultCharset == null)
                charsets.addElement ("ISO-8859-1");
            else
                charsets.addElement (iws.defaultCharset);
        }
    }
  
    /**
      * Parse the avaiable mime types of the client.
      */
    private final void parseAccept () {
        if (acceptParsed) {
            return;
        }
    
        acceptParsed = true;

        // Store the accumulated mime types that have been requested in
        // a local collection, sorted by the quality value (so we can
        // add them in descending order)
        Vector v = new Vector ();
        String accept = getHeader ("Accept");
        // An absent header gives an empty array rather than null.
        if (accept == null) {
            acceptTypes = new String[0];
            return;
        }

        // Group the values by their quality value
        Hashtable a = new Hashtable ();
        Vector w = new Vector ();
        int c = DString.dcount (accept, ',');
        for (int i = 0; i < c; i++) {
            String tok = DString.extract (accept, ',', i).trim ();
            double q = 1.0;
            int col = tok.indexOf (";q=");
            if (col != -1) {
                try {
                    q = (new Double (tok.substring (col + 3))).doubleValue ();
                } catch (NumberFormatException e) {
                    q = 0.0;
                }
                tok = tok.substring (0, col);
            }
            if (q < 0.00005) continue; // Definitely don't want it!
            if (tok.equals ("*")) continue;
            // Both wildcard forms are skipped, so only concrete types are listed.
            if (tok.equals ("*/*")) continue;
            String type = tok;
            Double qu = new Double (q);
            Vector vec = (Vector) a.get (qu);
            if (vec == null) {
                vec = new Vector ();
                a.put (qu, vec);
                w.addElement (qu);
            }
            vec.addElement (type);
        }

        // Sort Quality values
        if (w.size () > 1) {
            QualitySorter qs = new QualitySorter ();
            w = qs.sortVector (w);
        }

        // Process highest->lowest preference
        Enumeration qvals = w.elements ();
        while (qvals.hasMoreElements ()) {
            Vector types = (Vector) a.get (qvals.nextElement ());
            Enumeration typeel = types.elements ();
            while (typeel.hasMoreElements ()) {
                v.addElement (typeel.nextElement ());
            }
        }

        // convert from Vector to String[]
        acceptTypes = toStringArray (v);
    }
  
    /**
      * Parse the avaiable encodings of the client.
      */
    private final void parseAcceptEncoding () {
        if (encodingsParsed) {
            return;
        }
    
        encodingsParsed = true;

        // Store the accumulated encodings that have been requested in
        // a local collection, sorted by the quality value (so we can
        // add them in descending order)
        Vector v = new Vector ();
        String accept = getHeader ("Accept-Encoding");
        if (accept == null) {
            acceptEncodings = new String[0];
            return;
        }

        // Group the values by their quality value
        Hashtable a = new Hashtable ();
        Vector w = new Vector ();
        int c = DString.dcount (accept, ',');
        for (int i = 0; i < c; i++) {
            String tok = DString.extract (accept, ',', i).trim ();
            double q = 1.0;
            int col = tok.indexOf (";q=");
            if (col != -1) {
                try {
                    q = (new Double (tok.substring (col + 3))).doubleValue ();
                } catch (NumberFormatException e) {
                    q = 0.0;
                }
                tok = tok.substring (0, col);
            }
            if (q < 0.00005) continue; // Definitely don't want it!
            if (tok.equals ("*")) continue;
            String type = tok;
            Double qu = new Double (q);
            Vector vec = (Vector) a.get (qu);
            if (vec == null) {
                vec = new Vector ();
                a.put (qu, vec);
                w.addElement (qu);
            }
            vec.addElement (type);
        }

        // Sort Quality values
        if (w.size () > 1) {
            QualitySorter qs = new QualitySorter ();
            w = qs.sortVector (w);
        }

        // Process highest->lowest preference
        Enumeration qvals = w.elements ();
        while (qvals.hasMoreElements ()) {
            Vector types = (Vector) a.get (qvals.nextElement ());
            Enumeration typeel = types.elements ();
            while (typeel.hasMoreElements ()) {
                v.addElement (typeel.nextElement ());
            }
        }

        // convert from Vector to String[]
        acceptEncodings = toStringArray (v);
    }
  
    /**
      * Copy the string elements of the vector into an array, keeping their
      * order.
      */
    private static final String[] toStringArray (Vector v) {
        int size = v.size ();
        String[] result = new String[size];
        for (int i = 0; i < size; i++) {
            result[i] = (String) v.elementAt (i);
        }
        return (result);
    }

    /**
      * Recycle the request
      */
    protected final void recycle () {
        // Returns the object to its empty state for the next request on this handler. Every
        // parsed-once flag must be cleared here, or the next request would see the previous
        // request's values.
        if (reader != null) {
            try {
                reader.close ();
            } catch (Exception e) {
                // ignore
            }
        }

        reader = null;

        // Deactivate the servlet input stream
        inputState = STATE_NONE;
	
        authType = null;
        scratchString = null;
        socket = null;
        remoteUser = null;
        defaultLocale = null;
        remoteHost = null;
        remoteAddr = null;
        serverName = null;
        serverPort = -1;
        method = null;
        rawUri = null;
        requestUri = null;
        queryString = null;
        servletPath = null;
        protocol = null;

        localAddr = null;
  
        locales.removeAllElements ();
        localesParsed = false;
  
        charsets.removeAllElements ();
        charsetsParsed = false;

        acceptTypes = null;
        acceptParsed = false;

        acceptEncodings = null;
        encodingsParsed = false;

        cookies = null;

        attributes.clear ();
        headers.clear ();
        parameters = null;

        paramsPending = true;
        inputStreamUsed = false;
  
        requestedSessionIdSource = 0;
        session = null;
    }

    /**
      * Return the authorization scheme
      */
    public final String getAuthType () {
        return authType;
    }

    /**
      * Return the set of basic authorized cookies.
      */
    public final Cookie[] getCookies () {
        return cookies;
    }

    /**
      * Return the specified header
      */
    public final String getHeader (String name) {
        // Header names are stored through toHeaderCase, so lookups ignore case. Repeated headers
        // keep all values and this returns the first.
        Object obj = headers.get (toHeaderCase (name));
        if (obj == null) {
            return null;
        }
        String values[] = (String[]) obj;
        return (values[0]);
    }

    /**
      * Return an integer header.
      */
    public final int getIntHeader (String name) throws NumberFormatException {
        String value = getHeader (name);
        if (value == null) {
            return (-1);
        } else {
            // A non-numeric value throws NumberFormatException here, unlike getContentLength,
            // which maps it to -1.
            return (Integer.parseInt (value));
        }
    }

    /**
      * Retrieves the value of the specified request header as a <code>long</code>
      * value that represents a <code>Date</code> object. Use this method with
      * headers that contain dates, such as <code>If-Modified-Since</code>.
      *
      * The date is returned as the number of milliseconds since
      * midnight, January 1 1970.
      */
    public final long getDateHeader (String name) {
        String value = getHeader (name);
        if (value == null)
            return (-1L);

        return Utils.parseHttpDate (value);
    }

    /**
      * Return a list of propietary headers.
      */
    public final Enumeration getHeaders (String name) {
        Object obj = headers.get (toHeaderCase (name));
        // Returns null, not an empty enumeration, for an absent header.
        if (obj == null)
            return null;

        String values[] = (String[]) obj;
        Vector v = new Vector (values.length);
        for (int i = 0; i < values.length; i++)
            v.addElement (values[i]);
        return (v.elements ());
    }

    /**
      * Return an Enumeration of the propietary header names.
      */
    public final Enumeration getHeaderNames () {
        return headers.keys ();
    }

    /**
      * Add an HTTP propietary header field.
      */
    protected final void addHeader (String name, String value) {
        Utils.addHeaderValue (headers, toHeaderCase (name), value);
    }

    /**
      * Return the method of the HTTP request
      */
    public final String getMethod () {
        return method;
    }

    /**
      * Return the extra path information
      */
    public final String getPathInfo () {
        return pathInfo;
    }

    /**
      * Return the physical path that corresponds with the path 
      * info of the request.
      */
    public final String getPathTranslated () {
        // Null when there is no path info or the path cannot be translated.
        if (pathInfo == null)
            return null;

        try {
            return Utils.translatePath (serverName, pathInfo);
        } catch (Exception e) {
            return null;
        }
    }

    /**
      * Retrieves the portion of the request URI that indicates
      * the context of the request. 
      * This includes the servlet context.
      */
    public final String getContextPath() {
        String path = handler.holder.config.servletContext.uri;
        // A trailing slash is removed: "/app/" gives "/app" and "/" gives the empty string.
        if (path.endsWith ("/"))
            return (path.substring (0, path.length () - 1));
        return (path);
    }

    /**
      * Return the query string of this request
      */
    public final String getQueryString () {
        return queryString;
    }
  
    /**
      * Return the user name
      */
    public final String getRemoteUser () {
        // The name is read from the Remote-User header only once the handler has authenticated the
        // request; parseRequestLine never stores a client-sent one.
        if (handler.authenticated) {
            return getHeader ("Remote-User");
        }
        return null;
    }
  
    /**
      * Returns a boolean indicating whether the authenticated user is included
      * in the specified logical "role".
      */
    public final boolean isUserInRole (String role) {
        if (handler.authenticated) {
            try {
                return handler.realm.checkGroup (role, getRemoteUser ());
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
  
    /**
      * Return the user principal of this request
      */
    public final Principal getUserPrincipal () {
        if (handler.authenticated && handler.realm != null) {
            return handler.realm.getPrincipal (getRemoteUser ());
        }
        return null;
    }
  
    /**
      * Return the requested session ID
      */
    public final String getRequestedSessionId () {
        return session == null ? null : session.id;
    }
  
    /**
      * Return the request URI
      */
    public final String getRequestURI () {
        return requestUri;
    }

    /** 
      * Returns the part of this request's URL from the protocol name up 
      * to the query string in the first line of the HTTP request.
      */
    public final StringBuffer getRequestURL() {
        String scheme = getScheme ();
        int port = getServerPort ();
        // A Host port that failed to parse (-1) falls back to the default port.
        if (port < 0)
            port = iws.port;
        StringBuffer url = new StringBuffer ();
        url.append (scheme);
        url.append ("://");
        url.append (getServerName ());
        if ((scheme.equals ("http") && (port != 80)) ||
            (scheme.equals ("https") && (port != Constants.HTTPS_PORT))) {
            url.append (':');
            url.append (port);
        }
        url.append (getRequestURI ());
        return (url);
    }
  
    /**
      * Return the servlet path of the request URI.
      */
    public final String getServletPath () {
        return servletPath;
    }
  
    /**
      * Return the HTTP session linked to this request
      */
    public final HttpSession getSession () {
        return getSession (true);
    }
  
    /**
      * Return the HTTP session linked to this request.
      * Creates a new one if specified.
      */
    public final HttpSession getSession (boolean create) {
        // Return the current session if it exists and is valid
        if (session != null) {
            // A cached session that is no longer valid is forgotten, so a new one can be created
            // if requested.
            if (session.isValid ()) {
                return session;
            }
            session = null;
        }
        // Return null if a new session should not be created
        // Otherwise, create a new session and return it
        if (create) {
            try {
                session = iws.sessionStore.createSession (handler);
                return session;
            } catch (Exception e) {
                // Creation failures are logged and reported as null rather than thrown.
                iws.logger.log (
                    iws.localStrings.getLocalString (
                    "err.unable_to_create_session", e.getMessage ()));
                return null;
            }
        }
        return null;
    }
  
    /**
      * Is the session ID specified in this request valid?  If there is not
      * requested session, return false.
      */
    public final boolean isRequestedSessionIdValid () {
        HttpSession hsession = session;
        // Save the effort of getting the session if we have null
        if (hsession == null) {
            return false;
        }
        // Goes through getSession(false), so an invalidated session also clears the cached
        // reference.
        hsession = getSession (false);
        return (hsession != null) ? true : false;
    }
  
    /**
      * Is the request ID passed in a cookie?
      */
    public final boolean isRequestedSessionIdFromCookie () {
        // requestedSessionIdSource is 2 for a cookie, 1 for the URL and 0 when no ID was
        // requested.
        return requestedSessionIdSource == 2;
    }
  
    /**
      * Synonym for isRequestedSessionIdFromURL
      */
    public final boolean isRequestedSessionIdFromUrl () {
        return isRequestedSessionIdFromURL ();
    }
  
    /**
      * Is the session ID encoded in the URL?
      */
    public final boolean isRequestedSessionIdFromURL () {
        return requestedSessionIdSource == 1;
    }
  
    /**
      * Return the object bound with the specified name in this request
      */
    public final Object getAttribute (String name) {
        return attributes.get (name);
    }

    /**
      * Return an Enumeration of string objects containing the
      * names of the attributes available to this request. 
      */
    public final Enumeration getAttributeNames () {
        return attributes.keys ();
    }

    /**
      * Stores an attribute in the request. Attributes are reset between 
      * requests.
      */
    public final void setAttribute (String name, Object o) {
        attributes.put (name, o);
    }
  
    /**
      * Removes the named attribute from this request.
      */
    public final void removeAttribute (String name) {
        attributes.remove (name);
    }
  
    /**
      * Return the preferred Locale that the client will accept content in.
      */
    public final Locale getLocale () {
        parseAcceptLanguage ();
        // parseAcceptLanguage always leaves at least one locale, so element 0 exists.
        return ((Locale) locales.elementAt (0));
    }
  
    /**
      * Return the set of preferred Locales that the client will accept content
      * in.
      */
    public final Enumeration getLocales () {
        parseAcceptLanguage ();
        return (locales.elements ());
    }

    /**
      * Return the Vector of preferred Locales that the client will accept 
      * content in.
      */
    protected final Vector getLocaleVector () {
        parseAcceptLanguage ();
        return (locales);
    }
  
    /**
      * Return the preferred charset which an encoding scheme should be used.
      */
    public final String getCharset () {
        parseAcceptCharset ();
        // parseAcceptCharset always leaves at least one charset, so element 0 exists.
        return ((String) charsets.elementAt (0));
    }
  
    /**
      * Return the set of preferred charsets.
      */
    public final Enumeration getCharsets () {
        parseAcceptCharset ();
        return (charsets.elements ());
    }

    /**
      * Return the Vector of preferred charsets.
      */
    protected final Vector getCharsetVector () {
        parseAcceptCharset ();
        return (charsets);
    }
  
    /**
      * Return the character encoding of the request.
      */
    public final String getCharacterEncoding () {
        String defEnc;
        if (iws.defaultCharset == null)
            defEnc = "ISO-8859-1";
        else
            defEnc = iws.defaultCharset;
        // The charset comes from the Content-Type header, else the configured default, else
        // ISO-8859-1.
        return Utils.parseCharacterEncoding (getContentType (), defEnc);
    }

    /**
      * Return the accepted mime types of the client.
      */
    protected final String[] getAcceptTypes () {
        parseAccept ();
        return (acceptTypes);
    }
  
    /**
      * Return the accepted encodings of the client.
      */
    protected final String[] getAcceptEncodings () {
        parseAcceptEncoding ();
        return (acceptEncodings);
    }
  
    /**
      * Return the content length of the request.
      */
    public final int getContentLength () {
        String value = getHeader ("Content-Length");
        if (value == null)
            return (-1);
        try {
            return (Integer.parseInt (value));
        } catch (NumberFormatException e) {
            return (-1);
        }
    }
  
    /**
      * Return the content type of the request.
      */
    public final String getContentType () {
        return getHeader ("Content-Type");
    }
  
    /**
      * Return the address of the interface the request was recieved on
      */
    public final String getLocalAddr () {
        return localAddr;
    }
  
    /**
      * Return the servlet input stream
      */
    public final ServletInputStream getInputStream () throws IOException {
        // getInputStream and getReader exclude each other. Repeated calls to the same one are
        // allowed.
        if (inputState == STATE_READER) {
            throw new IllegalStateException (iws.localStrings.getLocalString (
                "err.has_already_been_called", "getReader()"));
        }
        inputState = STATE_STREAM;
        inputStreamUsed = true;
        return (inputStream);
    }

    /**
      * Parse the query string, store them as a Hashtable, then they are not
      * parsed again in doPost.
      */
    private final void parseQueryString (String charset) {
        if (queryString == null) {
            parameters = new Hashtable (1);
        } else {
            parameters = Utils.decodeParameters (Utils.getParameters (this), charset);
        }
    }

    /**
      * Decode the parameters passed to a servlet by the POST method and store
      * them (the GET method stored them as well already).
      */
    private final void parseParameters () {
        // Runs once per request, and again when a RequestDispatcher has set parameters to null for
        // its target's query string (or restored the null of a caller that had not parsed them).
        // The flag is cleared first, so a failure below is not retried on the next call.
        if (paramsPending == true || parameters == null) {
            paramsPending = false;
        } else {
            return;
        }

        ServletInputStream in;
        String method = getMethod ();
        // Parameters are decoded with the charset that the Content-Type declares, else the
        // client's preferred Accept-Charset, falling back to the configured default.
        String charset = Utils.parseCharacterEncoding (getContentType (), getCharset ());
        if (charset == null) {
            charset = iws.defaultCharset;
        }
        if (method.equals ("GET")) {
            parseQueryString (charset);
        } else if (method.equals ("POST")) {
            parseQueryString (charset);
            // If the servlet already took the body through getInputStream or getReader, or it is
            // of a declared type other than a form, only the query string parameters are available.
            String type = getContentType ();
            if (inputStreamUsed || (type != null &&
                !type.toLowerCase ().startsWith ("application/x-www-form-urlencoded"))) {
                return;
            }
            // Marked before reading so the body is never decoded twice.
            inputStreamUsed = true;
            try {
                in = getInputStream ();
            } catch (Exception e) {
                return;
            }
            Hashtable ps = Utils.decodeParameters (in, getContentLength (),
                charset);
            // Body parameters are merged with those from the query string.
            parameters = Utils.mergeParameters (ps, parameters);
        } else {
            parseQueryString (charset);
        }
    }
  
    /**
      * Set the parameters.
      */
    public final void setParameters (Hashtable params) {
        parameters = params;
    }

    /**
      * Get a parameter based on the name
      */
    public final String getParameter (String name) {
        parseParameters ();
        Object obj = parameters.get (name);
        if (obj == null) {
            return null;
        }
        String[] values = (String[]) obj;
        return values[0];
    }

    /**
      * Return an Enumeration of strings containing
      * parameter names.
      */
    public final Enumeration getParameterNames() {
        parseParameters ();
        return (parameters.keys ());
    }
  
    /**
      * Obtain all the parameters
      */
    public final String[] getParameterValues (String name) {
        parseParameters ();
        Object obj = parameters.get (name);
        if (obj == null) {
            return null;
        }
        return (String[]) obj;
    }
  
    /**
      * Return the protocol of the request.
      */
    public final String getProtocol () {
        return protocol;
    }

    public int getServerProtocolVersion () {
        return protocolVersion;
    }

    /**
     * Overwrites the numeric protocol version set from the request line.
     */
    public void getServerProtocolVersion (int version) {
        protocolVersion = version;
    }
  
    /**
      * Returns the request input stream reader
      */
    public final BufferedReader getReader () throws IOException {
        if (inputState == STATE_STREAM) {
            throw new IllegalStateException (iws.localStrings.getLocalString (
                "err.has_already_been_called", "getInputStream()"));
        }
        // The reader is built once and returned on later calls. Its encoding comes from the
        // charset in Content-Type, else the configured default, else ISO-8859-1.
        if (reader == null) {
            String charset = getCharacterEncoding ();
            if (charset == null) {
                if (iws.defaultCharset == null)
                    charset = "ISO-8859-1";
                else
                    charset = iws.defaultCharset;
            }
            reader = new BufferedReader (
                new InputStreamReader (inputStream,
                    Utils.parseCharacterEncoding (getContentType (), charset)));
            inputState = STATE_READER;
            inputStreamUsed = true;
        }
        return (reader);
    }
  
    /**
      * Return the real path of the specified virtual path
      */
    public final String getRealPath (String path) {
        try {
            return Utils.translatePath (serverName, path);
        } catch (IOException e) {
            return null;
        }
    }
  
    /**
      * Return the address where the client is remote.
      */
    public final String getRemoteAddr() {
        return remoteAddr;
    }
  
    /**
      * Return the name of the host where the client is remote
      */
    public final String getRemoteHost() {
        return remoteHost;
    }
  
    /**
      * Return the protocol scheme of the request.
      * The current values can be "http" and "https".
      */
    public final String getScheme () {
        if (isSecure ())
            return "https";
        else
            return "http";
    }

    /**
      * Returns a boolean indicating whether this request was made using a secure
      * channel, such as HTTPS.
      */
    public final boolean isSecure () {
        return (iws.sslEnabled);
    }

    /**
      * Returns a request dispatcher that wraps the resource at the given path.
      */
    public final RequestDispatcher getRequestDispatcher (String path) {
        ServletContextImpl wrapperContext =
            handler.holder.config.servletContext;
        int slash = -1;
        if (Utils.isAbsolute (path)) {
            path = Utils.normalizeURI (path);
        } else {
            // A relative path is resolved against the directory of the servlet path, with the
            // context URI cut off. With context "/app" and servlet path "/app/dir/s", "x" is
            // joined to "/dir".
            slash = servletPath.lastIndexOf ('/');
            String base;
            if (slash == -1)
                base = Utils.concatURIs ("/", path);
            else
                base = Utils.concatURIs (servletPath.substring (
                    Math.min (wrapperContext.uri.length (), slash), slash), path);
            path = Utils.normalizeURI (base);
        }
        return wrapperContext.getRequestDispatcher (serverName, path);
    }

    /** 
      * Return the server name
      */
    public final String getServerName () {
        return serverName;
    }
  
    /** 
      * Return the server port
      */
    public final int getServerPort () {
        return serverPort;
    }

    /** 
      * Convert a header name to the actual header case.
      */
    protected static final String toHeaderCase (String name) {
        // Upper-cases the first letter and every letter after a hyphen, and lower-cases the rest:
        // "content-TYPE" becomes "Content-Type".
        StringBuffer buf = new StringBuffer ();
        boolean nextUpper = true;
        int size = name.length ();
        for (int i = 0; i < size; i++) {
            char ch = name.charAt (i);
            if (nextUpper)
                ch = Character.toUpperCase (ch);
            else
                ch = Character.toLowerCase (ch);
            buf.append (ch);
            if (ch == '-') {
                nextUpper = true;
            } else
                nextUpper = false;
        }
        return buf.toString ();
    }
  
    /**
      * Gets the socket
      *
      * @return The socket
      */
    public final Socket getSocket () {
        return handler.socket;
    }

    /** 
      * Used to release the ServletInputStream and any resources
      * associated with it
      */
    protected final void releaseInput () {
        if (inputStream != null) {
            // Failures on release are ignored so that cleanup can continue.
            try {
                while (inputStream.skip (inputStream.getBytesAvailable ()) > 0) ;
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
      * Sorts quality values in descending order.
      */
    final class QualitySorter extends QuickSort {
        public final Vector sortVector (Vector array) {
            return (Vector) super.sort (array);
        }

        /**
         * Sorts in descending order. Values that are neither smaller nor larger, such as NaN or
         * 0.0 against -0.0, are ordered by their bit patterns so the comparison stays consistent.
         */
        public final int compare (Object o1, Object o2) {
            double v1 = ((Double) o1).doubleValue ();
            double v2 = ((Double) o2).doubleValue ();
            if (v1 < v2) {
                return 1;
            } else if (v1 > v2) {
                return -1;
            } else {
                long r1 = Double.doubleToLongBits (v1);
                long r2 = Double.doubleToLongBits (v2);

                if (r1 == r2) {
                    return 0;
                } else {
                    return (r1 < r2) ? 1 : -1;
                }
            }
        }

        public final int count (Object array) {
            return ((Vector) array).size ();
        }

        public final Object extract (Object array, int index) {
            return ((Vector) array).elementAt (index);
        }

        public final void replace (Object array, int index, Object value) {
            ((Vector) array).setElementAt (value, index);
        }
    } // QualitySorter class
}
