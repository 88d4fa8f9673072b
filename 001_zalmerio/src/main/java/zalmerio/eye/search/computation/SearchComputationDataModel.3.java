package zalmerio.eye.search.computation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.SearchCacheOverTimeComputationFunction;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.shredder.models.transformers.ExternalSearchComputationDataModelTransformer;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ThreadsUtilization;

public class SearchComputationDataModel extends SearchResultDataModel implements ResourceConsumer, JobStatusHandler {

	protected int MIN_EVENTS_TO_SPLIT =Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.minEventsToSplit",1000);
	protected boolean EVENTS_TO_SPLIT_SEARCH_ONLY =Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.eventsToSplitSearchOnly",true);
	protected final boolean PRINT_PERFORMANCE = PRINT_PERFORMANCE_MIN_TIME>=0 || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.printPerformance",false);
	protected final boolean IGNORE_INDEX_CREATE_TIME =Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.ignoreIndexCreateTime",false);


	protected transient SearchResultDataModel inputModel = null;
	protected transient SearchDataComputationFunction function = null;
	protected transient SearchDataComputationFunction cacheFunction = null;
	protected transient SearchDataComputationFunction mergeFunction = null;

	
	protected SearchComputationSerialiaze computationSer = null;
	
	protected transient ThreadsUtilization threadsUtilization;
	protected transient SearchComputationDataModel[] innerModels = null;
	
	
	protected long processEventsCount = 0;
	protected long indexEventsCount = -1;
	protected boolean isStatic = false;
	protected boolean isOutputStatic = false;

	
	protected SearchComputationSerialiaze statisticsSer = null;
	
	protected int processState = 0;
	
	protected transient boolean updateOutputInCachRep = false;

