/*
 * Handles one HTTP exchange on a worker thread. It reads the raw request data (POST body or URL
 * query), offers it to the shared ContextPathFilter if one is set, and otherwise parses it into
 * parameters and passes them to the request processor. The resulting text is sent with status 200,
 * and the exchange is closed at the end whatever happened. The filter is a static field set
 * through PyroHttpServer, so it applies to every instance of this class.
 */
package pyro.common.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.HashMap;

import pyro.common.util.PyroLogger;

public class MainHttpRequestHandler implements Runnable
{
    private HttpExchange exchange = null;
    private HttpRequestHandler requestProcessor = null;
    private static PyroLogger log = PyroLogger.getLogger(MainHttpRequestHandler.class);
    /**
     * Static and shared: setting it once affects all exchanges handled afterwards by any instance
     * of this class.
     */
    private static ContextPathFilter contextFilter;

    public MainHttpRequestHandler(HttpExchange exchange,
        HttpRequestHandler requestProcessor)
    {
        this.exchange = exchange;
        this.requestProcessor = requestProcessor;
    }

    protected static void setContextPathFilter(ContextPathFilter contextPathFilter)
    {
        contextFilter = contextPathFilter;
    }

    public void run()
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            // A null path skips all processing and sends no response headers; the finally block
            // still closes the exchange.
            if (path != null)
            {
                byte[] response = null;
                String http_method = exchange.getRequestMethod();
                InetSocketAddress remoteAdr = exchange.getRemoteAddress();
                boolean hasFilter = false;
                boolean isPostRequest = false;
                String data = null;
                if (HttpConstants.post.equalsIgnoreCase(exchange.getRequestMethod()))
                    isPostRequest = true;
                long req_time = System.currentTimeMillis();

                // The data is read only once; the body stream is consumed by that read, so the
                // same string is reused below when the filter declines.
                if (contextFilter != null)
                {
                    data = getRequestData(exchange, isPostRequest);
                    ContextFilterResponse cfResponse = contextFilter.hasPathFilterHandler(data);
                    hasFilter = cfResponse.hasFilter();
                    // When the filter claims the request, its response is sent, or an empty body
                    // if that response is null, and parameter parsing is skipped.
                    if (hasFilter)
                    {
                        String responseStr = cfResponse.getResponse();
                        if (responseStr != null)
                        {
                            response = responseStr.getBytes();
                        }
                    }
                }

                if (hasFilter == false)
                {
                    HttpParameterParser hpp = new HttpParameterParser();
                    // Without a filter, the data has not been read yet at this point.
                    if (data == null)
                    {
                        data = getRequestData(exchange, isPostRequest);
                    }
                    if (data != null)
                    {
                        HashMap params = null;
                        try
                        {
                            params = hpp.parseHttpParameters(data);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            log.info("Exception in MainHttpRequestHandler: Unable to parse HTTP PARAMS .." + e.getMessage());
                        }
                        if (params != null)
                        {
                            String responseStr = null;
                            try
                            {
                                responseStr = requestProcessor.
                                    processRequest(http_method,
                                    exchange.getRequestURI().
                                        toString(),
                                    params,
                                    remoteAdr);
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                                log.info(
                                    "Exception in MainHttpRequestHandler:run():processRequest:" + e.getMessage());
                            }

                            // A null result from the processor, or an exception, leaves response
                            // null, which becomes an empty 200 reply below.
                            if (responseStr != null)
                            {
                                response = responseStr.getBytes();
                            }
                        } else
                        {
                            log.info("Request has empty params ...");
                        }
                    } else
                    {
                        log.info("Request has empty data ...");
                    }
                }

                log.info("resp time : " + (System.currentTimeMillis() - req_time) + " ms isPostRequest:" + isPostRequest + ":hasFilter:" + hasFilter);

                if (response == null)
                    response = "".getBytes();
                // The status is always 200, even when no handler matched; the length is the byte
                // count of the text in the platform default encoding.
                exchange.sendResponseHeaders(200, response.length);
                exchange.getResponseBody().write(response);
            }
        } catch (Exception ex)
        {
            log.error("Exception in MainHttpRequestHandler:run():" + ex.getMessage());
            // An exception whose message is exactly java.io.IOException: Broken pipe is logged
            // without a stack trace; any other failure also prints one.
            if (!"java.io.IOException: Broken pipe".equals(ex.getMessage()))
                log.printStackTrace(ex);
        } finally
        {
            try
            {
                exchange.close();
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * For POST, body lines are concatenated with no separator, so line breaks are lost. An empty
     * POST body, or any other method, falls back to the raw, still percent-encoded query string,
     * and any read failure returns null.
     */
    private String getRequestData(HttpExchange exchange, boolean isPostRequest)
    {
        try
        {
            if (isPostRequest)
            {
                String data = null;
                String line = null;
                BufferedReader in = new BufferedReader(new InputStreamReader(exchange.getRequestBody()));
                while ((line = in.readLine()) != null)
                {
                    if (data == null)
                    {
                        data = line;
                    } else
                    {
                        data += line;
                    }
                }
                if (data != null)
                {
                    return data;
                }
            }

            return exchange.getRequestURI().getRawQuery();
        } catch (Exception ex)
        {
            log.info("Exception in MainHttpRequestHandler:getRequestData():" + ex.getMessage());
        }
        return null;
    }
}
