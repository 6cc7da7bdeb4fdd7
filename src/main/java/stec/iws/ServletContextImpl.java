package stec.iws;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;

//
// Implementation of javax.servlet.ServletContext.
//
public final class ServletContextImpl implements ServletContext
{
    // Temp dir name
    private static final String		tempDirName = "./temp";

    // The table of active sessions in this context.
    protected Hashtable		sessions;

    // The servlet context name.
    protected String		name;

    // The virtual uri of this context.
    protected String		uri;

    // The init parameters for this context.
    protected Hashtable		initParameters;

    // The attributes of this context.
    protected Hashtable		attributes;

    //
    // Creates a new servlet context with the specified special name and
    // parameters.  
    //
    ServletContextImpl( String n, String u, Hashtable p )
	throws Exception
    {
	// Initialize the object.
	name = n;
	// The name keys this context in ServletContextManager and also names its temp directory. The
	// uri is the prefix that getRealPath and the dispatchers join relative paths to.
	uri = u;
	initParameters = p;
	// Both tables exist before the session store is handed this object at the end of the
	// constructor. That happens before the manager enters the context in its table.
	sessions = new Hashtable();
	attributes = new Hashtable();
	
	// Set up the temp dir attribute
	String		tempPath = Utils.concatPaths( iws.contextDirectory, n );
	// The temp directory sits under the server root, inside a directory named after the context,
	// so each context gets its own.
	tempPath = Utils.concatPaths( tempPath, Utils.normalizeURI( tempDirName ) );

	File		tempDir = new File( tempPath );
	// An existing directory is reused as it is, and mkdirs also creates any missing parent
	// directories.
	if ( ! tempDir.exists() )  tempDir.mkdirs();

	// This is stored under the standard servlet temp-dir attribute name, as a File rather than as
	// a path string.
	attributes.put( "javax.servlet.context.tempdir", tempDir );
	
	// Check the session store for existing sessions.
	iws.sessionStore.load( this );
    }

    //
    // Get an attribute of this context.
    //
    public final Object getAttribute( String name )
    {
	return attributes.get( name );
    }

    //
    // Get the names of all attributes of this context.
    //
    public final Enumeration getAttributeNames()
    {
	return attributes.keys();
    }

    //
    // Remove an attribute of this context.
    //
    public final void removeAttribute( String name )
    {
	attributes.remove( name );
    }

    //
    // Set an attribute of this context.
    //
    public final void setAttribute( String name, Object object )
    {
	attributes.put( name, object );
    }

    //
    // Returns a String containing the value of the named context 
    // initialization parameter, or null if the parameter does not exist.
    //
    public final String getInitParameter( String name )
    {
	// Get the init parameters.
	Object obj = initParameters.get( name );
	if ( obj == null )  return ( null );
	// Parameter values are stored as String arrays, and only the first value of a repeated
	// parameter is returned.
	return ( ( (String[]) obj )[0] );
    }

    //
    // Returns all values of the named context initialization parameter,
    // or null if the parameter does not exist.
    //
    public final String[] getInitParameterValues( String name )
    {
	Object obj = initParameters.get( name );
	if ( obj == null )  return ( null );
	return ( (String[]) obj );
    }

    //
    // Returns the names of the context's initialization parameters as an 
    // Enumeration of String objects, or an empty Enumeration if the context 
    // has no initialization parameters.
    //
    public final Enumeration getInitParameterNames()
    {
	return initParameters.keys();
    }

    //
    // Returns a ServletContext object that corresponds to a specified URL 
    // on the server.
    //
    public final ServletContext getContext( String uri ) 
    {
	// This resolves the context that governs the given uri, which may be one registered for a
	// shorter prefix or the default context. Any lookup error yields null.
	try {
	    return ServletContextManager.getServletContext( uri );
	} catch ( Exception e ) {
	    return null;
	}
    }

    //
    // Returns the major version of the Java Servlet API that this Web Server 
    // supports.
    //
    public final int getMajorVersion()
    {
	// Together with getMinorVersion this reports Servlet API 2.2.
	return 2;
    }

    //
    // Returns the minor version of the Servlet API that this Web Server 
    // supports.
    //
    public final int getMinorVersion()
    {
	return 2;
    }

