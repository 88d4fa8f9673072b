/*
 * Reads pages of records forward or backward from a linear data source through one
 * LinearRecordBuilder. That builder is configured from XML and may be wrapped in a
 * MultiLinearRecordBuilder when offline data is requested. getNextRecords and getPrevRecords wrap
 * getNextRecordsList and getPrevRecordsList. Those methods position the source, may jump to ranges
 * found by the text search engine or by a date filter, then pull records one at a time, filtering,
 * consolidating similar records and splitting multi-records until the requested count is reached.
 * Search results, the index into them and the last date-range lookup are cached on the instance,
 * so successive calls depend on each other's state. cancel raises a flag that the reading loops
 * check and passes it on to the search adapter.
 */
package zalmerio.eye.data.linear;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.data.AbstractRecordsBuilder;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordFilter;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.TimeEventsFilter;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchInfo;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;
import zalmerio.eye.data.log.MultiLogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceWrapper;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.util.ClientDataQueryInfo;
import zalmerio.eye.data.util.FilterHelper;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.LbmUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.logcache.LogManagerInfoCache;
import zalmerio.eye.util.search.SearchTerm;

/**
 * 
 * LinearRecordsBuilder reads records from a linear DataSource
 * through its LinearRecordBuilder, according to the
 * information received in the query. <br>
 * It creates LinearRecords.
 *
 */
public class LinearRecordsBuilder extends AbstractRecordsBuilder implements Cloneable {
	
	/**
	 * Read once per instance. Query dumps in getNextRecords and getPrevRecords are written only
	 * when this and the logger's debug level are both on.
	 */
	public final boolean isDebugMode = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("logger.isDebugMode", false);

	/**
	 * Attribute names read by setConfiguration and written back by getConfiguration, so the two
	 * methods must use the same names.
	 */
	public static final String IGNORE_UNPARSED_RECORDS_ATT = "ignoreUnparsedRecords";
	public static final String CPU_LIMIT_ATT = "cpuLimit";

	/**
	 * Depth cap for the recursive binary search in getReferenceByTime. Once the count reaches this
	 * value, that method logs the bounds with a stack trace and returns null.
	 */
	protected static final int MAX_QUICK_DATE_SEARCH = 500;
	/**
	 * Global key set on every CPULimitation this class creates, whether it is installed on the
	 * data source or kept local.
	 */
	protected static final String CPU_LINEAR_GLOBAL_ID = "globalLinear";

	/**
	 * When false, isUseTimeFilter always returns false, so the time-events post-filtering in both
	 * list methods never runs.
	 */
	protected static final boolean showTimeFilter = Configuration.getInstance()
			.getPropertiesManager()
			.getPropertyAsBoolean("logview.showTimeFilter", false);
	
	/**
	 * Global switch that is ANDed with the query's and the filter's own flags. When it is on and
	 * either of them asks for it, reading stops instead of scanning the part of the log the index
	 * does not cover.
	 */
	protected static final boolean USE_SEARCH_ENGINE_RESULTS_ONLY = Configuration.getInstance()
			.getPropertiesManager()
			.getPropertyAsBoolean("linearRecords.useSearchEngineResultsOnly", true);

	/**
	 * When true, a search result marked as an error is dropped to null in getTextSearchResults.
	 * When false, an error result is kept only if search-engine-only mode is on for the query.
	 */
	protected static final boolean IGNORE_SEARCH_ENGINE_ERRORS = Configuration.getInstance()
			.getPropertiesManager()
			.getPropertyAsBoolean("linearRecords.ignoreSearchEngineErrors", true);

	/**
	 * Most reading methods dereference this without a null check (reset, both list methods, the
	 * time lookups). It must be set by setConfiguration or setLinearRecordBuilder before any
	 * records are read.
	 */
	protected LinearRecordBuilder recordBuilder;

	/**
	 * Stored bound used by the one-argument list methods. Forward reading ends at the first record
	 * after it, and backward reading ends at the first record before it.
	 */
	protected DataReference limitRef;
	/**
	 * Passed as the minimum reference of every LogSearchQuery built in getTextSearchResults.
	 */
	protected DataReference minSearchRef;
	
	/**
	 * Cleared at the start of getNextRecords and getPrevRecords and set by cancel. The loops check
	 * it between records, and cached search or time results are not stored while it is set.
	 */
	protected boolean isCancel;
	
	/**
	 * if records, that can't be parsed, must be ignored. 
	 */
	protected boolean ignoreUnParsedRecords = false;
	
	/**
	 * cpuLimit starts at -1, the constructor replaces it from configuration, and a positive
	 * cpuLimit attribute overrides that. logCpuLimit holds only the per-log attribute, so
	 * getConfiguration writes back just that value. The four values feed createCpuLimitation.
	 */
	protected double cpuLimit = -1;
	protected double logCpuLimit = -1;
	protected long minCalls = 1;
	protected long minTime = 1;

	
	/**
	 * Obtained lazily from SearchEngineManager by whichever method first needs it, and dropped by
	 * dispose and cloneStatic.
	 */
	protected SearchAdapter searcher;
	/**
	 * Ascending and descending caches, each holding the last query and its results.
	 * getTextSearchResults returns the cached results when an equal query repeats.
	 * isForceSearchResultsUsage makes the list methods read them directly, and updateSearchResults
	 * can fill them from outside.
	 */
	protected LogSearchResults lastAscendResults;
	protected LogSearchQuery lastAscendQuery;
	protected LogSearchResults lastDescendResults;
	protected LogSearchQuery lastDescendQuery;
	
	/**
	 * Index into the current cached search results where the last hit was found.
	 * getNextSearchResult and getPrevSearchResult scan from it and update it. A fresh search
	 * resets it to 0, but a cached hit does not.
	 */
	protected int position = 0;
	/**
	 * Memo of the last date-range lookup, reused while the filter's dates stay the same. reset
	 * clears it only in view mode 6, and dispose always clears it.
	 */
	protected QuickTimeSearchResult lastTimeSearchResult;
	
	/**
	 * Last non-null query source. It is set by updateSource and used only in the error message of
	 * getReferencesByTime.
	 */
	protected Object source = ""; 


	/**
	 * Constructor for LinearRecordsBuilder.
	 */
	public LinearRecordsBuilder() {
		// Configuration defaults: cpuLimit -1, minCalls 10 and minTime 0 unless the properties say
		// otherwise. A later positive cpuLimit attribute in setConfiguration replaces the first
		// value.
		super();
		
		setCpuLimit(
				Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("linearRecords.cpuLimit", -1)
				);
		
		setMinCalls(
				Configuration.getInstance().getPropertiesManager().getPropertyAsLong("linearRecords.minCalls", 10)
				);
		
		setMinTime(
				Configuration.getInstance().getPropertiesManager().getPropertyAsLong("linearRecords.minTime", 0)
				);

	}

	/**
	 * element example:<br>
	 * <logSourceHandler class="zalmerio.eye.data.linear.LinearRecordsBuilder" ignoreUnparsedRecords="true">
	 * 		<RecordBuilder classKey="SPECIFIC_RECORD_BUILDER"></RecordBuilder>
	 * 	</logSourceHandler>
	 * @param elem
	 */
	public void setConfiguration(Element elem) {
		// Delegates with a freshly built LbmRequest, so the offline-data branch depends only on
		// that request's default flags.
		setConfiguration(elem, new LbmRequest());
	}
	
	/**
	 * element example:<br>
	 * <logSourceHandler class="zalmerio.eye.data.linear.LinearRecordsBuilder" ignoreUnparsedRecords="true">
	 * 		<RecordBuilder classKey="SPECIFIC_RECORD_BUILDER"></RecordBuilder>
	 * 	</logSourceHandler>
	 * @param elem
	 * @param lbmRequest
	 */
	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
		
		// The base class reads its part of the element first, then the attributes owned by this
		// class are applied.
		super.setConfiguration(elem);
				
		setIgnoreUnParsedRecords(XMLUtil.getAttribute(elem, IGNORE_UNPARSED_RECORDS_ATT, false));
		
		// Only a positive attribute overrides the constructor's cpuLimit. Zero, a negative value
		// or a missing attribute (-1.0) leaves it unchanged, while logCpuLimit still records what
		// was read.
		logCpuLimit = XMLUtil.getAttribute(elem, CPU_LIMIT_ATT, -1.0);
		if(logCpuLimit > 0 ) {
			cpuLimit = logCpuLimit;
		}
		
