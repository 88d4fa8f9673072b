/*
 * Turns each search event into analytics values and folds all events into a single table row of
 * name, type, risk, confidence and count. The values come from a knowledge-processing pipeline and
 * from risk-weighted filter collections. getFunctionGroupByKeys builds or reuses a handler that
 * holds the pipeline, filter manager and risk filters, shares it through
 * SearchDataAnalyticsFunctionManager under a key, and returns the detected values as the single
 * group-by key. processEvent then counts events and keeps the last single value, and mergeFunction
 * combines partial instances. doFinal writes the row into the model created in init and releases
 * the handler. setOutputColumns should run before init, because createResultModel and doFinal read
 * outputColumns and metaCols.
 */
package zalmerio.eye.search.computation.function.analytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.knowledge.KnowledgeResponse;
import zalmerio.eye.knowledge.common.KnowledgeDataProcessing;
import zalmerio.eye.knowledge.common.KnowledgeDataRequest;
import zalmerio.eye.knowledge.common.KnowledgeMetaDataColumn;
import zalmerio.eye.knowledge.common.KnowledgeRequestData;
import zalmerio.eye.knowledge.common.KnowledgeRequestMetaData;
import zalmerio.eye.knowledge.common.KnowledgeResponseData;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.helpers.KnowledgeLogHelper;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.verifiers.VerifierManager;

public class SearchDataAnalyticsFunction extends SearchDataComputationFunction {
    private static final long serialVersionUID = -934386188251693673L;

    /**
     * Column query used to read the log id from a record event that carries no SearchResultRecord.
     */
    protected static SearchDataMetaQuery analyticsLogColumn = new SearchDataMetaQuery("ext.log id");

    /**
     * When non-empty, only these columns' values are sent to knowledge processing; when null or
     * empty, record events take the log-based path instead.
     */
    protected transient SearchComputationColumnInfo[] analyticsColumns = null;

    /**
     * Defines the result row; doFinal writes indexes 0 to 4 (name, type, risk, confidence, count),
     * so at least five columns are needed there.
     */
    protected transient SearchComputationColumnInfo[] outputColumns = null;

    /**
     * Display metadata built from outputColumns by setOutputColumns, or lazily by
     * createResultModel; doFinal also uses it to format each cell.
     */
    protected transient SearchDataMetaColumnInfo[] metaCols = null;

    /**
     * Per-key knowledge state carried from one getFunctionGroupByKeys call to the next. It is
     * transient, so it is rebuilt after deserialization, and cleanHandler sets it to null.
     */
    protected transient SearchDataAnalyticsFunctionHandler handler;

    /**
     * Last single analytics value seen by processEvent; unlike the handler it is serialized,
     * cloned and merged.
     */
    protected SearchResultAnalyticsValue analyticsValue;

    /**
     * Number of events passed to processEvent, summed across merged instances.
     */
    protected long count = 0;

    /**
     * Creates the result model.
     *
     * @return the search results table data model
     */
    protected SearchResultTableDataModel createResultModel() {
        // Prefers the cached metaCols. If there are none, it derives columns from the output
        // columns, or falls back to a single numeric "Value" column. The chosen array is stored in
        // metaCols, so later calls and doFinal see the same columns.
        SearchResultTableDataModel model = new SearchResultTableDataModel();
        SearchComputationColumnInfo[] cols = getOutputColumns();
        SearchDataMetaColumnInfo[] columns = metaCols;
        if (metaCols == null) {
            if (cols != null && cols.length > 0) {
                columns = new SearchDataMetaColumnInfo[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    columns[i] = cols[i].createSearchMetaColumn();
                }
            }
            // Reached when there are no output columns, or the array is empty, so no column was
            // derived.
            if (columns == null) {
                SearchDataMetaColumnInfo column = new SearchDataMetaColumnInfo("Value", "number", "");
                column.setGroupTypeKey("function");
                columns = new SearchDataMetaColumnInfo[]{column};
            }
            metaCols = columns;
        }
        model.setMeta(columns);

        return model;
    }

    @Override
    public void init() {
        super.init();
        // A fresh model is created on each init and is given the function's CPU limit.
        resultModel = createResultModel();
        if (resultModel != null) {
            resultModel.setCpuLimit(getCpuLimit());
        }

    }

