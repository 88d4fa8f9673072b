/*
 * Abstract weight strategy: subclasses give a key to look it up by and compute a weight from a
 * ComputationResult, stored under the ComputationLogic tag.
 */
package zalmerio.eye.computation;

import java.io.Serializable;

import zalmerio.eye.util.Configurator;

public abstract class ComputationLogic extends Configurator implements Serializable {

	public static final String COMPUTATION_LOGIC_TAG = "ComputationLogic";
	static final long serialVersionUID = -1023842612835958726L;
	
	public abstract String getKey();
	public abstract double computeWeight(ComputationResult result);
	
	@Override
	public String getTagName(){
		return COMPUTATION_LOGIC_TAG;
	}
}
