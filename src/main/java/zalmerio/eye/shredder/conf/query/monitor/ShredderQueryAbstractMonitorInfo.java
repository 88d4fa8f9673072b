/*
 * Base for monitor queries. It holds a set of monitor ids, a cap on kept events, a free-text time
 * frame and a search query key. The key is the type name plus what appendKey adds, which here is
 * nothing. Copies get their own id set, and isUsingIndexRef reports false.
 */
package zalmerio.eye.shredder.conf.query.monitor;

import java.util.HashSet;

import zalmerio.eye.shredder.conf.query.ShredderQueryInfo;

public abstract class ShredderQueryAbstractMonitorInfo extends ShredderQueryInfo {

	private static final long serialVersionUID = -6903211121620319021L;

	protected String searchQueryKey = "";
	
	// -1 to keep all events, 0 to keep none, any other positive number to keep the most recent, default is -1
	protected int maxEventsToKeep = -1;
	
	// The FreeText time frame under which the matching events will be filtered 
	protected String timeFrame = null;

	/**
	 * Ids are added, removed and tested through the methods below. getMonitorsIds returns this
	 * live set, not a copy.
	 */
	protected HashSet<String> monitorsIds = new HashSet();
	
	public int getMaxEventsToKeep() {
		return maxEventsToKeep;
	}

	public void setMaxEventsToKeep(int maxEventsToKeep) {
		this.maxEventsToKeep = maxEventsToKeep;
	}

	public String getTimeFrame() {
		return timeFrame;
	}

	public void setTimeFrame(String timeFrame) {
		this.timeFrame = timeFrame;
	}

	public void addMonitor(String monitorId) {
		monitorsIds.add(monitorId);
	}
	
	public boolean removeMonitor(String monitorId) {
		return monitorsIds.remove(monitorId);
	}
	
	public boolean containsMonitor(String monitorId) {
		return monitorsIds.contains(monitorId);
	}

	public HashSet<String> getMonitorsIds() {
		return monitorsIds;
	}

	/**
	 * With the empty appendKey, every instance of one subclass yields the same key, e.g.
	 * "SimpleMonitor".
	 */
	@Override
	public String getCurrentKey()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(getType());
		appendKey(sb);
		return sb.toString();
	}

	protected void appendKey(StringBuilder sb) {

	}

	/**
	 * Copies the id set so a clone can gain or lose monitors without touching the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		ShredderQueryAbstractMonitorInfo cloned = (ShredderQueryAbstractMonitorInfo) super.clone();
		if (cloned != null) {
			cloned.monitorsIds = (HashSet<String>) monitorsIds.clone();
		}
		return cloned;
	}

	public String getSearchQueryKey() {
		return searchQueryKey;
	}

	public void setSearchQueryKey(String searchQueryKey) {
		this.searchQueryKey = searchQueryKey;
	}
	
	@Override
	public boolean isUsingIndexRef()
	{
		return false;
	}
}
