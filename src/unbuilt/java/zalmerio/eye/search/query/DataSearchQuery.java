/*
 * Carries a data search as its search strings, per-source queries, ignored and empty source sets
 * and error details, exposed through plain getters and setters with no logic of their own.
 */
package zalmerio.eye.search.query;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class DataSearchQuery implements Serializable {
	private static final long serialVersionUID = -5500682142086550978L;
	/**
	 * Both search strings start empty rather than null.
	 */
	protected String searchString = "";
	protected String searchOrigString = "";
	/**
	 * Starts null, unlike the source sets, which start empty, so readers get null until a map is
	 * set.
	 */
	protected HashMap<String, String> sourcesToQueries = null;
	protected String allQuery = null;
	/**
	 * The getters return these sets themselves, so callers can change them in place.
	 */
	protected Set<String> ignoreSources = new HashSet<>();
	protected Set<String> emptySources = new HashSet<>();
	protected boolean usingSources = false;
	/**
	 * Error title, message and query start null, like the matching fields on
	 * ComputationComplexQuery.
	 */
	protected String errorTitle = null;
	protected String errorMessage = null;
	protected String errorQuery = null;
	
	
	public String getSearchString() {
		return searchString;
	}
	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}
	public HashMap<String, String> getSourcesToQueries() {
		return sourcesToQueries;
	}
	public void setSourcesToQueries(HashMap<String, String> sourcesToQueries) {
		this.sourcesToQueries = sourcesToQueries;
	}
	public String getAllQuery() {
		return allQuery;
	}
	public void setAllQuery(String allQuery) {
		this.allQuery = allQuery;
	}
	public Set<String> getIgnoreSources() {
		return ignoreSources;
	}
	public void setIgnoreSources(Set<String> ignoreSources) {
		this.ignoreSources = ignoreSources;
	}
	public String getErrorTitle() {
		return errorTitle;
	}
	public void setErrorTitle(String errorTitle) {
		this.errorTitle = errorTitle;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public String getErrorQuery() {
		return errorQuery;
	}
	public void setErrorQuery(String errorQuery) {
		this.errorQuery = errorQuery;
	}
	public Set<String> getEmptySources() {
		return emptySources;
	}
	public void setEmptySources(Set<String> emptySources) {
		this.emptySources = emptySources;
	}
	public String getSearchOrigString() {
		return searchOrigString;
	}
	public void setSearchOrigString(String searchOrigString) {
		this.searchOrigString = searchOrigString;
	}
	public boolean isUsingSources() {
		return usingSources;
	}
	public void setUsingSources(boolean usingSources) {
		this.usingSources = usingSources;
	}
	
}
