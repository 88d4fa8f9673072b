/*
 * Copies a saved search field by field between the SavedSearch domain object and the
 * SavedSearchPojo bean, and clones a SavedSearch by converting it to a pojo and back. The pojo's
 * timeRange corresponds to SavedSearch's fixedInterval. The pojo's saveSearchType is not copied in
 * either direction.
 */
package zalmerio.eye.search.savedsearch;

import zalmerio.eye.search.SavedSearch;

public class SavedSearchBuilder {

    /**
     * Visibility is read through the pojo's getVisibility, so the SavedSearch receives the display
     * form, with "Everyone" substituted when that form is empty, not the raw stored value.
     */
    public static SavedSearch convertFromPojoToSavedSearch(SavedSearchPojo savedSearchPojo) {
        SavedSearch savedSearch = new SavedSearch();
        savedSearch.setSearchTerm(savedSearchPojo.getSearchTerm());
        savedSearch.setSeverity(savedSearchPojo.getSeverity());
        savedSearch.setVisibility(savedSearchPojo.getVisibility());
        savedSearch.setId(savedSearchPojo.getId());
        savedSearch.setName(savedSearchPojo.getName());
        savedSearch.setType(savedSearchPojo.getType());
        savedSearch.setUser(savedSearchPojo.getUser());
        // The pojo's timeRange field becomes the domain object's fixed interval.
        savedSearch.setFixedInterval(savedSearchPojo.getTimeRange());
        savedSearch.setCollectionPolicy(savedSearchPojo.getCollectionPolicy());
        savedSearch.setGenerateData(savedSearchPojo.isGenerateData());
        savedSearch.setGenerateResults(savedSearchPojo.isGenerateResults());
        savedSearch.setDescription(savedSearchPojo.getDescription());
        savedSearch.setGenerateAggregations(savedSearchPojo.isGenerateAggregations());
        savedSearch.setDataGenerationInterval(savedSearchPojo.getDataGenerationInterval());
        savedSearch.setSelectedTimeIntervals(savedSearchPojo.getSelectedTimeIntervals());
        savedSearch.setEnabled(savedSearchPojo.isEnabled());
        savedSearch.setAppContext(savedSearchPojo.getAppContext());
       
        return savedSearch;
    }

    /**
     * Passing visibility through the pojo's setter turns any case of "Everyone" into a stored
     * null.
     */
    public static SavedSearchPojo convertFromSavedSearchToPojo(SavedSearch savedSearch) {
        SavedSearchPojo savedSearchPojo = new SavedSearchPojo();
        savedSearchPojo.setId(savedSearch.getId());
        savedSearchPojo.setSearchTerm(savedSearch.getSearchTerm());
        savedSearchPojo.setSeverity(savedSearch.getSeverity());
        savedSearchPojo.setVisibility(savedSearch.getVisibility());
        savedSearchPojo.setType(savedSearch.getType());
        savedSearchPojo.setTimeRange(savedSearch.getFixedInterval());
        savedSearchPojo.setName(savedSearch.getName());
        savedSearchPojo.setUser(savedSearch.getUser());
        savedSearchPojo.setCollectionPolicy(savedSearch.getCollectionPolicy());
        savedSearchPojo.setDescription(savedSearch.getDescription());
        savedSearchPojo.setGenerateData(savedSearch.isGenerateData());
        savedSearchPojo.setGenerateResults(savedSearch.isGenerateResults());
        savedSearchPojo.setGenerateAggregations(savedSearch.isGenerateAggregations());
        savedSearchPojo.setDataGenerationInterval(savedSearch.getDataGenerationInterval());
        savedSearchPojo.setSelectedTimeIntervals(savedSearch.getSelectedTimeIntervals());
        savedSearchPojo.setEnabled(savedSearch.isEnabled());
        savedSearchPojo.setAppContext(savedSearch.getAppContext());
        return savedSearchPojo;
    }

    /**
     * The clone goes through both visibility conversions. Example: visibility "EVERYONE" is stored
     * as null on the pojo and comes back as whatever the display lookup gives for null, or
     * "Everyone" if that is empty.
     */
    public static SavedSearch cloneSavedSearch(SavedSearch savedSearch) {
        SavedSearchPojo savedSearchPojo = convertFromSavedSearchToPojo(savedSearch);
        return convertFromPojoToSavedSearch(savedSearchPojo);
    }

}