    @Override
    public int getFunctionGroupByKeyCount() {
        // Matches the single-slot array returned by getFunctionGroupByKeys.
        return 1;
    }

    /**
     * Detects the analytics values of the query's event.
     *
     * @return return Object[] with SearchResultAnalyticsValue or Object[] with Collection<SearchResultAnalyticsValue>
     */
    @Override
    public Object[] getFunctionGroupByKeys(SearchDataComputationFunctionQuery query) throws Exception {
        // Slot 0 stays null when nothing is detected, holds one SearchResultAnalyticsValue for one
        // hit, or holds the whole list for several.
        Object[] result = new Object[1];
        SearchDataModelEvent event = query.getEvent();
        List<SearchResultAnalyticsValue> list = new ArrayList<>();

        zalmerio.eye.data.Record record = null;
        KnowledgeRequestMetaData meta = null;
        String knowledgeRequestKey = null;
        KnowledgeDataProcessing knowledgeProcess = null;
        KnowledgeDataRequest knowledgeRequest = null;
        FilterManager filterManager = null;
        FilterCollection[] riskFilters = null;
        FilterCollection[] monitorRiskFilters = null;
        SearchDataAnalyticsFunctionManager mgr = SearchDataAnalyticsFunctionManager.getInstance();

        // Starts from the handler kept by the previous call, so consecutive events with the same
        // key reuse its pipeline and filters.
        if (handler != null) {
            knowledgeRequestKey = handler.getKnowledgeRequestKey();
            knowledgeProcess = handler.getKnowledgeProcess();
            knowledgeRequest = handler.getKnowledgeRequest();
            filterManager = handler.getFilterManager();
            riskFilters = handler.getRiskFilters();
            monitorRiskFilters = handler.getMonitorRiskFilters();
        }
        boolean calculateFilters = true;
        String[] filterIds = null;
        boolean addToMgr = false;
        // There are two modes. Column mode (explicit analytics columns, or any non-record event)
        // is keyed by the fixed string "default". Record mode is keyed by the event's log id.
        if ((analyticsColumns != null && analyticsColumns.length != 0) || !(event instanceof SearchDataModelRecordEvent)) {
            String key = "default";
            // Column mode builds a new handler and metadata only when the current key is not
            // "default", which normally means the first call after the handler was cleared. Such
            // handlers are never registered with the manager.
            if (knowledgeRequestKey == null || !knowledgeRequestKey.equals(key)) {
                handler = new SearchDataAnalyticsFunctionHandler();
                meta = new KnowledgeRequestMetaData();
                // Every knowledge column is typed "text" and named after either the analytics
                // columns or, when there are none, the event's own meta columns.
                if (analyticsColumns != null && analyticsColumns.length > 0) {
                    for (int i = 0; i < analyticsColumns.length; i++) {
                        KnowledgeMetaDataColumn col = new KnowledgeMetaDataColumn();
                        col.setType("text");
                        col.setName(analyticsColumns[i].getColumnName());
                        meta.addColumn(col);
                    }

                } else {

                    SearchDataModelMeta eventMeta = event.getMeta();
                    if (eventMeta != null) {
                        SearchDataMetaColumnInfo[] columns = eventMeta.getColumns();
                        if (columns != null) {
                            for (int i = 0; i < columns.length; i++) {
                                KnowledgeMetaDataColumn col = new KnowledgeMetaDataColumn();
                                col.setType("text");
                                col.setName(columns[i].getColumnName());
                                meta.addColumn(col);
                            }
                        }
                    }
                }
                knowledgeRequestKey = key;

            }

        } else {
            // The log id, log browsing manager and record come from the SearchResultRecord when
            // present. Otherwise only the log id is read from the "ext.log id" column, and only if
            // it is a String; record then stays null.
            SearchResultRecord recResult = ((SearchDataModelRecordEvent) event).getRecResult();
            LogBrowsingManager logBrowserManager = null;
            Object dataByMeta;
            String logId = null;
            if (recResult != null) {
                logBrowserManager = recResult.getLbm();
                logId = recResult.getLogId();
                record = recResult.getRecord();
            } else {
                dataByMeta = event.getDataByMeta(analyticsLogColumn);
                if (dataByMeta instanceof String) {
                    logId = dataByMeta.toString();
                }
            }
            // The handler state is rebuilt only when the log id differs from the key of the
            // handler held so far.
            if (knowledgeRequestKey == null || !knowledgeRequestKey.equals(logId)) {
                knowledgeRequestKey = logId;
                // The manager may already hold a handler for this log id, which lets several
                // function instances share one pipeline and filter set.
                handler = mgr.getHandler(knowledgeRequestKey);
                if (handler == null) {
                    handler = new SearchDataAnalyticsFunctionHandler();
                    knowledgeProcess = null;
                    knowledgeRequest = null;
                    filterManager = null;
                    riskFilters = null;
                    monitorRiskFilters = null;
                    if (logBrowserManager == null && StringUtil.isNotEmpty(logId)) {
                        logBrowserManager = SiteManagment.getInstance().getLogBrowserManager(logId, false, false, true);
                    }
                    if (logBrowserManager != null) {
                        // A log browsing manager is needed to build the knowledge metadata and to
                        // supply the filter manager. Without one, meta stays null and no pipeline
                        // is built for this key.
                        meta = KnowledgeLogHelper.createMetaData(logBrowserManager);
                        filterManager = logBrowserManager.getFilterManager();
                        String[] ids = calculateFilters ? filterIds : null;
                        if (ids == null) {
                            // Severity filter collections for the log are added to the filter
                            // manager. They are then narrowed to those whose highest def-unit
                            // weight, truncated to int, is at least 0. For example, weights 2.0
                            // and 5.7 give risk 5, so the filter is kept; all-negative weights, or
                            // a null units array, leave -1 and the filter is dropped.
                            FilterCollection[] filterCollections = SearchHistoryManager.getInstance().getSeverityFilterCollections(null, logId,
                                    logBrowserManager.getRecordMask());
                            if (filterCollections != null) {
                                for (FilterCollection fc : filterCollections) {
                                    filterManager.addFilterCollection(fc);
                                }
                            }
                            if (filterCollections != null) {
                                List filters = Arrays.asList(filterCollections);
                                List riskFiltersList = new ArrayList<>();
                                for (int i = 0; i < filters.size(); i++) {
                                    FilterCollection filter = (FilterCollection) filters.get(i);
                                    if (filter.haveDefUnits()) {
                                        FilterComputationDefUnit[] units = filter.getDefUnits();
                                        int riskLevel = -1;
                                        if (units != null) {
                                            for (int j = 0; j < units.length; j++) {
                                                FilterComputationDefUnit filterComputationDefUnit = units[j];
                                                if (filterComputationDefUnit.getWeight() > riskLevel) {
                                                    riskLevel = (int) filterComputationDefUnit.getWeight();
                                                }
                                            }
                                        }
                                        if (riskLevel >= 0) {
                                            riskFiltersList.add(filter);
                                        }
                                    }
                                }
                                // riskFilters stays null unless at least one collection qualifies,
                                // so the later matching loop is skipped.
                                if (riskFiltersList.size() > 0) {
                                    riskFilters = (FilterCollection[]) riskFiltersList
                                            .toArray(new FilterCollection[riskFiltersList.size()]);
                                }
                            }
                            // Monitor filters are included unless the property is false. The
                            // minimum risk (default 0) is passed to VerifierManager, and the same
                            // weight test selects monitorRiskFilters.
                            boolean useMonitorsInAnalytics = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
                                    "computation.useMonitorsInAnalytics", true);
                            if (useMonitorsInAnalytics) {
                                int monitorMinRisk = Configuration.getInstance().getPropertiesManager()
                                        .getPropertyAsInt("computation.useMonitorsMinRisk", 0);
                                filterCollections = VerifierManager.getInstance().getSeverityFilterCollections(null, logId,
                                        logBrowserManager.getRecordMask(), monitorMinRisk);
                                if (filterCollections != null) {
                                    for (FilterCollection fc : filterCollections) {
                                        filterManager.addFilterCollection(fc);
                                    }
                                }
                                if (filterCollections != null) {
                                    List filters = Arrays.asList(filterCollections);
                                    List riskFiltersList = new ArrayList<>();
                                    for (int i = 0; i < filters.size(); i++) {
                                        FilterCollection filter = (FilterCollection) filters.get(i);
                                        if (filter.haveDefUnits()) {
                                            FilterComputationDefUnit[] units = filter.getDefUnits();
                                            int riskLevel = -1;
                                            if (units != null) {
                                                for (int j = 0; j < units.length; j++) {
                                                    FilterComputationDefUnit filterComputationDefUnit = units[j];
                                                    if (filterComputationDefUnit.getWeight() > riskLevel) {
                                                        riskLevel = (int) filterComputationDefUnit.getWeight();
                                                    }
                                                }
                                            }
                                            if (riskLevel >= 0) {
                                                riskFiltersList.add(filter);
                                            }
                                        }
                                    }
                                    if (riskFiltersList.size() > 0) {
                                        monitorRiskFilters = (FilterCollection[]) riskFiltersList
                                                .toArray(new FilterCollection[riskFiltersList.size()]);
                                    }
                                }
                            }
                        }

                    }
                    // Only a handler newly built in record mode is offered to the manager below.
                    addToMgr = true;

                } else {
                    // A handler found in the manager supplies all its state; meta stays null, so
                    // its pipeline is not rebuilt.
                    knowledgeRequestKey = handler.getKnowledgeRequestKey();
                    knowledgeProcess = handler.getKnowledgeProcess();
                    knowledgeRequest = handler.getKnowledgeRequest();
                    filterManager = handler.getFilterManager();
                    riskFilters = handler.getRiskFilters();
                    monitorRiskFilters = handler.getMonitorRiskFilters();
                }

            }
        }
        // meta is non-null only when a handler was just built. Its new pipeline runs a request
        // that adds neither unknown info nor messages.
        if (meta != null) {
            knowledgeProcess = new KnowledgeDataProcessing();
            knowledgeRequest = new KnowledgeDataRequest();
            knowledgeRequest.setRequestMetData(meta);
            knowledgeRequest.setAddUnknownInfo(false);
            knowledgeRequest.setAddMessages(false);
            knowledgeProcess.init(knowledgeRequest);

        }

