package zalmerio.eye.search.computation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.search.common.SearchDataRepositoryRequest;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataTruncateRequest;
import zalmerio.eye.search.computation.function.statistics.SearchDataComputationFunctionStatisticsVerify;
import zalmerio.eye.search.computation.function.statistics.StatisticsComputationFunctionUpdater;
import zalmerio.eye.search.computation.function.statistics.StatisticsComputationFunctionUpdaterInfo;
import zalmerio.eye.search.computation.function.statistics.StatisticsUpdateRequest;
import zalmerio.eye.search.computation.store.SearcComputationSharedMeta;
import zalmerio.eye.search.computation.store.SearcComputationSharedMultiMeta;
import zalmerio.eye.search.computation.store.SearcComputationSharedRepository;
import zalmerio.eye.search.computation.store.SharedRepoisotryAddDataRequest;
import zalmerio.eye.search.computation.store.file.SearcComputationSharedFileRepository;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ThreadsUtilization;

/**
 * Computation result model that runs a complex query over an input model, spills function state to
 * a shared repository, truncates it when memory limits are passed, and feeds functions from stored
 * statistics.
 */
public class SearchComputationDataModel extends SearchResultDataModel implements ResourceConsumer, JobStatusHandler {

	protected final long INSTANCES_MAX_NUMBER = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.instances.max", -1l);

	protected final long MEMORY_MAX_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.memory.flush.max", -1l);
	
	protected String SHARED_MEMORY_TYPE = Configuration.getInstance().getPropertiesManager()
            .getProperty("complexQuery.computation.search.sharedMemoryType", "");
	
	protected final long MEMORY_GLOBAL_CACHE_MIN_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.globalCache.flush.memory.min", -1l);
	
	protected final long MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.globalCache.flush.memory.max", -1l);
	
	protected final long MEMORY_GLOBAL_CACHE_MIN_FLUSH_TIME = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.globalCache.flush.time.min", -1l);

	protected final boolean PRINT_PERFORMANCE = PRINT_PERFORMANCE_MIN_TIME>=0 || Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.printPerformance", false);


    
    protected transient ComputationComplexQuery  computationQuery=null;
    protected transient SearchResultDataModel  inputModel=null;
    protected transient SearchResultDataModel  outputModel=null;
    
    protected transient HashMap  namesToDataModels=null;
    
    protected transient ThreadsUtilization threadsUtilization;
    
    protected transient SearchComputationDataModel[] innerModels=null;

    protected SearchComputationSerialiaze statisticsSer=null;
    
	protected SearcComputationSharedRepository sharedRepository=null;
	protected SearcComputationSharedRepository sharedReadRepository=null;
	protected SearcComputationSharedRepository statisticsRepository=null;
	

    protected int index=0;
    
    protected int processState=0;
    protected long maxMemory=-1l;
    
    protected static class VerifyCommitInfo
    {
    	protected long started=System.currentTimeMillis();
    	protected long minTimeToVerify=-1l;
    	protected long lastCommit=-1l;
    	
    	
    	/**
    	 * Verification is always allowed when no minimum time is set. Otherwise, before the first
    	 * commit it waits minTimeToVerify from creation, and after that it waits the same time
    	 * from the last commit.
    	 */
    	public boolean isAllowToVerify() {
    		return minTimeToVerify<=0 || (lastCommit==-1l && System.currentTimeMillis() - started>minTimeToVerify) || (lastCommit>0 &&  System.currentTimeMillis() - lastCommit>minTimeToVerify); 
    		
    	}
    }
    

