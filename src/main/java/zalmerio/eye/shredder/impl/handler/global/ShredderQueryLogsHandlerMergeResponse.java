/*
 * Carries the outcome of merging query-log handler results: a response type and an optional data
 * model, both changed through setters.
 */
package zalmerio.eye.shredder.impl.handler.global;

import zalmerio.eye.shredder.impl.handler.ShredderHandlerResponseType;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;

public class ShredderQueryLogsHandlerMergeResponse
{
	protected ShredderHandlerResponseType type;

	protected ShredderDataModel dataModel;

	/**
	 * The no-argument form starts as NO_RESULT with no data model, so an instance nobody fills in
	 * still reports an empty outcome.
	 */
	public ShredderQueryLogsHandlerMergeResponse()
	{
		type = ShredderHandlerResponseType.NO_RESULT;
	}

	public ShredderQueryLogsHandlerMergeResponse(ShredderHandlerResponseType type)
	{
		this.type = type;
	}

	public ShredderHandlerResponseType getType()
	{
		return type;
	}

	public void setType(ShredderHandlerResponseType type)
	{
		this.type = type;
	}

	public ShredderDataModel getDataModel()
	{
		return dataModel;
	}

	public void setDataModel(ShredderDataModel dataModel)
	{
		this.dataModel = dataModel;
	}
}
