/*
 * Builds health monitors from configuration and runs each one as a task on one shared cached
 * thread pool. init must run before start, because start submits only the monitors array that init
 * fills; when scheduled tasks are not allowed, init leaves the array null, so start and stop do
 * nothing. stop cancels every monitor, then interrupts the pool and replaces it so that a later
 * start can submit again.
 */
package zalmerio.eye.system.monitor;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;

public class ZalmeRioSystemHealthMonitorManager
{
	private static final Logger log = Logger.getLogger(ZalmeRioSystemHealthMonitorManager.class);
	
	public ExecutorService monitorsThreadPool = Executors.newCachedThreadPool();
	
	protected ZalmeRioSystemHealthMonitor[] monitors = null;
	
	
	public void init(SystemHealthMonitorsConfiguration config)
	{
		if(Configuration.canRunScheduledTasks())
		{
			SystemHealthMonitorConfiguration[] monitorsConfig = config.getMonitorsConfigs();
			ArrayList<ZalmeRioSystemHealthMonitor> monitorsArray = new ArrayList<ZalmeRioSystemHealthMonitor>();
			if(monitorsConfig != null)
			{
				for (int i = 0; i < monitorsConfig.length; i++)
				{
					if(monitorsConfig[i].isEnable())
					{
						ZalmeRioSystemHealthMonitor monitor = createMonitor(monitorsConfig[i]);
						// A monitor whose class cannot be created or initialised comes back as
						// null and is skipped, so the array holds only monitors that initialised.
						if(monitor != null)
							monitorsArray.add(monitor);
					}
				}
			}
			monitors = monitorsArray.toArray(new ZalmeRioSystemHealthMonitor[monitorsArray.size()]);
		}
	}
	
	protected ZalmeRioSystemHealthMonitor createMonitor(SystemHealthMonitorConfiguration monitorConfig)
	{
		String monitorClass = monitorConfig.getMonitorClass();
		
		try
		{
			ZalmeRioSystemHealthMonitor result = (ZalmeRioSystemHealthMonitor)ClassResourceManager.createObject(monitorClass);
			result.init(monitorConfig);
			return result;
		}
		catch(Exception e)
		{
			log.error("Failed to load system health monitor for class name " + monitorClass, e);
		}
		
		return null;
	}
	

	public void start()
	{
		if(monitors != null && monitors.length > 0)
		{
			for (int i = 0; i < monitors.length; i++)
			{
				monitorsThreadPool.submit(monitors[i]);
			}
		}
	}
		
		
	public void stop()
	{
		if(monitors != null && monitors.length > 0)
		{
			for (int i = 0; i < monitors.length; i++)
			{
				monitors[i].cancel();
			}
			monitorsThreadPool.shutdownNow();
			// A shut-down executor rejects new tasks, so a fresh pool is needed for start to work
			// after stop.
			monitorsThreadPool = Executors.newCachedThreadPool();
		}
	}
	

}
