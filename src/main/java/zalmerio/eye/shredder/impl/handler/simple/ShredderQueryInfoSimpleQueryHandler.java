/*
 * Forwards the index results of simple search models along the handler chain and builds them up
 * across merges into one simple search model. init keeps the query info only when it is a simple
 * query info, and without it handle returns the no-result response. handle creates the model once,
 * copies in the index results model of any incoming simple search model, and passes the same model
 * on with a proceed status. merge folds an incoming index result or referenced index data into the
 * model's index results model. doFinal returns the model with the repository key and type from the
 * query info.
 */
package zalmerio.eye.shredder.impl.handler.simple;

import zalmerio.eye.shredder.conf.query.simple.ShredderQuerySimpleQueryInfo;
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
 * Collects index results of simple search models and returns them together with the
 * data repository key and type of the query.
 *
 */
public class ShredderQueryInfoSimpleQueryHandler extends ShredderQueryInfoHandler{
	protected ShredderQuerySimpleQueryInfo simpleQueryInfo = null;
	/**
	 * One model reused across handle and merge calls; its index results model is what merge
	 * accumulates into.
	 */
	protected ShredderDataSimpleSearchModel model = null;
	
	@Override
	public void init( ShredderQueryInfoHandlerInitRequest request ){
		super.init(request);
		if( queryInfo instanceof ShredderQuerySimpleQueryInfo ){
			simpleQueryInfo = (ShredderQuerySimpleQueryInfo) queryInfo;
		}
	}
	
	@Override
	public ShredderQueryInfoHandlerExecuteResponse handle( ShredderQueryInfoHandlerExecuteRequest request ) throws Exception {
		if( this.simpleQueryInfo == null ){
			return NO_RESULT_EXECUTE_RESPONSE;//Invalid QueryInfo
		}
		// Created once per handler, so repeated handle calls update and forward the same object.
		if( model == null ){
			model = new ShredderDataSimpleSearchModel();
		}
		
		ShredderDataModel dataModel = request.getDataModel();
		if( dataModel  instanceof ShredderDataSimpleSearchModel ){
			ShredderDataSimpleSearchModel queryModel = (ShredderDataSimpleSearchModel) dataModel;
			ShredderDataIndexResultsModel indexResultsModel = queryModel.getIndexResultsModel();
			// Replaces the model's index results model by reference; a missing one keeps the
			// previous value.
			if( indexResultsModel != null ){
				this.model.setIndexResultsModel(indexResultsModel);
			}
		}
		
		ShredderQueryInfoHandlerExecuteResponse response = new ShredderQueryInfoHandlerExecuteResponse(ShredderHandlerResponseType.SUCCESS_AND_PROCEED);
		response.setDataModel(this.model);
		
		return response;
	}

	@Override
	public ShredderQueryInfoHandlerFinalResponse doFinal( ShredderQueryInfoHandlerFinalRequest request ) throws Exception {
		ShredderQueryInfoHandlerFinalResponse response = new ShredderQueryInfoHandlerFinalResponse(ShredderHandlerResponseType.SUCCESS);

		// The model is null only if neither handle (past the info check) nor merge ran, leaving a
		// success response with no model or repository details.
		if( model != null ){
			response.setDataModel(model);
			response.setRepositoryKey(simpleQueryInfo.getDataRepositoryKey());
			response.setRepositoryType(simpleQueryInfo.getDataRepositoryType());
		}
		
		return response;
	}
	
	@Override
	public ShredderQueryInfoHandlerMergeResponse merge( ShredderQueryInfoHandlerMergeRequest request ) throws Exception {
		if( this.model == null ){
			this.model = new ShredderDataSimpleSearchModel ();
		}
		
		ShredderQueryInfoHandlerMergeResponse response = new ShredderQueryInfoHandlerMergeResponse(ShredderHandlerResponseType.SUCCESS);
		
		//Runtime model	
		ShredderDataModel dataModel = request.getDataModel();
		// A non-null model of any other type is ignored, and the accumulator is returned
		// unchanged.
		if( dataModel != null && dataModel instanceof ShredderDataSimpleSearchModel ){
			ShredderDataSimpleSearchModel simpleQueryModel = (ShredderDataSimpleSearchModel) dataModel;
			ShredderDataIndexResultsModel indexModel = simpleQueryModel.getIndexResultsModel();
			// A simple search model without index results counts as having no result, so nothing
			// is merged.
			ShredderDataIndexResult indexResult = indexModel == null? null : indexModel.getIndexResult();
			if( indexResult != null ){
				indexResult = indexResult.deepClone();
				// Used without a null check, so the accumulating model must already hold an index
				// results model here.
				ShredderDataIndexResultsModel currentIndexModel = this.model.getIndexResultsModel();
				// On the first merge an empty result is created so the cloned input is merged into
				// it through the same path as later merges.
				if( currentIndexModel.getIndexResult() == null ){
					//Has not been initialized yet
					ShredderDataIndexResult newIndexResult = new ShredderDataIndexResult();
					currentIndexModel.setIndexResult(newIndexResult);
				}
				
				if( currentIndexModel.getIndexResult() != null ){
					//Has already been initialized
					mergeIndexResults(request, currentIndexModel.getIndexResult(), indexResult);
				}else{
					//Just assign runtime index results model
					currentIndexModel.setIndexResult(indexResult);
				}
			}
		}else if( dataModel == null && request.getDataRef() != null ){
			//Index data is referenced, merge it with current accumulating index 
			ShredderDataIndexResultsModel currentIndexModel = this.model.getIndexResultsModel();
			// Referenced data also needs a non-null accumulating result before the inherited
			// helper merges into it.
			if( currentIndexModel.getIndexResult() == null ){
				//Has not been initialized yet
				ShredderDataIndexResult newIndexResult = new ShredderDataIndexResult();
				currentIndexModel.setIndexResult(newIndexResult);
			}
			mergeILastIndexDataRefs(request, currentIndexModel.getIndexResult());
		}
		
		//Response model contains accumulative results
		response.setDataModel(this.model);
		
		// The response holds this same model object, so clean acts on what was just returned; the
		// model field stays set for any later call.
		if( request.isLastMerge() ){
			//"last" result is to be sent, so release the accumulative result used for merging
			this.model.clean();
		}
		
		return response;
	}
}
