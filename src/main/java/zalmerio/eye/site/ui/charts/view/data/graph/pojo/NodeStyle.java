/*
 * Style for nodes, the class StyleType.NODE points to: fill, shape and border, each null until
 * set; Jackson tags it "nodeStyle".
 */
package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

public class NodeStyle extends Style
{
	private NodeFill fill;
	private NodeShape shape;
	private Border border;
	
	public NodeFill getFill() 
	{
		return fill;
	}
	
	public void setFill(NodeFill fill) 
	{
		this.fill = fill;
	}
	
	public NodeShape getShape() 
	{
		return shape;
	}
	
	public void setShape(NodeShape shape) 
	{
		this.shape = shape;
	}
	
	public Border getBorder() 
	{
		return border;
	}
	
	public void setBorder(Border border) 
	{
		this.border = border;
	}
	
}
