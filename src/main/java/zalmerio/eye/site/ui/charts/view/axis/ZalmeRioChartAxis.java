package zalmerio.eye.site.ui.charts.view.axis;

/**
 * Base of the chart axes: the name (title) of the axis.
 */
public class ZalmeRioChartAxis
{
	protected String name = null;

	public ZalmeRioChartAxis(){}

	public ZalmeRioChartAxis(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
