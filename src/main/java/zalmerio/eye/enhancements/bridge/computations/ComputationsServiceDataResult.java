package zalmerio.eye.enhancements.bridge.computations;

/**
 * Base type for computation data results; subclasses carry the payload.
 */
public class ComputationsServiceDataResult {

	public ComputationsServiceDataResult() {
		super();
	}
	
	
}
