/*
 * Wraps another handler's merge step. The request goes to the delegate, and when the delegate's
 * model is a complex function model, its index result is set to null before the response goes
 * back. Without a delegate, the shared success response is returned and nothing is merged.
 */
package zalmerio.eye.shredder.impl.handler.monitor;

import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoDelegateHandler;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerMergeRequest;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerMergeResponse;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.shredder.impl.handler.models.complex.ShredderDataComplexFunctionModel;

public class ShredderQueryInfoComplexMonitorsHandler extends ShredderQueryInfoDelegateHandler {

	@Override
	public ShredderQueryInfoHandlerMergeResponse merge(ShredderQueryInfoHandlerMergeRequest request)
			throws Exception {
		if(delegateHandler != null) {
			ShredderQueryInfoHandlerMergeResponse response = delegateHandler.merge(request);
			ShredderDataModel dataModel = response.getDataModel();
			// A null model fails the instanceof test, so the response passes through unchanged.
			if(dataModel instanceof ShredderDataComplexFunctionModel) {
				((ShredderDataComplexFunctionModel)dataModel).setIndexResult(null);
			}
			return response;
		}
		else {
			return SUCCESS_MERGE_RESPONSE;	
		}		
	}
	
	
}
