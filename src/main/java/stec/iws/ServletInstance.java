package stec.iws;

import java.util.Hashtable;

import javax.servlet.Servlet;

//
// This represents a servlet instance. It associates a Servlet object with
// parameters.
//
public final class ServletInstance 
{
    // The name of the servlet instance.
    protected String		name;

    // The servlet to use.
    protected Servlet		servlet;

    // The parameters of the servlet.
    protected Hashtable		parameters;

    //
    // Creates an object with the named servlet and servlet parameters.
    //
    public ServletInstance( String name, Servlet servlet, Hashtable params )
    {
	// There is one instance per configured servlet name. ServletManager keys its instances table
	// by this name and shares the object among all contexts.
	this.name = name;
	this.servlet = servlet;
	this.parameters = params;
    }
}
