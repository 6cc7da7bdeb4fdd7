package stec.iws;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import stec.lang.DString;

/**
 * OutputStreamLogger is an abstract class that implements logging where each
 * request is output to some form of OutputStream.
 *
 * The logger.ini file controls how log events are handled.
 *
 * The access log format can be determined by specifying a log format
 * template or header format template in the templates.ini file.
 * A specific log format template is selected by specifying its
 * name in the logger.ini file.
 */
public abstract class OutputStreamLogger extends Logger {
  /**
   * Written in place of any null field.
   */
  private static final String PLACEHOLDER = "-";
  /**
   * Separates fields in the built-in format that is used when there is no template.
   */
  private static final String FIELD_SEPARATOR = ", ";

  // default header and log entry write file streams
  public PrintStream accesslog = null, errorslog = null, eventslog = null;

  /**
   * The access log template that controls the contents of the access
   * log (as selected in templates.ini).  It is null when the template
   * name is none.
   */
  public String accessLogTemplate;

  /**
   * The access log header template that controls the header of the
   * access log (as selected in templates.ini).
   */
  public String accessLogHeaderTemplate;

  // for more configuration parameters, see subclass implementations

  /**
   * Initialize this Logger.
   *
   * @param parameters the contents of the logger.ini file.
   * @exception Exception when a selected template could not be found.
   */
  public void init(Hashtable parameters) throws Exception {
    // Must run first so that interval is set before the templates are read.
    super.init(parameters);
    // Templates are read on every init; both template names below are looked up in this table.
    Hashtable templates = Utils.load("./config/templates.ini");

    // access log header template that controls the header of the logs
    Object value = parameters.get("access_log_header_template");
    // The header template is optional and stays null when it is not configured.
    if (value != null) {
      String name = ((String[])value)[0];
      Object template = templates.get(name);
      // An unknown header name is an error, whereas an unknown access template falls back to
      // "default".
      if (template == null)
        throw new Exception(iws.localStrings.getLocalString(
          "err.was_not_found", "access_log_header_template", name));
      accessLogHeaderTemplate = (String)template;
    }

    String accesslogTemplateName;
    // access log template that controls the contents of the access log
    value = parameters.get("access_log_template");
    if (value == null)
      accesslogTemplateName = "default";
    else
      accesslogTemplateName = ((String[])value)[0];
    // "none" in any case leaves the template null, which makes convertToString use its built-in
    // comma-separated format rather than turning logging off.
    if (accesslogTemplateName.equalsIgnoreCase("none")) {
      accessLogTemplate = null;
      return;
    }
    // An unknown name falls back to "default"; it is an error only when neither exists.
    Object template = templates.get(accesslogTemplateName);
    if (template == null)
      template = templates.get("default");
    if (template == null)
      throw new Exception(iws.localStrings.getLocalString(
        "err.was_not_found", "access_log_template", accesslogTemplateName));
    accessLogTemplate = (String)template;
  }

