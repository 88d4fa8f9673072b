/*
 * Limits how much data is counted within each fixed window of throughputTimeCheck milliseconds.
 * increaseSize adds to the running total. checkForRunning reports how long to wait once the total
 * exceeds maxDataSize. Both first reset the total when the current time falls into a new window.
 */
package zalmerio.eye.automation.tasks.logssync;

import zalmerio.config.Configuration;

public class DataThroughputLimitation
{
	/**
	 * Window length in milliseconds, read from tasks.logssync.throughputTimeCheck with a default
	 * of 1000.
	 */
	public long throughputTimeCheck = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.throughputTimeCheck", 1000);

	/**
	 * -1 disables the limit, so checkForRunning returns -1.
	 */
	protected long maxDataSize = -1;
	
	protected long lastSec = -1;
	
	protected long size = 0;

	public synchronized void increaseSize(long s)
	{
		updateCurrentSec(System.currentTimeMillis());
		size += s;
	}

	public long checkForRunning()
	{
		if (maxDataSize != -1 &&
			throughputTimeCheck > 0)
		{
			synchronized (this)
			{
				long now = System.currentTimeMillis();
				updateCurrentSec(now);
				
				// Example: with a 1000 ms window at time 12350 ms, the wait returned is 1000 - 350
				// = 650 ms, the time left until the next window; -1 means run now.
				if (size > maxDataSize)
				{
					// wait until the start of the next check period
					return throughputTimeCheck - (System.currentTimeMillis() % throughputTimeCheck);
				}
			}
		}

		return -1;
	}
	
	protected void updateCurrentSec(long now)
	{
		// The window index is the time divided by the window length; 12350 ms with 1000 ms gives
		// 12, and the total resets only when that index changes.
		long nowSec = now / throughputTimeCheck;
		if (lastSec != nowSec)
		{
			lastSec = nowSec;
			size = 0;
		}
	}
	
	/**
	 * @return the throughputTimeCheck
	 */
	public long getThroughputTimeCheck()
	{
		return throughputTimeCheck;
	}

	/**
	 * @param throughputTimeCheck the throughputTimeCheck to set
	 */
	public void setThroughputTimeCheck(long throughputTimeCheck)
	{
		this.throughputTimeCheck = throughputTimeCheck;
	}

	/**
	 * @return the maxDataSize
	 */
	public long getMaxDataSize()
	{
		return maxDataSize;
	}

	/**
	 * @param maxDataSize the maxDataSize to set
	 */
	public void setMaxDataSize(long maxDataSize)
	{
		this.maxDataSize = maxDataSize;
	}
}