		// Without a RecordBuilder child, recordBuilder stays as it was, which is null for a
		// freshly built instance.
		Element builderElem=XMLUtil.getFirstElementByTagName(elem, "RecordBuilder"); 
		Element storeBuilderElem = null;
		if (builderElem!=null){
			// check for offline data
			if(lbmRequest.isUseOfflineDataSource()) {
				// storeBuilderElem stays null unless offline data is requested. A multi-builder is
				// built below only when this call returns a different element from builderElem.
				storeBuilderElem = LbmUtil.updateRecordBuilderElement(builderElem, lbmRequest);
			}
			
			// The builder class is looked up by its classKey under the DATA_BUILDER key. A null
			// result logs an error and leaves no builder set.
			LinearRecordBuilder builder = (LinearRecordBuilder)Configuration
					.getInstance()
					.getClassResourceManager()
					.createObjectByKey("DATA_BUILDER", builderElem.getAttribute("classKey"));
			
			if(builder != null) {
				builder.setConfiguration(builderElem, lbmRequest);
				// create multi builder for offline data
				if(storeBuilderElem != null && storeBuilderElem != builderElem && lbmRequest.isUseOfflineDataSource() && lbmRequest.getLbmId() != null) {
					LinearRecordBuilder storeBuilder = (LinearRecordBuilder)Configuration
							.getInstance()
							.getClassResourceManager()
							.createObjectByKey("DATA_BUILDER", storeBuilderElem.getAttribute("classKey"));
					if(storeBuilder != null) {
						storeBuilder.setConfiguration(storeBuilderElem, lbmRequest);
						
						// The online builder and the store builder are combined with the request's
						// online and offline flags. The rest of this class then sees only the
						// single combined builder.
						MultiLinearRecordBuilder multiBuilder = new MultiLinearRecordBuilder(lbmRequest.getLbmId(), builder, 
								storeBuilder, lbmRequest.isUseOnlineDataSource(), lbmRequest.isUseOfflineDataSource());
						
						// If the store builder cannot be created, the plain online builder is used
						// unchanged.
						builder = multiBuilder;
					}
					
				}
				
				setLinearRecordBuilder(builder);
			}else {
				log.error("Can't find record builder for element " + builderElem);
			}
		}		
	}

	/**
	 * return configuration for this object in format like:<br>
	 * <logSourceHandler class="zalmerio.eye.data.linear.LinearRecordsBuilder" ignoreUnparsedRecords="true">
	 * 		<RecordBuilder classKey="SPECIFIC_RECORD_BUILDER"></RecordBuilder>
	 * </logSourceHandler>
	 * 
	 * @param doc
	 * @return
	 */
	public Element getConfiguration(Document doc) {
		// The base element is extended with this class's attributes and the builder's own element,
		// matching what setConfiguration reads.
		Element elem =super.getConfiguration(doc);
		
		elem.setAttribute(IGNORE_UNPARSED_RECORDS_ATT, String.valueOf(isIgnoreUnParsedRecords()));
		
		// Only the per-log value is written, and only when positive, so a limit that came from
		// properties is not copied into the XML.
		if(logCpuLimit > 0) {
			elem.setAttribute(CPU_LIMIT_ATT, String.valueOf(logCpuLimit));
		}
		
		if (recordBuilder!=null){
			Element builderElem = recordBuilder.getConfiguration(doc);
			if (builderElem!=null){
				elem.appendChild(builderElem);
			}
		}
			
		return elem;
	}
	
	
	/**
	 * Builds a new limiter from the current settings on each call. Callers set the global key and
	 * must dispose it; the list and time methods do that only for limiters they created
	 * themselves.
	 */
	protected CPULimitation createCpuLimitation() {
        return new CPULimitation(getCpuLimit(), getMinCalls(), getMinTime());
	}


	
	/**
	 * if records, that can't be parsed, must be ignored. 
	 * 
	 * <br>
	 * returns ignoreUnParsedRecords
	 * @return ignoreUnParsedRecords
	 */
	public boolean isIgnoreUnParsedRecords() {
		return ignoreUnParsedRecords;
	}
	
	
	/**
	 * if records, that can't be parsed, must be ignored. 
	 * 
	 * <br>
	 * sets ignoreUnParsedRecords
	 * @param ignoreUnParsedRecords ignoreUnParsedRecords
	 */
	public void setIgnoreUnParsedRecords(boolean ignoreUnParsedRecords) {
		this.ignoreUnParsedRecords = ignoreUnParsedRecords;
	}
	
	/**
	 * return current record reference
	 * 
	 * <br>
	 * may throw exception if can't detect current ref
	 * @return DataReference
	 * @throws Exception
	 */
	public DataReference getCurrentReference() throws Exception {
		// Returns null when no builder is set. Otherwise any failure of the builder propagates to
		// the caller.
		return recordBuilder == null ? null : recordBuilder.getCurrentReference();
	}
	

	/**
	 * return limit reference of this DataSource
	 * may throw exception if can't detect limit ref
	 * @return limit ref
	 * @throws Exception
	 */
	public DataReference getLimitReference() throws Exception {
		return recordBuilder == null ? null : recordBuilder.getLimitReference();
	}
	
	public void setLimitRef(DataReference ref) {
		limitRef = ref;
	}
	
	public DataReference getLimitRef() {
		return limitRef;
	}
	
	public void clearLimitRef() {
		limitRef = null;
	}

	public DataReference getMinSearchRef() {
		return minSearchRef;
	}

	public void setMinSearchRef(DataReference minSearchRef) {
		this.minSearchRef = minSearchRef;
	}

	public void clearMinSearchRef() {
		minSearchRef = null;
	}

	public void setLinearRecordBuilder(LinearRecordBuilder builder) {
		recordBuilder = builder;
	}

	
	public LinearRecordBuilder getLinearRecordBuilder() {
		return recordBuilder;
	}

	
	
	/**
	 * returns current DataSource of RecordsBuilder
	 * @return
	 */
	public LinearDataSource getLinearDataSource() {
		return recordBuilder == null ? null : recordBuilder.getLinearDataSource();
	}
	

	public void reset() throws Exception {
		// Requires a builder and dereferences it directly. It clears the stored limit and the
		// search-result index, but keeps the cached search results. The date-range memo is dropped
		// only when the source is in view mode 6.
		recordBuilder.reset();
		
		clearLimitRef();
		position = 0;
		
		int mode = recordBuilder.getLinearDataSource().getDataViewMode();
		
		if(mode == 6) {
			lastTimeSearchResult = null;
		}
	}
	
	/**
	 * Releases the builder and every cached search and time result. limitRef, minSearchRef and the
	 * configuration values are kept.
	 */
	public void dispose() {
		
		if (recordBuilder!=null){
			recordBuilder.dispose();
		}
		
		lastAscendResults = null;
		lastAscendQuery = null;
		lastDescendResults = null;
		lastDescendQuery = null;
		
		lastTimeSearchResult = null;
		
		searcher = null;
	}

	/**
	 * Only raises the flag and cancels any running search. A reading loop finishes its current
	 * record before it sees the flag.
	 */
	public void cancel() {
		isCancel = true;
		
		if(searcher != null) {
			searcher.cancel();
		}
	}

	/**
	 * A null query or a null source keeps the previous source value.
	 */
	protected void updateSource(LinearDataQuery query) {
		if(query != null) {
			if(query.getSource() != null) {
				source = query.getSource();
			}
		}
	}
	
	/**
	 * get next records from current <b>DataSource</b>
	 * 
	 * @param query QueryInfo, that indecates what records to return
	 *.  
	 * @return RecordsResult 
	 */
	public RecordsResult getNextRecords(LinearDataQuery query) {
		
		if(log.isDebugEnabled() && isDebugMode) {
			log.debug("Going next with Query: " + query);
		}
		
		// The flag is cleared before reading, so a cancel that arrives before this call has no
		// effect on it.
		isCancel = false;
				
		updateSource(query);
		
		// A new result is created per call through the overridable factory.
		LinearRecordsResult result = createLinearRecordsResult();

		try {
			// The start reference is taken before reading and the end reference after, so together
			// they span the data that was consumed.
			initStartResult(result);
			result.setRecords(getNextRecordsList(query));
			
			initEndResult(result);
		} catch(Exception e) {
			log.error("Failed to get next records", e);
		}

		// When cancelled during the call, the query's operation status is set to 3.
		if(isCancel) {
			query.setOperationStatus(3);
		}
		
		return result;
	}
	
	/**
	 * get previous records from current <b>DataSource</b>
	 * 
	 * @param query QueryInfo, that indecates what records to return
	 * 
	 * @return RecordsResult 
	 */
	public RecordsResult getPrevRecords(LinearDataQuery query) {
		
		if(log.isDebugEnabled() && isDebugMode) {
			log.debug("Going prev with Query: " + query);
		}

		isCancel = false;
		
		updateSource(query);
		
		LinearRecordsResult result = createLinearRecordsResult();
		
		try {
			// The order is reversed here: backward reading moves the source toward earlier data,
			// so the end reference is taken before reading and the start reference after.
			initEndResult(result);
			result.setRecords(getPrevRecordsList(query));
			initStartResult(result);
		} catch(Exception e) {
			log.error("Failed to get prev records", e);
		}
		
		if(isCancel) {
			query.setOperationStatus(3);
		}

		return result;
		
	}
	
	
	

	/**
	 * get list of next records, defined by query
	 * 
	 * @param query - specific implementation of DataQueryInfo, that indicates records number and type etc. 
	 * @return List of records
	 */
	protected List getNextRecordsList(LinearDataQuery query) {
		// Uses the stored limitRef, which may be null for no bound.
		return getNextRecordsList(query, getLimitRef());
	}
	
	
	/**
	 * 
	 * checks if given rec contains unparsed info and following ignoreUnParsedRecords should ignore it
	 * 
	 * @param rec
	 * @return true, if rec contains unparsed info and following ignoreUnParsedRecords should ignore it
	 */
	protected boolean isRecordShouldBeIgnore(Record rec) {
		// True only when the ignore flag is on and the record is of special type 2. Both list
		// methods skip such records before filtering.
		return isIgnoreUnParsedRecords() && rec.isSpecialType(2);	
	}
	
	
	/**
	 * True only when showTimeFilter is on, the query uses a filter and asks for more than one
	 * record, and the filter is a TimeEventsFilter or a FilterManager whose active collection has
	 * a non-empty TimeEventsFilter entry list.
	 */
	protected boolean isUseTimeFilter(LinearDataQuery query) {
		if (!showTimeFilter) {
			return false;
		}
		boolean result = false;
		
		if(query.isUsingFilter() && query.getRecordsNumber() > 1) {
			RecordFilter filter = query.getFilter();
			if(filter instanceof TimeEventsFilter) {
				result = true;
			}else if(filter instanceof FilterManager) {
				FilterManager fman = (FilterManager)filter;
				FilterCollection col = fman.getFilterCollectionById(fman.getActiveFilterId());
				if(col != null) {
					List list = col.getByName("TimeEventsFilter");
					if(list != null && list.size() > 0) {
						result = true;
					}
				}
			}
		}
		
		return result;
		
	}
	
	
	
	/**
	 * same as getNextRecordsList(query), but parameter limitRef forced, 
	 * instead of using the stored limit reference
	 * 
	 * @param query
	 * @param limitRef
	 * @return List of records
	 */
	protected List getNextRecordsList(LinearDataQuery query, DataReference limitRef){
		
		// startRef and endRef bound the current search hit. refs stays null when there is no hit.
		// inUnindexedBlock turns true once reading goes past the part of the log the index covers.
		DataReference startRef = null;
		DataReference endRef = null; 
		DataReference refs[] = null;
		boolean usingTextSearch = false;

		DataReference startTimeRef = null;
		DataReference endTimeRef = null; 
		// Start and end references of the indexed area, taken from LogSearchInfo. They may become
		// null when no info is returned.
		DataReference[] maxIndexRef = new DataReference[2];
		boolean inUnindexedBlock = false;
		
		LogSearchResults searchResults = null;
		
		// Search results are used when the query forces reuse of lastAscendResults, or when the
		// text is indexed and the active filter uses indexing.
		if(
			query.isForceSearchResultsUsage() 
				|| 
			(query.isTextIndexed() 
					&& query.isUsingFilter() 
					&& query.filterIsUsingIndexing())
		){
			
			if(query.isForceSearchResultsUsage()) {
				searchResults = lastAscendResults;
			}else {
				searchResults = getTextSearchResults(query, true);
			}
			
			if(searchResults == null && log.isDebugEnabled()) {
				log.debug("LogSearchResult is NULL for " + query.getFilter().getFilterEntriesAsSearchTerm() + " in log " + query.getSource());
			}
		}
		
		// The source's own filter is set, or cleared with null, before any positioning, so later
		// jumps and reads run under it.
		getLinearDataSource().filterDataSource(query.isUsingFilter() ? query.getFilter() : null);
		
		// Stop at the end of the indexed area instead of scanning on. This needs the global
		// switch, a filter, and either the query or the filter asking for it.
		boolean useSearchEngineResultsOnly = USE_SEARCH_ENGINE_RESULTS_ONLY &&
				query.isUsingFilter()
				&&
				( 
					query.isUseSearchEngineResultsOnly() 
						|| 
					(
						query.getFilter() != null
						&&
						query.getFilter().isSearchEngineResultsOnly()
					)
				)
				;
		
		
		
		// A date jump needs a filter, fast-date mode, quick-date support, a date filter and a
		// source with references by time. The query's source is cast to String, so it must be a
		// String id.
		if(query.isUsingFilter() && query.isUseFastDate() && getLinearDataSource().isSupportQuickDate()) {
			DateFilter dateFilter = getDateFilter(query.getFilter());
			if(dateFilter != null && recordBuilder.getLinearDataSource().hasReferenceByTime()){
				try {
					String lbmId = (String)query.getSource();
					DataReference[] timeRefs = null;
					
					if (searcher==null){
						searcher=SearchEngineManager.getInstance().getDefaultSearchAdapter();
					}

					// With a date index that the adapter supports, the range comes from the index;
					// otherwise it comes from probing records. startTimeRef is used for the jump
					// here, and endTimeRef later bounds the accepted records.
					if(query.isUseReferenceByTime()) {
						if(query.isDateIndexed() && searcher.dateSearchSupported(lbmId)) {
							timeRefs = getReferencesFromIndexByTime(lbmId, recordBuilder.getCurrentReference(), null, dateFilter, true);
							
						}else {
							timeRefs = getReferencesByTime(recordBuilder.getCurrentReference(), null, dateFilter, true);
						}
						
						startTimeRef = timeRefs[0];
						endTimeRef = timeRefs[1];
						
						// The source is left where it is if the lookup was cancelled or found no
						// start.
						if(!isCancel && startTimeRef != null) {
							recordBuilder.getLinearDataSource().goToByRef(startTimeRef);
						}
					}
					
				}catch(Exception e) {
					log.error("Failed to get next records List", e);
				}
			}
		}

		boolean dsCpuLimitSet = false;

		
		// Positions the source at the first hit at or after the current reference. A failure here
		// is logged and reading continues from wherever the source is.
		if(searchResults != null) {
			try {
				LogSearchInfo info = searchResults.getLogSearchInfo((String)query.getSource());
				if(info == null && log.isDebugEnabled()) {
					log.debug("LogSearchInfo is NULL for " + query.getFilter().getFilterEntriesAsSearchTerm() + " in log " + query.getSource());
				}
				
				maxIndexRef = info != null ? info.getEndRefs() : null;
				
				refs = getNextSearchResult(searchResults);
				usingTextSearch = true;
				// reset comes before goToByRef so that state left in the builder from the earlier
				// position does not leak into the hit.
				if(refs != null && refs.length == 2) {
					startRef = refs[0];
					endRef = refs[1];
					recordBuilder.reset();
					recordBuilder.getLinearDataSource().goToByRef(startRef);
				}else {
					// No further hit, but the indexed area's end is known, so reading goes on past
					// it. If that end is still ahead, the source jumps there; search-engine-only
					// mode returns an empty list instead.
					if(maxIndexRef != null && maxIndexRef[0] != null && maxIndexRef[1] != null) {
						// past the indexed area of the log
						inUnindexedBlock = true;
						if(isRefBiggerThanCurrent(maxIndexRef[1])) {
							recordBuilder.reset();
							recordBuilder.getLinearDataSource().goToByRef(maxIndexRef[0]);
							recordBuilder.getLinearDataSource().goToByRef(maxIndexRef[1]);
						}
						
						if(useSearchEngineResultsOnly) {
							return new LinkedList();
						}
					}else {
						// No hit and no index info: the whole scan continues unindexed, which
						// keeps the loop below from stopping at its first record.
						inUnindexedBlock = true;
					}
				}
				
			}catch(Exception e) {
				log.error("error going to text serch result data reference", e);
			}
		}
		
		boolean updateRecordToReturnAll = false;
		
		// The client asked for selected columns only, yet wants filtered rows returned whole.
		// Original data is then forced on so updateRecordsWithFullData can re-parse full rows
		// afterwards.
		ClientDataQueryInfo clientQueryInfo = query.getClientQueryInfo();
		if(clientQueryInfo != null && clientQueryInfo.getColumnsDataOnly() != null && clientQueryInfo.isFilteredReturnAll()) {
			updateRecordToReturnAll = true;
		}
		
		boolean isAddOrigData = query.isAddingOriginalDataToResult();

		if(!isAddOrigData && updateRecordToReturnAll) {
			isAddOrigData = true;
		}
		
		// Per-query builder settings are applied before the first record is built.
		recordBuilder.setAddOrigDataToResult(isAddOrigData);
		recordBuilder.setMaskData(query.isMaskData());
		recordBuilder.setSource(query.getSource());
		
		recordBuilder.updateFromDataQuery(query);
		
		int number = query.getRecordsNumber();
		
		LinkedList records = new LinkedList();
		
		// A zero or negative count returns an empty list, but only after the filter, the date jump
		// and the search positioning have already moved the source.
		if(number <= 0) {
			return records;
		}
		
		Record rec = null;
		Record lastRec = null;
		
		// An existing limiter on the source is shared. Otherwise one is created and installed, and
		// the finally block removes and disposes only a limiter created here.
		CPULimitation cpuLimit = recordBuilder.getLinearDataSource().getCpuLimit();
		
		if(cpuLimit == null) {
	        cpuLimit = createCpuLimitation();
	        cpuLimit.setGlobalKey(CPU_LINEAR_GLOBAL_ID);
			recordBuilder.getLinearDataSource().setCpuLimit(cpuLimit);
			dsCpuLimitSet = true;
		}
		
		
		DataReference lastRef = null;
		int i=0;
		boolean consolidation = query.isConsolidation();
		
		// Consolidation reads one record more than requested, to see whether the last kept record
		// still has similar followers. Example: 10 requested gives 11 reads.
		int num = (consolidation && number > 0 ) ? (number + 1) : number;
		
		
		boolean isUseTimeEventsFilter = isUseTimeFilter(query);
		
		Comparator dsComp = getLinearDataSource().getDataRefComparator();
		
		// With the time-events filter, a target above 20 that is odd is raised by one. Example: 25
		// requested gives 26; 20 requested with consolidation gives 21, then 22.
		if(isUseTimeEventsFilter && num > 20 && !(num % 2 == 0) ) {
			num++;
		}
		
		
		try {
			while(i<num && !isCancel) {
				
				// Remembers the position before each read. When the page is full, the source can
				// then be rewound so the record that did not fit is read again next time.
				if (consolidation) {
					try {
						lastRef = recordBuilder.getCurrentReference();
					} catch (Exception e) {
						log.error("Failed to get current reference", e);
					}
				}
				
				// A null record means the source has no more data.
				rec = recordBuilder.buildNextRecord();
				
				if(rec == null) {
					break;
				}

				// A text search that produced no hit ends reading, unless the unindexed area is
				// being scanned.
				if(usingTextSearch && refs == null) {
					if(!inUnindexedBlock) {
						break;
					}
				}
				

				// The record has reached the end of the current hit (isRecordSmallerThanLimit is
				// true only when endRef compares exactly 1 above it), so the source moves to the
				// next hit. The record already read is still processed below.
				if (endRef!=null && !isRecordSmallerThanLimit(dsComp, rec, endRef) 
						&& !inUnindexedBlock) {
					try{
						
						refs = getNextSearchResult(searchResults);
						if(refs != null && refs.length == 2) {
							startRef = refs[0];
							endRef = refs[1];
							recordBuilder.reset();
							recordBuilder.getLinearDataSource().goToByRef(startRef);
						}else {
							
							// No next hit and no known index end: stop. Otherwise the rest is read
							// as unindexed, or reading stops in search-engine-only mode.
							if(maxIndexRef == null || maxIndexRef[0] == null || maxIndexRef[1] == null) {
								break;
							}
							// past the indexed area of the log
							inUnindexedBlock = true;
							if(isRefBiggerThanCurrent(maxIndexRef[1])) {
								recordBuilder.getLinearDataSource().goToByRef(maxIndexRef[1]);
							}
							if(useSearchEngineResultsOnly) {
								break;
							}
						}
						
						
					}catch(Exception e) {
						log.error("error going to text serch result data reference", e);
					}
					
				}
				
				// A multi-record skips the top-level filter check. Its sub-records are filtered
				// and added one by one instead, unless split records are ignored.
				boolean isMulti = !query.isIgnoreSplitRecords() && rec.getType() != null && rec.getType().equals("MultiLogRecord");
				
				// The first branch handles records inside both limitRef and endTimeRef. A record
				// beyond either bound goes to the second block below, is considered once, and then
				// reading ends.
				if(limitRef == null || !isRecordBiggerThanLimit(rec, limitRef)) {
					if(endTimeRef == null || !isRecordBiggerThanLimit(rec, endTimeRef)) {
					
						if(
								!isRecordShouldBeIgnore(rec)
									&& 
								(!query.isUsingFilter()
										||
										isMulti
										||
										query.getFilter().isRecordAccepted(rec)
								)
						) {
							// During consolidation, a record similar to the last kept one is
							// attached to it. A different record starts a new group only while i
							// is below number. Otherwise the source is rewound to lastRef and
							// reading stops, which is why one extra read was allowed.
							if(lastRec != null && consolidation) {
								if(isSimiliarRecord(lastRec, rec)) {
									lastRec.addSimilarRecord(rec);
								}else {
									if(i < number) {
										if(isMulti) {
											Record[] recs = ((MultiLogRecord)rec).getRecords();
											for(int ri=0; ri<recs.length; ri++) {
												if(!query.isUsingFilter() || query.getFilter().isRecordAccepted(recs[ri])) {
													records.addLast(recs[ri]);
													i++;
													
													// Sub-records can push i past number. The query
													// status counts only up to number. Example: number
													// 10, i 8, four accepted sub-records gives i 12, but
													// only two status increments.
													if(i <= number) {
														query.getQueryStatus().addRecordsReaded();
													}
												}
											}

										}else {
											records.addLast(rec);
											i++;

											query.getQueryStatus().addRecordsReaded();
										}
									}else {
										if(lastRef != null) {
											try {
												recordBuilder.reset();
												recordBuilder.getLinearDataSource().goToByRef(lastRef);
											}catch(Exception e) {
												log.error("Failed to reset last ref in consolidation", e);
											}										
										}
										break;
									}
									// lastRec moves only when a new group starts, so a run of
									// similar records all attach to its first member.
									lastRec = rec;
								}
							}else {
								
								if(isMulti) {
									Record[] recs = ((MultiLogRecord)rec).getRecords();
									for(int ri=0; ri<recs.length; ri++) {
										if(!query.isUsingFilter() || query.getFilter().isRecordAccepted(recs[ri])) {
											records.addLast(recs[ri]);
											i++;
											
											if(i <= number) {
												query.getQueryStatus().addRecordsReaded();
											}

										}
									}

								}else {
									records.addLast(rec);
									i++;
									
									query.getQueryStatus().addRecordsReaded();
								}
								lastRec = rec;
							}
						}

						// When the batch fills exactly, the time-events filter runs. If it returns
						// a new list, records and i shrink to its size, so the loop keeps reading
						// to refill. This check needs i equal to num; a multi-record that
						// overshoots num skips it.
						if(isUseTimeEventsFilter && query.isUsingFilter() && i == num) {
							List list = query.getFilter().filter(records);
							if(list != records) {
								records.clear();
								records.addAll(list);
								
								i = records.size();
								query.getQueryStatus().setRecordsReaded( i );
							}
						}
						
						// Records inside the bounds never reach the break below.
						continue;
					}
				}
				
				// Same acceptance rules as above for the single record past limitRef or
				// endTimeRef. In consolidation with a full page it only rewinds; the break that
				// follows ends the loop in every case.
				if(
						!isRecordShouldBeIgnore(rec)
							&& 
						(!query.isUsingFilter()
								||
								isMulti
								||
								query.getFilter().isRecordAccepted(rec)
						)
				) {
					if(lastRec != null && consolidation) {
						if(isSimiliarRecord(lastRec, rec)) {
							lastRec.addSimilarRecord(rec);
						}else {
							if(i < number) {
								if(isMulti) {
									Record[] recs = ((MultiLogRecord)rec).getRecords();
									for(int ri=0; ri<recs.length; ri++) {
										if(!query.isUsingFilter() || query.getFilter().isRecordAccepted(recs[ri])) {
											records.addLast(recs[ri]);
											i++;
											if(i <= number) {
												query.getQueryStatus().addRecordsReaded();
											}
										}
									}

								}else {
									records.addLast(rec);
									i++;
									query.getQueryStatus().addRecordsReaded();
								}
							}else {
								if(lastRef != null) {
									try {
										recordBuilder.reset();
										recordBuilder.getLinearDataSource().goToByRef(lastRef);
									}catch(Exception e) {
										log.error("Failed to reset last ref in consolidation", e);
									}										
								}
							}
						}
					}else {
						if(isMulti) {
							Record[] recs = ((MultiLogRecord)rec).getRecords();
							for(int ri=0; ri<recs.length; ri++) {
								if(!query.isUsingFilter() || query.getFilter().isRecordAccepted(recs[ri])) {
									records.addLast(recs[ri]);
									i++;
									if(i <= number) {
										query.getQueryStatus().addRecordsReaded();
									}
								}
							}

						}else {
							records.addLast(rec);
							i++;
							query.getQueryStatus().addRecordsReaded();
						}
					}
				}

				break;
			}
			
			// A final pass over the whole list, so records added since the last exact fill are
			// filtered too.
			if(isUseTimeEventsFilter && query.isUsingFilter() ) {
				List list = query.getFilter().filter(records);
				if(list != records) {
					records.clear();
					records.addAll(list);
					
					query.getQueryStatus().setRecordsReaded(records.size());
				}
			}
			
		}finally {
			// Only a limiter created by this call is removed, so a limiter the caller installed on
			// the source stays in place.
			if(dsCpuLimitSet) {
				recordBuilder.getLinearDataSource().clearCpuLimit();
				cpuLimit.dispose();
			}
		}
		
		
		// Runs after the limiter is released and rebuilds every returned record from its original
		// text.
		if(updateRecordToReturnAll) {
			updateRecordsWithFullData(query, records);
		}
		
		return records;	
		
		
		
	}

	/**
	 * Similar means the same non-null source ID, the same number of fields, and each pair of
	 * fields identical, equal, or with at least one a Date. Example: [h, date1, "x"] and [h,
	 * date2, "x"] are similar; [h, null] and [h, "y"] are not.
	 */
	protected boolean isSimiliarRecord(Record rec1, Record rec2) {
		boolean result = false;
		
		if(rec1 != null && rec2 != null && rec1.getSourceID() != null && rec2.getSourceID() != null) {
			if(rec1.getSourceID().equals(rec2.getSourceID())) {
				Object[] fields1 = rec1.getAllFields();
				Object[] fields2 = rec2.getAllFields();
				if(fields1 != null && fields2 != null && fields1.length == fields2.length) {
					result = true;
					for(int i=0; i<fields1.length; i++) {
						if(fields1[i] != fields2[i]) {
							if(fields1[i] == null || fields2[i] == null ) {
								result = false;
								break;
							}else if(fields1[i].equals(fields2[i])){
								continue;
							}else {
								// date fields are not compared
								if(fields1[i] instanceof Date || fields2[i] instanceof Date) {
									continue;
								}
								result = false;
								break;
							}
						}
					}

				}
			}
		}
		
		
		return result;
		
	}
	
	
	
	/**
	 * get list of previous records, defined by query
	 * 
	 * @param query - specific implementation of DataQueryInfo, that indicates records number and type etc. 
	 * @return List of records
	 */
	protected List getPrevRecordsList(LinearDataQuery query){
		// Uses the stored limitRef, which may be null for no bound.
		return getPrevRecordsList(query, getLimitRef());
	}
	
	
	/**
	 * same as getPrevRecordsList(query), but parameter limitRef forced, 
	 * instead of using the stored limit reference
	 * 
	 * @param query
	 * @param limitRef
	 * @return List of records
	 */
	protected List getPrevRecordsList(LinearDataQuery query, DataReference limitRef){
		
		DataReference startRef = null;
		DataReference endRef = null; 
		DataReference refs[] = null;
		boolean usingTextSearch = false;
		
		DataReference startTimeRef = null;
		DataReference endTimeRef = null; 

		// Same roles as in the forward method, except that here startRef is the lower edge that
		// triggers a move to the previous hit.
		DataReference[] maxIndexRef = new DataReference[2];
		boolean inUnindexedBlock = false;
		
		Comparator dsComp = getLinearDataSource().getDataRefComparator();
		
		// Same rule as in the forward method: stop at the indexed area instead of scanning when
		// the global switch and the query or filter ask for it.
		boolean useSearchEngineResultsOnly = USE_SEARCH_ENGINE_RESULTS_ONLY &&
				query.isUsingFilter()
				&&
				( 
					query.isUseSearchEngineResultsOnly() 
						|| 
					(
						query.getFilter() != null
						&&
						query.getFilter().isSearchEngineResultsOnly()
					)
				)
				;
		
		
		
		
		getLinearDataSource().filterDataSource(query.isUsingFilter() ? query.getFilter() : null);
		
		// Unlike the forward method, this jump runs only when the source has no references by
		// time, and it does not check isUseReferenceByTime. The source jumps to endTimeRef, and
		// startTimeRef later stops backward reading.
		if(query.isUsingFilter() && query.isUseFastDate() && getLinearDataSource().isSupportQuickDate()) {
			DateFilter dateFilter = getDateFilter(query.getFilter());
			if(dateFilter != null && !recordBuilder.getLinearDataSource().hasReferenceByTime()){
				try{
					DataReference[] timeRefs = null;
					String lbmId = (String)query.getSource();
					
					if (searcher==null){
						searcher=SearchEngineManager.getInstance().getDefaultSearchAdapter();
					}
					
					if(query.isDateIndexed() && searcher.dateSearchSupported(lbmId)) {
						timeRefs = getReferencesFromIndexByTime(lbmId, null, recordBuilder.getCurrentReference(), dateFilter, false);
					}else {
						timeRefs = getReferencesByTime(null, recordBuilder.getCurrentReference(), dateFilter, false);
					}
					
					startTimeRef = timeRefs[0];
					endTimeRef = timeRefs[1];
					
					if(!isCancel && endTimeRef != null) {
						recordBuilder.getLinearDataSource().goToByRef(endTimeRef);
					}
				}catch(Exception e) {
					log.error("Failed to get prev records list", e);
				}
			}
		}

		boolean dsCpuLimitSet = false;
		LogSearchResults searchResults = null;
		
		// Search results are either the cached descending ones (when reuse is forced) or a fresh
		// descending search.
		if(
				query.isForceSearchResultsUsage() 
						|| 
				(query.isTextIndexed() 
						&& query.isUsingFilter() 
						&& query.filterIsUsingIndexing())
			){
			try{
				
				if(query.isForceSearchResultsUsage()) {
					searchResults = lastDescendResults;
				}else {
					searchResults = getTextSearchResults(query, false);
				}
				
				if(searchResults == null) {
					if(log.isDebugEnabled()) {
						log.debug("LogSearchResult is NULL for " + query.getFilter().getFilterEntriesAsSearchTerm() + " in log " + query.getSource());
					}
				}else {
					LogSearchInfo info = searchResults.getLogSearchInfo((String)query.getSource());
					
					if(info == null && log.isDebugEnabled()) {
						log.debug("LogSearchInfo is NULL for " + query.getFilter().getFilterEntriesAsSearchTerm() + " in log " + query.getSource());
					}
					
					maxIndexRef = info != null ? info.getEndRefs() : null;
				
					// If the indexed area ends before the current position, the newer records are
					// unindexed and are read first. startRef is set to the index end, so hit
					// handling resumes there once inUnindexedBlock is cleared below.
					if(maxIndexRef != null && maxIndexRef[0] != null && maxIndexRef[1] != null && isRefSmallerThanCurrent(maxIndexRef[1])
							&& !useSearchEngineResultsOnly) {
						// past the indexed area of the log
						inUnindexedBlock = true;
						startRef = maxIndexRef[1];
					}else {

						// Otherwise the source moves to the end of the nearest hit at or before
						// the current position and reads backward from there.
						refs = getPrevSearchResult(searchResults);
						usingTextSearch = true;
						if(refs != null && refs.length == 2) {
							startRef = refs[0];
							endRef = refs[1];
							recordBuilder.reset();
							recordBuilder.getLinearDataSource().goToByRef(endRef);
						}else {
							// No hit in search-engine-only mode: the source is moved to its start
							// and an empty list is returned.
							if(useSearchEngineResultsOnly) {
								recordBuilder.reset();
								recordBuilder.getLinearDataSource().goStart();
								return new LinkedList();
							}
							
							inUnindexedBlock = true;
						}
					}
					
				}
				
			}catch(Exception e) {
				log.error("error going to text serch result data reference", e);
			}
			
		}
		
		boolean updateRecordToReturnAll = false;
		
		ClientDataQueryInfo clientQueryInfo = query.getClientQueryInfo();
		if(clientQueryInfo != null && clientQueryInfo.getColumnsDataOnly() != null && clientQueryInfo.isFilteredReturnAll()) {
			updateRecordToReturnAll = true;
		}
		
		boolean isAddOrigData = query.isAddingOriginalDataToResult();

		if(!isAddOrigData && updateRecordToReturnAll) {
			isAddOrigData = true;
		}
		
		recordBuilder.setAddOrigDataToResult(isAddOrigData);
		recordBuilder.setMaskData(query.isMaskData());
		recordBuilder.setSource(query.getSource());
		
		recordBuilder.updateFromDataQuery(query);
		
		// Filled newest first in reading order, then reversed into result after the loop.
		ArrayList records = new ArrayList();
		Record rec = null;
		
		int number = query.getRecordsNumber();
		Record lastRec = null;
		
		CPULimitation cpuLimit = recordBuilder.getLinearDataSource().getCpuLimit();
		
		if(cpuLimit == null) {
	        cpuLimit = createCpuLimitation();
	        cpuLimit.setGlobalKey(CPU_LINEAR_GLOBAL_ID);
			recordBuilder.getLinearDataSource().setCpuLimit(cpuLimit);
			
			dsCpuLimitSet = true;
		}
		
		
		DataReference lastRef = null;
		int i=0;
		boolean consolidation = query.isConsolidation();
		// Same sizing as the forward method: one extra read for consolidation, and an odd target
		// above 20 is made even when the time-events filter applies.
		int num = (consolidation && number > 0) ? (number + 1) : number;
		
		boolean isUseTimeEventsFilter = isUseTimeFilter(query);
		
		if(isUseTimeEventsFilter && num > 20 && !(num % 2 ==0)) {
			num++;
		}
		
		LinkedList result = new LinkedList();
		
		try {
			while(i<num && !isCancel) {
				
				if (consolidation) {
					try {
						lastRef = recordBuilder.getCurrentReference();
					} catch (Exception e) {
						log.error("Failed to get current reference", e);
					}
				}
				
				// A null record means the start of the data has been reached.
				rec = recordBuilder.buildPrevRecord();
				if(rec == null) {
					break;
				}
				
				if(usingTextSearch && refs == null) {
					if(!inUnindexedBlock) {
						break;
					}
				}
				
				// The record lies before the current hit's start, so the source moves to the end
				// of the previous hit. When there is none, the source goes to its start and
				// reading stops.
				if (startRef!=null && isRecordSmallerThanLimit(dsComp, rec, startRef) &&
						!inUnindexedBlock){
					try{
						refs = getPrevSearchResult(searchResults);
						if(refs == null || refs.length != 2) {
							recordBuilder.getLinearDataSource().goStart();
							break;
						}
						startRef = refs[0];
						endRef = refs[1];
						recordBuilder.reset();
						recordBuilder.getLinearDataSource().goToByRef(endRef);
					}catch(Exception e) {
						log.error("error going to text serch result data reference", e);
					}
				}
				
				
				// Unlike forward reading, a record before the limit ends the loop without being
				// added.
				if(limitRef != null && isRecordSmallerThanLimit(dsComp, rec, limitRef)) {
					break;
				}

				if(startTimeRef != null && isRecordSmallerThanLimit(dsComp, rec, startTimeRef)) {
					break;
				}

				// Once the index end is no longer behind the current position, reading is back
				// inside the indexed area, so hit boundaries apply again.
				if(maxIndexRef != null && maxIndexRef[1] != null && !isRefSmallerThanCurrent(maxIndexRef[1])) {
					inUnindexedBlock = false;
				}
				
				
				boolean isMulti = !query.isIgnoreSplitRecords() && rec.getType() != null && rec.getType().equals("MultiLogRecord");
				if(
						!isRecordShouldBeIgnore(rec)
							&& 
						(!query.isUsingFilter()
								||
								isMulti
								||
								query.getFilter().isRecordAccepted(rec)
						)
				) {
					if(lastRec != null && consolidation) {
						if(isSimiliarRecord(lastRec, rec)) {
							lastRec.addSimilarRecord(rec);
						}else {
							if(i < number) {
								if(isMulti) {
									Record[] recs = ((MultiLogRecord)rec).getRecords();
									// Sub-records are taken last to first, so records stays in
									// newest-first order like the rest of the backward batch.
									for(int ri=recs.length-1; ri>=0; ri--) {
										if(!query.isUsingFilter() || query.getFilter().isRecordAccepted(recs[ri])) {
											records.add(recs[ri]);
											i++;
											
											if(i <= number) {
												query.getQueryStatus().addRecordsReaded();
											}
										}
									}

								}else {

									records.add(rec);
									i++;
									query.getQueryStatus().addRecordsReaded();
								}
							}else {
								// The page is full during consolidation: the source is rewound so
								// that this record is read again by the next call.
								if(lastRef != null) {
									try {
										recordBuilder.reset();
										recordBuilder.getLinearDataSource().goToByRef(lastRef);
									}catch(Exception e) {
										log.error("Failed to reset last ref in consolidation", e);
									}										
								}
								break;
							}
							lastRec = rec;
						}
					}else {
						if(isMulti) {
							Record[] recs = ((MultiLogRecord)rec).getRecords();
							for(int ri=recs.length-1; ri >=0; ri--) {
								if(!query.isUsingFilter() || query.getFilter().isRecordAccepted(recs[ri])) {
									records.add(recs[ri]);
									i++;
									
									if(i <= number) {
										query.getQueryStatus().addRecordsReaded();
									}
								}
							}

						}else {

							records.add(rec);
							i++;
							query.getQueryStatus().addRecordsReaded();
						}
						lastRec = rec;
					}
				}

				// The filter is given the batch in forward order by reversing it into tmp. The
				// records are then rebuilt in reverse order from the filter's returned list.
				if(isUseTimeEventsFilter && query.isUsingFilter() && i==num ) {
					List list = query.getFilter().filter(records);
					if(list != records) {
						ArrayList tmp = new ArrayList();
						int length = records.size();
						for(int j=0; j < length; j++) {
							tmp.add(records.get(length-1-j));
						}

						list = query.getFilter().filter(tmp);
						records.clear();
						
						for(int j=list.size()-1; j >= 0; j--) {
							records.add(list.get(j));
						}
						
						i = records.size();
						query.getQueryStatus().setRecordsReaded(i);
					}
				}
			}
			// Reverses the batch into result, oldest first. Under consolidation, each group's
			// oldest record becomes the representative. Example: group R with similars S9, S8, S7
			// becomes S7 holding S8, S9, R, the same shape that forward reading builds.
			int length = records.size();
			for(int i1=0; i1<length; i1++){
				Object obj = records.get(length-1-i1);
				if (consolidation){
					rec= (Record)obj;
					if(rec.getSimilarSize()>0){
						List list=rec.getSimilarRecords();
						Record newRec = (Record)list.get(list.size()-1);
						int j = list.size() - 1;
						while(--j >= 0) {
							Record simRec = (Record)list.get(j);
							newRec.addSimilarRecord(simRec);
						}
						
						newRec.addSimilarRecord(rec);
						rec.clearSimilarRecords();
						obj = newRec;
					}
				}
				
				
				result.add(obj);
			}

			
			// This post-filter runs on `result`, the forward-ordered list that the method
			// returns.
			if(isUseTimeEventsFilter && query.isUsingFilter() ) {
				List list = query.getFilter().filter(result);
				if(list != result) {
					result.clear();
					result.addAll(list);
					
					query.getQueryStatus().setRecordsReaded(result.size());
				}
			}

		}finally {
			if(dsCpuLimitSet) {
				recordBuilder.getLinearDataSource().clearCpuLimit();
				cpuLimit.dispose();
			}
		}
		
		
		if(updateRecordToReturnAll) {
			// The full-data update runs on `records`. It holds the same record objects as
			// `result`, except that consolidation may have replaced a representative and the
			// time-events filter may have dropped records from `result`.
			updateRecordsWithFullData(query, records);
		}
		
		
		
		// Returns the oldest-first list; records itself is not returned.
		return result;
		
	}

	
	/**
	 * replace column data only by full data
	 * 
	 * @param query
	 * @param records
	 */
	protected void updateRecordsWithFullData(LinearDataQuery query, List records) {
		
		// An empty list or a null query skips the rebuild. The builder flag is still reset
		// afterwards.
		if(!records.isEmpty() && query != null) {
			ClientDataQueryInfo clientQueryInfo = query.getClientQueryInfo();
			if(clientQueryInfo != null ) {

				int[] columnsDataOnly = clientQueryInfo.getColumnsDataOnly();
				// Column restriction is cleared while the records are rebuilt and restored in
				// finally, even if rebuilding throws.
				clientQueryInfo.setColumnsDataOnly(null);
				
				try {
					
					for(Object record : records) {
						// Every element must be a LinearRecord, or the cast throws and is logged
						// with the remaining records left as they were.
						LinearRecord r = (LinearRecord)record;
						if(r.getOriginalData() != null) {
							// Each record is re-parsed from its original text at its own data
							// reference, and its fields are replaced when parsing succeeds.
							Record rec = recordBuilder.buildRecordFromStringData(r.getOriginalData().toString(), r.getDataReference());
							if(rec != null) {
								r.setAllFields(rec.getAllFields());
							}
							
							// Original data was forced on only for this rebuild, so it is dropped
							// unless the query itself asked for it.
							if(!query.isAddingOriginalDataToResult()) {
								r.setOriginalData(null);
							}
						}
					}
					
					
				}catch(Exception e) {
					log.error("Failed to updateRecordsWithFullData", e);
				}finally {
					clientQueryInfo.setColumnsDataOnly(columnsDataOnly);
				}
			}
		}

		// Puts the builder's original-data setting back to what the query requested.
		recordBuilder.setAddOrigDataToResult(query.isAddingOriginalDataToResult());
		
	}
	
	
	
	protected LogSearchResults getTextSearchResults(LinearDataQuery query, boolean isAscend) {
		
		// The search runs over a single log whose id is the query's source, which must be a
		// String.
		String[] lbms = new String[1];
		lbms[0] = (String)query.getSource();
		
		RecordFilter filt = query.getFilter();
		
		String searchStrings = filt.getFilterEntries();
		
		SearchTerm searchTerm = filt.getFilterEntriesAsSearchTerm();
		
		// With no search term and empty filter entries there is nothing to search, so null is
		// returned and the list methods read without search hits.
		if(searchTerm == null && searchStrings.equals("")) {
			return null;
		}
		
		LogSearchQuery searchQuery = new LogSearchQuery( lbms, "", searchTerm, isAscend, false, false);
		searchQuery.setUpdateSearchBlock(true);
		searchQuery.setGetOverTimeResults(false);
		searchQuery.setMinRef(minSearchRef);
		
		DataReference ref = null;
		// For a non-empty id the source is registered with the query, and the current position is
		// saved so it can be restored after the search.
		if (lbms[0]!=null && lbms[0].length()>0){
			searchQuery.addExtDataSource(lbms[0], recordBuilder.getLinearDataSource());
			try {
				ref = getCurrentReference();
			} catch(Exception e) {
				log.error("Failed to get current reference in get text search results", e);
			}
			
		}
		
		
		if (searcher==null){
			searcher=SearchEngineManager.getInstance().getDefaultSearchAdapter();
		}
		
		LogSearchQuery lastQuery = isAscend ? lastAscendQuery : lastDescendQuery;
		LogSearchResults lastResults = isAscend ? lastAscendResults : lastDescendResults;
		
		// An equal repeat query returns the cached results without resetting position, so paging
		// continues from the last hit.
		if(lastQuery != null && lastResults != null && lastQuery.equals(searchQuery)) {
			return lastResults;
		}else {
			LogSearchResults results = (LogSearchResults)searcher.search(searchQuery);
			// Fresh results restart the hit scan from the first entry.
			position = 0;
			
			boolean useSearchEngineResultsOnly = USE_SEARCH_ENGINE_RESULTS_ONLY &&
					query.isUsingFilter()
					&&
					( 
						query.isUseSearchEngineResultsOnly() 
							|| 
						(
							query.getFilter() != null
							&&
							query.getFilter().isSearchEngineResultsOnly()
						)
					)
					;
			
			
			// Error results become null, which the callers treat as having no search results.
			if(results != null && results.isError() && (IGNORE_SEARCH_ENGINE_ERRORS || !useSearchEngineResultsOnly)) {
				results = null;
			}
			
			
			// Nothing is cached after a cancel, so a later equal query runs the search again.
			if(!isCancel) {
				if(isAscend) {
					lastAscendResults = results;
					lastAscendQuery = searchQuery;
				}else {
					lastDescendResults = results;
					lastDescendQuery = searchQuery;
				}
			}
			
			// Restores the saved position: reset first, then jump back to it.
			if(ref != null) {
				try {
					recordBuilder.reset();
					recordBuilder.getLinearDataSource().goToByRef(ref);
				}catch(Exception e) {
					log.error("Failed to return to the original reference in text search results", e);
				}
			}
			
			return results;
		}
		
	}
	
	/**
	 * Scans from position for the first hit that starts at or after the current reference, or that
	 * contains it (compare must return exactly 1). The start is clipped to the current reference.
	 * Example: current 50, hits 10-20, 45-60, 80-90 gives 50-60 with position 1.
	 */
	protected DataReference[] getNextSearchResult(LogSearchResults searchResults) {
		DataReference[] result = new DataReference[2];
		
		if(searchResults == null) {
			return null;
		}
		
		try {
			
			DataReference currRef = getCurrentReference();
			
			DataReference startRef = null;
			DataReference endRef = null;
			
			Comparator refComp = getLinearDataSource().getDataRefComparator();
			
			int i=position;
			
			
			for(; i<searchResults.length(); i++ ) {
				LogSearchResult sResult = (LogSearchResult)searchResults.getResult(i);
				
				startRef = sResult.getStartRef();
				endRef = sResult.getEndRef();
				
				if(refComp.compare( currRef, startRef) <= 0 
						|| 
					(refComp.compare( currRef, startRef) == 1 && refComp.compare( endRef, currRef) == 1)
				) {
					if ( refComp.compare(startRef, currRef)<0){
						startRef=currRef;
					}
					result[0] = startRef;
					result[1] = endRef;
					position = i;
					
					return result;
				}
				
			}
			
			
			return null;
		}catch(Exception e) {
			// Any failure, including a missing builder or reference, is treated the same as no
			// further hit.
			return null;
		}
		
		
	}

	
	/**
	 * Descending counterpart. It matches the first hit from position that ends at or before the
	 * current reference, or that contains it, and clips the end to the current reference. Example:
	 * current 50, hits 80-90, 45-60, 10-20 gives 45-50.
	 */
	protected DataReference[] getPrevSearchResult(LogSearchResults searchResults) {
		DataReference[] result = new DataReference[2];
		
		if(searchResults == null) {
			return null;
		}
		
		try {
			
			DataReference currRef = getCurrentReference();
			
			DataReference startRef = null;
			DataReference endRef = null;
			
			Comparator refComp = getLinearDataSource().getDataRefComparator();
			
			int i=position;
			
			
			for(; i<searchResults.length(); i++ ) {
				LogSearchResult sResult = (LogSearchResult)searchResults.getResult(i);
				
				startRef = sResult.getStartRef();
				endRef = sResult.getEndRef();
				
				if(refComp.compare( currRef, endRef) >= 0 
						|| 
					(refComp.compare( currRef, endRef) == -1 && 
						refComp.compare( currRef, startRef) >= 0)
				) {
					if ( refComp.compare(currRef, endRef)<0){
						endRef=currRef;
					}
					result[0] = startRef;
					result[1] = endRef;
					
					position = i;
					
					return result;
				}
				
			}
			
			
			return null;
		}catch(Exception e) {
			return null;
		}
		
		
	}
	
	/**
	 * create LinearRecordsResult, where will be added records, parsed
	 * after calling getNextRecords or getPrevRecords
	 * 
	 * @return LinearRecordsResult
	 */
	public LinearRecordsResult createLinearRecordsResult() {
		// Factory hook for both page methods, so a subclass can return its own result type.
		return new LinearRecordsResult();
	}
	
	

	/**
	 * called when creating LinearRecordsResult for further returning from
	 * getNextRecords or getPrevRecords, and adds start reference to result.
	 *  
	 * @param result - LinearRecordsResult
	 * @throws Exception
	 */
	protected void initStartResult(LinearRecordsResult result) throws Exception {
		// Records the source's position at the time of the call, which depends on when the page
		// methods call it.
		result.setStartDataRef(recordBuilder.getLinearDataSource().getRef());
	}

	/**
	 * called when creating LinearRecordsResult for further returning from
	 * getNextRecords or getPrevRecords, and adds end reference to result.
	 *  
	 * @param result - LinearRecordsResult
	 * @throws Exception
	 */
	protected void initEndResult(LinearRecordsResult result) throws Exception {
		result.setEndDataRef(recordBuilder.getLinearDataSource().getRef());
	}
	
	
	
	
	/**
	 * checks, if rec is smaller than <b>limitRef</b>
	 * @param rec
	 * @param limitRef
	 * @return true, if reference of rec is smaller than limitRef
	 */
	protected boolean isRecordSmallerThanLimit(Comparator dsComp, Record rec, DataReference limitRef) {
		// The record must be a LinearRecord. Only a compare result of exactly 1 counts as smaller,
		// so a record equal to the limit is not smaller.
		LinearRecord linRec = (LinearRecord)rec;
		if(dsComp.compare(limitRef, linRec.getDataReference()) == 1){
			return true;
		}
		return false;
	}
	
	
	protected boolean isRecordBiggerThanLimit(Record rec, DataReference limitRef){
		LinearRecord linRec = (LinearRecord)rec;
		// Fetches the source's comparator on each call. A record equal to the limit is not bigger.
		if(getLinearDataSource().getDataRefComparator().compare(linRec.getDataReference(), limitRef) == 1){
			return true;
		}
		return false;
	}
	
	/**
	 * Any failure counts as true. In the backward method this treats the index end as behind the
	 * current position.
	 */
	protected boolean isRefSmallerThanCurrent(DataReference ref) {
		try {
			DataReference currRef = recordBuilder.getCurrentReference();
			Comparator dsComp = getLinearDataSource().getDataRefComparator();
			if(dsComp.compare(currRef, ref) == 1){
				return true;
			}
		}catch(Exception e) {
			return true;
		}
		return false;
		
	}

	/**
	 * Any failure counts as false, so the forward method skips the jump to the index end.
	 */
	protected boolean isRefBiggerThanCurrent(DataReference ref) {
		try {
			DataReference currRef = recordBuilder.getCurrentReference();
			Comparator dsComp = getLinearDataSource().getDataRefComparator();
			if(dsComp.compare(ref, currRef) == 1){
				return true;
			}
		}catch(Exception e) {
			//do nothing
		}
		return false;
		
	}

	/**
	 * The date filter is found by FilterHelper; a null result disables the date jump in both list
	 * methods.
	 */
	protected DateFilter getDateFilter(RecordFilter filter) {
		return FilterHelper.getDateFilter(filter);
	}
	
	
	/**
	 * Sources with references by time are handled by getReferencesByTime0. Otherwise the method
	 * reads the first parseable record in the reading direction and binary-searches for the range
	 * edges. result[0] is the start reference, result[1] the end, and either may be null.
	 */
	public DataReference[] getReferencesByTime(DataReference from, DataReference to, DateFilter filter, boolean forward) throws Exception {
		
		if(recordBuilder.getLinearDataSource().hasReferenceByTime()) {
			return getReferencesByTime0(from, to, filter, forward);
		}
		
		DataReference[] result = new DataReference[2]; 
		
		// The filter's current min time is refreshed before its dates are read.
		filter.updateMinTime();
		Date minDate = filter.getMinDate();
		Date maxDate = filter.getMaxDate();
		
						
		if(lastTimeSearchResult == null) {
			lastTimeSearchResult = new QuickTimeSearchResult();
		}

		int mode = recordBuilder.getLinearDataSource().getDataViewMode();
		
		// In view mode 6, once any range is cached, only the cached end is returned and nothing is
		// read.
		if(mode == 6 && lastTimeSearchResult.mode == 6 && ( lastTimeSearchResult.minDate != null || lastTimeSearchResult.maxDate != null) ) {
			result[1] = lastTimeSearchResult.to;
			return result;
		}
		
		lastTimeSearchResult.mode = mode;
		
		// The position and view mode are saved and restored after the lookup. The search runs in
		// view mode 2 with a limiter shared by every probe.
		DataReference ref = recordBuilder.getCurrentReference();
		
		recordBuilder.getLinearDataSource().setDataViewMode(2);

		boolean dsCpuLimitSet = false;
		CPULimitation cpuLimit = recordBuilder.getLinearDataSource().getCpuLimit();

		if(cpuLimit == null) {
	        cpuLimit = createCpuLimitation();
	        cpuLimit.setGlobalKey(CPU_LINEAR_GLOBAL_ID);
			recordBuilder.getLinearDataSource().setCpuLimit(cpuLimit);
			dsCpuLimitSet = true;
		}
		
		try {
			Record rec = null;
			Date date = null;
			if(forward) {
				// Probes from the current position; a null date (no parseable record) leaves both
				// edges null.
				rec = getParsedRecord(100000, true, filter, cpuLimit);
				date = filter.getDateFromRecord(rec);
				if(date != null) {
					if(minDate != null) {
						// The range starts after this record, so its start is searched for unless
						// the same minDate was already resolved.
						if(minDate.compareTo(date) > 0) {
							if(lastTimeSearchResult.minDate != null && minDate.getTime() == lastTimeSearchResult.minDate.getTime()) {
								result[0] = lastTimeSearchResult.from;
							}else {
								result[0] = getReferenceByTime(from, null, filter, minDate, true, 0, cpuLimit);
								if(!isCancel) {
									lastTimeSearchResult.from = result[0];
									lastTimeSearchResult.minDate = minDate;
								}
							}
						}else {
							// The range already starts before this record. In mode 6 the cached
							// start is cleared so the next call does not jump.
							if(mode == 6) {
								lastTimeSearchResult.from = null;
								lastTimeSearchResult.minDate = minDate;
							}
						}
					}
					if(maxDate != null) {
						if(maxDate.compareTo(date) >= 0) {
							if(lastTimeSearchResult.maxDate != null && maxDate.getTime() == lastTimeSearchResult.maxDate.getTime()) {
								result[1] = lastTimeSearchResult.to;
							}else {
								result[1] = getReferenceByTime(from, null, filter, maxDate, false, 0, cpuLimit);
								if(!isCancel) {
									lastTimeSearchResult.to = result[1];
									lastTimeSearchResult.maxDate = maxDate;
								}
							}
						}else {
							// maxDate is before this record, so nothing ahead can match. The start
							// is set to the source's end, so reading begins there.
							recordBuilder.getLinearDataSource().goEnd();
							result[0] = recordBuilder.getLinearDataSource().getRef();
						}
					}
				}
			}else {
				rec = getParsedRecord(100000, false, filter, cpuLimit);
				date = filter.getDateFromRecord(rec);
				if(date != null) {
					if(maxDate != null) {
						if(maxDate.compareTo(date) < 0) {
							if(lastTimeSearchResult.maxDate != null && maxDate.getTime() == lastTimeSearchResult.maxDate.getTime()) {
								result[1] = lastTimeSearchResult.to;
							}else {
								result[1] = getReferenceByTime(null, to, filter, maxDate, false, 0, cpuLimit);
								if(!isCancel) {
									lastTimeSearchResult.to = result[1];
									lastTimeSearchResult.maxDate = maxDate;
								}
							}
						}
					}
					if(minDate != null) {
						if(minDate.compareTo(date) <= 0) {
							if(lastTimeSearchResult.minDate != null && minDate.getTime() == lastTimeSearchResult.minDate.getTime()) {
								result[0] = lastTimeSearchResult.from;
							}else {
								result[0] = getReferenceByTime(null, to, filter, minDate, true, 0, cpuLimit);
								if(!isCancel) {
									lastTimeSearchResult.from = result[0];
									lastTimeSearchResult.minDate = minDate;
								}
							}
						}else {
							// minDate is after this newest record, so nothing behind can match.
							// The end is set to the source's start.
							recordBuilder.getLinearDataSource().goStart();
							result[1] = recordBuilder.getLinearDataSource().getRef();
						}
					}
				}
			}
		}catch(Throwable e) {
			// Any Throwable is only logged. The cleanup below still restores the mode and
			// position, and a partial result is returned.
			log.error("Failed to get reference by time for source "+ (source == null ? "N/A" : source) + " , from = " +(from == null ? "N/A" : from) + " , to = " + (to == null ? "N/A" : to) + " , forward = " + (forward) + " , date = " + (filter == null ? "N/A" : filter), e);
		}finally {
			if(dsCpuLimitSet) {
				recordBuilder.getLinearDataSource().clearCpuLimit();
				cpuLimit.dispose();
			}
		}
		
		recordBuilder.reset();
		recordBuilder.getLinearDataSource().setDataViewMode(mode);
		
		if(ref != null) {
			recordBuilder.getLinearDataSource().goToByRef(ref);
		}
				
		return result;
		
	}
	
	/**
	 * The source itself supplies reference wrappers for the filter's range. They are compared with
	 * the current position instead of probing records, and the same cache rules apply.
	 */
	protected DataReference[] getReferencesByTime0(DataReference from, DataReference to, DateFilter filter, boolean forward) throws Exception {
		
		DataReference[] result = new DataReference[2]; 
		
		int mode = recordBuilder.getLinearDataSource().getDataViewMode();
		
		if(lastTimeSearchResult == null) {
			lastTimeSearchResult = new QuickTimeSearchResult();
		}

		if(mode == 6 && lastTimeSearchResult.mode == 6 && ( lastTimeSearchResult.minDate != null || lastTimeSearchResult.maxDate != null) ) {
			result[1] = lastTimeSearchResult.to;
			return result;
		}
		
		filter.updateMinTime();
		
		Date minDate = filter.getMinDate();
		Date maxDate = filter.getMaxDate();
		
		DataReferenceWrapper[] wrapper = recordBuilder.getLinearDataSource().getReferencesByTime(filter, forward);
		
		// Without wrappers an empty result is returned, before the mode or position is touched.
		if(wrapper == null) {
			return result;
		}
		
		lastTimeSearchResult.mode = mode;
		
		DataReference ref = recordBuilder.getCurrentReference();
		
		recordBuilder.getLinearDataSource().setDataViewMode(2);
		
		
		boolean dsCpuLimitSet = false;
		CPULimitation cpuLimit = recordBuilder.getLinearDataSource().getCpuLimit();

		if(cpuLimit == null) {
	        cpuLimit = createCpuLimitation();
	        cpuLimit.setGlobalKey(CPU_LINEAR_GLOBAL_ID);
			recordBuilder.getLinearDataSource().setCpuLimit(cpuLimit);
			dsCpuLimitSet = true;
		}
		

		
		try {
			if(forward) {
				if(minDate != null) {
					// Moving forward, a start is used only if the current position is before it. A
					// cached start is reused only while the position is still before it, or when
					// either value is null.
					if(getLinearDataSource().getDataRefComparator().compare(ref, wrapper[0].getDataReference()) < 0) {
						if(lastTimeSearchResult.minDate != null && minDate.getTime() == lastTimeSearchResult.minDate.getTime()) {
							if(lastTimeSearchResult.from == null || ref == null  
									|| getLinearDataSource().getDataRefComparator().compare(ref, lastTimeSearchResult.from) < 0) {
								result[0] = lastTimeSearchResult.from;
							}
						}else {
							result[0] = wrapper[0].getDataReference();
							if(!isCancel) {
								lastTimeSearchResult.from = result[0];
								lastTimeSearchResult.minDate = minDate;
							}
						}
					}else {
						if(mode == 6) {
							lastTimeSearchResult.from = null;
							lastTimeSearchResult.minDate = minDate;
						}
					}
				}
				if(maxDate != null) {
					if(getLinearDataSource().getDataRefComparator().compare(ref, wrapper[1].getDataReference()) < 0) {
						if(lastTimeSearchResult.maxDate != null && maxDate.getTime() == lastTimeSearchResult.maxDate.getTime()) {
							result[1] = lastTimeSearchResult.to;
						}else {
							result[1] = wrapper[1].getDataReference();
							if(!isCancel) {
								lastTimeSearchResult.to = result[1];
								lastTimeSearchResult.maxDate = maxDate;
							}
						}
					}else {
						// The current position is already past the range's end, so the start is
						// set to the source's end and nothing is read.
						recordBuilder.getLinearDataSource().goEnd();
						result[0] = recordBuilder.getLinearDataSource().getRef();
					}
				}
			}else {
				if(maxDate != null) {
					// Moving backward, an end is used only if the current position is after it. A
					// cached end is reused only while the position is still after it.
					if(getLinearDataSource().getDataRefComparator().compare(ref, wrapper[1].getDataReference()) > 0) {
						if(lastTimeSearchResult.maxDate != null && maxDate.getTime() == lastTimeSearchResult.maxDate.getTime()) {
							if(getLinearDataSource().getDataRefComparator().compare(ref, lastTimeSearchResult.to) > 0) {
								result[1] = lastTimeSearchResult.to;
							}
						}else {
							result[1] = wrapper[1].getDataReference();
							if(!isCancel) {
								lastTimeSearchResult.to = result[1];
								lastTimeSearchResult.maxDate = maxDate;
							}
						}
					}
				}
				if(minDate != null) {
					if(getLinearDataSource().getDataRefComparator().compare(ref, wrapper[0].getDataReference()) > 0) {
						if(lastTimeSearchResult.minDate != null && minDate.getTime() == lastTimeSearchResult.minDate.getTime()) {
							result[0] = lastTimeSearchResult.from;
						}else {
							result[0] = wrapper[0].getDataReference();
							if(!isCancel) {
								lastTimeSearchResult.from = result[0];
								lastTimeSearchResult.minDate = minDate;
							}
						}
					}else {
						// The current position is at or before the range's start, so the end is
						// set to the source's start.
						recordBuilder.getLinearDataSource().goStart();
						result[1] = recordBuilder.getLinearDataSource().getRef();
					}
				}
			}
		}catch(Throwable e) {
			log.error("Failed to get reference by time", e);
		}finally {
			if(dsCpuLimitSet) {
				recordBuilder.getLinearDataSource().clearCpuLimit();
				cpuLimit.dispose();
			}
		}
		
		recordBuilder.reset();
		recordBuilder.getLinearDataSource().setDataViewMode(mode);
		
		
		if(ref != null) {
			recordBuilder.getLinearDataSource().goToByRef(ref);
		}
				
		return result;
		
	}
	

	/**
	 * Like getReferencesByTime, but the edges come from the search adapter's date index.
	 * getMinMaxRefsByTime is fetched at most once per call, tracked by tmpRefsFetched. This method
	 * always uses its own limiter, which is never installed on the source.
	 */
	public DataReference[] getReferencesFromIndexByTime(String lbmId, DataReference from, DataReference to, DateFilter filter, boolean forward) throws Exception {
		DataReference[] result = new DataReference[2];
		
		if(searcher == null) {
			searcher = SearchEngineManager.getInstance().getDefaultSearchAdapter();
		}
		
		filter.updateMinTime();
		Date minDate = filter.getMinDate();
		Date maxDate = filter.getMaxDate();
		
		boolean tmpRefsFetched = false;
		DataReference[] tmpRefs = null;
		
		if(lastTimeSearchResult == null) {
			lastTimeSearchResult = new QuickTimeSearchResult();
		}

		int mode = recordBuilder.getLinearDataSource().getDataViewMode();
		
		if(mode == 6 && lastTimeSearchResult.mode == 6 && ( lastTimeSearchResult.minDate != null || lastTimeSearchResult.maxDate != null) ) {
			result[1] = lastTimeSearchResult.to;
			return result;
		}
		
		lastTimeSearchResult.mode = mode;
		
		DataReference ref = recordBuilder.getCurrentReference();
		
		recordBuilder.getLinearDataSource().setDataViewMode(2);
		
		CPULimitation cpuLimit = createCpuLimitation();
		cpuLimit.setGlobalKey(CPU_LINEAR_GLOBAL_ID);
		 
		
		try {
			Record rec = null;
			Date date = null;
			if(forward) {
				rec = getParsedRecord(100000, true, filter, cpuLimit);
				date = filter.getDateFromRecord(rec);
				if(date != null) {
					if(minDate != null) {
						if(minDate.compareTo(date) > 0) {
							if(lastTimeSearchResult.minDate != null && minDate.getTime() == lastTimeSearchResult.minDate.getTime()) {
								result[0] = lastTimeSearchResult.from;
							}else {
								// One adapter call returns both edges. It is kept for the maxDate
								// branch below.
								tmpRefs = searcher.getMinMaxRefsByTime(lbmId, getLinearDataSource(), minDate, maxDate, forward) ;
								tmpRefsFetched = true;
								result[0] = tmpRefs[0];
								if(!isCancel) {
									lastTimeSearchResult.from = result[0];
									lastTimeSearchResult.minDate = minDate;
								}
							}
						}
					}
					if(maxDate != null) {
						if(maxDate.compareTo(date) >= 0) {
							if(lastTimeSearchResult.maxDate != null && maxDate.getTime() == lastTimeSearchResult.maxDate.getTime()) {
								result[1] = lastTimeSearchResult.to;
							}else {
								if(!tmpRefsFetched) {
									tmpRefs = searcher.getMinMaxRefsByTime(lbmId, getLinearDataSource(), minDate, maxDate, forward) ;
									tmpRefsFetched = true;
								}
								result[1] = tmpRefs[1];
								
								if(!isCancel) {
									lastTimeSearchResult.to = result[1];
									lastTimeSearchResult.maxDate = maxDate;
								}
							}
						}else {
							recordBuilder.getLinearDataSource().goEnd();
							result[0] = recordBuilder.getLinearDataSource().getRef();
						}
					}
				}
			}else {
				// Backward lookups compare against the index's end time, not a probed record. A
				// non-positive time leaves the result empty.
				long time = searcher.getEndTime(lbmId);
				DataReference[] refs = searcher.getMaxDataRefFromFile(lbmId);
				
				DataReference maxRef = (refs != null && refs.length > 1 && refs[1] != null) ? refs[1] : null;
				
				Date realDate = null;
				if(time > 0) {
					date = new Date(time);
					
					boolean equalsRefs = false; 
					if(maxRef != null && ref != null) {
						// The keys are compared ignoring case. When the current position is the
						// index's last reference, no record is read to check the real last date.
						equalsRefs = maxRef.getKey().equalsIgnoreCase(ref.getKey());
					}
					
					if(maxDate != null) {
						if(maxDate.compareTo(date) < 0) {
							if(lastTimeSearchResult.maxDate != null && maxDate.getTime() == lastTimeSearchResult.maxDate.getTime()) {
								result[1] = lastTimeSearchResult.to;
							}else {
								if(!tmpRefsFetched) {
									tmpRefs = searcher.getMinMaxRefsByTime(lbmId, getLinearDataSource(), minDate, maxDate, forward) ;
									tmpRefsFetched = true;
								}
								result[1] = tmpRefs[1];

								if(!isCancel) {
									lastTimeSearchResult.to = result[1];
									lastTimeSearchResult.maxDate = maxDate;
								}
							}
						}else {
							//here we do need to take real last time and compare it with maxDate
							if(!equalsRefs) {
								// The index end time is not after maxDate, but unindexed records
								// may extend past it, so the last record's real date is checked
								// before choosing an end.
								rec = getParsedRecord(100000, false, filter, cpuLimit);
								realDate = filter.getDateFromRecord(rec);
								if(realDate != null && maxDate.compareTo(realDate) < 0) {
									if(lastTimeSearchResult.maxDate != null && maxDate.getTime() == lastTimeSearchResult.maxDate.getTime()) {
										result[1] = lastTimeSearchResult.to;
									}else {
										if(!tmpRefsFetched) {
											tmpRefs = searcher.getMinMaxRefsByTime(lbmId, getLinearDataSource(), minDate, maxDate, forward) ;
											tmpRefsFetched = true;
										}
										result[1] = tmpRefs[1];

										if(!isCancel) {
											lastTimeSearchResult.to = result[1];
											lastTimeSearchResult.maxDate = maxDate;
										}
									}
								}
							}
						}
					}
					
					if(minDate != null) {
						if(minDate.compareTo(date) <= 0) {
							if(lastTimeSearchResult.minDate != null && minDate.getTime() == lastTimeSearchResult.minDate.getTime()) {
								result[0] = lastTimeSearchResult.from;
							}else {
								if(!tmpRefsFetched) {
									tmpRefs = searcher.getMinMaxRefsByTime(lbmId, getLinearDataSource(), minDate, maxDate, forward) ;
									tmpRefsFetched = true;
								}
								result[0] = tmpRefs[0];
								if(!isCancel) {
									lastTimeSearchResult.from = result[0];
									lastTimeSearchResult.minDate = minDate;
								}
							}
						}else {
							// minDate is after the index end. Only a real last record dated at or
							// after minDate gives a start; otherwise the end is set to the
							// source's start.
							if(!equalsRefs) {
								if(rec == null) {
									rec = getParsedRecord(100000, false, filter, cpuLimit);
									realDate = filter.getDateFromRecord(rec);
								}
								if(realDate != null && minDate.compareTo(realDate) <= 0) {
									if(lastTimeSearchResult.minDate != null && minDate.getTime() == lastTimeSearchResult.minDate.getTime()) {
										result[0] = lastTimeSearchResult.from;
									}else {
										if(!tmpRefsFetched) {
											tmpRefs = searcher.getMinMaxRefsByTime(lbmId, getLinearDataSource(), minDate, maxDate, forward) ;
											tmpRefsFetched = true;
										}
										result[0] = tmpRefs[0];
										
										if(!isCancel) {
											lastTimeSearchResult.from = result[0];
											lastTimeSearchResult.minDate = minDate;
										}
									}
								}else {
									recordBuilder.getLinearDataSource().goStart();
									result[1] = recordBuilder.getLinearDataSource().getRef();
								}
							}else {
								recordBuilder.getLinearDataSource().goStart();
								result[1] = recordBuilder.getLinearDataSource().getRef();
							}
						}
					}
				}
			}
		}catch(Throwable e) {
			log.error("Failed to get reference by time", e);
		}finally{
			// The limiter was created here, so it is always disposed.
			cpuLimit.dispose();
		}
		
		recordBuilder.reset();
		recordBuilder.getLinearDataSource().setDataViewMode(mode);
		
		if(ref != null) {
			recordBuilder.getLinearDataSource().goToByRef(ref);
		}

		
		return result;
	}

	
	
	
	
	
	
	/**
	 * Recursive binary search between from and to for a record dated refDate. from stays on a
	 * probe dated before refDate (for the upper edge, at or before it) and to on one after it. The
	 * result is the probe just outside the range: from for the lower edge, to for the upper edge.
	 */
	protected DataReference getReferenceByTime(DataReference from, DataReference to, DateFilter filter, Date refDate, boolean checkForBigger, int count, CPULimitation cpuLimit) throws Exception {
		if(isCancel) {
			return null;
		}
		if(from != null && to != null) {
			// The bounds have met or crossed, so from is the answer.
			if(getLinearDataSource().getDataRefComparator().compare(from, to) >= 0) {
				return from;
			}
		}
		
		// The source picks the midpoint; null means it cannot split the range.
		DataReference medianRef = recordBuilder.getLinearDataSource().getMedianRef(from, to);
		
		if(medianRef == null) {
			return null;
		}
		
		
		if(from != null) {
			// The midpoint did not move past from, so the range cannot be narrowed any further.
			if(getLinearDataSource().getDataRefComparator().compare(from, medianRef) >= 0) {
				return checkForBigger ? from : to;
			}
		}
		
		recordBuilder.reset();
		
		recordBuilder.getLinearDataSource().goToByRef(medianRef);
		
		LinearRecord rec = null;
		Date date = null;
		
		
		// The probe is the first parseable record at or after the midpoint. Its own reference
		// replaces the midpoint, so the next split starts from real data.
		rec = getParsedRecord(100000, true, filter, cpuLimit);
		
		if(rec == null) {
			return checkForBigger ? from : to;
		}
		
		medianRef = rec.getDataReference();
		if(to != null) {
			if(getLinearDataSource().getDataRefComparator().compare(to, medianRef) <= 0) {
				return checkForBigger ? from : to;
			}
		}
		
		date = filter.getDateFromRecord(rec);
		
		if(date == null) {
			return checkForBigger ? from : to;
		}

		if(count >= MAX_QUICK_DATE_SEARCH) {
			String error = "";
			error += "from " + from + "\n";
			error += "to " + to + "\n";
			error += "medianRef " + medianRef + "\n";
			error += "date " + date + "\n";
			
			log.error("Failed to make quick search:\n" + error, new Throwable());
			
			return null;
		}

		// Lower edge: go right while refDate is after the probe. Upper edge: go right while
		// refDate is at or after the probe. Example: lower edge for 30 with probes dated 50 then
		// 25 narrows to the range from 25 to 50.
		boolean isSmaller = checkForBigger ? refDate.compareTo(date) > 0 : refDate.compareTo(date) >= 0;
		
		if(isSmaller) {
			return getReferenceByTime(medianRef, to, filter, refDate, checkForBigger, count+1, cpuLimit);
		}
		
		return getReferenceByTime(from, medianRef, filter, refDate, checkForBigger, count+1, cpuLimit);
		
	}
	
	/**
	 * Reads up to limit records (-1 means no limit) in one direction until one has a date and is
	 * not of special type 2, unless unparsed dates may be extracted. It returns null at the end of
	 * data, on cancel, when the limit is used up, or when processCPU is interrupted.
	 */
	protected LinearRecord getParsedRecord(int limit, boolean forward, DateFilter filter, CPULimitation cpuLimit) {
		LinearRecord rec = null;
		int count = 0;
		
		boolean cpuCreated = false;
		
		if(cpuLimit == null) {
	        cpuLimit = createCpuLimitation();
	        cpuLimit.setGlobalKey(CPU_LINEAR_GLOBAL_ID);
	        cpuCreated = true;
		}
		
		try {
		
			// count is incremented only when a limit applies, so limit 100000 allows at most
			// 100000 reads.
			while(!isCancel && rec == null && (limit == -1 || count++ < limit)) {
				if(forward) {
					rec = (LinearRecord)recordBuilder.buildNextRecord();
				}else {
					rec = (LinearRecord)recordBuilder.buildPrevRecord();
				}
				
				if(rec == null) {
					return rec;
				}
				
				if(
						rec != null
							&&
						(
							( rec.isSpecialType(2) && !LinearRecordBuilder.EXTRACT_DATE_FROM_UNPARSED_RECORDS )
								|| 
							filter.getDateFromRecord(rec) == null
						)
				) {
					rec = null;
				}
				
	            try {
	            	// Runs after every record, including skipped ones.
	            	cpuLimit.processCPU();
	            } catch (InterruptedException e1) {
	                return null;
	            }
	            
			}
		}finally {
			if(cpuCreated) {
				cpuLimit.dispose();
			}
		}
		
		return rec;
		
	}
	/**
	 * The date each edge was resolved for, with the reference found for it, and the view mode of
	 * the last lookup. The mode is -1 until the first lookup.
	 */
	protected class QuickTimeSearchResult{
		protected Date minDate;
		protected DataReference from;
		protected Date maxDate;
		protected DataReference to;
		protected int mode = -1;
	}
	
	/**
	 * Fills the search cache from outside. The list methods read it directly when a query forces
	 * reuse of search results.
	 */
	public void updateSearchResults(String[] lbms, SearchTerm searchTerm, LogSearchResults logSearchResults,
			boolean isAscend) {
		
		LogSearchQuery searchQuery = new LogSearchQuery( lbms, "", searchTerm, isAscend, false, false);

		if(isAscend) {
			lastAscendQuery = searchQuery;
			lastAscendResults = logSearchResults;
		}else {
			lastDescendQuery = searchQuery;
			lastDescendResults = logSearchResults;
		}
	}
	
	
	
	/**
	 * Shallow clone that keeps the configuration (flags, limits, minSearchRef, source) but drops
	 * the builder and all per-read state. A builder must be set before the clone can read. Returns
	 * null if cloning fails.
	 */
	public LinearRecordsBuilder cloneStatic() {
		LinearRecordsBuilder result = null;
		try {
			
			result = (LinearRecordsBuilder)super.clone();
			result.recordBuilder = null;
			result.limitRef = null;
			result.isCancel = false;
			result.searcher = null; 
			result.lastAscendResults = null;
			result.lastAscendQuery = null;
			result.lastDescendResults = null;
			result.lastDescendQuery = null;
			result.position = 0;
			result.lastTimeSearchResult = null;

		}catch(CloneNotSupportedException e) {
			log.error("Failed to clone linear records builder", e);
		}
		
		return result;
	}

	
	/**
	 * Read by createCpuLimitation whenever a new limiter is built, so a change affects only later
	 * reads.
	 */
	public double getCpuLimit() {
		return cpuLimit;
	}


	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
	}


	public long getMinCalls() {
		return minCalls;
	}


	public void setMinCalls(long minCalls) {
		this.minCalls = minCalls;
	}


	public long getMinTime() {
		return minTime;
	}


	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}

	public double getLogCpuLimit() {
		return logCpuLimit;
	}

	public void setLogCpuLimit(double logCpuLimit) {
		this.logCpuLimit = logCpuLimit;
	}
	
	/**
	 * Appends "ig:" with the ignore flag and a semicolon, then whatever the builder appends.
	 */
	public void getLogInfoCache(LogManagerInfoCache logInfo, StringBuffer buffer){
		
		buffer.append("ig:").append(ignoreUnParsedRecords).append(";");
		
		if(recordBuilder != null) {
			recordBuilder.getLogInfoCache(logInfo, buffer);
		}
		
	}

	/**
	 * Shallow clone that shares every cache and reference with this instance. The builder is
	 * replaced only when its own cloneFromInfoCache returns non-null. Returns null if cloning
	 * fails.
	 */
	public LinearRecordsBuilder cloneFromInfoCache(LogManagerInfoCache infoCache){
		
		LinearRecordsBuilder result;
		try {
			result = (LinearRecordsBuilder)super.clone();
			
			if(result != null && recordBuilder != null) {
				LinearRecordBuilder resultRecordBuilder = recordBuilder.cloneFromInfoCache(infoCache);
				if(resultRecordBuilder != null) {
					result.recordBuilder = resultRecordBuilder;
				}
			}
			
			return result;
		}catch(CloneNotSupportedException e) {
			log.error("Failed to clone LinearRecordsBuilder " + this);
			return null;
		}

	}

}
