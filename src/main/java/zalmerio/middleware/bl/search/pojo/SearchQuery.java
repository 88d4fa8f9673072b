/*
 * Pairs a raw search term with its fancy form; both are set together when the object is built and
 * can later be replaced one at a time.
 */
package zalmerio.middleware.bl.search.pojo;

public class SearchQuery {
    private String searchTerm;
    private String fancySearchTerm;

    /**
     * This is the only constructor, so every instance starts with both terms supplied, even if
     * they are null.
     */
    public SearchQuery(String searchTerm,String fancySearchTerm) {
        this.searchTerm = searchTerm;
        this.fancySearchTerm = fancySearchTerm;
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
}
