package stec.iws;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;

//
// This interface is used to write modules which store session states.
//
public abstract class SessionStore implements Runnable
{
    // The randomizer.
    private Random		random = new SecureRandom();

    // Parameters
    private Hashtable		parameters;

    public void init( Hashtable params )
	throws Exception
    {
	// Subclasses that override init without calling this leave the parameters unset.
	parameters = params;
    }

    /**
     * This is empty by default.
     */
    public void destroy()
    {
    }

    //
    // Periodically check the session store until the server is shut down.
    //
    public void run()
    {
	// Keep checking at the desired interval.
	while ( ! iws.shutdownRequested ) {

	    // Sleep for the desired interval.
	    try {
		// An interrupt only ends the sleep early, and the stopping flag decides when the loop
		// ends.
		Thread.sleep( iws.sessionInterval );
	    } catch ( InterruptedException e ) {
		// Do nothing.
	    }

	    // Check if the server is being shut down.
	    if ( iws.shutdownRequested )  return;

	    // Check the store.
	    try {
		// Errors are logged and the loop goes on, so one failed check does not stop later ones.
		checkSessionStore();
	    } catch ( Exception e ) {
		// Log the error.
		iws.logger.log( e, iws.localStrings.getLocalString( "err.error_checking_session_store", e.getMessage() ) );
	    }
	}
    }

    //
    // Check the session store. This method will remove any expired sessions
    // from the store, and load any that were stored by another server in a
    // cluster.
    //
    public abstract void checkSessionStore() throws Exception;

    //
    // Check a servlet context. This method will remove any expired sessions
    // from the store, and load any that were stored by another server in a
    // cluster.
    //
    public abstract void checkServletContext( ServletContextImpl context ) throws Exception;

    //
    // Check a session. This method will remove any expired sessions
    // from the store.
    //
    public abstract void checkSession( Session session ) throws Exception;

    //
    // Get a session. This method will get a new session from the store.
    //
    public abstract Session getSession( ServletContextImpl context, String id ) throws Exception;

    //
    // Remove a session. This method will remove a session from the store.
    //
    public abstract void removeSession( Session session ) throws Exception;

    //
    // Remove a session. This method will remove a resident session from the 
    // store.
    //
    public abstract void removeResidentSession( Session session ) throws Exception;

    //
    // Load existing sessions of the servlet context from the store.
    //
    public abstract void load( ServletContextImpl context ) throws Exception;

    //
    // Unload sessions of the servlet context from the store.
    //
    public abstract void unload( ServletContextImpl context ) throws Exception;

    //
    // Save session for the session.
    //
    public abstract void saveSession( Session session, boolean overwrite ) throws Exception;

    //
    // Is this a distributed store?  Distributed stores always serialize the
    // entire session when an attribute is changed.  Local stores (indicated
    // by returning false) will not serialize attributes unless changes to the
    // session state are requested via sync() (or saveSession() and 
    // overwrite is set appropriately).
    //
    public abstract boolean isDistributed();

    //
    // Get the session state identifier. This method could be overriden by
    // an object that represents a session store.
    //
    public String getIdentifier()
    {
	// Construct the time in hex.
	String		timePart = Long.toHexString( System.currentTimeMillis() );
	
	// Make a string of hex values at least as long as the time.
	StringBuffer	randomNumber = new StringBuffer();
	// Long.toHexString drops leading zeros, so each chunk is 1 to 16 digits. Chunks are appended
	// until there are at least as many digits as in the time part.
	int		length = timePart.length();
	while ( randomNumber.length() < length ) {
	    randomNumber.append( Long.toHexString( random.nextLong() ) );
	}
	String randomPart = randomNumber.toString();
	
	// Construct the buffer with time and random parts interleaved.
	// For each character in the time part, interleave from the random part.
	StringBuffer		buffer = new StringBuffer();
	// The id is twice the length of the time part, with a random digit first. For example, time
	// "18f3a" and random "9c02e..." give "91c80f23ea".
	for ( int i = 0; i < length; ++i ) {
	    buffer.append( randomPart.charAt( i ) );
	    buffer.append( timePart.charAt( i ) );
	}
	return ( buffer.toString() );
    }

    //
    // Create a session.
    //
    public Session createSession( RequestHandler handler ) throws Exception
    {
	// Get the originating address
	InetAddress		address = handler.socket.getInetAddress();

	// The new session.
	return new Session( getIdentifier(), handler.context, address );
    }

}
