/*
 * Serializable holder for a simple search: the search string and its original text, a per-source
 * query map, the whole-search query, sets of ignored and empty sources, saved search names, a
 * sources flag and error details. Jackson treats a property as ignored when any of its accessors
 * carries @JsonIgnore. Because of this, only searchString, searchOrigString and savedSearches take
 * part in JSON. Java serialization still covers every non-transient field.
 */
package zalmerio.eye.search.query;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import zalmerio.eye.search.query.parser.DataSearchQueryParsingInfo;

public class DataSearchQuery implements Serializable {
    /**
     * Fixed so Java serialization keeps matching; changing it makes instances serialized earlier
     * fail to deserialize.
     */
    private static final long serialVersionUID = -5500682142086550978L;
    /**
     * Both strings default to empty rather than null, so getParsingInfo on a new instance passes
     * "".
     */
    protected String searchString = "";
    protected String searchOrigString = "";

    /**
     * Stays null until set, so callers must check for null before reading the map.
     */
    @JsonIgnore
    protected HashMap<String, String> sourcesToQueries = null;
    @JsonIgnore
    protected String allQuery = null;
    /**
     * Both source sets start empty, but their setters accept null, so that can change.
     */
    @JsonIgnore
    protected Set<String> ignoreSources = new HashSet<>();
    @JsonIgnore
    protected Set<String> emptySources = new HashSet<>();
    /**
     * Null by default; hasSavedSearches treats null and empty alike.
     */
    protected Set<String> savedSearches = null;
    @JsonIgnore
    protected boolean usingSources = false;
    @JsonIgnore
    protected String errorTitle = null;
    @JsonIgnore
    protected String errorMessage = null;
    @JsonIgnore
    protected String errorQuery = null;

    public boolean hasSavedSearches() {
        return savedSearches != null && !savedSearches.isEmpty();
    }

    /**
     * Only searchString feeds the parsing info; the source, saved-search and error fields play no
     * part.
     */
    public DataSearchQueryParsingInfo getParsingInfo() {
        return DataSearchQueryParsingInfo
                .builder()
                .setSimpleSearchQuery(searchString)
                .build();
    }

    // SETTERS ---------------------------------------------------------------------------

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public void setSearchOrigString(String searchOrigString) {
        this.searchOrigString = searchOrigString;
    }

    @JsonIgnore
    public void setSourcesToQueries(HashMap<String, String> sourcesToQueries) {
        this.sourcesToQueries = sourcesToQueries;
    }

    @JsonIgnore
    public void setAllQuery(String allQuery) {
        this.allQuery = allQuery;
    }

    @JsonIgnore
    public void setIgnoreSources(Set<String> ignoreSources) {
        // The caller's set is kept as is, not copied, so later changes made by the caller show
        // through here.
        this.ignoreSources = ignoreSources;
    }

    @JsonIgnore
    public void setEmptySources(Set<String> emptySources) {
        this.emptySources = emptySources;
    }

    public void setSavedSearches(Set<String> savedSearches) {
        this.savedSearches = savedSearches;
    }

    @JsonIgnore
    public void setUsingSources(boolean usingSources) {
        this.usingSources = usingSources;
    }

    @JsonIgnore
    public void setErrorTitle(String errorTitle) {
        this.errorTitle = errorTitle;
    }

    @JsonIgnore
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @JsonIgnore
    public void setErrorQuery(String errorQuery) {
        this.errorQuery = errorQuery;
    }

    // GETTERS ---------------------------------------------------------------------------

    public String getSearchString() {
        return searchString;
    }

    public String getSearchOrigString() {
        return searchOrigString;
    }

    public HashMap<String, String> getSourcesToQueries() {
        return sourcesToQueries;
    }

    public String getAllQuery() {
        return allQuery;
    }

    /**
     * Returns the stored set itself, so changes made through it alter this query's state.
     */
    public Set<String> getIgnoreSources() {
        return ignoreSources;
    }

    public Set<String> getEmptySources() {
        return emptySources;
    }

    public Set<String> getSavedSearches() {
        return savedSearches;
    }

    public boolean isUsingSources() {
        return this.usingSources;
    }

    public String getErrorTitle() {
        return this.errorTitle;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public String getErrorQuery() {
        return this.errorQuery;
    }
}
