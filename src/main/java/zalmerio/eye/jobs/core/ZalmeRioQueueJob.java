/*
 * Models one queued job: a job id built from a time and a counter shared by all instances, a
 * details object that supplies names and type, and integer codes for job state and queue state.
 * Every state change goes through setJobState. It notifies listeners, then runs completion cleanup
 * for final states, then decides on auditing, and finally records the change time. The stop,
 * suspend and resume requests lock the job's monitor and choose the next state from the current
 * one. Two configuration flags, read once when the class loads, decide whether ignored jobs are
 * audited.
 */
package zalmerio.eye.jobs.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.entities.ZalmerioUser;

public class ZalmeRioQueueJob implements Serializable, Cloneable {

	private static final long serialVersionUID = 3882845255185585260L;

	protected static final Logger log = Logger.getLogger(ZalmeRioQueueJob.class);
	
	/**
	 * Read once at class initialisation. Together with the next flag, isNeedToAudit uses it to
	 * skip auditing of ignored jobs in large-scale mode.
	 */
	protected static boolean LARGE_SCALE_LOADED = Configuration.getInstance().isLargeScale();
	protected static boolean LARGE_SCALE_WRITE_IGNORE_JOBS_LOADED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.process.largeScale.writeAditIgnoreJobs",false);
	
	public static final String ID_ATT = "id";
	public static final String WORKER_ID_ATT = "workerId";
	public static final String GROUP_ID_ATT = "groupId";
	public static final String JOB_STATE_ATT = "jobState";
	public static final String QUEUE_STATE_ATT = "queueState";
	public static final String CREATED_TIME_ATT = "createdTime";
	public static final String CANCEL_REASON_ATT = "cancelReason";
	
	/**
	 * Only IGNORE, CANCEL and FINISH count as completed (see isStateCompleted). STOP is held by
	 * setJobState until one of those arrives.
	 */
	public static final int NO_JOB_STATE = 0;
	public static final int QUEUE_JOB_STATE = 1;
	public static final int WORKING_JOB_STATE = 2;
	public static final int INIT_JOB_STATE = 3;
	public static final int STARTED_JOB_STATE = 4;
	public static final int FINISH_JOB_STATE = 5;
	public static final int IGNORE_JOB_STATE = 6;
	public static final int CANCEL_JOB_STATE = 7;
	public static final int STOP_JOB_STATE = 8;
	public static final int STARTED_GROUP_JOBS_STATE = 9;
	public static final int FINISH_GROUP_JOBS_STATE = 10;
	public static final int WAIT_TO_START_JOB_STATE = 11;
	public static final int SUSPEND_JOB_STATE = 12;
	public static final int SUSPENDED_JOB_STATE = 13;
	public static final int RESUME_JOB_STATE = 14;
	
	
	/**
	 * getQueueStateString has no text for PREPARE_MANAGE_QUEUE_STATE, so that state prints as "2".
	 */
	public static final int NO_QUEUE_STATE = 0;
	public static final int INIT_QUEUE_STATE = 1;
	public static final int PREPARE_MANAGE_QUEUE_STATE = 2;
	public static final int MANAGE_QUEUE_STATE = 3;
	public static final int WORKING_QUEUE_STATE = 4;
	
	
	public static final String MONITOR_JOB_TYPE = "monitor";
	public static final String INDEXING_JOB_TYPE = "indexing";
	public static final String REPORT_JOB_TYPE = "report";
	public static final String COLLECTION_JOB_TYPE = "collection";
	public static final String DATA_STORE_COLLECTION_JOB_TYPE = "dataStoreCollection";
	public static final String DATA_STORE_MAINTENANCE_JOB_TYPE = "dataStoreMaintenance";
	public static final String DATA_STORE_ARCHIVING_JOB_TYPE = "dataStoreArchiving";
	public static final String DASHBOARD_JOB_TYPE = "dashboard";
	public static final String WIDGET_JOB_TYPE = "widget";
	public static final String SEARCH_CACHE_JOB_TYPE = "searchCache";
	public static final String SAVED_SEARCH_JOB_TYPE = "savedSearch";
	public static final String SEARCH_JOB_TYPE = "search";
	public static final String APP_JOB_TYPE = "app";
	public static final String ACCOUNT_JOB_TYPE = "account";
	
