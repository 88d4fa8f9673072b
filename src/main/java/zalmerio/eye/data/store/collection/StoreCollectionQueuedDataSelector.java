package zalmerio.eye.data.store.collection;

/**
 * Used by the data store collection engine to select data from the queue and to change the state of this data 
 *
 */
public abstract class StoreCollectionQueuedDataSelector {

	/**
	 * Marks the given queued data as in use.
	 */
	public abstract boolean useData(StoreCollectionQueuedData data);

	/**
	 * Getting as input the data object and release it from the queue
	 */
	public abstract boolean releaseData(StoreCollectionQueuedData dataObject);
	
	/**
	 * Getting the snapshot of the current queued in a string
	 */
	public abstract String getSnapshot();
}
