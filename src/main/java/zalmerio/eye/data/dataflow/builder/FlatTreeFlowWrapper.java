package zalmerio.eye.data.dataflow.builder;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * One data flow turned into a single chain of components: its id, the source ids it reads from,
 * and the root of the chain, to be attached beneath the flows of those sources.
 */
public class FlatTreeFlowWrapper {
	protected String id;
	protected List<String> sourceIds;
	protected JSONObject treeComponent;
	
	public FlatTreeFlowWrapper(String id, List<String> sourceIds, JSONObject treeComponent) {
		this.id = id;
		this.sourceIds = sourceIds;
		this.treeComponent = treeComponent;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<String> getSourceIds() {
		return sourceIds;
	}

	public void setSourceIds(List<String> sourceIds) {
		this.sourceIds = sourceIds;
	}

	public JSONObject getTreeComponent() {
		return treeComponent;
	}

	public void setTreeComponent(JSONObject treeComponent) {
		this.treeComponent = treeComponent;
	}
}
