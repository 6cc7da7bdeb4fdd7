package stec.iws;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import stec.lang.DString;
import stec.lang.QuickSort;

/**
 *  Servlet that sends static files and, optionally, HTML directory listings to the client.
 *  It supports content negotiation, default pages, byte ranges and an in-memory file cache.
 *
 *  <p><b>Setup Parameters</b>
 *  <ul>
 *  <li>'read_buffer_size': buffer size used to copy file data.  Values below 512 are raised
 *  to 512, negative values select the server default.
 *  <li>'cache_size': size of the file cache in megabytes, 0 disables caching.  Default 4.
 *  <li>'files': comma-separated list of files loaded into the cache at startup.
 *  <li>'use_redirect': redirect a directory request to the default page found in it.
 *  Default 'y'.
 *  <li>'directory_access': send an HTML listing for directories.  Default 'n'.
 *  <li>'display_icons': show icons in the listing.  Default 'n'.
 *  <li>'parent_folder_icon', 'default_folder_icon', 'default_folder_type': icons and type
 *  name used for folders in the listing.
 *  <li>'include_hidden': also list entries whose names begin with a dot.  Default 'n'.
 *  <li>'sort': sort the listing.  Default 'y'.
 *  <li>'sort_field_name': "Name", "Type", "Size" or "Modified".  Default "Name".
 *  <li>'sort_descending': sort in descending order.  Default 'n'.
 *  <li>'sort_ignore_case': compare names without case.  Default 'y'.
 *  </ul>
 */
public final class FileServlet extends HttpServlet {

	private static final int SORT_BY_NAME = 0;
	private static final int SORT_BY_TYPE = 1;
    private static final int SORT_BY_SIZE = 2;
    private static final int SORT_BY_MODIFIED = 3;

    private static final int DEFAULT_LIST_LIMIT = 10;

    /** A placeholder inside of html/directory.html.  */
	private static final String LIST_PLACEHOLDER = "%list%";

    /** The directory_item.tf row template.  */
	private String itemTemplate;

	/** File cache.  */
	private FileCache fileCache;

	/** User's option to let the directory listing be sorted.  */
	private boolean sortEnabled = true;

	/** User's option that selects which field to sort.  */
	private String sortFieldName = "Name";

	/** User's option to reverse the default directory sort order.  */
	private boolean sortDescending;

	/** User's option for case-less sort.  */
	private boolean sortIgnoreCase = true;

	/** User's option to set the reader's buffer size.  */
    private int bufferSize;

	/** Language used when negotiation falls back to defaults.  */
	private String defaultLanguage;

	/** Charset used when negotiation falls back to defaults.  */
	private String defaultCharset;

    /**
     * User's option -- generate a redirect when a default page is found
     * for a directory.
     */
	private boolean useRedirect = true;

	/** User's option to send directory listings.  */
	private boolean directoryAccess;

	/** User's directory listing option to show icons.  */
	private boolean displayIcons;

	/** User's option to list all files.  */
	private boolean includeHidden;

	/** Icon of the parent folder.  */
	private String parentFolderIcon;

	/** Icon of a child folder.  */
	private String defaultFolderIcon;

	/** Type name shown for a folder.  */
	private String defaultFolderType;


	/**
	 * Initialize global variables.
	 */
	public final void init(ServletConfig config) throws ServletException {
		// super.init keeps the config available through getServletConfig and getInitParameter.
		super.init(config);

        try {
    		// Load the listing row template.

		    itemTemplate = Utils.getItem("./html/directory_item.tf");

            // Set up the buffers.

    		int requestedSize = iws.inputBufferSize;

    		// A non-numeric read_buffer_size or cache_size throws IllegalArgumentException. The
    		// IOException catch below does not take it, so it leaves init unchanged.
    		String sStr = config.getInitParameter("read_buffer_size");
    		if (sStr != null) {
    			sStr = sStr.trim();
    			if (sStr.length() > 0)
    				try {
    				    requestedSize = Integer.parseInt(sStr);
				    } catch (NumberFormatException e) {
    					throw new IllegalArgumentException(iws.localStrings.getLocalString(
    					    "err.must_be_numeric", "read_buffer_size", sStr));
    				}
    		}

    		// Without the parameter, requestedSize is iws.inputBufferSize. A negative size takes
    		// iws.inputBufferSize, or Constants.BUF_SIZE when that is negative too. Sizes from 0
    		// to 511 become 512, so "100" gives 512.
    		if (requestedSize < 0) {
    		    bufferSize = iws.inputBufferSize;
    		    if (bufferSize < 0) bufferSize = Constants.BUF_SIZE;
    		} else {
    			if (requestedSize < 512)
    				requestedSize = 512;
    			bufferSize = requestedSize;
    		}

    		// The cache size is in megabytes. A value of 0 or below leaves fileCache null, and
    		// every file is then read from disk.
    		int cacheSize = 4;
    		sStr = config.getInitParameter("cache_size");
    		if (sStr != null) {
    			sStr = sStr.trim();
    			if (sStr.length() > 0)
    				try {
    				    cacheSize = Integer.parseInt(sStr);
    				} catch (NumberFormatException e) {
                        throw new IllegalArgumentException(iws.localStrings.getLocalString(
                            "err.must_be_numeric", "cache_size", sStr));
    				}
    		}
    		if (cacheSize > 0) {
    			fileCache = new FileCache(cacheSize * Constants.MB); // cache size in megabytes

    			String filesStr = config.getInitParameter("files");
    			if (filesStr != null) {
    				filesStr = filesStr.trim();
    				if (filesStr.length() > 0) {

    					// Preload each file of the comma-separated list into the cache.

    					int cnt = DString.dcount(filesStr, ',');
    					// Each name is trimmed and loaded through fileCache.get, the same call the
    					// send methods use.
    					for (int i = 0; i < cnt; i++) {
    						String tok = DString.extract(filesStr, ',', i).trim();
                            fileCache.get(IOManager.getHandler(tok));
    					}
    				}
    			}
    		}

    		// Any value other than "y" in any case, including an empty one, turns the option off,
    		// while a missing parameter keeps the default. The other flags below follow the same
    		// rule.
    		String onOff = config.getInitParameter("use_redirect");
    		if (onOff != null) {
    			if (onOff.equalsIgnoreCase("y"))
    				useRedirect = true;
    			else useRedirect = false;
    		}

    		onOff = config.getInitParameter("directory_access");
    		if (onOff != null) {
    			if (onOff.equalsIgnoreCase("y"))
    				directoryAccess = true;
    			else directoryAccess = false;
    		}
    		// The icon, hidden-file and sort options are only read when directory access is on.
    		// Otherwise they keep their defaults.
    		if (directoryAccess) {
                sStr = config.getInitParameter("display_icons");
                if (sStr != null) {
                    if (sStr.equalsIgnoreCase("y"))
                        displayIcons = true;
                    else displayIcons = false;
                }
                // The folder icons and folder type are only set when icons are shown. Otherwise
                // they stay null.
                if (displayIcons) {
        			sStr = config.getInitParameter("parent_folder_icon");
        			if (sStr == null)
        				sStr = iws.localStrings.getLocalString("parent_folder_icon");
        			parentFolderIcon = sStr;
        			sStr = config.getInitParameter("default_folder_icon");
        			if (sStr == null)
        				sStr = iws.localStrings.getLocalString("default_folder_icon");
        			defaultFolderIcon = sStr;
                    sStr = config.getInitParameter("default_folder_type");
                    if (sStr == null)
                        sStr = iws.localStrings.getLocalString("default_folder_type");
                    defaultFolderType = sStr;
                }

				// Whether entries beginning with a dot are listed.

				sStr = config.getInitParameter("include_hidden");
				if (sStr != null) {
					if (sStr.equalsIgnoreCase("y"))
						includeHidden = true;
					else includeHidden = false;
				}

				sStr = config.getInitParameter("sort");
				if (sStr != null) {
					if (sStr.equalsIgnoreCase("y"))
						sortEnabled = true;
					else sortEnabled = false;
				}
				// The field name is not checked here, and an unknown name sorts by name.
				if (sortEnabled) {
					sStr = config.getInitParameter("sort_field_name");
					if (sStr == null)
						sortFieldName = "Name";
					else sortFieldName = sStr;

					sStr = config.getInitParameter("sort_descending");
					if (sStr != null) {
						if (sStr.equalsIgnoreCase("y"))
							sortDescending = true;
						else sortDescending = false;
					}

					sStr = config.getInitParameter("sort_ignore_case");
					if (sStr != null) {
						if (sStr.equalsIgnoreCase("y"))
							sortIgnoreCase = true;
						else sortIgnoreCase = false;
					}
				}
    		}


    		// When negotiating, fall back to the configured language and charset,
    		// or to "en" and "ISO-8859-1".

    		if (iws.contentNegotiation) {
    			// These fallbacks are used only by negotiation, which appends them to file names
    			// as suffixes.
    			if (iws.defaultLanguage == null)
    				defaultLanguage = "en";
    			else defaultLanguage = iws.defaultLanguage;
    			if (iws.defaultCharset == null)
    				defaultCharset = "ISO-8859-1";
    			else defaultCharset = iws.defaultCharset;
            }
        } catch (IOException ioexc) {
            // A failure to load the template or a preloaded file ends init with a ServletException
            // that carries only the message.
            throw new ServletException(ioexc.getMessage());
        }
	}

