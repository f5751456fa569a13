/*
 * Callbacks for a connection opening, with a sender for replies, and closing.
 */
package pyro.common.socket;

public interface SocketListener {
	
	public abstract void connected(SocketEvent event, SocketMessageSender msgSender);
	public abstract void disconnected(SocketEvent event);

}