	public static final String RESTART_ZALMERIO_JOB_TYPE = "restartZalmeRio";
	public static final String SYNC_LOG_JOB_TYPE = "logsync";
	public static final String DATA_FORWARDING_JOB_TYPE = "dataForwarding";
	public static final String DATA_CONSUMER_JOB_TYPE = "dataConsumer";
	
	public static final int STORE_COLLECTION_JOB_LEVEL = 90;
	public static final int USER_JOB_LEVEL = 100;
	//job level:
	public static final int FAST_LEVEL = 0;
	public static final int MEDIUM_LEVEL = 1;
	public static final int HEAVY_LEVEL = 2;
	
	
	
	/**
	 * stopJob stores one of these in cancelReason. The no-argument stopJob uses NO_REASON.
	 */
	public enum Reason{ NO_REASON, LONG_EXECUTION, NO_UPDATE, OUT_OF_RESOURCE, USER_OPERATION, RESCHED_JOB }; 
	
	/**
	 * Shared by every instance in the JVM, so two jobs created in the same millisecond still get
	 * different id suffixes.
	 */
	protected static AtomicLong atomicLong = new AtomicLong(0);
	
	/**
	 * Transient fields are null after deserialization; callers must set them again. The listener
	 * list is re-created lazily in addZalmeRioJobStateListener.
	 */
	protected transient ZalmeRioQueueJobExecuter jobExecuter = null;
	protected transient ZalmeRioJobManagment jobManagment= null;
	protected transient ZalmerioUser user = null;
	
	/**
	 * Cleared by doCompleted, so no listener hears of changes made after the job completes.
	 */
	protected transient ArrayList jobStateListeners =  new ArrayList();
	
	protected ZalmeRioQueueJobDetails details = null;
	protected JobExecutionPolicy executionPolicy = null;
	
	
	protected ZalmeRioJobStatistics statistics = null;
	protected JobStatisticsPolicy statisticsPolicy = null;
	
	protected ZalmeRioJobExecutionInformation executinInformation = null;
	protected JobStatus jobStatus = null;
	
	protected String jobId = null;
	/**
	 * -1 means no level is set; isHeavyLevel then depends only on the statistics policy.
	 */
	protected int jobLevel = -1;
	protected int jobState = NO_JOB_STATE;
	protected int queueState = NO_QUEUE_STATE;
	protected long createdTime = -1;
	/**
	 * Refreshed at the end of every accepted setJobState call. A call dropped because the job is
	 * stopped leaves it unchanged.
	 */
	protected long stateChangeTime = -1;
	
	protected String workerId = null;
	protected Reason cancelReason = null;
	
	protected ZalmeRioJobResult result = null;
	protected String preferredWorkerId = null;
	
	protected int jobThreadsWeight = 0;
	
	/**
	 * The id takes its own reading of the clock before createdTime is set, so the time inside the
	 * id can differ slightly from createdTime. stateChangeTime starts equal to createdTime.
	 */
	public ZalmeRioQueueJob(){
		jobId = createNextJobId(); 
		createdTime = System.currentTimeMillis();
		stateChangeTime = createdTime;
	}

	public ZalmeRioQueueJob(ZalmeRioQueueJobDetails details){
		this();
		this.details = details;
	}
	


	public void init(){
		
	}
	
	/**
	 * Example: the counter goes from 41 to 42, giving "job_" + current millis + "_42". Subclasses
	 * can override getPrefixId to change only the prefix.
	 */
	protected String createNextJobId(){
		long cnt = atomicLong.incrementAndGet();
		return getPrefixId() + System.currentTimeMillis() +"_"+ cnt ;
	}

