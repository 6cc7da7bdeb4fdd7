package stec.iws;

/**
 * Server-wide constants. Relative paths start at BASE_DIR ('.'), so they resolve against the
 * process working directory.
 */
public final class Constants {

   /**
    * ERROR is also the 'absent' result of Config.getInt and getLong.
    */
   public static final int ERROR = -1;
   public static final int OK = 0;

   protected static final int LOG_LEVEL_INFO = 2;
   protected static final int LOG_LEVEL_WARN = 1;
   /**
    * These Strings are compile-time constants and get copied into the classes that use them, so
    * changing BASE_DIR means recompiling those classes too.
    */
   public static final String BASE_DIR = ".";
   protected static final String DEFAULT_HTML_DIR = BASE_DIR + "/html";
   protected static final String MESSAGES_PAGE = DEFAULT_HTML_DIR + "/messages.html";
   protected static final String DIRECTORY_PAGE = DEFAULT_HTML_DIR + "/directory.html";
   protected static final String DIRECTORY_ITEM_TEMPLATE = DEFAULT_HTML_DIR + "/directory_item.tf";
   protected static final String DIRECTORY_FILE_NAME = ".directory.html";
   
   public static final String CONFIG_DIR = BASE_DIR + "/config";
   public static final String SERVER_CONFIG_FILE = CONFIG_DIR + "/iws.ini";
   public static final String MIMETYPES_CONFIG_FILE = CONFIG_DIR + "/mimetypes.ini";
   public static final String LOCALES_CONFIG_FILE = CONFIG_DIR + "/locales.ini";
   public static final String COUNTRY_CODES_CONFIG_FILE = CONFIG_DIR + "/country_codes.ini";
   public static final String MESSAGES_CONFIG_FILE = CONFIG_DIR + "/messages.ini";
   public static final String ALIASES_CONFIG_FILE = CONFIG_DIR + "/aliases.ini";
   public static final String SERVLETS_CONFIG_FILE = CONFIG_DIR + "/servlets.ini";
   public static final String SERVLET_CONTEXTS_CONFIG_FILE = CONFIG_DIR + "/contexts.ini";
   public static final String HOSTS_CONFIG_FILE = CONFIG_DIR + "/hosts.ini";
   public static final String USERS_CONFIG_FILE = CONFIG_DIR + "/users.ini";
   public static final String COMPUTERS_CONFIG_FILE = CONFIG_DIR + "/computers.ini";
   public static final String GROUPS_CONFIG_FILE = CONFIG_DIR + "/groups.ini";
   public static final String RESOURCES_CONFIG_FILE = CONFIG_DIR + "/resources.ini";
   public static final String REALMS_CONFIG_FILE = CONFIG_DIR + "/realms.ini";
   public static final String RIGHTS_CONFIG_FILE = CONFIG_DIR + "/rights.ini";
   public static final String ACLS_CONFIG_FILE = CONFIG_DIR + "/acl.ini";
   public static final String LOGGER_CONFIG_FILE = CONFIG_DIR + "/logger.ini";
   public static final String TEMPLATES_CONFIG_FILE = CONFIG_DIR + "/templates.ini";
   public static final String SESSION_CONFIG_FILE = CONFIG_DIR + "/session.ini";
   public static final String CONNECTION_POOLS_CONFIG_FILE = CONFIG_DIR + "/dbpools.ini";
   public static final String KEYSTORE_CONFIG_FILE = CONFIG_DIR + "/keystore.ini";
   protected static final String ENV_CONFIG_FILE = CONFIG_DIR + "/env.ini";
   protected static final String AUTH_SCHEME_BASIC = "Basic";
   
   public static final String DEFAULT_LOGGER_BASE_DIR = BASE_DIR + "/logs";
   protected static final String ACCESS_LOG_FILE = "access.log";
   protected static final String ERROR_LOG_FILE = "errors.log";
   protected static final String EVENT_LOG_FILE = "events.log";
   protected static final String DEFAULT_NAME = "default";
   protected static final String NONE_VALUE = "none";
   
   public static final int NO_LOG_ROLLOVER_INTERVAL = 0;
   public static final int DAILY_LOG_ROLLOVER_INTERVAL = 1;
   public static final int WEEKLY_LOG_ROLLOVER_INTERVAL = 2;
   public static final int MONTHLY_LOG_ROLLOVER_INTERVAL = 3;
   public static final int DEFAULT_LOG_ROLLOVER_INTERVAL = WEEKLY_LOG_ROLLOVER_INTERVAL;
   public static final int KB = 1024; // one kilobyte, in bytes
   public static final int MB = 1024*KB; // one megabyte, in bytes
   public static final int BUF_SIZE = 8*KB;
   protected static final int RETRY_LIMIT = 4;
   
   // IIS settings
   protected static final String IIS_SERVICE_NAME = "W3SVC";
   protected static final String DEFAULT_DOCUMENT_ROOT = BASE_DIR + "/wwwroot";
   
   // General settings
   public static final int SECOND = 1000; // one second, in milliseconds
   // Durations here are int milliseconds; more than 24*DAY overflows int.
   public static final int MINUTE = 60*SECOND; // one minute, in milliseconds
   public static final int HOUR = 60*MINUTE; // one hour, in milliseconds
   public static final int DAY = 24*HOUR; // one day, in milliseconds
   public static final int DEFAULT_PORT = 8080;
   public static final int DEFAULT_CONNECTIONS = 25;
   public static final int DEFAULT_SOCKET_TIMEOUT = 5*MINUTE;
   public static final int DEFAULT_SHUTDOWN_DELAY = 1*MINUTE;
   public static final int MIN_SOCKET_TIMEOUT = SECOND;
   public static final int MIN_CONNECTIONS = 0;
   public static final int MIN_KEEP_ALIVE_TIMEOUT = 15;
   public static final int MIN_KEEP_ALIVE_REQUESTS = 5;
   public static final int DEFAULT_CONNECTION_TIMEOUT = 30*MINUTE;
   
