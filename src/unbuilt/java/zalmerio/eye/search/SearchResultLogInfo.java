/*
 * Describes one log within search results: the log id and name, host and account, the applications
 * it belongs to, log types and systems, the search string, and a running search term frequency.
 * The transient fields hold helpers used at runtime (record mask, managers, knowledge request and
 * processing, risk and color-marking filters); they are skipped by serialization and are null in a
 * deserialized copy. addApplication skips duplicate ids, getApplicationNamesStr renders the names
 * sorted without regard to case, and merge adds another instance's frequency to this one.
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

public class SearchResultLogInfo implements Serializable{
	/**
	 * Fixed serialization version id; changing it makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 4117893345103865849L;
	
	protected String logId;
	protected String logName;
	protected transient RecordMask recordMask;
	protected transient CustomizationManager customizationManager;
	
	protected String hostId;
	protected String hostName;
	protected String accountName;
	
	/**
	 * addApplication appends to both lists together, but setApplicationNames sorts and replaces
	 * the names on their own. After that call, index i of the names need not match index i of the
	 * ids.
	 */
	protected List applicationIds = new ArrayList();
	protected List applicationNames = new ArrayList();
	
	/**
	 * Unlike the application lists, these two start as null, so a reader must check for null
	 * before use.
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
	 * Only merge and setSearchTermFrequency change this total.
	 */
	protected long searchTermFrequency;
	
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
	public String getAccountHostName(){
		// Prefers a non-empty account name and otherwise falls back to the host name. accountName
		// "" with hostName "h1" gives "h1", and the result is null when both are null.
		return accountName !=null && accountName.length() != 0 ? accountName : hostName;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	
	public void addApplication(MetaData metaData){
		// A null argument does nothing. Duplicates are detected by id only, so a second MetaData
		// with the same id but a different name is ignored.
		if (metaData == null || applicationIds.contains(metaData.getId())){
			return;
		}
		
		applicationIds.add(metaData.getId());
		applicationNames.add(metaData.getName());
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
	
	public String getApplicationNamesStr(){
		StringBuilder applicationNamesStr = new StringBuilder();
		
		List applicationNames;	
		// Copies the list while holding its lock, so the sort and the loop below work on a
		// snapshot and leave the stored list untouched.
		synchronized (this.applicationNames) {
			applicationNames = new ArrayList(this.applicationNames);
		};
		// Sorting is skipped for zero or one names; ["beta", "Alpha"] is rendered as "Alpha,
		// beta".
		if (applicationNames.size() > 1){
			Collections.sort(applicationNames, ZalmerioUtil.CASE_INSENSITIVE_STRING_COMPARATOR );
		
		}
		for (int i=0; i < applicationNames.size(); i++){
			if (i > 0){
				applicationNamesStr.append(", ");
			}
			applicationNamesStr.append((String)applicationNames.get(i));
		}
		
		return applicationNamesStr.toString();
	}
	
	/**
	 * Only the frequency is combined, and every other field of both objects stays as it was; a
	 * null argument is ignored. The method locks this instance, so two merges into the same object
	 * cannot lose an addition.
	 */
	public synchronized void merge(SearchResultLogInfo searchResultLogInfo){
		if (searchResultLogInfo != null){
			searchTermFrequency += searchResultLogInfo.getSearchTermFrequency();
		}		
	}
	
	public void setApplicationNames(List applicationNames) {
		// Sorts the caller's own list in place before storing it, so the caller sees its list
		// reordered. A null argument throws NullPointerException at size().
		if (applicationNames.size() > 1){
			Collections.sort(applicationNames, ZalmerioUtil.CASE_INSENSITIVE_STRING_COMPARATOR );
		}
		synchronized (this.applicationNames) {
			this.applicationNames = applicationNames;
		};		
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
