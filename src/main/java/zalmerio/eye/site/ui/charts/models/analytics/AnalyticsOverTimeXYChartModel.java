/*
 * Builds a line chart of one total over time for an analytics result. `init` runs the superclass
 * setup and then `initGraph`, which creates the chart and builds a time axis from the current
 * result's start, end and step count. It then adds a "Count" series whose points are per-slot
 * totals, each marker colored by the slot's risk weight, and switches to a zoomable line type when
 * the axis has more slots than the configured minimum. `overTimeResult` must be set before `init`;
 * while it is null the chart is created but left empty. `initGraph0` is a second path that asks
 * `HealthViewHelper` for a rendered image chart instead of data sets.
 */
package zalmerio.eye.site.ui.charts.models.analytics;

import java.util.ArrayList;
import java.util.Calendar;

import zalmerio.config.Configuration;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.reports.health.ui.HealthViewGraphQuery;
import zalmerio.eye.reports.health.ui.HealthViewGraphResult;
import zalmerio.eye.reports.health.ui.HealthViewHelper;
import zalmerio.eye.reports.health.ui.HealthViewResult;
import zalmerio.eye.reports.health.ui.HealthViewResultElement;
import zalmerio.eye.reports.health.ui.HealthViewRiskModel;
import zalmerio.eye.reports.health.ui.model.result.UIAnalyticsOverTimeChartDataResult;
import zalmerio.eye.reports.util.ReportHelper;
import zalmerio.eye.site.ui.charts.models.OverTimeXYChartModel;
import zalmerio.eye.site.ui.charts.view.axis.TimeChartAxis;
import zalmerio.eye.site.ui.charts.view.data.XYChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataAnalyticsExtraData;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;
import zalmerio.eye.site.ui.charts.view.types.ImageXYChart;
import zalmerio.eye.util.DateUtil;

public class AnalyticsOverTimeXYChartModel extends OverTimeXYChartModel{
	
	/**
	 * Supplies the current result, window size, background color and metrics flag; null means an
	 * empty chart.
	 */
	protected UIAnalyticsOverTimeChartDataResult overTimeResult;
	
	public AnalyticsOverTimeXYChartModel(){
		super();
		// Passed to `createChart` by `initGraph`, which may later switch the chart to "zoomLine".
		this.chartType = "line";
	}
	
	@Override
	public void init() {
		super.init();
		// Must come after `super.init()`, because `initGraph` replaces the chart and reads the
		// fields the superclass sets up.
		initGraph();
	}
	
	
	/**
	 * Replaces the chart from `createChart` with an `ImageXYChart` only when
	 * `generateTotalXYChart` returns a result; on null the plain chart stays.
	 */
	protected void initGraph0(){
		String chartType = this.chartType;
		setChart (createChart(chartType) );
		
		if(overTimeResult == null){
			return;
		}
		
		HealthViewResult  currentResult = overTimeResult.getCurrentResult();
		int windowWidth = overTimeResult.getWindowWidth();
		
		// -1 marks an unset size, so the chart falls back to 850 by 220.
		if(windowWidth==-1){
			windowWidth = 850;//DEFAULT
		}
		
		
		int windowHeight = overTimeResult.getWindowHeight();
		if(windowHeight==-1){
			windowHeight = 220;//DEFAULT
		}
		
		String backgroundColor = overTimeResult.getBackgroundColor();
		HealthViewGraphQuery graphQuery =new HealthViewGraphQuery(windowWidth, windowHeight,null);
		
		graphQuery.setShowTooltip(false);
		graphQuery.setShowZoom(false);
		graphQuery.setShowMeasurments(overTimeResult.isShowMetrics());
		graphQuery.setBackgroundColor(backgroundColor);
		
		HealthViewGraphResult graphRes = HealthViewHelper.generateTotalXYChart(currentResult, graphQuery);
		
		if(graphRes != null){
			this.chart  = new ImageXYChart();
			((ImageXYChart)this.chart ).setChart(graphRes.getChart());
			((ImageXYChart)this.chart ).setImagePath(graphRes.getImagePath());
			((ImageXYChart)this.chart ).setMapStr(graphRes.getMapStr());
		}
		
	}//end method
	
	
	
	
	protected void initGraph(){
		String chartType = this.chartType;
		setChart (createChart(chartType) );
		
		if(overTimeResult == null){
			return;
		}
		
		HealthViewResult  currentResult = overTimeResult.getCurrentResult();
		long startTime = currentResult.getStartTime();
		long endTime = currentResult.getEndTime();
		// The axis is built first because the zoom check below casts the x axis to `TimeChartAxis`
		// and counts its times.
		createTimeAxis(startTime, endTime, currentResult.getSteps(), getTimeZoneId());
		
		
		int windowWidth = overTimeResult.getWindowWidth();
		
		if(windowWidth==-1){
			windowWidth = 850;//DEFAULT
		}
		
		
		int windowHeight = overTimeResult.getWindowHeight();
		if(windowHeight==-1){
			windowHeight = 220;//DEFAULT
		}
		
		String backgroundColor = overTimeResult.getBackgroundColor();
		HealthViewGraphQuery  graphQuery =new HealthViewGraphQuery(windowWidth, windowHeight,null);
		
		graphQuery.setShowTooltip(false);
		graphQuery.setShowZoom(false);
		graphQuery.setShowMeasurments(overTimeResult.isShowMetrics());
		graphQuery.setBackgroundColor(backgroundColor);
		
		updateDataSets(currentResult,graphQuery);
		
		
		
		TimeChartAxis timeAxis = (TimeChartAxis)getXYChart().getxAxis();
		if(timeAxis != null ){
			// For example, with `CHARTS_ZOOM_MIN_SLOTS` at 100 and 144 slots on the axis, the type
			// becomes "zoomLine"; a limit of 0 or less disables the switch.
			int stepsCount = timeAxis.getTimes().size();
			
			if(CHARTS_ZOOM_MIN_SLOTS > 0 && stepsCount > CHARTS_ZOOM_MIN_SLOTS){
				getChart().setChartType("zoomLine");
			}
		}
	}//end method
	
	
	