	protected String getPrefixId(){
		return "job_";
	}
	
	
	public ZalmeRioQueueJobExecuter getJobExecuter() {
		return jobExecuter;
	}

	public void setjobExecuter(ZalmeRioQueueJobExecuter jobExecuter) {
		this.jobExecuter = jobExecuter;
	}

	public ZalmeRioQueueJobDetails getDetails() {
		return details;
	}

	public void setDetails(ZalmeRioQueueJobDetails details) {
		this.details = details;
	}
	
	
	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public int getJobState() {
		return jobState;
	}
	
	public boolean isCanceled(){
		return getJobState() == CANCEL_JOB_STATE;
	}
	
	public boolean isStopped(){
		return getJobState() == STOP_JOB_STATE;
	}
	
	public boolean isIgnored(){
		return getJobState() == IGNORE_JOB_STATE;
	}

	
	public boolean isFinished(){
		return getJobState() == FINISH_JOB_STATE;
	}

	public String getHost() {
		return details == null ? null : details.getHost() ;
	}

	public boolean isJobCompleted(){
		return isStateCompleted(jobState);
	}
	
	/**
	 * STOP is not a completed state, so a stopped job still counts as unfinished until it reaches
	 * FINISH, IGNORE or CANCEL.
	 */
	protected boolean isStateCompleted(int jobState){
		return jobState == IGNORE_JOB_STATE  || jobState == CANCEL_JOB_STATE || jobState == FINISH_JOB_STATE ;
	}
	
	/**
	 * stopJob uses this to choose STOP for a running job and CANCEL for one that has not started.
	 */
	public boolean isJobStarted(){
		return jobState == INIT_JOB_STATE || jobState == STARTED_JOB_STATE ;
	}
	
	public boolean isJobCompletedOrSuspended(){
		return isStateCompleted(jobState) || jobState == SUSPENDED_JOB_STATE;
	}
	
	
	/**
	 * These three states are requests that the running side has yet to act on.
	 */
	public boolean isActionState(){
		return getJobState() == STOP_JOB_STATE || getJobState() == SUSPEND_JOB_STATE || getJobState() == RESUME_JOB_STATE;
	}
	
	
	/**
	 * Synchronized on the job, the same monitor that stopJob, suspendJob and resumeJob hold.
	 * Listeners and the audit write therefore run while the lock is held.
	 */
	public synchronized void setJobState(int jobState){
		// Once stopped, only a completed state is accepted. Example: STOP followed by SUSPEND is
		// dropped silently, while STOP followed by FINISH goes through.
		if(this.jobState == STOP_JOB_STATE && !isStateCompleted(jobState)){
			return;
		}
		
		int oldState = this.jobState;
		this.jobState = jobState;
		
		if(log.isDebugEnabled()){
			log.debug("Set job state to " + getJobStateString() + " for job - " + this );
		}
		// Listeners are notified before doCompleted clears them, so they still receive the event
		// that moves the job to its final state.
		fireStateChange(oldState,jobState);
		
		boolean isComplete = isJobCompleted();
		if(isComplete){
			doCompleted();
		}
		
		// Runs after completion cleanup, so the audit event sees the new state and a null result.
		checkForAudit();
		stateChangeTime = System.currentTimeMillis();
	}
	
	
	protected void checkForAudit(){
		if(isNeedToAudit()){
			doAudit();
		}
	}
	
	/**
	 * CANCEL is always audited. IGNORE is audited unless large-scale mode is on and the
	 * ignore-write flag is off. Example: largeScale true, flag false, state IGNORE gives no audit.
	 */
	protected boolean isNeedToAudit(){
		if(LARGE_SCALE_LOADED && !LARGE_SCALE_WRITE_IGNORE_JOBS_LOADED && jobState == IGNORE_JOB_STATE){
			return false;
		}
		return jobState == IGNORE_JOB_STATE  || jobState == CANCEL_JOB_STATE;
	}
	
