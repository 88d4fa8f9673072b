/*
 * A chart edge joining two GraphChartNode endpoints, with a free-form data map. toChartDataEdge in
 * GraphChartData sets both endpoints and the key; data stays null until setData is called.
 */
package zalmerio.eye.site.ui.charts.view.data.graph;

import java.util.Map;

public class GraphChartEdge extends GraphChartEntity {

	protected GraphChartNode sourceNode;
	protected GraphChartNode targetNode;
	protected Map<String, Object> data;
	
	public GraphChartNode getSourceNode() {
		return sourceNode;
	}
	public void setSourceNode(GraphChartNode sourceNode) {
		this.sourceNode = sourceNode;
	}
	public GraphChartNode getTargetNode() {
		return targetNode;
	}
	public void setTargetNode(GraphChartNode targetNode) {
		this.targetNode = targetNode;
	}
	
	public Map<String, Object> getData() {
		return data;
	}
	public void setData(Map<String, Object> data) {
		this.data = data;
	}
}
