/*
 * Dispatches a request to a registered handler by matching request parameters against name/value
 * pairs kept in three parallel arrays, in registration order. registerHttpRequestHandler grows the
 * arrays by one and maps the joined pair to its handler. processRequest walks the arrays and calls
 * the handler of the first entry whose parameter value matches, returning that handler's text.
 */
package pyro.common.http;

import java.util.HashMap;

import pyro.common.util.PyroLogger;

public class HttpRequestProcessor extends HttpRequestHandler
{

    private static PyroLogger log = PyroLogger.getLogger(HttpRequestProcessor.class);
    /**
     * The three arrays always have the same length; index i holds a parameter name, the value it
     * must equal, and their joined map key.
     */
    private String[] http_parameter_names = new String[0];
    private String[] http_parameter_values = new String[0];
    private String[] http_parameter_name_values = new String[0];

    private HashMap<String, HttpRequestHandler> requestHandlers = new HashMap<String, HttpRequestHandler>();

    public String processRequest(String http_method, String url, HashMap<String, String> params)
    {
        log.info("URL:" + url);
        String parameter = null;
        String parameter_name = null;
        String req_value = null;
        String response = null;
        HttpRequestHandler requestHandler = null;

        boolean flag_handler = false;

        for (int i = 0; i < http_parameter_names.length; i++)
        {
            parameter_name = http_parameter_names[i];
            // The params lookup is skipped while consecutive entries share a name, e.g. cmd=status
            // followed by cmd=stop looks up cmd only once.
            if (parameter == null || !parameter_name.equals(parameter))
            {
                parameter = parameter_name;
                req_value = params.get(parameter);
            }
            log.info("parameter:" + req_value);
            if (req_value != null && req_value.equals(http_parameter_values[i]))
            {
                // The map key is name, "=" and value, e.g. "cmd" and "status" give "cmd=status".
                // Registering the same pair again replaces the handler for every entry with that key.
                requestHandler = requestHandlers.get(http_parameter_name_values[i]);
                try
                {
                    response = requestHandler.processRequest(http_method, url, params);
                } catch (Exception e)
                {
                    // A handler exception is logged, the loop still stops at this first match, and
                    // response stays null.
                    log.info("Exception in " + req_value + " handler : " + requestHandler.getClass().getName());
                }
                flag_handler = true;
                break;
            }
        }
        // No matching entry, or no registrations at all, gives a null response.
        if (!flag_handler)
        {
            log.info("NO Handler found for URL:" + url);
        }
        return response;
    }

    public void registerHttpRequestHandler(String http_parameter,
        String parameter_value, HttpRequestHandler requestHandler)
    {
        // New arrays are filled and then swapped in, so each call grows them by exactly one entry
        // and nothing is ever removed.
        int length = http_parameter_names.length;
        int length_new = length + 1;

        String[] parameter_names = new String[length_new];
        String[] parameter_values = new String[length_new];
        String[] parameter_name_values = new String[length_new];

        for (int i = 0; i < length; i++)
        {
            parameter_names[i] = http_parameter_names[i];
            parameter_values[i] = http_parameter_values[i];
            parameter_name_values[i] = http_parameter_name_values[i];
        }

        parameter_names[length] = http_parameter;
        parameter_values[length] = parameter_value;
        parameter_name_values[length] = (http_parameter + "=" + parameter_value);

        http_parameter_names = parameter_names;
        http_parameter_values = parameter_values;
        http_parameter_name_values = parameter_name_values;

        requestHandlers.put(http_parameter_name_values[length], requestHandler);
    }
}
