/*
 * Runs the JDK's embedded HTTP server on one port. start launches run on a new thread, which
 * creates the server with a single context covering every path. Each exchange is wrapped in a
 * MainHttpRequestHandler and passed to ThreadManager.execute. By default requests go to an
 * HttpRequestProcessor, which callers fill through registerHttpRequestHandler.
 */
package pyro.common.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import pyro.common.service.ThreadManager;
import pyro.common.util.PyroLogger;

public class PyroHttpServer implements Runnable
{

    private int http_port;
    private HttpRequestHandler requestProcessor;
    private static PyroLogger log = PyroLogger.getLogger(PyroHttpServer.class);
    private HttpServer httpserver;
    private Thread thread;

    public PyroHttpServer(int http_port)
    {
        this.http_port = http_port;

        requestProcessor = new HttpRequestProcessor();
    }

    public void start()
    {
        // Calls after the first do nothing, so each instance creates only one server thread.
        if (thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void run()
    {
        try
        {
            HttpHandler handler = new HttpHandler()
            {

                public void handle(HttpExchange exchange)
                {
                    try
                    {
                        // requestProcessor is read on each request, so
                        // setDefaultHttpRequestHandler also takes effect for exchanges arriving
                        // after start.
                        MainHttpRequestHandler reqhandler = new MainHttpRequestHandler(exchange,
                            requestProcessor);
                        ThreadManager.execute(reqhandler);
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                        log.info(ex.getMessage());
                    }
                }
            };
            log.info("Starting HTTP Server at port :" + http_port);
            InetSocketAddress address = new InetSocketAddress(http_port);
            // A backlog of 0 lets the system choose the queue length; a failure here, such as the
            // port already being in use, is only logged.
            httpserver = HttpServer.create(address, 0);
            httpserver.createContext("/", handler);
            httpserver.start();
            log.info("HTTP Server startd at port :" + http_port);
        } catch (Exception ex)
        {
            ex.printStackTrace();
            log.info(ex.getMessage());
        }
    }

    public void setDefaultHttpRequestHandler(HttpRequestHandler requestHandler)
    {
        requestProcessor = requestHandler;
    }

    public void registerHttpRequestHandler(String http_parameter,
        String parameter_value, HttpRequestHandler requestHandler)
    {
        log.info("registerHttpRequestHandler : regitering for " + http_parameter + "=" + parameter_value);
        // This cast needs the default processor to still be in place; after
        // setDefaultHttpRequestHandler with another type it throws ClassCastException.
        HttpRequestProcessor rp = (HttpRequestProcessor) requestProcessor;
        rp.registerHttpRequestHandler(http_parameter, parameter_value, requestHandler);
    }

    public void setContextPathFilter(ContextPathFilter contextPathFilter)
    {
        MainHttpRequestHandler.setContextPathFilter(contextPathFilter);
    }

}
