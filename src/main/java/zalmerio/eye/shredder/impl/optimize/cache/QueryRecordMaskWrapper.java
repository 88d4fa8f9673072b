package zalmerio.eye.shredder.impl.optimize.cache;

import java.util.Objects;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.shredder.impl.optimize.QueryOptimizerUtil;

/**
 * Cache key of the search terms of a query over one record mask: the query text and the key of
 * the log's mask (see QueryOptimizerUtil.getKeyForMask), so logs sharing a mask share entries.
 * Without a log the mask key is null.
 */
public class QueryRecordMaskWrapper {

    protected final String query;

    protected final String keyForMask;

    public QueryRecordMaskWrapper(String query, LogBrowsingManager lbm) {
        this.query = query;
        this.keyForMask = lbm == null ? null : QueryOptimizerUtil.getKeyForMask(lbm);
    }

    public String getQuery() {
        return query;
    }

    public String getKeyForMask() {
        return keyForMask;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof QueryRecordMaskWrapper)) {
            return false;
        }
        QueryRecordMaskWrapper other = (QueryRecordMaskWrapper) obj;
        return Objects.equals(query, other.query) && Objects.equals(keyForMask, other.keyForMask);
    }

    @Override
    public int hashCode() {
        return Objects.hash(query, keyForMask);
    }
}
