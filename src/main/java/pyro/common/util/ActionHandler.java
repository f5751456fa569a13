/*
 * Callback that a TaskHandler invokes with an object and an integer action type.
 */
package pyro.common.util;

public interface ActionHandler {

	public void processRequest(Object obj, int actionType);
	
}
