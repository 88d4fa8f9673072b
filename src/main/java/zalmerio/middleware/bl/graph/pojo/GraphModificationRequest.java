/*
 * Carries a node id, a graph UI action type and a gadget id together as one request. It has no
 * logic, and each field stays null until its setter is called.
 */
package zalmerio.middleware.bl.graph.pojo;

import zalmerio.eye.graph.enums.GraphUIActionType;

public class GraphModificationRequest {

	private String nodeId;
	private GraphUIActionType actionType;
	private String gadgetId;

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public GraphUIActionType getActionType() {
		return actionType;
	}

	public void setActionType(GraphUIActionType actionType) {
		this.actionType = actionType;
	}

	public String getGadgetId() {
		return gadgetId;
	}

	public void setGadgetId(String gadgetId) {
		this.gadgetId = gadgetId;
	}

}
