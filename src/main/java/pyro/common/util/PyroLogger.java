/*
 * Wraps a log4j Logger. The first construction reads the logging settings from ConfigLoader,
 * applies the log4j properties file and attaches a file appender whose path is built from the
 * configured folder and name formats and the current date. A daemon timer rebuilds that path and
 * swaps the appender every hour or every day. While a swap is under way, the level methods park
 * messages in per-level maps, and changeFile replays them once the new appender is attached. If
 * setup or a later swap throws, every wrapper from then on prints its messages to standard output
 * instead.
 */
package pyro.common.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

public class PyroLogger  {

	/**
	 * Set when init or a timed swap throws, and never cleared afterwards, so all later messages go
	 * to System.out.
	 */
	private static boolean initException = false;

	private Logger myLogger;

	private static LogManager myLogManager;

	/**
	 * True only while changeFile detaches the old appender and attaches the new one; the level
	 * methods check it to decide whether to buffer.
	 */
	protected static boolean isChangeFileInProcess = false;

	/**
	 * Set before init runs, so a failing init is not retried by later constructions.
	 */
	private static boolean flag_init = false;

	private static String LOG_PROPERTIES_FILE;

	// Declaring class variables for Logger file
	protected static String LOG_FILE_PATH;

	private static String LOG_FILE_NAME;

	private static String LOG_FILE_EXTENSION;

	private static String LOG_FILE_NAME_FORMAT;

	private static String LOG_FOLDER_NAME_FORMAT;

	protected static String CONSOLE_LOGGER_NAME;

	private static FileAppender fileAppender;

	// These are the logger buffers which will save log objects while
	// the "logger files' configuration" is being updated.
	protected static ConcurrentHashMap<String, PyroLogger> our_DebugMAP = new ConcurrentHashMap<String, PyroLogger>();

	/**
	 * Each map is keyed by message text, so identical messages buffered during one swap collapse
	 * into one entry, logged once through the last logger that sent it. ConcurrentHashMap keeps no
	 * order, so replay order can differ from call order.
	 */
	protected static ConcurrentHashMap<String, PyroLogger> our_InfoMAP = new ConcurrentHashMap<String, PyroLogger>();

	/**
	 * Both warn and warning put their messages here.
	 */
	protected static ConcurrentHashMap<String, PyroLogger> our_WarningMAP = new ConcurrentHashMap<String, PyroLogger>();

	protected static ConcurrentHashMap<String, PyroLogger> our_FinerMAP = new ConcurrentHashMap<String, PyroLogger>();

	protected static ConcurrentHashMap<String, PyroLogger> our_FineMap = new ConcurrentHashMap<String, PyroLogger>();

	/**
	 * Both error and severe put their messages here, and they are replayed at ERROR.
	 */
	protected static ConcurrentHashMap<String, PyroLogger> our_SevereMap = new ConcurrentHashMap<String, PyroLogger>();
	
	protected static ConcurrentHashMap<String, PyroLogger> our_FinestMap = new ConcurrentHashMap<String, PyroLogger>();
	

	/**
	 * Reads the log properties file, file path, file name, extension,
	 * name format, folder name format and console logger name from the config, configures log4j
	 * from the properties file and starts writing to the log file, which a daemon timer changes.
	 */
	static void init() throws Exception {

		// ConfigLoader must have loaded its file before the first PyroLogger is built; otherwise
		// every key reads null and neither the log4j configuration nor file output is set up.
		LOG_PROPERTIES_FILE = ConfigLoader.getProperty("LOG_PROPERTIES_FILE");
		LOG_FILE_PATH = ConfigLoader.getProperty("LOG_FILE_PATH");
		LOG_FILE_NAME = ConfigLoader.getProperty("LOG_FILE_NAME");
		LOG_FILE_EXTENSION = ConfigLoader.getProperty("LOG_FILE_EXTENSION");
		LOG_FILE_NAME_FORMAT = ConfigLoader.getProperty("LOG_FILE_NAME_FORMAT");
		LOG_FOLDER_NAME_FORMAT = ConfigLoader.getProperty("LOG_FOLDER_NAME_FORMAT");
		CONSOLE_LOGGER_NAME = ConfigLoader.getProperty("CONSOLE_LOGGER_NAME");

		if (LOG_PROPERTIES_FILE != null)
			PropertyConfigurator.configure(LOG_PROPERTIES_FILE);
		// Without a path, no appender or timer is created, so output goes wherever the properties
		// file sends it.
		if (LOG_FILE_PATH != null) {
			changeFile();
			// The timer thread is a daemon, so it does not keep the JVM alive. Its period counts
			// from init, not from clock boundaries: with an hourly format, an init at 10:20 swaps
			// at 11:20, then 12:20, and so on.
			new Timer(true).schedule(new TimerTask() {
				public void run() {
					try {
						changeFile();
					} catch (Exception e) {
						e.printStackTrace();
						// A failed swap switches every wrapper to console output, and the timer
						// keeps running because the exception is caught here.
						initException = true;
					}
				}
			}, getDelayForChangeFile(), getDelayForChangeFile());
		}
	}

