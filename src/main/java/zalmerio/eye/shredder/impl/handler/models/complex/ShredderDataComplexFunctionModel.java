/*
 * Pairs an index result with a computation function result; the function result is created up
 * front while the index result starts null.
 */
package zalmerio.eye.shredder.impl.handler.models.complex;

import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataIndexResult;

public class ShredderDataComplexFunctionModel extends ShredderDataModel
{
	private static final long serialVersionUID = -6862622817462700986L;

	protected ShredderDataIndexResult indexResult;

	protected ShredderDataComplexFunctionResult functionResult = new ShredderDataComplexFunctionResult();

	public ShredderDataComplexFunctionResult getFunctionResult()
	{
		return functionResult;
	}

	public void setFunctionResult(ShredderDataComplexFunctionResult functionResult)
	{
		this.functionResult = functionResult;
	}

	public ShredderDataIndexResult getIndexResult()
	{
		return indexResult;
	}

	public void setIndexResult(ShredderDataIndexResult indexResult)
	{
		this.indexResult = indexResult;
	}

	/**
	 * Drops only the index result's transient time lookup map and does not call the base clean();
	 * does nothing when no index result is set.
	 */
	@Override
	public void clean()
	{
		if (indexResult != null)
		{
			indexResult.clearTimesIndexResults();
		}
	}
}
