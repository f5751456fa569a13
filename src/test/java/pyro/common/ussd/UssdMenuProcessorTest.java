/*
 * Walks the menu.xml test resource through UssdMenuProcessor, feeding each body in turn as a
 * request on one shared Session. Prompts supplies class-driven prompts, and Registered picks the
 * validation forward: yes only for number 999. The tests cover a choice reaching a final menu, a
 * validation forward and an input saved to the session, and an unmatched choice showing the menu
 * again with the session still active. A repeated menu id must fail the parse.
 */
package pyro.common.ussd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class UssdMenuProcessorTest {

	public static class Prompts implements InputAction {
		public String getPrompt(String id, RequestInfo rInfo, Session session, HashMap keyValues) {
			if (id.equals("BALANCE"))
				return "Balance of " + rInfo.getMobileNumber() + " is 10";
			return "Welcome " + session.getParameter("username");
		}
	}

	public static class Registered implements ValidationAction {
		public String getForwardId(String id, RequestInfo rInfo, Session session, HashMap keyValues) {
			return rInfo.getMobileNumber().equals("999") ? "yes" : "no";
		}
	}

	static String path(String resource) throws Exception {
		return new File(UssdMenuProcessorTest.class.getResource(resource).toURI()).getPath();
	}

	@BeforeClass
	public static void init() throws Exception {
		// The menu is parsed once for the class; every walk uses it.
		UssdMenuProcessor.init(path("/menu.xml"));
	}

	static String[] walk(String msisdn, Session session, String... bodies) throws Exception {
		String[] prompts = new String[bodies.length];
		for (int i = 0; i < bodies.length; i++) {
			RequestInfo r = new RequestInfo();
			r.setMobileNumber(msisdn);
			r.setUssdBody(bodies[i]);
			// A new processor is made for each request, so state between requests lives only in
			// the Session.
			prompts[i] = new UssdMenuProcessor().processRequest(r, session, new Prompts(), new Registered());
		}
		return prompts;
	}

	@Test
	public void choiceLeadsToClassPromptInFinalMenu() throws Exception {
		Session s = new Session("a");
		String[] p = walk("555", s, "*100#", "1");
		assertEquals("1 Balance 2 Register", p[0]);
		assertEquals("Balance of 555 is 10", p[1]);
		assertFalse(s.isSession_active_status());
	}

	@Test
	public void classValidationAndInputFollowTheirForwards() throws Exception {
		Session s = new Session("b");
		String[] p = walk("555", s, "*100#", "2", "Al");
		assertEquals("Your name?", p[1]);
		assertEquals("Welcome Al", p[2]);
		assertEquals("Al", s.getParameter("username"));
		assertFalse(s.isSession_active_status());

		Session known = new Session("c");
		// Number 999 makes Registered forward to yes, which ends the session with the
		// already-registered prompt.
		assertEquals("Already registered & active", walk("999", known, "*100#", "x2y")[1]);
		assertFalse(known.isSession_active_status());
	}

	@Test
	public void elseForwardShowsTheMenuAgain() throws Exception {
		Session s = new Session("d");
		// Choice 9 matches no option and takes the else forward, so the session stays on menu
		// start and remains active.
		assertEquals("1 Balance 2 Register", walk("555", s, "*100#", "9")[1]);
		assertEquals("start", s.getPresentMenu());
		assertTrue(s.isSession_active_status());
	}

	@Test
	public void repeatedMenuIdFailsTheParse() throws Exception {
		try {
			new PromptMappingParsar().parsePromptMappingDocument(path("/menu-repeated.xml"));
			fail("parsed");
		} catch (Exception e) {
			assertEquals("Menu id : start already present", e.getMessage());
		}
	}
}
