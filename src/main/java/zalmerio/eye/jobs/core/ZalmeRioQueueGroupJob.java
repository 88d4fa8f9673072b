/*
 * Models a job made of child jobs and tracks their progress by listening to each child's state
 * changes. The serialized child list is the source; three transient maps keyed by job id
 * (uncompleted, started, completed) are built lazily from it by updateJobsMap and then kept
 * current by stateChanged. readyForRunning turns true once no uncompleted child remains. Children
 * can also be reordered to interleave hosts, cloned without completed children, stopped together,
 * or turned into a plain job copy.
 */
package zalmerio.eye.jobs.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import zalmerio.eye.common.JobStatus;

public class ZalmeRioQueueGroupJob extends ZalmeRioQueueJob implements ZalmeRioJobStateListener {

	private static final long serialVersionUID = 5653030135978745094L;
	public static final String JOBS_COUNT_ATT = "jobsCount";
	public static final String WORKING_COUNT_ATT = "workingCount";

	/**
	 * Ordered child jobs; the only child data that is serialized, since the maps below are
	 * transient and are rebuilt from this list.
	 */
	protected ArrayList jobsList = new ArrayList();
	/**
	 * startedMap holds the started subset of the uncompleted children; like the other maps it is
	 * null until updateJobsMap runs, for example after deserialization.
	 */
	protected transient HashMap startedMap;
	/**
	 * Volatile and assigned last in updateJobsMap, so a non-null value seen without locking means
	 * the other two maps are already set.
	 */
	protected transient volatile HashMap jobsMap = null;
	protected transient HashMap completedMap = null;
	protected boolean jobsStarted = false;
	protected boolean isStandAlone = false;

	public ZalmeRioQueueGroupJob() {

	}
	
	public ZalmeRioQueueGroupJob(ZalmeRioQueueJobDetails details){
		super(details);
	}
	


	protected String getPrefixId() {
		return "multijob_";
	}

	/**
	 * Double-checked lazy build: the maps are filled as locals and jobsMap is published last, so
	 * callers that test jobsMap outside the lock never see it half built. A completed child goes
	 * only into completedMap; an uncompleted one goes into jobsMap, and also into startedMap when
	 * its state code is 2 or it reports itself started.
	 */
	protected HashMap updateJobsMap() {
		if (jobsMap == null) {
			synchronized (this) {
				if (jobsMap == null) {
					HashMap jobsMap = new HashMap();
					HashMap completedMap = new HashMap();
					HashMap startedMap = new HashMap();
					for (int i = 0; i < jobsList.size(); i++) {
						ZalmeRioQueueJob job = (ZalmeRioQueueJob) jobsList.get(i);
						if (job.isJobCompleted()) {
							completedMap.put(job.getJobId(), job);
						}else{
							jobsMap.put(job.getJobId(), job);
							if (job.getJobState() == 2 || job.isJobStarted()){
								startedMap.put(job.getJobId(), job);
							}
						}
					}
					this.completedMap = completedMap;
					this.startedMap = startedMap;
					this.jobsMap = jobsMap;
				}
			}
		}
		return jobsMap;
	}

	/**
	 * Rebuilds the child list without ignored children and removes those children from whichever
	 * maps already exist, all under the same lock that stateChanged uses.
	 */
	public void removeIgnoreJobs(){
		synchronized (this) {
			ArrayList newJobsList = new ArrayList();
			for (int i = 0; i < jobsList.size(); i++) {
				ZalmeRioQueueJob job = (ZalmeRioQueueJob) jobsList.get(i);
				if (!job.isIgnored()){
					newJobsList.add(job);
				}else{
					if (jobsMap != null){
						jobsMap.remove(job.getJobId());
					}
					if (startedMap != null){
						startedMap.remove(job.getJobId());
					}
					if (completedMap != null){
						completedMap.remove(job.getJobId());
					}
				}
			}
			jobsList = newJobsList;
		}
	}
	
	/**
	 * The maps are built first so that jobsMap and startedMap exist before they are changed. A
	 * completed child moves from the working and started maps into completedMap; a child with
	 * state code 2 is added to startedMap; any other state leaves the maps as they are.
	 */
	public void stateChanged(ZalmeRioJobStateEvent event) {
		updateJobsMap();
		ZalmeRioQueueJob job = (ZalmeRioQueueJob) event.getSource();
		if (job.isJobCompleted()) {
			synchronized (this) {
				jobsMap.remove(job.getJobId());
				startedMap.remove(job.getJobId());
				if (completedMap == null){
					completedMap = new HashMap();
				}
				completedMap.put(job.getJobId(), job);
			}
		}else if (job.getJobState() == 2 ){
			synchronized (this) {
				startedMap.put(job.getJobId(), job);
			}
		};
	}

	/**
	 * True when no uncompleted child remains, so a group with no children is ready at once.
	 */
	public boolean readyForRunning() {
		updateJobsMap();
		return (jobsMap == null ? true :  jobsMap.isEmpty());
	}

