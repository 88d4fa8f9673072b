package zalmerio.eye.data.util.functions.config;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.data.util.functions.impl.ZalmerioAggFunction;

public class ZalmeRioFunctionAggConfig extends ZalmeRioFunctionConfig
{
	/**
	 * Returns null when no function class is configured or the instance cannot be created; a class
	 * that is not an ZalmerioAggFunction fails the cast.
	 */
	public ZalmerioAggFunction createAggFunction()
	{
		String funcClass = getFunctionClass();
		if(funcClass!=null && funcClass.length()>0)
		{
			ZalmerioAggFunction func = (ZalmerioAggFunction)ClassResourceManager.createObject(funcClass);
			if(func!=null)
			{
				return func;
			}
		}
		return null;
	}
}
