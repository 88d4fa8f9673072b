/*
 * Builds a time-based XY chart from an over-time report result that must be set before init. init
 * runs the parent setup, then initGraph creates a fresh chart of the current chart type, builds
 * the time axis from the result's start, end and step, and copies the result chart's data sets
 * into it. The type becomes the zoomable line when the axis has more slots than the zoom
 * threshold.
 */
package zalmerio.eye.site.ui.charts.models.report;

import java.util.List;

import zalmerio.eye.reports.agg.result.AggReportHelper;
import zalmerio.eye.reports.ui.model.result.UIReportOverTimeChartDataResult;
import zalmerio.eye.site.ui.charts.models.OverTimeXYChartModel;
import zalmerio.eye.site.ui.charts.view.axis.TimeChartAxis;
import zalmerio.eye.site.ui.charts.view.data.XYChartDataSet;
import zalmerio.eye.site.ui.charts.view.types.XYChart;

public class ReportOverTimeXYChartModel extends OverTimeXYChartModel {
	protected UIReportOverTimeChartDataResult overTimeResult = null;

	public ReportOverTimeXYChartModel() {
		chartType = "line";
	}

	public void init() {
		super.init();
		this.initGraph();
	}

	protected void initGraph() {
		
		String chartType2 = chartType;
		setChart(createChart(chartType2));
		
		// Without a result the chart stays empty, so setOverTimeResult has to be called before
		// init.
		if (overTimeResult != null) {
			AggReportHelper.OverTimeChartInfo chartInfo = overTimeResult.getChartInfo();
			createTimeAxis(chartInfo.getStartTime(), chartInfo.getEndTime(), chartInfo.getStep(), getTimeZoneId());
			XYChart chart = chartInfo.getChart();
			List dataSets = chart.getDataSets();
			if (dataSets != null && dataSets.size() > 0) {
				this.updateDataSets(dataSets);

				// switch to the zoomable line chart when there are many time slots
				TimeChartAxis timeAxis = (TimeChartAxis) this.getXYChart().getxAxis();
				if (timeAxis != null) {
					int size = timeAxis.getTimes().size();
					// A threshold of zero or less disables the switch; with a threshold of 100, an
					// axis of 150 times becomes zoomLine, while exactly 100 stays line.
					if (CHARTS_ZOOM_MIN_SLOTS > 0 && size > CHARTS_ZOOM_MIN_SLOTS) {
						this.getChart().setChartType("zoomLine");
					}
				}

			}
		}
	}

	/**
	 * Adds the sets in list order; an element that is not an XYChartDataSet fails the cast.
	 */
	protected void updateDataSets(List dataSets) {
		XYChartDataSet dataSet = null;
		for (int i = 0; i < dataSets.size(); i++) {
			dataSet = (XYChartDataSet) dataSets.get(i);
			this.chart.addDataSet(dataSet);
		}
	}

	public UIReportOverTimeChartDataResult getOverTimeResult() {
		return overTimeResult;
	}

	public void setOverTimeResult(UIReportOverTimeChartDataResult overTimeResult) {
		this.overTimeResult = overTimeResult;
	}
}
