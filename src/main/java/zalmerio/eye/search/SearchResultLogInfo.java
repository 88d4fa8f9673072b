/*
 * Describes one log in a search result: log, host, account and path identity, the applications the
 * log belongs to, and a running searchTermFrequency count. Managers, filters and knowledge objects
 * are transient, so they are dropped on serialization and come back as null. addApplication fills
 * the application id and name lists together, skipping duplicate ids. Application names are sorted
 * case-insensitively in setApplicationNames and in getApplicationNamesStr. merge adds another
 * instance's frequency into this one under the instance lock.
 */
package zalmerio.eye.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.SearchManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.knowledge.common.KnowledgeDataProcessing;
import zalmerio.eye.knowledge.common.KnowledgeDataRequest;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.util.ZalmerioUtil;

public class SearchResultLogInfo implements Serializable {

	/**
	 * Fixed so that instances serialized earlier can still be deserialized.
	 */
	private static final long serialVersionUID = 4117893345103865849L;

	protected String logId;
	protected String logName;
	/**
	 * Like every transient field here, this is null after Java deserialization and must be set
	 * again before use.
	 */
	protected transient RecordMask recordMask;
	protected transient CustomizationManager customizationManager;
	protected String hostId;
	protected String hostName;
	protected String accountName;
	protected String logPath;
	/**
	 * addApplication appends to both lists in the same call, so positions in applicationIds and
	 * applicationNames line up for entries added that way.
	 */
	protected List applicationIds = new ArrayList();
	protected List applicationNames = new ArrayList();
	/**
	 * Null until set, unlike the two application lists, which start empty.
	 */
	protected List logsTypes = null;
	protected List systems = null;
	protected String searchString;
	protected transient SearchManager searchManager;
	protected transient FilterManager filterManager;
	protected transient KnowledgeDataProcessing knowledgeProcess = null;
	protected transient KnowledgeDataRequest knowledgeRequest = null;
	protected transient FilterCollection[] riskFilters = null;
	protected transient FilterCollection[] colorMarkingFilters = null;
	protected boolean dashboardEnabled;
	/**
	 * Starts at 0. merge adds to it, while setSearchTermFrequency overwrites it.
	 */
	protected long searchTermFrequency;
	
	public SearchResultLogInfo() {
	}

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

	public RecordMask getRecordMask() {
		return recordMask;
	}

	public void setRecordMask(RecordMask recordMask) {
		this.recordMask = recordMask;
	}

	public CustomizationManager getCustomizationManager() {
		return customizationManager;
	}

	public void setCustomizationManager(CustomizationManager customizationManager) {
		this.customizationManager = customizationManager;
	}

	public String getHostId() {
		return hostId;
	}

	public void setHostId(String hostId) {
		this.hostId = hostId;
	}

	public String getHostName() {
		return hostName;
	}

	/**
	 * Returns accountName when it is non-null and non-empty, otherwise hostName. For example,
	 * accountName "" and hostName "h1" give "h1".
	 */
	public String getAccountHostName() {
		if( accountName == null || accountName.length() == 0 ) {
			return hostName;
		} else {
			return accountName;
		}
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getLogPath() {
		return logPath;
	}

	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}
	
	/**
	 * A null metaData is ignored. Duplicates are found with List.contains on the id. When an id is
	 * already present, its name is not added again, so the first name seen for that id stays.
	 */
	public void addApplication(MetaData metaData) {
		if(metaData != null && !applicationIds.contains(metaData.getId())) {
			applicationIds.add(metaData.getId());
			applicationNames.add(metaData.getName());
		}
	}

	public List getApplicationIds() {
		return applicationIds;
	}

	public void setApplicationIds(List applicationIds) {
		this.applicationIds = applicationIds;
	}

	public List getApplicationNames() {
		return applicationNames;
	}
	
