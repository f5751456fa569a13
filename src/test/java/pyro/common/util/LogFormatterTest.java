/*
 * Checks that LogFormatter writes a bracketed header of timestamp, thread and level, then the
 * message and either its parameter or the thrown exception.
 */
package pyro.common.util;

import static org.junit.Assert.assertTrue;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class LogFormatterTest {

	@Test
	public void formatsHeaderMessageAndParameterOrThrowable() {
		String nl = System.getProperty("line.separator");
		LogRecord record = new LogRecord(Level.WARNING, "balance ");
		record.setParameters(new Object[] { "12" });
		String text = new LogFormatter().format(record);
		assertTrue(text, text.matches("\\[\\d{8} \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\S+ \\(main\\) WARNING\\] balance 12" + nl));

		// Once a throwable is set, the expected text drops the parameter 12 and puts the
		// exception's class and message on the next line.
		record.setThrown(new IllegalStateException("broken"));
		text = new LogFormatter().format(record);
		assertTrue(text, text.contains("WARNING] balance " + nl + "java.lang.IllegalStateException: broken" + nl));
	}
}
