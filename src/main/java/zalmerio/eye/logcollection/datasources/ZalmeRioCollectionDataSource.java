/*
 * Base for collection sources built around one LinearDataSource. A static map picks the concrete
 * subclass by the linear source's class name, and the factory creates it and attaches the source.
 * Most collection hooks get fixed defaults here: the source is handed out once, every delta is -1
 * and no change is reported. The writer-info methods build and adjust the file-location query used
 * for output files. Flags for writer formatting and result creation are plain fields with getters
 * and setters.
 */
package zalmerio.eye.logcollection.datasources;

import com.zalmerio.logcollection.collection.AdapterCollectionRequest;
import com.zalmerio.logcollection.collection.CollectionDataSource;
import com.zalmerio.logcollection.collection.CollectionDataSourceException;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.data.writers.FileWriterInfo;
import com.zalmerio.logcollection.data.writers.WriterInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.logcollection.data.MetaDataDataSourceWrapper;
import zalmerio.eye.util.Configurator;

public abstract class ZalmeRioCollectionDataSource extends CollectionDataSource {
    
    /**
     * Maps a linear source's fully qualified class name to the collection class that will be
     * created for it, with "default" as the fallback key. The proxy and remote log sources map to
     * the same remote class. The map is public and mutable, so entries can be added or replaced at
     * runtime.
     */
    public static final HashMap collectionDataSourceClassKeys = new HashMap();
    
    static {
        collectionDataSourceClassKeys.put("default", "zalmerio.eye.logcollection.datasources.ZalmeRioCollectionMultiFilesDataSource");
        collectionDataSourceClassKeys.put("zalmerio.eye.data.log.files.MultiFilesDataSource", "zalmerio.eye.logcollection.datasources.ZalmeRioCollectionMultiFilesDataSource");
        collectionDataSourceClassKeys.put("zalmerio.eye.data.log.db.OnlineDBDataSource", "zalmerio.eye.logcollection.datasources.ZalmeRioCollectionDBOnlineDataSource");
        collectionDataSourceClassKeys.put("zalmerio.eye.data.xml.XMLElementDataSource", "zalmerio.eye.logcollection.datasources.ZalmeRioCollectionXMLDataSource");
        collectionDataSourceClassKeys.put("zalmerio.eye.data.log.winevent.WinEventDataSource", "zalmerio.eye.logcollection.datasources.ZalmeRioCollectionWinEventDataSource");
        collectionDataSourceClassKeys.put("zalmerio.eye.remote.ProxyLinearDataSource", "zalmerio.eye.logcollection.datasources.ZalmeRioCollectionRemoteDataSource");
        collectionDataSourceClassKeys.put("zalmerio.eye.data.log.store.StoreDataSource", "zalmerio.eye.logcollection.datasources.ZalmeRioCollectionStoreDataSource");
        collectionDataSourceClassKeys.put("zalmerio.eye.remote.RemoteLogDataSource", "zalmerio.eye.logcollection.datasources.ZalmeRioCollectionRemoteDataSource");
        collectionDataSourceClassKeys.put("zalmerio.eye.data.source.PluginDataSource", "zalmerio.eye.logcollection.datasources.plugin.ZalmeRioCollectionPluginDataSource");
    }
    
    protected static final Logger log = Logger.getLogger(ZalmeRioCollectionDataSource.class);
    
    /**
     * needToUpdate returns the inverse of this flag.
     */
    protected boolean updated = false;
    /**
     * Set by the first getNextDataSource call, so the source is handed out only once.
     */
    protected boolean dataSourceUsed = false;
    protected long lastModified = -1;
    protected boolean createDataSourceResults = false;
    protected boolean forceWriterLineFeed = false;
    protected boolean addWriterPacketDelimiter = false;
    protected boolean keepTerminatingChars = true;
    
    protected long count = 0;
    /**
     * Read once per instance, when it is constructed, from the
     * collectionDataSource.updateDateFromHeader property, with false as the default.
     */
    protected boolean updateDateFromHeader = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("collectionDataSource.updateDateFromHeader", false);
    
