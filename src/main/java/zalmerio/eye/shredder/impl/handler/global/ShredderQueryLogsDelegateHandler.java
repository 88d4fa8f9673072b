/*
 * Wraps another logs handler, chosen from the query info's delegate info, and forwards model
 * access, merging and finalizing to it. init must run first: it calls the base init, then builds
 * the delegate through the factory and initializes it with the same request object. Without a
 * delegate, merge returns the shared success response and finalizing falls back to the base class.
 */
package zalmerio.eye.shredder.impl.handler.global;

import zalmerio.eye.shredder.conf.query.ShredderQueryInfo;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerFactory;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;

/**
 * Query Logs handler that delegate merging data models to the handler
 * described in {@link ShredderQueryInfo#delegateInfo} property
 */
public class ShredderQueryLogsDelegateHandler extends ShredderQueryLogsHandler {

	/**
	 * Stays null when there is no query info, no delegate info, or the factory returns null; every
	 * override checks it before forwarding.
	 */
	protected ShredderQueryLogsHandler delegateHandler = null; 
	
	@Override
	public void init(ShredderQueryLogsHandlerInitRequest request) {
		super.init(request);
		if( queryInfo != null && queryInfo.getDelegateInfo() != null ){
			delegateHandler = createHandler( queryInfo.getDelegateInfo(), request );
		}
	}
	
	protected ShredderQueryLogsHandler createHandler( ShredderQueryInfo info,  ShredderQueryLogsHandlerInitRequest request ){
		ShredderQueryLogsHandler handler = ShredderQueryInfoHandlerFactory.createShredderQueryLogsHandler( info );
		if( handler != null ){
			new ShredderQueryLogsHandlerInitRequest();
			handler.init( request );
			return handler;
		}
		return null;
	}	
	
	@Override
	public ShredderDataLogsModel getModel() {
		return delegateHandler == null ? super.getModel() : delegateHandler.getModel(); 
	}
	
	@Override
	public ShredderQueryLogsHandlerMergeResponse merge(
			ShredderQueryLogsHandlerMergeRequest request) throws Exception {
		
		if( delegateHandler != null ){
			return delegateHandler.merge(request);
		}
		return SUCCESS_MERGE_RESPONSE;
	}
	
	@Override
	public ShredderQueryLogsHandlerFiniliazeResponse finiliazeModel(
			ShredderQueryLogsHandlerFiniliazeRequest request) throws Exception {
		
		if( delegateHandler != null ){
			return delegateHandler.finiliazeModel(request);
		}
		return super.finiliazeModel(request);
	}

	@Override
	protected ShredderDataModel createHandlerModel() {
		// Returns null because this handler keeps no inner model of its own, so a logs model
		// created by the base class here would hold a null inner model.
		return null;
	}
}
