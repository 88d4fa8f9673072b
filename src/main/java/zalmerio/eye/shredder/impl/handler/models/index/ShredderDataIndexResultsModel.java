/*
 * Model wrapping one aggregate index result, created on demand when the first time slice is added.
 */
package zalmerio.eye.shredder.impl.handler.models.index;

import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;

public class ShredderDataIndexResultsModel extends ShredderDataModel
{
	private static final long serialVersionUID = -7027378133986901390L;

	protected ShredderDataIndexResult indexResult;

	public ShredderDataIndexResult getIndexResult()
	{
		return indexResult;
	}

	public void setIndexResult(ShredderDataIndexResult indexResult)
	{
		this.indexResult = indexResult;
	}

	/**
	 * Appends without the duplicate check, so repeated start times become separate children.
	 */
	public void addIndexOvertimeResult(ShredderDataIndexResult result)
	{
		addIndexOvertimeResult(result, false);
	}

	/**
	 * Delegates to the aggregate's addOvertimeResult after creating the aggregate if none is set.
	 */
	public void addIndexOvertimeResult(ShredderDataIndexResult result, boolean checkExists)
	{
		if (this.indexResult == null)
		{
			this.indexResult = new ShredderDataIndexResult();
		}

		this.indexResult.addOvertimeResult(result, checkExists);
	}

	public void clearTimesMap()
	{
		if (this.indexResult != null)
		{
			this.indexResult.clearTimesIndexResults();
		}
	}

	/**
	 * Cleaning frees only the transient time map; the aggregate and its children remain.
	 */
	@Override
	public void clean()
	{
		clearTimesMap();
	}
}
