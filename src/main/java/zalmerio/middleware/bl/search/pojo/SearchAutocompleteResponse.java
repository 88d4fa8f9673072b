package zalmerio.middleware.bl.search.pojo;

/**
 * Autocomplete answer for a typed query: the query as typed, the suggestions, the data values
 * behind them, and the autocomplete state strings ("in autocomplete", "autocomplete middle") the
 * client passes back on its next request. Fields stay null when there is nothing to send.
 */
public class SearchAutocompleteResponse {
    private String query;
    private String[] suggestions;
    private String[] data;
    private String inAutocomplete;
    private String autocompleteMiddle;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String[] getSuggestions() {
        return suggestions;
    }

    public void setSuggestions(String[] suggestions) {
        this.suggestions = suggestions;
    }

    public String[] getData() {
        return data;
    }

    public void setData(String[] data) {
        this.data = data;
    }

    public String getInAutocomplete() {
        return inAutocomplete;
    }

    public void setInAutocomplete(String inAutocomplete) {
        this.inAutocomplete = inAutocomplete;
    }

    public String getAutocompleteMiddle() {
        return autocompleteMiddle;
    }

    public void setAutocompleteMiddle(String autocompleteMiddle) {
        this.autocompleteMiddle = autocompleteMiddle;
    }
}
