/*
 * Registry of style sets keyed by NodeStyleInfo, which combines a node grouping state, a graph
 * type and optionally a property name and value. Every overload feeds the single NodeStyleInfo
 * lookup, and that lookup falls back from a property-specific entry to the general one for the
 * same grouping state and graph type.
 */
package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.graph.enums.NodeGroupingState;

public class LogTypeStyles 
{
	private Map <NodeStyleInfo, StylesWrapper> nodeStyleInfoToStylesWrapper;
	
	public LogTypeStyles() {
		nodeStyleInfoToStylesWrapper = new HashMap <NodeStyleInfo, StylesWrapper>();
	}
	
	public Map<NodeStyleInfo, StylesWrapper> getNodeStyleInfoToStylesWrapper() {
		return nodeStyleInfoToStylesWrapper;
	}

	public void setNodeStyleInfoToStylesWrapper(Map<NodeStyleInfo, StylesWrapper> nodeStyleInfoToStylesWrapper) {
		this.nodeStyleInfoToStylesWrapper = nodeStyleInfoToStylesWrapper;
	}
	
	public StylesWrapper getStylesWrapper(NodeGroupingState groupingState, String graphType) 
	{
		return getStylesWrapper(new NodeStyleInfo(groupingState, graphType));
	}
	
	public StylesWrapper getStylesWrapper(String groupingState, String graphType) 
	{
		return getStylesWrapper(NodeGroupingState.getStateFromString(groupingState), graphType);
	}
	
	public StylesWrapper getStylesWrapper(String groupingState, String graphType, String propertyName, String propertyValue) 
	{
		return getStylesWrapper(new NodeStyleInfo(groupingState, graphType, propertyName, propertyValue));
	}
	
	public StylesWrapper getStylesWrapper(NodeGroupingState groupingState, String graphType, String propertyName, String propertyValue) 
	{
		return getStylesWrapper(new NodeStyleInfo(groupingState, graphType, propertyName, propertyValue));
	}
	
	/**
	 * Example: asking for (state, type, "level", "high") with no such entry returns the entry for
	 * (state, type), and null comes back only when neither exists. Both lookups build fresh keys,
	 * so they match only if NodeStyleInfo compares by value.
	 */
	public StylesWrapper getStylesWrapper(NodeStyleInfo nodeStyleInfo) 
	{
		StylesWrapper stylesWrapper = nodeStyleInfoToStylesWrapper.get(nodeStyleInfo);
		// fall back to the style registered for the grouping state and graph type alone
		if (stylesWrapper == null) 
			stylesWrapper = nodeStyleInfoToStylesWrapper.get(new NodeStyleInfo(nodeStyleInfo.getNodeGroupingState(), nodeStyleInfo.getGraphType()));
		return stylesWrapper;
	}
	
}
