/*
 * Abstract base that holds a replaceable set of node ids for subclasses to share.
 */
package zalmerio.eye.menu;

import java.util.HashSet;

public abstract class DynamicMutableCreator {
	
	protected HashSet nodeIds=new HashSet();
	
	
	public HashSet getNodeIds() {
		return nodeIds;
	}

	public void setNodeIds(HashSet nodeIds) {
		this.nodeIds = nodeIds;
	}

}
