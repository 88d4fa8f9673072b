package zalmerio.logic.ui.reports;

import java.awt.Color;
import java.util.Map;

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
import zalmerio.logic.ui.dashboard.OnlineChartGenerator;
import zalmerio.logic.ui.data.DbTransactionHandler;
import zalmerio.logic.ui.util.TempHelper;

/**
 * 
 * File zalmerio.logic.ui.reports.TransactionReportChart.java
 * 
 * It is the report chart for plotting the Transaction count 
 * completed, online, as well as errornous.
 */
public class TransactionReportChart extends OnlineChartGenerator 
{
    DbTransactionHandler handler = null;
    TransactionStatisticsModel smodel = null;
    
    /**
     * Initializes the class
     * @param hand the handler for handling the transactions
     * @param smod the model of the chart
     */
    public TransactionReportChart(DbTransactionHandler hand, TransactionStatisticsModel smod)
    {
        handler = hand;
        smodel  = smod;
    }
    

    /**
     * @see OnlineChartGenerator#generateImage(long, long)
     */
    public String generateImage(long start, long end)
    {
        return genLineChart(start, end);
    }
     
    /**
     * 
     * @param transParadgm the transaction paradigm for which the chart image is 
     * to be produced
     * @param start the start time for the transacitn
     * @param end the end time for the transaction
     * @return the location of the image
     */
    public String generateImage(String transParadgm, long start, long end)
    {
        return genLineChart(transParadgm, start,end);
    }
    
    /**
     * @see OnlineChartGenerator#generateImage()
     */
    public String generateImage()
    {
        return "";
    }
    
    /**
     * It generates a 2D dataset series over all transactions, for the number of
     * transactions in each hour between the bound and the end time
     * @param startBound the bound for the chart
     * @param end the end time for the chart
     * @return a dataset of hourly transaction and error counts
     */
    private XYDataset createLineDataset(long startBound, long end)
    {
        // Each bucket covers one hour counted back from end; counter 1 is the latest hour, so the
        // x axis runs backwards in time.
        long hour = 60*60*1000;
        long start = end - hour;
        XYSeries series1 = new XYSeries("Error");
        XYSeries series2 = new XYSeries("Transactions");
        int counter = 1;
        // A range shorter than an hour leaves both series empty.
        while (start >= startBound)
        {
            // states 1 and 2 are plotted as transactions, state 3 as errors
            long lasten = handler.getCountForTransactionInState(start,end,1);
            long online = handler.getCountForTransactionInState(start,end,2);
            long err = handler.getCountForTransactionInState(start,end,3);
            // Errors and transactions share the same counter so both series line up on each hour.
            series1.add(counter, err);
            series2.add(counter, lasten + online);
            counter++;
            end = start;
            start = start - hour;
            // Clamping to startBound keeps the loop from running into negative times near the
            // epoch.
            if(start < 0 && end > startBound)
                start = startBound;
        }

        // add the series to your data set
        XYSeriesCollection dataset = new XYSeriesCollection();
        // Series order fixes legend and colour order: errors first, transactions second.
        dataset.addSeries(series1);
        dataset.addSeries(series2);
        return dataset;        
    }
    
