/*
 * Chart axis subtype that only passes its optional name to the base axis.
 */
package zalmerio.eye.site.ui.charts.view.axis;

public class ValueChartAxis extends ZalmeRioChartAxis 
{
	public ValueChartAxis(){}
	
	public ValueChartAxis(String name)
	{
		super(name);
	}
}
