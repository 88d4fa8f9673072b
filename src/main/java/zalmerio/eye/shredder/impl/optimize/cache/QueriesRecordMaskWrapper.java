package zalmerio.eye.shredder.impl.optimize.cache;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.shredder.impl.optimize.QueryOptimizerUtil;

/**
 * Cache key of a query optimizer: a set of queries over one record mask. The queries are compared
 * as a set, in any order, together with the key of the log's mask (see
 * QueryOptimizerUtil.getKeyForMask), so logs sharing a mask and the same queries share entries.
 * Without a log the mask key is null.
 */
public class QueriesRecordMaskWrapper {

    protected final Set<String> queries;

    protected final String keyForMask;

    public QueriesRecordMaskWrapper(Collection<String> queries, LogBrowsingManager lbm) {
        // Copied, so later changes to the caller's collection do not change the key.
        this.queries = queries == null ? Collections.<String>emptySet() : new HashSet<String>(queries);
        this.keyForMask = lbm == null ? null : QueryOptimizerUtil.getKeyForMask(lbm);
    }

    public Set<String> getQueries() {
        return queries;
    }

    public String getKeyForMask() {
        return keyForMask;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof QueriesRecordMaskWrapper)) {
            return false;
        }
        QueriesRecordMaskWrapper other = (QueriesRecordMaskWrapper) obj;
        return Objects.equals(queries, other.queries) && Objects.equals(keyForMask, other.keyForMask);
    }

    @Override
    public int hashCode() {
        return Objects.hash(queries, keyForMask);
    }
}
