/*
 * Turns the monitor verifiers held in `monitors` into queue jobs, and in the process merges
 * monitors that share a cache key and time frame into one job. `createSeperateZalmeRioQueueJobs`
 * picks one of two paths from configuration. The simple path merges and builds jobs directly. The
 * external-data path sorts each monitor by a bind key. It merges within each bind group, then
 * wraps groups of two or more jobs in a shredder builder whose group jobs are collected in
 * `externalGroupsJobs`. Fill `monitors` before calling, and read `getExternalGroupsJobs` only
 * after the external path has run.
 */
package zalmerio.eye.jobs.builders.monitors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.admin.external.AllowExternalJobVerifier;
import zalmerio.eye.jobs.admin.external.AllowExternalJobVerifierRequest;
import zalmerio.eye.jobs.admin.external.AllowExternalJobVerifierResponse;
import zalmerio.eye.jobs.builders.ZalmeRioJobBuilder;
import zalmerio.eye.jobs.builders.ZalmeRioMergedMonitorJobBuilder;
import zalmerio.eye.jobs.builders.ZalmeRioMultiJobBuilder;
import zalmerio.eye.jobs.builders.ZalmeRioMultiShredderJobBuilder;
import zalmerio.eye.jobs.builders.ZalmeRioMultiShredderJobGroupBuilder;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.executers.ZalmeRioMonitorJobExecuter;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.verifiers.MultiVerifier;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;

public class ZalmeRioMergedMultiMonitorJobBuilder extends ZalmeRioMultiJobBuilder {

	/**
	 * These flags are read once, when the class is initialised, so a later change to the
	 * properties has no effect on them.
	 */
	public final static boolean USE_MERGE_MONITORS_BY_CACHE_KEY = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("monitor.merge.joinMonitorsByCacheKey", true);
	public final static boolean USE_MERGE_STATISTICAL_MONITORS_BY_CACHE_KEY = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsBoolean("monitor.merge.joinStatisticalMonitorsByCacheKey", true);
	/**
	 * When true, prepared execution data is copied onto merged builders even for monitors that
	 * have no time delay.
	 */
	public final static boolean KEEP_PREPARED_FOR_MONITORS_WITH_TIME_FRAME = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsBoolean("monitor.merge.keepPreparedForMonitorsWithTimeFrame", true);

	/**
	 * The input list that both separation paths loop over. `setMonitors` replaces the reference,
	 * and `addMonitor` appends to whichever list is current, so it must be non-null.
	 */
	protected List<Verifier> monitors = new ArrayList<>();

	/**
	 * Stays null until the external-data path runs. That path then replaces it with a fresh list
	 * on every call; the simple path leaves it untouched.
	 */
	protected List<ZalmeRioQueueJob> externalGroupsJobs = null;

	/**
	 * These settings belong to this builder; the jobs it produces get their own settings from the
	 * builders created further down.
	 */
	public ZalmeRioMergedMultiMonitorJobBuilder() {
		setPriority(2);
		setMissFirePolicy(1);
	}

