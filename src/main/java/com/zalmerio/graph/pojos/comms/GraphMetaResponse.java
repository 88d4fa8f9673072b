package com.zalmerio.graph.pojos.comms;

import com.zalmerio.graph.interfaces.GraphMeta;
import com.zalmerio.graph.pojos.TimeRange;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The metas found for each requested time range; shouldClearCache tells that the metas changed, so
 * cached metas elsewhere are stale.
 */
public class GraphMetaResponse {
	private Map<TimeRange, Set<GraphMeta>> graphMetas = new HashMap<TimeRange, Set<GraphMeta>>();
	private boolean shouldClearCache = false;

	public Map<TimeRange, Set<GraphMeta>> getGraphMetas() {
		return graphMetas;
	}

	public void setGraphMetas(Map<TimeRange, Set<GraphMeta>> graphMetas) {
		this.graphMetas = graphMetas;
	}

	public boolean isShouldClearCache() {
		return shouldClearCache;
	}

	public void setShouldClearCache(boolean shouldClearCache) {
		this.shouldClearCache = shouldClearCache;
	}
}