	/**
	 * Joins the names with ", " after a case-insensitive sort of a copy, leaving the stored list
	 * untouched. For example, ["beta", "Alpha"] gives "Alpha, beta", and an empty list gives "".
	 * Each element is cast to String.
	 */
	public String getApplicationNamesStr() {
		StringBuilder applicationNamesStr = new StringBuilder();
		List applicationNames;
		// The copy is taken while holding the monitor of the current list object.
		// setApplicationNames swaps the reference while holding the same kind of lock.
		synchronized (this.applicationNames) {
			applicationNames = new ArrayList(this.applicationNames);
		}
		if( applicationNames.size() > 1 ) {
			Collections.sort(applicationNames, ZalmerioUtil.CASE_INSENSITIVE_STRING_COMPARATOR);
		}
		for(int i = 0; i < applicationNames.size(); i++){
			if( i > 0 ) {
				applicationNamesStr.append(", ");
			}
			applicationNamesStr.append((String)applicationNames.get(i));
		}
		return applicationNamesStr.toString();
	}
	
	/**
	 * Only searchTermFrequency is combined; every other field of the argument is ignored. A null
	 * argument changes nothing. For example, 3 merged with 5 leaves 8.
	 */
	public synchronized void merge(SearchResultLogInfo searchResultLogInfo) {
		if( searchResultLogInfo != null ) {
			searchTermFrequency += searchResultLogInfo.getSearchTermFrequency();
		}
	}

	/**
	 * Sorts the caller's list in place before storing that same list, so the caller sees the new
	 * order. A null argument throws NullPointerException at size().
	 */
	public void setApplicationNames(List applicationNames) {
		if( applicationNames.size() > 1 ) {
			Collections.sort(applicationNames, ZalmerioUtil.CASE_INSENSITIVE_STRING_COMPARATOR);
		}
		// The lock is taken on the list being replaced, not on this instance, so merge's lock does
		// not cover this swap.
		synchronized (this.applicationNames) {
			this.applicationNames = applicationNames;
		}
	}

	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	public SearchManager getSearchManager() {
		return searchManager;
	}

	public void setSearchManager(SearchManager searchManager) {
		this.searchManager = searchManager;
	}

	public FilterManager getFilterManager() {
		return filterManager;
	}

	public void setFilterManager(FilterManager filterManager) {
		this.filterManager = filterManager;
	}

	public KnowledgeDataProcessing getKnowledgeProcess() {
		return knowledgeProcess;
	}

	public void setKnowledgeProcess(KnowledgeDataProcessing knowledgeProcess) {
		this.knowledgeProcess = knowledgeProcess;
	}

	public KnowledgeDataRequest getKnowledgeRequest() {
		return knowledgeRequest;
	}

	public void setKnowledgeRequest(KnowledgeDataRequest knowledgeRequest) {
		this.knowledgeRequest = knowledgeRequest;
	}

	public FilterCollection[] getRiskFilters() {
		return riskFilters;
	}

	public void setRiskFilters(FilterCollection[] riskFilters) {
		this.riskFilters = riskFilters;
	}

	public FilterCollection[] getColorMarkingFilters() {
		return colorMarkingFilters;
	}

	public void setColorMarkingFilters(FilterCollection[] colorMarkingFilters) {
		this.colorMarkingFilters = colorMarkingFilters;
	}

	public boolean isDashboardEnabled() {
		return dashboardEnabled;
	}

	public void setDashboardEnabled(boolean dashboardEnabled) {
		this.dashboardEnabled = dashboardEnabled;
	}

	public long getSearchTermFrequency() {
		return searchTermFrequency;
	}

	public void setSearchTermFrequency(long searchTermFrequency) {
		this.searchTermFrequency = searchTermFrequency;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public List getLogsTypes() {
		return logsTypes;
	}

	public void setLogsTypes(List logsTypes) {
		this.logsTypes = logsTypes;
	}

	public List getSystems() {
		return systems;
	}

	public void setSystems(List systems) {
		this.systems = systems;
	}
}
