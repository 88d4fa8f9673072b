/*
 * Base for handlers that combine data models from several logs into one ShredderDataLogsModel.
 * Callers run init, then merge for each log, then finiliazeModel; the defaults only store the init
 * request and return shared success responses. The logs model is built lazily by
 * getOrCreateLogsModel, which wraps the subclass's createHandlerModel result. mergeLogInfo records
 * each log's info and merges its reading info into that model.
 */
package zalmerio.eye.shredder.impl.handler.global;

import org.apache.log4j.Logger;

import zalmerio.eye.shredder.conf.query.ShredderQueryInfo;
import zalmerio.eye.shredder.impl.handler.ShredderHandlerResponseType;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;

/**
 * The commond interface for handling data info models for multiple logs
 */
public abstract class ShredderQueryLogsHandler {
	/**
	 * Constant return value for success merging
	 */
	public static final ShredderQueryLogsHandlerMergeResponse SUCCESS_MERGE_RESPONSE = new ShredderQueryLogsHandlerMergeResponse(ShredderHandlerResponseType.SUCCESS);
	
	/**
	 * Constant return value for success model finializing
	 */
	public static final ShredderQueryLogsHandlerFiniliazeResponse SUCCESS_FINILIAZE_RESPONSE = new ShredderQueryLogsHandlerFiniliazeResponse(ShredderHandlerResponseType.SUCCESS);
	
	
	/**
	 * Logger
	 */
	protected Logger log = Logger.getLogger( getClass() );
	
	
	/**
	 * Handled query info
	 */
	protected ShredderQueryInfo queryInfo = null;
	
	/**
	 * Null until getOrCreateLogsModel or setModel runs, so getModel may return null.
	 */
	protected ShredderDataLogsModel model = null;
	
	protected ShredderQueryLogsHandlerInitRequest initRequest = null;
	
	public ShredderQueryLogsHandler() {
	}
	
	public ShredderQueryInfo getQueryInfo() {
		return queryInfo;
	}

	public void setQueryInfo(ShredderQueryInfo queryInfo) {
		this.queryInfo = queryInfo;
	}
	
	public void init( ShredderQueryLogsHandlerInitRequest request ) {
		initRequest = request;
	}
	
	public ShredderQueryLogsHandlerMergeResponse merge( ShredderQueryLogsHandlerMergeRequest request ) throws Exception {
		return SUCCESS_MERGE_RESPONSE;
	}

	
	public ShredderQueryLogsHandlerFiniliazeResponse finiliazeModel( ShredderQueryLogsHandlerFiniliazeRequest request ) throws Exception {
		return SUCCESS_FINILIAZE_RESPONSE;
	}
	
	public ShredderDataLogsModel getModel() {
		return model;
	}

	public void setModel(ShredderDataLogsModel model) {
		this.model = model;
	}
	
	protected ShredderDataLogsModel getOrCreateLogsModel(){
		if( model == null ){
			model = createLogsModel();
		}
        return model;
	}

	/**
	 * Overwrites the model field even when one already exists; only getOrCreateLogsModel keeps an
	 * existing model.
	 */
	protected ShredderDataLogsModel createLogsModel(){
		model = new ShredderDataLogsModel();
		model.setLogsModel( createHandlerModel() );
        return model;
	}

	protected abstract ShredderDataModel createHandlerModel();
	
	/**
	 * Keys each info by its own logId, so a second info with the same id replaces the first.
	 * Reading info is merged only when the request's data model carries it.
	 */
	protected void mergeLogInfo( ShredderQueryLogsHandlerMergeRequest request ) throws Exception{
		ShredderDataLogsModel model = getOrCreateLogsModel();
		ShredderDataLogModelInfo sourceInfo = request.getSourceInfo();
		if( sourceInfo != null ){
			model.addLogInfo( sourceInfo.logId, sourceInfo );
		}
		ShredderDataModel dataModel = request.getDataModel();
		if( model != null && dataModel != null && dataModel.getReadingInfo() != null ){
			model.getOrCreateReadingInfo().merge( dataModel.getReadingInfo() );
		}
	}
}
