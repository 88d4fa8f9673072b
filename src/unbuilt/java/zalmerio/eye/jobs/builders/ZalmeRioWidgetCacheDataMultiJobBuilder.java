/*
 * Builds a group job of search-cache generation jobs, one for each distinct search data request,
 * and sends each job either to plain execution or into shredder-backed external jobs. Requests
 * come from setSearchCacheRequests. If none were supplied, they come from cache search monitors
 * and, on a forced run, also from global-cache saved searches and portal widget handlers, with
 * duplicates removed by cache key plus user. verifyAllowExternalJob adjusts each child builder,
 * and each resulting job is sorted by simple or complex query and by external use. When external
 * use is allowed, updateExternalJobsList merges these jobs through shredder builders and collects
 * group results in externalGroupsJobs for the caller to read.
 */
package zalmerio.eye.jobs.builders;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.jobs.admin.external.AllowExternalJobVerifier;
import zalmerio.eye.jobs.admin.external.AllowExternalJobVerifierRequest;
import zalmerio.eye.jobs.admin.external.AllowExternalJobVerifierResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioSearchCacheDataJobExecuter;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.search.shredder.ShredderUpdateReaderInfo;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.system.health.SystemHealthStatusException;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.verifiers.VerifierManager;

public class ZalmeRioWidgetCacheDataMultiJobBuilder extends ZalmeRioMultiJobBuilder {
	
	protected String dataGenerationType = null;
	protected List<SearchDataRequest> searchCacheRequests = null;
	protected List<ZalmeRioQueueJob> externalGroupsJobs = null;
	
	/**
	 * Static, so all instances share it. -1 means no forced run has happened yet. Only forced runs
	 * update it.
	 */
	protected static long lastExecution = -1;
	/**
	 * Minimum time in milliseconds between forced runs outside a cluster, one hour by default. A
	 * value of -1 turns the throttle off, so every call is forced.
	 */
	protected long nonClusterExecutionInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("searchEngineCache.nonCluster.executionInterval", 60 * 60 * 1000);
	
	public ZalmeRioWidgetCacheDataMultiJobBuilder() {
		super();
		this.setPriority(2);
		this.setMissFirePolicy(1);
	}

	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
		
		// Runs in a cluster are always forced. Outside a cluster with the default interval, a call
		// made 20 minutes (1,200,000 ms) after the last forced run is not forced, so only monitor
		// requests are gathered.
		boolean forceRun = true;
		if (! Configuration.getInstance().isCluster() && nonClusterExecutionInterval != -1) {

			long current = System.currentTimeMillis();
			if (lastExecution != -1 && current - lastExecution < nonClusterExecutionInterval) {
				forceRun = false;
			}
		}

		ArrayList<ZalmeRioQueueJob> list = new ArrayList<ZalmeRioQueueJob>();
		ArrayList<ZalmeRioQueueJob> externalList = new ArrayList<ZalmeRioQueueJob>();
		
		ArrayList<ZalmeRioQueueJob> searchList = new ArrayList<ZalmeRioQueueJob>();
		ArrayList<ZalmeRioQueueJob> searchExternalList = new ArrayList<ZalmeRioQueueJob>();
		
		// The type is checked before the health check and before any job is built.
		if (this.dataGenerationType == null || this.dataGenerationType.length() == 0) {
			throw new IllegalArgumentException ("No search cache generation type was supplied");
		}

		if (dataGenerationType.equals("manual")) {	
			// The raised priority stays on this builder for any later build.
			this.setPriority(6);
		}

		// The build stops with an exception when the cache health status is not OK, so no partial
		// group is produced.
		if (! ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().isCacheOK()) {
			throw new SystemHealthStatusException ("System Health Error: Search Cache Generation is not allowed to run");
		}

		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails((String)("searchCache_" + dataGenerationType + "Group"), "searchCache",  (String)(dataGenerationType + " Search Cache Generation Group"));
		details.setShortJobName("Group");
		ZalmeRioQueueGroupJob multiJob = new ZalmeRioQueueGroupJob(details);
		details.setGroupJobId(this.getGroupId());
		String groupId = multiJob.getJobId();

		// Shared by all three request sources, so a duplicate is detected even when its copies
		// come from different sources.
		HashMap<String, SearchDataRequest> mapKeys = new HashMap<String, SearchDataRequest>();
		
