/*
 * Cache entry that wraps one SearchDataCacheRep plus further reps grouped by their computation
 * step, with store and access timestamps in epoch milliseconds. updateStoreTime stamps both times
 * with the same instant, while updateAccessTime moves only the access time.
 */
package zalmerio.eye.search.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchDataCacheComputationWrapper implements Serializable
{
	private static final long serialVersionUID = 7026382558910611295L;
	
	protected SearchDataCacheRep cacheRep = null;
	/**
	 * Created lazily on the first accepted rep; the key is the computation step and the value
	 * keeps reps in the order they were added.
	 */
	protected Map<Long, List<SearchDataCacheRep>> slotsListsMap = null;
	/**
	 * -1 means the time was never stamped.
	 */
	protected long accessTime = -1;
	protected long storeTime = -1;
	
	public long getAccessTime()
	{
		return accessTime;
	}
	
	public void setAccessTime(long accessTime)
	{
		this.accessTime = accessTime;
	}
	
	public long getStoreTime()
	{
		return storeTime;
	}
	
	public void setStoreTime(long storeTime)
	{
		this.storeTime = storeTime;
	}

	public void updateStoreTime()
	{
		long now = System.currentTimeMillis();
		setStoreTime(now);
		setAccessTime(now);
	}
	
	public void updateAccessTime()
	{
		setAccessTime(System.currentTimeMillis());
	}

	public void addSlotComputationSer(SearchDataCacheRep ser)
	{
		// A null rep, a rep without a computation, or a step of zero or less is dropped silently,
		// so every key in the map is a positive step.
		if (ser == null || ser.getComputationSer() == null ||
				ser.getComputationSer().getStep() <= 0) return;

		if (slotsListsMap == null) {
			slotsListsMap = new HashMap<Long, List<SearchDataCacheRep> >();
		}
		
		// Look up the list for this step and create it on a miss; two reps with step 60000 end up
		// in one list, in insertion order.
		List<SearchDataCacheRep> list =
			slotsListsMap.get(new Long(ser.getComputationSer().getStep()));
		if (list == null) {
			list = new ArrayList<SearchDataCacheRep>();
			slotsListsMap.put(new Long(ser.getComputationSer().getStep()), list);
		}
		list.add(ser);
	}

	public SearchDataCacheRep getCacheRep()
	{
		return cacheRep;
	}

	public void setCacheRep(SearchDataCacheRep cacheRep)
	{
		this.cacheRep = cacheRep;
	}
	
}
