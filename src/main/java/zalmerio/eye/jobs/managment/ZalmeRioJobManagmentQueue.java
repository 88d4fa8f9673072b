/*
 * Runs a priority job queue: producers add jobs, and worker threads block in next until a job they
 * may run is found. add admits each job through addJobManagment, which rejects duplicates and jobs
 * whose host or group has no capacity, then puts it at the tail of a per-priority, per-level
 * linked list. addJobs scans those lists from priority 5 down to 1, skips jobs whose host, group
 * or user-group thread limits are reached, and charges the chosen job to those counters.
 * stateChanged releases the counters when a job completes, re-queues finished group jobs and wakes
 * waiters. Queue state is shared and guarded by this object's monitor, and init must run before
 * jobs are added.
 */
package zalmerio.eye.jobs.managment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.jobs.admin.ZalmeRioJobsAddWorkerRequest;
import zalmerio.eye.jobs.admin.ZalmeRioJobsRemoveWorkerRequest;
import zalmerio.eye.jobs.config.ZalmeRioJobsConfiguration;
import zalmerio.eye.jobs.config.ZalmeRioJobsGroupConfiguration;
import zalmerio.eye.jobs.config.ZalmeRioJobsHostConfiguration;
import zalmerio.eye.jobs.core.JobExecutionLogicPolicy;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioJobExecutionInformation;
import zalmerio.eye.jobs.core.ZalmeRioJobGroupStatistics;
import zalmerio.eye.jobs.core.ZalmeRioJobManagment;
import zalmerio.eye.jobs.core.ZalmeRioJobStateEvent;
import zalmerio.eye.jobs.core.ZalmeRioJobStatistics;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueueAdminRequest;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueueAdminResponse;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueueMultiResponse;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueueRequest;
import zalmerio.eye.jobs.core.ZalmeRioJobsQueueResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.managment.statistics.ZalmeRioJobStatisticsManager;
import zalmerio.eye.jobs.workers.ZalmeRioJobExecutersUnit;
import zalmerio.eye.jobs.workers.ZalmeRioWorkingResources;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.util.StringUtil;

/**
 * Every queue structure is guarded by this object's monitor: add0, next(request), addWorker and
 * removeWorker are synchronized, while stateChanged, getManagmentJobs, checkForMaintenance and
 * dispose lock this only around their map work or notifyAll.
 */
public class ZalmeRioJobManagmentQueue extends AbstractZalmeRioJobManagmentQueue {

	/**
	 * Priority values in scan order: init builds one bucket per entry in this order, so index 0 is
	 * priority 5 and addJobs tries it first.
	 */
	public static final int[] prioirtiesList = new int[]{5, 4, 3, 2, 1};

	protected Logger log = Logger.getLogger(getClass());					
	
	/**
	 * Number of level lists in each plain bucket and in the user bucket; with the default of 1,
	 * every job and every request level collapses to list 0.
	 */
	protected int jobsLevelCount = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("jobs.levelsCount", 1);	
	
	/**
	 * When more children than this are ignored while a group is added, the group's
	 * removeIgnoreJobs is called; with the default 0, a single ignored child is enough.
	 */
	protected int removeIgnoreCount = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("jobs.removeIgnoreCount", 0);	
	
	/**
	 * When true, a bucket whose level lists yielded nothing is flagged and skipped by later scans
	 * until an add, completion or worker removal clears the flag.
	 */
	protected boolean markNothingToDo =  Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.markNothingToDo", true);		
	
	/**
	 * When true, the five plain buckets are PrioirtyJobsTypes with 11 lists chosen by job type and
	 * served round robin; otherwise they have jobsLevelCount lists indexed by job level.
	 */
	protected boolean listByTypes = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.listByTypes", true);	
	
	/**
	 * When true, a job with a preferred worker id is only handed to a request carrying that same
	 * worker id; requests without an id are not restricted.
	 */
	protected boolean useStickyJobAllocation = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.useStickyJobAllocation", false);
	
	/**
	 * Null until init runs, so getSimplePrioirtiesCount reports 0 and addJobs scans no plain
	 * bucket before then.
	 */
	protected PrioirtyJobs[] prioritiesList = null;
	protected PrioirtyJobs userJobs = null;
	protected PrioirtyJobs storeCollectionJobs = null;

	/**
	 * Job key to job for every admitted, not yet completed job; addJobManagment looks keys up here
	 * to spot a second job with the same key.
	 */
	protected HashMap jobsKeyMap = new HashMap();

	/**
	 * Job id to job for every admitted job, cleared on completion; its size after a removal
	 * decides whether stateChanged wakes waiters.
	 */
	protected HashMap jobsMap = new HashMap();

	/**
	 * Jobs handed out by addJobs and not yet completed; getWorkingJobsCount and
	 * checkForMaintenance read it.
	 */
	protected HashMap workingJobsMap = new HashMap();

	/**
	 * Host name to host manager, created on first sight in addJobManagment; addJobs compares its
	 * working count with its max threads.
	 */
	protected HashMap hostsMap = new HashMap();
	
	/**
	 * Group name to group manager for local work; each remote worker has its own map in
	 * WorkerJobInfo, and the map is rebuilt when the configuration instance changes.
	 */
	protected HashMap groupsResourcesMap = new HashMap(); 
	
	protected ZalmeRioJobStatisticsManager statisticsManager = null;
	
	/**
	 * Group job id to group job while its children are queued or running, so stateChanged can find
	 * the parent when a child completes.
	 */
	protected HashMap groupsMap = new HashMap();
	
	/**
	 * Top-level user jobs admitted and not completed; a group with more than one child counts in
	 * userJobsGroupCount, anything else in userJobsCount, and both feed the per-group user thread
	 * limit in addJobs.
	 */
	protected int userJobsCount = 0;
	protected int userJobsGroupCount = 0;
	
	/**
	 * Registered remote workers; addWorker and removeWorker replace the whole array instead of
	 * editing it, and it starts empty rather than null.
	 */
	protected WorkerJobInfo[] workers = new WorkerJobInfo[0];
	
	protected ZalmeRioJobsQueueRequest reusableRequest = new ZalmeRioJobsQueueRequest();
	
	/**
	 * Configuration instance seen at the last admission; addJobManagment compares it by identity
	 * to detect that a new configuration was loaded.
	 */
	protected ZalmeRioJobsConfiguration currentJobsConfig = null;
	
	/**
	 * Passed to the statistics manager by init, so setId must be called before init for the
	 * manager to receive it.
	 */
	protected String id = null;
		
	
	@Override
	public void init() throws Exception {		
		statisticsManager = new ZalmeRioJobStatisticsManager();
		statisticsManager.setId(this.getId());
		statisticsManager.init();		
		prioritiesList = new PrioirtyJobs[prioirtiesList.length];
		for (int i = 0; i < prioritiesList.length; i++) {
			// Typed buckets get 11 lists, one per index 0 to 10 that addJob derives from the job
			// type.
			prioritiesList[i] = listByTypes ? new PrioirtyJobsTypes(prioirtiesList[i], 11) : new PrioirtyJobs(prioirtiesList[i], jobsLevelCount);			
		}
		// The user bucket follows jobsLevelCount, while the store-collection bucket always has 3
		// levels, which the clamp in addGroup relies on.
		userJobs = new PrioirtyJobs(JobExecutionPolicy.USER_PRIORITY, jobsLevelCount);
		storeCollectionJobs = new PrioirtyJobs(JobExecutionPolicy.STORE_COLLECTION_PRIORITY, 3);
	}
	
	/**
	 * Returns 0 before init, so the plain-priority loop in addJobs does nothing.
	 */
	protected int getSimplePrioirtiesCount() {
		return prioritiesList == null? 0 : prioritiesList.length;
	}
	
	/**
	 * User and store-collection priorities are matched first; any other value is searched in
	 * prioritiesList, and an unknown priority yields null, which makes addJob and reAddJob skip
	 * the job entirely.
	 */
	protected PrioirtyJobs getPriorityJobs(int priority) {
		if (priority == JobExecutionPolicy.USER_PRIORITY) {
			return userJobs;
		}

		if (priority == JobExecutionPolicy.STORE_COLLECTION_PRIORITY) {
			return storeCollectionJobs;
		}
		
		if (prioritiesList != null) {
			for (int i = 0; i < prioritiesList.length; i++) {
				if (prioritiesList[i].prioirty == priority) {
					return prioritiesList[i];
				}
			}
		}

		return null;
	}
	
	/**
	 * A closed queue cancels the job at once instead of queuing it.
	 */
	public void add(ZalmeRioQueueJob job) throws Exception {	
		if (isClosed()) {
			job.setJobState(ZalmeRioQueueJob.CANCEL_JOB_STATE);	
			return;
		}
		
		// Runs before add0 takes the monitor, so the group reorganises its children without
		// holding the queue lock.
		if (job instanceof ZalmeRioQueueGroupJob) {
			((ZalmeRioQueueGroupJob)job).optimizeJobsByHosts();
		}

		add0(job);
	}

	/**
	 * A job already in state 2, the state addJobs sets on dispatch, goes back to the front of its
	 * bucket without re-admission; every other job takes the full admission path.
	 */
	protected synchronized void add0(ZalmeRioQueueJob job) throws Exception {
		if (job.getJobState() == 2) {
			reAddJob(job, true);			
		} else {
			add0(job, true);
		}		
	}

