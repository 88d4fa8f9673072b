package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

import java.util.Objects;

import zalmerio.eye.graph.enums.NodeGroupingState;

/**
 * Key of a node's styles: grouping state and graph type, and optionally the property name and
 * value a style applies to. Equal keys find the same styles.
 */
public class NodeStyleInfo 
{
	private NodeGroupingState nodeGroupingState;
	private String graphType;
	private String propertyName;
	private String propertyValue;
	
	public NodeStyleInfo(NodeGroupingState nodeGroupingState, String graphType) 
	{
		this.nodeGroupingState = nodeGroupingState;
		this.graphType = graphType;
	}
	
	/**
	 * The string state is converted through NodeGroupingState, ignoring case.
	 */
	public NodeStyleInfo(String nodeGroupingState, String graphType) 
	{
		this(NodeGroupingState.getStateFromString(nodeGroupingState), graphType);
	}
	
	public NodeStyleInfo(NodeGroupingState nodeGroupingState, String graphType, String propertyName, String propertyValue) 
	{
		this(nodeGroupingState, graphType);
		this.propertyName = propertyName;
		this.propertyValue = propertyValue;
	}
	
	public NodeStyleInfo(String nodeGroupingState, String graphType, String propertyName, String propertyValue) 
	{
		this(NodeGroupingState.getStateFromString(nodeGroupingState), graphType, propertyName, propertyValue);
	}
	
	public NodeGroupingState getNodeGroupingState() 
	{
		return nodeGroupingState;
	}
	
	public void setNodeGroupingState(NodeGroupingState nodeGroupingState) 
	{
		this.nodeGroupingState = nodeGroupingState;
	}
	
	public String getGraphType() 
	{
		return graphType;
	}
	
	public void setGraphType(String graphType) 
	{
		this.graphType = graphType;
	}
	
	public String getPropertyName() 
	{
		return propertyName;
	}
	
	public void setPropertyName(String propertyName) 
	{
		this.propertyName = propertyName;
	}
	
	public String getPropertyValue() 
	{
		return propertyValue;
	}
	
	public void setPropertyValue(String propertyValue) 
	{
		this.propertyValue = propertyValue;
	}
	
	@Override
	public boolean equals(Object o) 
	{
		if (this == o)
			return true;
		if (!(o instanceof NodeStyleInfo))
			return false;
		NodeStyleInfo other = (NodeStyleInfo) o;
		return nodeGroupingState == other.nodeGroupingState && Objects.equals(graphType, other.graphType)
				&& Objects.equals(propertyName, other.propertyName) && Objects.equals(propertyValue, other.propertyValue);
	}
	
	@Override
	public int hashCode() 
	{
		return Objects.hash(nodeGroupingState, graphType, propertyName, propertyValue);
	}
	
	@Override
	public String toString() 
	{
		return "[state=" + nodeGroupingState + ", graphType=" + graphType + ", propertyName=" + propertyName + ", propertyValue=" + propertyValue + "]";
	}
	
}