	/**
	 *  This method sends the user the file, the default page of a directory or the
	 *  directory listing.
	 */
	public final void service(HttpServletRequest request, HttpServletResponse response)
		throws	IOException, ServletException {

		String method = request.getMethod();
		boolean methodIsHead;
		// POST is served the same as GET, and any request body is ignored.
		if (method.equals("GET") || method.equals("POST")) methodIsHead = false;
		else if (method.equals("HEAD")) methodIsHead = true;
		else {
			// Any other method gets 405 before the path is looked up.
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}

		// Without a translated path, the root of the requested host is served.
		String pathXlated = request.getPathTranslated();
		if (pathXlated == null)
			pathXlated = Utils.translatePath(request.getServerName(), "/");

        // The casts require the container's own Request and Response classes. Any other request or
        // response type throws ClassCastException here.
        Request myRequest = (Request) request;
        Response myResponse = (Response) response;

		IOHandler entry = negotiateFile(myRequest, myResponse, pathXlated);
		if (entry == null) {

			// Drop a cache entry of a file that no longer exists.

            if (!iws.contentNegotiation && fileCache != null)
                fileCache.remove(IOManager.getHandler(pathXlated));
			// When negotiating, finding nothing is answered with 406; otherwise it is answered
			// with 404.
			if (iws.contentNegotiation)
				response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
			else response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}


		boolean notModified = false;

		// Did the browser send an "If-Modified-Since" header?

		String ifModifiedSince = request.getHeader("If-Modified-Since");
		if (ifModifiedSince != null) {

			// Has the file been modified since then?  HTTP dates hold whole seconds.

			long mod_l = Utils.parseHttpDate(ifModifiedSince);
			// Dividing and multiplying by Constants.SECOND rounds the file time down to a whole
			// second before comparing. With millisecond times, a file stamped 12.789 s compares as
			// 12 s and counts as not modified against a header date of 12 s.
			if (entry.lastModified() / Constants.SECOND * Constants.SECOND <= mod_l) {
				// Setting methodIsHead makes the send methods build every header but skip the
				// body. The 304 status is put on at the end of service.
				methodIsHead = true;
				notModified = true;
			}
		}

		// An "If-Unmodified-Since" header fails when the file was modified since then.

		int majorVersion = myRequest.getServerProtocolVersion();
		// If-Unmodified-Since and byte ranges are only honored when getServerProtocolVersion
		// returns more than 0.
		if (majorVersion > 0) {
		  String ifUnmodifiedSince = request.getHeader("If-Unmodified-Since");
		  if (ifUnmodifiedSince != null) {
		    long mils = Utils.parseHttpDate(ifUnmodifiedSince);
		    // A failed If-Unmodified-Since ends the request with 412 even when If-Modified-Since
		    // already matched above.
		    if (entry.lastModified() / Constants.SECOND * Constants.SECOND > mils) {
		      response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
		      return;
		    }
		  }
		}

		// Did we get a directory request?

		int len;
		// Default pages are only looked for when iws.defaultFiles is set. A directory with none of
		// them falls through to the listing below.
		if (entry.isDirectory() && iws.defaultFiles != null) {

			// Yes, it is a directory.  Look for one of the default pages in it.

			len = iws.defaultFiles.length;
			// The names are tried in the configured order, and the first one found wins.
			for (int i = 0; i < len; i++) {

				String deflIndexPage = iws.defaultFiles[i];
				IOHandler newEntry = negotiateRelativeFile(myRequest, myResponse,
                    entry, deflIndexPage);
				if (newEntry != null) {

					// Yes, we found a default page in this directory.

					entry = newEntry;

					if (useRedirect) {

						// Generate a redirect.

						String requestURI = request.getRequestURI();
						// The query string is cut off so it does not end up between the directory
						// path and the page name.
						int ndx = requestURI.indexOf('?');
                        if (ndx != -1)
                            requestURI = requestURI.substring(0, ndx);
                        String contextPath = Utils.normalizeURI(requestURI);
                        StringBuffer urlBuf = new StringBuffer(contextPath);
                        // A slash is added only when it is missing. "/docs" and "/docs/" both
                        // redirect to "/docs/index.html" for a default page "index.html".
                        if (!contextPath.endsWith("/"))
    						urlBuf.append('/');
    					urlBuf.append(deflIndexPage);
                        response.sendRedirect(urlBuf.toString());
                        return;
                    }

                    // Serve the page found.

                    break;
                }
			}
		}

		if (entry.isDirectory()) {

			// Send a 403 or 404 error when directory listings are off.

		    if (!directoryAccess) {
				// With obscureServer set, a 404 is sent instead of 403, so the reply does not
				// reveal that the directory exists.
				if (iws.obscureServer)
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				else response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			// Format the HTML listing and send that back.

			sendDirectory(myRequest, myResponse, entry, methodIsHead);

		} else {

			// This entry is a file.

			if (majorVersion > 0)

				// Ranges are only supported for newer protocol versions.

				sendFileRange(myRequest, myResponse, entry, methodIsHead);

			else
				sendFile(myRequest, myResponse,
                    entry, methodIsHead);
		}

		// If the conditional request failed, change the status from 200 OK to
		// 304 Not Modified and drop the Content-Length.

		if (notModified) {
			// This works only because no body has been written, so the status can still change.
			// The Content-Length set by the send method would otherwise announce bytes that never
			// come.
			myResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			myResponse.headers.remove("Content-Length");
		}
	}

	/**
	 *  Find the file for the request path.  Without negotiation the path itself is used.
	 *  With negotiation, variants named by appending type, language, charset and encoding
	 *  suffixes to the path are tried in the order of the client's preferences, then with
	 *  the configured defaults, and finally the path itself.  The matching content headers
	 *  are set on the response.  Returns null when nothing is found.
	 */
	private final IOHandler negotiateFile(Request request, Response response, String basename)
		throws	IOException {

		// Content headers left on this response by an earlier lookup are cleared first. service
		// looks up the path and then each default page, so only the variant returned here
		// describes the response.
		response.headers.remove("Content-Type");
		response.headers.remove("Content-Language");
		response.headers.remove("Content-Encoding");
		if (iws.sendVary)
			response.headers.remove("Vary");

		if (!iws.contentNegotiation) {

			// Not negotiating.  Only look for the requested file.

            IOHandler fileEntry = IOManager.getHandler(basename);

			if (!fileEntry.exists())
				return null;

			// Set the mime type unless it's a directory.

			if (!fileEntry.isDirectory()) {
                // Without negotiation, the type comes from the file name, with the server's
                // default charset appended when one is set, as in "text/html; charset=UTF-8".
                StringBuffer sb = new StringBuffer(iws.getMimeType(basename));
				if (iws.defaultCharset != null) {
					sb.append("; charset=");
					sb.append(iws.defaultCharset);
                }
                response.setContentType(sb.toString());
				if (iws.defaultLanguage != null)
					response.setHeader("Content-Language", iws.defaultLanguage);
            }
            return fileEntry;
        }

		// OK, we're negotiating.

		StringBuffer name = new StringBuffer(basename);
		// Each level records the buffer length before its suffix is added, and a failed try cuts
		// the name back to that mark so suffixes never pile up. Take a type suffix ".html",
		// language "en", charset "utf-8" and encoding suffix ".gz". For "/www/index" the names are
		// then tried in this order: "/www/index.html.en.utf-8.gz", "/www/index.html.en.utf-8",
		// "/www/index.html.en.gz", "/www/index.html.en", "/www/index.html.gz" and
		// "/www/index.html".
		int baseNameLen = name.length();

		Vector languages = request.getLocaleVector();
		Vector charsets = request.getCharsetVector();
		int lLen = languages.size();
		int cLen = charsets.size();
		String[] encodings = request.getAcceptEncodings();
		int eLen = encodings.length;
		String[] types = request.getAcceptTypes();

		// Types, languages, charsets and encodings are tried in the order the request returns
		// them, and the first existing file wins. An earlier entry therefore outranks every later
		// one.
		for (String type : types) {
			// A type without an entry in iws.contentTypes has no file suffix and cannot match. A
			// type may map to several suffixes, and all of them are tried.
			Object typeSufx = iws.contentTypes.get(type);
			if (typeSufx == null)
				continue; // no suffixes for this type

			String[] typeSufxs = (String[]) typeSufx;
			for (String tSufx : typeSufxs) {
				name.append(tSufx);
				int r1NameLen = name.length();

				// Try the type with language, charset and encoding variants.

				for (int l = 0; l < lLen; l++) {
					String lang = ((Locale)languages.elementAt(l)).getLanguage();
					name.append('.');
					name.append(lang);
					int r2NameLen = name.length();

					for (int c = 0; c < cLen; c++) {
						// Try type.language.charset.

						String charset = (String)charsets.elementAt(c);
						name.append('.');
						name.append(charset);
						int r3NameLen = name.length();

						for (int e = 0; e < eLen; e++) {
							// Try encoding

							String encoding = encodings[e];
							typeSufx = iws.contentEncodings.get(encoding);
							if (typeSufx == null)
								continue; // no suffixes for this encoding

							String[] encSufxs = (String[]) typeSufx;
							for (String s : encSufxs) {
								name.append(s);
								IOHandler entry = IOManager.getHandler(name.toString());

								// Directories never count as a variant, so a folder named like a
								// variant is passed over.
								if (!entry.exists() || entry.isDirectory())
									name.setLength(r3NameLen); // try next encoding
								else {

									// We got it! Set the mime type, language and
									// encoding.
									response.setContentType(type + "; charset=" + charset);
									response.setHeader("Content-Language", lang);
									response.setHeader("Content-Encoding", encoding);

									// The Vary value names the request headers that chose this
									// variant. It names fewer headers as fewer of them took part
									// in the match.
									if (iws.sendVary)
										response.setHeader("Vary",
											"negotiate,accept,accept_language,accept-charset,accept-encoding");
									return entry;
								}
							}
						}

						// No encodings left to try for this charset.

						IOHandler entry = IOManager.getHandler(name.toString());

						if (!entry.exists() || entry.isDirectory())
							name.setLength(r2NameLen); // try next charset
						else {

							// We got it!	Set the mime type and language.
							response.setContentType(type + "; charset=" + charset);
							response.setHeader("Content-Language", lang);
							if (iws.sendVary)
								response.setHeader("Vary",
									"negotiate,accept,accept_language,accept-charset");
							return entry;
						}
					}

					// No charsets left to try for this language. Look at plain
					// variant encodings.

					for (int e = 0; e < eLen; e++) {
						// Try encoding.

						String encoding = encodings[e];
						typeSufx = iws.contentEncodings.get(encoding);
						if (typeSufx == null)
							continue; // no suffixes for this encoding

						String[] encSufxs = (String[]) typeSufx;
						for (String s : encSufxs) {
							name.append(s);
							IOHandler entry = IOManager.getHandler(name.toString());

							if (!entry.exists() || entry.isDirectory())
								name.setLength(r2NameLen); // try next encoding
							else {

								// We got it! Set the mime type, language and encoding.
								response.setContentType(type);
								response.setHeader("Content-Language", lang);
								response.setHeader("Content-Encoding", encoding);

								if (iws.sendVary)
									response.setHeader("Vary",
										"negotiate,accept,accept_language,accept-encoding");
								return entry;
							}
						}
					}

					// No encodings left to try for this language. Look at plain
					// variant language.

					IOHandler fileEntry = IOManager.getHandler(name.toString());

					if (!fileEntry.exists() || fileEntry.isDirectory())
						name.setLength(r1NameLen); // try next language
					else {

						// We got it! Set the mime type and language.
						response.setContentType(type);
						response.setHeader("Content-Language", lang);
						if (iws.sendVary)
							response.setHeader("Vary",
								"negotiate,accept,accept_language");
						return fileEntry;
					}
				}

				// No languages left to try for this type.  Look at plain variant
				// encodings.

				for (int e = 0; e < eLen; e++) {
					// Try encoding.

					String encoding = encodings[e];
					typeSufx = iws.contentEncodings.get(encoding);
					if (typeSufx == null)
						continue; // no suffixes for this encoding

					String[] encSufxs = (String[]) typeSufx;
					for (String s : encSufxs) {
						name.append(s);
						IOHandler entry = IOManager.getHandler(name.toString());

						if (!entry.exists() || entry.isDirectory())
							name.setLength(r1NameLen); // try next encoding
						else {

							// We got it! Set the mime type and encoding.
							response.setContentType(type);
							response.setHeader("Content-Encoding", encoding);

							if (iws.sendVary)
								response.setHeader("Vary",
									"negotiate,accept,accept-encoding");
							return entry;
						}
					}
				}

				// No encodings left to try for this (plain) type.

				IOHandler fileEntry = IOManager.getHandler(name.toString());

				if (!fileEntry.exists() || fileEntry.isDirectory())
					name.setLength(baseNameLen); // try next type
				else {

					// We got it! Set the mime type.
					response.setContentType(type);

					if (iws.sendVary)
						response.setHeader("Vary", "negotiate,accept");
					return fileEntry;
				}
			}
		}

		// Nothing found for the accepted types.  Try the languages and charsets
		// without a type suffix.

		for (int l = 0; l < lLen; l++) {
			// Try language.

			String lang = ((Locale)languages.elementAt(l)).getLanguage();
			name.append('.');
			name.append(lang);
			int plainLangLen = name.length();

			for (int c = 0; c < cLen; c++) {
				// Try language.charset.

				String charset = (String)charsets.elementAt(c);
				name.append('.');
				name.append(charset);
				int plainCharLen = name.length();

				for (int e = 0; e < eLen; e++) {
					// Try encoding.

					String encoding = encodings[e];
					Object typeSufx = iws.contentEncodings.get(encoding);
					if (typeSufx == null)
						continue; // no suffixes for this encoding

					String[] encSufxs = (String[]) typeSufx;
					for (String s : encSufxs) {
						name.append(s);
						IOHandler entry = IOManager.getHandler(name.toString());

						if (!entry.exists() || entry.isDirectory())
							name.setLength(plainCharLen); // try next encoding
						else {

							// We got it! Set the mime type, language, and
							// encoding.
							response.setContentType(iws.getMimeType(basename) +
								"; charset=" + charset);
							response.setHeader("Content-Language", lang);
							response.setHeader("Content-Encoding", encoding);

							if (iws.sendVary)
								response.setHeader("Vary",
									"negotiate,accept_language,accept-charset,accept-encoding");
							return entry;
						}
					}
				}

				// No encodings left to try for this language-charset. Look at
				// plain language charset variants.

				IOHandler entry = IOManager.getHandler(name.toString());

				if (!entry.exists() || entry.isDirectory())
					name.setLength(plainLangLen); // try next charset
				else {

					// We got it! Set the mime type, language.
					response.setContentType(iws.getMimeType(basename) +
						"; charset=" + charset);
					response.setHeader("Content-Language", lang);
					if (iws.sendVary)
						response.setHeader("Vary",
							"negotiate,accept_language,accept-charset");
					return entry;
				}
			}

			// No charsets left to try for this language. Look at language
			// variant encodings.

			for (int e = 0; e < eLen; e++) {
				// Try encoding.

				String encoding = encodings[e];
				Object typeSufx = iws.contentEncodings.get(encoding);
				if (typeSufx == null)
					continue; // no suffixes for this encoding

				String[] encSufxs = (String[]) typeSufx;
				for (String s : encSufxs) {
					name.append(s);
					IOHandler entry = IOManager.getHandler(name.toString());

					if (!entry.exists() || entry.isDirectory())
						name.setLength(plainLangLen); // try next encoding
					else {

						// We got it! Set the mime type, language, and encoding.
						response.setContentType(iws.getMimeType(basename));
						response.setHeader("Content-Language", lang);
						response.setHeader("Content-Encoding", encoding);

						if (iws.sendVary)
							response.setHeader("Vary",
								"negotiate,accept_language,accept-encoding");
						return entry;
					}
				}
			}

			// No encodings left to try for this plain language.

			IOHandler fileEntry = IOManager.getHandler(name.toString());

			if (!fileEntry.exists() || fileEntry.isDirectory())
				name.setLength(baseNameLen); // try next language
			else {

				// We got it! Set the mime type and language, and no encoding.

				response.setContentType(iws.getMimeType(basename));
				response.setHeader("Content-Language", lang);

				if (iws.sendVary)
					response.setHeader("Vary",
						"negotiate,accept_language");
				return fileEntry;
			}
		}

		// Try the default type with the default language, charset and encoding.

		if (iws.defaultContentType != null &&
			iws.contentTypes.get(iws.defaultContentType[0]) != null) {

			String dftMime = iws.defaultContentType[0];
			name.append(iws.defaultContentType[1]);
			int dftLen = name.length();

			name.append('.');
			// init sets defaultLanguage and defaultCharset whenever iws.contentNegotiation is on,
			// which is the only case that reaches this code.
			name.append(defaultLanguage);
			int plainLangLen = name.length();
			name.append('.');
			name.append(defaultCharset);
			int plainCharLen = name.length();

			IOHandler fileEntry;
			// defaultContentEncoding holds the Content-Encoding value first and the file suffix
			// second. Without it, the encoded default variants are skipped.
			if (iws.defaultContentEncoding != null) {

				// Try the default type plus the default language, charset and
				// encoding.

				name.append(iws.defaultContentEncoding[1]);
				fileEntry = IOManager.getHandler(name.toString());

				if (fileEntry.exists() && !fileEntry.isDirectory()) {
					response.setContentType(dftMime + "; charset=" + defaultCharset);
					response.setHeader("Content-Language", defaultLanguage);
					response.setHeader("Content-Encoding", iws.defaultContentEncoding[0]);

					if (iws.sendVary)
						response.setHeader("Vary",
							"negotiate,accept,accept_language,accept-charset,accept-encoding");
					return fileEntry;
				}
				// Cut back to the charset mark so the next try drops only the encoding suffix.
				name.setLength(plainCharLen);
			}

			// Try the default type plus the default language and charset.

			fileEntry = IOManager.getHandler(name.toString());

			if (fileEntry.exists() && !fileEntry.isDirectory()) {
				response.setContentType(dftMime + "; charset=" + defaultCharset);
				response.setHeader("Content-Language", defaultLanguage);

				if (iws.sendVary)
					response.setHeader("Vary",
						"negotiate,accept,accept_language,accept-charset");
				return fileEntry;
			}

			// Drop the charset and keep the default language.
			name.setLength(plainLangLen);
			if (iws.defaultContentEncoding != null) {

				// Try the default type plus the default language and encoding.
				// No charset.

				name.append(iws.defaultContentEncoding[1]);
				fileEntry = IOManager.getHandler(name.toString());

				if (fileEntry.exists() && !fileEntry.isDirectory()) {
					response.setContentType(dftMime);
					response.setHeader("Content-Language", defaultLanguage);
					response.setHeader("Content-Encoding", iws.defaultContentEncoding[0]);

					if (iws.sendVary)
						response.setHeader("Vary",
							"negotiate,accept,accept_language,accept-encoding");
					return fileEntry;
				}
				name.setLength(plainLangLen);
			}

			// Try the default type plus the default language.

			fileEntry = IOManager.getHandler(name.toString());

			if (fileEntry.exists() && !fileEntry.isDirectory()) {
				response.setContentType(dftMime);
				response.setHeader("Content-Language", defaultLanguage);

				if (iws.sendVary)
					response.setHeader("Vary",
						"negotiate,accept,accept_language");
				return fileEntry;
			}

			// Keep only the default type suffix.
			name.setLength(dftLen);
			if (iws.defaultContentEncoding != null) {

				// Try the default type plus the encoding.

				name.append(iws.defaultContentEncoding[1]);
				fileEntry = IOManager.getHandler(name.toString());

				if (fileEntry.exists() && !fileEntry.isDirectory()) {
					response.setContentType(dftMime);
					response.setHeader("Content-Encoding", iws.defaultContentEncoding[0]);

					if (iws.sendVary)
						response.setHeader("Vary",
							"negotiate,accept,accept-encoding");
					return fileEntry;
				}
				name.setLength(dftLen);
			}

			// Try the default type only.

			fileEntry = IOManager.getHandler(name.toString());

			if (fileEntry.exists() && !fileEntry.isDirectory()) {
				response.setContentType(dftMime);

				if (iws.sendVary)
					response.setHeader("Vary",
						"negotiate,accept");
				return fileEntry;
			}
			name.setLength(baseNameLen);
		}

		// Try the name with the default language, charset and encoding.

		IOHandler fileEntry;
		name.append('.');
		name.append(defaultLanguage);
		int dftLangLen = name.length();
		name.append('.');
		name.append(defaultCharset);
		int dftCharLen = name.length();

		if (iws.defaultContentEncoding != null) {
			name.append(iws.defaultContentEncoding[1]);
			fileEntry = IOManager.getHandler(name.toString());

			if (fileEntry.exists() && !fileEntry.isDirectory()) {
				response.setContentType(iws.getMimeType(basename) + "; charset=" + defaultCharset);
				response.setHeader("Content-Language", defaultLanguage);
				response.setHeader("Content-Encoding", iws.defaultContentEncoding[0]);

				if (iws.sendVary)
					response.setHeader("Vary",
						"negotiate,accept_language,accept-charset,accept-encoding");
				return fileEntry;
			}
			name.setLength(dftCharLen);
		}

		fileEntry = IOManager.getHandler(name.toString());

		if (fileEntry.exists() && !fileEntry.isDirectory()) {
			response.setContentType(iws.getMimeType(basename) + "; charset=" + defaultCharset);
			response.setHeader("Content-Language", defaultLanguage);

			if (iws.sendVary)
				response.setHeader("Vary",
					"negotiate,accept_language,accept-charset");
			return fileEntry;
		}

		name.setLength(dftLangLen);
		if (iws.defaultContentEncoding != null) {
			name.append(iws.defaultContentEncoding[1]);
			fileEntry = IOManager.getHandler(name.toString());

			if (fileEntry.exists() && !fileEntry.isDirectory()) {
				response.setContentType(iws.getMimeType(basename));
				response.setHeader("Content-Language", defaultLanguage);
				response.setHeader("Content-Encoding", iws.defaultContentEncoding[0]);

				if (iws.sendVary)
					response.setHeader("Vary",
						"negotiate,accept_language,accept-encoding");
				return fileEntry;
			}
			name.setLength(dftLangLen);
		}

		fileEntry = IOManager.getHandler(name.toString());

		if (fileEntry.exists() && !fileEntry.isDirectory()) {
			response.setContentType(iws.getMimeType(basename));
			response.setHeader("Content-Language", defaultLanguage);

			if (iws.sendVary)
				response.setHeader("Vary",
					"negotiate,accept_language");
			return fileEntry;
		}

		name.setLength(baseNameLen);
		if (iws.defaultContentEncoding != null) {
			name.append(iws.defaultContentEncoding[1]);
			fileEntry = IOManager.getHandler(name.toString());

			if (fileEntry.exists() && !fileEntry.isDirectory()) {
				response.setContentType(iws.getMimeType(basename));
				response.setHeader("Content-Encoding", iws.defaultContentEncoding[0]);

				if (iws.sendVary)
					response.setHeader("Vary", "negotiate,accept-encoding");
				return fileEntry;
			}
			name.setLength(baseNameLen);
		}

		// Look at plain variant encodings.

		for (int e = 0; e < eLen; e++) {
			// Try encoding.

			String encoding = encodings[e];
			Object typeSufx = iws.contentEncodings.get(encoding);
			if (typeSufx == null)
				continue; // no suffixes for this encoding

			String[] encSufxs = (String[]) typeSufx;
			for (String s : encSufxs) {
				name.append(s);
				fileEntry = IOManager.getHandler(name.toString());

				if (!fileEntry.exists() || fileEntry.isDirectory())
					name.setLength(baseNameLen); // try next encoding
				else {

					// We got it! Set the mime type and encoding.
					response.setContentType(iws.getMimeType(basename));
					response.setHeader("Content-Encoding", encoding);

					if (iws.sendVary)
						response.setHeader("Vary", "negotiate,accept-encoding");
					return fileEntry;
				}
			}
		}

		// Last, the requested name itself, which may also be a directory.

		fileEntry = IOManager.getHandler(basename);
		// This last resort sets no language, charset or Vary. It is the only negotiated result
		// that may be a directory, which service then treats as a folder.
		if (fileEntry.exists()) {
			if (!fileEntry.isDirectory())
				response.setContentType(iws.getMimeType(basename));
			return fileEntry;
		}

		return null;
	}

	/**
	 *  Find a file in a directory, such as a default page, with the same negotiation
	 *  as negotiateFile.  Directories are never returned.  Returns null when nothing
	 *  is found.
     */
	private final IOHandler negotiateRelativeFile(Request request,
            Response response, IOHandler dirEntry, String basename)
		throws IOException {

		// Start from no content headers, whatever an earlier lookup on this response set.
		response.headers.remove("Content-Type");
		response.headers.remove("Content-Language");
		response.headers.remove("Content-Encoding");
		if (iws.sendVary)
			response.headers.remove("Vary");

		if (!iws.contentNegotiation) {

			// Not negotiating.  Only look for the requested file.

			IOHandler fileEntry = IOManager.getHandler(dirEntry, basename);
			// Unlike negotiateFile, this never returns a directory. A folder named like a default
			// page yields null, and service goes on to the next default page name.
			if (!fileEntry.exists() || fileEntry.isDirectory())
				return null;

			// Otherwise we got something so set the mime type.

            StringBuffer sb = new StringBuffer(iws.getMimeType(basename));
            if (iws.defaultCharset != null) {
                sb.append("; charset=");
                sb.append(iws.defaultCharset);
            }
            response.setContentType(sb.toString());
            if (iws.defaultLanguage != null) {
                response.setHeader("Content-Language", iws.defaultLanguage);
            }

            return fileEntry;
        }

		// OK, we're negotiating.

		StringBuffer name = new StringBuffer(basename);
		int baseNameLen = name.length();

		Vector languages = request.getLocaleVector();
		Vector charsets = request.getCharsetVector();
		int lLen = languages.size();
		int cLen = charsets.size();
		String[] encodings = request.getAcceptEncodings();
		int eLen = encodings.length;
		String[] types = request.getAcceptTypes();
		for (String type : types) {
			Object typeSufx = iws.contentTypes.get(type);
			if (typeSufx == null)
				continue; // no suffixes for this type

			String[] typeSufxs = (String[]) typeSufx;
			for (String tSufx : typeSufxs) {
				name.append(tSufx);
				int r1NameLen = name.length();
				for (int l = 0; l < lLen; l++) {
					// Try type.language.

					String lang = ((Locale)languages.elementAt(l)).getLanguage();
					name.append('.');
					name.append(lang);
					int r2NameLen = name.length();

					for (int c = 0; c < cLen; c++) {
						// Try type.language.charset.

						String charset = (String)charsets.elementAt(c);
						name.append('.');
						name.append(charset);
						int r3NameLen = name.length();

						for (int e = 0; e < eLen; e++) {
							// Try encoding.

							String encoding = encodings[e];
							typeSufx = iws.contentEncodings.get(encoding);
							if (typeSufx == null)
								continue; // no suffixes for this encoding

							String[] encSufxs = (String[]) typeSufx;
							for (String s : encSufxs) {
								name.append(s);
								// Names are resolved against the directory handler, not as full
								// paths.
								IOHandler fileEntry = IOManager.getHandler(dirEntry, name.toString());
								if (!fileEntry.exists() || fileEntry.isDirectory())
									name.setLength(r3NameLen); // try next encoding
								else {
									// We got it! Set the mime type, language, charset and
									// encoding.
									response.setContentType(type + "; charset=" + charset);
									response.setHeader("Content-Language", lang);
									response.setHeader("Content-Encoding", encoding);

									if (iws.sendVary)
										response.setHeader("Vary",
											"negotiate,accept,accept_language,accept-charset,accept-encoding");
									return fileEntry;
								}
							}
						}

						// No encodings left to try for this charset.

						IOHandler fileEntry = IOManager.getHandler(dirEntry, name.toString());

						if (!fileEntry.exists() || fileEntry.isDirectory())
							name.setLength(r2NameLen); // try next charset
						else {
							// We got it! Set the mime type, language and charset.
							response.setContentType(type + "; charset=" + charset);
							response.setHeader("Content-Language", lang);

							if (iws.sendVary)
								response.setHeader("Vary",
									"negotiate,accept,accept_language,accept-charset");
							return fileEntry;
						}
					}

					// No charsets left to try for this language. Look at type.language
					// variants and encodings.

					for (int e = 0; e < eLen; e++) {
						// Try encoding.

						String encoding = encodings[e];
						typeSufx = iws.contentEncodings.get(encoding);
						if (typeSufx == null)
							continue; // no suffixes for this encoding

						String[] encSufxs = (String[]) typeSufx;
						for (String s : encSufxs) {
							name.append(s);
							IOHandler fileEntry = IOManager.getHandler(dirEntry, name.toString());

							if (!fileEntry.exists() || fileEntry.isDirectory())
								name.setLength(r2NameLen); // try next encoding
							else {

								// We got it! Set the mime type, language and
								// encoding.
								response.setContentType(type);
								response.setHeader("Content-Language", lang);
								response.setHeader("Content-Encoding", encoding);

								if (iws.sendVary)
									response.setHeader("Vary",
										"negotiate,accept,accept_language,accept-encoding");
								return fileEntry;
							}
						}
					}

					// No encodings left to try for this language. Look at type.language
					// variants and no charset.

					IOHandler fileEntry = IOManager.getHandler(dirEntry, name.toString());

					if (!fileEntry.exists() || fileEntry.isDirectory())
						name.setLength(r1NameLen); // try next language
					else {
						// We got it! Set the mime type and language.
						response.setContentType(type);
						response.setHeader("Content-Language", lang);

						if (iws.sendVary)
							response.setHeader("Vary",
								"negotiate,accept,accept_language");
						return fileEntry;
					}
				}

				// No languages left to try for this type.  Look at type variant
				// encodings only.

				for (int e = 0; e < eLen; e++) {
					// Try encoding.

					String encoding = encodings[e];
					typeSufx = iws.contentEncodings.get(encoding);
					if (typeSufx == null)
						continue; // no suffixes for this encoding

					String[] encSufxs = (String[]) typeSufx;
					for (String s : encSufxs) {
						name.append(s);
						IOHandler fileEntry = IOManager.getHandler(dirEntry, name.toString());
						if (!fileEntry.exists() || fileEntry.isDirectory())
							name.setLength(r1NameLen); // try next encoding
						else {

							// We got it! Set the mime type and encoding.
							response.setContentType(type);
							response.setHeader("Content-Encoding", encoding);

							if (iws.sendVary)
								response.setHeader("Vary",
									"negotiate,accept,accept-encoding");
							return fileEntry;
						}
					}
				}

				// No encodings left to try for this type.

				IOHandler fileEntry = IOManager.getHandler(dirEntry, name.toString());

				if (!fileEntry.exists() || fileEntry.isDirectory())
					name.setLength(baseNameLen); // try next type

				else {
					// We got it! Set the mime type.
					response.setContentType(type);

					if (iws.sendVary)
						response.setHeader("Vary", "negotiate,accept");
					return fileEntry;
				}
			}
		}

		// Nothing found for the accepted types.  Try the languages and charsets
		// without a type suffix.

		for (int l = 0; l < lLen; l++) {
			// Try language.

			String lang = ((Locale)languages.elementAt(l)).getLanguage();
			name.append('.');
			name.append(lang);
			int plainLangLen = name.length();

			for (int c = 0; c < cLen; c++) {
				// Try language.charset.

				String charset = (String)charsets.elementAt(c);
				name.append('.');
				name.append(charset);
				int plainCharLen = name.length();

				for (int e = 0; e < eLen; e++) {
					// Try encoding.

					String encoding = encodings[e];
					Object typeSufx = iws.contentEncodings.get(encoding);
					if (typeSufx == null)
						continue; // no suffixes for this encoding

					String[] encSufxs = (String[]) typeSufx;
					for (String s : encSufxs) {
						name.append(s);
						IOHandler fileEntry = IOManager.getHandler(dirEntry, name.toString());
						if (!fileEntry.exists() || fileEntry.isDirectory())
							name.setLength(plainCharLen); // try next encoding
						else {
							// We got it! Set the mime type, language, charset and encoding.
							response.setContentType(iws.getMimeType(basename) +
								"; charset=" + charset);
							response.setHeader("Content-Language", lang);
							response.setHeader("Content-Encoding", encoding);

							if (iws.sendVary)
								response.setHeader("Vary",
									"negotiate,accept_language,accept-charset,accept-encoding");
							return fileEntry;
						}
					}
				}

				// No encodings left to try for this language-charset.

				IOHandler fileEntry = IOManager.getHandler(dirEntry, name.toString());

				if (!fileEntry.exists() || fileEntry.isDirectory())
					name.setLength(plainLangLen); // try next charset
				else {
					// We got it! Set the mime type, language & charset.
					response.setContentType(iws.getMimeType(basename) + "; charset=" + charset);
					response.setHeader("Content-Language", lang);
					if (iws.sendVary)
						response.setHeader("Vary",
							"negotiate,accept_language,accept-charset");
					return fileEntry;
				}
			}

			// No charsets left to try for this language. Look at language
			// variants.

			for (int e = 0; e < eLen; e++) {
				// Try encoding.

				String encoding = encodings[e];
				Object typeSufx = iws.contentEncodings.get(encoding);
				if (typeSufx == null)
					continue; // no suffixes for this encoding

				String[] encSufxs = (String[]) typeSufx;
				for (String s : encSufxs) {
					name.append(s);
					IOHandler fileEntry = IOManager.getHandler(dirEntry, name.toString());

					if (!fileEntry.exists() || fileEntry.isDirectory())
						name.setLength(plainLangLen); // try next encoding
					else {

						// We got it! Set the mime type, language and encoding.
						response.setContentType(iws.getMimeType(basename));
						response.setHeader("Content-Language", lang);
						response.setHeader("Content-Encoding", encoding);

						if (iws.sendVary)
							response.setHeader("Vary",
								"negotiate,accept_language,accept-encoding");
						return fileEntry;
					}
				}
			}

			// No encodings left to try for this language.

			IOHandler fileEntry = IOManager.getHandler(dirEntry, name.toString());

			if (!fileEntry.exists() || fileEntry.isDirectory())
				name.setLength(baseNameLen); // try next language
			else {
				// We got it! Set the mime type and language.
				response.setContentType(iws.getMimeType(basename));
				response.setHeader("Content-Language", lang);

				if (iws.sendVary)
					response.setHeader("Vary",
						"negotiate,accept_language");
				return fileEntry;
			}
		}

		// Try the default type with the default language, charset and encoding.

		if (iws.defaultContentType != null && iws.contentTypes.get(iws.defaultContentType[0]) != null) {

			String dftMime = iws.defaultContentType[0];
			name.append(iws.defaultContentType[1]);
			int dftLen = name.length();

			name.append('.');
			name.append(defaultLanguage);
			int plainLangLen = name.length();
			name.append('.');
			name.append(defaultCharset);
			int plainCharLen = name.length();

			IOHandler fileEntry;
			if (iws.defaultContentEncoding != null) {
				// Try the default type plus the default language, charset and
				// encoding.

				name.append(iws.defaultContentEncoding[1]);
				fileEntry = IOManager.getHandler(dirEntry, name.toString());
				if (fileEntry.exists() && !fileEntry.isDirectory()) {
					response.setContentType(dftMime + "; charset=" + defaultCharset);
					response.setHeader("Content-Language", defaultLanguage);
					response.setHeader("Content-Encoding", iws.defaultContentEncoding[0]);

					if (iws.sendVary)
						response.setHeader("Vary",
							"negotiate,accept,accept_language,accept-charset,accept-encoding");
					return fileEntry;
				}
				name.setLength(plainCharLen);
			}

			// Try the default type plus the default language and charset.

			fileEntry = IOManager.getHandler(dirEntry, name.toString());
			if (fileEntry.exists() && !fileEntry.isDirectory()) {
				response.setContentType(dftMime + "; charset=" + defaultCharset);
				response.setHeader("Content-Language", defaultLanguage);

				if (iws.sendVary)
					response.setHeader("Vary",
						"negotiate,accept,accept_language,accept-charset");
				return fileEntry;
			}

			name.setLength(plainLangLen);
			if (iws.defaultContentEncoding != null) {

				// Try the default type plus the default language and encoding.
				// No charset.

				name.append(iws.defaultContentEncoding[1]);
				fileEntry = IOManager.getHandler(dirEntry, name.toString());
				if (fileEntry.exists() && !fileEntry.isDirectory()) {
					response.setContentType(dftMime);
					response.setHeader("Content-Language", defaultLanguage);
					response.setHeader("Content-Encoding", iws.defaultContentEncoding[0]);

					if (iws.sendVary)
						response.setHeader("Vary",
							"negotiate,accept,accept_language,accept-encoding");
					return fileEntry;
				}
				name.setLength(plainLangLen);
			}

			// Try the default type plus the default language.

			fileEntry = IOManager.getHandler(dirEntry, name.toString());
			if (fileEntry.exists() && !fileEntry.isDirectory()) {
				response.setContentType(dftMime);
				response.setHeader("Content-Language", defaultLanguage);

				if (iws.sendVary)
					response.setHeader("Vary",
						"negotiate,accept,accept_language");
				return fileEntry;
			}

			name.setLength(dftLen);
			if (iws.defaultContentEncoding != null) {
				// Try the default type plus the encoding.

				name.append(iws.defaultContentEncoding[1]);
				fileEntry = IOManager.getHandler(dirEntry, name.toString());
				if (fileEntry.exists() && !fileEntry.isDirectory()) {
					response.setContentType(dftMime);
					response.setHeader("Content-Encoding", iws.defaultContentEncoding[0]);

					if (iws.sendVary)
						response.setHeader("Vary",
							"negotiate,accept,accept-encoding");
					return fileEntry;
				}
				name.setLength(dftLen);
			}

			// Try the default type only.

			fileEntry = IOManager.getHandler(dirEntry, name.toString());
			if (fileEntry.exists() && !fileEntry.isDirectory()) {
				response.setContentType(dftMime);

				if (iws.sendVary)
					response.setHeader("Vary",
						"negotiate,accept");
				return fileEntry;
			}
			name.setLength(baseNameLen);
		}

		// Try the name with the default language, charset and encoding.

		IOHandler fileEntry;
		name.append('.');
		name.append(defaultLanguage);
		int dftLangLen = name.length();
		name.append('.');
		name.append(defaultCharset);
		int dftCharLen = name.length();

		if (iws.defaultContentEncoding != null) {
			name.append(iws.defaultContentEncoding[1]);
			fileEntry = IOManager.getHandler(dirEntry, name.toString());
			if (fileEntry.exists() && !fileEntry.isDirectory()) {
				response.setContentType(iws.getMimeType(basename) + "; charset=" + defaultCharset);
				response.setHeader("Content-Language", defaultLanguage);
				response.setHeader("Content-Encoding", iws.defaultContentEncoding[0]);

				if (iws.sendVary)
					response.setHeader("Vary",
						"negotiate,accept_language,accept-charset,accept-encoding");
				return fileEntry;
			}
			name.setLength(dftCharLen);
		}

		fileEntry = IOManager.getHandler(dirEntry, name.toString());
		if (fileEntry.exists() && !fileEntry.isDirectory()) {
			response.setContentType(iws.getMimeType(basename) + "; charset=" + defaultCharset);
			response.setHeader("Content-Language", defaultLanguage);

			if (iws.sendVary)
				response.setHeader("Vary",
					"negotiate,accept_language,accept-charset");
			return fileEntry;
		}

		name.setLength(dftLangLen);
		if (iws.defaultContentEncoding != null) {
			name.append(iws.defaultContentEncoding[1]);
			fileEntry = IOManager.getHandler(dirEntry, name.toString());
			if (fileEntry.exists() && !fileEntry.isDirectory()) {
				response.setContentType(iws.getMimeType(basename));
				response.setHeader("Content-Language", defaultLanguage);
				response.setHeader("Content-Encoding", iws.defaultContentEncoding[0]);

				if (iws.sendVary)
					response.setHeader("Vary",
						"negotiate,accept_language,accept-encoding");
				return fileEntry;
			}
			name.setLength(dftLangLen);
		}

		fileEntry = IOManager.getHandler(dirEntry, name.toString());
		if (fileEntry.exists() && !fileEntry.isDirectory()) {
			response.setContentType(iws.getMimeType(basename));
			response.setHeader("Content-Language", defaultLanguage);

			if (iws.sendVary)
				response.setHeader("Vary",
					"negotiate,accept_language");
			return fileEntry;
		}

		name.setLength(baseNameLen);
		if (iws.defaultContentEncoding != null) {
			name.append(iws.defaultContentEncoding[1]);
			fileEntry = IOManager.getHandler(dirEntry, name.toString());
			if (fileEntry.exists() && !fileEntry.isDirectory()) {
				response.setContentType(iws.getMimeType(basename));
				response.setHeader("Content-Encoding", iws.defaultContentEncoding[0]);

				if (iws.sendVary)
					response.setHeader("Vary",
						"negotiate,accept-encoding");
				return fileEntry;
			}
			name.setLength(baseNameLen);
		}

		// Look at plain variant encodings.

		for (int e = 0; e < eLen; e++) {
			// Try encoding.

			String encoding = encodings[e];
			Object typeSufx = iws.contentEncodings.get(encoding);
			if (typeSufx == null)
				continue; // no suffixes for this encoding

			String[] encSufxs = (String[]) typeSufx;
			for (String s : encSufxs) {
				name.append(s);
				fileEntry = IOManager.getHandler(dirEntry, name.toString());
				if (!fileEntry.exists() || fileEntry.isDirectory())
					name.setLength(baseNameLen); // try next encoding
				else {
					// We got it! Set the mime type and encoding.
					response.setContentType(iws.getMimeType(basename));
					response.setHeader("Content-Encoding", encoding);

					if (iws.sendVary)
						response.setHeader("Vary",
							"negotiate,accept-encoding");
					return fileEntry;
				}
			}
		}

		// Last, the requested name itself.

		fileEntry = IOManager.getHandler(dirEntry, basename);
		if (fileEntry.exists() && !fileEntry.isDirectory()) {
			response.setContentType(iws.getMimeType(basename));
			return fileEntry;
		}

		return null;
	}

	/**
	 *  Send the file to the client.
	 */
	private final void sendFile(HttpServletRequest request,
            HttpServletResponse response, IOHandler entry, boolean methodIsHead)
            throws IOException {

		// Status 200 is set first, and service may later replace it with 304.
		response.setStatus(HttpServletResponse.SC_OK);
    	entry.getCanonicalPath();

		// Set the date this reply was generated.

		response.setDateHeader("Date", System.currentTimeMillis());
        response.setDateHeader("Last-Modified", entry.lastModified());

		// For a HEAD method only the headers are sent.

		if (methodIsHead)
			return;

		// Stream the file data to the client.

        OutputStream out = response.getOutputStream();
        byte[] fileBuf = null;
        // The data comes from the cache when the cache returns it. Otherwise it is read from disk,
        // and Content-Length is the file's current length.
        if (fileCache != null)
            fileBuf = fileCache.get(entry);

		if (fileBuf == null) {
			// Read it from the file system.

            byte[] blk = new byte[bufferSize];
   			response.setContentLength((int) entry.length());
            BufferedInputStream fis = new BufferedInputStream(entry.getInputStream());
			try {
				int got;

				while ((got = fis.read(blk)) != -1)
					out.write(blk, 0, got);
			} finally {
				fis.close();
    		}
		} else {

			// Send it from the file cache.

			response.setContentLength(fileBuf.length);
			int n = fileBuf.length;
            // Cached data is written in bufferSize pieces plus a remainder. With a 1024-byte
            // buffer, 2500 bytes go out as 1024, 1024 and 452.
            int nChunk = n / bufferSize;
            for (int i = 0; i < nChunk; i++)
                out.write(fileBuf, i * bufferSize, bufferSize);
            int mod = n - nChunk * bufferSize;
			if (mod > 0)
                out.write(fileBuf, nChunk * bufferSize, mod);
		}
	}


	/**
	 *  Send the file or a requested byte range of it to the client.
	 */
	private final void sendFileRange(HttpServletRequest request, HttpServletResponse response,
		IOHandler entry, boolean methodIsHead)
		throws	IOException {

		response.setStatus(HttpServletResponse.SC_OK);
    	String path = entry.getCanonicalPath();

		// Set the date this reply was generated.  Also advertise byte ranges
		// and an etag for 'If-Range' requests.

		response.setDateHeader("Date", System.currentTimeMillis());
        response.setDateHeader("Last-Modified", entry.lastModified());
		response.setHeader("Accept-Ranges", "bytes");
        // The tag is built only from the hash of the canonical path, written as quoted hex. A path
        // whose hashCode is 255 gets "ff" in quotes.
        String etag = "\"" + Integer.toHexString(path.hashCode()) + "\"";
        response.setHeader("ETag", etag);

		// For a HEAD method only the headers are sent.

		if (methodIsHead)
			return;

		boolean ifRangePassed;
		boolean sendRange = false;

		// Get the "If-Range" header.  This must match either the etag
		// or the last modified date.  Otherwise ignore the "Range"
		// header.

		String ifRange = request.getHeader("If-Range");
		// Without If-Range, a Range header is always honored.
		if (ifRange == null) {
			ifRangePassed = true;
		} else if (ifRange.equals(etag)) {
            ifRangePassed = true;
        } else {
            try {
                long mod_l = Utils.parseHttpDate(ifRange);
                // This is the same whole-second comparison as for If-Modified-Since. The range is
                // honored only when the file is no newer than the given date.
                if (entry.lastModified() / Constants.SECOND * Constants.SECOND <= mod_l) {
                    ifRangePassed = true;
                } else ifRangePassed = false;
            } catch (Exception e) {

                // An unparsable date fails the condition.

                ifRangePassed = false;
            }
        }

		// The defaults cover the whole file, 0 to length - 1.
		long start = 0;
		long stop = entry.length() - 1;

		if (ifRangePassed) {

			// Get the "Range" header.

			String rangeRaw = request.getHeader("Range");
			if (rangeRaw != null) {
				int ndx = rangeRaw.indexOf('=');
				// The unit must be "bytes", compared without case and with surrounding spaces
				// trimmed. Any other unit, or a header without '=', leaves the whole file to be
				// sent.
				if (ndx != -1 && rangeRaw.substring(0, ndx).trim().equalsIgnoreCase("bytes")) {

					// Only a single range like 100-199 is supported.

                    String rangeSpec = rangeRaw.substring(ndx + 1);
                    // Several ranges separated by commas are not split up; the whole file goes out
                    // with status 200.
                    if (rangeSpec.indexOf(',') == -1) {
                        ndx = rangeSpec.indexOf('-');
                        if (ndx != -1) {
							try {
								// A missing or non-numeric first number marks a suffix range with
								// start -1. A missing last number means the end of the file. For a
								// 2000-byte file, "bytes=500-" gives 500-1999 and "bytes=-500"
								// gives 1500-1999.
								start = Long.parseLong(rangeSpec.substring(0, ndx).trim());
							} catch (NumberFormatException e) {
								start = -1;
                            }
							try {
								stop = Long.parseLong(rangeSpec.substring(ndx + 1).trim());
							} catch (NumberFormatException e) {
								stop = entry.length() - 1;
                            }

							// Without a start the range is the last 'stop' bytes.

							if (start == -1) {
								// The start is clamped at 0, so "bytes=-5000" on a 2000-byte file
								// sends all of it as 0-1999.
								start = Math.max(0, entry.length() - stop);
                                stop = entry.length() - 1;
                            }

							// An end past the file is the last byte.

							if (stop >= entry.length())
								stop = entry.length() - 1;

							// An inverted or out-of-file range sends the whole file with status
							// 200 and no Content-Range. Examples are "bytes=300-200", or
							// "bytes=5000-" on a 2000-byte file, where stop becomes 1999. An empty
							// file has stop -1 and so never gets a range.
							if (stop >= start)
								sendRange = true;
                        }
                    }
                }
            }
        }

        OutputStream oStream = response.getOutputStream();
        byte[] fileBuf = null;
        if (fileCache != null)
            fileBuf = fileCache.get(entry);
        if (fileBuf == null) {

            // Read it from the file system.

            byte[] blk = new byte[bufferSize];
            if (sendRange) {
                // Only a FileIOHandler exposes a File, which allows seeking straight to the start.
                // Other handlers are read as a stream and skipped forward.
                if (entry instanceof FileIOHandler) {
                    // The length counts both ends, so range 100-199 is 100 bytes.
                    long len = stop - start + 1;
                    StringBuffer sb = new StringBuffer("bytes ");
                    sb.append(start);
                    sb.append("-");
                    sb.append(stop);
                    sb.append("/");
                    sb.append(entry.length());
                    response.setHeader("Content-Range", sb.toString());

                   	response.setContentLength((int) len);
                    response.setStatus(
                        HttpServletResponse.SC_PARTIAL_CONTENT);

                    RandomAccessFile fis = new RandomAccessFile(((FileIOHandler)entry).file, "r");
                    try {
                        fis.seek(start);

                        // Full buffers are sent first, then the remainder. With a 1024-byte
                        // buffer, range 100-2599 is 2500 bytes, read as two 1024-byte blocks and
                        // one of 452.
                        long n = len / bufferSize;
                        for (int i = 0; i < n; i++)
                            oStream.write(blk, 0, fis.read(blk));
                        int mod = (int)(len - n * bufferSize);
                        if (mod > 0)
                            oStream.write(blk, 0, fis.read(blk, 0, mod));
                    } finally {
                        fis.close();
                    }
                } else {
                    BufferedInputStream fis = new BufferedInputStream(entry.getInputStream());
                    try {
                        if (start > 0)
                            fis.skip(start);
                        int len_i = (int)(stop - start + 1);
                        StringBuffer sb = new StringBuffer("bytes ");
                        sb.append(start);
                        sb.append("-");
                        sb.append(stop);
                        sb.append("/");
                        sb.append(entry.length());
                        response.setHeader("Content-Range", sb.toString());

                   	    response.setContentLength(len_i);
                        response.setStatus(
                            HttpServletResponse.SC_PARTIAL_CONTENT);

                        // Copy whole buffers first, then the rest.

                        int got;
                        int n = len_i / bufferSize;
                        for (int i = 0; i < n; i++) {
                            int chunkCnt = bufferSize;
                            // A stream read may return fewer bytes than asked, so each block is
                            // read in a loop until it is full. End of stream stops the block
                            // early.
                            while (chunkCnt > 0) {
                                got = fis.read(blk, 0, chunkCnt);
                                if (got == -1) break;
                                oStream.write(blk, 0, got);
                                chunkCnt -= got;
                            }
                        }
                        int leftCnt = len_i - n * bufferSize;
                        // Each read is capped at leftCnt, so no byte past stop is sent.
                        while (leftCnt > 0) {
                            got = fis.read(blk, 0, leftCnt);
                            if (got == -1) break;
                            oStream.write(blk, 0, got);
                            leftCnt -= got;
                        }
                    } finally {
                        fis.close();
                    }
                }
            } else {
                response.setContentLength((int) entry.length());
                BufferedInputStream fis = new BufferedInputStream(entry.getInputStream());
                try {
                    int got;

                    while ((got = fis.read(blk)) != -1)
                        oStream.write(blk, 0, got);
                } finally {
                    fis.close();
                }
            }
        } else if (sendRange) {

            // Send the range from the file cache.

            int len_i = (int)(stop - start + 1);
            StringBuffer sb = new StringBuffer("bytes ");
            sb.append(start);
            sb.append("-");
            sb.append(stop);
            sb.append("/");
            // The total here is the cached length.
            sb.append(fileBuf.length);
            response.setHeader("Content-Range", sb.toString());

            response.setContentLength(len_i);
            response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);

            // Offsets into the cached buffer are shifted by start. For start 100 and a 1024-byte
            // buffer, the pieces begin at 100, 1124 and so on.
            int n = len_i / bufferSize;
            for (int i = 0; i < n; i++)
                oStream.write(fileBuf, (int)(i * bufferSize + start), bufferSize);
            int mod = (int)(len_i - n * bufferSize);
            if (mod > 0)
                oStream.write(fileBuf, (int)(n * bufferSize + start), mod);
        } else {

            // Send it from the file cache.

            response.setContentLength(fileBuf.length);
            int n = fileBuf.length;
            int nChunk = n / bufferSize;
            for (int i = 0; i < nChunk; i++)
                oStream.write(fileBuf, i * bufferSize, bufferSize);
            int mod = n - nChunk * bufferSize;
            if (mod > 0)
                oStream.write(fileBuf, nChunk * bufferSize, mod);
        }
	}


