/*
 * Carries the output of a graph render: an image path, a map string, the largest Y-axis value and
 * the JFreeChart object. It stores values only and computes nothing.
 */
package zalmerio.eye.search.ui;

import org.jfree.chart.JFreeChart;

public class SearchGraphResult {

	protected String imagePath;
	protected String mapStr;
	/**
	 * Defaults to 0.0 until set.
	 */
	protected double maxYAxis;	
	/**
	 * Remains null unless setChart is called.
	 */
	protected JFreeChart chart = null;
	
	
	public String getImagePath() {
		return imagePath;
	}
	
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	
	public String getMapStr() {
		return mapStr;
	}
	
	public void setMapStr(String mapStr) {
		this.mapStr = mapStr;
	}

	public double getMaxYAxis() {
		return maxYAxis;
	}

	public void setMaxYAxis(double maxYAxis) {
		this.maxYAxis = maxYAxis;
	}

	public JFreeChart getChart() {
		return chart;
	}

	public void setChart(JFreeChart chart) {
		this.chart = chart;
	}

	
}
