/*
 * Extends the single-monitor job to also run a set of related monitors that share one search
 * cache. During init the pre-execute hook loads the related verifiers and groups them, together
 * with the main one, by the first function part of their complex query, and gives the main monitor
 * the shared cache. After the main monitor runs, the post-execute hook runs the rest of its group
 * on the warm cache, then each other group after clearing the cached result model. stop sets a
 * flag checked between related monitors, and dispose clears the cache and releases every verifier.
 */
package zalmerio.eye.jobs.executers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.search.common.SearchDataCacheRep;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;

public class ZalmeRioMultiMonitorJobExecuter extends ZalmeRioMonitorJobExecuter {

	/**
	 * Details-data key for the Set of related monitor ids; an empty or missing set makes the job
	 * behave like a single-monitor job.
	 */
	public static final String MONITOR_RELATED_IDS_ATT = "monitorRelatedIds";
	/**
	 * Details-data key for a map from monitor id to prepared search request; monitors without an
	 * entry use their own prepared data.
	 */
	public static final String MONITOR_RELATED_IDS_TO_PREPARED_DATA_MAP_ATT = "monitorRelatedIdsToPreparedDataMap";
	/**
	 * Group key for monitors with no first complex term; that group clears the cache before each
	 * monitor, since its members share no term.
	 */
	public static final String EMPTY = "EMPTY";

	private List<SearchVerifier> allRelatedVerifiers;
	/**
	 * Maps each first complex term to the verifiers whose query starts with it; stays empty unless
	 * related ids are supplied, which postExecuteActions uses to skip its work.
	 */
	private Map<String, Set<SearchVerifier>> firstComplexToMonitorList;
	/**
	 * Group key of the main verifier; that group runs first, straight after the main monitor,
	 * without clearing the cache.
	 */
	private String keyOfMainVerifier;
	protected SearchDataCacheRep cacheRep = null;
	protected Set<String> relatedMonitorIds = null;
	private Map<String, Serializable> relatedMonitorToRelatedData = null;
	protected boolean shouldStop = false;
	/**
	 * Read once per instance at construction; when true, the cache is cleared before every related
	 * monitor, not only between groups.
	 */
	public final boolean CLEAN_AFTER_EACH_MONITOR = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.merge.cacheRep.cleanCacheAfterEachMonitor",false);
	public final boolean KEEP_OUTPUT_MODEL = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.merge.cacheRep.keepOutputModel",true);

	public ZalmeRioMultiMonitorJobExecuter() {
		allRelatedVerifiers = new ArrayList<>();
		firstComplexToMonitorList = new HashMap<>();
	}

	@Override
	protected void preExecuteActions() {
		super.preExecuteActions();
		relatedMonitorIds = (Set<String>) getDetailsData(MONITOR_RELATED_IDS_ATT);
		relatedMonitorToRelatedData = (Map<String, Serializable>) getDetailsData(MONITOR_RELATED_IDS_TO_PREPARED_DATA_MAP_ATT);

		// The cache and grouping are built only when related ids exist, which also keeps
		// cleanCache from ever running on a null cache.
		if (relatedMonitorIds != null && !relatedMonitorIds.isEmpty()) {
			cacheRep = new SearchDataCacheRep();
			buildMapByFirstPartComplexTerm();

			if (ver instanceof SearchVerifier) {
				// The main verifier's prepared request gets the shared cache so that its run fills
				// the cache for the related monitors.
				SearchDataRequest searchDataRequest = (SearchDataRequest) ((SearchVerifier) ver).getAnUpdatePreparedExecutionData();
				if (searchDataRequest != null) {
					searchDataRequest.setCacheRep(cacheRep);
					ver.updateFromPreparedExecutionData( searchDataRequest);

				}
			}
		}
	}

	private void buildMapByFirstPartComplexTerm() {
		// Fresh collections on each call, so earlier groups never leak into this run.
		allRelatedVerifiers = new ArrayList<>();
		firstComplexToMonitorList = new HashMap<>();
		VerifierManager vmgr = SiteManagment.getInstance().getVerifierManager();
		for (String relatedMonitorId : relatedMonitorIds) {
			SearchVerifier curr = (SearchVerifier) vmgr.getVerfierFromId(relatedMonitorId);
			allRelatedVerifiers.add(curr);
		}
		// The main verifier joins the grouping so its key can be found below.
		if (ver instanceof SearchVerifier) {
			allRelatedVerifiers.add((SearchVerifier) ver);
		}

		for (SearchVerifier curr : allRelatedVerifiers) {
			UserContext userContext = curr.getUserContext();
			SearchDataRequest searchDataRequest = (curr).createSearchDataRequest(userContext);

			String firstFunctionPartComplexTerm = null;
			if (searchDataRequest.getComplexQuery() != null) {
				firstFunctionPartComplexTerm = searchDataRequest.getComplexQuery().getFirstFunctionPartComplexTerm();
			}
			if (StringUtil.isEmpty(firstFunctionPartComplexTerm)) {
				// Example: main has term A, r1 has A, r2 has B and r3 has none, giving {A: main,
				// r1; B: r2; EMPTY: r3} and the main key A.
				firstFunctionPartComplexTerm = EMPTY;
			}
			if (firstComplexToMonitorList.containsKey(firstFunctionPartComplexTerm)) {
				firstComplexToMonitorList.get(firstFunctionPartComplexTerm).add(curr);
			} else {
				Set<SearchVerifier> verifiers = new HashSet<>();
				verifiers.add(curr);
				firstComplexToMonitorList.put(firstFunctionPartComplexTerm, verifiers);
			}

			if (curr.getId().equals(ver.getId())) {
				keyOfMainVerifier = firstFunctionPartComplexTerm;
				// cacheRep is already created when this runs, so the cache is told to keep its
				// output model for the main run; postExecuteActions turns this off at the end.
				if (KEEP_OUTPUT_MODEL && cacheRep != null){
					cacheRep.setKeepOutputModel(true);
				}
			}
		}
	}

