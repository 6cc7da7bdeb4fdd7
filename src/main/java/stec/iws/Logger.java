package stec.iws;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Logger is an abstract base class that defines the log output
 * for access, event and error log entries.
 *
 * The logger.ini file controls how log events are handled.
 *
 * The <code>Logger</code> class is subclassed by various output
 * implementations such as <code>OutputStreamLogger</code>.
 *
 * The log format can be determined by specifying a log format
 * template or header format template in the templates.ini file.
 * A specific log format template is selected by specifying its
 * name in the logger.ini file.
 */
public abstract class Logger implements Runnable {
  /**
   * how often events are logged.  This value is in milliseconds.
   * Specify zero to have events logged immediately.
   */
  protected int interval;

  // for more configuration parameters, see subclass implementations

  // the parameters that were used to initialize this object
  private Hashtable config;

  /**
   * Holds entries only when interval is nonzero, and hands them out oldest first; with a zero
   * interval every entry is written by the caller's thread instead.
   */
  private LogQueue queue = new LogQueue();

  /**
   * Initialize this Logger.
   *
   * @param parameters the contents of the logger.ini file.
   * @exception Exception when the interval is not numeric.
   */
  public void init(Hashtable parameters) throws Exception {
    config = parameters;

    // time interval between logging output
    Object value = parameters.get("interval");
    if (value == null)
      interval = 0;
    else {
      // Configuration values are String arrays and only the first element is used; an empty or
      // blank value means log immediately.
      String s = ((String[])value)[0].trim();
      if (s.length() == 0)
        interval = 0;
      else {
        try {
          interval = Integer.parseInt(s);
        } catch (NumberFormatException e) {
          throw new Exception(iws.localStrings.getLocalString(
            "err.config_must_be_numeric", "logger.ini", "interval", s));
        }
        // Any nonzero interval under 50 ms, negatives included, is raised to 50, so 10 or -5 both
        // become 50.
        if (interval < 50 && interval != 0)
          interval = 50;
      }
    }
  }

  // Process the log entries
  public void run() {
    // With no interval, log() writes every entry at once, so this thread has nothing to do and
    // ends.
    if (interval == 0)
      return;
    while (!iws.shutdownRequested) {
      // Polls every interval ms while the queue is empty, so shutdown is noticed within one
      // interval.
      while (queue.size() == 0) {
        try { Thread.sleep(interval); } catch (InterruptedException e) {}
        if (iws.shutdownRequested)
          return;
      }
      flushQueue();
    }
  }

  /**
   * Flush the log queue.
   */
  private final synchronized void flushQueue() {
    try {
      Object entry;
      // dequeue returns null once empty, so this drains entries added while the flush is running
      // as well.
      while ((entry = queue.dequeue()) != null)
        outputEntry(entry);
    } catch (Exception e) {
      // dump the stack trace to stderr to aid in debugging.
      e.printStackTrace(System.err);
    }
  }

  /**
   * Synchronized with flushQueue so that immediate writes and queued writes never interleave. A
   * failing subclass output is printed and swallowed, so later entries are still written. Anything
   * that is neither an access nor an event entry is cast to ErrorLogEntry.
   */
  private final synchronized void outputEntry(Object entry) {
    try {
      if (entry instanceof AccessLogEntry)
        output((AccessLogEntry)entry);
      else if (entry instanceof EventLogEntry)
        output((EventLogEntry)entry);
      else
        output((ErrorLogEntry)entry);
    } catch (Exception e) {
      // dump the stack trace to stderr to aid in debugging.
      e.printStackTrace(System.err);
    }
  }

  /**
   * Output an access log entry.  Implemented by subclasses.
   *
   * @param access The log entry.
   * @exception Exception general error.
   */
  public abstract void output(AccessLogEntry access) throws Exception;

  /**
   * Output an event log entry.  Implemented by subclasses.
   *
   * @param entry The log entry.
   * @exception Exception general error.
   */
  public abstract void output(EventLogEntry entry) throws Exception;

  /**
   * Output an error log entry.  Implemented by subclasses.
   *
   * @param error The log entry.
   * @exception Exception general error.
   */
  public abstract void output(ErrorLogEntry error) throws Exception;

  /**
   * Release/close this logger.
   */
  public void destroy() {
    // flush the queue
    flushQueue();
  }

  /**
   * Log an access log entry.
   *
   * @param access The log entry to be logged.
   */
  public void log(AccessLogEntry access) {
    if (!iws.logAccess)
      return;
    if (interval == 0)
      outputEntry(access);
    else
      queue.enqueue(access);
  }

  /**
   * Log an event description, which is recorded in the event log.
   *
   * @param entry the event to be logged.
   */
  public void log(String entry) {
    if (!iws.logEvents)
      return;

    EventLogEntry event = new EventLogEntry();
    event.timestamp = System.currentTimeMillis();
    event.message = entry;
    if (interval == 0)
      outputEntry(event);
    else
      queue.enqueue(event);
  }

  /**
   * Log an error condition.
   *
   * @param error the error causing code.
   * @param entry descriptive comments about the error causing code.
   */
  public void log(Throwable error, String entry) {
    if (!iws.logErrors)
      return;
    // in case it was invoked through reflection, get the real exception
    while (error instanceof InvocationTargetException)
      error = ((InvocationTargetException)error).getTargetException();

    ErrorLogEntry errorEntry = new ErrorLogEntry();
    errorEntry.timestamp = System.currentTimeMillis();
    errorEntry.error = error;
    errorEntry.message = entry;
    if (interval == 0)
      outputEntry(errorEntry);
    else
      queue.enqueue(errorEntry);
  }

  /**
   * Log a throwable.
   *
   * @param error the error causing code.
   */
  public void log(Throwable error) {
    // Logged with an empty description.
    log(error, "");
  }

  /**
   * Each call is synchronized on its own, so a size check followed by dequeue can still see null;
   * flushQueue relies on that null.
   */
  final class LogQueue {
    private Vector entries = new Vector();

    // add an element to the queue
    final synchronized void enqueue(Object entry) {
      entries.addElement(entry);
    }

    // gets the oldest element in the queue and removes from list
    final synchronized Object dequeue() {
      if (entries.size() > 0) {
        Object entry = entries.elementAt(0);
        entries.removeElementAt(0);
        return entry;
      }
      return null;
    }

    // returns number of elements in the queue
    final synchronized int size() { return entries.size(); }
  }
}