        if (handler != null) {
            handler.setKnowledgeRequestKey(knowledgeRequestKey);
            handler.setKnowledgeProcess(knowledgeProcess);
            handler.setKnowledgeRequest(knowledgeRequest);
            handler.setFilterManager(filterManager);
            handler.setRiskFilters(riskFilters);
            handler.setMonitorRiskFilters(monitorRiskFilters);
            if (addToMgr == true) {
                // addGetHandler may return a handler another instance already registered for this
                // key. In that case that handler and its process and request are adopted, the
                // pipeline built above is dropped, and the filter arrays computed here are still
                // used below.
                SearchDataAnalyticsFunctionHandler tmpHandler = mgr.addGetHandler(knowledgeRequestKey, handler);
                if (tmpHandler != null && handler != tmpHandler) {
                    handler = tmpHandler;
                    knowledgeProcess = handler.getKnowledgeProcess();
                    knowledgeRequest = handler.getKnowledgeRequest();
                }
            }
            // A cache hit under "analytics_" plus the key returns the stored array without running
            // knowledge processing or the filters.
            if (query.isUseCacheValues() && query.getCacheValues() != null && knowledgeRequestKey != null) {
                Object[] cached = (Object[]) query.getCacheValues().get("analytics_" + knowledgeRequestKey);
                if (cached != null) {
                    return cached;
                }
            }

            KnowledgeResponse knowledgeResponse = null;
            if (knowledgeRequest != null && knowledgeProcess != null) {
                try {
                    JobStatus status = new JobStatus();
                    // Same mode test as above. Column mode sends one parsed row made of the
                    // analytics columns' values (null becomes "") or of all event columns. Record
                    // mode hands the record to KnowledgeLogHelper.
                    if ((analyticsColumns != null && analyticsColumns.length != 0) || !(event instanceof SearchDataModelRecordEvent)) {
                        KnowledgeRequestData data = new KnowledgeRequestData();
                        Object[] allColumnsData = null;
                        if (analyticsColumns != null && analyticsColumns.length > 0) {
                            allColumnsData = new Object[analyticsColumns.length];
                            for (int i = 0; i < allColumnsData.length; i++) {
                                allColumnsData[i] = event.getDataByMeta(analyticsColumns[i].getMetaQuery());
                                if (allColumnsData[i] == null) {
                                    allColumnsData[i] = "";
                                }
                            }

                        } else {
                            allColumnsData = event.getAllColumnsData();
                        }
                        data.setParsedData(allColumnsData);
                        knowledgeRequest.addRequestData(data);

                    } else {
                        KnowledgeLogHelper.upadteRequestData(knowledgeRequest, null, record);
                    }

                    // Processing goes through the manager with the handler. A failure is only
                    // logged, leaving knowledgeResponse null, and the finally block empties the
                    // request so rows do not pile up across events.
                    knowledgeResponse = mgr.processRequest(handler, status);
                } catch (Exception e) {
                    log.error("Failed to get event knowledge ", e);
                } finally {
                    knowledgeRequest.clearData();
                }
            }

            if (knowledgeResponse != null) {
                KnowledgeResponseData[] allResultsData = knowledgeResponse.getAllResultsData();
                if (allResultsData != null && allResultsData.length > 0) {
                    // Deduplicates by key, with the first occurrence kept. With a single response
                    // data, the set is created only if it holds more than one result. For example,
                    // two response data that both report key "A" yield one value.
                    Set<String> set = allResultsData.length == 1 ? null : new HashSet<>();
                    for (KnowledgeResponseData allResultsDatum : allResultsData) {
                        KnowledgeResult[] allResponseData = allResultsDatum.getAllResponseData();
                        if (allResponseData != null) {
                            if (set == null && allResponseData.length > 1) {
                                set = new HashSet<>();
                            }
                            for (KnowledgeResult allResponseDatum : allResponseData) {
                                if (set != null && set.contains(allResponseDatum.getKey())) {
                                    continue;
                                }
                                SearchResultAnalyticsValue currVal = new SearchResultAnalyticsValue();
                                currVal.setKey(allResponseDatum.getKey());
                                currVal.setName(allResponseDatum.getName());
                                // The type label marks the source of each value: "Autodetected"
                                // here, "Predefined" for risk filters and "Monitor" for monitor
                                // filters.
                                currVal.setType("Autodetected");
                                currVal.setRisk(allResponseDatum.getRiskLevel());
                                currVal.setConfidenceLevel(allResponseDatum.getConfidenceLevel());
                                if (set != null) {
                                    set.add(allResponseDatum.getKey());
                                }
                                list.add(currVal);

                            }
                        }
                    }

                }
            }

            // Each risk filter that accepts the record adds a "Predefined" value with confidence
            // 10 and risk equal to its highest def-unit weight as an int, only when that risk is
            // at least 0. These values are not deduplicated against the autodetected keys.
            if (riskFilters != null) {
                for (int i = 0; i < riskFilters.length; i++) {
                    FilterCollection riskFilter = riskFilters[i];
                    if (riskFilter.accept(record)) {
                        SearchResultAnalyticsValue currVal = new SearchResultAnalyticsValue();
                        currVal.setKey(riskFilter.getId());
                        currVal.setName(riskFilter.getName());
                        currVal.setType("Predefined");
                        currVal.setConfidenceLevel(10);
                        FilterComputationDefUnit[] units = riskFilter.getDefUnits();
                        int riskLevel = -1;
                        if (units != null) {
                            for (int j = 0; j < units.length; j++) {
                                FilterComputationDefUnit filterComputationDefUnit = units[j];
                                if (filterComputationDefUnit.getWeight() > riskLevel) {
                                    riskLevel = (int) filterComputationDefUnit.getWeight();
                                }
                            }
                        }
                        if (riskLevel >= 0) {
                            currVal.setRisk(riskLevel);
                            list.add(currVal);
                        }
                    }
                }
            }
            // Same rule as the risk filters, labelled "Monitor".
            if (monitorRiskFilters != null) {
                for (int i = 0; i < monitorRiskFilters.length; i++) {
                    FilterCollection riskFilter = monitorRiskFilters[i];
                    if (riskFilter.accept(record)) {
                        SearchResultAnalyticsValue currVal = new SearchResultAnalyticsValue();
                        currVal.setKey(riskFilter.getId());
                        currVal.setName(riskFilter.getName());
                        currVal.setType("Monitor");
                        currVal.setConfidenceLevel(10);
                        FilterComputationDefUnit[] units = riskFilter.getDefUnits();
                        int riskLevel = -1;
                        if (units != null) {
                            for (int j = 0; j < units.length; j++) {
                                FilterComputationDefUnit filterComputationDefUnit = units[j];
                                if (filterComputationDefUnit.getWeight() > riskLevel) {
                                    riskLevel = (int) filterComputationDefUnit.getWeight();
                                }
                            }
                        }
                        if (riskLevel >= 0) {
                            currVal.setRisk(riskLevel);
                            list.add(currVal);
                        }
                    }
                }
            }
        }
        if (!list.isEmpty()) {
            if (list.size() == 1) {
                result[0] = list.get(0);
            } else {
                result[0] = list;
            }
        }

