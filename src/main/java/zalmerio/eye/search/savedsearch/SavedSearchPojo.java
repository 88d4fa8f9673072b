/*
 * Bean form of a saved search used by Jackson. Unknown JSON properties are ignored when reading.
 * Every accessor plainly reads or writes its field except those for visibility: any case of
 * "Everyone" is stored as null, getVisibility returns the display form or "Everyone" when that
 * form is empty, and getFullVisibility returns the raw stored value. Because getFullVisibility is
 * excluded from JSON, only the display form of visibility is serialized.
 */
package zalmerio.eye.search.savedsearch;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.util.StringUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SavedSearchPojo {

    protected static final long serialVersionUID = -232772170994167911L;
    protected String searchTerm;
    protected String timeRange;
    protected String severity;
    protected String appContext;

    protected String visibility;
    /**
     * Not copied by SavedSearchBuilder, so it is lost when converting to SavedSearch and back.
     */
    protected String saveSearchType;
    protected String id;
    protected String type;
    protected String name;
    protected String user;
    protected String collectionPolicy;
    protected boolean enabled;

    protected boolean generateData;
    protected boolean generateResults;
    protected boolean generateAggregations;
    protected String dataGenerationInterval;
    /**
     * The setter keeps the list it receives, and the getter returns that same list.
     */
    protected List<String> selectedTimeIntervals;
    protected String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public String getTimeRange() {
        return timeRange;
    }

    public void setTimeRange(String timeRange) {
        this.timeRange = timeRange;
    }

    public String getSaveSearchType() {
        return saveSearchType;
    }

    public void setSaveSearchType(String saveSearchType) {
        this.saveSearchType = saveSearchType;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    /**
     * Excluded from JSON, so the raw value, null for "Everyone", never appears in serialized
     * output.
     */
    @JsonIgnore
    public String getFullVisibility() {
        return visibility;
    }

    /**
     * Any result that StringUtil.isEmpty treats as empty becomes "Everyone", so this getter never
     * returns an empty value. Example: after setVisibility("everyone") the field is null, and this
     * returns "Everyone" whenever the display lookup for null is empty.
     */
    public String getVisibility() {
        String res = SavedSearch.getVisibilityDisplay(visibility);
        if (StringUtil.isEmpty(res)) {
            return "Everyone";
        }
        return res;
    }

    public void setVisibility(String visibility) {
        // The comparison ignores case, so "Everyone", "everyone" and "EVERYONE" are all stored as
        // null, and getFullVisibility then returns null.
        if (visibility != null && visibility.equalsIgnoreCase("Everyone")) {
            visibility = null;
        }
        this.visibility = visibility;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getCollectionPolicy() {
        return collectionPolicy;
    }

    public void setCollectionPolicy(String collectionPolicy) {
        this.collectionPolicy = collectionPolicy;
    }

    public boolean isGenerateData() {
        return generateData;
    }

    public void setGenerateData(boolean generateData) {
        this.generateData = generateData;
    }

    public boolean isGenerateResults() {
        return generateResults;
    }

    public void setGenerateResults(boolean generateResults) {
        this.generateResults = generateResults;
    }

    public boolean isGenerateAggregations() {
        return generateAggregations;
    }

    public void setGenerateAggregations(boolean generateAggregations) {
        this.generateAggregations = generateAggregations;
    }

    public String getDataGenerationInterval() {
        return dataGenerationInterval;
    }

    public void setDataGenerationInterval(String dataGenerationInterval) {
        this.dataGenerationInterval = dataGenerationInterval;
    }

    public List<String> getSelectedTimeIntervals() {
        return selectedTimeIntervals;
    }

    public void setSelectedTimeIntervals(List<String> selectedTimeIntervals) {
        this.selectedTimeIntervals = selectedTimeIntervals;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAppContext() {
        return appContext;
    }

    public void setAppContext(String appContext) {
        this.appContext = appContext;
    }

}
