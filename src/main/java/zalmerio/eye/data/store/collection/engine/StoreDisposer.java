/*
 * A one-shot task that retires an adapter execution wrapper. disposeExecutionWrapper builds it
 * with the wrapper and both containers, then runs it on the disposer pool.
 */
package zalmerio.eye.data.store.collection.engine;

import java.util.HashMap;

import zalmerio.eye.data.store.collection.StoreCollectionAdapter;
import zalmerio.eye.data.store.collection.core.AdaptersContainer;
import zalmerio.eye.data.store.collection.core.StoreCollectionAdapterExecutionWrapper;

/**
 * Disposes a store collector when collection is complete
 */
public class StoreDisposer extends StoreCollectionRunnable
{
	public static final String STORE_DISPOSER_TYPE = "STORE_DISPOSER";
	
	protected StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper = null;
	
	public StoreDisposer(StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper
			, AdaptersContainer runningAdapters, AdaptersContainer completedAdapters)
	{
		this.adapterExecutionWrapper = adapterExecutionWrapper;
		this.runningAdapters = runningAdapters;
		this.completedAdapters = completedAdapters;
	}
	
	protected boolean print = false;
	@Override
	public void run() 
	{
		// Takes the wrapper out of the running container and drops its process info before closing
		// the adapter. Only then is the wrapper added to the completed container. A null wrapper
		// makes run a no-op.
		if (adapterExecutionWrapper != null)
		{
			runningAdapters.remove(adapterExecutionWrapper);
			adapterExecutionWrapper.removeProcessInfo();
			
			StoreCollectionAdapter adapter = adapterExecutionWrapper.getStoreCollectionAdapter();
			if (adapter != null)
			{
				adapter.close();
			}
			
			completedAdapters.add(adapterExecutionWrapper);
		}
	}

	@Override
	public String getType() 
	{
		return STORE_DISPOSER_TYPE;
	}
	
	/**
	 * The fields come from the constructor, so there is nothing to read from a map.
	 */
	@Override 
	protected boolean init(HashMap<String, Object> runnableDataMap)
	{
		return true;
	}

}