    //
    // Returns the MIME type of the specified file, or null if the MIME 
    // type is not known.
    //
    public final String getMimeType( String file )
    {
	return iws.getMimeType( file );
    }

    //
    // Applies alias rules to the specified virtual path and returns the 
    // corresponding real path, or null if the translation can not be performed 
    // for any reason.
    //
    public final String getRealPath( String path )
    {
	try {
	    // The path is taken relative to this context's uri and then translated with the "*" host.
	    // An IOException from translation yields null.
	    path = Utils.concatURIs( uri, Utils.normalizeURI( path ) );
	    path = Utils.translatePath( "*", path );
	    return path;
	} catch ( IOException e ) {
	    return null;
	}
    }

    //
    // Return a RequestDispatcher for the given path.
    //
    public final RequestDispatcher getRequestDispatcher( String path )
    {
	return getRequestDispatcher( "*", path );
    }

    //
    // Return a RequestDispatcher for the given path.
    //
    public final RequestDispatcher getRequestDispatcher( String host, 
							 String path )
    {
	// An UnavailableException from the servlet manager makes this method return null too.
	try {
	    return findDispatcher( host, path );
	} catch ( UnavailableException e ) {
	    return null;
	}
    }

    //
    // Return a RequestDispatcher for the given path, or throw the UnavailableException of a
    // servlet in its delay, which the request handler answers with 503.
    //
    protected final RequestDispatcherImpl findDispatcher( String host, String path )
	throws UnavailableException
    {
	// Any other exception while resolving or loading makes this method return null.
	try {
	    RequestDispatcherImpl	dispatcher = 
		new RequestDispatcherImpl();
	    dispatcher.rawUri = Utils.concatURIs( uri, path );
	    // Only the first '?' splits off the query, so everything after it, including any further
	    // '?', stays in queryString.
	    int		pos = dispatcher.rawUri.indexOf( '?' );
	    if ( pos == -1 ) {
		dispatcher.uri = dispatcher.rawUri;
		dispatcher.queryString = null;
	    } else {
		dispatcher.uri = 
		    dispatcher.rawUri.substring( 0, pos );
		dispatcher.queryString = 
		    dispatcher.rawUri.substring( pos + 1 );
	    }
	    // Mappings are matched against the normalized, URL-decoded path without the query string.
	    dispatcher.servletPath = 
		Utils.decodeURL( Utils.normalizeURI( dispatcher.uri ) );

	    // Check for filter
	    String	filterPath = ServletManager.findFilterMapping( dispatcher.servletPath );
	    // An extension filter mapping takes precedence over any servlet mapping for the same path.
	    if ( filterPath != null ) {
		if ( dispatcher.servletPath.length() == filterPath.length() ) {
		    dispatcher.pathInfo = null;
		} else {
		    // The part after the matched prefix becomes pathInfo, with a leading slash ensured.
		    // For example, "/servlet/foo/bar" matched by "/servlet/" gives pathInfo "/foo/bar".
		    dispatcher.pathInfo = 
			dispatcher.servletPath.substring( filterPath.length() );
		    if ( dispatcher.pathInfo.charAt( 0 ) != '/' ) {
			dispatcher.pathInfo = "/" + dispatcher.pathInfo;
		    }
		}
		dispatcher.servletPath = filterPath;
	
		// Load the filter.
		String	filterClass;
		filterClass = ServletManager.findFilterClass( filterPath );
		// A path that maps but has no class or no servlet entry gives null rather than an
		// exception.
		if ( filterClass == null )  return ( null );
		dispatcher.servlet = ServletManager.loadServlet( this, filterClass );
		if ( dispatcher.servlet == null ) return null;

		// Return the dispatcher.
		return ( dispatcher );
	    }

	    // Check for a servlet mapping.
	    String	servletPath =
		ServletManager.findServletMapping( dispatcher.servletPath );
	    if ( servletPath != null ) {
		if ( dispatcher.servletPath.length() == servletPath.length() ) {
		    dispatcher.pathInfo = null;
		} else {
		    dispatcher.pathInfo = 
			dispatcher.servletPath.substring( servletPath.length() );
		    if ( dispatcher.pathInfo.charAt( 0 ) != '/' ) {
			dispatcher.pathInfo = "/" + dispatcher.pathInfo;
		    }
		}
		dispatcher.servletPath = servletPath;
	
		// Load the servlet.
		String	servletClass;
		servletClass = ServletManager.findServletClass( servletPath );
		if ( servletClass == null )  return ( null );
		dispatcher.servlet = ServletManager.loadServlet( this, servletClass );
		if ( dispatcher.servlet == null ) return null;

		// Return the dispatcher.
		return ( dispatcher );
	    }

	} catch ( UnavailableException e ) {
	    throw e;
	} catch ( Exception e ) {
	    // Drop down to return null.
	}
	
	// We could not dispatch anything.
	return null;
    }

