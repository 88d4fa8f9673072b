package zalmerio.eye.reports.agg.result.view;

/**
 * A chart shown in an aggregation report result: its title, the path of the chart image and
 * the chart info it was drawn from.
 */
public class AggResultViewerGraph
{
	protected String title;
	protected String path;
	protected Object chartInfo;

	public AggResultViewerGraph(String title, String path, Object chartInfo)
	{
		this.title = title;
		this.path = path;
		this.chartInfo = chartInfo;
	}

	public String getTitle()
	{
		return title;
	}

	public String getPath()
	{
		return path;
	}

	public Object getChartInfo()
	{
		return chartInfo;
	}
}
