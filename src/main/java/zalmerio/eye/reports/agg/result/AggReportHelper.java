/*
 * Turns aggregated report results (cases, dimension contexts and function values) into charts of
 * two kinds. One kind is PieChart or XYChart objects for the site's chart views; the other is a
 * JFreeChart image written as a PNG under the site root's temp/images folder, with its relative
 * path returned. Each chart goes through a private builder that reads the runtime or result
 * objects, caps and labels the entries, and fills a dataset. A public gen method then wraps,
 * styles and optionally saves it. Time charts take their bucket from the sub-report's default
 * frame key ("day", "hour" or "minute"). Shared static state is two settings read at class load
 * plus a synchronized counter for image file names.
 */
package zalmerio.eye.reports.agg.result;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

import zalmerio.config.Configuration;
import zalmerio.eye.data.aggregate.admin.DataExpressionAggConf;
import zalmerio.eye.data.util.functions.DataExpression;
import zalmerio.eye.data.util.functions.DataExpressionHelper;
import zalmerio.eye.data.util.functions.formats.ZalmeRioFunctionFormat;
import zalmerio.eye.data.util.functions.formats.ZalmeRioFunctionFormatQuery;
import zalmerio.eye.data.util.functions.formats.ZalmeRioFunctionFormatResult;
import zalmerio.eye.reports.agg.admin.LogAggCaseTask;
import zalmerio.eye.site.ui.charts.view.data.PieChartData;
import zalmerio.eye.site.ui.charts.view.data.PieChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.XYChartData;
import zalmerio.eye.site.ui.charts.view.data.XYChartDataSet;
import zalmerio.eye.site.ui.charts.view.types.PieChart;
import zalmerio.eye.site.ui.charts.view.types.XYChart;
import zalmerio.eye.util.DateUtil;

public class AggReportHelper {

	/**
	 * Receives the first failure per series when adding time points, and any failure to write an
	 * image file.
	 */
	protected static Logger log = Logger.getLogger(AggReportHelper.class);

	
	/**
	 * Read once at class load from "reports.agg.topResults". When the property is absent the
	 * default -1 is used, and showAllResults then reports true.
	 */
	public static int TOP_RESULTS =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("reports.agg.topResults", -1); 
	/**
	 * Read once at class load from "reports.agg.showTable", defaulting to true; showColAggTable
	 * returns it unchanged.
	 */
	public static boolean SHOW_COL_AGG_TABLE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("reports.agg.showTable", true);
	/**
	 * Durations in milliseconds: MINUTE is 60,000, HOUR is 3,600,000 and DAY is 86,400,000. They
	 * serve both as XY step sizes and as the one-frame widening applied when a time window has
	 * zero length or is reversed.
	 */
	public final static long MINUTE = 1000*60;
	public final static long HOUR = MINUTE*60;
	public final static long DAY = HOUR*24;

	/**
	 * Label-shortening thresholds. Over-long series names are cut to the first 10 characters,
	 * "..." and the last 15, which is exactly 28 characters. Pie and bar labels keep 10, "..." and
	 * 10, which is exactly 23. As a result a label is only rewritten when that actually makes it
	 * shorter; for example, a 30-character bar label becomes 23 characters.
	 */
	public static final int MAX_KEY_CHAR = 28;
	public static final int MAX_SHORT_KEY_CHAR = 23;
	
	
	/**
	 * Holder returned by the pie info methods. Its chart is null when the builder found nothing to
	 * plot.
	 */
	public static class PieChartInfo {
		PieChart chart;
		public PieChart getChart() {
			return chart;
		}
	}
	
	/**
	 * Holder for an over-time chart together with its time window and bucket step in milliseconds.
	 * genFunctionXYChartInfo passes the holder into chart creation, so startTime and step must be
	 * filled in before the chart is built.
	 */
	public static class OverTimeChartInfo {
		XYChart chart;
		long startTime;
		long endTime;
		long step;
		
		public XYChart getChart() {
			return chart;
		}
		
		public long getStartTime() {
			return startTime;
		}
		
		public long getEndTime() {
			return endTime;
		}
		
		public long getStep() {
			return step;
		}
		
	}

	/**
	 * Carries a JFreeChart dataset from a create*LineDataset builder to the matching
	 * create*LineChart. The chart uses frameKey for the axis label and date format, and startTime
	 * and endTime for a fixed axis range. The builders turn a null frame key into "", so the
	 * equals calls on frameKey do not hit null.
	 */
	static class LineDatasetInfo {
		XYDataset dataset;
		long startTime;
		long endTime;
		String frameKey;
	}
	

	/**
	 * The chart is null when no case has a total above zero. width and height are only passed
	 * through to genCasesPieChart.
	 */
	public static PieChartInfo genCasesPieChartInfo(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, int width, int height) {
		PieChartInfo info = new PieChartInfo();
		PieChart chart = genCasesPieChart(reportRuntime, runtime, width, height);
		info.chart = chart;
		return info;
	}
	
	/**
	 * Returns null when createCasesPieDataSet finds no positive total; otherwise the chart holds
	 * that single data set.
	 */
	public static PieChart genCasesPieChart(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, int width, int height) {
		
		PieChartDataSet set = createCasesPieDataSet(runtime);
		if(set == null) {
			return null;	
		}
		
		PieChart chart = new PieChart();
		chart.addDataSet(set);
		return chart;
	}
	
	
	/**
	 * Copies the case list so that sorting does not reorder the runtime's own list. Sorting with
	 * LogAggCaseTask.caseCompare happens only when there are more than ten cases, before the first
	 * ten are taken. With ten or fewer cases, the runtime's order is kept.
	 */
	private static PieChartDataSet createCasesPieDataSet(AggSubReportRuntime runtime) {
		List list = new ArrayList(runtime.getCasesList());

		if(list != null && list.size() > 10) {
			Collections.sort(list, LogAggCaseTask.caseCompare);
		}

		PieChartDataSet dataset = new PieChartDataSet();
		PieChartData data = null;

		boolean find = false;
		// Each label is the case name, followed by " (reportName)" when the case's source unit has
		// a report. Two cases with the same name from different reports therefore stay
		// distinguishable.
		for (int i = 0; i < Math.min(10, list.size()); i++) {
			AggCaseResult tcase = (AggCaseResult) list.get(i);
			String key = tcase.getName();
			String name = "";
			
			if (tcase.getSourceUnit() != null && tcase.getSourceUnit().getReport() != null) {
				name = tcase.getSourceUnit().getReport().getReportName();
				key = key + " (" + name + ")";
			}
			
			long l = tcase.getTotal();
			double t = l;
			// find becomes true once any total is positive. An empty list, or one whose totals are
			// all zero or negative, makes the method return null.
			if (l>0)
				find = true;

			 data = new PieChartData();
			 data.setLabel(key);
			 // A zero total is stored as NaN, whereas createCasesPieDataset stores zero as 0.0.
			 data.setValue(new Double(t == 0 ? Double.NaN : t));
			 dataset.addChartData(data);
		}
		
		if(!find) {
			return null;
		}
		return dataset;
	}

	/**
	 * Same as the full overload with saveImage true, so the PNG is written.
	 */
	public static String genCasesPie(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, Color bgColor, Color[] colors, int width, int height) {
		return genCasesPie(reportRuntime, runtime, bgColor, colors, width, height, true);
	}
	
	/**
	 * Returns null when bgColor is null or no case has a positive total. Otherwise it returns the
	 * relative path "temp/images/<name>.png" whether or not saveImage is set; the file itself is
	 * written only when saveImage is true. colors needs at least one entry, because sections index
	 * it modulo its length.
	 */
	public static String genCasesPie(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, Color bgColor, Color[] colors, int width, int height, boolean saveImage) {
		if (bgColor == null)
			return null;

		PieDataset set = createCasesPieDataset(runtime);
		if(set == null) {
			return null;
		}
		
	    // Creates a pie chart with an empty title and legend, tooltips and URLs all turned off.
	    JFreeChart chart = ChartFactory.createPieChart(
	            "", 
	            set, 
	            false,            
	            false,
	            false
	        );
	    // bgColor is applied to the chart, the plot, the plot outline, the base section outline
	    // and the shadow so that they blend together. Only the section outlines are set to black.
	    chart.setBackgroundPaint(bgColor);
	    
        PiePlot plot = (PiePlot) chart.getPlot();
        plot.setBackgroundPaint(bgColor);
        plot.setBaseSectionOutlinePaint(bgColor);
        plot.setOutlinePaint(bgColor);
        plot.setSectionOutlinePaint(Color.BLACK);
        plot.setShadowPaint(bgColor);
        plot.setLabelFont(new Font("verdana", Font.PLAIN, 8));
        // Hides slices whose value is zero, which createCasesPieDataset stores as 0.0 for zero
        // totals.
        plot.setIgnoreZeroValues(true);
	    
        int count = set.getItemCount();
        // Colours cycle through the array. With three colours, the fourth slice (index 3) reuses
        // colors[0].
        for(int i=0;i<count;i++) {
            plot.setSectionPaint(i, colors[i%colors.length]);        
        }
        
        // The unique name is used both for the absolute file under ZALMERIO_SITE_ROOT and for the
        // relative path returned to the caller.
        String name = getUniqueImageName()+".png";
		String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + name;
		if(saveImage)
			generateImageToLocation(chart,path, width, height);
		return "temp/images/"+name;
		
	}
	
