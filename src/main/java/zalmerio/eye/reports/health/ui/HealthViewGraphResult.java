/*
 * Carries the output of one health view graph request back to the caller: an image path, a map
 * string, the top value of the Y axis, a legend and, optionally, the JFreeChart object itself.
 * Every member is a plain getter or setter with no checks, and chart stays null unless set.
 */
package zalmerio.eye.reports.health.ui;

import org.jfree.chart.JFreeChart;

/**
 * Wraps a result from the HealthView model.
 *
 */
public class HealthViewGraphResult 
{
	protected String imagePath;
	protected String mapStr;
	protected double maxYAxis;
	protected HealthViewLegend legend;
	
	//This is optional (and will be null if not provided).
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


	public HealthViewLegend getLegend() {
		return legend;
	}


	public void setLegend(HealthViewLegend legend) {
		this.legend = legend;
	}


	public JFreeChart getChart() {
		return chart;
	}


	public void setChart(JFreeChart chart) {
		this.chart = chart;
	}

}
