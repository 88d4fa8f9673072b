/*
 * A chart node: display name, position index, grouping state and counts, a selection flag and UI
 * properties, on top of what GraphChartEntity holds. GraphChartData fills it from a search result
 * node and assigns its index when it is added.
 */
package zalmerio.eye.site.ui.charts.view.data.graph;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.graph.enums.NodeGroupingState;

public class GraphChartNode extends GraphChartEntity {
	protected String name = null;
	/**
	 * Stays -1 until GraphChartData.addNode sets the position.
	 */
	protected int index = -1;
	protected NodeGroupingState groupingState;
	
	/**
	 * Stays 0 for LEAF nodes, because toGraphChartNode sets it only for grouped ones.
	 */
	protected int numOfGroupedNodes;
	protected boolean isSelected;
	/**
	 * Filled by toGraphChartNode from the summed edge counts; it is -1 when the node has no
	 * incoming or outgoing edges.
	 */
	protected int numOfPassingEvents;
	/**
	 * The node's properties shown in the UI, by property name.
	 */
	protected Map<String, List<String>> propertiesForUI = new HashMap<String, List<String>>();
	
	public GraphChartNode() {}
	
	/**
	 * The key goes to the parent constructor.
	 */
	public GraphChartNode(String name, String key) {
		super(key);
		this.name = name;
	}
	
	/**
	 * type is inherited from GraphChartEntity.
	 */
	public GraphChartNode(String name, String key, String type) {
		this(name, key);
		this.type = type;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}

	public NodeGroupingState getGroupingState() {
		return groupingState;
	}

	public void setGroupingState(NodeGroupingState groupingState) {
		this.groupingState = groupingState;
	}

	public int getNumOfGroupedNodes() {
		return numOfGroupedNodes;
	}

	public void setNumOfGroupedNodes(int numOfGroupedNodes) {
		this.numOfGroupedNodes = numOfGroupedNodes;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean selected) {
		isSelected = selected;
	}

	public int getNumOfPassingEvents() {
		return numOfPassingEvents;
	}

	public void setNumOfPassingEvents(int numOfPassingEvents) {
		this.numOfPassingEvents = numOfPassingEvents;
	}

	public Map<String, List<String>> getPropertiesForUI() {
		return propertiesForUI;
	}

	/**
	 * Replaces the whole map; toGraphChartNode always passes a fresh HashMap.
	 */
	public void setPropertiesForUI(Map<String, List<String>> propertiesForUI) {
		this.propertiesForUI = propertiesForUI;
	}
}