	/**
	 * Adds the series to `chart`; it returns without adding anything for a null result or when no
	 * step length can be derived.
	 */
	protected void updateDataSets(HealthViewResult viewResult,HealthViewGraphQuery graphQuery){
		
		if(viewResult == null){
			return;
		}
		
		// The marker shape comes from configuration, defaulting to "square", and is shared by
		// every point.
		String markerSymbol = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.search.ui.chart.analytics.markerSymbol", "square");
		
		// Only the root element is charted, so the loop below builds exactly one data set.
		HealthViewResultElement[] elements = new  HealthViewResultElement[] {viewResult.getRootNodeResultElement()};
		HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
		
		
		long startTime = viewResult.getStartTime();
		long endTime = viewResult.getEndTime();
		
		// Derives the slot length from the time range and requested step count; -1 means no usable
		// step.
		long calStep =ReportHelper.getSteps(startTime, endTime, viewResult.getSteps(), (long)-1);
		if(calStep==-1){
			return;
		}
		
		long step = calStep;
		long slot = -1L;
		
		ArrayList<XYChartDataSet> dataSetList = new ArrayList<XYChartDataSet>();
		
		
		
		Calendar cal=Calendar.getInstance();
		
		for( int i=0;i<elements.length;i++){
			
			HealthViewResultElement childViewResults = elements[i];
			
			ComputationResults childResults =childViewResults.getComputationResults();
			
			String name = "Count";
			ComputationResults[] overTimeResults = null;
			overTimeResults = childResults.getResultsOverTime(); 
			// start one step before the first slot so gaps at the beginning are filled
			slot=DateUtil.getStartTimeByStep(startTime, step)-step;
			XYChartDataSet dataSet = createXYDataSet(name,  null );
			for(int j=0;j<overTimeResults.length;j++){
				ComputationResults overTimeResult =overTimeResults[j];
				
				// Pads the slots between the previous point and this result's start with 0.0
				// values, so missing periods show as zeros.
				addEmptyTimeData(dataSet, overTimeResult.getStartTime(), slot, step, 0.0D, false,cal);
				slot=overTimeResult.getStartTime();
				
				double total = overTimeResult.getTotal();
				ZalmeRioChartDataAnalyticsExtraData analyticsExtraData= new ZalmeRioChartDataAnalyticsExtraData();
				
				// The risk model maps the slot's weight to a color; the radius is fixed at 5.
				String markerFillColor = riskModel.getRiskColor(overTimeResult.getWeight());
				analyticsExtraData.setMarkerFillColor(markerFillColor);
				analyticsExtraData.setMarkerRadius(5);
				analyticsExtraData.setMarkerSymbol(markerSymbol);
				addTimeData(dataSet, slot, total, null, analyticsExtraData);
				
				slot=overTimeResult.getStartTime();
				
			}
			dataSetList.add(dataSet);
			
		}
		
		
		
		
		
		// A single series is added directly; several would be wrapped as inner sets of one unnamed
		// data set, though the single root element here makes the first branch the one taken.
		if(dataSetList.size()==1){
			chart.addDataSet(dataSetList.get(0));
		}else if(dataSetList.size()>1){
			XYChartDataSet multiDataSet = createXYDataSet("", null );
			for( int i=0;i<dataSetList.size();i++){
				ZalmeRioChartDataSet dataSet = dataSetList.get(i);
				multiDataSet.addInnerChartDataSet(dataSet);
			}
			chart.addDataSet(multiDataSet);
			
		}//end if
		
	}//end method
	
	public UIAnalyticsOverTimeChartDataResult getOverTimeResult() {
		return overTimeResult;
	}
	public void setOverTimeResult(UIAnalyticsOverTimeChartDataResult overTimeResult) {
		this.overTimeResult = overTimeResult;
	}
	
}
