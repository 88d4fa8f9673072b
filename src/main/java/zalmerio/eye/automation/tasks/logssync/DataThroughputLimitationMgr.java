/*
 * Process-wide registry, created once, that maps a host key to its DataThroughputLimitation.
 * addDataThroughputLimitation keeps the first limitation stored for each key, so callers should
 * use the instance it returns rather than the one they passed in.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.util.HashMap;
import java.util.Map;

public class DataThroughputLimitationMgr
{
	private static DataThroughputLimitationMgr current = new DataThroughputLimitationMgr();
	
	/**
	 * Written only inside the synchronized addDataThroughputLimitation;
	 * getHostDataThroughputLimitation reads it without taking the lock.
	 */
	protected Map<String, DataThroughputLimitation> hostsToDataLimitations = new HashMap<String, DataThroughputLimitation>();
	
	/**
	 * Constructor
	 */
	private DataThroughputLimitationMgr() {}
	
	public static synchronized DataThroughputLimitationMgr getInstance()
	{
		if(current == null)
		{
			synchronized(DataThroughputLimitationMgr.class)
			{
				if(current == null)
				{
					current = new DataThroughputLimitationMgr();
				}
			}
		}
		return current;
	}
	
	public DataThroughputLimitation getHostDataThroughputLimitation(String hostKey)
	{
		return hostsToDataLimitations.get(hostKey);
	}
	
	/**
	 * Registers the limitation for the host unless one exists already.
	 * @return the limitation registered for the host
	 */
	public synchronized DataThroughputLimitation addDataThroughputLimitation(String hostKey, DataThroughputLimitation dataLimitation)
	{
		DataThroughputLimitation result = getHostDataThroughputLimitation(hostKey);
		if (result == null)
		{
			result = dataLimitation;
			hostsToDataLimitations.put(hostKey, dataLimitation);
		}
		
		return result;
	}
}
