/*
 * Collects the result of splitting a query across sources: a query string per source, an optional
 * query for all sources, sets of ignored and empty sources, two flags and saved-search ids.
 * Filters fill it through the add methods, and a wrapping filter such as NotQueryFilter rewrites
 * the all-query and the per-source map. savedSearches starts null and is created by the first add.
 */
package zalmerio.eye.data.filters.query;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class QueryFilterSourcesResponse implements Cloneable
{
	//key - source, val - query for the source
	protected HashMap<String, String> sourcesToQueries = new HashMap<String, String>();
	protected String allQuery = null;
	protected HashSet<String> ignoreSources = new HashSet<String>();
	protected HashSet<String> emptySources = new HashSet<String>();
	protected boolean hasOptFilter = false;
	protected boolean usingSources = false;
	protected Set<String> savedSearches = null;


	public QueryFilterSourcesResponse() {
	}


	public HashMap<String, String> getSourcesToQueries() {
		return sourcesToQueries;
	}


	public void setSourcesToQueries(HashMap<String, String> sourcesToQueries) {
		this.sourcesToQueries = sourcesToQueries;
	}

	public void addSources(Map<String, String> map)
	{
		// putAll replaces the query of any source already in the map.
		sourcesToQueries.putAll(map);
	}

	public void addSource(String key, String query){
		sourcesToQueries.put(key, query);
	}

	protected Object clone() throws CloneNotSupportedException {
		QueryFilterSourcesResponse response = (QueryFilterSourcesResponse)super.clone();
		// Only the source-to-query map gets a new HashMap; the ignore and empty sets and the saved
		// searches stay the same objects in both responses.
		response.sourcesToQueries = (HashMap)sourcesToQueries.clone();
		return response;
	}


	public String toString(){
		// Shows only the source-to-query map, not the other sets or flags.
		return "QueryFilterSourcesResponse members " + sourcesToQueries;
	}

	public String getAllQuery(){return allQuery;}
	public void setAllQuery(String allQuery){this.allQuery = allQuery;}

	public Set<String> getIgnoreSources(){ return ignoreSources; }
	public void addIgnoreSource(String source){ ignoreSources.add(source);}
	public void addIgnoreSources(Set<String> sources){ ignoreSources.addAll(sources);}


	public HashSet<String> getEmptySources(){ return emptySources; }
	public void setEmptySources(HashSet<String> emptySources){this.emptySources = emptySources; }
	public void addEmptySource(String source){ emptySources.add(source);}
	public void addEmptySources(Set<String> sources){ emptySources.addAll(sources);}

	public boolean isHasOptFilter(){return hasOptFilter;}
	public void setHasOptFilter(boolean hasOptFilter){ this.hasOptFilter = hasOptFilter;}

	public boolean isUsingSources() {
		return usingSources;
	}


	public void setUsingSources(boolean usingSources) {
		this.usingSources = usingSources;
	}


	public Set<String> getSavedSearches() {
		return savedSearches;
	}


	public void setSavedSearches(Set<String> savedSearches) {
		this.savedSearches = savedSearches;
	}

	public void addSavedSearch(String savedSearchId){
		// Created on first use, so a response that never adds a saved search keeps null.
		if(savedSearches == null){
			savedSearches = new HashSet<String>();
		}
		savedSearches.add(savedSearchId);
	}

	public void addSavedSearches(Collection<String> savedSearches){
		// A null collection is ignored and leaves savedSearches as it was, possibly still null.
		if(savedSearches == null){
			return;
		}
		if(this.savedSearches == null){
			this.savedSearches = new HashSet<String>();
		}
		this.savedSearches.addAll(savedSearches);
	}

}
