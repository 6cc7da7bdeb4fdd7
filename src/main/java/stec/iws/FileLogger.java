/*
 * Writes access, error and event records to files under a base directory, optionally starting new
 * dated files each day, week or month. init reads the rollover mode and base directory, then opens
 * each enabled log for the current period start. Each output call recomputes the period start and
 * reopens its log when the date differs from the one the stream was opened for. Files are opened
 * for appending, and unless rollover is none their names carry a prefix formed from the period
 * start. If init fails, _destroy closes any streams it had already opened.
 */
package stec.iws;

import java.io.BufferedOutputStream;
import java.io.CharArrayWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
* File Logger.
*/
public final class FileLogger extends OutputStreamLogger {
	
	/**
	 * One of the four rollover constants below; it picks both the period start and whether names
	 * get a date prefix.
	 */
	private int rolloverMode;
	private String baseDir;
	
	/**
	 * Period start each stream was opened for; output compares it with the current period start to
	 * decide on reopening.
	 */
	private Calendar accessDate;
	private Calendar errorDate;
	private Calendar eventDate;
	
	/** Every day. */
	private static final int DAILY_ROLLOVER = 1;
	/** Once a week. */
	private static final int WEEKLY_ROLLOVER = 2;
	/** Once a month. */
	private static final int MONTHLY_ROLLOVER = 3;
	/** Use a single file. */
	private static final int NO_ROLLOVER = 0;
	
	/**
	 * Property values are String arrays and only the first element is read; a missing interval
	 * defaults to weekly and an unrecognised one throws.
	 */
	public final void init(Hashtable props) throws Exception {
		try {
			super.init(props);
			
			Object o = props.get("log_rollover_interval");
			if (o == null)
				rolloverMode = WEEKLY_ROLLOVER;
			else {
				String roll = ((String []) o)[0];
				if (roll.equalsIgnoreCase("daily") || roll.equalsIgnoreCase("d"))
					rolloverMode = DAILY_ROLLOVER;
				else if (roll.equalsIgnoreCase("weekly") || roll.equalsIgnoreCase("w"))
					rolloverMode = WEEKLY_ROLLOVER;
				else if (roll.equalsIgnoreCase("monthly") || roll.equalsIgnoreCase("m"))
					rolloverMode = MONTHLY_ROLLOVER;
				else if (roll.equalsIgnoreCase("none") || roll.equalsIgnoreCase("n"))
					rolloverMode = NO_ROLLOVER;
				else
					throw new Exception(iws.localStrings.getLocalString("err.invalid", "log_rollover_interval", roll));
			}
			
			o = props.get("basedir");
			if (o == null)
				baseDir = "./logs";
			else
				baseDir = ((String []) o)[0];
			
			baseDir = iws.getWorkDirectory(baseDir);
			
			// One Calendar instance is shared by all three logs, so they start in the same period.
			Calendar date = periodStart();
			
			openAccessLog(date);
			openErrorLog(date);
			openEventLog(date);
		}
		catch (Exception e) {
			_destroy();
			throw e;
		}
	}
	
	private final String fileNamePrefix(Calendar date) {
		// Formats the period start as yyyyMMdd digits plus an underscore in front of names such as
		// access.log; with no rollover the name is unprefixed.
		return rolloverMode == NO_ROLLOVER ? "" : new SimpleDateFormat("yyyyMMdd", Locale.US).format(date.getTime()) + "_";
	}

	private final void openAccessLog(Calendar date) throws IOException {
		if (iws.logAccess) {
			accessDate = date;
			String prefix = fileNamePrefix(accessDate);
			// The previous stream is closed before reopening, and finally clears the field even if
			// close throws.
			if (accesslog != null) {
				try {
					accesslog.close();
				}
				finally {
					accesslog = null;
				}
			}
			// The true flag appends, so reopening within the same period extends the existing
			// file.
			accesslog = new PrintStream(new BufferedOutputStream(new FileOutputStream(Utils.getCanonicalPath(Utils.concatPaths(baseDir, prefix + "access.log")), true)));
			
			// When the inherited header template is set, a header line is written on every open,
			// including when appending to an existing file.
			if (accessLogHeaderTemplate != null) {
				accesslog.println(convertHeaderToString());
				accesslog.flush();
			}
		}
	}
	
	private final void openErrorLog(Calendar date) throws IOException {
		if (iws.logErrors) {
			errorDate = date;
			String prefix = fileNamePrefix(errorDate);
			if (errorslog != null) {
				try {
					errorslog.close();
				}
				finally {
					errorslog = null;
				}
			}
			errorslog = new PrintStream(new BufferedOutputStream(new FileOutputStream(Utils.getCanonicalPath(Utils.concatPaths(baseDir, prefix + "errors.log")), true)));
		}
	}
	
