/*
 * Abstract base for handlers that process one shredder query. Subclasses implement handle, while
 * init does nothing and doFinal and merge return the shared success responses by default. The
 * class also merges time-bucketed index results: the second result is re-bucketed to the request's
 * step and folded into the first. It converts data models to and from a serialized bytes form
 * through ShredderHandlerHelper. The timing fields are only stored and exposed here; they are set
 * through the setters.
 */
package zalmerio.eye.shredder.impl.handler;

import java.util.Calendar;

import org.apache.log4j.Logger;

import zalmerio.eye.data.consumers.DataConsumerRef;
import zalmerio.eye.shredder.conf.query.ShredderQueryInfo;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataBytesModel;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataIndexResult;
import zalmerio.eye.util.DateUtil;

public abstract class ShredderQueryInfoHandler {

	/**
	 * Shared instances reused by handlers instead of allocating a response per call; their setters
	 * change them in place for every holder.
	 */
	public static final ShredderQueryInfoHandlerExecuteResponse SUCCESS_EXECUTE_RESPONSE = new ShredderQueryInfoHandlerExecuteResponse(ShredderHandlerResponseType.SUCCESS);
	public static final ShredderQueryInfoHandlerExecuteResponse SUCCESS_AND_PROCEED = new ShredderQueryInfoHandlerExecuteResponse(ShredderHandlerResponseType.SUCCESS_AND_PROCEED);
	public static final ShredderQueryInfoHandlerExecuteResponse ERROR_EXECUTE_RESPONSE = new ShredderQueryInfoHandlerExecuteResponse(ShredderHandlerResponseType.ERROR);
	public static final ShredderQueryInfoHandlerExecuteResponse NO_RESULT_EXECUTE_RESPONSE = new ShredderQueryInfoHandlerExecuteResponse(ShredderHandlerResponseType.NO_RESULT);
	
	public static final ShredderQueryInfoHandlerFinalResponse SUCCESS_FINAL_RESPONSE = new ShredderQueryInfoHandlerFinalResponse(ShredderHandlerResponseType.SUCCESS);
	
	public static final ShredderQueryInfoHandlerMergeResponse SUCCESS_MERGE_RESPONSE = new ShredderQueryInfoHandlerMergeResponse(ShredderHandlerResponseType.SUCCESS);
	
	protected Logger log = Logger.getLogger(getClass());
	
	protected ShredderQueryInfo queryInfo = null;
	
	/**
	 * Created lazily by upateIndexResultWithStep and reused for later step calculations on this
	 * handler.
	 */
	protected Calendar cal = null;
	
	protected long totalTime = 0;
	protected long fromBytesTime = 0;
	protected long updateBytesTime = 0;
	protected long mergeTime = 0; 
	
	public ShredderQueryInfo getQueryInfo() {
		return queryInfo;
	}

	public void setQueryInfo(ShredderQueryInfo queryInfo) {
		this.queryInfo = queryInfo;
	}

	public void init(ShredderQueryInfoHandlerInitRequest request) {}
	
	public abstract ShredderQueryInfoHandlerExecuteResponse handle(ShredderQueryInfoHandlerExecuteRequest request) throws Exception;
	
	public ShredderQueryInfoHandlerFinalResponse doFinal(ShredderQueryInfoHandlerFinalRequest request) throws Exception {
		
		return SUCCESS_FINAL_RESPONSE;
	}

	public ShredderQueryInfoHandlerMergeResponse merge(ShredderQueryInfoHandlerMergeRequest request) throws Exception {

		return SUCCESS_MERGE_RESPONSE;
	}
	
