/*
 * Routes weight computation for results. A plain result reports its own weight, while a
 * MultiComputationResult has its child array handed to the subclass's array method.
 */
package zalmerio.eye.computation.impl.logic;

import zalmerio.eye.computation.ComputationLogic;
import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.MultiComputationResult;

abstract public class MultiComputationLogic extends ComputationLogic
{
	private static final long serialVersionUID = 2687889094963679161L;

	public double computeWeight(ComputationResult result)
	{
		// A null input and a merged result with no children both give -1, so subclasses never
		// receive a null or empty array.
		if (result == null)
			return -1;
		else if (result instanceof MultiComputationResult == false)
			return result.getWeight();
		else
		{
			MultiComputationResult multiResult = (MultiComputationResult)result;
				
			ComputationResult [] results = multiResult.getResults();
				
			if ((results == null) || (results.length == 0))
				return -1;
			else			
				return computeWeight(results);
		}
	}
	
	protected abstract double computeWeight(ComputationResult [] results);
}
