package zalmerio.eye.search.data.impl.records;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.records.persistancy.impls.mapdb.LargeScaleRecordCreator;
import zalmerio.eye.search.resources.SearchLogsResourcesManager;
import zalmerio.eye.search.resources.SearchedLbm;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

/**
 * Search result made of the matching records of one or more logs. Each log has one slot in
 * searchResultRecords holding its next record; the slots are kept sorted by recordsComparator so
 * that slot 0 always holds the next record to emit across all logs (a k-way merge by record date).
 * After a record is emitted, its log is read once more to refill the slot and the slots are
 * sorted again.
 */
public class SearchResultRecordsModel extends SearchResultDataModel implements LargeScaleRecordCreator<Object> {

	private static final long serialVersionUID = 3176472907761204716L;

	/**
	 * Loading a log that takes at least this many milliseconds is written to the audit. -1 turns
	 * it off.
	 */
	public static final long MIN_LOAD_TIME_TO_LOG = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(
			"zalmerio.eye.search.printPerformance.minLoadTimeToLog", -1L);

	protected String[] logIds = null;

	/**
	 * Logs kept in the merge; null means all logIds.
	 */
	protected Set<String> filterLogsIds = null;

	/**
	 * One slot per log taking part in the merge, sorted by recordsComparator.
	 */
	protected transient SearchResultRecord[] searchResultRecords = null;

	/**
	 * Further records read together with a slot record (one entry giving several records), by
	 * slot record identity.
	 */
	protected transient Map<SearchResultRecord, ArrayList<SearchResultRecord>> multiRecords =
			Collections.synchronizedMap(new IdentityHashMap<SearchResultRecord, ArrayList<SearchResultRecord>>());

	/**
	 * Filter collections given by the caller per log id; they replace the query filter of the
	 * search request for that log.
	 */
	protected HashMap logIdToFilterCollection = new HashMap();

	/**
	 * Per log: category name to the indexes of the mask columns of that category.
	 */
	protected transient HashMap<String, HashMap<String, int[]>> logsToCategoriesMap = new HashMap<String, HashMap<String, int[]>>();

	/**
	 * Per log id, a record holding the browsing manager used to create single records by reference.
	 */
	protected transient HashMap logIdsToSearchRecordsResults = new HashMap();

	protected transient Set<LogBrowsingManager> workingLbms = Collections.synchronizedSet(
			Collections.newSetFromMap(new IdentityHashMap<LogBrowsingManager, Boolean>()));

	protected transient SearchLogsResourcesManager slrm = null;

	/**
	 * Current position: per log, the reference of the last record emitted.
	 */
	protected SearchDataRecordsRef ref = null;

	/**
	 * Position the model was first started from, set by goToRef.
	 */
	protected SearchDataRecordsRef topRef = null;

	/**
	 * Per log, the reference of its newest record when updateLastRef last ran.
	 */
	protected SearchDataRecordsRef lastRef = null;

	protected boolean forward = true;

