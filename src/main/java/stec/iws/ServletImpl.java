package stec.iws;

import javax.servlet.Servlet;

//
// This represents a servlet.
//
public final class ServletImpl 
{
    // The servlet object.
    protected Servlet		servlet;

    // The servlet config object.
    protected ServletConfigImpl	config;

    //
    // Creates an object that represents a servlet for a servlet instance
    // and a servlet context.
    //
    public ServletImpl( ServletInstance instance, ServletContextImpl context )
    {
	servlet = instance.servlet;
	// The Servlet object is shared across contexts, and only the config is built anew for the
	// given context on each call.
	config = new ServletConfigImpl( instance.name, context, instance.parameters );
    }

}
