package zalmerio.eye.enhancements.bridge.computations;

import java.io.Serializable;

/**
 * The action of a computations data update, named by its action type.
 */
public class BridgeServiceComputationsDataUpdateAction implements Serializable {

	private static final long serialVersionUID = -1935710632217850436L;

	protected String actionType = null;

	public BridgeServiceComputationsDataUpdateAction() {
	}

	public BridgeServiceComputationsDataUpdateAction(String actionType) {
		this.actionType = actionType;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}
}
