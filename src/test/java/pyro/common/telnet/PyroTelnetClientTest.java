/*
 * Tests PyroTelnetClient against the echo server from SocketTest: a command returns the reply
 * line. A server that accepts but never answers makes sendCommand fail with
 * EXCEPTION_READ_TIMEOUT.
 */
package pyro.common.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import org.junit.Test;

import pyro.common.socket.SocketTest;

public class PyroTelnetClientTest {

	@Test
	public void commandGetsTheReplyLine() throws Exception {
		int port = SocketTest.startEchoServer(new SocketTest.Recorder(true));
		PyroTelnetClient client = new PyroTelnetClient("127.0.0.1", port);
		// The echo server may not be listening yet, so connect is retried every 100 ms, up to 51
		// attempts, before the error is rethrown.
		for (int i = 0; !client.isConnected(); i++) {
			try {
				client.connect();
			} catch (Exception e) {
				if (i == 50)
					throw e;
				Thread.sleep(100);
			}
		}
		assertEquals("echo status", client.sendCommand("status"));
		client.disconnect();
	}

	@Test
	public void silentServerTimesOut() throws Exception {
		// Connections are queued by the operating system and never answered, which makes the read
		// time out.
		ServerSocket silent = new ServerSocket(0);
		PyroTelnetClient client = new PyroTelnetClient("127.0.0.1", silent.getLocalPort());
		client.connect();
		try {
			client.sendCommand("status");
			fail("answered");
		} catch (Exception e) {
			assertEquals("EXCEPTION_READ_TIMEOUT", e.getMessage());
		} finally {
			client.disconnect();
			silent.close();
		}
	}
}
