/*
 * Payload for updateComputationDataModel: an action plus an untyped data model and its metadata,
 * each null until set, so receivers must cast them and check for null.
 */
package zalmerio.eye.enhancements.bridge.computations;

import java.io.Serializable;

public class BridgeServiceComputationsDataUpdate implements Serializable {

	private static final long serialVersionUID = 5079792662621572544L;

	protected BridgeServiceComputationsDataUpdateAction action = null;
	protected Object dataModel = null;
	protected Object dataModelMeta = null;
	
	public Object getDataModel() {
		return dataModel;
	}
	
	public void setDataModel(Object dataModel) {
		this.dataModel = dataModel;
	}

	public Object getDataModelMeta() {
		return dataModelMeta;
	}

	public void setDataModelMeta(Object dataModelMeta) {
		this.dataModelMeta = dataModelMeta;
	}

	public BridgeServiceComputationsDataUpdateAction getAction() {
		return action;
	}

	public void setAction(BridgeServiceComputationsDataUpdateAction action) {
		this.action = action;
	}
	
	/**
	 * Delegates to the action, and returns null when no action is set.
	 */
	public String getActionType() {
		return action != null ? action.getActionType() :	null;
	}
}
