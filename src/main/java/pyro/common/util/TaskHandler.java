/*
 * Runnable that passes its stored object and action type to an ActionHandler, then logs the
 * elapsed milliseconds prefixed with the given header.
 */
package pyro.common.util;

public class TaskHandler implements Runnable {

	/**
	 * Creating this logger when the class loads runs PyroLogger's setup if no PyroLogger has been
	 * built yet.
	 */
	private static PyroLogger log = PyroLogger.getLogger(TaskHandler.class);
	
	private String log_header; 
	private ActionHandler handler;
	private Object object;
	private int action_type;
	
	public TaskHandler(String log_header, Object object, int action_type, ActionHandler handler) {
		
		this.log_header = log_header;
		this.object = object;
		this.action_type = action_type;
		this.handler = handler;
	}
	
	/**
	 * Passes the object and action type to the handler and logs the time taken.
	 */
	public void run() {
		
		try {
		
			long req_time = System.currentTimeMillis();

			handler.processRequest(object, action_type);
			
			log.info(log_header + " TaskHandler time : " + (System.currentTimeMillis() - req_time) + " ms, processing in TaskHandler ..");

		} catch(Exception e) {
			// Exceptions are caught and logged, so the running thread survives; the elapsed time
			// is logged only on success.
			log.error("Exception in TaskHandler:run ..." + e.getMessage());
			log.printStackTrace(e);
		}
	}

}
