package stec.iws;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

//
// This represents a session.
//
public final class Session implements HttpSession
{
    // The servlet context of this session.
    protected ServletContextImpl	context;

    // The id of this session.
    protected String			id;

    // The time this session was created.
    protected long			creationTime;

    // The time this session was last accessed.
    protected long			lastAccessedTime;

    // The maximum interval between accesses.
    protected long			maxInactiveInterval;

    // Last time there was any activity on the session.
    protected long			lastActivity;

    // The address this session was first associated with.
    protected InetAddress		address;

    // The flag indicating if this session is valid.
    protected boolean			valid;

    // The flag indicating if this is a new session.
    protected boolean			newSession;

    // Non_serializable count
    private int 			nonSerializableCount = 0;


    // The attributes of this session.
    protected Hashtable		attributes = new Hashtable();

    // Session source (1 = URL, 2 = Cookie)
    int sessionSource = iws.sessionSource;


    //
    // Creates a new session.
    //
    protected Session()
    {
	// Set the interval.
	maxInactiveInterval = iws.sessionTimeout;

	// Set the time of creation.
	creationTime = System.currentTimeMillis();
	// A new session starts out as just accessed and new. isNew stays true until updateLastAccessed
	// runs.
	lastAccessedTime = creationTime;
	valid = true;
	newSession = true;

	// Set the last activity time.
	lastActivity = creationTime;
    }

    //
    // Creates a new session with the specified special name, context and 
    // address.
    //
    public Session( String sessionId, ServletContextImpl servletContext, InetAddress clientAddress )
    {
	// Call the primary constructor.
	this();

	// Initialize the object.
	id = sessionId;
	context = servletContext;
	address = clientAddress;
    }

    //
    // Returns the time this session was created.
    //
    public final synchronized long getCreationTime()
    {
	// Check the validity of this session.
	checkValid();

	// Return the creation time.
	return ( creationTime );
    }

    //
    // Returns the identifier assigned to this session.
    //
    public final synchronized String getId()
    {
	return id;
    }

    //
    // Returns the last time this session was accessed.
    //
    public final synchronized long getLastAccessedTime()
    {
	return ( lastAccessedTime );
    }

    //
    // Returns the maximum time interval between client requests before 
    // the servlet container will invalidate the session.
    //
    public final synchronized int getMaxInactiveInterval()
    {
	// The interval is stored in milliseconds. Any negative value means the session never times out
	// and is reported as -1.
	if ( maxInactiveInterval < 0 ) return ( -1 );
	return ( (int) ( maxInactiveInterval / Constants.SECOND ) );
    }

    //
    // Sets the time, in seconds, between client requests before the 
    // servlet container will invalidate the session.
    //
    public final synchronized void setMaxInactiveInterval( int interval )
    {
	if ( interval < 0 ) {
	    maxInactiveInterval = -1;
	} else {
	    // Widening to long first keeps large values from overflowing int. For example, 3000000
	    // seconds gives 3000000000 ms, which is past the int maximum.
	    maxInactiveInterval = ( (long) interval ) * Constants.SECOND;
	}
	// This touches lastActivity only. Expiry is measured from lastAccessedTime, so the timeout
	// clock is not reset here.
	lastActivity = System.currentTimeMillis();
    }

    //
    // Return an attribute for the given key, or null if not found.
    //
    public final Object getAttribute( String key )
    {
	return getValue( key );
    }

    //
    // Return an attribute for the given key, or null if not found.
    //
    public final synchronized Object getValue( String key )
    {
	// Check the validity of this session.
	checkValid();

	// Get the item based on its key.
	return attributes.get( key );
    }

    //
    // Set the attribute of a given key to the given object.
    //
    public final void setAttribute( String key, Object obj )
    {
	// Replacing a key fires valueUnbound on the old value before valueBound on the new one, even
	// when both are the same object.
	putValue( key, obj );
    }

    //
    // Set the attribute of a given key to the given object.
    //
    public final synchronized void putValue( String key, Object obj )
    {
	// Check the validity of this session.
	checkValid();

	// Put the object in the table.
	putAttribute( key, obj );
    }

