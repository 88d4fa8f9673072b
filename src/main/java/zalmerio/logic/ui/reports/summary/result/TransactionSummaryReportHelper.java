/*
 * Turns the transaction results held by a sub-report runtime into JFreeChart charts: a pie, two
 * time-series line charts and two bar charts. Each public gen method builds a dataset from the
 * runtime, styles a chart around it, paints the chart background, renders it to a PNG under the
 * site root's temp/images directory through generateImageToLocation, and returns that path
 * relative to the site root. The two line charts pass a LineDatasetInfo from dataset builder to
 * chart builder, so the chart can pick its axis label, date format and range from the same frame
 * key and time window. Nothing is kept between calls except the static constants.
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
import org.jfree.chart.axis.CategoryAxis;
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
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

import zalmerio.config.Configuration;

/**
 * Every member is static, so callers use the class without an instance.
 */
public class TransactionSummaryReportHelper {
    /**
     * Millisecond spans: MINUTE is 60 * 1000 = 60,000, HOUR is 3,600,000 and DAY is 86,400,000.
     */
    public static final long MINUTE = 60 * 1000;
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR;

    /**
     * Returns null and writes no image when bgColor is null. Colors are taken modulo their count,
     * so colors must hold at least one entry.
     */
    public static String genTotalTrandPie(TransactionSummarySubReportRuntime reportRuntime, Color bgColor, Color[] colors, int width, int height) {
        if (bgColor == null)
            return null;
        // Yields at most four slices: OK, Flow, Time and Data.
        PieDataset set = createTotalTrandDataset(reportRuntime);
        // Empty title, with no legend, tooltips or URLs.
        JFreeChart chart = ChartFactory.createPieChart("", set, false, false, false);
        chart.setBackgroundPaint(bgColor);
        PiePlot plot = (PiePlot) chart.getPlot();
        plot.setBackgroundPaint(bgColor);
        plot.setBaseSectionOutlinePaint(bgColor);
        plot.setOutlinePaint(bgColor);
        // The other outlines and the shadow take the background color so they blend in; only the
        // borders between slices stay visible, in black.
        plot.setSectionOutlinePaint(Color.BLACK);
        plot.setShadowPaint(bgColor);

        int count = set.getItemCount();
        for (int i=0;i<count;i++) {
            // Colors repeat when slices outnumber them: with four slices and three colors, slice 3
            // gets colors[0].
            plot.setSectionPaint(i,colors[i%colors.length]);
        }
        // The file name is the current time in milliseconds.
        String name = System.currentTimeMillis() + ".png";
        // The absolute path is used for writing; the caller only ever sees the relative form
        // returned below.
        String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + name;
        generateImageToLocation(chart, path, width, height);
        // The returned path is returned even if the write failed, since generateImageToLocation
        // reports errors only by printing them.
        return "temp/images/" + name;
    }

    /**
     * A null runtime gives an empty dataset. A null dims array gives only the OK slice. A non-null
     * dims must hold at least three entries, read as Flow, Time and Data.
     */
    private static PieDataset createTotalTrandDataset(TransactionSummarySubReportRuntime runtime) {
        DefaultPieDataset dataset = new DefaultPieDataset();
        if (runtime != null) {
            long[] dims = runtime.getDims();
            dataset.setValue("OK", new Double(runtime.getTotal()));
            if (dims != null) {
                dataset.setValue("Flow", new Double(dims[0]));
                dataset.setValue("Time", new Double(dims[1]));
                dataset.setValue("Data", new Double(dims[2]));
            }
        }
        return dataset;
    }

    /**
     * Unlike the pie, bgColor is not checked here. createTrandLineChart paints the chart white,
     * and the next call after it replaces that with bgColor, so only the plot area stays white.
     */
    public static String genTrandLineGraph(TransactionSummarySubReportRuntime reportRuntime, Color bgColor, Color[] colors, int width, int height) {
        LineDatasetInfo info = createTrandLineDataset(reportRuntime);
        JFreeChart chart = createTrandLineChart(info, bgColor, colors);
        chart.setBackgroundPaint(bgColor);
        String name = System.currentTimeMillis() + ".png";
        String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + name;
        generateImageToLocation(chart, path, width, height);
        return "temp/images/" + name;
    }

