/*
 * Exports a saved search's result events into log files through a copied data flow, then makes
 * sure a log definition that reads those files exists and starts its collection. write runs three
 * steps in order. writeToFileSystem pages events through the data flow and returns counts plus a
 * reference to the newest output file. createLogIfNeeded builds a log browsing manager from a
 * template, an explicit pattern or a pattern derived from the result columns, and registers it
 * under a folder it creates. collectLog then triggers collection of that log. The stopped flag,
 * set by stop, is checked between pages of events.
 */
package zalmerio.eye.search.savedsearch.core.write;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyStatus;
import com.zalmerio.plugins.common.interfaces.dataflow.close.DataFlowComponentCloseRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.ZalmerioBuilderException;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.dataflow.DataFlowDuplicateRequest;
import zalmerio.eye.data.dataflow.DataFlowManager;
import zalmerio.eye.data.dataflow.util.DataFlowUtil;
import zalmerio.eye.data.dataflow.util.complex.SearchDataFlowEvent;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.store.log.LogDataStoreHelper;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.format.DateSearchDataFormat;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModuleConf;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.SavedSearchModuleLogPersistence;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.SavedSearchModuleLogPersistenceInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.common.PerisistencyResultInfo;
import zalmerio.eye.search.savedsearch.script.ZalmerioScriptSavedSearchInfo;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.eye.template.Template;
import zalmerio.eye.template.log.LogTemplate;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.script.ZalmerioScriptEngine;
import zalmerio.eye.util.script.ZalmerioScriptEngineHelper;
import zalmerio.eye.util.script.ZalmerioScriptWrapper;
import zalmerio.eye.util.script.ZalmerioScriptsGroupWrapper;

/**
 * Log-persistence writer for saved searches. One instance carries the customization switches read
 * from configuration and the stop flag used by a running write.
 */
@SuppressWarnings({"unchecked"})
public class SavedSearchLogWriter extends SavedSearchWriter {

    protected Logger log = Logger.getLogger(getClass());
    // These four switches are read from configuration each time a writer is constructed and all
    // default to false. customizationAndIndexExclude returns at once when every one of them is
    // off.
    public final boolean CUSTOMIZATION_COLUMNS_VISIBLE_ENABLED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.writer.log.customizationColumnsSelection", false);
    public final boolean CUSTOMIZATION_COLUMNS_TO_INDEX_ENABLED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.writer.log.customizationColumnsToIndex", false);
    public final boolean CUSTOMIZATION_RUN_ANALYTICS_ON_LOG_ENABLED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.writer.log.customizationRunAnalyticsOnLog", false);
    public final boolean CUSTOMIZATION_RUN_INDEX_ON_LOG_ENABLED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.writer.log.customizationRunIndexOnLog", false);
    // Set by stop and read after each page in writeToFileSystem, so a stop takes effect only at a
    // page boundary. It is also copied into the response.
    protected boolean stopped = false;

    // Order matters here: the files are written first, so the log created next points at existing
    // output, and collection runs only after the log can be looked up. Any exception from a step
    // ends the call without a response.
    @Override
    public SavedSearchWriteResponse write(SavedSearchWriteRequest writeRequest) throws Exception {
        SavedSearchWriteResponse savedSearchWriteResponse = writeToFileSystem(writeRequest);
        createLogIfNeeded(writeRequest);
        collectLog(writeRequest);
        return savedSearchWriteResponse;
    }

    // Only ensures the log definition exists and writes no events. Failures are logged and
    // swallowed, so the caller always gets an empty response.
    @Override
    public SavedSearchWriteResponse performFirstTimeActions(SavedSearchWriteRequest writeRequest) {
        try {
            createLogIfNeeded(writeRequest);
        } catch (Exception e) {
            log.error("Could not create log as part of performFirstTimeActions. savedSearchId = " + writeRequest.getSavedSearch().getId() + ", moduleConf = " + writeRequest.getModuleConf(), e);
        }
        return new SavedSearchWriteResponse();
    }

