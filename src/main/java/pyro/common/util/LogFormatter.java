/*
 * Formats java.util.logging records as a bracketed header "[timestamp (thread) LEVEL] ", then the
 * message text and either a stack trace or a single parameter, ending with a newline. format calls
 * three overridable hooks in order (header, body, trailer) and writes them to a new StringWriter
 * on each call.
 */
package pyro.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {

	/**
	 * Source class and method names are printed only while this is true.
	 */
	private static boolean ourLogIncludeLocationInformation = false;

	private final Date myDate = new Date(0);
	private final DateFormat myDateFormat = new SimpleDateFormat(
			"yyyyMMdd HH:mm:ss.SSS z");

	protected String dateString(long time) {
		// The reused Date and the SimpleDateFormat are shared by every call on this formatter, so
		// both are used under one lock.
		synchronized (myDate) {
			myDate.setTime(time);
			return myDateFormat.format(myDate);
		}
	}

	protected void printHeader(PrintWriter out, LogRecord record) {
		out.print("[");
		out.print(dateString(record.getMillis()));
		out.print(" (");
		// This is the name of the thread calling format, which need not be the thread that logged
		// the record.
		out.print(Thread.currentThread().getName());
		out.print(") ");
		if (ourLogIncludeLocationInformation) {
			if (record.getSourceClassName() != null) {
				out.print(record.getSourceClassName());
			}
			if (record.getSourceMethodName() != null) {
				out.print("#");
				out.print(record.getSourceMethodName());
			}
			out.print(" ");
		}
		out.print(record.getLevel());
		out.print("] ");
	}

	protected void printBody(PrintWriter out, LogRecord record) {
		// The raw message is printed and no {0}-style parameter substitution is done, so a lone
		// parameter follows the message text with no separator.
		out.print(record.getMessage());
		if (record.getThrown() != null) {
			out.println();
			Throwable thrown = record.getThrown();
			thrown.printStackTrace(out);
		} 
		else {
			// Append the single parameter, if there is exactly one.
			Object[] parameters = record.getParameters();
			if ((parameters != null) && (parameters.length == 1)
					&& (parameters[0] != null)) {
				out.print(parameters[0].toString());
			}
			out.println();
		}
	}

	protected void printTrailer(PrintWriter out, LogRecord record) {
	}

	public String format(LogRecord record) {
		StringWriter sWriter = new StringWriter(128);
		PrintWriter out = new PrintWriter(sWriter);
		printHeader(out, record);
		printBody(out, record);
		printTrailer(out, record);
		out.close();
		return sWriter.toString();
	}

}
