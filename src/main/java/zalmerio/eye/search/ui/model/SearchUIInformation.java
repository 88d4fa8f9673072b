/*
 * Holds paging and fetch settings for a UI data model through plain getters and setters. Defaults
 * are 25 records per page, up to 10 paging links and newest-first sorting. The page count and
 * fetch limit both start at -1.
 */
package zalmerio.eye.search.ui.model;

public class SearchUIInformation {

    protected int recordsPerPage = 25;

    protected int maxPagingLinks = 10;

    protected int numberOfPages = -1;

    protected long maxRecordsToFetch = -1;

    protected boolean sortFromNewestToOldest = true;

    public int getRecordsPerPage() {
        return recordsPerPage;
    }

    public void setRecordsPerPage(int recordsPerPage) {
        this.recordsPerPage = recordsPerPage;
    }

    public int getMaxPagingLinks() {
        return maxPagingLinks;
    }

    public void setMaxPagingLinks(int maxPagingLinks) {
        this.maxPagingLinks = maxPagingLinks;
    }

    public int getNumberOfPages() {
        return numberOfPages;
    }

    public void setNumberOfPages(int numberOfPages) {
        this.numberOfPages = numberOfPages;
    }

    public long getMaxRecordsToFetch() {
        return maxRecordsToFetch;
    }

    public void setMaxRecordsToFetch(long maxRecordsToFetch) {
        this.maxRecordsToFetch = maxRecordsToFetch;
    }

    public boolean isSortFromNewestToOldest() {
        return sortFromNewestToOldest;
    }

    public void setSortFromNewestToOldest(boolean sortFromNewestToOldest) {
        this.sortFromNewestToOldest = sortFromNewestToOldest;
    }

}
