/*
 * Holds boolean options, host and scanner strings and a data version as a serializable bean. Both
 * LogParamsSection methods are empty. The values therefore move only through the getters and
 * setters and never reach the builder or come from it. A caller that applies or loads sections
 * through the builder leaves every value here as it was.
 */
package zalmerio.middleware.bl.manager.addata.logparams;

import java.io.Serializable;

import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.middleware.bl.manager.addata.logic.LogParamsSection;

public class LbmParams implements LogParamsSection, Serializable{

	/**
	 * A fixed serial id. Changing it makes instances serialized earlier fail to deserialize with
	 * an InvalidClassException.
	 */
	private static final long serialVersionUID = -2173531005646540283L;

	/**
	 * Each flag starts false. JavaBeans names the property after the accessor, so this one is
	 * ignoreUnparsedRecords, not isIgnoreUnparsedRecords.
	 */
	private boolean isIgnoreUnparsedRecords;

	private boolean isUpdateLinesNumber;

	private boolean isUseIndexing;

	private boolean isUsingIndexingForDataSearch;

	private boolean isIndexNullValues;
	
	/**
	 * Its accessors isUserWholeWords and setUserWholeWords give the bean property userWholeWords.
	 */
	private boolean isUserWholeWords;

	private boolean isUsingProxy;

	private boolean isImported;

	private boolean isOnline;

	private boolean isComputeStatistics;

	private boolean isUseDashboard;

	private boolean isUseInDashboardTask;

	private boolean isUseSearchSuggestions;
	
	/**
	 * The three strings stay null until their setters are called.
	 */
	private String host;
	
	private String scannerRoot;
	
	private String scannerName;
	
	/**
	 * Starts at 0 until setDataVersion is called.
	 */
	private int dataVersion;

	public boolean isIgnoreUnparsedRecords() {
		return isIgnoreUnparsedRecords;
	}

	/**
	 * Each setter parameter has the same name as its field, so the "this." prefix is what makes
	 * the assignment reach the field.
	 */
	public void setIgnoreUnparsedRecords(boolean isIgnoreUnparsedRecords) {
		this.isIgnoreUnparsedRecords = isIgnoreUnparsedRecords;
	}

	public boolean isUpdateLinesNumber() {
		return isUpdateLinesNumber;
	}

	public void setUpdateLinesNumber(boolean isUpdateLinesNumber) {
		this.isUpdateLinesNumber = isUpdateLinesNumber;
	}

	public boolean isUseIndexing() {
		return isUseIndexing;
	}

	public void setUseIndexing(boolean isUseIndexing) {
		this.isUseIndexing = isUseIndexing;
	}

	public boolean isUsingIndexingForDataSearch() {
		return isUsingIndexingForDataSearch;
	}

	public void setUsingIndexingForDataSearch(boolean isUsingIndexingForDataSearch) {
		this.isUsingIndexingForDataSearch = isUsingIndexingForDataSearch;
	}

	public boolean isIndexNullValues() {
		return isIndexNullValues;
	}

	public void setIndexNullValues(boolean isIndexNullValues) {
		this.isIndexNullValues = isIndexNullValues;
	}

	public boolean isUserWholeWords() {
		return isUserWholeWords;
	}

	public void setUserWholeWords(boolean isUserWholeWords) {
		this.isUserWholeWords = isUserWholeWords;
	}

	public boolean isUsingProxy() {
		return isUsingProxy;
	}

	public void setUsingProxy(boolean isUsingProxy) {
		this.isUsingProxy = isUsingProxy;
	}

	public boolean isImported() {
		return isImported;
	}

	public void setImported(boolean isImported) {
		this.isImported = isImported;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public boolean isComputeStatistics() {
		return isComputeStatistics;
	}

	public void setComputeStatistics(boolean isComputeStatistics) {
		this.isComputeStatistics = isComputeStatistics;
	}

	public boolean isUseDashboard() {
		return isUseDashboard;
	}

	public void setUseDashboard(boolean isUseDashboard) {
		this.isUseDashboard = isUseDashboard;
	}

	public boolean isUseInDashboardTask() {
		return isUseInDashboardTask;
	}

	public void setUseInDashboardTask(boolean isUseInDashboardTask) {
		this.isUseInDashboardTask = isUseInDashboardTask;
	}

	public boolean isUseSearchSuggestions() {
		return isUseSearchSuggestions;
	}

	public void setUseSearchSuggestions(boolean isUseSearchSuggestions) {
		this.isUseSearchSuggestions = isUseSearchSuggestions;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getScannerRoot() {
		return scannerRoot;
	}

	public void setScannerRoot(String scannerRoot) {
		this.scannerRoot = scannerRoot;
	}

	public String getScannerName() {
		return scannerName;
	}

	public void setScannerName(String scannerName) {
		this.scannerName = scannerName;
	}

	public int getDataVersion() {
		return dataVersion;
	}

	public void setDataVersion(int dataVersion) {
		this.dataVersion = dataVersion;
	}

	/**
	 * Empty, so applying this section leaves the builder unchanged.
	 */
	@Override
	public void updateBuilder(SimpleLogBrowserBuilder builder) throws Exception {
	}

	/**
	 * Also empty, so loading from a builder keeps whatever values were set earlier, or the
	 * defaults.
	 */
	@Override
	public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception {
	}

	
	
}
