package stec.iws;

import java.util.Enumeration;

/**
 * MemorySessionStore is used to store sessions in RAM.
 * It stores sessions on a per servlet context basis.
 * It does not implement any of the distributed methods.
 * It does not provide a mechanism to save the session information
 * to disk.
 */
public class MemorySessionStore extends SessionStore {
  // check for any sessions that have expired
  public void checkSessionStore() throws Exception {
    // Stops part way through when the server is stopping, leaving the remaining contexts
    // unchecked.
    for (Enumeration e = ServletContextManager.contexts.elements(); e.hasMoreElements();) {
      if (iws.shutdownRequested) break;
      checkServletContext((ServletContextImpl)e.nextElement());
    }
  }

  // check for any sessions that have expired
  public void checkServletContext(ServletContextImpl context) throws Exception {
    // Sessions are checked one at a time; checkSession has the side effect of invalidating expired
    // ones.
    for (Enumeration e = context.sessions.elements(); e.hasMoreElements();) {
      if (iws.shutdownRequested) break;
      checkSession((Session)e.nextElement());
    }
  }

  // check for any sessions that have expired
  public void checkSession(Session session) throws Exception {
    // will invalidate session if timed out
    session.isValid();
  }

  // return the session with the given id, or null if it could not be found
  public Session getSession(ServletContextImpl context, String id) throws Exception {
    // Returns null when no session is stored under this id.
    return (Session)context.sessions.get(id);
  }

  // create a new session and associate it with the handler
  public Session createSession(RequestHandler handler) throws Exception {
    Session session = super.createSession(handler);
    // Stored under its id, so getSession finds it again; a second session with the same id
    // replaces the first.
    handler.context.sessions.put(session.id, session);
    return session;
  }

  // release the specified session
  public void removeSession(Session session) throws Exception {
    // Removed from the context that owns it, not from any context the caller is handling.
    session.context.sessions.remove(session.id);
  }

  // release the resident session
  public void removeResidentSession(Session session) throws Exception {
  }

  // called when the application is loaded
  public void load(ServletContextImpl context) throws Exception {
  }

  // called when the application is unloaded to clean up its sessions
  public void unload(ServletContextImpl context) throws Exception {
    // clear the attributes of each session
    for (Enumeration e = context.sessions.elements(); e.hasMoreElements();)
      ((Session)e.nextElement()).clearAttributes();
  }

  // save the specified session
  public void saveSession(Session session, boolean overwrite) throws Exception {
  }

  /**
   * Sessions live only in this process's memory, so they are never shared with another server.
   */
  public boolean isDistributed() {
    return false;
  }
}
