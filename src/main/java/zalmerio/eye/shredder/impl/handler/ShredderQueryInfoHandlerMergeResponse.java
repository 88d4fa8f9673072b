package zalmerio.eye.shredder.impl.handler;

import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;

/**
 * Data model megre response
 * @see ShredderQueryInfoHandler#merge(ShredderQueryInfoHandlerMergeRequest)
 */
public class ShredderQueryInfoHandlerMergeResponse {

	protected ShredderHandlerResponseType type;
	protected ShredderDataModel dataModel;
	
	/**
	 * The default type is NO_RESULT. A response that never has its type set reports no result
	 * rather than null.
	 */
	public ShredderQueryInfoHandlerMergeResponse() {
		type = ShredderHandlerResponseType.NO_RESULT;
	}
	
	/**
	 * Here the type is whatever the caller passes, and it may be null.
	 */
	public ShredderQueryInfoHandlerMergeResponse( ShredderHandlerResponseType type ) {
		this.type = type;
	}

	/**
	 * Get response type
	 * @see ShredderQueryInfoHandlerMergeResponse#type
	 * @return Response type
	 */
	public ShredderHandlerResponseType getType() {
		return type;
	}

	/**
	 * Set response type
	 *
	 * @see ShredderQueryInfoHandlerMergeResponse#type
	 * @param type Response type
	 */
	public void setType(ShredderHandlerResponseType type) {
		this.type = type;
	}

	/**
	 * Get updated data model
	 * @see ShredderQueryInfoHandlerMergeResponse#dataModel
	 * @return Data model
	 */
	public ShredderDataModel getDataModel() {
		return dataModel;
	}

	/**
	 * Set updated data model
	 *
	 * @see ShredderQueryInfoHandlerMergeResponse#dataModel
	 * @param dataModel Data model
	 */
	public void setDataModel(ShredderDataModel dataModel) {
		this.dataModel = dataModel;
	}

}