	protected boolean checkForTruncateOrFlush(SearchDataComputationFunction func, long firstTime, long time, 
			boolean isGlobalCache, long maxMemoryOverFlow, boolean truncateOnly, GlobalCacheComputationSteps computationSteps) throws Exception
	{
		long memorySize=-1l;
		long memoryToFlushSize=-1l;
		boolean memoryOverFlow=false;
		boolean memoryFlushOverFlow=false;
	
		// The flush limit applies only when the function allows flushing and the configured
		// maximum is positive; otherwise -1 disables the flush check.
		long maxMemoryToFlush= func.isAllowToFlush() && MEMORY_MAX_FLUSH_NUMBER>0 ? MEMORY_MAX_FLUSH_NUMBER : -1 ;
		// For a global cache a positive global-cache maximum replaces the regular flush limit,
		// even when the function itself does not allow flushing.
		if (isGlobalCache && MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER>0)
			maxMemoryToFlush= MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER;
		if (maxMemoryToFlush>0)
		{
			memoryToFlushSize=func.getMemoryFlushSize();
			if (maxMemoryToFlush>0 && memoryToFlushSize>maxMemoryToFlush)
			{
				memoryFlushOverFlow=true;
			}
		}
		
		// A non-positive maxMemoryOverFlow disables the memory check, so getMemorySize is not
		// called at all.
		if (maxMemoryOverFlow>0)
		{
			memorySize=func.getMemorySize();
			if (maxMemoryOverFlow>0 && memorySize>maxMemoryOverFlow)
			{
				memoryOverFlow=true;
			}
		}
		
		// A global cache is also treated as overflowing once its flushable memory passes the
		// minimum and the data spans more than the minimum time. With a minimum time of 60000 and
		// times 1000 and 70000, the span of 69000 qualifies. memoryToFlushSize stays -1 when no
		// flush limit is set, so this branch then never fires.
		if (!memoryOverFlow && MEMORY_GLOBAL_CACHE_MIN_FLUSH_NUMBER>0 &&
		   memoryToFlushSize > MEMORY_GLOBAL_CACHE_MIN_FLUSH_NUMBER &&
		   isGlobalCache &&
		   firstTime>0 && time>0 && time-firstTime>MEMORY_GLOBAL_CACHE_MIN_FLUSH_TIME
		)
		{
			memoryOverFlow=true;
		}
		
		
		boolean doTruncate=memoryOverFlow;
		
		boolean result=false;
		
		// Either condition triggers work: a flush overflow alone can dump without truncating,
		// while a memory overflow can truncate without dumping.
		if (doTruncate || memoryFlushOverFlow )
		{
			firstTime=-1;
			Serializable ser=null;
			
			if (!truncateOnly)
			{	
				// Dumping needs a shared repository and a flush limit and is skipped when
				// rerunning on previous data. The method returns true whenever a dump was
				// attempted, even if the function returned nothing to serialize.
				if (sharedRepository!=null && maxMemoryToFlush>0 && !isRerunOnPreviousDataMode())
				{
					result=true;
					
					ser=func.getFunctionSerialiaze();
					if (ser != null) 
					{
						ser=updateSeriealizeWithShare(ser, computationSteps, true);
						if (ser!=null)
						{
							if (computationSteps!=null)
							{
								ser=computationSteps.updateStepsData(ser);
							}
							// The function is cleared only after its data reached the repository,
							// so nothing is lost when the share returns null.
							func.clearAfterDump();
							// After the dump frees memory, truncation runs only if the function is
							// still above the memory limit.
							if (doTruncate)
								doTruncate=maxMemoryOverFlow>0 && func.getMemorySize()>maxMemoryOverFlow;
						}
					}
				}
			}
		
			// Truncation is bounded by both the instance count and the memory limit. Non-positive
			// values come from the -1 defaults.
			if (doTruncate)
			{
				SearchDataTruncateRequest truncateRequest=new SearchDataTruncateRequest();
		    	truncateRequest.setTruncateNumber(INSTANCES_MAX_NUMBER);
		    	truncateRequest.setTruncateMemory(maxMemory);
		    	func.truncate(truncateRequest);
			}
			
		}
		
		
		return result;
	}
	
