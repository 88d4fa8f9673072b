package zalmerio.eye.data.transform;

/**
 * Receives status events fired by a Transformer, in the order the listeners were added.
 */
public interface TransformationListener {

	/**
	 * Should be called when ever it needs to be notify for tranformation status
	 */
	public  void transofrmationStatusChanged(TransformationEvent evt);

}
