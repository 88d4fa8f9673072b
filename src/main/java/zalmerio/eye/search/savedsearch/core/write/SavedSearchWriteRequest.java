/*
 * Mutable holder of what a SavedSearchWriter receives for one write: the search result data, a
 * string replacement map, the module configuration, the saved search, a result time and id, and
 * last-reference, status, audit and persistence settings. Setters store the given references and
 * getters return them unchanged, so callers share any map or object they pass in. The one
 * exception is getPersistence, which falls back to the module configuration.
 */
package zalmerio.eye.search.savedsearch.core.write;

import java.util.Map;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModuleConf;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModulePersistence;
import zalmerio.eye.search.savedsearch.data.computation.modules.common.PerisistencyResultInfo;

public class SavedSearchWriteRequest {
    protected SearchResultDataModel searchResultDataModel;
    protected Map<String, String> replaceMap;
    protected SavedSearchModuleConf moduleConf;
    protected SavedSearch savedSearch;
    protected long resultTime;
    protected String resultId;
    /**
     * Defaults to false. The reference, status, audit and persistence fields below stay null until
     * set.
     */
    protected boolean updateLastRef = false;

    protected PerisistencyResultInfo updateFromLastRef = null;
    protected JobStatus status = null;
    protected String auditName = null;
    /**
     * Explicit override. While it is null, getPersistence reads the value from moduleConf instead.
     */
    protected SavedSearchModulePersistence persistence = null;

    public SearchResultDataModel getSearchResultDataModel() {
        return searchResultDataModel;
    }

    public void setSearchResultDataModel(SearchResultDataModel searchResultDataModel) {
        this.searchResultDataModel = searchResultDataModel;
    }

    public Map<String, String> getReplaceMap() {
        return replaceMap;
    }

    public void setReplaceMap(Map<String, String> replaceMap) {
        this.replaceMap = replaceMap;
    }

    public SavedSearchModuleConf getModuleConf() {
        return moduleConf;
    }

    public void setModuleConf(SavedSearchModuleConf moduleConf) {
        this.moduleConf = moduleConf;
    }

    public SavedSearch getSavedSearch() {
        return savedSearch;
    }

    public void setSavedSearch(SavedSearch savedSearch) {
        this.savedSearch = savedSearch;
    }

    public long getResultTime() {
        return resultTime;
    }

    public void setResultTime(long resultTime) {
        this.resultTime = resultTime;
    }

    public String getResultId() {
        return resultId;
    }

    public void setResultId(String resultId) {
        this.resultId = resultId;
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

    public JobStatus getStatus() {
        return status;
    }

    public void setStatus(JobStatus status) {
        this.status = status;
    }

    public String getAuditName() {
        return auditName;
    }

    public void setAuditName(String auditName) {
        this.auditName = auditName;
    }

    /**
     * Resolves in order: the explicit override if set, otherwise moduleConf's persistence,
     * otherwise null when both are absent. Passing null to setPersistence restores the fallback to
     * moduleConf.
     */
    public SavedSearchModulePersistence getPersistence() {
        if (persistence == null && moduleConf != null) {
            return moduleConf.getPersistence();
        }
        return persistence;
    }

    public void setPersistence(SavedSearchModulePersistence persistence) {
        this.persistence = persistence;
    }

}
