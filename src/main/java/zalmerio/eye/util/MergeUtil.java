/*
 * Resolves a display name for a merge source id and caches it in the caller's map. Lookup order
 * is: the cache, then the merge customization's id-to-virtual-name map, then the site's module
 * member name, and finally "". A resolved name, including "", is stored so later calls skip these
 * lookups.
 */
package zalmerio.eye.util;

import java.io.IOException;
import java.util.HashMap;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.merge.MergeCustomizationManager;
import zalmerio.eye.merge.MergedLogBrowserManager;

public class MergeUtil
{
	public static String getMergeSourceLogName(HashMap sourcesToNames, String sourceId, MergedLogBrowserManager mergeLbm)
	{
		// A cached "" is not null, so it is returned without retrying the lookup.
		String sourceName = (String)sourcesToNames.get(sourceId);
		if (sourceName == null)
		{
			MergeCustomizationManager mergeCustomize = (MergeCustomizationManager)mergeLbm.getCustomizationManager();
			HashMap map = mergeCustomize.getLogsIdToVirtualNames();
			if (map != null && map.containsKey(sourceId))
			{
				sourceName = (String)map.get(sourceId);
			}
			else
			{
				ModuleMember sourceLbm = null;
				try
				{
					// An IOException is ignored and treated like a missing member, which yields
					// "".
					sourceLbm = SiteManagment.getInstance().getModuleMember(sourceId);
				}
				catch (IOException ioe) {}
				if (sourceLbm != null)
				{
					sourceName = sourceLbm.getName();
				}
				else
				{
					sourceName = "";
				}
			}				
			sourcesToNames.put(sourceId, sourceName);
		}
		// Reached with null only when the virtual-name map holds null for this id. That null is
		// cached, so the next call repeats the lookup.
		if (sourceName == null)
		{
			sourceName = "";
		}
		return sourceName;
	}

}
