/*
 * A listener that also handles each received line and may reply through the sender.
 */
package pyro.common.socket;

public interface SocketRequestProcessor extends SocketListener {
	
	public void process(String request, SocketMessageSender msgSender);

}
