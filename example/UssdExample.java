/*
 * Runs a USSD menu service behind an HTTP server. main loads the properties, initialises the menu
 * processor from the MENU_FILE property and routes requests whose cmd parameter is ussd to one
 * handler. The handler keeps a Session per msisdn in a shared cache, so successive requests from
 * one number continue where they left off. UssdMenuProcessor produces each prompt, and a session
 * that is no longer active is dropped.
 */
import java.util.HashMap;

import pyro.common.db.pool.ObjectCache;
import pyro.common.http.HttpRequestHandler;
import pyro.common.http.PyroHttpServer;
import pyro.common.ussd.InputAction;
import pyro.common.ussd.RequestInfo;
import pyro.common.ussd.Session;
import pyro.common.ussd.UssdMenuProcessor;
import pyro.common.util.ConfigLoader;
import pyro.common.util.PyroLogger;

/**
 * A USSD service over HTTP: GET or POST cmd=ussd&msisdn=...&text=... walks example/menu.xml.
 */
public class UssdExample extends ConfigLoader {

	/**
	 * Shared by every request the server handles and keyed by msisdn.
	 */
	private static ObjectCache sessions = new ObjectCache();

	public static class Prompts implements InputAction {
		public String getPrompt(String id, RequestInfo rInfo, Session session, HashMap keyValues) {
			// Any prompt id other than NUMBER gets the thank-you text, built from the session's
			// name parameter.
			if (id.equals("NUMBER"))
				return "Your number is " + rInfo.getMobileNumber();
			return "Thank you, " + session.getParameter("name");
		}
	}

	public static void main(String[] args) throws Exception {
		loadProperties("example/example.properties");
		final PyroLogger log = PyroLogger.getLogger(UssdExample.class);
		UssdMenuProcessor.init(getProperty("MENU_FILE"));
		PyroHttpServer server = new PyroHttpServer(Integer.parseInt(getProperty("HTTP_PORT")));
		server.registerHttpRequestHandler("cmd", "ussd", new HttpRequestHandler() {
			public String processRequest(String method, String url, HashMap<String, String> params) {
				String msisdn = params.get("msisdn");
				// The true argument restamps the entry (ObjectCacheTest shows this), so an
				// age-based eviction keeps sessions that are in use.
				Session session = (Session) sessions.get(msisdn, true);
				if (session == null) {
					session = new Session(msisdn);
					sessions.put(msisdn, session);
				}
				RequestInfo rInfo = new RequestInfo();
				rInfo.setMobileNumber(msisdn);
				rInfo.setUssdBody(params.get("text"));
				try {
					String prompt = new UssdMenuProcessor().processRequest(rInfo, session, new Prompts(), null);
					// Removing a finished session means the next request from this number starts
					// over with a new Session.
					if (!session.isSession_active_status())
						sessions.remove(msisdn);
					log.info(msisdn + " -> " + prompt);
					return prompt;
				} catch (Exception e) {
					// On failure the error is logged and the caller gets an empty reply.
					log.printStackTrace(e);
					return "";
				}
			}
		});
		server.start();
	}
}