	/**
	 * Stores the function's committed state as a cache result and records the commit time, which
	 * restarts the VerifyCommitInfo wait. Failures are logged rather than thrown so processing
	 * goes on.
	 */
	protected void updateCommitAfterVerification(VerifyCommitInfo verifyCommit, SearchDataComputationFunction func)
	{
		if (dataResult==null) return;
		try {
			Serializable ser=func.getCommitFunctionSerialiaze();
			if (ser!=null)
			{
				
				SearchComputationSerialiaze tmpComputationSer=new SearchComputationSerialiaze(dataResult.getResultStartTime(),dataResult.getResultEndTime(),dataResult.getResultStep());
				tmpComputationSer.setData(ser);
				// An external cache reference takes precedence over the input model's own
				// reference.
				SearchDataModelRef ref=getExternalCacheRef()!=null ? getExternalCacheRef() : inputModel.getRef();
				tmpComputationSer.setDataRef(ref);
				this.storeCacheResults(tmpComputationSer);
				verifyCommit.lastCommit=System.currentTimeMillis();
			}
		} catch (Exception e) {
			log.error("Failed to update commit after verifcation "+
					(dataResult.getRequest() ==null ? "N/A" : dataResult.getRequest().getQuery()), e );
		}	
	}
	
	/**
	 * Returns null when verification is disabled or not applicable; callers must treat null as "no
	 * commit verification".
	 */
	protected VerifyCommitInfo createCommitVerificationInfo( SearchDataComputationFunction func )
	{
		
		if ((Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.process.commitVerification.enabled",false) &&
				!func.isMultiSourcesMergeFunction() && func.isSupportCommitVerification() && isAllowToRun() && !isRerunOnPreviousDataMode()))
		{
			VerifyCommitInfo result=new VerifyCommitInfo();
			result.minTimeToVerify=Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.process.commitVerification.minTimeToVerify",-1l);
			return result;
		}
		
		return null;
		
	}

	
	protected void printDataForFunction( SearchDataComputationFunction func, String message)
	{
	}
	

	/**
	 * Statistics are refused only when neither a monitor nor a search is executing and the gadgets
	 * statistics property is false.
	 */
	protected boolean allowRunStatistcs()
	{
		if (!isExecuteMonitor() && !isExecuteSearch() && !Configuration.getInstance().getPropertiesManager()
	            .getPropertyAsBoolean("complexQuery.gadgets.statistics.enabled", true))
			return false;
		return true;
	}
	
