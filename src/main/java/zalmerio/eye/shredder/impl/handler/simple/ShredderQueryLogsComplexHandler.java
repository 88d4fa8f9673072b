/*
 * Builds one computation function for a complex query and merges the per-log function results into
 * a logs-level model. init creates a SearchDataRequest from the time filter and then creates and
 * initialises the function. When the function does not handle time itself and results are split
 * per log, init wraps it in an over-time cache. It stores the function in the logs model, keeps a
 * clone as a template, and reads the memory limits from configuration. merge either files each
 * log's function and index result under its source log, in split mode, or merges the function into
 * the single stored one. A function whose reported memory size is over its limit is saved through
 * ShredderReaderPersistency, and its reference is replaced by the saved metadata.
 */
package zalmerio.eye.shredder.impl.handler.simple;

import java.io.Serializable;

import zalmerio.config.Configuration;
import zalmerio.eye.data.consumers.commons.RepositoryReaderTimeFilter;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.SearchComputationHelper;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.SearchCacheOverTimeComputationFunction;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.shredder.conf.query.simple.ShredderQueryComplexQueryInfo;
import zalmerio.eye.shredder.impl.handler.ShredderHandlerHelper;
import zalmerio.eye.shredder.impl.handler.ShredderHandlerResponseType;
import zalmerio.eye.shredder.impl.handler.global.ShredderDataLogsModel;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandler;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandlerFiniliazeRequest;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandlerFiniliazeResponse;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandlerInitRequest;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandlerMergeRequest;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandlerMergeResponse;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.shredder.impl.handler.models.complex.ShredderDataComplexFunctionModel;
import zalmerio.eye.shredder.impl.handler.models.complex.ShredderDataComplexFunctionMultiModel;
import zalmerio.eye.shredder.impl.handler.models.complex.ShredderDataComplexFunctionMultiResult;
import zalmerio.eye.shredder.impl.handler.models.complex.ShredderDataComplexFunctionResult;
import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataIndexResult;
import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataMultiIndexResult;
import zalmerio.eye.shredder.impl.readers.persistency.ShredderReaderPersistency;
import zalmerio.eye.shredder.impl.readers.persistency.ShredderReaderPersistencyMeta;
import zalmerio.eye.shredder.impl.readers.persistency.ShredderReaderPersistencySaveDataRequest;

public class ShredderQueryLogsComplexHandler extends ShredderQueryLogsHandler {

	protected ShredderQueryComplexQueryInfo complexInfo=null;
	
	/**
	 * Template that merge clones to rebuild a function from saved state; stays null if no function
	 * was created or cloning throws CloneNotSupportedException.
	 */
	protected SearchDataComputationFunction reuseFunc=null;
	protected SearchDataRequest searchDataRequest=null;
	
	/**
	 * Limit for the single merged function, compared with getMemorySize(); read from
	 * shredder.reader.complex.maxMemory, default 10485760.
	 */
	protected long maxMemory=-1;
	/**
	 * Limit per log, read only in split mode and otherwise left at -1; only split-mode merges pass
	 * a non-null multi result to optimizeModelMemory.
	 */
	protected long logMaxMemory=-1;
	/**
	 * True when the function does not handle time and results are not split; then init adds no
	 * cache wrapper, and merge unwraps incoming cache functions to their merge-cache function.
	 */
	protected boolean useMergeOnly=false;
	
