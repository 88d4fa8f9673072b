/*
 * Reads a log's stored data from a remote server instead of locally. setCollectionRequest resolves
 * the local log browsing manager and requires its linear data source to be an enabled remote one;
 * it then records the remote log id and creates a communication channel for it. initCollection and
 * nextWrapper forward to that channel, and close shuts the remote reader and the session.
 * setCollectionRequest must succeed before the other calls, because communication stays null
 * otherwise.
 */
package zalmerio.eye.data.store.collection.proxy;

import com.zalmerio.logcollection.collection.AdapterCollectionRequest;
import com.zalmerio.logcollection.collection.CollectionDataSource;

import java.util.List;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.store.collection.DataPacketsWrapper;
import zalmerio.eye.data.store.collection.StoreDataSourceReader;
import zalmerio.eye.data.store.collection.StoreDataSourceReaderRequest;
import zalmerio.eye.data.store.collection.StoreDataSourceReaderResponse;
import zalmerio.eye.logcollection.datasources.DataSourceRequest;
import zalmerio.eye.logcollection.datasources.ZalmeRioCollectionLogDataSource;
import zalmerio.eye.remote.RemoteLogDataSource;
import zalmerio.eye.remote.com.CommunicationDelegator;
import zalmerio.eye.remote.com.ProxyDatasourceReaderCommunication;

public class ProxyStoreDataSourceReader extends StoreDataSourceReader {

    /**
     * lbmId is the local log's id; remoteLogId is the same log's id on the remote side and is what
     * the requests carry.
     */
    protected String lbmId = null;
    protected String remoteLogId = "";

    protected ProxyDatasourceReaderCommunication communication;

    /**
     * Last response from initCollection, whether it succeeded or not.
     */
    protected StoreDataSourceReaderResponse initResponse = null;

    public ProxyStoreDataSourceReader() {
        super();
    }

    /* (non-Javadoc)
      * @see zalmerio.eye.data.store.collection.StoreDataSourceReader#setCollectionRequest(com.zalmerio.logcollection.collection.AdapterCollectionRequest)
      */
    @Override
    public boolean setCollectionRequest(AdapterCollectionRequest request) {
        // The base setup runs first; if it fails, or the data source is not a ZalmeRio collection
        // log data source, the method returns false without creating communication.
        boolean result = super.setCollectionRequest(request);

        CollectionDataSource collectionDs = request.getDs();
        if (result && collectionDs instanceof ZalmeRioCollectionLogDataSource zalmerioCollectionLogDs) {

            lbmId = zalmerioCollectionLogDs.getLbmId();

            // Get lbm
            LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
            LogBrowsingManager lbm = null;
            try {
                // Loaded with the online request, since the remote data source settings are read
                // from the live builder.
                lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId, lbmRequest);
                if (lbm == null) {
                    return false;
                }

                LogRecordBuilder logRecordBuilder = LogAdminHelper.getLogRecordBuilder(lbm);
                if (logRecordBuilder == null) {
                    return false;
                }

                LinearDataSource linearDs = logRecordBuilder.getLinearDataSource();
                if (!(linearDs instanceof RemoteLogDataSource remoteLogDs)) {
                    return false;
                }

                if (!remoteLogDs.isEnabled()) {
                    return false;
                }

                // Only an enabled remote data source gets this far; every earlier check returns
                // false.
                remoteLogId = remoteLogDs.getRemoteLogId();

                communication = CommunicationDelegator.createCommunication(remoteLogDs);

                return true;

            } catch (Exception e) {
                log.error("Failed to get log browsing manager for " + lbmId, e);
                return false;
            }


        }

