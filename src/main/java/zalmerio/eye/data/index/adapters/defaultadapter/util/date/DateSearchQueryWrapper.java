/*
 * A mutable holder that keeps together a date search query string, a time-range query string, a
 * ScorerTimeRangeFilter, and an error flag with its message. No setter checks its value or changes
 * any other field. A new instance starts with null fields and isError false, unless the
 * one-argument constructor sets the date query.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.util.date;

public class DateSearchQueryWrapper {
	protected String dateSearchQuery;
	protected String timeRangeSearchQuery;
	protected ScorerTimeRangeFilter scorerTimeRangeFilter;
	
	/**
	 * isError and errorMessage are set on their own, so a caller that flags an error must set
	 * both.
	 */
	protected boolean isError;
	protected String errorMessage;
	
	public DateSearchQueryWrapper() {
	}

	public DateSearchQueryWrapper(String dateSearchQuery) {
		this.dateSearchQuery = dateSearchQuery;
	}

	public String getDateSearchQuery() {
		return dateSearchQuery;
	}

	public void setDateSearchQuery(String dateSearchQuery) {
		this.dateSearchQuery = dateSearchQuery;
	}

	public String getTimeRangeSearchQuery() {
		return timeRangeSearchQuery;
	}

	public void setTimeRangeSearchQuery(String timeRangeSearchQuery) {
		this.timeRangeSearchQuery = timeRangeSearchQuery;
	}

	public ScorerTimeRangeFilter getScorerTimeRangeFilter() {
		return scorerTimeRangeFilter;
	}

	public void setScorerTimeRangeFilter(ScorerTimeRangeFilter scorerTimeRangeFilter) {
		this.scorerTimeRangeFilter = scorerTimeRangeFilter;
	}

	public boolean isError() {
		return isError;
	}

	public void setError(boolean isError) {
		this.isError = isError;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	
}
