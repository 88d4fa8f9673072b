package zalmerio.logic.ui.dashboard;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.jfree.chart.JFreeChart;

/**
 * This class will generate the chart and return the path
 * information for the file, which is used to generate
 * the page feed.
 * 
 */
public abstract class OnlineChartGenerator {
	
	/**
	 * Implementations return the web path of the rendered image. The charts in this package return
	 * "" for the ranged form.
	 */
	public abstract String generateImage(long start, long end);
	public abstract String generateImage();
	
    /**
     * This method will save the chart as png to a specified location.
     * 
     * @param chart
     * @param fileStr
     * @param width
     * @param hight
     */
    public void generateImageToLocation(JFreeChart chart, String fileStr, 
    		int width, int hight){
    	// Any write failure is only printed. The caller still receives its path, even though no
    	// file may exist there.
    	BufferedImage image = chart.createBufferedImage(width, hight);
        try {
			File file = new File(fileStr);
			ImageIO.write(image, "png", file);
		} catch (IOException e) {
			e.printStackTrace();
		}

    }
}
