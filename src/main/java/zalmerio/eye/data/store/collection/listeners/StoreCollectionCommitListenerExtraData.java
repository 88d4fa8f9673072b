/*
 * Commit extra data for a single listener log, adding no state of its own; both constructors
 * simply forward to the log extra data parent.
 */
package zalmerio.eye.data.store.collection.listeners;

import zalmerio.eye.data.store.collection.StoreCollectionCommitLogExtraData;
import zalmerio.eye.data.store.log.LogRecordPersistency;

public class StoreCollectionCommitListenerExtraData extends StoreCollectionCommitLogExtraData
{

  private static final long serialVersionUID = -8723533409647794447L;

  public StoreCollectionCommitListenerExtraData()
  {
    super();
  }
  
  /**
   * Passes log id, source key, persistency and time straight to the parent.
   */
  public StoreCollectionCommitListenerExtraData(String logId, String sourceKey,
      LogRecordPersistency logRecordPersistency, long time)
  {
    super(logId, sourceKey, logRecordPersistency, time);
  }
}
