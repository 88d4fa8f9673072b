/*
 * Multi-store reader for HTTP listener logs that orders packets with HttpDataPacketsComparator.
 * After the parent initCollection reports status 2 for a multi-file data source, it splits that
 * source by source key and removes old listener files for each key. The file path comes from the
 * listener account info tied to lbmId. listenerAccountInfoId must be set beforehand, as each
 * cleanup call uses it.
 */
package zalmerio.eye.data.store.collection.listeners;

import java.util.HashMap;
import java.util.Iterator;

import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.store.collection.MultiStoreDataSourceReader;
import zalmerio.eye.data.store.collection.StoreDataSourceReaderResponse;
import zalmerio.eye.media.listeners.ListenerAccountLogInfo;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.listeners.ListenersManagerHelper;

public class HttpListenerMultiStoreDataSourceReader extends MultiStoreDataSourceReader {

    //ListenerAccountInfo
    protected String listenerAccountInfoId;

    public HttpListenerMultiStoreDataSourceReader(){
        super();
        // comp is replaced after super() so packets are ordered by their embedded number.
        comp = new HttpDataPacketsComparator();
    }

    @Override
    protected String getReaderType(){
        return "listener";
    }

    @Override
    public StoreDataSourceReaderResponse initCollection(){
        StoreDataSourceReaderResponse readersResponse = super.initCollection();
        // Cleanup runs only when the parent returns status 2 and the data source has multiple
        // files; otherwise the response passes through unchanged.
        if(readersResponse != null && readersResponse.getStatus() == 2){
            if(linearDs instanceof MultiFilesDataSource){
                MultiFilesDataSource mfds = (MultiFilesDataSource)linearDs;
                HashMap<String, MultiFilesDataSource> sourceKeysDataSources = mfds.splitBySourceKeys();
                String path = null;
                ListenerAccountLogInfo logInfo = ListenersManager.getInstance().getListenerAccountLogInfoFromLbmId(lbmId);
                // path stays null when no account info or path exists for this lbmId.
                if(logInfo != null && logInfo.getPath() != null){
                    path = logInfo.getPath();
                }
                if(sourceKeysDataSources != null){
                    Iterator<String> keys = sourceKeysDataSources.keySet().iterator();
                    String sourceKey = null;
                    while (keys.hasNext()){
                        sourceKey = keys.next();
                        // Only the last key gets updateTime true; with three keys the calls pass
                        // false, false, true. HashMap order is unspecified, so which key is last
                        // varies.
                        boolean updateTime = !keys.hasNext();
                        ListenersManagerHelper.removeOldListenerFiles(listenerAccountInfoId, "", sourceKey, updateTime, true, path);
                    }
                }
            }
        }
        return readersResponse;
    }

    public String getListenerAccountInfoId() {
        return listenerAccountInfoId;
    }

    public void setListenerAccountInfoId(String listenerAccountInfoId) {
        this.listenerAccountInfoId = listenerAccountInfoId;
    }
}
