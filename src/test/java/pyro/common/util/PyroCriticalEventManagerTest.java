/*
 * Registers recording listeners with the static PyroCriticalEventManager, then checks that an
 * event reaches listeners registered for its code and that an ALL_TYPES listener hears every code.
 */
package pyro.common.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PyroCriticalEventManagerTest {

	static class Recorder implements PyroCriticalEventListener {
		List<String> heard = new ArrayList<String>();

		public void event(int event_code, String message, Exception e) {
			// Code and message are stored as one string so each assertion can compare the whole
			// list at once.
			heard.add(event_code + ":" + message);
		}
	}

	@Test
	public void listenerHearsItsCodeAndAllTypesListenerHearsEvery() {
		Recorder exit = new Recorder();
		Recorder all = new Recorder();
		PyroCriticalEventManager.registerEventListener(new Recorder(), PyroCriticalEventManager.SYSTEM_EXIT);
		PyroCriticalEventManager.registerEventListener(exit, PyroCriticalEventManager.SYSTEM_EXIT);
		PyroCriticalEventManager.registerEventListener(all, PyroCriticalEventManager.ALL_TYPES);

		PyroCriticalEventManager.event(PyroCriticalEventManager.SYSTEM_EXIT, "db down", null);
		PyroCriticalEventManager.event(7, "queue full", null);

		// SYSTEM_EXIT is expected to print as 1, and code 7 must not appear in exit's list.
		assertEquals("[1:db down]", exit.heard.toString());
		assertEquals("[1:db down, 7:queue full]", all.heard.toString());
	}
}
