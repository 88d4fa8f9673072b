/*
 * Merges per-log index results into one multi-index result held in the logs model. On the first
 * call, merge creates that multi result. It asks getShredderDataIndexResultsModel to pull an index
 * results model from the incoming data and adds that model's index result under the request's
 * source log. It then merges log info and adds the elapsed time to the reading info.
 */
package zalmerio.eye.shredder.impl.handler.simple;

import zalmerio.eye.shredder.impl.handler.ShredderHandlerResponseType;
import zalmerio.eye.shredder.impl.handler.global.ShredderDataLogsModel;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandler;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandlerInitRequest;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandlerMergeRequest;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandlerMergeResponse;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataIndexResult;
import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataIndexResultsModel;
import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataMultiIndexResult;

public  class ShredderQueryLogsSimpleSearchHandler extends ShredderQueryLogsHandler {


	public void init(ShredderQueryLogsHandlerInitRequest request) {
		super.init(request);
		
	}

	@Override
	protected ShredderDataModel createHandlerModel() {
		// merge casts the logs model back to this type, so subclasses that change it must also
		// override merge.
		return new ShredderDataIndexResultsModel();
	}

	@Override
	public ShredderQueryLogsHandlerMergeResponse merge(ShredderQueryLogsHandlerMergeRequest request) throws Exception {
		long start=System.currentTimeMillis();
		ShredderDataLogsModel logsModel = getOrCreateLogsModel();
		ShredderDataIndexResultsModel model=(ShredderDataIndexResultsModel)logsModel.getLogsModel();
		ShredderDataMultiIndexResult indexResult=(ShredderDataMultiIndexResult)model.getIndexResult();
		if (indexResult==null) {
			indexResult=new ShredderDataMultiIndexResult();
			model.setIndexResult(indexResult);
		}
		ShredderQueryLogsHandlerMergeResponse response=new ShredderQueryLogsHandlerMergeResponse(ShredderHandlerResponseType.SUCCESS);
		// Subclasses change only how the index results model is pulled from the request.
		updateDataIndexResultsModel(request, indexResult);
		mergeLogInfo(request);
		response.setDataModel(logsModel);
		long	diff	=System.currentTimeMillis()-start;
		logsModel.getOrCreateReadingInfo().appendTotalReadingTime(diff);
		return response;
	}

	
	protected void updateDataIndexResultsModel(ShredderQueryLogsHandlerMergeRequest request, ShredderDataMultiIndexResult indexResult) {
		ShredderDataModel dataModel = request.getDataModel();
		ShredderDataIndexResultsModel indexResultModel=getShredderDataIndexResultsModel(dataModel);
		if (indexResultModel!=null) {
			ShredderDataIndexResult indexResult1 = indexResultModel.getIndexResult();
			if (indexResult1!=null) {
				indexResult.addSourceToIndex(request.getSourceLog(), indexResult1);
			}
		}
	}
	
	/**
	 * Returns null for any other model type, so such requests only merge log info.
	 */
	protected ShredderDataIndexResultsModel getShredderDataIndexResultsModel(ShredderDataModel dataModel) {
		if (dataModel instanceof ShredderDataIndexResultsModel) {
			return (ShredderDataIndexResultsModel)dataModel;
		}
		return null;
	}
	
}
