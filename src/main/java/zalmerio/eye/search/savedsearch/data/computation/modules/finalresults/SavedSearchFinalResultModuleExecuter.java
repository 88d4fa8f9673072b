/*
 * Concrete final-result executer for saved searches. Before running, it creates a cache rep that
 * reuses the main module's computation serialization and a copy of its index results, then applies
 * the fixed time range. After running, it may save serializable output, first moving large
 * over-time tables into a file-backed list, and then persists the final result through a
 * PersistFinalResultRequest. Execution is skipped for trix and transaction queries. Configuration
 * properties control output saving, the size thresholds, and whether final result persistence
 * happens.
 */
package zalmerio.eye.search.savedsearch.data.computation.modules.finalresults;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.data.transform.TextTransformer;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.persistancy.impls.file.FilePeristencyList;
import zalmerio.eye.persistancy.impls.file.FilePersistencyListBuilder;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataCacheRep;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.SearchComputationSerialiaze;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.savedsearch.core.SavedSearchDataRequest;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResult;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleSharedData;
import zalmerio.eye.search.savedsearch.data.computation.modules.common.ModuleExecuterHelper;
import zalmerio.eye.search.savedsearch.data.computation.modules.common.PersistFinalResultRequest;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;

public class SavedSearchFinalResultModuleExecuter extends
		SavedSearchAbstractFinalResultModuleExecuter {

	public SavedSearchFinalResultModuleExecuter() {
		super();
	}

	public SavedSearchFinalResultModuleExecuter(
			SavedSearchDataRequest savedSearchRequest) {
		super(savedSearchRequest);
	}

	/**
	 * Without shared data, the parent's pre-run result is returned as is. With shared data and a
	 * successful parent pre-run, the result is true only when the main module's cache rep carries
	 * a computation serialization object. The fixed time range is applied in every case, even when
	 * the method returns false.
	 */
	@Override
	protected boolean preRunExecuter(SearchQueryExecuter executer) 
	{
		boolean result = super.preRunExecuter(executer);
		

		
		SearchDataRequest dataRequest = executer.getDataRequest();
		
		SearchDataCacheRep cacheRep = createCacheRep(executer, dataRequest);
		
		
		
		SavedSearchModuleSharedData sharedData = savedSearchRequest.getSharedData();
		
		IndexSearchResults indexResults = null;
		if (sharedData != null && result) {
			result = false;
			SavedSearchModuleExecuterResult mainModuleExecuterResult = sharedData.getMainModuleExecuterResult();
			
			if (cacheRep != null) {
			
				SearchDataCacheRep cacheRepMain = mainModuleExecuterResult.getDataRequest().getCacheRep();
				SearchComputationSerialiaze computationSer = cacheRepMain.getComputationSer();
				if (computationSer != null) {
					cacheRep.setComputationSer(computationSer);
					
					indexResults = mainModuleExecuterResult.getDataResult().getIndexResults();
					
					if (indexResults != null) {
						// Cloned so the range and step written by updateFixedResultTimes land on
						// this copy and not on the main module's object.
						indexResults = (IndexSearchResults)indexResults.clone();
					}
					
					cacheRep.setIndexResults(indexResults);
					
					result = true;
				}
				
				
			}
		}
		
		updateFixedResultTimes(executer, dataRequest, indexResults);
		
		return result;
	}
	
	
	/**
	 * After the parent update, chooses between saving serializable output and persisting the final
	 * result. persistFinalResult starts true; the output-saving steps may clear it or set it back,
	 * and only its final value decides the persist call. A null saved result only produces a debug
	 * message.
	 */
	@Override
	protected void updateWithExecuteResult(SearchQueryExecuter executer,
			SavedSearchModuleExecuterResult savedResult) 
	{
		super.updateWithExecuteResult(executer, savedResult);
		
		if (savedResult != null)
		{
			boolean persistFinalResult = true;
			
			if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.finalresult.saveoutput", false) ) {
				boolean shouldSaveOutput = true;
				
				long maxEvents = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("savedSearches.moduleExecuter.finalresult.saveoutput.maxEvents", 10000);
				
				// With overtimeOnly (default true), output is saved only when the last non-view
				// query has an overTime operation.
				if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.finalresult.saveoutput.overtimeOnly", true)) {
					shouldSaveOutput = false;
					
					ComplexSearchQuery complexQuery = savedResult.getDataRequest().getComplexQuery();
					
					ComputationComplexQuery lastNonViewQuery = complexQuery.getLastNonViewQuery();
					
					if (lastNonViewQuery != null && lastNonViewQuery.getOperationByType("overTime") != null) {
						shouldSaveOutput = true;
					}
				}
				
				if (shouldSaveOutput) {
					SearchDataResult dataResult = savedResult.getDataResult();
					
					if (dataResult != null) {
						SearchResultDataModel resultModel = dataResult.getResultModel();
						
						if (resultModel != null) {
							 
							long eventsCount = resultModel.eventsCount();
							
							long optimizeMinEvents = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("savedSearches.moduleExecuter.finalresult.saveoutput.overtime.optimizeMinEvents", -1);
							
							// Spill path: when optimizeMinEvents is positive, the model is
							// over-time, the estimate exceeds the threshold and the result id is
							// non-empty, the table rows go into a file-backed list at
							// results/<id>.list under the repository. For example, with a
							// threshold of 5000, an estimate of 8000 spills and 3000 does not.
							if (optimizeMinEvents > 0 && resultModel instanceof SearchResultOverTimeDataModel) {
								SearchResultOverTimeDataModel overtimeModel = (SearchResultOverTimeDataModel)resultModel;
								
								long estimateEventsCount = overtimeModel.estimateEventsCount();
								
								if (estimateEventsCount > optimizeMinEvents && StringUtil.isNotEmpty(savedResult.getDataResultId())) {
									
									File path = savedResult.getDataRequest().getRepository().getPath();
									File dir = new File(path, "results");
									if (!dir.exists()) {
										dir.mkdirs();
									}
									
									File f = new File(dir, savedResult.getDataResultId());
									
									SearchResultTableDataModel searchResultTableDataModel = overtimeModel.convertOverTimeToTableDataModel();
			
									searchResultTableDataModel.optimizeMemory();
									
									ArrayList<SearchResultTableDataRow> rows = searchResultTableDataModel.getRows();
									
									File listFile = new File(f.getAbsolutePath() + ".list");
									
									FilePersistencyListBuilder<SearchResultTableDataRow> builder = new FilePersistencyListBuilder<SearchResultTableDataRow>().withFileName(listFile.getAbsolutePath()).withList(rows);
									
									FilePeristencyList<SearchResultTableDataRow> tableList = builder.build();
									
									// Applies tempLimit to the over-time model with the configured
									// limit, default 100, after the full rows have been handed to
									// the file-backed list.
									overtimeModel.tempLimit(Configuration.getInstance().getPropertiesManager().getPropertyAsInt("savedSearches.moduleExecuter.finalresult.saveoutput.overtime.optimizeMinEvents.limit", 100), true);
									
									// Set new rows to the table
									searchResultTableDataModel.setRows(tableList);
									
									overtimeModel.setPreConvertTableModel(searchResultTableDataModel);	
									
									// With ignoreLog on (default true), a spilled result is not
									// persisted as a final result unless the size check below sets
									// the flag back.
									if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.finalresult.saveoutput.overtime.optimizeMinEvents.ignoreLog", true)) {
										persistFinalResult = false;
									}
									
									
								}
							}
						
							// With maxEvents at its default of 10000, 9999 events are saved and
							// 10000 are not. A value of -1 removes the cap, and a negative count
							// is never saved. The else branch forces persistence back on,
							// overriding any earlier ignoreLog choice.
							if (eventsCount >= 0 && (eventsCount < maxEvents || maxEvents == -1)) { 
								ModuleExecuterHelper.persistFinalSerializableOutput(executer, savedResult);
								
								// When output was saved for an over-time model and
								// saveoutput.ignoreLog is on, final result persistence is skipped.
								if (persistFinalResult && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.finalresult.saveoutput.ignoreLog", false) && resultModel instanceof SearchResultOverTimeDataModel) {
									persistFinalResult = false;
								}
							} else {
								persistFinalResult = true;
							}
						}
					}
					
				}
				
			}
			if (persistFinalResult) {
				
				boolean useDataFlow = true;
				
				if (useDataFlow) {
	
					// The request carries the module configuration and saved result key.
					// writeTotal comes from a property (default false), and the job status is
					// copied from the saved result.
					PersistFinalResultRequest persistFinalResultRequest = new PersistFinalResultRequest(executer, savedResult, getModuleConf(), getSavedResultKey());
					
					persistFinalResultRequest.setWriteTotal(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.finalresult.writetotal", false));
					
					if (savedResult != null) {
						persistFinalResultRequest.setJobStatus(savedResult.getJobStatus());
					}
					ModuleExecuterHelper.persistFinalResult(persistFinalResultRequest);
				} else {
					writeCustomLog(executer, savedResult);
					
				}
			}
		} else {
			if (printDebugToConsole) {
				debugPrint("SavedSearchFinalResultModuleExecuter: savedresult is null");
			}
		}
	}
	
	/**
	 * Writes each event of the result model as one JSON line, prefixed with the formatted result
	 * end time and the result id, to files/<id>.log under the repository. The file is overwritten,
	 * not appended. Each event goes through the JSON transformer, and only parsed entries holding
	 * an "event" object are written. Any failure is logged, and the writer is closed in finally.
	 */
	protected void writeCustomLog(SearchQueryExecuter executer, SavedSearchModuleExecuterResult savedResult)
	{
		
		SearchDataResult dataResult = savedResult.getDataResult();
		
		if (dataResult != null) {
			
			SearchResultDataModel resultModel = dataResult.getResultModel();
			
			File path = savedResult.getDataRequest().getRepository().getPath();
			
			File dir = new File(path, "files");
			
			if (!dir.exists()) {
				dir.mkdirs();
			}
			String time = DateUtil.formatDate(dataResult.getResultEndTime());
			
			String resultName = savedResult.getDataResultId();
			
			String linePrefix = time + " "+resultName+" ";
			
			File f = new File(dir, resultName+".log");
			
			
			FileWriter writer = null;
			
			try {
				writer = new FileWriter(f);
				
				// Rewinds the model so that nextEvent starts at the first event.
				resultModel.goStart();
				
				SearchDataModelEvent event = null;
				
				int i = 0;
				
				TextTransformer transformaer = (TextTransformer)TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_JSON);
				
				int max = Integer.MAX_VALUE;
				
				SearchDataModelMeta metaData = resultModel.getMetaData();

				JSONParser parser = new JSONParser();

				
				while ((event = resultModel.nextEvent()) != null && i < max) {
					i += 1; 
					List transformModel = transformaer.transformModel(new SearchDataModelEvent[]{event}, metaData);
					
					for (Object o: transformModel) {
						JSONObject parse = (JSONObject)parser.parse(o.toString());
						
						JSONObject json = (JSONObject)parse.get("event");

						
						if (json != null) {
							writer.write(linePrefix);
							writer.write(json.toJSONString());
							writer.write('\n');
						}
					}
					
					// Flushing every 1000 events keeps buffered output bounded on large results.
					if (i % 1000 == 0) {
						writer.flush();
					}
					
				}
			} catch (Exception e) {
				log.error("Failed to write result saved search module to path "+f,e);
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
					}
				}
			}
		}
		
		
	}
	
	/**
	 * Runs only when the parent allows it and the executer's complex query is neither trix nor
	 * transaction. A missing executer, request or query does not block execution.
	 */
	@Override
	protected boolean shouldExecute() {
		
		if (super.shouldExecute() == false) {
			return false;
		}
		
		if (queryExecuter != null && queryExecuter.getDataRequest() != null) {
			ComplexSearchQuery complexQuery = queryExecuter.getDataRequest().getComplexQuery();
			if (complexQuery != null && (complexQuery.isTrix() || complexQuery.isTransaction())) {
				return false;
			}
		}
		

		
		return true;
	}

	
	
}
