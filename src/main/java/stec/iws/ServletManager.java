package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.UnavailableException;

//
// This class manages servlets.
//
public final class ServletManager
{
    // The table of unavailable servlets.
    protected static Hashtable		delays = new Hashtable();

    // The table of active servlet instances.
    protected static Hashtable		instances = new Hashtable();

    //
    // Create a servlet.
    //
    protected final static ServletImpl createServlet( ServletContextImpl context, String name, Hashtable startParams ) 
	throws Exception
    {
	// Protect the table of instances.
	synchronized ( instances ) {
	    
	    // Check the delays.
	    Object	delay = delays.get( name );
	    // A remaining time of 0 means the delay has run out, so the entry is dropped and loading
	    // goes on. A value of -1 is treated as permanent.
	    if ( delay != null ) {
		int		seconds = ((Delay) delay).getSecondsRemaining();
		if ( seconds == 0 ) {
		    delays.remove( name );
		} else {
		    if ( seconds == -1 ) {
			throw new UnavailableException( iws.localStrings.getLocalString( "err.is_permanently_unavailable", iws.localStrings.getLocalString( "Servlet" ), name ), seconds );
		    }
		    throw new UnavailableException( iws.localStrings.getLocalString( "err.is_unavailable", iws.localStrings.getLocalString( "Servlet" ), String.valueOf( seconds ), name ), seconds );
		}
	    }

	    // Check if the servlet is loaded.
	    ServletInstance		sinst;
	    Object			obj;
	    
	    // The whole lookup, load and init runs under the instances lock, so an init in progress
	    // blocks every other load.
	    obj = instances.get( name );
	    // An already loaded servlet is reused, so startParams only take effect on the first load.
	    if ( obj != null )  return new ServletImpl( (ServletInstance) obj, context );
	    
	    // Load the servlet.
	    obj = iws.servlets.get( name );
	    // A name with no configured class yields null, which the dispatchers turn into a null
	    // dispatcher.
	    if ( obj == null ) return null;
	    String		className = (String) obj;
	    // The configured value may carry parameters after a '?'. For example, "pkg.Foo?a=1" loads
	    // class "pkg.Foo" with parameters parsed from "a=1".
	    int			pos = className.indexOf( '?' );
	    Hashtable		params;
	    if ( pos == -1 ) {
		params = new Hashtable();
	    } else {
		params = Utils.parseParameters( className.substring( pos + 1 ) );
		className = className.substring( 0, pos );
	    }
	    if ( startParams != null )  params = Utils.mergeParameters( params, startParams );
	    // The class needs a public no-argument constructor and must implement Servlet, or this
	    // throws.
	    Servlet		servletobj = (Servlet) Class.forName( className ).newInstance();
	    
	    // Create the servlet instance and servlet.
	    sinst = new ServletInstance( name, servletobj, params );
	    ServletImpl		servletImpl = new ServletImpl( sinst, context );

	    // Initialize it.
	    try {
		// The instance is recorded only after init succeeds, so a failed init leaves no entry and
		// the next request retries. An UnavailableException first records a delay.
		servletImpl.servlet.init( servletImpl.config );
	    } catch ( UnavailableException e ) {
		delays.put( name, new Delay( e.getUnavailableSeconds() ) );
		throw e;
	    }

	    // Add the servlet.
	    instances.put( name, sinst );
	    return ( servletImpl );
	}
    }

    //
    // Loads a servlet to handle a servlet request.
    //
    public final static ServletImpl loadServlet( ServletContextImpl context, String name ) 
	throws Exception
    {
	return createServlet( context, name, null );
    }

    //
    // Unloads a servlet used to handle a servlet request.
    //
    public final static void unloadServlet( ServletContextImpl context, String name )
    {
	// Get the servlet instance.
	Object		obj = instances.remove( name );
	if ( obj == null )  return;

	// Call destroy on it.
	ServletInstance		sinst = (ServletInstance) obj;
	ServletImpl		servletImpl = new ServletImpl( sinst, context );
	// The entry is removed before destroy is called, so a later load creates a fresh instance.
	servletImpl.servlet.destroy();
    }

    //
    // Test if a servlet is loaded.
    //
    public final static boolean isServletLoaded( String name )
    {
	return instances.containsKey( name );
    }

