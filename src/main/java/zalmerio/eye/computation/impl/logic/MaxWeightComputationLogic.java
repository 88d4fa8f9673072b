/*
 * Picks the largest non-negative weight among a merged result's children and reports the key
 * "maxWeight".
 */
package zalmerio.eye.computation.impl.logic;

import zalmerio.eye.computation.ComputationResult;

public class MaxWeightComputationLogic extends MultiComputationLogic
{
	static final long serialVersionUID = -6323760335559943690L;

	public String getKey()
	{
		return "maxWeight";
	}
		
	/**
	 * Negative weights are skipped, and -1 is returned if none qualifies. For example, weights -1,
	 * 2 and 0.5 give 2.
	 */
	protected double computeWeight(ComputationResult[] results)
	{
		double maxWeight = -1;
		
		for (int i = 0; i < results.length; i++)
		{
			double weight = results[i].getWeight();
			
			if ((weight >= 0) && (weight > maxWeight))				
				maxWeight = weight;
		}
		
		return maxWeight;
	}	
	
}
