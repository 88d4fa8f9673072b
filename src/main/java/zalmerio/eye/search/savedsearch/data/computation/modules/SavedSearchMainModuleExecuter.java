/*
 * Runs the main module of a saved search and manages its files under the request's repository
 * path. executeUpdate restores the last result either from a serialized backup in output/ or, if
 * allowed, by rerunning the query over the last result's time range. updateWithExecuteResult
 * writes those backups and an optional per-event JSON debug log under files/, and passes the
 * search execution info to the shared data. completed touches a completed marker that
 * shouldRerunLastFailure compares with result.json to detect an unfinished run; most choices are
 * read from properties under savedSearches.moduleExecuter.main.
 */
package zalmerio.eye.search.savedsearch.data.computation.modules;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.data.transform.TextTransformer;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.search.common.SearchDataCacheRep;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.SearchComputationSerialiaze;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.savedsearch.core.SavedSearchDataRequest;
import zalmerio.eye.search.savedsearch.data.computation.modules.common.ModuleExecuterHelper;
import zalmerio.eye.search.savedsearch.data.computation.modules.common.SavedSearchModuleExecuterResultPersistency;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;

public class SavedSearchMainModuleExecuter extends SavedSearchModuleExecuter {

    public SavedSearchMainModuleExecuter() {
    }

    public SavedSearchMainModuleExecuter(SavedSearchDataRequest savedSearchRequest) {
        super(savedSearchRequest);
    }

