/*
 * Builds the data store maintenance job, either as one job for all logs or, under dynamic
 * allocation, as a group of child jobs that each cover a share of the logs. createZalmeRioQueueJob
 * takes the split path only when dynamic allocation is on, no policy id list is set and divider is
 * not -1. On that path, initializeGroups splits each collection policy's non-listener logs into
 * chunks sized from divider. isListenerLog, called from that filter, gathers listener logs per
 * account into listenerAccIdToCpAndLog, and those are grouped per account, with host-sourced lists
 * split by splitByHostsDivider. Each group becomes one ZalmeRioLogsDivisionMaintenanceJobBuilder
 * child.
 */
package zalmerio.eye.jobs.builders;

import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioDataStoreMaintenanceCompletionFileCleanerExecuter;
import zalmerio.eye.jobs.executers.ZalmeRioDataStoreMaintenanceJobExecuter;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;

public class ZalmeRioDataStoreMaintenanceMultiJobBuilder extends ZalmeRioMultiJobBuilder {

	protected String collectionType = null;
	protected List<String> logCollectionPolicyIds = null;
	/**
	 * Number of parts the total log count is divided into for the split path. A value of -1 turns
	 * that path off.
	 */
	protected int divider = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("jobs.maintenance.logs.divider", 10);
	/**
	 * Size limit for host-split listener groups. A value of -1 turns host splitting off, -2 means
	 * use the computed group size, and zero or more is the log count after which a new host group
	 * starts.
	 */
	protected int splitByHostsDivider = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("jobs.maintenance.logs.splitHosts.divider", 100);

	/**
	 * Maps account id to policy key to listener log ids. It is filled only by isListenerLog and
	 * never cleared in this class, so a second split call on one builder still holds the entries
	 * of the first.
	 */
	private Map<String,Map<String,List<String>>> listenerAccIdToCpAndLog;


	public ZalmeRioDataStoreMaintenanceMultiJobBuilder() {
        setPriority(2); // low priority
        setMissFirePolicy(1);

        listenerAccIdToCpAndLog = new HashMap<String, Map<String,List<String>>>();
    }
	
