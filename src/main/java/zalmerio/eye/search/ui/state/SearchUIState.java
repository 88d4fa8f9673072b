/*
 * Root of one search page's UI state: it ties a SearchUIStateRequest, a response id and the
 * UserContext to a running flag. It also keeps one slot each for the execution, search-request,
 * view, plus, search and data sub-states. Every slot except multiStates starts null and is filled
 * through its setter, so getters can return null. Further SearchUIAbstractState objects are kept
 * by string key in a SearchUIMultiStates created with the object and reached through addState and
 * getState.
 */
package zalmerio.eye.search.ui.state;

import java.io.Serializable;

import zalmerio.eye.search.ui.SearchUIStateRequest;
import zalmerio.eye.site.UserContext;

public class SearchUIState implements Serializable{
	private static final long serialVersionUID = -7425471746106213403L;
	
	protected SearchUIStateRequest request;
	protected String responseId;
	protected UserContext userContext;
	
	/**
	 * This is a plain flag, and no link to executionState is kept here.
	 */
	protected boolean running;
	
	protected SearchUIExecutionState executionState;
	protected SearchUISearchRequestState searchRequestState;
	protected SearchUIViewState viewState;
	protected SearchUIPlusState plusState;
	protected SearchUISearchState searchState;
	protected SearchUIDataState dataState;
	
	/**
	 * Built at construction and given no setter, so addState and getState delegate without a null
	 * check. SearchUIMultiStates decides how keys, duplicates and misses are handled.
	 */
	protected SearchUIMultiStates multiStates = new SearchUIMultiStates(); 
	
	public SearchUIStateRequest getRequest() {
		return request;
	}
	
	public void setRequest(SearchUIStateRequest request) {
		this.request = request;
	}
	
	public String getResponseId() {
		return responseId;
	}
	
	public void setResponseId(String responseId) {
		this.responseId = responseId;
	}
	
	public UserContext getUserContext() {
		return userContext;
	}
	
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public void setRunning(boolean running) {
		this.running = running;
	}
	
	public SearchUIExecutionState getExecutionState() {
		return executionState;
	}
	
	public void setExecutionState(SearchUIExecutionState executionState) {
		this.executionState = executionState;
	}
	
	public SearchUISearchRequestState getSearchRequestState() {
		return searchRequestState;
	}
	
	public void setSearchRequestState(SearchUISearchRequestState searchRequestState) {
		this.searchRequestState = searchRequestState;
	}
	
	public SearchUIViewState getViewState() {
		return viewState;
	}
	
	public void setViewState(SearchUIViewState viewState) {
		this.viewState = viewState;
	}
	
	public SearchUIPlusState getPlusState() {
		return plusState;
	}
	
	public void setPlusState(SearchUIPlusState plusState) {
		this.plusState = plusState;
	}
	
	public SearchUISearchState getSearchState() {
		return searchState;
	}
	
	public void setSearchState(SearchUISearchState searchState) {
		this.searchState = searchState;
	}
		
	public SearchUIDataState getDataState() {
		return dataState;
	}
	
	public void setDataState(SearchUIDataState dataState) {
		this.dataState = dataState;
	}
	
	public void addState(String key, SearchUIAbstractState state) {
		multiStates.addState(key, state);
	}
	
	public SearchUIAbstractState getState(String key) {
		return multiStates.getState(key);
	}
}
