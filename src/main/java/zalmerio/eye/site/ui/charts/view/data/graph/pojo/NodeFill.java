package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

import zalmerio.eye.site.ui.charts.view.data.graph.enums.ShapeType;

/**
 * Fill of a node: an optional image with its SVG aspect-ratio alignment (e.g. "xMinYMin"), and a
 * fill type, color and opacity.
 */
public class NodeFill
{
	protected String image;
	protected String preserveAspectRatio;
	protected double opacity;
	protected ShapeType type;
	protected String color;
	
	public NodeFill(String image, String preserveAspectRatio, double opacity, ShapeType type, String color)
	{
		this.image = image;
		this.preserveAspectRatio = preserveAspectRatio;
		this.opacity = opacity;
		this.type = type;
		this.color = color;
	}
	
	public NodeFill()
	{
	}
	
	public String getImage()
	{
		return image;
	}
	
	public void setImage(String image)
	{
		this.image = image;
	}
	
	public String getPreserveAspectRatio()
	{
		return preserveAspectRatio;
	}
	
	public void setPreserveAspectRatio(String preserveAspectRatio)
	{
		this.preserveAspectRatio = preserveAspectRatio;
	}
	
	public double getOpacity()
	{
		return opacity;
	}
	
	public void setOpacity(double opacity)
	{
		this.opacity = opacity;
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
	
}
