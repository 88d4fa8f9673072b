package zalmerio.logic.functions;

import zalmerio.logic.common.DataModel;

/**
 * Base for edge functions; being Cloneable lets FunctionEdge.clone give each copied edge its own
 * Function instance.
 */
public abstract class Function implements Cloneable {

	/**
	 * Identifier for the function.
	 */
	protected String id;
	
	public String getId(){
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Calculates source data inputs for target values.
	 * @param targetValue target data model
	 * @return source data model
	 */
	public abstract DataModel getDataFromSource(DataModel targetValue);
	
	/**
	 * Calculates target data inputs for source values.
	 * @param sourceValue source data model
	 * @return target data model
	 */
	public abstract DataModel getDataFromTarget(DataModel sourceValue);
	
	/**
	 * Calculates the result target data out of the source data inputs.
	 * @param sourceData source data model
	 * @return data model with the result values for the target.
	 */
	public abstract DataModel getTargetResult(DataModel sourceData);
	
	/**
	 * Calculates inputs of other source paradigms.
	 * @param targetData target data
	 * @return data model with the result values for the target.
	 */
	public abstract DataModel getSourceResult(DataModel targetData);
	
	/**
	 * Returns if the target is a target of the source.
	 * @param source source object
	 * @param target target object
	 * @return true if the target is right, otherwise false;
	 */
	public abstract boolean isTarget(Object source, Object target);
	
	/**
	 * Returns true if the function is calculateable in both directions, otherwise false.
	 * @return true if reversable, otherwise false.
	 */
	public abstract boolean isReversable();
	
	/**
	 * Returns the Type of the function
	 * @return type of the function
	 */
	public abstract String getType();
	
	/**
	 * Plain int with no range check; its meaning is left to callers, and a new instance starts at
	 * 0.
	 */
	protected int systemState;

	/**
	 * Returns the current system state of the function, defined by an int.
	 * @return system state of the function.
	 */
	public int getSystemState() {
		return systemState;
	}

	/**
	 * Sets the system state of the function.
	 * @param systemState system state
	 */
	public void setSystemState(int systemState) {
		this.systemState = systemState;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone gives a shallow copy, so the clone shares the same id string and
		// DataModel-free state; subclasses holding mutable fields must copy them themselves.
		return super.clone();
	}
	
	
}
