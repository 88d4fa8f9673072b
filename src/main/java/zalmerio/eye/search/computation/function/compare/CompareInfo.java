/*
 * Keeps the settings and lazily resolved state of one compare function: its output columns, the
 * queries that name an event's set, an optional column to compare by, and whether default mode is
 * on. The compare-value query starts null and is set once the first event's meta is known. Cloning
 * is shallow, so a clone shares the arrays and query objects with its source.
 */
package zalmerio.eye.search.computation.function.compare;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;

public class CompareInfo implements Cloneable {
    protected SearchComputationColumnInfo[] columnsInfo;
    protected String                        fromKey                          = null;
    protected String                        toKey                            = null;
    protected SearchDataMetaQuery[]         representativeColumnMetaQueries  = null;
    /**
     * Names a column to compare by; it is used only when the event's meta contains it.
     */
    protected String                        byColumnKey;
    //	will be calculated at the first event
    protected SearchDataMetaQuery           compareValueColumnMetaQuery      = null;
    /**
     * Set by the constructor when the only representative column is the configured default key.
     */
    protected boolean                       isUsingDefaultSetRepresentative  = false;

    public SearchComputationColumnInfo[] getColumnsInfo() {
        return this.columnsInfo;
    }

    public void setColumnsInfo(SearchComputationColumnInfo[] columnsInfo) {
        this.columnsInfo = columnsInfo;
    }

    public String getFromKey() {
        return this.fromKey;
    }

    public void setFromKey(String fromKey) {
        this.fromKey = fromKey;
    }

    public String getToKey() {
        return this.toKey;
    }

    public void setToKey(String toKey) {
        this.toKey = toKey;
    }

    public SearchDataMetaQuery[] getRepresentativeColumnMetaQueries() {
        return this.representativeColumnMetaQueries;
    }

    public void setRepresentativeColumnMetaQueries(SearchDataMetaQuery[] representativeColumnMetaQueries) {
        this.representativeColumnMetaQueries = representativeColumnMetaQueries;
    }

    public String getByColumnKey() {
        return this.byColumnKey;
    }

    public void setByColumnKey(String byColumnKey) {
        this.byColumnKey = byColumnKey;
    }

    public SearchDataMetaQuery getCompareValueColumnMetaQuery() {
        return this.compareValueColumnMetaQuery;
    }

    public void setCompareValueColumnMetaQuery(SearchDataMetaQuery compareValueColumnMetaQuery) {
        this.compareValueColumnMetaQuery = compareValueColumnMetaQuery;
    }

    public boolean isUsingDefaultSetRepresentative() {
        return this.isUsingDefaultSetRepresentative;
    }

    public void setUsingDefaultSetRepresentative(boolean usingDefaultSetRepresentative) {
        this.isUsingDefaultSetRepresentative = usingDefaultSetRepresentative;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies field references only, so arrays such as columnsInfo stay shared.
        return (CompareInfo)super.clone();
    }
}
