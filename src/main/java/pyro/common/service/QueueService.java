/*
 * A named service fed through a blocking queue that callers fill.
 */
package pyro.common.service;

import java.util.concurrent.BlockingQueue;

public interface QueueService extends PyroService {
	
	public BlockingQueue getQueue();
	public void putInQueue(Object obj);
}
