/*
 * Renders report data into PNG charts with JFreeChart: a pie of per-case totals, 3D bar charts of
 * per-IP totals, and an hourly line graph per case. Each runtime-based gen method builds a dataset
 * from the runtime object and styles a chart through createChart, createLineChart or inline code.
 * It then writes the image with generateImageToLocation under Configuration.ZALMERIO_SITE_ROOT
 * plus temp/images/, using a millisecond timestamp as the file name, and returns the path relative
 * to that root. Case labels come from position in getSortedCase, so the pie and the line graph
 * give the same case the same Case n name.
 */
package zalmerio.ext.tehila.reports;

import java.awt.Color;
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
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.time.Hour;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

import zalmerio.config.Configuration;

public class TehilaReportHelper
{
    /**
     * Returns null without drawing when bgColor is null. Sections take colors[i % colors.length],
     * so with 3 colors and 5 cases, sections 0 to 4 get colors 0, 1, 2, 0, 1. colors must be
     * non-empty, or the modulo throws ArithmeticException.
     */
    public static String genPie(TehilaSecurityCasesSubReportRuntime runtime,Color bgColor,Color[] colors,int width, int height)
    {
        if (bgColor== null) return null;        
        PieDataset set = createPieDataset(runtime);
        JFreeChart chart = ChartFactory.createPieChart(
            "",  // chart title
            set,             // data
            false,               // include legend
            false,
            false
        );

        chart.setBackgroundPaint(bgColor);
        PiePlot plot  = (PiePlot)chart.getPlot();
        plot.setBackgroundPaint(bgColor);
        plot.setBaseSectionOutlinePaint(bgColor);
        plot.setOutlinePaint(bgColor);
        plot.setSectionOutlinePaint(Color.BLACK);
        plot.setShadowPaint(bgColor);
        int count = set.getItemCount();
        for (int i=0;i<count;i++)
        {
            plot.setSectionPaint(i,colors[i%colors.length]);
        }
        // The file goes under the site root, and the returned string is the same path without that
        // root.
        String name = System.currentTimeMillis()+".png";
        String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/"+name;
        TehilaReportHelper.generateImageToLocation(chart,path,width,height);
        return "temp/images/"+name;
    }

    
    /**
     * Makes one slice per case in sorted order, labelled Case 1, Case 2 and so on. A case with no
     * CaseResult gets 0 rather than being dropped, so slice numbering matches case position.
     */
    private static PieDataset createPieDataset(TehilaSecurityCasesSubReportRuntime runtime)
    {
        List list = runtime.getSortedCase();
        TehilaCase tcase;
        DefaultPieDataset dataset = new DefaultPieDataset();
        for (int i=0;i<list.size();i++)
        {
            tcase = (TehilaCase) list.get(i);
            String key = "Case "+(i+1);
            CaseResult result = runtime.getCaseResult(tcase);
            long l = (result==null) ? 0 : result.getTotal();
            double t = l;
            dataset.setValue(key,new Double(t));
        }
        return dataset;
    }

    
    /**
     * Works the same way as genDstIPsBar but on the source-IP results. The caller's bg colors the
     * plot area and also replaces the white chart background that createChart sets.
     */
    public static String genSrcIPsBar(TehilaSecuirtyIPSubReportRuntime runtime,Color bg,Color[] colors,int width,int height)
    {
        CategoryDataset set = createDataset(runtime.getSrcResult());
        JFreeChart chart = createChart(set,bg,colors);
        chart.setBackgroundPaint(bg);
        String name = System.currentTimeMillis()+".png";
        String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/"+name;
        TehilaReportHelper.generateImageToLocation(chart,path,width,height);
        return "temp/images/"+name;
    }
    
    public static String genDstIPsBar(TehilaSecuirtyIPSubReportRuntime runtime,Color bg,Color[] colors,int width,int height)
    {
        CategoryDataset set = createDataset(runtime.getDstResult());
        JFreeChart chart = createChart(set,bg,colors);
        chart.setBackgroundPaint(bg);
        String name = System.currentTimeMillis()+".png";
        String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/"+name;
        TehilaReportHelper.generateImageToLocation(chart,path,width,height);
        return "temp/images/"+name;
    }
    
