/*
 * Carries the inputs for one call to a builder's createModuleConfsForSavedSearch: the saved
 * search, the raw JSON template of one conf type, the common placeholder replacements, the
 * starting priority index and the saved search's parsed complex query. ModuleConfHelper fills one
 * of these per conf type for each saved search.
 */
package zalmerio.eye.search.savedsearch.data.computation.conf;

import java.util.Map;

import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.query.ComplexSearchQuery;

public class BuildModuleConfsRequest {
    protected SavedSearch savedSearch;
    protected String moduleTemplateAsString;
    protected Map<String, String> replacement;
    /**
     * Holds only the starting value. The builder counts up from it in a local variable, so this
     * field itself is not changed.
     */
    int priorityIndex;
    ComplexSearchQuery complexQueryForSavedSearch;


    public SavedSearch getSavedSearch() {
        return savedSearch;
    }

    public void setSavedSearch(SavedSearch savedSearch) {
        this.savedSearch = savedSearch;
    }

    public String getModuleTemplateAsString() {
        return moduleTemplateAsString;
    }

    public void setModuleTemplateAsString(String moduleTemplateAsString) {
        this.moduleTemplateAsString = moduleTemplateAsString;
    }

    public Map<String, String> getReplacement() {
        return replacement;
    }

    public void setReplacement(Map<String, String> replacement) {
        this.replacement = replacement;
    }

    public void setPriorityIndex(int priorityIndex) {
        this.priorityIndex = priorityIndex;
    }

    public int getPriorityIndex() {
        return priorityIndex;
    }

    public ComplexSearchQuery getComplexQueryForSavedSearch() {
        return complexQueryForSavedSearch;
    }

    public void setComplexQueryForSavedSearch(ComplexSearchQuery complexQueryForSavedSearch) {
        this.complexQueryForSavedSearch = complexQueryForSavedSearch;
    }
}
