/*
 * Tracks objects reported as started and as finished in two lists. The pending count is the
 * difference in list sizes, and the pending list is built by equals membership.
 */
package pyro.common.util;

import java.util.ArrayList;

public class QueueCalculator {

	private ArrayList processing_list = new ArrayList(); 
	private ArrayList completed_list = new ArrayList(); 
	
	public void processing(Object object) {
		processing_list.add(object);
	}
	
	public void completed(Object object) {
		completed_list.add(object);
	}
	
	public int getPendingCount() {
		return processing_list.size() - completed_list.size();
	}
	
	public void reset() {
		processing_list = new ArrayList(); 
		completed_list = new ArrayList(); 
	}
	
	public ArrayList getPendingList() {
		
		ArrayList pending_list = new ArrayList(); 
		
		// The two results can disagree when there are duplicates: processing A twice and
		// completing it once gives a count of 1 but an empty list.
		for(int i=0;i<processing_list.size();i++) {
			Object object = processing_list.get(i);
			
			if(!completed_list.contains(object)) {
				pending_list.add(object);
			}
		}
		
		return pending_list;
	}
}
