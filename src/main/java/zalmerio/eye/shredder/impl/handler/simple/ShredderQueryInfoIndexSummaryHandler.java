/*
 * Passes an index results model along the handler chain and builds up index results across merges.
 * init keeps the query info only when it is an index summary info, and without it handle returns
 * the no-result response. handle takes the index results model carried by an incoming simple
 * search model, or an empty one, and forwards it with a proceed status. merge folds either an
 * attached index results model or referenced index data into the one model held in the model
 * field. doFinal returns that model with the repository key and type from the query info.
 */
package zalmerio.eye.shredder.impl.handler.simple;

import zalmerio.eye.shredder.conf.query.simple.ShredderQueryIndexSummaryInfo;
import zalmerio.eye.shredder.impl.handler.ShredderHandlerResponseType;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandler;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerExecuteRequest;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerExecuteResponse;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerFinalRequest;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerFinalResponse;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerInitRequest;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerMergeRequest;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerMergeResponse;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataSimpleSearchModel;
import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataIndexResult;
import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataIndexResultsModel;

/**
 * Handles invocation of QueryInfo
 *
 */
public class ShredderQueryInfoIndexSummaryHandler extends ShredderQueryInfoHandler{
	/**
	 * Set only by init when the query info has the index summary type; while null, handle produces
	 * no result.
	 */
	protected ShredderQueryIndexSummaryInfo indexInfo = null;
	/**
	 * Accumulating model shared by handle, merge and doFinal; handle may replace it with an
	 * incoming one, and merge creates it on first use.
	 */
	protected ShredderDataIndexResultsModel model = null;
	
	@Override
	public void init( ShredderQueryInfoHandlerInitRequest request ){
		super.init(request);
		// Any other query info type leaves indexInfo null, which handle treats as invalid.
		if( queryInfo instanceof ShredderQueryIndexSummaryInfo ){
			indexInfo = (ShredderQueryIndexSummaryInfo) queryInfo;
		}
	}
	
	@Override
	public ShredderQueryInfoHandlerExecuteResponse handle( ShredderQueryInfoHandlerExecuteRequest request ) throws Exception {
		if( this.indexInfo == null ){
			return NO_RESULT_EXECUTE_RESPONSE;//Invalid QueryInfo
		}
		
		ShredderDataModel dataModel = request.getDataModel();
		if( dataModel  instanceof ShredderDataSimpleSearchModel ){
			ShredderDataSimpleSearchModel queryModel = (ShredderDataSimpleSearchModel) dataModel;
			ShredderDataIndexResultsModel indexResultsModel = queryModel.getIndexResultsModel();
			// A missing index results model keeps whatever model an earlier call stored, instead
			// of clearing it.
			if( indexResultsModel != null ){
				this.model = indexResultsModel;
			}
		}

		// Ensures the response always carries a model, even when the input was not a simple search
		// model.
		if( model == null ){
			model = new ShredderDataIndexResultsModel();
		}
		
		ShredderQueryInfoHandlerExecuteResponse response = new ShredderQueryInfoHandlerExecuteResponse(ShredderHandlerResponseType.SUCCESS_AND_PROCEED);
		//Results are kept in the DataModel and passed on to the next step in the chain
		response.setDataModel(this.model); 
		
		return response;
	}

	@Override
	public ShredderQueryInfoHandlerFinalResponse doFinal( ShredderQueryInfoHandlerFinalRequest request ) throws Exception {
		ShredderQueryInfoHandlerFinalResponse response = new ShredderQueryInfoHandlerFinalResponse(ShredderHandlerResponseType.SUCCESS);

		// The model is null only if neither handle (past the info check) nor merge ran; the
		// response then has a success status but no model or repository details.
		if( model != null ){
			response.setDataModel(model);
			response.setRepositoryKey(indexInfo.getDataRepositoryKey());
			response.setRepositoryType(indexInfo.getDataRepositoryType());
		}
		
		return response;
	}
	
	@Override
	public ShredderQueryInfoHandlerMergeResponse merge( ShredderQueryInfoHandlerMergeRequest request ) throws Exception {
		if( this.model == null ){
			this.model = new ShredderDataIndexResultsModel ();
		}
		
		ShredderQueryInfoHandlerMergeResponse response = new ShredderQueryInfoHandlerMergeResponse(ShredderHandlerResponseType.SUCCESS);
		
		//Runtime model	
		ShredderDataModel dataModel = request.getDataModel();
		// Only an index results model is merged directly; a non-null model of any other type is
		// ignored and leaves the accumulator unchanged.
		if( dataModel != null && dataModel instanceof ShredderDataIndexResultsModel ){
			ShredderDataIndexResultsModel indexModel = (ShredderDataIndexResultsModel) dataModel;
			ShredderDataIndexResult indexResult = indexModel.getIndexResult();
			if( indexResult != null ){
				// The clone, not the request's own result object, is what gets merged into the
				// accumulator.
				indexResult = indexResult.deepClone();
				// On the first merge an empty result is created so the incoming result is merged
				// into it through the same path as later merges.
				if( this.model.getIndexResult() == null ){
					//Has not been initialized yet
					ShredderDataIndexResult newIndexResult = new ShredderDataIndexResult();
					this.model.setIndexResult(newIndexResult);
				}
				
				if( this.model.getIndexResult() != null ){
					//Has already been initialized
					mergeIndexResults(request, model.getIndexResult(), indexResult);
				}else{
					//Just assign runtime index results model
					this.model.setIndexResult(indexResult);
				}
			}
		}else if( dataModel == null && request.getDataRef() != null ){
			//Index data is referenced, merge it with current accumulating index 
			if( this.model.getIndexResult() == null ){
				//Has not been initialized yet
				ShredderDataIndexResult newIndexResult = new ShredderDataIndexResult();
				this.model.setIndexResult(newIndexResult);
			}
			// The inherited helper merges the referenced data into the accumulating result, which
			// the step above makes non-null.
			mergeILastIndexDataRefs(request, model.getIndexResult());
		}
		
		//Response model contains accumulative results
		response.setDataModel(this.model);
		
		// The response holds this same model object, so clean acts on the object just handed back;
		// the model field itself stays set.
		if( request.isLastMerge() ){
			//"last" result is to be sent, so release the accumulative result used for merging
			this.model.clean();
		}
		
		return response;
	}
}
