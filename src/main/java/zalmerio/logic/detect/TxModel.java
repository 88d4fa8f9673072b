package zalmerio.logic.detect;

import zalmerio.logic.ui.graph.JGraphImageDescriptor;

/**
 * A transaction model found by detection: one branch of the detected graph, given by its root
 * node, with an id, a name and the image drawn for it.
 */
public class TxModel {

	protected String id;
	protected String name;
	protected Object rootNode;
	protected JGraphImageDescriptor imageDesc;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getRootNode() {
		return rootNode;
	}

	public void setRootNode(Object rootNode) {
		this.rootNode = rootNode;
	}

	public JGraphImageDescriptor getImageDesc() {
		return imageDesc;
	}

	public void setImageDesc(JGraphImageDescriptor imageDesc) {
		this.imageDesc = imageDesc;
	}
}
