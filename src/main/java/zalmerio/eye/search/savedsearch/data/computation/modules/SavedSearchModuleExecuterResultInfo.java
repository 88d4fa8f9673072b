/*
 * Serializable summary of one saved-search module run: which saved search and query it ran, its
 * timing values, the result id and a data info object. updateFromSavedSearch copies identity and
 * query from a SavedSearch, while callers set the timing fields one by one. The formatted getters
 * derive display strings from the long values. Their setters discard any input, so a formatted
 * string read back never changes the stored numbers.
 */
package zalmerio.eye.search.savedsearch.data.computation.modules;

import java.io.Serializable;

import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.util.DateUtil;

public class SavedSearchModuleExecuterResultInfo implements Serializable {

	private static final long serialVersionUID = 4325247599122351059L;

	protected String savedSearchId;
    protected String savedSearchName;
    protected String query = null;
	/**
	 * 0 means unset; getResultUpdateTimeFormatted returns null for 0 or below.
	 */
	protected long resultUpdateTime;
	/**
	 * -1 means not measured; getRunningTimeFormatted returns null for any negative value.
	 */
	protected long runningTime = -1;
	protected long dataProcessingTime = -1;
	/**
	 * Start and end result times are kept as strings, separately from the numeric startTime and
	 * endTime below.
	 */
	protected String startResultTime;
	protected String endResultTime;
	protected long startTime;
	protected long endTime;
	
	protected String dataResultId = null;
	
	protected SavedSearchModuleExecuterResultDataInfo dataInfo = null;
	
	/**
	 * A null saved search leaves all fields untouched; the query is taken from the saved search's
	 * search term.
	 */
	public void updateFromSavedSearch(SavedSearch savedSearch) {
		if (savedSearch == null) {
			return;
		}
		setSavedSearchId(savedSearch.getId());
		setSavedSearchName(savedSearch.getName());
		setQuery(savedSearch.getSearchTerm());
	}
	
	public String getSavedSearchId() {
		return savedSearchId;
	}
	public void setSavedSearchId(String savedSearchId) {
		this.savedSearchId = savedSearchId;
	}
	public String getSavedSearchName() {
		return savedSearchName;
	}
	public void setSavedSearchName(String savedSearchname) {
		this.savedSearchName = savedSearchname;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public long getResultUpdateTime() {
		return resultUpdateTime;
	}

	public void setResultUpdateTime(long resultUpdateTime) {
		this.resultUpdateTime = resultUpdateTime;
	}

	public long getRunningTime() {
		return runningTime;
	}

	public void setRunningTime(long runningTime) {
		this.runningTime = runningTime;
	}
	
	/**
	 * A running time of exactly 0 is still formatted, unlike resultUpdateTime where 0 yields null.
	 */
	public String getRunningTimeFormatted() {
		if (runningTime >= 0) {
			return DateUtil.formatTime(runningTime);
		}
		return null;
	}
	
	/**
	 * Input is ignored; the value is always derived from runningTime.
	 */
	public void setRunningTimeFormatted(String runningTimeFormatted) {
		
	}
	
	public String getResultUpdateTimeFormatted() {
		if (resultUpdateTime > 0) {
			return DateUtil.formatDate(resultUpdateTime);
		}
		return null;
	}
	
	/**
	 * Input is ignored; the value is always derived from resultUpdateTime.
	 */
	public void setResultUpdateTimeFormatted(String resultUpdateTimeFormatted) {
		
	}

	public String getStartResultTime() {
		return startResultTime;
	}

	public void setStartResultTime(String startResultTime) {
		this.startResultTime = startResultTime;
	}

	public String getEndResultTime() {
		return endResultTime;
	}

	public void setEndResultTime(String endResultTime) {
		this.endResultTime = endResultTime;
	}

	public SavedSearchModuleExecuterResultDataInfo getDataInfo() {
		return dataInfo;
	}

	public void setDataInfo(SavedSearchModuleExecuterResultDataInfo dataInfo) {
		this.dataInfo = dataInfo;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getDataResultId() {
		return dataResultId;
	}

	public void setDataResultId(String dataResultId) {
		this.dataResultId = dataResultId;
	}

	public long getDataProcessingTime() {
		return dataProcessingTime;
	}

	public void setDataProcessingTime(long dataProcessingTime) {
		this.dataProcessingTime = dataProcessingTime;
	}

}