	public void init(ShredderQueryLogsHandlerInitRequest request) {
		super.init(request);
		if (queryInfo instanceof ShredderQueryComplexQueryInfo)  {
			complexInfo=(ShredderQueryComplexQueryInfo)queryInfo;
			ComputationComplexQuery computationQuery = complexInfo.getComputationQuery();
			SearchDataResult dataResult = new SearchDataResult();
			searchDataRequest = new SearchDataRequest();
			
			RepositoryReaderTimeFilter timeFilter = request.getTimeFilter();
			if (timeFilter!=null) {
				searchDataRequest.setStartTime(timeFilter.getMinTime());
				searchDataRequest.setEndTime(timeFilter.getMaxTime());
				searchDataRequest.setStep(timeFilter.getStep());
			}
			
			dataResult.setRequest(searchDataRequest);
			SearchDataComputationFunction function = SearchComputationHelper.createFunction(computationQuery, null, dataResult,-1, null);
			if (function!=null) {
				function.init();
				useMergeOnly=!function.isHandleOverTime() && !request.isSplitToMultiResults();
				// Given useMergeOnly's definition, this holds exactly when the function does not
				// handle time and results are split per log.
				if (!function.isHandleOverTime() && !useMergeOnly) {
					SearchCacheOverTimeComputationFunction	cacheFunc=new SearchCacheOverTimeComputationFunction();
					cacheFunc.setDelegateFunction(function);
					cacheFunc.setDataResult(dataResult);
					// external step is only applied for steps below five minutes
					if (timeFilter!=null && timeFilter.getStep()>0 && timeFilter.getStep()<ShredderHandlerHelper.MIN_CACHE_TIME_STEP) {
						cacheFunc.setExternalStep(timeFilter.getStep());
					}
					// The cache is set up only after its delegate, data result and step are in
					// place.
					cacheFunc.initCache();
					function=cacheFunc;
				}
				ShredderDataLogsModel logsModel = getOrCreateLogsModel();
				ShredderDataComplexFunctionModel model=(ShredderDataComplexFunctionModel)logsModel.getLogsModel();
				model.getFunctionResult().setComputationFunction(function);
				// A full result is claimed only when results are not split per log.
				model.getFunctionResult().setFullResult(!initRequest.isSplitToMultiResults());
				try {
					// The clone is taken after any cache wrapping, so merge rebuilds functions of
					// the same wrapped shape.
					reuseFunc=(SearchDataComputationFunction)function.clone();
				} catch (CloneNotSupportedException ce) {
					//Ignore
				}
				
			}	
			// Read even when no function was created.
			maxMemory = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("shredder.reader.complex.maxMemory", 10485760L);
			if (initRequest.isSplitToMultiResults()) {
				logMaxMemory =  Configuration.getInstance().getPropertiesManager().getPropertyAsLong("shredder.reader.complex.log.maxMemory", 10485760L);
			}
		}
	}

	@Override
	protected ShredderDataModel createHandlerModel() {
		return new ShredderDataComplexFunctionMultiModel();
	}
	
