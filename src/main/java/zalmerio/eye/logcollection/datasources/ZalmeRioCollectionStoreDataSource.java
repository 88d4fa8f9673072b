/*
 * Adapts a StoreDataSource held by the linear collection base into collection packets.
 * getNextPacket turns each DataSourceResult into a StringDataPacket that carries the value, a
 * CollectionDataRef, a position, the source and a length. The store is looked up on demand through
 * getStoreDataSource, which yields null when the wrapped source is of another kind, so the methods
 * that use it check for null first. update runs the base update, then hands the request's first
 * DateFilter to the store so later reads are filtered by it. getDelta and getDataRefPosition turn
 * a stored reference back into a position in the store.
 */
package zalmerio.eye.logcollection.datasources;

import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.data.StringDataPacket;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

import java.util.List;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.logcollection.adapters.CollectionDataRef;

public class ZalmeRioCollectionStoreDataSource extends ZalmeRioCollectionLinearDataSource {

    /**
     * Only stored and returned through the accessors below; no method in this class reads it.
     */
    protected String logRecPattern = null;

    public ZalmeRioCollectionStoreDataSource() {

    }

    public ZalmeRioCollectionStoreDataSource(LinearDataSource lds) {
        super(lds);
    }

    /**
     * Returns null both when no source is set and when the wrapped source is not a
     * StoreDataSource, so every caller must handle null.
     */
    public StoreDataSource getStoreDataSource() {
        LinearDataSource ds;
        if ((ds = getDataSource()) != null && ds instanceof StoreDataSource) {
            return (StoreDataSource) ds;
        }
        return null;
    }

    @Override
    public DataPacket getNextPacket(LinearDataSource ds, DataSourceResult dsr) {
        // A null result means there is nothing to read, so the caller gets null rather than an
        // empty packet.
        if (dsr == null) {
            return null;
        }

        DataPacket dp = new StringDataPacket();
        dp.setData(dsr.getValue());

        CollectionDataRef ref = new CollectionDataRef(dsr.getDataReference());
        dp.setRef(ref);
        // Position and length come from the inherited helpers, which receive both the source and
        // the current result.
        dp.setPosition(getPosition(ds, dsr));
        dp.setSource(ds);
        dp.setLength(getLength(dsr));

        return dp;
    }

    @Override
    protected FileLocationInfoQuery createFileLocationInfoQuery() {
        FileLocationInfoQuery q = super.createFileLocationInfoQuery();
        StoreDataSource storeDs = getStoreDataSource();
        if (storeDs != null) {
            q.setFileName(storeDs.getName());
        }

        return q;
    }

    @Override
    public void updateLastModified() {

    }

    public String getLogRecPattern() {
        return logRecPattern;
    }

    public void setLogRecPattern(String logRecPattern) {
        this.logRecPattern = logRecPattern;
    }

    @Override
    public boolean isConnected() {
        StoreDataSource storeDs = getStoreDataSource();
        return (storeDs != null && storeDs.getSize() > 0);
    }

    @Override
    public void update(boolean checkIfUpdated, ZalmerioCollectionDsRequest request) {
        // The base update runs first, and the date filter is set on the store afterwards.
        super.update(checkIfUpdated, request);

        StoreDataSource storeDs = getStoreDataSource();

        if (storeDs != null) {
            FilterCollection filterCollection = (request != null ? request.getFilterCollection() : null);

            if (filterCollection != null) {
                // Only the first filter registered under the name "DateFilter" is used and any
                // later ones are ignored; the cast expects entries under that name to be
                // DateFilter instances.
                List dateFilters = filterCollection.getByName("DateFilter");

                if (dateFilters != null && dateFilters.size() > 0) {
                    DateFilter dateFilter = (DateFilter) dateFilters.get(0);

                    storeDs.setDateFilter(dateFilter);
                }
            }
        }
    }
    
    /**
     * Returns -1 unless the source is a StoreDataSource and the reference is a
     * StoreFileDataReference; otherwise the store computes the reference's position with the flag
     * true, where getDataRefPosition passes false.
     */
    public long getDelta(DataSource ds, DataReference lastRef) {
        if (ds instanceof StoreDataSource && lastRef instanceof StoreFileDataReference) {
            StoreDataSource sds = (StoreDataSource) ds;
            StoreFileDataReference storeRef = (StoreFileDataReference) lastRef;

            if (sds != null && storeRef != null) {
                return sds.getRefPosition(storeRef, true);            
            }
        }

        return -1;
    }

    /**
     * Same type checks and the same -1 fallback as getDelta, but getRefPosition is called with
     * false.
     */
    public long getDataRefPosition(DataSource ds, DataReference lastRef) {
        if (ds instanceof StoreDataSource && lastRef instanceof StoreFileDataReference) {
            StoreDataSource sds = (StoreDataSource) ds;
            StoreFileDataReference storeRef = (StoreFileDataReference) lastRef;

            if (sds != null && storeRef != null) {
                return sds.getRefPosition(storeRef, false);            
            }
        }

        return -1;
    }

}
