/*
 * Holds the inputs for parsing one search query: the user context, the raw query text, a
 * line-break string, a flag for checking the number of logs to search against a maximum, an
 * optional InputQueryInfoRequest, and two further flags. Constructors and setters store the values
 * as given, with no validation.
 */
package zalmerio.eye.search;

import zalmerio.eye.data.filters.query.inputs.InputQueryInfoRequest;
import zalmerio.eye.site.UserContext;

/**
 * This class is used to parse a search query  
 * 
 * This included also to validate if the search is legitimate 
 * 
 *
 */
public class SearchQueryParseRequest {
	protected UserContext userContext = null;
	protected String queryString = null;
	/**
	 * Defaults to the HTML tag "<br>", and only the four-argument constructor or the setter
	 * replaces it. SearchQueryParseResponse.getErrorDescriptionString turns only "<br>" back into
	 * newlines.
	 */
	protected String lineBreak = "<br>";
	/**
	 * Defaults to true, so the check applies unless a caller switches it off.
	 */
	protected boolean checkMaxNumberOfLogsToSearch = true;	
	/**
	 * Neither this field nor the two flags below are set by any constructor, so they keep their
	 * defaults of null and false until their setters are called.
	 */
	protected InputQueryInfoRequest inputRequest = null;
	protected boolean inoreWriteError = false;
	protected boolean addSourcesFolders = false;
	
	public SearchQueryParseRequest(){
	
	}
	
	/**
	 * Leaves lineBreak at "<br>" and checkMaxNumberOfLogsToSearch at true.
	 */
	public SearchQueryParseRequest(UserContext userContext, String queryString){
		this.userContext = userContext;
		this.queryString = queryString;
	}
	
	public SearchQueryParseRequest(UserContext userContext, String queryString, String lineBreak, boolean checkMaxNumberOfLogsToSearch){
		this.userContext = userContext;
		this.queryString = queryString;
		this.lineBreak = lineBreak;
		this.checkMaxNumberOfLogsToSearch = checkMaxNumberOfLogsToSearch;
	}
	
	public UserContext getUserContext() {
		return userContext;
	}
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}
	public String getQueryString() {
		return queryString;
	}
	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}
	public String getLineBreak() {
		return lineBreak;
	}
	public void setLineBreak(String lineBreak) {
		this.lineBreak = lineBreak;
	}
	public boolean isCheckMaxNumberOfLogsToSearch() {
		return checkMaxNumberOfLogsToSearch;
	}
	public void setCheckMaxNumberOfLogsToSearch(boolean checkMaxNumberOfLogsToSearch) {
		this.checkMaxNumberOfLogsToSearch = checkMaxNumberOfLogsToSearch;
	}
	public InputQueryInfoRequest getInputRequest() {
		return inputRequest;
	}
	public void setInputRequest(InputQueryInfoRequest inputRequest) {
		this.inputRequest = inputRequest;
	}

	public boolean isInoreWriteError() {
		return inoreWriteError;
	}

	public void setInoreWriteError(boolean inoreWriteError) {
		this.inoreWriteError = inoreWriteError;
	}

	public boolean isAddSourcesFolders() {
		return addSourcesFolders;
	}

	public void setAddSourcesFolders(boolean addSourcesFolders) {
		this.addSourcesFolders = addSourcesFolders;
	}
	
}
