/*
 * Serializable carrier for a direct search call: the query text, a fixed interval string, a record
 * limit, a size limit and a map of extra parameters. The limits are ints that default to 0 and are
 * not checked here.
 */
package zalmerio.middleware.bl.search.pojo;

import java.io.Serializable;
import java.util.Map;

public class DirectSearchAPIRequest implements Serializable {

    /**
     * Fixed, so serialized instances keep matching when fields change; change it only to break
     * compatibility on purpose.
     */
    private static final long serialVersionUID = -6243821067117962226L;
    protected String searchQuery;
    protected String fixedInterval;
    protected int maxNumOfRecords;
    protected int maxSizeInMb;
    /**
     * Declared as Map with Object values, so serialization succeeds only when the actual map and
     * its values are themselves serializable.
     */
    protected Map<String, Object> params;

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public String getFixedInterval() {
        return fixedInterval;
    }

    public void setFixedInterval(String fixedInterval) {
        this.fixedInterval = fixedInterval;
    }

    public int getMaxNumOfRecords() {
        return maxNumOfRecords;
    }

    public void setMaxNumOfRecords(int maxNumOfRecords) {
        this.maxNumOfRecords = maxNumOfRecords;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public int getMaxSizeInMb() {
        return maxSizeInMb;
    }

    public void setMaxSizeInMb(int maxSizeInMb) {
        this.maxSizeInMb = maxSizeInMb;
    }
}