	/**
	 * Selects and labels cases exactly as createCasesPieDataSet does, but fills a JFreeChart
	 * DefaultPieDataset. setValue on a key that already exists replaces its value, so two cases
	 * with the same label collapse into one slice holding the later total.
	 */
	private static PieDataset createCasesPieDataset(AggSubReportRuntime runtime) {

		List list = new ArrayList(runtime.getCasesList());

		if(list != null && list.size() > 10) {
			Collections.sort(list, LogAggCaseTask.caseCompare);
		}

		DefaultPieDataset dataset = new DefaultPieDataset();
		boolean find = false;

		for (int i = 0; i < Math.min(10, list.size()); i++) {
			
			AggCaseResult tcase = (AggCaseResult) list.get(i);
			String key = tcase.getName();
			String name = "";
			
			if (tcase.getSourceUnit() != null && tcase.getSourceUnit().getReport() != null) {
				name = tcase.getSourceUnit().getReport().getReportName();
				key = key + " (" + name + ")";
			}
			
			long l = tcase.getTotal();
			double t = l;
			if (l>0)
				find = true;
			
		
			dataset.setValue(key, new Double(t == 0 ? 0.0 : t));
		}

		if(!find) {
			return null;
		}
		
		return dataset;

	}

	/**
	 * Takes the window from the report runtime only, without the sub-report fallback the line
	 * builders use. DateUtil.getSteps supplies the default step, which a known frame key
	 * overrides; for example, "hour" gives a step of 3,600,000. Any other key keeps the computed
	 * step.
	 */
	public static OverTimeChartInfo genCasesXYChartInfo(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, int width, int height) {
		OverTimeChartInfo info = new OverTimeChartInfo();
		info.startTime = reportRuntime.getStartTime();
		info.endTime = reportRuntime.getEndTime();
		long step = DateUtil.getSteps(info.startTime, info.endTime);
		String frameKey = runtime.getDefaultFrameKey();
		if (frameKey != null) {
			if (frameKey.equals("day"))
				step = DAY;
			else if (frameKey.equals("hour"))
				step = HOUR;
			else if (frameKey.equals("minute"))
				step = MINUTE;
		}
		info.step = step;
		
		// The chart is built separately from the step computed here, so the step only travels back
		// to the caller inside info.
		XYChart chart = genCasesXYChart(reportRuntime, runtime, width, height);
		info.chart = chart;
		
		return info;
	}
	
	/**
	 * Adds one line data set per selected case, in the order the builder produced them.
	 */
	public static XYChart genCasesXYChart(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, int width, int height) {
		
		List sets = createCasesXYDataSet(reportRuntime, runtime);
		if(sets == null) {
			return null;	
		}
		
		XYChart chart = new XYChart();
		
		XYChartDataSet set = null;
		
		for (int i = 0; i < sets.size(); i++) {
			set = (XYChartDataSet)sets.get(i);
			chart.addDataSet(set);			
		}
		
		return chart;
	}
	
	/**
	 * Produces one "line" XYChartDataSet per case, for at most ten cases, ordered as in the pie
	 * builders. Each point has the frame's start time as x and the frame's total as y. A case with
	 * no frame list for the key still gets an empty data set. A null frame key becomes "" before
	 * being handed to getFramesList.
	 */
	private static List createCasesXYDataSet(AggReportRuntime reportRuntime, AggSubReportRuntime runtime) {

		List list = new ArrayList(runtime.getCasesList());

		if(list != null && list.size() > 10) {
			Collections.sort(list, LogAggCaseTask.caseCompare);
		}

		String frameKey = runtime.getDefaultFrameKey();
		if(frameKey == null)
			frameKey = "";
		
		List result = new ArrayList();
		XYChartDataSet dataset = null;
		XYChartData data = null;
		
		for (int i = 0; i < Math.min(10, list.size()); i++) {
			AggCaseResult tcase = (AggCaseResult) list.get(i);
			String key = tcase.getName();
			String name = "";
			
			if (tcase.getSourceUnit() != null && tcase.getSourceUnit().getReport() != null) {
				name = tcase.getSourceUnit().getReport().getReportName();
				key = key + " (" + name + ")";
			}
			dataset = new XYChartDataSet();
			dataset.setName(key);
			dataset.setChartType("line");
			List framesList = tcase.getFramesList(frameKey);
			if (framesList != null) {
				for (int j = 0; j < framesList.size(); j++) {
					AggTimeCaseResult timeCase = (AggTimeCaseResult) framesList.get(j);
					data = new XYChartData(new Date(timeCase.getStartTime()), new Long(timeCase.getTotal()));  
					dataset.addChartData(data);	
				}
			}
			result.add(dataset);	
		}
		
		return result;

	}

	
	
	/**
	 * Same as the full overload with saveImage true.
	 */
	public static String genCasesLineGraph(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, Color bgColor, Color[] colors, int width, int height) {
		return genCasesLineGraph(reportRuntime, runtime, bgColor, colors, width, height, true);
	}

	/**
	 * The chart background is set to bgColor after createCasesLineChart has set it to white, so
	 * bgColor is what appears. The path is returned whether or not the image was written.
	 */
	public static String genCasesLineGraph(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, Color bgColor, Color[] colors, int width, int height, boolean saveImage) {

		LineDatasetInfo info = createCasesLineDataset(reportRuntime, runtime);
		JFreeChart chart = createCasesLineChart(info, bgColor, colors);
		chart.setBackgroundPaint(bgColor);
		String name = getUniqueImageName()+".png";
		String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + name;
		if(saveImage)
			generateImageToLocation(chart,path, width, height);
		
		return "temp/images/"+name;

	}


	/**
	 * The frame key selects both the x-axis title and the tick date format. Any other key,
	 * including "", leaves the title empty and keeps the axis's automatic formatting.
	 */
	private static JFreeChart createCasesLineChart(LineDatasetInfo info, Color bg, Color[] colors) {

		String frameKey = info.frameKey;
		String xLabel = "";
		if (frameKey.equals("day"))
			xLabel = "Time (Days)";
		else if (frameKey.equals("hour"))
			xLabel = "Time (Hours)";
		else if (frameKey.equals("minute"))
			xLabel = "Time (Minutes)";
		// Time-series chart with an empty title, "Occurrences" on the y axis and a legend, with
		// tooltips and URLs turned off.
		JFreeChart chart = ChartFactory.createTimeSeriesChart("", xLabel, "Occurrences", info.dataset, true, false, false);
		
		chart.setBackgroundPaint(Color.white);
		
		LegendTitle legend = chart.getLegend();
		legend.setVisible(true);
		
		XYPlot plot = chart.getXYPlot();
		plot.setBackgroundPaint(Color.white);
		plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
		plot.setDomainGridlinePaint(Color.darkGray);
		plot.setRangeGridlinePaint(Color.darkGray);
		// Both crosshairs are visible and locked onto data points, so they snap to plotted values
		// rather than following the pointer freely.
		plot.setDomainCrosshairLockedOnData(true);
		plot.setDomainCrosshairVisible(true);
		plot.setRangeCrosshairLockedOnData(true);
		plot.setRangeCrosshairVisible(true);
		
		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();
		renderer.setBaseShapesVisible(true);
		renderer.setBaseShapesFilled(true);
		renderer.setBaseItemLabelsVisible(true);
		// Format Label	 
		ItemLabelPosition p = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, Math.PI / 4.0);
		// Item labels are drawn above each point (OUTSIDE12), rotated by PI/4, which is 45
		// degrees.
		renderer.setPositiveItemLabelPosition(p);
		
		int count = info.dataset.getSeriesCount();
		for(int i=0;i<count;i++) {
			// Series paint cycles through colors, so colors must not be empty. Indexes here count
			// the series actually in the collection.
			renderer.setSeriesPaint(i, colors[i%colors.length]);	
		}

		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();	    	    
		// Counts are whole numbers, so the tick units are restricted to integers. A 10% margin
		// above and below keeps the rotated labels inside the plot.
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		rangeAxis.setTickLabelFont(new Font("verdana", Font.PLAIN, 8));
		rangeAxis.setLowerMargin(0.10);
		rangeAxis.setUpperMargin(0.10);
	    

		
		DateAxis axis = (DateAxis) plot.getDomainAxis();
		axis.setAutoTickUnitSelection(true);
		axis.setTickLabelFont(new Font("verdana", Font.PLAIN, 8));
		axis.setLowerMargin(0.10);
		axis.setUpperMargin(0.10);
		// Tick formats per frame key: day shows "MM/dd", hour shows "HH" and minute shows "HH:mm".
		if (frameKey.equals("day"))
			axis.setDateFormatOverride(new SimpleDateFormat("MM/dd"));
		else if (frameKey.equals("hour"))
			axis.setDateFormatOverride(new SimpleDateFormat("HH"));
		else if (frameKey.equals("minute"))
			axis.setDateFormatOverride(new SimpleDateFormat("HH:mm"));
		
		
		// Auto range stays on unless the window check below passes. In that case setRange fixes
		// the axis to the window, and JFreeChart turns auto range off when it does so.
		axis.setAutoRange(true);
		// The window is used only when both ends are positive and start is before end. Otherwise
		// the axis fits the data.
		if (info.startTime > 0 && info.endTime > 0 && info.startTime != info.endTime && info.startTime < info.endTime) {
			axis.setRange(info.startTime, info.endTime);
		}
		
