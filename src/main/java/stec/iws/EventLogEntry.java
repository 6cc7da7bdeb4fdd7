/*
 * Plain record for one event log line: a millisecond timestamp and its message text.
 */
package stec.iws;

public final class EventLogEntry {
	public long timestamp;
	public String message;
}
