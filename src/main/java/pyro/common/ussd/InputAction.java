/*
 * Callback that builds the prompt text for a menu whose prompt is class-based.
 */
package pyro.common.ussd;

import java.util.HashMap;

public interface InputAction {

	public String getPrompt(String inputpromptId,RequestInfo  rInfo, Session session, HashMap keyValues);
	
}