	/**
	 * Moves the root logger's file appender to a freshly named file. Messages logged meanwhile
	 * are buffered, then logged at their level.
	 */
	protected static synchronized void changeFile() throws IOException {
		// The method is synchronized on the class, so the first call from init and later timer
		// calls never overlap.
		String fileName = createFileName();
		// createFileName always puts '/' before the file name, so getParentFile is non-null;
		// mkdirs creates the dated folder when it is new.
		new File(fileName).getParentFile().mkdirs();
		// The new file is opened before the flag is raised, so a failure here leaves the old
		// appender attached and nothing buffered.
		FileAppender newAppender = new FileAppender(new PatternLayout("%d %-5p [%t] %c - %m%n"), fileName);
		isChangeFileInProcess = true;
		Logger root = Logger.getRootLogger();
		if (fileAppender != null) {
			root.removeAppender(fileAppender);
			fileAppender.close();
		}
		fileAppender = newAppender;
		root.addAppender(fileAppender);
		isChangeFileInProcess = false;
		// Replay starts after the flag drops, so messages logged meanwhile go straight to the new
		// file and can land before older buffered ones. finer, fine and finest are replayed at
		// INFO, which matches how they are logged live.
		logBuffered(our_DebugMAP, Level.DEBUG);
		logBuffered(our_InfoMAP, Level.INFO);
		logBuffered(our_WarningMAP, Level.WARN);
		logBuffered(our_FinerMAP, Level.INFO);
		logBuffered(our_FineMap, Level.INFO);
		logBuffered(our_SevereMap, Level.ERROR);
		logBuffered(our_FinestMap, Level.INFO);
	}

	private static void logBuffered(ConcurrentHashMap<String, PyroLogger> map, Level level) {
		for (String message : map.keySet()) {
			// remove returns the logger only to the caller that takes the entry, so each buffered
			// message is logged once.
			PyroLogger logger = map.remove(message);
			if (logger != null)
				logger.myLogger.log(level, message);
		}
	}

	PyroLogger(Logger logger) {

		// Only the first construction runs init; every later wrapper skips it, even when init
		// failed.
		if (!flag_init) {
			flag_init = true;
			try {
			init();
			} catch (Exception e) {
				e.printStackTrace();
				initException = true;
			}
		}

		myLogger = logger;
	}

	public static PyroLogger getLogger(String namespace) {
		// Each call returns a new wrapper around log4j's logger for that name.
		return new PyroLogger(Logger.getLogger(namespace));
	}

	public static PyroLogger getLogger(Class c) {
		return getLogger(c.getName());
	}

	public static PyroLogger getLogger(Logger logger) {
		return new PyroLogger(logger);
	}

	/**
	 * Unlike the other level methods, trace is never buffered, and in console fallback it prints
	 * only the message, not the throwable.
	 */
	public void trace(Object message, Throwable t) {
		if (initException) {
			System.out.println(message);
		} else
			myLogger.trace(message, t);
	}

	public void debug(String logMessage) {

		if (initException) {
			System.out.println(logMessage);
		} else if (isChangeFileInProcess) {
			PyroLogger.our_DebugMAP.put(logMessage, this);

		} else
			myLogger.debug(logMessage);

	}

	public void info(String logMessage) {
		
		if (initException) {
			System.out.println(logMessage);
		} else if (isChangeFileInProcess) {
			PyroLogger.our_InfoMAP.put(logMessage, this);
		} else {
			myLogger.info(logMessage);
		}
	}

	/**
	 * Logs the message prefixed with the header, if one is given.
	 * @param logMessage
	 * @param headerInfo
	 */
	public void info(String logMessage,String headerInfo) {
		// The header is joined with no separator, so header "[A] " and message "x" log "[A] x".
		if(headerInfo == null) {
			info(logMessage);
		}else {
			info( headerInfo + logMessage);
		}
	}
	public void warn(String logMessage) {

		if (initException) {
			System.out.println(logMessage);
		}

		else if (isChangeFileInProcess) {
			PyroLogger.our_WarningMAP.put(logMessage, this);
		} else {
			myLogger.warn(logMessage);
		}
	}

	public void warning(String logMessage) {
	
		if (initException) {
			System.out.println(logMessage);
		} else if (isChangeFileInProcess) {
			PyroLogger.our_WarningMAP.put(logMessage, this);
		} else {
			myLogger.warn(logMessage);
		}
	}

	public void error(String logMessage) {

		if (initException) {
			System.out.println(logMessage);
		}

		else if (isChangeFileInProcess) {
			PyroLogger.our_SevereMap.put(logMessage, this);
		} else {
			myLogger.error(logMessage);
		}
	}

