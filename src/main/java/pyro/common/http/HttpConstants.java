package pyro.common.http;

/**
 * 
 * Some commonly used HTTP-constants.
 * 
 */

public interface HttpConstants
{
    /** constant to indicate GET request method **/
    public static final String get = "get";
    /** constant to indicate POST request method **/
    public static final String post = "post";
    /** constant to indicate HTTP parameters **/
    public static final String parameters = "parameters";
}
