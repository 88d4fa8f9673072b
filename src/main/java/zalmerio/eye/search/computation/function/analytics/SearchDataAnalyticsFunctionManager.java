/*
 * Keeps a process-wide cache of analytics handlers keyed by string, controlled by a configuration
 * flag. addGetHandler stores the first handler given for a key and marks it as managed. Later
 * getHandler calls return a clone of that handler and refresh its last-access time. processRequest
 * runs a handler's knowledge request and serializes on the shared processing object when the
 * handler is managed. checkForChanged rereads the flag: it drops the whole cache when the flag
 * flips, and otherwise evicts units that have been idle longer than the clean period.
 */
package zalmerio.eye.search.computation.function.analytics;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.knowledge.KnowledgeResponse;
import zalmerio.eye.knowledge.common.KnowledgeDataProcessing;

public class SearchDataAnalyticsFunctionManager 
{
	/**
	 * Read at construction and again in checkForChanged. While it is false, getHandler returns
	 * null and addGetHandler returns its argument, so nothing is cached.
	 */
	protected boolean ANALYTICS_MANAGER_ENABLED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.analytics.manager.enabled", false);
	private static SearchDataAnalyticsFunctionManager current  = new SearchDataAnalyticsFunctionManager();
	protected Object lock = new Object();
	
	/**
	 * Static, so it is shared by every instance. On a reset or a cleaning pass it is replaced by a
	 * new map rather than cleared.
	 */
	protected static Map<String, AnalyticsFunctionManagerUnit> currentUnits =  new ConcurrentHashMap<String, AnalyticsFunctionManagerUnit>();	
	/**
	 * The value -1 means no cleaning has happened yet, which forces a cleaning pass on the first
	 * enabled check.
	 */
	protected long lastChecked = -1;
	
	public static SearchDataAnalyticsFunctionManager getInstance()
	{
		if (current == null)
		{
			synchronized (SearchDataAnalyticsFunctionManager.class) 
			{
				current = new SearchDataAnalyticsFunctionManager();
			}					
		}
		return current;
	}
	
	public SearchDataAnalyticsFunctionHandler getHandler(String key)
	{
		if (!ANALYTICS_MANAGER_ENABLED) return null;
		AnalyticsFunctionManagerUnit unit = currentUnits.get(key);
		if (unit != null)
		{	
			// Refreshing the access time keeps this unit from being evicted by the next cleaning
			// pass.
			unit.lastAccess = System.currentTimeMillis();
			SearchDataAnalyticsFunctionHandler result = unit.handler;			
			try
			{	
				// Each caller gets a clone holding its own request. If cloning fails, null is
				// returned and the caller sees a cache miss.
				result = result.clone();
			}catch (CloneNotSupportedException e)
			{
				result = null;
			}	
			return result;
		}	
		return null;
	}
	
	public SearchDataAnalyticsFunctionHandler addGetHandler(String key, SearchDataAnalyticsFunctionHandler handler)
	{
		if (!ANALYTICS_MANAGER_ENABLED) return handler;
		synchronized (lock) 
		{
			// Lookup and insert happen under one lock, so when two threads add the same key only
			// one unit is stored. The second thread receives a clone of the first thread's handler
			// instead of its own handler.
			SearchDataAnalyticsFunctionHandler result = getHandler(key);
			if (result == null)
			{
				AnalyticsFunctionManagerUnit unit  = new AnalyticsFunctionManagerUnit();
				unit.lastAccess = System.currentTimeMillis();
				unit.handler = handler;					
				handler.setManagerUsed(true);
				currentUnits.put(key, unit);
				// The first caller keeps the original object it passed in, which is now flagged as
				// managed, rather than a clone.
				result = handler;
			}	
			return result;
		}
	}
	
	public KnowledgeResponse processRequest(SearchDataAnalyticsFunctionHandler handler, JobStatus status) throws Exception
	{
		KnowledgeDataProcessing knowledgeProcess = handler.getKnowledgeProcess();
		if (knowledgeProcess != null && handler.getKnowledgeRequest() != null)
		{
			if (handler.isManagerUsed())
			{
				// The cached handler and all its clones share this processing object, so only one
				// request at a time runs through it.
				synchronized (knowledgeProcess) 
				{
					return knowledgeProcess.processRequest(handler.getKnowledgeRequest(), status);	
				}					
			}	
			else
			{
				return knowledgeProcess.processRequest(handler.getKnowledgeRequest(), status);
			}	
		}	
		// Returns null when the handler has no processing object or no request.
		return null;
	}
	
	public static class AnalyticsFunctionManagerUnit
	{
		SearchDataAnalyticsFunctionHandler handler;
		long lastAccess =  -1;
	}
	
	public void checkForChanged()
	{
		boolean previousEnabled = ANALYTICS_MANAGER_ENABLED;
		ANALYTICS_MANAGER_ENABLED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.analytics.manager.enabled", false);
		if (ANALYTICS_MANAGER_ENABLED != previousEnabled)
		{
			// Flipping the flag in either direction discards every cached unit.
			currentUnits =  new ConcurrentHashMap<String, SearchDataAnalyticsFunctionManager.AnalyticsFunctionManagerUnit>();
		}	
		else if (ANALYTICS_MANAGER_ENABLED)
		{	
			long cleanPeriod = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.analytics.manager.cleanPeriod", 5 * 60 *  1000);
			// A period of zero or less turns cleaning off.
			if (cleanPeriod <= 0) return;
			
			boolean doClean = lastChecked == -1 || System.currentTimeMillis() - lastChecked > cleanPeriod;
			
			if (doClean)
			{	
				synchronized (lock) 
				{
					long now = System.currentTimeMillis();
					Map<String, AnalyticsFunctionManagerUnit> tmpUnits =  new ConcurrentHashMap<String, AnalyticsFunctionManagerUnit>();
					Set<Map.Entry<String, AnalyticsFunctionManagerUnit>> entries = currentUnits.entrySet();
					for (Map.Entry<String, AnalyticsFunctionManagerUnit> entry:entries)
					{
						AnalyticsFunctionManagerUnit value =entry.getValue();
						// A unit survives only if its last access falls within the period. For
						// example, with 300000 ms a unit used 200000 ms ago is kept and one used
						// 400000 ms ago is dropped. A unit with lastAccess of zero or less is
						// always dropped.
						if (value.lastAccess > 0 && now - value.lastAccess <  cleanPeriod)
							tmpUnits.put(entry.getKey(), value);
					}	
					currentUnits = tmpUnits;
				}
			}	
		}	
	}
}
