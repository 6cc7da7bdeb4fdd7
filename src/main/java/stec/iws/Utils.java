package stec.iws;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import stec.lang.DString;

/**
 *
 * Basic utility functions.<p>
 *
 */
public final class Utils {

    /**
     * Indexed by char codes below 256, so callers must range-check first. True means written
     * unescaped: letters, digits, '-', '_', '.', '*', and space, which the encoders turn into '+'.
     */
    static boolean[] safeChars = new boolean[256];
    static {
        int i;
        for (i = 'a'; i <= 'z'; i++) safeChars[i] = true;
        for (i = 'A'; i <= 'Z'; i++) safeChars[i] = true;
        for (i = '0'; i <= '9'; i++) safeChars[i] = true;
        safeChars[' '] = true;
        safeChars['-'] = true;
        safeChars['_'] = true;
        safeChars['.'] = true;
        safeChars['*'] = true;
    }

    /**
     * Translates a string into application/x-www-form-urlencoded format.
     *
     * Utility Conversion from String to URL Encoded
     *
     * @param   s   String to be translated.
     * @return  The translated String.
     */
    public static final String encodeURL(String s) {
        // Null gives null. A char below 256 is written as itself if safe, a space as '+', anything
        // else as '%' plus lowercase hex of the char code. Chars from 256 up become escaped UTF-8
        // bytes. Example: "a b/é€" gives "a+b%2f%e9%e2%82%ac". Here 'é' (0xE9) is escaped as its
        // own code, while '€' is escaped as three UTF-8 bytes.
        if (s == null)
            return null;

        int l = s.length();
        StringBuffer sb = new StringBuffer(l);

        // query        = *uric
        // uric         = reserved | unreserved | escaped
        // reserved     = ";" | "/" | "?" | ":" | "@" | "&" | "=" | "+"
        //                  | "$" | ","

        for (int i = 0; i < l; i++) {
            int c = s.charAt(i);
            if (c < 0x0100) {
                if (safeChars[c]) {
                    // replace spaces with +
                    if (c == 0x20) c = 0x2b;
                    sb.append( (char) c);
                } else {
                    sb.append('%');
                    // Keeps every escape at two digits: 0x0a gives "%0a", not "%a".
                    if (c < 0x10) sb.append('0');
                    sb.append(Integer.toHexString(c));
                }
            } else {
                // above Latin-1: the UTF-8 bytes of the whole character
                int n = Character.charCount(s.codePointAt(i));
                // When charCount is 2 the substring spans the whole surrogate pair, so both halves
                // become one four-byte UTF-8 sequence. Encoding each half on its own would give
                // the encoder's replacement for a lone surrogate instead.
                sb.append(encodeURL(s.substring(i, i + n), "UTF-8"));
                // Skips the low surrogate; the loop's i++ supplies the other step (n = 2 gives i
                // += 1, then i++).
                i += n - 1;
            }
        }
        return sb.toString();
    }

