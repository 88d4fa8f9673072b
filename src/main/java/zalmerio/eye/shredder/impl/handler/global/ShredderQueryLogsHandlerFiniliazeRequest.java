package zalmerio.eye.shredder.impl.handler.global;

import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;

/**
 * Query logs handler finiliazing  request object
 * @see ShredderQueryLogsHandler#finiliazeModel(ShredderQueryLogsHandlerFiniliazeRequest)
 */
public class ShredderQueryLogsHandlerFiniliazeRequest implements Cloneable{
	/**
	 * Starts as null unless it is passed to the constructor or the setter.
	 */
	protected ShredderDataModel dataModel = null;
	
	public ShredderQueryLogsHandlerFiniliazeRequest() {
	}
	
	public ShredderQueryLogsHandlerFiniliazeRequest( ShredderDataModel dataModel ) {
		this.dataModel = dataModel;
	}

	/**
	 * Get data model
	 * @see ShredderQueryLogsHandlerFiniliazeRequest#dataModel
	 * @return Data model
	 */
	public ShredderDataModel getDataModel() {
		return dataModel;
	}

	/**
	 * Set data model
	 *
	 * @see ShredderQueryLogsHandlerFiniliazeRequest#dataModel
	 * @param dataModel Data model
	 */
	public void setDataModel(ShredderDataModel dataModel) {
		this.dataModel = dataModel;
	}
}
