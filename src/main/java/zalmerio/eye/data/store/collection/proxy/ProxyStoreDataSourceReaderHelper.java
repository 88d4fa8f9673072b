/*
 * Server-side end of remote collection: it runs a local StoreDataSourceReader inside the caller's
 * session. initCollection validates the request, builds a reader for the requested log and stores
 * it in the session under "storeDataSourceReader". nextWrapper, clear and close look the reader up
 * by that same key. So initCollection must succeed first; without a stored reader nextWrapper
 * returns an error response, while clear and close do nothing.
 */
package zalmerio.eye.data.store.collection.proxy;

import com.zalmerio.logcollection.collection.AdapterCollectionRequest;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.store.collection.StoreCollectionAdapter;
import zalmerio.eye.data.store.collection.StoreDataSourceReader;
import zalmerio.eye.data.store.collection.StoreDataSourceReaderRequest;
import zalmerio.eye.data.store.collection.StoreDataSourceReaderResponse;
import zalmerio.eye.logcollection.data.ZalmerioLogLocationInfo;
import zalmerio.eye.logcollection.datasources.ZalmeRioCollectionLogDataSource;
import zalmerio.eye.remote.XpolgCommonSession;

public class ProxyStoreDataSourceReaderHelper {

    protected static final Logger log = Logger.getLogger(ProxyStoreDataSourceReaderHelper.class);

    /**
     * Each failed check returns an error response without building a reader. When the reader's
     * init reports an error, the reader is closed and not registered, so later nextWrapper calls
     * report that no reader exists.
     */
    public static StoreDataSourceReaderResponse initCollection(ProxyStoreCollectionAdapterRequest proxyRequest, XpolgCommonSession session) {
        StoreDataSourceReaderResponse response = new StoreDataSourceReaderResponse();

        if (proxyRequest == null) {
            response.setError("No collection request supplied");
            return response;
        }

        String lbmId = proxyRequest.getLbmId();
        if (lbmId == null || lbmId.length() == 0) {
            response.setError("No lbm id supplied");
            return response;
        }

        LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
        if (logInfo == null) {
            response.setError("No lbm found for id " + lbmId);
            return response;
        }

        StoreDataSourceReader reader = createReader(proxyRequest);
        response = reader.initCollection(proxyRequest.getDsRequest());
        if (response.isError())
            reader.close();
        else
            session.registerObject("storeDataSourceReader", reader);

        return response;
    }

    /**
     * Wires a plain reader to a store collection adapter and a ZalmeRio log data source for the
     * local log. It carries the caller's last metadata and total size over and marks the reader as
     * a proxy. Both createReader and initCollection look up the log info on their own.
     */
    protected static StoreDataSourceReader createReader(ProxyStoreCollectionAdapterRequest proxyRequest) {
        StoreDataSourceReader reader = new StoreDataSourceReader();

        AdapterCollectionRequest request = new AdapterCollectionRequest();

        String lbmId = proxyRequest.getLbmId();

        LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);

        StoreCollectionAdapter ca = getStoreCollectionAdapter(proxyRequest, logInfo);
        if (ca == null)
            return null;

        request.setCollectionAdapter(ca);

        ZalmeRioCollectionLogDataSource zalmerioLogDs = new ZalmeRioCollectionLogDataSource(lbmId);
        zalmerioLogDs.setKeepTerminatingChars(false);
        
        // Listener logs, and when not in agent mode with remoteZalmerio.useStoreData set, always
        // read from stored data whatever the caller asked.
        if (logInfo != null &&
                ("LISTENER_LOG_TYPE".equals(logInfo.getLbmType()) ||
                        (!Configuration.getInstance().isAgentMode() && 
                        Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("remoteZalmerio.useStoreData", false) ))
        ) {
            zalmerioLogDs.setUseOnlineDataSource(false);
        } else
            zalmerioLogDs.setUseOnlineDataSource(proxyRequest.isUseOnlineDataSource());
        // The recollect and online flags are set before init() is called; after init,
        // updateRequest is applied to the collection request that the data source is then attached
        // to.
        zalmerioLogDs.setRecollect(proxyRequest.isRecollect());
        zalmerioLogDs.init();

        zalmerioLogDs.setCreateDataSourceResults(true);

        zalmerioLogDs.updateRequest(request);

        request.setDs(zalmerioLogDs);


        // The collection request is handed to the reader only after its adapter and data source
        // are in place.
        reader.setCollectionRequest(request);
        reader.setLastDsMetaDataWrapper(proxyRequest.getLastMetaDataWrapper());
        reader.setMetaDataTotalSize(proxyRequest.getMetaDataTotalSize());

        reader.setProxy(true);

        return reader;
    }

    /**
     * With recollect set, the adapter takes the caller's online flag and is set to recollect;
     * otherwise it keeps its defaults. The filter collection and a location for lbmId are set in
     * both cases.
     */
    protected static StoreCollectionAdapter getStoreCollectionAdapter(ProxyStoreCollectionAdapterRequest proxyRequest, LogInfo logInfo) {
        StoreCollectionAdapter ca = new StoreCollectionAdapter();

        AdapterCollectionRequest r = new AdapterCollectionRequest();

        if (proxyRequest.isRecollect()) {
            r.addExtraData("rewrite", "true");
            ca.setUseOnlineDataSource(proxyRequest.isUseOnlineDataSource());
            ca.setRecollect(true);
        }

        String lbmId = proxyRequest.getLbmId();
        ca.setLbmId(lbmId);

        ca.setFilterCollection(proxyRequest.getFilterCollection());

        ZalmerioLogLocationInfo locationInfo = new ZalmerioLogLocationInfo(lbmId);
        ca.setLocationInfo(locationInfo);

        return ca;
    }

    /**
     * A missing reader gives an error response, but an exception from the reader is only logged
     * and null is returned.
     */
    public static StoreDataSourceReaderResponse nextWrapper(StoreDataSourceReaderRequest readRequest, XpolgCommonSession session) {
        StoreDataSourceReader reader = (StoreDataSourceReader) session.getObject("storeDataSourceReader");

        StoreDataSourceReaderResponse response = null;

        if (reader != null) {
            try {
                response = reader.nextWrapper(readRequest);
            } catch (Exception e) {
                log.error("Failed to fetch next wrapper for reader " + reader.getLbmNameAndId(), e);
            }
        } else {
            response = new StoreDataSourceReaderResponse();
            response.setError("Failed to fetch remote data source reader");
        }

        return response;
    }

    /**
     * Does nothing when no reader was registered in the session.
     */
    public static void clear(XpolgCommonSession session) {
        StoreDataSourceReader reader = (StoreDataSourceReader) session.getObject("storeDataSourceReader");
        if (reader != null) {
            reader.clear();
        }
    }

    /**
     * Closes the registered reader but leaves it stored in the session under the same key.
     */
    public static void close(XpolgCommonSession session) {
        StoreDataSourceReader reader = (StoreDataSourceReader) session.getObject("storeDataSourceReader");
        if (reader != null) {
            reader.close();
        }
    }


}
