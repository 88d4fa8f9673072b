/*
 * Table metadata extending DefaultTableMeta with a map from string keys to lists of ColumnInfo and
 * a flag telling whether more events exist beyond those held; plain bean accessors only.
 */
package zalmerio.middleware.bl.commons.configuration;

import java.util.List;
import java.util.Map;

import zalmerio.middleware.bl.search.pojo.ColumnInfo;

public class SimpleSearchEventsTableMeta extends DefaultTableMeta
{
	protected Map<String, List<ColumnInfo>> schemes;
	protected boolean hasMoreEvents;

	public Map<String, List<ColumnInfo>> getSchemes()
	{
		return schemes;
	}

	public void setSchemes(Map<String, List<ColumnInfo>> schemes)
	{
		this.schemes = schemes;
	}

	public boolean isHasMoreEvents()
	{
		return hasMoreEvents;
	}

	public void setHasMoreEvents(boolean hasMoreEvents)
	{
		this.hasMoreEvents = hasMoreEvents;
	}

}
