/*
 * A bean carrying a saved search type's display name and tooltip, the same pair SavedSearch keeps
 * in fields of the same names.
 */
package zalmerio.middleware.bl.manager.administration.savedsearches.pojo;

public class SavedSearchTypePojo
{
	protected String saveSearchTypeDisplayName;
	protected String saveSearchTypeToolTip;
	
	public String getSaveSearchTypeDisplayName()
	{
		return saveSearchTypeDisplayName;
	}
	
	public void setSaveSearchTypeDisplayName(String saveSearchTypeDisplayName)
	{
		this.saveSearchTypeDisplayName = saveSearchTypeDisplayName;
	}
	
	public String getSaveSearchTypeToolTip()
	{
		return saveSearchTypeToolTip;
	}
	
	public void setSaveSearchTypeToolTip(String saveSearchTypeToolTip)
	{
		this.saveSearchTypeToolTip = saveSearchTypeToolTip;
	}
}
