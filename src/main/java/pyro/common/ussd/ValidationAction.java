/*
 * Callback that chooses the forward name for a menu with class-based validation.
 */
package pyro.common.ussd;

import java.util.HashMap;

public interface ValidationAction {

	public String getForwardId(
			String validationId,
			RequestInfo rInfo,
			Session session,
			HashMap keyValues);
	
}
