/*
 * Serves widget data from a per-user cache stored under its own directories, and falls back to the
 * shared cache that holds the same gadget's results. The lookup first reuses a very recent user
 * file. Otherwise, when predefined reuse is on, it rebuilds the request without the user filter
 * and compares the two files' modification times to pick the newer one that has not expired. It
 * also records on the request why no data was found. Several periods come from configuration
 * properties read on each call.
 */
package zalmerio.eye.site.widgets.data;

import java.io.File;
import java.util.Date;

import zalmerio.config.Configuration;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsConfiguration;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class UserWidgetsDataCache extends WidgetsDataCache
{
	public static final String USER_GADGETS_PATH = Configuration.ZALMERIO_ROOT_PATH + "platform/usergadgets";
	public static final String USER_GADGETS_DATA_PATH = USER_GADGETS_PATH + "/data";
	public static final String USER_GADGETS_EXPORT_PATH = USER_GADGETS_PATH + "/export";

	/**
	 * Read in the constructor and re-read in checkForChanged, so a property change takes effect on
	 * the next change check.
	 */
	protected boolean usePredfinedReuse;
	
	public UserWidgetsDataCache()
	{
		super();
		usePredfinedReuse = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("gadgets.data.cache.user.predefinedReuse", true);
	}
	
	
	/**
	 * Each of these getters builds a new File from fixed paths under the platform root.
	 */
	@Override
	public File getGadgetsDir()
	{
		return new File(USER_GADGETS_PATH);
	}

	@Override
	public File getGadgetsDataDir()
	{
		return  new File(USER_GADGETS_DATA_PATH);
	}

	@Override
	public File getGadgetsExportDir()
	{
		return  new File(USER_GADGETS_EXPORT_PATH);
	}

	
	/**
	 * Returns null for a null key, when the fast reuse property is -1, or for a live request that
	 * is not a system request.
	 */
	@Override
	public UIDataResult getWidgetData(WidgetDataHandlerRequest widgetDataHandlerRequest)
	{
		String key = widgetDataHandlerRequest.getKey();
		if(key == null)
		{
			return null;
		}
		
		String currKey = key;
		String gadgetKey = "";
		boolean gadgetCacheExpired = false;
		long gadgetTime = -1;
		
		//check in user folder
		long timeFromUserCache = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("gadgets.data.cache.user.fastPeriodReuse", 60*1000L); //1 min
		if (timeFromUserCache == -1)
		{
			return null;
		}
		
		UIDataResult result = null;
		long now = System.currentTimeMillis();

		if (widgetDataHandlerRequest.isLiveRequest() && !widgetDataHandlerRequest.isSystem())
		{
			return null;
		}
		
		// -1 means no user file is found. Any time above zero counts as a file age.
		long time = getRequestDataFileLastModified(widgetDataHandlerRequest, key);

		//don't use user cache for uiInput gadgets
		if (key.indexOf(":uiInput:")>=0)
		{
			time = -1;  
		}
		
		// Fast path: with the default 60000 ms, a user file written 30 s ago is served straight
		// from this cache.
		if (time>0 && timeFromUserCache>0 && (now - time) < timeFromUserCache)
		{
			result = super.getWidgetData(widgetDataHandlerRequest);
		}
		
		boolean fastReuse = result!=null;
		boolean isPredefined = false;
		String origFilterKey = null;
		
		if (result==null && usePredfinedReuse)
		{
			// System requests compare against the system cache, and all others against the regular
			// widgets cache.
			WidgetsDataCache cache = widgetDataHandlerRequest.isSystem() ? ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager().getSystemWidgetsDataCache() : ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager().getWidgetsDataCache();
			long reuseTime = -1;
			
			WidgetDataHandlerRequest req = null;
			if (cache!=null)
			{
				String filterKey = widgetDataHandlerRequest.getUserFilterKey();
				origFilterKey = filterKey;
				if (StringUtil.isNotEmpty(filterKey))
				{
					boolean checkForGadget = false;
					int index = filterKey.indexOf("uiInput:");
					// A uiInput filter is stripped only when the request has no keys. If nothing
					// remains, the gadget's unfiltered result can stand in for it.
					if (index>=0 && !widgetDataHandlerRequest.hasKeys())
					{
						filterKey = ZalmerioUtil.replaceAll(filterKey, "uiInput:", "");
						if (StringUtil.isEmpty(filterKey))
						{
							checkForGadget = true;
						}
					}
					
					String timeRange = null;
					if(filterKey.startsWith("date:"))
					{
						// Drops the five-character prefix and the last character, so a key like
						// "date:abcd" leaves "abc".
						String dateFilter = filterKey.substring(5, filterKey.length()-1);
						index = dateFilter.indexOf(":");
						// A range with no further attribute filters can be answered from the
						// gadget cache. It counts as predefined unless it came from uiInput, is a
						// "range#" range, or the request is live.
						if(index==-1)//no attribute additional filters
						{
							timeRange = dateFilter;
							if(!checkForGadget && !timeRange.startsWith("range#") && !widgetDataHandlerRequest.isLiveRequest())
							{
								isPredefined = true;
							}
							checkForGadget = true;
						}
					}
					
					if (checkForGadget)
					{
				
						// The clone keeps the original request unchanged. Clearing the user filter
						// and the reuse-search-time param gives the gadget's own cache key.
						req = (WidgetDataHandlerRequest)widgetDataHandlerRequest.clone();
						req.setUserFilterKey(null);
						
						if (timeRange!=null)
						{
							req.addParam("xplg_timeRange", timeRange);
						}

						req.removeParam("xplg_reuseSearchTime");
						
						gadgetKey = req.getKey();
						gadgetTime = cache.getRequestDataFileLastModified(req, gadgetKey);
					}
				}
			}

			// With the default -1, the last comparison below falls back to the query expiration
			// check instead of a fixed period.
			reuseTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("gadgets.data.cache.predefined.timePeriodReuse", -1);
			
			
			// Only the gadget file exists, so it is used unless expired, and currKey switches to
			// the gadget key.
			if (time==-1 && gadgetTime>0)
			{
				if(!isGadgetResultExpired(gadgetTime, req))
				{
					result = cache.getWidgetData(req);
					currKey = req.getKey();
				}
				else
				{
					gadgetCacheExpired = true;
					widgetDataHandlerRequest.setGadgetCacheResultInfo(WidgetDataHandlerRequest.GadgetCacheResultInfo.EXPIRED);
				}
			}
			
			else if(time > 0 && gadgetTime == -1)
			{
				// Only the user file exists, so a longer window applies: 10 min for system
				// requests and 5 min otherwise, unless configured.
				timeFromUserCache = widgetDataHandlerRequest.isSystem() ? Configuration.getInstance().getPropertiesManager().getPropertyAsLong("gadgets.data.cache.user.timePeriodReuse", 10*60*1000L) : Configuration.getInstance().getPropertiesManager().getPropertyAsLong("gadgets.data.cache.user.timePeriodReuse", 5*60*1000L);
				if (time > 0 && (now - time) < timeFromUserCache)
				{
					result = super.getWidgetData(widgetDataHandlerRequest);
				}
				else
				{
					gadgetCacheExpired = true;
				}
			}
			else if((time != -1) && (gadgetTime != -1))
			{
				//gadget time > request time
				if(gadgetTime > time)
				{
					if(!isGadgetResultExpired(gadgetTime, req))
					{
						result = cache.getWidgetData(req);
						currKey = req.getKey();
					}
					else
					{
						gadgetCacheExpired = true;
					}
				}
				else if(reuseTime > 0 && (now - time) < reuseTime
						 || reuseTime <= 0 && !isGadgetResultExpired(time, req))
				{
					result = super.getWidgetData(widgetDataHandlerRequest);
				}
				else
				{
					gadgetCacheExpired = true;
				}
			}
			else if (time == -1 && gadgetTime == -1 && isPredefined)
			{
				widgetDataHandlerRequest.setGadgetCacheResultInfo(WidgetDataHandlerRequest.GadgetCacheResultInfo.NO_DATA);
			}
			
			if(req != null)
			{
				// Copies the gadget request's item-click flag back to the caller whenever a gadget
				// request was built.
				widgetDataHandlerRequest.setAllowItemClick(req.isAllowItemClick());
			}
		}

		if (PRINT_PERFORMANCE)
		{
			StringBuilder builder = new StringBuilder();
			builder.append("fastRuse=").append(fastReuse);
			builder.append(", result=").append(result!=null);
			builder.append(", time=").append(time==-1 ? "" : new Date(time));
			builder.append(", gadgetTime=").append(gadgetTime==-1 ? "" : new Date(gadgetTime));
			builder.append(", gadgetCacheExpired=").append(gadgetCacheExpired);
			builder.append(", origKey=").append((key==null ? "" : key));
			// Compares references, so the gadget key is printed only when the lookup switched to
			// it.
			builder.append(", currKey=").append((currKey==key ? "" : currKey));
			builder.append(", gadgetKey=").append((gadgetKey==null ? "" : gadgetKey));
			builder.append(", hasKeys=").append((widgetDataHandlerRequest==null ? "" : widgetDataHandlerRequest.hasKeys()));
			builder.append(", userFilterKey=").append((origFilterKey==null ? "" : origFilterKey));
			
			String info = builder.toString();
			logPerfomance("Finish get user widget data", 
					info, System.currentTimeMillis() - now);
		}
		
		return result;
	}


	/**
	 * A query expiration period of -1 makes the result count as expired, so it is never reused.
	 */
	protected boolean isGadgetResultExpired(long gadgetTime, WidgetDataHandlerRequest req)
	{
		ZalmeRioWidgetsConfiguration widgetsConf = ZalmeRioWidgetsConfiguration.getInstance();
		long expirationPeriod = widgetsConf.getQueryExpirationPeriod(req);
		
		if(expirationPeriod != -1)
		{
			return WidgetsDataHelper.cachedDataExpired(gadgetTime, req);
		}
		return true;
	}
	
	/**
	 * Always answers false to the parent cache's check for removing a previous key.
	 */
	@Override
	protected boolean needToRemovePrevKey()
	{
		return false;
	}
	
	/**
	 * Lets the parent check the dashboards first, then reloads the predefined-reuse switch.
	 */
	@Override
	public void checkForChanged(WidgetsView[] dashboards)
	{
		super.checkForChanged(dashboards);
		
		usePredfinedReuse = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("gadgets.data.cache.user.predefinedReuse", true);
	}
	
}
