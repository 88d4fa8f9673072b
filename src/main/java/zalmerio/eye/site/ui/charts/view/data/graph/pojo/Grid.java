package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

/**
 * The chart's background grid: its type and the name of its style in the chart's styles map.
 */
public class Grid
{
	protected String type;
	protected String style;
	
	public String getType()
	{
		return type;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public String getStyle()
	{
		return style;
	}
	
	public void setStyle(String style)
	{
		this.style = style;
	}
	
}
