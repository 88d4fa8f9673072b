/*
 * Background fill for the chart grid: a color plus CSS-like image placement settings.
 */
package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

public class GridFill
{
	protected GridFillImageStyle imageStyle;
	protected String color;
	
	/**
	 * Creates an empty image style up front so callers can set its fields without a null check;
	 * the color stays null.
	 */
	public GridFill()
	{
		imageStyle = new GridFillImageStyle();
	}
	
	public GridFill(GridFillImageStyle imageStyle, String color)
	{
		this.imageStyle = imageStyle;
		this.color = color;
	}
	
	public GridFillImageStyle getImageStyle()
	{
		return imageStyle;
	}
	
	public void setImageStyle(GridFillImageStyle imageStyle)
	{
		this.imageStyle = imageStyle;
	}
	
	public String getColor()
	{
		return color;
	}
	
	public void setColor(String color)
	{
		this.color = color;
	}
	
}
