/*
 * Base for the worker loops of store collection. Subclasses supply run and a type name. init pulls
 * the adapter containers and the disposer pool out of a keyed map, so every runnable initialised
 * from the same map works on the same objects. disposeExecutionWrapper hands finished or failed
 * adapters to that pool.
 */
package zalmerio.eye.data.store.collection.engine;

import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

import zalmerio.eye.data.store.collection.core.AdaptersContainer;
import zalmerio.eye.data.store.collection.core.StoreCollectionAdapterExecutionWrapper;

public abstract class StoreCollectionRunnable implements Runnable
{
	protected AdaptersContainer runningAdapters = null;
	protected AdaptersContainer completedAdapters = null;
	protected ThreadPoolExecutor disposerThreadsPool = null;
	protected StoreCollectionComponentStatistics statistics;
	protected boolean isCancel = false;
	
	protected static final Logger log = Logger.getLogger(StoreCollectionRunnable.class);
	
	public abstract String getType();
	
	/**
	 * Returns false at the first missing key, and fields read before it stay set. A value of the
	 * wrong type throws ClassCastException instead of returning false.
	 */
	protected boolean init(HashMap<String, Object> runnableDataMap)
	{
		this.runningAdapters = (AdaptersContainer)runnableDataMap.get("RUNNING_ADAPTERS");
		if (this.runningAdapters == null)
			return false;
		
		this.completedAdapters = (AdaptersContainer)runnableDataMap.get("COMPLETED_ADAPTERS");
		if (this.completedAdapters == null)
			return false;
		
		this.disposerThreadsPool = (ThreadPoolExecutor)runnableDataMap.get("DISPOSER_THREADS_POOL");
		if (this.disposerThreadsPool == null)
			return false;
		
		return true;
	}
	
	/**
	 * Does nothing unless the wrapper, completedAdapters and disposerThreadsPool are all set, so a
	 * runnable whose init failed disposes nothing. The disposal itself runs later on a pool
	 * thread, not on the caller's thread.
	 */
	protected void disposeExecutionWrapper(StoreCollectionAdapterExecutionWrapper wrapper)
	{
		if (wrapper != null && completedAdapters != null && disposerThreadsPool != null)
		{
			StoreDisposer disposer = new StoreDisposer(wrapper, runningAdapters, completedAdapters);
			disposerThreadsPool.submit(disposer);
		}
	}
	
	public String getSnapshot()
	{
		return getType();
	}
}
