/*
 * Prepares, from a search result whose request carries an external computation data model, what is
 * needed to compute over externally produced records: a computation function rebuilt from the
 * model's function result, and a multi-source serialization holding one data reference per log.
 * Callers set the search result and the template function, then call init. init reads the request,
 * checks the model type, resolves the external function, builds the per-log serialization and
 * records whether the result is full. Afterwards getCompuationLogInfo answers per-log lookups from
 * that state. getCompuationLogInfoFromMeta rebuilds a function from a persisted meta reference
 * through the same path.
 */
package zalmerio.eye.search.shredder.models.transformers;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.MultiSearchComputationSerialiaze;
import zalmerio.eye.search.computation.SearchComputationSerialiaze;
import zalmerio.eye.search.computation.function.SearchDataComputationDelegateFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.SearchCacheOverTimeComputationFunction;
import zalmerio.eye.search.computation.function.delegate.SearchDataOverTimeComputationFunction;
import zalmerio.eye.search.data.impl.records.SearchDataRecordsRef;
import zalmerio.eye.search.shredder.models.ExternalSearchComputationDataModel;
import zalmerio.eye.search.shredder.models.ExternalSearchDataModel;
import zalmerio.eye.search.shredder.models.ExternalSearchRecordsLogData;
import zalmerio.eye.shredder.impl.handler.models.complex.ShredderDataComplexFunctionMultiResult;
import zalmerio.eye.shredder.impl.handler.models.complex.ShredderDataComplexFunctionResult;
import zalmerio.eye.shredder.impl.readers.persistency.ShredderReaderPersistency;
import zalmerio.eye.shredder.impl.readers.persistency.ShredderReaderPersistencyMeta;
import zalmerio.eye.shredder.impl.readers.persistency.ShredderReaderPersistencyMultiMeta;
import zalmerio.eye.shredder.impl.readers.persistency.ShredderReaderPersistencyReadDataResponse;

public class ExternalSearchComputationDataModelTransformer {

	protected Logger log = Logger.getLogger(this.getClass());

	protected ExternalSearchComputationDataModel externalModel;

	protected SearchDataResult searchDataResult;

	protected SearchDataRequest request = null;

	protected MultiSearchComputationSerialiaze externalSer = null;

	/**
	 * Function produced by init from the model's function result; it may be a cache wrapper's
	 * merge function rather than a clone of the template.
	 */
	protected transient SearchDataComputationFunction externalFunction = null;

	/**
	 * Template function that is cloned for every rebuild; while it is null no external function
	 * can be built, so init returns false.
	 */
	protected transient SearchDataComputationFunction function = null;

	/**
	 * Only stored and returned by this class.
	 */
	protected transient Object cacheResult = null;

	/**
	 * Copied from the model's function result in initDataModel, and set to true when the model has
	 * no function result.
	 */
	protected boolean isFullResult = false;

	public ExternalSearchComputationDataModel getExternalModel() {
		return externalModel;
	}

	public void setExternalModel(ExternalSearchComputationDataModel externalModel) {
		this.externalModel = externalModel;
	}

	public SearchDataResult getSearchDataResult() {
		return searchDataResult;
	}

	public void setSearchDataResult(SearchDataResult searchDataResult) {
		this.searchDataResult = searchDataResult;
	}


	public SearchDataRequest getRequest() {
		return request;
	}

	public void setRequest(SearchDataRequest request) {
		this.request = request;
	}

	public MultiSearchComputationSerialiaze getExternalSer() {
		return externalSer;
	}

	public void setExternalSer(MultiSearchComputationSerialiaze externalSer) {
		this.externalSer = externalSer;
	}

	public SearchDataComputationFunction getExternalFunction() {
		return externalFunction;
	}

	public void setExternalFunction(SearchDataComputationFunction externalFunction) {
		this.externalFunction = externalFunction;
	}

	public SearchDataComputationFunction getFunction() {
		return function;
	}

	public void setFunction(SearchDataComputationFunction function) {
		this.function = function;
	}


	public boolean isFullResult() {
		return isFullResult;
	}

	public void setFullResult(boolean isFullResult) {
		this.isFullResult = isFullResult;
	}


	public Object getCacheResult() {
		return cacheResult;
	}

	public void setCacheResult(Object cacheResult) {
		this.cacheResult = cacheResult;
	}

	/**
	 * Returns false when the result or its request is missing, when the request's model is not a
	 * computation model, or when any later step throws (the exception is logged). The request
	 * field is set before these checks, so it can be set even when init fails.
	 */
	public boolean init() {
		if (searchDataResult == null || searchDataResult.getRequest() == null) {
			return false;
		}
		this.request = searchDataResult.getRequest();
		try {
			ExternalSearchDataModel externalDataModel = this.request.getExternalDataModel();
			if (!(externalDataModel instanceof ExternalSearchComputationDataModel)) {
				return false;
			}
			ExternalSearchComputationDataModel pExternalModel = (ExternalSearchComputationDataModel) externalDataModel;
			return initDataModel(pExternalModel);
		} catch (Exception e) {
			log.error("Failed to init external search computation transformer", e);
		}
		return false;
	}