    /**
     * Creates a chart.
     *
     * @param info the dataset and its time frame
     * @return A chart.
     */
    private static JFreeChart createTrandLineChart(LineDatasetInfo info, Color bg, Color[] colors) {
        // frameKey is never null here, because the dataset builder turns a null default frame key
        // into "". An unknown key leaves the x label empty.
        String frameKey = info.frameKey;
        String xLabel = "";
        if (frameKey.equals(TransactionSummaryReportRuntime.DAY_FRAME_KEY))
            xLabel = "Time (Days)";
        else if (frameKey.equals(TransactionSummaryReportRuntime.HOUR_FRAME_KEY))
            xLabel = "Time (Hours)";
        else if (frameKey.equals(TransactionSummaryReportRuntime.MINUTE_FRAME_KEY))
            xLabel= "Time (Minutes)";
        // The legend is on; tooltips and URLs are off.
        JFreeChart chart = ChartFactory.createTimeSeriesChart("", xLabel, "Occerences", info.dataset, true, false, false);
        chart.setBackgroundPaint(Color.white);

        LegendTitle legend = chart.getLegend();
        legend.setVisible(true);

        XYPlot plot = chart.getXYPlot();
        plot.setBackgroundPaint(Color.white);
        // Leaves a 5-pixel gap on every side between the axes and the data area.
        plot.setAxisOffset(new RectangleInsets(5D, 5D, 5D, 5D));
        plot.setDomainGridlinePaint(Color.darkGray);
        plot.setRangeGridlinePaint(Color.darkGray);
        // Both crosshairs snap to the nearest data item instead of following the pointer freely.
        plot.setDomainCrosshairLockedOnData(true);
        plot.setDomainCrosshairVisible(true);
        plot.setRangeCrosshairLockedOnData(true);
        plot.setRangeCrosshairVisible(true);

        // The cast relies on the time series chart factory supplying an XYLineAndShapeRenderer.
        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer)plot.getRenderer();

        // Fills the point markers.
        renderer.setShapesFilled(true);