        // The result is cached even when slot 0 is empty. With a null key, the concatenation
        // produces the key "analytics_null".
        if (query.isUseCacheValues()) {
            query.addCacheValue("analytics_" + knowledgeRequestKey, result);
        }
        return result;
    }

    @Override
    public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
        query.getEvent();
        // Every event is counted, including those without group-by keys.
        count++;
        if (query.getGroupByKeys() == null || query.getGroupByKeys().length == 0) {

        } else {
            // Only a single SearchResultAnalyticsValue in slot 0 is kept, and later events
            // overwrite earlier ones. A list or any other object leaves the previous value in
            // place.
            Object obj = query.getGroupByKeys()[0];
            if (obj instanceof SearchResultAnalyticsValue) {
                analyticsValue = (SearchResultAnalyticsValue) obj;
            }
        }
    }

    @Override
    public void doFinal(SearchDataDoFinalRequest request) {
        SearchResultTableDataModel model = (SearchResultTableDataModel) resultModel;
        // A reusable instance clears earlier rows, so the model holds only this final row.
        if (isReusable()) {
            model.clear();
        }
        Object[] row = new Object[outputColumns.length];
        // Cells without data stay "". Count goes to index 4 whether or not any analytics value was
        // seen.
        Arrays.fill(row, "");
        if (analyticsValue != null) {
            if (analyticsValue.getName() != null) {
                row[0] = analyticsValue.getName();
            }
            if (analyticsValue.getType() != null) {
                row[1] = analyticsValue.getType();
            }

            // Risk and confidence are stored as strings and count as a Long. For example, risk 5,
            // confidence 10 and count 42 give "5", "10" and 42.
            row[2] = String.valueOf(analyticsValue.getRisk());
            row[3] = String.valueOf(analyticsValue.getConfidenceLevel());
            row[4] = new Long(count);
        } else {
            row[4] = new Long(count);
        }
        if (metaCols != null) {
            // Each cell that has a column format is formatted, and a null format result becomes
            // "".
            for (int i = 0; i < metaCols.length && i < row.length; i++) {
                if (metaCols[i] != null && metaCols[i].getColumnFormat() != null) {
                    row[i] = metaCols[i].getColumnFormat().format(row[i], null);
                    if (row[i] == null) {
                        row[i] = "";
                    }
                }
            }
        }

        SearchResultTableDataRow tableDataRow = new SearchResultTableDataRow();
        tableDataRow.setData(row);
        model.addRow(tableDataRow);
        // The handler is released once the row exists, so the next getFunctionGroupByKeys call
        // must rebuild it or fetch it from the manager.
        cleanHandler();
    }

    /**
     * Merge function.
     *
     * @param func the func
     * @throws Exception
     */
    @Override
    public void mergeFunction(SearchDataComputationFunction func) throws Exception {

        // A missing value is taken from the other instance. When both values are equal, the lower
        // positive confidence wins: 7 merged with 4 gives 4, while 0 is ignored. Counts are always
        // summed, and functions of any other class are ignored.
        if (func instanceof SearchDataAnalyticsFunction) {
            SearchDataAnalyticsFunction analyticsFunc = (SearchDataAnalyticsFunction) func;
            if (analyticsValue == null && analyticsFunc.analyticsValue != null) {
                analyticsValue = analyticsFunc.analyticsValue;
            } else if (analyticsValue != null && analyticsFunc.analyticsValue != null && analyticsValue.equals(analyticsFunc.analyticsValue)) {
                if (analyticsFunc.analyticsValue.getConfidenceLevel() > 0 && analyticsFunc.analyticsValue.getConfidenceLevel() < analyticsValue
                        .getConfidenceLevel()) {
                    analyticsValue.setConfidenceLevel(analyticsFunc.analyticsValue.getConfidenceLevel());
                }
            }
            count = count + analyticsFunc.count;
        }
    }

    /**
     * Clone.
     *
     * @return the object
     * @throws CloneNotSupportedException the clone not supported exception
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        SearchDataAnalyticsFunction result = (SearchDataAnalyticsFunction) super.clone();
        // A non-reusable clone gets its own result model and a cloned analyticsValue, so rows and
        // confidence changes do not reach the original.
        if (!isReusable()) {
            result.resultModel = result.createResultModel();
            if (analyticsValue != null) {
                result.analyticsValue = (SearchResultAnalyticsValue) analyticsValue.clone();
            }
        }
        return result;
    }

    @Override
    public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {
        // After the base update, the deserialized value (same reference) and count are copied; the
        // transient handler and column arrays are not.
        super.updateFromFunctionSerialiaze(ser);
        if (ser instanceof SearchDataAnalyticsFunction) {
            SearchDataAnalyticsFunction analyticsFunction = (SearchDataAnalyticsFunction) ser;
            this.analyticsValue = analyticsFunction.analyticsValue;
            this.count = analyticsFunction.count;

        }

    }

    public SearchComputationColumnInfo[] getAnalyticsColumns() {
        return analyticsColumns;
    }

    public void setAnalyticsColumns(SearchComputationColumnInfo[] analyticsColumns) {
        this.analyticsColumns = analyticsColumns;
    }

    public SearchComputationColumnInfo[] getOutputColumns() {
        return outputColumns;
    }

    /**
     * metaCols is rebuilt here, so createResultModel uses it as is. The last column becomes a
     * numeric "analytics" function column, column 0 is a group and category column, column 1 a
     * group column, and the rest function columns. With five columns: name, type, risk,
     * confidence, count.
     */
    public void setOutputColumns(SearchComputationColumnInfo[] outputColumns) {
        this.outputColumns = outputColumns;

        if (outputColumns == null) {
            metaCols = null;
        } else {
            metaCols = new SearchDataMetaColumnInfo[outputColumns.length];
            for (int i = 0; i < outputColumns.length; i++) {
                metaCols[i] = outputColumns[i].createSearchMetaColumn();
                metaCols[i].setFunctionColumn(false);

                if (i == outputColumns.length - 1) {
                    metaCols[i].setFunctionColumn(true);
                    metaCols[i].setGroupTypeKey("analytics");
                    metaCols[i].setColumnType("number");
                } else {
                    if (i == 0) {
                        metaCols[i].setGroupColumn(true);
                        metaCols[i].setCategoryColumn(true);
                    } else if (i == 1) {
                        metaCols[i].setGroupColumn(true);
                    } else if (i > 1) {
                        metaCols[i].setFunctionColumn(true);
                    }
                }
            }
        }
    }

    @Override
    public boolean isMergeFunction() {
        // Tells the framework that partial results of this function are combined through
        // mergeFunction.
        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Releases the handler even if dispose was never called.
        cleanHandler();
    }

    @Override
    public void dispose() {
        super.dispose();
        // Releases the handler after the base cleanup.
        cleanHandler();
    }

    /**
     * Disposes the pipeline only for handlers not marked as manager-used; those are left
     * undisposed. Exceptions from dispose are swallowed so cleanup cannot fail, and the field is
     * always set to null.
     */
    protected void cleanHandler() {
        SearchDataAnalyticsFunctionHandler handler = this.handler;
        if (handler != null && handler.isManagerUsed() == false) {
            KnowledgeDataProcessing knowledgeProcess = handler.getKnowledgeProcess();
            if (knowledgeProcess != null) {
                try {
                    knowledgeProcess.dispose();
                } catch (Exception e) {

                }
            }
        }
        this.handler = null;
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.search.computation.function.SearchDataComputationFunction#isFunction()
     */
    @Override
    public boolean isFunction() {
        // Marks this computation as a function.
        return true;
    }

}
