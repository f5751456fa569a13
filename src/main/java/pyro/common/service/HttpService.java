/*
 * Declares a named service that answers a command, path and parameters, optionally also given the
 * caller's address.
 */
package pyro.common.service;

import java.net.InetSocketAddress;
import java.util.HashMap;

public interface HttpService extends PyroService {
	
	public String processRequest(String cmd, String path, HashMap<String, String> param);
	
	abstract public String processRequest(String cmd, String path, HashMap<String, String> param, InetSocketAddress remote) ;
}
