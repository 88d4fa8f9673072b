/*
 * Serializable record of a log's general settings: identity strings, indexing and feature flags,
 * host and scanner strings, tags and source-type strings, and two ints. Each field has a plain
 * getter and setter with no validation. It sits in LogManagerInfoCache as basicLogInfo, so it is
 * written to and read from the cache file with the rest of that record. Every field must therefore
 * stay serializable. Setters keep the reference they are given, so a caller still holding the
 * passed List can change the cached state.
 */
package zalmerio.eye.util.logcache;

import java.io.Serializable;
import java.util.List;

public class LogBasicInfoCache implements Serializable {

	/**
	 * Fixed serialVersionUID: a cache file written with a different value, or with an incompatible
	 * field layout, fails to deserialize, so changing it makes existing cache files unreadable.
	 */
	private static final long serialVersionUID = -4931545464439054479L;
	/**
	 * The string fields start as null, so a new instance reports no id, name or description until
	 * the setters run.
	 */
	protected String logId = null;
	protected String logName = null;
	protected String logDesc = null;
	/**
	 * Of the boolean flags in this class, only useIndexingForDateSearch, indexNullValues and
	 * consolidation default to false; every other flag starts true.
	 */
	protected boolean isUseIndexing = true;
	protected boolean useIndexingForDateSearch = false;
	protected boolean indexNullValues = false;
	protected String sourceLogId = null;
	protected String logCollectionPolicyId = null;
	/**
	 * defleap defaults to -1 and dataVersion to 1; neither setter checks the range of the value it
	 * stores.
	 */
	protected int defleap = -1;
	protected boolean isOnline = true;
	protected boolean isUsingProxy = true;
	protected boolean consolidation = false;
	protected boolean isTailSupported = true;
	protected boolean computeStatistics = true;
	protected boolean computeKnowledge = true;
	protected boolean computeAnalytics = true;
	protected boolean useInDashboard = true;
	protected boolean useInDashboardTask = true;
	protected boolean useSearchSuggestions = true;
	protected String host = null;
	protected String scannerRoot = null;
	protected String scannerName = null;
	protected int dataVersion = 1;
	/**
	 * Raw List with no element type; it stays null until set, and the getter returns the stored
	 * reference itself, not a copy.
	 */
	protected List filterCollections = null;
	/**
	 * Tags and the three source-type values are each kept as one string; this class never splits
	 * or parses them.
	 */
	protected String tags = null;
	protected String systemTags = null;
	protected String sourceTypes = null;
	protected String sourceTypesGroup = null;
	protected String sourceTypesIds = null;
	
	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}

	public String getLogDesc() {
		return logDesc;
	}

	public void setLogDesc(String logDesc) {
		this.logDesc = logDesc;
	}

	public List getFilterCollections() {
		return filterCollections;
	}

	public void setFilterCollections(List filterCollections) {
		this.filterCollections = filterCollections;
	}

	/**
	 * The field carries an "is" prefix but the accessors are isUseIndexing and setUseIndexing, so
	 * the bean property is useIndexing; isOnline, isUsingProxy and isTailSupported follow the same
	 * pattern.
	 */
	public boolean isUseIndexing() {
		return isUseIndexing;
	}

	public void setUseIndexing(boolean isUseIndexing) {
		this.isUseIndexing = isUseIndexing;
	}

	public boolean isUseIndexingForDateSearch() {
		return useIndexingForDateSearch;
	}

	public void setUseIndexingForDateSearch(boolean useIndexingForDateSearch) {
		this.useIndexingForDateSearch = useIndexingForDateSearch;
	}

	public boolean isIndexNullValues() {
		return indexNullValues;
	}

	public void setIndexNullValues(boolean indexNullValues) {
		this.indexNullValues = indexNullValues;
	}

	public String getSourceLogId() {
		return sourceLogId;
	}

	public void setSourceLogId(String sourceLogId) {
		this.sourceLogId = sourceLogId;
	}

	public String getLogCollectionPolicyId() {
		return logCollectionPolicyId;
	}

	public void setLogCollectionPolicyId(String logCollectionPolicyId) {
		this.logCollectionPolicyId = logCollectionPolicyId;
	}

	/**
	 * Returns -1 unless setDefleap was called, because that is the field default.
	 */
	public int getDefleap() {
		return defleap;
	}

	public void setDefleap(int defleap) {
		this.defleap = defleap;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public boolean isUsingProxy() {
		return isUsingProxy;
	}

	public void setUsingProxy(boolean isUsingProxy) {
		this.isUsingProxy = isUsingProxy;
	}

	public boolean isConsolidation() {
		return consolidation;
	}

	public void setConsolidation(boolean consolidation) {
		this.consolidation = consolidation;
	}

	public boolean isTailSupported() {
		return isTailSupported;
	}

	public void setTailSupported(boolean isTailSupported) {
		this.isTailSupported = isTailSupported;
	}

	public boolean isComputeStatistics() {
		return computeStatistics;
	}

	public void setComputeStatistics(boolean computeStatistics) {
		this.computeStatistics = computeStatistics;
	}

	public boolean isComputeKnowledge() {
		return computeKnowledge;
	}

	public void setComputeKnowledge(boolean computeKnowledge) {
		this.computeKnowledge = computeKnowledge;
	}

	public boolean isComputeAnalytics() {
		return computeAnalytics;
	}

	public void setComputeAnalytics(boolean computeAnalytics) {
		this.computeAnalytics = computeAnalytics;
	}

	public boolean isUseInDashboard() {
		return useInDashboard;
	}

	public void setUseInDashboard(boolean useInDashboard) {
		this.useInDashboard = useInDashboard;
	}

	public boolean isUseInDashboardTask() {
		return useInDashboardTask;
	}

	public void setUseInDashboardTask(boolean useInDashboardTask) {
		this.useInDashboardTask = useInDashboardTask;
	}

	public boolean isUseSearchSuggestions() {
		return useSearchSuggestions;
	}

	public void setUseSearchSuggestions(boolean useSearchSuggestions) {
		this.useSearchSuggestions = useSearchSuggestions;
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

	/**
	 * Returns 1 for a fresh instance; the value is stored and returned unchanged, with no
	 * comparison against other versions here.
	 */
	public int getDataVersion() {
		return dataVersion;
	}

	public void setDataVersion(int dataVersion) {
		this.dataVersion = dataVersion;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getSystemTags() {
		return systemTags;
	}

	public void setSystemTags(String systemTags) {
		this.systemTags = systemTags;
	}

	public String getSourceTypes() {
		return sourceTypes;
	}

	public void setSourceTypes(String sourceTypes) {
		this.sourceTypes = sourceTypes;
	}

	public String getSourceTypesGroup() {
		return sourceTypesGroup;
	}

	public void setSourceTypesGroup(String sourceTypesGroup) {
		this.sourceTypesGroup = sourceTypesGroup;
	}

	public String getSourceTypesIds() {
		return sourceTypesIds;
	}

	public void setSourceTypesIds(String sourceTypesIds) {
		this.sourceTypesIds = sourceTypesIds;
	}

}
