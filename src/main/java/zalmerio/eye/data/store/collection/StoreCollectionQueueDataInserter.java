package zalmerio.eye.data.store.collection;

/**
 * Used by data producers to insert queued data into the queue consumed by the data store collection engine.
 *
 */
public abstract class StoreCollectionQueueDataInserter {

	/**
	 * Pushing a queued data to the queue.
	 * @param data the queued data to add
	 * @return true if the data inserted successfully to the queue and false otherwise
	 */
	public abstract boolean pushData(StoreCollectionQueuedData data);
	
	/**
	 * Removing a queued data from the queue.
	 */
	public abstract boolean popData(StoreCollectionQueuedData data);
	
	/**
	 * Get the current state of the queue
	 */
	public abstract String getSnapshot();
}
