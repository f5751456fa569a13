/*
 * Keeps values in a Hashtable keyed by caller objects, wrapping each in a CObject that carries a
 * timestamp. put stamps an entry with the current time and, when a positive limit is set, evicts
 * the entry with the oldest stamp first. get with forUpdate refreshes a stamp, and removeOlderThan
 * drops entries stamped before a cutoff. Multi-step operations synchronize on the map object
 * itself, as Hashtable's own methods do, so they exclude each other.
 */
package pyro.common.db.pool;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class ObjectCache {
	private Hashtable<Object,CObject> cache_map = new Hashtable<Object,CObject>();
	/**
	 * -1, or any value up to 0, means no limit; put only evicts when this is positive.
	 */
	private int max_count = -1;
	
	public ObjectCache() {}
	
	public ObjectCache(int max_count) {
		this.max_count = max_count;
	}
	
	public int getSize() {
		return cache_map.size();
	}
	
	/**
	 * When max_count is set and reached, a new key first evicts the entry with the oldest stamp.
	 */
	public void put(Object key, Object value) {
		CObject cObject = new CObject(value, new Date());
		synchronized (cache_map) {
			// Replacing an existing key never evicts: with max_count 3 and keys a, b and c
			// present, put(b, x) keeps 3 entries while put(d, x) first drops the oldest.
			if (max_count > 0 && cache_map.size() >= max_count && !cache_map.containsKey(key)) {
				Object oldest = null;
				for (Object k : cache_map.keySet()) {
					if (oldest == null || cache_map.get(k).getDate().before(cache_map.get(oldest).getDate()))
						oldest = k;
				}
				cache_map.remove(oldest);
			}
			cache_map.put(key, cObject);
		}
	}
	
	public Object get(Object key) {
		CObject cObject = cache_map.get(key);
		if (cObject != null) {
			return cObject.getObject();
		}
		return null;
	}
	
	/**
	 * With forUpdate true the stamp is reset to now, so the entry counts as newest for both
	 * eviction and removeOlderThan.
	 */
	public Object get(Object key, boolean forUpdate) {
		CObject cObject = cache_map.get(key);
		if (cObject != null) {
			if(forUpdate) {
				cObject.setDate(new Date());
			}
			return cObject.getObject();
		}
		return null;
	}
	
	public ArrayList getValueList() {
		ArrayList list = new ArrayList();
		synchronized (cache_map) {
			Iterator<CObject> iterator = cache_map.values().iterator();
			while(iterator.hasNext()) {
				CObject cObject = iterator.next();
				list.add(cObject.getObject());
			}
		}
		return list;
	}
	
	public Object remove(Object key) {
		try {
			return cache_map.remove(key);
		} catch (Exception e) {}
		return null;
	}
	
	public void removeAll() {
		cache_map = new Hashtable<Object,CObject>();
	}
	
	public int removeOlderThan(Date date) {
		long time = date.getTime();
		return removeInternal(time);
	}
	
	/**
	 * The cutoff is now minus the given seconds; with 60, an entry stamped more than a minute ago
	 * is removed.
	 */
	public int removeOlderThan(int seconds) {
		int ms = seconds * 1000;
		long time = new Date().getTime();
		time = time - ms;
		return removeInternal(time);
	}
	
	private int removeInternal(long time) {
		int removed_count = 0;
		
		Set<Object> keys	= cache_map.keySet();
		
		// copy the keys first, holding the map's lock, so entries can be removed while walking them
		ArrayList key_list = new ArrayList();
		synchronized (cache_map) {
			for (Object key : keys) {
				key_list.add(key);
			}
		}
		
		for (int i=0; i<key_list.size(); i++) {
			Object key = key_list.get(i);
			CObject cObject = cache_map.get(key);
			if(cObject != null) {
				// Only strictly earlier stamps are removed; an entry stamped exactly at the cutoff
				// stays.
				if(cObject.getDate().getTime() < time) {
					try {
						Object resp = cache_map.remove(key);
						if(resp != null)
							removed_count++;
					} catch (Exception e) {}
				}
			}
		}
		
		return removed_count;
	}
}
