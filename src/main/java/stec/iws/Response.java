/*
 * Builds the HTTP response for one request handler by collecting status, headers, cookies and
 * locale, then writing them ahead of the body through a single ResponseOutputStream. That stream
 * calls commit before its first write, flush or close, so the status line, headers and Set-Cookie
 * lines always precede content. Output is used either as a byte stream or as a PrintWriter over
 * that stream, never both, and outputState records which one was chosen. In buffered handler mode
 * the stream target is a ByteArrayOutputStream and commit writes nothing, which lets resetBuffer
 * discard content and lets error pages replace it. commit also decides keep-alive from the
 * protocol version, the handler's limits, the Connection header and Content-Length, and recycle
 * clears per-request state for reuse.
 */
package stec.iws;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import stec.lang.DString;

public final class Response
  implements HttpServletResponse
{
  /**
   * Created once in the constructor; attachSocket, initOutputStream and resetBuffer only swap its
   * target.
   */
  protected ResponseOutputStream outputStream;
  protected PrintWriter writer = null;
  protected static final int STATE_NONE = 0;
  protected static final int STATE_WRITER = 1;
  protected static final int STATE_STREAM = 2;
  /**
   * getWriter and getOutputStream each refuse to run once the other has set this;
   * sendErrorResponse sets it back to STATE_NONE so the error page can open a writer.
   */
  protected int outputState = STATE_NONE;
  /**
   * commit turns this into the status-line text through getErrorTitle; sendException treats any
   * value below 400 as not yet an error.
   */
  protected int statusCode;
  protected boolean committed = false;
  /**
   * Maps a header name to a String[] of values; getHeader returns the first value and commit
   * writes one line per value, with keys compared case-sensitively.
   */
  protected Hashtable headers = new Hashtable();
  protected Vector cookies = new Vector();
  protected String location = null;
  /**
   * Negative means a BufferedOutputStream with its default size, zero means the raw socket stream,
   * and a positive value is the buffer size.
   */
  protected int bufferSize;
  protected RequestHandler handler;
  protected Locale locale = iws.defaultLocale;
  protected boolean sessionIdEnabled = true;
  /**
   * Used only by setDateHeader; addDateHeader builds its own formatter instead of sharing this
   * one.
   */
  private SimpleDateFormat dateFormat;

  protected Response(RequestHandler handler)
  {
    this.handler = handler;
    outputStream = new ResponseOutputStream(this);
    dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    bufferSize = iws.outputBufferSize;
  }

  protected final void attachSocket(Socket socket)
    throws IOException
  {
    // Same three-way choice as initOutputStream, driven by the configured default size.
    if (bufferSize < 0)
      outputStream.setTarget(new BufferedOutputStream(socket.getOutputStream()));
    else if (bufferSize == 0)
      outputStream.setTarget(socket.getOutputStream());
    else
      outputStream.setTarget(new BufferedOutputStream(socket.getOutputStream(), bufferSize));
  }

  private final void initOutputStream()
    throws IOException
  {
    // The socket is rewrapped only when setBufferSize changed the size away from the configured
    // default and the handler is not buffering into memory; for example, setBufferSize(0) makes
    // writes go straight to the socket stream.
    if ((bufferSize != iws.outputBufferSize) && (!handler.buffered))
    {
      if (bufferSize < 0)
        outputStream.setTarget(new BufferedOutputStream(handler.socket.getOutputStream()));
      else if (bufferSize == 0)
        outputStream.setTarget(handler.socket.getOutputStream());
      else
        outputStream.setTarget(new BufferedOutputStream(handler.socket.getOutputStream(), bufferSize));
    }
  }

  public final void flush()
    throws IOException
  {
    // The writer is flushed first so its encoded characters reach outputStream before that stream
    // flushes; either flush commits the headers.
    if (writer != null)
      writer.flush();
    if (this.outputStream != null)
      this.outputStream.flush();
  }

  protected final void recycle()
  {
    // Closing the writer also closes outputStream through it, which commits and flushes but leaves
    // the target open; any failure is ignored so the reset still happens.
    if (writer != null)
    {
      try
      {
        writer.close();
      }
      catch (Exception e)
      {
      }
    }
    // statusCode, location and the stream target are not touched here.
    writer = null;
    outputState = STATE_NONE;
    bufferSize = iws.outputBufferSize;
    cookies.removeAllElements();
    headers.clear();
    committed = false;
    locale = iws.defaultLocale;
    sessionIdEnabled = true;
  }

  public final void addCookie(Cookie cookie)
  {
    cookies.addElement(cookie);
  }

  public final boolean containsHeader(String name)
  {
    return headers.containsKey(name);
  }

  public final String encodeRedirectUrl(String url)
  {
    return encodeRedirectURL(url);
  }

  public final String encodeRedirectURL(String url)
  {
    // An empty url makes charAt(0) throw StringIndexOutOfBoundsException; a url starting with '#'
    // is returned unchanged.
    if (url.charAt(0) == '#')
      return url;
    if (handler.request.session == null)
      return url;
    if (handler.request.session.sessionSource != 1)
      return url;
    if (!handler.request.session.isValid())
      return url;
    try
    {
      URL u = new URL(url);
      if (!u.getProtocol().equalsIgnoreCase(handler.request.getScheme()))
        return url;
      if (!u.getHost().equalsIgnoreCase(handler.request.getServerName()))
        return url;
      if ((u.getPort() == -1 ? u.getDefaultPort() : u.getPort()) != iws.port)
        return url;
    }
    catch (MalformedURLException e)
    {
    }
    return appendSessionId(url);
  }

  public final String encodeUrl(String url)
  {
    return encodeURL(url);
  }

  public final String encodeURL(String url)
  {
    // Unlike encodeRedirectURL there is no host or scheme check, so any url gets the id once the
    // session checks pass.
    if (handler.request.session == null)
      return url;
    if (handler.request.session.sessionSource != 1)
      return url;
    if (!handler.request.session.isValid())
      return url;
    return appendSessionId(url);
  }

  // Inserts ";<session cookie name>=<id>" into the path part, before fragment and query.
  private final String appendSessionId(String url)
  {
    String base = url;
    String query = "";
    String fragment = "";
    // The query is split off at the first '?', and the fragment is then searched only in what
    // remains; e.g. "a#f?q" gives base "a", fragment "#f", query "?q" and the result "a;S=id#f?q"
    // when the session name is S.
    int i = base.indexOf('?');
    if (i != -1)
    {
      base = url.substring(0, i);
      query = url.substring(i);
    }
    i = base.indexOf('#');
    if (i != -1)
    {
      fragment = base.substring(i);
      base = base.substring(0, i);
    }
    if (base.length() > 0)
    {
      // If a ';' is followed anywhere by the session name, everything from that ';' is dropped, so
      // "/x;S=old" becomes "/x" before the new id is added instead of carrying two ids.
      i = base.indexOf(';');
      if (i != -1)
        if (base.indexOf(iws.sessionName, i) != -1)
          base = base.substring(0, i);
    }
    StringBuffer newURL = new StringBuffer(base);
    // An empty base, as in "?q" or "#f", gets no id; only the fragment and query are rebuilt.
    if (newURL.length() > 0)
    {
      newURL.append(';');
      newURL.append(iws.sessionName);
      newURL.append('=');
      newURL.append(handler.request.session.id);
    }
    newURL.append(fragment);
    newURL.append(query);
    return newURL.toString();
  }

  public final void sendRedirect(String location)
    throws IOException
  {
    // The Location header survives sendErrorResponse, which removes only content headers; location
    // is kept for %location% in message templates.
    setHeader("Location", location);
    this.location = location;
    sendErrorResponse(SC_MOVED_TEMPORARILY, null);
  }

  public final void sendRedirect(String location, boolean permanent)
    throws IOException
  {
    setHeader("Location", location);
    this.location = location;
    sendErrorResponse(permanent ? SC_MOVED_PERMANENTLY : SC_MOVED_TEMPORARILY, null);
  }

  public final void sendError(int code)
    throws IOException
  {
    sendErrorPage(code, null);
  }

  public final void sendError(int code, String message)
    throws IOException
  {
    sendErrorPage(code, message);
  }

  protected final void sendException(Throwable t)
    throws IOException
  {
    // A failing logger must not stop the error page from being sent.
    try
    {
      iws.logger.log(t);
    }
    catch (Exception e)
    {
    }
    // A status already at 400 or above is kept, e.g. 404 stays 404, while 200 becomes 500.
    if (statusCode < 400)
      statusCode = SC_INTERNAL_SERVER_ERROR;
    sendErrorPage(statusCode, Utils.escapeHtml(t.toString()));
  }

  protected final void sendErrorPage(int code, String message)
    throws IOException
  {
    sendErrorResponse(code, message);
  }

  private final String replaceErrorVariables(int code, String msg)
  {
    // Text without '%' is returned as is, skipping the replacements.
    if (msg.indexOf('%') == -1)
      return msg;
    msg = DString.replace(msg, "%error%", String.valueOf(code));
    // replaceVariable turns a null value into an empty string, so absent request data leaves no
    // placeholder text behind.
    msg = replaceVariable(msg, "%auth_type%", Utils.escapeHtml(handler.request.authType));
    msg = replaceVariable(msg, "%auth_user%", Utils.escapeHtml(handler.request.remoteUser));
    msg = replaceVariable(msg, "%auth_password%", Utils.escapeHtml(handler.request.authPassword));
    msg = replaceVariable(msg, "%https%", handler.request.isSecure() ? "on" : "off");
    msg = replaceVariable(msg, "%location%", location);
    msg = replaceVariable(msg, "%instance_id%", handler.request.session == null ? null : handler.request.session.id);
    msg = replaceVariable(msg, "%server_software%", iws.serverSoftware);
    msg = replaceVariable(msg, "%remote_host%", Utils.escapeHtml(handler.request.remoteHost));
    msg = replaceVariable(msg, "%remote_addr%", handler.request.remoteAddr);
    msg = replaceVariable(msg, "%server_name%", Utils.escapeHtml(handler.request.serverName));
    msg = replaceVariable(msg, "%server_port%", String.valueOf(handler.request.serverPort));
    msg = replaceVariable(msg, "%request_method%", Utils.escapeHtml(handler.request.method));
    msg = replaceVariable(msg, "%request_uri%", Utils.escapeHtml(handler.request.requestUri));
    msg = replaceVariable(msg, "%query_string%", Utils.escapeHtml(handler.request.queryString));
    msg = replaceVariable(msg, "%script_name%", Utils.escapeHtml(handler.request.servletPath));
    msg = replaceVariable(msg, "%server_protocol%", handler.request.protocol);
    msg = replaceVariable(msg, "%path_translated%", Utils.escapeHtml(handler.request.getPathTranslated()));
    msg = replaceVariable(msg, "%local_addr%", handler.request.localAddr);
    return msg;
  }

  private static final String replaceVariable(String original, String varName, String replacement)
  {
    if (replacement == null)
      replacement = "";
    return DString.replace(original, varName, replacement);
  }

  private final String getErrorMessage(int httpCode)
  {
    // Entries are looked up by the numeric code as a string; an unknown code falls back to the 500
    // entry and then to the localized "err.server_error" text given the code.
    Object obj = iws.messages.get(String.valueOf(httpCode));
    if (obj == null)
    {
      obj = iws.messages.get(String.valueOf(SC_INTERNAL_SERVER_ERROR));
      if (obj == null)
        obj = iws.localStrings.getLocalString("err.server_error", String.valueOf(httpCode));
    }
    return (String)obj;
  }

  private final String getErrorDescription(int httpCode)
  {
    String message = getErrorMessage(httpCode);
    // An entry "A;B" yields description "B"; without a ';' the whole entry is used.
    int idx = message.indexOf(';');
    if (idx != -1)
      message = message.substring(idx + 1);
    return replaceErrorVariables(httpCode, message);
  }

  private final String getErrorTitle(int httpCode)
  {
    String title = getErrorMessage(httpCode);
    // An entry "A;B" yields title "A"; without a ';' the whole entry is used.
    int idx = title.indexOf(';');
    if (idx != -1)
      title = title.substring(0, idx);
    return replaceErrorVariables(httpCode, title);
  }

  private final void sendErrorResponse(int httpCode, String errMessage)
    throws IOException
  {
    // Throws IllegalStateException when headers were already sent and the handler is not
    // buffering, so an error page cannot follow committed output.
    resetBuffer();
    outputState = STATE_NONE;
    // Content headers from the failed response are removed so the error page's own type, language
    // and length apply; Location and queued cookies are kept.
    headers.remove("Vary");
    headers.remove("Date");
    headers.remove("Content-Type");
    headers.remove("Content-Language");
    headers.remove("Content-Length");
    headers.remove("Content-Encoding");
    headers.remove("Last-Modified");
    headers.remove("Accept-Ranges");
    headers.remove("ETag");
    headers.remove("Content-Range");
    // Any error status of 400 or more ends the connection after this response.
    if (httpCode > 399)
      handler.keepAlive = false;
    StringBuffer contentType = new StringBuffer("text/html");
    if (iws.defaultCharset != null)
    {
      contentType.append("; charset=");
      contentType.append(iws.defaultCharset);
    }
    setContentType(contentType.toString());
    if (iws.defaultLanguage != null)
      setHeader("Content-Language", iws.defaultLanguage);
    // The page comes from the messagesHtml template, with %error% replaced by the title and
    // %message% by the caller's text or, when that is null, the entry's description.
    String body = new String(iws.messagesHtml);
    body = DString.replace(body, "%error%", getErrorTitle(httpCode));
    if (errMessage == null)
      errMessage = getErrorDescription(httpCode);
    body = DString.replace(body, "%message%", errMessage);
    setStatus(httpCode);
    // The length is counted in the charset just set in Content-Type, the same one getWriter uses,
    // so the header matches the encoded bytes.
    setContentLength(body.getBytes(getCharacterEncoding()).length);
    getWriter().write(body);
  }

  protected final void commit()
    throws IOException
  {
    // In buffered mode nothing is written yet, so the response can still be reset; otherwise
    // headers go out only once.
    if (handler.buffered)
      return;
    if (committed)
      return;
    committed = true;
    // The status line is the protocol followed by the title part of the messages entry for
    // statusCode.
    if (handler.request.getServerProtocolVersion() > 0)
      outputStream.writeString("HTTP/1.1 ");
    else
      outputStream.writeString("HTTP/1.0 ");
    outputStream.writeLine(getErrorTitle(statusCode));
    if (!iws.obscureServer)
    {
      outputStream.writeString("Server: ");
      outputStream.writeLine(iws.serverSoftware);
    }
    // Keep-alive survives only if the handler allows it, the flag is still set and the request
    // used protocol version above 0.
    if ((!handler.keepAliveAllowed()) || (!handler.keepAlive) || (handler.request.getServerProtocolVersion() <= 0))
    {
      handler.keepAlive = false;
    }
    else
    {
      // A timeout of -1 disables the expiry check.
      if ((iws.keepAliveTimeout != -1) && (handler.keepAliveExpires < System.currentTimeMillis()))
      {
        handler.keepAlive = false;
      }

      // requestsLeft of -1 means unlimited; otherwise each commit uses one, e.g. 0 becomes -1 and
      // this response closes the connection.
      if (handler.requestsLeft != -1)
      {
        handler.requestsLeft -= 1;
        if (handler.requestsLeft < 0)
          handler.keepAlive = false;
      }
      String connHeader = getHeader("Connection");
      if ((connHeader != null) && (connHeader.equalsIgnoreCase("close")))
        handler.keepAlive = false;
      // Without a parsable Content-Length the client can only find the end of the body when the
      // connection closes.
      if ((handler.keepAlive) && (contentLengthHeader() < 0))
        handler.keepAlive = false;
    }
    if (handler.keepAlive)
      setHeader("Connection", "Keep-Alive");
    else
      setHeader("Connection", "Close");
    // Header order follows Hashtable enumeration; CR and LF are stripped from names and values so
    // none can start a new header line.
    for (Enumeration e = headers.keys(); e.hasMoreElements(); )
    {
      String hName = (String)e.nextElement();
      String[] vals = (String[])headers.get(hName);
      for (int i = 0; i < vals.length; i++)
      {
        outputStream.writeString(stripLineBreaks(hName));
        outputStream.writeString(": ");
        outputStream.writeLine(stripLineBreaks(vals[i]));
      }
    }
    if (sessionIdEnabled)
    {
      // With no session the session cookie is expired, and in a cluster the server-id cookie as
      // well.
      if (handler.request.session == null)
      {
        expireCookie(iws.sessionName);
        if (iws.isClustered())
          expireCookie("iwsServerID");
      }
      else if (handler.request.session.isValid())
      {
        // A session whose source is 1 gets no cookie here; other valid sessions get the session
        // cookie.
        if (handler.request.session.sessionSource != 1)
          Utils.addCookie(handler, cookies, iws.sessionName, handler.request.session.id);
        if (iws.isClustered())
          if ((iws.sessionStore.isDistributed()) && (handler.request.session.canSerialize()))
          {
            expireCookie("iwsServerID");
          }
          else
          {
            Cookie idCookie = Utils.extractCookie(handler.request.cookies, "iwsClusterID");
            if (idCookie != null)
              Utils.addCookie(handler, cookies, "iwsServerID", idCookie.getValue());
          }
      }
      else {
        expireCookie(iws.sessionName);
        if (iws.isClustered())
          expireCookie("iwsServerID");
      }
    }
    Enumeration ce = cookies.elements();
    while (ce.hasMoreElements())
    {
      outputStream.writeString("Set-Cookie: ");
      outputStream.writeLine(stripLineBreaks(Utils.encodeCookie((Cookie)ce.nextElement())));
    }
    // The empty line ends the header block.
    outputStream.writeNewline();
  }

  private static final String stripLineBreaks(String s)
  {
    // The original string is returned when it is null or has no CR or LF.
    if ((s == null) || ((s.indexOf('\r') == -1) && (s.indexOf('\n') == -1)))
      return s;
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if ((c != '\r') && (c != '\n'))
        sb.append(c);
    }
    return sb.toString();
  }

  public final void setDateHeader(String name, long date)
  {
    // For date 0 this yields "Thu, 01 Jan 1970 00:00:00 GMT".
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    setHeader(name, dateFormat.format(new Date(date)));
  }

  public final void setHeader(String name, String value)
  {
    // Replaces all values for the name, unlike addHeader.
    Utils.putSingleValue(headers, name, value);
  }

  public final void addHeader(String name, String value)
  {
    // A new array one longer is built each time, so an array returned earlier is not changed; one
    // value becomes two on the second call.
    String[] vals;
    Object valsObj = headers.get(name);
    if (valsObj == null)
    {
      vals = new String[1];
      vals[0] = value;
    }
    else
    {
      String[] valsArray = (String[])valsObj;
      vals = new String[valsArray.length + 1];
      System.arraycopy(valsArray, 0, vals, 0, valsArray.length);
      vals[valsArray.length] = value;
    }
    headers.put(name, vals);
  }

  public final void addDateHeader(String name, long date)
  {
    DateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    addHeader(name, sdf.format(new Date(date)));
  }

  public final void addIntHeader(String name, int value)
  {
    addHeader(name, String.valueOf(value));
  }

  public final String getHeader(String name)
  {
    Object valObj = headers.get(name);
    if (valObj == null)
      return null;
    return ((String[])valObj)[0];
  }

  public final void setIntHeader(String name, int value)
  {
    setHeader(name, String.valueOf(value));
  }

  public final void setStatus(int code)
  {
    setStatus(code, null);
  }

  public final void setStatus(int code, String dummy)
  {
    // The second argument is ignored.
    statusCode = code;
  }

  public final String getCharacterEncoding()
  {
    // The charset comes from the Content-Type charset parameter, then the locale mapping by full
    // locale (e.g. "de_DE"), then by language ("de"), then the default charset, then ISO-8859-1.
    String charset = Utils.parseCharacterEncoding(contentTypeHeader(), null);
    if (charset == null)
    {
      Object csObj = iws.locales.get(locale.toString());
      if (csObj == null)
      {
        csObj = iws.locales.get(locale.getLanguage());
        if (csObj == null)
        {
          if (iws.defaultCharset == null)
            csObj = "ISO-8859-1";
          else
            csObj = iws.defaultCharset;
        }
      }
      charset = (String)csObj;
    }
    return charset;
  }

  public final ServletOutputStream getOutputStream()
    throws IOException
  {
    if (outputState == STATE_WRITER)
      throw new IllegalStateException(iws.localStrings.getLocalString("err.has_already_been_called", "getWriter()"));
    // The first call fixes the mode and may rewrap the socket with the chosen buffer size.
    if (outputState == STATE_NONE)
    {
      outputState = STATE_STREAM;
      initOutputStream();
    }
    return outputStream;
  }

  public final PrintWriter getWriter()
    throws IOException
  {
    if (outputState == STATE_STREAM)
      throw new IllegalStateException(iws.localStrings.getLocalString("err.has_already_been_called", "getOutputStream()"));
    if (outputState == STATE_NONE)
    {
      outputState = STATE_WRITER;
      initOutputStream();
      // The encoding is fixed when the writer is created; later setLocale or setContentType calls
      // do not change it.
      writer = new PrintWriter(new OutputStreamWriter(outputStream, getCharacterEncoding()));
    }
    return writer;
  }

  public final void setContentLength(int len)
  {
    setHeader("Content-Length", String.valueOf(len));
  }

  public final void setContentType(String type)
  {
    setHeader("Content-Type", type);
  }

  protected final String contentTypeHeader()
  {
    return getHeader("Content-Type");
  }

  protected final int contentLengthHeader()
  {
    // Returns -1 for a missing or non-numeric value, which commit treats as an unknown length.
    String length = getHeader("Content-Length");
    if (length == null)
      return -1;
    try
    {
      return Integer.parseInt(length);
    }
    catch (NumberFormatException e)
    {
    }
    return -1;
  }

  public final void setBufferSize(int size)
  {
    // Allowed only before any output or mode choice; in buffered mode the value is ignored.
    if ((outputStream.getBytesWritten() > 0L) || (committed) || (outputState != STATE_NONE))
      throw new IllegalStateException(iws.localStrings.getLocalString("err.output_stream_has_already_been_used"));
    if (!handler.buffered)
      bufferSize = size;
  }

  public final int getBufferSize()
  {
    // In buffered mode this reports the bytes currently held in memory, not a capacity.
    if (handler.buffered)
    {
      ByteArrayOutputStream os = (ByteArrayOutputStream)outputStream.getOutputStream();
      return os.size();
    }
    return bufferSize;
  }

  public final void reset()
    throws IllegalStateException
  {
    // Headers and cookies are cleared as well; statusCode is kept.
    resetBuffer();
    headers.clear();
    cookies.removeAllElements();
  }

  private final void resetBuffer()
    throws IllegalStateException
  {
    if (handler.buffered)
    {
      try
      {
        // flush cannot commit here because the handler is still buffered; failures are ignored.
        outputStream.flush(); } catch (Exception e) {
      }
      headers.remove("Content-Length");
      // Buffered mode ends here, so the next write commits headers into the emptied in-memory
      // stream.
      handler.buffered = false;
      committed = false;
      ByteArrayOutputStream os = (ByteArrayOutputStream)outputStream.getOutputStream();
      os.reset();
      // setTarget also resets the byte count, which setBufferSize checks.
      outputStream.setTarget(os);
    }
    else if (committed)
    {
      throw new IllegalStateException(iws.localStrings.getLocalString("err.headers_have_already_been_sent"));
    }
  }

  public final boolean isCommitted()
  {
    return committed;
  }

  public final void flushBuffer() throws IOException
  {
    flush();
  }

  public final void setLocale(Locale locale)
  {
    this.locale = locale;
    // Nothing changes until a Content-Type exists.
    String type = contentTypeHeader();
    if (type == null)
      return;
    int idx = type.indexOf("charset=");
    // With no charset parameter one is appended from the locale mapping, e.g. "text/plain" becomes
    // "text/plain; charset=ISO-8859-1" when no mapping or default applies.
    if (idx == -1)
      type = type + "; charset=" + getCharacterEncoding();
    else
      type = type.substring(0, idx + "charset=".length()) + getCharacterEncoding();
    setContentType(type);
  }

  public final Locale getLocale()
  {
    return locale;
  }

  protected final void removeCookie(String cookieName)
  {
    int count = cookies.size();
    int index = 0;
    // The index advances only when nothing is removed, because removal shifts later elements down;
    // the loop runs the original count times.
    for (int i = 0; i < count; i++) {
      if (((Cookie)cookies.elementAt(index)).getName().equals(cookieName))
        cookies.removeElementAt(index);
      else
        index++;
    }
  }

  private final void expireCookie(String name)
  {
    // Any queued cookie of that name is dropped first, so the expiry is not contradicted by a new
    // value.
    removeCookie(name);
    Cookie requestCookie = Utils.extractCookie(handler.request.cookies, name);
    // A cookie is expired only if the request carried it; the copy gets the configured domain and
    // path with placeholders filled so it matches the original cookie's scope.
    if (requestCookie != null)
    {
      Cookie expiredCookie = new Cookie(name, requestCookie.getValue());
      if (iws.sessionDomain != null)
        expiredCookie.setDomain(DString.replace(DString.replace(iws.sessionDomain, "%host%", handler.request.getServerName()), "%local_address%", handler.request.getLocalAddr()));

      if (iws.sessionPath != null)
        expiredCookie.setPath(DString.replace(DString.replace(DString.replace(DString.replace(iws.sessionPath, "%base_uri%", handler.request.getRequestURI()), "%request_uri%", handler.request.getRequestURI()), "%script_name%", handler.request.getServletPath()), "%servlet_context_path%", handler.request.getContextPath()));

      expiredCookie.setSecure(iws.sessionSecure);
      expiredCookie.setMaxAge(0);
      cookies.addElement(expiredCookie);
    }
  }

  protected final void closeOutput()
  {
    if (outputStream != null)
      try
      {
        // Closes the underlying target directly, without committing; errors are ignored.
        outputStream.closeTarget();
      }
      catch (Exception e)
      {
      }
  }

  public final void sendSessionID(boolean exchangeSessionID)
  {
    // When false, commit adds and expires no session cookies.
    sessionIdEnabled = exchangeSessionID;
  }

  public final boolean sendSessionID()
  {
    return sessionIdEnabled;
  }

  public final void shutdown()
  {
    handler.shutdown();
  }
}
