/*
 * Handler that does no work of its own in handle and forwards merging and timing queries to a
 * second handler built from the query info's delegate info. The delegate exists only after init
 * has run with a query info that carries delegate info. Until then, merge reports plain success
 * and every timing getter returns -1.
 */
package zalmerio.eye.shredder.impl.handler;

import zalmerio.eye.shredder.conf.query.ShredderQueryInfo;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandlerInitRequest;

public class ShredderQueryInfoDelegateHandler extends ShredderQueryInfoHandler {

	protected ShredderQueryInfoHandler delegateHandler = null;
	
	@Override
	public void init(ShredderQueryInfoHandlerInitRequest request) {
		
		super.init(request);
		
		if(queryInfo != null && queryInfo.getDelegateInfo() != null) {
			// The factory picks the delegate's class from the delegate info.
			delegateHandler = createHandler(queryInfo.getDelegateInfo(), request);
		}

	}

	@Override
	public ShredderQueryInfoHandlerExecuteResponse handle(ShredderQueryInfoHandlerExecuteRequest request) throws Exception {

		// Always signals success and asks the caller to proceed, whatever the request holds.
		return new ShredderQueryInfoHandlerExecuteResponse(ShredderHandlerResponseType.SUCCESS_AND_PROCEED);
	}
	
	protected ShredderQueryInfoHandler createHandler(ShredderQueryInfo info, ShredderQueryInfoHandlerInitRequest request) {
		
		ShredderQueryInfoHandler handler = ShredderQueryInfoHandlerFactory.createShredderQueryInfoHandler(info);
		
		if(handler != null) {
			ShredderQueryLogsHandlerInitRequest initRequest = new ShredderQueryLogsHandlerInitRequest();
			// The delegate is initialised with the outer init request unchanged.
			handler.init(request);
			return handler;
		}
		
		return null;
	}

	@Override
	public ShredderQueryInfoHandlerMergeResponse merge(ShredderQueryInfoHandlerMergeRequest request) throws Exception {
	
		if(delegateHandler != null) {
			return delegateHandler.merge(request); 
		}
		
		return SUCCESS_MERGE_RESPONSE;
	}
	
	@Override
	public long getTotalTime() {
		if(delegateHandler == null) {
			// -1 marks that no delegate exists, which keeps it apart from a measured time of zero.
			return -1;
		}
		
		return delegateHandler.getTotalTime();
	}

	@Override
	public long getFromBytesTime() {
		if(delegateHandler == null) {
			return -1;
		}
		
		return delegateHandler.getFromBytesTime();
	}

	@Override
	public long getMergeTime() {
		if(delegateHandler == null) {
			return -1;
		}
		
		return delegateHandler.getMergeTime();
	}

	@Override
	public long getUpdateBytesTime() {
		if(delegateHandler == null) {
			return -1;
		}
		
		return delegateHandler.getUpdateBytesTime();
	}
	
}
