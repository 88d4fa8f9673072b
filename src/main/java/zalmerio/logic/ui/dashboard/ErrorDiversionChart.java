/*
 * Draws a pie chart comparing last-hour counts of transactions in state 1, labelled Success, with
 * those in state 3, labelled Errors. It writes the chart as a 300x300 PNG under the site temp
 * folder and returns the matching HTTP path. The ranged generateImage returns an empty string.
 */
package zalmerio.logic.ui.dashboard;

import java.awt.Color;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

import zalmerio.config.Configuration;
import zalmerio.logic.ui.TransactionStatisticsModel;
import zalmerio.logic.ui.data.DbTransactionHandler;
import zalmerio.logic.ui.util.TempHelper;

/**
 * This is class is used to generate the error
 * distribution chart.
 * 
 *
 */
public class ErrorDiversionChart extends OnlineChartGenerator {

	DbTransactionHandler handler = null;
	TransactionStatisticsModel smodel = null;
	
	public ErrorDiversionChart(DbTransactionHandler hand, TransactionStatisticsModel smod){
		handler = hand;
		smodel = smod;
	}

	@Override
	public String generateImage(long start, long end) {
		return "";
	}

	@Override
	public String generateImage() {
		return genPie();
	}

	public String genPie() {
		PieDataset set = createPieDataset();
		JFreeChart chart = ChartFactory.createPieChart( "Transaction Error Diversity (hour)", set, true, true, true); 
		chart.setBackgroundPaint(Color.lightGray);
		new ChartPanel(chart);
		String name = TempHelper.getInstance().getTempImageFileName(".png");
		// The same generated name is used for the file path under the site root and for the
		// returned HTTP path, so the returned address points at this file.
		String path = Configuration.ZALMERIO_SITE_ROOT+ "temp/"+name;
		generateImageToLocation(chart, path, 300,300);
		return Configuration.ZALMERIO_SITE_HTTP_PATH + "temp/"+name; 				
	}
	
    private PieDataset createPieDataset() {
        DefaultPieDataset dataset = new DefaultPieDataset();
        // 3600000 ms is one hour, so the window runs from an hour ago up to now.
        long end = System.currentTimeMillis(); long start = end-3600000;
    	double lasthour= handler.getCountForTransactionInState(start,end,1);
    	double error= handler.getCountForTransactionInState(start,end,3);
    	// Counts go in as Double slice values; with 30 errors and 90 successes, the slices show
    	// 25% and 75%.
    	dataset.setValue("Errors", new Double(error));
        dataset.setValue("Success", new Double(lasthour));
        return dataset;        
    }
}
