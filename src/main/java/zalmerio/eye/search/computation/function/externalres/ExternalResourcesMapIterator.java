/*
 * Wraps an entry iterator so that a missing iterator acts as empty, remembers the entry most
 * recently returned, and carries a SearchDataDoFinalRequest alongside the iteration for whoever
 * consumes the entries.
 */
package zalmerio.eye.search.computation.function.externalres;

import java.util.Iterator;
import java.util.Map.Entry;

import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;

public class ExternalResourcesMapIterator implements Iterator<Entry<Object, Object>> {
	
	protected Iterator<Entry<Object, Object>> iter = null;
	protected Entry<Object, Object> lastEntry = null;
	protected SearchDataDoFinalRequest finalRequest = null;
	
	public ExternalResourcesMapIterator() {
		super();
	}
	
	public ExternalResourcesMapIterator(Iterator<Entry<Object, Object>> iter) {
		super();
		this.iter = iter;
	}
	
	@Override
	public boolean hasNext() {
		return iter == null ? false : iter.hasNext();
	}

	@Override
	public Entry<Object, Object> next() {
		// With no wrapped iterator this returns null instead of throwing, and lastEntry is
		// overwritten on every call.
		lastEntry = iter == null ? null : iter.next();
		return lastEntry;
	}

	@Override
	public void remove() {
		
	}
	
	/**
	 * Returns the entry from the latest next call; passing true also clears it, so a later call
	 * returns null until next runs again.
	 */
	public Entry<Object, Object> getLastEntry(boolean clearLastEntry) {
		Entry<Object, Object> result = lastEntry;
		if (clearLastEntry)
			lastEntry = null;
		return result;
	}

	public SearchDataDoFinalRequest getFinalRequest() {
		return finalRequest;
	}

	public void setFinalRequest(SearchDataDoFinalRequest finalRequest) {
		this.finalRequest = finalRequest;
	}
}
