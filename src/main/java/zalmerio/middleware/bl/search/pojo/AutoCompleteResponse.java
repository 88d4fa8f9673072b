/*
 * Holds an autocomplete result: the search term, two display forms of it and the completions, each
 * stored as given.
 */
package zalmerio.middleware.bl.search.pojo;

public class AutoCompleteResponse {
    private String searchTerm;
    private String fancySearchTerm;
    /**
     * Set on its own; nothing here derives it from fancySearchTerm or keeps the two in step.
     */
    private String fancySearchTermSingleLine;
    /**
     * Typed as Object, so any structure fits; whoever reads it must know the concrete type the
     * producer stored.
     */
    private Object autoCompletions;

    public Object getAutoCompletions() {
        return autoCompletions;
    }

    public void setAutoCompletions(Object autoCompletions) {
        this.autoCompletions = autoCompletions;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public String getFancySearchTerm() {
        return fancySearchTerm;
    }

    public void setFancySearchTerm(String fancySearchTerm) {
        this.fancySearchTerm = fancySearchTerm;
    }

    public String getFancySearchTermSingleLine() {
        return fancySearchTermSingleLine;
    }

    public void setFancySearchTermSingleLine(String fancySearchTermSingleLine) {
        this.fancySearchTermSingleLine = fancySearchTermSingleLine;
    }
}
