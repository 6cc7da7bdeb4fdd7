package stec.iws;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

//
// This represents a session context.
//
public final class SessionContext implements HttpSessionContext
{
    // Returns an enumeration of the identifiers of all the sessions.
    public final Enumeration getIds()
    {
	// A fresh empty enumeration is returned on every call, so no session ids are exposed.
	return new Vector ( 0 ).elements();
    }

    // Returns the specified session.
    public final HttpSession getSession( String id )
    {
	// No lookup is done, and every id yields null.
	return null;
    }

}
