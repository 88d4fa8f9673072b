/*
 * Chart type that carries a JFreeChart object, an image path and a map string. Each is held
 * through a plain getter and setter pair with no checks.
 */
package zalmerio.eye.site.ui.charts.view.types;

import org.jfree.chart.JFreeChart;

import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;

public class ImageXYChart extends ZalmeRioChart
{	
	private JFreeChart	chart;
    private String	imagePath;
    private String	mapStr;
	
	public JFreeChart getChart()
	{
		return chart;
	}


	public void setChart(JFreeChart chart)
	{
		this.chart = chart;
	}


	public String getImagePath()
	{
		return imagePath;
	}


	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}


	public String getMapStr()
	{
		return mapStr;
	}


	public void setMapStr(String mapStr)
	{
		this.mapStr = mapStr;
	}
	
	
	
	
}
