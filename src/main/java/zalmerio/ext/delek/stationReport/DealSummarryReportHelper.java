/*
 * Renders a pie chart of the per-key deal counts held by a status sub-report runtime and saves it
 * as a PNG under the site root's temp/images folder. genPie builds the dataset through
 * createPieDataset and styles the plot so that everything except the black slice outlines takes
 * the background color. It then assigns slice colors by index and writes the file through
 * generateImageToLocation, returning the path relative to the site root.
 */
package zalmerio.ext.delek.stationReport;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collection;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

import zalmerio.config.Configuration;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class DealSummarryReportHelper
{
    protected static Logger log = Logger.getLogger(DealSummarryReportHelper.class);

    public static String genPie(DealSummaryStatusSubReportRuntime runtime, Properties names, Color bgColor, Color[] colors, int width, int height)
    {
        // A null background color yields null, and no image is produced.
        if(bgColor == null) return null;
        PieDataset pieData = createPieDataset(runtime, names);
        JFreeChart chart = ChartFactory.createPieChart("", pieData, false, false, false);
        chart.setBackgroundPaint(bgColor);
        PiePlot plot = (PiePlot)chart.getPlot();
        plot.setBackgroundPaint(bgColor);
        plot.setBaseSectionOutlinePaint(bgColor);
        plot.setOutlinePaint(bgColor);
        plot.setSectionOutlinePaint(Color.BLACK);
        plot.setShadowPaint(bgColor);
        int count = pieData.getItemCount();

        // Slice i gets colors[i], so colors must hold at least as many entries as the dataset has
        // slices, which is one fewer than the runtime's infos.
        for(int i=0; i<count; i++)
        {
            plot.setSectionPaint(i, colors[i]);
        }

        // The file name is the current time in milliseconds plus .png. The file itself is written
        // under ZALMERIO_SITE_ROOT, while the caller gets back only the relative part.
        String name = System.currentTimeMillis()+".png";
        String path = Configuration.ZALMERIO_SITE_ROOT+"temp/images/"+name;
        generateImageToLocation(chart, path, width, height);
        return "temp/images/"+name;
    }

    private static PieDataset createPieDataset(DealSummaryStatusSubReportRuntime runtime, Properties names)
    {
        Collection paradigmCollection = BrainConfigurationRepository.getRepository().getTransactionsParadigms();
        TransactionParadigm[] paradigms = (TransactionParadigm[])paradigmCollection.toArray(new TransactionParadigm[paradigmCollection.size()]);
        String [] ids = new String [paradigms.length];
        for(int i=0; i<paradigms.length; i++)
        {
            ids[i] = paradigms[i].getId();
        }

        DefaultPieDataset dataset = new DefaultPieDataset();
        SummaryDealStatusInfo[] infos = runtime.getSummaryInfos();

        // Slice values are counts, not sums. With infos total=10, Valid=7 and NotValid=3, and
        // names mapping Valid to OK, the dataset holds OK=7 and NotValid=3; a key that repeats
        // after renaming overwrites the earlier slice value.
        for(int i=0; i<infos.length; i++)
        {
            // the first entry holds the total
            if(i == 0) continue;
            String key = names.containsKey(infos[i].getKey()) ? names.getProperty(infos[i].getKey()) : infos[i].getKey();

            long count = infos[i].getCount();
            double amount = count;

            dataset.setValue(key, new Double(amount));

        }

        return dataset;
    }

    public static void generateImageToLocation(JFreeChart chart, String fileStr, int width, int hight)
    {
        BufferedImage image = chart.createBufferedImage(width, hight);
        try
        {
            File file = new File(fileStr);
            File parent = file.getParentFile();
            // Missing parent directories are created first. A failure in creating them or in
            // writing is only logged, so genPie still returns the path even when no file exists.
            if(parent != null && !parent.exists()) parent.mkdirs();
            ImageIO.write( image, "png", file );
        }
        catch(Exception e)
        {
            log.error("Failed to generateImageToLocation to "+fileStr);
        }
    }
}
