/*
 * Runs a fixed set of long-lived store collection runnables on a ThreadPoolExecutor. A factory
 * builds the pool with an unbounded LinkedBlockingQueue and records its type string. When asked,
 * it calls init, which looks the type up in runnableClasses and creates maxCapacity instances
 * through Configurator. Each instance is initialised from the shared data map and then executed.
 * Every StoreCollectionRunnable passed to execute is also recorded in a synchronized set that
 * getSnapshot and hasRunnable read. Failures are written to the audit log and make init or
 * addStoreReader return false.
 */
package zalmerio.eye.data.store.collection.engine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.Configurator;

public class StoreCollectionThreadsPool extends ThreadPoolExecutor
{
	public static final int THREADS_POOL_TYPE_NA = 0;
	public static final int THREADS_POOL_TYPE_READER = 1;
	public static final int THREADS_POOL_TYPE_PARSER = 2;
	public static final int THREADS_POOL_TYPE_WRITER = 3;
	
	protected String threadsPoolType;
	/**
	 * Number of runnables init starts; it stays -1 until a factory sets it.
	 */
	protected int maxCapacity = -1;
	/**
	 * Guarded by this pool's monitor through the synchronized methods below. This class adds
	 * entries and never removes them.
	 */
	protected HashSet<StoreCollectionRunnable> runnables = new HashSet<StoreCollectionRunnable>();
	