    //
    // Set the attribute of a given key to the given object.
    //
    protected final synchronized void putAttribute( String key, Object obj )
    {
	// Remove any existing attribute; a null value only removes it.
	unbindAttribute( key );
	if ( obj == null )  return;

	// If it is a HttpSessionBindingListener, notify bind.
	if ( obj instanceof HttpSessionBindingListener ) {

	    // Create the HttpSessionBindingEvent.
	    HttpSessionBindingEvent evt = 
		new HttpSessionBindingEvent( this, key );

	    // Get the value of the item.
	    HttpSessionBindingListener blistener = (HttpSessionBindingListener) obj;

	    // Call the valueBound method on the object.
	    blistener.valueBound( evt );
	}

	// Put the object in the table.
	attributes.put( key, obj );

	// If not serializable, increment non_serializable count and don't
	// allow swapping.
	if ( ! ( obj instanceof Serializable )) {
	    // This pairs with the decrement in unbindAttribute, and canSerialize returns false while
	    // the count is above zero. putAttribute itself does not check validity.
	    this.resident();
	}

	// Update last activity time
	lastActivity = System.currentTimeMillis();
    }

    //
    // Remove the item specified by the given key.
    //
    public final void removeAttribute( String key )
    {
	removeValue( key );
    }

    //
    // Remove the item specified by the given key.
    //
    public final synchronized void removeValue( String key )
    {
	// Check the validity of this session.
	checkValid();

	// Unbind the attribute.
	unbindAttribute( key );
    }

    //
    // Remove the item specified by the given key. This, unlike the other
    // unbind methods, is not synchronized.
    //
    private final void unbindAttribute( String key )
    {
	// Get the object.
	Object		oldObj = attributes.remove( key );
	// A missing key means there is nothing to unbind, and lastActivity is left unchanged.
	if ( oldObj == null )  return;

	// Update the non_serializable counter if needed.
	if (! (oldObj instanceof Serializable) ) {
	    // This undoes the increment that resident made when the value was added.
	    nonSerializableCount--;
	}

	// If it is a HttpSessionBindingListener, notify unbind.
	if ( oldObj instanceof HttpSessionBindingListener ) {

	    // Create the HttpSessionBindingEvent.
	    HttpSessionBindingEvent evt = 
		new HttpSessionBindingEvent( this, key );

	    // Get the value of the item.
	    HttpSessionBindingListener blistener = (HttpSessionBindingListener) oldObj;

	    // Call the valueUnbound method on the object.
	    blistener.valueUnbound( evt );
	}

	// Update last activity time
	lastActivity = System.currentTimeMillis();
    }

    //
    // An enumeration of the names of the items in this container.
    //
    public final synchronized Enumeration getAttributeNames()
    {
	// Check the validity of this session.
	checkValid();

	// Return an enumeration of the names.
	return attributes.keys();
    }

    //
    // An array of the names of the items in this container.
    //
    public final synchronized String[] getValueNames()
    {
	// Check the validity of this session.
	checkValid();

	// Copy the object names to the array.
	int i = 0;
	// The lock is held, so the array size and the enumerated keys agree.
	String [] names = new String [ attributes.size() ];
	Enumeration e = attributes.keys();
	while ( e.hasMoreElements() ) {
	    names[ i++ ] = e.nextElement().toString();
	}

	// Return the array.
	return names;
    }

    //
    // Clear the session.
    //
    public final synchronized void clear()
    {
	// Check the validity of this session.
	checkValid();

	// Clear the attributes.
	clearAttributes();
    }

    //
    // Clear all the attributes of this session.
    //
    protected final void clearAttributes()
    {
	// If a listener throws, the finally block still empties the table and resets the count, but
	// the remaining values get no valueUnbound.
	try {
	    // Do a remove() on each object.
	    Enumeration e = attributes.keys();
	    while ( e.hasMoreElements() ) {
		String key = (String) e.nextElement();
		unbindAttribute( key );
	    }
	} finally {
	    // Reset the non_serializable counter.
	    nonSerializableCount = 0;

	    // Clear the table.
	    attributes.clear();
	}
    }

    //
    // Gets the session context of this session.
    //
    public final HttpSessionContext getSessionContext()
    {
	// A new, always empty context is returned on each call.
	return new SessionContext();
    }

    //
    // Invalidate this session. It will cause an exception if this session
    // had already been invalidated.
    //
    public final synchronized void invalidate()
    {
	// It is an error to invalidate an already invalidated session.  Check
	// if this session has been invalidated.
	checkValid();

	// Invalidate the session.
	invalidateSession();
    }

