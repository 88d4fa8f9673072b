package zalmerio.middleware.bl.manager.addata.scandirectory.pojo;

/**
 * The result of specific execute operation for scanDirectory API
 */
public class ScanExecuteResult
{
	protected ScanSummary scanSummary;  //The summary for execution
	protected Object scanView;  //View of UI component having a result of a scan

	public ScanSummary getScanSummary()
	{
		return scanSummary;
	}

	public void setScanSummary(ScanSummary scanSummary)
	{
		this.scanSummary = scanSummary;
	}

	/**
	 * The view is untyped, so callers must cast it to whatever UI component type the scan
	 * produced.
	 */
	public Object getScanView()
	{
		return scanView;
	}

	public void setScanView(Object scanView)
	{
		this.scanView = scanView;
	}
}
