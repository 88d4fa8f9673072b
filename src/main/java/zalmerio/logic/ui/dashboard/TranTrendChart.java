/*
 * Builds an hour-long transaction trend line chart, writes it as a PNG into the site's temp folder
 * and returns the image's HTTP path. generateImage() calls genLineChart. genLineChart first asks
 * createLineDataset for two series, error counts and transaction counts. Both series are read from
 * the transaction handler over six back-to-back ten-minute windows reaching back from the current
 * time. genLineChart then styles the JFreeChart and renders it.
 */
package zalmerio.logic.ui.dashboard;

import java.awt.Color;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;

import zalmerio.config.Configuration;
import zalmerio.logic.ui.TransactionStatisticsModel;
import zalmerio.logic.ui.data.DbTransactionHandler;
import zalmerio.logic.ui.util.TempHelper;

public class TranTrendChart extends OnlineChartGenerator {

	/**
	 * Source of every count; it must be non-null before generateImage() runs, because
	 * createLineDataset calls it without a check.
	 */
	DbTransactionHandler handler = null;
	TransactionStatisticsModel statmodel = null;

	public TranTrendChart(DbTransactionHandler transactionHandler, TransactionStatisticsModel statisticsModel) {
		handler = transactionHandler;
		statmodel = statisticsModel;
	}

	@Override
	public String generateImage(long start, long end) {
		return "";
	}

	@Override
	public String generateImage() {
		return genLineChart();
	}

	private XYDataset createLineDataset() {
		long end = System.currentTimeMillis();
		// 600,000 milliseconds; the product fits in an int before it is widened to long.
		long tenMinutes = 1000 * 60 * 10;
		int[] transactionCount = new int[6];
		int[] tranErrCount = new int[6];
		long start = end - tenMinutes;
		XYSeries series1 = new XYSeries("Error");
		XYSeries series2 = new XYSeries("Transactions");

		// walk back in ten minute windows; states 1 and 2 are counted as transactions, state 3 as errors
		for (int i = 0; i < transactionCount.length; i++) {
			int lastTenMinCount = handler.getCountForTransactionInState(start, end, 1);
			int onlineCount = handler.getCountForTransactionInState(start, end, 2);
			transactionCount[i] = lastTenMinCount + onlineCount;
			tranErrCount[i] = handler.getCountForTransactionInState(start, end, 3);
			// x is the far edge of window i in minutes back from now: i = 0 covers the last ten
			// minutes at x = 10, and i = 5 covers 60 to 50 minutes ago at x = 60, so newer windows
			// sit nearer the origin.
			double x = 10.0 * i + 10.0;
			series1.add(x, tranErrCount[i]);
			series2.add(x, transactionCount[i]);
			// The old start becomes the new end, so each window touches the previous one without a
			// gap.
			end = start;
			start = start - tenMinutes;
		}

		XYSeriesCollection dataset = new XYSeriesCollection();
		dataset.addSeries(series1);
		dataset.addSeries(series2);
		return dataset;
	}

	private String genLineChart() {
		XYDataset dataset = createLineDataset();
		JFreeChart chart = ChartFactory.createXYLineChart("Transaction Trend (hour)", "Time", "Transaction", dataset,
				PlotOrientation.VERTICAL, true, true, false);
		chart.setBackgroundPaint(java.awt.Color.white);
		LegendTitle legend = chart.getLegend();
		legend.setVisible(true);
		XYPlot plot = chart.getXYPlot();
		plot.setAxisOffset(new RectangleInsets(5D, 5D, 5D, 5D));
		plot.setBackgroundPaint(Color.white);
		plot.setDomainGridlinePaint(Color.DARK_GRAY);
		plot.setRangeGridlinePaint(Color.DARK_GRAY);
		plot.setDomainCrosshairLockedOnData(true);
		plot.setDomainCrosshairVisible(true);
		plot.setRangeCrosshairLockedOnData(true);
		plot.setRangeCrosshairVisible(true);
		// The cast holds only while the default XY line chart renderer is an
		// XYLineAndShapeRenderer.
		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();
		renderer.setBaseShapesVisible(true);
		renderer.setBaseShapesFilled(true);
		renderer.setBaseItemLabelsVisible(true);
		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		// Integer tick units keep the count axis from showing fractional steps.
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		// This replaces the white background set earlier, so the rendered chart is light gray
		// around a white plot area.
		chart.setBackgroundPaint(Color.lightGray);
		ChartPanel CP = new ChartPanel(chart);

		// The file path and the returned URL are built from the same temp name, so both must keep
		// the same "temp/" folder for the link to reach the written PNG.
		String name = TempHelper.getInstance().getTempImageFileName(".png");
		String path = Configuration.ZALMERIO_SITE_ROOT + "temp/" + name;
		generateImageToLocation(chart, path, 300, 300);
		return Configuration.ZALMERIO_SITE_HTTP_PATH + "temp/" + name;
	}

}
