/*
 * Runs as a background thread that logs JVM heap figures to the "xpologmem" logger at a repeating
 * interval. It exits at once when Configuration does not allow scheduled tasks. The interval comes
 * from system.memory.interval (default 2000 ms) and is reread after each sleep, and a non-positive
 * value ends the loop.
 */
package zalmerio.eye.system;

import java.text.DecimalFormat;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class ZalmeRioMemoryTask extends Thread 
{
	protected Logger log = Logger.getLogger("xpologmem");
	
	
	@Override
	public void run() 
	{
		if (!Configuration.canRunScheduledTasks())
			return;
		
		try 
		{
			DecimalFormat format = new DecimalFormat("#.###");
			long interval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("system.memory.interval", 2000);

			String unitStr = Configuration.getInstance().getPropertiesManager().getProperty("system.memory.unit", "MB");
			// Divisor for the printed sizes; any unit text other than KB, MB or GB keeps 1, so
			// figures come out in bytes. For example 536870912 bytes with MB prints 512.
			double unit = 1;
			if (unitStr.equals("KB"))
				unit = 1024;
			else if (unitStr.equals("MB"))
				unit = 1024*1024;
			else if (unitStr.equals("GB"))
				unit = 1024*1024*1024;
			
			while (interval > 0)
			{
				try
				{

					Runtime runtime = Runtime.getRuntime();
					double total = runtime.totalMemory();
					double free = runtime.freeMemory();
					double usage = total - free;
					// Percent of the heap currently allocated, not of the maximum heap: 300 MB
					// used of 400 MB total gives 75.
					double percent = (usage / total) * 100;

		            String msg = "unit: " + unitStr + ", total: " + format.format(total / unit) + ", free: " + format.format(free / unit) + ", usage: " + format.format(usage / unit) + ", percent: " + format.format(percent); 
					log.info(msg);
					
					Thread.sleep(interval);
					interval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("system.memory.interval", 2000);
				}
				catch(Throwable t){}
			}
		} catch (Exception e) {}
	}
}