	public void finest(String logMessage) {
		
		if (initException) {
			System.out.println(logMessage);
		}
		
		else if (isChangeFileInProcess) {
			PyroLogger.our_FinestMap.put(logMessage, this);
		} else {
			// finest, finer and fine all log at log4j INFO.
			myLogger.info(logMessage);
		}
	}
	
	public void finer(String logMessage) {

		if (initException) {
			System.out.println(logMessage);
		} else if (isChangeFileInProcess) {
			PyroLogger.our_FinerMAP.put(logMessage, this);
		} else {
			myLogger.info(logMessage);
		}
	}

	public void fine(String logMessage) {
		
		if (initException) {
			System.out.println(logMessage);
		}

		else if (isChangeFileInProcess) {
			PyroLogger.our_FineMap.put(logMessage, this);
		} else {
			myLogger.info(logMessage);
		}
	}

	public void severe(String logMessage) {
		
		if (initException) {
			System.out.println(logMessage);
		}

		else if (isChangeFileInProcess) {
			PyroLogger.our_SevereMap.put(logMessage, this);
		} else {
			myLogger.error(logMessage);
		}
	}

	protected static String createFolderPath() {
		String folderName = createFolderName();
		// LOG_FILE_PATH is joined to the folder name directly, so it must end with '/' for the
		// folder to become a subdirectory: "logs/" with format YYYY gives "logs/" followed by the
		// year.
		String folderPath = LOG_FILE_PATH;
		// With no folder name, the trailing '/' is dropped so that createFileName's own '/' is not
		// doubled: "logs/" becomes "logs".
		if (folderName.length() == 0) {
			int length = folderPath.length();
			if (folderPath.substring(length - 1).equals("/")) {
				folderPath = folderPath.substring(0, length - 1);
			}
		} else {
			folderPath = folderPath + folderName;
		}
		return folderPath;
	}

	/**
	 * Returns the folder name string based on the folder name format set from
	 * config file. For example if the format contains DD, the name will be
	 * year-month-day, such as 2020-9-22.
	 * 
	 * @return
	 */
	private static String createFolderName() {
		String name = LOG_FOLDER_NAME_FORMAT;

		if (name == null) {
			return "";
		}

		Calendar now = Calendar.getInstance();

		// DD is checked first, then MM, then YYYY, so the finest unit present wins. The month is
		// Calendar's zero-based value plus one, and neither month nor day is zero-padded. A format
		// containing none of the three is used as the folder name exactly as written.
		if (name.contains("DD")) {
			name = now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-"
					+ now.get(Calendar.DATE);
		} else if (name.contains("MM")) {
			name = now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1);
		} else if (name.contains("YYYY")) {
			name = now.get(Calendar.YEAR) + "";
		}

		return name;
	}

	/**
	 * Returns the delay between two log-file updates: one hour if the file
	 * name format contains HH, otherwise one day.
	 * @return
	 */
	private static int getDelayForChangeFile() {
		// 24*60*60*1000 is 86,400,000 ms; the HH case gives 3,600,000 ms.
		int delay = (24 * 60 * 60 * 1000); // begin with this
		
		String format = LOG_FILE_NAME_FORMAT;

		if (format == null) {
			format = "";
		}

		if (format.contains("HH")) {
			delay = 60 * 60 * 1000; // 1 hour
		} 

		return delay;

	}

	
	/**
	 * Date parts are appended to LOG_FILE_NAME with no separator: the name "app" with a format
	 * containing MM gives "app", then the year, "-" and the month. HH only changes the timer delay
	 * and adds no hour to the name, so hourly swaps within one day reopen the same file name.
	 */
	private static String createFileNameWithFormat() {

		String name = LOG_FILE_NAME;

		if (name == null) {
			name = "";
		}

		String format = LOG_FILE_NAME_FORMAT;

		if (format == null) {
			format = "";
		}

		Calendar now = Calendar.getInstance();
		if (format.contains("DD")) {
			name = name + now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-"
					+ now.get(Calendar.DATE);
		} else if (format.contains("MM")) {
			name = name + now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1);

		} else if (format.contains("YYYY")) {
			name = name + now.get(Calendar.YEAR);
		}
		
		// With neither a name nor a matching format, the file is named "out".
		if (name.length() == 0) {
			name = "out";
		}

		return name;

	}
	
	protected static String createFileName() {

		// The result is folder, "/", name, ".", extension; for example "logs", "out" and "log"
		// give "logs/out.log".
		return createFolderPath() + "/" + createFileNameWithFormat() + "." + LOG_FILE_EXTENSION;

	}
	
	/**
	 * The whole stack trace is logged as one ERROR message, and it is buffered as a single entry
	 * if a swap is in progress.
	 */
	public void printStackTrace(Exception e) {

		StringWriter sWriter = new StringWriter();
		PrintWriter pWriter = new PrintWriter(sWriter);
		e.printStackTrace(pWriter);
		String exceptionTrace = sWriter.toString();
		this.error(exceptionTrace);
	}
}
