/*
 * Tests the socket layer over loopback. A PyroSocketServer echoes lines through a Recorder. A
 * PyroSocketClient registers, sends and reconnects after its peer drops. A server refuses a port
 * already in use. A ClientSocketHandler closes its socket when told to and when the peer ends the
 * connection. Recorder queues every line and event so a test can wait for each with a timeout.
 */
package pyro.common.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SocketTest {

	/** Records every line and event; as a server it answers each line. */
	public static class Recorder implements SocketRequestProcessor {
		/**
		 * Public so the telnet test can read what the echo server received.
		 */
		public BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
		private boolean answer;

		public Recorder(boolean answer) {
			this.answer = answer;
		}

		public void process(String request, SocketMessageSender msgSender) {
			heard.add(request);
			// Only the server-side recorder answers; the newline ends the echoed line.
			if (answer)
				msgSender.sendMessage("echo " + request + "\n");
		}

		public void connected(SocketEvent event, SocketMessageSender msgSender) {
			heard.add("connected");
			// Every connection, on either side, greets the peer with hello.
			msgSender.sendMessage("hello");
		}

		public void disconnected(SocketEvent event) {
			heard.add("disconnected");
		}
	}

	public static int startEchoServer(Recorder server) throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		// The server runs on its own thread and the port is returned without waiting for it to
		// bind, so callers must be ready to retry.
		new Thread(new PyroSocketServer(port, server)).start();
		return port;
	}

	static String next(BlockingQueue<String> q) throws Exception {
		// Returns null after 10 s instead of blocking forever.
		return q.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void clientRegistersSendsAndGetsAnswers() throws Exception {
		Recorder server = new Recorder(true);
		Recorder client = new Recorder(false);
		PyroSocketClient c = new PyroSocketClient("test", "127.0.0.1", startEchoServer(server), client);
		// The registration tag is sent first on connecting, so the server hears it before the
		// client's hello.
		c.setRegTag("REG test");
		c.start();

		assertEquals("REG test", next(server.heard));
		assertEquals("hello", next(server.heard));
		String[] got = { next(client.heard), next(client.heard), next(client.heard) };
		// The client's connected event and the two echoes can arrive in any order, so they are
		// sorted before comparing.
		Arrays.sort(got);
		assertEquals("[connected, echo REG test, echo hello]", Arrays.toString(got));
	}

	@Test
	public void clientReportsADroppedConnectionAndReconnects() throws Exception {
		// A plain ServerSocket lets the test accept, read and drop connections itself.
		ServerSocket server = new ServerSocket(0);
		Recorder client = new Recorder(false);
		PyroSocketClient c = new PyroSocketClient("test", "127.0.0.1", server.getLocalPort(), client);
		c.setRegTag("REG test");
		c.start();

		Socket first = server.accept();
		assertEquals("REG test", new BufferedReader(new InputStreamReader(first.getInputStream())).readLine());
		assertEquals("connected", next(client.heard));
		// Dropping the accepted socket must produce a disconnected event on the client, then a new
		// connection that sends the tag again.
		first.close();
		assertEquals("disconnected", next(client.heard));
		Socket second = server.accept();
		assertEquals("REG test", new BufferedReader(new InputStreamReader(second.getInputStream())).readLine());
		assertEquals("connected", next(client.heard));
		second.close();
		server.close();
	}

	@Test
	public void serverOnAPortInUseFailsAtOnce() throws Exception {
		ServerSocket taken = new ServerSocket(0);
		try {
			// The constructor must throw a RuntimeException at once when the port is taken.
			new PyroSocketServer(taken.getLocalPort(), new Recorder(true));
			fail("started");
		} catch (RuntimeException e) {
		} finally {
			taken.close();
		}
	}

	@Test(timeout = 10000)
	public void handlerDisconnectEndsALiveConnection() throws Exception {
		ServerSocket server = new ServerSocket(0);
		Socket peer = new Socket("127.0.0.1", server.getLocalPort());
		Socket accepted = server.accept();
		// Disconnecting must close the accepted socket, and the peer then reads end of stream, -1.
		new ClientSocketHandler("live", accepted, new Recorder(true)).disconnect(0);
		assertTrue(accepted.isClosed());
		assertEquals(-1, peer.getInputStream().read());
		server.close();
	}

	@Test
	public void handlerClosesAndReportsAConnectionThePeerEnds() throws Exception {
		ServerSocket server = new ServerSocket(0);
		Socket peer = new Socket("127.0.0.1", server.getLocalPort());
		Socket accepted = server.accept();
		Recorder recorder = new Recorder(false);
		// The same recorder serves as request processor and as listener, so it records both the
		// last line and the disconnect.
		new ClientSocketHandler("ended", accepted, recorder).addListener(recorder);
		peer.getOutputStream().write("last\n".getBytes());
		peer.close();

		// The last line and the disconnect may be recorded in either order, so they are sorted.
		String[] got = { next(recorder.heard), next(recorder.heard) };
		Arrays.sort(got);
		assertEquals("[disconnected, last]", Arrays.toString(got));
		Thread handler = null;
		// Finds the handler's reading thread by its name, the handler name followed by " Request
		// handler", to check that it has ended.
		for (Thread th : Thread.getAllStackTraces().keySet())
			if (th.getName().equals("ended Request handler"))
				handler = th;
		handler.join(5000);
		assertFalse(handler.isAlive());
		assertTrue(accepted.isClosed());
		server.close();
	}
}