    /**
     * Returns null for a null source. The mapped class is created by reflection and cast to
     * ZalmeRioCollectionLinearDataSource, so every value in the map must name such a subclass or a
     * ClassCastException follows. The source is marked not usable in the background before it is
     * attached.
     */
    public static ZalmeRioCollectionLinearDataSource createInstanceByDataSource(LinearDataSource lds, String lbmId) {
        if (lds == null) {
            return null;
        }
        
        // The lookup uses the exact runtime class name. A subclass of a mapped source has no
        // entry, so it falls back to the default, the multi-files collection class. For example,
        // an OnlineDBDataSource gets the DB online class, while a subclass of it gets the
        // multi-files class.
        String className = (String)collectionDataSourceClassKeys.get(lds.getClass().getName());
        if ( (className == null) || (className.length() == 0) ) {
            className = (String)collectionDataSourceClassKeys.get("default");
        }
        
        // Reached with no class name only if the default entry has been removed from the map.
        if ( (className != null) && (className.length() != 0) ) {
            ZalmeRioCollectionLinearDataSource cds = (ZalmeRioCollectionLinearDataSource) Configurator.createInstance(className);
            lds.setAllowUseInBackground(false);
            cds.setLds(lds);
            cds.setLbmId(lbmId);
            return cds;
        }
        
        return null;
    }
    
    public void update(ZalmerioCollectionDsRequest request) {
        update(false, request);
    }
    
    /**
     * Both request overloads end in the inherited update(false), whatever flag or request is
     * passed.
     */
    public void update(boolean checkIfUpdated, ZalmerioCollectionDsRequest request) {
        update(false);
    }
    
    public boolean useMetaData() {
        return true;
    }

    public boolean needToUpdate() {
        return !updated;
    }
    
    /**
     * Each concrete collection source must supply these operations. getDataSource also feeds
     * getNextDataSource, getCurrentDataSource and getDataSourceByMetaData in this class.
     */
    public abstract void setDataViewMode(int mode);
    
    public abstract void setCompleteDataRefInfo();
    
    public abstract DataPacket getNextPacket(LinearDataSource ds, DataSourceResult dsr);
    
    public abstract boolean useFileNamesMapper();
    
    public abstract boolean setFileDataSourceCacheMetadata(boolean cacheIt);

    public abstract void close();
    
    public abstract boolean isConnected();
    
    public abstract void gotoStart();
    
    public abstract void gotoEnd();
    
    public abstract void prev();
    
    public abstract DataReference getRef();
    
    public abstract long getTotalSize();
    
    public abstract LinearDataSource getDataSource();
    
    public abstract void updateLastModified();
    
    public boolean isLastDataSourceChanged(DataSourceMetaData meta) {
        return true;
    }
    
    public void updateLatestDs() throws CollectionDataSourceException {
    }

    /**
     * Wraps the current source, whatever metadata, request or mapped set is passed.
     */
    public MetaDataDataSourceWrapper getDataSourceByMetaData(DataSourceMetaData meta, 
                                                             DataSourceRequest dsRequest,
                                                             HashSet mappedDataSources) throws Exception {
        return new MetaDataDataSourceWrapper(getDataSource(), true);
    }

    public boolean dataPacketAccepted(DataPacket dp) {
        return true;
    }
    
    /**
     * On the first call the flag is set and getDataSource is returned; every later call returns
     * null. Nothing in this class resets the flag.
     */
    public LinearDataSource getNextDataSource() throws CollectionDataSourceException {
        if (dataSourceUsed) {
            return null;
        }
        dataSourceUsed = true;
        return getDataSource();
    }
    
    public LinearDataSource getCurrentDataSource() {
        return getDataSource();
    }
    
    public LinearDataSource getDataSourceByName(String dsName) {
        return null;
    }
    
    /**
     * Only a LogDataSourceResult carries a total position; a null result or any other type gives
     * 0. The DB online subclass overrides this to return -1.
     */
    public long getPosition(DataSource ds, DataSourceResult dsr) {
        if ( (dsr == null) || !(dsr instanceof LogDataSourceResult) ) {
            return 0;
        }
        else {
            return ((LogDataSourceResult)dsr).getTotalPosition();
        }
    }
    