	/**
	 * Children of a group come through here with doNotify false, so only the outermost call wakes
	 * waiting workers.
	 */
	protected void add0(ZalmeRioQueueJob job, boolean doNotify)
			throws Exception {
		
		job.setQueueState(ZalmeRioQueueJob.MANAGE_QUEUE_STATE);
		
		// Without a statistics manager, an unset level of -1 becomes 0 so the level clamps
		// downstream start from a valid index.
		if (statisticsManager != null) {
			statisticsManager.updateJobFromStatistics(job);
		} else {
			if (job.getJobLevel() == -1) {
				job.setJobLevel(0);
			}
		}
		
		if (job instanceof ZalmeRioQueueGroupJob) {
			addGroup((ZalmeRioQueueGroupJob) job, doNotify);
		} else {
			addJob(job, doNotify);
		}			
		
	}	

	/**
	 * Registers the group itself but queues its children one by one; a store-collection group with
	 * more than one child instead becomes a single HostMultiJobs entry that rotates across hosts.
	 */
	protected void addGroup(ZalmeRioQueueGroupJob job, boolean doNotify) throws Exception {	
		if (job.isStandAlone()) {
			addStandaloneGroup(job, doNotify);
			return;
		}
		
		ArrayList list = job.getJobsList();
		
		// A group with no children and no executer of its own is ignored and never registered.
		if ((list == null || list.isEmpty())
				&& !job.hasJobExecuter()) {
			job.setJobState(ZalmeRioQueueJob.IGNORE_JOB_STATE);	
			return;
		}
		
		// The group is admitted before its children, so a duplicate key or zero capacity stops
		// everything before any child is touched.
		if (!addJobManagment(job)) {
			return;
		}

		int ignoreCount = 0;
		// A null child list is replaced by an empty one so the loops below and later group
		// handling always see a list.
		if (list == null) {
			list = new ArrayList();
			job.setJobsList(list);
		}
		// Needs more than one child; a one-child store-collection group falls to the plain branch
		// and queues that child directly.
		if ((storeCollectionJobs != null) && (job.getPriority() == JobExecutionPolicy.STORE_COLLECTION_PRIORITY) && (list.size() > 1)) {
			HashMap hostsMap = new HashMap();	
			// Read after addJobManagment, which cleared the group's mngGroups and may have set it
			// from group configuration.
			String mngGroups = job.getMngGroups();
			
			for (int i = 0; i < list.size(); i++) {
				ZalmeRioQueueJob child = (ZalmeRioQueueJob) list.get(i);
				// Each child records the group's resolved group name as its parent group, which
				// addJobManagment falls back to when no configuration matches the child.
				if (mngGroups != null && mngGroups.length() > 0) {
					if (child.getJobManagment() == null) {
						child.setJobManagment(new ZalmeRioJobManagment());						
					}
					child.getJobManagment().setParentMngGroups(mngGroups);
				}
				
				// Admits the child and files it under its host; no level list is touched until the
				// whole group has been sorted.
				addCollectionJob(child, hostsMap);
				if (child.isIgnored()) {
					ignoreCount++;
				}
			}		
			
			if (job.hasJobs()) {						
				// Parallel arrays pair each host with its child list in HashMap iteration order;
				// index starts at 0, so the first host is tried first.
				HostMultiJobs multiJobs = new HostMultiJobs();
				multiJobs.hostsArr = new String[hostsMap.size()];
				multiJobs.listsArr = new LinkedList[hostsMap.size()];
				Iterator<String> iter = hostsMap.keySet().iterator();
				int count = 0;
				while (iter.hasNext()) {
					String host = iter.next();
					LinkedList l = (LinkedList) hostsMap.get(host);
					multiJobs.hostsArr[count] = host;
					multiJobs.listsArr[count] = l;
					count++;
				}
				
				LinkedList[] jobsLevelsList = storeCollectionJobs.jobsLevelsList;
				if (jobsLevelsList != null) {
					// Example: an unset level of -1 goes to 1 because the store-collection bucket
					// has 3 levels, and a level of 5 is clamped to 2.
					int jobLevel = job.getJobLevel();
					if (jobLevel < 0) {
						jobLevel = (jobsLevelsList.length > 1) ? 1 : 0;
					} else if (jobLevel >= jobsLevelsList.length) {
						jobLevel = jobsLevelsList.length - 1;
					}
					storeCollectionJobs.jobsLevelsList[jobLevel].add(multiJobs);	
					storeCollectionJobs.clearNothingToDo();
				}				
			}
			
		} else {
			String mngGroups = job.getMngGroups();

			for (int i = 0; i < list.size(); i++) {
				ZalmeRioQueueJob child = (ZalmeRioQueueJob) list.get(i);
				if (mngGroups != null && mngGroups.length() > 0) {
					if (child.getJobManagment() == null) {
						child.setJobManagment(new ZalmeRioJobManagment());						
					}
					child.getJobManagment().setParentMngGroups(mngGroups);
				}

				// Each child goes through statistics and dispatch on its own, so nested groups
				// recurse through addGroup.
				add0(child, false);
				if (child.isIgnored()) {
					ignoreCount++;
				}
			}
		}
		
		// The group stays in groupsMap only while it has jobs, so stateChanged can react when its
		// children complete; a group left with no jobs is marked ignored.
		if (job.hasJobs()) {
			groupsMap.put(job.getJobId(), job);	
			if (ignoreCount > removeIgnoreCount) {
				job.removeIgnoreJobs();
			}
		} else {
			job.setJobState(ZalmeRioQueueJob.IGNORE_JOB_STATE);		
		}
		
		// notifyAll needs the monitor, which the synchronized add0 entry path holds.
		if (doNotify) {
			notifyAll();
		}
	}

	/**
	 * Children are admitted for key, host and group accounting but not queued; the group itself is
	 * queued as a single job, and addJobs later marks its eligible children as started together.
	 */
	protected void addStandaloneGroup(ZalmeRioQueueGroupJob job, boolean doNotify) throws Exception {
		ArrayList list = job.getJobsList();
		
		
		if ((list == null || list.isEmpty())
				&& !job.hasJobExecuter()) {
			job.setJobState(ZalmeRioQueueJob.IGNORE_JOB_STATE);	
			return;
		}
		
		if (!addJobManagment(job)) {
			return;
		}
		
		int ignoreCount = 0;
		if (list == null) {
			list = new ArrayList();
			job.setJobsList(list);
		}
		String mngGroups = job.getMngGroups();

		for (int i = 0; i < list.size(); i++) {
			ZalmeRioQueueJob child = (ZalmeRioQueueJob) list.get(i);
			if (mngGroups != null && mngGroups.length() > 0) {
				if (child.getJobManagment() == null) {
					child.setJobManagment(new ZalmeRioJobManagment());						
				}
				child.getJobManagment().setParentMngGroups(mngGroups);
			}
			// Only admission is done here, so children never enter a level list and are reached
			// only through their group.
			this.addJobManagment(child);			
			if (child.isIgnored()) {
				ignoreCount++;
			}
		}

		
		if (job.hasJobs()) {
			job.createSimpleQueueJob();	
			if (ignoreCount > removeIgnoreCount) {
				job.removeIgnoreJobs();
			}
			groupsMap.put(job.getJobId(), job);	
			// Caps the thread weight at the job count: a weight of 8 with 3 jobs becomes 3, while
			// a weight of 1 stays as it is.
			int maxThreads = job.getJobThreadsWeight();
			if ((maxThreads > 1) && (maxThreads > job.getJobsCount())) {
				int jobsCount = job.getJobsCount();
				job.setJobThreadsWeight(jobsCount);
			}
			// Queued without a second admission, because the group already passed addJobManagment
			// above.
			addJob(job, false, false);
		} else {
			job.setJobState(ZalmeRioQueueJob.IGNORE_JOB_STATE);		
		}
		
		if (doNotify) {
			notifyAll();
		}
	}
	

	protected void addJob(ZalmeRioQueueJob job, boolean doNotify) throws Exception {
		addJob(job, doNotify, true);
	}
	
	/**
	 * Chooses a level from the job level or, in typed buckets, from the job type, clamps it to the
	 * bucket, admits the job if asked, then appends it at the tail so jobs at one level are served
	 * in arrival order.
	 */
	protected void addJob(ZalmeRioQueueJob job, boolean doNotify, boolean addJobManagment) throws Exception {	
		PrioirtyJobs p = getPriorityJobs(job.getPriority());
		if (p != null) {
			LinkedList[] jobsLevelsList = p.jobsLevelsList;
			if ((jobsLevelsList != null)) {
				int jobLevel = job.getJobLevel();
				if (p instanceof PrioirtyJobsTypes) {
					String type = job.getJobType();
					// Maps known types to lists 1 to 10; every other type, including null, goes to
					// list 0.
					if (type == "monitor") {
						jobLevel = 1;
					} else if (type == "logsync") {
						jobLevel = 2;
					} else if (type == "indexing") {
						jobLevel = 3;
					} else if (type == "dataForwarding") {
						jobLevel = 4;	
					} else if (type == "dashboard") {
						jobLevel = 5;
					} else if (type == "widget") {
						jobLevel = 6;
					} else if (type == "searchCache") {
						jobLevel = 7;
					} else if (type == "dataConsumer") {
						jobLevel = 8;
					} else if (type == "dataStoreArchiving") {
						jobLevel = 9;
					} else if (type == "dataStoreMaintenance") {
						jobLevel = 10;	
					}	else {
						jobLevel = 0;	
					}
				}
				
				// Clamp example: with one level list every level becomes 0, while typed buckets
				// have 11 lists, so values 0 to 10 pass unchanged.
				if (jobLevel < 0) {
					jobLevel = 0;
				}else if (jobLevel >= jobsLevelsList.length) {
					jobLevel = jobsLevelsList.length - 1;
				}
					
				// Admission happens after the level is chosen but before insertion, so a rejected
				// job never enters a list.
				if (addJobManagment) {
					if (!addJobManagment(job)) {
						return;
					}
				}
				
				jobsLevelsList[jobLevel].add(job);
				// Clearing the flag makes the next scans look at this bucket's level lists again,
				// including scans that had already found it empty.
				p.clearNothingToDo();
				
			}
			
			if (doNotify) {
				notifyAll();
			}
		}
	}