	public void doAudit(){
		JobSystemAuditEvent auditEvent = new JobSystemAuditEvent(this);
		AuditManager.getInstance().write(auditEvent);
	}
	
	/**
	 * Writes the same kind of event as the no-argument form, carrying the given message as well.
	 * It can be called directly, outside the state logic.
	 */
	public void doAudit(String message){
		JobSystemAuditEvent auditEvent = new JobSystemAuditEvent(this,message);
		AuditManager.getInstance().write(auditEvent);
	}
	
	/**
	 * Runs for each accepted completed state. It drops the listeners, marks the shared status
	 * finished and discards the result, so getResult returns null afterwards.
	 */
	protected void doCompleted() {
		
		if(jobStateListeners != null){
			jobStateListeners.clear();
		}
		
		if(jobStatus != null){
			jobStatus.setFinish(true);
		}
		
		result = null;
	}

	

	public int getQueueState() {
		return queueState;
	}

	public void setQueueState(int queueState) {
		this.queueState = queueState;
	}
	
	/**
	 * This returns null when the details name no executer class. The created object must be a
	 * ZalmeRioQueueJobExecuter, or the cast fails.
	 */
	public ZalmeRioQueueJobExecuter createZalmeRioQueueJobExecuter(){
		// Builds a new instance by class name on each call, and never caches it in jobExecuter.
		if(hasJobExecuter()){
			String className = details.getExecuterClass();
			return (ZalmeRioQueueJobExecuter)ClassResourceManager.createObject(className);
		}
		
		return null;
	}
	
	public boolean hasJobExecuter(){
		// A null or empty class name both count as having no executer.
		return details != null && details.getExecuterClass() != null && details.getExecuterClass().length() > 0 ;
		
	}
	
	public String getQueueStateString(){
		switch(queueState){
			case NO_QUEUE_STATE:{ 
				return "No State";}
			case INIT_QUEUE_STATE:{ 
				return "Init State";}
			case MANAGE_QUEUE_STATE:{ 
				return "Manage State";}
			case WORKING_QUEUE_STATE:{ 
				return "Working State";}
			
		}
		
		// Codes without a case here, including PREPARE_MANAGE_QUEUE_STATE, are printed as their
		// number.
		return String.valueOf(queueState);
		
	}
	
	public String getJobStateString(){
		switch(jobState){
			case NO_JOB_STATE:{ 
				return "No Job State";}
			case QUEUE_JOB_STATE :{ 
				return "Queue Job State";}
			case WORKING_JOB_STATE :{ 
				return "Working Job State";}
			case INIT_JOB_STATE :{ 
				return "Init Job State";}
			case STARTED_JOB_STATE:{ 
				return "Start Job State";}
			case FINISH_JOB_STATE:{ 
				return "Finish Job State";}
			case IGNORE_JOB_STATE:{ 
				return "Ignore Job State";}
			case CANCEL_JOB_STATE:{ 
				return "Cancel Job State";}
			case STOP_JOB_STATE:{ 
				return "Stop Job State";}
			case STARTED_GROUP_JOBS_STATE:{ 
				return "Start Group Jobs State";}
			case FINISH_GROUP_JOBS_STATE:{ 
				return "Finish Group Jobs State";}
			case WAIT_TO_START_JOB_STATE:{ 
				return "Wait to Start Job State";}
			case SUSPEND_JOB_STATE:{ 
				return "Suspend Job State";}
			case SUSPENDED_JOB_STATE:{ 
				return "Job Suspended State";}
			case RESUME_JOB_STATE:{ 
				return "Resume Job State";}
			
		}
		
		// Unknown codes are printed as their number rather than failing.
		return String.valueOf(jobState);
		
	}
	