    // Pulls events from the result model 100 at a time and applies each one to the data flow.
    // Events count as written only when the apply status is Finished. The result is handed to
    // buildSearchWriteResponse with both totals.
    private SavedSearchWriteResponse writeToFileSystem(SavedSearchWriteRequest writeRequest) throws Exception {
        long totalEvents = 0;
        long totalEventsWritten = 0;

        long numberToSkip = numberOfEventsToSkip(writeRequest);
        if (numberToSkip > 0) {
            numberToSkip = 0;
        }

        DataFlow dataFlow = null;
        DataFlowContext dataFlowContext = null;
        JobStatus status = writeRequest.getStatus();
        // The caller's status text is saved here so the finally block can put it back, even if
        // writing throws.
        String origStatus = status != null ? status.getCurrentStatus() : null;
        try {
            String name = writeRequest.getAuditName();
            // Prefix used in the progress messages when the request has no audit name.
            if(StringUtil.isEmpty(name)) {
                name = "LogWriter";
            }
            if (status != null) {
                status.setCurrentStatus(name + " start log writing" + (numberToSkip>0 ? " - skipping " + numberToSkip : ""));
            }

            SearchResultDataModel searchResultDataModel = writeRequest.getSearchResultDataModel();
            long eventsCount = searchResultDataModel.eventsCount();

            // Rewinds the model so paging always starts at the first event, whatever the model's
            // earlier position was.
            searchResultDataModel.goStart();
            SearchDataModelOperationRequest operationRequest = new SearchDataModelOperationRequest();
            operationRequest.setNumberOfEvents(100);
            SearchDataModelOperationResponse next = searchResultDataModel.next(operationRequest);
            // The data flow and its context are built only when the first page has events. An
            // empty result therefore never creates, duplicates or closes a data flow.
            if (next != null && ArrayUtils.isNotEmpty(next.getDataEvents())) {
                dataFlow = createDataFlow(writeRequest);
                dataFlowContext = DataFlowUtil.createDataFlowContext();
            }
            while ((next != null && ArrayUtils.isNotEmpty(next.getDataEvents()))) {
                // totalEvents counts every event read, including ones the flow did not finish.
                // That is why it can differ from totalEventsWritten and turn the response's
                // success flag false.
                totalEvents = totalEvents + next.getDataEvents().length;
                for (SearchDataModelEvent event : next.getDataEvents()) {
                    if(numberToSkip>0 && totalEventsWritten < numberToSkip) {
                        totalEventsWritten++;
                    } else {
                        DataFlowApplyResponse dataFlowApplyResponse = writeEventToFile(event, dataFlow, dataFlowContext);
                        DataFlowApplyStatus applyStatus = dataFlowApplyResponse.getApplyStatus();
                        if (DataFlowApplyStatus.Finished.equals(applyStatus)) {
                            totalEventsWritten = totalEventsWritten + 1;
                        }
                    }
                }

                // Progress text, for example "LogWriter log writing 250 of 1000 (25%)". The "of"
                // part is left out when the model reports no positive count.
                if (status != null) {
                    status.setCurrentStatus(name + " log writing " + totalEventsWritten + (eventsCount > 0 ? (" of " + eventsCount + " (" + ZalmerioUtil.formatPercentage(totalEventsWritten, eventsCount) + "%)") : ""));
                }
                if (isStopped()) {
                    break;
                }
                next = searchResultDataModel.next(operationRequest);
            }

            // Closing is on by default and can be turned off by configuration. It is also skipped
            // when no flow was created because the first page was empty.
            if (dataFlow != null && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.writer.log.closeDataFlow", true)) {
                dataFlow.close(new DataFlowComponentCloseRequest(dataFlowContext));
            }
        } finally {
            if (status != null) {
                status.setCurrentStatus(origStatus);
            }
        }

        return buildSearchWriteResponse(writeRequest, totalEvents, totalEventsWritten);
    }

    // Counts lines already written since the stored last reference. It returns 0 when there is no
    // reference of this writer's type, when the referenced directory is missing or when it is
    // empty. Files older than the reference are ignored, the referenced file is counted from its
    // stored length, and newer files are counted in full.
    protected long numberOfEventsToSkip(SavedSearchWriteRequest writeRequest) {
        long count = 0;
        PerisistencyResultInfo updateFromLastRef = writeRequest.getUpdateFromLastRef();
        if (updateFromLastRef == null || !(updateFromLastRef instanceof SavedSearchLogWriterLastRef)) {
            return 0;
        }
        SavedSearchLogWriterLastRef lastRef = (SavedSearchLogWriterLastRef) updateFromLastRef;

        // The stored file path is relative to the saved search repository folder, matching how
        // buildSearchWriteResponse records it.
        String path = SavedSearchManager.getInstance().getSavedSearchRepositoryPath(writeRequest.getSavedSearch()).getPath();
        File f = new File(path, lastRef.getFilePath());
        String name = f.getName();
        File dir = f.getParentFile();
        if (!dir.exists()) {
            return 0;
        }
        File[] files = dir.listFiles();
        if(files==null || files.length<=0) {
            return 0;
        }

        long prevModified = lastRef.getLastModified();
        if (files.length > 1) {
            // LASTMODIFIED_COMPARATOR orders the files oldest first. The sort does not change
            // which files are counted.
            Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
        }
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            long l = file.lastModified();
            // Example: the reference names a.log with a time of 1000, and the folder holds b.log
            // (900), a.log (1000) and c.log (1200). b.log is skipped, a.log is counted from the
            // stored length, and c.log is counted from 0.
            if (l < prevModified) {
                continue;
            }
            if (file.getName().equals(name)) {
                try {
                    count = count + FileUtil.linesCount(file.getAbsolutePath(), lastRef.getLength());
                } catch (IOException ex) {
                    log.error("Failed to read lines from " + file.getAbsolutePath() + " and position " + lastRef.getLength());
                }
            } else {
                try {
                    count = count + FileUtil.linesCount(file.getAbsolutePath(), 0);
                } catch (IOException ex) {
                    log.error("Failed to read all lines from " + file.getAbsolutePath());
                }
            }
        }

