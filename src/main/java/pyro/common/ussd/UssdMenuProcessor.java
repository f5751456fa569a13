/*
 * Walks a USSD menu tree that init loads into static fields shared by every instance, so init must
 * succeed before processRequest, which otherwise throws. On each request getNextMenu picks the
 * next menu through class validation, the parsed if/else validator, input storage or a plain
 * prompt's forward, and processRequest keeps advancing past menus without a prompt.
 * getMenuResponse turns the menu reached into reply text and marks the session inactive at a menu
 * with no forwards. The session carries the current menu id from one call to the next.
 */
package pyro.common.ussd;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import pyro.common.util.PyroLogger;

public class UssdMenuProcessor {
	
	private static PyroLogger log=PyroLogger.getLogger(UssdMenuProcessor.class);	
	
	private static MenuInfo defaultMenu=null;
	private static LinkedHashMap mappings=null;
	private static HashMap keyValues=null;
	
	private static boolean flag_init=false;
	
	public static void init(String filePath)
	{		
		try
		{
			PromptMappingParsar cp= new PromptMappingParsar();
			Object[] arr= cp.parsePromptMappingDocument(filePath);			
			
			mappings=(LinkedHashMap)arr[0];
			keyValues=(HashMap)arr[1];
			
			// Because insertion order is kept, the default is the first menu element; an empty
			// file makes next() throw, which is caught below and leaves flag_init false.
			defaultMenu=(MenuInfo)mappings.get(mappings.keySet().iterator().next());
			flag_init=true;
		}catch (Exception e) {
			log.info("UssdMenuProcessor: Exception in parsing xml file ..."+e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	public String processRequest(RequestInfo rInfo,Session session,InputAction ic,ValidationAction vc) throws Exception
	{		
		
		if(!flag_init)
		{
			throw new Exception("Exception UssdMenuProcessor not intialized ...");
		}
		
		String response="";
		MenuInfo menuInfoTemp=null;
		
		if(session.getPresentMenu()==null)
		{			
			session.setPresentMenu(defaultMenu.id);
			menuInfoTemp=defaultMenu;	
			boolean do_flag=true;
			
			// Advances until a menu with a prompt is reached; a null next menu marks the session
			// inactive and stops the loop.
			do{
				if(menuInfoTemp!=null)
				{
					if(menuInfoTemp.hasPrompt())
					{
						do_flag=false;	
					}
				}else {
					do_flag=false;
					session.setSession_active_status(false);
				}
				if(do_flag)
				{
					menuInfoTemp=getNextMenu(menuInfoTemp,rInfo, session,vc);	
				}				
			}while(do_flag);
			
			if(session.isSession_active_status())
			{
				response=getMenuResponse(menuInfoTemp,rInfo,session, ic);
				
				
				// Storing the shown menu's id means the user's next reply is applied to this menu.
				session.setPresentMenu(menuInfoTemp.id);				
			}
		}else {
			MenuInfo presentMenu=(MenuInfo)mappings.get(session.getPresentMenu());
			// The reply in ussdBody is applied to the menu shown on the previous request.
			menuInfoTemp=getNextMenu(presentMenu,rInfo, session,vc);
			
			if(menuInfoTemp!=null)
			{
				boolean do_flag=true;
				
				do{
					if(menuInfoTemp!=null)
					{
						if(menuInfoTemp.hasPrompt())
						{
							do_flag=false;	
						}
					}else {
						do_flag=false;
						session.setSession_active_status(false);
					}
					if(do_flag)
					{
						menuInfoTemp=getNextMenu(menuInfoTemp,rInfo, session,vc);	
					}				
				}while(do_flag);	
			}else {
				session.setSession_active_status(false);
			}
			
			if(session.isSession_active_status())
			{
				response=getMenuResponse(menuInfoTemp,rInfo,session, ic);				
				session.setPresentMenu(menuInfoTemp.id);
			}
		}
		
		// Time and count are updated whether or not the session ended on this request.
		session.setLastConnectedTime(new Date());
		session.setRequest_count(session.getRequest_count()+1);
		return response;
	}


	/**
	 * A menu with no forwards is terminal: its prompt is still returned, but the session is marked
	 * inactive. Class prompts go to a new instance of ia's runtime class, which needs an
	 * accessible no-argument constructor; otherwise the prompt text resolved by the parser is
	 * returned.
	 */
	private String getMenuResponse(MenuInfo mi,RequestInfo ci,Session session, InputAction ia) throws Exception {
		
		if(mi.forwards==null){	    	
			session.setSession_active_status(false);
		}

		if(mi.isClassInputPrompt)
		{
			InputAction inputAction= ia.getClass().newInstance();			
			return inputAction.getPrompt(mi.classInputPromptId,ci,session, keyValues);				
		}

		return mi.inputprompt;
	}


	/**
	 * Checks in priority order: class validation, parsed validator, stored input, then a plain
	 * prompt. The forward name found is looked up in this menu's forwards and the resulting menu
	 * id in mappings; a null at any step yields no next menu.
	 */
	private MenuInfo getNextMenu(MenuInfo mi,RequestInfo ci,Session session, ValidationAction va) throws Exception {
		MenuInfo mInfo=null;
	    
	    String forwardId=null;
	    
	    if(mi.isClassValidation)
	    {
	    	ValidationAction validationAction=va.getClass().newInstance();
	    	forwardId=validationAction.getForwardId(mi.classValidationId,ci,session,keyValues);
	    }else if(mi.validator!=null){
	        	// Works on a copy of the parsed validator shared by all sessions.
	        	Validator vl=mi.validator.getClone();
	        	forwardId=vl.getForward(ci.getUssdBody());	    		
	    }else if(mi.input!=null){
	    	session.putParameter(mi.input, ci.getUssdBody());
	    	
	    	if(mi.forwards!=null && mi.forwards.size()>0)
	    	{
	    		// Takes the first key the HashMap iterator yields; with a single forward that is
	    		// the one used, whatever its name.
	    		forwardId=(String)mi.forwards.keySet().iterator().next();
	    	}
	    	
	    }else if(mi.hasPrompt()){
	    	if(mi.forwards!=null && mi.forwards.size()>0)
	    	{
	    		forwardId=(String)mi.forwards.keySet().iterator().next();
	    	}
	    }
	    
	    if(forwardId!=null)
	    {
	    	String menuId=(String)mi.forwards.get(forwardId);
	    	mInfo=(MenuInfo)mappings.get(menuId); 	
	    }
		
		return mInfo;
	}

	
	
	
}
