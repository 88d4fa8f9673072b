package zalmerio.logic.routine.data;

/**
 * Placeholder routine identified only by its key.
 */
public class DummyRoutine  extends Routine{
	
	/**
	 * Serialized forms depend on this value; changing it breaks reading saved instances.
	 */
	static final long serialVersionUID = 6361301926159390888L;

	public DummyRoutine(){
		
	}
	
	/**
	 * Prints as "Dummy (" followed by the key and ")".
	 */
	public String toString(){
		return "Dummy (" + getKey() + ")";
	}

}
