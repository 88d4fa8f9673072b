/*
 * Result of a query filter sources request. It holds a map from each source key to its query text,
 * an optional query for all sources, sets of ignored and empty sources, and two flags. The add
 * methods merge into the existing collections, and adding a key that is already in the map
 * replaces its query. clone gives the copy its own source-to-query map, and toString prints only
 * that map.
 */
package zalmerio.eye.data.filters.query;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class QueryFilterSourcesResponse implements Cloneable {

	protected HashMap<String, String> sourcesToQueries = new HashMap<String, String>();
	protected String allQuery = null;
	protected HashSet<String> ignoreSources = new HashSet<String>();
	protected HashSet<String> emptySources = new HashSet<String>();
	protected boolean hasOptFilter = false;
	protected boolean usingSources = false;

	public HashMap<String, String> getSourcesToQueries() {
		return sourcesToQueries;
	}

	public void setSourcesToQueries(HashMap<String, String> sourcesToQueries) {
		this.sourcesToQueries = sourcesToQueries;
	}

	/**
	 * putAll keeps existing entries whose keys are not in map and overwrites those whose keys
	 * repeat.
	 */
	public void addSources(Map<String, String> map) {
		sourcesToQueries.putAll(map);
	}

	public void addSource(String key, String query) {
		this.sourcesToQueries.put(key, query);
	}

	protected Object clone() throws CloneNotSupportedException {
		QueryFilterSourcesResponse response = (QueryFilterSourcesResponse) super.clone();
		response.sourcesToQueries = (HashMap<String, String>) sourcesToQueries.clone();
		return response;
	}

	public String toString() {
		return "QueryFilterSourcesResponse members " + sourcesToQueries;
	}

	public String getAllQuery() {
		return allQuery;
	}

	public void setAllQuery(String allQuery) {
		this.allQuery = allQuery;
	}

	/**
	 * Returns the live set, so changes made by the caller show up in this response.
	 */
	public Set<String> getIgnoreSources() {
		return this.ignoreSources;
	}

	public void addIgnoreSource(String source) {
		ignoreSources.add(source);
	}

	public void addIgnoreSources(Set<String> sources) {
		ignoreSources.addAll(sources);
	}

	public HashSet<String> getEmptySources() {
		return emptySources;
	}

	public void setEmptySources(HashSet<String> emptySources) {
		this.emptySources = emptySources;
	}

	public void addEmptySource(String source) {
		this.emptySources.add(source);
	}

	public void addEmptySources(Set<String> sources) {
		this.emptySources.addAll(sources);
	}

	public boolean isHasOptFilter() {
		return hasOptFilter;
	}

	public void setHasOptFilter(boolean hasOptFilter) {
		this.hasOptFilter = hasOptFilter;
	}

	public boolean isUsingSources() {
		return usingSources;
	}

	public void setUsingSources(boolean usingSources) {
		this.usingSources = usingSources;
	}
}
