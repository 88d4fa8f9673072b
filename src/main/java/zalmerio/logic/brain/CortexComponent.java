package zalmerio.logic.brain;

/**
 * Cortex Sub-Component Base Class.
 */
public abstract class CortexComponent {
	/**
	 * Subclasses override this when they need setup after construction.
	 */
	public void init() {
		//Do Nothing
	}
}
