/*
 * Builds one group job that generates widget data. It walks widget data handler requests and wraps
 * each in a per-widget job builder. Builders whose searches share a complex-query cache key are
 * put in buckets, per time frame where one applies, so that each bucket can be merged into one
 * job. Builders allowed to run externally are passed to shredder job builders, and the rest become
 * the group's job list. Pending app-deploy gadget updates are matched to requests by gadget id
 * plus time range, and unmatched ones are marked completed. Group-type jobs created along the way
 * are kept in externalGroupsJobs, which each build resets.
 */
package zalmerio.eye.jobs.builders.widgets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.deploy.status.AppDeployStatus;
import zalmerio.eye.apps.deploy.status.AppDeployStatusType;
import zalmerio.eye.apps.deploy.status.AppDeployStatusUpdate;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.jobs.admin.external.AllowExternalJobVerifier;
import zalmerio.eye.jobs.admin.external.AllowExternalJobVerifierRequest;
import zalmerio.eye.jobs.admin.external.AllowExternalJobVerifierResponse;
import zalmerio.eye.jobs.builders.ZalmeRioJobBuilder;
import zalmerio.eye.jobs.builders.ZalmeRioMultiJobBuilder;
import zalmerio.eye.jobs.builders.ZalmeRioMultiShredderJobBuilder;
import zalmerio.eye.jobs.builders.ZalmeRioMultiShredderJobGroupBuilder;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioWidgetDataJobExecuter;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.WidgetsDataCache;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.system.health.SystemHealthStatusException;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.util.StringUtil;

public class ZalmeRioWidgetDataMultiJobBuilder extends ZalmeRioMultiJobBuilder {
	/**
	 * Required before building: null or empty makes createZalmeRioQueueJob throw, and "manual"
	 * raises the priority. It is also part of the group job name, e.g. "manual" gives
	 * "widget_manualGroup".
	 */
	protected String dataGenerationType = null;
	/**
	 * Raw list whose elements are cast to WidgetDataHandlerRequest. When it is null at build time
	 * it is filled with all portal gadget requests and kept on the field for later builds.
	 */
	protected List widgetDataHandlerRequests = null;
	/**
	 * Filled by createZalmeRioQueueJob with the jobs that came out as ZalmeRioQueueGroupJob
	 * instead of entering the returned group's job list.
	 */
	protected List<ZalmeRioQueueJob> externalGroupsJobs = null;
	/**
	 * Read once per instance with a default of -1. The constructor applies it, and each child
	 * builder inherits it through getCpuLimit.
	 */
	final protected double WIDGET_DATA_GENERATION_CPU_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("widgets.cpuLimit", -1);
	/**
	 * When true, mergeMultiDistinctJobs orders related requests by their
	 * "FirstFunctionPartComplexTerm" ext data and passes the request-key-to-group-key map to the
	 * merged builder.
	 */
	final protected boolean WIDGET_DATA_GENERATION_REUSE_SAME_RESULTS_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.reuseSameResults", true);
	/**
	 * When true, external keys are set on each builder while it is bucketed. When false,
	 * mergeMultiDistinctJobs sets one only on the lead builder of a merged bucket.
	 */
	final protected boolean WIDGET_DATA_GENERATION_ADD_EXTERNAL_KEY_BEFORE_MERGE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.job.merge.addExternalKeyBeforeMerge", true);
	/**
	 * Forces write-to-file for non-system requests that have a key; the next field does the same
	 * for system requests.
	 */
	final protected boolean WIDGET_DATA_GENERATION_FORCE_OUTPUT = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.job.forceoutput",false);
	final protected boolean WIDGET_DATA_GENERATION_FORCE_OUTPUT_SYSTEM = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.job.system.forceoutput",false);//for system widgets
	public ZalmeRioWidgetDataMultiJobBuilder(){	
		 super();
		 
		 setPriority(2);
		 setMissFirePolicy(1);
		 // Runs after the field initializers, so the configured limit is already read here.
		 this.setCpuLimit(WIDGET_DATA_GENERATION_CPU_LIMIT);
	}
	
	/**
	 * Returns null when nothing is left to schedule, and also when every created job was a group
	 * job; those are then found only through getExternalGroupsJobs. Leftover deploy updates are
	 * marked completed on both the null and non-null paths.
	 */
	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
		// Reset before any validation, so a call that throws leaves no group jobs from an earlier
		// build.
		externalGroupsJobs = null;
		if (dataGenerationType==null || dataGenerationType.length()==0)
			throw new IllegalArgumentException("No gadget data generation type was supplied");
		if (dataGenerationType.equals("manual")) {
			//manual runs get a higher priority
			setPriority(JobExecutionPolicy.USER_PRIORITY);
		}
		// Checked before any deploy status is read or changed, so a failed health check has no
		// side effects.
		if (!ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().isCacheOK())
			throw new SystemHealthStatusException("System Health Error: Widgets Generation is not allowed to run");
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("widget_"+dataGenerationType+"Group", "widget",dataGenerationType+" Widget Data Generation Group");
		details.setShortJobName("Group");
		ZalmeRioQueueGroupJob multiJob = new ZalmeRioQueueGroupJob(details);
		details.setGroupJobId(getGroupId());
		// This job id becomes the group id of every child builder and the base of the shredder
		// group ids.
		String groupId = multiJob.getJobId();
		
