package pyro.common.util;

import java.util.HashMap;

public class PyroCriticalEventManager {
	
	public final static int ALL_TYPES = 0;
	
	public final static int SYSTEM_EXIT = 1;
	
	/**
	 * Holds at most one listener per event code, because the map is keyed by the code.
	 */
	private static HashMap<Integer, PyroCriticalEventListener> map = new HashMap<Integer, PyroCriticalEventListener>();
	 
	public static void registerEventListener(PyroCriticalEventListener li, int event_code) {
	}
	
	 
	public static void event(int event_code, String message, Exception e) {
	}

}
