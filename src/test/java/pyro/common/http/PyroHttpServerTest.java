/*
 * Starts one PyroHttpServer on a free port for all the tests and sends it real HTTP requests. Two
 * handlers are routed by the value of the cmd parameter. The tests check that GET query strings
 * and POST bodies are decoded and routed alike. A request no handler matches must get status 200
 * with an empty body. A ContextPathFilter that claims a request answers it instead of the
 * handlers.
 */
package pyro.common.http;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class PyroHttpServerTest {

	private static int port;
	private static PyroHttpServer server;

	static class NamedHandler extends HttpRequestHandler {
		private String name;

		NamedHandler(String name) {
			this.name = name;
		}

		public String processRequest(String http_method, String url, HashMap<String, String> params) {
			return name + ":" + params.get("msisdn") + ":" + params.get("text");
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// Binding port 0 picks a free port, which is then released so the server can bind it.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		server = new PyroHttpServer(port);
		server.registerHttpRequestHandler("cmd", "ussd", new NamedHandler("ussd"));
		server.registerHttpRequestHandler("cmd", "sms", new NamedHandler("sms"));
		server.start();
		// start may return before the server accepts connections, so the test polls with
		// connection attempts for up to 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(20);
			}
		}
	}

	static String request(String method, String query, String body) throws Exception {
		// The path is always /any; only the parameters decide the routing.
		URL url = new URL("http://127.0.0.1:" + port + "/any" + (query == null ? "" : "?" + query));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		// Every request, matched or not, must get status 200.
		assertEquals(200, c.getResponseCode());
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1)
			out.write(b);
		in.close();
		return out.toString("UTF-8");
	}

	@Test
	public void getAndPostAreRoutedByParameterValue() throws Exception {
		assertEquals("ussd:555:hello there", request("GET", "cmd=ussd&msisdn=555&text=hello%20there", null));
		// The encoded & and = in text are decoded only after the pairs are split, so text is a&b=c
		// and is not cut short.
		assertEquals("sms:777:a&b=c", request("POST", null, "text=a%26b%3Dc&cmd=sms&msisdn=777"));
	}

	@Test
	public void unmatchedRequestGetsEmptyOk() throws Exception {
		assertEquals("", request("GET", "cmd=none&msisdn=1", null));
		// A request with no parameters at all also gets an empty reply.
		assertEquals("", request("GET", null, null));
	}

	@Test
	public void answeringFilterReplacesRouting() throws Exception {
		server.setContextPathFilter(new ContextPathFilter() {
			public ContextFilterResponse hasPathFilterHandler(String data) {
				ContextFilterResponse r = new ContextFilterResponse();
				// The filter claims only data starting with raw, so the GET below still reaches
				// the ussd handler.
				r.setFilter(data.startsWith("raw"));
				r.setResponse("filtered " + data);
				return r;
			}
		});
		try {
			assertEquals("filtered raw=1", request("POST", null, "raw=1"));
			assertEquals("ussd:9:x", request("GET", "cmd=ussd&msisdn=9&text=x", null));
		} finally {
			// The server is shared by all tests, so the filter is removed for those that follow.
			server.setContextPathFilter(null);
		}
	}
}
