/*
 * Draws a single horizontal 3D stacked bar for the current number of online transactions, saves it
 * as a 300 by 300 PNG in the site's temp folder and returns its HTTP path. genBar gets the value
 * through createBar2Dataset, which also stores it in the public count field.
 */
package zalmerio.logic.ui.dashboard;

import java.awt.Color;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.ui.RectangleInsets;

import zalmerio.config.Configuration;
import zalmerio.logic.ui.data.DbTransactionHandler;
import zalmerio.logic.ui.util.TempHelper;

public class TransactionBarChart extends OnlineChartGenerator {

	DbTransactionHandler handler = null;

	public TransactionBarChart(DbTransactionHandler transactionHandler) {
		handler = transactionHandler;
	}

	@Override
	public String generateImage(long start, long end) {
		return "";
	}

	@Override
	public String generateImage() {
		return genBar();
	}

	public String genBar() {
		CategoryDataset dataset = createBar2Dataset();
		// Empty title and axis labels, with legend, tooltips and URLs all off, leave only the bar.
		JFreeChart chart = ChartFactory.createStackedBarChart3D("", "", "",
				dataset, PlotOrientation.HORIZONTAL, false, false, false);
		chart.getPlot().setInsets(new RectangleInsets(0, 0, 0, 0));
		chart.setBackgroundPaint(Color.lightGray);
		ChartPanel CP = new ChartPanel(chart);
		String name = TempHelper.getInstance().getTempImageFileName(".png");
		String path = Configuration.ZALMERIO_SITE_ROOT + "temp/" + name;
		generateImageToLocation(chart, path, 300, 300);
		return Configuration.ZALMERIO_SITE_HTTP_PATH + "temp/" + name;
	}

	/**
	 * Holds the value from the most recent dataset build; it stays -1 until genBar has run once,
	 * and each later call overwrites it.
	 */
	public double count = -1L;

	private CategoryDataset createBar2Dataset() {
		count = handler.getCountForOnlineTransaction();
		// One series with one category, so the whole chart is a single bar whose length is count.
		double[][] data = new double[][] { { count } };
		return DatasetUtilities.createCategoryDataset("", "", data);
	}

}