		return chart;
	}

	/**
	 * The window comes from the report runtime, falling back to the sub-report runtime for any end
	 * that is zero or negative. The series array is sized to the whole case list, but only the
	 * first ten slots are used.
	 */
	private static LineDatasetInfo createCasesLineDataset(AggReportRuntime reportRuntime, AggSubReportRuntime runtime) {

		List list = new ArrayList(runtime.getCasesList());

		if(list != null && list.size() > 10) {
			Collections.sort(list, LogAggCaseTask.caseCompare);
		}
		
		long startTime = reportRuntime.getStartTime() <= 0 ? runtime.getStartTime() : reportRuntime.getStartTime();
		long endTime = reportRuntime.getEndTime() <= 0 ? runtime.getEndTime() : reportRuntime.getEndTime();
		
		String frameKey = runtime.getDefaultFrameKey();
		if(frameKey == null)
			frameKey = "";
		
		TimeSeriesCollection dataset = new TimeSeriesCollection();
		TimeSeries[] series = new TimeSeries[list.size()];

		for (int i = 0; i < Math.min(10, list.size()); i++) {
			AggCaseResult tcase = (AggCaseResult) list.get(i);
			String key = tcase.getName();
			String name = "";
			if (tcase.getSourceUnit() != null && tcase.getSourceUnit().getReport() != null) {
				name = tcase.getSourceUnit().getReport().getReportName();
				key = key + " (" + name + ")";
			}
			
			// Only "day", "hour" and "minute" create a series, and they fix the period type used
			// to bucket points. The addOrUpdate and addSeries calls below depend on series[i]
			// having been set.
			if (frameKey.equals("day"))
			  series[i] = new TimeSeries(key, Day.class);
			else if (frameKey.equals("hour"))
			  series[i] = new TimeSeries(key, Hour.class);
			else if (frameKey.equals("minute"))
				  series[i] = new TimeSeries(key, Minute.class);
			// Limits logging to the first failure for this case. Later failing frames are skipped
			// without logging.
			boolean error = false;
			List framesList = tcase.getFramesList(frameKey);
			if (framesList != null) {
				for (int j = 0; j < framesList.size(); j++) {
					AggTimeCaseResult timeCase = (AggTimeCaseResult) framesList.get(j);
					try {
						// addOrUpdate replaces the value when two frames fall into the same
						// period. With the hour key, frames starting at 10:05 and 10:40 both map
						// to the 10:00 hour, and the second total wins.
						if (frameKey.equals("day"))
							series[i].addOrUpdate(new Day(new Date(timeCase.getStartTime())), timeCase.getTotal());
						else if (frameKey.equals("hour"))
							series[i].addOrUpdate(new Hour(new Date(timeCase.getStartTime())), timeCase.getTotal());
						else if (frameKey.equals("minute"))
							series[i].addOrUpdate(new Minute(new Date(timeCase.getStartTime())), timeCase.getTotal());
					} catch (Exception e) {
						if (!error) {
							log.error("Failed to add time data in createCasesLineDataset", e);
							error = true;
						}
					}	
			}
				// A series is added only when the case has a frame list. Cases without one are
				// left out of the chart, which shifts colour indexes for the cases after them.
				dataset.addSeries(series[i]);
			}
		}
		
		dataset.setDomainIsPointsInTime(true);

		
		LineDatasetInfo result = new LineDatasetInfo();
		// Widens a zero-length or reversed window by one frame from the start. For example, start
		// equal to end T with the "hour" key gives end = T + 3,600,000. An unknown key leaves the
		// window as it is, so the chart falls back to auto range.
		if (startTime > 0 && endTime > 0 && ((startTime == endTime) || (endTime < startTime))) {
			if (frameKey.equals("day"))
				endTime = startTime + DAY;
			else if (frameKey.equals("hour"))
				endTime = startTime + HOUR;
			else if (frameKey.equals("minute"))
				endTime = startTime + MINUTE;
		}
		result.dataset = dataset;
		result.startTime = startTime;
		result.endTime = endTime;
		result.frameKey = frameKey;
		
		return result;

	}

	/**
	 * Renders the chart at width by hight, creates missing parent directories and writes a PNG. An
	 * IOException is logged rather than thrown, so callers still return their path even when no
	 * file was written.
	 */
	public static void generateImageToLocation(JFreeChart chart, String fileStr,int width , int hight) {

		BufferedImage image = chart.createBufferedImage(width,hight);
		
		try {
			File file = new File(fileStr);
			File parent = file.getParentFile();
			if ((parent != null) && (!parent.exists()))
				parent.mkdirs();
			ImageIO.write(image, "png", file);
		} catch (IOException e) {
			log.error("Failed to generateImageToLocation " + fileStr, e);
		} 

	}

	
	/*
	 * Dimensions
	 */

	public static String genDimsBar(AggDimsResult dimResult, Color bgColor, Color[] colors, int width, int height, int maxContexts) {
		// Same as the full overload with saveImage true.
		return genDimsBar(dimResult, bgColor, colors, width, height, maxContexts, true);
	}
		
	/**
	 * Returns null when the result has no contexts. Otherwise it builds and styles the bar chart,
	 * sets the outer background to bgColor and returns the relative image path.
	 */
	public static String genDimsBar(AggDimsResult dimResult, Color bgColor, Color[] colors, int width, int height, int maxContexts, boolean saveImage) {
		
		CategoryDataset set = createDimsDataset(dimResult, maxContexts);
		if(set == null) {
			return null;	
		}
		
		JFreeChart chart = genDimsBarChart(set, bgColor, colors);
	    chart.setBackgroundPaint(bgColor);
	    
	    String name = getUniqueImageName()+".png";
		String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + name;
		if(saveImage)
			generateImageToLocation(chart,path, width, height);
		
		return "temp/images/"+name;
		
	}

	/**
	 * The chart is null when none of the first ten contexts has a positive total.
	 */
	public static PieChartInfo genDimsPieChartInfo(AggDimsResult dimResult, int width, int height, int maxContexts) {
		PieChartInfo info = new PieChartInfo();
		PieChart chart = genDimsPieChart(dimResult, width, height, maxContexts);
		info.chart = chart;
		return info;
	}
	
	/**
	 * Wraps the single data set from createDimsPieDataSet, or returns null when there is none.
	 */
	public static PieChart genDimsPieChart(AggDimsResult dimResult, int width, int height, int maxContexts) {
		
		PieChartDataSet set = createDimsPieDataSet(dimResult, maxContexts);
		if(set == null) {
			return null;	
		}
		
		PieChart chart = new PieChart();
		chart.addDataSet(set);
		return chart;
	}

	/**
	 * Takes the first ten contexts in list order, with no sorting; maxContexts plays no part in
	 * this count. As with cases, the method returns null unless some total is positive.
	 */
	private static PieChartDataSet createDimsPieDataSet(AggDimsResult dimResult, int maxContexts) {
		List list = dimResult.getContexts();
		PieChartDataSet dataset = new PieChartDataSet();
		PieChartData data = null;
		
		boolean find = false;

		for (int i = 0; i < Math.min(10, list.size()); i++) {
			DimResult result = (DimResult) list.get(i);
			String context = result.getContext();
			String name = "";
			if (result.getSourceUnit() != null && result.getSourceUnit().getReport() != null) {
				name = result.getSourceUnit().getReport().getReportName();
				context = context + " (" + name + ")";
			}
			// The regular expression matches the literal sequence "*^*" and replaces it with "_".
			// For example, "a*^*b" becomes "a_b".
			context = context.replaceAll("\\*\\^\\*", "_");
		
			long l = result.getTotal();
			double t = l;
			if (l>0)
				find = true;

			data = new PieChartData();
			 data.setLabel(context);
			 // Zero totals are stored as 0.0 here, not as the NaN used by the cases pie data set.
			 data.setValue(new Double(t == 0 ? 0.0 : t));
			 dataset.addChartData(data);
		}
		if(!find) {
			return null;
		}
		
		return dataset;
	}

	/**
	 * Same as the full overload with saveImage true.
	 */
	public static String genDimsPie(AggDimsResult dimResult, Color bgColor, Color[] colors, int width, int height, int maxContexts) {
		return genDimsPie(dimResult, bgColor, colors, width, height, maxContexts, true);
	}

	/**
	 * Uses the same styling and colour cycling as genCasesPie. Unlike genCasesPie, its dataset is
	 * null only when there are no contexts at all, so a pie whose contexts all total zero still
	 * gets an image path.
	 */
	public static String genDimsPie(AggDimsResult dimResult, Color bgColor, Color[] colors, int width, int height, int maxContexts, boolean saveImage) {
		if (bgColor == null)
			return null;
		
		PieDataset set = createDimsPieDataset(dimResult, maxContexts);
		if(set == null) {
			return null;
		}
		
	    JFreeChart chart = ChartFactory.createPieChart(
	            "", 
	            set, 
	            false,            
	            false,
	            false
	        );
	    chart.setBackgroundPaint(bgColor);
	    
        PiePlot plot = (PiePlot) chart.getPlot();
        plot.setBackgroundPaint(bgColor);
        plot.setBaseSectionOutlinePaint(bgColor);
        plot.setOutlinePaint(bgColor);
        plot.setSectionOutlinePaint(Color.BLACK);
        plot.setShadowPaint(bgColor);
        plot.setLabelFont(new Font("verdana", Font.PLAIN, 8));
        plot.setIgnoreZeroValues(true);
	    
        int count = set.getItemCount();
        for(int i=0;i<count;i++) {
            plot.setSectionPaint(i, colors[i%colors.length]);        
        }
        
	    
	    String name = getUniqueImageName()+".png";
		String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + name;
		if(saveImage)
			generateImageToLocation(chart,path, width, height);
		return "temp/images/"+name;
		
	}
	
	/**
	 * Returns null only for an empty context list and takes up to maxContexts contexts in list
	 * order. Labels are built as in the other dimension builders and then shortened at
	 * MAX_SHORT_KEY_CHAR.
	 */
	private static PieDataset createDimsPieDataset(AggDimsResult dimResult, int maxContexts) {
		DefaultPieDataset dataset = new DefaultPieDataset();
		List list = dimResult.getContexts();
		
		if(list.size() == 0) {
			return null;
		}
		
		for (int i = 0; i < list.size() && i < maxContexts; i++) {
			DimResult result = (DimResult) list.get(i);
			String context = result.getContext();
			String name = "";
			if (result.getSourceUnit() != null && result.getSourceUnit().getReport() != null) {
				name = result.getSourceUnit().getReport().getReportName();
				context = context + " (" + name + ")";
			}
			context = context.replaceAll("\\*\\^\\*", "_");
			
			// A 30-character label keeps characters 0 to 9, then "...", then the last 10
			// characters (start = 20), which gives 23 characters. Shortened labels that end up
			// equal share a key, and setValue keeps only the later total.
			if (context != null && context.length() > MAX_SHORT_KEY_CHAR) {
					int start = context.length() - 10;
					context = context.substring(0, 10) + "..."
							+ context.substring(start);
		
			}
			
			dataset.setValue(context, result.getTotal());
			
		}
		
		return dataset;
	}


	private static JFreeChart genDimsBarChart(CategoryDataset dataset, Color bgColor, Color[] colors) {
	    // Vertical bar chart with empty title and x label, "Occurrences" on the y axis, no legend,
	    // tooltips on and URLs off.
	    JFreeChart chart = ChartFactory.createBarChart(
	            "", 
	            "", 
	            "Occurrences", 
	            dataset, 
	            PlotOrientation.VERTICAL, 
	            false,            
	            true,
	            false
	        );
	    
	    CategoryPlot plot = (CategoryPlot) chart.getPlot();	   
	    plot.setBackgroundPaint(bgColor);
	    plot.setDomainGridlinePaint(Color.white);
	    plot.setDomainGridlinesVisible(false);
	    plot.setRangeGridlinePaint(Color.white);
	    // Number of bars, including any empty padding bar that createDimsDataset adds.
	    int colCount = plot.getDataset().getColumnCount();
	    
		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();	    	    
		// Bars show counts, so ticks are whole numbers, with 10% headroom above and below.
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		rangeAxis.setTickLabelFont(new Font("verdana", Font.PLAIN, 8));
		rangeAxis.setLowerMargin(0.10);
		rangeAxis.setUpperMargin(0.10);
	    
		
		BarRenderer renderer = (BarRenderer) plot.getRenderer();
		renderer.setDrawBarOutline(false);
		
		// Series paints are assigned by index, but the dataset has a single row key "". Only
		// colors[0] therefore shows, and every bar is painted with it. When colors is null the
		// renderer's default paint is used.
		if(colors != null) {
			for(int i=0;i<colors.length;i++) {
				renderer.setSeriesPaint(i, colors[i]);	
			}
			
		}
		
	    CategoryAxis domainAxis = plot.getDomainAxis();
	    domainAxis.setTickLabelFont(new Font("verdana", Font.PLAIN, 8));
	    
	    // Adjust diaplay if more than 5 bars
	    if(colCount > 5) {
	    	// Above five bars, the category labels are turned 90 degrees downward so that they do
	    	// not overlap.
	    	domainAxis.setCategoryLabelPositions(
	            CategoryLabelPositions.createDownRotationLabelPositions(Math.PI / 2.0));    
	    }
	    
	    return chart;
	}
	
	/**
	 * Each context becomes one bar: the row key is the empty series "" and the column key is the
	 * shortened label. Contexts are taken in list order, up to maxContexts. The method returns
	 * null only when the list is empty.
	 */
	private static CategoryDataset createDimsDataset(AggDimsResult dimResult, int maxContexts) {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		List list = dimResult.getContexts();
		
		if(list.size() == 0) {
			return null;
		}
		
		for (int i = 0; i < list.size() && i < maxContexts; i++) {
			DimResult result = (DimResult) list.get(i);
			String context = result.getContext();
			String name = "";
			if (result.getSourceUnit() != null && result.getSourceUnit().getReport() != null) {
				name = result.getSourceUnit().getReport().getReportName();
				context = context + " (" + name + ")";
			}
			context = context.replaceAll("\\*\\^\\*", "_");
			
			if (context != null && context.length() > MAX_SHORT_KEY_CHAR) {
				int start = context.length() - 10;
				context = context.substring(0, 10) + "..."
						+ context.substring(start);
	
			}
			
			// addValue with a label that already exists overwrites that bar's value, so contexts
			// that shorten to the same label merge into one bar.
			dataset.addValue(result.getTotal(), "", context);
		}
		
		// Set two bar in case of 1
		for (int i = list.size(); i < 2; i++) {
			// The padding count is based on the list size, not on how many bars were added. A
			// one-context list gains one zero bar with an empty label, giving two bars; lists of
			// two or more get no padding.
			dataset.addValue(0, "", "");
		}

		
		return dataset;
	}

	/**
	 * Computes the window and step exactly as genCasesXYChartInfo does. The chart is then built
	 * from the dimension result, up to maxContexts contexts.
	 */
	public static OverTimeChartInfo genDimsXYChartInfo(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, AggDimsResult dimResult, int width, int height, int maxContexts) {
		OverTimeChartInfo info = new OverTimeChartInfo();
		info.startTime = reportRuntime.getStartTime();
		info.endTime = reportRuntime.getEndTime();
		long step = DateUtil.getSteps(info.startTime, info.endTime);
		String frameKey = runtime.getDefaultFrameKey();
		if (frameKey != null) {
			if (frameKey.equals("day"))
				step = DAY;
			else if (frameKey.equals("hour"))
				step = HOUR;
			else if (frameKey.equals("minute"))
				step = MINUTE;
		}
		info.step = step;
		
		XYChart chart = genDimsXYChart(reportRuntime, runtime, dimResult, width, height, maxContexts);
		info.chart = chart;
		
		return info;
	}
	
	/**
	 * Adds each per-context line data set in order. The null check only matters if the builder
	 * returns null.
	 */
	public static XYChart genDimsXYChart(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, AggDimsResult dimResult, int width, int height, int maxContexts) {
		
		List sets = createDimsXYDataSet(reportRuntime, runtime, dimResult, maxContexts);
		if(sets == null) {
			return null;	
		}
		
		XYChart chart = new XYChart();
		
		XYChartDataSet set = null;
		
		for (int i = 0; i < sets.size(); i++) {
			set = (XYChartDataSet)sets.get(i);
			chart.addDataSet(set);			
		}
		
		return chart;
	}
	
	/**
	 * Produces one line data set per context, up to maxContexts, in list order. The data set name
	 * is the full key, including any " (reportName)" suffix.
	 */
	private static List createDimsXYDataSet(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, AggDimsResult dimResult, int maxContexts) {

		List list = dimResult.getContexts();
		String frameKey = runtime.getDefaultFrameKey();
		if(frameKey == null)
			frameKey = "";
		
		List result = new ArrayList();
		XYChartDataSet dataset = null;
		XYChartData data = null;
		
		for (int i = 0; i < list.size() && i < maxContexts; i++) {
			DimResult dimR = (DimResult) list.get(i);
			String origkey = dimR.getContext();
			String key = origkey;
			String name = "";
			if (dimR.getSourceUnit() != null && dimR.getSourceUnit().getReport() != null) {
				name = dimR.getSourceUnit().getReport().getReportName();
				key = key + " (" + name + ")";
			}
			String shortKey = key;
			shortKey = shortKey.replaceAll("\\*\\^\\*", "_");
			if (shortKey != null && shortKey.length() > MAX_KEY_CHAR) {
				int startInd = shortKey.length() - 15;
				shortKey = shortKey.substring(0, 10) + "..."
						+ shortKey.substring(startInd);

			}
			
			dataset = new XYChartDataSet();
			dataset.setName(key);
			dataset.setChartType("line");

			List framesList = null;
			// A context tied to a source report reads that report's merged frames through
			// getMergedFramesList. Otherwise it reads the result's own frames for the key.
			if (name != null && name.length() != 0) {
				framesList = dimResult.getMergedFramesList(name, frameKey);
			} else {
				framesList = dimResult.getFramesList(frameKey);
			}

			if (framesList != null) {
				for (int j = 0; j < framesList.size(); j++) {
					AggTimeDimsResult timeDims = (AggTimeDimsResult) framesList.get(j);
					// Each frame is searched with the original context, before the report suffix
					// and the "*^*" replacement were applied. Frames that lack the context add no
					// point at all, not even a zero.
					DimResult r = timeDims.getDimResultByContext(origkey);
					if (r != null) {
						data = new XYChartData(new Date(timeDims.getStartTime()), new Long(r.getTotal()));  
						dataset.addChartData(data);	
					}
				}
			}
			
			result.add(dataset);	
		}
		
		return result;

	}

	
	
	
	
	/**
	 * Same as the full overload with saveImage true.
	 */
	public static String genDimsLineGraph(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, AggDimsResult dimResult, Color bgColor, Color[] colors, int width, int height, int maxContexts) {
		return genDimsLineGraph(reportRuntime, runtime, dimResult, bgColor, colors, width, height, maxContexts, true);
	}
	
	/**
	 * The background is set to bgColor after the builder's white. The path is returned whether or
	 * not saveImage wrote the file.
	 */
	public static String genDimsLineGraph(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, AggDimsResult dimResult, Color bgColor, Color[] colors, int width, int height, int maxContexts, boolean saveImage) {

		LineDatasetInfo info = createDimsLineDataset(reportRuntime, runtime, dimResult, maxContexts);
		JFreeChart chart = createDimsLineChart(info, bgColor, colors);
		chart.setBackgroundPaint(bgColor);
		String name = getUniqueImageName()+".png";
		String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + name;
		if(saveImage)
			generateImageToLocation(chart,path, width, height);
		
		return "temp/images/"+name;

	}


	/**
	 * Styled like createCasesLineChart, except that the date axis keeps its default margins. The
	 * fixed range is applied whenever both ends are positive and differ.
	 */
	private static JFreeChart createDimsLineChart(LineDatasetInfo info, Color bg, Color[] colors) {

		String frameKey = info.frameKey;
		String xLabel = "";
		if (frameKey.equals("day"))
			xLabel = "Time (Days)";
		else if (frameKey.equals("hour"))
			xLabel = "Time (Hours)";
		else if (frameKey.equals("minute"))
			xLabel = "Time (Minutes)";
		JFreeChart chart = ChartFactory.createTimeSeriesChart("", xLabel, "Occurrences", info.dataset, true, false, false);
		chart.setBackgroundPaint(Color.white);
		
		LegendTitle legend = chart.getLegend();
		legend.setVisible(true);
		
		XYPlot plot = chart.getXYPlot();
		plot.setBackgroundPaint(Color.white);
		plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
		plot.setDomainGridlinePaint(Color.darkGray);
		plot.setRangeGridlinePaint(Color.darkGray);
		plot.setDomainCrosshairLockedOnData(true);
		plot.setDomainCrosshairVisible(true);
		plot.setRangeCrosshairLockedOnData(true);
		plot.setRangeCrosshairVisible(true);
		
		
		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();
		renderer.setBaseShapesVisible(true);
		renderer.setBaseShapesFilled(true);
		renderer.setBaseItemLabelsVisible(true);
		// Format Label	 
		ItemLabelPosition p = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, Math.PI / 4.0);
		renderer.setPositiveItemLabelPosition(p);
		int count = info.dataset.getSeriesCount();
		for(int i=0;i<count;i++) {
			renderer.setSeriesPaint(i, colors[i%colors.length]);	
		}
		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();	    	    
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		rangeAxis.setTickLabelFont(new Font("verdana", Font.PLAIN, 8));
		rangeAxis.setLowerMargin(0.10);
		rangeAxis.setUpperMargin(0.10);
	    
		DateAxis axis = (DateAxis) plot.getDomainAxis();
		axis.setAutoTickUnitSelection(true);
		axis.setTickLabelFont(new Font("verdana", Font.PLAIN, 8));
		if (frameKey.equals("day"))
			axis.setDateFormatOverride(new SimpleDateFormat("MM/dd"));
		else if (frameKey.equals("hour"))
			axis.setDateFormatOverride(new SimpleDateFormat("HH"));
		else if (frameKey.equals("minute"))
			axis.setDateFormatOverride(new SimpleDateFormat("HH:mm"));
		
		
		axis.setAutoRange(true);
		if (info.startTime > 0 && info.endTime > 0 && info.startTime != info.endTime) {
			axis.setRange(info.startTime, info.endTime);
		}
		
		
		return chart;
	}

	/**
	 * Uses the same window fallback and frame-key handling as createCasesLineDataset. The series
	 * array is sized exactly to min(list size, maxContexts).
	 */
	private static LineDatasetInfo createDimsLineDataset(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, AggDimsResult dimResult, int maxContexts) {

		List list = dimResult.getContexts();
	
		long startTime = reportRuntime.getStartTime() <= 0 ? runtime.getStartTime() : reportRuntime.getStartTime();
		long endTime = reportRuntime.getEndTime() <= 0 ? runtime.getEndTime() : reportRuntime.getEndTime();
		
		String frameKey = runtime.getDefaultFrameKey();
		if(frameKey == null)
			frameKey = "";
		
		TimeSeriesCollection dataset = new TimeSeriesCollection();
		TimeSeries[] series = new TimeSeries[list.size() > maxContexts ? maxContexts : list.size()];

		for (int i = 0; i < list.size() && i < maxContexts; i++) {
			DimResult dimR = (DimResult) list.get(i);
			String origkey = dimR.getContext();
			String key = origkey;
			String name = "";
			if (dimR.getSourceUnit() != null && dimR.getSourceUnit().getReport() != null) {
				name = dimR.getSourceUnit().getReport().getReportName();
				key = key + " (" + name + ")";
			}		
			String shortKey = key;
			shortKey = shortKey.replaceAll("\\*\\^\\*", "_");
			// A 40-character key keeps its first 10 characters, then "...", then its last 15
			// (startInd = 25), giving 28 characters. That shortened text becomes the series name
			// and legend entry.
			if (shortKey != null && shortKey.length() > MAX_KEY_CHAR) {
					int startInd = shortKey.length() - 15;
					shortKey = shortKey.substring(0, 10) + "..."
							+ shortKey.substring(startInd);
	
			}

			if (frameKey.equals("day"))
			  series[i] = new TimeSeries(shortKey, Day.class);
			else if (frameKey.equals("hour"))
			  series[i] = new TimeSeries(shortKey, Hour.class);
			else if (frameKey.equals("minute"))
				  series[i] = new TimeSeries(shortKey, Minute.class);
			
			boolean error = false;

			List framesList = null;
			
			// Chooses between merged report frames and the result's own frames, as
			// createDimsXYDataSet does.
			if (name != null && name.length() != 0) {
				framesList = dimResult.getMergedFramesList(name, frameKey);
			} else {
				framesList = dimResult.getFramesList(frameKey);
			}

			
			if (framesList != null) {
				for (int j = 0; j < framesList.size(); j++) {
					AggTimeDimsResult timeDims = (AggTimeDimsResult) framesList.get(j);
					// Points are looked up by the original context. Frames without it contribute
					// nothing, and repeated periods are overwritten by addOrUpdate.
					DimResult r = timeDims.getDimResultByContext(origkey);
					if (r != null) {
						try {
							if (frameKey.equals("day"))
								series[i].addOrUpdate(new Day(new Date(timeDims.getStartTime())), r.getTotal());
							else if (frameKey.equals("hour"))
								series[i].addOrUpdate(new Hour(new Date(timeDims.getStartTime())), r.getTotal());
							else if (frameKey.equals("minute"))
								series[i].addOrUpdate(new Minute(new Date(timeDims.getStartTime())), r.getTotal());
						} catch (Exception e) {
							if (!error) {
								log.error("Failed to add time data in createDimsLineDataset", e);
								error = true;
							}
						}	
				}
			}
				// As in the cases builder, a series is added only when a frame list exists for
				// this context.
				dataset.addSeries(series[i]);
			}
		}
		
		dataset.setDomainIsPointsInTime(true);

		LineDatasetInfo result = new LineDatasetInfo();
		
		result.dataset = dataset;
		if (startTime > 0 && endTime > 0 && ((startTime == endTime) || (endTime < startTime))) {
			if (frameKey.equals("day"))
				endTime = startTime + DAY;
			else if (frameKey.equals("hour"))
				endTime = startTime + HOUR;
			else if (frameKey.equals("minute"))
				endTime = startTime + MINUTE;
		}
		result.startTime = startTime;
		result.endTime = endTime;
		result.frameKey = frameKey;
		
		return result;

	}


	/**
	 * Unlike the cases and dimension info methods, this method also widens a zero-length or
	 * reversed window by one frame before choosing the step. The finished info is passed into
	 * genFunctionXYChart, whose gap filling uses startTime and step.
	 */
	public static OverTimeChartInfo genFunctionXYChartInfo(AggReportRuntime reportRuntime, AggSubReportRuntime runtime,
			AggFunctionResult functionResult, int width, int height, ZalmeRioFunctionFormat format) {
		OverTimeChartInfo info = new OverTimeChartInfo();
		info.startTime = reportRuntime.getStartTime();
		info.endTime = reportRuntime.getEndTime();
		long step = DateUtil.getSteps(info.startTime, info.endTime);
		String frameKey = runtime.getDefaultFrameKey();
		if (frameKey != null) {
			if (info.startTime > 0 && info.endTime > 0 && ((info.startTime  == info.endTime) || (info.endTime < info.startTime))) {
				if (frameKey.equals("day"))
					info.endTime = info.startTime + DAY;
				else if (frameKey.equals("hour"))
					info.endTime = info.startTime + HOUR;
				else if (frameKey.equals("minute"))
					info.endTime = info.startTime + MINUTE;
			}
			
			if (frameKey.equals("day"))
				step = DAY;
			else if (frameKey.equals("hour"))
				step = HOUR;
			else if (frameKey.equals("minute"))
				step = MINUTE;
		}
		info.step = step;
	
		XYChart chart = genFunctionXYChart(reportRuntime, runtime, functionResult, width, height, format, info);
		info.chart = chart;
		
		return info;
	}
	
	/**
	 * Returns null when no function passes the over-time and format filter. Otherwise it adds one
	 * data set per passing function.
	 */
	public static XYChart genFunctionXYChart(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, AggFunctionResult functionResult,
			int width, int height, ZalmeRioFunctionFormat format, OverTimeChartInfo chartInfo) {
		
		List sets = createFunctionXYDataSet(reportRuntime, runtime, functionResult, format, chartInfo);
		if(sets == null) {
			return null;	
		}
		
		XYChart chart = new XYChart();
		
		XYChartDataSet set = null;
		
		for (int i = 0; i < sets.size(); i++) {
			set = (XYChartDataSet)sets.get(i);
			chart.addDataSet(set);			
		}
		
		return chart;
	}
	
	/**
	 * Builds one line data set per function shown over time. Plain numeric functions get direct
	 * points; keyed formats get up to ten inner data sets, one per top key. Gaps longer than
	 * chartInfo.step are padded with zero points through addEmptyTimeData.
	 */
	private static List createFunctionXYDataSet(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, AggFunctionResult functionResult,
			ZalmeRioFunctionFormat format, OverTimeChartInfo chartInfo) {

		// Average-based format result for the requested format. Its unit is reused when converting
		// every single value, so all points share one unit.
		ZalmeRioFunctionFormatResult avgResult = getFunctionFormatUnit(runtime, functionResult, format);
		List list = functionResult.getFunctions();
		String frameKey = runtime.getDefaultFrameKey();
		if(frameKey == null)
			frameKey = "";
		
		// Counts the functions that pass the same filter as the main loop. When more than one
		// passes, keyed series titles get a position suffix, so keys from different functions can
		// be told apart.
		int numOfFunctions = 0;
		for (int i = 0; i < list.size(); i++) {
			FunctionResult funcR = (FunctionResult) list.get(i);
			String functionKey = funcR.getFunctionKey();
			LogFunctionExpressionInfo info = functionResult.getFunctionInfo(functionKey);
			// A function passes if it has info and isShowOverTime is true, and either no format is
			// requested, or both of the following hold. First, the function has its own format or
			// the requested format's type is "default". Second, the function has no format or its
			// format equals the requested one. With a non-default format, only functions whose own
			// format equals it pass.
			if (info != null && info.isShowOverTime() && (format == null || ((info.getFormat() != null || format.getType().equals("default")) && (info.getFormat() == null ||
					info.getFormat().equals(format))))) {
				numOfFunctions++;
			}
		}
		
		
		List result = new ArrayList();
		XYChartDataSet dataset = null;
		XYChartData data;
		boolean findData = false;
		for (int i = 0; i < list.size(); i++) {
			FunctionResult funcR = (FunctionResult) list.get(i);
			String functionKey = funcR.getFunctionKey();
			LogFunctionExpressionInfo info = functionResult.getFunctionInfo(functionKey);
			if (info == null || !info.isShowOverTime() || (format != null && !((info.getFormat() != null || format.getType().equals("default")) && (info.getFormat() == null || info.getFormat().equals(format))))) {
				continue;
			}
		
			findData =  true;
			
			// Functions without info were skipped above, so the display name is always used here.
			String key = info == null ? functionKey : info.getDisplayName();
			String shortKey = key;
			if (shortKey != null && shortKey.length() > MAX_KEY_CHAR) {
				int startInd = shortKey.length() - 15;
				shortKey = shortKey.substring(0, 10) + "..."
						+ shortKey.substring(startInd);

			}
			
			dataset = new XYChartDataSet();
			dataset.setName(shortKey);
			dataset.setChartType("line");
			ZalmeRioFunctionFormatQuery q = new ZalmeRioFunctionFormatQuery(funcR.getData());
			// Top ten key names taken from the function's overall data. The value is null when no
			// format is given, in which case the function is plotted as plain numbers.
			String[] keys = format == null ? null : format.getTopKeysNames(q, 10);
			
			HashMap map = new HashMap();
			// Remembers the last plotted time for each key, seeded with chartInfo.startTime. This
			// lets gaps before a key's first value be padded as well.
			HashMap lastStartTimesMap = new HashMap();
			if(keys != null) {
				for(int j=0;j<keys.length;j++) {
					// i is the position in the full function list, not among the passing
					// functions. The third function therefore gets the suffix "(3)" even if the
					// second was filtered out.
					String extra = numOfFunctions > 1 ? "("+(i+1)+")" : "";
					String title =  keys[j] + extra;
					if(title.length() > MAX_KEY_CHAR) {
						int startInd = title.length() - 10;
						title = title.substring(0, 10) + "..."
								+ title.substring(startInd);
					}
					XYChartDataSet innerDataset = new XYChartDataSet();
					innerDataset.setName(title);
					innerDataset.setChartType("line");
					dataset.addInnerChartDataSet(innerDataset);
					
					map.put(keys[j], innerDataset);
					lastStartTimesMap.put(keys[j], new Long(chartInfo.startTime));
				}

			}
			
			List framesList = functionResult.getFramesList(frameKey);
			if (framesList != null) {
				long lastStartTime = chartInfo.startTime;
				for (int j = 0; j < framesList.size(); j++) {
					AggTimeFunctionResult timeDims = (AggTimeFunctionResult) framesList.get(j);
					FunctionResult f = timeDims.getFunctionResultByKey(functionKey);
					if (f == null) {
						continue;
					}
					

					if(keys == null) {
						// add simple single number elements
						double d = -1;
						// Parsing and, for non-default formats, conversion into the average's
						// unit. Any exception, including an unparseable value or a non-Double
						// result, skips the frame entirely.
						try {
							String tmp = f.getData();
							d = Double.parseDouble(tmp.trim());
							
							if(format != null && !format.getType().equals("default") ) {
								String unit = avgResult == null ? null : avgResult.getUnit();
								ZalmeRioFunctionFormatQuery query = new ZalmeRioFunctionFormatQuery(new Double(d), unit);
								ZalmeRioFunctionFormatResult formatResult = format.format(query);
								if(formatResult != null) {
									Double dbl = (Double)formatResult.getResult();
									d = dbl.doubleValue();
								}
								
							}
						} catch (Exception e) {
							continue;
						}
				            
						long time = timeDims.getStartTime(); 
						// Pads with zeros from the previous point up to this frame, adds the
						// point, and then moves lastStartTime to this frame's time.
						lastStartTime = addEmptyTimeData(dataset, time, lastStartTime, chartInfo.step, 0);
						data = new XYChartData(new Date(time), new Double(d));
						dataset.addChartData(data);	
						lastStartTime = time;
					} else {
						q = new ZalmeRioFunctionFormatQuery(f.getData());
						Map m = format.getKeysValues(q);
						// Keys missing from this frame's key-value map, or with unparseable
						// values, are skipped without adding a zero point.
						for(int k=0;k<keys.length;k++) {
							if(!m.containsKey(keys[k])) {
								continue;
							}
							double d = -1;
							try {
								String tmp = (String)m.get(keys[k]);
								d = Double.parseDouble(tmp.trim());
							} catch (Exception e) {
								continue;
							}
							data = new XYChartData(new Date(timeDims.getStartTime()), new Double(d));
							XYChartDataSet innerDataSet = (XYChartDataSet)map.get(keys[k]);
							if(innerDataSet != null) {
								long time = timeDims.getStartTime(); 
								Long lastStartTimeObj = (Long)lastStartTimesMap.get(keys[k]); 
								long currentLastStartTime = lastStartTimeObj == null ? chartInfo.startTime : lastStartTimeObj.longValue();  
								// Pads this key's inner data set from its own last time. The
								// returned value is ignored because the key's last time is set
								// directly to the current frame time just after.
								addEmptyTimeData(innerDataSet, time, currentLastStartTime, chartInfo.step, 0);
								innerDataSet.addChartData(data);
								lastStartTimesMap.put(keys[k], new Long(time));
							}
							
						}
						
					}
				}  

			}
			 
			result.add(dataset);	
		}
		
		// Returns null, rather than an empty list, when no function passed the filter.
		if(findData == false) {
			return null;	
		}
		
		return result;

	}

	/**
	 * Adds y = 0 points, one step at a time, while the gap from lastStartTime to newTime exceeds
	 * calStep. It returns the time of the last filler point, or lastStartTime unchanged when no
	 * filler was needed. For example, with an hourly step, a last time of 10:00 and a new time of
	 * 13:00, it adds 11:00 and 12:00 and returns 12:00.
	 */
	private static long addEmptyTimeData(XYChartDataSet set, long newTime, long lastStartTime, long calStep, double value) {
		if( newTime - lastStartTime > calStep) {
			while( newTime - lastStartTime > calStep) {
				
				// Steps longer than two weeks advance by calendar months through
				// DateUtil.getMonthStartTime. A 60-day step moves 2 months at a time.
				if(calStep > DAY * 14) {
					// Do monthly increment
					int monthsToAdd = (int)(calStep/(30*DAY));
					lastStartTime = DateUtil.getMonthStartTime(lastStartTime, monthsToAdd);	
				} else {
					lastStartTime += calStep;	
				}
				XYChartData data = new XYChartData();
				data.setXAxis(new Long(lastStartTime));
				data.setYAxis(new Double(0));
				set.addChartData(data);
			}
		}	
		return lastStartTime;
	}

	/**
	 * Same as the full overload with saveImage true.
	 */
	public static String genFunctionLineGraph(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, AggFunctionResult functionResult, Color bgColor, Color[] colors, int width, int height, ZalmeRioFunctionFormat format) {
		return genFunctionLineGraph(reportRuntime, runtime, functionResult, bgColor, colors, width, height, format, true);
	}
	
	/**
	 * Computes the average-based format result first, because both the data values and the y-axis
	 * label depend on it. Returns null when no function passes the filter.
	 */
	public static String genFunctionLineGraph(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, AggFunctionResult functionResult, Color bgColor, Color[] colors,
			int width, int height, ZalmeRioFunctionFormat format, boolean saveImage) {

		ZalmeRioFunctionFormatResult avgResult = getFunctionFormatUnit(runtime, functionResult, format);
		LineDatasetInfo info = createFunctionLineDataset(reportRuntime, runtime, functionResult, avgResult, format);
		if(info == null) {
			return null;	
		}
		JFreeChart chart = createFunctionLineChart(info, bgColor, colors, avgResult, format);
		chart.setBackgroundPaint(bgColor);
		String name = getUniqueImageName()+".png";
		String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + name;
		if(saveImage)
			generateImageToLocation(chart,path, width, height);
		
		return "temp/images/"+name;

	}
	
	
	/**
	 * Collects every parseable per-frame value of each function whose own format equals the given
	 * one, across all frames for the default frame key. It then formats their average. For
	 * example, values 2 and 4 plus one unparseable entry average 3.0, which is passed to
	 * format.format. Returns null when format is null or no value parsed.
	 */
	public static ZalmeRioFunctionFormatResult getFunctionFormatUnit(AggSubReportRuntime runtime, AggFunctionResult functionResult, ZalmeRioFunctionFormat format) {
		if(format == null)
			return null;
		ZalmeRioFunctionFormatResult result = null;

		List list = functionResult.getFunctions();
		String frameKey = runtime.getDefaultFrameKey();
		if(frameKey == null)
			frameKey = "";
		
		ArrayList calculatList = new ArrayList();
		
		for (int i = 0; i < list.size(); i++) {
			FunctionResult funcR = (FunctionResult) list.get(i);
			String functionKey = funcR.getFunctionKey();
			LogFunctionExpressionInfo info = functionResult.getFunctionInfo(functionKey);
			if (info == null) {
				continue;
			}
			ZalmeRioFunctionFormat currFormat = info.getFormat();
			// Unlike the chart builders, this method does not check isShowOverTime, so hidden
			// functions still count toward the average.
			if(currFormat != null && currFormat.equals(format)) {
				List framesList = functionResult.getFramesList(frameKey);
				if (framesList != null) {
					for (int j = 0; j < framesList.size(); j++) {
						AggTimeFunctionResult timeDims = (AggTimeFunctionResult) framesList.get(j);
						FunctionResult f = timeDims.getFunctionResultByKey(functionKey);
						if(f == null) {
							continue;	
						}
						try {
							String data = f.getData();
							Double d = new Double(data.trim());
							calculatList.add(d);
						} catch (Exception e) {
							
						}
					}
				}
				
			}

		}
		
		// count is a double, so the average is computed in floating point. The count > 0 guard
		// stops a division by zero when there are no values.
		double sum = 0;
		double count = 0;
		for(int i=0;i<calculatList.size();i++) {
			Double d = (Double)calculatList.get(i);
			sum += d.doubleValue();
			count++;
		}
		if(count > 0) {
			double avg = sum/count;
			ZalmeRioFunctionFormatQuery query = new ZalmeRioFunctionFormatQuery(new Double(avg));
			result = format.format(query);
		}
		return result;
	}

	
	/**
	 * Same averaging, limited to the single function funcR. Returns null when that function has no
	 * info.
	 */
	public static ZalmeRioFunctionFormatResult getFunctionFormatUnit(AggSubReportRuntime runtime, AggFunctionResult functionResult, ZalmeRioFunctionFormat format, FunctionResult funcR) {
		if(format == null)
			return null;
		ZalmeRioFunctionFormatResult result = null;

		String frameKey = runtime.getDefaultFrameKey();
		if(frameKey == null)
			frameKey = "";
		
		ArrayList calculatList = new ArrayList();
		
		String functionKey = funcR.getFunctionKey();
		LogFunctionExpressionInfo info = functionResult.getFunctionInfo(functionKey);
		if (info == null) {
			return null;
		}
		ZalmeRioFunctionFormat currFormat = info.getFormat();
		if(currFormat != null && currFormat.equals(format)) {
			List framesList = functionResult.getFramesList(frameKey);
			if (framesList != null) {
				for (int j = 0; j < framesList.size(); j++) {
					AggTimeFunctionResult timeDims = (AggTimeFunctionResult) framesList.get(j);
					FunctionResult f = timeDims.getFunctionResultByKey(functionKey);
					if(f == null) {
						continue;	
					}
					try {
						String data = f.getData();
						Double d = new Double(data.trim());
						calculatList.add(d);
					} catch (Exception e) {
						
					}
				}
			}
			
		}
		
		double sum = 0;
		double count = 0;
		for(int i=0;i<calculatList.size();i++) {
			Double d = (Double)calculatList.get(i);
			sum += d.doubleValue();
			count++;
		}
		if(count > 0) {
			double avg = sum/count;
			ZalmeRioFunctionFormatQuery query = new ZalmeRioFunctionFormatQuery(new Double(avg));
			result = format.format(query);
		}
		return result;
	}

	
	/**
	 * The y-axis title is the display unit of the average result. When that is missing or empty,
	 * it is the format's name, or "Value" when there is no format.
	 */
	private static JFreeChart createFunctionLineChart(LineDatasetInfo info, Color bg, Color[] colors, ZalmeRioFunctionFormatResult avgResult, ZalmeRioFunctionFormat format) {

		String frameKey = info.frameKey;
		String xLabel = "";
		if (frameKey.equals("day"))
			xLabel = "Time (Days)";
		else if (frameKey.equals("hour"))
			xLabel = "Time (Hours)";
		else if (frameKey.equals("minute"))
			xLabel = "Time (Minutes)";
		String yLabel = avgResult == null ? null : avgResult.getDisplayUnit();
		if(yLabel == null || yLabel.length() == 0) {
			if(format != null)
				yLabel = format.getName();
			else
				yLabel = "Value";
		}
		JFreeChart chart = ChartFactory.createTimeSeriesChart("", xLabel, yLabel, info.dataset, true, false, false);
		
		chart.setBackgroundPaint(Color.white);
		
		LegendTitle legend = chart.getLegend();
		legend.setVisible(true);
		
		XYPlot plot = chart.getXYPlot();
		plot.setBackgroundPaint(Color.white);
		plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
		plot.setDomainGridlinePaint(Color.darkGray);
		plot.setRangeGridlinePaint(Color.darkGray);
		plot.setDomainCrosshairLockedOnData(true);
		plot.setDomainCrosshairVisible(true);
		plot.setRangeCrosshairLockedOnData(true);
		plot.setRangeCrosshairVisible(true);
		
		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();
		renderer.setBaseShapesVisible(true);
		renderer.setBaseShapesFilled(true);
		renderer.setBaseItemLabelsVisible(true);
		// Format Label	 
		ItemLabelPosition p = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, Math.PI / 4.0);
		renderer.setPositiveItemLabelPosition(p);
		
		int count = info.dataset.getSeriesCount();
		for(int i=0;i<count;i++) {
			renderer.setSeriesPaint(i, colors[i%colors.length]);	
		}

		// No integer tick restriction here, since converted function values can be fractional.
		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();	    	    
		rangeAxis.setTickLabelFont(new Font("verdana", Font.PLAIN, 8));
		rangeAxis.setLowerMargin(0.10);
		rangeAxis.setUpperMargin(0.10);
	    

		
		DateAxis axis = (DateAxis) plot.getDomainAxis();
		axis.setAutoTickUnitSelection(true);
		axis.setTickLabelFont(new Font("verdana", Font.PLAIN, 8));
		if (frameKey.equals("day"))
			axis.setDateFormatOverride(new SimpleDateFormat("MM/dd"));
		else if (frameKey.equals("hour"))
			axis.setDateFormatOverride(new SimpleDateFormat("HH"));
		else if (frameKey.equals("minute"))
			axis.setDateFormatOverride(new SimpleDateFormat("HH:mm"));
		
		axis.setAutoRange(true);
		if (info.startTime > 0 && info.endTime > 0 && info.startTime != info.endTime) {
			axis.setRange(info.startTime, info.endTime);
		}
		
		return chart;
	}

	
	/**
	 * JFreeChart counterpart of createFunctionXYDataSet, using the same filter and the same suffix
	 * rule for key titles. Series are added to the collection before any frames are read, so a
	 * passing function with no parseable values still appears as an empty series. There is no zero
	 * padding here.
	 */
	private static LineDatasetInfo createFunctionLineDataset(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, AggFunctionResult functionResult, ZalmeRioFunctionFormatResult avgResult, ZalmeRioFunctionFormat format) {

		List list = functionResult.getFunctions();
		long startTime = reportRuntime.getStartTime() <= 0 ? runtime.getStartTime() : reportRuntime.getStartTime();
		long endTime = reportRuntime.getEndTime() <= 0 ? runtime.getEndTime() : reportRuntime.getEndTime();
		
		String frameKey = runtime.getDefaultFrameKey();
		if(frameKey == null)
			frameKey = "";
		
		TimeSeriesCollection dataset = new TimeSeriesCollection();
		int numOfFunctions = 0;
		for (int i = 0; i < list.size(); i++) {
			FunctionResult funcR = (FunctionResult) list.get(i);
			String functionKey = funcR.getFunctionKey();
			LogFunctionExpressionInfo info = functionResult.getFunctionInfo(functionKey);
			if (info != null && info.isShowOverTime() && (format == null || ((info.getFormat() != null || format.getType().equals("default")) && (info.getFormat() == null ||
					info.getFormat().equals(format))))) {
				numOfFunctions++;
			}
		}
		
		
		boolean findData = false;
		// Sized to the full function list so that series[i] lines up with the function's position.
		// Filtered-out functions leave their slot null.
		TimeSeries[] series = new TimeSeries[list.size()];

		
		for (int i = 0; i < list.size(); i++) {
			FunctionResult funcR = (FunctionResult) list.get(i);
			String functionKey = funcR.getFunctionKey();
			LogFunctionExpressionInfo info = functionResult.getFunctionInfo(functionKey);
			if (info == null || !info.isShowOverTime() || (format != null && !((info.getFormat() != null || format.getType().equals("default")) && (info.getFormat() == null || info.getFormat().equals(format))))) {
				continue;
			}
		
			findData =  true;
			
			String key = info == null ? functionKey : info.getDisplayName();
			String shortKey = key;
			if (shortKey != null && shortKey.length() > MAX_KEY_CHAR) {
				int startInd = shortKey.length() - 15;
				shortKey = shortKey.substring(0, 10) + "..."
						+ shortKey.substring(startInd);

			}
			ZalmeRioFunctionFormatQuery q = new ZalmeRioFunctionFormatQuery(funcR.getData());
			String[] keys = format == null ? null : format.getTopKeysNames(q, 10);
			
			HashMap map = new HashMap();
			// Without keys, one series per function is registered, named by the shortened display
			// name.
			if(keys == null) {
				if (frameKey.equals("day"))
					series[i] = new TimeSeries(shortKey, Day.class);
				else if (frameKey.equals("hour"))
					series[i] = new TimeSeries(shortKey, Hour.class);
				else if (frameKey.equals("minute"))
					series[i] = new TimeSeries(shortKey, Minute.class);
				dataset.addSeries(series[i]);
			} else {
				// With keys, each key gets its own series, registered in the collection and in map
				// under the key. series[i] ends up holding the last key's series.
				for(int j=0;j<keys.length;j++) {
					String extra = numOfFunctions > 1 ? "("+(i+1)+")" : "";
					String title =  keys[j] + extra;
					if(title.length() > MAX_KEY_CHAR) {
						int startInd = title.length() - 10;
						title = title.substring(0, 10) + "..." + title.substring(startInd);
					}
					if (frameKey.equals("day"))
						series[i] = new TimeSeries(title, Day.class);
					else if (frameKey.equals("hour"))
						series[i] = new TimeSeries(title, Hour.class);
					else if (frameKey.equals("minute"))
						series[i] = new TimeSeries(title, Minute.class);
					dataset.addSeries(series[i]);
					map.put(keys[j], series[i]);
				}

			}
			
			boolean error = false;
			
			List framesList = functionResult.getFramesList(frameKey);
			
			if (framesList != null) {
				for (int j = 0; j < framesList.size(); j++) {
					AggTimeFunctionResult timeDims = (AggTimeFunctionResult) framesList.get(j);
					FunctionResult f = timeDims.getFunctionResultByKey(functionKey);
					if (f == null) {
						continue;
					}

					if(keys == null) {
						// add simple single number elements
						double d = -1;
						try {
							String data = f.getData();
							d = Double.parseDouble(data.trim());
							
							if(format != null && !format.getType().equals("default") ) {
								String unit = avgResult == null ? null : avgResult.getUnit();
								ZalmeRioFunctionFormatQuery query = new ZalmeRioFunctionFormatQuery(new Double(d), unit);
								ZalmeRioFunctionFormatResult formatResult = format.format(query);
								if(formatResult != null) {
									Double dbl = (Double)formatResult.getResult();
									d = dbl.doubleValue();
								}
								
							}
						} catch (Exception e) {
							continue;
						}
				            
						// addOrUpdate keeps one value per period, so a later frame in the same
						// day, hour or minute replaces an earlier one.
						try {
							if (frameKey.equals("day"))
								series[i].addOrUpdate(new Day(new Date(timeDims.getStartTime())), d);
							else if (frameKey.equals("hour"))
								series[i].addOrUpdate(new Hour(new Date(timeDims.getStartTime())), d);
							else if (frameKey.equals("minute"))
								series[i].addOrUpdate(new Minute(new Date(timeDims.getStartTime())), d);
						} catch (Exception e) {
							if (!error) {
								log.error("Failed to add time data in createDimsLineDataset", e);
								error = true;
							}
						}
					} else {
						q = new ZalmeRioFunctionFormatQuery(f.getData());
						Map m = format.getKeysValues(q);
						// Each key's value is routed to its own series through map, and keys
						// absent from this frame are skipped.
						for(int k=0;k<keys.length;k++) {
							if(!m.containsKey(keys[k])) {
								continue;
							}
							double d = -1;
							try {
								String data = (String)m.get(keys[k]);
								d = Double.parseDouble(data.trim());
							} catch (Exception e) {
								continue;
							}
							try {
								TimeSeries ser = (TimeSeries)map.get(keys[k]);
								if (frameKey.equals("day"))
									ser.addOrUpdate(new Day(new Date(timeDims.getStartTime())), d);
								else if (frameKey.equals("hour"))
									ser.addOrUpdate(new Hour(new Date(timeDims.getStartTime())), d);
								else if (frameKey.equals("minute"))
									ser.addOrUpdate(new Minute(new Date(timeDims.getStartTime())), d);
							} catch (Exception e) {
								if (!error) {
									log.error("Failed to add time data in createDimsLineDataset", e);
									error = true;
								}
							}

						}
						
					}
				}  

			}
			 
		}
		
		// Returns null when nothing passed the filter. Otherwise the window is widened as in the
		// other line builders.
		if(findData == false) {
			return null;	
		}
		
		dataset.setDomainIsPointsInTime(true);
		LineDatasetInfo result = new LineDatasetInfo();
		result.dataset = dataset;
		if (startTime > 0 && endTime > 0 && ((startTime == endTime) || (endTime < startTime))) {
			if (frameKey.equals("day"))
				endTime = startTime + DAY;
			else if (frameKey.equals("hour"))
				endTime = startTime + HOUR;
			else if (frameKey.equals("minute"))
				endTime = startTime + MINUTE;
		}
		result.startTime = startTime;
		result.endTime = endTime;
		result.frameKey = frameKey;
		
		return result;

	}

	/**
	 * Returns null for a null or empty value, a null info, or a function without a format.
	 * Otherwise it formats the raw string, with the table-model flag set on the query.
	 */
	public static ZalmeRioFunctionFormatResult getFormatedFunctionResult(String value, LogFunctionExpressionInfo info, boolean tableModel) {
		if(value == null || value.length() == 0 || info == null)
			return null;
		ZalmeRioFunctionFormat format = info.getFormat();
		if(format != null) {
			ZalmeRioFunctionFormatQuery query = new ZalmeRioFunctionFormatQuery(value);
			query.setTableModel(tableModel);
			return format.format(query);
		}
		return null;
	}
	

	
	public static boolean showAllResults() {
		// True only for -1, which is the default when the property is not set.
		return TOP_RESULTS == -1;
	}
	
	public static int getTopResults() {
		return TOP_RESULTS;
	}
	
	public static boolean showColAggTable() {
		return SHOW_COL_AGG_TABLE;
	}
	
	
	public static boolean testExpression(DataExpressionAggConf conf, DataExpressionAggConf[] expressions) throws Exception {		
		DataExpression de = conf.getExp();

		// Only conf's own expression is handed on. The boolean result, and any exception it
		// throws, come straight from DataExpressionHelper.testExpression.
		return DataExpressionHelper.testExpression(de);	
	}
	
	
	/**
	 * Incremented only inside the synchronized getUniqueImageName, which makes names created
	 * within the same millisecond differ.
	 */
	public static long imageNameCounter = 0;
	
	/**
	 * Produces "<currentTimeMillis>_<counter>", for example "<millis>_5". Synchronization keeps
	 * two threads from reading the same counter value.
	 */
	public static synchronized String getUniqueImageName() {
		return String.valueOf(System.currentTimeMillis()+"_"+(imageNameCounter++));
	}
}
