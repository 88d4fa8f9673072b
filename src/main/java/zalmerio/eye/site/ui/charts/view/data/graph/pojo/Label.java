package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

/**
 * One text label of a graph node or edge; style is the name of an entry in the chart's styles map.
 */
public class Label
{
	private String text;
	private String style;
	
	public Label()
	{
	}
	
	public Label(String text, String style)
	{
		this.text = text;
		this.style = style;
	}
	
	public String getText() 
	{
		return text;
	}
	
	public void setText(String text) 
	{
		this.text = text;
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
