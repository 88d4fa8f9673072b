/*
 * Draws a circular meter of last-hour SLA as a percentage from 0 to 100 and saves it as a 300x300
 * PNG in the site temp folder. It returns the file's HTTP path. The ranged generateImage returns
 * an empty string.
 */
package zalmerio.logic.ui.dashboard;

import java.awt.Color;
import java.awt.Font;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.DialShape;
import org.jfree.chart.plot.MeterPlot;
import org.jfree.data.Range;
import org.jfree.data.general.DefaultValueDataset;
import org.jfree.ui.RectangleInsets;

import zalmerio.config.Configuration;
import zalmerio.logic.ui.TransactionStatisticsModel;
import zalmerio.logic.ui.data.DbTransactionHandler;
import zalmerio.logic.ui.util.TempHelper;

/**
 * This class is used to generate the SLA meter chart
 * 
 * 
 */
public class SLALevelChart extends OnlineChartGenerator {

	DbTransactionHandler handler = null;
	TransactionStatisticsModel smodel = null;
	
	public SLALevelChart(DbTransactionHandler hand, TransactionStatisticsModel smod){
		handler = hand;
		smodel = smod;
	}

	@Override
	public String generateImage(long start, long end) {
		return  "";
	}

	@Override
	public String generateImage() {
		return genMeter();
	}
	
	/**
	 * The SLA is 100 minus the rounded error percentage, where online transactions and state-1
	 * transactions together count as non-errors.
	 */
	public String genMeter(){
      long end = System.currentTimeMillis(); long start = end-3600000;
      
	  double online = handler.getCountForOnlineTransaction();
      double lasthour = handler.getCountForTransactionInState(start,end,1);
      lasthour +=online;
      double error = handler.getCountForTransactionInState(start,end,3);
      
      // Example: online 5, state 1 gives 45, and error 10, so 10/(50+10)=0.1667, times 100 is
      // 16.67, which rounds to 17, and the dial shows 83. With no transactions at all, 0.0/0.0 is
      // NaN and Math.round(NaN) is 0, so the dial shows 100.
      double value = error/(lasthour + error);
      value = value*100;
      DialShape shape = DialShape.CIRCLE;
      DefaultValueDataset data = new DefaultValueDataset(100 - Math.round(value) );        
      MeterPlot plot = new MeterPlot(data);
      plot.setUnits("%");      
      // Pins the dial scale to 0 to 100, matching the percentage computed above.
      plot.setRange(new Range(0, 100D));
      plot.setDialShape(shape);
      plot.setNeedlePaint(Color.white);
      plot.setTickLabelFont(new Font("SansSerif", Font.BOLD, 9));
      plot.setInsets(new RectangleInsets(5D, 5D, 5D, 5D));
      JFreeChart chart = new JFreeChart("SLA (hour)", JFreeChart.DEFAULT_TITLE_FONT, plot, false);
      chart.setBackgroundPaint(Color.lightGray);
      // The file is written under the site root, and the same name under the HTTP path is returned
      // to the caller.
      String name = TempHelper.getInstance().getTempImageFileName(".png");
	  String path = Configuration.ZALMERIO_SITE_ROOT+ "temp/"+name;
      generateImageToLocation(chart, path, 300,300);
  	  return Configuration.ZALMERIO_SITE_HTTP_PATH + "temp/"+name; 				
	}
}
