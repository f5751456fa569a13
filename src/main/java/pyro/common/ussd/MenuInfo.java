/*
 * Holds one parsed menu: its prompt, either literal text or a class prompt id, how the reply is
 * checked or stored, and named forwards to other menu ids.
 */
package pyro.common.ussd;

import java.io.Serializable;
import java.util.HashMap;

public class MenuInfo implements Serializable{
	
	/**
	 * Key under which a forward element with no name attribute is stored.
	 */
	final static String DEFAULTFORWARD="DeFaUlt";
	
	public String id="";
	boolean isClassInputPrompt=false;
	String classInputPromptId=null;
	String inputprompt=null;//This can be text or key

	boolean isClassValidation=false;
	String classValidationId=null;
	Validator validator=null;
	
	String input=null; 
	
	HashMap forwards=null;

	public boolean hasPrompt()
	{
		if(isClassInputPrompt)
			return true;
		if(inputprompt!=null)
			return true;		
		return false;
	}
}
