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

		Thread.sleep(5);
		Date cutoff = new Date();
		Thread.sleep(5);
		assertEquals("1", cache.get("a", true));

		assertEquals(1, cache.removeOlderThan(cutoff));
		assertEquals("1", cache.get("a"));
		assertNull(cache.get("b"));
		assertEquals(1, cache.getSize());
	}
}
