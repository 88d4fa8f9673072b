/*
 * Builds the final table result of a saved search from the complex-events result that the main
 * module has already produced, so this module runs no query of its own. preRunExecuter points the
 * request's cache repository at the main module's repository, and it returns false when the main
 * result model is not a complex-events model. runExecuter clones the main data result and puts in
 * a table model built from a configurable column list. updateWithExecuteResult then persists that
 * result through ModuleExecuterHelper. writeFinalLogCCustom writes each event as a JSON line to a
 * per-result log file, and while it does so the table metadata carries an extra data column.
 */
package zalmerio.eye.search.savedsearch.data.computation.modules.agg;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.data.transform.TextTransformer;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventsModel;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;
import zalmerio.eye.search.data.impl.complexevent.EnrichmentBuilderRequest;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.savedsearch.core.SavedSearchDataRequest;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuter;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResult;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResultDataInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleSharedData;
import zalmerio.eye.search.savedsearch.data.computation.modules.common.ModuleExecuterHelper;
import zalmerio.eye.search.savedsearch.data.computation.modules.common.PersistFinalResultRequest;
import zalmerio.eye.search.savedsearch.data.computation.modules.finalresults.SavedSearchFinalResultDataInfo;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;

public class SavedSearchTrixAggResultModuleExecuter extends SavedSearchModuleExecuter {

	public SavedSearchTrixAggResultModuleExecuter() {}
	
	public SavedSearchTrixAggResultModuleExecuter(SavedSearchDataRequest req){
		super(req);
	} 
	
	@Override
	protected boolean preRunExecuter(SearchQueryExecuter executer){
		// The base check sets the starting value; this override can only turn it to false, never
		// to true.
		boolean result = super.preRunExecuter(executer);
		SearchDataRequest dataRequest = executer.getDataRequest();
		// This read is null-safe at each step. With no main result, no cache repository is set and
		// the base result is returned unchanged.
		SavedSearchModuleExecuterResult executerResult = savedSearchRequest != null && savedSearchRequest.getSharedData() != null ? savedSearchRequest.getSharedData().getMainModuleExecuterResult() : null;
		if (executerResult != null && executerResult.getDataResult() != null){
			dataRequest.setCacheRepository(executerResult.getDataRequest().getRepository());
			// Only a complex-events model can be converted to the table layout below, so any other
			// main result makes this module skip its run.
			if (!(executerResult.getDataResult().getResultModel() instanceof SearchResultComplexEventsModel)){
				result = false;
			}
		}
		return result;
	}
	
	@Override
	protected void runExecuter(SearchQueryExecuter executer){
		// Shared data carries the main module's result, which this module reuses.
		SavedSearchModuleSharedData sharedData = savedSearchRequest.getSharedData();
		if (sharedData != null){
			SavedSearchModuleExecuterResult mainModuleExecuterResult = sharedData.getMainModuleExecuterResult();
			if (mainModuleExecuterResult != null){
				try {
					// The model swap below is applied to the cloned result. If cloning or a later
					// step throws, the error is logged and the executer gets no data result from
					// this call.
					SearchDataResult dataResult = mainModuleExecuterResult.getDataResult().clone();
					SearchResultDataModel resultModel = dataResult.getResultModel();
					if (resultModel != null){
						SearchResultTableDataModel delegateTableSearchResult = convertTrixToTableDataModel(resultModel );
						// When conversion returns null, the cloned result keeps its original
						// complex-events model.
						if (delegateTableSearchResult != null){
							dataResult.setResultModel(delegateTableSearchResult);
						}
					}
					executer.setDataResult(dataResult);
				}catch(Exception e) {
					log.error("Failed to clone data result",e);
				}
			}
			
		}
	}
	
	@Override
	protected SearchResultDataModel updateResultModelForFirstTimeActions(SearchResultDataModel resultModel){
		// This runs on the first-time path, which is enabled by shouldExecuteFirstTimeActions.
		// Only complex-events models are converted; every other model is returned as it came in.
		if (resultModel instanceof SearchResultComplexEventsModel) {
			resultModel = convertTrixToTableDataModel(resultModel);
		}
		return resultModel;
	}
	
