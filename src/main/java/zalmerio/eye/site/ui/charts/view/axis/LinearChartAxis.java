/*
 * Chart axis subtype that only passes its optional name to the base axis.
 */
package zalmerio.eye.site.ui.charts.view.axis;

public class LinearChartAxis extends ZalmeRioChartAxis 
{
	public LinearChartAxis(){}
	
	public LinearChartAxis(String name)
	{
		super(name);
	}
}