		// The request list is fetched only when unset, and then stays on the field for later
		// builds.
		if (widgetDataHandlerRequests==null)
			//generate the Portal gadgets data
			widgetDataHandlerRequests = WidgetsDataHelper.getAllPortalGadgetsRequests(true, false, true, false,true);
		ArrayList<ZalmeRioWidgetDataJobBuilder> list = new ArrayList<ZalmeRioWidgetDataJobBuilder>();
		ArrayList<String> timeFramesList = new ArrayList<String>();
		Map<String,Map<String,List<ZalmeRioWidgetDataJobBuilder>>> timeFramesListsMap = new HashMap<String,Map<String,List<ZalmeRioWidgetDataJobBuilder>>>();
		List<List<ZalmeRioWidgetDataJobBuilder>> keysList = new ArrayList<List<ZalmeRioWidgetDataJobBuilder>>();
		Map<String,List<ZalmeRioWidgetDataJobBuilder>> keysListsMap = new HashMap<String,List<ZalmeRioWidgetDataJobBuilder>>();
		Map<String,String> keysToCacheKey = new HashMap<String,String>();
		boolean distinctCacheKey = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.cache.distinctCacheKey", true);
		boolean mergeDistinctKeys = false;
		// Merging of distinct keys can only be on when distinct cache keys are on.
		if (distinctCacheKey)
			mergeDistinctKeys = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.gadgets.mergeDistinctCacheKey", false);
		// Collects non-completed gadget updates of all app deploys, keyed by gadget id plus "_"
		// and time interval when one is given; e.g. gadget "g1" with interval "day" gives
		// "g1_day". An app with no such updates has its status deleted, and a mail is sent when an
		// address is stored.
		List<AppDeploy> apps =AppsManager.getInstance().getAllAppDeploys();
		Map<String,AppDeployStatusUpdate> updatesGadgetsMap = new HashMap<String,AppDeployStatusUpdate>();
		if (apps!=null) {
			for (AppDeploy app : apps) {
				AppDeployStatus appStatus = AppsManager.getInstance().getAppDeployStatus(app.getId(),true);
				if (appStatus!=null) {
					List<AppDeployStatusUpdate> updateList = appStatus.getAllNonCompletedGadgetsForUpdate();
					if (updateList!=null &&!updateList.isEmpty()) {
						for (AppDeployStatusUpdate appDeployStatusUpdate : updateList) {
							String key  = appDeployStatusUpdate.getGadgetId();
							if (appDeployStatusUpdate.getTimeInterval()!=null && appDeployStatusUpdate.getTimeInterval().length()>0)
								key += "_"+appDeployStatusUpdate.getTimeInterval();
							updatesGadgetsMap.put(key, appDeployStatusUpdate);
						}
					} else {
						AppsManager.getInstance().deleteAppDeployStatus(app.getId());	
						if (appStatus.getEmail()!=null && appStatus.getEmail().length()>0)
							AppsManager.getInstance().sendAppDeployStatusMail(app, appStatus.getEmail());
					}
				}
			}
		}
		AllowExternalJobVerifier externalVerifier = new AllowExternalJobVerifier("gadgets");
		// Initialized once and reused for every request in the loop.
		externalVerifier.init();
		boolean allowExternalUse = ZalmeRioWidgetDataJobExecuter.allowGadgetsToRunExternalInformation() && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("gadgets.job.workWithShredder.mergeJobs", true);
		// Request keys are split so that data directories are later created in the system widget
		// cache or in the regular one.
		Set<String> requestsKeys = new HashSet<>();
		Set<String> systemRequestKeys = new HashSet<>();
		for (int i = 0;i<widgetDataHandlerRequests.size();i++) {
			WidgetDataHandlerRequest widgetDataHandlerRequest = (WidgetDataHandlerRequest)widgetDataHandlerRequests.get(i);
			try {
				Map<String,AppDeployStatusUpdate> gadgetsToUpdates = null;
				// Matching uses remove, so each update attaches to at most one request. Whatever
				// is still in the map after the loop is treated as finished.
				if (!updatesGadgetsMap.isEmpty()) {
					gadgetsToUpdates = new HashMap<String,AppDeployStatusUpdate>();
					String gadgetId = widgetDataHandlerRequest.getGadgetId();
					String predefined = null;
					// For predefined requests, the time range parameter plays the role of the
					// update's time interval suffix.
					if (widgetDataHandlerRequest.isPredefined()) 
						predefined = widgetDataHandlerRequest.getParam("xplg_timeRange");
					if (gadgetId!=null) {
						String key = gadgetId+(predefined!=null && predefined.length()>0? "_"+predefined : "");
						AppDeployStatusUpdate update = updatesGadgetsMap.remove(key);
						if (update!=null) {
							gadgetsToUpdates.put(key, update);
							
							widgetDataHandlerRequest.setFirstDeploy(true);
						}
					}
					// A request can cover several gadgets; each of its gadget ids is matched with
					// the same suffix.
					if (widgetDataHandlerRequest.getGadgetIds()!=null && widgetDataHandlerRequest.getGadgetIds().size()>0) {
						for (Object widgetDataHandlerRequestGadgetId : widgetDataHandlerRequest.getGadgetIds()) {
							String key = widgetDataHandlerRequestGadgetId+(predefined!=null && predefined.length()>0? "_"+predefined : "");
							AppDeployStatusUpdate update = updatesGadgetsMap.remove(key);
							
							if (update!=null) {
								gadgetsToUpdates.put(key, update);
								
								widgetDataHandlerRequest.setFirstDeploy(true);								
							}
						}
					}
				}
				
				// Each request gets its own child builder tied to the outer group id. Where it
				// ends up depends on the bucketing below.
				ZalmeRioWidgetDataJobBuilder builder = new ZalmeRioWidgetDataJobBuilder();
				builder.setWidgetDataHandlerRequest(widgetDataHandlerRequest);
				builder.setGroupId(groupId);
				builder.setDataGenerationType(dataGenerationType);
				builder.setUser(getUser());
				builder.setCpuLimit(getCpuLimit());	
				builder.setGadgetsToUpdates(gadgetsToUpdates);
				builder.setAllowExternalUse(allowExternalUse);
				
				String reqKey;
				if ((reqKey = widgetDataHandlerRequest.getKey()) != null) {
					if (widgetDataHandlerRequest.isSystem()) {
						systemRequestKeys.add(reqKey);
						if (WIDGET_DATA_GENERATION_FORCE_OUTPUT_SYSTEM) {
							widgetDataHandlerRequest.setAllowRepWriteToFile(true);
						}
					}
					else {
						requestsKeys.add(reqKey);
						if (WIDGET_DATA_GENERATION_FORCE_OUTPUT) {
							widgetDataHandlerRequest.setAllowRepWriteToFile(true);
						}
					}
				}
				
				
				// The user name goes into external keys, so equal queries of different users get
				// distinct keys.
				String user = widgetDataHandlerRequest.getUserContext()!=null?widgetDataHandlerRequest.getUserContext().getUserName():null;
				boolean addJob = true;
				String cacheKey = null;
				// Builds the request's search on a clone to read its complex-query cache key. Any
				// failure is only logged, and the request then falls through to the predefined or
				// plain handling.
				if (distinctCacheKey) {
					//check if the gadget has a key part for distinct Types which holds the same search/cache
					try {
						WidgetDataHandlerRequest searchWidgetDataHandlerRequest = (WidgetDataHandlerRequest)widgetDataHandlerRequest.clone();
						// The handler is looked up by handler key, falling back to the gadget
						// type.
						WidgetDataHandler widgetDataHandler = WidgetDataHandler.getWidgetDataHandler(searchWidgetDataHandlerRequest.getHandlerKey()==null?searchWidgetDataHandlerRequest.getGadgetType():searchWidgetDataHandlerRequest.getHandlerKey() );
						SearchDataRequest searchReq =widgetDataHandler.createSearchDataRequest(searchWidgetDataHandlerRequest); 
						if (searchReq!=null) {
							searchReq.updateComplexQuery();
							if (searchReq.getComplexQuery()!=null) {
								cacheKey = searchReq.getComplexQuery().getCacheKey();
								// Only non-predefined requests with a cache key are bucketed here.
								// A fixed interval such as "gdt_week" moves the bucket under time
								// frame "week"; otherwise it goes to the shared key map.
								if (!widgetDataHandlerRequest.isPredefined() && cacheKey!=null && cacheKey.length()>0 ) {
									String fixedInterval = searchReq.getFixedInterval();
									String timeFrame = null;
									if (StringUtil.isNotEmpty(fixedInterval) && fixedInterval.startsWith("gdt_")) {
										timeFrame = fixedInterval.substring(4);
									}
									// keysList holds the same lists as keysListsMap in first-seen
									// order. keysL is nulled for time-framed buckets because those
									// are reached through timeFramesList instead.
									Map<String,List<ZalmeRioWidgetDataJobBuilder>> map = keysListsMap;
									List<List<ZalmeRioWidgetDataJobBuilder>> keysL = keysList;
									if (timeFrame!=null) {
										keysL=null;
										map = timeFramesListsMap.get(timeFrame);
										if (map==null) {
											map = new HashMap<String,List<ZalmeRioWidgetDataJobBuilder>>();
											timeFramesListsMap.put(timeFrame,map);
											timeFramesList.add(timeFrame);
										}
									}
									List<ZalmeRioWidgetDataJobBuilder> l = map.get(cacheKey);
									if (l==null) {
										l = new ArrayList<ZalmeRioWidgetDataJobBuilder>();
										map.put(cacheKey,l);
										if (keysL!=null)
											keysL.add(l);
									}
									l.add(builder);									
									// The builder now lives only in its bucket, so it must not
									// also be added to the plain list.
									addJob = false;
								}
								// Any request with a cache key, bucketed or not, is recorded so
								// mergeMultiDistinctJobs can find the lead request's cache key.
								if (StringUtil.isNotEmpty(cacheKey)) {
									keysToCacheKey.put(widgetDataHandlerRequest.getKey(), cacheKey);
									if (WIDGET_DATA_GENERATION_ADD_EXTERNAL_KEY_BEFORE_MERGE)
										builder.setExternalKey(cacheKey+(StringUtil.isNotEmpty(user)?"; user="+user:""));
									// Replaces the global external flag set earlier with the
									// query's own support. The verifier can then narrow it
									// further.
									builder.setAllowExternalUse(searchReq.getComplexQuery().isExternalUseSupported());
									builder.setAllowRunExternal(builder.isAllowExternalUse());
									verifyAllowExternalJob(externalVerifier, builder, searchReq, cacheKey);
								}
								// Requests whose search has input keys always get write-to-file.
								if (searchWidgetDataHandlerRequest.getAllInputsKeys()!=null && !searchWidgetDataHandlerRequest.getAllInputsKeys().isEmpty())
									widgetDataHandlerRequest.setAllowRepWriteToFile(true);
							}
						}
					} catch (Exception e) {
						log.error("Failed to merge distinct queries", e);
					}
				}
				// Predefined requests with a time range are bucketed by that range and then by
				// cache key, or by "default" when there is no key. A predefined request without a
				// range stays a plain job.
				if (widgetDataHandlerRequest.isPredefined()) {
					String timeFrame = widgetDataHandlerRequest.getParam("xplg_timeRange");
					if (timeFrame!=null && timeFrame.length()>0) {
						Map<String,List<ZalmeRioWidgetDataJobBuilder>> map = timeFramesListsMap.get(timeFrame);
						if (map==null) {
							map = new HashMap<String,List<ZalmeRioWidgetDataJobBuilder>>();
							timeFramesListsMap.put(timeFrame,map);
							timeFramesList.add(timeFrame);
						}
						String key = "default";
						if (cacheKey!=null && cacheKey.length()>0)
							key = cacheKey;
						List<ZalmeRioWidgetDataJobBuilder> l = map.get(key);
						if (l==null) {
							l = new ArrayList<ZalmeRioWidgetDataJobBuilder>();
							map.put(key,l);
						}
						// E.g. cache key "abc", range "day" and user "u1" give "abc;timeFrame=day;
						// user=u1".
						if (WIDGET_DATA_GENERATION_ADD_EXTERNAL_KEY_BEFORE_MERGE) {
							String externalKey = cacheKey;
							if (timeFrame==null)
								timeFrame="unknown";
							if (timeFrame !=null)
								externalKey += ";timeFrame="+timeFrame;
							builder.setExternalKey(externalKey+(StringUtil.isNotEmpty(user)?"; user="+user:""));
						}
						l.add(builder);
						addJob = false;
					}
				}
				// Only requests not placed in any bucket are scheduled directly.
				if (addJob)
					list.add(builder);
			} catch (Exception e) {
				log.error("Failed to add widget data generation job for request "+widgetDataHandlerRequest.getKey());
			}
		}
		// Stays null when external use is off, which makes mergeExternalJobs return its input
		// unchanged.
		List<ZalmeRioJobBuilder> externalBuilders=null;
		if (allowExternalUse) 
			externalBuilders = new ArrayList<>();
		// Each cache-key bucket is merged into one builder when merging is on, or spread out
		// otherwise. Externally usable builders are collected for shredder merging, and the rest
		// go straight to the job list.
		if (!keysList.isEmpty()) {
			List<ZalmeRioWidgetDataJobBuilder> tmpList = new ArrayList<ZalmeRioWidgetDataJobBuilder>();
			for (List<ZalmeRioWidgetDataJobBuilder> l:keysList) {
				ZalmeRioWidgetDataJobBuilder builder = mergeDistinctKeys?mergeMultiDistinctJobs(l, keysToCacheKey, false):null;
				if (builder!=null) {
					if (builder.isAllowExternalUse())
						tmpList.add(builder);
					else
						list.add(builder);
				} else {
					for (ZalmeRioWidgetDataJobBuilder jobBuilder : l) {
						if (jobBuilder.isAllowExternalUse())
							tmpList.add(jobBuilder);
						else
							list.add(jobBuilder);
					}
				}
			}
			if (!tmpList.isEmpty()) {
				if (allowExternalUse) {
					// A null result means the builders were absorbed into externalBuilders.
					// Otherwise the same list comes back to be scheduled as plain jobs.
					tmpList = mergeExternalJobs(externalBuilders, tmpList, groupId,keysToCacheKey, false, "default");
					if (tmpList!=null && !tmpList.isEmpty())
						list.addAll(tmpList);
				} else {
					list.addAll(tmpList);
				}
			}
		}
		// Same handling per time frame, in first-seen order. The frame name is the shredder job
		// key, so each frame gets its own shredder builder.
		if (!timeFramesList.isEmpty()) {
			for (String timeFrame : timeFramesList) {
				Map<String,List<ZalmeRioWidgetDataJobBuilder>> map = timeFramesListsMap.get(timeFrame);
				if (map==null) continue;
				List<ZalmeRioWidgetDataJobBuilder> tmpList = new ArrayList<ZalmeRioWidgetDataJobBuilder>();
				for (List<ZalmeRioWidgetDataJobBuilder> l:map.values()) {
					ZalmeRioWidgetDataJobBuilder builder = mergeDistinctKeys?mergeMultiDistinctJobs(l, keysToCacheKey, true):null;
					if (builder!=null) {
						if (builder.isAllowExternalUse())
							tmpList.add(builder);
						else
							list.add(builder);
					} else {
						for (ZalmeRioWidgetDataJobBuilder jobBuilder : l) {
							if (jobBuilder.isAllowExternalUse())
								tmpList.add(jobBuilder);
							else
								list.add(jobBuilder);
						}
					}
				}
				if (!tmpList.isEmpty()) {
					if (allowExternalUse) {
						tmpList = mergeExternalJobs(externalBuilders, tmpList, groupId,keysToCacheKey, false,timeFrame);
						if (tmpList!=null && !tmpList.isEmpty())
							list.addAll(tmpList);
					} else {
						list.addAll(tmpList);
					}
				}
			}
		}
		// Nothing to run: leftover updates are stored as completed with percent -1, and no data
		// directories are created.
		if (list.isEmpty() && (externalBuilders==null || externalBuilders.isEmpty())) {
			if (!updatesGadgetsMap.isEmpty()) {
				Collection<AppDeployStatusUpdate> col = updatesGadgetsMap.values();
				for (AppDeployStatusUpdate appDeployStatusUpdate : col) {
					appDeployStatusUpdate.setStatus(AppDeployStatusType.COMPLETED);
					appDeployStatusUpdate.setPercent(-1);
				}
				AppsManager.getInstance().storeAppDeployStatus(col.toArray(new AppDeployStatusUpdate[col.size()]));
			}
			return null;
		}
		// Directories are created for every keyed request, whichever job it ended in.
		if (!requestsKeys.isEmpty()) {
			WidgetsDataCache cache = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager().getWidgetsDataCache();
			if (cache!=null)
				cache.createRequestsDataDirectories(requestsKeys);
		}
		if (!systemRequestKeys.isEmpty()) {
			WidgetsDataCache cache = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager().getSystemWidgetsDataCache();
			if (cache!=null)
				cache.createRequestsDataDirectories(systemRequestKeys);
		}
		ArrayList<ZalmeRioQueueJob> l = new ArrayList<ZalmeRioQueueJob>();
		// External builders are built before the plain ones. Group-type results from either source
		// go to externalGroupsJobs, and the others join the group.
		externalGroupsJobs = new ArrayList<ZalmeRioQueueJob>();
		if (externalBuilders!=null) 
			for (ZalmeRioJobBuilder externalBuilder : externalBuilders) {
				ZalmeRioQueueJob job = externalBuilder.createZalmeRioQueueJob();
				if (job!=null) {
					if (job instanceof ZalmeRioQueueGroupJob)
						externalGroupsJobs.add(job);
					else
						l.add(job);
				}
			}
		for (ZalmeRioWidgetDataJobBuilder builder : list) {
			ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
			if (job!=null) {
				if (job instanceof ZalmeRioQueueGroupJob)
					externalGroupsJobs.add(job);
				else
					l.add(job);
			}
		}
		//set the multiJob to load all the jobs
		if (!l.isEmpty()) {
			// Defaults are applied only when the group actually received jobs.
			multiJob.setJobsList(l);
			updateJobDefaults(multiJob);
		}
		// Updates still unmatched here belong to no request in this run, so they are closed as
		// completed.
		if (!updatesGadgetsMap.isEmpty()) {
			Collection<AppDeployStatusUpdate> col = updatesGadgetsMap.values();
			for (AppDeployStatusUpdate appDeployStatusUpdate : col) {
				appDeployStatusUpdate.setStatus(AppDeployStatusType.COMPLETED);
				appDeployStatusUpdate.setPercent(-1);
			}
			AppsManager.getInstance().storeAppDeployStatus(col.toArray(new AppDeployStatusUpdate[col.size()]));
		}
		if (l.isEmpty())
			return null;
		return multiJob;
	}

	/**
	 * Applies the verifier's answer in priority order. Excluded turns off both external use and
	 * external running. Not allowed turns off external use but keeps the verifier's run-external
	 * flag. Otherwise change-to-heavy sets level 2, the level heavy shredder builders get.
	 */
	protected void verifyAllowExternalJob(AllowExternalJobVerifier externalVerifier, ZalmeRioWidgetDataJobBuilder builder,
			SearchDataRequest searchReq,String cacheKey) {
		AllowExternalJobVerifierRequest request  = new AllowExternalJobVerifierRequest(searchReq);
		AllowExternalJobVerifierResponse verifyResponse = externalVerifier.verifyAllowExternalJob(request);
		if (verifyResponse.isExternalExcluded()) {
			builder.setAllowExternalUse(false);
			builder.setAllowRunExternal(false);
		} else if (!verifyResponse.isAllowExternalJob()) {
			// The performance line is written only for non-reuse refusals when the print property
			// is on.
			if (!verifyResponse.isReuse() && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("gadgets.job.workWithShredder.printPerformance", false)) {
				String performance = "gadgets job change allow external use to false "+getPerformanceQuery(searchReq, verifyResponse.getRepository(), cacheKey);
				performance+=", currentTime="+new Date();
				performance+=", maxTime="+verifyResponse.getMaxTime();
				performance+=", diff="+verifyResponse.getDiff();
				performance+=", updateReaderInfo="+verifyResponse.getUpdateReaderInfo();
				logPerfomance(performance);
			}
			builder.setAllowExternalUse(false);
			builder.setAllowRunExternal(verifyResponse.isAllowRunExternal());
		} else if (verifyResponse.isChangeToHeavy()) {
			builder.setLevel(2);
		}
	}

	/**
	 * Maps the shredder group-by property value to a grouping. Lookup is case-insensitive, and
	 * unknown or null values give null, which means no grouping.
	 */
	enum ApplicationGroupByKeys {
		APP("app"),
		DS("ds"),
		APP_AND_DS("app_and_ds");
		private String key;
		ApplicationGroupByKeys(String key) {this.key = key;}
		private static Map<String, ApplicationGroupByKeys> map = new HashMap<String, ApplicationGroupByKeys>();
		static {
			for (ApplicationGroupByKeys v : ApplicationGroupByKeys.values())	{map.put(v.key.toLowerCase(), v);}
		}
		 public static ApplicationGroupByKeys getKey(String key) {
			 if (key == null) return null;
			 return map.get(key.toLowerCase());
		 }
	}

	/**
	 * Moves externally usable builders into shredder builders and returns null, or returns
	 * jobBuilders unchanged when externalBuilders is null, the list is empty, or group jobs are
	 * off and there is a single builder.
	 */
	protected List<ZalmeRioWidgetDataJobBuilder> mergeExternalJobs(List<ZalmeRioJobBuilder> externalBuilders, List<ZalmeRioWidgetDataJobBuilder> jobBuilders, String groupId, Map<String, String> keysToCacheKey, boolean isTimeFrame,String key) throws Exception {
		boolean isUseGroup = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("gadgets.job.workWithShredder.useGroupJob", true);

		String groupByKeysStr = Configuration.getInstance().getPropertiesManager().getProperty("gadgets.job.workWithShredder.groupByKey","");
		ApplicationGroupByKeys groupByKeys = null;
		if (StringUtil.isNotEmpty(groupByKeysStr)){
			groupByKeys = ApplicationGroupByKeys.getKey(groupByKeysStr);
		}

		if (externalBuilders!=null && !jobBuilders.isEmpty() && (isUseGroup || jobBuilders.size()>1)) {
			Map<String,List<ZalmeRioQueueJob>> keyToJobBuilder = new HashMap<>();
			List<ZalmeRioQueueJob> tmpList = new ArrayList<ZalmeRioQueueJob>();
			for (ZalmeRioWidgetDataJobBuilder jobBuilder : jobBuilders)
			{
				// Cleared before the job is created, so the job carries no outer group id; the id
				// goes to the shredder builder instead.
				jobBuilder.setGroupId(null);
				if (groupByKeys!=null)
				{
					addJobToMap(keyToJobBuilder,jobBuilder,groupByKeys);
				}
				else
				{
					ZalmeRioQueueJob zalmeRioQueueJob = jobBuilder.createZalmeRioQueueJob();
					if (zalmeRioQueueJob!=null)
						tmpList.add(zalmeRioQueueJob);
				}
			}
			if (groupByKeys!=null)
			{
				// One shredder builder set per group key. E.g. group id "G", key "week" and app
				// "a1" give group id "G_a1" and key "week_a1".
				for (Map.Entry<String,List<ZalmeRioQueueJob>> keyVsBuilders: keyToJobBuilder.entrySet())
				{
					String buildersKey = keyVsBuilders.getKey();
					List<ZalmeRioQueueJob> zalmeRioQueueJobs = keyVsBuilders.getValue();
					addTempListToExternalBuilders(externalBuilders, groupId+"_"+buildersKey, key+"_"+buildersKey, zalmeRioQueueJobs);
				}
			}
			else
			{
				addTempListToExternalBuilders(externalBuilders, groupId, key, tmpList);
			}

			return null;
		} 
		return jobBuilders;		
	}

	/**
	 * Creates the job right away and files it under its group key; a null job is dropped.
	 */
	private void addJobToMap(Map<String,List<ZalmeRioQueueJob>> keyToJobBuilder, ZalmeRioWidgetDataJobBuilder jobBuilder, ApplicationGroupByKeys groupByKeys) throws Exception
	{
		ZalmeRioQueueJob zalmeRioQueueJob = jobBuilder.createZalmeRioQueueJob();
		if (zalmeRioQueueJob!=null) {
			String groupKey = getGroupKey(jobBuilder.getWidgetDataHandlerRequest(), groupByKeys);
			keyToJobBuilder.putIfAbsent(groupKey,new ArrayList<>());
			keyToJobBuilder.get(groupKey).add(zalmeRioQueueJob);
		}
	}
	/**
	 * Returns "" for a null request. With APP_AND_DS, app "a1" and data source "d2" give "a1_d2",
	 * and an empty data source gives "a1".
	 */
	private String getGroupKey(WidgetDataHandlerRequest request, ApplicationGroupByKeys groupByKeys){

		String ret="";

		if (request==null) return "";

		String appId = request.getAppId();
		String dsKey = request.getZalmerioDataSources()!=null?request.getZalmerioDataSources().getKey():"";
		switch (groupByKeys){
			case APP:
				ret = appId;
				break;
			case DS:
				ret = dsKey;
				break;
			case APP_AND_DS:
				ret = appId+(StringUtil.isNotEmpty(dsKey)?"_"+dsKey:"");
				break;
			default: break;
		}
		return ret;
	}

	/**
	 * tmpList is checked only after filterHeavyJobs has run on it. Heavy jobs get their own
	 * shredder builder with key "heavy_" plus key, flagged heavy.
	 */
	private void addTempListToExternalBuilders(List<ZalmeRioJobBuilder> externalBuilders, String groupId, String key, List<ZalmeRioQueueJob> tmpList)
	{
		List<ZalmeRioQueueJob> heavyJobs = filterHeavyJobs(tmpList);
		if (!tmpList.isEmpty()) {
			externalBuilders.add(createZalmeRioMultiShredderJobBuilder(tmpList, groupId,key, false));
		}
		if (heavyJobs!=null && !heavyJobs.isEmpty()) {
			externalBuilders.add(createZalmeRioMultiShredderJobBuilder(heavyJobs, groupId,"heavy_"+(key==null?"":key), true));
		}
	}

	/**
	 * Reads the group-job property on each call. It picks the group shredder builder, or a plain
	 * multi-shredder builder with the same settings.
	 */
	protected ZalmeRioJobBuilder createZalmeRioMultiShredderJobBuilder(List<ZalmeRioQueueJob> tmpList, String groupId, String key, boolean isHeavy) {
		boolean isUseGroup = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("gadgets.job.workWithShredder.useGroupJob", true);
		if (isUseGroup) {
			return createGroupZalmeRioMultiShredderJobBuilder(tmpList, groupId,key,isHeavy);
		}
		ZalmeRioQueueJob[] zalmeRioQueueJobs = tmpList.toArray(new ZalmeRioQueueJob[0]);
		ZalmeRioMultiShredderJobBuilder shredderBuilder = new ZalmeRioMultiShredderJobBuilder();
		shredderBuilder.setDataGenerationType(dataGenerationType);
		shredderBuilder.setJobs(zalmeRioQueueJobs );
		shredderBuilder.setJobType("widget");
		shredderBuilder.setProcessType("WIDGETS");
		shredderBuilder.setGroupId(groupId);
		// Level 2 marks the heavy builder.
		if (isHeavy) shredderBuilder.setLevel(2);
		if (key!=null) shredderBuilder.setJobKey(key);
		return shredderBuilder;
	}

	/**
	 * Same settings as the plain variant, but builds a shredder group job.
	 */
	protected ZalmeRioJobBuilder createGroupZalmeRioMultiShredderJobBuilder(List<ZalmeRioQueueJob> tmpList, String groupId, String key, boolean isHeavy) {
		ZalmeRioQueueJob[] zalmeRioQueueJobs = tmpList.toArray(new ZalmeRioQueueJob[tmpList.size()]);
		ZalmeRioMultiShredderJobGroupBuilder shredderBuilder = new ZalmeRioMultiShredderJobGroupBuilder();
		shredderBuilder.setDataGenerationType(dataGenerationType);
		shredderBuilder.setJobs(zalmeRioQueueJobs );
		shredderBuilder.setJobType("widget");
		shredderBuilder.setProcessType("WIDGETS");
		shredderBuilder.setGroupId(groupId);
		if (isHeavy) shredderBuilder.setLevel(2);
		if (key!=null) shredderBuilder.setJobKey(key);
		return shredderBuilder;
	}
	/**
	 * Merges a bucket into its first builder, marking the other requests as reuse and attaching
	 * them as related requests. It returns null for buckets of one or fewer, or when the lead has
	 * no request or cache key; the caller then schedules each builder alone.
	 */
	protected ZalmeRioWidgetDataJobBuilder mergeMultiDistinctJobs(List<ZalmeRioWidgetDataJobBuilder> l,Map<String,String> keysToCacheKey, boolean isTimeFrame) throws Exception {
		if (l!=null && l.size()>1) {
			ZalmeRioWidgetDataJobBuilder builder = l.get(0);
			WidgetDataHandlerRequest req = builder.getWidgetDataHandlerRequest();
			if (req!=null) {
				// Non-time-frame buckets use "", so their external key ends in ";timeFrame=".
				String timeFrame = isTimeFrame?req.getParam("xplg_timeRange"):"";
				if (timeFrame==null)
					timeFrame="unknown";
				String key = req.getKey();
				String cacheKey = keysToCacheKey.get(key);
				if (StringUtil.isNotEmpty(cacheKey)) {
					String externalKey = cacheKey;
					if (timeFrame!=null)
						externalKey += ";timeFrame="+timeFrame;
					if (WIDGET_DATA_GENERATION_ADD_EXTERNAL_KEY_BEFORE_MERGE==false)
						builder.setExternalKey(externalKey);
					// The lead's function group key seeds the map, so later requests with the same
					// key are placed at the front.
					String functionGroupKey = WIDGET_DATA_GENERATION_REUSE_SAME_RESULTS_LIMIT?(String)req.getExtData("FirstFunctionPartComplexTerm"):null;
					Map<String,WidgetDataHandlerRequest> map = new HashMap<String,WidgetDataHandlerRequest>();
					Map<String,String> requestsKeysToGroupKey = new HashMap<String,String>();
					if (StringUtil.isNotEmpty(functionGroupKey)) {
						map.put(functionGroupKey, req);
						requestsKeysToGroupKey.put(key, functionGroupKey);
					}
					// Write-to-file is ORed over all members and given to the lead only if related
					// requests exist.
					boolean allowRepWriteToFile = req.isAllowRepWriteToFile();
					WidgetDataHandlerRequest firstReq = req;
					List<WidgetDataHandlerRequest> otherList = new ArrayList<WidgetDataHandlerRequest>();
					for (int i = 1; i < l.size();i++) {
						ZalmeRioWidgetDataJobBuilder builder0 = l.get(i);
						req = builder0.getWidgetDataHandlerRequest();
						if (req!=null) {
							req.setReuse(true);
							if (req.isAllowRepWriteToFile())
								allowRepWriteToFile = true;
							functionGroupKey = WIDGET_DATA_GENERATION_REUSE_SAME_RESULTS_LIMIT?(String)req.getExtData("FirstFunctionPartComplexTerm"):null;
							WidgetDataHandlerRequest foundReq = null;
							// A request sharing a function group key with an earlier one is
							// inserted before it. E.g. lead A(f1), then B(f2), C(f1), D(f2) gives
							// [C, D, B].
							if (StringUtil.isNotEmpty(functionGroupKey)) {
								foundReq = map.get(functionGroupKey);
								map.put(functionGroupKey,req);
								requestsKeysToGroupKey.put(req.getKey(), functionGroupKey);
							}
							if (foundReq!=null) {
								if (foundReq==firstReq)
									otherList.add(0, req);
								else {
									int index = otherList.indexOf(foundReq);
									if (index>=0)
										otherList.add(index, req);
									else
										otherList.add(req);
								}
							} else {
								otherList.add(req);
							}
						}
					}
					if (!otherList.isEmpty()) {
						//add the rest of the requests
						builder.setRelatedWidgetDataHandlerRequests(otherList.toArray(new WidgetDataHandlerRequest[otherList.size()]));
						if (WIDGET_DATA_GENERATION_REUSE_SAME_RESULTS_LIMIT)
							builder.setRequestsKeysToGroupKey(requestsKeysToGroupKey);
						if (allowRepWriteToFile)
							firstReq.setAllowRepWriteToFile(true);
					}
					// The lead is returned even when no related request was attached.
					return builder;
				}
			}
		}
		return null;
	}

	public String getDataGenerationType() {
		return dataGenerationType;
	}
	public void setDataGenerationType(String dataGenerationType) {
		this.dataGenerationType = dataGenerationType;
	}
	public List getWidgetDataHandlerRequests() {
		return widgetDataHandlerRequests;
	}
	public void setWidgetDataHandlerRequests(List widgetDataHandlerRequests) {
		this.widgetDataHandlerRequests = widgetDataHandlerRequests;
	}
	public List<ZalmeRioQueueJob> getExternalGroupsJobs() {
		return externalGroupsJobs;
	}
	public void setExternalGroupsJobs(List<ZalmeRioQueueJob> externalGroupsJobs) {
		this.externalGroupsJobs = externalGroupsJobs;
	}
	/**
	 * Writes the message as a basic-level audit event under the system user; null messages are
	 * ignored.
	 */
	protected void logPerfomance(String message) {
		if (message!=null) {
			AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL,SystemUserConext.getSystemUserContext(),"VIEW","Gadgets Jobs Builder","WIDGETS", message));
		}
		
	}
	/**
	 * Returns null when there is no complex query or its query string is empty. Otherwise the text
	 * starts with ", " so it can follow a prefix.
	 */
	protected String getPerformanceQuery(
			SearchDataRequest req, SearchDataRepository repository, String key) {
		if (req!=null && req.getComplexQuery()!=null) {
			String query = req.getComplexQuery().getQueryString();
			if (query!=null && query.length()>0) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(", executeMode=").append(req.getExecuteMode())
					  .append(", requesterType=").append(req.getRequesterType())
					  .append(", isGlobalCache=").append(req.isGlobalCache())
					  .append(", isRequestReadOnly=").append(req.isReadOnly())
					  .append(", key=").append(key)
					  .append(", query=").append(query)
					  .append(", repositoryPath=").append(repository!=null?(Object)repository.getPath():"");
				return buffer.toString();
			}
		}
		
		return null;
	}
}