	@Override
	public String toString(){
		// The details text is appended directly after the cancelReason value. Details builds its
		// own buffer, so no comma separates the two parts.
		StringBuffer buffer = new StringBuffer();
		
		updateBasicString(buffer);
		
		if(details != null)
			buffer.append(details.toString());
		
		return buffer.toString();
	}
	
	/**
	 * Produces
	 * "id=...,groupId=...,workerId=...,queueState=...,jobState=...,createdTime=...,cancelReason=...",
	 * with null values written as empty.
	 */
	protected void updateBasicString(StringBuffer buffer){
		buffer.append(ID_ATT).append("=").append(getJobId());
		buffer.append(",").append(GROUP_ID_ATT).append("=").append(getGroupJobId() == null ? "" : getGroupJobId());
		buffer.append(",").append(WORKER_ID_ATT).append("=").append(getWorkerId() == null ? "" : getWorkerId());
		buffer.append(",").append(QUEUE_STATE_ATT).append("=").append(getQueueStateString());
		buffer.append(",").append(JOB_STATE_ATT).append("=").append(getJobStateString());
		buffer.append(",").append(CREATED_TIME_ATT).append("=").append(getCreatedTime());
		buffer.append(",").append(CANCEL_REASON_ATT).append("=").append(getCancelReason() == null ? "" : getCancelReason());
		
	}

	public String getDebugString(){
		return toString();
	}
	

	public int getJobLevel() {
		return jobLevel;
	}

	public void setJobLevel(int jobLevel) {
		this.jobLevel = jobLevel;
	}
	
	public String getJobKey() {
		return details == null ? null : details.getJobKey();
	}

	public ZalmeRioJobManagment getJobManagment() {
		return jobManagment;
	}

	public void setJobManagment(ZalmeRioJobManagment jobManagment) {
		this.jobManagment = jobManagment;
	}

	public JobExecutionPolicy getExecutionPolicy() {
		return executionPolicy;
	}

	public void setExecutionPolicy(JobExecutionPolicy executionPolicy) {
		this.executionPolicy = executionPolicy;
	}
	
	public void addZalmeRioJobStateListener( ZalmeRioJobStateListener listener){
		if(jobStateListeners == null){
			jobStateListeners = new ArrayList();
		}
		jobStateListeners.add(listener);
	}
	
	public void removeZalmeRioJobStateListener( ZalmeRioJobStateListener listener){
		if(jobStateListeners != null ){ 
			jobStateListeners.remove(listener);
		}
	}
	
	/**
	 * One event object goes to all listeners in list order. A null list, as after deserialization
	 * with no listener added, notifies nobody.
	 */
	public void fireStateChange(int oldState, int newState){
		ZalmeRioJobStateEvent event = new  ZalmeRioJobStateEvent(this, oldState, newState);
		for(int i=0; jobStateListeners != null && i<jobStateListeners.size(); i++){
			ZalmeRioJobStateListener listener = (ZalmeRioJobStateListener)jobStateListeners.get(i);
			listener.stateChanged(event);
		}
	}
	
	public String getJobType() {
		return details == null ? null : details.getJobType();
	}

	public String getGroupJobId() {
		return details == null ? null : details.getGroupJobId();
	}
	
	public String getJobName() {
		return details == null ? null : details.getJobName();
	}
	
	
	
	public String getShortJobName() {
		return details == null ? null : details.getShortJobName();
	}
	
	/**
	 * Creates statistics on first use. getCurrentStatistics instead returns null until something
	 * has created them.
	 */
	public ZalmeRioJobStatistics getStatistics() {
		if(statistics == null){
			createStatistics();
		}
		
		return statistics;
	}
	
	public ZalmeRioJobStatistics getCurrentStatistics() {
		return statistics;
	}


