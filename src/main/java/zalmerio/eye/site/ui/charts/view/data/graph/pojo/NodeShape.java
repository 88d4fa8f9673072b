package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

/**
 * Node shape; a circle uses the radius, a rectangle its width and height. All sizes default to 0.
 */
public class NodeShape extends Shape
{
	protected int radius;
	protected int rectWidth;
	protected int rectHeight;
	
	public NodeShape(int radius, int rectWidth, int rectHeight)
	{
		this.radius = radius;
		this.rectWidth = rectWidth;
		this.rectHeight = rectHeight;
	}
	
	public NodeShape()
	{
	}
	
	public int getRadius()
	{
		return radius;
	}
	
	public void setRadius(int radius)
	{
		this.radius = radius;
	}
	
	public int getRectWidth()
	{
		return rectWidth;
	}
	
	public void setRectWidth(int rectWidth)
	{
		this.rectWidth = rectWidth;
	}
	
	public int getRectHeight()
	{
		return rectHeight;
	}
	
	public void setRectHeight(int rectHeight)
	{
		this.rectHeight = rectHeight;
	}
	
}
