/*
 * Base for the data flow executers: makes sure executeProcess receives a DataFlowsModel, creating
 * and storing one when no model was loaded, and holds the object type and id that subclasses use
 * to look up a forwarder's flows.
 */
package zalmerio.middleware.bl.manager.administration.dataflow.executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.dataflow.pojo.DataFlowsModel;

public abstract class DataFlowBEExecuter  extends BEExecuter {

	public static final String DATA_FLOW_CACHE_KEY = "dataFlow";
	protected String objectType;
	protected String objectId;

	/**
	 * Creates a new DataFlowBEExecuter object.
	 */
	public DataFlowBEExecuter() {
		super();

		// DataFlowsSelectorBEExecuter sets the same key text, dataFlow.
		setCacheKey(DATA_FLOW_CACHE_KEY);
	}

	@Override
	protected void loadModel() {
		super.loadModel();
	}

	/**
	 * Uses the loaded model, creating a new one when none is loaded.
	 */
	@Override
	protected Object executeProcess() throws Exception {
		// A loaded model of another type fails this cast.
		DataFlowsModel dataFlowsModel =(DataFlowsModel)model;
		if(dataFlowsModel == null){
			dataFlowsModel = createDataFlowModel();
			// Stored back into model so later steps of the executer see the same instance the
			// subclass filled.
			model = dataFlowsModel;
		}
		return executeProcess(dataFlowsModel);
	}


	 protected abstract Object executeProcess(DataFlowsModel dataFlowsModel) throws Exception;
	 
	 protected DataFlowsModel createDataFlowModel() throws Exception {
			return new DataFlowsModel();
		}


	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getObjectId() {
		return objectId;
	}
}
