/*
 * Empty result type with only a no-argument constructor and no state.
 */
package zalmerio.eye.enhancements.bridge.computations;

public class ComputationsServiceBridgeResult {

	public ComputationsServiceBridgeResult() {
		super();
	}

}
