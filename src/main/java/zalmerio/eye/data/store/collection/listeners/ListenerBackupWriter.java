/*
 * Writes the original text of log records into backup files under the listener account's path plus
 * "/backup". init sets up the forwarder, writeToBackup opens it on first use and forwards one
 * message per record, and close releases it only if it was opened.
 */
package zalmerio.eye.data.store.collection.listeners;

import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.util.ZalmerioDataMessage;
import zalmerio.eye.data.util.forwarders.impl.FileDataForwarder;
import zalmerio.eye.media.listeners.ListenerAccountLogInfo;

public class ListenerBackupWriter {
    protected String backupPath = null;
    protected String listenerAccountInfoId;
    protected FileDataForwarder fileDataForwarder;
    protected boolean init = false;
    protected String prefixKey = null;
    public void init(ListenerAccountLogInfo listenerAccountLogInfo){
        backupPath = listenerAccountLogInfo.getPath();
        if(backupPath != null && backupPath.length()>0){
            backupPath = backupPath+"/backup";
            fileDataForwarder = new FileDataForwarder();
            fileDataForwarder.setDirectory(backupPath);
            // The current time in milliseconds gives each init its own file prefix, e.g.
            // "<millis>_data.".
            prefixKey = String.valueOf(System.currentTimeMillis())+"_data.";
            fileDataForwarder.setFilePrefix(prefixKey);
            listenerAccountInfoId = listenerAccountLogInfo.getListenerAccountInfoId();
        }else{
            // With an empty or missing path no forwarder is made, so every later write returns
            // false.
            backupPath = null;
        }
    }

    /**
     * Synchronized so concurrent writers open the forwarder once and share it.
     */
    public synchronized boolean writeToBackup(LogRecord rec){
        if( fileDataForwarder != null && rec.getOriginalData() != null){
            // The forwarder is opened lazily, so a writer that never writes opens no file.
            if(!init){
                fileDataForwarder.init();
                init = true;
            }
            ZalmerioDataMessage message = new ZalmerioDataMessage(1, listenerAccountInfoId, rec.getRecordReadTime(), rec.getOriginalData().toString());
            fileDataForwarder.forwardData(message);
            return true;
        }
        return false;
    }

    public void close(){
        if(init) {
            fileDataForwarder.close();
        }
    }
}
