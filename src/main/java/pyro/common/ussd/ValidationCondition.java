/*
 * One if or else branch of a menu's reply check: type -1 always matches, 1 needs the reply to
 * equal value, 2 needs the reply to contain value.
 */
package pyro.common.ussd;

import java.io.Serializable;

public class ValidationCondition implements Serializable{
	
	/**
	 * Type 0 is left for unrecognised types and never matches.
	 */
	int type=0;
	String value=null;
	String forwardname=null;
	
	public boolean isConditionSatified(String input)
	{
		if(type==-1)
		{
			return true;
		}else if(type==1) {
			if(value.equals(input))
			{
				return true;
			}
		}else if(type==2) {
			if(input.contains(value))
			{
				return true;
			}
		}
		return false;
	}
	
	public ValidationCondition getClone()
	{
		ValidationCondition vc=new ValidationCondition();
		vc.type=type;
		vc.value=value;
		vc.forwardname=forwardname;
		
		return vc;
	}
	

}
