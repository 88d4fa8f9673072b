/*
 * Builds a report of the three widget data caches (simple, system and user) held by the widgets
 * manager. executeProcess creates an empty result and fills each of its lists in turn through
 * updateCacheList. That method turns every request key of a cache into one entry tagged with the
 * cache type, its data directory and, when known, the time of its last result. Auditing is
 * switched off for this query.
 */
package zalmerio.middleware.bl.support.applications.executers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.WidgetsDataCache;
import zalmerio.eye.site.widgets.data.WidgetsDataCacheRequestWrapper;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.support.applications.pojo.GadgetDataCacheInfo;
import zalmerio.middleware.bl.support.applications.pojo.GadgetsDataCacheInfoResult;

public class GadgetsCacheQueryBeExecuter extends BEExecuter
{

	public GadgetsCacheQueryBeExecuter()
	{
		
	}

	@Override
	public AuditMessage getAuditMessage()
	{
		return NO_AUDIT;
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		GadgetsDataCacheInfoResult res = new GadgetsDataCacheInfoResult();
		
		updateCacheList(ZalmeRioWidgetsManager.getIntsance().getWidgetsDataCache(), res.getSimple(),"simple");
		updateCacheList(ZalmeRioWidgetsManager.getIntsance().getSystemWidgetsDataCache(), res.getSystem(),"system");
		updateCacheList(ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager().getUserWidgetsDataCache(), res.getUser(),"user");
		
		return res;
	}


	protected  void updateCacheList(WidgetsDataCache cache,  
									List<GadgetDataCacheInfo> list, String type) throws Exception
	{
			HashMap map = cache.getRequestKeysToDirectories();
			
			// The loop walks this copied list of keys, not the cache map's own key set.
			List<String> requestsKeys = new ArrayList<>(map.keySet());
					
			for (String rk: requestsKeys)
			{
				GadgetDataCacheInfo item = new GadgetDataCacheInfo();
				item.setQuery(rk);
			
				item.setDirectory(cache.getRequestDataDirectoryName(rk));
		
			
				item.setType(type);
				
				// A missing wrapper for a key only leaves the time unset; the entry is still added
				// to the list.
				WidgetsDataCacheRequestWrapper drw = cache.getRequestWrapperCopy(rk);
				if (drw != null)
				{
					long ts = drw.getResultTimestamp();
					
					// A timestamp of zero or less counts as unknown and leaves lastModified empty;
					// positive values are milliseconds since the epoch, rendered by Date.toString.
					if (ts>0)
						item.setLastModified(new Date( ts).toString() );
				}
				
				list.add(item);
			}		
	}
}
