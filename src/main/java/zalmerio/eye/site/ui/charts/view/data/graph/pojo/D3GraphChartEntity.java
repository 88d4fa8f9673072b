package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the d3 graph nodes and edges: key, type, the name of its style in the chart's styles
 * map, its labels in display order, and the list positions of the nodes and edges on the paths
 * through it.
 */
public class D3GraphChartEntity 
{
	protected String key;
	protected String type;
	protected String style;
	protected List<Label> labels;
	protected Set<Integer> nodeKeys;
	protected Set<Integer> edgeKeys;
	
	public D3GraphChartEntity(String type) 
	{
		this.type = type;
		labels = new ArrayList<Label>();
		nodeKeys = new LinkedHashSet<Integer>();
		edgeKeys = new LinkedHashSet<Integer>();
	}
	
	public String getKey() 
	{
		return key;
	}
	
	public void setKey(String key) 
	{
		this.key = key;
	}
	
	public String getType() 
	{
		return type;
	}
	
	public void setType(String type) 
	{
		this.type = type;
	}
	
	public String getStyle() 
	{
		return style;
	}
	
	public void setStyle(String style) 
	{
		this.style = style;
	}
	
	public List<Label> getLabels() 
	{
		return labels;
	}
	
	public void setLabels(List<Label> labels) 
	{
		this.labels = labels;
	}
	
	public void addLabel(Label label) 
	{
		labels.add(label);
	}
	
	public Set<Integer> getNodeKeys() 
	{
		return nodeKeys;
	}
	
	public void setNodeKeys(Set<Integer> nodeKeys) 
	{
		this.nodeKeys = nodeKeys;
	}
	
	public Set<Integer> getEdgeKeys() 
	{
		return edgeKeys;
	}
	
	public void setEdgeKeys(Set<Integer> edgeKeys) 
	{
		this.edgeKeys = edgeKeys;
	}
	
}
