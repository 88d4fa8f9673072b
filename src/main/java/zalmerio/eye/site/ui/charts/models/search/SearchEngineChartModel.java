/*
 * Charts search term frequency over time as bars from a search result that is set before init.
 * initGraph creates the chart and time axis, then chooses either the single "Log" root element or,
 * when splitCount is positive, the top ten "Log" elements. updateDataSets turns each element's
 * over-time entries into one named series, calling addEmptyTimeData with 0.0 before each point.
 * One series is added as is, while several are nested inside one unnamed set.
 */
package zalmerio.eye.site.ui.charts.models.search;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.ui.SearchResultElement;
import zalmerio.eye.site.ui.charts.models.OverTimeXYChartModel;
import zalmerio.eye.site.ui.charts.view.data.XYChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;
import zalmerio.eye.util.DateUtil;

public class SearchEngineChartModel extends OverTimeXYChartModel {

	protected SearchResult viewResult = null;

	public SearchEngineChartModel() {
		chartType = "bar";
	}

	public void init() {
		super.init();
		initGraph();
	}

	protected void updateDataSets(SearchResultElement[] elements) {
		long startTime = viewResult.getStartTime();
		long endTime = viewResult.getEndTime();

		// The step is derived from the same start, end and UI step values that initGraph passes to
		// createTimeAxis.
		long calStep = DateUtil.getSteps(startTime, endTime, viewResult.getUISteps(), -1L);
		long lastStartTime = -1L;

		ArrayList dataSetList = new ArrayList();
		for (int i = 0; i < elements.length; i++) {
			SearchResultElement childViewResults = elements[i];
			String name = childViewResults.getName();
			// An element named "Root Node" gets an empty series name.
			if (name != null && name.equals("Root Node")) {
				name = "";
			}
			SearchResultElement[] overTimeResults = childViewResults.getResultsOverTime();
			// steps optimization
			lastStartTime = DateUtil.getStartTimeByStep(startTime, calStep) - calStep;

			XYChartDataSet set = createXYDataSet(name, null);
			for (int j = 0; j < overTimeResults.length; j++) {
				// The previous start (or the seeded one) and the step go to addEmptyTimeData
				// before the point itself is added at its own start time.
				addEmptyTimeData(set, overTimeResults[j].getStartTime(), lastStartTime, calStep, 0.0);
				lastStartTime = overTimeResults[j].getStartTime();

				double total = overTimeResults[j].getSearchTermFrequency();
				addTimeData(set, lastStartTime, total);
				lastStartTime = overTimeResults[j].getStartTime();
			}
			dataSetList.add(set);
		}
		// No elements add no data set, exactly one is added directly, and two or more become inner
		// sets of one unnamed XY data set.
		if (dataSetList.size() == 1) {
			chart.addDataSet((ZalmeRioChartDataSet) dataSetList.get(0));
		} else if (dataSetList.size() > 1) {
			XYChartDataSet multiDataSet = createXYDataSet("", null);
			for (int i = 0; i < dataSetList.size(); i++) {
				ZalmeRioChartDataSet ds = (ZalmeRioChartDataSet) dataSetList.get(i);
				multiDataSet.addInnerChartDataSet(ds);
			}
			chart.addDataSet(multiDataSet);
		}
	}

	protected void initGraph() {

		setChart(createChart(chartType));

		if (viewResult != null) {
			createTimeAxis(viewResult.getStartTime(), viewResult.getEndTime(), viewResult.getUISteps(), getTimeZoneId());
			SearchResultElement[] elements = new SearchResultElement[] { viewResult.getRootNodeResultElement("Log") };

			// splitCount is only tested for being positive; the number of elements fetched is
			// fixed at ten.
			if (splitCount > 0) {
				List list = viewResult.getTopResultElements("Log", 10);
				elements = (SearchResultElement[]) list.toArray(new SearchResultElement[list.size()]);
			}
			updateDataSets(elements);
		}
	}

	public SearchResult getViewResult() {
		return viewResult;
	}

	public void setViewResult(SearchResult viewResult) {
		this.viewResult = viewResult;
	}
}