	/**
	 * Feeds func from the statistics repository. It needs both the repository and the stored
	 * serialization, otherwise it does nothing.
	 */
	protected void updateFunctionWithStatistcs( SearchDataComputationFunction func,
			SearchDataComputationFunction delegateFunction, StatisticsComputationFunctionUpdater statisticsUpdater) throws Exception
	{
		
		if (this.statisticsRepository!=null && statisticsSer!=null)
		{
			
			if (statisticsUpdater==null)
				return ;
			
			if (!allowRunStatistcs()) return;
			
			long time=0;
			Calendar cal=Calendar.getInstance();
			Serializable ser=statisticsSer.getData();
			long mainStep=getDataResult().getRequest().getStep();
    		SearchDataComputationFunctionStatisticsVerify verifyRequest=new SearchDataComputationFunctionStatisticsVerify();
    		verifyRequest.setReuseCal(cal);
    		
    		// Multi-meta case: metas with step -1 belong to the main list, and stepped metas are
    		// grouped per step. Steps larger than the updater's maximum step are dropped.
    		if (ser instanceof SearcComputationSharedMultiMeta)
    		{
    			SearcComputationSharedMultiMeta multiSer=((SearcComputationSharedMultiMeta)ser);
    			Iterator iterator=multiSer.getMultiMetaIterator();
    			List<Long> stepsUnits=new ArrayList<Long>();
    			Map<Long,List<SearcComputationSharedMeta>> stepsMap=new HashMap<Long,List<SearcComputationSharedMeta>>();
    			List<SearcComputationSharedMeta> mainList=new ArrayList<SearcComputationSharedMeta>();
    			List<SearcComputationSharedMeta> list=null;
    			SearcComputationSharedMeta meta;
    			Serializable iterSer;
    			StatisticsUpdateRequest req;
    			StatisticsComputationFunctionUpdaterInfo updateInfo=statisticsUpdater.getStatisticsUpdateInfo();
    			StatisticsComputationFunctionUpdaterInfo newUpdateInfo;
    			long step=mainStep;
    			long startTime=-1l;
    			long endTime=-1l;
    			long lastStatisticsTime=-1l;
        		Iterator iter;
        		SearcComputationSharedMeta lastMeta=null;
        		long newStatisticsTime=-1l;
        		boolean lastStatisticsFound=false;
        		
    			if (updateInfo!=null)
    			{
    				step=updateInfo.getMaxStep()==-1l  ? mainStep : updateInfo.getMaxStep();
    				startTime=updateInfo.getStartTime();
    				endTime=updateInfo.getEndTime();
    				lastStatisticsTime=updateInfo.getStatisticsLastStartTime();
    			}
    			
    			
    			
    			while (iterator.hasNext())
    			{
    				iterSer=(Serializable)iterator.next();
    				if (iterSer instanceof SearcComputationSharedMeta)
    				{
    					meta=(SearcComputationSharedMeta)iterSer;
    					if (meta.getStep()==-1l)
    					{
    						mainList.add(meta);
    						lastMeta=meta;
    					}
    					else
    					{
    						if (meta.getStep()>step)
    							continue;
    						
    						list=stepsMap.get(meta.getStep());
    						if (list==null)
    						{
    							list=new ArrayList<SearcComputationSharedMeta>();
    							stepsMap.put(meta.getStep(), list);
    							stepsUnits.add(meta.getStep());
    						}
    						list.add(meta);
    					}
    					// Finds the first meta whose end reaches the last statistics time, then
    					// keeps the earliest start among that meta and the later ones. This start
    					// becomes the new statistics time.
    					if (lastStatisticsTime>0 )
    					{
    						if (meta.getEndTime()>0)
    						{
	    						if (!lastStatisticsFound && lastStatisticsTime<=meta.getEndTime())
	    						{
	    							lastStatisticsFound=true;
	    							if (lastStatisticsTime==meta.getEndTime() && lastStatisticsTime>meta.getStartTime())
	    							{
	    								;
	    							}
	    							
	    						}
	    						if (lastStatisticsFound &&  (newStatisticsTime==-1l ||
	    								meta.getStartTime() < newStatisticsTime))
	    						{
	    							newStatisticsTime=meta.getStartTime();
	    						}
    						}
    					}
    				}
    			}
    			
    			// The updater's last statistics time is moved back only when an earlier start was
    			// found.
    			if (lastStatisticsFound && newStatisticsTime>0 && newStatisticsTime<lastStatisticsTime)
    			{
    				newUpdateInfo=new StatisticsComputationFunctionUpdaterInfo();
    				newUpdateInfo.setStatisticsLastStartTime(newStatisticsTime);
    				statisticsUpdater.updateWithNewStatisticsInfo(newUpdateInfo);
    			}
    			
    			
	    		// Steps are applied from largest to smallest, so coarser data is merged before
	    		// finer data and the main step comes last.
	    		if (stepsUnits.size()>1)
	    		{
	    			// largest step first
	    			stepsUnits.sort(new Comparator<Long>() {

						@Override
						public int compare(Long o1, Long o2) {
							return o2.compareTo(o1);
						}
						});
	    		}
				
				if (!stepsUnits.isEmpty())
	    		{
	    			for (Long stepsUnit:stepsUnits)
	    			{
	    				iter=updateMultiIteratorByStep(multiSer.getMultiMetaIterator(),stepsUnit, false, startTime, endTime);
	            		updateFunctionWithStatistcs( func,delegateFunction,statisticsUpdater,  iter,stepsUnit, cal);
	        		}
	    		}
	    		
	    		// With no stepped metas the collected main list is used directly; otherwise the
	    		// main-step metas are fetched again through the step filter.
	    		iter=stepsUnits.isEmpty() ? mainList.iterator() :	
	    			updateMultiIteratorByStep(multiSer.getMultiMetaIterator(),-1l, false, startTime, endTime);
	    		
	    		updateFunctionWithStatistcs( func,delegateFunction,statisticsUpdater,  iter,-1l, cal);
	    		// Signals the end of the data with the last main-step meta's time range, so the
	    		// updater can finish.
	    		if (lastMeta!=null)
	    		{
	    			req=new StatisticsUpdateRequest();
	    			req.setMetaStartTime(lastMeta.getStartTime());
	    			req.setMetaEndTime(lastMeta.getEndTime());
	    			req.setMetaStep(-1l);
	    			req.setLastData(true);
	    			statisticsUpdater.updateFromStatisticsFunctionSerialiaze(req);
	    		}
	    		
	    		
    			
    		}
    		else if (ser instanceof SearcComputationSharedMeta)
    		{
    			SearcComputationSharedMeta meta=(SearcComputationSharedMeta)ser;
    			
    			// A meta step of -1 means the request's main step.
    			long step=meta.getStep()==-1 ? mainStep : meta.getStep();
    			verifyRequest.setStep(step);
    			verifyRequest.setMetaStep(step);
    			verifyRequest.setStartTime(meta.getStartTime());
        		verifyRequest.setEndTime(meta.getEndTime());
        		verifyRequest.setMainStep(true);
        		boolean result=true;
        		if (result)
        		{
        			ser=statisticsRepository.getData( this.getInputModelSource(), ser);
            		if (ser!=null)
            		{
            			time=System.currentTimeMillis();
            			
            			StatisticsUpdateRequest req=new StatisticsUpdateRequest(ser);
            			req.setMetaStartTime(meta.getStartTime());
            			req.setMetaEndTime(meta.getEndTime());
            			req.setMetaStep(step);
            			req.setStep(step);
            			req.setMainStep(true);
            			req.setLastData(true);
            			req.setReuseCal(cal);
            			statisticsUpdater.updateFromStatisticsFunctionSerialiaze(req);
            		}
        		}
    		}
		}
	}
	