   // Content types
   public static final String DEFAULT_TXT_CONTENT_TYPE = "text/plain";
   public static final String DEFAULT_HTML_CONTENT_TYPE = "text/html";
   protected static final String HTML_MIME = "text/html";
   protected static final String GZIP_ENCODING = "gzip";
   
   // Languages and charsets
   public static final String DEFAULT_LANGUAGE = "en";
   public static final String DEFAULT_CHARSET = "ISO-8859-1";
   
   protected static final int MAX_REQUEST_LINES = 50;
   
   protected static final int MAX_REDIRECTS = 3;
   
   // Exit codes
   public static final int STOP = 0;
   /**
    * Exit codes passed to iws.shutdown: CommandServlet sends STOP for 'stop' and RESTART for
    * 'restart'.
    */
   public static final int RESTART = 32767;
   
   // Field separator
   public static final char FIELD_DELIMITER = '&';
   
   // Logger settings
   protected static final String CONSOLE_LOGGER_CLASS = "stec.iws.ConsoleLogger";
   
   protected static final int NONE_INT = 0;
   
   protected static final int MAX_HEADER_COUNT = 50;
   
   // Context settings
   public static final String SERVLET_TYPE = "servlet:";
   public static final String SERVLET_CONTEXT_TYPE = "context:";
   public static final String FILE_TYPE = "file:";
   public static final String FILTER_TYPE = "filter:";
   public static final String MIME_TYPE = "mime:";
   
   // Server socket settings
   public static final int DEFAULT_BACKLOG = 50;
   protected static final String WILDCARD = "*";
   
   // Servlet context settings
   public static final String DEFAULT_SERVLET_CONTEXT_URI = "/";
   protected static final String DEFAULT_NAME_TAG = "Default";
   protected static final int HTTPS_PORT = 443;
   protected static final int DEFAULT_QUEUE_SIZE = 50;

   // Keystore settings
   public static final String DEFAULT_KEYSTORE_PROTOCOL = "TLS";
   public static final String DEFAULT_KEYSTORE_TYPE = "JKS";
   public static final String DEFAULT_KEYSTORE_KEY_ALGORITHM = "SunX509";
   public static final String DEFAULT_KEYSTORE_FILE = CONFIG_DIR + "/keystore.db";
   public static final String DEFAULT_KEYSTORE_PASSWORD = "password";
   public static final String DEFAULT_KEYSTORE_PROVIDER_CLASSFILE = "com.sun.net.ssl.internal.ssl.Provider";
   
   // Session settings
   public static final int DEFAULT_SESSION_TIMEOUT = 30*MINUTE;
   public static final int DEFAULT_SESSION_MAX_AGE = -1;
   public static final int MIN_SESSION_TIMEOUT = SECOND;
   public static final String DEFAULT_SESSION_ID = "iwsSessionID";
   protected static final String SERVER_ID_COOKIE = "iwsServerID";
   protected static final String CLUSTER_ID_COOKIE = "iwsClusterID";
   protected static final int TRACKING_NONE = 0;
   protected static final int TRACKING_COOKIE = 1;
   protected static final int TRACKING_URL = 2;
   protected static final String COOKIE_TRACKING_NAME = "cookie";
   public static final int DEFAULT_SESSION_STORE_INTERVAL = 5*MINUTE;
   protected static final String MEMORY_SESSION_STORE_CLASS = "stec.iws.MemorySessionStore";
   protected static final String SESSION_STORE_DIR = BASE_DIR + "/session_store";
   protected static final String CONTEXT_TEMP_DIR_ATTRIBUTE = "javax.servlet.context.tempdir";
   public static final String DEFAULT_CONTEXT_DIR = BASE_DIR + "/contexts";
   protected static final String SESSION_FILE_EXTENSION = ".ser";
   protected static final int MAX_SESSION_RETRIES = 5;

   // Server
   protected static final String SERVER_NAME = "iserver";
   
   // Connection pool
   public static final int DEFAULT_CONNECTION_POOL_SIZE = 10;
   public static final int DEFAULT_CONNECTION_POOL_INTERVAL = 5*MINUTE;
   
   // Socket handler classes
   protected static final String PLAIN_SOCKET_HANDLER_CLASS = "stec.iws.PlainSocketHandler";
   
   // IO stuff
   public static final int DEFAULT_INPUT_BUFFER_SIZE = -1;
   public static final int DEFAULT_OUTPUT_BUFFER_SIZE = BUF_SIZE;
   protected static final String DEBUG_DIR = BASE_DIR + "/debug";
   
   public static final int DEFAULT_SERVER_SOCKET_TIMEOUT = -1;
   public static final int MIN_SERVER_SOCKET_TIMEOUT = SECOND;
   protected static final int UNLIMITED_CHARS = -1;
   
   protected static final int DEFAULT_READ_BUFFER = 128;
   protected static final int UNSET_VALUE = -1;
   protected static final int DEFAULT_FLAGS = 32;
   protected static final int UNSET_TIMEOUT = -1;
   protected static final int READ_CHUNK_SIZE = 128;
   protected static final int UNLIMITED_LENGTH = -1;
   protected static final int ENABLED_FLAG = 1;
}