		// A list supplied by the caller is used as it is, without gathering or de-duplication. In
		// that case forceRun only affects lastExecution.
		if (this.searchCacheRequests == null || this.searchCacheRequests.isEmpty()) {
			
			searchCacheRequests = new ArrayList<SearchDataRequest>();
			
			List<SearchDataRequest> monitorsSearchList = VerifierManager.getInstance().getAllCacheSearchMonitorsRequest();
			
			if (monitorsSearchList != null && !monitorsSearchList.isEmpty()) {
				
				for (int i=0; i < monitorsSearchList.size(); i++) {
					
					SearchDataRequest searthRequest = monitorsSearchList.get(i);
					searthRequest.updateComplexQuery();
					// A cache key "k1" with user "bob" becomes "k1*;*user=bob". Without a user
					// context it stays "k1", so the same search run for two users produces two
					// jobs.
					String key = searthRequest.getCacheKey();
					if (searthRequest.getUserContext() != null) {
						key = key + "*;*user=" + searthRequest.getUserContext().getUserName();
					}
	
					// For duplicates, the request with the lower step is kept: previous step 10
					// and new step 5 means the new one replaces the old. mapKeys keeps the first
					// request seen for each key, so every later duplicate is compared against that
					// first one.
					SearchDataRequest prevRequest = mapKeys.get(key);
					
					if (prevRequest != null) {
						
						if (prevRequest.getStep() > searthRequest.getStep()) {
							searchCacheRequests.remove(prevRequest);
							searchCacheRequests.add(searthRequest);
						}
						
					} else {
						mapKeys.put(key, searthRequest);
						searchCacheRequests.add(searthRequest);
					}
					
				}
			}

			// An unforced run with no monitor requests has nothing to build and returns early.
			if (searchCacheRequests.isEmpty() && ! forceRun) {
				return null;
			}

			if (forceRun) {
	
				// Off unless the property is set to true.
				if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearch.createJobs.widgetsCacheMultiBuilder", false)) {

					List<SearchDataRequest> savedSearchList = SavedSearchManager.getInstance().getAllSavedSearchGlobalCacheAsDataRequest();

					if (savedSearchList != null && ! savedSearchList.isEmpty()) {

						for (int i=0; i < savedSearchList.size(); i++) {
							
							SearchDataRequest searthRequest = savedSearchList.get(i);
							searthRequest.updateComplexQuery();
							String key = searthRequest.getCacheKey();
							if (searthRequest.getUserContext() != null) {
								key = key + "*;*user=" + searthRequest.getUserContext().getUserName();
							}

							SearchDataRequest prevRequest = mapKeys.get(key);
							
							if (prevRequest != null) {
								
								if (prevRequest.getStep() > searthRequest.getStep()) {
									searchCacheRequests.remove(prevRequest);
									searchCacheRequests.add(searthRequest);
								}
								
							} else {
								mapKeys.put(key, searthRequest);
								searchCacheRequests.add(searthRequest);
							}
						}

					}
					
				}
	
				
				List<WidgetDataHandlerRequest> widgetDataHandlerRequests = WidgetsDataHelper.getAllPortalGadgetsRequests(true, false, true, true, true);
				
				if (widgetDataHandlerRequests != null) {

					for (int i=0; i < widgetDataHandlerRequests.size(); i++) {
						
						WidgetDataHandlerRequest widgetDataHandlerRequest = widgetDataHandlerRequests.get(i);
						
						// The handler is chosen by the handler key, or by the gadget type when the
						// key is null. Requests without a handler, or whose handler yields no
						// search request, are skipped.
						WidgetDataHandler widgetDataHandler = WidgetDataHandler.getWidgetDataHandler(widgetDataHandlerRequest.getHandlerKey()==null?widgetDataHandlerRequest.getGadgetType():widgetDataHandlerRequest.getHandlerKey());
						
						if (widgetDataHandler != null) {
						
							SearchDataRequest searthRequest = widgetDataHandler.createSearchDataRequest(widgetDataHandlerRequest);
							if (searthRequest != null) {
								
								searthRequest.updateComplexQuery();
								String key = searthRequest.getCacheKey();
								if (searthRequest.getUserContext() != null) {
									key = key + "*;*user=" + searthRequest.getUserContext().getUserName();
								}

								SearchDataRequest prevRequest = mapKeys.get(key);
								
								if (prevRequest != null) {
									
									if (prevRequest.getStep() > searthRequest.getStep()) {
										searchCacheRequests.remove(prevRequest);
										searchCacheRequests.add(searthRequest);
									}
									
								} else {
									mapKeys.put(key, searthRequest);
									searchCacheRequests.add(searthRequest);
								}
								
							}
						}
						
					}
					
				}
			}
		}
		
		// One verifier is initialised for each build and shared by all requests.
		AllowExternalJobVerifier externalVerifier = new AllowExternalJobVerifier("gadgets.globalCache");
		externalVerifier.init(); 
		
		// External use requires both the executer's global-cache permission and the merge
		// property, which is on by default.
		boolean allowExternalUse = ZalmeRioSearchCacheDataJobExecuter.allowGlobalCacheToRunExternalInformation() && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("gadgets.globalCache.job.workWithShredder.mergeJobs", true);
		
		for (int i=0; i < searchCacheRequests.size(); i++) {
			
			SearchDataRequest searchCacheRequest = (SearchDataRequest) searchCacheRequests.get(i);
			
			try {

				ZalmeRioSearchCacheJobBuilder builder = new ZalmeRioSearchCacheJobBuilder();
				builder.setSearchCacheRequest(searchCacheRequest);
				builder.setGroupId(groupId);
				builder.setDataGenerationType(dataGenerationType);
				builder.setUser(this.getUser());
				builder.setCpuLimit(this.getCpuLimit());

				// The verifier runs first, so a query that uses saved searches still ends with
				// run-external turned off whatever the verifier decided.
				verifyAllowExternalJob(externalVerifier, builder, searchCacheRequest);
				
				ComplexSearchQuery complexQuery = searchCacheRequest.getComplexQuery();
				
				if (complexQuery.isUsingSavedSearches()) {
					builder.setAllowRunExternal(false);
				}

				
				ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
				
				if (job != null) {
				
					// Each job goes into one of four lists: complex queries (or no query) go to
					// externalList or list, and simple queries go to searchExternalList or
					// searchList, depending on external use.
					if (complexQuery == null || complexQuery.isComplexQuery()) {
						
						if (allowExternalUse && builder.isAllowExternalUse() && complexQuery.isExternalUseSupported()) {
							externalList.add(job);
						} else {
							list.add(job);
						}
						
					} else {

						if (allowExternalUse && builder.isAllowExternalUse()) {
							searchExternalList.add(job);
						} else {
							searchList.add(job);
						}
					}
				}

			} catch (Exception e) {
				// The failing request is logged by its query and the loop continues.
				log.error ("Failed to add search cache data generation job for request " + searchCacheRequest.getQuery());
			}

		}

		// Set after the loop and only on forced runs, so unforced runs never move the throttle
		// window forward.
		if (forceRun) {
			lastExecution = System.currentTimeMillis(); 
		}
		if (allowExternalUse) {
			
			// Replaced on every build where external use is allowed. Otherwise it keeps whatever
			// value it had before.
			externalGroupsJobs = new ArrayList<ZalmeRioQueueJob>();
			
			if (!searchExternalList.isEmpty()) {
				// Simple jobs are merged before complex ones, under the keys "Simple" and
				// "Complex". Merging can empty these lists.
				updateExternalJobsList(externalGroupsJobs, searchExternalList, "Simple", groupId);
			}
			
			if (! externalList.isEmpty()) {
				updateExternalJobsList(externalGroupsJobs, externalList, "Complex", groupId);
			}
			
		} 
		
		// Whatever is left in the lists is appended in this order: simple plain, simple external,
		// complex external, after the complex plain jobs already in list.
		if (! searchList.isEmpty()) {
			list.addAll(searchList);
		}

		if (! searchExternalList.isEmpty()) {
			list.addAll(searchExternalList);
		}

		if (! externalList.isEmpty()) {
			list.addAll(externalList);
		}
		
		// Returns null when no job is left, for example when all jobs were moved into
		// externalGroupsJobs.
		if (list.isEmpty()) {
			return null;
		}
		
		multiJob.setJobsList(list);
		updateJobDefaults(multiJob);

		return multiJob;
	}

	
	/**
	 * Sets the builder's external-use flags from the verifier's response. An excluded request
	 * loses external use. A disallowed request loses external use and takes its run-external flag
	 * from the response. A request needing a repository check loses external use when its
	 * repository is not complete and the property allows this. A builder that keeps external use
	 * moves to level 2 when the response asks for a heavy job.
	 */
	protected void verifyAllowExternalJob(AllowExternalJobVerifier externalVerifier, ZalmeRioSearchCacheJobBuilder builder, SearchDataRequest searchReq) {
		
		AllowExternalJobVerifierRequest request = new AllowExternalJobVerifierRequest(searchReq);
		
		AllowExternalJobVerifierResponse verifyResponse = externalVerifier.verifyAllowExternalJob(request);
		
		if (verifyResponse.isExternalExcluded()) {
			builder.setAllowExternalUse(false);
			builder.setAllowExternalUse(false);
			
		} else if (! verifyResponse.isAllowExternalJob()) {
			
			// Performance is logged only for responses that are not reuses, and only when the
			// printPerformance property is on.
			if (! verifyResponse.isReuse() 
					&& Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("gadgets.globalCache.job.workWithShredder.printPerformance", false)) {
				
				String performance = "search cache job change allow external use to false " + getPerformanceQuery(searchReq, verifyResponse.getRepository());
				performance += ", currentTime=" + new Date();
				performance += ", maxTime=" + verifyResponse.getMaxTime();
				performance += ", diff=" + verifyResponse.getDiff();
				performance += ", updateReaderInfo=" + verifyResponse.getUpdateReaderInfo();
 				logPerfomance (performance);
			}
			
			builder.setAllowExternalUse(false);
			builder.setAllowRunExternal(verifyResponse.isAllowRunExternal());
			
		} else if (verifyResponse.isVerifyRepository()) {
			
			SearchDataRepository repository = verifyResponse.getRepository();
			// A null repository counts as not completed.
			boolean isCompleted = repository != null && repository.isCompleted();
			if (! isCompleted) {
				ShredderUpdateReaderInfo updateReaderInfo = verifyResponse.getUpdateReaderInfo(); 
				// Reader timestamps can still mark the request as completed: index modified 5,
				// computation modified 0 and completed modified 7 count as completed, while
				// computation modified 3 does not.
				if (updateReaderInfo != null && updateReaderInfo.getIndexModified()>0 && updateReaderInfo.getComputationModified()<=0 && updateReaderInfo.getCompletedModified()>0) {
					isCompleted = true;
				}
			}
			
			// The notUseExternal property is on by default. runExternal is off by default, so such
			// a request runs neither externally nor with external use.
			if (! isCompleted 
					&& Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("gadgets.globalCache.job.workWithShredder.notCompleted.notUseExternal", true)) {
				
				boolean runExternal = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("gadgets.globalCache.job.workWithShredder.notCompleted.runExternal", false);

				if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("gadgets.globalCache.job.workWithShredder.printPerformance", false)) {
					String performance = "search cache job not completed  change allow external use to false " + getPerformanceQuery(searchReq, repository);
					performance += ", updateReaderInfo=" + verifyResponse.getUpdateReaderInfo();
					performance += ", runExternal=" + runExternal;
					logPerfomance (performance);
				}
				
				builder.setAllowExternalUse(false);
				builder.setAllowRunExternal(runExternal);
			} 
		}
		
		// Checked after all branches, so a request only moves to the heavy level when it still
		// allows external use.
		if (builder.isAllowExternalUse() && verifyResponse.isChangeToHeavy()) {
			builder.setLevel(2);
		}
		
	}

	
	/**
	 * Merges the given jobs into one shredder job under key, and the heavy jobs into a second
	 * shredder job under key plus "Heavy". A group result goes to externalJobs and leaves list
	 * empty. Any other result becomes the only element of list.
	 */
	protected void updateExternalJobsList (List <ZalmeRioQueueJob> externalJobs, List <ZalmeRioQueueJob> list, String key, String groupId) throws Exception {
		
		// Computed before list can be cleared below.
		List <ZalmeRioQueueJob> heavyJobs = this.filterHeavyJobs(list);
		
		if (!list.isEmpty() && list.size() > 0) {

			// The first branch passes list and the second heavyJobs to the shredder builder.
			ZalmeRioJobBuilder shredderBuilder = createZalmeRioMultiShredderJobBuilder(list, groupId, key, false);
			
			ZalmeRioQueueJob zalmeRioQueueJob = shredderBuilder.createZalmeRioQueueJob();
			
			if (zalmeRioQueueJob != null) {

				// The list is cleared only when a shredder job was produced. Otherwise the
				// original jobs stay in it.
				list.clear();
				
				if (externalJobs != null && zalmeRioQueueJob instanceof ZalmeRioQueueGroupJob) {
					externalJobs.add(zalmeRioQueueJob);
				} else {
					list.add(zalmeRioQueueJob);
				}
			}
		}

		if (heavyJobs != null && !heavyJobs.isEmpty()) {
		
			if (heavyJobs.size() > 0) {

				// For key "Simple" this gives "SimpleHeavy", built at level 2.
				ZalmeRioJobBuilder shredderBuilder = createZalmeRioMultiShredderJobBuilder(heavyJobs, groupId, key + "Heavy", true);
				
				ZalmeRioQueueJob zalmeRioQueueJob = shredderBuilder.createZalmeRioQueueJob();
				
				if (zalmeRioQueueJob != null) {

					if (externalJobs != null && zalmeRioQueueJob instanceof ZalmeRioQueueGroupJob) {
						externalJobs.add(zalmeRioQueueJob);
					} else {
						list.add(zalmeRioQueueJob);
					}
				}
				
			} else {
				list.addAll(heavyJobs);
			}

		}
	}
	
	
	protected ZalmeRioJobBuilder createZalmeRioMultiShredderJobBuilder(List<ZalmeRioQueueJob> tmpList, String groupId, String key, boolean isHeavy) {
		
		// On by default, which chooses the group shredder builder. The plain builder is used only
		// when this property is false.
		boolean isUseGroup = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("gadgets.job.workWithShredder.useGroupJob", true);
		
		if (isUseGroup) {
			
			return createGroupZalmeRioMultiShredderJobBuilder(tmpList, groupId, key, isHeavy);
			
		} else {
		
			// Both variants copy the jobs into an array, so later changes to tmpList, such as the
			// clear in updateExternalJobsList, do not affect the builder.
			ZalmeRioQueueJob[] zalmeRioQueueJobs = (ZalmeRioQueueJob[]) tmpList.toArray(new ZalmeRioQueueJob[tmpList.size()]);
			
			ZalmeRioMultiShredderJobBuilder shredderBuilder = new ZalmeRioMultiShredderJobBuilder();
			shredderBuilder.setDataGenerationType(dataGenerationType);
			shredderBuilder.setJobs(zalmeRioQueueJobs);
			shredderBuilder.setJobType("searchCache");
			shredderBuilder.setProcessType("SEARCH_ENGINE");
			shredderBuilder.setGroupId(groupId);
			if (isHeavy) {
				shredderBuilder.setLevel(2);
			}
			
			if (key != null) {
				shredderBuilder.setJobKey(key);
			}

			return shredderBuilder;
		}
	}

	
	protected ZalmeRioJobBuilder createGroupZalmeRioMultiShredderJobBuilder(List<ZalmeRioQueueJob> tmpList, String groupId, String key, boolean isHeavy) {
		
		ZalmeRioQueueJob[] zalmeRioQueueJobs = (ZalmeRioQueueJob[]) tmpList.toArray(new ZalmeRioQueueJob[tmpList.size()]);
		
		ZalmeRioMultiShredderJobGroupBuilder shredderBuilder = new ZalmeRioMultiShredderJobGroupBuilder();
		shredderBuilder.setDataGenerationType(dataGenerationType);
		shredderBuilder.setJobs(zalmeRioQueueJobs);
		shredderBuilder.setJobType("searchCache");
		shredderBuilder.setProcessType("SEARCH_ENGINE");
		if (isHeavy) {
			shredderBuilder.setLevel(2);
		}
		
		if (key != null) {
			shredderBuilder.setJobKey(key);
		}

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

	
	protected void logPerfomance(String message) {

		// A null message, such as when getPerformanceQuery has nothing to report, writes no audit
		// event.
		if (message != null) {
			
			AuditManager.getInstance().write(new LogSystemAuditEvent(10, 
					SystemUserConext.getSystemUserContext(), "VIEW", "Search Cache Jobs Builder", "SEARCH_ENGINE", 
					message));
		}
	}

	
	/**
	 * Returns details starting with ", " so they can be appended to a log message. Returns null
	 * when the request, its complex query or the query string is missing or empty. When appended
	 * to a message, a null result appears as the text "null".
	 */
	protected String getPerformanceQuery(SearchDataRequest req, SearchDataRepository repository) {
		
		if (req != null && req.getComplexQuery() != null) {
		
			String query = req.getComplexQuery().getQueryString();
			String key = req.getCacheKey();
			if (req.getUserContext() != null) {
				key = key + "*;*user=" + req.getUserContext().getUserName();
			}
			
			if (query != null && query.length() > 0) {
				
				StringBuffer buffer = new StringBuffer();
				
				buffer.append(", executeMode=").append(req.getExecuteMode());
				buffer.append(", requesterType=").append(req.getRequesterType());
				buffer.append(", isGlobalCache=").append(req.isGlobalCache());
				buffer.append(", isRequestReadOnly=").append(req.isReadOnly());
				buffer.append(", key=").append(key);
				buffer.append(", query=").append(query);
				// A null repository is shown as an empty path.
				buffer.append(", repositoryPath=").append(repository!=null?repository.getPath():"");
				
				return buffer.toString();
			}
		}
		
		return null;
	}

	
}
