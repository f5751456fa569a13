/*
 * Runs submitted tasks on one shared cached pool that reuses idle threads and adds new ones when
 * none are free.
 */
package pyro.common.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadManager  {

	private static ExecutorService exec = Executors.newCachedThreadPool();
	
	public ThreadManager(){
		
	}
	
	public static void execute(Runnable r){
		exec.execute(r);
	}

	

}
