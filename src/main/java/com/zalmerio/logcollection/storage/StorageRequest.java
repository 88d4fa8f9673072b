/*
 * Groups LocationInfoWrapper objects for one storage operation, keyed by wrapper type, together
 * with a timestamp. Adding a wrapper whose type is already present merges it into the existing one
 * unless override is set, in which case it replaces it.
 */
package com.zalmerio.logcollection.storage;

import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.LocationInfoWrapper;

import java.util.HashMap;
import java.util.Iterator;

public class StorageRequest {
	protected HashMap  wrappers   = new HashMap();
	protected long     time;
	
	public void addLocationInfoWrapper(LocationInfoWrapper wrapper){
		addLocationInfoWrapper(wrapper, false);
	}
	public void addLocationInfoWrapper(LocationInfoWrapper wrapper, boolean override){
		if(wrapper != null){
			LocationInfoWrapper w = (LocationInfoWrapper)wrappers.get(wrapper.getType());
			if(override || w == null) {
				wrappers.put(wrapper.getType(), wrapper);
			} else {
				w.merge(wrapper);
			}
		}
	}
	
	/**
	 * Returns the live map, so changes made through it affect this request.
	 */
	public HashMap getWrappers() {
		return wrappers;
	}
	
	public void setWrappers(HashMap wrappers) {
		this.wrappers = wrappers;
	}
	/**
	 * Matches on the wrapper's own action first and then on its LocationInfo's action. If several
	 * wrappers match, which one is returned depends on HashMap iteration order. If none match, the
	 * result is null.
	 */
	public LocationInfoWrapper getWrapperByAction(String action) {
		Iterator it = wrappers.values().iterator();
		LocationInfoWrapper wrapper = null;
		while(it.hasNext()) {
			wrapper = (LocationInfoWrapper)it.next();
			if(wrapper.getAction() != null && wrapper.getAction().equals(action)) {
				return wrapper;
			}
			LocationInfo info = wrapper.getLocationInfo();
			if(info != null && info.getAction() != null && info.getAction().equals(action)) {
				return wrapper;
			}
		}
		return null;
	}
	
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
