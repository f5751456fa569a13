/*
 * Static registry that maps each event code to one listener, and registering a code again replaces
 * its listener. event notifies the listener for that code, then the listener registered for
 * ALL_TYPES.
 */
package pyro.common.util;

import java.util.HashMap;

public class PyroCriticalEventManager {
	
	public final static int ALL_TYPES = 0;
	
	public final static int SYSTEM_EXIT = 1;
	
	private static HashMap<Integer, PyroCriticalEventListener> map = new HashMap<Integer, PyroCriticalEventListener>();
	 
	public static void registerEventListener(PyroCriticalEventListener li, int event_code) {
		map.put(event_code, li);
	}
	
	 
	/**
	 * Calls the listener registered for the code, then the one registered for ALL_TYPES.
	 */
	public static void event(int event_code, String message, Exception e) {
		PyroCriticalEventListener li = map.get(event_code);
		if (li != null)
			li.event(event_code, message, e);
		li = map.get(ALL_TYPES);
		// The code check keeps the ALL_TYPES listener from being called twice when the event
		// itself is ALL_TYPES.
		if (li != null && event_code != ALL_TYPES)
			li.event(event_code, message, e);
	}

}