    //
    // Destroy all servlets, but keep the servlet context.
    //
    protected static final void destroyAll( ServletContextImpl context )
    {
	// Destroy all servlets.
	if ( instances == null )  return;
	synchronized ( instances ) {
	    Enumeration		en = instances.elements();
	    while ( en.hasMoreElements() ) {
		// Each servlet's failure is logged on its own, so the remaining servlets are still
		// destroyed. The entries stay in the table.
		try {
		    ServletInstance	sinst = (ServletInstance) en.nextElement();
		    ServletImpl		servletImpl = new ServletImpl( sinst, context );
		    servletImpl.servlet.destroy();
		} catch ( Exception e ) {
		    iws.logger.log( e );
		}
	    }
	}
    }

    //
    // Finds the servlet mapping for a uri.
    //
    protected static final String findServletMapping( String uri )
    {
	// This walks from the full uri to shorter prefixes, as ServletContextManager does, and returns
	// the first prefix whose alias starts with "servlet:".
	for ( ;; ) {
	    Object		mobj = iws.aliases.get( uri );
	    if ( mobj != null ) {
		String		directive = ((String) mobj);
		if ( directive.startsWith( "servlet:" ) )  return ( uri );
	    }
	    if ( uri.endsWith( "/" ) ) {
		uri = uri.substring( 0, uri.length() - 1 );
	    } else {
		int		pos = uri.lastIndexOf( '/' );
		if ( pos == -1 )  return ( null );
		uri = uri.substring( 0, pos + 1 );
	    }
	}
    }

    //
    // Finds the servlet class for a uri.
    //
    protected final static String findServletClass( String uri )
    {
	for ( ;; ) {
	    Object		mobj = iws.aliases.get( uri );
	    if ( mobj != null ) {
		String		directive = ((String) mobj);
		// This is the same walk as findServletMapping, but it returns the class named after
		// "servlet:".
		if ( directive.startsWith( "servlet:" ) ) 
		    return ( directive.substring( "servlet:".length() ) );
	    }
	    if ( uri.endsWith( "/" ) ) {
		uri = uri.substring( 0, uri.length() - 1 );
	    } else {
		int		pos = uri.lastIndexOf( '/' );
		if ( pos == -1 )  return ( null );
		uri = uri.substring( 0, pos + 1 );
	    }
	}
    }

    //
    // Return the extension mapping for a file name.
    //
    private final static String findExtensionMapping( String filename )
    {
	String		extension;
	// "/docs/page.JSP" looks up ".jsp", and a last segment with no dot looks up ".".
	int		pos = filename.lastIndexOf( '.' );
	if ( pos == -1 || pos < filename.lastIndexOf( '/' ) ) {
	    extension = ".";
	} else {
	    extension = filename.substring( pos ).toLowerCase();
	}
	Object		eobj = iws.aliases.get( extension );
	if ( eobj == null )  return ( null );
	return ( (String) eobj );
    }

    //
    // Finds the filter mapping for a uri.
    //
    protected static final String findFilterMapping( String uri )
    {
	for ( ;; ) {
	    // Each prefix is tested by its extension rather than as an exact alias, and the prefix
	    // that first yields a "filter:" entry is returned.
	    String		directive = findExtensionMapping( uri );
	    if ( directive != null ) {
		if ( directive.startsWith( "filter:" ) ) return ( uri );
	    }
	    if ( uri.endsWith( "/" ) ) {
		uri = uri.substring( 0, uri.length() - 1 );
	    } else {
		int		pos = uri.lastIndexOf( '/' );
		if ( pos == -1 )  return ( null );
		uri = uri.substring( 0, pos + 1 );
	    }
	}
    }

    //
    // Finds the filter class for a uri.
    //
    protected final static String findFilterClass( String uri )
    {
	for ( ;; ) {
	    String		directive = findExtensionMapping( uri );
	    if ( directive != null ) {
		if ( directive.startsWith( "filter:" ) ) 
		    return ( directive.substring( "filter:".length() ) );
	    }
	    if ( uri.endsWith( "/" ) ) {
		uri = uri.substring( 0, uri.length() - 1 );
	    } else {
		int		pos = uri.lastIndexOf( '/' );
		if ( pos == -1 )  return ( null );
		uri = uri.substring( 0, pos + 1 );
	    }
	}
    }

    //
    // Finds the MIME type for a uri.
    //
    protected final static String findMimeType( String uri )
    {
	// This is an exact lookup only, with no prefix walk, and only "mime:" entries count.
	Object		mobj = iws.aliases.get( uri );
	if ( mobj == null )  return ( null );
	String		directive = (String) mobj;
	if ( directive.startsWith( "mime:" ) ) 
	    return ( directive.substring( "mime:".length() ) );
	return ( null );
    }
    
}