	/**
	 * Create the job.
	 * 
	 * @return job to be queued and executed
	 */
	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
		boolean useJobAllocation = Configuration.getInstance().isDynamicAllocation();
		if (useJobAllocation && logCollectionPolicyIds == null
			&& divider != -1) {

			return createZalmeRioQueueJobWithLogsDivsion();
		}
		else {
			return createZalmeRioQueueJobWithoutLogsDivision();
		}
	}



	private ZalmeRioQueueJob createZalmeRioQueueJobWithLogsDivsion() throws Exception{
    	setPriority(2); // low priority
		// Groups are built first because each entry becomes exactly one child job.
		List<HashMap<String,List<String>>> groups = initializeGroups();
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("dataStoreMaintenance_Group", "dataStoreMaintenance", "Data Store Maintenance Group");
		ArrayList jobs = new ArrayList();
		// The group job itself runs the completion file cleaner executer, while each group's logs
		// are handed to a child builder.
		details.setExecuterClass(ZalmeRioDataStoreMaintenanceCompletionFileCleanerExecuter.class.getName());
		details.setGroupJobId(getGroupId());
		ZalmeRioQueueGroupJob multiJob = new ZalmeRioQueueGroupJob(details);
		String groupId = multiJob.getJobId();

		int count;
		if (groups != null){
			count = 0;
			for (HashMap<String,List<String>> group: groups){
				ZalmeRioLogsDivisionMaintenanceJobBuilder builder = new ZalmeRioLogsDivisionMaintenanceJobBuilder();
				builder.setLogsDivision(group);
				builder.setGroupId(groupId);
				builder.setUser(getUser());
				// Children are numbered from 1 in the order of the groups list.
				builder.setIndex(++count);
				ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
				if (job != null){
					jobs.add(job);
				}
			}
		}

		if (jobs.size() == 0) {
			// no maintenance needed
			return null;
		}
		multiJob.setJobsList(jobs);

		updateJobDefaults(multiJob);

		return multiJob;
    }



	/**
	 * initializes groups for maintenance job based on given divider.
	 * @return list of maps of collection policies to their maintenance logs
	 */
	private List<HashMap<String, List<String>>> initializeGroups() {
		Map<String, List<String>> collectionsToLogs = LogCollectionHelper.getLbmsByLogCollectionPolicies();
		List<HashMap<String,List<String>>> groups = new ArrayList<>();
		//Initialise number of logsToRun for Maintenance job from collectionsToLogs.
		long totalNumberOfLogs = collectionsToLogs.values().stream().mapToLong(l-> l.size()).sum();
		// Adding one keeps the size at least 1 when there are fewer logs than parts. For example,
		// 25 logs with divider 10 give 25/10+1 = 3, and 5 logs give 1. A divider of 0 throws
		// ArithmeticException here.
		int groupSize = (int) (totalNumberOfLogs / divider) + 1;
		// The -2 setting is overwritten in the field, so later calls on this builder keep the
		// first call's group size.
		if (splitByHostsDivider == -2){
			splitByHostsDivider = groupSize;
		}

		HashMap<String, List<String>> group = new HashMap<String, List<String>>();
		for (Map.Entry<String, List<String>> collectionPolicyToLogs : collectionsToLogs.entrySet()) {

			String collectionPolicyId = collectionPolicyToLogs.getKey();
			List<String> logsIds = collectionPolicyToLogs.getValue();

			// filter out listener logs and put them separately on groups
			AtomicInteger counter = new AtomicInteger();
			Collection<List<String>> chunks = logsIds.stream()
					.filter(l -> !isListenerLog(l, collectionPolicyId))
					.collect(Collectors.groupingBy(it -> counter.incrementAndGet() / groupSize)).
					values();
			for (List<String> chunk : chunks) {
				// Each chunk gets its own map holding only this policy's id, and a new map is
				// started for the next chunk.
				group.put(collectionPolicyId, chunk);
				groups.add(group);
				group = new HashMap<String, List<String>>();
			}
		}

		if (listenerAccIdToCpAndLog.size() >0){	
			//Aggregate listener logs.
			for (Map.Entry<String,Map<String,List<String>>> entry : listenerAccIdToCpAndLog.entrySet()){
				String accountId = entry.getKey();
				Map<String,List<String>> collectionPolToLogs = entry.getValue();
				// Host-split lists go into hostGroup maps, and all other lists of this account go
				// into one shared group map.
				HashMap<String, List<String>> hostGroup = null;
				int count = 0;
				group = new HashMap<String, List<String>>();
				for (Map.Entry<String,List<String>> singleCollectionToLogs : collectionPolToLogs.entrySet()) {
					String policyId = singleCollectionToLogs.getKey();
					
					//if can split by hosts then make it into a separate group
					if (splitByHostsDivider >= 0 && policyId.contains("*;*")){
						
						List<String> list = singleCollectionToLogs.getValue();
						if (hostGroup == null){
							hostGroup = new HashMap<String, List<String>>();
							// The map is added to groups when it is created, so entries put into
							// it later still end up in that group.
							groups.add(hostGroup);
						}
						hostGroup.put(accountId + "*;*" + policyId, list);

						count = count + list.size();
						// The limit is checked after adding, so a group can pass it. With limit
						// 100, lists of 60 and 50 both go into one group (count 110), and the next
						// list starts a new group.
						if (count > splitByHostsDivider){
							hostGroup = null;
							count = 0;
						}
					}
					//otherwise put to a common listeners group
					else{
						// Keys are prefixed with the account id and the *;* marker, so each entry
						// names both account and policy.
						group.put(accountId + "*;*" + policyId, singleCollectionToLogs.getValue());
					}
				}
				// An account whose lists all went to host groups adds no common group.
				if (!group.isEmpty() ){
					groups.add(group);
				}
			}
		}

		return groups;
	}



	/**
	 * Fill up the map used to divide maintenance jobs by list of collection policies for each account
	 * @param logId to check account for
	 * @param collectionPolicyId for given log
	 * @return true if the log is a listener log
	 */
	private boolean isListenerLog(String logId, String collectionPolicyId){
		// A null or empty account id marks the log as not a listener log, and it stays in its
		// policy chunk.
		String accId = ListenersManager.getInstance().getListenerAccountInfoId(logId);
		if (accId == null || accId.isEmpty()){
			return false;
		}
		else{
			//This is a listener
			Map<String,List<String>> cpToLogsForAcc = listenerAccIdToCpAndLog.get(accId);
			if (cpToLogsForAcc == null){
				cpToLogsForAcc = new HashMap<String, List<String>>();
				listenerAccIdToCpAndLog.put(accId, cpToLogsForAcc);
			}
			String key = collectionPolicyId;
			LogInfo logInfo = LogsManager.getInstance().getLogInfo(logId);

			//If host file sharing by hosts is on
			if (splitByHostsDivider != -1 && StringUtil.isNotEmpty(logInfo.getListenerLogSourceId()) && logInfo.getListenerLogSourceId().contains("hosts/")){

				key = key + "*;*" + logInfo.getListenerLogSourceId();
			}
			List<String> logIdsForPolicy = cpToLogsForAcc.get(key);
			if (logIdsForPolicy == null){
				logIdsForPolicy = new ArrayList<String>();
				cpToLogsForAcc.put(key, logIdsForPolicy);
			}
			logIdsForPolicy.add(logId);

		}
		// Returning true drops the log from the policy chunks, because it is now held in
		// listenerAccIdToCpAndLog.
		return true;
	}



	/**
	 * Builds a single job over the policy ids given to this builder, or over no stated policies
	 * when the list is null or empty. The completion file deletion flag is always set on this
	 * path.
	 */
	private ZalmeRioQueueJob createZalmeRioQueueJobWithoutLogsDivision(){
    	setPriority(2); // low priority
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("dataStoreMaintenance", "dataStoreMaintenance", "Data Store Maintenance");
		details.setExecuterClass(ZalmeRioDataStoreMaintenanceJobExecuter.class.getName());
		details.setGroupJobId(getGroupId());
		if (logCollectionPolicyIds !=null && logCollectionPolicyIds.size() > 0){
			details.setExtraData("logCollectionPolicyIds", logCollectionPolicyIds);
		}
		details.setExtraData("isMaintenanceCompletionFileShouldBeDeleted", true);

		ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);

		updateJobDefaults(job);
		return job;
    }

    /**
     * Maps a unit code to DateUtil.getStartTimeByStep with a step of second (2), minute (3), hour
     * (4), day (5) or week (6). Code 1 and any other code return time unchanged.
     */
    protected long getStartTimeByTimeUnit(long time, int timeUnit){
        if (timeUnit == 1){
            return time; // no changes to time
        }
        else if (timeUnit == 2){
            return DateUtil.getStartTimeByStep(time, DateUtil.SECOND);
        }
        else if (timeUnit == 3){
            return DateUtil.getStartTimeByStep(time, DateUtil.MINUTE);
        }
        else if (timeUnit == 4){
            return DateUtil.getStartTimeByStep(time, DateUtil.HOUR);
        }
        else if (timeUnit == 5){
            return DateUtil.getStartTimeByStep(time, DateUtil.DAY);
        }
        else if (timeUnit == 6){
            return DateUtil.getStartTimeByStep(time, DateUtil.WEEK);
        }
        else {
            return time; // no changes to time
        }
    }

    /**
     * Adding any id makes createZalmeRioQueueJob take the single-job path, because the split path
     * needs this list to be null. Setting an empty list through the setter has the same effect.
     */
    public void addLogCollectionPolicyId(String logCollectionPolicyId){
    	if (logCollectionPolicyIds == null){
    		logCollectionPolicyIds = new ArrayList<String>();
    	}
    	logCollectionPolicyIds.add(logCollectionPolicyId);
    }

    public String getCollectionType() {
        return collectionType;
    }

    public void setCollectionType(String collectionType) {
        this.collectionType = collectionType;
    }

	public List<String> getLogCollectionPolicyIds() {
		return logCollectionPolicyIds;
	}

	public void setLogCollectionPolicyIds(List<String> logCollectionPolicyIds) {
		this.logCollectionPolicyIds = logCollectionPolicyIds;
	}

}
