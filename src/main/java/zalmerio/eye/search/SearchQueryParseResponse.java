/*
 * Holds the outcome of parsing a search query and is Serializable. It carries a map of per-source
 * queries, a combined query, an updated query, and error title, message and query text. It also
 * keeps an original and a result ComplexSearchQuery. getErrorDescriptionString joins the three
 * error fields into one line. isComplexQuery and isFunctionQuery both derive their answers from
 * complexQuery alone.
 */
package zalmerio.eye.search;

import java.io.Serializable;
import java.util.HashMap;

import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.util.ZalmerioUtil;

public class SearchQueryParseResponse implements Serializable {

	/**
	 * Fixed so that instances serialized earlier still deserialize. Changing it makes those stored
	 * forms unreadable.
	 */
	private static final long serialVersionUID = -6418126742504025807L;
	/**
	 * Null until set; unlike the flags, there is no empty default.
	 */
	protected HashMap<String, String> sourcesToQueries = null;
	protected String allQuery = null;
	protected String updatedQuery = null;
	protected boolean ignoreSearch = false;
	protected String errorTitle = null;
	protected String errorMessage = null;
	protected String errorQuery = null;
	protected boolean usingSources = false;
	protected ComplexSearchQuery complexQuery = null;
	protected ComplexSearchQuery resultComplexQuery = null;
	
	public SearchQueryParseResponse() {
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
	 * Uses replaceNewLine = true, so "<br>" in the error query is handed to
	 * ZalmerioUtil.replaceAll to become "\n".
	 */
	public String getErrorDescriptionString() {
		return getErrorDescriptionString(true);
	}
	/**
	 * The result has the form "title message: query". A null query becomes "", but a null title or
	 * message is appended by StringBuffer as the text "null". For example, title "Parse", message
	 * "failed" and a null query give "Parse failed: ".
	 */
	public String getErrorDescriptionString(boolean replaceNewLine) {
		StringBuffer buffer = new StringBuffer();
		String errorTitle = getErrorTitle();
		String errorMessage = getErrorMessage();
		String errorQuery = getErrorQuery();
		if( errorQuery == null ) {
			errorQuery = "";
		} else if( replaceNewLine ) {
			errorQuery = ZalmerioUtil.replaceAll(errorQuery,  "<br>", "\n");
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
	 * False when complexQuery is null, when its computation-query list is null, or when that list
	 * is empty. Only a list with at least one entry gives true.
	 */
	public boolean isComplexQuery() {
		return complexQuery != null && complexQuery.getComputationQueries() != null && 
				complexQuery.getComputationQueries().size() > 0;
	}
	
	/**
	 * Delegates to ComplexSearchQuery.isComplexQuery. The isComplexQuery method above checks the
	 * computation-query list instead, so the two methods answer different questions.
	 */
	public boolean isFunctionQuery() {
		return complexQuery != null && complexQuery.isComplexQuery();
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

	public ComplexSearchQuery getResultComplexQuery() {
		return resultComplexQuery;
	}

	public void setResultComplexQuery(ComplexSearchQuery resultComplexQuery) {
		this.resultComplexQuery = resultComplexQuery;
	}
	
	/**
	 * Prefers resultComplexQuery and falls back to complexQuery. It returns null when both are
	 * null.
	 */
	public ComplexSearchQuery getResultComplexQueryOrOriginal() {
		if( resultComplexQuery == null ) {
			return complexQuery;
		} else {
			return resultComplexQuery;
		}
	}
	

}