	/**
	 *  Send a directory listing using the directory's own .directory.html template
	 *  or the server's html/directory.html.
	 */
	private final void sendDirectory(Request request, Response response, IOHandler entry, boolean methodIsHead)
	throws IOException {
		response.setStatus(HttpServletResponse.SC_OK);
		String path = entry.getCanonicalPath();

		// Find the template and load it in memory.

		String name = Utils.concatPaths(path, ".directory.html");
		InputStreamReader inputStream = null;
        String charset = null;
		// A .directory.html inside the listed directory takes precedence over the server's
		// html/directory.html.
		IOHandler lEntry = Utils.getBestHandler(name, request, response);
        if (lEntry == null) {
			lEntry = Utils.getBestHandler(Utils.concatPaths(iws.baseDirectory,
				"./html/directory.html"), request, response);
        } else charset = response.getCharacterEncoding();
   		// Only the directory's own template is read in the response's character encoding. The
   		// server template, or a missing encoding, falls back to iws.defaultCharset and then to
   		// ISO-8859-1.
   		if (charset == null) {
			if (iws.defaultCharset == null)
				charset = "ISO-8859-1";
			else charset = iws.defaultCharset;
        }
		// The template is read whole into memory, and the reader is closed even when reading
		// fails.
		inputStream = new InputStreamReader(new BufferedInputStream(lEntry.getInputStream()), charset);
        String contents = null;
		try {
			contents = Utils.getItem(inputStream);
		} finally {
			inputStream.close();
        }
        // charset is never null here, so the type always carries it.
        StringBuffer sb = new StringBuffer("text/html");
        if (charset != null) {
            sb.append("; charset=");
            sb.append(charset);
        }
		response.setContentType(sb.toString());

		if (iws.defaultLanguage != null)
			response.setHeader("Content-Language", iws.defaultLanguage);
		response.setDateHeader("Date", System.currentTimeMillis());
        response.setDateHeader("Last-Modified", entry.lastModified());

		// For a HEAD method only the headers are sent.

		if (methodIsHead)
			return;

        String dirURI = request.getRequestURI();
        int ndx = dirURI.indexOf('?');
        if (ndx != -1)
            dirURI = dirURI.substring(0, ndx);
        // The URI is decoded with the request's charset, or the same fallback as above, so the
        // listing shows names as they were typed. Every value taken from the request is
        // HTML-escaped before it goes into the page.
        String thisCharset = request.getCharset();
        if (thisCharset == null) {
			if (iws.defaultCharset == null)
				thisCharset = "ISO-8859-1";
			else thisCharset = iws.defaultCharset;
        }
        dirURI = Utils.normalizeURI(dirURI);
        dirURI = Utils.decodeURL(dirURI, thisCharset);
        // The trailing slash is dropped so the parent can be found by the last slash.
        // "/docs/pics/" gives "/docs" as parent, "/docs" gives "/", and "/" becomes "", which also
        // gives "/".
        if (dirURI.endsWith("/"))
            dirURI = dirURI.substring(0, dirURI.length() - 1);
        String dirParent;
        int lastSlash = dirURI.lastIndexOf('/');
        if (lastSlash == -1 || lastSlash == 0)
            dirParent = "/";
        else dirParent = dirURI.substring(0, lastSlash);

		// Set up the standard replacements in the template.

		contents = DString.replace(
			DString.replace(
			DString.replace(
			DString.replace(
                contents,
				"%host%", escapeHtml(request.getServerName())),
				"%uri%", escapeHtml(dirURI)),
				"%parent%", escapeHtml(dirParent)),
                "%date%", (new Date()).toString());
		// parentFolderIcon stays null unless icons are on. In that case %icon% becomes empty.
		if (parentFolderIcon == null)
            contents = DString.replace(contents, "%icon%", "");
		else {
            sb.setLength(0);
            sb.append("<img src=\"");
			sb.append(parentFolderIcon);
            sb.append("\">");
     		contents = DString.replace(contents, "%icon%", sb.toString());
        }

		// The request parameters may override the sort order.

		String sortBy = request.getParameter("sort_field_name");
		// Request parameters with the same names as the setup parameters override the sort for
		// this response only. An unknown field name sorts by name.
		if (sortBy == null)
		    sortBy = sortFieldName;
		String sortDesc = request.getParameter("sort_descending");
		boolean sortDescending_tmp;
		if (sortDesc == null)
			sortDescending_tmp = sortDescending;
		else if (sortDesc.equalsIgnoreCase("y"))
			sortDescending_tmp = true;
		else sortDescending_tmp = false;
		String sortNoCase = request.getParameter("sort_ignore_case");
		boolean sortIgnoreCase_tmp;
		if (sortNoCase == null)
			sortIgnoreCase_tmp = sortIgnoreCase;
		else if (sortNoCase.equalsIgnoreCase("y"))
			sortIgnoreCase_tmp = true;
		else sortIgnoreCase_tmp = false;

		// Fill in the sort links: the current column toggles its direction.

		int sortBy_i;
		// The link of the sorted column gets the opposite of its current direction, and every
		// other column gets "n". Clicking the active column therefore reverses it, and any other
		// column sorts ascending.
		if (sortBy.equalsIgnoreCase("Type")) {
			sortBy_i = SORT_BY_TYPE;
			contents = DString.replace(DString.replace(DString.replace(DString.replace(contents,
				"%name_sort_descending%", "n"),
				"%type_sort_descending%", sortDescending_tmp ? "n" : "y"),
				"%size_sort_descending%", "n"),
				"%modified_sort_descending%", "n");
        } else if (sortBy.equalsIgnoreCase("Size")) {
			sortBy_i = SORT_BY_SIZE;
			contents = DString.replace(DString.replace(DString.replace(DString.replace(contents,
				"%name_sort_descending%", "n"),
				"%type_sort_descending%", "n"),
				"%size_sort_descending%", sortDescending_tmp ? "n" : "y"),
				"%modified_sort_descending%", "n");
        } else if (sortBy.equalsIgnoreCase("Modified")) {
			sortBy_i = SORT_BY_MODIFIED;
			contents = DString.replace(DString.replace(DString.replace(DString.replace(contents,
				"%name_sort_descending%", "n"),
				"%type_sort_descending%", "n"),
				"%size_sort_descending%", "n"),
				"%modified_sort_descending%", sortDescending_tmp ? "n" : "y");
		} else {
			sortBy_i = SORT_BY_NAME;
			contents = DString.replace(DString.replace(DString.replace(DString.replace(contents,
				"%name_sort_descending%", sortDescending_tmp ? "n" : "y"),
				"%type_sort_descending%", "n"),
				"%size_sort_descending%", "n"),
				"%modified_sort_descending%", "n");
        }

		PrintWriter pw = response.getWriter();

		// The template is split at the first %list% only. A template without it is sent without
		// entries.
		ndx = contents.indexOf(LIST_PLACEHOLDER);
		if (ndx == -1) {
			// No list placeholder: send the page as it is.

			pw.print(contents);
			return;
        }

		// Print the part up to the placeholder, then one row per entry using
		// the directory_item.tf template.

		pw.print(contents.substring(0, ndx));

		String[] names = entry.list();
		if (names == null)
			names = new String[0]; // an unreadable directory lists no entries
		// Request parameters cannot turn sorting on when the sort option is off; only the
		// configured flag decides.
		if (sortEnabled) {
			ListingSorter sort = new ListingSorter(entry, sortBy_i,
				sortDescending_tmp, sortIgnoreCase_tmp);
			names = sort.sortNames(names);
        }
		Locale locale = request.getLocale();
        // Dates and times use the short formats of the request's locale.
        SimpleDateFormat dformat = (SimpleDateFormat) DateFormat.getDateInstance(
            DateFormat.SHORT, locale);
        SimpleDateFormat tformat = (SimpleDateFormat) DateFormat.getTimeInstance(
            DateFormat.SHORT, locale);
		int len = names.length;
		for (int i = 0; i < len; i++) {
			String thisName = names[i];
			// Names starting with a dot are hidden unless include_hidden is on. This also hides
			// the .directory.html template.
			if (includeHidden || thisName.charAt(0) != '.') {

				// Point to the file.

				String link = Utils.concatURIs(dirURI, thisName);

				// Update the date.

				String item = new String(itemTemplate);
				lEntry = IOManager.getHandler(entry, thisName);
                Date date = new Date(lEntry.lastModified());
				String dateStr = dformat.format(date);
				item = DString.replace(item, "%date%", dateStr);

				// Process the time format:

				String timestr = tformat.format(date);
				item = DString.replace(item, "%time%", timestr);

				// Set up the length.

                String lenStr;
                if (lEntry.isDirectory())
                    lenStr = "";
                else lenStr = DString.pad(String.valueOf(lEntry.length()), ' ', 10, 'R');
                item = DString.replace(item, "%length%", lenStr);

				// Set up the icon setting.

				String iconStr = getFileIcon(lEntry, thisName);
				// Without an icon, %icon% becomes empty. Otherwise the trimmed icon path is
				// wrapped in an img tag.
				if (iconStr == null) iconStr = "";
                else {
                    sb.setLength(0);
                    sb.append("<img src=\"");
	    			sb.append(iconStr.trim());
                    sb.append("\">");
                    iconStr = sb.toString();
                }
   				item = DString.replace(item, "%icon%", iconStr);

				// Set up the type.

				String type_str = getFileType(entry, thisName);
				item = DString.replace(item, "%type%", escapeHtml(type_str));

				// Set up the link.

				item = DString.replace(item, "%link%", escapeHtml(link));

				// Set the name of the entry.

				item = DString.replace(item, "%name%", escapeHtml(thisName));

				pw.print(item);
			}
		}

		// Print the rest of the template.

		pw.print(contents.substring(ndx + LIST_PLACEHOLDER.length()));
	}


