/*
 * File names for the collection-complete, in-process and lock markers.
 */
package zalmerio.eye.data.store.collection;

public class StoreCollectionHelper
{
	public static final String COLLECTION_COMPLETION_FILE_NAME = "collectionComplete";
	public static final String IN_PROCESS_FILE_NAME = "collecting";
	public static final String LOCK_FILE_NAME = "collect.lck";
}