        return count;
    }

    // Packs the stop flag and both counts into the response. When a last reference is requested
    // and at least one event was written, it also records the newest file in the output folder.
    private SavedSearchWriteResponse buildSearchWriteResponse(SavedSearchWriteRequest writeRequest, long totalEvents, long totalEventsWritten) {
        SavedSearchWriteResponse savedSearchWriteResponse = new SavedSearchWriteResponse();
        savedSearchWriteResponse.setStopped(isStopped());
        savedSearchWriteResponse.setEventsTotalCount(totalEvents);
        savedSearchWriteResponse.setEventsWrittenCount(totalEventsWritten);
        // Success means every event read was finished by the flow. A stopped run can still succeed
        // if it stopped right after a page in which all events finished.
        savedSearchWriteResponse.setSuccess(totalEvents == totalEventsWritten);

        if (writeRequest.isUpdateLastRef()) {
            SavedSearchModuleLogPersistence logPersistence = (SavedSearchModuleLogPersistence) writeRequest.getPersistence();
            if (logPersistence != null) {
                if (totalEventsWritten > 0) {
                    String path = SavedSearchManager.getInstance().getSavedSearchRepositoryPath(writeRequest.getSavedSearch()).getPath();
                    // The folder is the parent of the module's repository path joined with its
                    // file-system path. Rolled result files are expected to sit beside each other
                    // in it.
                    File dir = new File(path, logPersistence.getRepositoryPath() + "/" + logPersistence.getFileSystemPath()).getParentFile();
                    if (dir.exists()) {
                        File[] files = dir.listFiles();
                        if(files!=null && files.length>0) {
                            if (files.length > 1) {
                                Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
                            }
                            // After the ascending sort, the last entry is the most recently
                            // modified file, which the data flow is taken to have written last.
                            File lastFile = files[files.length - 1];
                            long length = lastFile.length();
                            long lastModified = lastFile.lastModified();

                            // Stored relative to the saved search repository folder.
                            // numberOfEventsToSkip resolves it against the same folder.
                            Path savedSearch = Paths.get(path);
                            Path currPath = Paths.get(lastFile.getPath());
                            Path relativize = savedSearch.relativize(currPath);

                            SavedSearchLogWriterLastRef lastRef = new SavedSearchLogWriterLastRef();
                            lastRef.setFilePath(relativize.toFile().getPath());
                            lastRef.setLastModified(lastModified);
                            lastRef.setLength(length);
                            savedSearchWriteResponse.setWriteLastRef(lastRef);
                        }
                    }
                }
            }
        }

        return savedSearchWriteResponse;
    }

    // Looks up the configured data flow by id and returns a copy with placeholders filled in for
    // this saved search and result. The original flow is left as stored. Each check throws a plain
    // Exception, which aborts writeToFileSystem before any event is applied.
    private DataFlow createDataFlow(SavedSearchWriteRequest writeRequest) throws Exception {
        SavedSearchModuleConf moduleConf = writeRequest.getModuleConf();
        if (moduleConf == null) {
            throw new Exception("No moduleConf provided");
        }
        if (!(writeRequest.getPersistence() instanceof SavedSearchModuleLogPersistence)) {
            throw new Exception("persistence should be of type SavedSearchModuleLogPersistence and not " + (writeRequest.getPersistence() == null ? null : writeRequest.getPersistence().getClass()));
        }

        SavedSearchModuleLogPersistence logPersistence = (SavedSearchModuleLogPersistence) writeRequest.getPersistence();

        String dataFlowId = logPersistence.getDataFlowId();
        if (dataFlowId == null) {
            throw new Exception("Dataflow ID can not be null");
        }

        DataFlow dataFlow = DataFlowManager.getInstance().getDataFlowById(dataFlowId);
        if (dataFlow == null) {
            throw new Exception("Dataflow is null");
        }

        DataFlowDuplicateRequest duplicateRequest = new DataFlowDuplicateRequest();

        // The request's own replacements are added first and the fixed placeholders after them.
        Map<String, String> replaceMap = writeRequest.getReplaceMap();
        if (replaceMap != null) {
            for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
                duplicateRequest.addToReplaceMap(entry.getKey(), entry.getValue());
            }
        }
        // Paths go through sanitizeFilePath, so Windows separators arrive doubled, for example
        // C:\data becomes C:\\data.
        duplicateRequest.addToReplaceMap("[XPLG_SAVED_SEARCH_REPOSITORY_PATH]", sanitizeFilePath(SavedSearchManager.getInstance().getSavedSearchRepositoryPath(writeRequest.getSavedSearch()).getPath()));
        duplicateRequest.addToReplaceMap("[XPLG_MODULE_KEY]", sanitizeFilePath(logPersistence.getRepositoryPath()));
        duplicateRequest.addToReplaceMap("[XPLG_RELATIVE_FILE_PATH]", sanitizeFilePath(logPersistence.getFileSystemPath()));
        duplicateRequest.addToReplaceMap("[XPLG_SAVED_SEARCH_RESULT_ID]", writeRequest.getResultId());
        // The result time uses a configurable format that defaults to MM/dd/yyyy HH:mm:ss. The
        // file name pattern and the maximum file count, default 10, also come from configuration.
        duplicateRequest.addToReplaceMap("[XPLG_SAVED_SEARCH_RESULT_TIME]", DateUtil.formatDate(writeRequest.getResultTime(), Configuration.getInstance().getPropertiesManager().getProperty("savedSearches.writer.log.dateFormat", "MM/dd/yyyy HH:mm:ss")));
        duplicateRequest.addToReplaceMap("[XPLG_SAVED_SEARCH_LOG_RESULT_FILE_PATTERN]", Configuration.getInstance().getPropertiesManager().getProperty("savedSearches.writer.log.resultFileNamePattern", "%d{yyyy-MM-dd-HH}"));
        duplicateRequest.addToReplaceMap("[XPLG_SAVED_SEARCH_LOG_MAX_FILES]", Configuration.getInstance().getPropertiesManager().getProperty("savedSearches.writer.log.maxNumOfFiles", "10"));

        DataFlow duplicated = DataFlowManager.getInstance().duplicate(dataFlow, duplicateRequest);
        if (duplicated == null) {
            throw new Exception("Replaced dataflow is null");
        }

        return duplicated;
    }

    // Starts collection only if the log path resolves to a member. When createLogIfNeeded could
    // not create the log, nothing is collected and no error is raised.
    private void collectLog(SavedSearchWriteRequest writeRequest) throws Exception {
        ModuleMember moduleMemberFromFnL = getModuleMemberFromFnL(writeRequest);
        if (moduleMemberFromFnL != null) {
            String logId = moduleMemberFromFnL.getId();
            LogDataStoreHelper.collectLog(logId);
        }
    }

    // Doubles every backslash. A path with none is returned unchanged.
    private static String sanitizeFilePath(String path) {
        return path.replace("\\", "\\\\");
    }

    // Wraps a single result event so the data flow can apply it within the shared context.
    private DataFlowApplyResponse writeEventToFile(SearchDataModelEvent searchDataModelEvent, DataFlow dataFlow, DataFlowContext dataFlowContext) throws Exception {
        SearchDataFlowEvent searchDataFlowEvent = new SearchDataFlowEvent();
        searchDataFlowEvent.setSearchDataEvent(searchDataModelEvent);
        DataFlowApplyRequest applyRequest = DataFlowUtil.createApplyRequest(searchDataFlowEvent, dataFlowContext);

        return dataFlow.apply(applyRequest);
    }

    // Returns true only when this call created the log. It returns false if the log already
    // existed, if the saved search does not generate data, or if no builder or manager could be
    // made.
    private boolean createLogIfNeeded(SavedSearchWriteRequest writeRequest) throws Exception {
        if (logExists(writeRequest)) {
            return false;
        }
        if (!writeRequest.getSavedSearch().isGenerateData()) {
            return false;
        }

        LogBrowsingManager lbm = createLogBrowsingManager(writeRequest);
        if (lbm == null) {
            return false;
        }
        addLbmToZalmeRio(lbm, writeRequest);
        // Rechecks the lookup, because addLbmToZalmeRio does nothing when the parent folder cannot
        // be created.
        return logExists(writeRequest);
    }

    // Applies the optional column, dashboard and indexing settings from the persistence to a newly
    // built manager. Each switch acts on its own, so enabling one leaves the other settings at the
    // builder's values.
    private void customizationAndIndexExclude(SavedSearchWriteRequest writeRequest, LogBrowsingManager lbm) {
        if (!CUSTOMIZATION_COLUMNS_TO_INDEX_ENABLED && !CUSTOMIZATION_COLUMNS_VISIBLE_ENABLED && !CUSTOMIZATION_RUN_ANALYTICS_ON_LOG_ENABLED && !CUSTOMIZATION_RUN_INDEX_ON_LOG_ENABLED)
            return;

        SavedSearchModuleLogPersistence persistence = (SavedSearchModuleLogPersistence) writeRequest.getPersistence();
        List<String> columnNamesToExcludeFromIndex = persistence.getColumnNamesToExcludeFromIndex();
        List<String> hiddenColumnName = persistence.getHiddenColumnName();
        MaskColumn[] maskColumns = lbm.getRecordMask().getMaskColumns();
        // Matches by column name. A name in the exclude list that no mask column has is ignored.
        if (CUSTOMIZATION_COLUMNS_TO_INDEX_ENABLED) {
            if ((columnNamesToExcludeFromIndex != null) && (maskColumns != null)) {
                for (int i = 0; i < maskColumns.length; i++) {
                    if (columnNamesToExcludeFromIndex.contains(maskColumns[i].getName())) {
                        lbm.getRecordMask().getMaskColumns()[i].setUseIndex(false);
                    }
                }
            }
        }
        if (CUSTOMIZATION_RUN_ANALYTICS_ON_LOG_ENABLED) {
            lbm.setUseInDashboard(persistence.isRunAnalytics());
        }
        if(CUSTOMIZATION_RUN_INDEX_ON_LOG_ENABLED) {
            lbm.setUseIndexing(persistence.isUseIndexingCols());
        }
        if(CUSTOMIZATION_COLUMNS_VISIBLE_ENABLED) {
            // Not visible - hidden column
            if ((hiddenColumnName != null) && (maskColumns != null)) {
                // The list holds the column indexes, as strings, of columns whose names are
                // absent from the hidden list.
                List<String> visibleColumnIndexes = addIndexesAccordingToColumnsSelection(maskColumns, hiddenColumnName);
                //build physical columns
                List<Integer> physical = new ArrayList<>();
                // The physical column count comes from the record mask's own column number, not
                // from the length of maskColumns.
                for (int i = 0; i < lbm.getRecordMask().getCulomnsNumber(); i++) {
                    physical.add(i);
                }
                int[] cols = new int[physical.size()];
                int[] indexs = new int[physical.size()];
                if ((visibleColumnIndexes != null) && (visibleColumnIndexes.size() > 0)) {
                    for (int i = 0; i < indexs.length; i++) {
                        cols[i] = i;
                        indexs[i] = -1;
                        for (int j = 0; j < visibleColumnIndexes.size(); j++) {
                            if (Integer.parseInt(visibleColumnIndexes.get(j)) == i) {
                                indexs[i] = j;
                                break;
                            }
                        }
                    }
                }
                lbm.getCustomizationManager().setCustomizationColumns(cols, indexs);
            }
        }
    }

    // Returns, as strings and in column order, the indexes of mask columns whose names are not in
    // the hidden list.
    private List<String> addIndexesAccordingToColumnsSelection(MaskColumn[] maskColumns, List<String> hiddenColumnNameToExclude) {
        List<String> visibleColumnIndexes = new ArrayList<>();
        for (int i = 0; i < maskColumns.length; i++) {
            if (!hiddenColumnNameToExclude.contains(maskColumns[i].getName())) {
                visibleColumnIndexes.add(String.valueOf(i));
            }
        }
        return visibleColumnIndexes;
    }

    // A log counts as existing when its full path resolves to a member.
    private boolean logExists(SavedSearchWriteRequest writeRequest) throws Exception {
        ModuleMember pathMember = getModuleMemberFromFnL(writeRequest);

        return pathMember != null;
    }

    // Builds the lookup key as the folder path, then "->", then the log name, for example
    // Saved/Reports->Daily. The cast assumes the request's persistence is log persistence.
    private static ModuleMember getModuleMemberFromFnL(SavedSearchWriteRequest writeRequest) throws Exception {
        SavedSearchModuleLogPersistenceInfo logInfo = ((SavedSearchModuleLogPersistence) writeRequest.getPersistence()).getLogInfo();
        String fnlLogPath = logInfo.getFnlLogPath();
        String logName = logInfo.getLogName();
        return SiteManagment.getInstance().getPathMember(null, fnlLogPath + "->" + logName);
    }

    // Configures a simple-log builder in this order: template or pattern, name, collection policy,
    // then file location. It then builds the manager and applies the customizations to it. Returns
    // null when the simple builder type is not available or the builder yields no manager.
    private LogBrowsingManager createLogBrowsingManager(SavedSearchWriteRequest writeRequest) {
        SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder)LogBrowserBuilderFactory.getLogBroserBuilderByType("SIMPLE_LOG_TYPE");
        if(builder == null) {
            return null;
        }

        SavedSearchModuleLogPersistence persistence = (SavedSearchModuleLogPersistence) writeRequest.getPersistence();
        SavedSearchModuleLogPersistenceInfo persistenceInfo = persistence.getLogInfo();

        updateBuilderWithPatternAndTemplate(writeRequest, persistenceInfo, builder);

        String logName = persistenceInfo.getLogName();

        builder.setName(logName);
        builder.setLogCollectionPolicyId(writeRequest.getSavedSearch().getCollectionPolicy());

        SavedSearch savedSearch = writeRequest.getSavedSearch();
        String basePath = Configuration.getInstance().getPropertiesManager().getProperty("savedSearch.repository.path", "platform/savedSearch/");
        // Example: with the default base path, saved search id s1, repository path m1 and file
        // path out/result, this gives
        // ${zalmerio.root.path}platform/savedSearch/s1/m1/out/result{string}.
        String filesPath = "${zalmerio.root.path}" + basePath + savedSearch.getId() + "/" + persistence.getRepositoryPath() + "/" + persistence.getFileSystemPath() + "{string}";
        addFilePathToBuilder(filesPath, builder);
        try {
            // A builder failure is rethrown unchecked, so it reaches write or
            // performFirstTimeActions as a runtime exception rather than a null manager.
            builder.updateBuilder();
        } catch (ZalmerioBuilderException e) {
            throw new RuntimeException(e);
        }

        LogBrowsingManager lbm = builder.getLogBrowserManager();
        if(lbm != null) {
            customizationAndIndexExclude(writeRequest, lbm);
        }

        return lbm;
    }

    // A template key is tried first as an id and then as a name, and only a log template is used.
    // Any exception during that lookup is swallowed, and the method falls back to patterns.
    private void updateBuilderWithPatternAndTemplate(SavedSearchWriteRequest writeRequest, SavedSearchModuleLogPersistenceInfo persistenceInfo, SimpleLogBrowserBuilder builder) {
        boolean usingTemplate = false;
        String templateKey = persistenceInfo.getTemplateKey();
        if (StringUtil.isNotEmpty(templateKey)) {
            try {
                Template template = SiteManagment.getInstance().getTemplateManager().getTemplateById(templateKey);
                if (template == null) {
                    template = SiteManagment.getInstance().getTemplateManager().getTemplateByName(templateKey);
                }
                if (template instanceof LogTemplate) {
                    LogTemplate logTemplate = (LogTemplate) template;
                    LogBrowsingManager templateLbm = logTemplate.createLogFromTemplate();
                    if(templateLbm != null) {
                        builder.setLogBrowserManager(templateLbm);
                        builder.updateFromLogBrowserManager();
                        builder.setTemplateMode(true);
                        builder.initCustomizationManager(templateLbm, 0);
                        usingTemplate = true;
                    }
                }
            } catch (Exception e) {
            }
        }

        // An explicit pattern is applied even when a template was loaded, replacing the template's
        // record pattern. A pattern is derived from the result columns only when there is neither.
        String pattern = persistenceInfo.getPattern();
        if(pattern == null && !usingTemplate) {
            pattern = buildPatternFromColumns(writeRequest, persistenceInfo);
        }
        if(pattern != null) {
            builder.setRecordPattern(pattern);
        }
    }

    // Derives a record pattern from the result model's columns. An inline script comes first, then
    // a named script from the savedSearch group, then a generic JSON pattern. Returns null when
    // there is no result model or its metadata has no columns.
    private String buildPatternFromColumns(SavedSearchWriteRequest writeRequest, SavedSearchModuleLogPersistenceInfo persistenceInfo) {
        String pattern = null;

        SavedSearchModuleConf moduleConf = writeRequest.getModuleConf();
        if (persistenceInfo == null) {
            SavedSearchModuleLogPersistence persistence = (SavedSearchModuleLogPersistence) writeRequest.getPersistence();
            persistenceInfo = persistence.getLogInfo();
        }

        // Only aggregation modules get the extra columns from each column's meta queries.
        boolean isAggregation = "aggregation".equals(moduleConf.getType());
        SearchResultDataModel searchResultDataModel = writeRequest.getSearchResultDataModel();
        if (searchResultDataModel != null) {
            SearchDataModelMeta metaData = searchResultDataModel.getMetaData();
            SearchDataMetaColumnInfo[] columnInfos = metaData.getColumns();
            if (columnInfos != null) {
                String patternJSKey = persistenceInfo.getPatternJSKey();
                String patternJS = persistenceInfo.getPatternJS();
                JSONArray columns = new JSONArray();
                JSONArray extraColumns = new JSONArray();
                for (SearchDataMetaColumnInfo columnInfo : columnInfos) {
                    // Columns with a date format are typed "date" whatever their declared type.
                    // Each column's index is its position in the list.
                    JSONObject column = DataFlowUtil.createOneColumn(columnInfo.getColumnName(), columnInfo.getColumnFormat() instanceof DateSearchDataFormat ? "date" : columnInfo.getColumnType(), columns.size(), columnInfo.getColumnFormat());
                    columns.add(column);

                    List<SearchDataMetaQuery> extraColumnsMetaQueries = columnInfo.getExtraColumnsMetaQueries();
                    if (isAggregation && CollectionUtils.isNotEmpty(extraColumnsMetaQueries)) {
                        for (SearchDataMetaQuery extraColumnsMetaQuery : extraColumnsMetaQueries) {
                            String columnName = extraColumnsMetaQuery.getColumnName();
                            if (StringUtil.isNotEmpty(extraColumnsMetaQuery.getResultName())) {
                                columnName = extraColumnsMetaQuery.getResultName();
                            }
                            // Extra columns are numbered after all the primary columns. With 3
                            // primary columns and 2 extras, the extras get indexes 3 and 4 and are
                            // appended at the end.
                            column = DataFlowUtil.createOneColumn(columnName, columnInfo.getColumnType(), columnInfos.length + extraColumns.size());
                            extraColumns.add(column);
                        }
                    }
                }

                if(!extraColumns.isEmpty()) {
                    columns.addAll(extraColumns);
                }

                // An inline script wins over a script key. Either route can still leave pattern
                // null if buildPattern is missing or fails, and then the fallback below applies.
                if (StringUtil.isNotEmpty(patternJS)) {
                    patternJS = ZalmerioScriptEngineHelper.reformatJson(patternJS);
                    ZalmerioScriptSavedSearchInfo info = new ZalmerioScriptSavedSearchInfo();
                    Set<String> additionalScriptPaths = Configuration.getInstance().getPropertiesManager().getPropertyAsStringSet("savedSearches.additionalScriptPaths", "conf/ext/scripts/savedSearch/common");
                    ZalmerioScriptEngine.getInstance().initDynamicSafeScript(patternJS, info, additionalScriptPaths);
                    pattern = buildScriptPattern(info, columns);
                } else if (StringUtil.isNotEmpty(patternJSKey)) {
                    ZalmerioScriptsGroupWrapper groupWrapper = ZalmerioScriptEngine.getInstance().getGroupWrapper("savedSearch");
                    if (groupWrapper != null) {
                        List<ZalmerioScriptWrapper> scriptsInfoList = groupWrapper.getScriptsInfoList();
                        if (scriptsInfoList != null) {
                            // Scripts without info are initialized as they are visited. The loop
                            // does not stop at a match, so if several scripts share the key the
                            // last one wins.
                            for (ZalmerioScriptWrapper scriptWrapper : scriptsInfoList) {
                                ZalmerioScriptSavedSearchInfo info;
                                info = (ZalmerioScriptSavedSearchInfo) scriptWrapper.getInfo();
                                if (info == null) {
                                    info = new ZalmerioScriptSavedSearchInfo();
                                    scriptWrapper.init(info);
                                }
                                if (patternJSKey.equals(info.getName())) {
                                    pattern = buildScriptPattern(info, columns);
                                }
                            }
                        }
                    }
                }
                // Fallback JSON pattern. For columns a and b it produces
                // {json:json,dynamic=true;,a#_#name=a;b#_#name=b}.
                if (pattern == null) {
                    StringBuilder sb = new StringBuilder("{json:json,dynamic=true;,");
                    for (int j = 0; j < columns.size(); j++) {
                        Object c = columns.get(j);
                        JSONObject column = (JSONObject) c;
                        String name = column.get("name").toString();
                        sb.append(name).append("#_#name=").append(name);
                        if (j < columns.size() - 1) {
                            sb.append(";");
                        }
                    }
                    sb.append("}");
                    pattern = sb.toString();
                }
            }
        }
        return pattern;
    }

    // Calls the script's buildPattern function with the column array as a JSON string. Returns
    // null when the function is absent, throws, or returns null, because the toString call then
    // throws inside the try.
    private static String buildScriptPattern(ZalmerioScriptSavedSearchInfo info, JSONArray columns) {
        String pattern = null;
        try {
            if (info.isFuncExists("buildPattern")) {
                pattern = info.invokeFunction("buildPattern", columns.toJSONString()).toString();
            }
        } catch (Exception e) {
            pattern = null;
        }
        return pattern;
    }

    // Splits a path at its last separator into a directory and a file-name pattern for the
    // builder. A path ending in a separator is set as a whole directory instead. A null or empty
    // path changes nothing.
    private static void addFilePathToBuilder(String filesPath, SimpleLogBrowserBuilder builder) {
        if (filesPath != null && filesPath.length() > 0) {
            // Text after the last question mark is cut off only while searching for the separator.
            // The substrings below are still taken from the full path.
            int questionMarkIndex = filesPath.lastIndexOf("?");

            // the case the question mark is part of file path
            String tmpPath = filesPath;
            if (questionMarkIndex > 0) {
                tmpPath = filesPath.substring(0, questionMarkIndex);
            }

            int index = tmpPath.lastIndexOf("/");

            // Uses the last backslash instead when it comes after the last slash. Example:
            // C:/root\sub\file{string} splits after the final backslash.
            if (index < tmpPath.length() - 1 && index < tmpPath.lastIndexOf("\\")) {
                index = tmpPath.lastIndexOf("\\");
            }

            // Example: .../out/ is set as the logs directory. .../out/result{string} becomes
            // directory .../out/ with the name pattern result{string}. With no separator at all,
            // the directory is empty and the whole path is the pattern.
            if (index == filesPath.length() - 1) {
                builder.setLogsDirectory(filesPath);
            } else {
                String directory = filesPath.substring(0, index + 1);
                String filesNamePattern = filesPath.substring(index + 1);
                ArrayList nameExprList = new ArrayList();
                NameExpression nameExpr = new NameExpression();
                nameExpr.setDirectory(directory);
                nameExpr.setZalmerioNamePatternsStr(filesNamePattern);
                nameExprList.add(nameExpr);
                builder.setNameExprList(nameExprList);
            }
        }
    }

    // Adds the manager under the folder given by the log path, using the saved search owner's
    // context. When the folder cannot be created or resolved, nothing is added, which
    // createLogIfNeeded detects by checking again.
    private void addLbmToZalmeRio(LogBrowsingManager lbm, SavedSearchWriteRequest writeRequest) throws Exception {
        String fnlLogPath = ((SavedSearchModuleLogPersistence) writeRequest.getPersistence()).getLogInfo().getFnlLogPath();
        String userName = writeRequest.getSavedSearch().getUser();

        UserContext userContext = userName == null ? null : UserContextManager.getInstance().getUserContext(userName);

        zalmerio.eye.Module module = populateParentModule(fnlLogPath, userContext);
        if (module != null) {
            SiteManagment.getAdminInstance().addLogBrowser(lbm, module);
        }
    }

    // Creates the folder path if needed and returns its module, or null if creation gives no id or
    // the id maps to no module. Edit permissions are set only on a folder this call newly created
    // for a known user.
    private zalmerio.eye.Module populateParentModule(String logPath, UserContext userContext) throws Exception {
        zalmerio.eye.Module parent;

        // This lookup has to happen before createPath, because afterwards the path always exists
        // and a new folder could no longer be told apart from an existing one.
        ModuleMember pathMember = SiteManagment.getInstance().getPathMember(null, logPath);
        boolean shouldSetPermissions = pathMember == null && userContext != null;
        try {
            // If this check throws, the assignment is not made, and the decision rests only on the
            // folder being new and a user being present.
            shouldSetPermissions &= Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.writer.log.setPermissionsOnlyIfModulePermissionsUsed", true) && SiteManagment.getInstance().isModuleMembersPermissionsUsed(userContext);
        } catch(Exception e){
            //ignore
        }

        String memId = SiteManagment.getAdminInstance().createPath(null, logPath);
        if (memId == null) {
            return null;
        }
        parent = SiteManagment.getInstance().getModuleFromId(memId);
        if (parent == null) {
            return null;
        }
        if (shouldSetPermissions) {
            setPermissions(parent, userContext);
        }

        return parent;
    }

    // Replaces the module's permissions with a new set whose edit members are the user's name plus
    // the name of each group the user belongs to.
    private void setPermissions(zalmerio.eye.Module parent, UserContext userContext) {
        ModuleMemberPermissions permissions = new ModuleMemberPermissions();
        ZalmerioUser zalmerioUser = userContext.getUser().getUser();
        permissions.addEditMember(zalmerioUser.getName());
        for (Object associatedGroup : zalmerioUser.getAssociatedGroups()) {
            ZalmerioGroup group = (ZalmerioGroup) associatedGroup;
            permissions.addEditMember(group.getName());
        }
        parent.setPermissions(permissions);
    }

    // Only sets the flag. A write in progress finishes its current page, then leaves the loop and
    // still closes the flow and builds a response.
    @Override
    public void stop() {
        setStopped(true);
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }
}
