/*
 * Log browsing manager whose getLogInfoCache always returns null, so it supplies no info cache.
 */
package zalmerio.eye.data.store.log;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.util.logcache.LogManagerInfoCache;

public class DataStoreLogBrowser extends LogBrowsingManager {
	@Override
	public LogManagerInfoCache getLogInfoCache() {
		return null;
	}
}
