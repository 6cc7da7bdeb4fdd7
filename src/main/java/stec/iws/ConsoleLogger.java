package stec.iws;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;

public final class ConsoleLogger extends OutputStreamLogger {

   /**
    * Access and event output go to stdout, errors to stderr. The header line is printed once,
    * here, and only when a template is set.
    */
   public final void init(Hashtable settings) throws Exception {

      super.init(settings);
      accesslog = System.out;
      eventslog = System.out;
      errorslog = System.err;
      if (accessLogHeaderTemplate != null) {
         accesslog.println(convertHeaderToString());
         accesslog.flush();
      }
   }

   public final void output(AccessLogEntry accessLogEntry) throws Exception {

      // Flushed per entry so console lines are not held back.
      accesslog.println(convertToString(accessLogEntry));
      accesslog.flush();  
   }

   public final void output(EventLogEntry eventLogEntry) throws Exception {

      eventslog.print("[");
      eventslog.print(new Date(eventLogEntry.timestamp).toString());
      eventslog.print("] ");
      eventslog.println(eventLogEntry.message);
      eventslog.flush();
   }

   /**
    * error must be non-null. The stack trace is rendered into a buffer and printed after the
    * bracketed time and message.
    */
   public final void output(ErrorLogEntry errorLogEntry) throws Exception {

      errorslog.print("[");
      errorslog.print(new Date(errorLogEntry.timestamp).toString());
      errorslog.print("] ");
      errorslog.println(errorLogEntry.message);
      CharArrayWriter buf = new CharArrayWriter();
      PrintWriter out = new PrintWriter(buf);
      errorLogEntry.error.printStackTrace(out);
      errorslog.println(buf.toString());
      errorslog.flush();
   }
}
