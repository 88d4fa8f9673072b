/*
 * Holds grid, node and edge action settings as untyped objects so any JSON-shaped value passes
 * through unchanged; the no-argument constructor leaves all three null, as bean-style
 * deserialization needs.
 */
package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

public class Actions
{
	protected Object grid;
	protected Object node;
	protected Object edge;
	
	public Actions(Object grid, Object node, Object edge)
	{
		this.grid = grid;
		this.node = node;
		this.edge = edge;
	}
	
	public Actions()
	{
	}
	
	public Object getGrid()
	{
		return grid;
	}
	
	public void setGrid(Object grid)
	{
		this.grid = grid;
	}
	
	public Object getNode()
	{
		return node;
	}
	
	public void setNode(Object node)
	{
		this.node = node;
	}
	
	public Object getEdge()
	{
		return edge;
	}
	
	public void setEdge(Object edge)
	{
		this.edge = edge;
	}
	
}
