/*
 * Combines the extra data of several listener logs into one record for the parent log's commit,
 * keyed by listener log id; ListenerStoreCollectionWriter fills it during commit0 and stores it as
 * the parent's source extra data.
 */
package zalmerio.eye.data.store.collection.listeners;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.data.store.log.CommitLogSourceExtraData;

/**
 * Each listener has its own extra data the also super log has its own extra data include for each listeners.
 * 
 *
 */
public class StoreCollectionCommitMultiListenersExtraData extends CommitLogSourceExtraData
{
  private static final long serialVersionUID = 3301321518819586989L;
  protected Map<String, StoreCollectionCommitListenerExtraData>  listenersLogsExtraDataMap;
  
  public StoreCollectionCommitMultiListenersExtraData()
  {
    // Starts as an empty map so entries can be added without a null check, unless the setter later
    // replaces it.
    listenersLogsExtraDataMap =  new HashMap<String, StoreCollectionCommitListenerExtraData>();
  }

  public Map<String, StoreCollectionCommitListenerExtraData> getListenersLogsExtraDataMap()
  {
    return listenersLogsExtraDataMap;
  }

  public void setListenersLogsExtraDataMap(
      Map<String, StoreCollectionCommitListenerExtraData> listenersLogsExtraDataMap)
  {
    this.listenersLogsExtraDataMap = listenersLogsExtraDataMap;
  }
  
  /**
   * Behaves like a map put: a second entry for the same log id replaces the first.
   */
  public void addListenerLogExtraDataMap(String logId, StoreCollectionCommitListenerExtraData data)
  {
    listenersLogsExtraDataMap.put(logId, data);
  }
}
