package com.zalmerio.graph.enums;

/**
 * The caches of a graph service that can be cleared: the graph metas (which graph holds which
 * time range where) and the fetched query results.
 */
public enum CacheType {
	META,
	QUERY
}
