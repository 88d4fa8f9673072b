/*
 * Result of a handler's handle call: an outcome type plus an optional data model.
 */
package zalmerio.eye.shredder.impl.handler;

import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;

public class ShredderQueryInfoHandlerExecuteResponse {

	protected ShredderHandlerResponseType type;
	
	protected ShredderDataModel dataModel;

	/**
	 * Without a given type the response defaults to NO_RESULT; the data model stays null until
	 * set.
	 */
	public ShredderQueryInfoHandlerExecuteResponse() {
		type = ShredderHandlerResponseType.NO_RESULT;
	}
	
	public ShredderQueryInfoHandlerExecuteResponse(ShredderHandlerResponseType type) {
		this.type = type;
	}
	
	public ShredderHandlerResponseType getType() {
		return type;
	}

	public void setType(ShredderHandlerResponseType type) {
		this.type = type;
	}

	public ShredderDataModel getDataModel() {
		return dataModel;
	}

	public void setDataModel(ShredderDataModel dataModel) {
		this.dataModel = dataModel;
	}
	
}
