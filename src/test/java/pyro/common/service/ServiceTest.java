/*
 * Checks three things. ServiceManager files services by kind, so each typed getter returns only a
 * service of its kind while getService returns any of them. A QueueServiceHandler's queue delivers
 * what putInQueue adds. A TaskHandler run on ThreadManager calls its ActionHandler with its object
 * and action type.
 */
package pyro.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import pyro.common.http.HttpRequestHandler;
import pyro.common.util.ActionHandler;
import pyro.common.util.TaskHandler;

public class ServiceTest {

	/**
	 * Collects results from pool threads; the tests poll it with a timeout so a lost result fails
	 * instead of hanging.
	 */
	static BlockingQueue<Object> done = new LinkedBlockingQueue<Object>();

	static class Worker extends QueueServiceHandler {
		public void start() {
			ThreadManager.execute(new Runnable() {
				public void run() {
					try {
						// take blocks until something is put; an interrupt ends the worker
						// quietly.
						done.add("took " + getQueue().take());
					} catch (InterruptedException e) {
					}
				}
			});
		}
	}

	@Test
	public void servicesAreFiledByKind() {
		HttpRequestHandler http = new HttpRequestHandler() {
			public String processRequest(String m, String url, HashMap<String, String> params) {
				return null;
			}
		};
		Worker queue = new Worker();
		PyroService plain = new PyroService() {
			public String getName() {
				return "plain";
			}
		};
		ServiceManager.addService("http", http);
		ServiceManager.addService("queue", queue);
		ServiceManager.addService("plain", plain);

		assertSame(http, ServiceManager.getHttpService("http"));
		assertSame(queue, ServiceManager.getQueueService("queue"));
		// Asked for a name filed under another kind, the typed getters return null.
		assertNull(ServiceManager.getQueueService("http"));
		assertNull(ServiceManager.getHttpService("plain"));
		assertSame(plain, ServiceManager.getService("plain"));
		assertSame(queue, ServiceManager.getService("queue"));
		assertSame(http, ServiceManager.getService("http"));
	}

	@Test
	public void queueServiceReceivesWhatIsPut() throws Exception {
		Worker w = new Worker();
		w.start();
		w.putInQueue("job 1");
		assertEquals("took job 1", done.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void taskHandlerRunsItsActionOnAPooledThread() throws Exception {
		// The action type 3 and the object "sub 555" are handed to the ActionHandler, as the
		// recorded "3 sub 555" shows.
		ThreadManager.execute(new TaskHandler("t1", "sub 555", 3, new ActionHandler() {
			public void processRequest(Object obj, int actionType) {
				done.add(actionType + " " + obj);
			}
		}));
		assertEquals("3 sub 555", done.poll(5, TimeUnit.SECONDS));
	}
}