	protected boolean showMaskedData = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"zalmerio.eye.search.showMaskedData", false);

	protected long recordsWithData = 0;

	protected transient SearchResultRecordsComparator recordsComparator = new SearchResultRecordsComparator(true);

	protected SearchDataModelRecordsMeta meta = new SearchDataModelRecordsMeta();

	protected transient SearchDataModelRecordsMeta metaForSteamingReuse = null;

	protected HashSet<String> logsWithData = new HashSet<String>();

	protected transient List<SearchDataModelEvent> rowsEvents = Collections.synchronizedList(new ArrayList<SearchDataModelEvent>());

	protected boolean streaming = false;

	protected boolean started = false;

	protected boolean compressedData = false;

	protected boolean forceExpandEvent = false;

	protected transient HashMap<String, String> logsQueries = null;

	protected transient String allLogsQuery = null;

	protected transient ArrayList<LbmLoader> runningLoaders = new ArrayList<LbmLoader>();

	public SearchResultRecordsModel() {
	}

	/**
	 * Transient state is created again after deserialization, and the logs are loaded again on
	 * first use.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		multiRecords = Collections.synchronizedMap(new IdentityHashMap<SearchResultRecord, ArrayList<SearchResultRecord>>());
		logsToCategoriesMap = new HashMap<String, HashMap<String, int[]>>();
		logIdsToSearchRecordsResults = new HashMap();
		workingLbms = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<LogBrowsingManager, Boolean>()));
		rowsEvents = Collections.synchronizedList(new ArrayList<SearchDataModelEvent>());
		runningLoaders = new ArrayList<LbmLoader>();
		recordsComparator = new SearchResultRecordsComparator(forward);
		started = false;
	}

	/**
	 * Prepares the model for reading: takes the logs of the index results when no log ids were
	 * set and parses the request query into per-log queries.
	 */
	public void init() {
		if (logIds == null && dataResult != null && dataResult.getIndexResults() != null) {
			logIds = dataResult.getIndexResults().getLogsIds();
		}
		initQueries();
		if (slrm == null) {
			slrm = getResourcesManager().getLogsResourcesManager();
		}
	}

	protected void initQueries() {
		if (logsQueries != null || allLogsQuery != null) {
			return;
		}
		SearchDataRequest request = dataResult != null ? dataResult.getRequest() : null;
		String query = request != null ? request.getQuery() : null;
		// of a complex query, its search part (the text before the functions)
		if (request != null && request.getComplexQuery() != null && request.getComplexQuery().getSearchQuery() != null) {
			query = request.getComplexQuery().getSearchQuery().getSearchString();
		}
		if (query == null || query.length() == 0) {
			return;
		}
		try {
			SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(request.getUserContext(), query);
			if (response != null && (response.getErrorMessage() == null || response.getErrorMessage().length() == 0)) {
				logsQueries = response.getSourcesToQueries();
				allLogsQuery = response.getAllQuery();
			}
		}
		catch (Exception e) {
			log.error("Failed to parse search query " + query, e);
		}
		if (logsQueries == null && allLogsQuery == null) {
			allLogsQuery = query;
		}
	}

	public String[] getLogIds() {
		return logIds;
	}

	public void setLogIds(String[] logIds) {
		this.logIds = logIds;
	}

	@Override
	public String[] getSources() {
		// before init(), the logs of the index results (as init takes them)
		return logIds == null && dataResult != null && dataResult.getIndexResults() != null ? dataResult.getIndexResults().getLogsIds() : logIds;
	}

	@Override
	public boolean isSourcesSeperateSupported() {
		return true;
	}

	public void addLogIdToFilterCollection(String logId, FilterCollection filterCollection) {
		if (logId != null && filterCollection != null) {
			logIdToFilterCollection.put(logId, filterCollection);
		}
	}

	public HashSet<String> getLogsWithData() {
		synchronized (logsWithData) {
			return new HashSet<String>(logsWithData);
		}
	}

	/**
	 * Limits the merge to the given logs; null takes all logs again. The model is repositioned on
	 * the next goStart or goEnd.
	 */
	public void setFilterLogsIds(Set<String> filterLogsIds) {
		this.filterLogsIds = filterLogsIds == null ? null : new HashSet<String>(filterLogsIds);
	}

	public Set<String> getFilterLogsIds() {
		return filterLogsIds;
	}

	protected String[] getActiveLogIds() {
		if (logIds == null) {
			return new String[0];
		}
		if (filterLogsIds == null) {
			return logIds;
		}
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < logIds.length; i++) {
			if (filterLogsIds.contains(logIds[i])) {
				list.add(logIds[i]);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	public List<SearchDataModelEvent> getRowsEvents() {
		return rowsEvents;
	}

	@Override
	public SearchDataModelMeta getMetaData() {
		return meta;
	}

	@Override
	public String getType() {
		return "records";
	}

	/**
	 * The number of matching events found by the index search, or -1 when unknown.
	 */
	@Override
	public long eventsCount() {
		if (dataResult != null && dataResult.getIndexResults() != null) {
			return dataResult.getIndexResults().getNumberOfEventsMatched();
		}
		return -1;
	}

	public boolean isLive() {
		return false;
	}

	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * From now on, logs that ran dry are read again on each step, and logs reported by
	 * updateStreaming join the merge.
	 */
	public void startStreaming() {
		streaming = true;
	}

	public void finishStreaming() {
		streaming = false;
	}

	/**
	 * Adds the logs of streamed index results that are not yet part of the merge. Once the model
	 * has started, each new log is loaded into its own slot at the current direction.
	 */
	public void updateStreaming(LogSearchResult[] allResults) {
		if (allResults == null) {
			return;
		}
		ArrayList<String> newLogIds = new ArrayList<String>();
		HashSet<String> current = new HashSet<String>();
		if (logIds != null) {
			current.addAll(Arrays.asList(logIds));
		}
		for (int i = 0; i < allResults.length; i++) {
			String logId = allResults[i] == null ? null : allResults[i].getLogId();
			if (logId != null && !current.contains(logId)) {
				current.add(logId);
				newLogIds.add(logId);
			}
		}
		if (newLogIds.isEmpty()) {
			return;
		}
		synchronized (this) {
			String[] tmp = new String[(logIds == null ? 0 : logIds.length) + newLogIds.size()];
			if (logIds != null) {
				System.arraycopy(logIds, 0, tmp, 0, logIds.length);
			}
			for (int i = 0; i < newLogIds.size(); i++) {
				tmp[tmp.length - newLogIds.size() + i] = newLogIds.get(i);
			}
			logIds = tmp;
			if (started && searchResultRecords != null) {
				for (int i = 0; i < newLogIds.size(); i++) {
					String logId = newLogIds.get(i);
					if (filterLogsIds == null || filterLogsIds.contains(logId)) {
						runLoader(createLbmLoader(logId));
					}
				}
				sortRecords(searchResultRecords);
			}
		}
	}

	@Override
	public void goStart() {
		forward = true;
		ref = null;
		updateLbms();
	}

	@Override
	public void goEnd() {
		forward = false;
		ref = null;
		updateLbms();
	}

	@Override
	public SearchDataModelRef getRef() {
		if (ref == null) {
			return null;
		}
		try {
			return ref.fullClone();
		}
		catch (CloneNotSupportedException e) {
			return null;
		}
	}

	@Override
	public boolean goToRef(SearchDataModelRef searchDataModelRef) {
		if (!(searchDataModelRef instanceof SearchDataRecordsRef)) {
			return false;
		}
		try {
			ref = ((SearchDataRecordsRef) searchDataModelRef).fullClone();
		}
		catch (CloneNotSupportedException e) {
			return false;
		}
		if (topRef == null) {
			topRef = ref;
		}
		forward = ref.isForward();
		SearchDataRecordsRef target = ref;
		updateLbms();
		ref = target;
		return true;
	}

	@Override
	public SearchDataModelRef getLastRef() {
		return lastRef;
	}

	/**
	 * Takes the reference of each log's newest record (as goEnd finds it) as the last reference,
	 * then loads the logs again at the model's own position.
	 */
	@Override
	public void updateLastRef() {
		SearchDataRecordsRef currRef = ref;
		boolean currForward = forward;
		HashSet<String> currLogsWithData = getLogsWithData();
		goEnd();
		lastRef = new SearchDataRecordsRef();
		for (int i = 0; searchResultRecords != null && i < searchResultRecords.length; i++) {
			if (searchResultRecords[i] != null && searchResultRecords[i].getRecord() != null) {
				lastRef.setRef(searchResultRecords[i].getLogId(), searchResultRecords[i].getDataReference());
			}
		}
		synchronized (logsWithData) {
			logsWithData.clear();
			logsWithData.addAll(currLogsWithData);
		}
		forward = currForward;
		ref = currRef;
		updateLbms();
		ref = currRef;
	}

	/**
	 * Releases the current logs and loads every active log again, positioned by ref (or at the
	 * start or end of the log when ref has no entry for it).
	 */
	protected void updateLbms() {
		if (logIds == null) {
			init();
		}
		if (slrm == null) {
			slrm = getResourcesManager().getLogsResourcesManager();
		}
		releaseRecords(searchResultRecords);
		multiRecords.clear();
		recordsComparator = new SearchResultRecordsComparator(forward);
		rowsEvents.clear();
		recordsWithData = 0;
		String[] activeLogIds = getActiveLogIds();
		searchResultRecords = new SearchResultRecord[activeLogIds.length];
		started = true;
		for (int i = 0; i < activeLogIds.length && !isCancel(); i++) {
			LogBrowsingManager lbm = slrm == null ? null : slrm.getSearchedLbmObject(activeLogIds[i]);
			if (lbm != null && !lbm.isDisposed() && lbm.getLinearDataBuilder() != null) {
				runLoader(createLbmLoader(lbm));
			}
			else {
				runLoader(createLbmLoader(activeLogIds[i]));
			}
		}
		sortRecords(searchResultRecords);
	}

	protected void runLoader(LbmLoader loader) {
		synchronized (runningLoaders) {
			runningLoaders.add(loader);
		}
		try {
			loader.run(new ResourceConsumptionInfo());
		}
		catch (Exception e) {
			log.error("Failed to load log " + loader.lbmId, e);
		}
		finally {
			synchronized (runningLoaders) {
				runningLoaders.remove(loader);
			}
		}
	}

	protected LbmLoader createLbmLoader(LogBrowsingManager lbm) {
		return new LbmLoader(lbm);
	}

	protected LbmLoader createLbmLoader(String lbmId) {
		return new LbmLoader(lbmId);
	}

	/**
	 * Puts a record in the first free slot, growing the slots when all are taken. A record whose
	 * log already has a slot replaces it.
	 */
	protected synchronized void addSearchResultRecord(SearchResultRecord searchResultRecord) {
		if (searchResultRecord == null) {
			return;
		}
		if (searchResultRecords == null) {
			searchResultRecords = new SearchResultRecord[1];
		}
		int free = -1;
		for (int i = 0; i < searchResultRecords.length; i++) {
			SearchResultRecord rec = searchResultRecords[i];
			if (rec == null) {
				if (free == -1) {
					free = i;
				}
			}
			else if (rec.getLogId() != null && rec.getLogId().equals(searchResultRecord.getLogId())) {
				free = i;
				break;
			}
		}
		if (free == -1) {
			SearchResultRecord[] tmp = new SearchResultRecord[searchResultRecords.length + 1];
			System.arraycopy(searchResultRecords, 0, tmp, 0, searchResultRecords.length);
			free = searchResultRecords.length;
			searchResultRecords = tmp;
		}
		searchResultRecords[free] = searchResultRecord;
		if (searchResultRecord.getRecord() != null && searchResultRecord.getLogId() != null) {
			synchronized (logsWithData) {
				logsWithData.add(searchResultRecord.getLogId());
			}
		}
		LogBrowsingManager lbm = searchResultRecord.getLbm();
		if (lbm != null && meta.getLogSearchDataModelMeta(lbm.getId()) == null) {
			meta.addLogMetaInfo(lbm, getSearchResultLogInfo(lbm));
		}
	}

	protected void addMultiRecordSearchResultRecord(SearchResultRecord baseSearchResultRecord, SearchResultRecord searchResultRecord) {
		if (baseSearchResultRecord == null || searchResultRecord == null) {
			return;
		}
		synchronized (multiRecords) {
			ArrayList<SearchResultRecord> list = multiRecords.get(baseSearchResultRecord);
			if (list == null) {
				list = new ArrayList<SearchResultRecord>();
				multiRecords.put(baseSearchResultRecord, list);
			}
			list.add(searchResultRecord);
		}
	}

	/**
	 * Removes and returns the records read together with the given slot record, or null.
	 */
	protected ArrayList getMultiRecordSearchResultRecords(SearchResultRecord searchResultRecord) {
		if (searchResultRecord == null) {
			return null;
		}
		return multiRecords.remove(searchResultRecord);
	}

	protected SearchResultLogInfo getSearchResultLogInfo(LinearBrowsingManager lbm) {
		if (lbm == null || dataResult == null || dataResult.getIndexResults() == null) {
			return null;
		}
		return dataResult.getIndexResults().getLogInfo(lbm.getId());
	}

	/**
	 * Marks a log manager as being read, so that release does not dispose it meanwhile. Returns
	 * false when the manager is already disposed.
	 */
	protected boolean updateWorkingLbm(LogBrowsingManager lbm) {
		if (lbm == null || lbm.isDisposed()) {
			return false;
		}
		workingLbms.add(lbm);
		if (slrm != null) {
			slrm.updateSearchedLbmLastUsageTimestamp(lbm);
		}
		return true;
	}

	protected void removeWorkingLbm(LogBrowsingManager lbm) {
		if (lbm != null) {
			workingLbms.remove(lbm);
		}
	}

	/**
	 * Sets the filter of a log manager: the caller's filter collection of that log when one was
	 * given, else the query of the search request for that log and its time range.
	 */
	public void updateFilter(LogBrowsingManager lbm) {
		FilterManager filterManager = lbm.getFilterManager();
		if (filterManager == null) {
			return;
		}
		FilterCollection filterCollection = (FilterCollection) logIdToFilterCollection.get(lbm.getId());
		if (filterCollection != null) {
			filterManager.addFilterCollection(filterCollection);
			return;
		}
		initQueries();
		RecordMask recordMask = lbm.getRecordMask();
		boolean added = false;
		filterCollection = new FilterCollection();
		filterCollection.setName("Search portal filter");
		filterCollection.setTransientFilter(true);
		SearchDataRequest request = dataResult != null ? dataResult.getRequest() : null;
		if (request != null && (request.getStartTime() > 0 || request.getEndTime() > 0) && recordMask != null) {
			DateFilter d = new DateFilter();
			d.setMinDate(request.getStartTime() > 0 ? new Date(request.getStartTime()) : null);
			d.setMaxDate(request.getEndTime() > 0 ? new Date(request.getEndTime()) : null);
			d.setIndexing(recordMask);
			d.setColIndex(recordMask.getDateColumnIndex());
			filterCollection.addFilter(d);
			added = true;
		}
		String searchTerm = logsQueries != null ? logsQueries.get(lbm.getId()) : null;
		if (searchTerm == null) {
			searchTerm = allLogsQuery;
		}
		if (searchTerm != null && searchTerm.length() > 0 && !searchTerm.equals("*")) {
			filterCollection.addFilter(new QueryFilter(searchTerm, recordMask));
			added = true;
		}
		if (added) {
			filterManager.addFilterCollection(filterCollection);
		}
		else {
			filterManager.setActiveFilterId(null);
		}
	}

	@Override
	public SearchDataModelOperationResponse next(SearchDataModelOperationRequest request) {
		if (!forward) {
			changeDirection(true);
		}
		SearchDataModelOperationResponse result = new SearchDataModelOperationResponse();
		doOp(request, result);
		return result;
	}

	@Override
	public SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request) {
		if (forward) {
			changeDirection(false);
		}
		SearchDataModelOperationResponse result = new SearchDataModelOperationResponse();
		doOp(request, result);
		return result;
	}

	/**
	 * Turns the read direction around at the current position: each log is loaded again from the
	 * reference of its last emitted record.
	 */
	protected void changeDirection(boolean toForward) {
		SearchDataRecordsRef currRef = ref;
		forward = toForward;
		if (currRef != null) {
			currRef.setForward(toForward);
		}
		ref = currRef;
		updateLbms();
		ref = currRef;
	}

	/**
	 * Emits up to the requested number of records (-1 for no limit) in merge order.
	 */
	protected void doOp(SearchDataModelOperationRequest request, SearchDataModelOperationResponse result) {
		if (searchResultRecords == null) {
			updateLbms();
		}
		int maxRecs = request == null ? 1 : request.getNumberOfEvents();
		ArrayList<SearchDataModelEvent> list = new ArrayList<SearchDataModelEvent>();
		int count = 0;
		synchronized (this) {
			SearchResultRecord[] currRecords = searchResultRecords;
			if (streaming) {
				refillDrySlots(currRecords);
			}
			while (currRecords.length > 0 && currRecords[0] != null && currRecords[0].getRecord() != null
					&& (maxRecs == -1 || count < maxRecs) && !isCancel()) {
				SearchResultRecord head = currRecords[0];
				ArrayList multiRecResults = getMultiRecordSearchResultRecords(head);
				SearchResultRecord recResult = (SearchResultRecord) head.clone();
				list.add(createEvent(recResult));
				updateRef(recResult, forward);
				count++;
				if (multiRecResults != null) {
					for (int i = 0; i < multiRecResults.size(); i++) {
						SearchResultRecord multiRec = (SearchResultRecord) multiRecResults.get(i);
						list.add(createEvent(multiRec));
						updateRef(multiRec, forward);
						count++;
					}
				}
				readNext(head);
				recordsWithData++;
				sortRecords(currRecords);
			}
		}
		if (list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				rowsEvents.add(SearchDataModelRecordEventHelper.getGlobalSearchDataModelRecordEventHelper().toBasicRecordEvent(list.get(i)));
			}
			result.setDataEvents(list.toArray(new SearchDataModelEvent[list.size()]));
		}
	}

	protected SearchDataModelRecordEvent createEvent(SearchResultRecord recResult) {
		SearchDataModelRecordEvent event = new SearchDataModelRecordEvent(recResult);
		event.setMeta(getMetaData());
		if (recResult.getRecordDate() != null) {
			event.setTime(recResult.getRecordDate().getTime());
		}
		updateExt(event);
		return event;
	}

	/**
	 * Adds the record's category values as extra data of the event: for each category of its log,
	 * the first non-null field of the category's columns.
	 */
	protected void updateExt(SearchDataModelRecordEvent event) {
		SearchResultRecord recResult = event.getRecResult();
		if (recResult == null || recResult.getRecord() == null || recResult.getLogId() == null) {
			return;
		}
		HashMap<String, int[]> categoriesMap = logsToCategoriesMap.get(recResult.getLogId());
		if (categoriesMap == null) {
			return;
		}
		zalmerio.eye.data.Record record = recResult.getRecord();
		Iterator<Map.Entry<String, int[]>> it = categoriesMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, int[]> entry = it.next();
			int[] indexes = entry.getValue();
			for (int i = 0; i < indexes.length; i++) {
				Object value = record.getFieldAt(indexes[i]);
				if (value != null) {
					event.addExtData(entry.getKey(), value);
					break;
				}
			}
		}
	}

	/**
	 * Keeps the reference of the last emitted record of its log as the model position.
	 */
	protected void updateRef(SearchResultRecord recResult, boolean forward) {
		if (recResult == null || recResult.getLogId() == null) {
			return;
		}
		if (ref == null) {
			ref = new SearchDataRecordsRef();
		}
		ref.setForward(forward);
		ref.setRef(recResult.getLogId(), recResult.getDataReference());
		ref.setIndex(ref.getIndex() + 1);
	}

	/**
	 * Reads the next record of the slot's log in the current direction into the slot; the slot's
	 * record becomes null at the end of the log.
	 */
	protected void readNext(SearchResultRecord slot) {
		LogBrowsingManager lbm = slot.getLbm();
		if (lbm == null || !updateWorkingLbm(lbm)) {
			slot.setRecord(null);
			slot.setRecordDate(null);
			return;
		}
		try {
			RecordsMaskTableModel model = forward ? lbm.getNextEntries(1) : lbm.getPrevEntries(1);
			fillSlot(slot, model, null);
		}
		finally {
			removeWorkingLbm(lbm);
		}
	}

	/**
	 * While streaming, logs whose slot ran dry are read again, since new data may have arrived.
	 */
	protected void refillDrySlots(SearchResultRecord[] currRecords) {
		boolean fetched = false;
		for (int i = 0; i < currRecords.length; i++) {
			if (currRecords[i] != null && currRecords[i].getRecord() == null) {
				readNext(currRecords[i]);
				fetched = fetched || currRecords[i].getRecord() != null;
			}
		}
		if (fetched) {
			sortRecords(currRecords);
		}
	}

	/**
	 * Sets the first record of the model (skipping the one at skipRef) as the slot record and
	 * queues the rest of them as its multi records. Returns false when no record was set.
	 */
	protected boolean fillSlot(SearchResultRecord slot, RecordsMaskTableModel model, DataReference skipRef) {
		List records = model == null ? null : model.getRecords();
		if (records != null && !forward && records.size() > 1) {
			records = new ArrayList(records);
			Collections.reverse(records);
		}
		boolean first = true;
		if (records != null) {
			for (int i = 0; i < records.size(); i++) {
				zalmerio.eye.data.Record record = (zalmerio.eye.data.Record) records.get(i);
				if (record == null) {
					continue;
				}
				DataReference recRef = record instanceof LogRecord ? ((LogRecord) record).getDataReference() : null;
				if (skipRef != null && skipRef.equals(recRef)) {
					continue;
				}
				if (first) {
					setSlotRecord(slot, record, recRef);
					first = false;
				}
				else {
					SearchResultRecord multiRec = (SearchResultRecord) slot.clone();
					setSlotRecord(multiRec, record, recRef);
					addMultiRecordSearchResultRecord(slot, multiRec);
				}
			}
		}
		if (first) {
			slot.setRecord(null);
			slot.setRecordDate(null);
			return false;
		}
		if (slot.getLogId() != null) {
			synchronized (logsWithData) {
				logsWithData.add(slot.getLogId());
			}
		}
		return true;
	}

	protected void setSlotRecord(SearchResultRecord slot, zalmerio.eye.data.Record record, DataReference recRef) {
		slot.setRecord(record);
		int dateColumnIndex = slot.getDateColumnIndex();
		LogBrowsingManager lbm = slot.getLbm();
		if (lbm != null && lbm.getRecordMask() != null) {
			dateColumnIndex = lbm.getRecordMask().getDateColumnIndex(record);
			slot.setDateColumnIndex(dateColumnIndex);
		}
		long recordDate = record.getRecordDate();
		Object obj = recordDate != -1L ? new Date(recordDate) : (dateColumnIndex >= 0 ? record.getFieldAt(dateColumnIndex) : null);
		slot.setRecordDate(obj instanceof Date ? (Date) obj : null);
		slot.setDataReference(recRef);
	}

	protected void sortRecords(SearchResultRecord[] currRecords) {
		if (currRecords != null && currRecords.length > 1) {
			Arrays.sort(currRecords, recordsComparator);
			clearResultsMemory(currRecords);
		}
	}

	/**
	 * Drops the display data of slots whose log has no more records, so dry slots keep only
	 * their log manager.
	 */
	protected void clearResultsMemory(SearchResultRecord[] currRecords) {
		for (int i = currRecords.length - 1; i >= 0; i--) {
			SearchResultRecord rec = currRecords[i];
			if (rec == null || rec.getRecord() != null) {
				break;
			}
			rec.clearUIDisplayData();
		}
	}

	/**
	 * Gives the managers of the slots back: cached ones are released to the searched logs cache,
	 * the others are disposed.
	 */
	protected void releaseRecords(SearchResultRecord[] records) {
		if (records == null) {
			return;
		}
		for (int i = 0; i < records.length; i++) {
			if (records[i] != null) {
				releaseLbm(records[i].getLbm(), false);
			}
		}
	}

	protected void releaseLbm(LogBrowsingManager lbm, boolean forceClose) {
		if (lbm == null || workingLbms.contains(lbm)) {
			return;
		}
		boolean cached = slrm != null && slrm.releaseSearcher(lbm) && slrm.getSearchedLbmObject(lbm.getId()) == lbm;
		if (forceClose && cached) {
			slrm.removeSearchLbm(lbm);
			cached = false;
		}
		if (!cached) {
			lbm.dispose();
		}
	}

	/**
	 * Returns the original text of one record of a log, or null when the log or reference cannot
	 * be resolved.
	 */
	public Object getOriginalData(String logId, String dataReference) {
		SearchDataModelRecordEvent event = createRecord(logId, dataReference, -1L, true);
		if (event != null && event.getRecResult() != null && event.getRecResult().getRecord() != null) {
			return event.getRecResult().getRecord().getOriginalData();
		}
		return null;
	}

	@Override
	public SearchDataModelRecordEvent createRecord(String logId, String logRef, long time) {
		return createRecord(logId, logRef, time, isForceExpandEvent());
	}

	/**
	 * Reads the record at the given reference of a log. The log manager is opened once per log
	 * and kept for later records of the same log. A time other than -1 is used when the record
	 * has no date of its own.
	 */
	@Override
	public SearchDataModelRecordEvent createRecord(String logId, String logRef, long time, boolean forceExpandData) {
		if (logId == null || logRef == null) {
			return null;
		}
		try {
			DataReference df = DataReference.createInstanceFromKey(logRef);
			if (df == null) {
				return null;
			}
			LogBrowsingManager lbm = null;
			synchronized (logIdsToSearchRecordsResults) {
				SearchResultRecord base = (SearchResultRecord) logIdsToSearchRecordsResults.get(logId);
				lbm = base == null ? null : base.getLbm();
				if (lbm == null || lbm.isDisposed()) {
					LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
					lbmRequest.setLbmId(logId);
					lbm = SiteManagment.getInstance().getLogBrowserManager(logId, lbmRequest);
					if (lbm == null || lbm.getLinearDataBuilder() == null) {
						return null;
					}
					lbm.setMaskData(!showMaskedData);
					lbm.setAddOrigDataToResult(true);
					base = new SearchResultRecord();
					base.setLogId(logId);
					base.setLbm(lbm);
					logIdsToSearchRecordsResults.put(logId, base);
				}
			}
			synchronized (lbm) {
				lbm.getLinearDataBuilder().goTo(df);
				RecordsMaskTableModel entries = lbm.getNextEntries(1, null, false, df);
				if (entries == null || entries.getRowCount() == 0) {
					return null;
				}
				zalmerio.eye.data.Record record = entries.getRecordAt(0);
				if (record == null) {
					return null;
				}
				SearchResultRecord resultRecord = new SearchResultRecord();
				resultRecord.setLogId(logId);
				resultRecord.setLbm(lbm);
				setSlotRecord(resultRecord, record, record instanceof LogRecord ? ((LogRecord) record).getDataReference() : df);
				if (resultRecord.getDataReference() == null) {
					resultRecord.setDataReference(df);
				}
				if (resultRecord.getRecordDate() == null && time != -1) {
					resultRecord.setRecordDate(new Date(time));
				}
				if (meta.getLogSearchDataModelMeta(logId) == null) {
					meta.addLogMetaInfo(lbm, getSearchResultLogInfo(lbm));
				}
				SearchDataModelRecordEvent event = new SearchDataModelRecordEvent(resultRecord);
				event.setMeta(meta);
				if (time != -1) {
					event.setTime(time);
				}
				return event;
			}
		}
		catch (Exception e) {
			log.error("Failed to create record " + logRef + " of log " + logId, e);
		}
		return null;
	}

	/**
	 * Builds a record event from a stored event: record events are returned as they are and
	 * reference events are read again from their log.
	 */
	@Override
	public Object createRecord(Object obj) {
		if (obj instanceof SearchDataModelRecordEvent) {
			return obj;
		}
		if (obj instanceof SearchDataModelDataRefEvent) {
			SearchDataModelDataRefEvent refEvent = (SearchDataModelDataRefEvent) obj;
			if (refEvent.getDataRef() == null) {
				return null;
			}
			return createRecord(refEvent.getLogId(), refEvent.getDataRef().toString(), refEvent.getTime(), isForceExpandEvent());
		}
		return null;
	}

	@Override
	public boolean isCompressedData() {
		return compressedData;
	}

	@Override
	public void setCompressedData(boolean b) {
		this.compressedData = b;
	}

	@Override
	public boolean isForceExpandEvent() {
		return forceExpandEvent;
	}

	@Override
	public void setForceExpandEvent(boolean b) {
		this.forceExpandEvent = b;
	}

	/**
	 * A new model over the same logs, filters and search result, not yet positioned.
	 */
	@Override
	public SearchResultRecordsModel cleanCopy() {
		SearchResultRecordsModel result = new SearchResultRecordsModel();
		copySettingsTo(result, logIds);
		result.setViewInfo(getViewInfo());
		return result;
	}

	protected void copySettingsTo(SearchResultRecordsModel result, String[] ids) {
		result.logIds = ids;
		result.filterLogsIds = filterLogsIds == null ? null : new HashSet<String>(filterLogsIds);
		result.logIdToFilterCollection = new HashMap(logIdToFilterCollection);
		result.showMaskedData = showMaskedData;
		result.setResourcesManager(getResourcesManager());
		result.setDataResult(getDataResult());
		result.setCpuLimit(getCpuLimit());
		result.setTimeZoneId(getTimeZoneId());
		result.setName(getName());
	}

	@Override
	public SearchResultDataModel createModelBySource(String source) {
		HashSet<String> set = new HashSet<String>();
		set.add(source);
		return createModelBySources(set);
	}

	/**
	 * A new model over those of this model's logs that are in the given set; with no log ids of
	 * its own, over the given logs.
	 */
	@Override
	public SearchResultDataModel createModelBySources(Set<String> logsIds) {
		if (logsIds == null) {
			return this;
		}
		ArrayList<String> ids = new ArrayList<String>();
		if (logIds == null) {
			ids.addAll(logsIds);
		}
		else {
			for (int i = 0; i < logIds.length; i++) {
				if (logsIds.contains(logIds[i])) {
					ids.add(logIds[i]);
				}
			}
		}
		SearchResultRecordsModel result = new SearchResultRecordsModel();
		copySettingsTo(result, ids.toArray(new String[ids.size()]));
		return result;
	}

	@Override
	public void clear() {
		super.clear();
		rowsEvents.clear();
	}

	@Override
	public void close() {
		dispose0(false);
	}

	@Override
	public void dispose() {
		dispose0(false);
		dispose1();
	}

	@Override
	public void fulldispose() {
		dispose0(true);
		dispose1();
	}

	/**
	 * Gives back the log managers of the slots and of single-record reads; with forceClose the
	 * cached ones are closed too.
	 */
	public void dispose0(boolean forceClose) {
		SearchResultRecord[] records = searchResultRecords;
		searchResultRecords = null;
		started = false;
		if (records != null) {
			for (int i = 0; i < records.length; i++) {
				if (records[i] != null) {
					releaseLbm(records[i].getLbm(), forceClose);
				}
			}
		}
		multiRecords.clear();
		rowsEvents.clear();
		synchronized (logIdsToSearchRecordsResults) {
			Iterator it = logIdsToSearchRecordsResults.values().iterator();
			while (it.hasNext()) {
				SearchResultRecord rec = (SearchResultRecord) it.next();
				if (rec.getLbm() != null && !workingLbms.contains(rec.getLbm())) {
					rec.getLbm().dispose();
				}
			}
			logIdsToSearchRecordsResults.clear();
		}
	}

	/**
	 * Stops the log loads still running.
	 */
	public void dispose1() {
		LbmLoader[] loaders;
		synchronized (runningLoaders) {
			loaders = runningLoaders.toArray(new LbmLoader[runningLoaders.size()]);
		}
		for (int i = 0; i < loaders.length; i++) {
			loaders[i].stop();
		}
	}

	@Override
	public void cancel() {
		setCancel(true);
		dispose1();
	}

	protected class LbmLoader implements ResourceConsumer {

		protected LogBrowsingManager lbm = null;
		protected String lbmId = null;
		protected DataReference df = null;
		protected boolean doDispose = false;
		protected boolean isCancel = false;

		public LbmLoader(LogBrowsingManager lbm) {
			this.lbm = lbm;
			this.lbmId = lbm.getId();
			initRef();
		}

		public LbmLoader(String lbmId) {
			this.lbmId = lbmId;
			initRef();
		}

		/**
		 * The log's entry of the model position; reading forward from the start, its entry of the
		 * limit reference, so that only the records after it are read.
		 */
		protected void initRef() {
			df = ref != null ? ref.getRef(lbmId) : null;
			if (ref == null && forward && getLimitRef() instanceof SearchDataRecordsRef) {
				df = ((SearchDataRecordsRef) getLimitRef()).getRef(lbmId);
			}
		}

		protected boolean isCancel() {
			return isCancel || SearchResultRecordsModel.this.isCancel();
		}

		/**
		 * Opens the log (or takes the given manager), sets its filter, positions it after the
		 * reference of the model position or at its start or end, and puts the first record in
		 * the log's slot. A log without records still gets a slot with no record.
		 */
		public void run(ResourceConsumptionInfo info) throws Exception {
			LogBrowsingManager currLbm = lbm;
			try {
				long startLoad = System.currentTimeMillis();
				if (lbm != null && !updateWorkingLbm(lbm)) {
					lbm = null;
				}
				if (lbm == null && !isCancel()) {
					LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
					lbmRequest.setLbmId(lbmId);
					lbmRequest.setDataEventListener(false);
					if (topRef != null) {
						lbmRequest.setUpdateActualRefIds(true);
					}
					lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId, lbmRequest);
					if (lbm == null) {
						return;
					}
					lbm.setMaskData(!showMaskedData);
					lbm.setUsingProxy(false);
					doDispose = true;
					if (slrm != null && slrm.KEEP_SEARCHED_LBMS_OPEN && !isCancel()) {
						slrm.addSearchedLbm(new SearchedLbm(lbmId, lbm));
						doDispose = slrm.getSearchedLbmObject(lbmId) != lbm;
					}
					updateWorkingLbm(lbm);
					currLbm = lbm;
				}
				if (lbm == null || isCancel()) {
					return;
				}
				updateFilter(lbm);
				updateCategories(lbm);
				LinearDataBuilder ldb = lbm.getLinearDataBuilder();
				RecordsMaskTableModel recordsModel = null;
				if (df != null && ldb != null) {
					ldb.goTo(df);
					recordsModel = forward ? lbm.getNextEntries(2) : lbm.getPrevEntries(2);
				}
				else {
					recordsModel = forward ? lbm.getFirstEntries(1) : lbm.getLastEntries(1);
				}
				SearchResultRecord searchResultRecord = new SearchResultRecord();
				searchResultRecord.setLogId(lbm.getId());
				searchResultRecord.setLbm(lbm);
				searchResultRecord.setDateColumnIndex(lbm.getRecordMask() == null ? -1 : lbm.getRecordMask().getDateColumnIndex());
				fillSlot(searchResultRecord, recordsModel, df);
				addSearchResultRecord(searchResultRecord);
				doDispose = false;
				if (MIN_LOAD_TIME_TO_LOG >= 0) {
					long timeToLoad = System.currentTimeMillis() - startLoad;
					if (timeToLoad >= MIN_LOAD_TIME_TO_LOG) {
						log.info("Time to load log " + lbm.getName() + " (" + lbm.getId() + ") for search: " + timeToLoad);
					}
				}
			}
			finally {
				dispose();
				if (currLbm != null) {
					removeWorkingLbm(currLbm);
				}
			}
		}

		/**
		 * Maps each category named in the log's mask columns (comma separated) to the indexes of
		 * its columns.
		 */
		protected void updateCategories(LogBrowsingManager lbm) {
			RecordMask mask = lbm.getRecordMask();
			if (mask == null || mask.getMaskColumns() == null) {
				return;
			}
			HashMap<String, int[]> categoriesMap = null;
			for (int i = 0; i < mask.getMaskColumns().length; i++) {
				String categories = mask.getMaskColumns()[i].getCategory();
				if (categories == null || categories.length() == 0) {
					continue;
				}
				String[] categoriesArr = categories.split(",");
				for (int j = 0; j < categoriesArr.length; j++) {
					if (categoriesMap == null) {
						categoriesMap = new HashMap<String, int[]>();
					}
					int[] indexes = categoriesMap.get(categoriesArr[j]);
					if (indexes == null) {
						indexes = new int[] {i};
					}
					else {
						int[] tmp = new int[indexes.length + 1];
						System.arraycopy(indexes, 0, tmp, 0, indexes.length);
						tmp[indexes.length] = i;
						indexes = tmp;
					}
					categoriesMap.put(categoriesArr[j], indexes);
				}
			}
			if (categoriesMap != null) {
				logsToCategoriesMap.put(lbm.getId(), categoriesMap);
			}
		}

		public void stop() {
			isCancel = true;
		}

		/**
		 * Disposes a manager this loader opened and did not hand over to a slot or the cache.
		 */
		public void dispose() {
			if (doDispose && lbm != null) {
				lbm.dispose();
				doDispose = false;
			}
		}
	}
}