	/**
	 * Merges each stored meta within the statistics time range into func, using a fresh clone of
	 * delegateFunction per meta so the updater state does not leak between metas.
	 */
	protected void updateFunctionWithStatistcs( SearchDataComputationFunction func,
			SearchDataComputationFunction delegateFunction, StatisticsComputationFunctionUpdater statisticsUpdater,  Iterator iterator, long listStep, Calendar cal) throws Exception
	{
		Serializable iterSer;
		long step;
		long start = 0;
		boolean firstRead=true;
		
		long mainStep=getDataResult().getRequest().getStep();
		
		SearchDataComputationFunctionStatisticsVerify verifyRequest=new SearchDataComputationFunctionStatisticsVerify();
		verifyRequest.setMainStep(listStep==-1l);
		boolean result;
		boolean isMainMetaStep;
		SearcComputationSharedMeta meta;
		int count=0;
		long time=0;
		SearchDataComputationFunction tmpFunction;
		StatisticsComputationFunctionUpdater statisticsUpdater1;
		StatisticsUpdateRequest req;
		Serializable ser;
		boolean checkMemory=true;
		SearcComputationSharedMeta lastIntervalMeta=null;
		    			
		while (iterator.hasNext())
		{
			
			// checkMemory is cleared for a skipped meta, so the next pass skips the memory check.
			if (checkMemory)
			{
				long instances=func.getNumberOfInstances();
				long memorySize=-1l;
		    	long memoryToFlushSize=-1l;
		    	boolean memoryOverFlow=false;
		    	boolean memoryFlushOverFlow=false;
		    	
		    	boolean doTruncate=memoryOverFlow;
				if (doTruncate)
				{
					if (doTruncate)
					{
						SearchDataTruncateRequest truncateRequest=new SearchDataTruncateRequest();
						truncateRequest.setTruncateNumber(INSTANCES_MAX_NUMBER);
						truncateRequest.setTruncateMemory(maxMemory);
						start=System.currentTimeMillis();
						func.truncate(truncateRequest);
						if (PRINT_PERFORMANCE)
						{
							logPerfomance("truncate result from statistcs cache with current memory "+memorySize, System.currentTimeMillis()-start);
						}
					}
					
				}
			}
			checkMemory=true;
			iterSer=(Serializable)iterator.next();
			// Only a global-cache statistics repository yields metas here; otherwise entries are
			// consumed without effect.
			if (statisticsRepository.isGlobalCache())
			{
	    		if (iterSer instanceof SearcComputationSharedMeta)
	    		{
	    			meta=(SearcComputationSharedMeta)iterSer;
	    			step= meta.getStep()==-1 ?  mainStep :	meta.getStep();  
		    		verifyRequest.setMetaStep(step);
		    		verifyRequest.setStep(listStep);
		    		verifyRequest.setStartTime(meta.getStartTime());
		    		verifyRequest.setEndTime(meta.getEndTime());
		    		// Metas with a step coarser than the main step are never used, whatever the
		    		// time range.
		    		result=step>mainStep ? false : statisticsUpdater.inStatisticsTimeRange(verifyRequest);
		    		if (!result)
		    		{
		    			checkMemory=false;
		    			continue;
		    		}
		    		
		    		iterator.hasNext();
		    		isMainMetaStep=true;
		    			
		    		time=System.currentTimeMillis();
		    		ser=statisticsRepository.getData( this.getInputModelSource(), iterSer);
		    		if (ser!=null)
		    		{
			    		tmpFunction= (SearchDataComputationFunction) delegateFunction.clone();
			            statisticsUpdater1=tmpFunction.getStatisticsUpdater();
			            req=new StatisticsUpdateRequest(ser);
			            req.setMetaStartTime(meta.getStartTime());
		    			req.setMetaEndTime(meta.getEndTime());
		    			req.setMetaStep(step);
			            req.setStep(listStep);
		    			req.setMainStep(listStep==-1l);
		    			req.setReuseCal(cal);
			            statisticsUpdater1.updateFromStatisticsFunctionSerialiaze(req);
			            func.mergeFunction(tmpFunction);
		    		}
	    		}
			}
		}
	}
	