	/**
	 * indexResult1 is modified in place and returned; if either input is null, the other one is
	 * returned unchanged.
	 */
	protected ShredderDataIndexResult mergeIndexResults(ShredderQueryInfoHandlerMergeRequest request, ShredderDataIndexResult indexResult1, ShredderDataIndexResult indexResult2) throws Exception {
		
		if(indexResult1 == null) {
			return indexResult2;
		}
		
		if(indexResult2 == null) {
			return indexResult1;
		}
		
		long step = 0;
		long startTime = -1;
		
		// A step is set only when the filter query has a positive step; otherwise step stays 0 and
		// the second result is merged without re-bucketing.
		if(request.getFilterQuery() != null && request.getFilterQuery().getStep() > 0) {
			
			step = request.getFilterQuery().getStep();
			startTime = request.getFilterQuery().getMinTime();

			if(startTime > 0) {
				
				// isChangeIndexStep is true by default, so with a positive min time the step is
				// recomputed by DateUtil from the min and max times; a non-positive min time keeps
				// the filter's step.
				if(isChangeIndexStep() || step <= 0) {
					step = DateUtil.getDataSteps(startTime, request.getFilterQuery().getMaxTime());
				}
			}
		}
		
		// A first result without a step takes the filter query's own step, not the recomputed
		// value.
		if(step > 0 && indexResult1.getStep() == 0) {
			indexResult1.setStep(request.getFilterQuery().getStep());
		}
		
		// Overtime sub-results are re-bucketed and added one by one; a result without them is
		// re-bucketed as a whole and folded into indexResult1.
		if(indexResult2.getOvertimesResults() != null) {
			
			for(ShredderDataIndexResult overtimesResult : indexResult2.getOvertimesResults()) {
				indexResult1.addOvertimeResult(upateIndexResultWithStep(step, startTime, overtimesResult), true);
			}
		} else {
			indexResult1.updateWithResult(upateIndexResultWithStep(step, startTime, indexResult2));
		}

		// The request's consumer reference keys are recorded on the merged result after the data
		// merge.
		mergeILastIndexDataRefs(request, indexResult1); 
		
		return indexResult1;
	}
	
	protected boolean isChangeIndexStep() {
		return true;
	}
	
	protected ShredderDataIndexResult upateIndexResultWithStep(long step, long startTime, ShredderDataIndexResult indexResult) throws Exception {
		
		// Only a result with a finer step than the target changes: with a step of 3,600,000 ms and
		// a computed start T, the clone covers T to T + 3,600,000. Cloning leaves the caller's
		// object as it was.
		if(step > 0 && indexResult.getStep() < step) {
			
			if(cal == null) {
				cal = Calendar.getInstance();
			}
			
			indexResult = indexResult.clone();
			long newTime = DateUtil.getStartTimeByStep(startTime, indexResult.getStartTime(), step, cal, null);
			indexResult.setStartTime(newTime);
			indexResult.setEndTime(newTime + step);
			indexResult.setStep(step);
		}
		
		return indexResult;
	}
	
	protected void mergeILastIndexDataRefs(ShredderQueryInfoHandlerMergeRequest request, ShredderDataIndexResult indexResult1) throws Exception {
		
		if(indexResult1 == null) {
			return;
		}
		
		DataConsumerRef dataRef = request.getDataRef();

		// Without a data reference, the result's refs are left as they are.
		if(dataRef != null) {
			indexResult1.updateRefs(dataRef.getStartDataRefKey(), dataRef.getLastDataRefKey());
		}
	}
	
	/**
	 * Wraps the serialized model in a ShredderDataBytesModel together with the compress flag, so
	 * fromBytesModel can decode it later; null stays null.
	 */
	protected ShredderDataModel toBytesModel(ShredderDataModel model, boolean compress) throws Exception {
		
		if(model == null) {
			return null;
		}
		
		final byte[] bytes = ShredderHandlerHelper.convertToBytes(model, compress);
		
		if(bytes != null) {
			return new ShredderDataBytesModel(bytes, compress);
		}
		
		return model;
	}
	
	protected ShredderDataModel fromBytesModel(ShredderDataModel model, boolean keyResultTemp) throws Exception {
		
		if(model == null) {
			return null;
		}
		
		if(model instanceof ShredderDataBytesModel) {
			
			final ShredderDataBytesModel bytesModel = (ShredderDataBytesModel)model;
			ShredderDataModel result = null;
			
			// A decoded model already cached on the wrapper is reused, which skips
			// deserialization.
			if(bytesModel.getTempDataModel() != null) {
				result = bytesModel.getTempDataModel();
			} else {
				result = (ShredderDataModel)ShredderHandlerHelper.convertToSerialize(bytesModel.getBytes(), bytesModel.isCompressed());
			}
			
			// Caching the decoded model on the wrapper lets later calls return it without reading
			// the bytes again.
			if(keyResultTemp) {
				bytesModel.setTempDataModel(result);
			}
			
			return result;
		}
		
		// Models that are not byte wrappers are already decoded and are returned as they are.
		return model;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}

	public long getFromBytesTime() {
		return fromBytesTime;
	}

	public void setFromBytesTime(long fromBytesTime) {
		this.fromBytesTime = fromBytesTime;
	}

	public long getMergeTime() {
		return mergeTime;
	}

	public void setMergeTime(long mergeTime) {
		this.mergeTime = mergeTime;
	}

	public long getUpdateBytesTime() {
		return updateBytesTime;
	}

	public void setUpdateBytesTime(long updateBytesTime) {
		this.updateBytesTime = updateBytesTime;
	}
}
