/*
 * A QueryFilter that accepts every record and does nothing on update, so a match-all query needs
 * no parsing or indexing.
 */
package zalmerio.eye.shredder.impl.optimize.cache;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.filters.QueryFilter;

public class AlwaysAcceptQueryFilter extends QueryFilter {
    private static final long serialVersionUID = -4498840255116369912L;

    public AlwaysAcceptQueryFilter() {
        super();
    }

    /**
     * Both arguments are ignored and no query is set here.
     */
    public AlwaysAcceptQueryFilter(Indexing indexing, int colInd) {
    }

    public AlwaysAcceptQueryFilter(String query, Indexing indexing) {
        setQuery(query);
    }

    @Override
    public void updateFilter() {
    }

    @Override
    public boolean isRecordAccepted(Record record) {
        return true;
    }
}