    //
    // Check if this session is new. It will cause an exception if this session
    // is invalid.
    //
    public final synchronized boolean isNew()
    {
	// It is an error to call any method on an invalid session.  
	// Check if this session has been invalidated.
	checkValid();

	// This is a new session. Return the flag set during creation or 
	// reset when the first page is sent or received.
	return ( newSession );
    }

    //
    // Check if this session is still valid.
    //
    public final synchronized boolean isValid()
    {
	// Check if this session is alive.
	if ( ! checkAlive() ) {
	    // Expiry is detected lazily here, so any method that calls checkValid can invalidate the
	    // session and fire valueUnbound for its attributes.
	    invalidateSession();
	}

	// Return the valid flag.
	return ( valid );
    }

    //
    // Flush all pending changes to the store.
    //
    public final synchronized void sync()
	throws Exception
    {
	iws.sessionStore.saveSession( this, true );
    }

    //
    // Invalidate this session. 
    //
    protected final synchronized void invalidateSession()
    {
	// Nothing to do if this session has already been invalidated.
	if ( ! valid ) return;

	// We're invalid. Give any listeners a crack at us.
	try {
	    // Clear all the attributes.
	    clearAttributes();
	} finally {
	    // The valid flag stays true until clearing and store removal have been tried, and it
	    // becomes false even if either fails. Store errors are logged, not thrown.
	    try {
		// Remove the session from the store.
		iws.sessionStore.removeSession( this );
	    } catch ( Exception e ) {
		iws.logger.log( iws.localStrings.getLocalString( "err.unable_to_remove_session", id, e.getMessage() ) );
	    } finally {
		// Set the invalid flag.
		valid = false;
	    }
	}
    }

    //
    // Check if the session is still valid.
    //
    protected final synchronized boolean checkAlive()
    {
	// Should we test the life of this session?
	if ( valid && maxInactiveInterval >= 0 ) {

	    // Has it been too long since the last recognized access?
	    if ( (System.currentTimeMillis() > 
		lastAccessedTime + maxInactiveInterval) ) {
		// The session has expired once more than maxInactiveInterval ms have passed since
		// lastAccessedTime.
		return false;
	    }
	}

	return valid;
    }

    //
    // Update the last accessed time for this session. Also, marks the
    // session as no longer new.
    //
    protected final synchronized void updateLastAccessed()
    {
	// This resets the expiry clock and ends the new state.
	lastAccessedTime = System.currentTimeMillis();
	newSession = false;
	lastActivity = lastAccessedTime;
    }

    //
    // Check if the session is still valid. Throw an error if it isn't.
    //
    private final void checkValid()
    {
	if ( isValid() == false ) {
	    // This is thrown for a session that was invalidated earlier or that isValid has just found
	    // expired.
	    throw new IllegalStateException( iws.localStrings.getLocalString( "err.session_id_is_not_valid", id ) );
	}
    }

    //
    // Check if the session can be serialized.
    //
    public final boolean canSerialize()
    {
	// This is true only while no non-serializable attribute is held.
	return ( nonSerializableCount == 0 );
    }

    //
    // Adds one non_serializable attribute.
    //
    public final void resident()
    {
	// On the first non_serializable item, tell the store.
	if ( nonSerializableCount == 0 ) {
	    // Only the first non-serializable value notifies the store. Store errors are logged, and
	    // the count is still raised.
	    try {
		iws.sessionStore.removeResidentSession( this );
	    } catch ( Exception e ) {
		iws.logger.log( iws.localStrings.getLocalString( "err.unable_to_remove_session", id, e.getMessage() ) );
	    }
	}
	nonSerializableCount++;
    }

    // Set the session source as URL
    public synchronized void useURL()
    {
	// 1 marks the URL source and 2 the cookie source. Any other value matches neither test.
	sessionSource = 1;
    }

    // Set the session source as Cookie
    public synchronized void useCookie()
    {
	sessionSource = 2;
    }

    // Check if the session source is Cookie
    public synchronized boolean isSessionSourceCookie()
    {
	return sessionSource == 2;
    }

    // Check if the session source is URL
    public synchronized boolean isSessionSourceURL()
    {
	return sessionSource == 1;
    }
}
