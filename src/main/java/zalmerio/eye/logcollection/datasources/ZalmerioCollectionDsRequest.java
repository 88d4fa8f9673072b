/*
 * Carries the inputs of one update request: a last-modified time, a filter collection and the data
 * source metadata seen last time. The store data source reads its DateFilter from the filter
 * collection during update.
 */
package zalmerio.eye.logcollection.datasources;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.source.meta.DataSourceMetaData;

public class ZalmerioCollectionDsRequest {

    /**
     * Starts at -1 until a time is set.
     */
    protected long lastModified = -1;
    protected FilterCollection filterCollection = null;
    protected DataSourceMetaData lastDsMetaData = null;

    public DataSourceMetaData getLastDsMetaData() {
        return lastDsMetaData;
    }

    public void setLastDsMetaData(DataSourceMetaData lastDsMetaData) {
        this.lastDsMetaData = lastDsMetaData;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public FilterCollection getFilterCollection() {
        return filterCollection;
    }

    public void setFilterCollection(FilterCollection filterCollection) {
        this.filterCollection = filterCollection;
    }
}