	private final void openEventLog(Calendar date) throws IOException {
		if (iws.logEvents) {
			eventDate = date;
			String prefix = fileNamePrefix(eventDate);
			if (eventslog != null) {
				try {
					eventslog.close();
				}
				finally {
					eventslog = null;
				}
			}
			eventslog = new PrintStream(new BufferedOutputStream(new FileOutputStream(Utils.getCanonicalPath(Utils.concatPaths(baseDir, prefix + "events.log")), true)));
		}
	}
	
	/**
	 * Daily gives midnight today and monthly gives midnight on the 1st. Weekly and no rollover
	 * both go back to the Sunday of the current week via DATE minus DAY_OF_WEEK plus 1, so a
	 * Wednesday the 10th (DAY_OF_WEEK 4) gives the 7th. A result of zero or less relies on lenient
	 * Calendar rolling back into the previous month. With no rollover the stream is still reopened
	 * each week, onto the same unprefixed file.
	 */
	private final Calendar periodStart() {
		Calendar date = Calendar.getInstance();
		if (rolloverMode == DAILY_ROLLOVER)
			date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE), 0, 0, 0);
		else if (rolloverMode == MONTHLY_ROLLOVER)
			date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), 1, 0, 0, 0);
		else
			date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE) - date.get(Calendar.DAY_OF_WEEK) + 1, 0, 0, 0);
		return date;
	}
	
	/**
	 * Only year, month and day are compared, so time fields left from Calendar.getInstance, such
	 * as milliseconds, have no effect.
	 */
	private final boolean periodChanged(Calendar oldDate, Calendar newDate) {
		if (newDate.get(Calendar.YEAR) != oldDate.get(Calendar.YEAR))
			return true;
		else if (newDate.get(Calendar.MONTH) != oldDate.get(Calendar.MONTH))
			return true;
		else if (newDate.get(Calendar.DATE) != oldDate.get(Calendar.DATE))
			return true;
		else
			return false;
	}
	
	public final void output(AccessLogEntry alog) throws Exception {
		Calendar date = periodStart();
		if (periodChanged(accessDate, date))
			openAccessLog(date);
		accesslog.println(convertToString(alog));
		accesslog.flush();
	}

	public final void output(EventLogEntry elog) throws Exception {
		Calendar date = periodStart();
		if (periodChanged(eventDate, date))
			openEventLog(date);
		eventslog.print("[");
		// The timestamp is rendered with Date.toString in the default time zone.
		eventslog.print(new Date(elog.timestamp).toString());
		eventslog.print("] ");
		eventslog.println(elog.message);
		eventslog.flush();
	}

	/**
	 * The message and trace go to stderr before the period check, so the echo happens even if
	 * reopening the file fails. The file gets the trace as text captured through a
	 * CharArrayWriter.
	 */
	public final void output(ErrorLogEntry elog) throws Exception {
		// also echo to stderr
		System.err.println(elog.message);
		elog.error.printStackTrace(System.err);
					
		Calendar date = periodStart();
		if (periodChanged(errorDate, date))
			openErrorLog(date);
		errorslog.print("[");
		errorslog.print(new Date(elog.timestamp).toString());
		errorslog.print("] ");
		errorslog.println(elog.message);
		CharArrayWriter trace = new CharArrayWriter();
		PrintWriter out = new PrintWriter(trace);
		elog.error.printStackTrace(out);
		errorslog.println(trace.toString());
		errorslog.flush();
	}
	
	/**
	 * _destroy runs even if the superclass destroy throws.
	 */
	public final synchronized void destroy() {
		try {
			super.destroy();
		}
		finally {
			_destroy();
		}
	}
	
	/**
	 * Closes each open stream, ignoring close errors, and nulls the field so repeated calls skip
	 * it.
	 */
	public final void _destroy() {
		if (accesslog != null) {
			try {
				accesslog.close();
			}
			catch (Exception e) {
				// nothing to do now here
			}
			accesslog = null;
		}

		if (errorslog != null) {
			try {
				errorslog.close();
			}
			catch (Exception e) {
				// nothing to do now here
			}
			errorslog = null;
		}

		if (eventslog != null) {
			try {
				eventslog.close();
			}
			catch (Exception e) {
				// nothing to do now here
			}
			eventslog = null;
		}
	}
	
}