	public SearchResultTableDataModel convertTrixToTableDataModel(SearchResultDataModel resultModel){
		// Comma-separated column spec with a configurable default. In the default there is no
		// comma after the [DYNAMIC_ENRICHMENTS] placeholder, because any replacement text ends
		// with its own trailing comma.
		String complexColumns = Configuration.getInstance().getPropertiesManager().
		getProperty("savedSearch.agg.trix.columnNames", 
				"cep.starttime as Date in date format,cep.id,cep.starttime,cep.starttime as Start Time in date format,"
				+ "cep.endtime,cep.endtime as End Time in date format,cep.time,cep.key,cep.eventscount,cep.name,"
				+ "cep.type,cep.groups,cep.logIds,cep.hosts,cep.startEvent,cep.endEvent,cep.StateKey,cep.FullState,[DYNAMIC_ENRICHMENTS]"
				+ "cep.opt.eventsRef,cep.opt.extraInfo");
		
		String getDynamicEnrichments = getDynamicEnrichments(resultModel);
		
		// the placeholder is replaced by the enrichment columns of the complex events model (or removed)
		complexColumns = complexColumns.replace("[DYNAMIC_ENRICHMENTS]",getDynamicEnrichments);
		SearchResultTableDataModel delegateTableSearchResult;
		try {
			// Any exception raised while building the table model makes this method return null,
			// so callers test for null before using the result.
			delegateTableSearchResult = ModuleExecuterHelper.createDelegateTableSearchResult(resultModel,
					complexColumns);
		}catch(Exception e) {
			return null;
		}
		return delegateTableSearchResult;
	}

	/**
	 * Builds the column entries for non-default enrichments. Example: for one enrichment "geo" and
	 * the default suffix " in list format", the suffix becomes "  in list format", and the result
	 * is CEP_PREFIX_NAME_WITH_SEPARATOR + "geo" + "  in list format" + ",".
	 */
	private String getDynamicEnrichments(SearchResultDataModel resultModel) {
		String dynamicEnrichments = ""; 
		// Other model types get an empty string, so the placeholder is simply removed from the
		// spec.
		if (!(resultModel instanceof SearchResultComplexEventsModel)) {
			return dynamicEnrichments;
		}
		
		SearchResultComplexEventsModel complexEventsModel = (SearchResultComplexEventsModel)resultModel;
		
		try {
			// A failed cast, or any other exception in this block, is logged at the catch below,
			// and the method returns the empty string.
			ComplexEventInfo complexEventInfo = (ComplexEventInfo)complexEventsModel.getTransactionInfo();
			// Default enrichments and unnamed ones are left out. Collecting into a Set drops
			// duplicate names, so the column order follows set iteration and not request order.
			Set<String> dynamicNames = complexEventInfo.getEnrichmentBuilderRequestList()
					.stream()
					.filter(req -> !req.isDefaultEnrichments() && StringUtil.isNotEmpty(req.getEnrichmentName()))
					.map(EnrichmentBuilderRequest::getEnrichmentName)
					.collect(Collectors.toSet());
			
			if (CollectionUtils.isNotEmpty(dynamicNames)) {
				String columnSuffix = Configuration.getInstance().getPropertiesManager().
						getProperty("savedSearch.agg.trix.columnSuffix", " in list format");
				
				// An empty configured suffix adds nothing after the name.
				if (StringUtil.isNotEmpty(columnSuffix)) {
					columnSuffix = " " + columnSuffix;
				}
				
				// The empty prefix and the "," suffix make the joined list end with a comma, so it
				// fits in front of the next entry of the spec.
				StringJoiner sj = new StringJoiner(",", "", ",");
				for (String dynamicName : dynamicNames) {
					sj.add(SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR + dynamicName + columnSuffix);
				}
				
				dynamicEnrichments = sj.toString();
			}
		} catch (Exception e) {
			log.error("Could not build dynamic enrichments columns list", e);
		}
		
		return dynamicEnrichments;
	}
	
