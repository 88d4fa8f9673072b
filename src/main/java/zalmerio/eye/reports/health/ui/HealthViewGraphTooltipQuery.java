/*
 * Bundles the inputs for building a tooltip on the health view graph: the full HealthViewResult, a
 * time window, a set of element ids and the kind of graph the tooltip belongs to. It has only
 * plain accessors and validates nothing.
 */
package zalmerio.eye.reports.health.ui;

import java.util.HashSet;

/**
 * Bundles all the parameters needed when creating a tooltip
 * for the healthview graph.
 *
 */
public class HealthViewGraphTooltipQuery 
{
	/**
	 * Intended values for graphType; a new query starts as GRAPH_TYPE_PROBLEMS, and setGraphType
	 * accepts any int without checking it against these.
	 */
	public static final int GRAPH_TYPE_PROBLEMS = 0;
	public static final int GRAPH_TYPE_METRICS_CPU = 1;
	public static final int GRAPH_TYPE_METRICS_MEMORY = 2;
	
	protected HealthViewResult healthViewResult;
	protected long startTimestamp;
	protected long endTimestamp;
	protected HashSet elementIds;
	protected int graphType = GRAPH_TYPE_PROBLEMS;
			
	public HealthViewResult getHealthViewResult() {
		return healthViewResult;
	}
	public void setHealthViewResult(HealthViewResult healthViewResult) {
		this.healthViewResult = healthViewResult;
	}
	public long getStartTimestamp() {
		return startTimestamp;
	}
	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}
	public long getEndTimestamp() {
		return endTimestamp;
	}
	public void setEndTimestamp(long endTimestamp) {
		this.endTimestamp = endTimestamp;
	}
	public HashSet getElementIds() {
		return elementIds;
	}
	public void setElementIds(HashSet elementIds) {
		this.elementIds = elementIds;
	}
	public int getGraphType() {
		return graphType;
	}
	public void setGraphType(int graphType) {
		this.graphType = graphType;
	}
}
