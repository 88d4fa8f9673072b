/*
 * Turns transaction summary data into PNG charts with JFreeChart: a pie of the total and its three
 * dims, line charts of per-frame totals and per-frame SLA, and a dial that shows the latest
 * frame's SLA. Each public gen method follows the same path. It reads the report runtime, builds a
 * dataset, styles a chart, writes the chart through generateImageToLocation under the site root's
 * temp/images folder, and returns that path relative to the site root. For the line charts, a
 * LineDatasetInfo carries the dataset, time bounds and frame key from the dataset builder to the
 * chart builder. Everything is static, and the only shared values are the time constants.
 */
package zalmerio.logic.ui.reports.summary.result;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.DialShape;
import org.jfree.chart.plot.MeterPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.Range;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.DefaultValueDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

import zalmerio.config.Configuration;

public class SummaryReportHelper {
	/**
	 * Millisecond spans: MINUTE is 60000, HOUR is 3600000 and DAY is 86400000.
	 */
	public static final long MINUTE = 1000 * 60;
	public static final long HOUR   = MINUTE * 60;
	public static final long DAY    = HOUR * 24;	
	
	/**
	 * Returns null and writes no image when bgColor is null. Otherwise returns the relative path
	 * of the written pie image. colors must be non-empty because slices pick their color by index
	 * modulo its length.
	 */
	public static String genTotalTrandPie(TransactionSummarySubReportRuntime reportRuntime, Color bgColor, Color [] colors, int width, int height){
		if( bgColor == null){
			return null;
		}else{
			
			PieDataset set = createTotalTrandDataset(reportRuntime);
			// The empty title and the three false flags give a pie with no title, legend, tooltips
			// or URLs.
			JFreeChart chart = ChartFactory.createPieChart("", set, false, false, false);
			chart.setBackgroundPaint(bgColor);
			
		    PiePlot plot = (PiePlot) chart.getPlot();
		    plot.setBackgroundPaint(bgColor);
		    // The plot, base section and overall outlines take the background color so they blend
		    // in, and only the black section outlines stay visible.
		    plot.setBaseSectionOutlinePaint(bgColor);
		    plot.setOutlinePaint(bgColor);
		    plot.setSectionOutlinePaint(Color.BLACK);
		    plot.setShadowPaint(bgColor);
		    
		    int count = set.getItemCount();
		    // Slice order follows insertion order in the dataset. With four slices and three
		    // colors, slice 3 wraps back to colors[0].
		    for (int i = 0; i < count; i++) {
				plot.setSectionPaint(i, colors[i%colors.length]);
			}
		    
		    // The file name is the current time in milliseconds, and the same name is returned to
		    // the caller as the relative path.
		    String name = System.currentTimeMillis()+".png";
		    // The root is concatenated without a separator, so its value needs a trailing slash
		    // for the file to land inside temp/images.
		    String path = Configuration.ZALMERIO_SITE_ROOT+"temp/images/"+name;
			
			// write the generated image to location
			generateImageToLocation(chart, path, width, height);
			
			// return the image path relative to the site root
			return "temp/images/"+name;
		}
	}	
	/**
	 * Slices are added in the order OK, Flow, Time, Data, which fixes their color indices. A null
	 * runtime gives an empty dataset, so the pie has no sections. Null dims leave only the OK
	 * slice. Otherwise dims needs at least three entries.
	 */
	private static PieDataset createTotalTrandDataset(TransactionSummarySubReportRuntime runtime) {
        DefaultPieDataset proddata = new DefaultPieDataset();
        
        if( runtime != null){
        	long[] dims = runtime.getDims();
        	proddata.setValue("OK",  new Double(runtime.getTotal()));
        	if( dims != null){
	            proddata.setValue("Flow",  new Double(dims[0]));
	            proddata.setValue("Time",  new Double(dims[1]));
	            proddata.setValue("Data",  new Double(dims[2]));
        	}
        }
        
        return proddata;
    }
	
