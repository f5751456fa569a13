/*
 * Carries a path filter's decision: whether it handled the request and, if so, the body text to
 * send back.
 */
package pyro.common.http;

public class ContextFilterResponse {
	private boolean filter = false;
	private String response;
	
	public boolean hasFilter() {
		return filter;
	}
	public void setFilter(boolean filter) {
		this.filter = filter;
	}
	public String getResponse() {
		return response;
	}
	public void setResponse(String response) {
		this.response = response;
	}
}