        // Labels every point with its value, anchored above the point and rotated by PI/4, i.e. 45
        // degrees.
        renderer.setItemLabelsVisible(true);
        ItemLabelPosition p = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, Math.PI/4);
        renderer.setPositiveItemLabelPosition(p);

        // The loop counts series in the dataset, not input results. A result that added no series
        // shifts the colors of later series down by one.
        int count = info.dataset.getSeriesCount();
        for (int i=0;i<count;i++) {
            renderer.setSeriesPaint(i,colors[i%colors.length]);
        }

        NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
        // Integer tick units keep whole-number ticks for the occurrence counts.
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        rangeAxis.setTickLabelFont( new java.awt.Font("verdana", java.awt.Font.PLAIN, 8));

        // The time series factory gives a DateAxis on the domain, so this cast holds for the
        // charts built here.
        DateAxis axis = (DateAxis) plot.getDomainAxis();
        axis.setAutoTickUnitSelection(true);
        axis.setTickLabelFont( new java.awt.Font("verdana", java.awt.Font.PLAIN, 8));
        // Tick text per frame: "MM/dd" shows a day as 03/15, "HH" shows an hour as 14, and "HH:mm"
        // shows a minute as 14:05. An unknown key keeps the axis's automatic format.
        if (frameKey.equals(TransactionSummaryReportRuntime.DAY_FRAME_KEY))
            axis.setDateFormatOverride( new SimpleDateFormat("MM/dd"));
        else if (frameKey.equals(TransactionSummaryReportRuntime.HOUR_FRAME_KEY))
            axis.setDateFormatOverride( new SimpleDateFormat("HH"));
        else if (frameKey.equals(TransactionSummaryReportRuntime.MINUTE_FRAME_KEY))
            axis.setDateFormatOverride( new SimpleDateFormat("HH:mm"));
        axis.setAutoRange(true);
        // The runtime window replaces the automatic range only when both ends are positive and
        // differ. With a zero start or equal ends, the axis spans the data instead.
        if (info.startTime > 0 && info.endTime > 0 && info.startTime != info.endTime)
            axis.setRange(info.startTime, info.endTime);
        return chart;
    }

    /**
     * Creates a dataset.
     *
     * @return A dataset.
     */
    private static LineDatasetInfo createTrandLineDataset(TransactionSummarySubReportRuntime reportRuntime) {
        // The runtime must supply a non-null result list. An empty list yields an empty
        // collection.
        List list = reportRuntime.getTransactionsResult();
        long startTime = reportRuntime.getStartTime();
        long endTime = reportRuntime.getEndTime();
        String temp = reportRuntime.getDefaultFrameKey();
        // Mapping null to "" lets every equals call below run without a null check, and an unset
        // key then matches no frame.
        String frameKey = temp == null ? "" : temp;
        TimeSeriesCollection dataset = new TimeSeriesCollection();
        // One series per result, named by the result's name, with the period type chosen by the
        // frame key.
        TimeSeries[] series = new TimeSeries[list.size()];
        for (int i = 0; i < list.size(); i++) {
            TransactionSummaryResult result = (TransactionSummaryResult) list.get(i);
            String key = result.getName();
            // If the frame key matches none of the three constants, series[i] stays null and the
            // result adds no series.
            if (frameKey.equals(TransactionSummaryReportRuntime.DAY_FRAME_KEY))
                series[i] = new TimeSeries(key, Day.class);
            else if (frameKey.equals(TransactionSummaryReportRuntime.HOUR_FRAME_KEY))
                series[i] = new TimeSeries(key, org.jfree.data.time.Hour.class);
            else if (frameKey.equals(TransactionSummaryReportRuntime.MINUTE_FRAME_KEY))
                series[i] = new TimeSeries(key, Minute.class);

            // Tracks the first failure per series so only that stack trace is printed. Later
            // failing frames for the same series are skipped without output.
            boolean error = false;
            // Each frame contributes one point: its start time, truncated to the day, hour or
            // minute, and its total.
            List framesList = result.getFramesList();
            if (framesList != null && series[i] != null) {
                for (int j = 0; j < framesList.size(); j++) {
                    TransactionSummaryTimeResult timeCase = (TransactionSummaryTimeResult) framesList.get(j);
                    // TimeSeries.add throws when the period already exists in the series. For
                    // example, two frames starting in the same hour under the hour key make the
                    // second add fail. The catch keeps the remaining frames loading.
                    try {
                        if (frameKey.equals(TransactionSummaryReportRuntime.DAY_FRAME_KEY))
                            series[i].add(new Day(new Date(timeCase.getStartTime())), timeCase.getTotal());
                        else if (frameKey.equals(TransactionSummaryReportRuntime.HOUR_FRAME_KEY))
                            series[i].add(new org.jfree.data.time.Hour(new Date(timeCase.getStartTime())), timeCase.getTotal());
                        else if (frameKey.equals(TransactionSummaryReportRuntime.MINUTE_FRAME_KEY))
                            series[i].add(new Minute(new Date(timeCase.getStartTime())), timeCase.getTotal());
                    }
                    catch(Exception e) {
                        if (!error) {
                            e.printStackTrace();
                            error = true;
                        }
                    }
                }
                // A series is added only when the result has frames and the key is known. Dataset
                // indices therefore need not match positions in the result list.
                dataset.addSeries(series[i]);
            }
        }
        // Sets the dataset's domain to points in time.
        dataset.setDomainIsPointsInTime(true);
        // Bundles the dataset with the time window and normalized key, so the chart builder needs
        // nothing else from the runtime.
        LineDatasetInfo result = new LineDatasetInfo();
        result.dataset = dataset;
        result.startTime = startTime;
        result.endTime = endTime;
        result.frameKey = frameKey;
        return result;
    }

    /**
     * Same flow as genTrandLineGraph, but each point carries the frame's SLA instead of its total.
     */
    public static String genSLALineGraph(TransactionSummarySubReportRuntime reportRuntime, Color bgColor, Color[] colors, int width, int height) {
        LineDatasetInfo info = createSLALineDataset(reportRuntime);
        JFreeChart chart = createSLALineChart(info, bgColor, colors);
        chart.setBackgroundPaint(bgColor);
        String name = System.currentTimeMillis() + ".png";
        String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + name;
        generateImageToLocation(chart, path, width, height);
        return "temp/images/" + name;
    }

    /**
     * Creates a chart.
     *
     * @param info the dataset and its time frame
     * @return A chart.
     */
    private static JFreeChart createSLALineChart(LineDatasetInfo info, Color bg, Color[] colors) {
        // Mirrors createTrandLineChart except for the range label and the padding call below. The
        // legend is shown through the factory flag alone.
        String frameKey = info.frameKey;
        String xLabel = "";
        if (frameKey.equals(TransactionSummaryReportRuntime.DAY_FRAME_KEY))
            xLabel = "Time (Days)";
        else if (frameKey.equals(TransactionSummaryReportRuntime.HOUR_FRAME_KEY))
            xLabel = "Time (Hours)";
        else if (frameKey.equals(TransactionSummaryReportRuntime.MINUTE_FRAME_KEY))
            xLabel= "Time (Minutes)";

        // The legend is on; tooltips and URLs are off.
        JFreeChart chart = ChartFactory.createTimeSeriesChart("", xLabel, "SLA", info.dataset, true, false, false);
        chart.setBackgroundPaint(Color.white);

        XYPlot plot = chart.getXYPlot();
        plot.setBackgroundPaint(Color.white);
        // Sets the padding around the whole plot, rather than the axis offset that the occurrence
        // chart uses.
        plot.setInsets(new RectangleInsets(5D, 5D, 5D, 5D));
        plot.setDomainGridlinePaint(Color.darkGray);
        plot.setRangeGridlinePaint(Color.darkGray);
        plot.setDomainCrosshairLockedOnData(true);
        plot.setDomainCrosshairVisible(true);
        plot.setRangeCrosshairLockedOnData(true);
        plot.setRangeCrosshairVisible(true);

        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer)plot.getRenderer();

        renderer.setShapesFilled(true);

        renderer.setItemLabelsVisible(true);
        ItemLabelPosition p = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, Math.PI/4);
        renderer.setPositiveItemLabelPosition(p);

        int count = info.dataset.getSeriesCount();
        for (int i=0;i<count;i++) {
            // As in the occurrence chart, the colors follow dataset order and wrap modulo their
            // count.
            renderer.setSeriesPaint(i,colors[i%colors.length]);
        }

        NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
        // Integer tick units put the SLA axis on whole-number ticks.
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        rangeAxis.setTickLabelFont( new java.awt.Font("verdana", java.awt.Font.PLAIN, 8));

        DateAxis axis = (DateAxis) plot.getDomainAxis();
        axis.setAutoTickUnitSelection(true);
        axis.setTickLabelFont( new java.awt.Font("verdana", java.awt.Font.PLAIN, 8));
        if (frameKey.equals(TransactionSummaryReportRuntime.DAY_FRAME_KEY))
            axis.setDateFormatOverride( new SimpleDateFormat("MM/dd"));
        else if (frameKey.equals(TransactionSummaryReportRuntime.HOUR_FRAME_KEY))
            axis.setDateFormatOverride( new SimpleDateFormat("HH"));
        else if (frameKey.equals(TransactionSummaryReportRuntime.MINUTE_FRAME_KEY))
            axis.setDateFormatOverride( new SimpleDateFormat("HH:mm"));
        axis.setAutoRange(true);
        // Same rule as the occurrence chart: the window applies only when both ends are positive
        // and differ.
        if (info.startTime > 0 && info.endTime > 0 && info.startTime != info.endTime)
            axis.setRange(info.startTime, info.endTime);

        return chart;
    }

    /**
     * Creates a dataset.
     *
     * @return A dataset.
     */
    private static LineDatasetInfo createSLALineDataset(TransactionSummarySubReportRuntime reportRuntime) {
        // Same construction as createTrandLineDataset. Frames that fail to add are skipped after
        // one printed trace per series.
        List list = reportRuntime.getTransactionsResult();
        long startTime = reportRuntime.getStartTime();
        long endTime = reportRuntime.getEndTime();
        String temp = reportRuntime.getDefaultFrameKey();
        String frameKey = temp == null ? "" : temp;
        TimeSeriesCollection dataset = new TimeSeriesCollection();
        TimeSeries[] series = new TimeSeries[list.size()];
        for (int i = 0; i < list.size(); i++) {
            TransactionSummaryResult result = (TransactionSummaryResult) list.get(i);
            String key = result.getName();
            if (frameKey.equals(TransactionSummaryReportRuntime.DAY_FRAME_KEY))
                series[i] = new TimeSeries(key, Day.class);
            else if (frameKey.equals(TransactionSummaryReportRuntime.HOUR_FRAME_KEY))
                series[i] = new TimeSeries(key, org.jfree.data.time.Hour.class);
            else if (frameKey.equals(TransactionSummaryReportRuntime.MINUTE_FRAME_KEY))
                series[i] = new TimeSeries(key, Minute.class);

            boolean error = false;
            List framesList = result.getFramesList();
            if (framesList != null && series[i] != null) {
                for (int j = 0; j < framesList.size(); j++) {
                    TransactionSummaryTimeResult timeCase = (TransactionSummaryTimeResult) framesList.get(j);
                    // Each point is the frame's SLA at the frame's start, truncated to the chosen
                    // period.
                    try {
                        if (frameKey.equals(TransactionSummaryReportRuntime.DAY_FRAME_KEY))
                            series[i].add(new Day(new Date(timeCase.getStartTime())), timeCase.getSla());
                        else if (frameKey.equals(TransactionSummaryReportRuntime.HOUR_FRAME_KEY))
                            series[i].add(new org.jfree.data.time.Hour(new Date(timeCase.getStartTime())), timeCase.getSla());
                        else if (frameKey.equals(TransactionSummaryReportRuntime.MINUTE_FRAME_KEY))
                            series[i].add(new Minute(new Date(timeCase.getStartTime())), timeCase.getSla());
                    }
                    catch (Exception e) {
                        if (!error) {
                            e.printStackTrace();
                            error = true;
                        }
                    }
                }

                // Results without frames, or under an unknown key, contribute no series.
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

    /**
     * Produces grouped bars: one category per result, with four bars each.
     */
    public static String genDimsBar(TransactionSummarySubReportRuntime reportRuntime, Color bgColor, Color[] colors, int width, int height) {
        CategoryDataset set = createDimsBarDataset(reportRuntime);
        JFreeChart chart = genDimsBarChart(set, bgColor, colors);
        chart.setBackgroundPaint(bgColor);
        String name = System.currentTimeMillis() + ".png";
        String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + name;
        generateImageToLocation(chart, path, width, height);
        return "temp/images/" + name;
    }

    /**
     * Creates a chart.
     *
     * @param dataset Dataset
     * @return A chart.
     */
    private static JFreeChart genDimsBarChart(CategoryDataset dataset, Color bgColor, Color[] colors) {
        // Legend and tooltips are on; URLs are off.
        JFreeChart chart = ChartFactory.createBarChart(
                                             "", "", "Occerences", dataset,
                                             PlotOrientation.VERTICAL, true, true, false);
        CategoryPlot plot = chart.getCategoryPlot();

        // background color
        plot.setBackgroundPaint(bgColor);

        // horizontal grid is usefull
        plot.setDomainGridlinePaint(Color.white);
        // Hides the vertical gridlines, so only the white horizontal range lines show.
        plot.setDomainGridlinesVisible(false);
        plot.setRangeGridlinePaint(Color.white);

        NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        rangeAxis.setTickLabelFont( new java.awt.Font("verdana", java.awt.Font.PLAIN, 8));

        BarRenderer renderer = (BarRenderer)plot.getRenderer();

        renderer.setDrawBarOutline(false);
        // Unlike the line charts, null colors are allowed here. Series are in order OK, Flow,
        // Time, Error, so colors[0] to colors[3] map to them.
        if (colors != null) {
        for (int i=0;i<colors.length;i++) {
            renderer.setSeriesPaint(i,colors[i]);
        }
        }
        CategoryAxis domainAxis = plot.getDomainAxis();
        // Small 8-point labels keep several result names readable on the category axis.
        domainAxis.setTickLabelFont( new java.awt.Font("verdana", java.awt.Font.PLAIN, 8));
        return chart;
    }

    /**
     * Creates a dataset.
     *
     * @return A dataset.
     */
    private static CategoryDataset createDimsBarDataset(TransactionSummarySubReportRuntime reportRuntime) {
        // Each result's dims array must hold at least three entries. Here the third is labelled
        // Error, while the pie labels the runtime's third entry Data.
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        List list = reportRuntime.getTransactionsResult();
        for (int i=0;i<list.size();i++) {
            TransactionSummaryResult result = (TransactionSummaryResult)list.get(i);
            long[] dims = result.getDims();
            dataset.addValue(result.getTotalOK(), "OK", result.getName());
            dataset.addValue(dims[0], "Flow", result.getName());
            dataset.addValue(dims[1], "Time", result.getName());
            dataset.addValue(dims[2], "Error", result.getName());
        }
        // Every pass writes the same "" column, and addValue replaces a value with the same keys.
        // Fewer than five results thus add one blank zero-valued category: with two results the
        // loop runs three times but leaves a single extra column.
        for (int i=list.size();i<5;i++) {
            dataset.addValue(0, "OK", "");
            dataset.addValue(0, "Flow", "");
            dataset.addValue(0, "Time", "");
            dataset.addValue(0, "Error", "");
        }
        return dataset;
    }

    /**
     * Produces one bar per result, showing that result's SLA from its last frame.
     */
    public static String genSLAHourBar(TransactionSummarySubReportRuntime reportRuntime, Color bgColor, Color[] colors, int width, int height) {
        CategoryDataset set = createSLAHourDataset(reportRuntime);
        JFreeChart chart = genSLAHourBarChart(set, bgColor, colors);
        chart.setBackgroundPaint(bgColor);
        String name = System.currentTimeMillis() + ".png";
        String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + name;
        generateImageToLocation(chart, path, width, height);
        return "temp/images/" + name;
    }

    /**
     * Creates a chart.
     *
     * @param dataset the dataset.
     * @return A chart.
     */
    private static JFreeChart genSLAHourBarChart(CategoryDataset dataset, Color bgColor, Color[] colors) {
        // No legend, since there is one unnamed series; tooltips are on and URLs are off.
        JFreeChart chart = ChartFactory.createBarChart(
                                             "", "", "SLA", dataset,
                                             PlotOrientation.VERTICAL, false, true, false);
        CategoryPlot plot = chart.getCategoryPlot();

        // background color
        plot.setBackgroundPaint(bgColor);

        // horizontal grid is usefull
        plot.setDomainGridlinePaint(Color.white);
        plot.setDomainGridlinesVisible(false);
        plot.setRangeGridlinePaint(Color.white);

        NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        rangeAxis.setTickLabelFont( new java.awt.Font("verdana", java.awt.Font.PLAIN, 8));

        BarRenderer renderer = (BarRenderer)plot.getRenderer();

        renderer.setDrawBarOutline(false);
        // The dataset has only the row "", so only colors[0] changes what is drawn.
        if (colors != null) {
            for (int i=0;i<colors.length;i++) {
                renderer.setSeriesPaint(i,colors[i]);
            }
        }
        CategoryAxis domainAxis = plot.getDomainAxis();
        domainAxis.setTickLabelFont( new java.awt.Font("verdana", java.awt.Font.PLAIN, 8));
        return chart;
    }

    /**
     * Creates a dataset.
     *
     * @return A dataset.
     */
    private static CategoryDataset createSLAHourDataset(TransactionSummarySubReportRuntime reportRuntime) {
        // Results with a null or empty frame list get no bar. The last frame in the list is the
        // one read.
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        List list = reportRuntime.getTransactionsResult();
        for (int i=0;i<list.size();i++) {
            TransactionSummaryResult result = (TransactionSummaryResult)list.get(i);
            List framesList = result.getFramesList();
            if (framesList != null && framesList.size() > 0) {
            	   TransactionSummaryTimeResult timeResult = (TransactionSummaryTimeResult)framesList.get(framesList.size() - 1);
                dataset.addValue(timeResult.getSla(), "", result.getName());
            }
        }
        // Same padding scheme as the dims bar, all into one "" column. With zero results, the
        // chart still shows one blank zero bar instead of no categories at all.
        for (int i=list.size();i<2;i++) {
            dataset.addValue(0, "", "");
        }
        return dataset;
    }


    /**
     * Renders a JFreeChart as a PNG image and writes it to the given file.
     *
     * @param chart       a JFreeChart
     * @param fileStr     the path of the image file
     * @param width       the Width of the image
     * @param hight       the Height of the image
     */ 
    public static void generateImageToLocation(JFreeChart chart, String fileStr, int width, int hight) {
        // Renders the chart in memory at the requested size before any file is touched.
        BufferedImage image = chart.createBufferedImage(width, hight);
        File file = null;
        try {
            file = new File(fileStr);
            // The target directory must already exist. A failed write, such as a missing
            // directory, is printed and swallowed, so callers get no signal and may return a path
            // with no file behind it.
            ImageIO.write(image, "png", file);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

}
