/*
 * Carries the parameters of one search call: an action string, the user context, a search id,
 * flags for running over time and for logging results, a result cap, and whether the search is
 * synchronized. Constructors and setters store the values and the getters return them unchanged.
 * Only the search id accessors synchronize on the instance, so an id written by one thread is seen
 * by another that reads it through the getter.
 */
package zalmerio.eye.search;

import zalmerio.config.Configuration;
import zalmerio.eye.site.UserContext;

public class SearchModelRequest {
	protected String action = null;
	protected UserContext userContext = null;
	
	protected boolean doRunOverTime = true;
	protected boolean doRunLogsResults = true;
	/**
	 * Starts at -1, and no constructor sets it, so only setReturnOnMaxResults changes it.
	 */
	protected int returnOnMaxResults = -1;
	protected String searchId;
	/**
	 * Read from configuration once for each new instance, falling back to true when the property
	 * gives no value; setSynchronizedSearch can override it afterwards.
	 */
	protected boolean isSynchronizedSearch = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.doSearch.synchronized.enabled", true);
	
	public SearchModelRequest(){
		
	}
	
	public SearchModelRequest(String action, UserContext userContext){
		this.action = action;
		this.userContext = userContext;
	}
	
	public SearchModelRequest(String action, UserContext userContext, String searchId){
		this.action = action;
		this.userContext = userContext;
		this.searchId = searchId;
	}
	
	/**
	 * Leaves searchId null and returnOnMaxResults at -1.
	 */
	public SearchModelRequest(String action, UserContext userContext, boolean doRunOverTime, boolean doRunLogsResults){		
		this.action = action;
		this.userContext = userContext;
		this.doRunOverTime = doRunOverTime;
		this.doRunLogsResults = doRunLogsResults;		
	}
	
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public UserContext getUserContext() {
		return userContext;
	}
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}
	public boolean isDoRunOverTime() {
		return doRunOverTime;
	}
	public void setDoRunOverTime(boolean doRunOverTime) {
		this.doRunOverTime = doRunOverTime;
	}
	public boolean isDoRunLogsResults() {
		return doRunLogsResults;
	}
	public void setDoRunLogsResults(boolean doRunLogsResults) {
		this.doRunLogsResults = doRunLogsResults;
	}
	public int getReturnOnMaxResults() {
		return returnOnMaxResults;
	}
	public void setReturnOnMaxResults(int returnOnMaxResults) {
		this.returnOnMaxResults = returnOnMaxResults;
	}
	/**
	 * Unlike the other accessors, the getter and setter for the id lock this request, so a write
	 * by one thread is visible to a later read by another.
	 */
	public synchronized String getSearchId() {
		return searchId;
	}
	public synchronized void setSearchId(String searchId) {
		this.searchId = searchId;
	}
	public boolean isSynchronizedSearch() {
		return isSynchronizedSearch;
	}
	public void setSynchronizedSearch(boolean isSynchronizedSearch) {
		this.isSynchronizedSearch = isSynchronizedSearch;
	}
}