	@Override
	protected void updateWithExecuteResult(SearchQueryExecuter executer,SavedSearchModuleExecuterResult savedResult){
		// The base update runs first; after it, this module decides whether to persist the final
		// result.
		super.updateWithExecuteResult(executer, savedResult);
		if (savedResult != null){
			
			
			if (savedResult.getDataResult() == null){
				if (this.printDebugToConsole) debugPrint("SavedSearchTrixAggResultModuleExecuter: data result is null");
				return;
			}
			
			if (savedResult.getDataResult().getResultModel() == null){
				if (this.printDebugToConsole){
					debugPrint("SavedSearchTrixAggResultModuleExecuter: result model is null");
				}
				return;
			}
			
			// With the setting false, a result with zero events is not persisted. Under the
			// default of true, empty results are persisted too.
			if (!Configuration.getInstance().getPropertiesManager().
					getPropertyAsBoolean("savedSearches.moduleExecuter.agg.noEvents.createLog", true) && 
					savedResult.getDataResult().getResultModel().eventsCount() == 0){
				if (this.printDebugToConsole){
					debugPrint("SavedSearchTrixAggResultModuleExecuter: eventsCount = 0");
				}
				return;
			}
			
			// The job status of the saved result is copied onto the persist request before it is
			// handed to the helper.
			PersistFinalResultRequest persistFinalResultRequest = new PersistFinalResultRequest(executer,savedResult,getModuleConf(),getSavedResultKey());
			if (savedResult != null){
				persistFinalResultRequest.setJobStatus(savedResult.getJobStatus());
			}
			ModuleExecuterHelper.persistFinalResult(persistFinalResultRequest);
		}
	}
	