    /**
     * Draws a fixed sample of ten IPs with descending counts in three colors into bar.png,
     * relative to the working directory, and returns that name; main uses it.
     */
    public static String genBar0()
    {
        CategoryDataset set = createDataset0();
        Color[] colors = {Color.blue,Color.green,Color.red};
        JFreeChart chart = createChart(set,Color.WHITE,colors);
        chart.setBackgroundPaint(Color.lightGray);
        String name = "bar.png";
        String path = name;
        TehilaReportHelper.generateImageToLocation(chart,path,300,300);
        return name;
    }
    
    
    /**
     * bgColor replaces the white chart background that createLineChart sets, while the plot area
     * stays white.
     */
    public static String genLineGraph(TehilaSecurityCasesSubReportRuntime runtime,Color bgColor,Color[] colors,int width, int height)
    {
        LineDatasetInfo info =createLineDataset(runtime);
        JFreeChart chart = createLineChart(info,bgColor,colors);
        chart.setBackgroundPaint(bgColor);
        String name = System.currentTimeMillis()+".png";
        String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/"+name;
        TehilaReportHelper.generateImageToLocation(chart,path,width,height);
        return "temp/images/"+name;
    }

    
    /**
     * Each IP becomes its own row (series) under a single empty-named column, so the chart shows
     * one group of bars told apart by color and legend rather than by axis labels. getIpsResults()
     * must be non-null.
     */
    private static CategoryDataset createDataset(IPsResult ipsResult)
    {

        IPResult[] results = ipsResult.getIpsResults();
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        for (int i = 0; i < results.length; i++)
        {
            dataset.addValue(results[i].getTotal(),results[i].getIp(),"");
        }
        return dataset;
    }

    private static CategoryDataset createDataset0()
    {
        String[] ips = {"10.0.0.1","10.0.0.2","10.0.0.3","10.0.0.4","10.0.0.5","10.0.0.6","10.0.0.7","10.0.0.8","10.0.0.9","10.0.0.10"};
        double[] data = {85,70,62,58,50,44,30,26,15,10};
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        for (int i = 0; i < data.length; i++)
        {
            dataset.addValue(data[i],ips[i],"");
        }
        return dataset;
    }
    
    /**
     * Builds a vertical 3D bar chart with the legend on, because the only category label is empty
     * and the legend is what names each IP. The later casts to NumberAxis3D and BarRenderer3D rely
     * on createBarChart3D building those types.
     */
    private static JFreeChart createChart(CategoryDataset dataset,Color bg,Color[] colors) {
                
        JFreeChart chart = ChartFactory.createBarChart3D(
            "",  // chart title
            "IP",               // domain axis label
            "",  // range axis label
            dataset,                  // data
            PlotOrientation.VERTICAL, // orientation
            true,                     // include legend
            false,                     // tooltips?
            false                     // URLs?
        );

        // set the background color for the chart...
        chart.setBackgroundPaint(Color.white);
        
        // get a reference to the plot for further customization...
        CategoryPlot plot = chart.getCategoryPlot();
        plot.setBackgroundPaint(bg);
        plot.setDomainGridlinePaint(Color.BLACK);
        plot.setRangeGridlinePaint(Color.BLACK);

        // set the range axis to display integers only...
        NumberAxis3D rangeAxis = (NumberAxis3D)plot.getRangeAxis();
        // Integer tick units keep the count axis from showing fractional steps such as 2.5.
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        plot.setRangeCrosshairVisible(false);
        
        // draw black bar outlines...
        BarRenderer3D renderer = (BarRenderer3D) plot.getRenderer();
        renderer.setDrawBarOutline(true);
        // A zero item margin puts the bars of the single category side by side with no gaps.
        renderer.setItemMargin(0);
        renderer.setBaseOutlinePaint(Color.black);
        renderer.setOutlinePaint(Color.BLACK);
        // Series colors cycle as in the pie: with colors of length 2, IPs 0, 1 and 2 get colors 0,
        // 1 and 0.
        for (int i = 0; i < dataset.getRowCount(); i++)
        {
            renderer.setSeriesPaint(i,colors[i%colors.length]);
        }
        
        CategoryAxis domainAxis = plot.getDomainAxis();
        // Category labels are tilted up by PI/6, that is 30 degrees.
        domainAxis.setCategoryLabelPositions(
            CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6.0)
        );
        
