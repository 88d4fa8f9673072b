package zalmerio.middleware.bl.search.pojo;

/**
 * What a shared link to a search is made of: the application's base URL, the URL-encoded query
 * and its time range in epoch milliseconds, unless it covers all data.
 */
public class ShareSearchResponse {

    private String url;
    private String query;
    private boolean allData;
    private long startTime = -1;
    private long endTime = -1;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public boolean isAllData() {
        return allData;
    }

    public void setAllData(boolean allData) {
        this.allData = allData;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
