/*
 * Process-wide static registry of services by name, kept in three maps chosen by type at
 * registration; getService searches all three, the typed getters only their own.
 */
package pyro.common.service;

import java.util.HashMap;

public class ServiceManager {

	private  static HashMap<String, PyroService>  map = new HashMap<String, PyroService>();
	private  static HashMap<String, QueueService> map_queue = new HashMap<String, QueueService>();
	private  static HashMap<String, HttpService> map_http = new HashMap<String, HttpService>();
	
	public ServiceManager (){
		
	}
	
	public  static void addService(String name, PyroService ps){
		if(ps!=null){
			// Tested first, so a service that is both HttpService and QueueService lands only in
			// the HTTP map; null is ignored and a reused name replaces the entry.
			if( ps instanceof HttpService){ 
				map_http.put(name, (HttpService) ps);
			}else if(ps instanceof QueueService){
				map_queue.put(name, (QueueService) ps);
			}else{
				map.put(name, ps);
			}
		}
	}

	 public   static PyroService getService(String name){
		PyroService ps =  map.get(name);
		if(ps==null)ps = map_queue.get(name);
		if(ps==null)ps = map_http.get(name);
		return ps;
	 }
	 
	 public   static QueueService getQueueService(String name){
		return map_queue.get(name);
	 }

	 public   static HttpService getHttpService(String name){
		return map_http.get(name);
	 } 


}
