package pyro.common.http;

/**
 * Interface which needs to be implemented to handle the raw request data before it is parsed into http-parameters.
 * 
 */

public interface ContextPathFilter
{
	/**
	 * Receives the raw POST body or query string, which may be null.
	 */
	public ContextFilterResponse hasPathFilterHandler(String contextPath);
}
