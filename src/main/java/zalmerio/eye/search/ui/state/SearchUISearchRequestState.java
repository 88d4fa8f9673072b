/*
 * Holds the parameters and display strings of one search request: the search term in raw and fancy
 * forms, error flags and texts, a fixed-interval selection, the date range as Date objects and as
 * several preformatted strings, and two needToUpdate flags. It has no logic, since every accessor
 * reads or writes a single field directly. Keeping the Date fields consistent with their string
 * forms, and resetting the flags, is left to the code that fills and reads it.
 */
package zalmerio.eye.search.ui.state;

import java.io.Serializable;
import java.util.Date;

public class SearchUISearchRequestState implements Serializable{
	private static final long serialVersionUID = -7122156732075172331L;
	
	/**
	 * Holds whatever int the caller stores, and stays 0 until setLastUpdate runs.
	 */
	protected int lastUpdate;
	protected String searchTerm;
	protected String fancySearchTerm;
	/**
	 * emptySearch and errorQuery are independent flags, and nothing here stops both from being
	 * true at once.
	 */
	protected boolean emptySearch;
	protected boolean errorQuery;
	/**
	 * The explicit null initialisers match the Java default, and the three error strings stay null
	 * unless set, even when errorQuery is true.
	 */
	protected String errorTitle = null;
	protected String errorMessage = null;
	protected String errorQueryStr = null;
	
	/**
	 * This flag has no behaviour here; it keeps the last value set, false by default, so whoever
	 * acts on it must reset it.
	 */
	protected boolean needToUpdateFixedIntervalName;
	/**
	 * fixedInterval, its name and its value are three separate strings with no link kept between
	 * them, so changing one does not update the others.
	 */
	protected String fixedInterval;
	protected String fixedIntervalName;
	protected String fixedIntervalValue;

	/**
	 * The Date bounds are stored by reference, so a caller that mutates a Date it passed in or got
	 * back also changes this state.
	 */
	protected Date minDate;
	protected Date maxDate;
	/**
	 * Each bound also has four string forms (searchMin/MaxDate, ...Str, ...FullStr, ...TimeStr).
	 * None of them is derived from minDate or maxDate here, so setting one form leaves the others
	 * stale until they are set too.
	 */
	protected String searchMinDate;
	protected String searchMinDateStr;
	protected String searchMinDateFullStr;
	protected String searchMinTimeStr;
	protected String searchMaxDate;
	protected String searchMaxDateStr;
	protected String searchMaxDateFullStr;
	protected String searchMaxTimeStr;
	
	/**
	 * This flag is also managed by callers: it keeps its last value, false by default, across
	 * serialisation until it is set again.
	 */
	protected boolean needToUpdateSearchHistoryJsp;
	
	public int getLastUpdate() {
		return lastUpdate;
	}
	
	public void setLastUpdate(int lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	
	public String getSearchTerm() {
		return searchTerm;
	}
	
	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}
	
	public String getFancySearchTerm() {
		return fancySearchTerm;
	}
	
	public void setFancySearchTerm(String fancySearchTerm) {
		this.fancySearchTerm = fancySearchTerm;
	}
	
	public boolean isEmptySearch() {
		return emptySearch;
	}
	
	public void setEmptySearch(boolean emptySearch) {
		this.emptySearch = emptySearch;
	}
	
	public boolean isErrorQuery() {
		return errorQuery;
	}
	
	public void setErrorQuery(boolean errorQuery) {
		this.errorQuery = errorQuery;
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
	
	public String getErrorQueryStr() {
		return errorQueryStr;
	}
	
	public void setErrorQueryStr(String errorQueryStr) {
		this.errorQueryStr = errorQueryStr;
	}
	
	public boolean isNeedToUpdateFixedIntervalName() {
		return needToUpdateFixedIntervalName;
	}
		
	public void setNeedToUpdateFixedIntervalName(boolean needToUpdateFixedIntervalName) {
		this.needToUpdateFixedIntervalName = needToUpdateFixedIntervalName;
	}
		
	public String getFixedInterval() {
		return fixedInterval;
	}
		
	public void setFixedInterval(String fixedInterval) {
		this.fixedInterval = fixedInterval;
	}
		
	public String getFixedIntervalName() {
		return fixedIntervalName;
	}
		
	public void setFixedIntervalName(String fixedIntervalName) {
		this.fixedIntervalName = fixedIntervalName;
	}
	
	public String getFixedIntervalValue() {
		return fixedIntervalValue;
	}
		
	public void setFixedIntervalValue(String fixedIntervalValue) {
		this.fixedIntervalValue = fixedIntervalValue;
	}
	
	public Date getMinDate() {
		return minDate;
	}
	
	public void setMinDate(Date minDate) {
		this.minDate = minDate;
	}
		
	public Date getMaxDate() {
		return maxDate;
	}
		
	public void setMaxDate(Date maxDate) {
		this.maxDate = maxDate;
	}
		
	public String getSearchMinDate() {
		return searchMinDate;
	}

	public void setSearchMinDate(String searchMinDate) {
		this.searchMinDate = searchMinDate;
	}

	public String getSearchMinDateStr() {
		return searchMinDateStr;
	}
	
	public void setSearchMinDateStr(String searchMinDateStr) {
		this.searchMinDateStr = searchMinDateStr;
	}
	
	public String getSearchMinDateFullStr() {
		return searchMinDateFullStr;
	}
	
	public void setSearchMinDateFullStr(String searchMinDateFullStr) {
		this.searchMinDateFullStr = searchMinDateFullStr;
	}
	
	public String getSearchMinTimeStr() {
		return searchMinTimeStr;
	}
	
	public void setSearchMinTimeStr(String searchMinTimeStr) {
		this.searchMinTimeStr = searchMinTimeStr;
	}
	
	public String getSearchMaxDate() {
		return searchMaxDate;
	}

	public void setSearchMaxDate(String searchMaxDate) {
		this.searchMaxDate = searchMaxDate;
	}

	public String getSearchMaxDateStr() {
		return searchMaxDateStr;
	}
	
	public void setSearchMaxDateStr(String searchMaxDateStr) {
		this.searchMaxDateStr = searchMaxDateStr;
	}
	
	public String getSearchMaxDateFullStr() {
		return searchMaxDateFullStr;
	}
	
	public void setSearchMaxDateFullStr(String searchMaxDateFullStr) {
		this.searchMaxDateFullStr = searchMaxDateFullStr;
	}
	
	public String getSearchMaxTimeStr() {
		return searchMaxTimeStr;
	}
	
	public void setSearchMaxTimeStr(String searchMaxTimeStr) {
		this.searchMaxTimeStr = searchMaxTimeStr;
	}
	
	public boolean isNeedToUpdateSearchHistoryJsp() {
		return needToUpdateSearchHistoryJsp;
	}
	
	public void setNeedToUpdateSearchHistoryJsp(boolean needToUpdateSearchHistoryJsp) {
		this.needToUpdateSearchHistoryJsp = needToUpdateSearchHistoryJsp;
	}
}
