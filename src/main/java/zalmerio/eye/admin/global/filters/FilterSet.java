/*
 * Holds the data of one global filter: its identity, type, version, filter manager and record
 * mask. Permissions are looked up from merged metadata filed under "GlobalFilter" with this set's
 * id.
 */
package zalmerio.eye.admin.global.filters;

import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;

public class FilterSet
{	
	public static final String CURRENT_VERSION = "1";
	
	/*actual data*/
	public String id;
	public String name;
	public String description;
	public String type;
	public String version;
	public FilterManager filterMgr;
	public RecordMask recordMask;
	
	/**
	 * Returns null when no merged metadata exists for this id, so callers must handle a missing
	 * permissions object.
	 */
	public ModuleMemberPermissions getPermissions()
	{
		final MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		MetaData metaData = metaDataMgr.getMergedMetaDataByXplgObjectAndType("GlobalFilter", id, true, false);
		ModuleMemberPermissions permissions = null;
		if (metaData != null)
		{
			permissions = metaData.getPermissions();
		}
		
		return permissions;		
	}
}
