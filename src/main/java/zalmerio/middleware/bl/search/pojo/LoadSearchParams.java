package zalmerio.middleware.bl.search.pojo;

/**
 * Parameters for loading a search model from a query: the query, its time frame (-1 when not
 * given), or all data, the requester type (0 lets the loader choose) and whether cached results
 * must match the requested times.
 */
public class LoadSearchParams extends CommonSearchParams {

    protected String query;
    protected long startTime = -1;
    protected long endTime = -1;
    protected boolean allData = false;
    protected int requesterType = 0;
    protected boolean validateCacheTimes = false;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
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

    public boolean isAllData() {
        return allData;
    }

    public void setAllData(boolean allData) {
        this.allData = allData;
    }

    public int getRequesterType() {
        return requesterType;
    }

    public void setRequesterType(int requesterType) {
        this.requesterType = requesterType;
    }

    public boolean isValidateCacheTimes() {
        return validateCacheTimes;
    }

    public void setValidateCacheTimes(boolean validateCacheTimes) {
        this.validateCacheTimes = validateCacheTimes;
    }
}
