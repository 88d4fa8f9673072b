/*
 * Optional filter on a computation request that holds the time frames to select. The setter stores
 * the given reference, so sorting it with doFinal is left to the caller.
 */
package zalmerio.eye.enhancements.bridge.computations;

import java.io.Serializable;

import zalmerio.eye.enhancements.bridge.common.BridgeTimeFrames;

public class ComputationsServiceBridgeRequestFilter implements Serializable {
	
	protected BridgeTimeFrames bridgeTimeFrames = null;

	public BridgeTimeFrames getBridgeTimeFrames() {
		return bridgeTimeFrames;
	}

	public void setBridgeTimeFrames(BridgeTimeFrames bridgeTimeFrames) {
		this.bridgeTimeFrames = bridgeTimeFrames;
	}



}