	protected Serializable updateSeriealizeWithShare(Serializable ser) throws Exception
	{
	   return updateSeriealizeWithShare(ser,null, false);
	}
	
	/**
	 * Adds ser to the shared repository and returns the repository's replacement, or the original
	 * ser when there is no repository or addData returns null.
	 */
	protected Serializable updateSeriealizeWithShare(Serializable ser, GlobalCacheComputationSteps computationSteps, boolean isFull) throws Exception
	{
		if (sharedRepository != null) {
			SharedRepoisotryAddDataRequest req=new SharedRepoisotryAddDataRequest(getInputModelSource(), ser);
			// For a global cache the function's time range is attached only when both ends are
			// positive.
			if (sharedRepository.isGlobalCache() && ser instanceof SearchDataComputationFunction)
			{
				SearchDataComputationFunction func=(SearchDataComputationFunction)ser;
				long startTime=func.getStartTime();
				long endTime=func.getEndTime();
				if (startTime>0 && endTime>0)
				{
					req.setStartTime(startTime);
					req.setEndTime(endTime);
				}
			}
			req.setFull(isFull);
			
			Serializable tmpSer = this.sharedRepository.addData(req);
			if (tmpSer != null) {
				if (computationSteps!=null)
				{
					computationSteps.addData(req);
					if (computationSteps.isNeedToUpdateSteps())
						tmpSer = computationSteps.updateStepsData(tmpSer);
				}
				ser=tmpSer;
			}
		}
		
		return ser;
	}
    
    protected void updateName()
    {
    	if (computationQuery!=null)
    	{
    		this.setName(computationQuery.getComputationResultName());
    		// Names are stored lowercase, matching the lookup in getDataModelByName. A duplicate
    		// name replaces the earlier model.
    		if (this.name!=null && this.name.length()>0)
        		namesToDataModels.put(this.name.toLowerCase(), this);
        	String[] names=computationQuery.getComputationInnerResultNames();
        	if (names!=null)
        	{
        		for (int i=0;i<names.length;i++)
        		{
        			if (names[i]!=null && names.length>0)
        			{
        				this.addInnerName( names[i]);
        				namesToDataModels.put(names[i].toLowerCase(), this);
        			}
        		}
        	}
    	}
    	
    }
    