	public void setStatistics(ZalmeRioJobStatistics statistics) {
		this.statistics = statistics;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
	
	public JobStatisticsPolicy getStatisticsPolicy() {
		return statisticsPolicy;
	}

	public void setStatisticsPolicy(JobStatisticsPolicy statisticsPolicy) {
		this.statisticsPolicy = statisticsPolicy;
	}
	
	public int getPriority(){
		// With no execution policy, the priority defaults to 2.
		return executionPolicy == null ? 2 : executionPolicy.getPriority();
	}

	
	public ZalmerioUser getUser() {
		return user;
	}

	public void setUser(ZalmerioUser user) {
		this.user = user;
	}

	public void createStatistics(){
		if(statistics == null){
			statistics = new ZalmeRioJobStatistics();
		}
	}

	/**
	 * Object.clone is shallow: the copy keeps the same jobId and shares details, policies, status
	 * and, in the same JVM, the listener list.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * Gives the same text as toString.
	 */
	public String getSupportTextInfo() {
		StringBuffer buffer = new StringBuffer();
		
		updateBasicString(buffer);
		
		if(details != null)
			buffer.append(details.toString());
		
		return buffer.toString();
	}

	public ZalmeRioJobExecutionInformation getExecutinInformation() {
		// Created lazily, so the getter never returns null. The setter can still store null, and
		// the next get then replaces it.
		if(executinInformation == null){
			executinInformation = new ZalmeRioJobExecutionInformation();
		}
		return executinInformation;
	}

	public void setExecutinInformation(ZalmeRioJobExecutionInformation executinInformation) {
		this.executinInformation = executinInformation;
	}

	public JobStatus getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}
	
	
	public String getJobCurrentStatus(){
		JobStatus status = getJobStatus();
		return status != null ? status.getCurrentStatus() : null;
	}

	public void stopJob() {
		stopJob(Reason.NO_REASON);
	}
	
	/**
	 * The reason is recorded before the state checks, so even an already completed job gets its
	 * reason overwritten. A null reason keeps the old one.
	 */
	public void stopJob(Reason reason) {
		synchronized(this){
			
			if(reason != null){
				setCancelReason(reason);
			}
			// A started job becomes STOP, which setJobState holds until it completes. An
			// unstarted, unfinished job becomes CANCEL at once, which completes it and is audited.
			// A completed job is left unchanged.
			if(isJobStarted()){
				setJobState(STOP_JOB_STATE);
			}else if(!isJobCompleted()){
				setJobState(CANCEL_JOB_STATE);
			}
		}
	}
	
	/**
	 * Returns false only for completed or stopped jobs. Only STARTED becomes SUSPEND. Any other
	 * state goes through stopJob and still returns true. Example: QUEUE becomes CANCEL, INIT
	 * becomes STOP, and SUSPEND or SUSPENDED falls through to CANCEL.
	 */
	public boolean suspendJob() {
		synchronized(this){
			
			if(isJobCompleted() || isStopped()){
				return false;
			}
			
			if(getJobState() == STARTED_JOB_STATE){
				setJobState(SUSPEND_JOB_STATE);
			}else{
				stopJob();
			}
			
			return true;
		}	
	}
	
	/**
	 * Only a job that reached SUSPENDED can move to RESUME. A pending SUSPEND request returns
	 * false.
	 */
	public boolean resumeJob(){
		synchronized(this){
			if(getJobState() == SUSPENDED_JOB_STATE){
				setJobState(RESUME_JOB_STATE);
				return true;
			}else{
				return false;
			}
		}
		
	}
	
	public boolean isUserJob(){
		// With no policy the job is never a user job. The same rule applies to
		// isStoreCollectionJob below.
		return executionPolicy == null ? false : executionPolicy.getPriority() == JobExecutionPolicy.USER_PRIORITY;
	}
	
	public boolean isStoreCollectionJob(){
		return executionPolicy == null ? false : executionPolicy.getPriority() == JobExecutionPolicy.STORE_COLLECTION_PRIORITY;
	}
	