	public StoreCollectionThreadsPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) 
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
	}

	public StoreCollectionThreadsPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) 
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
	}
	
	public StoreCollectionThreadsPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) 
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
	}
	
	public StoreCollectionThreadsPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) 
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}
	
	/**
	 * Builds a pool whose core and maximum size are both maxCapacity, with zero keep-alive, and
	 * initialises it at once. For example, maxCapacity 4 starts 4 runnables, each on its own core
	 * thread. Returns null if init fails.
	 */
	public static StoreCollectionThreadsPool getStoreCollectionThreadsPool(String threadsPoolType, int maxCapacity
			,HashMap<String, Object> runnableDataMap)
	{
		return getStoreCollectionThreadsPool(threadsPoolType
				, maxCapacity, maxCapacity, 0, runnableDataMap, true);
	}
	
	/**
	 * Maps a pool type string to the class name that init and addStoreReader instantiate. A type
	 * with no entry makes both of them fail.
	 */
	public static final HashMap<String, String> runnableClasses = new HashMap<String, String>();
	static 
	{
		runnableClasses.put(StoreReader.STORE_READER_TYPE, "zalmerio.eye.data.store.collection.engine.StoreReader");
		runnableClasses.put(StoreParser.STORE_PARSER_TYPE, "zalmerio.eye.data.store.collection.engine.StoreParser");
		runnableClasses.put("STORE_WRITER", "zalmerio.eye.data.store.collection.engine.StoreWriter");
	}
	
	/**
	 * keepAliveTime is in milliseconds. ThreadPoolExecutor throws IllegalArgumentException for a
	 * maximum below 1 or below corePoolSize. With doInit false no runnables are started and the
	 * pool is returned as is.
	 */
	public static StoreCollectionThreadsPool getStoreCollectionThreadsPool(String threadsPoolType
			, int corePoolSize, int maxCapacity, long keepAliveTime, HashMap<String, Object> runnableDataMap, boolean doInit)
	{
		StoreCollectionThreadsPool threadsPool = new StoreCollectionThreadsPool(corePoolSize
				, maxCapacity, keepAliveTime, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		threadsPool.threadsPoolType = threadsPoolType;
		
		threadsPool.maxCapacity = maxCapacity;
		boolean initOk = doInit ? threadsPool.init(runnableDataMap) : true;
		if (!initOk)
		{
			// shutdownNow interrupts any runnables that init already started, and the caller gets
			// null instead of a partly started pool.
			threadsPool.shutdownNow();
			return null;
		}
		else
			return threadsPool;
	}

	protected boolean init(HashMap<String, Object> runnableDataMap)
	{
		String clsName = runnableClasses.get(threadsPoolType);
		
		if (clsName == null || clsName.length() == 0)
		{
			AuditManager.getInstance().
			   write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
					 "CHANGE", "Data Store Collection", "SEARCH_ENGINE",
					 "Failed to init " + threadsPoolType + " threads pool - runnable class is empty", null));
			
			return false;	
		}
		else
		{
			// Each instance is initialised and executed before the next one is created. A failure
			// on the third instance therefore leaves the first two already running.
			for (int i = 0; i < maxCapacity; i++)
			{
				StoreCollectionRunnable runnable = (StoreCollectionRunnable)Configurator.createInstance(clsName);
				if (runnable == null)
				{
					AuditManager.getInstance().
					   write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
							 "CHANGE", "Data Store Collection", "SEARCH_ENGINE",
							 "Failed to init " + threadsPoolType + " threads pool - invalid runnable class " + clsName, null));
					
					return false;
				}
				else
				{
					// A runnable whose init failed is audited and not executed, and init returns
					// false.
					boolean initOk = runnable.init(runnableDataMap);
					if (!initOk)
					{
						AuditManager.getInstance().
						   write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
								 "CHANGE", "Data Store Collection", "SEARCH_ENGINE",
								 "Failed to init " + threadsPoolType + " threads pool - failed to initialize runnable", null));
						return false;
					}
					
					execute((Runnable)runnable);
				}
			}
			return true;
		}
	}
	
	/**
	 * Adds and starts one more runnable of the pool's own type, whatever that type is, with the
	 * same checks as init. maxCapacity is not changed.
	 */
	public boolean addStoreReader(HashMap<String, Object> runnableDataMap)
	{
		String clsName = runnableClasses.get(threadsPoolType);
		
		if (clsName == null || clsName.length() == 0)
		{
			AuditManager.getInstance().
			   write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
					 "CHANGE", "Data Store Collection", "SEARCH_ENGINE",
					 "Failed to init " + threadsPoolType + " threads pool - runnable class is empty", null));
			
			return false;	
		}
		else
		{
			
				StoreCollectionRunnable runnable = (StoreCollectionRunnable)Configurator.createInstance(clsName);
				if (runnable == null)
				{
					AuditManager.getInstance().
					   write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
							 "CHANGE", "Data Store Collection", "SEARCH_ENGINE",
							 "Failed to init " + threadsPoolType + " threads pool - invalid runnable class " + clsName, null));
					
					return false;
				}
				else
				{
					boolean initOk = runnable.init(runnableDataMap);
					if (!initOk)
					{
						AuditManager.getInstance().
						   write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
								 "CHANGE", "Data Store Collection", "SEARCH_ENGINE",
								 "Failed to init " + threadsPoolType + " threads pool - failed to initialize runnable", null));
						return false;
					}
					
					execute((Runnable)runnable);
				}
			
			return true;
		}
	}
	
	@Override
	public void execute(Runnable command) 
	{
		// super.execute runs first, so a rejected command throws before it is recorded. Runnables
		// that are not StoreCollectionRunnable are executed but not recorded.
		super.execute(command);
		if (command instanceof StoreCollectionRunnable)
			addRunnable((StoreCollectionRunnable)command);
	}

	public synchronized String getSnapshot()
	{
		StringBuffer sb = new StringBuffer();
		// size counts every runnable recorded by execute, since entries are never removed.
		sb.append(getClass().getName() + " of type " + threadsPoolType + ", size = " + runnables.size());
		return sb.toString();
	}
	
	protected synchronized void addRunnable(StoreCollectionRunnable command) 
	{
		runnables.add(command);
	}

	protected synchronized boolean hasRunnable() 
	{
		return !runnables.isEmpty();
	}
}