  /**
   * Convert an access log entry into a string.
   *
   * @param accessLogEntry The access log entry.
   * @return The contents of the access log entry converted to a string.
   */
  public String convertToString(AccessLogEntry accessLogEntry) {
    // convert timestamp to time/date strings
    Date date = new Date(accessLogEntry.timestamp);

    // if template is not specified then use default format
    if (accessLogTemplate == null) {
      // Fixed field order: address, host, date, time, user, host:port, local address, content
      // length, request length, response time, status, error code, method, URI, agent, referer,
      // protocol, service. With a template instead, each %name% is replaced, innermost call first.
      StringBuffer buffer = new StringBuffer();
      // client IP address
      buffer.append(accessLogEntry.remoteAddress == null ? PLACEHOLDER : accessLogEntry.remoteAddress);
      buffer.append(FIELD_SEPARATOR);
      // client DNS host name
      buffer.append(accessLogEntry.remoteHost == null ? PLACEHOLDER : accessLogEntry.remoteHost);
      buffer.append(FIELD_SEPARATOR);
      // date stamp
      buffer.append(formatTimeDateStamp(date, "MM/dd/yy"));
      buffer.append(FIELD_SEPARATOR);
      // time stamp
      buffer.append(formatTimeDateStamp(date, "HH:mm:ss"));
      buffer.append(FIELD_SEPARATOR);
      // authenticated user name
      buffer.append(accessLogEntry.remoteUser == null ? PLACEHOLDER : accessLogEntry.remoteUser);
      buffer.append(FIELD_SEPARATOR);
      // host server name used by the version of HTTP on the client to send the request with
      buffer.append(accessLogEntry.host == null ? PLACEHOLDER : accessLogEntry.host);
      buffer.append(':');
      // port server used to send the request with
      buffer.append(String.valueOf(accessLogEntry.port == -1 ? 80 : accessLogEntry.port));
      buffer.append(FIELD_SEPARATOR);
      buffer.append(accessLogEntry.localAddress == null ? PLACEHOLDER : accessLogEntry.localAddress);
      buffer.append(FIELD_SEPARATOR);
      // size of response data
      buffer.append(String.valueOf(accessLogEntry.contentLength == -1 ? 0L : accessLogEntry.contentLength));
      buffer.append(FIELD_SEPARATOR);
      // size of request data
      buffer.append(String.valueOf(accessLogEntry.requestLength));
      buffer.append(FIELD_SEPARATOR);
      // time it takes to process the request
      buffer.append(String.valueOf(accessLogEntry.responseTime));
      buffer.append(FIELD_SEPARATOR);
      // the http status code
      buffer.append(String.valueOf(accessLogEntry.statusCode));
      buffer.append(FIELD_SEPARATOR);
      // the error code
      buffer.append(String.valueOf(accessLogEntry.errorCode));
      buffer.append(FIELD_SEPARATOR);
      // http request method
      buffer.append(accessLogEntry.requestMethod == null ? PLACEHOLDER : accessLogEntry.requestMethod);
      buffer.append(FIELD_SEPARATOR);
      // http request URI
      buffer.append(accessLogEntry.requestURI == null ? PLACEHOLDER : accessLogEntry.requestURI);
      buffer.append(FIELD_SEPARATOR);
      // HTTP header identifying the user agent
      buffer.append(accessLogEntry.userAgent == null ? PLACEHOLDER : accessLogEntry.userAgent);
      buffer.append(FIELD_SEPARATOR);
      // HTTP header that contains the address of the web page that linked to the current page
      buffer.append(accessLogEntry.referer == null ? PLACEHOLDER : accessLogEntry.referer);
      buffer.append(FIELD_SEPARATOR);
      // request protocol
      buffer.append(accessLogEntry.protocol == null ? PLACEHOLDER : accessLogEntry.protocol);
      buffer.append(FIELD_SEPARATOR);
      // server service
      buffer.append(accessLogEntry.serverService == null ? PLACEHOLDER : accessLogEntry.serverService);
      return buffer.toString();
    }

    // use a template to format the entry
    return DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           accessLogTemplate,
                    // client IP address
                    "%remote_address%", accessLogEntry.remoteAddress == null ? PLACEHOLDER : accessLogEntry.remoteAddress),
                    // client DNS host name
                    "%remote_host%", accessLogEntry.remoteHost == null ? PLACEHOLDER : accessLogEntry.remoteHost),
                    // date stamp
                    "%date%", formatTimeDateStamp(date, "MM/dd/yy")),
                    "%ldate%", formatTimeDateStamp(date, "MM/dd/yyyy")),
                    "%xdate%", formatTimeDateStamp(date, "yyyy-MM-dd")),
                    "%edate%", formatTimeDateStamp(date, "yyyy/MM/dd")),
                    // time stamp
                    "%time%", formatTimeDateStamp(date, "HH:mm:ss")),
                    "%timestamp%", formatTimeDateStamp(date, "MM/dd/yyyy:HH:mm:ss zzz")),
                    "%xtimestamp%", formatTimeDateStamp(date, "dd/MMM/yyyy:HH:mm:ss zzz")),
                    // authenticated user name
                    "%remote_user%", accessLogEntry.remoteUser == null ? PLACEHOLDER : accessLogEntry.remoteUser),
                    // host server name used by the version of HTTP on the client to send the request with
                    "%host%", accessLogEntry.host == null ? PLACEHOLDER : accessLogEntry.host),
                    // port server used to send the request with
                    "%port%", String.valueOf(accessLogEntry.port == -1 ? 80 : accessLogEntry.port)),
                    "%local_address%", accessLogEntry.localAddress == null ? PLACEHOLDER : accessLogEntry.localAddress),
            // size of response data
            "%content_length%", String.valueOf(accessLogEntry.contentLength == -1 ? 0L : accessLogEntry.contentLength)),
                    // size of request data
                    "%request_length%", String.valueOf(accessLogEntry.requestLength)),
                    // time it takes to process the request
                    "%response_time%", String.valueOf(accessLogEntry.responseTime)),
            // the http status code
            "%status_code%", String.valueOf(accessLogEntry.statusCode)),
                    // the error code
                    "%error_code%", String.valueOf(accessLogEntry.errorCode)),
                    // http request method
                    "%request_method%", accessLogEntry.requestMethod == null ? PLACEHOLDER : accessLogEntry.requestMethod),
                    // http request URI
                    "%request_uri%", accessLogEntry.requestURI == null ? PLACEHOLDER : accessLogEntry.requestURI),
                    "%base_uri%", accessLogEntry.baseURI == null ? PLACEHOLDER : accessLogEntry.baseURI),
                    "%query_string%", accessLogEntry.queryString == null ? PLACEHOLDER : accessLogEntry.queryString),
                    // HTTP header identifying the user agent
                    "%user_agent%", accessLogEntry.userAgent == null ? PLACEHOLDER : accessLogEntry.userAgent),
                    // user agent with spaces replaced by '+'
                    "%xuser_agent%", accessLogEntry.userAgent == null ? PLACEHOLDER : DString.replace(accessLogEntry.userAgent, " ", "+")),
                    // HTTP header that contains the address of the web page that linked to the current page
                    "%referer%", accessLogEntry.referer == null ? PLACEHOLDER : accessLogEntry.referer),
                    // request protocol
                    "%protocol%", accessLogEntry.protocol == null ? PLACEHOLDER : accessLogEntry.protocol),
                    // server service
                    "%server_service%", accessLogEntry.serverService == null ? PLACEHOLDER : accessLogEntry.serverService);
  }

  /**
   * Convert the header to a string.
   *
   * @return the access log header template with its date, time and logo fields filled in.
   */
  public String convertHeaderToString() {
    // replace constants in the header template
    // The header uses the current time, not the time of any entry.
    Date date = new Date();
    return DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(
           DString.replace(accessLogHeaderTemplate,
           "%date%", formatTimeDateStamp(date, "MM/dd/yy")),
           "%ldate%", formatTimeDateStamp(date, "MM/dd/yyyy")),
           "%xdate%", formatTimeDateStamp(date, "yyyy-MM-dd")),
           "%edate%", formatTimeDateStamp(date, "yyyy/MM/dd")),
           "%time%", formatTimeDateStamp(date, "HH:mm:ss")),
           "%logo%", iws.getReleaseInfo());
  }

  /**
   * Format a date/time stamp.
   *
   * @param date the date to format.
   * @param pattern the format pattern.
   * @return a string containing the formatted date.
   */
  public static String formatTimeDateStamp(Date date, String pattern) {
    // A new formatter for every call, because SimpleDateFormat is not thread-safe and entries may
    // be formatted on caller threads as well as the logger thread. It uses the default locale and
    // time zone.
    return new SimpleDateFormat(pattern).format(date);
  }
}