	/**
	 * Over-time models are first converted to a table model. For table models, updateMeta swaps in
	 * metadata with an extra data column while the file is written, and the finally block calls
	 * resetMeta with the original metadata.
	 */
	protected void writeFinalLogCCustom(SearchQueryExecuter executer,SavedSearchModuleExecuterResult savedResult) {
		SearchDataResult dataResult = savedResult.getDataResult();
		if (dataResult == null){
			return;
		}
		
		SearchResultDataModel resultModel = dataResult.getResultModel();
		if (resultModel instanceof SearchResultOverTimeDataModel){
			SearchResultOverTimeDataModel overtimeModel = (SearchResultOverTimeDataModel)resultModel;
			resultModel = overtimeModel.convertOverTimeToTableDataModel();
		}
		// The original metadata is captured before updateMeta replaces it, so the finally block
		// can pass it on.
		SearchDataModelMeta origMeta = resultModel.getMetaData();
		boolean updateMeta = updateMeta(resultModel, origMeta);
		
		
		// The output path is files/<dataResultId>.log under the repository path, and the directory
		// is created if it is missing. FileWriter replaces any existing file of that name.
		File path = savedResult.getDataRequest().getRepository().getPath();
		File dir = new File(path,"files");
		if (!dir.exists()){
			dir.mkdirs();
		}
		
		String time = DateUtil.formatDate(dataResult.getResultEndTime());
		String resultName = savedResult.getDataResultId();
		
		String linePrefix = time + " " + resultName + " ";
		
		File f = new File(dir,resultName + ".log");
		FileWriter writer = null;
		
		try{
			writer = new FileWriter(f);
			// The model is rewound before the loop reads it with nextEvent.
			resultModel.goStart();
			SearchDataModelEvent event = null;
			int i = 0;
			TextTransformer transformaer = (TextTransformer)TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_JSON);
			int max = Integer.MAX_VALUE;
			
			SearchDataModelMeta metaData = resultModel.getMetaData();
			
			JSONParser parser = new JSONParser();
			
			while ((event = resultModel.nextEvent()) != null && i < max){
				i++;
				
				// Each event is transformed on its own. Each output item is parsed again, and only
				// its "event" member is written, as one line.
				List list = transformaer.transformModel(new SearchDataModelEvent[]{event}, metaData);
				for (Object o : list) {
					JSONObject parse = (JSONObject) parser.parse(o.toString());
					JSONObject json = (JSONObject) parse.get("event");
					if (json != null) {
						// Each line starts with the event's own formatted time followed by " all
						// ".
						linePrefix = DateUtil.formatDate(event.getTime()) + " all ";
						writer.write(linePrefix);
						writer.write(json.toJSONString());
						writer.write('\n');
						
					}
				}
				// The writer is flushed every 1000 events, for example after the 1000th and the
				// 2000th.
				if (i % 1000 == 0){
					writer.flush();
				}
			}
		}catch(Exception e){
			// Any failure stops the writing and leaves the lines already written in the file. The
			// writer is still closed in finally.
			log.error("Failed to write result saved search module to path " + f,e);
		}finally{
			if (writer != null){
				try{writer.close();}catch(IOException e){}
			}
			if (updateMeta) {
				resetMeta(resultModel, origMeta);
			}
		}
		
	}

	protected void resetMeta(SearchResultDataModel model,SearchDataModelMeta meta) {
		if (model instanceof SearchResultTableDataModel) {
		}
	}

	/**
	 * Acts only on table models. It first sets the given metadata, then replaces it with a clone
	 * that has "ext.extraData as Extra Data" appended as the last column. It returns true even if
	 * the append fails, but false if cloning throws.
	 */
	protected boolean updateMeta(SearchResultDataModel model, SearchDataModelMeta meta) {
		if (model == null || meta == null) {
			return false;
		}
		
		if (model instanceof SearchResultTableDataModel) {
			SearchResultTableDataModel tableModel = (SearchResultTableDataModel)model;
			tableModel.setMeta((SearchDataModelTableMeta) meta);
			SearchDataModelTableMeta metaData = null;
			try {
				metaData = (SearchDataModelTableMeta) meta.clone();
			}catch(Exception e) {
				return false;
			}
			String externalDataInfo = "ext.extraData as Extra Data";
			if (metaData != null) {
				SearchDataMetaColumnInfo[] columns = metaData.getColumns();
				SearchComputationColumnInfo columnInfo;
				// A metadata clone with no columns is set without the extra column.
				if (columns != null && columns.length > 0) {
					columnInfo = new SearchComputationColumnInfo();
					try {
						columnInfo.parseColumnInfo(externalDataInfo, null);
						// Example: 5 columns give an array of length 6, and the extra column goes
						// at index 5.
						SearchDataMetaColumnInfo[] tmpColumns = new SearchDataMetaColumnInfo[columns.length+1];
						System.arraycopy(columns, 0, tmpColumns, 0, columns.length);
						tmpColumns[tmpColumns.length-1] = columnInfo.createSearchMetaColumn(); 
						columns = tmpColumns;
						metaData.setColumns(columns);
					}catch(Exception e) {
						log.error("Failed to parse column for extra data " + externalDataInfo,e);
					}
				}
			}
			tableModel.setMeta(metaData);
			return true;
		}else {
			return false;
		}
	}
	
	@Override
	protected SavedSearchModuleExecuterResultDataInfo getDataInfo(SearchQueryExecuter executer,SavedSearchModuleExecuterResult savedResult){
		// Returns null when there is no saved result or data result. The events count and the
		// result id are set only when a result model exists.
		SavedSearchFinalResultDataInfo result = null;
		if (savedResult != null && savedResult.getDataResult() != null){
			result = new SavedSearchFinalResultDataInfo();
			SearchDataResult dataResult = savedResult.getDataResult();
			
			SearchResultDataModel resultModel = dataResult.getResultModel();
			
			if (resultModel != null){
				result.setEventsCount(resultModel.eventsCount());
				result.setDataResultId(savedResult.getDataResultId());
			}
		}
		return result;
	}
	
	@Override
	protected boolean isNeedSaveFirstInfo() {
		// Controlled by configuration; defaults to true.
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.agg.trix.saveFirst", true);
	}

	@Override
	protected boolean shouldExecuteFirstTimeActions() {
		// First-time actions always run for this module, so models pass through
		// updateResultModelForFirstTimeActions.
		return true;
	}
}
