/*
 * Holds per-user USSD state between requests: the id of the menu shown last, an active flag,
 * request count, last contact time and collected parameters. Parameters live in one string of
 * key=value pairs joined by '~', which putParameter edits in place and getParameter scans; array
 * values are packed into a single parameter with "+*" between elements. UssdMenuProcessor reads
 * the present menu on each request and updates the time and count.
 */
package pyro.common.ussd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

public class Session implements Serializable {

	private String SESSION_ID;
	private Date lastConnectedTime=new Date();
	private boolean session_active_status=true;
	private int request_count=0;

	private String presentMenu=null;
	
	private String parametersText=null; 
	private RequestInfo rInfo=null;
	private String msisdnStatus="-1";
	
	HashMap temMap=null;
	
	
	public Session(String _SESSION_ID) {
		this.SESSION_ID= _SESSION_ID;
	}
	
	
	public String getSESSION_ID() {
		return SESSION_ID;
	}
	public Date getLastConnectedTime() {
		return lastConnectedTime;
	}
	public void setLastConnectedTime(Date lastConnectedTime) {
		this.lastConnectedTime = lastConnectedTime;
	}
	public boolean isSession_active_status() {
		return session_active_status;
	}
	public void setSession_active_status(boolean session_active_status) {
		this.session_active_status = session_active_status;
	}
	public int getRequest_count() {
		return request_count;
	}
	public void setRequest_count(int request_count) {
		this.request_count = request_count;
	}

	public String getPresentMenu() {
		return presentMenu;
	}
	public void setPresentMenu(String presentMenu) {
		this.presentMenu = presentMenu;
	}


	/**
	 * Rejects values containing '=' or '~' because those characters delimit the stored text; a
	 * null value is written as the text "null". Example: with "amount=5~acct=7",
	 * putParameter("acct","9") rebuilds "amount=5~acct=9", while putParameter("pin","1") appends
	 * "~pin=1".
	 */
	public void putParameter(String key,String value) throws Exception 
	{
		
		if(value!=null && (value.contains("=") || value.contains("~") ) )
			throw new Exception("INVALID INPUT");
		
		if(parametersText==null )
		{
			parametersText= key +"="+ value;
		}else {
			
			String key_search= key + "=";
			
			// The leading '~' lets a key at the start match like later ones, and requiring "~key="
			// stops key "acct" from matching "myacct=3".
			if(("~" + parametersText).contains("~" + key_search))
			{
				String parametersTextNew="";
				String[] arr= parametersText.split("~");
				
				for(int i=0;i<arr.length;i++)
				{
					String token=arr[i];
					if(token.startsWith(key_search))
					{
						token=key+"="+ value;	
					}
					if(i>0)
					{
						token="~"+token;
					}
					parametersTextNew=parametersTextNew + token;				
				}				
				parametersText=parametersTextNew;
			}else {
				
				parametersText= parametersText + "~" +key +"="+ value;
			}
		}
		System.out.println("putParameter : Key : " + key + " : Value : " + value);
	}
	 
	/**
	 * Returns the text after "key=" in the first matching pair, or null when no parameters are
	 * stored or the key is absent.
	 */
	public String getParameter(String key)
	{
		String key_search= key + "="; 
		if(parametersText!=null)
		{					
			String[] arr= parametersText.split("~");
			
			for(int i=0;i<arr.length;i++)
			{
				String token=arr[i];
				if(token.startsWith(key_search))
				{
					String value= token.substring(key_search.length());
					System.out.println("Key : " + key + " : Value : " + value);
					return value;
				}				
			}			
		}		
	
		return null;
	}
	
	/**
	 * Joins elements with "+*"; at least one element is needed, since an empty array throws
	 * ArrayIndexOutOfBoundsException, and the joined value still passes putParameter's '=' and '~'
	 * check.
	 */
	public void putParameter_Array(String key,String[] arr) throws Exception 
	{
	
		String value=arr[0];
		
		for(int i=1;i<arr.length;i++)
		{
			value=value+"+*"+arr[i];	
		}		
		
		putParameter(key,value);
	}

	public String[] getParameter_Array(String key)
	{
		String value= getParameter(key);
		
		if(value!=null)
		{
			ArrayList list=new ArrayList();
			
			// StringTokenizer treats '+' and '*' each as a delimiter and drops empty tokens, so
			// "a+*b" gives [a, b] and an element containing either character splits further.
			StringTokenizer st=new StringTokenizer(value,"+*");
			while (st.hasMoreTokens()) {
				list.add(st.nextToken());
			}
			String[] arr=new String[list.size()];
			list.toArray(arr);
			return arr;
		}
		
		return null;
	}
	
	
	public String getParametersText() {
		return parametersText;
	}
	
	public void setParametersText(String parametersText) {
		this.parametersText = parametersText;
	}
	public String getMsisdnStatus() {
		return msisdnStatus;
	}
	public void setMsisdnStatus(String msisdnStatus) {
		this.msisdnStatus = msisdnStatus;
	}
	public void setRequestInfo(RequestInfo rInfo) {
		this.rInfo=rInfo;
	}
	
	public String toString()
	{
		return SESSION_ID+":"+presentMenu+":"+parametersText;
		
	}


	public void setTempObject(HashMap map) {
		temMap=map;
	}
	
	public HashMap getTempObject() {
		return temMap;
	}
	
}
