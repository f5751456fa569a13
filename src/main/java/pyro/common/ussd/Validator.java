/*
 * Ordered reply check for one menu: the if conditions are tried in document order and the else
 * branch is the fallback.
 */
package pyro.common.ussd;

import java.io.Serializable;
import java.util.ArrayList;

public class Validator implements Serializable{
	
	ArrayList ifConditions=new ArrayList();
	ValidationCondition elseCondition=null;
	
	
	/**
	 * Returns the forward name of the first satisfied if condition, else the else branch's name,
	 * else null, which leaves getNextMenu with no next menu.
	 */
	public String getForward(String input)
	{
		ValidationCondition vc=null;
		
		for(int i=0;i<ifConditions.size();i++)
		{
			vc=(ValidationCondition)ifConditions.get(i);
			
			if(vc.isConditionSatified(input))
			{
				return vc.forwardname;
			}	
		}
		
		if(elseCondition!=null && elseCondition.isConditionSatified(input))
		{
			return elseCondition.forwardname;
		}
		
		return null;
	}
	
	/**
	 * Copies every condition through ValidationCondition.getClone.
	 */
	public Validator getClone()
	{
		Validator v=new Validator();
		
		for(int i=0;i<ifConditions.size();i++)
		{
			ValidationCondition vc=(ValidationCondition)ifConditions.get(i);
			v.ifConditions.add(vc.getClone());
		}
		
		if(elseCondition!=null)
		{
			v.elseCondition=elseCondition.getClone();
		}
		
		return v;
	}

}
