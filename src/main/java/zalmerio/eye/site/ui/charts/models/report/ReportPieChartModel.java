/*
 * Builds a pie chart from a pie report result set before init: initGraph creates a new chart of
 * the current chart type and, when the result has categories, gathers them in order into a single
 * data set added to that chart.
 */
package zalmerio.eye.site.ui.charts.models.report;

import java.util.List;

import zalmerio.eye.reports.ui.model.result.UIReportPieChartDataResult;
import zalmerio.eye.site.ui.charts.models.PieChartModel;
import zalmerio.eye.site.ui.charts.view.data.PieChartData;
import zalmerio.eye.site.ui.charts.view.data.PieChartDataSet;

public class ReportPieChartModel extends PieChartModel {

	protected UIReportPieChartDataResult pieChartResult = null;

	public ReportPieChartModel() {
		chartType = "pie";
	}

	public void init() {
		super.init();
		this.initGraph();
	}

	protected void initGraph() {
		setChart(createChart(chartType));
		// A null result or an empty category list leaves the chart with no data set at all, not an
		// empty one.
		if (pieChartResult != null) {
			List pieCategories = pieChartResult.getPieCategories();
			if (pieCategories != null && pieCategories.size() > 0) {
				PieChartDataSet dataSet = new PieChartDataSet();
				PieChartData pieData = null;
				for (int i = 0; i < pieCategories.size(); i++) {
					// Every category must be a PieChartData, or the cast throws.
					pieData = (PieChartData) pieCategories.get(i);
					dataSet.addChartData(pieData);
				}
				
				this.chart.addDataSet(dataSet);
			}
		}
	}

	public UIReportPieChartDataResult getPieChartResult() {
		return pieChartResult;
	}

	public void setPieChartResult(UIReportPieChartDataResult pieChartResult) {
		this.pieChartResult = pieChartResult;
	}
}
