/*
 * Draws line charts of SLA over the last hour, split into six 10-minute windows. generateImage
 * plots one overall series, and generateTransactioSLAImage plots one series per transaction
 * paradigm. In each window, SLA is 100 minus the rounded percentage of state-3 counts among states
 * 1, 2 and 3, and a window with no traffic scores 100. Each chart is saved as a 300x300 PNG under
 * the site temp folder, and its HTTP path is returned.
 */
package zalmerio.logic.ui.dashboard;

import java.awt.Color;
import java.util.Collection;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

import zalmerio.config.Configuration;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.TransactionStatisticsModel;
import zalmerio.logic.ui.data.DbTransactionHandler;
import zalmerio.logic.ui.util.TempHelper;

/**
 * This class is used to generate the SLA trend chart.
 * 
 *
 */
public class SLATrendChart extends OnlineChartGenerator {

	DbTransactionHandler handler = null;
	TransactionStatisticsModel smodel = null;
	
	public SLATrendChart(DbTransactionHandler hand, TransactionStatisticsModel smod){
		handler = hand;
		smodel = smod;
	}

	@Override
	public String generateImage(long start, long end) {
		return  "";
	}

	@Override
	public String generateImage() {
		return genLineChart();
	}
	
	/**
	 * Public entry point for the per-paradigm chart; generateImage gives the overall one.
	 */
	public String generateTransactioSLAImage(){
		return genSLATranLineChart();
	}	
		
	/**
	 * Steps back from now in six 10-minute windows. Window i spans from 10(i+1) to 10i minutes ago
	 * and is plotted at x=10i+10. So x counts minutes back from now: 10 is the most recent window
	 * and 60 the oldest.
	 */
	private XYDataset createLineDataset(){
		// 10*60000 ms is ten minutes.
		long end = System.currentTimeMillis(); long tenmin = 10*60000;
		double [] transactionCount = new double[6];
		double[] tranErrCount = new double[6];
	    long start = end-tenmin;
	    XYSeries series1 = new XYSeries("SLA level");	    
		for(int i=0;i< transactionCount.length;i++){
		    	int lasten = handler.getCountForTransactionInState(start,end,1);
		    	int online = handler.getCountForTransactionInState(start,end,2);
		    	// States 1 and 2 together form the non-error count for the window.
		    	transactionCount[i] = lasten + online;
		    	tranErrCount[i] = handler.getCountForTransactionInState(start,end,3); 
		    	double value = 0;
		    	// With no transactions in the window, value stays 0 and the point is plotted as
		    	// 100.
		    	if(transactionCount[i] + tranErrCount[i] != 0){
		    		value = tranErrCount[i]/(transactionCount[i] + tranErrCount[i]);
		    		value = value*100;
		    	}
		    	// Example: 90 non-error and 10 error give 10/100*100=10, so the point is 90.
		    	value = 100 - Math.round(value);
		    	double x =  (10*i + 10);
		    	series1.add(x,value);
		    	// Slides the window back by ten minutes; the old start becomes the new end, so
		    	// windows touch without a gap.
		    	end = start;
		    	start = start - tenmin;
		}
		XYSeriesCollection dataset = new XYSeriesCollection();
		dataset.addSeries(series1);
        return dataset;
	}
	
