/*
 * Serializable base type for computation data results; it holds no state itself.
 */
package zalmerio.eye.enhancements.bridge.computations;

import java.io.Serializable;

public class ComputationsServiceDataResult implements Serializable {

	public ComputationsServiceDataResult() {
		super();
	}
	
	
}
