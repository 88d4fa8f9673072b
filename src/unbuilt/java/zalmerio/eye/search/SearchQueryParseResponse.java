/*
 * Holds the result of parsing a search query: the query for each source, a combined query, a
 * rewritten query, an error title, message and query text, a flag to skip the search, a sources
 * flag, and an optional ComplexSearchQuery. getErrorDescriptionString joins the error fields into
 * one string. isComplexQuery and isFunctionQuery each test the ComplexSearchQuery, but in
 * different ways. The class is Serializable, so every field and the ComplexSearchQuery it refers
 * to take part in serialization.
 */
package zalmerio.eye.search;

import java.io.Serializable;
import java.util.HashMap;

import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * This class is used to parse a search query  
 * 
 * This included also to validate if the search is legitimate 
 * 
 *
 */
public class SearchQueryParseResponse implements Serializable{	
	/**
	 * Fixed serialization version id; changing it makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -6418126742504025807L;
	
	protected HashMap<String, String> sourcesToQueries = null;
	protected String allQuery = null;
	
	protected String updatedQuery = null;
	
	protected boolean ignoreSearch = false;
	protected String errorTitle = null;
	protected String errorMessage = null;
	protected String errorQuery = null;	
	
	protected boolean usingSources = false;
	
	protected ComplexSearchQuery complexQuery = null;
	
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
	public boolean isIgnoreSearch() {
		return ignoreSearch;
	}
	public void setIgnoreSearch(boolean ignoreSearch) {
		this.ignoreSearch = ignoreSearch;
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
	
	/**
	 * Replaces "<br>" with newlines in the error query by default.
	 */
	public String getErrorDescriptionString(){
		return getErrorDescriptionString(true);
	}
	
	/**
	 * Builds "title message: query". Title "Error", message "bad term" and query "a<br>b" give
	 * "Error bad term: a" followed by a newline and "b" when replaceNewLine is true. A null title
	 * or message is appended as the text "null", while a null query becomes an empty string.
	 */
	public String getErrorDescriptionString(boolean replaceNewLine){
		StringBuffer buffer = new StringBuffer();
		String errorTitle =  getErrorTitle();
		String errorMessage =  getErrorMessage();
		String errorQuery =  getErrorQuery();
		
		if (errorQuery == null){
			errorQuery = "";
		}else if (replaceNewLine){
			errorQuery = ZalmerioUtil.replaceAll(errorQuery, "<br>", "\n");
		}
		
		buffer.append(errorTitle);
		buffer.append(" ");
		buffer.append(errorMessage);
		buffer.append(": ");
		buffer.append(errorQuery);
	
		return buffer.toString();
	}
	public ComplexSearchQuery getComplexQuery() {
		return complexQuery;
	}
	public void setComplexQuery(ComplexSearchQuery complexQuery) {
		this.complexQuery = complexQuery;
	}
	
	/**
	 * True only when a complex query is set and its computation query list is non-null and holds
	 * at least one entry; in every other case the result is false.
	 */
	public boolean isComplexQuery(){
		return (complexQuery != null && complexQuery.getComputationQueries() != null && complexQuery.getComputationQueries().size() > 0);
	}
	
	/**
	 * Unlike isComplexQuery above, this asks the ComplexSearchQuery's own isComplexQuery() and
	 * does not look at the computation query list.
	 */
	public boolean isFunctionQuery(){
		return (complexQuery != null && complexQuery.isComplexQuery());		
	}
	
	public String getUpdatedQuery() {
		return updatedQuery;
	}
	public void setUpdatedQuery(String updatedQuery) {
		this.updatedQuery = updatedQuery;
	}
	public boolean isUsingSources() {
		return usingSources;
	}
	public void setUsingSources(boolean usingSources) {
		this.usingSources = usingSources;
	}
	
}
