/*
 * Report result carrying one over-time chart description, read and written through a plain getter
 * and setter that store the reference as given.
 */
package zalmerio.eye.reports.ui.model.result;

import zalmerio.eye.reports.agg.result.AggReportHelper;

public class UIReportOverTimeChartDataResult extends UIReportDataResult {
	
	private static final long serialVersionUID = -5108474699246973517L;
	
	protected AggReportHelper.OverTimeChartInfo chartInfo;
	
	public AggReportHelper.OverTimeChartInfo getChartInfo() {
		return chartInfo;
	}
	
	public void setChartInfo(AggReportHelper.OverTimeChartInfo chartInfo) {
		this.chartInfo = chartInfo;
	}
}
