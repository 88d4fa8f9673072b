/*
 * Renders alert summary results as PNG charts: a pie of each transaction's total alerts and a
 * time-series line chart of per-frame alert counts. Each public generator builds a JFreeChart from
 * the sub-report runtime's transaction results. It writes the image under the site root's
 * temp/images folder, names it by the current time in milliseconds, and returns the path relative
 * to the site root. The runtime's default frame key (day, hour or minute) picks the line chart's
 * period class, axis label and date format, so the dataset and chart builders must see the same
 * key.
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
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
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

public class AlertSummaryReportHelper {
	/**
	 * Period lengths in milliseconds: MINUTE is 60000, HOUR 3600000, DAY 86400000.
	 */
	public static final long MINUTE = 60 * 1000;
	public static final long HOUR = 60 * MINUTE;
	public static final long DAY = 24 * HOUR;

	public static String genTotalAlertsPie(AlertsSummarySubReportRuntime reportRuntime, Color bgColor, Color[] colors,
			int width, int height) {
		// A null background makes the pie generator return null and write no file.
		if (bgColor == null) {
			return null;
		}

		PieDataset set = createTotalAlertsDataset(reportRuntime);
		JFreeChart chart = ChartFactory.createPieChart("", set, false, false, false);
		chart.setBackgroundPaint(bgColor);

		PiePlot plot = (PiePlot) chart.getPlot();
		plot.setBackgroundPaint(bgColor);
		plot.setBaseSectionOutlinePaint(bgColor);
		plot.setOutlinePaint(bgColor);
		plot.setSectionOutlinePaint(java.awt.Color.BLACK);
		plot.setShadowPaint(bgColor);

		int count = set.getItemCount();
		// Slice colours cycle through the given array, so five slices with two colours alternate;
		// the array must hold at least one colour.
		for (int i = 0; i < count; i++) {
			plot.setSectionPaint(i, colors[i % colors.length]);
		}

		String name = System.currentTimeMillis() + ".png";
		String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + name;
		generateImageToLocation(chart, path, width, height);
		// The caller gets the path relative to the site root even if writing the file failed.
		return ("temp/images/" + name);
	}

	/**
	 * One slice per transaction result, labelled by name and sized by total alerts. A null runtime
	 * or result list yields an empty dataset, and a repeated name overwrites the earlier slice's
	 * value.
	 */
	private static PieDataset createTotalAlertsDataset(AlertsSummarySubReportRuntime runtime) {
		DefaultPieDataset dataset = new DefaultPieDataset();
		if (runtime != null) {
			List list = runtime.getTransactionsResult();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					AlertSummaryResult result = (AlertSummaryResult) list.get(i);
					dataset.setValue(result.getName(), new Double(result.getTotal()));
				}
			}
		}
		return dataset;
	}

	public static String genAlertsLineGraph(AlertsSummarySubReportRuntime reportRuntime, Color bgColor, Color[] colors,
			int width, int height) {
		LineDatasetInfo info = createAlertsLineDataset(reportRuntime);
		JFreeChart chart = createAlertsLineChart(info, bgColor, colors);

		chart.setBackgroundPaint(bgColor);
		String name = System.currentTimeMillis() + ".png";
		String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + name;
		generateImageToLocation(chart, path, width, height);
		return ("temp/images/" + name);
	}

	private static JFreeChart createAlertsLineChart(LineDatasetInfo info, Color bg, Color[] colors) {
		String frameKey = info.frameKey;
		String xLabel = "";
		// An unknown frame key leaves the x-axis label blank and, further down, the axis on its
		// default date format.
		if (frameKey.equals("day")) {
			xLabel = "Time (Days)";
		} else if (frameKey.equals("hour")) {
			xLabel = "Time (Hours)";
		} else if (frameKey.equals("minute")) {
			xLabel = "Time (Minutes)";
		}
		JFreeChart chart = ChartFactory.createTimeSeriesChart("", xLabel, "Occerences", info.dataset, true, false,
				false);
		chart.setBackgroundPaint(java.awt.Color.white);
		LegendTitle legend = chart.getLegend();
		legend.setVisible(true);

		XYPlot plot = chart.getXYPlot();
		plot.setBackgroundPaint(java.awt.Color.white);
		plot.setAxisOffset(new RectangleInsets(5D, 5D, 5D, 5D));
		plot.setDomainGridlinePaint(java.awt.Color.darkGray);
		plot.setRangeGridlinePaint(java.awt.Color.darkGray);
		plot.setDomainCrosshairLockedOnData(true);
		plot.setDomainCrosshairVisible(true);
		plot.setRangeCrosshairLockedOnData(true);
		plot.setRangeCrosshairVisible(true);

		// This cast assumes the time series chart's default renderer is an XYLineAndShapeRenderer.
		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();
		renderer.setBaseShapesVisible(true);
		renderer.setBaseShapesFilled(true);

		// Each point shows its count as a label above it, rotated by π/4.
		renderer.setBaseItemLabelsVisible(true);
		ItemLabelPosition p = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12,
				TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, Math.PI / 4D);
		renderer.setPositiveItemLabelPosition(p);

		int count = info.dataset.getSeriesCount();
		for (int i = 0; i < count; i++) {
			renderer.setSeriesPaint(i, colors[i % colors.length]);
		}

		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		// Integer tick units keep the count axis from showing fractional occurrences.
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

		rangeAxis.setTickLabelFont(new Font("verdana", 0, 8));
		DateAxis axis = (DateAxis) plot.getDomainAxis();
		axis.setAutoTickUnitSelection(true);
		axis.setTickLabelFont(new Font("verdana", 0, 8));
		if (frameKey.equals("day")) {
			axis.setDateFormatOverride(new SimpleDateFormat("MM/dd"));
		} else if (frameKey.equals("hour")) {
			axis.setDateFormatOverride(new SimpleDateFormat("HH"));
		} else if (frameKey.equals("minute")) {
			axis.setDateFormatOverride(new SimpleDateFormat("HH:mm"));
		}
		axis.setAutoRange(true);
		// The report window sets the x range only when both ends are set and differ; otherwise the
		// axis auto-ranges over the data.
		if (info.startTime > 0 && info.endTime > 0 && info.startTime != info.endTime) {
			axis.setRange(info.startTime, info.endTime);
		}

		return chart;
	}

	private static LineDatasetInfo createAlertsLineDataset(AlertsSummarySubReportRuntime reportRuntime) {
		List list = reportRuntime.getTransactionsResult();
		long startTime = reportRuntime.getStartTime();
		long endTime = reportRuntime.getEndTime();
		String frameKey = reportRuntime.getDefaultFrameKey();
		// A null frame key becomes empty, so the string comparisons below cannot throw. No series
		// is created then, and no frames are added.
		if (frameKey == null) {
			frameKey = "";
		}

		TimeSeriesCollection dataset = new TimeSeriesCollection();
		TimeSeries series[] = new TimeSeries[list.size()];

		for (int i = 0; i < list.size(); i++) {
			AlertSummaryResult result = (AlertSummaryResult) list.get(i);
			String key = result.getName();

			// The period class follows the frame key; with any other key the series stays null, no
			// frame is added and the series is left out of the dataset.
			if (frameKey.equals("day")) {
				series[i] = new TimeSeries(key, org.jfree.data.time.Day.class);
			} else if (frameKey.equals("hour")) {
				series[i] = new TimeSeries(key, org.jfree.data.time.Hour.class);
			} else if (frameKey.equals("minute")) {
				series[i] = new TimeSeries(key, org.jfree.data.time.Minute.class);
			}
			boolean error = false;
			List framesList = result.getFramesList();

			// A result with a null frame list contributes no series at all.
			if (framesList != null) {
				for (int j = 0; j < framesList.size(); j++) {
					AlertSummaryTimeResult timeCase = (AlertSummaryTimeResult) framesList.get(j);

					// JFreeChart throws when a period already in the series is added again, e.g.
					// two frames starting in the same hour under the hour key; such frames are
					// dropped and the rest of the series still loads.
					try {
						if (frameKey.equals("day")) {
							series[i].add(new Day(new Date(timeCase.getStartTime())), timeCase.getTotal());
						} else if (frameKey.equals("hour")) {
							series[i].add(new Hour(new Date(timeCase.getStartTime())), timeCase.getTotal());
						} else if (frameKey.equals("minute")) {
							series[i].add(new Minute(new Date(timeCase.getStartTime())), timeCase.getTotal());
						}
					} catch (Exception e) {
						// only the first failure of a series is printed
						if (!error) {
							e.printStackTrace();
							error = true;
						}
					}
				}
				if (series[i] != null) {
					dataset.addSeries(series[i]);
				}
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
	 * Renders the chart at the requested pixel size and writes it as PNG; an I/O failure is
	 * printed and swallowed, so the caller is not told.
	 */
	public static void generateImageToLocation(JFreeChart chart, String fileStr, int width, int hight) {
		BufferedImage image = chart.createBufferedImage(width, hight);
		try {
			File file = new File(fileStr);
			ImageIO.write(image, "png", file);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