    /**
     * Translates a string from application/x-www-form-urlencoded format.
     *
     * Utility Conversion from URL Encoded to String
     *
     * @param   s   String to be translated.
     * @return  The translated String.
     * @exception IllegalArgumentException  Thrown if the hex value is invalid.
     */
    public static final String decodeURL(String s)
    throws IllegalArgumentException {
        // Null gives null. '+' becomes a space and "%xx" becomes the single char with that code,
        // one char per escape. "a+b%2F" gives "a b/". To combine escaped bytes in a charset, use
        // decodeURL(String, String).
        if (s == null)
            return null;

        int l = s.length();
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < l;) {
            int begin = i;
            // The label is needed because a plain break inside the switch would only leave the
            // switch. The scan stops at the next '+' or '%', and the plain run before it is copied
            // in one append.
            loop:
            for (; i<l; i++) {
                switch (s.charAt(i)) {
                case '+':
                case '%':
                    break loop;
                }
            }
            if (i>begin)
                sb.append(s.substring(begin, i));
            if (i>=l)
                break;

            char c = s.charAt(i);
            if (c == '+') {
                sb.append(' ');
                i++;
            } else if (c == '%') {
                int x = 0;
                // Needs two characters after '%'. For "ab%4" this throws with "4", the rest of the
                // string, in the message.
                if (i + 3 > l)
                    throw new IllegalArgumentException(iws.localStrings.getLocalString("err.invalid_hex_value", s.substring(i+1)));
                try {
                    x = Integer.parseInt(s.substring(i+1, i+3), 16);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(iws.localStrings.getLocalString("err.invalid_hex_value", s.substring(i+1, i+3)));
                }
                sb.append( (char) x);
                i += 3;
            }
        }
        return sb.toString();
    }

    /**
     * Translates a string into application/x-www-form-urlencoded format using a specific character encoding.
     *
     * Utility Conversion from String to URL Encoded
     *
     * @param   s            String to be translated.
     * @param   enc  Character encoding.
     * @return  The translated String.
     * @exception IllegalArgumentException  Thrown if the encoding is not supported.
     */
    public static final String encodeURL(String s, String enc)
    throws IllegalArgumentException {
        // Works on the bytes of s in enc, one byte at a time, using the same safe table. With
        // "UTF-8", "é" (bytes C3 A9) gives "%c3%a9" and "a b" gives "a+b". An unsupported encoding
        // becomes IllegalArgumentException.
        if (s == null)
            return null;

        byte[] bytes = null;
        try {
            bytes = s.getBytes(enc);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }

        int l = bytes.length;
        ByteArrayOutputStream os = new ByteArrayOutputStream(l);

        // query        = *uric
        // uric         = reserved | unreserved | escaped
        // reserved     = ";" | "/" | "?" | ":" | "@" | "&" | "=" | "+"
        //                  | "$" | ","

        for (int i = 0; i < l; i++) {
            // Java bytes are signed; the mask maps 0xC3 to 195 instead of -61, which would index
            // outside safeChars.
            int c = bytes[i] & 0xff;
            if (c <= 0x0100) {
                if (safeChars[c]) {
                    // replace spaces with +
                    if (c == 0x20) c = 0x2b;
                    os.write(c);
                } else {
                    os.write('%');
                    if (c < 0x10) os.write('0');
                    try {
                        // write(byte[]) is inherited from OutputStream and declares IOException,
                        // hence the catch, although writing to a ByteArrayOutputStream does not
                        // fail.
                        os.write(Integer.toHexString(c).getBytes());
                    } catch (java.io.IOException e) {
                        throw new IllegalArgumentException(e.getMessage());
                    }
                }
            } else {
                os.write('%');
                try {
                    os.write(Integer.toHexString(c).getBytes());
                } catch (java.io.IOException e) {
                    throw new IllegalArgumentException(e.getMessage());
                }
            }
        }
        try {
            // The bytes written are all ASCII; they are turned back into a String with enc.
            return new String(os.toByteArray(), enc);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Translates a string from application/x-www-form-urlencoded format.
     *
     * Utility Conversion from URL Encoded to String
     *
     * @param   s   String to be translated.
     * @param   enc Character encoding, or null for the default.
     * @return  The translated String.
     * @exception IllegalArgumentException  Thrown if the hex value is invalid.
     */
    public static final String decodeURL(String s, String enc)
    throws IllegalArgumentException {
        // Builds bytes: '+' becomes 0x20, each "%xx" one byte, and every other char its low eight
        // bits. The whole sequence is then decoded with enc, or the platform default when enc is
        // null. With "UTF-8", "%C3%A9+x" gives bytes C3 A9 20 78, so "é x". Unlike
        // decodeURL(String), a multi-byte escape becomes one char.
        if (s == null)
            return null;

        int l = s.length();
        ByteArrayOutputStream os = new ByteArrayOutputStream(l);

        for (int i = 0; i < l;) {
            char c = s.charAt(i);
            if (c == '+') {
                os.write(' ');
                i++;
            } else if (c == '%') {
                int x = 0;
                if (i + 3 > l)
                    throw new IllegalArgumentException(iws.localStrings.getLocalString("err.invalid_hex_value", s.substring(i+1)));
                String y = s.substring(i+1, i+3);
                try {
                    x = Integer.parseInt(y, 16);
                } catch (NumberFormatException n) {
                    throw new IllegalArgumentException(iws.localStrings.getLocalString("err.invalid_hex_value", y));
                }
                os.write( (byte) x);
                i += 3;
            } else {
                // The cast keeps only the low eight bits, so input is expected as ASCII text plus
                // escapes.
                os.write( (byte) c);
                i++;
            }
        }
        if (enc == null) {
            // toString() with no charset argument uses the platform default.
            return os.toString();
        } else {
            try {
                return new String(os.toByteArray(), enc);
            } catch (java.io.UnsupportedEncodingException ue) {
                throw new IllegalArgumentException(ue.getMessage ());
            }
        }
    }

    /**
     * Reads a cookie in the Cookie HTTP Request header into a Cookie Object
     *
     * Utility Conversion from String to Cookie Object
     *
     * @param   s   String to be translated.
     * @return  The Cookie object.
     */
    public static final Cookie [] parseCookieHeader(String s) {

        // special case to handle no cookie gracefully
        if (s == null)
            return new Cookie[0];

        // Cookies are delimited by the two-char sequence "; ". A null header gives an empty array,
        // never null.
        int l = DString.dcount(s, "; ");
        Cookie [] cookies = new Cookie[l];
        
        for (int i=0; i < l; i++) {

            String cookie_token = DString.extract(s, "; ", i);

            String cookie_key;
            String cookie_value;

            // Splits at the first '=': "a=b=c" gives name "a" and value "b=c", and "flag" gives an
            // empty value. Values are neither unquoted nor decoded.
            int equalsIndex = cookie_token.indexOf('=');           
            if (equalsIndex == - 1) {
                cookie_key = cookie_token;
                cookie_value = "";
            } else {
                cookie_key = cookie_token.substring(0, equalsIndex);
                cookie_value = cookie_token.substring(equalsIndex + 1);
            }
                    
            // The Cookie constructor rejects names the Servlet API deems invalid with
            // IllegalArgumentException, which fails the whole header.
            cookies[i] = new Cookie(cookie_key, cookie_value);
        }
        return cookies;
    }

    /**
     * Characters not allowed inside a token; tab is listed although it is already below 0x20.
     */
    private static final String TOKEN_SEPARATORS = "()<>@,;:\\\"/[]?={} \t";

    /** Determine if the string contains only RFC2965 token characters
     * @param s String to test
     * @return boolean true if s contains only valid token cahracters
     */
    private static final boolean isToken(String s) {
        // An empty string counts as a token. Control chars below 0x20, 0x7f and up, and every
        // TOKEN_SEPARATORS char make it false.
        int l = s.length();
        for (int i = 0; i < l; i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c >= 0x7f || TOKEN_SEPARATORS.indexOf(c) != -1)
                return false;
        }
        return true;
    }

    /** Append an encoded cookie value to a StringBuffer according to version
     * If the cookie version is 0 or if the value is a token, then it is
     * appended as is, otherwise ir is quoted.
     * @param version The cookie version
     * @param sb StringBuffer
     * @param value Cookie value String
     */
    private static final void appendCookieValue(int version,
                                                StringBuffer sb,
                                                String value) {
        // Version 1 quotes any value that is not a token: "a b" is written as "\"a b\"", while
        // "abc" stays bare.
        if (version == 0 || isToken(value)) {
            sb.append(value);
        } else {
            sb.append('"');
            sb.append(value);
            sb.append('"');
        }
    }

    /**
     * Convert a cookie to a RFC 2965 HTTP Cookie header value
     * @param cookie The Cookie
     * @return  A String containing the Set-Cookie header
     */
    public static final String encodeCookie (Cookie cookie) {

        // Attribute order is fixed: name=value, then Version and Comment (version 1 only), Domain,
        // Expires or Max-Age/Discard, Path, Secure. Attributes are joined by ';' with no space.
        // For version 0 every value is written raw.
        int version = cookie.getVersion();
        StringBuffer sb = new StringBuffer(cookie.getName());
        sb.append('=');
        appendCookieValue(version, sb, cookie.getValue());

        if (version == 1) {
            sb.append(";Version=1");
            if (cookie.getComment() != null) {
                sb.append(";Comment=");
                appendCookieValue(version, sb, cookie.getComment());
            }
        }

        if (cookie.getDomain() != null) {
            sb.append(";Domain=");
            appendCookieValue(version, sb, cookie.getDomain());
        }

        int i = cookie.getMaxAge();
        if (version == 0) {
            if (i >= 0) {
                java.util.Date date;
                sb.append(";Expires=");

                // maxAge 0 sends a date 10000 ms after the epoch, long past, so the client drops
                // the cookie at once. A positive maxAge gives now plus maxAge seconds; 3600 adds
                // 3,600,000 ms. The long literal 1000l keeps the product from overflowing int,
                // which would happen above 2,147,483 seconds (about 24.8 days). A negative maxAge
                // writes no Expires at all.
                date = (i == 0) ?
                        new java.util.Date(10000) : // 10 seconds
                        new java.util.Date(System.currentTimeMillis() + i * 1000l);


                // A new SimpleDateFormat per call, because the class is not thread-safe. Locale.US
                // keeps English day and month names, and GMT makes 'z' print "GMT". maxAge 0
                // yields "Thu, 01-Jan-1970 00:00:10 GMT".
                java.text.DateFormat df = 
                    new java.text.SimpleDateFormat ("EEE, dd-MMM-yyyy HH:mm:ss z",
                        java.util.Locale.US);

                df.setTimeZone (java.util.TimeZone.getTimeZone ("GMT"));
                sb.append(df.format (date));
            }

        } else {
            // Version 1 uses seconds rather than a date: a negative maxAge gives ";Discard", while
            // 0 or more gives ";Max-Age=n" (0 included).
            if (i < 0)
                sb.append(";Discard");
            else {
                sb.append(";Max-Age=");
                sb.append(i);
            }
        }

        if (cookie.getPath() != null) {
            sb.append(";Path=");
            appendCookieValue(version, sb, cookie.getPath());
        }

        if (cookie.getSecure()) {
            sb.append(";Secure");
        }

        return sb.toString();
    }

    /**
     * Extract the named cookie from a Cookie Array.
     * @param cookiearray The Cookie array
     * @param cookiename The name of the cookie
     * @return Return a Cookie
     */
    public static final Cookie extractCookie(Cookie [] cookiearray,  String cookiename) {
        // Case-insensitive name match, first hit wins. A null array gives null; a null cookiename
        // with a non-empty array throws NullPointerException.
        if (cookiearray != null) {
            for (int i=0; i < cookiearray.length; i++)
                if (cookiename.equalsIgnoreCase(cookiearray[i].getName()))
                    return cookiearray[i];
        }
        return null;
    }

    /**
     * Extract the named cookie from a Vector.
     * @param cookievector A vector of cookies
     * @param cookiename The name of the cookie
     * @return Return a Cookie
     */
    public static final Cookie extractCookie (java.util.Vector cookievector, String cookiename) {
        // Unlike the array form, names here must match exactly, including case.
        if (cookievector != null) {
            int ncookies = cookievector.size();
            for (int i=0; i < ncookies; i++) {
                Cookie cookie = (Cookie) cookievector.elementAt(i);
                if (cookiename.equals(cookie.getName()))
                    return cookie;
            }
        }
        return null;
    }

    /**
     * Parse the character encoding from the specified content type header.
     * If the content type is null, or there is no explicit character encoding,
     * <code>defaultCharacterEncoding</code> is returned.
     *
     * @param  contentType a content type header
     * @return the character encoding for the specified content type
     */
    public static final String parseCharacterEncoding(String contentType, String defaultCharacterEncoding) {
        // Looks for the first "charset=", which is case-sensitive, and returns what follows up to
        // ';'. "text/html; charset=UTF-8; q=1" gives "UTF-8"; "text/html; charset=UTF-8 " gives
        // "UTF-8" after the trim. Quotes around the value are kept.
        if (contentType == null)
            return (defaultCharacterEncoding);
        int start = contentType.indexOf("charset=");
        if (start < 0)
            return (defaultCharacterEncoding);
        // 8 is the length of "charset=".
        String encoding = contentType.substring(start + 8);
        int end = encoding.indexOf(';');
        if (end >= 0)
            return (encoding.substring(0, end));
        encoding = encoding.trim();
        return (encoding);
    }

    /**
     * Return the connector arguments.
     *
     * @param request Request instance
     * @return String containing CGI args
     */
    public static final String getArgs(HttpServletRequest request)
    throws IOException
    {
        // Returns the translated path, plus '+' and the part of the query before its first
        // name=value pair. Query "a+b" (no '=') gives path+"+a+b", "x&y&k=v" gives path+"+x&y",
        // and "k=v&m=n" gives the path alone.
        String r = Utils.translatePath(request.getServerName(), request.getServletPath());

        String query = request.getQueryString();
        if (query == null)
            return(r);
        //check if have at least one name/value pair
        int equals = query.indexOf('=');
        if (equals == -1) {
            StringBuffer sb = new StringBuffer(r);
            sb.append('+');
            sb.append(query);
            return (sb.toString());
        }
        // The last '&' before the first '=' separates the leading bare arguments from the
        // parameters.
        int strip = query.substring(0,equals).lastIndexOf('&');
        if (strip == -1)
            return(r);

        StringBuffer sb = new StringBuffer(r);
        sb.append('+');
        sb.append(query.substring(0,strip));
        return(sb.toString());
    }

    /**
     * Return the connector parameters.
     *
     * @param request Request instance
     * @return String containing CGI args
     */
    public static final String getParameters(HttpServletRequest request)
    {
        // The complement of getArgs: the query from its first name=value pair on. "x&y&k=v&m=n"
        // gives "k=v&m=n". Null when there is no query or no '='.
        String query = request.getQueryString();
        if (query == null)
            return null;
        //check if have at least one name/value pair
        int equals = query.indexOf('=');
        if (equals == -1)
            return null;
        int strip = query.substring(0,equals).lastIndexOf('&');
        if (strip == -1)
            return query;

        return query.substring(strip + 1);
    }

    /**
     * Normalize a URI.
     * <p>This method normalizes "\", "//", "/./" and "/../".
     *
     * Utility Function <code>normalizeUri</code>
     *
     * @param uri Absolute URI that must be normalized
     * @return String The normalized URI
     */
    public static final String normalizeURI( String uri) {

        // Splits on '/' and '\' and drops empty segments and segments made only of dots, other
        // than "..". Each ".." removes the previous segment and can never climb above the start.
        // Output always uses '/'. Examples: "/a//b/./c/../d/" gives "/a/b/d/", "\a\b" gives
        // "/a/b", "/../x" gives "/x", "a/b" stays "a/b". A null uri throws NullPointerException.
        StringBuffer normalized = new StringBuffer();

        // just return / if empty string
        if ( uri.length() == 0 ) return "/";

        StringTokenizer st = new StringTokenizer( uri, "/\\" );

        // if it does not begin with / add one token
        if ( ( uri.charAt( 0 ) != '/' ) && ( uri.charAt( 0 ) != '\\' ) ) {
            if ( st.hasMoreTokens() ) {
                String a = st.nextToken();
                if ( a.equals( ".." ) ) {
                    int lastslash = normalized.toString().lastIndexOf( '/' );
                    if ( lastslash == -1 ) lastslash = 0;
                    normalized.setLength( lastslash );
                } else if ( !isDotsOnly( a ) ) {
                    normalized.append(a);
                }
            }
        }

        while ( st.hasMoreTokens() ) {
            String a = st.nextToken();
            if ( a.equals( ".." ) ) {
                int lastslash = normalized.toString().lastIndexOf( '/' );
                // With no '/' left, truncating to 0 removes the only segment rather than going
                // above it.
                if ( lastslash == -1 ) lastslash = 0;
                normalized.setLength( lastslash );
            } else {
                if ( !isDotsOnly( a ) ) normalized.append( '/' ).append( a );
            }
        }

        // add trailing / if it had one
        char endChar = uri.charAt( uri.length() - 1 );
        // A trailing separator of either kind is kept as '/': "a\" gives "a/".
        if ( ( endChar == '/' ) || ( endChar == '\\' ) ) {
            normalized.append( '/' );
        }

        // Input that cancels out entirely, such as "a/..", gives "/".
        if (normalized.length() == 0)
            return "/";
        else
            return normalized.toString();
    }


    /**
     * Normalize a absolute path.
     * <p>This method normalizes "\", "//", "/./" and "/../".
     *
     * Utility Function <code>normalizePath</code>
     *
     * @param path Absolute Path that must be normalized
     * @return String The normalized Path
     */
    static final public String normalizePath( String path )
    throws IOException
    {


        // Follows the same segment rules as normalizeURI, but joins with File.separatorChar and
        // drops any trailing separator. On Windows the drive prefix is kept, and the current drive
        // is used when none is given: "c:\a\..\b" gives "c:\b". An empty result becomes root plus
        // separator, such as "/" or "c:\".
        StringBuffer root = new StringBuffer();
        String relativePath;

        if ( File.separatorChar == '\\' ) {
            root.append(drivePrefix( path ));
            relativePath = pathWithoutDrive( path );
        } else {
            relativePath = path;
        }


        StringBuffer NormalizedPath = new StringBuffer();
        if ( relativePath.length() > 0 ) {

            StringTokenizer st = new StringTokenizer( relativePath, "/\\" );

            if ( ( relativePath.charAt( 0 ) != '/' )
            && ( relativePath.charAt( 0 ) != '\\' ) ) {
                if ( st.hasMoreTokens() ) {
                    String a = st.nextToken();
                    if ( a.equals( ".." ) ) {
                        int lastdelim =
                            NormalizedPath.toString().lastIndexOf( File.separatorChar );
                        if ( lastdelim == -1 )
                            lastdelim = 0;
                        NormalizedPath.setLength( lastdelim );
                    } else if ( !isDotsOnly( a ) ) {
                        NormalizedPath.append(a);
                    }
                }
            }

            while ( st.hasMoreTokens() ) {
                String a = st.nextToken();
                if ( a.equals( ".." ) ) {
                    // Segments were joined with File.separatorChar, so the last one starts at its
                    // last occurrence.
                    int lastdelim =
                        NormalizedPath.toString().lastIndexOf( File.separatorChar );
                    if ( lastdelim == -1 )
                        lastdelim = 0;
                    NormalizedPath.setLength( lastdelim );
                } else if ( !isDotsOnly( a ) ) {
                    NormalizedPath.append( File.separatorChar ).append( a );
                }
            }
        }

        if ( NormalizedPath.length() == 0 ) {
            root.append(File.separatorChar);
        } else {
            root.append( NormalizedPath.toString() );
        }
        return root.toString();
    }


    /**
     * Translate a servlet path to a filesystem path.
     *
     * Utility Function <code>translatePath</code>
     *
     * @param host the server name
     * @param servletPath the servlet path to translate
     * @return a filesystem path
     */
    public static final String translatePath(String host, String servletPath)
    throws IOException
    {

        // The servlet path is normalized before the alias lookup, so alias keys must be in
        // normalized form. An absolute alias result becomes a canonical path directly; a relative
        // one is resolved under the host's document root like any resource.
        String resource = normalizeURI(servletPath);

        String alias = resolveAlias(host, resource);
        if (alias != null) {
            if (isAbsolute ( alias ) )
                return getCanonicalPath( normalizeURI( alias  ) );
            else
                resource = alias;
        }
        IOHandler handler = IOManager.getHandler(getRootHandler(host), resource);
        return handler.getCanonicalPath();
    }


    /**
     * Concatenate to file or directory names.
     * <p>The first parameter gets the file separator appended if necessary.
     * <p><blockquote><pre>
     *   "wwwroot/" + "/homepage.html" -&gt; "wwwroot/homepage.html"
     * </pre></blockquote><p>
     *
     * @param path1 String First part of the path.
     * @param path2 String Second part of the path.
     * @return String The resulting concatenated path.
     */
    static final public String concatPaths(String path1, String path2) {

        return joinPath(path1, path2, File.separatorChar);
    }


    /**
     * Concatenate to URIs.
     * <p>The first parameter gets the uri separator appended if necessary.
     * <p><blockquote><pre>
     *   "wwwroot/" + "/homepage.html" -&gt; "wwwroot/homepage.html"
     * </pre></blockquote><p>
     *
     * @param uriFragment1 String First part of the path.
     * @param uriFragment2 String Second part of the path.
     * @return String The resulting concatenated path.
     */
    static final public String concatURIs(String uriFragment1, String uriFragment2) {

        return joinPath(uriFragment1, uriFragment2, '/');
    }


    /**
     * Separators on either side may be '/' or '\'. When either side already has one, no other is
     * added, and only one leading separator of path2 is dropped: with '/', ("a","b") gives "a/b",
     * ("a/","/b") gives "a/b", ("a/","//b") gives "a//b", ("a","\b") gives "a\b". An empty side
     * returns the other unchanged.
     */
    private static final String joinPath(String path1, String path2, char separator) {

        // if pathway1 is empty, return pathway2
        if ( path1.length() == 0 ) {
            return path2;
        }

        // if pathway2 is empty, return pathway1
        if ( path2.length() == 0 ) {
            return path1;
        }

        StringBuffer result = new StringBuffer(path1);
        char startchar = path2.charAt( 0 );

        //both pathways are present
        if ( path1.endsWith( "/" ) || path1.endsWith( "\\" ) ) {
            //do not add extra separator if one is there
            if ( ( startchar == '/' ) || (startchar == '\\' ) ) {
                result.append( path2.substring( 1 ) );
            } else {
                result.append( path2 );
            }
        } else if ( ( startchar == '/' ) || (startchar == '\\' ) ) {
            result.append(path2);
        } else {
            //neither side has a separator, add one
            result.append(separator);
            result.append(path2);
        }
        return result.toString();
    }


    /**
     * Get IOHandler for the document root directory.
     *
     * Utility Function <code>getRootHandler</code>
     *
     * @param host the server name
     * @exception IOException Disk Error
     * @return IOHandler Handler for the document root directory
     */
    static final public IOHandler getRootHandler(String host)
    throws IOException
    {

        // Lookup order is the lowercased host, then the "*" entry, then "./wwwroot", so keys in
        // iws.hosts must be lowercase to match. A relative directory is resolved against
        // iws.baseDirectory.
        Object dir = iws.hosts.get(host.toLowerCase());

        if (dir == null)
            dir = iws.hosts.get("*");

        if (dir == null)
            dir = "./wwwroot";

        IOHandler handler;
        if (isAbsolute((String)dir))
            handler = IOManager.getHandler((String)dir);
        else
            handler = IOManager.getHandler(iws.baseDirectory, (String)dir);
        return handler;
    }

    /**
     * Resolve an alias.
     *
     * Utility Function <code>resolveAlias</code>
     *
     * @param host String The server name
     * @param servletPath String The uri to evaluate for aliases
     * @return String The resolved uri, or null if no alias applies
     * @exception IOException Disk Error
     */
    static final protected String resolveAlias(String host, String servletPath)
    throws IOException
    {
        // Tries the full path, then ever shorter prefixes: a trailing '/' is dropped, otherwise
        // the path is cut to just after the previous '/'. "/docs/a.html" tries "/docs/a.html",
        // "/docs/", "/docs", "/" and "". Each step shortens alias or ends the loop, so it
        // terminates.
        String alias = servletPath;
        boolean done = false;

        while (!done) {
            Object base =  iws.aliases.get(alias);
            if (base != null) {
                String aliasbase = (String) base;
                // Only values starting with "file:" resolve. Any other value is passed over, and
                // shorter prefixes are still tried.
                if (aliasbase.startsWith("file:")) {
                    // DString.change is given "$wwwroot" and the host root's canonical path. The
                    // part of the servlet path beyond the matched prefix is then joined on, so
                    // "/docs/" mapped to "file:/srv/man" turns "/docs/a.html" into "/srv/man" +
                    // separator + "a.html".
                    String path = DString.change(aliasbase.substring("file:".length()),
                        "$wwwroot", getRootHandler(host).getCanonicalPath());
                    path = concatPaths(path, servletPath.substring(alias.length()));
                    return(path);
                }
            }

            if (alias.endsWith("/")) {
                alias = alias.substring(0, alias.length() - 1);
            } else {
                int lastdelim =
                    alias.lastIndexOf('/');
                if (lastdelim == -1) {
                    done = true;
                } else {
                    alias = alias.substring(0, lastdelim + 1);
                }
            }
        }

        return null;
    }

    /**
     * Parse a HTTP Date.
     *
     * @param dateValue String containing an HTTP Date
     * @return long Parsed HTTP Date, or -1 if it cannot be parsed
     */
    static final protected long parseHttpDate(String dateValue) {
        // The format to try to parse first
        DateFormat modSinceFormat = 
            new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss zzz",
            java.util.Locale.US);

        // Tries three shapes in order: "Sun, 06 Nov 1994 08:49:37 GMT", "Sunday, 06-Nov-94
        // 08:49:37 GMT" and "Sun Nov 6 08:49:37 1994". Returns epoch milliseconds, or -1 when none
        // parses. The last shape has no zone, so it is read in the JVM default time zone.
        try {
            return (modSinceFormat.parse(dateValue).getTime());
        } catch (Exception ex) {
            ;
        }

        modSinceFormat = new SimpleDateFormat("EEEEEE, dd-MMM-yy HH:mm:ss zzz",
            java.util.Locale.US);
        try {
            return (modSinceFormat.parse(dateValue).getTime());
        } catch (Exception ex) {
            ;
        }

        modSinceFormat = new SimpleDateFormat("EEE MMMM d HH:mm:ss yyyy",
            java.util.Locale.US);
        try {
            return (modSinceFormat.parse(dateValue).getTime());
        } catch (Exception ex) {
            ;
        }
        return (-1);
    }

    /**
     * Read a line of input.
     *
     * <p>This method takes a byte array and fills it until
     * the end of the line. The new line character is kept in the buffer.
     *
     * <p>This method exists because a BufferedReader cannot be used on an
     * InputStream from a servlet because there is no way of knowing where
     * the request data ends.
     *
     * @param  in An InputStream of bytes from the incoming http stream
     * @param  buf A byte array to fill with a line of input from the stream
     * @param  offset the index in the buffer where to start placing characters
     * @param  amt the maximum number of bytes in the buffer to be filled
     *
     * @return  The number of bytes read, or -1 if the end of the stream
     *          has already been reached
     *
     * @exception IOException  If an I/O error occurs
     */
    static final public int readLine (InputStream in, byte[] buf, int offset,
                                      int amt) throws IOException {

        // Reads one byte per call with no read-ahead, so bytes after the line stay in the stream.
        // Stops after '\n', which is stored along with any '\r', or at end of stream, or when the
        // room is full. Room is capped by buf.length: offset 10, amt 100 and a 50-byte buffer
        // allow at most 40 bytes. amt of 0 or less returns 0.
        if (amt <= 0)
            return 0;

        int len = 0;
        int endPoint = offset + amt;

        if (endPoint > buf.length)
            endPoint = buf.length;

        for(int i = offset; i < endPoint; i++) {
            int current = in.read ();
            if (current == - 1)
                break;
            len++;
            buf[i] = (byte)current;
            if (current == '\n')
                break;
        }

        // -1 only when the stream ended before any byte. A long line comes back in pieces; a last
        // byte other than '\n' means there is more to read.
        return (len > 0) ? len : - 1;
    }

    /**
     * Reads all characters from the reader into a String.
     * @param reader the source
     * @return String the content read
     * @exception IOException on read error
     */
    public static final String getItem(Reader reader)
    throws IOException
    {
        // Reads to end of input in 8192-char chunks; the reader is not closed here.
        char[] buffer = new char[8192];
        int read = 0;
        StringBuffer sb = new StringBuffer();
        while ( (read = reader.read( buffer ) ) != -1 ) {
            sb.append(buffer, 0, read);
        }
        return sb.toString();
    }

    /**
     * Reads the whole stream into a String and closes it.
     * @param stream the source
     * @return String the content read
     * @exception IOException on read error
     */
    public static final String getItem(InputStream stream)
    throws IOException
    {
        // Uses iws.defaultCharset, else iws.fileEncoding. Closing the reader also closes the
        // stream.
        InputStreamReader reader = null;
        try {
            String encoding = iws.defaultCharset;
            if (encoding == null)
                encoding = iws.fileEncoding;
            reader = new InputStreamReader(stream, encoding);
            return getItem(reader);
        } finally {
            if (reader != null)
                reader.close();
        }
    }

    /**
     * Reads the whole file into a String.
     * @param file the source
     * @return String the content read
     * @exception IOException on read error
     */
    public static final String getItem(File file)
    throws IOException
    {
        BufferedInputStream istream = null;
        try {
            istream = new BufferedInputStream(new FileInputStream(file));
            return getItem(istream);
        } finally {
            if (istream != null)
                istream.close();
        }
    }

    /**
     * Reads the whole content of the handler into a String.
     * @param handler the source
     * @return String the content read
     * @exception IOException on read error
     */
    public static final String getItem(IOHandler handler)
    throws IOException
    {
        BufferedInputStream istream = null;
        try {
            istream = new BufferedInputStream(handler.getInputStream());
            return getItem(istream);
        } finally {
            if (istream != null)
                istream.close();
        }
    }

    /**
     * Reads the named resource into a String.
     * @param name the resource name
     * @return String the content read
     * @exception IOException on read error
     */
    public static final String getItem(String name)
    throws IOException
    {
        // The name is resolved against iws.baseDirectory.
        return getItem(IOManager.getHandler(iws.baseDirectory, name));
    }


    /** Load an ini file into a Hashtable.
     *
     *  Load an ini file into a Hashtable.  This take an initialization
     *  file in the format of /etc/hosts or /.../iws.ini and returns
     *  a Hashtable of keys and values.
     *
     *  @param file The name of the init file to load
     *  @return Hashtable The file loaded into a hashable
     *  @exception IOException If the file cannot be loaded or when read error
     */
    public static final Hashtable load(String file)
    throws IOException
    {
        return (load(file, false));
    }

    /** Load an ini file into a Hashtable.
     *
     *  Load an ini file into a Hashtable.  This take an initialization
     *  file in the format of /etc/hosts or /.../iws.ini and returns
     *  a Hashtable of keys and values.
     *
     *  @param file The name of the init file to load
     *  @param keepcase true to preserve case
     *  @return Hashtable The file loaded into a hashable
     *  @exception IOException If the file cannot be loaded or when read error
     */
    public static final Hashtable load(String file, boolean keepcase)
    throws IOException
    {

        // Reads the file in iws.fileEncoding. Lines are trimmed, and blank lines and lines
        // starting with '#' are skipped. Each line splits at the first '=' with both sides
        // trimmed, so "Port = 80" gives "Port" and "80". A line without '=' becomes a key with an
        // empty value, and a later duplicate key overwrites an earlier one.
        BufferedReader d;
        IOHandler handler = IOManager.getHandler(iws.baseDirectory, file);

        if (handler.exists()) {
            d = new BufferedReader(new InputStreamReader(handler.getInputStream(),
                iws.fileEncoding));
        } else {
            // Thrown before the try, since no reader has been opened yet.
            throw new FileNotFoundException(iws.localStrings.getLocalString("err.file_was_not_found", file));
        }

        Hashtable data = null;
        try {
            data = new Hashtable();

            String raw;
            boolean REPLACE_NEWLINES = false;
            if ((file == "./config/messages.ini") || file == "./config/templates.ini")
                REPLACE_NEWLINES = true;

            while ((raw = d.readLine()) != null) {
                String data_key;
                String data_value;

                raw = raw.trim();
                if (raw.length() > 0) {

                    // Skip if it is a comment
                    if (raw.charAt(0) != '#') {

                        // For messages.ini and templates.ini,
                        // replace "\n" sequences with real newlines.
                        if (REPLACE_NEWLINES)
                            raw = DString.replace(raw, "\\n", "\n");

                        // Actually put the key and value into the hashtable
                        int equalsIndex = raw.indexOf('=');

                        // special case to handle parameter passed without values
                        if (equalsIndex == - 1) {
                            data_key = raw;
                            data_value = "";
                        } else {
                            data_key = raw.substring(0, equalsIndex).trim();
                            data_value = raw.substring(equalsIndex + 1).trim();
                        }

                        if (file == "./config/aliases.ini" ||
                            file == "./config/resources.ini") {
                            data.put(data_key.replace('\\', '/'), data_value);
                        } else if (file == "./config/hosts.ini" ||
                            file == "./config/mimetypes.ini") {
                            if (keepcase)
                                data.put(data_key, data_value);
                            else
                                data.put(data_key.toLowerCase(), data_value);
                        } else {
                            data.put(data_key, data_value);
                        }
                        data.put(data_key, data_value);
                    }
                }
            }

        } finally {
            if (d != null)
                d.close();
        }
        return(data);
    }


    /** Parse the file of environment variable into a String array.
     *
     *  @return String[] An array of environement variables.
     *  @exception Exception on I/O error.
     */
    protected static final String [] readEnvFileLines()
    throws Exception
    {
        // In service mode the file is always ./config/env.ini; otherwise it comes from the "env"
        // system property. No property or no file gives an empty array, and the file is read in
        // the platform default charset.
        String file;
        if (iws.serviceMode)
            file = "./config/env.ini";
        else
            file = System.getProperty("env");

        if (file == null)
            return new String[0];

        BufferedReader d = null;
        IOHandler handler = IOManager.getHandler(iws.baseDirectory, file);
        
        if (handler.exists())
            d = new BufferedReader(new InputStreamReader(handler.getInputStream()));
        else
            return new String[0];
    
        try {
            Vector lines = new Vector();
    
            String raw;
            while((raw = d.readLine()) != null) {
                // Keeps lines with a non-empty name: "A=1" stays, "=x" and "x" are dropped. Lines
                // are not trimmed.
                if (raw.indexOf('=') > 0)
                    lines.addElement(raw);
            }
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        } finally {
            if (d != null)
                d.close();
        }
    }

    /**
     * Decode parameters from a HTTP POST stream.
     *
     * @param input the input stream
     * @param l the length of input to parse
     * @return a Hashtable of parameter names (Strings) to parameter values (String arrays)
     */
    public static Hashtable decodeParameters(InputStream input, int l) {
        return decodeParameters(input, l, null);
    }

    /**
     * Decode parameters from a HTTP POST stream.
     *
     * @param input the input stream
     * @param charEnc encoding character set
     * @param l the length of input to parse
     * @return a Hashtable of parameter names (Strings) to parameter values (String arrays)
     */
    public static Hashtable decodeParameters(InputStream input, int l, String charEnc) {
        // Null input or l of 0 or less gives an empty table. Otherwise exactly l bytes are read
        // (typically Content-Length), and l bytes are allocated up front. A read that returns 0 or
        // -1 first, or an IOException, becomes IllegalArgumentException.
        if ((input == null) || (l <= 0))
            return (new Hashtable());
        byte[] bytes = new byte[l];
        try {
            // read exactly l bytes, fail on a short read
            int read = 0;
            while (true) {
                int toRead = l - read;
                int r = input.read(bytes, read, toRead);
                if (r > 0) {
                    read += r;
                    if (read >= l)
                        break;
                } else if (r <= 0) {
                    throw new IllegalArgumentException(
                        iws.localStrings.getLocalString("err.short_read"));
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        // The bytes are turned into text with the platform default charset; only then are escapes
        // decoded in charEnc.
        String params = new String(bytes, 0, l);
        return (decodeParameters(params, charEnc));
    }

    /**
     * Translates a string from application/x-www-form-urlencoded format.
     *
     * Utility Conversion from URL Encoded to Hashtable of Strings
     *
     * @param s      The String to be translated.
     * @return A Hashtable of the translated String.
     */
    public static final Hashtable decodeParameters(String s) {
        return (decodeParameters(s, null));
    }

    /**
     * Translates a string from application/x-www-form-urlencoded format.
     *
     * Utility Conversion from URL Encoded to Hashtable of Strings
     *
     * @param s be translated.
     * @param enc Character encoding
     * @return A Hashtable of the translated String.
     */
    public static final Hashtable decodeParameters(String s, String enc) {
        // Splits on '&' and ignores pieces without '='. Name and value are each URL-decoded with
        // enc, and repeated names keep every value in order of appearance. "a=1&b=&a=2&c" gives
        // {a: ["1", "2"], b: [""]}. Bad escapes throw IllegalArgumentException.
        Hashtable h = new Hashtable();
        if (s == null)
            return h;
        int l = DString.dcount(s, '&');
        for (int i=0; i < l; i++) {
            String name_value = DString.extract(s, '&', i);
            int equalsIndex = name_value.indexOf('=');
            if (equalsIndex != -1) {
                String name = decodeURL(name_value.substring(0, equalsIndex), enc);
                String value = decodeURL(name_value.substring(equalsIndex + 1), enc);
                Object check = h.get(name);
                String[] values = null;
                if (check == null) {
                    values = new String[1];
                    values[0] = value;
                } else {
                    String[] old = (String[])check;
                    values = new String[old.length + 1];
                    System.arraycopy(old, 0, values, 0, old.length);
                    values[old.length] = value;
                }
                h.put(name, values);
            }
        }
        return h;
    }

    /**
     * Translates a string from application/x-www-form-urlencoded
     * safe string for translation.
     *
     * Utility Conversion from URL Encoded to Hashtable of Strings
     *
     * @param s      The String to be translated.
     * @return A Hashtable of the translated String.
     */
    public static final Hashtable parseParameters(String s) {
        // Same splitting and grouping as decodeParameters, but names and values are left exactly
        // as written.
        Hashtable h = new Hashtable();
        if (s == null)
            return h;
        int l = DString.dcount(s, '&');
        for (int i=0; i < l; i++) {
            String name_value = DString.extract(s, '&', i);
            int equalsIndex = name_value.indexOf('=');
            if (equalsIndex != -1) {
                String name = name_value.substring(0, equalsIndex);
                String value = name_value.substring(equalsIndex + 1);
                Object check = h.get(name);
                String[] values = null;
                if (check == null) {
                    values = new String[1];
                    values[0] = value;
                } else {
                    String[] old = (String[])check;
                    values = new String[old.length + 1];
                    System.arraycopy(old, 0, values, 0, old.length);
                    values[old.length] = value;
                }
                h.put(name, values);
            }
        }
        return h;
    }

    /**
     * Translates a Hashtable of Strings to a
     * URL Encoded Unsafe String
     *
     * @param h      The Hashtable to be translated.
     * @return The encoded String.
     */
    public static final String encodeParameters(Hashtable h) {
        // Values must be Strings; a table of String[] values, as the decoders build, fails with
        // ClassCastException. Nothing is escaped, and pair order follows Hashtable enumeration,
        // not insertion. An empty table gives "".
        StringBuffer sb = new StringBuffer();
        Enumeration e = h.keys();
        while (e.hasMoreElements()) {
            String name = (String)e.nextElement();
            String value = (String)h.get(name);
            sb.append(name);
            sb.append('=');
            sb.append(value);
            sb.append('&');
        }
        if (sb.length() > 0)
            sb.setLength(sb.length() - 1);
        return (sb.toString());
    }

    /**
     * Check to see if the pathway specified is an absolute path.
     *
     * Utility Function <code>isAbsolute</code>
     *
     * @param file String
     * @return boolean
     */
    static final public boolean isAbsolute(String file) {
        // A leading '/' or '\' is absolute on every platform. On Windows a separator right after
        // the first ':' also counts: "c:\x" and "c:/x" are true, "c:x" is false.
        if (file.length() == 0)
            return false;

        if (file.charAt( 0 ) == '/' || file.charAt( 0 ) == '\\')
            return true;
        if ( File.separatorChar == '\\' ) {
            int pos = file.indexOf(":");
            if (pos != -1) {
                char ch = file.charAt(pos + 1);
                if (ch == '/' || ch == '\\')
                    return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Return the canonical path for the pathway specified.
     *
     * Utility Function <code>getCanonicalPath</code>
     *
     * @param file String
     * @exception IOException Disk Error
     * @return String
     */
    static final public String getCanonicalPath(String file)
    throws IOException
    {
        // A relative path is joined to the canonical form of its drive, or of the working
        // directory off Windows. For example, "a/b" with working directory /srv gives "/srv/a/b".
        // Absolute paths are only normalized as text; links are not resolved.
        String path;
        if (!isAbsolute ( file) ) {
            String rootpath = drivePrefix( file );
            String filepath = pathWithoutDrive( file );
            path = concatPaths(new File(rootpath).getCanonicalPath(), filepath);
        } else {
            path = file;
        }

        // convert drive letters to upper case to match working directory
        if ( File.separatorChar == '\\' ) {
            int pos = path.indexOf(":");
            if (pos != -1) {
                path = path.substring(0,pos).toUpperCase() + path.substring(pos);
            }
        }
        return normalizePath( path );
    }


    /**
     * Get the drive prefix such as c:, z:.
     * Only applies to Windows filenames.
     *
     * @param rel The path name
     * @exception IOException Disk Error
     * @return String
     */
    static final protected String drivePrefix( String rel )
    throws IOException
    {
        // Always "" off Windows. On Windows: text up to and including the first ':' ("c:\x" gives
        // "c:"), else the current drive.
        if ( File.separatorChar == '\\' ) {
            if (rel.length() == 0)
                return currentDrivePrefix();
            else {
                int pos = rel.indexOf(":");
                if (pos == -1)
                    return currentDrivePrefix();
                else
                    return rel.substring(0, pos + 1);
            }
        }
        return "";
    }


    /**
     * Get the current drive, only applies to windows.
     *
     * @exception IOException Disk Error
     * @return String
     */
    static final private String currentDrivePrefix()
    throws IOException
    {
        // Takes the drive from iws.baseDirectory, else from the canonical working directory. Gives
        // "" when neither contains ':'.
        int pos;

        // attempt to get default drive letter from the working directory
        String basedir = iws.baseDirectory;

        // get drive tag out of path
        pos = basedir.indexOf(':');
        if (pos == -1) {
            // attempt to get default drive letter from "."
            basedir = new File(".").getCanonicalPath();
            pos = basedir.indexOf(':');
            if (pos == -1)
                return "";
            else
                return basedir.substring(0, pos + 1);
        } else {
            return basedir.substring(0, pos + 1);
        }
    }


    /**
     * Get the path without the drive letters or drive expressions.
     * Only applies to Windows filenames.
     *
     * @param path The path to test for drive expressions
     * @return The path without leading drive reference
     */
    static final protected String pathWithoutDrive( String path )
    {

        // Everything after the first ':' on Windows; other platforms get the path unchanged.
        if ( File.separatorChar == '\\' ) {
            int pos = path.indexOf(":");
            if (pos != -1) {
                return path.substring(pos + 1);
            }
        }
        return path;
    }

    /**
     * Test to see if the filename is a directory only mame of dots.
     *
     * @param name The filename to test
     * @return true if the filename is all dots
     */
    static final private boolean isDotsOnly ( String name ) {
        // Also true for "", though StringTokenizer never yields empty tokens. Callers check ".."
        // before this, so it filters ".", "..." and the like.
        int length = name.length();
        for ( int i = 0; i < length; i++ ) {
            if ( name.charAt( i ) != '.' )
                return false;
        }
        return true;
    }

    /**
     * Merge two sets of parameters.
     * First parameter accepts the combined parameters
     *
     * Utility Function <code>mergeParameters</code>
     *
     * @param newParms the table receiving the merged parameters
     * @param parms the parameters to merge in
     * @return newParms
     */
    final public static Hashtable mergeParameters(Hashtable newParms, Hashtable parms) {
        // Mutates and returns newParms, and each value is a String[]. Existing values come first,
        // then parms' values: {a: [1]} merged with {a: [2, 3], b: [4]} gives {a: [1, 2, 3], b:
        // [4]}. Arrays for new keys are stored as the same objects, not copies.
        Enumeration enumeration = parms.keys();
        String key = null;
        String[] values = null;
        while (enumeration.hasMoreElements()) {
            key = (String) enumeration.nextElement();
            values = (String[]) parms.get(key);
            Object check = newParms.get(key);
            if (check == null) {
                // if key did not exist, simply add both keys and values to existing
                // table
                newParms.put(key, values);
                continue;
            } else {
                // if key existed, then merge the values with existing key values
                String[] original = (String[])check;
                String[] concat = new String[original.length + values.length];
                System.arraycopy(original, 0, concat, 0, original.length);
                System.arraycopy(values, 0, concat, original.length, values.length);
                newParms.put(key, concat);
            }
        }
        return newParms;
    }

    /**
     * Concatenate to set of parameters.
     *
     * Utility Function <code>concatParameters</code>
     *
     * @param clonedParms the parameters to start from, left unchanged
     * @param parms the parameters to append
     * @return a new table with the concatenated parameters
     */
    final public static Hashtable concatParameters(Hashtable clonedParms, Hashtable parms) {
        // Merges exactly as mergeParameters does, but into a clone. The clone is shallow, so
        // clonedParms keeps its own entries, yet unmerged arrays are shared between the tables.
        Hashtable concatParms = (Hashtable)clonedParms.clone();
        Enumeration enumeration = parms.keys();
        String key = null;
        String[] values = null;
        while (enumeration.hasMoreElements()) {
            key = (String) enumeration.nextElement();
            values = (String[]) parms.get(key);
            Object check = concatParms.get(key);
            if (check == null) {
                // if key did not exist, simply add both keys and values to existing
                // table
                concatParms.put(key, values);
                continue;
            } else {
                // if key existed, then merge the values with existing key values
                String[] original = (String[])check;
                String[] concat = new String[original.length + values.length];
                System.arraycopy(original, 0, concat, 0, original.length);
                System.arraycopy(values, 0, concat, original.length, values.length);
                concatParms.put(key, concat);
            }
        }
        return concatParms;
    }

    /**
     * Append a value to the values stored under the given key.
     *
     * @param ht the target table
     * @param name the key
     * @param value the value
     */
    static final protected void addHeaderValue(Hashtable ht, String name, String value) {
        // Always builds a new array, so arrays handed out earlier do not change.
        String[] old = (String[]) ht.get(name);
        String[] vals = new String[old == null ? 1 : old.length + 1];
        if (old != null)
            System.arraycopy(old, 0, vals, 0, old.length);
        vals[vals.length - 1] = value;
        ht.put(name, vals);
    }

    /**
     * Get the file extensions mapped in mimetypes.ini.
     *
     * @return the keys of iws.mimetypes that start with a dot
     */
    static final protected String[] getExtensions() {
        Vector v = new Vector();
        for (Enumeration e = iws.mimetypes.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            if (key.startsWith("."))
                v.addElement(key);
        }
        String[] extensions = new String[v.size()];
        v.copyInto(extensions);
        return extensions;
    }

    /**
     * Store a single value, with newlines replaced by spaces, under the given key.
     *
     * Utility Function <code>putSingleValue</code>
     *
     * @param ht the target table
     * @param name the key
     * @param value the value
     */
    static final protected void putSingleValue(final Hashtable ht, final String name, final String value) {
        // Replaces any earlier values with a single one, every '\n' becoming a space: "a\nb\n"
        // gives "a b ". '\r' is kept, and a null value throws NullPointerException.
        String entry = value;
        int k = value.indexOf('\n');
        if (k != -1) {
            char[] x = value.toCharArray();
            x[k] = ' '; // replace the newlines in the string with spaces

            while((k = value.indexOf('\n', k+1)) != -1)
                x[k] = ' '; // replace the newlines in the string with spaces
            entry = new String(x);
        }
        String[] values = new String[1];
        values[0] = entry;
        ht.put(name, values);
    }



    /**
     * Add a cookie to the vector, replacing any cookie with the same name.
     *
     * @param request the request being handled
     * @param cookievector the cookies to send
     * @param name the cookie name
     * @param value the cookie value
     */
    static final protected void addCookie(RequestHandler request, Vector cookievector, String name, String value) {
        // Session cookie settings come from iws, with placeholders filled from the request.
        // %base_uri% and %request_uri% both take the request URI.
        Cookie cookie = new Cookie(name, value);
        if (iws.sessionComment != null)
            cookie.setComment(iws.sessionComment);
        if (iws.sessionDomain != null) {
            String domain = DString.replace(iws.sessionDomain, "%host%", request.request.getServerName());
            domain = DString.replace(domain, "%local_address%", request.request.getLocalAddr());
            cookie.setDomain(domain);
        }
        if (iws.sessionPath != null) {
            String path = DString.replace(iws.sessionPath, "%base_uri%", request.request.getRequestURI());
            path = DString.replace(path, "%request_uri%", request.request.getRequestURI());
            path = DString.replace(path, "%script_name%", request.request.getServletPath());
            path = DString.replace(path, "%servlet_context_path%", request.request.getContextPath());
            cookie.setPath(path);
        }
        cookie.setMaxAge(iws.sessionMaxAge);
        cookie.setSecure(iws.sessionSecure);

        // x stays put after a removal because later elements shift left onto it. Each of the l
        // passes either removes or advances, so every cookie with this exact name goes. The new
        // cookie is then added last.
        int x = 0;
        int l = cookievector.size();
        for (int i=0;i < l; i++) {
            Cookie existing = (Cookie)cookievector.elementAt(x);
            if (existing.getName().equals(name)) {
                cookievector.removeElementAt(x);
            } else {
                x++;
            }
        }
        cookievector.addElement(cookie);
    }


    /**
     * Convert the HTTP Type N.n to an protocol version number.
     * HTTP/1.0 => 0
     * HTTP/1.1 => 1
     * HTTP/0.9 => 0
     * HTTP/2.0 => 1
     *
     */
    public static final int parseServerProtocolVersion( String serverProtocol ) {

        // Result is 0 or 1. "HTTP/1.0" and "HTTP/0.9" give 0, "HTTP/1.1" and "HTTP/1.2" give 1,
        // "HTTP/2" and "HTTP/2.0" give 1. No slash, or a major part that does not parse, gives 0,
        // and "HTTP/1.x" gives 0. A null argument throws NullPointerException.
        int protocolversion = 0;
        int slash = serverProtocol.indexOf('/');
        if ( slash == -1 )
            return protocolversion;

        int period = serverProtocol.indexOf('.', slash+1);

        if (period != -1) {
            int majorVersion, minorVersion;
            try {
                majorVersion = Integer.parseInt(serverProtocol.substring(slash+1, period));
            } catch (NumberFormatException e) {
                majorVersion = 0;
            }
            if (majorVersion != 0) {
                try {
                    minorVersion = Integer.parseInt(serverProtocol.substring(period+1));
                } catch (NumberFormatException e) {
                    minorVersion = 0;
                }
                if (majorVersion == 1)
                    if (minorVersion == 0)
                        protocolversion = 0;
                    else
                        protocolversion = 1;
                else
                    protocolversion = 1;  // Assume HTTP/2.0 compatible as HTTP/1.1
            }
        } else {
            try {
                protocolversion = Integer.parseInt(serverProtocol.substring(slash+1));
                if (protocolversion < 2)
                    protocolversion = 0;
                else
                    protocolversion = 1;  // Assume HTTP/2 compatible as HTTP/1.1
            } catch (NumberFormatException e) {
                protocolversion = 0;
            }
        }
        return(protocolversion);
    }

    /**
     * Picks the file variant of lookup that best matches the request and sets Content-Type,
     * Content-Language and Content-Encoding (and Vary when iws.sendVary is set) to describe it.
     * Only an existing non-directory counts, and the first match wins. Returns null when nothing
     * matches. Variant names are lookup + type suffix + "." + language + "." + charset + coding
     * suffix. For example, lookup "/x/index" with type suffix ".html", language "fr", charset
     * "utf-8" and coding suffix ".gz" gives "/x/index.html.fr.utf-8.gz". The search runs from the
     * most specific name to the least.
     */
    public static final IOHandler getBestHandler(String lookup, Request request, Response response)
    throws IOException
    {

        String content_language = null;
        String content_type_char_encoding = null;

        // Old values are cleared first so the headers always describe the handler returned; a null
        // return leaves none of them set.
        response.headers.remove("Content-Type");
        response.headers.remove("Content-Language");
        response.headers.remove("Content-Encoding");
        if (iws.sendVary) response.headers.remove("Vary");

        // With negotiation off, lookup is the only candidate; its MIME type gets the configured
        // default charset and language, if any.
        if (!iws.contentNegotiation) {
            IOHandler handler = IOManager.getHandler(lookup);
            if (!handler.exists())
                return null;
            if (handler.isDirectory())
                return null;

            StringBuffer sb = new StringBuffer(iws.getMimeType(lookup));
            if (iws.defaultCharset != null) {
                sb.append("; charset=");
                sb.append(iws.defaultCharset);
            }
            response.setContentType(sb.toString());

            if (iws.defaultLanguage != null)
                response.setHeader("Content-Language", iws.defaultLanguage);
            return handler;
        }

        // sb holds the candidate name. Every failed try must truncate it back to the right mark
        // (baseend, noLangPathEnd, noCharsetPathEnd, basecharsetend); otherwise the next suffix
        // lands on a stale name.
        StringBuffer sb = new StringBuffer(lookup);
        int baseend = sb.length();

        Vector acceptlocale = request.getLocaleVector();
        Vector acceptcharset = request.getCharsetVector();

        int numlocale = acceptlocale.size();
        int numcharset = acceptcharset.size();

        // Get the content encoding information
        String acceptcoding[] = request.getAcceptEncodings();
        int numcoding = acceptcoding.length;

        // Retrieve the preferred types of the client.
        String[] accepttype = request.getAcceptTypes();

        // Accept types are tried in the order getAcceptTypes returns them. iws.contentTypes maps a
        // MIME type to a String[] of file suffixes, and types with no entry are skipped.
        for (String mime : accepttype) {
            Object append = iws.contentTypes.get(mime);
            if(append != null) { // if no suffix corresponds to this type,
                                 // we ignore it:
                String[] suffixes = (String[])append;

                // For each suffix, we generate all possible names
                for (String suffix : suffixes) {
                    // append the type suffix:
                    sb.append(suffix);
                    // Type and coding suffixes are appended as they are, so they must carry their
                    // own leading dot. Language and charset get a '.' added here.
                    int noLangPathEnd = sb.length();

                    // then, we iterate over languages as needed:
                    for(int i = 0; i < numlocale; i++) {
                        // getLanguage gives only the language code, so a locale such as fr-CA
                        // contributes "fr".
                        String lang = ((Locale) acceptlocale.elementAt(i)).getLanguage();
                        // Language and charset values come from request headers. Any containing
                        // '/' or '\' is skipped, so none can add a directory level to the
                        // candidate name.
                        if (!isNameSuffix(lang)) continue;

                        sb.append('.');
                        sb.append(lang);
                        int noCharsetPathEnd= sb.length();

                        // then, we iterate over charsets as needed:
                        for(int j = 0; j < numcharset; j++) {
                            String charset = (String) acceptcharset.elementAt(j);
                            if (!isNameSuffix(charset)) continue;

                            sb.append('.');
                            sb.append(charset);
                            int basecharsetend = sb.length();


                            // plumb all combinations lang/charset/coding,
                            // starting with coding:
                            for(int k = 0; k < numcoding; k++) {

                                // append the suffix corresponding to the coding:
                                String coding = acceptcoding[k];
                                // iws.contentEncodings maps a coding name to a String[] of
                                // suffixes; codings without an entry are not tried.
                                append = iws.contentEncodings.get(coding);

                                if(append == null) continue;


                                String[] codingSuffixes = (String[])append;
                                for (String codingSuffix : codingSuffixes) {
                                    // if the file exists, set type, charset,
                                    // language and coding

                                    sb.append(codingSuffix);

                                    IOHandler handler = IOManager.getHandler(sb.toString());
                                    if (handler.exists() && !handler.isDirectory()) {
                                        // content-type with charset info.
                                        response.setContentType(
                                            mime + "; charset=" + charset);

                                        // apply language.
                                        response.setHeader("Content-Language", lang);

                                        // apply encoding
                                        response.setHeader("Content-Encoding", coding);
                                        if (iws.sendVary) response.setHeader("Vary", "negotiate,accept,accept_language,accept-charset,accept-encoding");

                                        // The handler was found:
                                        return handler;
                                    } else {
                                        // delete the coding suffix to retry
                                        sb.setLength(basecharsetend);
                                    }
                                }
                            }

                            // Now pure charset information (without encoding):

                            IOHandler handler = IOManager.getHandler(sb.toString());
                            if(handler.exists() && !handler.isDirectory()) {
                                // apply content-type+charset and lang:
                                response.setContentType(
                                    mime + "; charset=" + charset);
                                response.setHeader("Content-Language", lang);
                                if (iws.sendVary) response.setHeader("Vary", "negotiate,accept,accept_language,accept-charset");
                                return handler;
                            } else {
                                // mark charset info as garbage:
                                sb.setLength(noCharsetPathEnd);
                            }
                        }
                        // no charset, so plumb all encodings of the base file:
                        for(int k = 0; k < numcoding; k++) {
                            // append the suffix corresponding to the coding:
                            String coding = acceptcoding[k];
                            append = iws.contentEncodings.get(coding);
                            if(append == null) continue;
                            String[] codingSuffixes = (String[])append;
                            for (String codingSuffix : codingSuffixes) {
                                sb.append(codingSuffix);
                                IOHandler handler = IOManager.getHandler(sb.toString());
                                if(handler.exists() && !handler.isDirectory()) {
                                    // charset was not declared,
                                    // but we use the content-type information
                                    // and the language info.
                                    response.setContentType(mime);
                                    response.setHeader("Content-Language", lang);
                                    response.setHeader("Content-Encoding", coding);
                                    if (iws.sendVary) response.setHeader("Vary", "negotiate,accept,accept_language,accept-encoding");
                                    return handler;
                                } else {
                                    // Mark the encoding as garbage:
                                    sb.setLength(noCharsetPathEnd);
                                }
                            }
                        }
                        // Last chance: only the content-type/language information;
                        IOHandler handler = IOManager.getHandler(sb.toString());
                        if(handler.exists() && !handler.isDirectory()) {
                            // setup content-type and lang, don't change character encoding:
                            response.setContentType(mime);
                            response.setHeader("Content-Language", lang);
                            if (iws.sendVary) response.setHeader("Vary", "negotiate,accept,accept_language");
                            return handler;
                        } else {
                            // This combo does not exist, try the next language:
                            sb.setLength(noLangPathEnd);
                        }
                    }
                    // Outside from the language loop, try accept-coding only:
                    for(int k = 0; k < numcoding; k++) {
                        // append the suffix corresponding to the coding:
                        String coding = acceptcoding[k];
                        append = iws.contentEncodings.get(coding);
                        if(append == null) continue;
                        String[] codingSuffixes = (String[])append;
                        for (String codingSuffix : codingSuffixes) {
                            sb.append(codingSuffix);
                            IOHandler handler = IOManager.getHandler(sb.toString());
                            if(handler.exists() && !handler.isDirectory()) {
                                // setup only content type
                                response.setContentType(mime);
                                // don't change the char encoding
                                // but set content-encoding
                                response.setHeader("Content-Encoding", coding);
                                if (iws.sendVary) response.setHeader("Vary", "negotiate,accept,accept-encoding");
                                return handler;
                            } else {
                                // No, we'll try less generic information.
                                sb.setLength(noLangPathEnd);
                            }
                        }
                    }
                    // Outside from all preferences, do try the simple, indexed file:
                    IOHandler handler = IOManager.getHandler(sb.toString());
                    if (handler.exists() && !handler.isDirectory()) {
                      response.setContentType(mime);
                      if (iws.sendVary) response.setHeader("Vary", "negotiate,accept");
                      return handler;
                    }
                    // The following suffix did not work for the base pathname
                    // reset the StringBuffer obtained from before:
                    sb.setLength(baseend);
                }
            }
        }

        // Second pass, used after no typed variant matched: language, charset and coding suffixes
        // directly on lookup. The type comes from iws.getMimeType(lookup).
        for(int i = 0; i < numlocale; i++) {
            String lang = ((Locale) acceptlocale.elementAt(i)).getLanguage();
            if (!isNameSuffix(lang)) continue;

            // append a '.' + language suffix
            sb.append('.');

            sb.append(lang);
            int basecontentlangend = sb.length();

            for(int j = 0; j < numcharset; j++) {
                String charset = (String) acceptcharset.elementAt(j);
                if (!isNameSuffix(charset)) continue;

                // append a '.' + charset suffix
                sb.append('.');
                sb.append(charset);
                int basecharsetend = sb.length();

                for(int k = 0; k < numcoding; k++) {

                    // append the suffix corresponding to the coding:
                    String coding = acceptcoding[k];
                    Object append = iws.contentEncodings.get(coding);
                    if(append == null) continue;
                    String[] codingSuffixes = (String[])append;
                    for (String codingSuffix : codingSuffixes) {
                        sb.append(codingSuffix);

                        IOHandler handler = IOManager.getHandler(sb.toString());
                        if (handler.exists() && !handler.isDirectory()) {
                            // content-type with charset info.
                            response.setContentType(
                                    iws.getMimeType(lookup) + "; charset=" + charset);

                            // apply language.
                            response.setHeader("Content-Language", lang);

                            // apply encoding
                            response.setHeader("Content-Encoding", coding);
                            if (iws.sendVary) response.setHeader("Vary", "negotiate,accept_language,accept-charset,accept-encoding");

                            // The handler was found:
                            return handler;
                        } else {
                          // The combination Content-Language.Content-Charset.Content-Encoding
                          // was found unacceptable, mark the last appended coding as garbage:
                          sb.setLength(basecharsetend);
                        }
                    }
                }
                // Combination of charset and language with no encoding:
                IOHandler handler = IOManager.getHandler(sb.toString());
                if (handler.exists() && !handler.isDirectory()) {
                    response.setContentType(
                            iws.getMimeType(lookup) + "; charset=" + charset);
                    response.setHeader("Content-Language", lang);
                    if (iws.sendVary) response.setHeader("Vary", "negotiate,accept_language,accept-charset");
                    return handler;
                }
                // Mark charset info as garbage:
                sb.setLength(basecontentlangend);
            }
            // Runs exactly once; it only scopes the language-plus-coding and language-only tries.
            do {
                // Language and encoding:
                for (int k = 0; k < numcoding; k++) {

                    // append the suffix corresponding to the coding:
                    String coding = acceptcoding[k];
                        Object append = iws.contentEncodings.get(coding);
                        if(append == null) continue;
                    String[] codingSuffixes = (String[])append;
                    for (String codingSuffix : codingSuffixes) {
                        sb.append(codingSuffix);
                        IOHandler handler = IOManager.getHandler(sb.toString());
                        if (handler.exists() && !handler.isDirectory()) {

                            // set content type, language and content-encoding,
                            // don't change the char encoding
                            response.setContentType( iws.getMimeType(lookup) );
                            response.setHeader("Content-Language", lang);
                            response.setHeader("Content-Encoding", coding);
                            if (iws.sendVary) response.setHeader("Vary", "negotiate,accept_language,accept-encoding");
                            return handler;
                        } else {
                            // Mark the last-met coding as garbage
                            sb.setLength(basecontentlangend);
                        }
                    }
                }
                // Last chance for this language suffix: try the language
                // without encoding:
                IOHandler handler = IOManager.getHandler(sb.toString());
                if (handler.exists() && !handler.isDirectory()) {
                    response.setContentType( iws.getMimeType(lookup) );

                    response.setHeader("Content-Language", lang);
                    if (iws.sendVary) response.setHeader("Vary", "negotiate,accept_language");
                    return handler;
                }
                // reset the original content language suffix buffer:
                sb.setLength(baseend);
            }
            while (false);
        }

        // When not configured, the defaults are "en" and "ISO-8859-1". These serve both as header
        // values and as suffixes, e.g. "index.html.en.ISO-8859-1".
        do {
            // Default encoding set as needed:

            if( iws.defaultLanguage == null ) content_language = "en";
            else content_language = iws.defaultLanguage;

            if( iws.defaultCharset == null ) content_type_char_encoding = "ISO-8859-1";
            else content_type_char_encoding = iws.defaultCharset;
        } while (false);


        // Try the map values to get the correct suffix in case of conflict
        do {
            // defaultContentType is {MIME type, suffix} and defaultContentEncoding is {coding
            // name, suffix}. The do/while(false) lets the break below abandon the whole
            // default-type attempt when the default MIME type has no entry in iws.contentTypes.
            if (iws.defaultContentType != null) {

                // optimisation: test the alternate-type table content:
                if( iws.contentTypes.get( iws.defaultContentType[0] ) == null) break;

                String extension =  iws.defaultContentType[1];
                String mimetype = iws.defaultContentType[0];

                // extension is now a simple suffix:
                sb.append( extension );

                int baseendext = sb.length();

                // Try to use the case with default lang+charset
                sb.append('.');
                sb.append(content_language);
                int baselangend = sb.length();
                sb.append('.');
                sb.append(content_type_char_encoding);
                int basecharsetend = sb.length();

                do {
                    if (iws.defaultContentEncoding != null) {

                        // append the suffix:
                        sb.append( iws.defaultContentEncoding[ 1 ] );
                        IOHandler handler = IOManager.getHandler( sb.toString() );
                        if(handler.exists() && !handler.isDirectory()) {
                            // content-type with charset information
                            response.setContentType(
                                    mimetype + "; charset=" +  content_type_char_encoding);

                            response.setHeader("Content-Language", content_language);
                            response.setHeader("Content-Encoding", iws.defaultContentEncoding[ 0 ]);
                            if (iws.sendVary) response.setHeader("Vary", "negotiate,accept,accept_language,accept-charset,accept-encoding");
                            // declared content_type was found:
                            return handler;
                        }
                        // the content coding alternative was wrong,
                        // try without the coding:
                        sb.setLength( basecharsetend );
                    }
                    // no coding, only charset:
                    IOHandler handler = IOManager.getHandler( sb.toString() );

                    if(handler.exists() && !handler.isDirectory()) {
                        response.setContentType(
                                mimetype + "; charset=" + content_type_char_encoding);

                        response.setHeader("Content-Language", content_language);
                        if (iws.sendVary) response.setHeader("Vary", "negotiate,accept,accept_language,accept-charset");
                        return handler;
                    }

                    // drop the charset, keep the language:
                    sb.setLength(baselangend);
                    if (iws.defaultContentEncoding != null) {
                        // append the suffix:
                        sb.append( iws.defaultContentEncoding[ 1 ] );
                        IOHandler handler1 = IOManager.getHandler( sb.toString() );
                        if(handler1.exists() && !handler1.isDirectory()) {
                            // alternative found:
                            response.setContentType( mimetype );
                            response.setHeader("Content-Language", content_language);
                            response.setHeader("Content-Encoding", iws.defaultContentEncoding[ 0 ]);
                            if (iws.sendVary) response.setHeader("Vary", "negotiate,accept,accept_language,accept-encoding");
                            // declared content_type was found:
                            return handler1;
                        }
                        // the content coding alternative was wrong,
                        // try without the coding:
                        sb.setLength( baselangend );
                    }
                    // no coding, only language:
                    IOHandler handler1 = IOManager.getHandler( sb.toString() );
                    if(handler1.exists() && !handler1.isDirectory()) {
                        // alternative found:
                        response.setContentType( mimetype );
                        response.setHeader("Content-Language", content_language);
                        if (iws.sendVary) response.setHeader("Vary", "negotiate,accept,accept_language");
                        return handler1;
                    }

                    // drop the language as well, append only coding:
                    sb.setLength(baseendext);
                    if (iws.defaultContentEncoding != null) {
                        // append the suffix:
                        sb.append( iws.defaultContentEncoding[ 1 ] );

                        IOHandler handler2 = IOManager.getHandler( sb.toString() );
                        if(handler2.exists() && !handler2.isDirectory()) {
                            // alternative found:

                            // use the base mimetype:
                            response.setContentType( mimetype );
                            response.setHeader("Content-Encoding", iws.defaultContentEncoding[ 0 ]);
                            if(iws.sendVary) response.setHeader("Vary", "negotiate,accept,accept-encoding");
                            // declared content_type was found:
                            return handler2;
                        }
                        // the content coding alternative was wrong,
                        // try without the coding:
                        sb.setLength( baseendext );
                    }
                    IOHandler handler3 = IOManager.getHandler( sb.toString() );

                    // Default fallback:
                    if(handler3.exists() && !handler3.isDirectory()) {
                        // alternative found:
                        response.setContentType( mimetype );
                        if(iws.sendVary) response.setHeader("Vary", "negotiate,accept");
                        // declared content_type was found:
                        return handler3;
                    }
                } while( false );
            }
        } while ( false );
        // Drops any type suffix so the default language and charset are tried directly on lookup.
        sb.setLength(baseend);

        sb.append('.');
        sb.append(content_language);
        int end_base_lang = sb.length();
        sb.append('.');
        sb.append(content_type_char_encoding);
        int end_charset = sb.length();

        // Test with suffix: [(lang.)charset.encoding]
        if (iws.defaultContentEncoding != null) {

            // Try appending the encoding.
            sb.append( iws.defaultContentEncoding[ 1 ] );

            IOHandler handler = IOManager.getHandler( sb.toString() );
            if(handler.exists() && !handler.isDirectory()) {
                // content-type with charset information
                response.setContentType(
                        iws.getMimeType(lookup) + "; charset=" +  content_type_char_encoding);

                response.setHeader("Content-Language", content_language);
                response.setHeader("Content-Encoding", iws.defaultContentEncoding[ 0 ]);
                if (iws.sendVary) response.setHeader("Vary", "negotiate,accept_language,accept-charset,accept-encoding");
                // declared content_type was found:
                return handler;
            }
            // the content coding alternative was wrong,
            // try without the coding:
            sb.setLength( end_charset );
        }

        // Test with suffix: [(lang.)charset]
        IOHandler handler = IOManager.getHandler( sb.toString() );
        if(handler.exists() && !handler.isDirectory()) {
            response.setContentType(
                    iws.getMimeType(lookup) + "; charset=" +  content_type_char_encoding);

            response.setHeader("Content-Language", content_language);
            if (iws.sendVary) response.setHeader("Vary", "negotiate,accept_language,accept-charset");
            // declared content_type was found:
            return handler;
        }

        // Test with suffix: [(lang.)encoding]

        // Remove the charset suffix:
        sb.setLength( end_base_lang );

        // case of pure content encoding available, (no charset suffix)
        if (iws.defaultContentEncoding != null) {
            // append the suffix:
            sb.append(iws.defaultContentEncoding[ 1 ]);
            IOHandler handler1 = IOManager.getHandler( sb.toString() );
            if(handler1.exists() && !handler1.isDirectory()) {
                response.setContentType( iws.getMimeType(lookup) );

                response.setHeader("Content-Language", content_language);
                response.setHeader("Content-Encoding", iws.defaultContentEncoding[ 0 ]);
                if (iws.sendVary) response.setHeader("Vary", "negotiate,accept_language,accept-encoding");
                // declared content_type was found:
                return handler1;
            }
            // try without the coding:
            sb.setLength( end_base_lang );
        }

        IOHandler handler1 = IOManager.getHandler( sb.toString() );
        if(handler1.exists() && !handler1.isDirectory()) {
            response.setContentType( iws.getMimeType(lookup) );
            response.setHeader("Content-Language", content_language);
            if (iws.sendVary) response.setHeader("Vary", "negotiate,accept_language");
            // declared content_type was found:
            return handler1;
        }
        // Remove language info, as it didn't work.:
        sb.setLength( baseend );

        // Append without language information
        if (iws.defaultContentEncoding != null) {

            // append the suffix:
            sb.append( iws.defaultContentEncoding[ 1 ] );
            IOHandler handler2 = IOManager.getHandler( sb.toString() );
            if(handler2.exists() && !handler2.isDirectory()) {
                // use the base mimetype:
                response.setContentType(iws.getMimeType(lookup));
                response.setHeader("Content-Encoding", iws.defaultContentEncoding[ 0 ]);
                if (iws.sendVary) response.setHeader("Vary", "negotiate,accept-encoding");
                // declared content_type was found:
                return handler2;
            }
            // the content coding alternative was wrong,
            // try without the coding:
            sb.setLength( baseend );
        }

        // Test if a content-encoding only is suitable:
        for(int k=0; k < numcoding; k++) {
            // append the suffix corresponding to the coding:
            String coding = acceptcoding[k];
            Object append = iws.contentEncodings.get(coding);
            if(append == null) continue;
            String[] codingSuffixes = (String[])append;
            for (String codingSuffix : codingSuffixes) {
                sb.append(codingSuffix);
                IOHandler handler3 = IOManager.getHandler(sb.toString());
                if (handler3.exists() && !handler3.isDirectory()) {
                    // setup content type, don't change the language info
                    response.setContentType( iws.getMimeType(lookup) );

                    // set content-encoding
                    response.setHeader("Content-Encoding", coding);

                    if (iws.sendVary) response.setHeader("Vary", "negotiate,accept-encoding");
                    // declared content_type was found:
                    return handler3;
                } else {
                    // the content coding alternative was wrong,
                    // try the next one:
                    sb.setLength( baseend );
                }
            }
        }

        // default: set content-type and check base file:  -------------

        IOHandler handler4 = IOManager.getHandler( lookup );
        // Final fallback is lookup itself. Only Content-Type is set here; the other headers stay
        // removed from entry.
        if(handler4.exists() && !handler4.isDirectory()) {
            response.setContentType( iws.getMimeType(lookup) );

            // don't change info about content-language
            // don't change the char encoding
            // and don't set Content-Encoding
            return handler4;
        }

        // return null to indicate that the file was not found:
        return null;
    }

    /**
     * Rejects null and any value with a path separator.
     */
    private static boolean isNameSuffix(String s) {
        return s != null && s.indexOf('/') == -1 && s.indexOf('\\') == -1;
    }

    /**
     * Only '<' and '>' are replaced; '&' and quotes pass through unchanged. Null gives null.
     */
    protected static final String escapeHtml(String msg) {
        if (msg == null)
            return null;
        msg = DString.replace(msg, "<", "&lt;");
        msg = DString.replace(msg, ">", "&gt;");
        return msg;
    }

}
