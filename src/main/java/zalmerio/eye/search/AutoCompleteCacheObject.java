package zalmerio.eye.search;

import java.util.List;

/**
 * One list of the autocomplete cache (search history, saved searches, logs ...): its type, the
 * entries and when they were read, so the list can be read again once it expires.
 */
public class AutoCompleteCacheObject
{
	protected String type = null;

	protected long lastUpdated = -1;

	protected List autoCompleteList = null;

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public long getLastUpdated()
	{
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated)
	{
		this.lastUpdated = lastUpdated;
	}

	public List getAutoCompleteList()
	{
		return autoCompleteList;
	}

	public void setAutoCompleteList(List autoCompleteList)
	{
		this.autoCompleteList = autoCompleteList;
	}
}
