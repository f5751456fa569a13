/*
 * Base for HTTP services: the name is the runtime class name, and the four-argument processRequest
 * drops the remote address and delegates to the abstract three-argument form that subclasses
 * implement.
 */
package pyro.common.http;

import java.net.InetSocketAddress;
import java.util.HashMap;

import pyro.common.service.HttpService;

public abstract class HttpRequestHandler implements HttpService
{
    public String getName()
    {
        return this.getClass().getName();
    }

    public String processRequest(String http_method, String url, HashMap<String, String> params,
        InetSocketAddress remoteAdr)
    {
        return processRequest(http_method, url, params);
    }

    public abstract String processRequest(String http_method, String url, HashMap<String, String> params);
}
