package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

//
// This class manages servlet contexts.
//
public final class ServletContextManager
{
    // The table of ServletContext objects.
    protected static Hashtable		contexts = new Hashtable();

    //
    // Create/Get a servlet context given the virtual uri to use for
    // mapping and the context name.
    //
    private static final synchronized ServletContextImpl getOrCreateContext( 
	String contextName, String uri, String contextOptions )
	throws Exception
    {
	// Get the context if it exists.
	ServletContextImpl		context;
	Object				cobj = contexts.get( contextName );
	// Contexts are keyed by name, so several aliases that name the same context share one
	// instance. Its uri is the one from the lookup that first created it.
	if ( cobj != null )  return ( (ServletContextImpl) cobj );

	// Create the servlet context.
	Hashtable	params = Utils.parseParameters( contextOptions );
	// If the constructor throws, nothing is stored and the next lookup tries again.
	context = new ServletContextImpl( contextName, uri, params );
	
	// Insert the context in the table so no others will be loaded.
	contexts.put( contextName, context );
	
	// Return the context.
	return ( context );
    }

    //
    // Loads the appropriate ServletContext for a uri if it is not already
    // loaded.
    //
    public static final synchronized ServletContextImpl getServletContext( String uri )
	throws Exception
    {
	// Chop up the uri and search for the most specific entry.
	for ( ;; ) {

	    // Try the uri.
	    Object		dobj = iws.aliases.get( uri );
	    // The uri is shortened one step at a time, trying the forms both with and without a
	    // trailing slash: "/a/b/c", "/a/b/", "/a/b", "/a/", "/a", "/", "".
	    if ( dobj != null ) {
		String		directive = (String) dobj;
		if ( directive.startsWith( "context:" ) ) {
		    String	contextName;
		    contextName = directive.substring( "context:".length() );
		    
		    // Now get the servlet context parameters.
		    Object	cobj =
			iws.servlet_contexts.get( contextName );
		    if ( cobj == null ) {
			// An alias that names a context with no configuration is an error, and shorter
			// prefixes are not tried.
			throw new Exception( iws.localStrings.getLocalString( "err.was_not_found", iws.localStrings.getLocalString( "Servlet_Context" ), contextName ) );
		    }

		    // Now get or create the servlet context.
		    return ( getOrCreateContext( contextName, uri,
						 (String) cobj ) );

		}
	    }
	    if ( uri.endsWith( "/" ) ) {
		uri = uri.substring( 0, uri.length() - 1 );
	    } else {
		int		pos = uri.lastIndexOf( '/' );
		// When no slash is left, the "*" alias is used, or, without it, a context named "Default"
		// at "/" with empty parameters if it has no configuration.
		if ( pos == -1 ) {
		    // Now try the default context.
		    dobj = iws.aliases.get( "*" );
		    if ( dobj == null || !((String) dobj).startsWith( "context:" ) ) {
			String	contextName = "Default";
			Object	cobj =
			    iws.servlet_contexts.get( contextName );
			if ( cobj == null ) {
			    return ( getOrCreateContext( contextName, "/", "" ) );
			} else {
			    return ( getOrCreateContext( contextName, "/", 
							 (String) cobj ) );
			}
		    } else {
			String		directive = (String) dobj;
			if ( directive.startsWith( "context:" ) ) {
			    String	contextName;
			    contextName = directive.substring( "context:".length() );

			    // Now get the servlet context parameters.
			    Object	cobj =
				iws.servlet_contexts.get( contextName );
			    if ( cobj == null ) {
				throw new Exception( iws.localStrings.getLocalString( "err.was_not_found", iws.localStrings.getLocalString( "Servlet_Context" ), contextName ) );
			    }

			    // Now get or create the servlet context.
			    return ( getOrCreateContext( contextName, "/", (String) cobj ) );
			}
		    }
		}
		uri = uri.substring( 0, pos + 1 );
	    }
	} 
    }

    //
    // Unload all servlet contexts.
    //
    protected final static synchronized void unloadAll()
    {
	Enumeration		en = contexts.elements();
	while ( en.hasMoreElements() ) {
	    ServletContextImpl		context = (ServletContextImpl) en.nextElement();
	    // Each context is removed from the table before it is unloaded. Unload logs store errors
	    // rather than throwing them.
	    contexts.remove( context.name );
	    context.unload();
	}
    }

    //
    // Retrieve all the current servlet contexts.
    //
    public static final Enumeration getServletContexts()
    {
	return contexts.elements();
    }
    
}