	/**
	 * Always returns null, so callers have to use `createSeperateZalmeRioQueueJobs` to get any
	 * jobs from this builder.
	 */
	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
		return null;
	}

	public List<ZalmeRioQueueJob> createSeperateZalmeRioQueueJobs() throws Exception {
		List<ZalmeRioQueueJob> result = new ArrayList<>();
		// The external path runs only if the executer allows external information and the merge
		// property, which defaults to true, is on.
		boolean useExternalData = ZalmeRioMonitorJobExecuter.allowMonitorsToRunExternalInformation() && Configuration
				.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.job.workWithShredder.mergeJobs",
						true);
		if (useExternalData) {
			seperateZalmeRioQueueJobsWithExternalData(result);
		} else {
			seperateZalmeRioQueueJobsSimple(result);
		}
		return result;
	}

	/**
	 * Maps the group-by property value onto an extra bind-key part. `getKey` returns null for null
	 * or unknown text, and the bind key then gets no extension.
	 */
	enum MonitorGroupByKeys {
		PARENT_ID("parent_id"), DS("ds"), PARENT_ID_AND_DS("parent_id_and_ds");

		private String key;
		private static Map<String, MonitorGroupByKeys> map = new HashMap<String, MonitorGroupByKeys>();
		static {
			for (MonitorGroupByKeys v : MonitorGroupByKeys.values()) {
				// Keys are stored in lower case and lookups lower-case their argument, so
				// "Parent_ID" resolves to `PARENT_ID`.
				map.put(v.key.toLowerCase(), v);
			}
		}

		private MonitorGroupByKeys(String key) {
			this.key = key;
		}

		public static MonitorGroupByKeys getKey(String key) {
			if (key == null) {
				return null;
			}
			return map.get(key.toLowerCase());
		}
	}

	/**
	 * Works in two phases. First it classifies each monitor and puts it into a per-bind-key job
	 * list or a per-bind-key merge map, or gives it a job of its own. Then it turns those
	 * collections into jobs, appending to `result` and `externalGroupsJobs`.
	 */
	public void seperateZalmeRioQueueJobsWithExternalData(List<ZalmeRioQueueJob> result) throws Exception {

		// External-allowed and not-external merges are kept in separate maps with the same shape:
		// bind key, then cache key plus time frame, then one merged builder.
		Map<String, Map<String, ZalmeRioMergedMonitorJobBuilder>> timeFrameAndCacheKeyToMergedJob = new HashMap<>();
		Map<String, Map<String, ZalmeRioMergedMonitorJobBuilder>> notExternaltimeFrameAndCacheKeyToMergedJob = new HashMap<>();

		// Holds jobs that were built one per monitor, either run-from-last or with merging off,
		// grouped by bind key until phase two.
		Map<String, List<ZalmeRioQueueJob>> timeFrameAndCacheKeyToResults = new HashMap<>();

		externalGroupsJobs = new ArrayList<>();
		// A single verifier is initialised before the loop and reused for every monitor.
		AllowExternalJobVerifier externalVerifier = new AllowExternalJobVerifier("monitors");
		externalVerifier.init();
		boolean searchTimeFrameAllowShredder = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("monitor.job.workWithShredder.searchTimeFrame", false);

		String groupByKeysStr = Configuration.getInstance().getPropertiesManager()
				.getProperty("monitor.job.workWithShredder.groupByKey", "");
		// An empty or unrecognised group-by value leaves this null, so bind keys stay prefix plus
		// suffix.
		MonitorGroupByKeys monitorGroupByKeys = null;
		if (StringUtil.isNotEmpty(groupByKeysStr)) {
			monitorGroupByKeys = MonitorGroupByKeys.getKey(groupByKeysStr);
		}

		for (Verifier verifier : monitors) {
			try {
				if (verifier instanceof SearchVerifier) {
					SearchVerifier searchVerifier = (SearchVerifier) verifier;
					SearchDataRequest searchDataRequest = getSearchDataRequest(searchVerifier);
					ComplexSearchQuery complexQuery = getComplexQuery(searchDataRequest);
					// A monitor whose request has no complex query skips all grouping and gets its
					// own job without external run.
					if (complexQuery != null) {

						boolean isComplex = complexQuery.isComplexQuery();
						// Non-complex queries yield an empty cache key. For example, every simple
						// monitor with time frame "1h" gets merge key "_1h" and shares a builder
						// within its bind group.
						String cacheKey = getCacheKeyFromVerifier(searchVerifier);
						String timeFrame = searchVerifier.getRunTimeFrame();
						String key = calculateKeyFromCacheKeyAndTimeFrame(cacheKey, timeFrame);

						// The suffix is "fromLast" for run-from-last monitors; otherwise it is the
						// time frame, or "all" when the time frame is null.
						String suffix = null;
						if (searchVerifier.isRunFromLastLocation()) {
							suffix = "fromLast";
						} else {
							suffix = timeFrame == null ? "all" : timeFrame;
						}
						// External use starts as allowed for simple queries and for complex ones
						// that support it. Simple time-frame monitors also need the
						// searchTimeFrame property, which defaults to false.
						boolean isAllowExternal = !isComplex || complexQuery.isExternalUseSupported();
						if (!isComplex && !searchVerifier.isRunFromLastLocation()) {
							if (!searchTimeFrameAllowShredder) {
								isAllowExternal = false;
							}
						}

						String prefix = null;
						if (isComplex) {
							prefix = "externalComplexMonitor";
						} else {
							prefix = "externalSimpleMonitor";
						}
						// A per-prefix, per-suffix opt-out can switch external use off, for
						// example the key
						// "monitors.job.workWithShredder.externalSimpleMonitor.all.notUseExternal".
						if (isAllowExternal) {
							if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
									"monitors.job.workWithShredder." + prefix + "." + suffix + ".notUseExternal",
									false)) {
								isAllowExternal = false;
							}
						}
						// `allowRunExternal` keeps the pre-check value. When the verifier rejects
						// a monitor, the notVerified property can still let it run externally, but
						// it is then handled as not grouped.
						boolean allowRunExternal = isAllowExternal;
						if (isAllowExternal) {
							isAllowExternal = verifyAllowExternalJob(externalVerifier, searchVerifier,
									searchDataRequest);
							allowRunExternal = isAllowExternal
									|| Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
											"monitor.job.workWithShredder."
													+ (searchVerifier.isRunFromLastLocation() ? "runFromLast"
															: "timeFrame")
													+ ".notVerified.runExternal",
											false);
						}

						// Marks the bind key of monitors that are not grouped, for example
						// "notexternalSimpleMonitor", so they never collide with grouped keys.
						if (!isAllowExternal) {
							prefix = "not" + prefix;
						}

						// A predefined delay wins over the numeric one; a delay of zero or less
						// adds nothing. For example, suffix "all" with a 5000 ms delay becomes
						// "all_5000".
						if (searchVerifier.hasTimeDelay()) {
							String predefinedFixTimeDelay = searchVerifier.getPredefinedFixTimeDelay();
							if (StringUtil.isNotEmpty(predefinedFixTimeDelay)) {
								suffix = suffix == null ? predefinedFixTimeDelay
										: suffix + "_" + predefinedFixTimeDelay;
							} else {
								long timeDelay = searchVerifier.getTimeDelay();
								if (timeDelay > 0) {
									suffix = suffix == null ? String.valueOf(timeDelay) : suffix + "_" + timeDelay;
								}
							}
						}

						// jobs sharing the same bind key are grouped into one external job
						String bindKey = calculateKeyFromCacheKeyAndTimeFrame(prefix, suffix, allowRunExternal, verifier,
								monitorGroupByKeys);

						// Run-from-last monitors are never merged by cache key: each one gets its
						// own job, and it goes into the bind-key list only when external use is
						// allowed.
						if (searchVerifier.isRunFromLastLocation()) {
							if (isAllowExternal) {
								List<ZalmeRioQueueJob> zalmeRioQueueJobs = timeFrameAndCacheKeyToResults.get(bindKey);
								if (zalmeRioQueueJobs == null) {
									zalmeRioQueueJobs = new ArrayList<>();
									timeFrameAndCacheKeyToResults.put(bindKey, zalmeRioQueueJobs);
								}
								addJobForForMonitor(zalmeRioQueueJobs, verifier, true);
							} else {
								addJobForForMonitor(result, verifier, allowRunExternal);
							}
						} else {
							// Time-frame monitors are merged into one builder per cache key and
							// time frame. The merge map is picked by external permission, then by
							// bind key.
							if (USE_MERGE_MONITORS_BY_CACHE_KEY) {
								Map<String, ZalmeRioMergedMonitorJobBuilder> bindTimeFrameAndCacheKeyToMergedJob = isAllowExternal
										? timeFrameAndCacheKeyToMergedJob.get(bindKey)
										: notExternaltimeFrameAndCacheKeyToMergedJob.get(bindKey);
								if (bindTimeFrameAndCacheKeyToMergedJob == null) {
									bindTimeFrameAndCacheKeyToMergedJob = new HashMap<>();
									if (isAllowExternal) {
										timeFrameAndCacheKeyToMergedJob.put(bindKey, bindTimeFrameAndCacheKeyToMergedJob);
									} else {
										notExternaltimeFrameAndCacheKeyToMergedJob.put(bindKey,
												bindTimeFrameAndCacheKeyToMergedJob);
									}
								}

								// Within one bind key, the first monitor with a given merge key
								// creates the builder and fixes its run-external flag. Later
								// monitors only add their ids and prepared data.
								bindVerifiersToMergedJobInMapByCacheKey(bindTimeFrameAndCacheKeyToMergedJob, verifier,
										key, null, allowRunExternal);
							} else {
								if (isAllowExternal) {
									List<ZalmeRioQueueJob> zalmeRioQueueJobs = timeFrameAndCacheKeyToResults.get(bindKey);
									if (zalmeRioQueueJobs == null) {
										zalmeRioQueueJobs = new ArrayList<>();
										timeFrameAndCacheKeyToResults.put(bindKey, zalmeRioQueueJobs);
									}
									addJobForForMonitor(zalmeRioQueueJobs, verifier, true);
								} else {
									addJobForForMonitor(result, verifier, allowRunExternal);
								}
							}
						}
					} else {
						addJobForForMonitor(result, verifier, false);
					}
				} else if (verifier instanceof MultiVerifier) {
					// `MultiVerifier` monitors get their own non-external job; verifiers of any
					// other type produce no job at all.
					addJobForForMonitor(result, verifier, false);
				}
			} catch (Exception e) {
				// A failure is logged and that monitor is skipped, so the remaining monitors are
				// still processed.
				log.error(" failed to run merged execution on monitor " + verifier.getId(), e);

			}
		}

		// Phase two: job lists gathered per bind key are wrapped into shredder jobs, with one
		// wrapper per key when it holds more than one job.
		for (Map.Entry<String, List<ZalmeRioQueueJob>> enrty : timeFrameAndCacheKeyToResults.entrySet()) {
			String key = enrty.getKey();
			List<ZalmeRioQueueJob> jobsList = enrty.getValue();
			updateExternalJobs(externalGroupsJobs, result, key, jobsList);

		}

		// Merged builders with external use allowed are first turned into jobs, then grouped per
		// bind key just like the individual jobs.
		for (Map.Entry<String, Map<String, ZalmeRioMergedMonitorJobBuilder>> entry : timeFrameAndCacheKeyToMergedJob
				.entrySet()) {
			String key = entry.getKey();

			List<ZalmeRioQueueJob> jobsList = new ArrayList<>();
			runAllJobsFromMap(jobsList, entry.getValue());
			updateExternalJobs(externalGroupsJobs, result, key, jobsList);
		}

		// Merged builders without external use go straight into `result`; their bind key only
		// keeps them apart during merging.
		for (Map.Entry<String, Map<String, ZalmeRioMergedMonitorJobBuilder>> entry : notExternaltimeFrameAndCacheKeyToMergedJob
				.entrySet()) {
			String key = entry.getKey();
			runAllJobsFromMap(result, entry.getValue());
		}
	}

	/**
	 * Passes the full list under the plain key, and then, when `filterHeavyJobs` returns a list,
	 * passes that list under the key with "heavy" in front and the heavy flag set.
	 */
	protected void updateExternalJobs(List<ZalmeRioQueueJob> externalJobs, List<ZalmeRioQueueJob> result, String key,
			List<ZalmeRioQueueJob> jobsList) {
		if (jobsList != null && !jobsList.isEmpty()) {
			List<ZalmeRioQueueJob> heavyJobs = filterHeavyJobs(jobsList);
			createExternalJobs(externalJobs, result, key, jobsList, false);
			if (heavyJobs != null) {
				createExternalJobs(externalJobs, result, "heavy" + key, heavyJobs, true);
			}
		}
	}

	/**
	 * A list with a single job is added as it is. Larger lists get one wrapper job, which goes to
	 * `externalJobs` when it is a group job and that list is non-null, and to `result` otherwise.
	 * A null wrapper or a build failure falls back to adding the individual jobs, so no monitor's
	 * job is lost.
	 */
	protected void createExternalJobs(List<ZalmeRioQueueJob> externalJobs, List<ZalmeRioQueueJob> result, String key,
			List<ZalmeRioQueueJob> jobsList, boolean isHeavy) {
		if (!jobsList.isEmpty()) {
			if (jobsList.size() > 1) {

				// Uses this builder's `groupId` and the bind key as the job key of the wrapper.
				ZalmeRioJobBuilder shredderBuilder = createZalmeRioMultiShredderJobBuilder(jobsList, groupId, key, isHeavy);
				try {
					ZalmeRioQueueJob zalmeRioQueueJob = shredderBuilder.createZalmeRioQueueJob();
					if (zalmeRioQueueJob != null) {
						if (externalJobs != null && zalmeRioQueueJob instanceof ZalmeRioQueueGroupJob) {
							externalJobs.add(zalmeRioQueueJob);
						} else {
							result.add(zalmeRioQueueJob);
						}
					} else {
						result.addAll(jobsList);
					}
				} catch (Exception e) {
					log.error("Failed to create external monitor jobs for " + key, e);
					result.addAll(jobsList);
				}
			} else {
				result.addAll(jobsList);
			}
		}
	}

	/**
	 * Picks the group builder when the useGroupJob property is on, which is the default. Otherwise
	 * it builds a plain multi-shredder builder that also carries `groupId`.
	 */
	protected ZalmeRioJobBuilder createZalmeRioMultiShredderJobBuilder(List<ZalmeRioQueueJob> tmpList, String groupId,
			String key, boolean isHeavy) {

		boolean isUseGroup = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("gadgets.job.workWithShredder.useGroupJob", true);
		if (isUseGroup) {
			return createGroupZalmeRioMultiShredderJobBuilder(tmpList, groupId, key, isHeavy);
		}

		ZalmeRioQueueJob[] zalmeRioQueueJobs = tmpList.toArray(new ZalmeRioQueueJob[tmpList.size()]);
		ZalmeRioMultiShredderJobBuilder shredderBuilder = new ZalmeRioMultiShredderJobBuilder();

		shredderBuilder.setDataGenerationType("scheduled");
		shredderBuilder.setJobs(zalmeRioQueueJobs);
		shredderBuilder.setJobType("monitor");
		shredderBuilder.setProcessType("MONITORS");
		shredderBuilder.setGroupId(groupId);
		shredderBuilder.setJobKey(key);
		// Heavy wrappers get level 2; all others keep the builder's default level.
		if (isHeavy) {
			shredderBuilder.setLevel(2);
		}
		shredderBuilder.setPriority(JobExecutionPolicy.HIGH_PRIORITY);

		// The misfire policy comes from configuration with a default of 1, rather than from this
		// builder's own setting.
		int missFirePolicy = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsInt("jobs.misfire.policy.logic.monitor.type", 1);
		shredderBuilder.setMissFirePolicy(missFirePolicy);
		return shredderBuilder;
	}

	/**
	 * Same settings as the plain variant except that no group id is set on the builder.
	 */
	protected ZalmeRioJobBuilder createGroupZalmeRioMultiShredderJobBuilder(List<ZalmeRioQueueJob> tmpList, String groupId,
			String key, boolean isHeavy) {

		ZalmeRioQueueJob[] zalmeRioQueueJobs = tmpList.toArray(new ZalmeRioQueueJob[tmpList.size()]);
		ZalmeRioMultiShredderJobGroupBuilder shredderBuilder = new ZalmeRioMultiShredderJobGroupBuilder();

		shredderBuilder.setDataGenerationType("scheduled");
		shredderBuilder.setJobs(zalmeRioQueueJobs);
		shredderBuilder.setJobType("monitor");
		shredderBuilder.setProcessType("MONITORS");
		shredderBuilder.setJobKey(key);
		if (isHeavy) {
			shredderBuilder.setLevel(2);
		}
		shredderBuilder.setPriority(JobExecutionPolicy.HIGH_PRIORITY);

		int missFirePolicy = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsInt("jobs.misfire.policy.logic.monitor.type", 1);
		shredderBuilder.setMissFirePolicy(missFirePolicy);
		return shredderBuilder;
	}

	/**
	 * Uses a single flat merge map keyed by cache key and time frame, with no bind keys or wrapper
	 * jobs. Every job gets the run-external flag from the notMergeJobs property, which defaults to
	 * true.
	 */
	public void seperateZalmeRioQueueJobsSimple(List<ZalmeRioQueueJob> result) throws Exception {
		Map<String, ZalmeRioMergedMonitorJobBuilder> timeFrameAndCacheKeyToMergedJob = new HashMap<>();

		boolean allowWorkWithShredder = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("monitor.job.workWithShredder.notMergeJobs", true);
		for (Verifier verifier : monitors) {
			try {
				if (verifier instanceof SearchVerifier) {
					SearchVerifier searchVerifier = (SearchVerifier) verifier;
					getComplexQuery(searchVerifier);
					String cacheKey = getCacheKeyFromVerifier(searchVerifier);
					String timeFrame = searchVerifier.getRunTimeFrame();
					String key = calculateKeyFromCacheKeyAndTimeFrame(cacheKey, timeFrame);
					if (searchVerifier.isRunFromLastLocation()) {
						addJobForForMonitor(result, verifier, allowWorkWithShredder);
					} else {
						if (USE_MERGE_MONITORS_BY_CACHE_KEY) {
							bindVerifiersToMergedJobInMapByCacheKey(timeFrameAndCacheKeyToMergedJob, verifier,
									key, null, allowWorkWithShredder);
						} else {
							addJobForForMonitor(result, verifier, allowWorkWithShredder);
						}
					}
				} else if (verifier instanceof MultiVerifier) {
					addJobForForMonitor(result, verifier, allowWorkWithShredder);
				}

			} catch (Exception e) {
				log.error(" failed to run merged execution on monitor " + verifier.getId(), e);

			}
		}
		runAllJobsFromMap(result, timeFrameAndCacheKeyToMergedJob);
	}

	/**
	 * Returns false without logging when the response marks the monitor as excluded. When external
	 * use is not allowed, it returns false and, if the response is not a reuse and
	 * printPerformance is on, writes an audit line first. It returns true only when external use
	 * is allowed.
	 */
	protected boolean verifyAllowExternalJob(AllowExternalJobVerifier externalVerifier, SearchVerifier searchVerifier,
			SearchDataRequest searchReq) {
		AllowExternalJobVerifierRequest request = new AllowExternalJobVerifierRequest(searchReq);
		String prefix = searchVerifier.isRunFromLastLocation() ? "runFromLast" : "timeframe";
		request.setPrefix(prefix);
		AllowExternalJobVerifierResponse verifyResponse = externalVerifier.verifyAllowExternalJob(request);
		if (verifyResponse.isExternalExcluded()) {
			return false;
		}
		if (!verifyResponse.isAllowExternalJob()) {
			if (!verifyResponse.isReuse() && Configuration.getInstance().getPropertiesManager()
					.getPropertyAsBoolean("monitors.job.workWithShredder.printPerformance", false)) {

				// The query details start with ", ", so they join straight onto this message
				// before the timing fields are appended.
				String performance = "monitors job change allow external use to false "
						+ getPerformanceQuery(searchReq, verifyResponse.getRepository(), searchVerifier.getId());
				performance += ", currentTime=" + new Date();
				performance += ", maxTime=" + verifyResponse.getMaxTime();
				performance += ", diff=" + verifyResponse.getDiff();
				performance += ", updateReaderInfo=" + verifyResponse.getUpdateReaderInfo();
				logPerfomance(performance);

			}
			return false;
		}
		return true;
	}

	/**
	 * Returns the live list, so changes made by the caller affect the next separation run.
	 */
	public List<Verifier> getMonitors() {
		return monitors;
	}

	public void setMonitors(List<Verifier> monitors) {
		this.monitors = monitors;
	}

	public void addMonitor(Verifier monitor) {
		monitors.add(monitor);
	}

	/**
	 * Builds one job per merged builder. A failure is logged with the main id and any related ids,
	 * and the loop goes on to the remaining builders.
	 */
	private void runAllJobsFromMap(List<ZalmeRioQueueJob> result,
			Map<String, ZalmeRioMergedMonitorJobBuilder> timeFrameAndCacheKeyToMergedJob) {
		for (ZalmeRioMergedMonitorJobBuilder builderByCacheKeyAndTimeFrame : timeFrameAndCacheKeyToMergedJob.values()) {
			try {
				result.add(builderByCacheKeyAndTimeFrame.createZalmeRioQueueJob());
			} catch (Exception e) {
				log.error("Failed to execute verifier job " + (builderByCacheKeyAndTimeFrame.getRelatedMonitorIds() == null
						? "for monitor with id " + builderByCacheKeyAndTimeFrame.getMonitorId()
						: "for monitorss with ids of " + builderByCacheKeyAndTimeFrame.getMonitorId() + " and "
								+ String.join(",", builderByCacheKeyAndTimeFrame.getRelatedMonitorIds())),
						e);
			}
		}
	}

	/**
	 * The first verifier for a key creates the builder. Each later one adds its id to the related
	 * ids and, where allowed, its prepared data under that id. For example, monitors A, B and C
	 * with the same key give one builder for A, with related ids B and C.
	 */
	protected void bindVerifiersToMergedJobInMapByCacheKey(
			Map<String, ZalmeRioMergedMonitorJobBuilder> timeFrameAndCacheKeyToMergedJob, Verifier verifier,
			String bindKey, String key, boolean allowExternal) {
		ZalmeRioMergedMonitorJobBuilder zalmeRioMergedMonitorJobBuilder = timeFrameAndCacheKeyToMergedJob.get(bindKey);
		if (zalmeRioMergedMonitorJobBuilder == null) {
			zalmeRioMergedMonitorJobBuilder = getZalmeRioMergeMonitorJobBuilder(verifier, allowExternal);
			timeFrameAndCacheKeyToMergedJob.put(bindKey, zalmeRioMergedMonitorJobBuilder);
		} else {
			zalmeRioMergedMonitorJobBuilder.getRelatedMonitorIds().add(verifier.getId());
			if (verifier.hasTimeDelay() || KEEP_PREPARED_FOR_MONITORS_WITH_TIME_FRAME) {
				Serializable preparedExecutionData = verifier.getPreparedExecutionData();
				if (preparedExecutionData != null) {
					zalmeRioMergedMonitorJobBuilder.getRelatedMonitorToRelatedData().put(verifier.getId(),
							preparedExecutionData);
				}
			}
		}
	}

	/**
	 * Each call builds a new request from the verifier's user context, so on the external path one
	 * monitor's request is created twice per run.
	 */
	private SearchDataRequest getSearchDataRequest(SearchVerifier verifier) {
		if (verifier != null) {
			return verifier.createSearchDataRequest(verifier.getUserContext());
		}
		return null;
	}

	private ComplexSearchQuery getComplexQuery(SearchDataRequest searchDataRequest) {
		if (searchDataRequest != null) {

			return searchDataRequest.getComplexQuery();
		}

		return null;
	}

	/**
	 * Works like the request overload but builds the request itself; returns null when the
	 * verifier or its request is null.
	 */
	private ComplexSearchQuery getComplexQuery(SearchVerifier verifier) {
		if (verifier != null) {
			SearchDataRequest searchDataRequest = verifier.createSearchDataRequest(verifier.getUserContext());
			if (searchDataRequest != null) {
				return searchDataRequest.getComplexQuery();
			}
		}
		return null;
	}

	/**
	 * Complex queries supply their own cache key. Anything else returns an empty string, so such
	 * monitors merge by time frame alone.
	 */
	private String getCacheKeyFromVerifier(SearchVerifier verifier) {
		ComplexSearchQuery complexQuery = getComplexQuery(verifier);
		if (complexQuery != null && complexQuery.isComplexQuery()) {
			return complexQuery.getCacheKey();
		}
		return "";
	}

	private boolean isStatisticsQuery(SearchVerifier verifier) {
		return getComplexQuery(verifier).isStatisticsQuery();
	}

	/**
	 * Builds a single-monitor job with no prepared data. A failure is logged and nothing is added
	 * to `result`.
	 */
	protected void addJobForForMonitor(List<ZalmeRioQueueJob> result, Verifier verifier, boolean allowExternal) {
		ZalmeRioMergedMonitorJobBuilder jobBuilder = getZalmeRioMonitorJobBuilder(verifier, allowExternal);
		try {
			result.add(jobBuilder.createZalmeRioQueueJob());
		} catch (Exception e) {
			log.error("Failed to execute verifier job " + (verifier == null ? "N/A" : verifier.getId()), e);
		}
	}

	/**
	 * Creates the job only after the verifier's time delay, in milliseconds, on the jobs manager's
	 * scheduler. The job is handed to the manager, not to a result list.
	 */
	protected void addJobForMonitorWithTimeDelay(Verifier verifier, boolean allowExternal) {
		final ZalmeRioMergedMonitorJobBuilder jobBuilder = getZalmeRioMonitorJobBuilder(verifier, allowExternal);
		Serializable preparedExecutionData = verifier.getPreparedExecutionData();
		if (preparedExecutionData != null) {
			jobBuilder.setPreparedExecutionData(preparedExecutionData);
		}
		ZalmeRioJobsManager.getInstance().getScheduler().schedule(new Runnable() {
			@Override
			public void run() {

				try {
					ZalmeRioJobsManager.getInstance().addJob(jobBuilder.createZalmeRioQueueJob());
				} catch (Exception e) {
					log.error("Failed to execute verifier job " + (verifier == null ? "N/A" : verifier.getId()), e);
				}

			}
		}, verifier.getTimeDelay(), TimeUnit.MILLISECONDS);

	}

	/**
	 * Unlike the merge variant below, this never copies prepared execution data onto the builder.
	 */
	protected ZalmeRioMergedMonitorJobBuilder getZalmeRioMonitorJobBuilder(Verifier ver, boolean allowExternal) {

		ZalmeRioMergedMonitorJobBuilder jobBuilder = new ZalmeRioMergedMonitorJobBuilder();
		jobBuilder.setMonitorId(ver.getId());
		jobBuilder.setVerifier(ver);
		jobBuilder.setAllowRunExternal(allowExternal);
		return jobBuilder;
	}

	/**
	 * Copies prepared data when the verifier has a time delay or
	 * `KEEP_PREPARED_FOR_MONITORS_WITH_TIME_FRAME` is set.
	 */
	protected ZalmeRioMergedMonitorJobBuilder getZalmeRioMergeMonitorJobBuilder(Verifier ver, boolean allowExternal) {

		ZalmeRioMergedMonitorJobBuilder jobBuilder = new ZalmeRioMergedMonitorJobBuilder();
		jobBuilder.setMonitorId(ver.getId());
		jobBuilder.setVerifier(ver);
		jobBuilder.setAllowRunExternal(allowExternal);
		if (ver.hasTimeDelay() || KEEP_PREPARED_FOR_MONITORS_WITH_TIME_FRAME) {
			Serializable preparedExecutionData = ver.getPreparedExecutionData();
			if (preparedExecutionData != null) {
				jobBuilder.setPreparedExecutionData(preparedExecutionData);
			}
		}
		return jobBuilder;
	}

	/**
	 * Extends the key only when external run is allowed, a group-by mode is set, and the parent is
	 * a `MultiVerifier` with a non-empty id other than "rootVerifier". For example, prefix
	 * "externalSimpleMonitor", suffix "all", parent "p1" and data-source key "d" in
	 * `PARENT_ID_AND_DS` mode give "externalSimpleMonitor_all_p1_d". An empty data-source key
	 * drops the last part.
	 */
	private String calculateKeyFromCacheKeyAndTimeFrame(String prefix, String suffix, boolean allowRunExternal,
			Verifier verifier, MonitorGroupByKeys monitorGroupByKeys) {
		String ret = calculateKeyFromCacheKeyAndTimeFrame(prefix, suffix);
		if (allowRunExternal) {
			if (monitorGroupByKeys != null) {
				Verifier parentVerifier = VerifierManager.getInstance().getParentVerifier(verifier.getId());
				if (parentVerifier instanceof MultiVerifier) {
					String parentVerifierId = parentVerifier.getId();
					MultiVerifier parent = (MultiVerifier) parentVerifier;
					if (StringUtil.isNotEmpty(parentVerifierId) && !"rootVerifier".equals(parentVerifierId)) {
						String dataSourcesKey = "";
						if (parent.getDataSources() != null) {
							dataSourcesKey = parent.getDataSources().getKey();
						}
						switch (monitorGroupByKeys) {
						case PARENT_ID:
							ret += "_" + parentVerifierId;
							break;
						case DS:
							ret += "_" + dataSourcesKey;
							break;
						case PARENT_ID_AND_DS:
							ret += "_" + parentVerifierId
									+ (StringUtil.isNotEmpty(dataSourcesKey) ? "_" + dataSourcesKey : "");
							break;
						default:
							break;
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Plain concatenation, so a null part becomes the text "null"; for example, an empty cache key
	 * with a null time frame gives "_null".
	 */
	protected String calculateKeyFromCacheKeyAndTimeFrame(String cacheKey, String timeFrame) {
		return cacheKey + "_" + timeFrame;
	}

	/**
	 * Null until the external-data path has run at least once.
	 */
	public List<ZalmeRioQueueJob> getExternalGroupsJobs() {
		return externalGroupsJobs;
	}

	public void setExternalGroupsJobs(List<ZalmeRioQueueJob> externalGroupsJobs) {
		this.externalGroupsJobs = externalGroupsJobs;
	}

	/**
	 * Writes a basic-level audit event under the system user context; a null message is ignored.
	 */
	protected void logPerfomance(String message) {
		if (message != null) {
			AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL,
					SystemUserConext.getSystemUserContext(), "VIEW", "Monitors Jobs Builder",
					"MONITORS", message));
		}
	}

	/**
	 * Returns null when the request has no complex query or an empty query string; otherwise it
	 * builds a comma-led list of request fields.
	 */
	protected String getPerformanceQuery(SearchDataRequest req, SearchDataRepository repository, String monitorId) {
		if (req != null && req.getComplexQuery() != null) {
			String query = req.getComplexQuery().getQueryString();
			String key = req.getCacheKey();
			// The user name is added to the key, so otherwise identical requests from different
			// users can be told apart in the log.
			if (req.getUserContext() != null) {
				key += "*;*user=" + req.getUserContext().getUserName();
			}
			if (query != null && query.length() > 0) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(", executeMode=").append(req.getExecuteMode());
				buffer.append(", requesterType=").append(req.getRequesterType());
				buffer.append(", isGlobalCache=").append(req.isGlobalCache());
				buffer.append(", isRequestReadOnly=").append(req.isReadOnly());
				buffer.append(", key=").append(key);
				buffer.append(", monitorId=").append(monitorId);
				buffer.append(", query=").append(query);
				// The cast lets the conditional mix the path value with an empty string; a missing
				// repository prints nothing.
				buffer.append(", repositoryPath=").append(repository != null ? (Object) repository.getPath() : "");
				return buffer.toString();
			}
		}
		return null;
	}

}
