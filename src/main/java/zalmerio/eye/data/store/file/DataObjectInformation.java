package zalmerio.eye.data.store.file;

/**
 * Per-data-object options. Reverse traversing is off by default.
 */
public class DataObjectInformation {
	
	protected boolean allowReverseTraversing = false;

	/**
	 * @return the allowReverseTraversing
	 */
	public boolean isAllowReverseTraversing() {
	
		return allowReverseTraversing;
	}

	/**
	 * @param allowReverseTraversing the allowReverseTraversing to set
	 */
	public void setAllowReverseTraversing(boolean allowReverseTraversing) {
	
		this.allowReverseTraversing = allowReverseTraversing;
	}

}
