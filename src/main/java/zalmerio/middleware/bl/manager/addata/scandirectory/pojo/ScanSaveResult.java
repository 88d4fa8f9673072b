package zalmerio.middleware.bl.manager.addata.scandirectory.pojo;

/**
 * The result of specific SAVE operation for scanDirectory API
 */
public class ScanSaveResult
{
	protected int savedLogs = 0;  //Count of logs that were saved
	protected int savedFolders = 0;  //Count of Folders that were saved

	public int getSavedLogs()
	{
		return savedLogs;
	}
	public void setSavedLogs(int savedLogs)
	{
		this.savedLogs = savedLogs;
	}
	public int getSavedFolders()
	{
		return savedFolders;
	}
	public void setSavedFolders(int savedFolders)
	{
		this.savedFolders = savedFolders;
	}

	/**
	 * Counters start at zero and are bumped once per saved log or folder while a save runs.
	 */
	public void increaseSavedLogs()
	{
		savedLogs++;
	}
	
	public void increaseSavedFolders()
	{
		savedFolders++;		
	}
}
