/*
 * Gadget data link that adds a search query string and a time zone id to what GadgetDataLink
 * holds, set and read through plain accessors.
 */
package zalmerio.middleware.bl.applications.gadgets.common.pojo;

public class GadgetSearchDataLink extends GadgetDataLink
{
	protected String searchQuery;
	protected String timezoneId;

	public GadgetSearchDataLink()
	{
	}

	public String getSearchQuery()
	{
		return searchQuery;
	}

	public void setSearchQuery(String searchQuery)
	{
		this.searchQuery = searchQuery;
	}

	public String getTimezoneId()
	{
		return timezoneId;
	}

	public void setTimezoneId(String timezoneId)
	{
		this.timezoneId = timezoneId;
	}
}
