/*
 * Builds a Highcharts JSON chart panel from the search result model carried by a
 * BuildChartRequest. getChartPanel drives the flow: the result is wrapped in an over-time data
 * model, turned into an XY chart model, wrapped in a query with fixed legend settings and rendered
 * to a JS view whose JSON becomes the Chart. That JSON is then edited in place by optional steps,
 * in order: index-based recoloring, attached info, forced x positions and finally a script that
 * may replace the whole JSON. Timestamp conversion shares one lazily created static Calendar
 * across all calls.
 */
package zalmerio.middleware.bl.search.executers.trix.chart;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.ui.cep.CepEventChartInfo;
import zalmerio.eye.search.ui.model.SearchUIOverTimeDataModel;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchOverTimeDataResult;
import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.models.search.SearchOverTimeXYChartModel;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartQuery;
import zalmerio.eye.site.ui.charts.view.js.HighChartsJsZalmeRioChartBuilder;
import zalmerio.eye.site.ui.charts.view.js.ZalmeRioChartJSView;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.script.ZalmerioScriptEngineHelper;
import zalmerio.middleware.bl.graph.GraphViewUtil;
import zalmerio.middleware.bl.search.pojo.Chart;
import zalmerio.middleware.bl.search.pojo.searchpanels.ChartPanel;

public class TrixChartHelper {
	public static Logger log = Logger.getLogger(TrixChartHelper.class);

	public static final String SEARCH_TOOLTIP_POSITIONER = "searchTooltipPositioner";
	public static final String SEARCH_TOOLTIP = "searchTooltip";
	/**
	 * Both limits are read from configuration once, when the class loads; a property change needs
	 * a restart to take effect here.
	 */
	public static final int CHARTS_ZOOM_MIN_SLOTS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.charts.zoom.minSlots", 100);
	/**
	 * Factor applied to the GMT-adjusted start and end times in adjustXAxis; with the default of
	 * 1000, 160 becomes 160000.
	 */
	public static final int MULTIPLIER_FROM_MS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.charts.zoom.multiplierFromMs", 1000);

	public static ChartPanel getChartPanel(BuildChartRequest request) {
		ZalmeRioChartJSView chartJSView = getChartUsingOvertimeResult(request);
		// A null view means nothing could be rendered, so the caller gets null rather than an
		// empty panel.
		if (chartJSView == null) {
			return null;
		}

		ChartPanel chartPanel = new ChartPanel();
		Chart chart = new Chart();
		JSONObject json = chartJSView.getJson();
		chart.setChartJson(json);
		chart.setChartType(request.getChartType());
		
		chart.setNeedToCreateChart(true);
		chart.setTooltipPositioner(SEARCH_TOOLTIP_POSITIONER);
		chart.setTooltipWrapperDiv(SEARCH_TOOLTIP);
		chartPanel.setChart(chart);
		
		
		// The order of these steps matters: each one edits the same JSON object, and the script
		// step runs last so it sees every earlier change and may replace the JSON outright.
		if(request.isAdjustSeriesColoringToIndecies()) {
			adjustSeriesColoringToIndecies(chartPanel);
		}

		if (request.getChartInfo() != null) {
			addChartInfo(chartPanel, request);
		}

		// A value of -1 in either time means "not given"; both must be present before the x axis
		// is rewritten.
		if (request.getStartTime() > -1 && request.getEndTime() > -1) {
			adjustXAxis(chartPanel, request);
		}
		if(StringUtil.isNotEmpty(request.getScriptMethod())) {
			updateScriptChartPanel(chartPanel, request);
		}
		return chartPanel;
	}

