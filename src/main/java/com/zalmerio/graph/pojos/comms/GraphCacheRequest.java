package com.zalmerio.graph.pojos.comms;

import com.zalmerio.graph.enums.CacheType;

import java.util.Collection;

/**
 * Names the caches of a graph service to clear.
 */
public class GraphCacheRequest {
	private Collection<CacheType> cacheTypes;

	public GraphCacheRequest() {
	}

	public GraphCacheRequest(Collection<CacheType> cacheTypes) {
		this.cacheTypes = cacheTypes;
	}

	public Collection<CacheType> getCacheTypes() {
		return cacheTypes;
	}

	public void setCacheTypes(Collection<CacheType> cacheTypes) {
		this.cacheTypes = cacheTypes;
	}
}
