package pyro.common.util;

/**
 * Short tag strings for log messages; the trailing comments describe each kind.
 */
public class LogHelper {

	public static final String APP_INIT = "AP_IT"; // Indicates application init exception.

	public static final String APP_EXCEPTION = "AP_EX"; // Indicates runtime exception
	
	public static final String DB_INIT_EXCEPTION = "AP_DB_ITEX"; // Indicates DB initialization exception
	
	public static final String DB_EXCEPTION = "DB_EX"; // Indicates runtime DB exceptions
}
