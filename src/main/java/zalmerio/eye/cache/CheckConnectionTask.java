/*
 * Timer task that calls CacheManager.runRedis to recheck the redis connection.
 */
package zalmerio.eye.cache;

import java.util.TimerTask;

public class CheckConnectionTask extends TimerTask
{
	@Override
	public void run() 
	{
		CacheManager manager = zalmerio.eye.cache.CacheManager.getInstance();
		manager.runRedis();
	}
}
