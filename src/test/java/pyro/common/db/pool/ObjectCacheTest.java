/*
 * Tests ObjectCache: put, get, remove and value listing. removeOlderThan evicts by age but keeps
 * entries restamped by get(key, true). A full cache evicts its oldest entry when a new key
 * arrives. Eviction and listing must also work while another thread keeps writing.
 */
package pyro.common.db.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class ObjectCacheTest {

	@Test
	public void entryRestampedByGetForUpdateSurvivesEviction() throws Exception {
		ObjectCache cache = new ObjectCache();
		cache.put("a", "1");
		cache.put("b", "2");
		cache.put("c", "3");
		assertEquals("1", cache.get("a"));
		assertTrue(cache.getValueList().containsAll(java.util.Arrays.asList("1", "2", "3")));
		cache.remove("c");
		assertNull(cache.get("c"));

		// The 5 ms sleeps place the cutoff after all three puts but before the restamping get.
		Thread.sleep(5);
		Date cutoff = new Date();
		Thread.sleep(5);
		assertEquals("1", cache.get("a", true));

		// Only b goes: a was restamped after the cutoff, and c was already removed.
		assertEquals(1, cache.removeOlderThan(cutoff));
		assertEquals("1", cache.get("a"));
		assertNull(cache.get("b"));
		assertEquals(1, cache.getSize());
	}

	@Test
	public void fullCacheEvictsTheOldestEntryForANewKey() throws Exception {
		// Capacity 2.
		ObjectCache cache = new ObjectCache(2);
		cache.put("a", "1");
		Thread.sleep(5);
		cache.put("b", "2");
		Thread.sleep(5);
		// Adding c to the full cache evicts a, the oldest entry. Putting c again only replaces its
		// value, so b stays.
		cache.put("c", "3");
		cache.put("c", "4");
		assertEquals(2, cache.getSize());
		assertNull(cache.get("a"));
		assertEquals("2", cache.get("b"));
		assertEquals("4", cache.get("c"));
	}

	@Test
	public void evictionAndValueListRunWhileAnotherThreadPuts() throws Exception {
		final ObjectCache cache = new ObjectCache();
		for (int i = 0; i < 1000; i++)
			cache.put(i, i);
		Thread writer = new Thread() {
			public void run() {
				// The writer keeps about 1000 entries: each put is followed by removal of the key
				// 1000 lower.
				for (int i = 1000; !isInterrupted(); i++) {
					cache.put(i, i);
					cache.remove(i - 1000);
				}
			}
		};
		writer.start();
		try {
			for (int n = 0; n < 200; n++) {
				// The numeric form must remove nothing from entries just put. Neither call may
				// fail while the writer changes the cache.
				assertEquals(0, cache.removeOlderThan(3600));
				assertTrue(cache.getValueList().size() >= 1000);
			}
		} finally {
			writer.interrupt();
			writer.join();
		}
	}
}
