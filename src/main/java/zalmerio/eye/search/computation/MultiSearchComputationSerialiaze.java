/*
 * Serializable holder for a cached computation result: a time range and step, each -1 until set, a
 * map from source keys to cached serializable values, and one data payload. addSourceCache() and
 * getSourceCache() read and write that map directly, and getSourceCache() returns null for an
 * unknown key.
 */
package zalmerio.eye.search.computation;

import java.io.Serializable;
import java.util.HashMap;

public class MultiSearchComputationSerialiaze implements Serializable {

	/**
	 * Fixed so that instances already stored still deserialize; changing it makes them unreadable.
	 */
	private static final long serialVersionUID = -9138622085445991515L;

	protected long startTime = -1;
	protected long endTime = -1;
	protected long step = -1;
	/**
	 * Raw map: setSourceToCache() can replace it with one holding non-serializable entries.
	 */
	protected HashMap sourceToCache = new HashMap();

	protected Serializable data;

	public MultiSearchComputationSerialiaze() {
		super();
	}

	public MultiSearchComputationSerialiaze(long startTime, long endTime, long step) {
		super();
		this.startTime = startTime;
		this.endTime = endTime;
		this.step = step;
	}

	public void addSourceCache(Serializable key, Serializable ser) {
		sourceToCache.put(key, ser);
	}

	public Object getSourceCache(Object key) {
		return sourceToCache.get(key);
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getStep() {
		return step;
	}

	public void setStep(long step) {
		this.step = step;
	}

	public HashMap getSourceToCache() {
		return sourceToCache;
	}

	public void setSourceToCache(HashMap sourceToCache) {
		this.sourceToCache = sourceToCache;
	}

	public Serializable getData() {
		return data;
	}

	public void setData(Serializable data) {
		this.data = data;
	}

	
}
