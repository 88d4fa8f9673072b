package zalmerio.eye.analytics.analyzer.error;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.StringFilter;

/**
 * Holds an optional text filter and date filter for error data; either may be null.
 */
public class AnalyzerErrorDataFilter {

	private StringFilter stringFilter;
	private DateFilter dateFilter;
	
	/**
	 * @return the stringFilter
	 */
	public StringFilter getStringFilter() {
		return stringFilter;
	}
	/**
	 * @param stringFilter the stringFilter to set
	 */
	public void setStringFilter(StringFilter stringFilter) {
		this.stringFilter = stringFilter;
	}
	/**
	 * @return the dateFilter
	 */
	public DateFilter getDateFilter() {
		return dateFilter;
	}
	/**
	 * @param dateFilter the dateFilter to set
	 */
	public void setDateFilter(DateFilter dateFilter) {
		this.dateFilter = dateFilter;
	}
	
	
	
}
