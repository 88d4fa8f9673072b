/*
 * Static helpers for saved-search module execution. The main path, persistFinalResult, hands a
 * result model to a SavedSearchWriter while the write is listed as a running system process. Other
 * helpers serialize result models into a "results" folder under the repository path and read the
 * newest one back, build string-typed table models over another model, and rewrite a request's
 * query to its distinct form when configuration allows. loadTrixMetaStatistics loads statistics
 * from a saved search's aggregation persistence. FILES_RESULTID_COMPARATOR is shared: it orders
 * backup files when writing and picks the newest file when reading. persistFinalResult swaps the
 * result meta columns for stripped clones and restores the originals in its finally block.
 */
package zalmerio.eye.search.savedsearch.data.computation.modules.common;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.search.ResolutionInfo;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.complexevent.SearchDataModelComplexEventMeta;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.common.SearchResultDelegateDataModel;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.data.impl.savedsearch.modelloader.LoadSearchResultDataModelRequest;
import zalmerio.eye.search.data.impl.savedsearch.modelloader.LoadSearchResultDataModelResponse;
import zalmerio.eye.search.data.impl.savedsearch.modelloader.SavedSearchAggMetaModelLoader;
import zalmerio.eye.search.data.impl.savedsearch.modelloader.metaupdaters.SavedSearchOnlyMetaUpdater;
import zalmerio.eye.search.data.impl.table.SearchDataTableEventTransformer;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionsMetaStatistics;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.search.savedsearch.core.write.SavedSearchWriteRequest;
import zalmerio.eye.search.savedsearch.core.write.SavedSearchWriteResponse;
import zalmerio.eye.search.savedsearch.core.write.SavedSearchWriter;
import zalmerio.eye.search.savedsearch.core.write.SavedSearchWriterFactory;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModuleConf;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.SavedSearchModuleLogPersistence;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResult;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class ModuleExecuterHelper {
    
    protected static Logger log = Logger.getLogger(ModuleExecuterHelper.class);
    
    /**
     * Orders files by plain String.compareTo on the name, character by character, so "a9" sorts
     * before "b2". Writers use it to rank backups, and getLastPersistFinalSerializableOutput takes
     * the last file in this order as the newest.
     */
    public static Comparator<File> FILES_RESULTID_COMPARATOR = new Comparator<File>() {
        @Override
        public int compare(File o1, File o2) {
           String s1 = o1.getName();
           String s2 = o2.getName();
            
            return s1.compareTo(s2);
        }
    };

    /**
     * Returns null, without writing, if the request, saved result, data result, result model, data
     * request, saved search, module configuration or writer is missing. Over-time models are
     * written in table form, with column meta stripped of real names and meta queries while the
     * write runs. Any exception raised while writing is logged and rethrown wrapped in a
     * RuntimeException.
     */
    public static SavedSearchWriteResponse persistFinalResult(PersistFinalResultRequest request){
        if (request == null) return null;

        SavedSearchModuleExecuterResult savedResult = request.getSavedResult();
        if (savedResult == null || savedResult.getDataResult() == null ||
                savedResult.getDataResult().getResultModel() == null){

            return null;
        }

        if (savedResult.getDataRequest() == null){
            return null;
        }

        SearchResultDataModel origModel;
        SearchResultDataModel resultModel = savedResult.getDataResult().getResultModel();
        // The unconverted model is kept because the total-event model is taken from it, not from
        // the table conversion.
        origModel = resultModel;
        if (resultModel instanceof SearchResultOverTimeDataModel){
            SearchResultOverTimeDataModel overtimeModel = ((SearchResultOverTimeDataModel)resultModel);
            resultModel = overtimeModel.convertOverTimeToTableDataModel();
        }
        SearchDataModelMeta origMeta = resultModel.getMetaData();
        // The stripped clones replace the meta columns in place, and the finally block at the end
        // restores the original array, so callers still see real names and meta queries
        // afterwards.
        ColumnsUpdateRequest columnsUpdateRequest = getUpdatedColumns(origMeta);
        if (columnsUpdateRequest != null && columnsUpdateRequest.updatedColumns != null){
            origMeta.setColumns(columnsUpdateRequest.updatedColumns);
        }

        SavedSearch savedSearch = savedResult.getDataRequest().getSavedSearch();
        if (savedSearch == null){
            return null;
        }

        SavedSearchModuleConf modulesConf = request.getModulesConf();
        String savedResultKey = request.getSavedResultKey();
        
        // Configuration is resolved in order: the one passed in the request, then a lookup by the
        // saved result key, then a lookup by the data request's fixed interval.
        if (modulesConf == null) {
            modulesConf = SavedSearchManager.getInstance().getModulesConfForKey(savedSearch, savedResultKey);
            if (modulesConf == null) {
                modulesConf = SavedSearchManager.getInstance().getModulesConfForKey(savedSearch, savedResult.getDataRequest().getFixedInterval());
                if (modulesConf == null){
                    return null;
                }
            }
        }
        
        // This single request object is filled once and then reused for the optional total write
        // and the main write, with fields changed in between.
        SavedSearchWriteRequest savedSearchWriteRequest = new SavedSearchWriteRequest();
        savedSearchWriteRequest.setSearchResultDataModel(resultModel);
        savedSearchWriteRequest.setModuleConf(modulesConf);
        savedSearchWriteRequest.setSavedSearch(savedSearch);
        savedSearchWriteRequest.setResultTime(savedResult.getDataResult().getResultEndTime());
        savedSearchWriteRequest.setResultId(savedResult.getDataResultId());
        savedSearchWriteRequest.setPersistence(request.getPersistence());

        try {

            SavedSearchWriter savedSearchWriter = SavedSearchWriterFactory.create(modulesConf);
            if (savedSearchWriter == null){
                return null;
            }

            // The total-event model takes the result model's current (stripped) columns and is
            // written under the result id prefixed with "total_", so id "r42" becomes "total_r42".
            if (request.isWriteTotal()) {
                SearchResultDataModel totalEventAsModel = origModel.getTotalEventAsModel();
                if (totalEventAsModel != null) {
                    SearchDataModelMeta metaData = totalEventAsModel.getMetaData();
                    SearchDataModelMeta metaData1 = resultModel.getMetaData();
                    if (metaData != null && metaData1 != null) {
                        SearchDataMetaColumnInfo[] columns = metaData1.getColumns();
                        if (columns != null) {
                            metaData.setColumns(columns);
                        }
                    }
                    savedSearchWriteRequest.setSearchResultDataModel(totalEventAsModel);
                    savedSearchWriteRequest.setResultId("total_"+savedResult.getDataResultId());
                    savedSearchWriter.write(savedSearchWriteRequest);
                }
            }

            // These last-reference settings are copied only after the optional total write, so
            // that write is issued before they are set from the request.
            savedSearchWriteRequest.setUpdateLastRef(request.isUpdateLastRef());
            savedSearchWriteRequest.setUpdateFromLastRef(request.getUpdateFromLastRef());

            ZalmeRioSystemProcessInfo processInfo = null;

            try {
                // A fresh JobStatus is used when none was supplied, so the writer and the
                // registered process share one status object.
                JobStatus jobStatus = request.getJobStatus() != null ? request.getJobStatus() : new JobStatus();
                savedSearchWriteRequest.setStatus( jobStatus );

                String id = ZalmeRioSystemMnager.getInstance().getNextId();
                String name = getSavedSearchModuleName(savedSearch, modulesConf);
                // The description looks like "Sales - log - daily Execute log persistency with 120
                // events". "log" is used when no persistence is set, and the events count is
                // appended only when it is positive.
                String desc = name + " Execute " + (savedSearchWriteRequest.getPersistence() == null ? "log" : savedSearchWriteRequest.getPersistence().getType()) + " persistency";
                long eventsCount = resultModel.eventsCount();
                if (eventsCount > 0){
                    desc += " with " + eventsCount + " events";
                }
                savedSearchWriteRequest.setAuditName(name);
                // The process is registered just before the write, and the inner finally removes
                // it even if the write throws.
                processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("SAVED_SEARCH Persistency", id, name, desc, savedSearchWriter,
                        (savedResult != null && savedResult.getDataRequest() != null) ? savedResult.getDataRequest().getUserContext() : null,
                        jobStatus, null, "SavedSearch", savedSearch.getId(), savedSearch.getName(), "");
                if (processInfo != null) {
                    ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
                }

                return savedSearchWriter.write(savedSearchWriteRequest);
            }finally {
                if (processInfo != null){
                    ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
                }
            }
        }catch (Exception e){
            // Checked and unchecked failures alike reach the caller as RuntimeException after
            // being logged.
            log.error("Could not write final log result", e);
            throw new RuntimeException(e);
        }finally {
            // Runs on every exit from the try, including exceptions, so the in-memory meta gets
            // its original columns back.
            if (columnsUpdateRequest != null && columnsUpdateRequest.originalColumns != null){
                origMeta.setColumns(columnsUpdateRequest.originalColumns);
            }
        }
    }

    /**
     * Serializes the result model under <repository path>/results and creates the folder if
     * needed. If getDataResult is non-null, savedResult and its data request must be non-null too.
     * Write failures are only logged, never thrown.
     */
    public static void persistFinalSerializableOutput(SearchQueryExecuter executer, SavedSearchModuleExecuterResult savedResult) {
        SearchDataResult dataResult = savedResult.getDataResult();
        if (dataResult != null) {
            SearchResultDataModel resultModel = dataResult.getResultModel();
            File path = savedResult.getDataRequest().getRepository().getPath();
            File dir = new File(path, "results");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // In keep-last-only mode (off by default), every run overwrites the same file named
            // "result".
            if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.finalresult.persist.keepLastOnly", false)) {
                //keep last only
                File f = new File(dir, "result");
                try {
                    // Memory optimization is on unless the property turns it off, and it changes
                    // the model in place before it is serialized.
                    if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.finalresult.persist.optimizeMemory", true)) {
                        resultModel.optimizeMemory();
                    }
                    FileUtil.writeToSerializedFile(f.getAbsolutePath(), resultModel, true, true);
                } catch (Exception e) {
                    log.error("Failed to write result saved search module to path " + f, e);
                }
            } else {
                //keep multiple
                if (StringUtil.isNotEmpty(savedResult.getDataResultId())) {
                    File f = new File(dir, savedResult.getDataResultId());
                    try {
                        if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.finalresult.persist.optimizeMemory", true)) {
                            resultModel.optimizeMemory();
                        }
                        // By default at most 3 files are kept and none younger than one hour
                        // (DateUtil.HOUR). Backups are ranked by FILES_RESULTID_COMPARATOR.
                        int maxFilesToKeep = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("savedSearches.moduleExecuter.finalresult.persist.maxFilesToKeep", 3);
                        
                        FileUtil.FileWritePersistencyRequest fileWritePersistencyRequest = new FileUtil.FileWritePersistencyRequest(f.getAbsolutePath(), resultModel).setOverwrite(true).setCompress(true);
                        fileWritePersistencyRequest.setMaxFilesToKeep( maxFilesToKeep ).setBackupFilesComparator(FILES_RESULTID_COMPARATOR).
                            setMinTimetoKeep(Configuration.getInstance().getPropertiesManager().getPropertyAsLong("savedSearches.moduleExecuter.finalresult.persist.minTimeToKeep", DateUtil.HOUR));
                        FileUtil.writeToSerializedFile(fileWritePersistencyRequest);
                    } catch (Exception e) {
                        log.error("Failed to write result saved search module to path " + f, e);
                    }
                }
            }
        }
    }

    /**
     * Reads back the file that sorts last by name in <repository path>/results, ignoring names
     * ending in ".list". Returns null when the folder is missing (listFiles gives null) or has no
     * such files. Read or cast failures are thrown to the caller.
     */
    public static SearchResultDataModel getLastPersistFinalSerializableOutput(SearchDataRepository repository) throws Exception {
        File path = repository.getPath();
        File dir = new File(path, "results");
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return ! name.endsWith(".list");
            }
        });
        // Sorting is only needed for two or more files, since a single file is already the last.
        if (files != null && files.length > 1){
            Arrays.sort(files, FILES_RESULTID_COMPARATOR);
        }
        if (files != null && files.length > 0) {
            File f = files[files.length - 1];
            return (SearchResultDataModel) FileUtil.readFromSerializedFile(f.getAbsolutePath(), true);
        }
        return null;
    }

    /**
     * Splits the comma-separated column specs, parses each one into a computation column, and
     * turns it into meta column info before delegating to the array overload.
     */
    public static SearchResultTableDataModel createDelegateTableSearchResult(SearchResultDataModel delegateModel, String cols) throws Exception {
        String[] names = ZalmerioUtil.splitNotInEquals(cols, ',', true, false);
        SearchDataMetaColumnInfo[] operationColumns = new SearchDataMetaColumnInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            SearchComputationColumnInfo info = new SearchComputationColumnInfo();
            info.parseColumnInfo(names[i], null, null);
            operationColumns[i] = info.createSearchMetaColumn();
        }
        return createDelegateTableSearchResult(delegateModel, operationColumns);
    }
    
    /**
     * Every output column keeps the source name and format but is typed "string". The delegate is
     * cloned, or wrapped if cloning fails, and the transformer is attached to that copy or wrapper
     * rather than to the reference passed in. The transformer maps delegate events onto the source
     * columns, using the table's meta, with formatting on.
     */
    public static SearchResultTableDataModel createDelegateTableSearchResult(SearchResultDataModel delegateModel, SearchDataMetaColumnInfo[] columns) {
        SearchResultTableDataModel tableModel = new SearchResultTableDataModel();
        SearchDataMetaColumnInfo[] metaColumns = new  SearchDataMetaColumnInfo[columns.length];
        for (int i=0;i<metaColumns.length;i++){
            SearchDataMetaColumnInfo columnInfo = new SearchDataMetaColumnInfo();
            columnInfo.setColumnName(columns[i].getColumnName());
            columnInfo.setColumnType("string");
            columnInfo.setColumnFormat(columns[i].getColumnFormat());

            metaColumns[i] = columnInfo;
        }

        tableModel.setMeta( metaColumns );
        try{
            delegateModel = (SearchResultDataModel) delegateModel.clone();
        }catch (Exception e){
            delegateModel = new SearchResultDelegateDataModel( delegateModel );
        }
        tableModel.setDelegateDataModel( delegateModel );
        
        SearchDataTableEventTransformer defaultEventTransformer = new SearchDataTableEventTransformer(columns);
        if (defaultEventTransformer != null){
            defaultEventTransformer.setResultMeta( tableModel.getMetaData() );
            delegateModel.setEventsTransformer( defaultEventTransformer );
            defaultEventTransformer.setUseFormat(true);
        }

        return tableModel;
    }

    /**
     * Returns true only when the configuration flag is on, a complex query exists and it yields a
     * non-empty distinct query. In that case the request's query is replaced and its complex query
     * rebuilt with validation; otherwise the request is left unchanged.
     */
    public static boolean updateRequestToDistinct(SearchDataRequest dataRequest){
        if (isAllowToUseDistinctUpdate()){
            ComplexSearchQuery complexQuery = dataRequest.getComplexQuery();
            if (complexQuery != null) {
                String updateQuery = complexQuery.getOperationsToDistinct(true);
                if (StringUtil.isNotEmpty(updateQuery)){
                    dataRequest.setQuery(updateQuery);
                    dataRequest.updateComplexQuery();

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same gating as updateRequestToDistinct, but it rewrites from the previous distinct
     * operations and rebuilds the complex query without validation.
     */
    public static boolean updateRequestFromPreviousDistinct(SearchDataRequest dataRequest){
        if (isAllowToUseDistinctUpdate()){
            ComplexSearchQuery complexQuery = dataRequest.getComplexQuery();
            if (complexQuery != null) {
                String updateQuery = complexQuery.getOperationsFromPreviousDistinct(true);
                if (StringUtil.isNotEmpty(updateQuery)){
                    dataRequest.setQuery(updateQuery);
                    dataRequest.updateComplexQueryNoValidation();

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Off unless the property is set, so both distinct rewrites return false by default.
     */
    public static boolean isAllowToUseDistinctUpdate() {
        return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.updateWithDistinct", false);
    }

    /**
     * Joins the name, type and key with " - ", skipping empty parts, e.g. "Sales - log - daily".
     * savedSearch must be non-null.
     */
    public static String getSavedSearchModuleName(SavedSearch savedSearch, SavedSearchModuleConf modulesConf) {
        StringBuilder builder = new StringBuilder();
        builder.append(savedSearch.getName());

        if (modulesConf != null) {
            if (StringUtil.isNotEmpty(modulesConf.getType())) {
                builder.append(" - ").append(modulesConf.getType());
            }

            if (StringUtil.isNotEmpty(modulesConf.getKey())) {
                builder.append(" - ").append(modulesConf.getKey());
            }
        }

        return builder.toString();
    }

    /**
     * Keeps the original array reference so persistFinalResult can put it back after writing.
     */
    protected static ColumnsUpdateRequest getUpdatedColumns(SearchDataModelMeta meta){
        ColumnsUpdateRequest ret = new ColumnsUpdateRequest();

        ret.originalColumns = meta.getColumns();
        ret.updatedColumns = createClonedColumnsWithoutRealName(meta.getColumns());

        return ret;
    }

    /**
     * A null or empty array is returned as is. Otherwise each column is cloned and its real name
     * and meta query are cleared, leaving the source array untouched.
     */
    private static SearchDataMetaColumnInfo[] createClonedColumnsWithoutRealName(SearchDataMetaColumnInfo[] columns) {
        if (columns == null || columns.length == 0){
            return columns;
        }

        SearchDataMetaColumnInfo[] ret = new SearchDataMetaColumnInfo[columns.length];
        for (int i=0;i<columns.length;i++){
            SearchDataMetaColumnInfo currColumn = columns[i];
            SearchDataMetaColumnInfo clone = currColumn.clone();
            clone.setRealName(null);
            clone.setMetaQuery(null);

            // Extra meta queries are rebuilt only when the source column has them. The clone
            // otherwise carries whatever clone() copied.
            if (currColumn.getExtraColumnsMetaQueries() != null){
                handleMetaQueries(currColumn, clone);
            }

            ret[i] = clone;
        }

        return ret;
    }

    /**
     * Renames extra meta-query results from the real-name prefix to the display-name prefix.
     * Example: real name "bytes", column name "total", extra query "BYTES_avg" is lowercased to
     * "bytes_avg", matches "bytes_", and becomes "total_avg". Each new query keeps the original
     * column name and gets the new result name. The clone receives a fresh list.
     */
    private static void handleMetaQueries(SearchDataMetaColumnInfo currColumn, SearchDataMetaColumnInfo clone) {
        List<SearchDataMetaQuery> extraColumnsMetaQueries = new ArrayList<>();
        for (SearchDataMetaQuery extraColumnsMetaQuery : currColumn.getExtraColumnsMetaQueries()){
            String extraColumnMetaQueryName = extraColumnsMetaQuery.getColumnName();
            String newName = extraColumnMetaQueryName.toLowerCase();
            if (newName.startsWith( currColumn.getRealName() + "_" )){
                newName = newName.replaceFirst(currColumn.getRealName(), currColumn.getColumnName());
            }
            
            SearchDataMetaQuery metaQuery = new SearchDataMetaQuery(extraColumnMetaQueryName);
            metaQuery.setResultName( newName );
            
            extraColumnsMetaQueries.add( metaQuery );
        }

        clone.setExtraColumnsMetaQueries(  extraColumnsMetaQueries );
    }

    /**
     * Pairs the original column array with its stripped replacement for the swap-and-restore done
     * in persistFinalResult.
     */
    private static class ColumnsUpdateRequest{
        protected SearchDataMetaColumnInfo[] originalColumns = null;
        protected SearchDataMetaColumnInfo[] updatedColumns = null;
    }

    /**
     * Builds a time range from the time-frame key relative to now, and a query over the saved
     * search's results. It resolves the aggregation module configuration and loads the persisted
     * meta model from that module's repository path. It then fills a complex-event meta with
     * statistics. Returns null when the range, configuration or persistence is missing, or when
     * the loader reports it is unable to run.
     */
    public static SearchDataModelTransactionsMetaStatistics loadTrixMetaStatistics(SavedSearch savedSearch, String timeFrameKey) throws Exception {
        DateFilter dateFilterFromTimeFrameKey = DateUtil.getDateFilterFromTimeFrameKey(timeFrameKey, DateUtil.MINUTE, false, true, -1L, null, System.currentTimeMillis());
        if (dateFilterFromTimeFrameKey == null){
            return null;
        }

        String query = "* in search."+savedSearch.getName();

        long endTime = System.currentTimeMillis();

        SearchDataRequest request = new SearchDataRequest();
        request.setQuery(query);
        request.setStartTime(dateFilterFromTimeFrameKey.getMinDate().getTime());
        request.setEndTime(dateFilterFromTimeFrameKey.getMaxDate().getTime());
        // The step is derived from the range length.
        request.setStep(DateUtil.getSteps(request.getStartTime(), request.getEndTime()));
        request.setRequesterType(1);
        request.setExecuteMode( 1 );
        request.updateComplexQuery();

        SavedSearchAggMetaModelLoader loader = new SavedSearchAggMetaModelLoader();
        LoadSearchResultDataModelRequest loaderRequest = new LoadSearchResultDataModelRequest(savedSearch, request, new JobStatus());
        loaderRequest.setResourcesManager(null);
        loaderRequest.setSavedSearch(savedSearch);

        // The default aggregation configuration is refined by "<type>#<first selected time
        // frame>", e.g. "agg#1d". If that refined lookup finds nothing, the method returns null
        // even though a default existed.
        SavedSearchModuleConf moduleConf = SavedSearchManager.getInstance().getModulesConfForKey(savedSearch, "defaultAggregation");
        List<ResolutionInfo> selectedAggregationTimeFrames = savedSearch.getSelectedAggregationTimeFrames();
        if (moduleConf != null) {
            if (selectedAggregationTimeFrames != null && !selectedAggregationTimeFrames.isEmpty()) {
                String key = moduleConf.getType() + "#" + selectedAggregationTimeFrames.get(0).getTimeFrameStr();
                moduleConf = SavedSearchManager.getInstance().getModulesConfForKey(savedSearch, key);
            }
        }
        if (moduleConf == null){
            return null;
        }
        // The cast throws ClassCastException when the module uses another persistence type.
        SavedSearchModuleLogPersistence persistence = (SavedSearchModuleLogPersistence) moduleConf.getPersistence();
        if (persistence == null){
            return null;
        }
        loaderRequest.setRelativePath( persistence.getRepositoryPath() );

        LoadSearchResultDataModelResponse response = loader.load(loaderRequest);
        // The updater copies meta from the loaded model into the new complex-event meta, whose
        // statistics are the result.
        if (response != null && !response.isUnableToRun()){
            SearchDataModelComplexEventMeta searchDataModelComplexEventMeta = new SearchDataModelComplexEventMeta();

            SavedSearchOnlyMetaUpdater updater = new SavedSearchOnlyMetaUpdater();
            updater.setMetaModel( response.getSavedSearchResultModel() );
            updater.setRequest( loaderRequest );
            updater.setMetaData( searchDataModelComplexEventMeta );
            updater.updateSourceWithMeta();

            return searchDataModelComplexEventMeta.getStatistics();
        }
        
        return null;
    }
}
