package zalmerio.logic.ui.reports;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

import zalmerio.config.Configuration;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.ui.TransactionStatisticsModel;
import zalmerio.logic.ui.dashboard.OnlineChartGenerator;
import zalmerio.logic.ui.data.DbTransactionHandler;
import zalmerio.logic.ui.util.TempHelper;

/**
 * 
 * File zalmerio.logic.ui.reports.TranSLAReportChart.java
 * 
 *  It is a dashboard chart for showing the SLA that has occured for a 
 *  given transaction in the selected time interval. Currently it works 
 *  for one hour intervals only.
 */
public class TranSLAReportChart extends OnlineChartGenerator 
{
    DbTransactionHandler handler = null;
    TransactionStatisticsModel smodel = null;
    
    /**
     * Initializes
     * @param hand the handler for retreiving transactions
     * @param smod the statistics model
     */
    public TranSLAReportChart(DbTransactionHandler hand, TransactionStatisticsModel smod)
    {
        handler = hand;
        smodel = smod;
    }
    

    /**
     * @see OnlineChartGenerator#generateImage(long, long)
     */
    public String generateImage(long start, long end)
    {
        return genLineChart(start, end);
    }
    
    /**
     * It generates a line chart image and returns the relative path where the 
     * image has been generated.
     * @param tranPrdgmId taking the SLA value of this particular id.
     * @param start the starting time in the graph
     * @param end the ending time in the graph
     * @return the relative path of the image
     */
    public String generateImage(String tranPrdgmId, long start, long end)
    {
        return genSLATranLineChart(tranPrdgmId, start, end);
    }
    
    /**
     * @see OnlineChartGenerator#generateImage()
     */
    public String generateImage()
    {
        return null;
    }
    
	/**
	 * Create a chart dataset
	 * @param startBound - the counting bound
	 * @param end - the end time
	 * @return the dataset generated
	 */
	private XYDataset createLineDataset(long startBound, long end)
	{
        // Buckets are one hour in milliseconds and walk backwards from end; x value 1 is the most
        // recent hour.
        long hour = 60*60*1000;
        long start = end - hour;
		XYSeries series1 = new XYSeries("SLA level");
		int counter = 1;
		// The loop runs only while a whole hour fits after startBound, so a range shorter than one
		// hour yields an empty series.
		while (start >= startBound)
		{
			// states 1 and 2 count as successful, state 3 as failed
			int lasten = handler.getCountForTransactionInState(start,end,1);
			int online = handler.getCountForTransactionInState(start,end,2);
			// Successful count is the sum of states 1 and 2, widened to long before adding.
			long count = lasten + online;
			long err = handler.getCountForTransactionInState(start,end,3);
			double value = 0;
			// An hour with no transactions at all divides nothing and plots as 100, not as a gap.
			if((count+err) != 0)
			{
				value = ((double) err/(count+err));
				value *= 100;
			}
			// The error percentage is rounded before subtracting, e.g. 1 error in 3 gives 33.33,
			// rounded to 33, plotted as 67.
			value = 100 -Math.round(value);
		    series1.add(counter, value);
			counter++;
			end = start;
			start = start - hour;
			// Start drops below zero only near the epoch; it is then clamped to startBound so the
			// loop ends after one more bucket.
			if(start < 0 && end > startBound)
			    start = startBound;
		}
		// add the series to your data set
		XYSeriesCollection dataset = new XYSeriesCollection();
		dataset.addSeries(series1);
		return dataset;		
	}
    
