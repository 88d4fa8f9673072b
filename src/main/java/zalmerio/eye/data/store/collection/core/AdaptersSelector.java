package zalmerio.eye.data.store.collection.core;

/**
 * AdaptersSelector performs selection of particular stored collection adapter to be used by stored collection execution thread
 */
public abstract class AdaptersSelector {
    
  /**
   * Returns false to make next() skip a wrapper and leave it available for other callers.
   */
  public abstract boolean useAdapter(StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper);  
}