    protected void createSharedRepository()
    {
    	// Only a non-inner model with a repository request creates a shared repository; inner
    	// models keep null.
    	if (!isInner() && computationQuery!=null && this.getDataResult()!=null && this.getDataResult().getRequest()!=null && this.getDataResult().getRequest().getRepository()!=null)
    	{
    		// The key uses index, so each model gets its own db path.
    		String key="repository_"+index;
    		if (SHARED_MEMORY_TYPE.equalsIgnoreCase("db"))
    		{
    			SearchDataRepositoryRequest request=new SearchDataRepositoryRequest("computation/"+key, "");
        		String path=this.getDataResult().getRequest().getRepository().getRepositoryPath(request);
        		this.sharedRepository=new SearcComputationSharedRepository(path);
        		this.sharedRepository.setGlobalCache(this.getDataResult().getRequest().isGlobalCache());
    		}
    		else if (SHARED_MEMORY_TYPE.equalsIgnoreCase("file"))
    		{
    			SearchDataRepositoryRequest request=new SearchDataRepositoryRequest("computation", "");
        		String path=this.getDataResult().getRequest().getRepository().getRepositoryPath(request);
        		this.sharedRepository=new SearcComputationSharedFileRepository(path);
        		sharedRepository.setGlobalCache(this.getDataResult().getRequest().isGlobalCache());
        		sharedRepository.setPrefixName(getDataResult().getRequest().getRepository().getFilesPrefix());
				// A file repository that fails to initialize is dropped, which turns off flushing
				// in checkForTruncateOrFlush.
				if (!sharedRepository.init())
					sharedRepository=null;
    		}
    		
    		if (this.sharedRepository!=null && this.getDataResult().getRequest().isReadOnly())
    			this.sharedRepository.setReadOnly(true);
    				
    		// The read repository is the same instance as the write repository.
    		this.sharedReadRepository=this.sharedRepository;
		

    	}
    	
    }
    
    protected SearchResultDataModel getDataModelByName(String name)
    {
    	if (namesToDataModels!=null)
    		return (SearchResultDataModel)namesToDataModels.get(name.toLowerCase());
    	return null;
    	
    }
    
    protected void createOutputModel()
    {
    	outputModel=inputModel;
    }
    
    

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void cancel()
    {
    	// A paused model ignores cancel.
    	if (isPause()) return;
    	setCancel(true);
    	if (outputModel!=null)
    		outputModel.cancel();
    	if (isInner() && inputModel!=null) inputModel.cancel();
    	if (!isInner())
    	{
    		// The array is copied to a local first so the loop works on one reference even if the
    		// field changes concurrently.
    		SearchComputationDataModel[] tmpInnerModels=innerModels;
    		if (tmpInnerModels!=null)
    		{
    			for (int j=0;j<tmpInnerModels.length;j++)
    			{
    				if (tmpInnerModels[j]!=null)
    					tmpInnerModels[j].cancel();
    			}
    		}
    	}
    	ThreadsUtilization tmpthreadsUtilization=threadsUtilization;
    	if (tmpthreadsUtilization!=null)
    		tmpthreadsUtilization.graceCancel();
    }
    
    @Override
    public void pause()
    {
    	setPause(true);
    	// When processState is 1 the pause flag is set but the inner models are not paused.
    	if (processState==1) return;

    	if (innerModels!=null)
    	{
    		SearchComputationDataModel[] tmpInnerModels = innerModels;
    		if (tmpInnerModels!=null)
    		{
    			for (int j = 0; j < tmpInnerModels.length; j++) {
    				if (tmpInnerModels[j] != null)
    					tmpInnerModels[j].pause();
    			}
    		}
    	}
    }
}
