/*
 * Carries one incoming USSD request: session id, service key, mobile number and body text.
 * UssdMenuProcessor feeds the body to validators and stores it as menu input, and passes the whole
 * object to the action callbacks.
 */
package pyro.common.ussd;

public class RequestInfo {
	
	private String serviceKey=null;
	private String mobileNumber=null;
	private String sessionid;
	private String ussdBody=null;
	
	
	public String getServiceKey() {
		return serviceKey;
	}
	public void setServiceKey(String serviceKey) {
		this.serviceKey = serviceKey;
	}
	public String getMobileNumber() {
		return mobileNumber;
	}
	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}
	public String getSessionid() {
		return sessionid;
	}
	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}
	public String getUssdBody() {
		return ussdBody;
	}
	public void setUssdBody(String ussdBody) {
		this.ussdBody = ussdBody;
	}
	
	
}
