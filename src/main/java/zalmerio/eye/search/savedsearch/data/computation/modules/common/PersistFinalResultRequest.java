/*
 * Mutable parameter object for ModuleExecuterHelper.persistFinalResult, filled by the constructor
 * and setters. Defaults: total writing and last-reference updates off, and no job status,
 * persistence or last-reference info. persistFinalResult fills null job status and module
 * configuration with fallbacks of its own.
 */
package zalmerio.eye.search.savedsearch.data.computation.modules.common;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModuleConf;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModulePersistence;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResult;

public class PersistFinalResultRequest {
    
    protected SearchQueryExecuter executer;
    protected SavedSearchModuleExecuterResult savedResult;
    /**
     * When null, persistFinalResult looks up the configuration by savedResultKey and then by the
     * request's fixed interval.
     */
    protected SavedSearchModuleConf modulesConf;
    protected String savedResultKey;
    /**
     * When true and the model has a total event, a second write under "total_<result id>" comes
     * before the main one.
     */
    protected boolean writeTotal = false;
    /**
     * Copied onto the write request only after the optional total write.
     */
    protected boolean updateLastRef = false;
    protected PerisistencyResultInfo updateFromLastRef = null;
    /**
     * Null makes persistFinalResult create a fresh JobStatus shared by the writer and the process
     * info.
     */
    protected JobStatus jobStatus = null;
    /**
     * Passed to the writer as is. When null, the process description says "log".
     */
    protected SavedSearchModulePersistence persistence = null;

    public PersistFinalResultRequest() {
    }

    /**
     * Leaves the flags, job status, persistence and last-reference info at their defaults.
     */
    public PersistFinalResultRequest(SearchQueryExecuter executer, SavedSearchModuleExecuterResult savedResult, SavedSearchModuleConf modulesConf, String savedResultKey) {
        this.executer = executer;
        this.savedResult = savedResult;
        this.modulesConf = modulesConf;
        this.savedResultKey = savedResultKey;
    }

    public SearchQueryExecuter getExecuter() {
        return executer;
    }

    public void setExecuter(SearchQueryExecuter executer) {
        this.executer = executer;
    }

    public SavedSearchModuleExecuterResult getSavedResult() {
        return savedResult;
    }

    public void setSavedResult(SavedSearchModuleExecuterResult savedResult) {
        this.savedResult = savedResult;
    }

    public SavedSearchModuleConf getModulesConf() {
        return modulesConf;
    }

    public void setModulesConf(SavedSearchModuleConf modulesConf) {
        this.modulesConf = modulesConf;
    }

    public String getSavedResultKey() {
        return savedResultKey;
    }

    public void setSavedResultKey(String savedResultKey) {
        this.savedResultKey = savedResultKey;
    }

    public boolean isWriteTotal() {
        return writeTotal;
    }

    public void setWriteTotal(boolean writeTotal) {
        this.writeTotal = writeTotal;
    }

    public boolean isUpdateLastRef() {
        return updateLastRef;
    }

    public void setUpdateLastRef(boolean updateLastRef) {
        this.updateLastRef = updateLastRef;
    }

    public PerisistencyResultInfo getUpdateFromLastRef() {
        return updateFromLastRef;
    }

    public void setUpdateFromLastRef(PerisistencyResultInfo updateFromLastRef) {
        this.updateFromLastRef = updateFromLastRef;
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(JobStatus jobStatus) {
        this.jobStatus = jobStatus;
    }

    public SavedSearchModulePersistence getPersistence() {
        return persistence;
    }

    public void setPersistence(SavedSearchModulePersistence persistence) {
        this.persistence = persistence;
    }
}
