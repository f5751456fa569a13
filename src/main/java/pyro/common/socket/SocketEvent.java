/*
 * Carries a reason text and the source object for connect and disconnect notifications.
 */
package pyro.common.socket;

public class SocketEvent { 
	
	private String reason = "";
	private Object source = null;
	
	public SocketEvent(String reason, Object source){
		super();
		this.reason = reason;
		this.source = source;
	}

	public String getReason() {
		return reason;
	}

	public Object getSource() {
		return source;
	}

}