    /**
     * Does nothing unless a last result info with a non-empty data result id exists. With backups
     * enabled the backup is tried first, and a rerun is only a fallback when it fails and
     * allowRunOnPrevious is set. With backups disabled the rerun is the only path, and since
     * allowRunOnPrevious defaults to false, by default nothing is restored.
     */
    @Override
    public void executeUpdate() {
        SavedSearchModuleExecuterResultInfo lastResultInfo = getLastResultInfo(null);
        if (lastResultInfo != null) {
            String dataResultId = lastResultInfo.getDataResultId();
            if (StringUtil.isNotEmpty(dataResultId)) {
                if (writeBackups()) {
                    if (!executeUpdateFromBackup(lastResultInfo)) {
                        if (allowRunOnPrevious()) {
                            executeUpdateFromLastRef(lastResultInfo);
                        }
                    }
                } else {
                    if (allowRunOnPrevious()) {
                        executeUpdateFromLastRef(lastResultInfo);
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the backup file exists, deserializes to a non-null persistency and
     * createSaveResult(null) yields a result. Read errors are logged and reported as false so
     * executeUpdate can fall back to a rerun.
     */
    private boolean executeUpdateFromBackup(SavedSearchModuleExecuterResultInfo lastResultInfo) {
        File path = savedSearchRequest.getSearchDataRequest().getRepository().getPath();
        // Chooses the file exactly as writeBackupOutput names it: output/last in keep-last mode,
        // otherwise output/<dataResultId>.
        if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.main.keepLastOnly", false)) {
            path = new File(path, "output/last");
        } else {
            path = new File(path, "output/" + lastResultInfo.getDataResultId());
        }
        SavedSearchModuleExecuterResult saveResult = null;
        try {
            if (path.exists()) {
                SavedSearchModuleExecuterResultPersistency persistency = (SavedSearchModuleExecuterResultPersistency) FileUtil.readFromSerializedFile(path.getAbsolutePath(), true, false);
                if (persistency != null) {
                    // No query runs here, so the result is built without an executer and then
                    // filled from the persisted state.
                    saveResult = createSaveResult(null);
                    if (saveResult != null) {
                        saveResult.updateFromPersistency(persistency);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Failed to read persistency saved search module to path " + path, e);
        }
        if (saveResult != null) {
            saveResult(null, saveResult);
            return true;
        }
        return false;
    }

    /**
     * Reruns the configured query over the exact start and end times of the last result with the
     * rerun-last-data flag set. Post-processing goes through postReRunExecuter so the result keeps
     * the previous data result id. Nothing happens without an executer or its data request.
     */
    private void executeUpdateFromLastRef(SavedSearchModuleExecuterResultInfo lastResultInfo) {
        if (queryExecuter != null) {
            SearchDataRequest dataRequest = queryExecuter.getDataRequest();
            if (dataRequest != null) {
                if (printDebugToConsole) {
                    printMessage("execute update from last ref", queryExecuter);
                }
                // The flag and time range must be on the request before preRunExecuter and
                // runExecuter are called.
                dataRequest.setRerunLastData(true);
                dataRequest.setStartTime(lastResultInfo.getStartTime());
                dataRequest.setEndTime(lastResultInfo.getEndTime());

                preRunExecuter(queryExecuter);
                runExecuter(queryExecuter);

                postReRunExecuter(queryExecuter, lastResultInfo);
            }
        }
    }

    /**
     * Stamps running and data processing as ended at the same instant and reuses the last data
     * result id instead of a new one before saving. The end time is stamped again after the save,
     * so it also covers the save.
     */
    protected void postReRunExecuter(SearchQueryExecuter executer, SavedSearchModuleExecuterResultInfo lastResultInfo) {
        if (printDebugToConsole) {
            printMessage("completed rerun execute to run", executer);
        }
        if (runningInfo != null) {
            runningInfo.setEndRunning(System.currentTimeMillis());
            runningInfo.setEndDataProcessing(runningInfo.getEndRunning());
        }
        SavedSearchModuleExecuterResult savedResult = createSaveResult(executer);
        if (savedResult != null) {
            savedResult.setDataResultId(lastResultInfo.getDataResultId());
            savedResult.setRunningInfo(runningInfo);
            saveResult(executer, savedResult);
            if (runningInfo != null) {
                runningInfo.setEndRunning(System.currentTimeMillis());
            }
        }
    }


    /**
     * A missing saved result key means no result info file, signalled by null; otherwise the
     * common location for the result is used.
     */
    @Override
    protected File getResultInfoFile(SearchQueryExecuter executer, SavedSearchModuleExecuterResult savedResult) {
        if (getSavedResultKey() == null) {
            return null;
        }
        return getCommonResultInfoFile(savedResult);
    }

    /**
     * Backups and the debug log are written only for a non-null result model. The search execution
     * info is copied to the shared data whether or not a model exists.
     */
    @Override
    protected void updateWithExecuteResult(SearchQueryExecuter executer, SavedSearchModuleExecuterResult savedResult) {
        savedResult.getDataResult().getComputationOutputDataModel();
        SearchResultDataModel resultModel = savedResult.getDataResult().getResultModel();
        if (printDebugToConsole) {
            printModel("MAIN", resultModel, 10);
        }
        if (resultModel != null) {
            if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.main.writeBackup", true)) {
                // The default of -1 means the backup is always written. With 0 or more it is
                // written only when more than that many milliseconds have passed since the run
                // started, for example with 60000 a run started 90000 ms ago is backed up and one
                // started 30000 ms ago is not. Without running info it is never written.
                long writeBackupForMinTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("savedSearches.moduleExecuter.main.writeBackupForMinTime", -1);
                if (writeBackupForMinTime >= 0) {
                    SavedSearchModuleExecuterRunningInfo runningInfo = savedResult.getRunningInfo();
                    if (runningInfo != null && System.currentTimeMillis() - runningInfo.getStartRunning() > writeBackupForMinTime) {
                        writeBackupOutput(executer, savedResult);
                    }
                } else {
                    writeBackupOutput(executer, savedResult);
                }
            }

            if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.main.writeDebugFile", false)) {
                writeDebugLog(executer, savedResult);
            }
        }

        if (savedResult.getDataResult().getSearchExecutionInfo() != null) {
            savedSearchRequest.getSharedData().setSourceExecutionInfo(savedResult.getDataResult().getSearchExecutionInfo());
        }

    }

    /**
     * Writes the persisted form of the result under <repository>/output, using the names
     * executeUpdateFromBackup reads. In keep-last mode a single file named last is overwritten on
     * each write. Otherwise the file is named after the data result id and is skipped when that id
     * is empty. Write failures are only logged.
     */
    protected void writeBackupOutput(SearchQueryExecuter executer, SavedSearchModuleExecuterResult savedResult) {
        SearchDataResult dataResult = savedResult.getDataResult();
        if (dataResult != null) {
            SavedSearchModuleExecuterResultPersistency persistency = savedResult.createPersistency();
            if (persistency != null) {
                File path = savedResult.getDataRequest().getRepository().getPath();
                File dir = new File(path, "output");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.main.keepLastOnly", false)) {
                    File f = new File(dir, "last");
                    try {
                        FileUtil.writeToSerializedFile(f.getAbsolutePath(), persistency, true, true);
                    } catch (Exception e) {
                        log.error("Failed to write result saved search module to path " + f, e);
                    }
                } else {
                    if (StringUtil.isNotEmpty(savedResult.getDataResultId())) {
                        File f = new File(dir, savedResult.getDataResultId());
                        try {
                            // The write request keeps at most maxFilesToKeep files (default 2),
                            // ordered by FILES_RESULTID_COMPARATOR, and overwrites and compresses
                            // the target.
                            int maxFilesToKeep = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("savedSearches.moduleExecuter.main.output.maxFilesToKeep", 2);
                            FileUtil.FileWritePersistencyRequest fileWritePersistencyRequest = new FileUtil.FileWritePersistencyRequest(f.getAbsolutePath(), persistency).setOverwrite(true).setCompress(true);
                            fileWritePersistencyRequest.setMaxFilesToKeep(maxFilesToKeep).setBackupFilesComparator(ModuleExecuterHelper.FILES_RESULTID_COMPARATOR);
                            FileUtil.writeToSerializedFile(fileWritePersistencyRequest);
                        } catch (Exception e) {
                            log.error("Failed to write result saved search module to path " + f, e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes one line per event of the result model to <repository>/files/<dataResultId>.log. Each
     * line holds the event time, the step label and the event's JSON. Over-time models are first
     * converted to a table model so they can be walked event by event.
     */
    protected void writeDebugLog(SearchQueryExecuter executer, SavedSearchModuleExecuterResult savedResult) {
        SearchDataResult dataResult = savedResult.getDataResult();
        if (dataResult != null) {
            SearchResultDataModel resultModel = dataResult.getResultModel();
            long step = dataResult.getResultStep();
            if (resultModel instanceof SearchResultOverTimeDataModel) {
                SearchResultOverTimeDataModel overtimeModel = (SearchResultOverTimeDataModel) resultModel;
                resultModel = overtimeModel.convertOverTimeToTableDataModel();
            }
            File path = savedResult.getDataRequest().getRepository().getPath();
            File dir = new File(path, "files");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            SearchDataCacheRep cacheRep = savedResult.getDataRequest().getCacheRep();
            // The step is taken from the result, then from the cache's computation serializer, and
            // finally defaults to five minutes (300000 ms).
            if (cacheRep != null && step <= 0) {
                SearchComputationSerialiaze computationSer = cacheRep.getComputationSer();
                if (computationSer != null) {
                    step = computationSer.getStep();
                }
            }
            if (step <= 0) {
                step = 5 * 60 * 1000;
            }
            // Integer division, so a step that is not a whole number of minutes is truncated in
            // the label.
            String aggType = (step / DateUtil.MINUTE) + "_minutes";

            String time = DateUtil.formatDate(dataResult.getResultEndTime());
            String resultName = savedResult.getDataResultId();
            String linePrefix = time + " " + resultName + " ";
            File f = new File(dir, resultName + ".log");
            FileWriter writer = null;
            try {
                writer = new FileWriter(f);
                // Rewinds the model so the loop starts from the first event.
                resultModel.goStart();
                SearchDataModelEvent event;
                int i = 0;
                TextTransformer transformaer = (TextTransformer) TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_JSON);
                int max = Integer.MAX_VALUE;
                SearchDataModelMeta metaData = resultModel.getMetaData();
                JSONParser parser = new JSONParser();
                while ((event = resultModel.nextEvent()) != null) {
                    if (i >= max) {
                        break;
                    }
                    i++;
                    // Each event is transformed on its own, and each output is reparsed as JSON to
                    // extract its "event" object. Outputs without one write nothing.
                    List list = transformaer.transformModel(new SearchDataModelEvent[]{event}, metaData);
                    for (Object o : list) {
                        JSONObject parse = (JSONObject) parser.parse(o.toString());
                        JSONObject json = (JSONObject) parse.get("event");
                        if (json != null) {
                            linePrefix = DateUtil.formatDate(event.getTime()) + " " + aggType + " ";
                            writer.write(linePrefix);
                            writer.write(json.toJSONString());
                            writer.write('\n');
                        }
                    }
                    // Flushes every 1000 events so a failure later on still leaves the earlier
                    // lines in the file.
                    if (i % 1000 == 0) {
                        writer.flush();
                    }
                }
            } catch (Exception e) {
                log.error("Failed to write result saved search module to path " + f, e);
            } finally {
                // Close errors are ignored; the writer is closed even when a write or parse fails
                // partway.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * After the base completion, touches <repository>/completed, but only when the shared data
     * holds a main module result, and then in that result's repository. shouldRerunLastFailure
     * reads this marker's time.
     */
    @Override
    public void completed() {
        super.completed();
        if (savedSearchRequest != null && savedSearchRequest.getSharedData() != null) {
            SavedSearchModuleExecuterResult mainModuleExecuterResult = savedSearchRequest.getSharedData().getMainModuleExecuterResult();
            if (mainModuleExecuterResult != null) {
                File path = mainModuleExecuterResult.getDataRequest().getRepository().getPath();
                File f = new File(path, "completed");
                FileUtil.touch(f);
            }
        }
    }

    /**
     * Backups are on by default, which also makes executeUpdate try the backup before any rerun.
     */
    protected boolean writeBackups() {
        return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.main.writeBackup", true);
    }

    /**
     * Rerunning over the previous range is off by default.
     */
    protected boolean allowRunOnPrevious() {
        return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.main.allowRunOnPrevious", false);
    }

    /**
     * Checks only when shouldCheckForCompleted is on (default), backups or reruns are enabled and
     * the repository is known. A missing file has lastModified 0, so both result.json and
     * completed must exist for true. For example, result.json at 2000 and completed at 1000 gives
     * true, while completed at 3000 gives false.
     */
    @Override
    public boolean shouldRerunLastFailure() {
        if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.main.shouldCheckForCompleted", true)) {
            if ((writeBackups() || allowRunOnPrevious()) && savedSearchRequest != null && savedSearchRequest.getSearchDataRequest() != null && savedSearchRequest.getSearchDataRequest().getRepository() != null) {
                SearchDataRepository repository = savedSearchRequest.getSearchDataRequest().getRepository();
                File dir = repository.getPath();
                File f = new File(dir, "result.json");
                long timestamp = f.lastModified();
                if (timestamp > 0) {
                    // a result written after the last completion marker means the last run did not finish
                    f = new File(dir, "completed");
                    long completedTimestamp = f.lastModified();
                    if (completedTimestamp > 0 && completedTimestamp < timestamp) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Always false for the main module. Its search execution info is instead set on the shared
     * data in updateWithExecuteResult.
     */
    @Override
    protected boolean needToUpdateSourceExecutionInfo(SavedSearchModuleExecuterResultInfo result, SavedSearchModuleExecuterResult savedResult) {
        return false;
    }

    /**
     * Read from the saveFirst property, off by default.
     */
    @Override
    protected boolean isNeedSaveFirstInfo() {
        return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.main.saveFirst", false);
    }


}