	/**
	 * The external function is resolved first and the per-log serialization is built only if that
	 * succeeds; the model is stored only when both steps succeed.
	 */
	protected boolean initDataModel(ExternalSearchComputationDataModel dataModel) throws Exception {
		boolean result = initDataModelExternalFunction(dataModel);
		if (result) {
			result = initDataModelMultiSer(dataModel);
		}
		if (result) {
			if (dataModel.getFunctionResult() != null) {
				isFullResult = dataModel.getFunctionResult().isFullResult();
			} else {
				isFullResult = true;
			}

			setExternalModel(dataModel);
		}
		return result;
	}

	/**
	 * The external function field is replaced only when a function was actually built, so a failed
	 * call leaves any earlier value in place.
	 */
	protected boolean initDataModelExternalFunction(ExternalSearchComputationDataModel dataModel) throws Exception {
		ShredderDataComplexFunctionResult functionResult = dataModel.getFunctionResult();
		if (!functionResult.isFullResult() && (functionResult instanceof ShredderDataComplexFunctionMultiResult)) {

		}

		SearchDataComputationFunction dataModelExternalFunction = getDataModelExternalFunction(functionResult);
		if (dataModelExternalFunction != null) {
			setExternalFunction(dataModelExternalFunction);
			return true;
		}
		return false;
	}

	/**
	 * Uses the template field; the protected overload lets per-log callers pass a different
	 * template.
	 */
	public SearchDataComputationFunction getDataModelExternalFunction(ShredderDataComplexFunctionResult functionResult) throws Exception {
		return getDataModelExternalFunction(functionResult, function);
	}

	/**
	 * Resolves the source in steps: a persisted meta is read through the persistency singleton and
	 * replaced by the data read, or by null. If no source is left, the result's live computation
	 * function is used and marked as not serialized. Returns null when there is no source or no
	 * template.
	 */
	protected SearchDataComputationFunction getDataModelExternalFunction(ShredderDataComplexFunctionResult functionResult, SearchDataComputationFunction function) throws Exception {
		Serializable funcSer = functionResult != null ? functionResult.getFuncSer() : null;
		if (funcSer instanceof ShredderReaderPersistencyMeta) {
			ShredderReaderPersistency instance = ShredderReaderPersistency.getInstance();
			ShredderReaderPersistencyReadDataResponse res = instance.readData((ShredderReaderPersistencyMeta) funcSer);
			if (res != null && res.getDataSer() != null) {
				funcSer = res.getDataSer();
			} else {
				funcSer = null;
			}
		}

		boolean isSer = true;
		if (funcSer == null && functionResult != null && functionResult.getComputationFunction() != null) {
			funcSer = functionResult.getComputationFunction();
			isSer = false;
		}

		if (funcSer != null && function != null) {
			// The parameter hides the field; cloning keeps the caller's template, often the shared
			// field, from being changed by the update calls below.
			function = (SearchDataComputationFunction) function.clone();

			boolean isSearchCacheFunc = (function instanceof SearchCacheOverTimeComputationFunction);
			SearchDataComputationFunction externalFunc = function;
			SearchCacheOverTimeComputationFunction cacheFunc = isSearchCacheFunc ? (SearchCacheOverTimeComputationFunction) function : null;
			// wrap the function in a cache function when the external data is cached over time
			if ((funcSer instanceof SearchCacheOverTimeComputationFunction) && cacheFunc == null && !function.isHandleOverTime()) {
				SearchDataComputationFunction f = (SearchDataComputationFunction) function.clone();
				f.init();
				cacheFunc = new SearchCacheOverTimeComputationFunction();
				cacheFunc.setDelegateFunction(f);
				cacheFunc.setDataResult(getSearchDataResult());
				cacheFunc.initCache();
				externalFunc = cacheFunc;
			}
			// A serialized source is applied as is; a live function is first turned into its
			// serialized form so both branches update the same way.
			if (isSer) {
				updateFunctionWithExternal(funcSer);
				externalFunc.updateFromFunctionSerialiaze(funcSer);
			} else {
				SearchDataComputationFunction f = ((SearchDataComputationFunction) funcSer);
				Serializable functionSerialiaze = f.getFunctionSerialiaze();
				updateFunctionWithExternal(functionSerialiaze);
				externalFunc.updateFromFunctionSerialiaze(functionSerialiaze);
			}
			// Only a wrapper created above is swapped for its merge function; a template that was
			// itself a cache function is returned unwrapped.
			if(cacheFunc != null && !isSearchCacheFunc) {
				externalFunc = cacheFunc.getMergeCacheFunction();
			}

			return externalFunc;
		}
		return null;
	}

