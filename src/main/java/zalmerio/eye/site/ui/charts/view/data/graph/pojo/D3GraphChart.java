/*
 * Top-level container for one graph chart: node and edge lists, a map of named styles, grid and
 * action settings, and the property name used as a node key. It only carries data through getters
 * and setters with no checks, so every field stays null until set.
 */
package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

import java.util.List;
import java.util.Map;

public class D3GraphChart
{
	private List<D3GraphChartNode> nodes;
	private List<D3GraphChartEdge> edges;
	/**
	 * Keyed by style name; the values are Style subclasses, which Jackson tags with their subclass
	 * name.
	 */
	private Map<String, Style> styles;
	private Grid grid;
	private Actions actions;
	private String nodeKeyProperty;
	
	public List<D3GraphChartNode> getNodes() 
	{
		return nodes;
	}
	
	public void setNodes(List<D3GraphChartNode> nodes) 
	{
		this.nodes = nodes;
	}
	
	public List<D3GraphChartEdge> getEdges() 
	{
		return edges;
	}
	
	public void setEdges(List<D3GraphChartEdge> edges) 
	{
		this.edges = edges;
	}
	
	public Map<String, Style> getStyles() 
	{
		return styles;
	}
	
	public void setStyles(Map<String, Style> styles) 
	{
		this.styles = styles;
	}
	
	public Grid getGrid() 
	{
		return grid;
	}
	
	public void setGrid(Grid grid) 
	{
		this.grid = grid;
	}
	
	public Actions getActions() 
	{
		return actions;
	}
	
	public void setActions(Actions actions) 
	{
		this.actions = actions;
	}
	
	public String getNodeKeyProperty() 
	{
		return nodeKeyProperty;
	}
	
	public void setNodeKeyProperty(String nodeKeyProperty) 
	{
		this.nodeKeyProperty = nodeKeyProperty;
	}
	
}
