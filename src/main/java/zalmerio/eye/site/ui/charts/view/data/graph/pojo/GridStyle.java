package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

/**
 * Style of the chart's grid: its border and fill, both null until set.
 */
public class GridStyle extends Style
{
	private Border border;
	private GridFill fill;
	
	public Border getBorder() 
	{
		return border;
	}
	
	public void setBorder(Border border) 
	{
		this.border = border;
	}
	
	public GridFill getFill() 
	{
		return fill;
	}
	
	public void setFill(GridFill fill) 
	{
		this.fill = fill;
	}
	
}
