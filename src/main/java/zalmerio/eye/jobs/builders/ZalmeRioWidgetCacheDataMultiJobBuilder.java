/*
 * Builds one group job that refreshes the search cache for many search requests at once. On a
 * non-cluster node, a static timestamp limits the full collection of requests to once per
 * configured interval. When no requests are supplied, they are gathered from cache monitors and,
 * on a forced run, also from saved searches and portal widget requests. Duplicates are merged by
 * cache key plus user. Each request is built into a child job by ZalmeRioSearchCacheJobBuilder and
 * sorted by query kind and by permission for external use. The jobs allowed to run externally are
 * wrapped in multi-shredder jobs, and the group job is returned, or null when no jobs remain.
 */
package zalmerio.eye.jobs.builders;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.jobs.admin.external.AllowExternalJobVerifier;
import zalmerio.eye.jobs.admin.external.AllowExternalJobVerifierRequest;
import zalmerio.eye.jobs.admin.external.AllowExternalJobVerifierResponse;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioSearchCacheDataJobExecuter;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.shredder.ShredderUpdateReaderInfo;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.system.health.SystemHealthStatusException;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.verifiers.VerifierManager;

public class ZalmeRioWidgetCacheDataMultiJobBuilder extends ZalmeRioMultiJobBuilder
{
	protected String  dataGenerationType = null;
	/**
	 * If a caller supplies this list, it is used as is and no requests are collected. A list the
	 * method collects is stored here and kept, so a second call on the same builder reuses it.
	 */
	protected List searchCacheRequests = null;
	protected List<ZalmeRioQueueJob> externalGroupsJobs = null;
	/**
	 * Static, so every builder in the JVM shares the time of the last forced run. A value of -1
	 * means no forced run has happened yet.
	 */
	protected static long lastExecution = -1;
	/**
	 * The interval is in milliseconds and defaults to 3600000, which is one hour. A value of -1
	 * turns the throttling off, so every run is forced.
	 */
	protected long nonClusterExecutionInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("searchEngineCache.nonCluster.executionInterval", 3600000L);
	