	private static ZalmeRioChartJSView getChartUsingOvertimeResult(BuildChartRequest buildChartRequest) {
		SearchUIOverTimeDataModel searchUIOverTimeDataModel = buildOverTimeDataModel(buildChartRequest);
		SearchOverTimeXYChartModel overTimeChartModel = buildSearchOverTimeXYChartModel(buildChartRequest,
				searchUIOverTimeDataModel);
		ZalmeRioChartQuery query = buildQuery(overTimeChartModel.getChart(), buildChartRequest);

		HighChartsJsZalmeRioChartBuilder highChartsJsZalmeRioChartBuilder = new HighChartsJsZalmeRioChartBuilder();
		// The cast holds because buildQuery sets the view type to "js".
		return (ZalmeRioChartJSView) highChartsJsZalmeRioChartBuilder.createChartView(query, true);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static ZalmeRioChartQuery buildQuery(ZalmeRioChart line, BuildChartRequest buildChartRequest) {
		ZalmeRioChartModel chartModel = new ZalmeRioChartModel();
		chartModel.setChart(line);
		ZalmeRioChartQuery query = new ZalmeRioChartQuery();
		query.setChartModel(chartModel);
		// UI preferences are handed to the builder as external chart JSON, to be combined with the
		// generated chart.
		query.setExternalChartJson(buildChartRequest.getUiPrefs());
		query.setChartViewType("js");
		query.setTooltipShared(false);
		updateQueryWithHardcodedLegacyProperties(query);
		query.setAdjustTimestampsToGMT(true);

		query.setLegendEnabled(buildChartRequest.isLegendEnabled());
		return query;
	}

	private static void updateQueryWithHardcodedLegacyProperties(ZalmeRioChartQuery query) {
		query.setLegendBorderWidth(0);
		query.setLegendVerticalAlign("top");
		query.setLegendAlign("left");
		query.setLegendX(-5);
		query.setLegendY(-14);
		query.setLayout("horizontal");

	}

	private static SearchOverTimeXYChartModel buildSearchOverTimeXYChartModel(BuildChartRequest buildChartRequest,
			SearchUIOverTimeDataModel searchUIOverTimeDataModel) {
		SearchOverTimeXYChartModel overTimeChartModel = new SearchOverTimeXYChartModel();
		overTimeChartModel.setSearch(true);
		overTimeChartModel.setChartType(buildChartRequest.getChartType());
		overTimeChartModel.setChartsZoomMinSlots(buildChartRequest.getChartZoomMinSlots());
		overTimeChartModel.setChartGroupType("stack");
		overTimeChartModel.setCompleteAllEmptyData(buildChartRequest.isCompleteAllData());
		overTimeChartModel.setIgnoreEmptyPoints(buildChartRequest.isIgnoreEmptySlots());
		UISearchDataResult currentUISearchDataResult = searchUIOverTimeDataModel.getCurrentUISearchDataResult();
		overTimeChartModel.setOverTimeResult((UISearchOverTimeDataResult) currentUISearchDataResult);

		SearchDataModelMeta searchDataModelMeta = currentUISearchDataResult.getSearchDataModelMeta();
		SearchDataMetaColumnInfo[] columns = searchDataModelMeta.getColumns();
		Set<String> catColsSet = Arrays.stream(columns).map(SearchDataMetaColumnInfo::getColumnName)
				.collect(Collectors.toSet());
		if (searchDataModelMeta.hasAdditionalColumns()) {
			SearchDataMetaColumnInfo[] additionalColumns = searchDataModelMeta.getAdditionalColumns();
			if (additionalColumns != null && additionalColumns.length > 0) {
				// Any non-empty additional columns turn off the category column set, leaving a
				// null set for the chart model to handle.
				catColsSet = null;
			}
		}
		overTimeChartModel.setCategoryColumnsNames(catColsSet);
		// init must run after every setter above, because it builds the chart from these settings;
		// getChart may still be null, hence the check below.
		overTimeChartModel.init();
		
		ZalmeRioChart chart = overTimeChartModel.getChart();
		if(chart != null) {
			chart.setTooltipWrapperDiv(SEARCH_TOOLTIP);
		}

		return overTimeChartModel;
	}

	private static SearchUIOverTimeDataModel buildOverTimeDataModel(BuildChartRequest resultModel) {
		SearchUIOverTimeDataModel searchUIOverTimeDataModel = new SearchUIOverTimeDataModel();
		searchUIOverTimeDataModel.setDataModel(resultModel.getResultModel());
		// init and then update must run in this order before the current result can be read in
		// buildSearchOverTimeXYChartModel.
		searchUIOverTimeDataModel.init();
		searchUIOverTimeDataModel.update(null, false);

		return searchUIOverTimeDataModel;
	}

	/**
	 * Treats each point's y as a color index: 0 gets the "others" color and n gets token n-1,
	 * wrapping around the token array. With 10 tokens, y = 12 picks token 11 % 10 = 1. y is then
	 * set to 1.0 so every bar has the same height and only color differs. Any cast or null failure
	 * is logged, and points already changed keep their new values.
	 */
	private static void adjustSeriesColoringToIndecies(ChartPanel chartPanelResult) {
		try {
			JSONObject chartJson = chartPanelResult.getChart().getChartJson();
			JSONArray series = (JSONArray)chartJson.get("series");
			for (int i=0; i<series.size(); i++) {
				JSONObject seriesObj = (JSONObject)series.get(i);
				JSONArray dataArr = (JSONArray)seriesObj.get("data");
				for (int j=0; j<dataArr.size(); j++) {
					JSONObject dataObj = (JSONObject)dataArr.get(j);
					String color = null;
					Number number = (Number)dataObj.get("y");
					int index = number.intValue();
					if (index == 0) {
						color = GraphViewUtil.OTHERS_ICON_COLOR_TOKEN;
					}
					else {
						color = GraphViewUtil.ICON_COLOR_TOKENS[Math.abs(index - 1) % GraphViewUtil.ICON_COLOR_TOKENS.length];
					}
					
					dataObj.put("y", 1.0);
					dataObj.put("color", color);
				}
			}
		}

		catch (Exception e) {
			log.error("Could not set height and color for a bar chart in a cep", e);
		}
	}
	
	/**
	 * Created on first use and reused by every later call, so all conversions share this one
	 * Calendar.
	 */
	private static Calendar calendar = null;

	protected static Long adjustTimestampToGMT(Long timestamp) {
		return adjustTimestampToGMT(timestamp, null);
	}

	protected static Long adjustTimestampToGMT(Long timestamp, TimeZone timeZone) {
		if(calendar == null) {
			calendar = Calendar.getInstance();
		}
		long time = timestamp;

		if(timeZone != null) {
		  // A time zone, when given, first shifts the time by that zone's offset from DateUtil
		  // before the GMT adjustment.
		  time += DateUtil.getTimeDiff(timeZone, time);
		}
		
		long adjustedTimestamp = DateUtil.adjustTimestampToGMT(calendar, time);
		
		return adjustedTimestamp;
	}

	private static void addChartInfo(ChartPanel chartPanel, BuildChartRequest request) {
		try {
			CepEventChartInfo chartInfo = request.getChartInfo();
			JSONObject chartJson = chartPanel.getChart().getChartJson();
			
			if (chartInfo != null && chartJson != null) {
				// The round trip through a string turns the info object into plain JSON values; an
				// empty string or null result leaves the chart without an "info" entry.
				String str = JSONUtil.stringify(chartInfo);
				if (StringUtil.isNotEmpty(str)) {
					Object objectify = JSONUtil.objectify(str);
					if (objectify != null) {
						chartJson.put("info", objectify);
					}
				}
			}
		}

		catch (Exception e) {
			log.error("Could not add chart info for chart in a cep", e);
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void adjustXAxis(ChartPanel chartPanel, BuildChartRequest request) {
		try {
			JSONObject chartJson = chartPanel.getChart().getChartJson();
			// When a script is set, the x axis is left to the script, which getChartPanel runs
			// next.
			if(StringUtil.isNotEmpty(request.getScriptMethod())) {
				return;
			}
			
			JSONObject xAxis = (JSONObject)chartJson.get("xAxis");
			JSONArray tickPositions = new JSONArray();
			int multiplier = MULTIPLIER_FROM_MS;
			long startTimeInNewUnit = adjustTimestampToGMT(request.getStartTime()) * multiplier;
			tickPositions.add(startTimeInNewUnit);
			long endTimeInNewUnit = adjustTimestampToGMT(request.getEndTime()) * multiplier;
			tickPositions.add(endTimeInNewUnit);
			// Exactly two ticks are placed, at the start and end of the range.
			xAxis.put("tickPositions", tickPositions);
			
			// spread the points of each series evenly between the start and end times
			JSONArray series = (JSONArray)chartJson.get("series");
			// Uses the raw start and end, not the GMT-adjusted ones, so only the first x is offset
			// by the GMT adjustment. Example: start 100, end 160, multiplier 1000 gives 60000; a
			// series with 4 points gets step 15000 and x values start + 0, 15000, 30000 and 45000,
			// so the last point falls one step before the end.
			long timeDiff = (request.getEndTime() - request.getStartTime()) * multiplier;
			for (int i=0; i<series.size(); i++) {
				JSONObject seriesObj = (JSONObject)series.get(i);
				JSONArray dataArr = (JSONArray)seriesObj.get("data");
				// An empty data array throws ArithmeticException here; the catch logs it and
				// series handled before it keep their new x values.
				long step = timeDiff / dataArr.size();
				
				for (int j=0; j<dataArr.size(); j++) {
					JSONObject dataObj = (JSONObject)dataArr.get(j);
					long x = startTimeInNewUnit + (j * step);
					dataObj.put("x", x);
				}
			}
		}

		catch (Exception e) {
			log.error("Could not set times for a bar chart in a cep", e);
		}
	}
	
	public static void updateScriptChartPanel(ChartPanel chartPanel, BuildChartRequest request) {
		if (StringUtil.isEmpty(request.getScriptMethod())) {
			return;
		}
		
		try {
			JSONObject chartJson = chartPanel.getChart().getChartJson();
			// The script may return a different object, so the panel is given whatever it returns;
			// if it throws, the set below is skipped and the old JSON stays.
			chartJson = ZalmerioScriptEngineHelper.invokeWidgetsJson(request.getScriptMethod(), chartJson);
			chartPanel.getChart().setChartJson(chartJson);
		}
		
		catch (Exception e) {
			log.error(request.getScriptMethod() + " failed to run for " + chartPanel.getChart().getChartType(), e);
		}
	}
}
