/*
 * Holds the inputs for parsing one search query: the user context and query text, plus option
 * flags that callers set one at a time through setters. Every field starts at null or false except
 * lineBreak, which defaults to "<br>", and checkMaxNumberOfLogsToSearch, which defaults to true.
 */
package zalmerio.eye.search;

import zalmerio.eye.data.filters.query.inputs.InputQueryInfoRequest;
import zalmerio.eye.site.UserContext;

public class SearchQueryParseRequest {

	protected UserContext userContext = null;
	protected String queryString = null;
	/**
	 * If the error query ends up with a separator other than "<br>",
	 * SearchQueryParseResponse.getErrorDescriptionString will not turn it into newlines, because
	 * it only looks for "<br>".
	 */
	protected String lineBreak = "<br>";
	protected boolean checkMaxNumberOfLogsToSearch = true;
	protected InputQueryInfoRequest inputRequest = null;
	/**
	 * Starts false, like the other flags below, so none of them take effect unless a caller sets
	 * them.
	 */
	protected boolean inoreWriteError = false;
	protected boolean addSourcesFolders = false;
	protected boolean ignoreValidation = false;
	protected boolean ignoreMissingSources = false;
	
	/**
	 * Leaves every field at its default, so userContext and queryString stay null until their
	 * setters are called.
	 */
	public SearchQueryParseRequest() {
		
	}
	
	/**
	 * Keeps lineBreak at "<br>" and checkMaxNumberOfLogsToSearch at true.
	 */
	public SearchQueryParseRequest(UserContext userContext, String queryString) {
		this.userContext = userContext;
		this.queryString = queryString;
	}
	
	/**
	 * inputRequest and the four flags not passed here keep their defaults. A null lineBreak
	 * replaces the "<br>" default with null.
	 */
	public SearchQueryParseRequest(UserContext userContext, String queryString, String lineBreak, boolean checkMaxNumberOfLogsToSearch) {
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

	public boolean isIgnoreValidation() {
		return ignoreValidation;
	}

	public void setIgnoreValidation(boolean ignoreValidation) {
		this.ignoreValidation = ignoreValidation;
	}

	public boolean isIgnoreMissingSources() {
		return ignoreMissingSources;
	}

	public void setIgnoreMissingSources(boolean ignoreMissingSources) {
		this.ignoreMissingSources = ignoreMissingSources;
	}
}