	protected transient ExternalSearchComputationDataModelTransformer externalTransformer;


	
	protected MultiSearchComputationSerialiaze runProcesssAllEvents(SearchDataComputationFunction func,boolean useCache) throws Exception {
		
		inputModel.setHandleOverTime(func.isHandleOverTime());
		
		
		long length = inputModel.eventsCount();
		
		if(status!=null && length ==-1 && dataResult.getIndexResults()!=null  ) {
			length = getInputModelSource()==null ?dataResult.getIndexResults().getNumberOfEventsMatched()
				 : dataResult.getIndexResults().getNumberOfEventsMatchedBySource(getInputModelSource());
		}
		indexEventsCount = length;
		
		
		if(status!=null)  status.setCurrentStatus("Started processing complex query");
		
		
		int numThreads = getResourceNumOfThreads(func);
		
		
		if(isGlobalCacheReadOnly() ) {
			
			if(!isInner()     ) {
				
				SearchCacheOverTimeComputationFunction cacheFunc = null;
				
				
				// Over-time caching of the delegate is added once here only for top-level,
				// non-static models with a read-only global cache, and only when no wrapper is
				// left from an earlier run.
				if(useCache && !isStatic() && 
						 !func.isHandleOverTime() && !isIgnoreCheckOverTimeFunction()  
						 && cacheFunction==null) {
					SearchDataComputationFunction f = (SearchDataComputationFunction) function.clone();
					f.init();
					cacheFunc = new SearchCacheOverTimeComputationFunction();
					cacheFunc.setDelegateFunction(f);
					cacheFunc.setDataResult(getDataResult());
					cacheFunc.initCache();
					func = (SearchDataComputationFunction) cacheFunc;
				}
				
			}
			
		}

		
		MultiSearchComputationSerialiaze multiSer = null;
		MultiSearchComputationSerialiaze multiStatistcsSer = null;
		
		
		if(numThreads > 0 ) {
			
			String[] sources = inputModel.getSources();
			boolean hasProxyLogs = false;
			if(getDataResult()!=null) {
				IndexSearchResults indexSearchResults = getDataResult().getIndexResults();
				if(indexSearchResults!=null) hasProxyLogs = indexSearchResults.hasProxyLogs();
			}
			
			
			boolean runExternal = false;
			
			if(getDataResult()!=null) {
				IndexSearchResults indexSearchResults = getDataResult().getIndexResults();
				if(indexSearchResults!=null && indexSearchResults.isBasic()) {
					runExternal = true;
				} else if(isExecuteMonitor() &&  getDataResult().getComputationOutputDataModel()!=null) {
					runExternal = true;
				}
				
			}
			
			
			if(runExternal || (sources!=null && sources.length >0)) {
				
				if(useCache && !isInner()) {
					
					// A resumed run continues from its in-memory result instead of loading the
					// stored cache.
					Object obj = isResume() ? computationSer : loadCacheResults();
					
					
					// A full external result replaces the whole computation and its serialised
					// form is returned at once.
					if(externalTransformer!=null && externalTransformer.isFullResult()) {
						runExternalTransformer(func);
						return externalTransformer.getExternalSer();
					}
					
					
					if(isOutputStatic) {
						
						return null;
					}
					

					// A static model with nothing cached runs the function directly. The output is
					// kept in the cache repository only if that repository asks to keep output
					// models.
					if(obj==null && isStatic()) {
						
						runSimpleFunction(func,useCache,true);

						
						if(getDataResult().getRequest()!=null  &&
								getDataResult().getRequest().getCacheRep()!=null && getDataResult().getRequest().getCacheRep().isKeepOutputModel()) {
							updateOutputInCachRep = true;
						}
						
						return null;
						
					} 
					
					
					// A basic index (or a monitor with an output model) reaching this point with
					// no sources has nothing to process, so no result is returned.
					if(runExternal && (sources==null || sources.length ==0) ) {
						
						String performance  = getPerformanceQuery();
						log.error("Failed to load external resources when using basic index for info "+performance);
						return null;
						
					}
					
					if(obj instanceof MultiSearchComputationSerialiaze) {
						multiSer = (MultiSearchComputationSerialiaze) obj;
						if(multiSer.getData()!=null) {
							func.updateFromFunctionSerialiaze(multiSer.getData());
						}
						
					}
					
					Object statisticsObj = loadStatisticsResults();
					
					if(statisticsObj!=null && statisticsObj instanceof MultiSearchComputationSerialiaze) {
						multiStatistcsSer = (MultiSearchComputationSerialiaze) statisticsObj;
					}
					
				}
				
				long numEventsMatched = -1;
				
				
				// An inner model splits by events only when inner splitting is allowed, and then
				// counts only the events of its one source. A top-level model counts all matched
				// events.
				if(inputModel.isAllowSeperateSingleSource() && dataResult.getIndexResults()!=null && func.isAllowToSplitPerLog()) {
					
					  if(isInner()) {
						  if(isAllowSplitInner()) {
							   numEventsMatched = dataResult.getIndexResults().getNumberOfEventsMatchedBySource(sources[0]);
						  }
						  
					  } else {
						  numEventsMatched = dataResult.getIndexResults().getNumberOfEventsMatched();
					  }
					
					
					  // Splitting is turned off by leaving numEventsMatched at -1: when the
					  // setting is -1, when fewer events matched than the setting (with the
					  // default 1000, 999 matches do not split), when proxy logs are present, or
					  // when each inner model may use only one thread.
					  if(MIN_EVENTS_TO_SPLIT ==-1 || numEventsMatched < MIN_EVENTS_TO_SPLIT ||  
							  hasProxyLogs || getMaxThreadsPerInner()==1 ) {
						  numEventsMatched = -1;
						  
					  }
					 
					// With this setting on, only requests in execute mode 1 may split; a missing
					// request never splits.
					if(EVENTS_TO_SPLIT_SEARCH_ONLY) {
						if(dataResult!=null && dataResult.getRequest()!=null) {
							 int mode = dataResult.getRequest().getExecuteMode();
							 // only requests in execute mode 1 are split
							 if(mode!=1) {
								 numEventsMatched = -1;
							 }
						 } else {
							 numEventsMatched = -1;
						 }
					}
					
				}
				
				
				boolean isGlobalCache =getDataResult()!=null && getDataResult().getRequest()!=null &&  getDataResult().getRequest().isGlobalCache();
				
				boolean isResume = isResume();
				boolean completed = true;

				
				// A single source without proxy logs may still split by events inside that log.
				// Many sources, or proxy logs, give one inner model per source instead.
				if(sources.length == 1 && !hasProxyLogs) {
					

					String source = sources[0];
					
					setInputModelSource(source);

					if(multiSer!=null) {
						computationSer = (SearchComputationSerialiaze) multiSer.getSourceCache(source);
						
						
						// A cached per-source result is reused unless the log was reindexed; a
						// global cache that ignores index create time keeps it even after a
						// reindex. When it is reused without its own data, it takes the shared
						// data of the multi-source cache.
						if(isGlobalCache && IGNORE_INDEX_CREATE_TIME  || dataResult.getIndexResults() ==null || !dataResult.getIndexResults().isLogReindex(source))  {
							if(multiSer.getData()!=null && computationSer !=null && computationSer.getData() == null) {
								computationSer.setData(multiSer.getData());
							}
						} else {
							
							if(PRINT_PERFORMANCE) logPerfomance("set computationSer to NULL due to isLogReindex", -1);
							computationSer = null;
						}
						
					}
					if(multiStatistcsSer!=null) {
						statisticsSer = (SearchComputationSerialiaze) multiStatistcsSer.getSourceCache(source);
					}

					
					// Only a positive count leads to inner models; -1 from any of the checks above
					// runs the function on this thread.
					if(numEventsMatched>0) {
						try {
							
							SearchDataComputationFunction currFunc = func;
							
							SearchCacheOverTimeComputationFunction cacheFunc=null;
							
							// Handling over time, or ignoring the over-time check, means the
							// function runs without the cache wrapper. A wrapper left in
							// cacheFunction by an earlier paused run is taken once and then
							// cleared, so a resume continues from its state.
							if(useCache && !func.isHandleOverTime() && !isIgnoreCheckOverTimeFunction()  ) {
								
								if(cacheFunction!=null) {
									cacheFunc = (SearchCacheOverTimeComputationFunction) cacheFunction;
									cacheFunction = null;
								} else {
									SearchDataComputationFunction f = (SearchDataComputationFunction) function.clone();
									f.init();
									cacheFunc = new SearchCacheOverTimeComputationFunction();
									cacheFunc.setDelegateFunction(f);
									cacheFunc.setDataResult(getDataResult());
									cacheFunc.initCache();
								}
								currFunc = (SearchDataComputationFunction) cacheFunc;
							}
							
							if(innerModels==null) {
								if(dataResult.getRequest()!=null && !dataResult.getRequest().isGadgetDrillDown()) {
									updateLogInnerModels(inputModel, sources[0], computationSer, statisticsSer,numEventsMatched,numThreads,null);
								}
								
							} else {
								for(int i = 0; i< innerModels.length; i++) {
									innerModels[i].setMergeFunction(null);
								}
							}


							if(innerModels!=null) {
								
								threadsUtilization = createThreadsUtilization(useCache,numThreads);

								if(!isCancel()) {
									
									if(status != null ) {
										status.setStatusHandler(this);
									}
									threadsUtilization.run();
									
									Serializable ref = null;
									for(int i = 0; i< innerModels.length; i++) {
										
										SearchComputationDataModel innerModel =innerModels[i];
										
										SearchDataComputationFunction innerFunc = innerModel.getCacheFunction()==null ? innerModel.getFunction() : innerModel.getCacheFunction();
										
										
										if(innerFunc!=null) {
											currFunc.mergeFunction(innerFunc);
											ref = innerModel.getExternalCacheRef()!=null ?innerModel.getExternalCacheRef() : innerModel.getRef();
										}
										
										// A paused inner model (state 2) while this model may not
										// run marks the whole run as incomplete. Inner models are
										// then kept so a later resume can reuse them.
										if(!isAllowToRun() && innerModel.getProcessState() ==2  ) {
											completed = false;
										}
										
										
										// Serialised state and functions are released from each
										// inner model once they are merged, so finished inner
										// models hold no results. The models themselves stay in
										// place until the run is complete.
										innerModel.setComputationSer(null);
										innerModel.setStatisticsSer(null);
										
										innerModel.setFunction(null);
										innerModel.setCacheFunction(null);
										innerModel.setExternalTransformer(null);


									}
									
									
									Serializable ser = currFunc.getFunctionSerialiaze();
									ser = updateSeriealizeWithShare(ser);
									
									computationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(),
										dataResult.getResultEndTime(),dataResult.getResultStep());
									computationSer.setData(ser);
									computationSer.setDataRef(ref);
									
									
									if(cacheFunc!=null) {
										SearchDataComputationFunction mergeFunc =cacheFunc.getMergeCacheFunction();
										if(mergeFunc!=null) func.mergeFunction(mergeFunc);
										
										
										// The wrapper is kept only when the run stopped before
										// completion and this is a top-level model, so the next
										// run can continue with it.
										if(completed || isInner() ) {
											
											cacheFunction = null;
										} else {
											
											cacheFunction = cacheFunc;
										}
										
									}
									
									
									if(status != null) {
										status.setCurrentStatus("Finished processing complex query");
										status.setStatusHandler(null);

									}
									
									
									// processState 1 means complete and 2 means paused. Only a
									// complete run records the index event count as processed, and
									// only when that count was known (0 or more).
									if(completed) {	
										processState =1;
										if(indexEventsCount>=0  ) {
											processEventsCount = indexEventsCount;

										}
									} else if(isPause()){
										processState = 2;
									}
									
									
									threadsUtilization = null;
									
									if(completed) {
										innerModels = null;	
									}
									
								}
								
							} else {
								
								runSimpleFunction(func,useCache,false);
							}
							
						} catch(Exception e) {
							log.error("Failed to run in multi threaded mode "+Arrays.toString(sources),e);
							runSimpleFunction(func,false,false);
							
						} finally {
							if(threadsUtilization!=null) {
								try {
									threadsUtilization.stop();
								} catch(Exception e2) {}
								threadsUtilization = null;
							}

							if(completed) {	
								innerModels = null;	
							}

						}
						
					} else {
					
						runSimpleFunction(func,useCache,false);

					}
					
					// The result is stored per source, keyed by its source, in a multi-source
					// wrapper. Storing is skipped when the run is resumed or paused. The in-memory
					// copy is then released.
					if(useCache && !isInner()) {
					
						try {
							
							if(computationSer!=null) {
								
								multiSer = new MultiSearchComputationSerialiaze(dataResult.getResultStartTime(),dataResult.getResultEndTime(),dataResult.getResultStep());
								
								multiSer.addSourceCache(source, computationSer);
								
								if(useCache ) {
									if(!isResume && !isPause() ) {
										storeCacheResults(multiSer);
									}
									
									
									if(computationSer!=null && isKeepResultsInMemory()) {
										
										Serializable tmpSer= computationSer.getData();
										
										// With a writable cache and a request, the in-memory copy
										// is taken from the function itself: either its output
										// alone or its full state, depending on configuration.
										if(dataResult.getRequest()!=null && !isGlobalCacheReadOnly()) {
											if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.keepResultsInMemory.outputOnly",false)) {
												tmpSer = func.getOutputFunctionSerialiaze();
											} else {
												tmpSer = func.getFunctionSerialiaze();
											}
										}
										
										if(tmpSer!=null) {
											
											SearchComputationSerialiaze tmpComputationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(),dataResult.getResultEndTime(),dataResult.getResultStep());
											tmpComputationSer.setData(tmpSer);
											tmpComputationSer.setDataRef((Serializable) computationSer.getDataRef());

											storeComputationSearchResult(tmpComputationSer);
											
										}
										
									}
									
									computationSer = null;
									
								}
								
							}
							
						} catch (Exception e) {
							log.error("Failed to getFunctionSerialiaze for query "+(dataResult.getRequest()==null ? "N/A" : dataResult.getRequest().getQuery()),e);
						}
					}

					
				} else  {
					
					// Sources are sorted ascending by default, or descending when configured,
					// which sets the order in which inner models are built.
					if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.sources.sortStraight",true)) {
						Arrays.sort(sources);
					} else {
						Arrays.sort(sources,Comparator.reverseOrder());
					}
					
					
					try {
						if(innerModels==null) {
							// On a resume the existing inner models are reused and given the
							// parent function to merge into.
							updateInnerModels(inputModel, sources, multiSer,multiStatistcsSer,numEventsMatched,numThreads,func);
						} else {
							for(int i = 0; i< innerModels.length; i++) {
								innerModels[i].setMergeFunction(func);
							}
							
						}
						
						
						threadsUtilization = createThreadsUtilization(useCache,numThreads);

						
						if(!isCancel()) {
							
							if(status != null) {
								status.setStatusHandler(this);
							}
							
							
							threadsUtilization.run();

							
							 multiSer =  new MultiSearchComputationSerialiaze(
									dataResult.getResultStartTime(),dataResult.getResultEndTime(),dataResult.getResultStep());
							 
							
							if(innerModels!=null) {
								
								if(func!=null) {
									
									// The parent's shared state is stored next to the per-source
									// results so that it can be restored along with them.
									Serializable parentFunctionSerialiaze  = func.getParentFunctionSerialiaze();
									multiSer.setData(parentFunctionSerialiaze);

								}
								
								
								for(int i = 0; i< innerModels.length; i++) {
									
									SearchComputationDataModel innerModel =innerModels[i];
									
									
									SearchComputationSerialiaze ser = innerModel.getComputationSer();
									if(ser!=null) {
										multiSer.addSourceCache(innerModel.getInputModelSource(), ser);
										innerModel.setComputationSer(null);
										innerModel.setStatisticsSer(null);
										innerModel.setExternalTransformer(null);

									}
									// Any paused inner model marks the run as incomplete, which
									// keeps the inner models for a later resume.
									if(isPause() && innerModel.getProcessState() ==2  ) {
										completed = false;
									}
								}
								
							}
							
							// The combined cache is stored only when the run is not paused and is
							// not itself a resume.
							if( (!isPause())  && useCache && !isResume) {
								
								storeCacheResults(multiSer);

								if(!isStatic() && multiSer!=null && isKeepResultsInMemory()) {
									
									Serializable tmpSer= computationSer == null ? null : computationSer.getData();
									
									if(dataResult.getRequest()!=null && !isGlobalCacheReadOnly()) {
										if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.keepResultsInMemory.outputOnly",false)) {
											tmpSer = func.getOutputFunctionSerialiaze();
										} else {
											tmpSer = func.getFunctionSerialiaze();
										}
									}
									
									
									if(tmpSer!=null) {
										SearchComputationSerialiaze tmpComputationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(),dataResult.getResultEndTime(),dataResult.getResultStep());
										tmpComputationSer.setData(tmpSer);
										
										storeComputationSearchResult(tmpComputationSer);
										
									}
									
								}

							}
							
