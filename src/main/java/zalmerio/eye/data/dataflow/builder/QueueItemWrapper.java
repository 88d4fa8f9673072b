/*
 * Pairs a source id with the JSON tree node under which flows reading that id are attached.
 * DataFlowBuilder queues these items during its breadth-first linking of flows.
 */
package zalmerio.eye.data.dataflow.builder;

import org.json.simple.JSONObject;

public class QueueItemWrapper {
	protected String sourceId;
	protected JSONObject attachTo;
	
	public QueueItemWrapper(String sourceId, JSONObject attachTo) {
		this.sourceId = sourceId;
		this.attachTo = attachTo;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public JSONObject getAttachTo() {
		return attachTo;
	}

	public void setAttachTo(JSONObject attachTo) {
		this.attachTo = attachTo;
	}
}
