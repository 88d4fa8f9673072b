/*
 * Pairs a search term with its fancy form. The no-argument constructor leaves both null, and the
 * other constructor sets both.
 */
package zalmerio.middleware.bl.search.pojo;

public class SearchHistoryItem {

    public SearchHistoryItem() {
    }

    public SearchHistoryItem(String searchTerm, String fancySearchTerm) {
        this.searchTerm = searchTerm;
        this.fancySearchTerm = fancySearchTerm;
    }

    /**
     * These fields are declared after the constructors, which changes nothing here because neither
     * field has an initializer.
     */
    private String searchTerm;
    private String fancySearchTerm;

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
}