	@Override
	public ShredderQueryLogsHandlerMergeResponse merge(ShredderQueryLogsHandlerMergeRequest request) throws Exception {
		long start=System.currentTimeMillis();
		ShredderDataLogsModel logsModel = getOrCreateLogsModel();
		ShredderDataComplexFunctionMultiModel model=(ShredderDataComplexFunctionMultiModel)logsModel.getLogsModel();
		
		ShredderDataMultiIndexResult indexResult=(ShredderDataMultiIndexResult)model.getIndexResult();
		if (indexResult==null) {
			indexResult=new ShredderDataMultiIndexResult();
			model.setIndexResult(indexResult);
		}
		
		ShredderQueryLogsHandlerMergeResponse response=new ShredderQueryLogsHandlerMergeResponse(ShredderHandlerResponseType.SUCCESS);
		ShredderDataModel dataModel = request.getDataModel();
		if (dataModel instanceof ShredderDataComplexFunctionModel) {
			ShredderDataComplexFunctionModel complexResultModel=(ShredderDataComplexFunctionModel)dataModel;
			
			ShredderDataIndexResult indexResult1 = complexResultModel.getIndexResult();
			if (indexResult1!=null) {
				// Each log's index result is stored under its source log rather than added into a
				// total.
				indexResult.addSourceToIndex(request.getSourceLog(), indexResult1);
			}
			
			ShredderDataComplexFunctionResult functionResult	=complexResultModel.getFunctionResult();
			if (initRequest.isSplitToMultiResults()) {
				ShredderDataComplexFunctionMultiResult multiResult=(ShredderDataComplexFunctionMultiResult)model.getFunctionResult();
				// Large functions are saved to persistency before the result is filed under its
				// source log.
				optimizeModelMemory(multiResult, functionResult);
				multiResult.addSourceToFunction(request.getSourceLog(), functionResult);
				multiResult.setFullResult(false);
			} else {
				Serializable funcSer	=functionResult.getFuncSer();
				SearchDataComputationFunction mergeFunc=null;
				// An offloaded result carries only its saved state, so a fresh clone of the
				// template is filled from it; otherwise the live function is used as it is.
				if (reuseFunc!=null && funcSer!=null) {
					mergeFunc = (SearchDataComputationFunction)reuseFunc.clone();
					mergeFunc.updateFromFunctionSerialiaze(funcSer);
				} else if (complexResultModel.getFunctionResult().getComputationFunction()!=null) {
					mergeFunc=complexResultModel.getFunctionResult().getComputationFunction();
				}
				if (mergeFunc!=null) {
					SearchDataComputationFunction computationFunction = model.getFunctionResult().getComputationFunction();
					if (computationFunction!=null) {
						// In merge-only mode, an incoming cache wrapper is swapped for its
						// merge-cache function before merging.
						if (useMergeOnly) {
							if (mergeFunc instanceof SearchCacheOverTimeComputationFunction) {
								SearchCacheOverTimeComputationFunction overTimeComputationFunction=(SearchCacheOverTimeComputationFunction)mergeFunc;
								mergeFunc = overTimeComputationFunction.getMergeCacheFunction();
							}
						}
						computationFunction.mergeFunction(mergeFunc);
					}
				}
			}
		}
	
		// Log info and reading time are merged for every request, including ones whose model is
		// not a complex function model.
		mergeLogInfo(request);
		response.setDataModel(logsModel);
		long	diff	=System.currentTimeMillis()-start;
		logsModel.getOrCreateReadingInfo().appendTotalReadingTime(diff);
		
		return response;
	}
	
	
	/**
	 * Passing a non-null multi result selects logMaxMemory, and null selects maxMemory; a negative
	 * memory size is never offloaded. With the default 10485760, a function reporting 10485761 is
	 * saved and dropped from memory. A failed save is logged and the function stays in memory.
	 */
	protected void optimizeModelMemory(ShredderDataComplexFunctionMultiResult multiResult, ShredderDataComplexFunctionResult functionResult) {
		if (functionResult!=null && functionResult.getComputationFunction()!=null) {
			long limitMemory=maxMemory;
			if (multiResult!=null) {
				limitMemory=logMaxMemory;
			}
			long memorySize=functionResult.getComputationFunction().getMemorySize();
			if (memorySize>=0 && memorySize>limitMemory) {
				try {
					ShredderReaderPersistency persistency=ShredderReaderPersistency.getInstance();
					Serializable functionSerialiaze=functionResult.getComputationFunction().getFunctionSerialiaze();
					if (functionSerialiaze!=null) {
						ShredderReaderPersistencySaveDataRequest saveDataRequest=new ShredderReaderPersistencySaveDataRequest(functionSerialiaze);
						ShredderReaderPersistencyMeta shredderReaderPersistencyMeta = persistency.saveData(saveDataRequest);
						if (shredderReaderPersistencyMeta!=null) {
							// Once the function reference is cleared, merge can rebuild it only
							// from this metadata through reuseFunc.
							functionResult.setFuncSer(shredderReaderPersistencyMeta);
							functionResult.setComputationFunction(null);
						}
					}
				} catch (Exception e) {
					log.error("Failed to optimize data memory for "+getQueryInfo(), e);
				}
				
			}
		}
	}
	
	@Override
	public ShredderQueryLogsHandlerFiniliazeResponse finiliazeModel(ShredderQueryLogsHandlerFiniliazeRequest request)
			throws Exception {
		// Only unsplit results are offloaded here, since in that mode all logs were merged into
		// this one function.
		ShredderQueryLogsHandlerFiniliazeResponse response = super.finiliazeModel(request);
		if (this.model!=null && !initRequest.isSplitToMultiResults()) {
			ShredderDataLogsModel logsModel = getModel();
			if (logsModel!=null) {
				ShredderDataComplexFunctionMultiModel model=(ShredderDataComplexFunctionMultiModel)logsModel.getLogsModel();
				ShredderDataComplexFunctionResult functionResult	=model.getFunctionResult();
				optimizeModelMemory(null, functionResult);
			}
		}
		
		return response;
	}
	
}
