package zalmerio.middleware.bl.manager.addata.scandirectory.pojo;

/**
 * The summary of a scan execution process for scanDirectory API
 */
public class ScanSummary
{
	/**
	 * Both counts start at zero, so a summary that is never filled reports an empty scan rather
	 * than null.
	 */
	protected int scanLogs = 0;  //Total logs loaded in the execution report
	protected int scanFolders = 0;  //Total folders loaded in the execution report
	protected String summary;  //Short summary description of the scan
	
	public int getScanFolders()
	{
		return scanFolders;
	}
	public void setScanFolders(int scanFolders)
	{
		this.scanFolders = scanFolders;
	}
	public int getScanLogs()
	{
		return scanLogs;
	}
	public void setScanLogs(int scanLogs)
	{
		this.scanLogs = scanLogs;
	}
	public String getSummary()
	{
		return summary;
	}
	public void setSummary(String summary)
	{
		this.summary = summary;
	}	
}