	/**
	 *  Return the lower-case suffix of the pathname starting with the last dot,
	 *  or "." when there is none.
	 */
	private final String getExtension(String pathname) {
		// Examples: "Report.PDF" gives ".pdf", "README" gives "." and ".profile" gives ".profile".
		int ndx = pathname.lastIndexOf('.');
		if (ndx == -1)
			return ".";
		return pathname.substring(ndx).toLowerCase();
	}

    /**
     *  Return the mime entry for the suffix of the pathname, or the '*' entry
     *  when there is no such entry.
     */
	private final String lookupMimeType(String pathname) {
		String mEntry = null;

		// Only the part from the last dot counts, so "a.tar.gz" is looked up as ".gz". The result
		// is the whole '&'-separated mime entry, not just the type.
		int ndx = pathname.lastIndexOf('.');
		if (ndx != -1) {
			String extension = pathname.substring(ndx);
			mEntry = (String) iws.mimetypes.get(extension);
		}
		// The '*' entry catches every suffix without an entry of its own.
		if (mEntry == null)
			mEntry = (String) iws.mimetypes.get("*");
		return mEntry;
    }

	/** Encode the characters of plain text that are special in HTML.  */
	private static String escapeHtml(String s) {
		// null becomes an empty string, so template replacement never inserts "null".
		if (s == null)
			return "";
		StringBuffer out = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/** Trim the string and return null if it is empty.  */
	private final String trimToNull(String s) {
		// A blank string counts the same as a missing one.
		if (s != null) {
			s = s.trim();
			if (s.length() == 0)
				s = null;
		}
		return s;
	}

	/**
	 *  Look up the file type for the directory listing.  When the look-up fails, return
	 *  the local string "default_file_type".
	 */
	private final String getFileType(IOHandler dirEntry, String thisFile) {
		String extension = getExtension(thisFile);
		String file_type = null;
		IOHandler fileEntry;
		try {
			fileEntry = IOManager.getHandler(dirEntry, thisFile);
		} catch (IOException e) {
			fileEntry = null;
        }
        if (fileEntry != null) {
            // Directories use the configured folder type. That type is null when icons are off,
            // and it then shows as an empty type.
            if (fileEntry.isDirectory())
                return defaultFolderType;
            String mEntry = lookupMimeType(extension);
            if (mEntry != null)
                file_type = trimToNull(DString.extract(mEntry, '&', 2));
            if (file_type == null) {
                mEntry = (String) iws.mimetypes.get("*");
                if (mEntry != null)
                    file_type = trimToNull(DString.extract(mEntry, '&', 2));
            }
		}
		// The local default is returned as is, without %extension% replacement. Otherwise a type
		// such as "%extension% file" for "notes.txt" becomes "TXT file", and a name without a dot
		// gives an empty extension.
		if (file_type == null)
			return iws.localStrings.getLocalString("default_file_type");

  		// Replace any %extension% with the extension:

		return DString.replace(file_type, "%extension%", extension.substring(1).toUpperCase()).trim();
    }



	/**
	 *  Look up the icon for the directory listing.  If the look-up fails, use
	 *  the local string "default_file_icon".
	 */
	private final String getFileIcon(IOHandler fileEntry, String thisFile) {
		if (!displayIcons)
			return null;

		// If the file is a directory, then pick out the folder icon.

		if (fileEntry.isDirectory())
			return defaultFolderIcon;

		String file_icon = null;
		// Here the full name is passed, not the lower-cased extension, so the suffix is looked up
		// with its original case.
		String mEntry = lookupMimeType(thisFile);
		if (mEntry != null)
			file_icon = trimToNull(DString.extract(mEntry, '&', 1));
		if (file_icon == null) {
			mEntry = (String) iws.mimetypes.get("*");
			if (mEntry != null)
				file_icon = trimToNull(DString.extract(mEntry, '&', 1));
        }
		if (file_icon == null)
			return iws.localStrings.getLocalString("default_file_icon");

		return file_icon;
	}

    /**
     *  Sorts the entry names of a directory by type, size, date or name.
     */
    private class ListingSorter extends QuickSort {

        /** Directory whose entries are sorted.  */
        IOHandler handler;

        /** The sort order: 0: name, 1: type, 2: size, 3: date.  */
        int sortMode;

        /** If this is true, the sort will not recognize case differences.  */
        boolean ignoreCase;

        /** 1 for increasing order, -1 for decreasing order.  */
        int direction;

        ListingSorter(IOHandler fileHandler, int sort_by, boolean sort_descending,
            boolean sort_ignore_case) {
            handler = fileHandler;
            sortMode = sort_by;
            // direction multiplies every result of compare, so descending order only flips the
            // sign.
            direction = sort_descending ? -1 : 1;
            ignoreCase = sort_ignore_case;
        }

        /**
         *  Call the parent class to sort the directory listing.
         */
        public final String[] sortNames(String[] names) {
            return ((String[]) super.sort(names));
        }

        /**
         *  Compare two string filenames.
         */
         public final int compare(Object name1, Object name2) {
            int relative;

            if (sortMode == SORT_BY_TYPE) {
                // Type names compare without case regardless of ignoreCase. Equal types fall back
                // to the name, which does honor ignoreCase.
                relative = getFileType(handler, (String) name1).toLowerCase().compareTo(getFileType(handler,
                    (String) name2).toLowerCase());
                if (relative == 0) {
                    if (ignoreCase)
                        relative = ((String) name1).toLowerCase().compareTo(
                            ((String) name2).toLowerCase());
                    else relative = ((String) name1).compareTo((String) name2);
                }
    		} else if (sortMode == SORT_BY_SIZE) {
		        try {
	     		    long diff = IOManager.getHandler(handler, (String) name1).length() -
                        IOManager.getHandler(handler, (String) name2).length();
				    // Only the sign of the long difference is used, so sizes or times more than 2
				    // GB apart cannot overflow the way an int cast would.
				    if (diff == 0) {
                        if (ignoreCase)
                            relative = ((String) name1).toLowerCase().compareTo(
                                ((String) name2).toLowerCase());
                        else relative = ((String) name1).compareTo((String) name2);
                    } else if (diff < 0)
				        relative = -1;
				    else relative = 1;
                } catch (IOException iexc) {
                    // A name that cannot be resolved counts as equal to the other one.
                    relative = 0;
                }

  		    } else if (sortMode == SORT_BY_MODIFIED) {
                try {
    		        long diff = IOManager.getHandler(handler, (String) name1).lastModified() -
                        IOManager.getHandler(handler, (String) name2).lastModified();
			        if (diff == 0) {
                        if (ignoreCase)
                            relative = ((String) name1).toLowerCase().compareTo(
                                ((String) name2).toLowerCase());
                        else relative = ((String) name1).compareTo((String) name2);
                    } else if (diff < 0)
					    relative = -1;
				    else relative = 1;
                } catch (IOException iexc) {
                    relative = 0;
                }
		    } else {
                if (ignoreCase)
                    relative = ((String) name1).toLowerCase().compareTo(
                        ((String) name2).toLowerCase());
                else relative = ((String) name1).compareTo((String) name2);
            }

		    return relative * direction;
        }

		/**
		 *  Count an array.
		 */
		public final int count(Object array_obj) {
			// count, extract and replace are the hooks QuickSort uses to walk the String array.
			return ((String[]) array_obj).length;
        }

		/**
		 *  Extract an element from the array.
		 */
		public final Object extract(Object array_obj, int n) {
			return (((String[]) array_obj)[n]);
        }

		/**
		 *  Replace an element in the array.
		 */
		public final void replace(Object array_obj, int n, Object thisEntry) {
			((String[]) array_obj)[n] = (String) thisEntry;
        }
    }
}
