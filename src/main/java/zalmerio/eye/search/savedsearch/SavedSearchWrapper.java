/*
 * Bundles one saved search in both bean and domain form with the path of the file that contains
 * it, its module configurations keyed by output key, and its current map of valid result infos.
 * ResultInfoUpdateThread reads the module configurations to pick "result" modules. It either
 * replaces validResultInfos with a rebuilt map or removes stale entries from it in place.
 */
package zalmerio.eye.search.savedsearch;

import java.util.Map;

import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModuleConf;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResultInfo;

public class SavedSearchWrapper {
    protected SavedSearchPojo savedSearchPojo;
    protected SavedSearch savedSearch;
    protected String pathToContainingFile;
    /**
     * Values supply the module key and type used to rebuild validResultInfos.
     */
    protected Map<String, SavedSearchModuleConf> moduleConfOutputKeyToModules;
    /**
     * Null until the first rebuild; the purge step does nothing while it is null. It is the only
     * field that ResultInfoUpdateThread changes, either by replacing the whole map or by removing
     * stale entries.
     */
    protected Map<String, SavedSearchModuleExecuterResultInfo> validResultInfos;

    public SavedSearchWrapper(SavedSearchPojo savedSearchPojo, SavedSearch savedSearch, String pathToContainingFile) {
        super();
        this.savedSearchPojo = savedSearchPojo;
        this.savedSearch = savedSearch;
        this.pathToContainingFile = pathToContainingFile;
    }

    /**
     * Leaves every field null; callers fill them through the setters.
     */
    public SavedSearchWrapper() {

    }

    public SavedSearchPojo getSavedSearchPojo() {
        return savedSearchPojo;
    }

    public void setSavedSearchPojo(SavedSearchPojo savedSearchPojo) {
        this.savedSearchPojo = savedSearchPojo;
    }

    public SavedSearch getSavedSearch() {
        return savedSearch;
    }

    public void setSavedSearch(SavedSearch savedSearch) {
        this.savedSearch = savedSearch;
    }

    public String getPathToContainingFile() {
        return pathToContainingFile;
    }

    public void setPathToContainingFile(String pathToContainingFile) {
        this.pathToContainingFile = pathToContainingFile;
    }

    public Map<String, SavedSearchModuleConf> getModuleConfOutputKeyToModules() {
        return moduleConfOutputKeyToModules;
    }

    public void setModuleConfOutputKeyToModules(Map<String, SavedSearchModuleConf> moduleConfOutputKeyToModules) {
        this.moduleConfOutputKeyToModules = moduleConfOutputKeyToModules;
    }

    public Map<String, SavedSearchModuleExecuterResultInfo> getValidResultInfos() {
        return validResultInfos;
    }

    public void setValidResultInfos(Map<String, SavedSearchModuleExecuterResultInfo> validResultInfos) {
        this.validResultInfos = validResultInfos;
    }

}