	public String getWorkerId() {
		return workerId;
	}

	public void setWorkerId(String workerId) {
		this.workerId = workerId;
	}
	
	public String getMngGroups(){
		return details ==null ? null : details.getJobMngGroups() ;
	}

	public void setMngGroups(String groups){
		if(details != null){
			details.setJobMngGroups(groups);
		}
	}

	
	public boolean isHeavyLevel() {
		// Heavy when either the job's own level or the statistics policy's time level equals
		// HEAVY_LEVEL.
		return jobLevel == HEAVY_LEVEL || (statisticsPolicy != null && statisticsPolicy.getJobTimeLevel() == HEAVY_LEVEL);
	}

	public Reason getCancelReason() {
		return cancelReason;
	}

	public void setCancelReason(Reason cancelReason) {
		this.cancelReason = cancelReason;
	}
	
	public ZalmeRioJobResult getResult() {
		return result;
	}

	public void setResult(ZalmeRioJobResult result) {
		this.result = result;
	}

	
	public void updateFromSerialiaze(){
		// details is non-null inside the branch because getJobType returns null when details is
		// null. Each recognised type is written back as the class constant, which equals the
		// stored value. Types not listed, such as report, search or savedSearch, are left as they
		// are.
		String type = this.getJobType();
		if(type != null && type.length() > 0){
			if(type.equals(MONITOR_JOB_TYPE)){
				details.setJobType(MONITOR_JOB_TYPE);
			}else if(type.equals(SYNC_LOG_JOB_TYPE)){
				details.setJobType(SYNC_LOG_JOB_TYPE);
			}else if(type.equals(INDEXING_JOB_TYPE)){
				details.setJobType(INDEXING_JOB_TYPE);
			}else if(type.equals(DATA_FORWARDING_JOB_TYPE)){
				details.setJobType(DATA_FORWARDING_JOB_TYPE);
			}else if(type.equals(DASHBOARD_JOB_TYPE)){
				details.setJobType(DASHBOARD_JOB_TYPE);
			}else if(type.equals(WIDGET_JOB_TYPE)){
				details.setJobType(WIDGET_JOB_TYPE);
			}else if(type.equals(SEARCH_CACHE_JOB_TYPE)){
				details.setJobType(SEARCH_CACHE_JOB_TYPE);
			}else if(type.equals(DATA_STORE_COLLECTION_JOB_TYPE)){
				details.setJobType(DATA_STORE_COLLECTION_JOB_TYPE);
			}else if(type.equals(DATA_STORE_MAINTENANCE_JOB_TYPE)){
				details.setJobType(DATA_STORE_MAINTENANCE_JOB_TYPE);
			}else if(type.equals(DATA_STORE_ARCHIVING_JOB_TYPE)){
				details.setJobType(DATA_STORE_ARCHIVING_JOB_TYPE);
			}else if(type.equals(COLLECTION_JOB_TYPE)){
				details.setJobType(COLLECTION_JOB_TYPE);
			}else if(type.equals(APP_JOB_TYPE)){
				details.setJobType(APP_JOB_TYPE);
			}else if(type.equals(ACCOUNT_JOB_TYPE)){
				details.setJobType(ACCOUNT_JOB_TYPE);
			}else if(type.equals(DATA_CONSUMER_JOB_TYPE)){
				details.setJobType(DATA_CONSUMER_JOB_TYPE);
			}
			
		}
	}

	public String getPreferredWorkerId() {
		return preferredWorkerId;
	}

	public void setPreferredWorkerId(String preferredWorkerId) {
		this.preferredWorkerId = preferredWorkerId;
	}

	public int getJobThreadsWeight() {
		return jobThreadsWeight;
	}

	public void setJobThreadsWeight(int jobThreadsWeight) {
		this.jobThreadsWeight = jobThreadsWeight;
	}

}
