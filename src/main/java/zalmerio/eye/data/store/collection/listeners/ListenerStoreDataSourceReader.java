/*
 * Reads stored data for listener logs and reports its reader type as "listener". When the parent's
 * collection init returns status 2 on a multi-files source, old listener files for this reader's
 * source key are removed, using the listener account's path when one is registered; any other
 * status or source type returns the response unchanged.
 */
package zalmerio.eye.data.store.collection.listeners;

import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.store.collection.StoreDataSourceReader;
import zalmerio.eye.data.store.collection.StoreDataSourceReaderResponse;
import zalmerio.eye.media.listeners.ListenerAccountLogInfo;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.listeners.ListenersManagerHelper;

/**
 * Store data source reader for listener logs; when collection init returns status 2 on a multi-files source, old listener files are removed.
 *
 */
public class ListenerStoreDataSourceReader extends StoreDataSourceReader
{
  /**
   * Set only through its setter and used only for removing old listener files.
   */
  protected String listenerAccountInfoId;

  @Override
  protected String getReaderType()
  {
    return "listener";
  }
  
  @Override
  public StoreDataSourceReaderResponse initCollection()
  {
   StoreDataSourceReaderResponse readersResponse = super.initCollection();
   if(readersResponse != null && readersResponse.getStatus() == 2 && linearDs instanceof MultiFilesDataSource)
   {
     String path = null;
     ListenerAccountLogInfo logInfo =  ListenersManager.getInstance().getListenerAccountLogInfoFromLbmId(this.lbmId);
     if(logInfo != null && logInfo.getPath() != null)
     {
       path = logInfo.getPath();  
     }
     ListenersManagerHelper.removeOldListenerFiles(listenerAccountInfoId, "", sourceKey, true, true, path);
   }
   
   return readersResponse;
  }
  
  
 
  public String getListenerAccountInfoId()
  {
    return listenerAccountInfoId;
  }

  public void setListenerAccountInfoId(String listenerAccountInfoId)
  {
    this.listenerAccountInfoId = listenerAccountInfoId;
  }
  
  
}