        return false;
    }

    /**
     * The reader is marked initialized before the remote call, so it stays initialized even when
     * that call fails. Errors come back in the returned response rather than as exceptions.
     */
    @Override
    public StoreDataSourceReaderResponse initCollection() {
        StoreDataSourceReaderResponse response = new StoreDataSourceReaderResponse();


        isInitialized = true;

        ProxyStoreCollectionAdapterRequest proxyRequest = null;
        try {
            proxyRequest = new ProxyStoreCollectionAdapterRequest();
            // The remote side looks the log up by its own id, so remoteLogId is sent as the lbm
            // id.
            proxyRequest.setLbmId(remoteLogId);

            // Unless rewrite is exactly "true", the request carries the last metadata, the total
            // size and a data source request whose reference time is lastCollectionTime. With
            // rewrite these stay unset, so the remote side starts without them.
            String rewriteStr = (String) request.getExtraData("rewrite");
            if (rewriteStr == null || !rewriteStr.equals("true")) {
                update();
                proxyRequest.setLastMetaDataWrapper(getLastDsMetaDataWrapper());
                proxyRequest.setMetaDataTotalSize(getMetaDataTotalSize());
                DataSourceRequest dsRequest = getDsRequest();
                dsRequest.setSourceFilesHandlingConfiguration(getSourceFilesHandlingConfiguration());
                dsRequest.setReferenceTime(lastCollectionTime);

                proxyRequest.setDsRequest(dsRequest);
            }
            response = communication.initCollection(proxyRequest);

            initResponse = response;
            return response;

        } catch (Exception e) {
            log.error("Failed to get init remote collection for " + lbmName + " (" + lbmId + ")", e);
            response.setError("Failed to get init remote collection for " + lbmName + " (" + lbmId + ")");

            initResponse = response;
            return response;
        }
    }


    /**
     * Forwards the read request to the remote side; a null response is passed back as is.
     */
    @Override
    public StoreDataSourceReaderResponse nextWrapper(StoreDataSourceReaderRequest readRequest) throws Exception {

        StoreDataSourceReaderResponse response = new StoreDataSourceReaderResponse();

        try {

            response = communication.nextWrapper(readRequest);
            if (response != null) {
                List<DataPacketsWrapper> dataPacketsWrappers = response.getDataPacketsWrappers();
                if (dataPacketsWrappers != null) {
                    DataPacketsWrapper wrapper = null;
                    for (int i = 0; i < dataPacketsWrappers.size(); i++) {
                        wrapper = dataPacketsWrappers.get(i);
                        // Each returned wrapper is tagged with the local lbmId so downstream code
                        // ties its packets to this log.
                        wrapper.setSourceId(lbmId);
                    }
                }

                // Either finished flag marks all data as read locally.
                if (response.isFinishedReading() || response.isFinishedCollecting())
                    setAllDataRead(true);

            }

            return response;

        } catch (Exception e) {
            // If the remote call threw, response is still the empty object made above, so the
            // caller gets an error response rather than null.
            log.error("Failed to get next wrapper for " + lbmName + " (" + lbmId + ")", e);
            if (response != null)
                response.setError("Failed to get next wrapper for " + lbmName + " (" + lbmId + ")");
            return response;
        }
    }

    /**
     * Only a registered session is shut down. The remote reader is closed before the session, and
     * a failure in either is logged without stopping the next step or super.close.
     */
    @Override
    public void close() {

        if (communication != null && communication.isRegisterSession()) {
            StoreDataSourceReaderResponse response = new StoreDataSourceReaderResponse();

            try {

                communication.closeReader();

            } catch (Exception e) {
                log.error("Failed to close reader  " + lbmName + " (" + lbmId + ")", e);
                response.setError("Failed to close reader " + lbmName + " (" + lbmId + ")");
            }

            try {
                communication.close();
            } catch (Exception e) {
                // The log name is looked up only for the message; the bare id is used when no log
                // info exists.
                LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
                String lbmNameAndId = (logInfo != null) ? logInfo.getLbmNameAndId() : lbmId;
                log.error("Failed to unregsiter session for log " + lbmNameAndId, e);
            }
        }

        super.close();
    }
}
