/*
 * Output channel through which a line is sent back on a connection.
 */
package pyro.common.socket;

public interface SocketMessageSender {
	
	public void sendMessage(String str);

}