	/**
	 * Admits the job and appends it to the list for its host; a null or empty host is filed under
	 * "localhost", and each list keeps the order children were added.
	 */
	protected void addCollectionJob(ZalmeRioQueueJob job, HashMap<String, LinkedList<ZalmeRioQueueJob>> hostsMap) throws Exception {
		if (!addJobManagment(job)) {
			return;
		}
		
		String host = job.getHost();
		if (host == null || host.length() == 0) {
			host = "localhost";
		}
		
		LinkedList<ZalmeRioQueueJob> list = hostsMap.get(host);
		if (list == null) {
			list = new LinkedList();
			hostsMap.put(host, list);
		}
		
		list.add(job);
		return;
		
	}
	
	/**
	 * Puts a returned job at the head of its bucket without re-admission or level calculation, so
	 * it is served before newer jobs; group jobs go to groupJobsList, which addJobs scans before
	 * checking the nothing-to-do flag.
	 */
	protected void reAddJob(ZalmeRioQueueJob job, boolean doNotify) throws Exception {
		PrioirtyJobs p = getPriorityJobs(job.getPriority());
		if (p != null) {
			if (job instanceof ZalmeRioQueueGroupJob) {
				p.groupJobsList.addFirst(job);
			} else {
				LinkedList[] jobsLevelsList = p.jobsLevelsList;
				if ((jobsLevelsList != null)) {
					job.getJobLevel();
					// Non-group jobs always return to level 0 whatever their level; the result of
					// getJobLevel is not used.
					jobsLevelsList[0].addFirst(job);
					p.clearNothingToDo();					
				}
								
			}	
			if (doNotify) {
				notifyAll();
			}
		}

	}	
	
	/**
	 * Keeps only groups that still have working, waiting or queued jobs and flags them so their
	 * limits are reloaded at the next admission; idle groups are dropped and are rebuilt from the
	 * new configuration when needed.
	 */
	protected HashMap updateGroupsResources(HashMap groupsResourcesMap, ZalmeRioJobsConfiguration currentJobsConfig) {
		HashMap groupsMap = new HashMap();
		Iterator iterator = groupsResourcesMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry e = (Map.Entry) iterator.next();
			ZalmeRioJobManagmentGroup group = (ZalmeRioJobManagmentGroup) e.getValue();
			if (group.getWorkingCount() > 0
					|| group.getWaitingCount() > 0
					|| group.getQueueCount() > 0) {
				groupsMap.put(e.getKey(), group);
				group.setNeedsToBeUpdate(true);
			}
		}
		