    /**
     * Stamped with the current wall-clock time. Subclasses build on it; the DB online source, for
     * example, also sets the file name.
     */
    protected FileLocationInfoQuery createFileLocationInfoQuery() {
        FileLocationInfoQuery q = new FileLocationInfoQuery();
        q.setTime(System.currentTimeMillis());
        return q;
    }
    
    /**
     * Builds a new query on each call, so each writer info gets its own query carrying the
     * requested increaseSeq.
     */
    public WriterInfo getWriterInfo(boolean increaseSeq, HashMap writersMetaData) {
        FileWriterInfo fwi = new FileWriterInfo();

        FileLocationInfoQuery q = createFileLocationInfoQuery();
        q.setIncreaseSeq(increaseSeq);
        fwi.setFileLocInfoQuery(q);
        
        fwi.setWritersMetaData(writersMetaData);
        
        return fwi;
    }
    
    /**
     * The caller's flag is passed as unusePreviousFile, and increaseSeq is always false.
     */
    public void updateWriterInfo(WriterInfo info, boolean unusePreviousFile) {
        updateWriterInfo(info, false, unusePreviousFile);
    }

    /**
     * Changes only a FileWriterInfo that holds a query; other info types and a missing query are
     * skipped without error. Both flags overwrite the query's earlier values.
     */
    public void updateWriterInfo(WriterInfo info, boolean increaseSeq, boolean unusePreviousFile) {
        if ( (info != null) && (info instanceof FileWriterInfo) ) {
            FileLocationInfoQuery q = ((FileWriterInfo)info).getFileLocInfoQuery();
            if (q != null) {
                q.setIncreaseSeq(increaseSeq);
                q.setUnusePreviousFile(unusePreviousFile);
            }
        }
    }
    
    /**
     * By default a source reports no change, is dynamic, always validates and has no error
     * message.
     */
    public boolean dsChanged() {
        return false;
    }
    
    public boolean isChanged() {
        return false;
    }
    
    public boolean isDynamic() {
        return true;
    }
    
    public void updateDs() throws CollectionDataSourceException {
    }
    
    public boolean validateDs() {
        return true;
    }
    
    public String getErrorMessage() {
        return null;
    }
    
    /**
     * Every delta and data-reference position is -1 at this level, whatever the arguments.
     */
    public long getDelta(DataSourceMetaData meta) {
        return -1;
    }
    
    public long getDelta(DataSource ds, long datasourcePos) {
        return -1;
    }
    
    public long getDelta(DataSource ds, DataReference lastRef) {
        return -1;
    }
    
    public long getDataRefPosition(DataSource ds, DataReference lastRef) {
        return -1;
    }

    /**
     * Reports non-empty by default.
     */
    public boolean isEmpty() {
        return false;
    }

    public void updateRequest(AdapterCollectionRequest request) {
    }
    
    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * These writer and result flags are plain state with no checks. Nothing in this class reads
     * them, so their effect depends on the code that calls the getters.
     */
    public boolean isCreateDataSourceResults() {
        return createDataSourceResults;
    }

    public void setCreateDataSourceResults(boolean createDataSourceResults) {
        this.createDataSourceResults = createDataSourceResults;
    }

    public boolean isForceWriterLineFeed() {
        return forceWriterLineFeed;
    }

    public void setForceWriterLineFeed(boolean forceWriterLineFeed) {
        this.forceWriterLineFeed = forceWriterLineFeed;
    }

    public boolean isAddWriterPacketDelimiter() {
        return addWriterPacketDelimiter;
    }

    public void setAddWriterPacketDelimiter(boolean addWriterPacketDelimiter) {
        this.addWriterPacketDelimiter = addWriterPacketDelimiter;
    }

    public boolean isKeepTerminatingChars() {
        return keepTerminatingChars;
    }

    public void setKeepTerminatingChars(boolean keepTerminatingChars) {
        this.keepTerminatingChars = keepTerminatingChars;
    }
        
}
