/*
 * Contract for reading a computation data model and applying updates to it, each through its own
 * request and response types.
 */
package zalmerio.eye.enhancements.bridge.computations;

public interface ComputationBridgeService {

	public ComputationsServiceBridgeResponse getComputationDataModel(ComputationsServiceBridgeRequest request);
	
	public BridgeServiceComputationsDataUpdateResponse updateComputationDataModel(BridgeServiceComputationsDataUpdate dataUpdate);
	
}
