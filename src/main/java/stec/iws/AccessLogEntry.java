package stec.iws;

/**
 * One request's access log data, filled in field by field; ConsoleLogger writes one line per entry
 * through convertToString. The timestamp goes straight to the log record.
 */
public final class AccessLogEntry {

   public long timestamp; // Time of request
   public String localAddress; // Local IP address
   public String serverService; // Server service name
   public String remoteAddress; // Client IP address
   public String remoteHost; // Client host name
   public String remoteUser; // User name used for authentication
   public String host; // Local host name
   public int port; // Local port number
   public String requestMethod; // Request method
   public String requestURI; // Request URI
   public String baseURI; // Base URI
   public String queryString; // Query string
   public String protocol; // Protocol version
   public int statusCode; // HTTP status code
   public long contentLength; // Length of the response entity
   public long requestLength; // Length of the request entity
   public int errorCode; // Error code
   public long responseTime; // Time taken to serve the request
   public String userAgent; // Browser software
   public String referer; // URI of the previous link
}
