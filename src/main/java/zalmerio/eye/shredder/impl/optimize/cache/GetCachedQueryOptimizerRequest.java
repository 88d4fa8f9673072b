package zalmerio.eye.shredder.impl.optimize.cache;

import java.util.Collection;

/**
 * Request of QueryOptimizerCache.getCachedQueryOptimizer: the queries to optimize and the id of
 * the log they run on.
 */
public class GetCachedQueryOptimizerRequest {

    protected Collection<String> queries;

    protected String logId;

    public GetCachedQueryOptimizerRequest(Collection<String> queries, String logId) {
        this.queries = queries;
        this.logId = logId;
    }

    public Collection<String> getQueries() {
        return queries;
    }

    public void setQueries(Collection<String> queries) {
        this.queries = queries;
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }
}
