/*
 * Holds the before and after name, search term and collection policy of a saved search, together
 * with its id and user context, as a plain mutable holder. Nothing here checks or compares the
 * values.
 */
package zalmerio.eye.search.savedsearch.core;

import zalmerio.eye.site.UserContext;

public class SavedSearchDataUpdateRequest {
    protected UserContext userContext;
    protected String savedSearchId;
    /**
     * The orig and new fields pair up by property: name, search term and collection policy.
     */
    protected String origName;
    protected String origSearchTerm;
    protected String origCollectionPolicy;
    protected String newName;
    protected String newSearchTerm;
    protected String newCollectionPolicy;

    /**
     * Arguments come in orig/new pairs per property: name first, then search term, then collection
     * policy. This is not the order in which the fields are declared. Because all six are Strings,
     * swapping two of them still compiles without error.
     */
    public SavedSearchDataUpdateRequest(UserContext userContext, String savedSearchId, String origName, String newName, String origSearchTerm, String newSearchTerm, String origCollectionPolicy, String newCollectionPolicy) {
        this.userContext = userContext;
        this.savedSearchId = savedSearchId;
        this.origName = origName;
        this.origSearchTerm = origSearchTerm;
        this.origCollectionPolicy = origCollectionPolicy;
        this.newName = newName;
        this.newSearchTerm = newSearchTerm;
        this.newCollectionPolicy = newCollectionPolicy;
    }

    /**
     * The getters and setters below read and write the fields directly, with no copying or
     * validation.
     */
    public UserContext getUserContext() {
        return userContext;
    }

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public String getSavedSearchId() {
        return savedSearchId;
    }

    public void setSavedSearchId(String savedSearchId) {
        this.savedSearchId = savedSearchId;
    }

    public String getOrigName() {
        return origName;
    }

    public void setOrigName(String origName) {
        this.origName = origName;
    }

    public String getOrigSearchTerm() {
        return origSearchTerm;
    }

    public void setOrigSearchTerm(String origSearchTerm) {
        this.origSearchTerm = origSearchTerm;
    }

    public String getOrigCollectionPolicy() {
        return origCollectionPolicy;
    }

    public void setOrigCollectionPolicy(String origCollectionPolicy) {
        this.origCollectionPolicy = origCollectionPolicy;
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    public String getNewSearchTerm() {
        return newSearchTerm;
    }

    public void setNewSearchTerm(String newSearchTerm) {
        this.newSearchTerm = newSearchTerm;
    }

    public String getNewCollectionPolicy() {
        return newCollectionPolicy;
    }

    public void setNewCollectionPolicy(String newCollectionPolicy) {
        this.newCollectionPolicy = newCollectionPolicy;
    }

}
