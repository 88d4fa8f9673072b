/*
 * Base store shared by the tag managers. taggingMap holds tag objects under their lower-cased key,
 * and tagToSourcesMap maps a source type to tag keys and each tag key to the set of source keys
 * that use it. Adding a tag and attaching a source are separate steps, and getTagsBySourceType
 * joins the two maps, returning only tags still present in taggingMap. Each Hashtable is
 * thread-safe per call, and compound steps lock the map or set they touch.
 */
package zalmerio.eye.tagging;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class TagManager {
	protected final Logger log
        = Logger.getLogger(getClass());
	protected long lastUpdateTime = -1;
	protected boolean needToSave = false;
	protected Hashtable<String, ZalmeRioTag> taggingMap = new Hashtable<String, ZalmeRioTag>();
	
	protected Hashtable<String, Hashtable<String, HashSet<String>>> tagToSourcesMap = new Hashtable<String, Hashtable<String,HashSet<String>>>();
	
	public void init() {
		
	}
	
	public ZalmeRioTag getZalmeRioTag(String key) {
		// Lower-cases the key, so lookups ignore case; a null key throws NullPointerException.
		return taggingMap.get(key.toLowerCase());
	}
	
	public Map<String, ZalmeRioTag> getAllTags() {
		HashMap<String, ZalmeRioTag> map;
		
		synchronized(taggingMap) {
			// Copies under the map's lock so callers can iterate while other threads add or remove
			// tags.
			map = new HashMap<String, ZalmeRioTag>(taggingMap);
		}
		
		return map;
	}
	
	public boolean addZalmeRioTag(ZalmeRioTag tag, boolean override) throws Exception {
		if ((tag == null) || tag.isSystem()) {
			return false;
		}
		
		synchronized(taggingMap) {
			// Lookup and put share one lock, so when two threads add the same key with override
			// false, only one succeeds.
			ZalmeRioTag prevTag = getZalmeRioTag(tag.getKey());
			if ((prevTag != null) && (!override)) {
				return false;
			}
			
			taggingMap.put(tag.getKey().toLowerCase(), tag);
			needToSave = true;
		}
		
		return true;
	}
	
	public boolean removeZalmeRioTag(ZalmeRioTag tag) throws Exception {
		if ((tag == null) || tag.isSystem()) {
			return false;
		}
		
		synchronized(taggingMap) {
			taggingMap.remove(tag.getKey().toLowerCase());
		}
		
		return true;
	}
	
	public boolean addZalmeRioTagSource(ZalmeRioTag tag, String sourceType, String sourceKey) throws Exception {
		if (tag == null) {
			return false;
		}
		
		if ((sourceType == null) || (sourceKey == null)) {
			return false;
		}
		
		// Double-checked creation: the first get avoids locking when the inner table exists, and
		// the second get inside the lock keeps two threads from installing different tables.
		Hashtable<String, HashSet<String>> table = tagToSourcesMap.get(sourceType);
		if (table == null) {
			synchronized(tagToSourcesMap) {
				table = tagToSourcesMap.get(sourceType);
				if (table == null) {
					table = new Hashtable<String, HashSet<String>>();
					tagToSourcesMap.put(sourceType, table);
				}
			}
		}
		
		// Sources are filed under the tag's key as returned, not lower-cased; getTagsBySourceType
		// later resolves that key through the case-insensitive lookup.
		String key = tag.getKey();
		HashSet<String> set = table.get(key);
		if (set == null) {
			synchronized(table) {
				set = table.get(key);
				if (set == null) {
					set = new HashSet<String>();
					table.put(key, set);
				}
			}
		}
		
		synchronized(set) {
			set.add(sourceKey);
		}
		
		return true;
	}
	
	public void removeZalmeRioTagSource(String tag, String sourceType, String sourceKey, boolean removeTagIfEmpty) throws Exception {
		if (tag == null) {
			return;
		}
		
		if ((sourceType == null) || (sourceKey == null)) {
			return;
		}
		
		Hashtable<String, HashSet<String>> table = tagToSourcesMap.get(sourceType);
		if (table == null) {
			return;
		}
		
		String key = tag;
		HashSet<String> set = table.get(key);
		if (set == null) {
			return;
		}

		// Removal and the empty check run under the set's lock; with removeTagIfEmpty, the
		// now-empty set is unlinked from the source type's table.
		synchronized(set) {
			set.remove(sourceKey);
			if (removeTagIfEmpty) {
				if (set.isEmpty()) {
					table.remove(key);
				}
			}
		}
	}
	
	public Set<String> getSourcesByTag(String tag, String sourceType) {
		Hashtable<String, HashSet<String>> table = tagToSourcesMap.get(sourceType);
		if (table == null) {
			return null;
		}
		
		HashSet<String> set = table.get(tag);
		if (set == null) {
			return null;
		}
		
		synchronized(set) {
			// Returns a copy, or null when the source type or tag is unknown, so callers must
			// handle null.
			return new HashSet<String>(set);
		}
	}
	
	public Map<String, ZalmeRioTag> getTagsBySourceType(String sourceType) {
		Hashtable<String, HashSet<String>> table = tagToSourcesMap.get(sourceType);
		// Returns null, not an empty map, for an unknown or empty source type.
		if ((table == null) || (table.isEmpty())) {
			return null;
		}
		
		HashMap<String, ZalmeRioTag> map = new HashMap<String, ZalmeRioTag>();
		synchronized (table) {
			Iterator<String> iter = table.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				ZalmeRioTag tag = getZalmeRioTag(key);
				// Skips keys whose tag is no longer in taggingMap, since removeZalmeRioTag leaves
				// source entries in place.
				if (tag == null) {
					continue;
				}
				
				map.put(key, tag);
			}
		}
			
		return map;
	}
}
