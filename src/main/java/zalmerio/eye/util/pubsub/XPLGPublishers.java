/*
 * Process-wide registry that maps string keys to wrapped publishers, reached through the lazily
 * created getInstance singleton. Publishers are kept in a ConcurrentHashMap as
 * XPLGPublisherWrapper entries keyed by the wrapper's own key. getPublisher unwraps on lookup and
 * returns null for unknown keys.
 */
package zalmerio.eye.util.pubsub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XPLGPublishers {

	private static XPLGPublishers current = null;
	protected Map<String, XPLGPublisherWrapper> publishers = null;
	public XPLGPublishers() {
		publishers = new ConcurrentHashMap<String, XPLGPublisherWrapper>();
	}
	
	public static XPLGPublishers getInstance(){
		// The instance is created under the class lock, and the second null check stops two
		// threads that both saw null from building two registries.
		if (current == null) {
			synchronized (XPLGPublishers.class) {
				if (current == null) {
					XPLGPublishers tmp = new XPLGPublishers();
					current = tmp;
				}
			}
		}

		return current;
	}
	
	public XPLGPublisher getPublisher(String key) {
		XPLGPublisher result = null;
		// A null key makes ConcurrentHashMap.get throw NullPointerException.
		XPLGPublisherWrapper wrapper = publishers.get(key);
		if(wrapper != null) {
			result = wrapper.getPublisher();
		}
		return result;
	}
	
	public void addPublisher(String key,  XPLGPublisher publisher) {
		addPublisher(new XPLGPublisherWrapper(publisher, key));
	}
	
	public void addPublisher(XPLGPublisherWrapper wrapper) {
		// put replaces any publisher already registered under the same key, and the replaced one
		// is not closed here.
		publishers.put(wrapper.getKey(), wrapper);
	}
	
	public Collection<XPLGPublisherWrapper> getAllPublishersWrappers() {
		// Returns a copy of the map's values, so callers can iterate it while publishers are being
		// added.
		return new ArrayList<XPLGPublisherWrapper>(publishers.values());
	}
}
