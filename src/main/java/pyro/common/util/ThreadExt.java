/*
 * Thread subclass holding a timestamp that is set at construction and replaced with the current
 * time by updateListWorkingTime.
 */
package pyro.common.util;

import java.util.Date;

/**
 * Custom Thread class 
 */
public class ThreadExt extends Thread {
	
	private Date listWorkingTime= new Date();

	public Date getListWorkingTime() {
		return listWorkingTime;
	}

	public void updateListWorkingTime() {
		listWorkingTime= new Date() ;
	}
	
	
	
}
