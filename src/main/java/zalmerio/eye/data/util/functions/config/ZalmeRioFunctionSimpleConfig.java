package zalmerio.eye.data.util.functions.config;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.data.util.functions.impl.ZalmerioFunction;

public class ZalmeRioFunctionSimpleConfig extends ZalmeRioFunctionConfig
{
	/**
	 * Returns null when no function class is configured or the instance cannot be created; a class
	 * that is not an ZalmerioFunction fails the cast.
	 */
	public ZalmerioFunction createSimpleFunction()
	{
		String funcClass = getFunctionClass();
		if(funcClass!=null && funcClass.length()>0)
		{
			ZalmerioFunction func = (ZalmerioFunction)ClassResourceManager.createObject(funcClass);
			if(func!=null)
			{
				return func;
			}
		}
		return null;
	}
}