	@Override
	protected JobExecuterProcess createExecuterProcess() {

		// Process info is recorded only when there are related monitors; relatedMonitorIds is set
		// during init, before execute calls this.
		if (ver != null && relatedMonitorIds != null && !relatedMonitorIds.isEmpty()) {

			String desc = getProcessDescription();

			return new JobExecuterProcess("MONITORS JOB", "Execute monitor job", desc);
		}

		return null;
	}

	@Override
	protected void postExecuteActions() throws Exception {
		// no related monitors were grouped, so there is nothing more to run
		if (firstComplexToMonitorList.isEmpty()) {
			return;
		}
		// The main verifier has already run in execute, so it is filtered out; with the example
		// above, only r1 runs here, reusing the cache the main run filled.
		Set<SearchVerifier> firstGroup = firstComplexToMonitorList.getOrDefault(keyOfMainVerifier, new HashSet<>());
		firstGroup = firstGroup.stream().filter(curr -> !curr.getId().equals(ver.getId())).collect(Collectors.toSet());
		executeVerifierFamily(firstGroup, "first");
		// keySet is a live view, so removing the main key also removes it from the map; this runs
		// once per execution, before dispose.
		Set<String> remainingKeys = firstComplexToMonitorList.keySet();
		remainingKeys.remove(keyOfMainVerifier);
		for (String remainingKey : remainingKeys) {
			// Cleared before each other group, so r2 in the example does not reuse results cached
			// for term A.
			cleanCache();
			executeVerifierFamily(firstComplexToMonitorList.get(remainingKey), remainingKey);
		}
		if (KEEP_OUTPUT_MODEL && cacheRep != null){
			cacheRep.setKeepOutputModel(false);
		}
	}

	private void executeVerifierFamily(Set<SearchVerifier> monitors, String familyName) throws Exception {
		// The stop flag is checked before each monitor; the monitor already running is stopped
		// through stop() instead.
		for (SearchVerifier curr : monitors) {
			if (shouldStop){
				break;
			}
			
			status.addStatus("Executing monitor " + curr.getName());
			curr.setStatus(this.getStatus());
			curr.setWaitForFinishExecting(false);
			UserContext executeUserContext = curr.getUserContext();
			// Prepared data from the job's map wins; the verifier's own prepared data is the
			// fallback.
			SearchDataRequest searchDataRequest = relatedMonitorToRelatedData != null ? (SearchDataRequest) relatedMonitorToRelatedData.get(curr.getId()) : null;
			if (searchDataRequest == null) {
				searchDataRequest = (SearchDataRequest) curr.getAnUpdatePreparedExecutionData();
			}
			if (CLEAN_AFTER_EACH_MONITOR ||
					(EMPTY.equals(familyName))){
				cleanCache();
			}
			if (searchDataRequest != null) {
				searchDataRequest.setCacheRep(cacheRep);
				curr.updateFromPreparedExecutionData(searchDataRequest);
			}
			curr.execute(executeUserContext, true, true);
		}
	}

	/**
	 * Drops only the cached search result model; the cache object stays attached to every request.
	 */
	private void cleanCache(){
		cacheRep.setSearchResultDataModel(null);
	}

	@Override
	public void stop() throws Exception {
		// Sets the flag first so no further related monitor starts, then stops the main and every
		// related verifier.
		shouldStop = true;
		if (ver != null) {
			ver.stop();
		}
		if (allRelatedVerifiers!=null && !allRelatedVerifiers.isEmpty()) {
			for (Verifier relatedVerifier : allRelatedVerifiers) {
				relatedVerifier.stop();
			}
		}
	}

	@Override
	public void dispose() throws Exception {

		// Clears the shared cache before dropping it, since every related request still points to
		// it.
		if (cacheRep != null) {
			cacheRep.clear();
			cacheRep = null;
		}

		if (allRelatedVerifiers!=null && !allRelatedVerifiers.isEmpty()) {
			for (Verifier relatedVerifier : allRelatedVerifiers) {
				relatedVerifier.dispose();
			}
			allRelatedVerifiers = null;
		}

		if (ver != null) {
			ver.dispose();
			ver = null;
		}

		// The parent dispose releases the externalRunner.
		ver = null;
		// The parent dispose releases the external runner; ver is already null, so it does not
		// dispose the main verifier twice.
		super.dispose();
	}

	@Override
	protected String getProcessDescription() {
		// The count comes from the supplied id set, not from how many verifiers were loaded.
		if (ver != null) {
			return "Execute monitors job with name " + ver.getName() + "(" + ver.getId() + ") and also "
					+ (relatedMonitorIds != null ? relatedMonitorIds.size() : 0) + " other monitors";
		}

		return null;
	}

}