	/**
	 * Creates a line graph
	 * @param startBound - the earliest time for the graph
	 * @param end - the end time for the graph
	 * @return the image location
	 */
	private String genLineChart(long startBound, long end)
	{
		XYDataset dataset = createLineDataset(startBound,end);	
        JFreeChart chart = ChartFactory.createXYLineChart(
        	"SLA Graph",      // chart title
            "Time (hours)",                     // x axis label
            "SLA level", // y axis label
            dataset,                  // data
            PlotOrientation.VERTICAL,
            true,                     // include legend
            true,                     // tooltips
            false                     // urls
        );
        
        chart.setBackgroundPaint(Color.white);

        // get a reference to the plot for further customisation...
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

        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer)plot.getRenderer();
        renderer.setBaseShapesVisible(true);
        renderer.setBaseShapesFilled(true);

        
        renderer.setBaseItemLabelsVisible( true );
  	  	// Labels sit above each point, rotated by a quarter of pi, so values on adjacent hours do
  	  	// not overlap.
  	  	ItemLabelPosition labelPosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER,TextAnchor.CENTER,Math.PI/4.0);
  	  	renderer.setPositiveItemLabelPosition(labelPosition);
  	  			


        NumberAxis NumberAxis = (NumberAxis) plot.getRangeAxis();
        // Integer tick units keep the SLA axis on whole percentages.
        NumberAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        
		// This replaces the white background set above, so the final chart background is light
		// gray.
		chart.setBackgroundPaint(Color.lightGray);
        ChartPanel chartPanel = new ChartPanel(chart);
        String name = TempHelper.getInstance().getTempImageFileName(".png");
        // The file is written under the site root but the caller receives the HTTP path to the
        // same temp name.
        String path = Configuration.ZALMERIO_SITE_ROOT + "temp/" + name;
        generateImageToLocation(chart,path,500,500);
        return Configuration.ZALMERIO_SITE_HTTP_PATH + "temp/" + name;
	}
    
    
	/**
	 * Creates a line graph
	 * @param tranId - the transaction paradigm id
	 * @param startBound - the earliest time for the graph
	 * @param end - the end time for the graph
	 * @return the image location
	 */
	private String genSLATranLineChart(String tranId, long startBound, long end)
	{
		XYDataset dataset = createTranSLALineDataset(tranId,startBound, end);	
        JFreeChart chart = ChartFactory.createXYLineChart(
			    	"Transaction SLA Graph",      // chart title
                    "Time (hours)",                     // x axis label
                    "SLA level", // y axis label
                    dataset,                  // data
                    PlotOrientation.VERTICAL,
                    true,                     // include legend
                    true,                     // tooltips
                    false                     // urls
        );
        
        chart.setBackgroundPaint(Color.white);

        // get a reference to the plot for further customisation...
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

        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer)plot.getRenderer();
        renderer.setBaseShapesVisible(true);
        renderer.setBaseShapesFilled(true);

        
        renderer.setBaseItemLabelsVisible( true );
  	  	ItemLabelPosition labelPosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER,TextAnchor.CENTER,Math.PI/4.0);
  	  	renderer.setPositiveItemLabelPosition(labelPosition);


        NumberAxis NumberAxis = (NumberAxis) plot.getRangeAxis();
        NumberAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        
		chart.setBackgroundPaint(Color.lightGray);
		// The legend font is rebuilt at 14 points from its own attributes so that every other
		// attribute is kept.
		Font f = chart.getLegend().getItemFont();
		Map map = f.getAttributes();
		map.put(TextAttribute.SIZE, new java.lang.Float( 14f));
		f = Font.getFont( map);
		chart.getLegend().setItemFont( f );
		
        ChartPanel chartPanel = new ChartPanel(chart);
        String name = TempHelper.getInstance().getTempImageFileName(".png");
        String path = Configuration.ZALMERIO_SITE_ROOT + "temp/" + name;
        generateImageToLocation(chart,path,500,500);
        return Configuration.ZALMERIO_SITE_HTTP_PATH + "temp/" + name;
	}
		
	/**
	 * Create a chart dataset for a particular transaction
	 * @param tranId the transaction id
	 * @param startBound the earliest time for the dataset
	 * @param end the end time for the dataset
	 * @return the dataset generated
	 */
	private XYDataset createTranSLALineDataset(String tranId,long startBound, long end)
	{
        long hour = 60*60*1000;
        long start = end - hour;
	    String tranIds[] = new String[1];
	    tranIds[0] = tranId;
		// The series is named after the paradigm; an id unknown to the repository throws here.
		XYSeries series = new XYSeries(BrainConfigurationRepository.getRepository().getTransactionParadigmById(tranId).getName());
		int counter = 1;
		while (start >= startBound)
		{
			// states 1 and 2 count as successful, state 3 as failed
			Map lasten = handler.getPeriodicTotalTrannsactionCountForState(tranIds,start,end,1);
			Map online = handler.getPeriodicTotalTrannsactionCountForState(tranIds,start,end,2);
			Map errorMap = handler.getPeriodicTotalTrannsactionCountForState(tranIds,start,end,3);
			
			double tranCnt = 0;
			double tranErr = 0;
			double value = 0;
            tranCnt = ((Integer)lasten.get(tranId)).doubleValue();
            tranCnt += ((Integer)online.get(tranId)).doubleValue();
            tranErr = ((Integer)errorMap.get(tranId)).doubleValue();	
	        // With no transactions in the hour the value stays 0 and the point plots as 100.
	        if((tranCnt+tranErr) != 0)
	        {
	            value = tranErr/(tranCnt+tranErr);
	            value *= 100;
	        }       	    
 	        // e.g. 2 errors and 6 successful gives 25 percent errors, plotted as 75.
 	        value = 100 -Math.round(value);
	        series.add(counter,value);
	        counter++;
		    end = start;
		    start = start - hour;
			if(start < 0 && end > startBound)
				start = startBound;
        }
       
		// add the series to your data set
		XYSeriesCollection dataset = new XYSeriesCollection();
		dataset.addSeries(series);
		return dataset;		
	}	
}
