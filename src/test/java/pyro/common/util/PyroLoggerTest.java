/*
 * Points ConfigLoader at a temporary properties file, logs a line and finds it in a file named by
 * today's date. It then checks that lines logged while a file change is flagged are held back
 * until changeFile runs.
 */
package pyro.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PyroLoggerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Gives the test a static way to call ConfigLoader.loadProperties.
	 */
	static class Settings extends ConfigLoader {
		static void load(String file) throws Exception {
			loadProperties(file);
		}
	}

	@Test
	public void infoLinesReachTheDatedFileAndBufferedLinesFollowAChange() throws Exception {
		File props = tmp.newFile("app.properties");
		FileWriter w = new FileWriter(props);
		// Sends logs into the temporary folder, with base name ussd and extension log.
		w.write("LOG_FILE_PATH=" + tmp.getRoot().getPath() + "/logs/a\n"
				+ "LOG_FILE_NAME=ussd\nLOG_FILE_NAME_FORMAT=YYYY-MM-DD\nLOG_FILE_EXTENSION=log\n");
		w.close();
		Settings.load(props.getPath());

		PyroLogger log = PyroLogger.getLogger(PyroLoggerTest.class);
		log.info("first line");

		Calendar now = Calendar.getInstance();
		// Calendar months start at zero, so one is added, and neither month nor day is
		// zero-padded.
		File file = new File(tmp.getRoot(), "logs/a/ussd" + now.get(Calendar.YEAR) + "-"
				+ (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DATE) + ".log");
		assertTrue(read(file).contains("INFO  [main] pyro.common.util.PyroLoggerTest - first line"));

		// While this flag is set, the error line must not reach the file. After changeFile it must
		// be written and our_SevereMap must be empty.
		PyroLogger.isChangeFileInProcess = true;
		log.error("held line");
		assertFalse(read(file).contains("held line"));
		PyroLogger.changeFile();
		assertTrue(read(file).contains("ERROR [main] pyro.common.util.PyroLoggerTest - held line"));
		assertTrue(PyroLogger.our_SevereMap.isEmpty());
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