	/**
	 * Walks the delegate chain from the given object and flags the first over-time function as
	 * externally cached, stopping at the first link that is not a delegate. Example: a cache
	 * wrapper delegating to an over-time function gets its second link flagged. The cast in the
	 * loop step runs only after the delegate check has passed.
	 */
	protected void updateFunctionWithExternal(Serializable ser) {
		if (ser instanceof SearchDataComputationFunction) {
			SearchDataComputationFunction function = (SearchDataComputationFunction) ser;
			for (; function != null; function = ((SearchDataComputationDelegateFunction) function).getDelegateFunction()) {
				if (function instanceof SearchDataOverTimeComputationFunction) {
					((SearchDataOverTimeComputationFunction) function).setExternalCache(true);
					return;
				}
				if (!(function instanceof SearchDataComputationDelegateFunction)) {
					return;
				}
			}
		}
	}

	/**
	 * Takes the time range and step from the search result, which must be non-null here, as init
	 * ensures. Logs that do not convert are left out, and the method returns true in every case.
	 */
	protected boolean initDataModelMultiSer(ExternalSearchComputationDataModel dataModel) throws Exception {
		MultiSearchComputationSerialiaze multiSer = new MultiSearchComputationSerialiaze(searchDataResult.getResultStartTime(), searchDataResult.getResultEndTime(), searchDataResult.getResultStep());
		HashMap<String, ExternalSearchRecordsLogData> logsToData = dataModel.getLogsToData();
		if (logsToData != null) {
			for (ExternalSearchRecordsLogData logData : logsToData.values()) {
				SearchComputationSerialiaze logSer = convertExtrnalRecordsData(dataModel, logData);
				if (logSer != null) {
					multiSer.addSourceCache(logData.getLogId(), logSer);
				}
			}
		}
		setExternalSer(multiSer);
		return true;
	}

	/**
	 * Returns null for a log that has no last reference and is not marked as having no data. A
	 * no-data log still gets an entry, whose reference holds a null last reference.
	 */
	protected SearchComputationSerialiaze convertExtrnalRecordsData(ExternalSearchComputationDataModel dataModel, ExternalSearchRecordsLogData logData) {
		if (logData.getLastRef() == null && !logData.isNoData()) {
			return null;
		}
		SearchComputationSerialiaze result = new SearchComputationSerialiaze();
		SearchDataRecordsRef ref = new SearchDataRecordsRef();
		ref.setRef(logData.getLogId(), logData.getLastRef());
		result.setDataRef(ref);
		if (searchDataResult != null) {
			result.setStartTime(searchDataResult.getResultStartTime());
			result.setEndTime(searchDataResult.getResultEndTime());
			result.setStep(searchDataResult.getResultStep());
		}
		return result;
	}

	/**
	 * Returns null when there is no external serialization or the log has no entry in it. A
	 * per-source function is added only when the model's result is partial and multi-source and
	 * has an entry for this log. It relies on the external model being set whenever the
	 * serialization is, as init does.
	 */
	public ExternalSearchComputationTransformerLogInfo getCompuationLogInfo(String logId, SearchDataComputationFunction compuationFunction) throws Exception {
		ExternalSearchComputationTransformerLogInfo result = null;
		if (externalSer != null) {
			Object sourceCache = externalSer.getSourceCache(logId);
			if (sourceCache instanceof SearchComputationSerialiaze) {
				result = new ExternalSearchComputationTransformerLogInfo();
				result.setComputationSer((SearchComputationSerialiaze) sourceCache);
				ShredderDataComplexFunctionResult functionResult = externalModel.getFunctionResult();
				if (!functionResult.isFullResult() && (functionResult instanceof ShredderDataComplexFunctionMultiResult)) {
					ShredderDataComplexFunctionMultiResult multiFuncResult = (ShredderDataComplexFunctionMultiResult) functionResult;
					ShredderDataComplexFunctionResult functionBySource = multiFuncResult.getFunctionBySource(logId);
					if (functionBySource != null) {
						// A null argument falls back to the template field.
						if (compuationFunction == null) {
							compuationFunction = function;
						}
						// A multi meta is passed on unread for the caller to load; any other
						// source is rebuilt into a function now.
						if (functionBySource.getFuncSer() instanceof ShredderReaderPersistencyMultiMeta) {
							ShredderReaderPersistencyMultiMeta multiMeta = (ShredderReaderPersistencyMultiMeta) functionBySource.getFuncSer();
							result.setMultiMeta(multiMeta);
						} else {
							SearchDataComputationFunction dataModelExternalFunction = getDataModelExternalFunction(functionBySource, compuationFunction);
							result.setExternalFunction(dataModelExternalFunction);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Wraps the meta in a fresh function result so it goes through the same read-then-rebuild
	 * path, with the template field used when no function is given.
	 */
	public SearchDataComputationFunction getCompuationLogInfoFromMeta(String logId, SearchDataComputationFunction compuationFunction, ShredderReaderPersistencyMeta shredderReaderPersistencyMeta) throws Exception {
		if (compuationFunction == null) {
			compuationFunction = function;
		}
		ShredderDataComplexFunctionResult funcResult = new ShredderDataComplexFunctionResult();
		funcResult.setFuncSer(shredderReaderPersistencyMeta);
		return getDataModelExternalFunction(funcResult, compuationFunction);

	}
}