	/**
	 * Unlike the pie, bgColor is not null-checked here. createTrandLineChart sets a white chart
	 * background first, and the next call overrides it with bgColor while the plot stays white.
	 */
	public static String genTrandLineGraph(TransactionSummarySubReportRuntime reportRuntime, Color bgColor, Color [] colors, int width, int height){		
		
		// create the dataset from parsed results
		LineDatasetInfo info = createTrandLineDataset(reportRuntime);
		
		JFreeChart chart = createTrandLineChart(info, bgColor, colors);
		chart.setBackgroundPaint(bgColor);
		
		String name = System.currentTimeMillis() + ".png";
        String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + name;
		
		// write the generated image to location
		generateImageToLocation(chart, path, width, height);

		// return the image path relative to the site root
		return "temp/images/"+name;		
	}
	/**
	 * The frame key ("day", "hour" or "minute") selects both the x-axis label and the tick date
	 * format. Any other key leaves the label empty and keeps the axis's default format.
	 */
	private static JFreeChart createTrandLineChart(LineDatasetInfo info, Color bg, Color [] colors) {
		String frameKey = info.frameKey;
		String xLabel = "";
		if( frameKey.equals("day")){
			xLabel = "Time (Days)";
		}else if( frameKey.equals("hour")){
			xLabel = "Time (Hours)";
		}else if( frameKey.equals("minute")){
			xLabel = "Time (Minutes)";
		}
		JFreeChart chart = ChartFactory.createTimeSeriesChart("", xLabel, "Occerences", info.dataset, true, false, false);
		chart.setBackgroundPaint(Color.white);

		LegendTitle legend = chart.getLegend();
		legend.setVisible(true);

		XYPlot plot = chart.getXYPlot();
		plot.setBackgroundPaint(Color.white);
		plot.setAxisOffset(new RectangleInsets(5, 5, 5, 5));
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
		// Every point gets a value label above it (OUTSIDE12), rotated by PI/4, which is 45
		// degrees, so neighbouring labels overlap less.
		ItemLabelPosition position = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, Math.PI / 4);
		renderer.setPositiveItemLabelPosition(position);
		
		int count = info.dataset.getSeriesCount();
		for (int i = 0; i < count; i++) {
			renderer.setSeriesPaint(i, colors[i%colors.length]);
		}		

		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		// Counts are whole numbers, so the range axis only offers integer tick steps.
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		rangeAxis.setTickLabelFont(new Font("verdana", Font.PLAIN, 8));

		DateAxis axis = (DateAxis) plot.getDomainAxis();
		axis.setAutoTickUnitSelection(true);
		axis.setTickLabelFont(new Font("verdana", Font.PLAIN, 8));
		if( frameKey.equals("day")){
			axis.setDateFormatOverride(new SimpleDateFormat("MM/dd"));
		}else if( frameKey.equals("hour")){
			axis.setDateFormatOverride(new SimpleDateFormat("HH"));
		}else if( frameKey.equals("minute")){
			axis.setDateFormatOverride(new SimpleDateFormat("HH:mm"));
		}
		axis.setAutoRange(true);

		// Set the data range
		if (info.startTime > 0 && info.endTime > 0 && info.startTime != info.endTime) {
			axis.setRange(info.startTime, info.endTime);
		}

