/*
 * Holds a request to run one store collection adapter at a given priority. Both fields are set and
 * read through plain getters and setters with no checks, so either may be null.
 */
package zalmerio.eye.data.store.collection.engine;

import zalmerio.eye.data.store.collection.StoreCollectionAdapter;
import zalmerio.eye.data.store.collection.core.StoreCollectionPriority;

public class StoreCollectionExecutionRequest 
{
	protected StoreCollectionPriority executionPriority;
	protected StoreCollectionAdapter adapter;
	
	public StoreCollectionPriority getExecutionPriority() {
		return executionPriority;
	}

	public void setExecutionPriority(StoreCollectionPriority executionPriority) {
		this.executionPriority = executionPriority;
	}

	public StoreCollectionAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(StoreCollectionAdapter adapter) {
		this.adapter = adapter;
	}
	
}
