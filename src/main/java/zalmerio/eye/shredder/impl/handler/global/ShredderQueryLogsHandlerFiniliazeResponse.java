package zalmerio.eye.shredder.impl.handler.global;

import zalmerio.eye.shredder.impl.handler.ShredderHandlerResponseType;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;

/**
 * Query logs handler finiliazing response object
 */
public class ShredderQueryLogsHandlerFiniliazeResponse {

	/**
	 * Type of the finalize result, shared with the merge response types.
	 */
	protected ShredderHandlerResponseType type;
	protected ShredderDataModel dataModel;
	
	/**
	 * The default type is NO_RESULT, so an unset response never reports success.
	 */
	public ShredderQueryLogsHandlerFiniliazeResponse() {
		type = ShredderHandlerResponseType.NO_RESULT;
	}
	
	/**
	 * The SUCCESS constant in ShredderQueryLogsHandler is built through this constructor and is a
	 * shared instance, so setting fields on it affects every later caller.
	 */
	public ShredderQueryLogsHandlerFiniliazeResponse( ShredderHandlerResponseType type ) {
		this.type = type;
	}

	/**
	 * Get finiliaze operation response type
	 * @see ShredderQueryLogsHandlerFiniliazeResponse#type
	 * @return Finiliaze operation response type
	 */
	public ShredderHandlerResponseType getType() {
		return type;
	}

	/**
	 * Set finiliaze operation response type
	 *
	 * @see ShredderQueryLogsHandlerFiniliazeResponse#type
	 * @param type Finiliaze operation response type
	 */
	public void setType(ShredderHandlerResponseType type) {
		this.type = type;
	}

	/**
	 * Get result models data model
	 * @see ShredderQueryLogsHandlerFiniliazeResponse#dataModel
	 * @return Data model
	 */
	public ShredderDataModel getDataModel() {
		return dataModel;
	}

	/**
	 * Set result models data model
	 *
	 * @see ShredderQueryLogsHandlerFiniliazeResponse#dataModel
	 * @param dataModel Data model
	 */
	public void setDataModel(ShredderDataModel dataModel) {
		this.dataModel = dataModel;
	}

}
