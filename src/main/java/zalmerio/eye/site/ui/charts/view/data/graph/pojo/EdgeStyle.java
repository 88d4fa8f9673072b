package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

/**
 * Edge style: line color and opacity, and the edge's shape; all null or 0 until set.
 */
public class EdgeStyle extends Style
{
	private String color;
	private double opacity;
	private EdgeShape edgeShape;
	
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
	
	public EdgeShape getEdgeShape() 
	{
		return edgeShape;
	}
	
	public void setEdgeShape(EdgeShape edgeShape) 
	{
		this.edgeShape = edgeShape;
	}
	
}
