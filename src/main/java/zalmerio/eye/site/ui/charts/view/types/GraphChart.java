package zalmerio.eye.site.ui.charts.view.types;

import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;

/**
 * Chart of nodes and edges; the log type selects the styles the graph is drawn with.
 */
public class GraphChart extends ZalmeRioChart
{
	protected String logType = null;

	public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}
}
