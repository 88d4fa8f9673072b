/*
 * Timer task that calls CacheManager.cleanCache to drop stale local entries.
 */
package zalmerio.eye.cache;

import java.util.TimerTask;

public class CleanCacheTask extends TimerTask
{
	@Override
	public void run() 
	{
		CacheManager manager = zalmerio.eye.cache.CacheManager.getInstance();
		manager.cleanCache();
	}
}