		return groupsMap;
	}	
	
	/**
	 * Runs the same closed, stopped or completed and duplicate-key checks as addJobManagment,
	 * without registering anything; only the job state can change.
	 */
	protected boolean verifyJobManagment(ZalmeRioQueueJob job) {
		if (isClosed()) {
			job.setJobState(ZalmeRioQueueJob.CANCEL_JOB_STATE);	
			return false;
		}
		if (job.isStopped() || job.isJobCompleted()) {
			return false;
		}
		ZalmeRioQueueJob previousJob  = null;
		String key = job.getJobKey();
		if (key != null && key.length() != 0) {
			previousJob = (ZalmeRioQueueJob) jobsKeyMap.get(key); 	
		}	
		if (previousJob != null) {
			job.setJobState(ZalmeRioQueueJob.IGNORE_JOB_STATE);
			return false;
		}
		return true;
	}
	
	/**
	 * Decides whether a job may be queued and records it if so. It rejects closed, stopped and
	 * completed jobs, then duplicates under misfire policies 2 and 3 unless a logic policy lets
	 * them through. It also rejects jobs whose host or group has zero capacity. On success the job
	 * is registered in the maps with this queue as its state listener and the method returns true;
	 * false means the caller must not queue the job.
	 */
	protected boolean addJobManagment(ZalmeRioQueueJob job) throws Exception {
		// Clearing these lets a job that is being added again resolve its group afresh and carry
		// no earlier worker.
		job.setWorkerId(null);
		job.setMngGroups(null);		
		if (isClosed()) {
			job.setJobState(ZalmeRioQueueJob.CANCEL_JOB_STATE);	
			return false;
		}
		
		if (job.isStopped() || job.isJobCompleted()) {
			return false;
		}
		
		// A null or empty key never matches, so such jobs cannot be treated as duplicates.
		ZalmeRioQueueJob previousJob  = null;
		String key = job.getJobKey();
		if (key != null && key.length() != 0) {
			previousJob = (ZalmeRioQueueJob) jobsKeyMap.get(key); 	
		}
		
		JobExecutionPolicy policy = job.getExecutionPolicy();
		if (policy == null) {
			policy = new JobExecutionPolicy();
		}
		
		
		ZalmeRioJobManagment jobMng = job.getJobManagment();
		
		// Under misfire 2 or 3 a duplicate-key job is ignored and the counter of the earlier job
		// is bumped; under misfire 3 a logic policy can instead let it continue. Any other misfire
		// value lets the duplicate through, and it replaces the earlier entry in jobsKeyMap.
		int misfire = policy.getMissFirePolicy();
		if (((misfire == 2) || 
				(misfire == 3))
			&& (previousJob != null)) {
			
			boolean doContinue = false;
			String continueMessage = "";
			// The counter lives on the earlier job's management object, so repeated ignored
			// duplicates add up there.
			jobMng = previousJob.getJobManagment();
			if ((misfire == 3) && (policy.getLogicPolicy() != null)) {
				JobExecutionLogicPolicy logicPolicy = policy.getLogicPolicy();
				if (logicPolicy.getTimeToIgnore() > 0) {
					ZalmeRioJobStatistics statistics = job.getStatistics();
					if (statistics != null) {
						// The new job's statistics are used, taking the job start time or falling
						// back to the general start time when it is -1; example: timeToIgnore
						// 60000 and a start 100 s ago gives continue.
						long startTime = statistics.getJobStartTime() == -1 ? statistics.getStartTime() : statistics.getJobStartTime();
						if ((startTime > 0) && ((System.currentTimeMillis() - startTime) > logicPolicy.getTimeToIgnore())) {
							doContinue = true;
							continueMessage = "misfire logic policy continue from time reason: time=" + 
									(System.currentTimeMillis() - startTime) +
									" ,policy time= " + logicPolicy.getTimeToIgnore();
						}
						
					}
				}
				
				if (!doContinue) {
					if (logicPolicy.getGroupPercent() > 0) {
						if (previousJob instanceof ZalmeRioQueueGroupJob) {
							ZalmeRioQueueGroupJob prevGroupJob = (ZalmeRioQueueGroupJob) previousJob;
							double jobsCount = prevGroupJob.getJobsCount();
							double workJobsCount = prevGroupJob.getWorkingJobsCount();
							if (jobsCount > 0) {
								// Compares a fraction: 2 working out of 10 gives 0.2, which is
								// below a groupPercent of 0.5, so the duplicate continues.
								double d = workJobsCount / jobsCount;
								if (d < logicPolicy.getGroupPercent()) {
									doContinue = true;
									continueMessage = "misfire logic policy continue from group percent reason: jobsCount=" + 
											jobsCount +
											" ,working jobs= " + workJobsCount +
											" ,policy percent=" + logicPolicy.getGroupPercent();
								}
							}
						}
					}
				}
				
				if (!doContinue) {
					if (logicPolicy.getIgnoreCount() > 0) {
						// Example: with an ignore count of 3, the duplicate that arrives after
						// four others were ignored continues, because the counter 4 is greater
						// than 3.
						if ((jobMng != null) && (jobMng.getJobExecutersCount() > logicPolicy.getIgnoreCount())) {
							doContinue = true;
							continueMessage = "misfire logic policy continue from ignore jobs count reason: current ignore count=" + 
									jobMng.getJobExecutersCount() +
									" ,policy ignore count= " + logicPolicy.getIgnoreCount();
						}
					}
				}
			}
			
			// When the earlier job has no management object, a new one is attached to this job so
			// the counter has somewhere to live.
			if (!doContinue) {
				if (jobMng == null) {
					jobMng = new ZalmeRioJobManagment();
					job.setJobManagment(jobMng);
				}
				
				job.setJobState(ZalmeRioQueueJob.IGNORE_JOB_STATE);
				jobMng.setJobExecutersCount(jobMng.getJobExecutersCount() + 1);
				SystemHealthHelper.updateJobInfo(job);
				
				return false;
			} else {
				// Records the reason a duplicate was allowed through on the job's audit trail.
				job.doAudit(continueMessage);
			}
						
		}
		
		if (jobMng == null) {
			jobMng = new ZalmeRioJobManagment();
			job.setJobManagment(jobMng);
		}
		
		// A new configuration instance triggers a refresh of the local group map and of every
		// remote worker's map before any group lookup below.
		if (currentJobsConfig == null) {
			currentJobsConfig = ZalmeRioJobsConfiguration.getInstance();
		} else if (currentJobsConfig != ZalmeRioJobsConfiguration.getInstance()) {
			currentJobsConfig = ZalmeRioJobsConfiguration.getInstance();
			
			HashMap groupsMap = updateGroupsResources(groupsResourcesMap, currentJobsConfig);
			groupsResourcesMap = groupsMap;			
			
			if (workers != null) {
				for (int i = 0; i < workers.length; i++) {
					groupsMap = updateGroupsResources(workers[i].groupsResourcesMap, currentJobsConfig);
					workers[i].groupsResourcesMap = groupsMap;
				}
			}
		}
		
		
		
		
		// The host manager is created on first sight, taking max threads from host configuration
		// when one exists; a max of 0 makes every job for that host ignored.
		ZalmeRioJobManagmentHost hostMng = null;
		String host = job.getHost();
		if (host != null) {
			hostMng = (ZalmeRioJobManagmentHost) hostsMap.get(host);
			if (hostMng == null) {
				hostMng = new ZalmeRioJobManagmentHost(host);				
				ZalmeRioJobsHostConfiguration hostConfig = currentJobsConfig.getHostConfiguration(host);
				if (hostConfig != null) {
					hostMng.setMaxThreads(hostConfig.getMaxJobs());
				}				
				hostsMap.put(host, hostMng);
			}
		}
		
		if (hostMng != null && hostMng.getMaxThreads() == 0) {
			job.setJobState(ZalmeRioQueueJob.IGNORE_JOB_STATE);
			return false;
		}
		
		ZalmeRioJobManagmentGroup groupMng = null;
		String mngGroups = job.getMngGroups();
		// Group resolution order: the job's own group name, then a configured group matching the
		// job, then the parent group recorded by addGroup.
		if (mngGroups != null && mngGroups.length() != 0) {
			groupMng = (ZalmeRioJobManagmentGroup) groupsResourcesMap.get(mngGroups); 	
		} else {
			ZalmeRioJobsGroupConfiguration groupConfig = currentJobsConfig.getGroupConfiguration(job);
			if (groupConfig != null) {
				String groupName = groupConfig.getId();
				groupMng = (ZalmeRioJobManagmentGroup) groupsResourcesMap.get(groupName);
				if (groupMng == null) {
					groupMng = new ZalmeRioJobManagmentGroup(groupName);
					// The local map passes -1 as the processor count, while addJobs passes the
					// requesting worker's processor count when it builds a remote worker's map.
					groupMng.setMaxThreads(groupConfig.getMaxJobs(), groupConfig.getJobsPerCpu(),  groupConfig.getHeavyJobsPercent(), -1);
					groupMng.setWorkerId(groupConfig.getWorkerId());
					groupsResourcesMap.put(groupName, groupMng);
				} else if (groupMng.isNeedsToBeUpdate()) {
					groupMng.setMaxThreads(groupConfig.getMaxJobs(), groupConfig.getJobsPerCpu(),  groupConfig.getHeavyJobsPercent(), -1);	
					groupMng.setWorkerId(groupConfig.getWorkerId());
					groupMng.setNeedsToBeUpdate(false);
				}
				job.setMngGroups(groupName);
			} else if ((job.getJobManagment() != null) && (job.getJobManagment().getParentMngGroups() != null)) {
				// A parent group is only looked up, not created, so it may be null and only the
				// name is copied onto the job.
				groupMng = (ZalmeRioJobManagmentGroup) groupsResourcesMap.get(job.getJobManagment().getParentMngGroups()); 	
				job.setMngGroups(job.getJobManagment().getParentMngGroups());
			}
		}
		
		if (groupMng != null && groupMng.getMaxThreads() == 0) {
			job.setJobState(ZalmeRioQueueJob.IGNORE_JOB_STATE);
			return false;
		}
		
		// Registration happens only after every check has passed; the listener is what lets
		// stateChanged release this job's counters.
		jobsMap.put(job.getJobId(), job);		
		jobsKeyMap.put(job.getJobKey(), job);
		job.addZalmeRioJobStateListener(this);
		
		// Only top-level user jobs are counted; children carry a group job id and are governed by
		// the per-group limit in addJobs.
		if (job.isUserJob() && job.getGroupJobId() == null) {
			if (job instanceof ZalmeRioQueueGroupJob) {
				int count = ((ZalmeRioQueueGroupJob)job).getJobsCount();
				if (count > 1) {
					userJobsGroupCount++;
				} else {
					userJobsCount++;	
				}
			} else {
				userJobsCount++;	
			}
			
		}
		
		return true;		
	}
	
	/**
	 * Unsynchronized convenience entry that builds a default request and passes it to nextJob.
	 */
	public ZalmeRioQueueJob next() throws Exception {		
		ZalmeRioJobsQueueRequest request = new ZalmeRioJobsQueueRequest();
		return nextJob(request);
	}		

	/**
	 * Blocks until at least one job is found or the queue closes. A worker reporting waiting
	 * threads per level gets a multi-response with one sub-response per level; otherwise a single
	 * scan is made. wait releases the monitor so add, stateChanged, removeWorker and dispose can
	 * run and wake this thread. For a remote worker the waiting thread count is raised once per
	 * call and lowered again in finally.
	 */
	public synchronized ZalmeRioJobsQueueResponse next(ZalmeRioJobsQueueRequest request) throws Exception {
		ZalmeRioJobsQueueResponse jobs = new ZalmeRioJobsQueueResponse();
		jobs.setJobLevel(request.getJobLevel());
		WorkerJobInfo info = null;		
		if (!isLocalWorker(request.getWorkerId())) {
			info = getWorkerJobInfo(request.getWorkerId());
		}
		boolean increaseWorkerThreads = false;
		try {			
			ZalmeRioWorkingResources resources = request.getWorkerResources();	
			int[] waitingLevels = resources == null ? null : resources.getWaitingThreadsByLevels();			
			ZalmeRioJobsQueueResponse[] levelsResponse = null;
			ZalmeRioJobsQueueMultiResponse multiRes = null;		
			
			if (waitingLevels != null) {
				// Layout is n plain levels followed by store collection at index n and user at
				// n+1; example: three waiting levels give an array of 5 with index 3 for store
				// collection and 4 for user.
				levelsResponse = new ZalmeRioJobsQueueResponse[waitingLevels.length + 2];
				int i=0;
				while (i<waitingLevels.length) {
					levelsResponse[i] = new ZalmeRioJobsQueueResponse();
					levelsResponse[i].setJobLevel(i);
					i++;					
				}
				levelsResponse[i] = new ZalmeRioJobsQueueResponse();
				levelsResponse[i].setJobLevel(ZalmeRioQueueJob.STORE_COLLECTION_JOB_LEVEL);
				i++;
				levelsResponse[i] = new ZalmeRioJobsQueueResponse();
				levelsResponse[i].setJobLevel(ZalmeRioQueueJob.USER_JOB_LEVEL);
				multiRes = new ZalmeRioJobsQueueMultiResponse();
				multiRes.setLevelsResponse(levelsResponse);
				jobs = multiRes;
			}			
			
			while (!isClosed()) {
				jobs.setIgnoreForWorker(false);
				
				if (levelsResponse != null) {
					// The caller's request object is reused and its job level is overwritten for
					// each level queried.
					ZalmeRioJobsQueueRequest reusableRequest = request;
					// Setting the flag on the multi path makes an empty round end in a 20 ms timed
					// wait, so waiting counts that changed are rechecked without a notify.
					jobs.setIgnoreForWorker(true);
					reusableRequest.setWorkerId(request.getWorkerId());
					int i=0;
					while (i<waitingLevels.length) {
						levelsResponse[i].setIgnoreForWorker(false);
						// Only levels with waiting threads are queried; each fills its own
						// sub-response, and multiRes also collects the jobs.
						if (waitingLevels[i] > 0) {
							reusableRequest.setJobLevel(i);
							addJobs(reusableRequest, levelsResponse[i]);
							multiRes.addJobs(levelsResponse[i].getJobs());
						}						
						i++;
					}
					
					if (resources.getWaitingStoreCollectionThreads() > 0) {
						reusableRequest.setJobLevel(levelsResponse[i].getJobLevel());
						addJobs(reusableRequest, levelsResponse[i]);
						multiRes.addJobs(levelsResponse[i].getJobs());
					}
					i++;
					if (resources.getWaitingUserThreads() > 0) {
						reusableRequest.setJobLevel(levelsResponse[i].getJobLevel());
						addJobs(reusableRequest, levelsResponse[i]);
						multiRes.addJobs(levelsResponse[i].getJobs());
					}
				} else {
					addJobs(request, jobs);
				}
					
				
				if (!jobs.isEmpty() || isClosed()) {
					return jobs;
				} else {
					try {
						// Counted once per call, however many times the loop waits, so the finally
						// block undoes exactly one increment.
						if (info != null && !increaseWorkerThreads) {
							info.waitingThreadCount++;
							increaseWorkerThreads = true;
						}
						
						// A response flagged for the worker leads to a short timed wait; otherwise
						// the thread sleeps until notified, and an interrupt just restarts the
						// loop, which checks isClosed again.
						if (jobs.isIgnoreForWorker()) {
							wait(20);
							continue;
						}
						wait();
					} catch (InterruptedException e) {
					}
				}
			}
		} finally {
			if (info != null && increaseWorkerThreads) {
				if (info.waitingThreadCount > 0) {
					info.waitingThreadCount--;
				}
			}
		}
		return jobs;	
	}
	
	/**
	 * Dispatches by level: user and store-collection levels use their own bucket, and other levels
	 * scan the plain buckets from priority 5 down. Each bucket's groupJobsList is tried before the
	 * nothing-to-do flag and the level lists, and every path stops once a job is taken, so one
	 * call adds at most one job.
	 */
	protected void addJobs(ZalmeRioJobsQueueRequest request, ZalmeRioJobsQueueResponse jobs) throws Exception {
		
		int jobLevel = request.getJobLevel();
		
		// Chooses between the shared nothing-to-do flag, used by local callers, and per-worker
		// flags, used only when remote workers exist and the request comes from one.
		boolean isWorker = workers != null && workers.length > 0 && !isLocalWorker(request.getWorkerId());
		
		if (jobLevel == ZalmeRioQueueJob.USER_JOB_LEVEL) {
			PrioirtyJobs p = getPriorityJobs(JobExecutionPolicy.USER_PRIORITY);
			if (p != null) {
				if (addJobs(request, jobs, p.groupJobsList, null, false)) {
					return;
				}		
				if (markNothingToDo) {
					if (p.isNothingToDo(request.getWorkerId(), isWorker)) {
						return;
					}	
				}
				LinkedList[] jobsLevelsList = p.jobsLevelsList;
				if (jobsLevelsList != null) {
					for (int j = 0; j < jobsLevelsList.length; j++) {					
						if (addJobs(request, jobs, jobsLevelsList[j], p, false)) {
							p.clearNothingToDo();
							return;
						}
					}			
					// The bucket is flagged only when nothing was taken and the response is still
					// empty, so the next scan by the same kind of caller skips its level lists.
					if (jobs.getJobsCount() > 0) {
						return;
					}
					p.setNothingToDo(request.getWorkerId(), isWorker);	
				}
			}
		} else if (jobLevel == ZalmeRioQueueJob.STORE_COLLECTION_JOB_LEVEL) {
			PrioirtyJobs p = getPriorityJobs(JobExecutionPolicy.STORE_COLLECTION_PRIORITY);
			if (p != null) {
				if (addJobs(request, jobs, p.groupJobsList, null, false)) {
					return;
				}		
				if (markNothingToDo) {
					if (p.isNothingToDo(request.getWorkerId(), isWorker)) {
						return;
					}	
				}
				LinkedList[] jobsLevelsList = p.jobsLevelsList;
				if (jobsLevelsList != null) {
					for (int j = 0; j < jobsLevelsList.length; j++) {					
						// Store-collection lists use stopByType, so a group at its thread limit
						// ends the scan of that list instead of skipping to the next job.
						if (addJobs(request, jobs, jobsLevelsList[j], p, true)) {
							p.clearNothingToDo();
							return;
						}
					}			
					if (jobs.getJobsCount() > 0) {
						return;
					}
					p.setNothingToDo(request.getWorkerId(), isWorker);	
				}
			}
		} else {
			// Clamps the request level to the plain lists; the scan then starts at that list, so a
			// request for level 2 never looks at lists 0 and 1.
			if (jobLevel < 0) {
				jobLevel = 0;
			} else if (jobLevel >= jobsLevelCount) {
				jobLevel = jobsLevelCount - 1;
			}
			int count = getSimplePrioirtiesCount();
			PrioirtyJobs p = null;
			for (int i = 0; i < count; i++) {
				p = prioritiesList[i];
				if (p != null) {
					if (addJobs(request, jobs, p.groupJobsList, null, false)) {
						return;
					}	
					LinkedList[] jobsLevelsList = p.jobsLevelsList;
					if ((jobsLevelsList != null)) {
						if (markNothingToDo) {
							if (p.isNothingToDo(request.getWorkerId(), isWorker)) {
								continue;
							}
						}
						// Typed buckets ignore the request level and rotate: with index 9 and 11
						// lists, lists 9, 10, 0 and on to 8 are visited, and taking from list 10
						// sets the index to 0.
						int startIndex = 0;
						if (p instanceof PrioirtyJobsTypes) {
							startIndex = ((PrioirtyJobsTypes)p).index;
							jobLevel = 0;
						}
						
						for (int j = jobLevel; j < jobsLevelsList.length; j++) {
							int l = (j+startIndex)%jobsLevelsList.length;
							// The first list visited skips past a group at its limit, while every
							// later list stops at one.
							if (addJobs(request, jobs, jobsLevelsList[l], p, j != 0)) {
								if (p instanceof PrioirtyJobsTypes) {
									((PrioirtyJobsTypes)p).index = (l+1)%jobsLevelsList.length;
								}							
								p.clearNothingToDo();
								break;
							}
						}			
						if (jobs.getJobsCount() > 0) {
							return;
						}
						// Flagged after an empty scan, and the loop then moves on to the next
						// lower priority.
						p.setNothingToDo(request.getWorkerId(), isWorker);
					}
				}
			}	
		}
		
	}
	
	/**
	 * Scans one list and moves at most one job into the response, returning true when it did. A
	 * HostMultiJobs entry is walked host by host, starting from its saved index. Jobs whose host,
	 * group, user-group or preferred-worker limits block them are skipped, and the chosen job is
	 * removed from its list and charged to its host and group counters.
	 */
	protected boolean addJobs(ZalmeRioJobsQueueRequest request, ZalmeRioJobsQueueResponse jobs, 
			LinkedList jobsLevelsList, PrioirtyJobs p, boolean stopByType) throws Exception {
				
		if (jobsLevelsList == null || jobsLevelsList.size() == 0) {
			return false;
		}
		
		isLocalWorker(request.getWorkerId());
		
		Iterator iter = null;
		boolean isIgnoreToWorker = false;
		
		iter = iter == null ? jobsLevelsList.iterator() : iter;		
		
		ZalmeRioJobManagmentHost hostMng = null;
		ZalmeRioJobManagmentGroup groupMng = null;
		ZalmeRioQueueJob job = null;	
		int maxThreadsJobPerUserGroup = -1;
		HostMultiJobs multiJobs = null;
		Iterator innerIter = null;
		int multiHostsCount = 0;
		boolean continueMultiJobHost = false;
		boolean foundJob = false;
		
		// The loop keeps going while a HostMultiJobs entry is open, even after the outer iterator
		// is exhausted, so every host of the last entry can still be tried.
		while ((multiJobs != null) || (iter.hasNext())) {
			if ((multiJobs != null)) {
				if ((innerIter != null) && (innerIter.hasNext()) && !continueMultiJobHost) {
					job = (ZalmeRioQueueJob) innerIter.next();
					foundJob = (job != null);
				} else {
					continueMultiJobHost = false;
					// Each host sublist is visited at most once per entry; the saved index
					// advances and wraps, so with 3 hosts and index 0, host 0 is tried now and the
					// next call starts at host 1.
					if ((multiHostsCount < multiJobs.hostsArr.length)) {
						innerIter = multiJobs.listsArr[multiJobs.index].iterator();
						multiHostsCount++;
						multiJobs.index++;
						if (multiJobs.index >= multiJobs.hostsArr.length) {
							multiJobs.index = 0;		
						}
						
						continue;
					} else {
						innerIter = null;
						multiHostsCount = 0;
						multiJobs = null;
						job = null;
						// An entry whose sublists produced no job at all in this call is dropped
						// from the list.
						if (!foundJob) {
							iter.remove();	
						}						
						
						continue;
					}
				}	
				
			} else {
				job = (ZalmeRioQueueJob) iter.next();
				if (job instanceof HostMultiJobs) {
					multiJobs = (HostMultiJobs) job;
					continue;
				}
			}
			
			if (!(job instanceof ZalmeRioQueueGroupJob)) {	
				if (isIgnoreToWorker) {
					jobs.setIgnoreForWorker(true);
					job = null;
					break;
				}
			}
			
			if (useStickyJobAllocation) {
				if (job != null) {
					if (StringUtil.isNotEmpty(job.getPreferredWorkerId()) && StringUtil.isNotEmpty(request.getWorkerId())) {
						if (!request.getWorkerId().equals(job.getPreferredWorkerId())) {
							job = null;
							continue;
						}
					}					
				}				
			}
	
			// A job already in state 2 is handed straight to this worker with no capacity checks
			// or counter updates and is removed from its list.
			if (job.getJobState() == 2) {	
				job.setWorkerId(request.getWorkerId());
				jobs.addJob(job);
				if (innerIter != null ) {
					innerIter.remove();
				} else {
					iter.remove();
				}
				return true;
			}		
			
			// Limits how many children of one user group run together. The limit is computed once
			// per call as (userThreads + newUserThreads - userJobsCount) / userJobsGroupCount, and
			// never below newUserThreads. Example: 20, 2 and 4 with 3 groups give 18 / 3 = 6, so a
			// group with 6 working children is skipped.
			if (job.isUserJob() && job.getGroupJobId() != null) {
				String groupId = job.getGroupJobId();
				ZalmeRioQueueGroupJob groupJob = (ZalmeRioQueueGroupJob) groupsMap.get(groupId);
				if (groupJob != null) {
					int workingCount = groupJob.getStatedWorkingCount();
					if (workingCount > 0) {
						if (maxThreadsJobPerUserGroup == -1) {
							maxThreadsJobPerUserGroup = ZalmeRioJobsConfiguration.getInstance().getUserThreads();
							int minUserThreads = ZalmeRioJobsConfiguration.getInstance().getNewUserThreads();
							int count =  (maxThreadsJobPerUserGroup + minUserThreads - userJobsCount);
							count = (userJobsGroupCount == 0) ? 0 : count / userJobsGroupCount; 
							if (count < minUserThreads) {
								count = minUserThreads;
							}
							maxThreadsJobPerUserGroup = count;
						}
						if (maxThreadsJobPerUserGroup > 0 && workingCount >= maxThreadsJobPerUserGroup) {
							hostMng = null;
							groupMng = null;
							job = null;
							continue;
						}
					}
				}
			}
			
			String host = job.getHost();
	
			if (host != null) {
				hostMng = (ZalmeRioJobManagmentHost) hostsMap.get(host);
				// A host at its limit is skipped; inside a HostMultiJobs entry the scan moves to
				// the next host's sublist instead of the next job of the same host.
				if (hostMng.getMaxThreads() > 0 && hostMng.getWorkingCount() >= hostMng.getMaxThreads()) {
					hostMng = null;
					groupMng = null;
					job = null;
					if (multiJobs != null) {
						continueMultiJobHost = true;
					}
					continue;
				}
			}
	
			String mngGroups = job.getMngGroups();
			if (mngGroups != null && mngGroups.length() > 0) {
				// Group counters are kept per worker, so a remote worker's requests are checked
				// against that worker's own map.
				HashMap map = getGroupResourcesMapByWorker(request.getWorkerId());
				groupMng = (ZalmeRioJobManagmentGroup) map.get(mngGroups);
				
				// For requests that report resources, a missing or stale group manager is created
				// or refreshed using the worker's processor count.
				if (request.getWorkerResources() != null && (groupMng == null || groupMng.isNeedsToBeUpdate())) {
					ZalmeRioJobsGroupConfiguration groupConfig = 	currentJobsConfig.getJobsGroupConfig(mngGroups);
					if (groupConfig != null) {
						String groupName = mngGroups;
						if (groupMng == null) {
							groupMng = new ZalmeRioJobManagmentGroup(groupName);
							groupMng.setMaxThreads(groupConfig.getMaxJobs(), groupConfig.getJobsPerCpu(), groupConfig.getHeavyJobsPercent(), 
									request.getWorkerResources().getProcessorsCount());
							groupMng.setWorkerId(groupConfig.getWorkerId());
							map.put(groupName, groupMng);
						} else if (groupMng.isNeedsToBeUpdate()) {
							groupMng.setMaxThreads(groupConfig.getMaxJobs(), groupConfig.getJobsPerCpu(), groupConfig.getHeavyJobsPercent(), 
									request.getWorkerResources().getProcessorsCount());
							groupMng.setWorkerId(groupConfig.getWorkerId());
							groupMng.setNeedsToBeUpdate(false);
						}
					}
				}
				
				if (groupMng != null) {
					// A max of 0 or less disables this check; a positive max that is reached skips
					// the job or, with stopByType, ends the scan of this list.
					if (groupMng.getMaxThreads() > 0 && groupMng.getWorkingCount() >= groupMng.getMaxThreads()) {
						hostMng = null;
						groupMng = null;
						job = null;
						if (stopByType) {
							break;
						} else {
							continue;
						}
					}
					
					// A negative max heavy thread count disables the heavy-job limit.
					if (job.isHeavyLevel() && groupMng.getMaxHeavyThreads() >= 0 && groupMng.getHeavyJobs() >= groupMng.getMaxHeavyThreads()) {
						hostMng = null;
						groupMng = null;
						job = null;						
						continue;
					}
				}											
			}		
			
			if (job == null) {
				continue;
			} else {
				// The job is removed through whichever iterator produced it, so a HostMultiJobs
				// child leaves its host sublist and a plain job leaves the level list.
				if (innerIter != null ) {
					innerIter.remove();
				} else {
					iter.remove();
				}
				break;
			}
		}
		
		// Records the dispatch: worker id, working map, host and group counters, a start time set
		// only once, and the execution information, then marks the job as state 2.
		if (job != null) {			
			job.setWorkerId(request.getWorkerId());
			jobs.addJob(job);
			workingJobsMap.put(job.getJobId(), job);							
			if (hostMng != null) {
				hostMng.addJobToWorking(job);
			}
			if (groupMng != null) {
				groupMng.addJobToWorking(job);
			}
			ZalmeRioJobStatistics statistics = job.getStatistics();
			if (statistics != null) {
				if (statistics.getJobStartTime() == -1) {
					statistics.setJobStartTime(System.currentTimeMillis());
				}
				
			}
			ZalmeRioJobExecutionInformation executionInformation = job.getExecutinInformation();
			if (executionInformation != null) {
				executionInformation.setWorkerId(request.getWorkerId());
				executionInformation.setWorkerThreadName(Thread.currentThread().getName());
			}	
			
			
			job.setJobState(2);
			
			// A standalone group hands out its children together: each child not yet started,
			// canceled or ignored is bound to this worker and marked as state 2.
			if (job instanceof ZalmeRioQueueGroupJob
					&& ((ZalmeRioQueueGroupJob)job).isStandAlone()) {
				ZalmeRioQueueGroupJob gJob = (ZalmeRioQueueGroupJob) job;
				ArrayList list = gJob.getJobsList();
				if (list != null) {
					Iterator i = list.iterator();
					while (i.hasNext()) {
						ZalmeRioQueueJob j = (ZalmeRioQueueJob) i.next();
						if (!j.isJobStarted() && !j.isCanceled() && !j.isIgnored()) {
							j.setWorkerId(request.getWorkerId());
							j.getStatistics();					
							j.setJobState(2);		
						}
					}
				}
			}
	
			// The first dispatched child of a group whose state is 0 or 1 marks the group as
			// started; the isJobsStarted guard keeps this from happening twice.
			String groupJobId = job.getGroupJobId();
			if (groupJobId != null) {			
				ZalmeRioQueueGroupJob groupJob = (ZalmeRioQueueGroupJob) groupsMap.get(groupJobId);
				if (groupJob != null) {
					if (!groupJob.isJobsStarted() && 
							((groupJob.getJobState() == 0)
							|| (groupJob.getJobState() == 1))) {
						groupJob.setJobsStarted(true);
						groupJob.setJobState(ZalmeRioQueueJob.STARTED_GROUP_JOBS_STATE);
						ZalmeRioJobGroupStatistics statisticsGroup = (ZalmeRioJobGroupStatistics) groupJob.getStatistics();
						if (statisticsGroup != null) {
							if (statisticsGroup.getJobTime() == -1) {
								statisticsGroup.setJobStartTime(System.currentTimeMillis());								
							}						
						}					
					}
				}												
			}
	
			return true;
			
		} else {
			return false;
		}
	}

	public int getJobsLevelCount() {
		return jobsLevelCount;
	}

	public void setJobsLevelCount(int jobsLevelCount) {
		this.jobsLevelCount = jobsLevelCount;
	}	
	

	/**
	 * Queue entry that stands for a store-collection group's children split by host; it extends
	 * the job type so it can sit in a level list, and index names the host to try first on the
	 * next scan.
	 */
	static class HostMultiJobs extends ZalmeRioQueueJob {		
		private static final long serialVersionUID = -7937432537408779234L;

		String[] hostsArr = null;
		LinkedList[] listsArr = null;
		int index = 0;
	}	
	
	/**
	 * One priority's queues: level lists for new jobs and groupJobsList for returned or re-queued
	 * group jobs, plus nothing-to-do flags kept apart for local callers and for each remote
	 * worker.
	 */
	class PrioirtyJobs {
		LinkedList[] jobsLevelsList = null;
		LinkedList groupJobsList = null;
		int prioirty = -1;
		boolean nothingToDo = false;
		Set<String> workersNothingToDoSet = null;
		Iterator iter = null;		

		public PrioirtyJobs(int priority, int jobsLevelCount) {
			prioirty = priority;
			jobsLevelsList = new LinkedList[jobsLevelCount];	
			for (int i = 0; i<jobsLevelsList.length; i++) {
				jobsLevelsList[i] = new LinkedList();
			}
			groupJobsList = new LinkedList();
		}	
		
		/**
		 * Remote workers are flagged one by one, so one worker's empty scan does not hide the
		 * bucket from another; all local callers share a single flag.
		 */
		public void setNothingToDo(String workerId, boolean isWorker) {
			if (isWorker) {
				if (workersNothingToDoSet == null) {
					workersNothingToDoSet = new HashSet<String>();
				}
				workersNothingToDoSet.add(workerId);
			} else {
				nothingToDo = true;	
			}				
		}
		
		public boolean isNothingToDo(String workerId, boolean isWorker) {
			if (isWorker) {
				return this.containsNothingToDo(workerId);		
			}
			
			return this.nothingToDo;
		}
		
		public boolean containsNothingToDo(String workerId) {
			return workersNothingToDoSet != null
				&& workersNothingToDoSet.contains(workerId);
		}
		
		/**
		 * Clears both the local flag and every worker's flag, since a new job may suit any caller.
		 */
		public void clearNothingToDo() {
			nothingToDo = false;
			if (workersNothingToDoSet != null && !workersNothingToDoSet.isEmpty()) {
				workersNothingToDoSet.clear();
			}			
		}
		
	}
	
	class PrioirtyJobsTypes extends PrioirtyJobs {	
		
		/**
		 * Next list to try in the round robin; addJobs moves it past the list a job was last taken
		 * from.
		 */
		int index = 0;	
		
		public PrioirtyJobsTypes(int priority, int jobsLevelCount) {
			super(priority, jobsLevelCount);
		}
		
	}
	
	/**
	 * Per remote worker: a count of threads waiting in next, and the group managers that hold that
	 * worker's group counters.
	 */
	static class WorkerJobInfo {
		String id;
		int waitingThreadCount = 0;
		HashMap groupsResourcesMap = new HashMap();
		Object lock = new Object();
		
		public WorkerJobInfo(String id) {
			this.id = id;
		}
	}
	
	
	@Override
	public void stateChanged(ZalmeRioJobStateEvent event) {
		ZalmeRioQueueJob job = (ZalmeRioQueueJob) event.getSource();

		if (job.isJobCompleted()) {
			synchronized (this) {
				jobsMap.remove(job.getJobId());
				jobsKeyMap.remove(job.getJobKey());	
				workingJobsMap.remove(job.getJobId());		
					
				// Waiters are woken only while other jobs remain registered, or when a group was
				// re-queued below.
				boolean doNotify = jobsMap.size() > 0;
				
				if (job.isUserJob() && job.getGroupJobId() == null) {
					if (job instanceof ZalmeRioQueueGroupJob) {
						int count = ((ZalmeRioQueueGroupJob)job).getJobsCount();
						if (count > 1) {
							userJobsGroupCount--;	
						} else {
							userJobsCount--;
						}
					} else {
						userJobsCount--;
					}					
					
				}
				
				
				String host = job.getHost();
				if (host != null) {
					ZalmeRioJobManagmentHost hostMng = (ZalmeRioJobManagmentHost) hostsMap.get(host);
					if (hostMng != null) {
						hostMng.removeJobFromWorking(job);
					}
				}
				String mngGroups = job.getMngGroups();
				if (mngGroups != null && mngGroups.length() > 0) {
					// Uses the map for the worker the job ran on, which is the same map addJobs
					// charged when it dispatched the job.
					HashMap map = getGroupResourcesMapByWorker(job.getWorkerId());
					ZalmeRioJobManagmentGroup groupMng = (ZalmeRioJobManagmentGroup) map.get(mngGroups);
					if (groupMng != null) {
						groupMng.removeJobFromWorking(job);
					}
				}
				
				// Released capacity can make jobs that were skipped before eligible again, so
				// every bucket must be scanned afresh.
				if (userJobs != null) {
					userJobs.clearNothingToDo();	
				}
				if (storeCollectionJobs != null) {
					storeCollectionJobs.clearNothingToDo();	
				}
				
				if (prioritiesList != null) {
					for (int i = 0; i < prioritiesList.length; i++) {
						prioritiesList[i].clearNothingToDo();
					}
				}
				
				ZalmeRioJobStatistics statistics = job.getStatistics();
				if (statistics != null) {
					if (statistics.getJobTime() == -1) {
						statistics.setJobTime(System.currentTimeMillis() - statistics.getJobStartTime());	
					}
				}
				
				String groupJobId = job.getGroupJobId();
				if (groupJobId != null) {
					ZalmeRioQueueGroupJob groupJob = (ZalmeRioQueueGroupJob) groupsMap.get(groupJobId);
					if (groupJob != null) {						
						// Once its children are done, a canceled, ignored or standalone group is
						// forgotten; any other group is queued again through groupJobsList so
						// addJobs can hand out the group job itself.
						if (groupJob.readyForRunning()) {
							
							if (groupJob.isCanceled()) {
								groupsMap.remove(groupJobId);
							} else {
								ZalmeRioJobGroupStatistics statisticsGroup = (ZalmeRioJobGroupStatistics) groupJob.getStatistics();
								if (statisticsGroup != null) {
									if(statisticsGroup.getJobsTime() == -1) {
										statisticsGroup.setJobsTime(System.currentTimeMillis() - statisticsGroup.getJobStartTime());
									}							
								}
								
								if (groupJob.getJobState() == ZalmeRioQueueJob.STARTED_GROUP_JOBS_STATE) {
									groupJob.setJobState(ZalmeRioQueueJob.FINISH_GROUP_JOBS_STATE);
								}
							
								if (groupJob.isIgnored() || groupJob.isStandAlone()) {
									groupsMap.remove(groupJobId);
								} else {
									PrioirtyJobs p = getPriorityJobs(groupJob.getPriority());
									if (p != null) {
										LinkedList jobsLevelsList = p.groupJobsList;
										if (jobsLevelsList != null ) { 
											jobsLevelsList.add(groupJob);
											groupsMap.remove(groupJobId);
											doNotify = true;
										}
									}
								}
							}
						} 
					}						
				} else if (job instanceof ZalmeRioQueueGroupJob) {
					if (job.isCanceled()) {
						ZalmeRioQueueGroupJob gJob = (ZalmeRioQueueGroupJob) job;
						if (gJob.isStandAlone()) {
							groupsMap.remove(job.getJobId());
						}	
					}
				}
				
				if (doNotify) {
					notifyAll();
				}			
			}
			
			if (statisticsManager != null) {
				statisticsManager.updateStatistics(job);
			}
		} else {
			ZalmeRioJobStatistics statistics = job.getStatistics();
			if (statistics != null) {
				if (statistics.getJobStartTime() < 0) {
					if (job.isJobStarted()) {
						statistics.setJobStartTime(System.currentTimeMillis());
					}	
				}
				
			}			
		}	
	}
	

	@Override
	public List getManagmentJobs() {
		ArrayList list = new ArrayList();
		synchronized (this) {
			Iterator iterator = groupsMap.values().iterator();
			while (iterator.hasNext()) {
				ZalmeRioQueueGroupJob groupJob = (ZalmeRioQueueGroupJob) iterator.next();
				ZalmeRioQueueGroupJob cloneJob  = groupJob.cloneNotCompleted();
				if (cloneJob != null) {
					list.add(cloneJob);
				} else {
					list.add(groupJob);	
				}
			}
		
			iterator = jobsMap.values().iterator();
			while (iterator.hasNext()) {
				ZalmeRioQueueJob job = (ZalmeRioQueueJob) iterator.next();
				String groupId = job.getGroupJobId(); 
				if (groupId == null || groupId.length() == 0) {
					if (job instanceof ZalmeRioQueueGroupJob) {
						if (groupsMap.containsKey(job.getJobId())) {
							continue;
						}
					}					
					try {
						ZalmeRioQueueJob cloneJob  = (ZalmeRioQueueJob) job.clone();
						if (cloneJob != null) {
							list.add(cloneJob);
						} else {
							list.add(job);	
						}
					} catch (Exception e) {
						log.error("Failed to clone job "  + job, e);
						list.add(job);
					}					
				}
			}
		}
		
		if (list.size() > 1) {
			Collections.sort(list, new Comparator() {
				@Override
				public int compare(Object arg0, Object arg1) {
					ZalmeRioQueueJob job0 = (ZalmeRioQueueJob) arg0;
					ZalmeRioQueueJob job1 = (ZalmeRioQueueJob) arg1;
					// Subtracts in reverse order, so newer jobs come first: created times 200 and
					// 100 list the 200 job first.
					long diff = job1.getCreatedTime() - job0.getCreatedTime();
					return (diff > 0) ? 1 : (diff < 0) ? -1 : 0; 
				}
			});
		}
		
		return list;
	}
	
	@Override
	public int getWorkingJobsCount() {
		return workingJobsMap.size();
	}
	
	protected boolean isLocalWorker(String workerId) {
		return ZalmeRioJobExecutersUnit.isLocalWorker(workerId);
	}

	/**
	 * Only add-worker and remove-worker requests act; any other request gets an empty response.
	 */
	@Override
	public ZalmeRioJobsQueueAdminResponse doAdminRequest(ZalmeRioJobsQueueAdminRequest request) {
		ZalmeRioJobsQueueAdminResponse response = new ZalmeRioJobsQueueAdminResponse();
		if (request instanceof ZalmeRioJobsAddWorkerRequest) {
			addWorker((ZalmeRioJobsAddWorkerRequest) request);	
		} else if (request instanceof ZalmeRioJobsRemoveWorkerRequest) {
			removeWorker((ZalmeRioJobsRemoveWorkerRequest) request);
		}	
		
		return response;
	}
	
	/**
	 * A registered remote worker gets its own map; a null, empty, local or unknown worker id falls
	 * back to the local map.
	 */
	protected HashMap getGroupResourcesMapByWorker(String workerId) {
		HashMap result = groupsResourcesMap;
		if (workerId != null && workerId.length() > 0) {
			WorkerJobInfo info = getWorkerJobInfo(workerId);
			if (info != null) {
				result = info.groupsResourcesMap;	
			}			
		}
		return result;
	}
	
	/**
	 * Linear search over workers; local ids and unknown ids both return null.
	 */
	protected WorkerJobInfo getWorkerJobInfo(String workerId) {
		if (workerId != null && workerId.length() > 0) {
			if (!isLocalWorker(workerId)) {
				for (int i = 0; i < workers.length; i++) {
					if (workerId.equals(workers[i].id)) {
						return workers[i];
					}
				}
			}
			
		}
		
		return null;
	}
		
	/**
	 * Appends by copying into an array one longer; local worker ids are ignored, and the same id
	 * added twice gives two entries, of which lookups find the first.
	 */
	public synchronized boolean addWorker(ZalmeRioJobsAddWorkerRequest request) {
		String workerId = request.getWorkerId();
		if (!isLocalWorker(workerId)) {
			WorkerJobInfo workerInfo = new WorkerJobInfo(workerId);
			WorkerJobInfo[] tmp = new WorkerJobInfo[workers.length + 1];
			if (workers.length > 0) {
				System.arraycopy(workers, 0, tmp, 0, workers.length);
			}
			tmp[tmp.length-1] = workerInfo;
			
			workers = tmp;
		}
		
		return true;
	}
	
	/**
	 * Drops the worker and puts its waiting and working jobs back at the head of their buckets.
	 * Working jobs that have not completed are forced to state 2, so addJobs hands them out again
	 * without capacity checks. The flags are then cleared and waiters woken.
	 */
	public synchronized boolean removeWorker(ZalmeRioJobsRemoveWorkerRequest request) {
		String workerId = request.getWorkerId();
		if (!isLocalWorker(workerId)) {
			int index = -1;
			for (int i = 0; i <  workers.length; i++) {
				if (workers[i].id.equals(workerId)) {
					index = i;
					break;
				}
			}
			
			if (index >= 0) {
				// Example: removing index 1 of 4 copies entry 0, then entries 2 and 3 into slots 1
				// and 2, since tmp.length - index is 3 - 1 = 2.
				WorkerJobInfo[] tmp = new WorkerJobInfo[workers.length - 1];
				if (index > 0) {
					System.arraycopy(workers, 0, tmp, 0, index);
				}	
				
				if (index < (workers.length - 1)) {
					System.arraycopy(workers, index + 1, tmp, index, tmp.length - index);
				}					
				
				workers = tmp;
			}		
			
			boolean doNotify = false;
			
			List waitingJobs = request.getWaitingJobs();
			if (waitingJobs != null) {
				for (int i = 0; i < waitingJobs.size(); i++) {
					doNotify = true;
					ZalmeRioQueueJob job = (ZalmeRioQueueJob) waitingJobs.get(i);
					try {
						if (!job.isJobCompleted()) {
							reAddJob(job, false);
						}						
					} catch (Exception e) {
						log.error("Failed to readd job " + job, e);
					}
				}
			}
			
			List workingJobs = request.getWorkingJobs();
			if (workingJobs != null) {
				for (int i = 0; i < workingJobs.size(); i++) {
					doNotify = true;
					ZalmeRioQueueJob job = (ZalmeRioQueueJob) workingJobs.get(i);
					if (!job.isJobCompleted()) {
						job.setJobState(2);
						try {
							reAddJob(job, false);
						} catch (Exception e) {
							log.error("Failed to readd job " + job, e);
						}
					}
				}
			}
			
			if (prioritiesList != null) {
				for (int i = 0; i < prioritiesList.length; i++) {
					prioritiesList[i].clearNothingToDo();					
				}	
				if (userJobs != null) {
					userJobs.clearNothingToDo();	
				}
				if (storeCollectionJobs != null) {
					storeCollectionJobs.clearNothingToDo();
				}				
			}
			
			if (doNotify) {
				notifyAll();
			}
		}
				
		return true;
	}
	
	@Override
	public void dispose() throws Exception {		
		super.dispose();
		synchronized (this) {			
			notifyAll();			
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Job id to last seen status message and the time it changed; rebuilt on each pass, so jobs no
	 * longer tracked drop out.
	 */
	protected HashMap<String, WorkingJobStatus> workingStatusMap = new HashMap<String, WorkingJobStatus>();
	
	/**
	 * The first call only records the time, and later calls return early until a third of the
	 * check interval has passed since then (default 300000 ms, so 100000 ms). Working jobs are
	 * copied under the lock and examined without it. Jobs running longer than the interval whose
	 * type is in the stop list are stopped when their status message stays unchanged too long.
	 */
	public void checkForMaintenance() {
		if (statisticsManager != null) {
			statisticsManager.checkForMaintenance();
		}
		
		long now = System.currentTimeMillis();
		long timeToCheck = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("jobs.maintenance.checkForUpdate", 5 * 60 * 1000);
		long updateFromLastCheck = timeToCheck/3;
		if (lastCheckingWorkingStatus == -1) {
			lastCheckingWorkingStatus = System.currentTimeMillis();
			return;
		}
			
		if ((now - lastCheckingWorkingStatus) < updateFromLastCheck) {
			return;
		}		
		
		ArrayList<ZalmeRioQueueJob> list = new ArrayList<ZalmeRioQueueJob>();
		synchronized (this) {
			list.addAll(workingJobsMap.values());
		}
		long maxTimeNotChanged = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("jobs.statistics.notUpdateMaxTime", 1 * 60 * 60 * 1000);
		long maxTimeForProcess = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("jobs.statistics.maxTimeForProcess", -1);
		String cancelJobsTypes = Configuration.getInstance().getPropertiesManager().getProperty("jobs.statistics.stopJobsTypes", "");
		
		HashMap<String, WorkingJobStatus> newWorkingStatusMap = new HashMap<String, WorkingJobStatus>();
		if (!list.isEmpty()) {
			HashSet<String> cancelJobsTypesSet = new HashSet<String>();
			if (cancelJobsTypes != null && cancelJobsTypes.length() > 0) {
				// The stop list is a comma-separated list of job types matched exactly, with no
				// trimming, so a type only matches if written without spaces.
				String[] types = cancelJobsTypes.split(",");
				if (types != null) {
					for (String t : types) {
						cancelJobsTypesSet.add(t);
					}	
				}
			}
					
			for (ZalmeRioQueueJob job : list) {
				ZalmeRioJobStatistics stat = job.getCurrentStatistics();
				if (stat != null && stat.getCurrentWorkingTime() > timeToCheck) {
					WorkingJobStatus workingStatus = workingStatusMap.get(job.getJobId());
					if (workingStatus == null) {
						workingStatus = new WorkingJobStatus();
						workingStatus.job = job;
					}
					
					JobStatus status = job.getJobStatus();
					if (status != null && (job.getJobType() != null && cancelJobsTypesSet.contains(job.getJobType()))) {
						String newStatusMessage = status.getCurrentStatus();
						// A new non-null message that differs from the stored one, or a first null
						// message, restarts the timer; example: the same message kept for 61
						// minutes under the default one-hour limit stops the job as NO_UPDATE.
						if ((newStatusMessage != workingStatus.statusMessage  
								&& newStatusMessage != null 
								&& !newStatusMessage.equals(workingStatus.statusMessage))
							|| (newStatusMessage == null && workingStatus.lastStausChanged == -1)) {
							workingStatus.statusMessage = newStatusMessage;
							workingStatus.lastStausChanged = now;							
						} else {
							if (workingStatus.lastStausChanged != -1) {
								long diff = now - workingStatus.lastStausChanged;
								if (diff > maxTimeNotChanged) {
									job.stopJob(ZalmeRioQueueJob.Reason.NO_UPDATE);
									// Stopped jobs are not carried into the new map.
									continue;
								} else if (maxTimeForProcess > 0 && diff > maxTimeForProcess) {
									job.stopJob(ZalmeRioQueueJob.Reason.LONG_EXECUTION);
									continue;
								}								
							}
						}
												
					}
					
					// Every job past the check interval is tracked, even when its type is not in
					// the stop list and its status is never compared.
					newWorkingStatusMap.put(job.getJobId(), workingStatus);
				}
			}
		}
		
		workingStatusMap = newWorkingStatusMap;
	}
	
	/**
	 * Last status message seen for one working job and the time it last changed, with -1 meaning
	 * no change has been recorded yet.
	 */
	static class WorkingJobStatus {
		String statusMessage = null;
		long lastStausChanged = -1;
		ZalmeRioQueueJob job = null;		
	}

	public ZalmeRioJobStatisticsManager getStatisticsManager() {
		return statisticsManager;
	}
	
	/**
	 * Stays -1 until the first maintenance call stores the time.
	 */
	protected long lastCheckingWorkingStatus = -1;
}