	/**
	 * Builds and styles the overall SLA line chart from createLineDataset. The plot area stays
	 * white, while the chart background set here is overridden to light gray further down.
	 */
	private String genLineChart(){
        XYDataset dataset = createLineDataset();
        JFreeChart chart = ChartFactory.createXYLineChart("SLA Trend (hour)", "Time", "SLA level", dataset, PlotOrientation.VERTICAL, true, true, false);
        chart.setBackgroundPaint(Color.white);
        LegendTitle legend = chart.getLegend();
        legend.setVisible(true);
        XYPlot plot = chart.getXYPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setAxisOffset(new RectangleInsets(5D, 5D, 5D, 5D));
        plot.setDomainGridlinePaint(Color.darkGray);
        plot.setRangeGridlinePaint(Color.darkGray);
        plot.setDomainCrosshairLockedOnData(true);
        plot.setDomainCrosshairVisible(true);
        plot.setRangeCrosshairLockedOnData(true);
        plot.setRangeCrosshairVisible(true);
        StandardXYItemRenderer renderer = (StandardXYItemRenderer)plot.getRenderer();
        renderer.setBaseShapesVisible(true);
        renderer.setBaseShapesFilled(true);
        renderer.setBaseItemLabelsVisible(true);
        // 0.785398... radians is 45 degrees, the rotation applied to the point labels drawn above
        // each point.
        ItemLabelPosition p = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, 0.7853981633974483D);
        renderer.setPositiveItemLabelPosition(p);
        NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
        // Integer tick units keep the SLA axis labels to whole numbers.
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        chart.setBackgroundPaint(Color.lightGray);
        new ChartPanel(chart);
        // Writes the PNG under the site root and returns the same temp name under the HTTP path.
        String name = TempHelper.getInstance().getTempImageFileName(".png");
		String path = Configuration.ZALMERIO_SITE_ROOT+ "temp/"+name;
		generateImageToLocation(chart, path, 300,300);
		return Configuration.ZALMERIO_SITE_HTTP_PATH + "temp/"+name; 				
	}
	
	/**
	 * Uses the same styling as genLineChart, but over the per-paradigm dataset and with its own
	 * title.
	 */
	private String genSLATranLineChart(){
        XYDataset dataset = createTranSLALineDataset();
        JFreeChart chart = ChartFactory.createXYLineChart("Transaction SLA Trend (hour)", "Time", "SLA level", dataset, PlotOrientation.VERTICAL, true, true, false);
        chart.setBackgroundPaint(Color.white);
        LegendTitle legend = chart.getLegend();
        legend.setVisible(true);
        XYPlot plot = chart.getXYPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setAxisOffset(new RectangleInsets(5D, 5D, 5D, 5D));
        plot.setDomainGridlinePaint(Color.darkGray);
        plot.setRangeGridlinePaint(Color.darkGray);
        plot.setDomainCrosshairLockedOnData(true);
        plot.setDomainCrosshairVisible(true);
        plot.setRangeCrosshairLockedOnData(true);
        plot.setRangeCrosshairVisible(true);
        StandardXYItemRenderer renderer = (StandardXYItemRenderer)plot.getRenderer();
        renderer.setBaseShapesVisible(true);
        renderer.setBaseShapesFilled(true);
        renderer.setBaseItemLabelsVisible(true);
        ItemLabelPosition p = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, 0.7853981633974483D);
        renderer.setPositiveItemLabelPosition(p);
        NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        chart.setBackgroundPaint(Color.lightGray);
        new ChartPanel(chart);
        String name = TempHelper.getInstance().getTempImageFileName(".png");
		String path = Configuration.ZALMERIO_SITE_ROOT+ "temp/"+name;
		generateImageToLocation(chart, path, 300,300);
		return Configuration.ZALMERIO_SITE_HTTP_PATH + "temp/"+name; 				
	}
	
	/**
	 * Makes one series per transaction paradigm, named after it. Ids sit in str at the same index
	 * as the paradigm in trarr and its series. Each of the six windows queries state 1, 2 and 3
	 * counts for all ids at once.
	 */
	private XYDataset createTranSLALineDataset(){
	    	Collection col  = BrainConfigurationRepository.getRepository().getTransactionsParadigms();
	    	// Typed toArray needs every element of the repository collection to be a
	    	// TransactionParadigm; any other type throws ArrayStoreException.
	    	TransactionParadigm [] trarr = (TransactionParadigm [])col.toArray(new TransactionParadigm[col.size()]);
	    	String [] str = new String[trarr.length];
	    	for(int i=0;i<trarr.length;i++)
	    		str[i] = trarr[i].getId();
			long end = System.currentTimeMillis(); long tenmin = 10*60000;
			// Only the length of these arrays, six, is used here, as the number of windows.
			int [] transactionCount = new int[6];
			int[] tranErrCount = new int[6];
		    long start = end-tenmin;
		    //here for every 10 minutes we have get the transaction error
		    //data. 
		    XYSeries []  series = new XYSeries[str.length];
		    for(int i=0;i<series.length;i++)
		    	series[i] = new XYSeries(trarr[i].getName());
		    
			for(int i=0;i< transactionCount.length;i++){
				Map lasten = handler.getPeriodicTotalTrannsactionCountForState(str,start,end,1);				
				Map online = handler.getPeriodicTotalTrannsactionCountForState(str, start,end,2);
				Map errorMap = handler.getPeriodicTotalTrannsactionCountForState(str,start,end,3);
		    	double x =  (10*i + 10);
		    	double tranCnt = 0; double tranErr = 0; 
		    	for(int j=0;j<str.length;j++){
		    		double value = 0;
		    		
		    		if(str[j] != null){
		    			// Each returned map must hold an Integer for every id. A missing key
		    			// yields null, and unboxing it throws NullPointerException.
		    			tranCnt = ((Integer)lasten.get(str[j])).doubleValue();
		    			tranCnt += ((Integer)online.get(str[j])).doubleValue();
		    			tranErr = ((Integer)errorMap.get(str[j])).doubleValue();
		    		}
			    	// This uses the same rule as the overall chart: no traffic gives a point of
			    	// 100. For example, 3 errors out of 12 in total gives 25%, so the point is 75.
			    	if(tranCnt + tranErr != 0){
			    		value = tranErr/(tranCnt + tranErr);
			    		value = value*100;
			    	}
			    	value = 100 - Math.round(value);	    	
		    		series[j].add(x,value);
		    	}
		    	end = start;
		    	start = start - tenmin;
			}
			XYSeriesCollection dataset = new XYSeriesCollection();
			// Series are added in the repository collection's order, which sets the legend and
			// colour order.
			for(int i=0;i< series.length;i++)
				dataset.addSeries(series[i]);
	        return dataset;
	}
}
