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

@SuppressWarnings("serial")
public class SearchComputationDataModel extends SearchResultDataModel implements ResourceConsumer,JobStatusHandler {

	protected int COMPLEX_THREAD_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.threadsCount", 5);
	protected double COMPLEX_THREAD_PER_CPU_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble(
			"complexQuery.computation.threadsCountPerCpu", 1);
	
	
	protected int COMPLEX_SEARCH_THREAD_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.threadsCount", 10);
	protected double COMPLEX_SEARCH_THREAD_PER_CPU_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble(
			"complexQuery.computation.search.threadsCountPerCpu", 2);
	protected int MIN_EVENTS_TO_SPLIT =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.minEventsToSplit", 1000);
	protected boolean EVENTS_TO_SPLIT_SEARCH_ONLY =  Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.eventsToSplitSearchOnly", true);
	
	/**
	 * Performance printing is forced on whenever a minimum print time is configured (zero or
	 * more).
	 */
	protected final boolean PRINT_PERFORMANCE = PRINT_PERFORMANCE_MIN_TIME>=0 ||  Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"complexQuery.printPerformance", false);

	protected final boolean IGNORE_INDEX_CREATE_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"complexQuery.globalCache.ignoreIndexCreateTime", false);

	protected transient SearchResultDataModel inputModel=null;
	protected transient SearchDataComputationFunction function=null;
	protected transient SearchDataComputationFunction cacheFunction=null;
	protected transient SearchDataComputationFunction mergeFunction=null;
	protected SearchComputationSerialiaze computationSer=null;
	protected transient ThreadsUtilization threadsUtilization;
	protected transient SearchComputationDataModel[] innerModels=null;
	protected long processEventsCount = 0;
	protected long indexEventsCount = -1;
	protected boolean isStatic = false;
	protected boolean isOutputStatic = false;
	
	protected SearchComputationSerialiaze statisticsSer=null;

	/**
	 * processState: 0 = none, 1 = completed, 2 = partial (paused); inner models in state 2 mark
	 * the parent incomplete.
	 */
	protected int processState = 0;//0=none,1=completed,2=partial
	protected transient boolean updateOutputInCachRep=false;
	
	protected transient     ExternalSearchComputationDataModelTransformer externalTransformer;
	
	protected int getResourceNumOfThreads(SearchDataComputationFunction func){
		int numThreads = COMPLEX_THREAD_COUNT;

		// Returns -1 (run single-threaded) unless the function merges multiple sources and the
		// input model can separate them; inner models qualify only when inner splitting is
		// allowed.
		boolean checkForThreads =  (!isInner() || isAllowSplitInner()) && func.isMultiSourcesMergeFunction() && inputModel.isSourcesSeperateSupported(); 
		if (!checkForThreads){
			return -1;
		}
		if (checkForThreads && dataResult!=null && dataResult.getRequest()!=null){
            int mode = dataResult.getRequest().getExecuteMode();
            // mode 1 is a search execution
            if (mode == 1){
                numThreads = COMPLEX_SEARCH_THREAD_COUNT;
                // A positive per-CPU factor overrides the fixed count, capped by the fixed count
                // when that is positive. Example: 16 processors times 2.0 gives 32, capped to the
                // default 10.
                if (COMPLEX_SEARCH_THREAD_PER_CPU_COUNT>0){
                    numThreads = (int)(Configuration.getInstance().getAvailableProcessors()*COMPLEX_SEARCH_THREAD_PER_CPU_COUNT);
                    if (COMPLEX_SEARCH_THREAD_COUNT>0 && numThreads > COMPLEX_SEARCH_THREAD_COUNT){
                        numThreads = COMPLEX_SEARCH_THREAD_COUNT;
                    }                     
                }
            }else if (COMPLEX_THREAD_PER_CPU_COUNT>0){
                numThreads = (int)(Configuration.getInstance().getAvailableProcessors()*COMPLEX_THREAD_PER_CPU_COUNT);
                if (COMPLEX_THREAD_COUNT>0 && numThreads>COMPLEX_THREAD_COUNT){
                    numThreads = COMPLEX_THREAD_COUNT;
                } 
            }			
		}
		return numThreads;
	}
	
	protected   MultiSearchComputationSerialiaze runProcesssAllEvents(SearchDataComputationFunction func,boolean useCache) throws Exception{
		inputModel.setHandleOverTime(func.isHandleOverTime());
		long length = inputModel.eventsCount();
		// When the input model cannot report its count (-1), fall back to the index match count,
		// per source when a source is set.
		if (status!=null && length==-1 && dataResult.getIndexResults()!=null){
			length = getInputModelSource()==null?dataResult.getIndexResults().getNumberOfEventsMatched():
				dataResult.getIndexResults().getNumberOfEventsMatchedBySource(getInputModelSource());
		}
		indexEventsCount = length;
		if (status!=null){
			status.setCurrentStatus("Started processing complex query");
		}

		int numThreads = getResourceNumOfThreads(func);
		
		// In read-only global cache mode a top-level model wraps a clone of its function in an
		// over-time cache delegate, so the caller's function is not mutated.
		if (isGlobalCacheReadOnly() && !isInner()){

			SearchCacheOverTimeComputationFunction cacheFunc = null;
			if (useCache && !isStatic() && !func.isHandleOverTime() && !isIgnoreCheckOverTimeFunction() && cacheFunction==null){
				SearchDataComputationFunction f = (SearchDataComputationFunction)function.clone();
				f.init();
				cacheFunc = new SearchCacheOverTimeComputationFunction();
				cacheFunc.setDelegateFunction(f);
				cacheFunc.setDataResult(getDataResult());
				cacheFunc.initCache();
				func = cacheFunc;
			}
		}
		
		MultiSearchComputationSerialiaze multiSer = null;
		MultiSearchComputationSerialiaze multiStatistcsSer = null;
		
		if (numThreads>0){
			String[] sources = inputModel.getSources();
			boolean hasProxyLogs = false;
			if (getDataResult()!=null){
				IndexSearchResults indexSearchResults = getDataResult().getIndexResults();
				if (indexSearchResults!=null){
					hasProxyLogs = indexSearchResults.hasProxyLogs();
				}
			}		
			boolean runExternal = false;
			if (getDataResult()!=null){
				IndexSearchResults indexSearchResults = getDataResult().getIndexResults();
				if (indexSearchResults!=null && indexSearchResults.isBasic()){
					runExternal = true;
				}else if (isExecuteMonitor() && getDataResult().getComputationOutputDataModel()!=null){
					runExternal = true;
				}else if (isUpdatingMergeResultOnly()){
					runExternal = true;
				}else if (getDataResult().getRequest().isGadgetDrillDownReadOnly() && getDataResult().getRequest().getComplexQuery().isUsingSavedSearches()){
					runExternal = true;
				}
			}		
			// Either the index is basic, a monitor/merge-only/saved-search drill-down must run
			// externally, or there are sources to split across threads.
			if (runExternal || (sources!=null && sources.length>0)){
				
			if (useCache && !isInner()){
				// On resume the in-memory serialized state is reused instead of reloading the
				// cache.
				Object obj = 
					/**
					 * When resuming - load from memory
					 * 
					 */
					isResume()?computationSer:loadCacheResults();
				// A full external result replaces all computation and is returned directly.
				if (externalTransformer!=null && externalTransformer.isFullResult()){
					runExternalTransformer(func);
					return externalTransformer.getExternalSer();
				}
				if (isOutputStatic ){
					return null;
				}
				// A static model with nothing cached is computed once directly; the output is kept
				// in the cache repository only when the repository asks for it.
				if (obj == null &&  isStatic()){
					runSimpleFunction(func,useCache,true);
					//update chart model
					if (getDataResult().getRequest()!=null && getDataResult().getRequest().getCacheRep()!=null){
						if (getDataResult().getRequest().getCacheRep().isKeepOutputModel()){
							updateOutputInCachRep=true;
						}
					}
					return null;
				}
				// External runs need sources beyond this point; with none, the query is logged and
				// abandoned.
				if (runExternal && (sources==null || sources.length==0)){
					String performance = getPerformanceQuery();
					log.error("Failed to load external resources when using basic index for info "+performance);
					return null;
				}
				if (obj instanceof MultiSearchComputationSerialiaze){
					multiSer = (MultiSearchComputationSerialiaze)obj;

					if (multiSer.getData()!=null){
						// Seeds the function with the merged data from the cache before per-source
						// processing.
						func.updateFromFunctionSerialiaze(multiSer.getData());
					}
				}
				Object statisticsObj = loadStatisticsResults();
				if (statisticsObj!=null && statisticsObj instanceof MultiSearchComputationSerialiaze){
					multiStatistcsSer = (MultiSearchComputationSerialiaze)statisticsObj;
				}
			}
			long numEventsMatched = -1;
			
			if (inputModel.isAllowSeperateSingleSource() && dataResult.getIndexResults()!=null && func.isAllowToSplitPerLog()){

				if (isInner()){
					if (isAllowSplitInner()){
						numEventsMatched = dataResult.getIndexResults().getNumberOfEventsMatchedBySource(sources[0]);
					}
				}else{
					numEventsMatched = dataResult.getIndexResults().getNumberOfEventsMatched();
				}

				// Splitting a single source by event count is turned off (-1) when the threshold
				// is disabled, the match count is below it, proxy logs are present, or inners may
				// use only one thread. Example: with the default 1000 and 800 matched events, no
				// split happens.
				if (MIN_EVENTS_TO_SPLIT==-1 || numEventsMatched<MIN_EVENTS_TO_SPLIT || hasProxyLogs || getMaxThreadsPerInner()==1){
					numEventsMatched = -1;
				}
				// With eventsToSplitSearchOnly on, splitting is kept only for execute mode 1
				// (search); any other mode, or a missing request, turns it off.
				if (EVENTS_TO_SPLIT_SEARCH_ONLY){
					if (dataResult!=null && dataResult.getRequest()!=null){
					    int mode = dataResult.getRequest().getExecuteMode();    			
			            if (mode!=1){
			                numEventsMatched = -1;
			            }
					}else{
						numEventsMatched = -1;
					}
				}
			}
			boolean isGlobalCache= getDataResult()!=null && getDataResult().getRequest()!=null && getDataResult().getRequest().isGlobalCache();
			
			boolean isResume = isResume();
			boolean completed=true;

			// Assumes sources is non-null here: reaching this point with null sources requires
			// runExternal, and the cached-path return for that case only runs when useCache is
			// true and the model is not inner, so a null array otherwise throws before the try
			// blocks.
			if (sources.length==1 && !hasProxyLogs ){
				String source = sources[0];
				setInputModelSource(source);
				if (multiSer!=null){
					 computationSer = (SearchComputationSerialiaze) multiSer.getSourceCache(source);
					
					//Handle Global Cache Read only 
					 if (isGlobalCache &&  IGNORE_INDEX_CREATE_TIME || dataResult.getIndexResults()==null || !dataResult.getIndexResults().isLogReindex(source)){
						// Fills a cached source entry that lacks data with the shared merged data.
						if (multiSer.getData()!=null && computationSer!=null && computationSer.getData()==null){
							 computationSer.setData(multiSer.getData());
						 }
					 }else{
						 if  (PRINT_PERFORMANCE){
							    logPerfomance("set computationSer to NULL due to isLogReindex",-1);
							}
						 computationSer=null;
					 }
				}
				if (multiStatistcsSer!=null){
					statisticsSer = (SearchComputationSerialiaze) multiStatistcsSer.getSourceCache(source);
				}
				
				if (numEventsMatched>0){
					try{
						SearchDataComputationFunction currFunc = func;
						SearchCacheOverTimeComputationFunction cacheFunc =null;
						// Per-log splitting merges inner results into its own cache delegate; a
						// delegate kept from a paused run is reused once and then cleared.
						if (useCache && !func.isHandleOverTime() && !isIgnoreCheckOverTimeFunction()){
						    if (cacheFunction!=null){
						        cacheFunc = (SearchCacheOverTimeComputationFunction)cacheFunction;
						        cacheFunction = null;
						    }else{
    							SearchDataComputationFunction f = (SearchDataComputationFunction)function.clone();
    							f.init();
    							cacheFunc = new SearchCacheOverTimeComputationFunction();
    							cacheFunc.setDelegateFunction(f);
    							cacheFunc.setDataResult(getDataResult());
    							cacheFunc.initCache();
						    }
							currFunc = cacheFunc;
						}
						//SKIP  for Inner single in case of gadget !
						if (innerModels == null ){       
						    if (dataResult.getRequest()!=null && !dataResult.getRequest().isGadgetDrillDown()){
                                updateLogInnerModels(inputModel, sources[0], computationSer, statisticsSer, numEventsMatched, numThreads,null);
						    }
						}else{
							for (int i=0;i<innerModels.length;i++){
								innerModels[i].setMergeFunction(null);
							}
						}
						
						if (innerModels != null){
							threadsUtilization = createThreadsUtilization(useCache, numThreads);
							if (!isCancel()){
								if (status!=null){
									status.setStatusHandler(this);
								}
								threadsUtilization.run();
								Serializable ref= null;
								for (int i=0;i<innerModels.length;i++){
									SearchComputationDataModel innerModel = innerModels[i];
									SearchDataComputationFunction innerFunc = innerModel.getCacheFunction()==null?innerModel.getFunction():innerModel.getCacheFunction();
									

									if (innerFunc!=null){
										currFunc.mergeFunction(innerFunc);
										ref = innerModel.getExternalCacheRef()!=null?innerModel.getExternalCacheRef():innerModel.getRef();
									}
									// An inner model left partial while running is disallowed
									// makes the whole run incomplete, which keeps innerModels for
									// a later resume.
									if (!isAllowToRun() && innerModel.getProcessState()==2){
										completed=false;
									}
									/**
									 * to clear memory
									 */
									innerModel.setComputationSer(null);
									innerModel.setStatisticsSer(null);
									innerModel.setFunction(null);
									innerModel.setCacheFunction(null);
									innerModel.setExternalTransformer(null);
								}
								Serializable ser = currFunc.getFunctionSerialiaze();
								ser = updateSeriealizeWithShare(ser);
								computationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(), dataResult.getResultEndTime(), dataResult.getResultStep());
								computationSer.setData(ser);
								computationSer.setDataRef(ref);
								if (cacheFunc!=null){
									SearchDataComputationFunction mergeFunc = cacheFunc.getMergeCacheFunction();
									if (mergeFunc!=null){
										func.mergeFunction(mergeFunc);
									}
									//keep the cache function for reuse when not completed
									if (!completed && !isInner()){
									    cacheFunction = cacheFunc;
									}else{
									    cacheFunction = null;
									}
								}
								if (status!=null){
									status.setCurrentStatus("Finished processing complex query");
									status.setStatusHandler(null);

								}
								
								// Only a completed run records the index event count as processed.
								if (completed){
									processState = 1;
									if (indexEventsCount>=0){
										processEventsCount = indexEventsCount;
									}
								}else if (isPause()){
									processState = 2;
								}
								threadsUtilization = null;
								if (completed){
									innerModels=null;
								}
							}
						}else{
							runSimpleFunction(func,useCache,false);
						}
					}catch (Exception e){
						// On any failure in threaded mode, the function is rerun single-threaded
						// without cache.
						log.error("Failed to run in multi threaded mode "+sources,e);
						runSimpleFunction(func,false,false);
					}finally{
						// Stops worker threads on every exit path; stop errors are ignored so
						// cleanup still finishes.
						if (threadsUtilization != null){
							try{
								threadsUtilization.stop();
							}catch (Exception e){							
							}
							threadsUtilization=null;
						}
						if (completed){
							innerModels=null;
						}
					}
				}else{
					runSimpleFunction(func,useCache,false);
				}
				if (useCache && !isInner()){

					try{
						 if (computationSer!=null){
							multiSer  = new MultiSearchComputationSerialiaze(dataResult.getResultStartTime(), dataResult.getResultEndTime(), dataResult.getResultStep());							
							multiSer.addSourceCache(source, computationSer);
							if (useCache){
	       					    // Results are not stored while resuming or paused, since they
	       					    // would be partial.
	       					    if (!isResume && !isPause()){
	       					        storeCacheResults(multiSer);
	       					    }
	       					    if (computationSer!=null && isKeepResultsInMemory() ){
	       					    	Serializable tmpSer = computationSer.getData();
	       					    	// Outside read-only global cache, the in-memory copy is
	       					    	// rebuilt from the function itself (output only when
	       					    	// configured) rather than the cached data.
	       					    	if (dataResult.getRequest()!=null && !isGlobalCacheReadOnly()){
	       					    		if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.keepResultsInMemory.outputOnly"
	       					    			, false)){
	       					    			tmpSer = func.getOutputFunctionSerialiaze();
	       					    		}else{
	       					    			tmpSer = func.getFunctionSerialiaze();
	       					    		}
	       					    	}	       					    	
	       					    	if (tmpSer!=null){
	       					    		SearchComputationSerialiaze tmpComputationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(),
								        		dataResult.getResultEndTime(), dataResult.getResultStep());
	       					    		tmpComputationSer.setData(tmpSer);
	       					    		tmpComputationSer.setDataRef((Serializable)computationSer.getDataRef());
	       					    		storeComputationSearchResult(tmpComputationSer);	       					    		
	       					    	}
       					    	}
	       					    // Cleared after storing so the per-source state is not kept on the
	       					    // model.
	       					    computationSer = null;
							}
							 
						 }
					}catch (Exception e){
						log.error("Failed to getFunctionSerialiaze for query "+(dataResult.getRequest()==null?"N/A":dataResult.getRequest().getQuery()), e);
					}
				}
			}else{
				// Sources are sorted so inner models are created in a stable order; the direction
				// is configurable.
				if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.sources.sortStraight",true)){
					Arrays.sort(sources);
				}else{
					Arrays.sort(sources, Comparator.reverseOrder());
				}
				try{
					if (innerModels == null){
						updateInnerModels(inputModel, sources, multiSer,multiStatistcsSer, numEventsMatched, numThreads,func);
					}else{
						for (int i=0;i<innerModels.length;i++){
							// Resumed inner models get this function as their merge target again.
							innerModels[i].setMergeFunction(func);
						}
					}
					threadsUtilization = createThreadsUtilization(useCache, numThreads);
					if (!isCancel()){
						if (status!=null){
							status.setStatusHandler(this);
						}
						threadsUtilization.run();

						multiSer  = new MultiSearchComputationSerialiaze(dataResult.getResultStartTime(), 
							dataResult.getResultEndTime(), dataResult.getResultStep());
						if (innerModels != null){
							if (func!=null){
								// The parent-level function state is saved next to the per-source
								// caches.
								Serializable parentFunctionSerialiaze = func.getParentFunctionSerialiaze();
								multiSer.setData(parentFunctionSerialiaze);
							}
							for (int i=0;i<innerModels.length;i++){
								SearchComputationDataModel innerModel = innerModels[i];
								SearchComputationSerialiaze ser = innerModel.getComputationSer();
								if (ser !=null){
									multiSer.addSourceCache(innerModel.getInputModelSource(), ser);
									innerModel.setComputationSer(null);
									innerModel.setStatisticsSer(null);
									innerModel.setExternalTransformer(null);
								}
								// Only a paused inner left partial marks the multi-source run
								// incomplete.
								if (isPause() && innerModel.getProcessState()==2){
									completed=false;
								}
							}
						}
						if (!isPause() && useCache && !isResume){
       					    storeCacheResults(multiSer);
       					 if (!isStatic() && multiSer!= null && isKeepResultsInMemory() ){
	       					    	Serializable tmpSer = computationSer==null?null:computationSer.getData();
	       					    	if (dataResult.getRequest()!=null && !isGlobalCacheReadOnly()){	   
	       					    		if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.keepResultsInMemory.outputOnly"
		       					    			, false)){
	       					    			tmpSer = func.getOutputFunctionSerialiaze();
	       					    		}else{
	       					    			tmpSer = func.getFunctionSerialiaze();
	       					    		}
	       					    	}	       					    	
	       					    	if (tmpSer!=null){
	       					    		SearchComputationSerialiaze tmpComputationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(),
								        		dataResult.getResultEndTime(), dataResult.getResultStep());
	       					    		tmpComputationSer.setData(tmpSer);
	       					    		storeComputationSearchResult(tmpComputationSer);	       					    		
	       					    	}

        				       }
						}
						
						if (completed){
							processState = 1;
						}else if (isPause()){
							processState = 2;
						}
					}
					if (status!=null){
						status.setCurrentStatus("Finished processing complex query");	
						status.setStatusHandler(null);
					}

					threadsUtilization = null;
					if (completed){
						innerModels=null;
					}
				}catch (Exception e){
					log.error("Failed to run in multi threaded mode "+sources,e);
					runSimpleFunction(func,false,false);
				}finally{
					if (threadsUtilization != null){
						try{
							threadsUtilization.stop();
						}catch (Exception e){							
						}
						threadsUtilization=null;
					}
					if (completed){
						innerModels=null;
					}
				}
			}
			
			}else{
				// no sources: only keep the gadget results
				if (useCache && sources!=null && sources.length==0 && getDataResult().getIndexResults()!=null && isExecuteGadget()){
					if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.nosources.storeoutput", false)){
						Serializable tmpSer = computationSer==null?null:computationSer.getData();
						if (dataResult.getRequest()!=null && !isGlobalCacheReadOnly()){
							if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.keepResultsInMemory.outputOnly"
								, false)){
								tmpSer = func.getOutputFunctionSerialiaze();
							}else{
								tmpSer = func.getFunctionSerialiaze();
							}
						}
						if (tmpSer!=null){
							SearchComputationSerialiaze tmpComputationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(),
									dataResult.getResultEndTime(), dataResult.getResultStep());
							tmpComputationSer.setData(tmpSer);
							storeComputationSearchResult(tmpComputationSer);
						}
					}else if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.nosources.keepindex", true)){
						storeComputationSearchIndexResult();
					}
					// A saved search under global cache also stores the function result.
					if (useCache && dataResult!=null && dataResult.getRequest()!=null && dataResult.getRequest().isGlobalCache() && dataResult.getRequest().isSavedSearch()){
						Serializable tmpSer = func.getFunctionSerialiaze();
						if (tmpSer!=null){
							SearchComputationSerialiaze tmpComputationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(),
									dataResult.getResultEndTime(), dataResult.getResultStep());
							tmpComputationSer.setData(tmpSer);
							storeComputationSearchResult(tmpComputationSer);
						}
					}
				}
			}
		}else{
			runSimpleFunction(func,useCache,true);
			
			// Without cache, a saved search under global cache still stores the computed result.
			if (!useCache  && dataResult!=null && dataResult.getRequest()!=null && dataResult.getRequest().isGlobalCache()   && dataResult.getRequest().isSavedSearch() ){
				Serializable tmpSer = func.getFunctionSerialiaze();
   					    	if (tmpSer!=null){
   					    		SearchComputationSerialiaze tmpComputationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(),
						        		dataResult.getResultEndTime(), dataResult.getResultStep());
   					    		tmpComputationSer.setData(tmpSer);
   					    		storeComputationSearchResult(tmpComputationSer);	       					    		
   					    }

    	    }



		}
		if (status!=null){
			status.setCurrentStatus("Finished processing complex query");
		}
		return multiSer;
		
	}

	
}