	public ZalmeRioWidgetCacheDataMultiJobBuilder()
	{
		this.setPriority(2);
		this.setMissFirePolicy(1);
		
	}

	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception
	{
		// forceRun stays true on a cluster, when the interval is -1, on the first run, or once the
		// interval has passed. For example, with a one-hour interval and a last run 30 minutes
		// ago, forceRun becomes false.
		boolean forceRun = true;
		if (Configuration.getInstance().isCluster() || nonClusterExecutionInterval == -1)
		{
			// force run
		}
		else
		{
			long current = System.currentTimeMillis();
			if (lastExecution == -1 || current - lastExecution >= nonClusterExecutionInterval)
			{
				// force run
			}
			else
			{
				forceRun = false;
			}
		}
		ArrayList<ZalmeRioQueueJob> list = new ArrayList<ZalmeRioQueueJob>();
		List<ZalmeRioQueueJob> externalList = new ArrayList<ZalmeRioQueueJob>();
		
		List<ZalmeRioQueueJob> searchList = new ArrayList<ZalmeRioQueueJob>();
		List<ZalmeRioQueueJob> searchExternalList = new ArrayList<ZalmeRioQueueJob>();
		
		if (dataGenerationType == null || dataGenerationType.length() == 0)
		{
			throw new IllegalArgumentException("No search cache generation type was supplied");
		}

		if (dataGenerationType.equals("manual"))
		{
			this.setPriority(JobExecutionPolicy.USER_PRIORITY);
		}
		// A failed cache health check throws instead of returning null, so the caller sees an
		// error rather than an empty run.
		if (!ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().isCacheOK())
		{
			throw new SystemHealthStatusException("System Health Error: Search Cache Generation is not allowed to run");
		}
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("searchCache_" + dataGenerationType + "Group", "searchCache", 
				dataGenerationType + " Search Cache Generation Group");

		details.setShortJobName("Group");
		ZalmeRioQueueGroupJob multiJob = new ZalmeRioQueueGroupJob(details);
		details.setGroupJobId(this.getGroupId());
		// This group id is passed to every child builder and to the non-group shredder builder, so
		// that they are linked to this group job.
		String groupId = multiJob.getJobId();
		HashMap<String, SearchDataRequest> mapKeys = new HashMap<String, SearchDataRequest>();
		if (searchCacheRequests == null || searchCacheRequests.isEmpty())
		{
			searchCacheRequests = new ArrayList();
			// Monitor requests are always collected. Saved searches and widget requests are added
			// further down only on a forced run.
			List<SearchDataRequest> monitorsSearchList = VerifierManager.getInstance().getAllCacheSearchMonitorsRequest();
			if (monitorsSearchList != null && !monitorsSearchList.isEmpty())
			{
				for (int i=0; i<monitorsSearchList.size(); i++)
				{
					SearchDataRequest searchRequest = monitorsSearchList.get(i);
					
					// Refreshes the complex query, which is read later to decide whether the job
					// counts as simple or complex.
					searchRequest.updateComplexQuery();
					String key = searchRequest.getCacheKey();
					if (searchRequest.getUserContext() != null)
					{
						key += "*;*user=" + searchRequest.getUserContext().getUserName();
					}
					// mapKeys keeps the first request seen for each key. A later request with a
					// smaller step replaces it in the list, for example step 10 then step 5 keeps
					// step 5, but the map entry itself is not updated.
					SearchDataRequest prevRequest = mapKeys.get(key);
					if (prevRequest != null)
					{
						// decide which one to keep
						if (prevRequest.getStep() > searchRequest.getStep())
						{
							searchCacheRequests.remove(prevRequest);
							searchCacheRequests.add(searchRequest);
						}
					}
					else 
					{
						mapKeys.put(key, searchRequest);
						searchCacheRequests.add(searchRequest);
					}
				}
			}
			// A throttled run with no monitor requests returns null without updating
			// lastExecution.
			if (searchCacheRequests.isEmpty() && forceRun==false)
			{
				return null;
			}
			else
			{
				if (forceRun)	
				{
					// Saved searches share mapKeys with the monitor requests, so a saved search
					// that duplicates a monitor request is merged by the same step rule.
					List<SearchDataRequest> savedSearchList = SearchHistoryManager.getInstance().getAllSavedSearchAsDataRequest();
					if (savedSearchList != null && !savedSearchList.isEmpty())
					{
						for (int i=0; i<savedSearchList.size(); i++)
						{
							SearchDataRequest searchRequest = savedSearchList.get(i);
							
							searchRequest.updateComplexQuery();
							String key = searchRequest.getCacheKey();
							if (searchRequest.getUserContext() != null)
							{
								key += "*;*user=" + searchRequest.getUserContext().getUserName();
							}
							SearchDataRequest prevRequest = mapKeys.get(key);
							if (prevRequest != null)
							{
								// decide which one to keep
								if (prevRequest.getStep() > searchRequest.getStep())
								{
									searchCacheRequests.remove(prevRequest);
									searchCacheRequests.add(searchRequest);
								}
							}
							else 
							{
								mapKeys.put(key, searchRequest);
								searchCacheRequests.add(searchRequest);
							}
						}
					}
					List widgetDataHandlerRequests = WidgetsDataHelper.getAllPortalGadgetsRequests(true, false, true, true, true);
					if (widgetDataHandlerRequests != null)
					{
						for (int i=0; i<widgetDataHandlerRequests.size(); i++)
						{
							WidgetDataHandlerRequest widgetDataHandlerRequest = (WidgetDataHandlerRequest)widgetDataHandlerRequests.get(i);
							
							// The handler is looked up by handler key, or by gadget type when the
							// handler key is null. Widget requests with no handler, or whose
							// handler builds no request, are skipped.
							WidgetDataHandler widgetDataHandler = WidgetDataHandler.getWidgetDataHandler(
									widgetDataHandlerRequest.getHandlerKey() == null ?
											widgetDataHandlerRequest.getGadgetType() :  widgetDataHandlerRequest.getHandlerKey());
							if (widgetDataHandler != null)
							{
								SearchDataRequest searchRequest = widgetDataHandler.createSearchDataRequest(widgetDataHandlerRequest);
								if (searchRequest != null)
								{
									searchRequest.updateComplexQuery();
									String key = searchRequest.getCacheKey();
									if (searchRequest.getUserContext() != null)
									{
										key += "*;*user=" + searchRequest.getUserContext().getUserName();
									}
									SearchDataRequest prevRequest = mapKeys.get(key);
									if (prevRequest != null)
									{
										// decide which one to keep
										if (prevRequest.getStep() > searchRequest.getStep())
										{
											searchCacheRequests.remove(prevRequest);
											searchCacheRequests.add(searchRequest);
										}
									}
									else 
									{
										mapKeys.put(key, searchRequest);
										searchCacheRequests.add(searchRequest);
									}
								}
							}
						}
					}
					
				}
			}
		}
		
		//add external Search request
		AllowExternalJobVerifier externalVerifier = new AllowExternalJobVerifier("gadgets.globalCache");
		// The verifier is initialised once and then reused for every request in the loop below.
		externalVerifier.init();
		// Global switch for external use: both the executer's global-cache flag and the mergeJobs
		// property (default true) must allow it. The per-request flag is then set by
		// verifyAllowExternalJob.
		boolean allowExternalUse = ZalmeRioSearchCacheDataJobExecuter.allowGlobalCacheToRunExternalInformation()
				&& Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("gadgets.globalCache.job.workWithShredder.mergeJobs", true);
		
		
		for (int i=0; i<searchCacheRequests.size(); i++)
		{
			SearchDataRequest searchCacheRequest = (SearchDataRequest)searchCacheRequests.get(i);

			// Each request is built inside its own try block. A failure is logged with the query
			// and skipped, and the remaining requests are still built.
			try
			{
				ZalmeRioSearchCacheJobBuilder builder =  new ZalmeRioSearchCacheJobBuilder();
				builder.setSearchCacheRequest(searchCacheRequest);
				builder.setGroupId(groupId);
				builder.setDataGenerationType(dataGenerationType);
				builder.setUser(getUser());
				builder.setCpuLimit(this.getCpuLimit());
				
				// Must run before createZalmeRioQueueJob so the external flags and level are applied
				// to the job being built.
				verifyAllowExternalJob(externalVerifier, builder, searchCacheRequest);
				
				ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
				if (job != null)
				{
					ComplexSearchQuery complexQuery = searchCacheRequest.getComplexQuery();
					
					// Sorting: a simple query goes to searchExternalList when external use is
					// allowed, otherwise to searchList. A complex or missing query also needs
					// isExternalUseSupported to reach externalList, otherwise it goes to list.
					if (complexQuery != null && complexQuery.isComplexQuery() == false)
					{
						if (allowExternalUse && builder.isAllowExternalUse())
						{
							searchExternalList.add(job);
						}
						else
						{
							searchList.add(job);
						}
					}
					else
					{
						if (allowExternalUse && builder.isAllowExternalUse() && complexQuery != null && complexQuery.isExternalUseSupported())
						{
							externalList.add(job);
						}
						else
						{
							list.add(job);
						}
					}
				}
			}
			catch (Exception e)
			{
				log.error("Failed to add search cache data generation job for request " + searchCacheRequest.getQuery());
			}
		}
		
		// The timestamp is set only on forced runs, and only after all child jobs are built, even
		// if some of them failed.
		if (forceRun)
		{
			lastExecution = System.currentTimeMillis();
		}
		
		if (allowExternalUse)
		{
			// The field is replaced on each call where external use is allowed. When it is not
			// allowed, the field keeps its earlier value.
			externalGroupsJobs = new ArrayList<ZalmeRioQueueJob>();
			
			if (!searchExternalList.isEmpty())
			{
				// searchExternalList and externalList are changed in place. When a group wrapper
				// is made, they are left empty and the wrapper goes into externalGroupsJobs. When
				// a non-group wrapper is made, it replaces their contents.
				updateExternalJobsList(externalGroupsJobs, searchExternalList, "Simple", groupId);
			}
			if (!externalList.isEmpty())
			{
				updateExternalJobsList(externalGroupsJobs, externalList, "Complex", groupId);
			}
		}
		// Final order: complex jobs not run externally, then simple jobs, then the external simple
		// jobs, then the external complex jobs. External lists that were moved into a group
		// wrapper add nothing here.
		if (!searchList.isEmpty())
		{
			list.addAll(searchList);
		}
		if (!searchExternalList.isEmpty())
		{
			list.addAll(searchExternalList);
		}
		if (!externalList.isEmpty())
		{
			list.addAll(externalList);
		}
		
		// The caller must handle null, which is returned when every request failed or was filtered
		// out.
		if (list.isEmpty())
		{
			return null;
		}
		else
		{
			multiJob.setJobsList(list);
			this.updateJobDefaults(multiJob);
	
			return multiJob;
		}
	}
	

	
	/**
	 * Sets the external flags on the child builder. Excluded requests turn both flags off. A
	 * request that is not allowed turns external use off and takes its run-external flag from the
	 * response. An allowed request that needs repository verification turns external use off if
	 * the repository is not completed. Otherwise the builder keeps its own defaults.
	 */
	protected void verifyAllowExternalJob(AllowExternalJobVerifier externalVerifier, ZalmeRioSearchCacheJobBuilder builder, SearchDataRequest searchReq)
	{
		AllowExternalJobVerifierRequest request = new AllowExternalJobVerifierRequest(searchReq);
		AllowExternalJobVerifierResponse verifyResponse = externalVerifier.verifyAllowExternalJob(request);
		
		if (verifyResponse.isExternalExcluded())
		{
			builder.setAllowExternalUse(false);
			builder.setAllowRunExternal(false);
		}
		else
		{
			if (!verifyResponse.isAllowExternalJob())
			{
				if (!verifyResponse.isReuse())
				{
					// The performance line is written only when the response is not a reuse and
					// the printPerformance property (default false) is set.
					if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("gadgets.globalCache.job.workWithShredder.printPerformance", false))
					{
						String performance = "search cache job change allow external use to false " + this.getPerformanceQuery(searchReq, verifyResponse.getRepository());
						performance +=  ", currentTime=" + new Date();
						performance += ", maxTime=" + verifyResponse.getMaxTime();
						performance += ", diff=" + verifyResponse.getDiff();
						performance += ", updateReaderInfo=" + verifyResponse.getUpdateReaderInfo();
						this.logPerfomance(performance);
					}
				}
				builder.setAllowExternalUse(false);
				builder.setAllowRunExternal(verifyResponse.isAllowRunExternal());
			}
			else if (verifyResponse.isVerifyRepository())
			{
				SearchDataRepository repository = verifyResponse.getRepository(); 
				boolean isCompleted = (repository != null) ? repository.isCompleted() : false; 
				if (isCompleted)
				{
					// ignore
				}
				else 
				{
					ShredderUpdateReaderInfo updateReaderInfo = verifyResponse.getUpdateReaderInfo();
					// Reader info can also count as completed. For example, index modified 3,
					// computation modified 0 and completed modified 1 is treated as completed.
					if (updateReaderInfo != null && updateReaderInfo.getIndexModified() > 0 &&
							updateReaderInfo.getComputationModified() <= 0 && updateReaderInfo.getCompletedModified() > 0)
					{
						isCompleted = true;
					}
				}
				// With the notUseExternal property at its default of true, an incomplete
				// repository turns external use off. Running externally is then controlled by the
				// runExternal property, which defaults to false.
				if (!isCompleted && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("gadgets.globalCache.job.workWithShredder.notCompleted.notUseExternal", true))
				{
					boolean runExternal = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("gadgets.globalCache.job.workWithShredder.notCompleted.runExternal", false);
					if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("gadgets.globalCache.job.workWithShredder.printPerformance", false))
					{
						String performance = "search cache job not completed " + " change allow external use to false " + this.getPerformanceQuery(searchReq, repository);
						performance += ", updateReaderInfo=" + verifyResponse.getUpdateReaderInfo();
						performance += ", runExternal=" + runExternal;
						this.logPerfomance(performance);
					}
					builder.setAllowExternalUse(false);
					builder.setAllowRunExternal(runExternal);
				}
			}
		}
		// Level 2 marks the job as heavy. It is applied only if external use is still allowed
		// after all the checks above.
		if (builder.isAllowExternalUse() && verifyResponse.isChangeToHeavy())
		{
			builder.setLevel(2);
		}
		
	}
	
	
	/**
	 * Wraps the given jobs in one shredder job keyed by key. The jobs returned by filterHeavyJobs
	 * are wrapped separately under key plus "Heavy" at level 2. Group wrappers are added to
	 * externalJobs, and any other wrapper is put back into list.
	 */
	protected void updateExternalJobsList(List<ZalmeRioQueueJob> externalJobs, List<ZalmeRioQueueJob> list, String key, String groupId) throws Exception 
	{
		List<ZalmeRioQueueJob> heavyJobs = filterHeavyJobs(list);
		if (!list.isEmpty() && list.size() > 0)
		{
			// create or multiShredder
			ZalmeRioJobBuilder shredderBuilder = createZalmeRioMultiShredderJobBuilder(list, groupId, key, false);
			
			ZalmeRioQueueJob zalmeRioQueueJob = shredderBuilder.createZalmeRioQueueJob();
			if (zalmeRioQueueJob != null)
			{
				// The individual jobs are removed so that the wrapper stands in for them in the
				// caller's final list.
				list.clear();
				if (externalJobs != null && (zalmeRioQueueJob instanceof ZalmeRioQueueGroupJob))
				{
					externalJobs.add(zalmeRioQueueJob);
				}
				else
				{
					list.add(zalmeRioQueueJob);
				}
			}
		}
		if (heavyJobs != null && !heavyJobs.isEmpty())
		{
			if (heavyJobs.size() > 0)
			{
				// create or multiShredder
				ZalmeRioJobBuilder shredderBuilder = createZalmeRioMultiShredderJobBuilder(heavyJobs, groupId, key+ "Heavy", true);
				ZalmeRioQueueJob zalmeRioQueueJob = shredderBuilder.createZalmeRioQueueJob();
				if (zalmeRioQueueJob != null)
				{
					if (externalJobs != null && (zalmeRioQueueJob instanceof ZalmeRioQueueGroupJob))
					{
						externalJobs.add(zalmeRioQueueJob);
					}
					else
					{
						list.add(zalmeRioQueueJob);
					}
				}
			}
			else
			{
				list.addAll(heavyJobs);
			}
		}
	}
	
	protected ZalmeRioJobBuilder createZalmeRioMultiShredderJobBuilder(List<ZalmeRioQueueJob> tmpList, String groupId, String key, boolean isHeavy)
	{
		// The property defaults to true, which selects the group builder. Unlike the non-group
		// builder, the group builder is not given groupId.
		boolean isUseGroup = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("gadgets.job.workWithShredder.useGroupJob", true);
		if (isUseGroup)
		{
			return createGroupZalmeRioMultiShredderJobBuilder(tmpList, groupId, key, isHeavy);
		}
		ZalmeRioQueueJob[] zalmeRioQueueJobs = tmpList.toArray(new ZalmeRioQueueJob[tmpList.size()]);
		ZalmeRioMultiShredderJobBuilder shredderBuilder = new ZalmeRioMultiShredderJobBuilder();
		shredderBuilder.setDataGenerationType(this.dataGenerationType);
		shredderBuilder.setJobs(zalmeRioQueueJobs);
		shredderBuilder.setJobType("searchCache");
		shredderBuilder.setProcessType("SEARCH_ENGINE");
		shredderBuilder.setGroupId(groupId);
		if (isHeavy)
		{
			shredderBuilder.setLevel(2);
		}
		if (key != null)
			shredderBuilder.setJobKey(key);
		
		return shredderBuilder;
		
	}
	
	protected ZalmeRioJobBuilder createGroupZalmeRioMultiShredderJobBuilder(List<ZalmeRioQueueJob> tmpList, String groupId, String key, boolean isHeavy)
	{
		ZalmeRioQueueJob[] zalmeRioQueueJobs = tmpList.toArray(new ZalmeRioQueueJob[tmpList.size()]);
		ZalmeRioMultiShredderJobGroupBuilder shredderBuilder = new ZalmeRioMultiShredderJobGroupBuilder();
		shredderBuilder.setDataGenerationType(this.dataGenerationType);
		shredderBuilder.setJobs(zalmeRioQueueJobs);
		shredderBuilder.setJobType("searchCache");
		shredderBuilder.setProcessType("SEARCH_ENGINE");
		if (isHeavy)
		{
			shredderBuilder.setLevel(2);
		}
		if (key != null)
			shredderBuilder.setJobKey(key);
		
		return shredderBuilder;
		
	}
	public String getDataGenerationType() {
		return dataGenerationType;
	}
	public void setDataGenerationType(String dataGenerationType) {
		this.dataGenerationType = dataGenerationType;
	}
	
	public List getSearchCacheRequests() {
		return searchCacheRequests;
	}

	public void setSearchCacheRequests(List searchCacheRequests) {
		this.searchCacheRequests = searchCacheRequests;
	}
	
	

	public List<ZalmeRioQueueJob> getExternalGroupsJobs() {
		return externalGroupsJobs;
	}

	public void setExternalGroupsJobs(List<ZalmeRioQueueJob> externalGroupsJobs) {
		this.externalGroupsJobs = externalGroupsJobs;
	}
	
	/**
	 * Writes the message as a basic-level audit event under the system user context. Null messages
	 * are dropped.
	 */
	protected void logPerfomance(String message)
	{
		if (message != null)
		{
			AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "Search Cache Jobs Builder", "SEARCH_ENGINE", message));
		}
	}
	
	/**
	 * Returns null when the request has no complex query or its query string is empty. Otherwise
	 * it returns a fragment starting with ", executeMode=" that ends with the repository path, or
	 * an empty path when the repository is null.
	 */
	protected String getPerformanceQuery(SearchDataRequest req, SearchDataRepository repository)
	{
		if (req != null && req.getComplexQuery() != null)
		{
			String query = req.getComplexQuery().getQueryString();
			String key = req.getCacheKey();
			if (req.getUserContext() != null)
			{
				// Uses the same key format as the merging step in createZalmeRioQueueJob, so the
				// logged key matches the key the duplicates were merged by.
				key += "*;*user=" + req.getUserContext().getUserName();
			}
			if (query != null && query.length() > 0)
			{
				StringBuffer buffer = new StringBuffer();
				buffer.append(", executeMode=").append(req.getExecuteMode());
				buffer.append(", requesterType=").append(req.getRequesterType());
				buffer.append(", isGlobalCache=").append(req.isGlobalCache());
				buffer.append(", isRequestReadOnly=").append(req.isReadOnly());
				buffer.append(", key=").append(key);
				buffer.append(", query=").append(query);
				buffer.append(", repositoryPath=").append((repository !=null ? (Object) repository.getPath() : ""));
				return buffer.toString();
			}
		}
		return null;
	}
}