    //
    // Return a RequestDispatcher for the given servlet name.
    //
    public final RequestDispatcher getNamedDispatcher( String name )
    {
	return getNamedDispatcher( "*", name );
    }

    //
    // Return a RequestDispatcher for the given servlet name.
    //
    public final RequestDispatcher getNamedDispatcher( String host, 
						       String name )
    {
	try {
	    RequestDispatcherImpl	dispatcher = 
		new RequestDispatcherImpl();
	    // The name serves both as the path joined to this context's uri and as the key of the
	    // servlet to load. No query string is parsed, and pathInfo stays null.
	    dispatcher.rawUri = Utils.concatURIs( uri, name );
	    dispatcher.uri = dispatcher.rawUri;
	    dispatcher.pathInfo = null;
	    dispatcher.servletPath = dispatcher.uri;
	    dispatcher.servlet = ServletManager.loadServlet( this, name );
	    if ( dispatcher.servlet == null )  return null;
	    return ( dispatcher );

	} catch ( Exception e ) {
	    // Drop down to return null.
	}
	
	// We could not dispatch anything.
	return null;
    }

    //
    // Get a resource.
    //
    public final URL getResource( String path )
	throws MalformedURLException
    {
	String			realPath = getRealPath( path );
	// This builds a file URL from the translated real path. It does not check that the file
	// exists.
	return new URL( "file", null, -1, realPath );
    }

    //
    // Get a resource as a stream.
    //
    public final InputStream getResourceAsStream( String path )
    {
	try {
	    URL			url = getResource( path );
	    // A failure to translate the path, build the URL or open the file yields null.
	    return ( url.openStream() );
	} catch ( Exception e ) {
	    return null;
	}
    }

    //
    // Retrieve the server info.
    //
    public final String getServerInfo()
    {
	return iws.serverSoftware;
    }

    //
    // Always returns null.
    //
    public final Servlet getServlet( String name )
	throws ServletException
    {
	return null;
    }

    //
    // Always returns an empty enumeration.
    //
    public final Enumeration getServletNames()
    {
	return new Vector ( 0 ).elements();
    }

    //
    // Always returns an empty enumeration.
    //
    public final Enumeration getServlets()
    {
	return new Vector ( 0 ).elements();
    }

    //
    // Write an exception and message.
    //
    public final void log( Exception exception, String msg )
    {
	iws.logger.log( exception, msg );
    }

    //
    // Write an exception and message.
    //
    public final void log( String msg, Throwable exception )
    {
	// The logger takes the throwable first, so the arguments are swapped here.
	iws.logger.log( exception, msg );
    }

    //
    // Write a message.
    //
    public final void log( String msg )
    {
	iws.logger.log( msg );
    }

    //
    // Unload this context.
    //
    protected final void unload()
    {
	try {
	    // Store errors are logged and not rethrown, so the caller can go on with other contexts.
	    if ( iws.sessionStore != null )  
		iws.sessionStore.unload( this );
	} catch ( Exception e ) {
	    iws.logger.log( iws.localStrings.getLocalString( "err.error_while_unloading_context", name, e.getMessage() ) );
	}
    }

    //
    // Returns an Enumeration of all the active sessions in this context.
    //
    public final Enumeration getSessions()
    {
	// This enumerates the live sessions table, not a copy.
	return sessions.elements();
    }

    //
    // Return the name of this context.
    //
    public final String getName()
    {
	return name;
    }

    //
    // Return the virtual uri of this context.
    //
    public final String getURI()
    {
	return uri;
    }

}
