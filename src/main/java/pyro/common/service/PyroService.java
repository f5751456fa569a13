/*
 * Root type of every registered service; it only reports a name.
 */
package pyro.common.service;

public  interface PyroService {
	
	public String getName();
}
