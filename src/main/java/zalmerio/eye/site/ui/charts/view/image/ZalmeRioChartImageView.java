/*
 * Holds the result of an image chart export: a site-relative image path set by the builders, plus
 * an optional JFreeChart and a map string.
 */
package zalmerio.eye.site.ui.charts.view.image;

import org.jfree.chart.JFreeChart;

import zalmerio.eye.site.ui.charts.view.ZalmeRioChartView;

public class ZalmeRioChartImageView extends ZalmeRioChartView {

	protected String imagePath = null; 
	protected JFreeChart chart = null;
	/**
	 * Starts as an empty string rather than null.
	 */
	protected String mapStr = ""; 
	
	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public JFreeChart getChart() {
		return chart;
	}

	public void setChart(JFreeChart chart) {
		this.chart = chart;
	}
	
	public String getMapStr() {
		return mapStr;
	}

	public void setMapStr(String mapStr) {
		this.mapStr = mapStr;
	}
}