        return chart;
    }

    /**
     * Builds a time-series chart with the legend on. The domain axis shows only the hour of day,
     * formatted as HH, so points on different days in the same hour get the same label.
     */
    private static JFreeChart createLineChart(LineDatasetInfo info,Color bg,Color[] colors) {
        
        JFreeChart chart = ChartFactory.createTimeSeriesChart("Disrtribution over time"  // Title
                , "Time (Hours)"                   // X-Axis label
                , "Occerences"                   // Y-Axis label
                , info.dataset               // Dataset
                , true                        // Show legend
                , false
                , false
            );
        
        chart.setBackgroundPaint(Color.white);
        LegendTitle legend = chart.getLegend();
        legend.setVisible(true);
     
        XYPlot plot = chart.getXYPlot();
        
        // Axis properties
        plot.setBackgroundPaint(Color.white);
        plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
        plot.setDomainGridlinePaint(Color.DARK_GRAY);
        plot.setRangeGridlinePaint(Color.DARK_GRAY);
        plot.setDomainCrosshairLockedOnData(true);
        plot.setDomainCrosshairVisible(true);
        plot.setRangeCrosshairLockedOnData(true);
        plot.setRangeCrosshairVisible(true);
        
        // render shapes and lines
        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer)plot.getRenderer();

        // filled shapes
        renderer.setShapesFilled(true);
        // item labels above each point
        renderer.setItemLabelsVisible(true);
        // Item labels sit above each point (OUTSIDE12) and are rotated by PI/4, that is 45
        // degrees.
        ItemLabelPosition p = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER,TextAnchor.CENTER,Math.PI / 4);
        renderer.setPositiveItemLabelPosition(p);
        
        // values for the Y-Axis
        NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        DateAxis axis = (DateAxis) plot.getDomainAxis();
        axis.setAutoTickUnitSelection(true);
        axis.setDateFormatOverride(new SimpleDateFormat("HH"));
        
        return chart;
    }
        

    /**
     * Bundles the line dataset with the earliest start time and latest end time found across all
     * cases; 0 in either field means no hourly result was seen.
     */
    static class LineDatasetInfo
    {
        XYDataset dataset;
        long startTime;
        long endTime;
    }
    
    private static LineDatasetInfo createLineDataset(TehilaSecurityCasesSubReportRuntime runtime)
    {
        List list = runtime.getSortedCase();

        long startTime = 0;
        long endTime = 0;

        TimeSeriesCollection dataset = new TimeSeriesCollection();        
        TimeSeries[] series = new TimeSeries[list.size()];
        TehilaCase tcase;
        for (int i=0;i<list.size();i++)
        {
            tcase = (TehilaCase) list.get(i);
            String key = "Case "+(i+1);
            series[i] = new TimeSeries(key,Hour.class);
            boolean error = false;
            
            CaseResult[] results = runtime.getCaseResultHourly(tcase);
            // A case with no hourly results is skipped without adding its series, but i still
            // advances, so labels stay tied to sorted position. With the second of three cases
            // empty, the chart shows Case 1 and Case 3.
            if (results==null) continue;
            for (int j = 0; j < results.length; j++)
            {
                // Only a case's first hourly result can lower startTime and only its last can
                // raise endTime, so the results are taken to be in time order, and 0 means unset.
                // For example, first results starting at 1000 and 800 in two cases leave startTime
                // at 800.
                if (j==0 && (startTime==0 || results[j].getStartTime()<startTime))
                {
                    startTime = results[j].getStartTime();
                }
                if (j==results.length-1 && (endTime==0 || results[j].getEndTime()>endTime))
                {
                    endTime = results[j].getEndTime();
                }
                
                // TimeSeries.add throws SeriesException when an hour is already in the series, for
                // example when two results start in the same hour. That point is skipped and the
                // loop goes on with the next.
                try
                {
                    series[i].add(new Hour((new Date(results[j].getStartTime()))),results[j].getTotal());
                } catch (Exception e)
                {
                    //only the first error of a series is printed
                    if (!error)
                    {
                        e.printStackTrace();
                        error = true;
                    }
                }
            }
            dataset.addSeries(series[i]);
        }
        
        
        dataset.setDomainIsPointsInTime(true);
        
        LineDatasetInfo result = new LineDatasetInfo();
        result.dataset = dataset;
        result.startTime = startTime;
        result.endTime =  endTime;

        return result; 
    }

    
    
    /**
     * Renders the chart to an image of the given size and writes it as PNG. An IOException is
     * printed and not rethrown, so callers return their path whether or not the file was written.
     */
    public static void generateImageToLocation(JFreeChart chart,String fileStr,int width,int hight)
    {
        BufferedImage image = chart.createBufferedImage(width,hight);
        try
        {
            File file = new File(fileStr);
            ImageIO.write(image,"png",file);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        
    }

    /**
     * Writes the sample bar chart from genBar0 and prints its file name.
     */
    public static void main(String[] args) throws Exception
    {
        System.out.println(TehilaReportHelper.genBar0());
    }
    
}
