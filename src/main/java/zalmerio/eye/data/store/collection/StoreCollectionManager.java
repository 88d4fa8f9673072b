/*
 * Lazily creates one shared instance that fronts a collection runner and a live-log manager. The
 * constructor builds and initializes the runner only outside agent mode. In agent mode the runner
 * stays null, so runner-backed methods return null or false, or do nothing. Live-log calls go to
 * the LiveStoreCollectionManager instance behind a null check. getDataStoreLogsForExecution asks
 * SiteManagment for all members and keeps the ids that pass the exclusion set and the overridable
 * shouldExecuteDataStoreCollection hook.
 */
package zalmerio.eye.data.store.collection;

import java.util.HashSet;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.store.collection.core.StoreCollectionAdapterExecutionWrapper;
import zalmerio.eye.data.store.collection.engine.StoreCollectionRunner;
import zalmerio.eye.data.store.collection.live.LiveStoreCollectionManager;

public class StoreCollectionManager {
	/**
	 * Volatile is needed for the double-checked locking in getInstance, so that a thread skipping
	 * the lock sees a fully constructed instance.
	 */
	private static volatile StoreCollectionManager current=null;
	
	protected StoreCollectionRunner runner;
	protected LiveStoreCollectionManager liveMgr;
	protected static final Logger log = Logger.getLogger(StoreCollectionManager.class);
	public static StoreCollectionManager getInstance()
	{
		if(current==null)
		{
			synchronized(StoreCollectionManager.class)
			{
				// The second check inside the lock stops two threads that both saw null from each
				// constructing an instance.
				if(current==null)
				{
					current=new StoreCollectionManager();
				}
			}
		}
		return current;
	}
	private StoreCollectionManager()
	{
		// The runner exists only outside agent mode, and every runner call below is null-guarded
		// for this reason.
		if(!Configuration.getInstance().isAgentMode())
		{
			runner=new StoreCollectionRunner();
			runner.init();
		}
		liveMgr=LiveStoreCollectionManager.getInstance();
	}
	public StoreCollectionAdapterExecutionWrapper getExecutionWrapper(String lbmId)
	{
		if(runner==null)
		{
			return null;
		}
		return runner.getAdapterExecutionWrapper(lbmId);
	}
	public boolean interruptCollection(String lbmId)
	{
		if(runner==null)
		{
			return false;
		}
		return runner.interruptCollection(lbmId);
	}
	public HashSet<String> getDataStoreLogsForExecution()
	{
		return getDataStoreLogsForExecution(null);
	}
	public HashSet<String> getDataStoreLogsForExecution(HashSet<String> excludeLogTypes)
	{
		ModuleMember[] members=null;
		if(!Configuration.getInstance().isAgentMode())
		{
			try
			{
				// If the lookup throws, the error is logged, members stays null, and an empty set
				// is returned.
				members=SiteManagment.getInstance().getAllLogBrowsersIds();
			}
			catch(Exception e)
			{
				log.error("Failed to get all logs members",e);
			}
		}
		HashSet<String> result=new HashSet<String>();
		if(members!=null)
		{
			ModuleMember mm=null;
			for(int i=0;i<members.length;i++)
			{
				mm=members[i];
				// A member whose log type is null is never excluded, even if the exclusion set is
				// given.
				if(excludeLogTypes!=null && mm.getLogType()!=null && excludeLogTypes.contains(mm.getLogType()))
				{
					continue;
				}
				// A subclass can override this hook to filter members further.
				if(!shouldExecuteDataStoreCollection(mm))
				{
					continue;
				}
				String id=mm.getId();
				// The result is a HashSet, so a duplicate id appears once.
				result.add(id);
			}
		}
		return result;
	}
	/**
	 * By default every member qualifies outside agent mode and none does inside it.
	 */
	protected boolean shouldExecuteDataStoreCollection(ModuleMember mm)
	{
		return !Configuration.getInstance().isAgentMode();
	}
	public void addLiveLogs(String[] lbmIds)
	{
		addLiveLogs(lbmIds,false);
	}
	public void addLiveLogs(String[] lbmIds,boolean ignoreJobs)
	{
		if(liveMgr!=null)
		{
			liveMgr.addLiveLogs(lbmIds,ignoreJobs);
		}
	}
	public void cleareAllLiveLogs()
	{
		if(liveMgr!=null)
		{
			liveMgr.clearAll();
		}
	}
	public boolean isLiveLog(String logCollectionPolicyId,String lbmId)
	{
		if(liveMgr!=null)
		{
			return liveMgr.isLive(logCollectionPolicyId,lbmId);
		}
		return false;
	}
	public void runCollectionAdatper(String lbmId,boolean runSynchroniously)
	{
		// A wrapper built from just the id, with its two other arguments null, is queued through
		// the same path as a caller-built wrapper.
		StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper=new StoreCollectionAdapterExecutionWrapper(lbmId,null,null);
		adapterExecutionWrapper.setRunSynchroniously(runSynchroniously);
		runCollectionAdapterJob(adapterExecutionWrapper);
	}
	public void runCollectionAdapterJob(StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper)
	{
		// Without a runner (agent mode), the job is silently dropped.
		if(runner!=null)
		{
			runner.addCollectionAdapterJob(adapterExecutionWrapper);
		}
	}
	public StoreCollectionAdapterExecutionWrapper getStoreCollectionAdapter(String lbmId)
	{
		return null;
	}
	public void stopCollectionJob(String lbmId)
	{
		if(runner!=null)
		{
			// Same call as interruptCollection, but the boolean result is discarded.
			runner.interruptCollection(lbmId);
		}
	}
}