	public boolean hasJobs() {
		updateJobsMap();
		return (jobsMap == null ? false : !jobsMap.isEmpty());
	}

	public ArrayList getJobsList() {
		return jobsList;
	}

	/**
	 * Besides replacing the list, this registers the group as a state listener on each child so
	 * that stateChanged hears their changes.
	 */
	public void setJobsList(ArrayList jobsList) {
		this.jobsList = jobsList;
		for (int i = 0; i < jobsList.size(); i++) {
			ZalmeRioQueueJob job = (ZalmeRioQueueJob) jobsList.get(i);
			job.addZalmeRioJobStateListener(this);
		}
	}

	public void addJob(ZalmeRioQueueJob job) {
		addJob(job,true);
	}
	
	/**
	 * Without the listener, the child still counts when the maps are first built, but its later
	 * state changes never reach stateChanged.
	 */
	public void addJob(ZalmeRioQueueJob job,boolean addListener) {
		jobsList.add(job);
		if (addListener) {
			job.addZalmeRioJobStateListener(this);
		}
	}

	/**
	 * Groups children by host, with a null host counted as localhost, sorts the host lists largest
	 * first, and then takes one job from each list in turn. Example: host A with a1,a2,a3 and host
	 * B with b1 gives a1,b1,a2,a3. With one host or none, the order stays unchanged.
	 */
	public void optimizeJobsByHosts() {
		ArrayList result = new ArrayList();
		ArrayList list = new ArrayList();
		HashMap map = new HashMap();
		for (int i = 0; i < jobsList.size(); i++) {
			ZalmeRioQueueJob job = (ZalmeRioQueueJob) jobsList.get(i);
			String host = job.getHost();
			if (host == null) {
				host = "localhost";
			}
			LinkedList hostList = (LinkedList) map.get(host);
			if (hostList == null) {
				hostList = new LinkedList();
				list.add(hostList);
				map.put(host, hostList);
			}
			hostList.add(job);
		}
		if (list.size() > 1) {
			Collections.sort(list, new Comparator() {

				// Returns the sign of size1 - size0, which puts larger host lists first.
				public int compare(Object arg0, Object arg1) {
					int size0 = ((List) arg0).size();
					int size1 = ((List) arg1).size();
					int diff = size1 - size0;
					return (diff > 0 ? 1 : (diff < 0 ? -1 : 0));
				}

			});
			int i = 0;
			LinkedList hostList = (LinkedList) list.get(0);
			// interleave the jobs of the hosts round-robin, hosts with more jobs first
			while (i > 0 || !hostList.isEmpty()) {
				// Going back to the first list on an empty one is correct because the lists are
				// sorted largest first: an empty list means every later list is empty too, and the
				// loop ends once the first list is empty.
				if (hostList.isEmpty()) {
					i = 0;
				} else {
					result.add(hostList.removeFirst());
					i++;
				}
				if (i >= list.size()) {
					i = 0;
				}
				hostList = (LinkedList) list.get(i);
			}
			setJobsList(result);
		}
	}

	/**
	 * After the base completion step, an ignored or cancelled group detaches itself from every
	 * child, so later child changes no longer reach it.
	 */
	protected void doCompleted() {
		super.doCompleted();
		if (jobState == IGNORE_JOB_STATE
				|| jobState == CANCEL_JOB_STATE) {
			for (int i = 0; i < jobsList.size(); i++) {
				ZalmeRioQueueJob job = (ZalmeRioQueueJob) jobsList.get(i);
				job.removeZalmeRioJobStateListener(this);
			}
		}
	}
	
	/**
	 * Besides the base cases, the group also audits when it enters the started-group-jobs or
	 * finish state.
	 */
	protected boolean isNeedToAudit(){
		return super.isNeedToAudit() || jobState == STARTED_GROUP_JOBS_STATE || jobState == FINISH_JOB_STATE;
	}

	public boolean isJobsStarted() {
		return jobsStarted;
	}

	public void setJobsStarted(boolean jobsStarted) {
		this.jobsStarted = jobsStarted;
	}
	
	
	/**
	 * Uses the group statistics type, created only when no statistics object exists yet.
	 */
	public void createStatistics(){
		if (statistics == null){
			statistics = new ZalmeRioJobGroupStatistics();
		}
	}
	
	/**
	 * Counts every child, completed ones included; getWorkingJobsCount counts only the uncompleted
	 * ones.
	 */
	public int getJobsCount(){
		return jobsList.size();
	}
	
	public int getWorkingJobsCount(){
		updateJobsMap();
		return jobsMap.size();
	}
	
	public Map getWorkingJobsMap(){
		updateJobsMap();
		return jobsMap;
	}
	
	public int getCompletedJobsCount(){
		updateJobsMap();
		return completedMap.size();
	}
	
	/**
	 * Reads the map without building it, so it returns 0 until the maps exist. The local copy
	 * stops a concurrent reset from nulling the field between the check and the size call.
	 */
	public int getSupportCompletedJobsCount(){
		HashMap comp = completedMap;
		return (comp == null ? 0 : comp.size());
	}

