/*
 * Callback that receives a critical event's code, message and exception from
 * PyroCriticalEventManager.
 */
package pyro.common.util;

public interface PyroCriticalEventListener {
	
	public void event(int event_code, String message, Exception e);
}