		return chart;
	}
	/**
	 * Builds one series named "total" whose period class follows the frame key. Each frame's start
	 * time is truncated to its Day, Hour or Minute, and the frame's total is stored there. An
	 * unknown key leaves the series null, so no series is added and the chart is empty.
	 */
	private static LineDatasetInfo createTrandLineDataset(TransactionSummarySubReportRuntime reportRuntime) {

		reportRuntime.getTransactionsResult();
		long startTime = reportRuntime.getStartTime(); 
		long endTime = reportRuntime.getEndTime();
		String frameKey = reportRuntime.getDefaultFrameKey();
		if( frameKey == null){
			frameKey = "";
		}
		
		TimeSeriesCollection dataset = new TimeSeriesCollection();
		TimeSeries[] series = new TimeSeries[1];

		// Fill the data set up with the series
		for (int i = 0; i < 1; i++) {
			String key = "total"; 
			if( frameKey.equals("day")){
				series[i] = new TimeSeries(key, Day.class);
			}else if( frameKey.equals("hour")){
				series[i] = new TimeSeries(key, Hour.class);
			}else if( frameKey.equals("minute")){
				series[i] = new TimeSeries(key, Minute.class);
			}

			boolean error = false;			
			
			List framesList = reportRuntime.getFramesList();
			// A null frames list or a null series skips the filling and also the addSeries call
			// below.
			if( framesList != null && series[i] != null ){
				for (int j = 0; j < framesList.size(); j++) {
					TransactionSummaryTimeResult timeCase = (TransactionSummaryTimeResult) framesList.get(j);
					try {
						if( frameKey.equals("day")){
							series[i].add(new Day(new Date(timeCase.getStartTime())), timeCase.getTotal());
						}else if( frameKey.equals("hour")){
							series[i].add(new Hour(new Date(timeCase.getStartTime())), timeCase.getTotal());
						}else if( frameKey.equals("minute")){
							series[i].add(new Minute(new Date(timeCase.getStartTime())), timeCase.getTotal());
						}
					} catch (Exception e) {
						if (!error) {
							e.printStackTrace();
							error = true;
						}
					}
				}
				dataset.addSeries(series[i]);
			}
		}	
		
		dataset.setDomainIsPointsInTime(true);
		
		LineDatasetInfo result = new LineDatasetInfo();
		result.dataset = dataset;
		result.startTime = startTime;
		result.endTime = endTime;
		// frameKey is stored after its null-to-empty replacement, so the chart builder's equals
		// calls never see null.
		result.frameKey = frameKey;
		
		return result;
	}
	
	/**
	 * Mirrors genTrandLineGraph, but plots each frame's SLA instead of its total. bgColor replaces
	 * the chart's white background after the chart is built.
	 */
	public static String genSLALineGraph(TransactionSummarySubReportRuntime reportRuntime, Color bgColor, Color [] colors, int width, int height){		
		
		// create the dataset from parsed results
		LineDatasetInfo info = createSLALineDataset(reportRuntime);
		
		JFreeChart chart = createSLALineChart(info, bgColor, colors);
		chart.setBackgroundPaint(bgColor);
		
		String name = System.currentTimeMillis() + ".png";
        String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + name;
		
		// write the generated image to location
		generateImageToLocation(chart, path, width, height);

		// return the image path relative to the site root
		return "temp/images/"+name;		
	}
	/**
	 * Same styling as the totals chart, with "SLA" as the range label. Because the range axis uses
	 * integer tick units, SLA ticks fall on whole numbers.
	 */
	private static JFreeChart createSLALineChart(LineDatasetInfo info, Color bg, Color [] colors) {
		String frameKey = info.frameKey;
		String xLabel = "";
		if( frameKey.equals("day")){
			xLabel = "Time (Days)";
		}else if( frameKey.equals("hour")){
			xLabel = "Time (Hours)";
		}else if( frameKey.equals("minute")){
			xLabel = "Time (Minutes)";
		}
		JFreeChart chart = ChartFactory.createTimeSeriesChart("", xLabel, "SLA", info.dataset, true, false, false);
		chart.setBackgroundPaint(Color.white);

		LegendTitle legend = chart.getLegend();
		legend.setVisible(true);

		XYPlot plot = chart.getXYPlot();
		plot.setBackgroundPaint(Color.white);
		plot.setAxisOffset(new RectangleInsets(5, 5, 5, 5));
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
		ItemLabelPosition position = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, Math.PI / 4);
		renderer.setPositiveItemLabelPosition(position);
		
		int count = info.dataset.getSeriesCount();
		for (int i = 0; i < count; i++) {
			renderer.setSeriesPaint(i, colors[i%colors.length]);
		}		

		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		rangeAxis.setTickLabelFont(new Font("verdana", Font.PLAIN, 8));

		DateAxis axis = (DateAxis) plot.getDomainAxis();
		axis.setAutoTickUnitSelection(true);
		axis.setTickLabelFont(new Font("verdana", Font.PLAIN, 8));
		if( frameKey.equals("day")){
			axis.setDateFormatOverride(new SimpleDateFormat("MM/dd"));
		}else if( frameKey.equals("hour")){
			axis.setDateFormatOverride(new SimpleDateFormat("HH"));
		}else if( frameKey.equals("minute")){
			axis.setDateFormatOverride(new SimpleDateFormat("HH:mm"));
		}			
	
		axis.setAutoRange(true);

		// Set the data range
		if (info.startTime > 0 && info.endTime > 0 && info.startTime != info.endTime) {
			axis.setRange(info.startTime, info.endTime);
		}

		return chart;
	}
	/**
	 * Same construction as createTrandLineDataset, but each period stores timeCase.getSla().
	 * Duplicate periods are skipped, and only the first error is printed.
	 */
	private static LineDatasetInfo createSLALineDataset(TransactionSummarySubReportRuntime reportRuntime) {

		reportRuntime.getTransactionsResult();
		long startTime = reportRuntime.getStartTime(); 
		long endTime = reportRuntime.getEndTime();
		String frameKey = reportRuntime.getDefaultFrameKey();
		if( frameKey == null){
			frameKey = "";
		}
		
		TimeSeriesCollection dataset = new TimeSeriesCollection();
		TimeSeries[] series = new TimeSeries[1];

		// Fill the data set up with the series
		for (int i = 0; i < 1; i++) {
			String key = "total"; 
			if( frameKey.equals("day")){
				series[i] = new TimeSeries(key, Day.class);
			}else if( frameKey.equals("hour")){
				series[i] = new TimeSeries(key, Hour.class);
			}else if( frameKey.equals("minute")){
				series[i] = new TimeSeries(key, Minute.class);
			}

			boolean error = false;			
			
			List framesList = reportRuntime.getFramesList();
			if( framesList != null && series[i] != null ){
				for (int j = 0; j < framesList.size(); j++) {
					TransactionSummaryTimeResult timeCase = (TransactionSummaryTimeResult) framesList.get(j);
					try {
						if( frameKey.equals("day")){
							series[i].add(new Day(new Date(timeCase.getStartTime())), timeCase.getSla());
						}else if( frameKey.equals("hour")){
							series[i].add(new Hour(new Date(timeCase.getStartTime())), timeCase.getSla());
						}else if( frameKey.equals("minute")){
							series[i].add(new Minute(new Date(timeCase.getStartTime())), timeCase.getSla());
						}
					} catch (Exception e) {
						if (!error) {
							e.printStackTrace();
							error = true;
						}
					}
				}
				dataset.addSeries(series[i]);
			}
		}	
		
		dataset.setDomainIsPointsInTime(true);
		
		LineDatasetInfo result = new LineDatasetInfo();
		result.dataset = dataset;
		result.startTime = startTime;
		result.endTime = endTime;
		result.frameKey = frameKey;
		
		return result;
	}
	
	public static String genSlaHour(TransactionSummarySubReportRuntime reportRuntime, Color bgColor, Color meterColor, Color nedleColor, double []ranges, Color [] colors, int width, int height){		
		
		// The dial shows the last frame in the list, taken as the most recent one. With no frames
		// it shows 100.
		List  list = reportRuntime.getFramesList();
		double value = 100;
		if( list != null && list.size() > 0){
			TransactionSummaryTimeResult res = ((TransactionSummaryTimeResult) list.get(list.size()-1));
			value = res.getSla();
		}
		DialShape shape = DialShape.CIRCLE;
		
		// The value is rounded before display, so an SLA of 97.6 shows as 98 on a dial fixed to
		// the range 0 to 100 percent.
		DefaultValueDataset data = new DefaultValueDataset(Math.round(value));
		MeterPlot plot = new MeterPlot(data);
		plot.setUnits("%");
		plot.setRange(new Range(0, 100));

		if (ranges != null) {
			int i = 0;
		}

		plot.setDialShape(shape);
		plot.setTickLabelFont(new Font("SansSerif", Font.BOLD, 9));
		plot.setInsets(new RectangleInsets(5, 5, 5, 5));

		// The false flag builds the chart without a legend, and the empty string gives it no
		// title.
		JFreeChart chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, false);

		// The dial face takes meterColor, while the needle and the value text share nedleColor.
		plot.setDialBackgroundPaint(meterColor);
		plot.setNeedlePaint(nedleColor);
		plot.setValuePaint(nedleColor);
		chart.setBackgroundPaint(bgColor);
		
		String name = System.currentTimeMillis() + ".png";
        String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + name;

		// write the generated image to location
		generateImageToLocation(chart, path , width, height);

		// return the image path relative to the site root
		return "temp/images/"+name;
	}
	
	/**
	 * This function will generate a PNG image to the specified location.
	 * 
	 * @param chart    the JFree chart
	 * @param fileStr  the file name with path to write
	 * @param width    the width of the image 
	 * @param hight    the height of the image 
	 */
	public static void generateImageToLocation (JFreeChart chart, String fileStr, int width, int hight){
		
		// Create a BufferedImage for the chart
		BufferedImage image = chart.createBufferedImage(width, hight);
		
		// write the generated image to location
		try {
			// A write failure is only printed, so callers still return the relative path even when
			// no file was created at it.
			File file = new File (fileStr);
			ImageIO.write(image, "png", file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
}
