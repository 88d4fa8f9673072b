/*
 * Process-wide registry of ComputationLogic instances keyed by string, filled once when the
 * instance is constructed. It holds a logic created by class name under "maxWeight" and ten
 * total-filter logics, one per risk weight, keyed by "total_" plus the key of each logic's
 * definition unit. getComputationLogic is a plain map lookup and returns null for an unknown key.
 */
package zalmerio.eye.computation;

import java.util.HashMap;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.computation.impl.logic.TotalFilterComputationLogic;

public class GlobalComputationManager 
{
	public static final String MAX_WEIGHT_TYPE = "maxWeight";
	public static final String TOTAL_TYPE = "total";
	
	/**
	 * Created eagerly when the class loads, so getInstance normally returns this instance.
	 */
	private static GlobalComputationManager current = new GlobalComputationManager();
	
	protected HashMap logics = new HashMap();
	

	public GlobalComputationManager()
	{
		init();
	}
	
	protected void init()
	{
		String[] classes = {"zalmerio.eye.computation.impl.logic.MaxWeightComputationLogic"};
		for(int i = 0; i < classes.length; i++)
		{
			try 
			{
				// Every class name is stored under the same MAX_WEIGHT_TYPE key, so a later entry
				// would replace an earlier one. A failed creation is only printed, and that key
				// then stays unset.
				logics.put(MAX_WEIGHT_TYPE, ClassResourceManager.createObject(classes[i]));
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		// one total logic per risk weight
		for(int i = 0; i < 10; i++)
		{
			TotalFilterComputationLogic logic2 = new TotalFilterComputationLogic();
			FilterComputationDefUnit defUnit = new FilterComputationDefUnit();
			defUnit.setType("risk");
			defUnit.setAmountType(1);
			defUnit.setAmount(0);
			// Weights run from 0 to 9. The unit is fully set up before getKey is used to build the
			// map key, since that key comes from the unit.
			defUnit.setWeight(i);
			logic2.setDefUnit(defUnit);
			logics.put(TOTAL_TYPE + "_"+ defUnit.getKey(), logic2);
		}
	}
	
	public static GlobalComputationManager getInstance()
	{
		if(current == null)
		{
			current = new GlobalComputationManager();
		}
		return current;
	}
	
	public ComputationLogic getComputationLogic(String type)
	{
		return (ComputationLogic)logics.get(type);
	}
	
}