	/**
	 * Appends child counts after the base fields, e.g. ,jobsCount=5,workingCount=2.
	 */
	protected void updateBasicString(StringBuffer buffer){
		super.updateBasicString(buffer);
		updateJobsMap();
		buffer.append(",").append(JOBS_COUNT_ATT).append("=").append(jobsList.size()  == -1 ? "" : String.valueOf(jobsList.size()) );
		int workingSize = jobsMap.size();
		buffer.append(",").append(WORKING_COUNT_ATT).append("=").append(workingSize  == -1 ? "" : String.valueOf(workingSize) );
	}
	
	

	/**
	 * Copies the group with a shallow copy of the child list in which each uncompleted child is
	 * swapped for its clone, while completed children stay shared with the original. The copy's
	 * maps are cleared and then rebuilt from the copied list outside the lock. A Throwable is
	 * logged rather than thrown, and null comes back if the clone step itself fails.
	 */
	public ZalmeRioQueueGroupJob cloneNotCompleted(){
		ZalmeRioQueueGroupJob result = null;
		try {
			synchronized (this) {
				result = (ZalmeRioQueueGroupJob) super.clone();
				if (result != null){
					result.jobsList = (ArrayList) jobsList.clone();
					result.completedMap = null;
					result.jobsMap = null;
					result.startedMap = null;
					for (int i=0;i<jobsList.size();i++){
						ZalmeRioQueueJob job = (ZalmeRioQueueJob) jobsList.get(i);
						if (!job.isJobCompleted()){
							job = (ZalmeRioQueueJob) job.clone();
							if (job != null){
								result.jobsList.set(i,job);
							}
						}
					};
				}
			}
			if (result != null){
				result.updateJobsMap();
			}
		} catch (Throwable e) {
			log.error("Failed to clone group job",e);
		}
		return result;
	}

	/**
	 * Joins the group's own status with each uncompleted child's status, one per line, and skips
	 * null values. The map is iterated under the lock that stateChanged holds while it changes the
	 * map.
	 */
	@Override
	public String getJobCurrentStatus() {
		updateJobsMap();
		JobStatus status = getJobStatus();
		StringBuffer buffer = new StringBuffer();
		if (status != null){
			String stat = status.getCurrentStatus();
			if (stat != null){
				buffer.append(stat);
			}
		}
		synchronized (this) {
			Iterator iterator = jobsMap.values().iterator();
			while (iterator.hasNext()){
				ZalmeRioQueueJob job = (ZalmeRioQueueJob) iterator.next();
				String stat =job.getJobCurrentStatus();
				if (stat != null){
					if (buffer.length() > 0){
						buffer.append("\n");
					}
					buffer.append(stat);
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * The group state is set first, then every child in the list is stopped, completed ones
	 * included.
	 */
	public void stopJob(){
		setJobState(STOP_JOB_STATE);
		ArrayList jobs = getJobsList();
		for (int i=0;i<jobs.size();i++){
			ZalmeRioQueueJob job = (ZalmeRioQueueJob) jobs.get(i);
			job.stopJob();
		}
	}

	/**
	 * Same unbuilt-map rule as getSupportCompletedJobsCount: 0 until the maps exist.
	 */
	public int getStatedWorkingCount() {
		HashMap map = startedMap;
		return (map == null ? 0 : map.size());
	}
	
	/**
	 * Drops all children and maps; the next updateJobsMap builds empty maps, so readyForRunning
	 * then returns true.
	 */
	public void resetChildsJobs(){
		jobsList = new ArrayList();
		startedMap = null;
		jobsMap = null;
		completedMap = null;
	}
	
	/**
	 * A stand-alone group produces an ZalmeRioQueueMultiJobs that shares this group's child list.
	 * Otherwise a plain job is created with the same id, details and settings, but without the
	 * children.
	 */
	public ZalmeRioQueueJob createSimpleQueueJob(){
		ZalmeRioQueueJob queueJob = new ZalmeRioQueueJob();
		if (isStandAlone){
			queueJob = new ZalmeRioQueueMultiJobs();
		}
		queueJob.setJobId(getJobId());
		queueJob.setDetails(getDetails());
		queueJob.setJobLevel(getJobLevel());
		queueJob.setWorkerId(getWorkerId());
		queueJob.setExecutionPolicy(getExecutionPolicy());
		queueJob.setExecutinInformation(getExecutinInformation());
		if (queueJob instanceof ZalmeRioQueueMultiJobs){
			ZalmeRioQueueMultiJobs multiJobs = (ZalmeRioQueueMultiJobs) queueJob;
			multiJobs.setJobsList(getJobsList());
		}
		return queueJob;
	}

	public boolean isStandAlone() {
		return isStandAlone;
	}

	public void setStandAlone(boolean standAlone) {
		this.isStandAlone = standAlone;
	}


}
