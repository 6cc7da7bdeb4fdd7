package stec.iws;

/**
 * One error record: a millisecond timestamp (ConsoleLogger passes it to Date), a message and the
 * throwable.
 */
public final class ErrorLogEntry {

   public long timestamp; // Timestamp
   public String message; // Message
   public Throwable error; // Throwable object
}