    /**
     * It generates an image with the line graph location.
     * @param start the start bound for the chart generation
     * @param end the end time for the chart generation
     * @return the image location
     */
    private String genLineChart(long start, long end)
    {
        XYDataset dataset = createLineDataset(start,end);    
        JFreeChart chart = ChartFactory.createXYLineChart(
                "Transaction Graph",      // chart title
                "Time (hours)",                     // x axis label
                "Transaction", // y axis label
                dataset,                  // data
                PlotOrientation.VERTICAL,
                true,                     // include legend
                true,                     // tooltips
                false                     // urls
        );
        // This white background is later overridden by light gray.
        chart.setBackgroundPaint(Color.white);
        // get a reference to the plot for further customisation...
        LegendTitle legend = chart.getLegend();
        legend.setVisible(true);

        XYPlot plot = chart.getXYPlot();
        plot.setAxisOffset(new RectangleInsets(5D, 5D, 5D, 5D));
        plot.setBackgroundPaint(Color.white);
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


        NumberAxis NumberAxis = (NumberAxis) plot.getRangeAxis();
        // Counts are whole numbers, so the axis shows only integer ticks.
        NumberAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        
        chart.setBackgroundPaint(Color.lightGray);
        ChartPanel chartPanel = new ChartPanel(chart);
        String name = TempHelper.getInstance().getTempImageFileName(".png");
        // The image is written under the site root; the returned value is the matching HTTP path.
        String path = Configuration.ZALMERIO_SITE_ROOT + "temp/" + name;
        generateImageToLocation(chart,path,500,500);
        return Configuration.ZALMERIO_SITE_HTTP_PATH + "temp/" + name;
    }

    
    /**
     * It generates a 2D dataset series for the Transaction paradigm, for the number of
     * transactions in each hour between the bound and the end time
     * @param id the id of the transaction id
     * @param startBound the start bound for number generation
     * @param end the end bound for number generation
     * @return a dataset of hourly transaction and error counts
     */
    private XYDataset createLineDataset(String id, long startBound, long end)
    {
        long hour = 60*60*1000;
        long start = end - hour;
        XYSeries series1 = new XYSeries("Error");
        XYSeries series2 = new XYSeries("Transactions");
        int counter = 1;
        while (start >= startBound)
        {
            // states 1 and 2 are plotted as transactions, state 3 as errors
            Map map = handler.getPeriodicTotalTrannsactionCountForState(new String[]{id},start,end,1);
            int lasten = ((Integer)map.get(id)).intValue();
            map = handler.getPeriodicTotalTrannsactionCountForState(new String[]{id},start,end,2);
            int online = ((Integer)map.get(id)).intValue();
            map = handler.getPeriodicTotalTrannsactionCountForState(new String[]{id},start,end,3);
            int err = ((Integer)map.get(id)).intValue();
            series1.add(counter, err);
            // States 1 and 2 are summed into one transaction line, e.g. 4 and 3 plot as 7.
            series2.add(counter, lasten + online);
            counter++;
            // The next bucket ends where this one started, so the hours neither overlap nor leave
            // gaps.
            end = start;
            start = start - hour;
            if(start < 0 && end > startBound)
                start = startBound;
        }
        // add the series to your data set
        XYSeriesCollection dataset = new XYSeriesCollection();
        dataset.addSeries(series1);
        dataset.addSeries(series2);
        return dataset;        
    }
    
    /**
     * It generates a line graph for the transaction paradigm whose id is passed.
     * @param id the id of the transaction paradigm
     * @param start the start bound for the chart generation
     * @param end the end time for the chart generation
     * @return the relative location of the chart image
     */
    private String genLineChart(String id, long start, long end)
    {
        XYDataset dataset = createLineDataset(id, start,end);    
        JFreeChart chart = ChartFactory.createXYLineChart(
                "Transaction Graph",      // chart title
                "Time (hours)",                     // x axis label
                "Transaction", // y axis label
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
        plot.setAxisOffset(new RectangleInsets(5D, 5D, 5D, 5D));
        plot.setBackgroundPaint(Color.white);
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


        NumberAxis NumberAxis = (NumberAxis) plot.getRangeAxis();
        NumberAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        chart.setBackgroundPaint(Color.lightGray);
        ChartPanel chartPanel = new ChartPanel(chart);
        String name = TempHelper.getInstance().getTempImageFileName(".png");
        String path = Configuration.ZALMERIO_SITE_ROOT + "temp/" + name;
        // The chart is always rendered at 500 by 500 pixels.
        generateImageToLocation(chart,path,500,500);
        return Configuration.ZALMERIO_SITE_HTTP_PATH + "temp/" + name;
    }
}
