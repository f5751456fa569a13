/*
 * Base class for queue-fed services: each instance owns one unbounded queue that putInQueue fills
 * and getQueue exposes, and subclasses supply start.
 */
package pyro.common.service;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import pyro.common.util.PyroLogger;

public abstract class QueueServiceHandler implements QueueService{

	private static PyroLogger log = PyroLogger.getLogger(QueueServiceHandler.class);

	protected LinkedBlockingQueue queue = new LinkedBlockingQueue();

	@Override
	public String getName() {
		return getClass().getName();
	}

	@Override
	public BlockingQueue getQueue() {
		return queue;
	}

	@Override
	public void putInQueue(Object object) {
		try {
			// The queue is unbounded, so put does not wait for space; if the thread is
			// interrupted, the object is only logged and not queued.
			queue.put(object);
		} catch (InterruptedException e) {
			log.error("putInQueue:" + e.getMessage());
			e.printStackTrace();
		}
	}

	public abstract void start();
}
