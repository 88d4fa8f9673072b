/*
 * Adapts an online database source to the collection framework. It finds the OnlineDBDataSource
 * behind the linear source and takes the size to collect from that source's count up to a
 * reference. Each fetched result is wrapped in an object-array packet, and output is named after
 * the table in the source's query. Packet position is fixed at -1 and last-modified updates do
 * nothing. Connection state comes from the source's DB media.
 */
package zalmerio.eye.logcollection.datasources;

import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.logcollection.adapters.CollectionDataRef;
import zalmerio.eye.logcollection.data.ObjectArrDataPacket;
import zalmerio.eye.media.db.DBMedia;

public class ZalmeRioCollectionDBOnlineDataSource extends ZalmeRioCollectionLinearDataSource {
    
    public static final String ONLINE_DB_TYPE = "onlineDB";
    /**
     * Used as the output file name when the query yields a null or empty table name.
     */
    public static final String DEFAULT_TABLE_NAME = "dbTable";

    /**
     * Returns null when no source is attached or it is of another type. Every method in this class
     * that calls it checks for null before use.
     */
    public OnlineDBDataSource getOnlineDBDataSource() {
        LinearDataSource ds = null;
        if ( ((ds = getDataSource()) != null) && (ds instanceof OnlineDBDataSource) ) {
            return (OnlineDBDataSource) ds;
        }
        return null;
    }
    
    /**
     * Gives 0 when no online DB source is attached. Otherwise it gives the source's count for
     * maxRef, with null as the second argument.
     */
    public long getSizeToCollect(DataReference maxRef, long metaDataSize) {
        long result = 0;
        OnlineDBDataSource ds = getOnlineDBDataSource();
        if (ds != null) {
            result = ds.count(maxRef, null);
        }
        return result;
    }
    
    /**
     * A null result gives a null packet. The packet's reference wraps the result's reference, its
     * position is always -1 from getPosition below, and its length comes from getLength.
     */
    public DataPacket getNextPacket(LinearDataSource ds, DataSourceResult dsr) {
        
        if (dsr == null) {
            return null;
        }
        
        DataPacket dp = new ObjectArrDataPacket();
        dp.setData(dsr.getValue());
        CollectionDataRef ref = new CollectionDataRef(dsr.getDataReference());
        dp.setRef(ref);
        dp.setPosition(getPosition(ds, dsr));
        dp.setSource(ds);
        dp.setLength(getLength(dsr));
        
        return dp;
    }
            
    protected DataSourceResult updateDataSourceResult(DataSourceResult dsr) {
        return updateDataSourceResultFromFieldsValue(dsr);
    }
    
    public long getPosition(DataSource ds, DataSourceResult dsr) {
        return -1;
    }
    
    /**
     * Starts from the base query, which is stamped with the current time, then sets the file name.
     * The name is the query's table name trimmed, or DEFAULT_TABLE_NAME when that name is null or
     * empty. A name of only spaces passes the check and is trimmed to an empty string.
     */
    protected FileLocationInfoQuery createFileLocationInfoQuery() {
        FileLocationInfoQuery q = super.createFileLocationInfoQuery();
        
        OnlineDBDataSource odbds = getOnlineDBDataSource();
        if (odbds != null) {
            String name = odbds.getTableNameFromQuery();
            if ( (name == null) || (name.length() == 0) ) {
                name = DEFAULT_TABLE_NAME;
            }
            else {
                name = name.trim();
            }
            q.setFileName(name);
        }
        
        return q;
    }

    /**
     * Left empty, so lastModified keeps the last value given to setLastModified, which is -1 by
     * default.
     */
    @Override
    public void updateLastModified() {
    }
    
    /**
     * A delimiter can be added only while getFc returns null.
     */
    public boolean canAddPacketDelimiter() {
        return (getFc() == null);
    }

    /**
     * True only when the online source and its DB media both exist and the media reports a
     * connection.
     */
    @Override
    public boolean isConnected() {
        OnlineDBDataSource ds = getOnlineDBDataSource();
        if (ds != null) {
            DBMedia dbMedia = ds.getDbMedia();
            return (dbMedia != null) && dbMedia.isConnected();
        }
        return false;
    }
    
}
