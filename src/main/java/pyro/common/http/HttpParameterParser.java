package pyro.common.http;

import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Turns form-encoded text, e.g. "cmd=ussd&text=hello%20there", into name to value, both
 * URL-decoded as UTF-8. A name without '=' gets an empty value.
 */
public class HttpParameterParser
{
    public HashMap<String, String> parseHttpParameters(String data) throws Exception
    {
        HashMap<String, String> params = new HashMap<String, String>();
        String[] pairs = data.split("&");
        for (int i = 0; i < pairs.length; i++)
        {
            if (pairs[i].length() == 0)
                continue;
            int n = pairs[i].indexOf('=');
            String name = (n == -1) ? pairs[i] : pairs[i].substring(0, n);
            String value = (n == -1) ? "" : pairs[i].substring(n + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }
}
