package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

import zalmerio.eye.site.ui.charts.view.data.graph.enums.ShapeType;

/**
 * Border of a node or of the grid: line type, color, opacity and width; numeric fields default to
 * 0 when built with the no-argument constructor.
 */
public class Border
{
	protected ShapeType type;
	protected String color;
	protected double opacity;
	protected double width;
	
	public Border(ShapeType type, String color, double opacity, double width)
	{
		this.type = type;
		this.color = color;
		this.opacity = opacity;
		this.width = width;
	}
	
	public Border()
	{
	}
	
	public ShapeType getType()
	{
		return type;
	}
	
	public void setType(ShapeType type)
	{
		this.type = type;
	}
	
	public String getColor()
	{
		return color;
	}
	
	public void setColor(String color)
	{
		this.color = color;
	}
	
	public double getOpacity()
	{
		return opacity;
	}
	
	public void setOpacity(double opacity)
	{
		this.opacity = opacity;
	}
	
	public double getWidth()
	{
		return width;
	}
	
	public void setWidth(double width)
	{
		this.width = width;
	}
	
}