							if(completed) {	
								processState =1;
							} else if(isPause()){
								processState = 2;
							}
							
						}
						
						
						if(status != null) {
							status.setCurrentStatus("Finished processing complex query");
							status.setStatusHandler(null);
						}
						
						
						threadsUtilization = null;
						
						
						if(completed) {	
							
							innerModels = null;	
						}
						
						
					} catch(Exception e) {
						log.error("Failed to run in multi threaded mode "+Arrays.toString(sources),e);
						runSimpleFunction(func,false,false);
						
					} finally {
						if(threadsUtilization!=null) {
							try {
								threadsUtilization.stop();
							} catch(Exception e2) {}
							threadsUtilization = null;
						}
						if(completed) {	
							
							innerModels = null;	
						}

					}
					
				}
				
			} else {
				
				// no sources to process: a gadget request may still keep its output or index result
				if(useCache && sources!=null && sources.length==0 && getDataResult().getIndexResults()!=null && isExecuteGadget()) {
					
					if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.nosources.storeoutput",false)) {
						
						Serializable tmpSer= computationSer == null ? null : computationSer.getData();
						
						if(dataResult.getRequest()!=null && !isGlobalCacheReadOnly()) {
							if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.keepResultsInMemory.outputOnly",false)) {
								tmpSer = func.getOutputFunctionSerialiaze();
							} else {
								tmpSer = func.getFunctionSerialiaze();
							}
						}
						
						if(tmpSer!=null) {
							SearchComputationSerialiaze tmpComputationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(),dataResult.getResultEndTime(),dataResult.getResultStep());
							tmpComputationSer.setData(tmpSer);
							storeComputationSearchResult(tmpComputationSer);
						}
						
					} else if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.nosources.keepindex",true)) {
						storeComputationSearchIndexResult();
					}
				}

			}
			
			
		} else {
			
			runSimpleFunction(func,useCache,true);

		}
		
		if(status != null) status.setCurrentStatus("Finished processing complex query");

		// The result is null when the single-source path stored and released its cache, when
		// nothing was loaded, or when the run took a direct path.
		return multiSer;

	}



}
