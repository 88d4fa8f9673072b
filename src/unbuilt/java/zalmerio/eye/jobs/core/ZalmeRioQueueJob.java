/*
 * Models one queued job as a state machine over integer job and queue states, with descriptive
 * data delegated to a ZalmeRioQueueJobDetails that most getters read through. setJobState is the
 * central path: it records the new state, notifies registered ZalmeRioJobStateListener objects,
 * runs completion cleanup for finish, ignore and cancel, then writes an audit event when the state
 * calls for one. stopJob, suspendJob and resumeJob lock the instance and map requests onto
 * setJobState, and once a job is stopped only a completed state can replace STOP. Executer,
 * management, user and listeners are transient, so a deserialized job has them as null until they
 * are set again.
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

public class ZalmeRioQueueJob implements  Serializable, Cloneable{


	/**
	 * Both flags are read from Configuration once, when the class loads; a later configuration
	 * change does not alter which ignored jobs isNeedToAudit reports.
	 */
	protected static boolean LARGE_SCALE_LOADED=Configuration.getInstance().isLargeScale();
	
	protected static boolean LARGE_SCALE_WRITE_IGNORE_JOBS_LOADED=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.process.largeScale.writeAditIgnoreJobs",false);
	
	
	private static final long serialVersionUID = 3882845255185585260L;

	protected static final Logger log = Logger.getLogger(ZalmeRioQueueJob.class);
	
	
	//Data keys
	public static final String ID_ATT = "id"; //string
	public static final String WORKER_ID_ATT = "workerId"; //string
	public static final String GROUP_ID_ATT = "groupId"; //string
	public static final String JOB_STATE_ATT = "jobState";//state
	public static final String QUEUE_STATE_ATT = "queueState";//state
	public static final String CREATED_TIME_ATT = "createdTime";//long
	public static final String CANCEL_REASON_ATT = "cancelReason";//String
	
	
	
	
	
	/**
	 * Job state codes; isStateCompleted treats FINISH (5), IGNORE (6) and CANCEL (7) as terminal,
	 * and getJobStateString maps each code to a label, falling back to the number itself.
	 */
	public static final int NO_JOB_STATE=0;
	public static final int QUEUE_JOB_STATE=1;
	public static final int WORKING_JOB_STATE=2;
	public static final int INIT_JOB_STATE=3;
	public static final int STARTED_JOB_STATE=4;
	
	
	public static final int FINISH_JOB_STATE=5;
	public static final int IGNORE_JOB_STATE=6;
	public static final int CANCEL_JOB_STATE=7;
	public static final int STOP_JOB_STATE=8;
	
	public static final int STARTED_GROUP_JOBS_STATE=9;
	public static final int FINISH_GROUP_JOBS_STATE=10;
	
	public static final int WAIT_TO_START_JOB_STATE=11;
	
	public static final int SUSPEND_JOB_STATE=12;
	
	public static final int SUSPENDED_JOB_STATE=13;
	public static final int RESUME_JOB_STATE=14;

	/**
	 * Queue state codes; getQueueStateString has no case for PREPARE_MANAGE_QUEUE_STATE, so it
	 * prints as "2".
	 */
	public static final int NO_QUEUE_STATE=0;
	public static final int INIT_QUEUE_STATE=1;
	public static final int PREPARE_MANAGE_QUEUE_STATE=2;
	public static final int MANAGE_QUEUE_STATE=3;
	public static final int WORKING_QUEUE_STATE=4;
	

	
	/**
	 * Stored as cancelReason by stopJob(Reason); stopJob() passes NO_REASON, which overwrites any
	 * reason set earlier.
	 */
	public enum Reason{NO_REASON,LONG_EXECUTION, NO_UPDATE,OUT_OF_RESOURCE,USER_OPERATION,RESCHED_JOB};
	
	
	
	public static final String MONITOR_JOB_TYPE="monitor";
	public static final String INDEXING_JOB_TYPE="indexing";
	public static final String REPORT_JOB_TYPE="report";
	public static final String COLLECTION_JOB_TYPE="collection";
	public static final String DATA_STORE_COLLECTION_JOB_TYPE="dataStoreCollection";
	public static final String DATA_STORE_MAINTENANCE_JOB_TYPE="dataStoreMaintenance";
	public static final String DATA_STORE_ARCHIVING_JOB_TYPE="dataStoreArchiving";
	public static final String DASHBOARD_JOB_TYPE="dashboard";
	public static final String WIDGET_JOB_TYPE="widget";
	public static final String SEARCH_CACHE_JOB_TYPE="searchCache";
	public static final String SEARCH_JOB_TYPE="search";
	public static final String APP_JOB_TYPE="app";
	public static final String ACCOUNT_JOB_TYPE="account";
	public static final String RESTART_ZALMERIO_JOB_TYPE="restartZalmeRio";
	public static final String SYNC_LOG_JOB_TYPE="logsync";
	public static final String DATA_FORWARDING_JOB_TYPE="dataForwarding";
	public static final String DATA_CONSUMER_JOB_TYPE ="dataConsumer";
	
	public static final int STORE_COLLECTION_JOB_LEVEL=90;
	public static final int USER_JOB_LEVEL=100;
	
	
	
	/**
	 * HEAVY_LEVEL (2) is compared by isHeavyLevel against both jobLevel and the statistics policy
	 * time level.
	 */
	public static final int FAST_LEVEL=0;
	public static final int MEDIUM_LEVEL=1;
	public static final int HEAVY_LEVEL=2;
	
	
	
	/**
	 * Static, so one counter is shared by every job in the JVM; it is not serialized and restarts
	 * at 0 in a new process.
	 */
	protected  static AtomicLong atomicLong=new AtomicLong(0);
	
	
	/**
	 * Transient references are skipped by serialization; after deserialization they are null, and
	 * jobStateListeners is null too because field initializers do not run for a deserialized
	 * Serializable class.
	 */
	protected transient ZalmeRioQueueJobExecuter jobExecuter=null;
	protected transient ZalmeRioJobManagment jobManagment=null;
	protected transient ZalmerioUser user=null;
	/**
	 * Raw list of ZalmeRioJobStateListener; entries are cast on every fire, so anything else added
	 * here fails only when a state changes.
	 */
	protected transient ArrayList jobStateListeners=new ArrayList();
	
	
	/**
	 * Most descriptive getters (host, key, type, name, group id) read through details and return
	 * null while it is null.
	 */
	protected  ZalmeRioQueueJobDetails details=null;
	protected JobExecutionPolicy executionPolicy=null;
	protected  ZalmeRioJobStatistics statistics=null;
	protected JobStatisticsPolicy statisticsPolicy=null;
	
	protected ZalmeRioJobExecutionInformation executinInformation=null;
	

	
	
	
	protected JobStatus jobStatus=null;
	
	
	protected String jobId=null;
	/**
	 * Stays -1 until setJobLevel is called, so isHeavyLevel then depends only on statisticsPolicy.
	 */
	protected int jobLevel=-1;
	protected int jobState=NO_JOB_STATE;
	protected int queueState=NO_QUEUE_STATE;
	
	protected long createdTime=-1;
	/**
	 * Refreshed only at the end of a setJobState call that is not rejected by the STOP guard.
	 */
	protected long stateChangeTime=-1;
	protected String workerId=null;
	protected Reason cancelReason=null;
	protected ZalmeRioJobResult result=null;
	protected String preferredWorkerId=null;
	protected int jobThreadsWeight=0;
	
	
	
	
	/**
	 * Every job gets a generated id and a creation time here; stateChangeTime starts equal to
	 * createdTime.
	 */
	public ZalmeRioQueueJob() {
		
		jobId=createNextJobId();
		createdTime=System.currentTimeMillis();
		stateChangeTime=createdTime;
		
	}
	
	public ZalmeRioQueueJob(ZalmeRioQueueJobDetails details) {
		
		// Delegating first ensures a job built from details also has an id and times before
		// details is attached.
		this();
		this.details=details;
	}
	
	
	public void init(){
		//Do Nothing
	}
	
	
	
	/**
	 * Builds prefix + current millis + "_" + counter, e.g. "job_1700000000000_5" for the fifth id;
	 * the counter separates ids created in the same millisecond. Subclasses can change the prefix
	 * through getPrefixId.
	 */
	protected String createNextJobId(){
		
		long cnt=atomicLong.incrementAndGet();
		return getPrefixId()+System.currentTimeMillis()+"_"+cnt;
	}
	
	protected String getPrefixId(){
		
		return "job_";
	}

	
	public  ZalmeRioQueueJobExecuter getJobExecuter() {
		return jobExecuter;
	}
	
	public void setjobExecuter(ZalmeRioQueueJobExecuter jobExecuter){
		
		this.jobExecuter=jobExecuter;
	}
	

	public ZalmeRioQueueJobDetails getDetails() {
		return details;
	}
	
	public void setDetails(ZalmeRioQueueJobDetails details) {
		
		this.details=details;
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
		
		return details==null?null:details.getHost();
	}
	
	
	public boolean isJobCompleted(){
		
		return isStateCompleted(jobState);
	}
	
	/**
	 * Takes the state as a parameter so setJobState can test the incoming state before it is
	 * assigned.
	 */
	protected boolean isStateCompleted(int jobState){
		
		return jobState==FINISH_JOB_STATE || jobState==IGNORE_JOB_STATE || jobState==CANCEL_JOB_STATE;
	}
	
	/**
	 * INIT counts as started, so stopJob moves an INIT job to STOP rather than CANCEL.
	 */
	public boolean isJobStarted(){
		
		return jobState==INIT_JOB_STATE || jobState==STARTED_JOB_STATE;
		
	}
	
	
	public boolean isJobCompletedOrSuspended(){
		
		return isStateCompleted(jobState) || jobState==SUSPENDED_JOB_STATE;
	}
	
	
	/**
	 * True for the three request states (STOP, SUSPEND, RESUME) set by stopJob, suspendJob and
	 * resumeJob, as opposed to the SUSPENDED result state.
	 */
	public boolean isActionState(){
		return getJobState() == STOP_JOB_STATE || getJobState() == SUSPEND_JOB_STATE || getJobState() == RESUME_JOB_STATE ;
	}
	
	

	
	// Set Job State
	public synchronized void setJobState(int jobState) {
		
		// Once stopped, only a completed state (finish, ignore or cancel) may be set
		if (this.jobState == STOP_JOB_STATE ){
			
			if (!isStateCompleted(jobState)){
				return;
			}
			
		}
		
		// Assignment happens before the debug line so getJobStateString logs the new state.
		int oldState=this.jobState;
		this.jobState = jobState;
		
		if(log.isDebugEnabled()){
			log.debug("Set job state to "+getJobStateString()+" for job - "+this);
		}
		
		
		// Listeners are notified before doCompleted clears them, so they still receive the event
		// that completes the job; a listener that throws leaves jobState already changed and skips
		// completion, audit and the time update.
		fireStateChange(oldState, jobState);
		
		boolean isComplete=isJobCompleted();
		
		if (isComplete){
			
			doCompleted();
		}
		
		// Runs after doCompleted, so the audit event is built from a job whose result is already
		// null.
		checkForAudit();
		
		stateChangeTime=System.currentTimeMillis();
		
	}
	
	protected void checkForAudit(){
		
		if(isNeedToAudit()){
			doAudit();
		}
		
	}
	
	protected boolean isNeedToAudit(){
		
		
		// With large scale on and writing of ignored jobs off, IGNORE is not audited; CANCEL is
		// audited in every configuration, e.g. setJobState(7) always writes an event.
		if(LARGE_SCALE_LOADED && !LARGE_SCALE_WRITE_IGNORE_JOBS_LOADED){
			
			if (jobState == IGNORE_JOB_STATE){
				return false;
			}
		}
		
		return (jobState == IGNORE_JOB_STATE) || (jobState == CANCEL_JOB_STATE);
	}
	
	
	
	/**
	 * The event is built from the whole job and handed to the AuditManager singleton; the overload
	 * below adds a message.
	 */
	public void doAudit(){
		
		JobSystemAuditEvent auditEvent=new JobSystemAuditEvent(this);
		AuditManager.getInstance( ).write(auditEvent);
		
	}
	
	
	public void doAudit(String message){
		
		JobSystemAuditEvent auditEvent=new JobSystemAuditEvent(this,message);
		AuditManager.getInstance( ).write(auditEvent);
		
	}
	
	
	
	
	
	/**
	 * Clearing listeners ensures no listener hears a later change; the shared JobStatus is marked
	 * finished and the result reference is dropped.
	 */
	protected void doCompleted(){
		
		if (jobStateListeners!=null){
			
			jobStateListeners.clear();
		}
		
		
		if (jobStatus!=null){
			jobStatus.setFinish(true);
		}
		
		
		result=null;
	
		
		
	}
	
	public int getQueueState() {
		return queueState;
	}

	public void setQueueState(int queueState) {
		this.queueState = queueState;
	}

	/**
	 * Loads the executer by class name through ClassResourceManager and casts it; returns null
	 * when details name no executer class. The new executer is not stored in jobExecuter.
	 */
	public ZalmeRioQueueJobExecuter createZalmeRioQueueJobExecuter(){
		
		if (hasJobExecuter()){
			
			String className=details.getExecuterClass();
			ZalmeRioQueueJobExecuter executer=(ZalmeRioQueueJobExecuter)ClassResourceManager.createObject(className);
			
			return executer;
		}
		
		return null;
		
		
	}
	
	public boolean hasJobExecuter(){
		
		// An empty class name counts as no executer, the same as null.
		return (details!=null && details.getExecuterClass()!=null && details.getExecuterClass().length()>0);
	}
	
	
	
	
	
	public String getQueueStateString() {
	
		switch(queueState){
		
		
		case NO_QUEUE_STATE :
			return "No State";
		case INIT_QUEUE_STATE :
			return "Init State";
		
		case MANAGE_QUEUE_STATE :
			return "Manage State";
		case WORKING_QUEUE_STATE :
			return "Working State";
			
		
		}
		
		return String.valueOf(queueState);
		
	}
	
	
	
	
	
	public String getJobStateString() {
		
		switch(jobState){
		
		case NO_JOB_STATE :
			return "No Job State";
		case QUEUE_JOB_STATE :
			return "Queue Job State";
		
		case WORKING_JOB_STATE :
			return "Working Job State";
		
		case INIT_JOB_STATE :
			return "Init Job State";
		
		case STARTED_JOB_STATE :
			return "Start Job State";
		case FINISH_JOB_STATE:
			return "Finish Job State";
		
		
		case IGNORE_JOB_STATE:
			return "Ignore Job State";
			
		case CANCEL_JOB_STATE:
			return "Cancel Job State";
			
		case STOP_JOB_STATE:
			return "Stop Job State";
			
			
		case STARTED_GROUP_JOBS_STATE:
			return "Start Group Jobs State";
		case FINISH_GROUP_JOBS_STATE:
			return "Finish Group Jobs State";
		case WAIT_TO_START_JOB_STATE:
			return "Wait to Start Job State";
		case SUSPEND_JOB_STATE:
			return "Suspend Job State";
		case SUSPENDED_JOB_STATE:
			return "Job Suspended State";
		case RESUME_JOB_STATE:
			return "Resume Job State";
		
		}
		
		return String.valueOf(jobState);
		
	}



	
	/**
	 * Concatenates the job fields from updateBasicString with details.toString();
	 * getSupportTextInfo builds the same text but is not routed through toString.
	 */
	public String toString() {
		
		StringBuffer buffer=new StringBuffer();
		updateBasicString(buffer);
		if (details!=null){
			buffer.append(details.toString());
		}
		
		
		
		
		return buffer.toString();
		
	}
	
	
	protected void updateBasicString(StringBuffer buffer){
		

		buffer.append(ID_ATT).append("=").append(getJobId());
		buffer.append(",").append(GROUP_ID_ATT).append("=").append(getGroupJobId()==null?"":getGroupJobId());
		buffer.append(",").append(WORKER_ID_ATT).append("=").append(getWorkerId()==null?"":getWorkerId());
		buffer.append(",").append(QUEUE_STATE_ATT).append("=").append(getQueueStateString());
		buffer.append(",").append(JOB_STATE_ATT).append("=").append(getJobStateString());
		buffer.append(",").append(CREATED_TIME_ATT).append("=").append(getCreatedTime());
		buffer.append(",").append(CANCEL_REASON_ATT).append("=").append(getCancelReason()==null?"":getCancelReason());
		
		
	}
	
	
	public String getDebugString() {
		
		//Adding Commons + Job Specifice data
		return toString();
		
	}
	
	
	

	public int getJobLevel() {
		return jobLevel;
	}

	public void setJobLevel(int jobLevel) {
		this.jobLevel = jobLevel;
	}

	public String getJobKey(){
		
		return details==null?null:details.getJobKey();
	}

	public ZalmeRioJobManagment getJobManagment() {
		return jobManagment;
	}

	public void setJobManagment(ZalmeRioJobManagment jobManagment) {
		this.jobManagment = jobManagment;
	}

	/**
	 * @return the executionPolicy
	 */
	public JobExecutionPolicy getExecutionPolicy() {
		return executionPolicy;
	}

	/**
	 * @param executionPolicy the executionPolicy to set
	 */
	public void setExecutionPolicy(JobExecutionPolicy executionPolicy) {
		this.executionPolicy = executionPolicy;
	}

	public void addZalmeRioJobStateListener(ZalmeRioJobStateListener listener){
		// Recreates the list lazily because a deserialized job has a null list.
		if (jobStateListeners==null){
			jobStateListeners=new ArrayList();
		}
		jobStateListeners.add(listener);
	}
	
	public void removeZalmeRioJobStateListener(ZalmeRioJobStateListener listener){
		if (jobStateListeners!=null){
			jobStateListeners.remove(listener);
		}
	}
	
	
	
	public void fireStateChange(int oldState,int newState){
		ZalmeRioJobStateEvent event=new ZalmeRioJobStateEvent(this, oldState, newState);
		// The null check sits in the loop condition to handle a job whose transient list is null;
		// each entry is cast, so a non-listener added to the raw list fails here.
		for (int i=0;jobStateListeners!=null && i<jobStateListeners.size();i++){
			ZalmeRioJobStateListener listener=(ZalmeRioJobStateListener)jobStateListeners.get(i);
			listener.stateChanged(event);
		}
		
	}

	
	
	public String getJobType() {
		return details==null?null:details.getJobType();
	}
	
	


	public String getGroupJobId() {
		return details==null?null:details.getGroupJobId();
	}

	public String getJobName() {
		return details==null?null:details.getJobName();
	}
	
	public String getShortJobName() {
		return details==null?null:details.getShortJobName();
	}
	

	/**
	 * @return the statistics
	 */
	public ZalmeRioJobStatistics getStatistics() {
		
		// Creates an empty statistics object on first access; getCurrentStatistics below returns
		// the field without creating one.
		if (statistics==null){
			createStatistics();
		}
		
		return statistics;
	}
	
	
	
	public ZalmeRioJobStatistics getCurrentStatistics() {
		return statistics;
	}

	/**
	 * @param statistics the statistics to set
	 */
	public void setStatistics(ZalmeRioJobStatistics statistics) {
		this.statistics = statistics;
	}

	

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	/**
	 * @return the statisticsPolicy
	 */
	public JobStatisticsPolicy getStatisticsPolicy() {
		return statisticsPolicy;
	}

	/**
	 * @param statisticsPolicy the statisticsPolicy to set
	 */
	public void setStatisticsPolicy(JobStatisticsPolicy statisticsPolicy) {
		this.statisticsPolicy = statisticsPolicy;
	}

	public int getPriority() {
		
		// Defaults to priority 2 when no execution policy is set.
		return executionPolicy==null?2: executionPolicy.getPriority();
		
	}

	public ZalmerioUser getUser() {
		return user;
	}

	public void setUser(ZalmerioUser user) {
		this.user = user;
	}
	
	
	public void createStatistics(){
		if (statistics==null){
	
			statistics=new ZalmeRioJobStatistics();
		}
	}
	
	
	/**
	 * Object.clone copies fields shallowly, so the clone has the same jobId and shares details,
	 * listener list, statistics and status objects with the original.
	 */
	public Object clone() throws CloneNotSupportedException{
		
			return super.clone();
	}
	
	
	public String getSupportTextInfo(){
		
		StringBuffer buffer=new StringBuffer();
		updateBasicString(buffer);
		if (details!=null){
			buffer.append(details.toString());
		}
		return buffer.toString();
		
	}

	/**
	 * @return the executinInformation
	 */
	public ZalmeRioJobExecutionInformation getExecutinInformation() {
		
		// Created lazily, so this getter never returns null.
		if (executinInformation==null){
			executinInformation=new ZalmeRioJobExecutionInformation();
		}
		
		return executinInformation;
	}

	/**
	 * @param executinInformation the executinInformation to set
	 */
	public void setExecutinInformation(ZalmeRioJobExecutionInformation executinInformation) {
		this.executinInformation = executinInformation;
	}

	/**
	 * @return the jobStatus
	 */
	public JobStatus getJobStatus() {
		
		
		
		return jobStatus;
	}

	/**
	 * @param jobStatus the jobStatus to set
	 */
	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}
	
	//Get last status update
	public String getJobCurrentStatus(){
		
		JobStatus status=getJobStatus();
		
		return status!=null?status.getCurrentStatus():null;
		
	}

	public void stopJob() {
		stopJob(Reason.NO_REASON);
	}
	
	
	public void stopJob(Reason reason){
		
		// Locks the job so the started/completed check and the state change happen together; the
		// reason is recorded even when the job is already completed and no state changes.
		synchronized (this) {
			
			if (reason!=null){
				
				setCancelReason(reason);
			}
			
			// Started jobs (INIT or STARTED) go to STOP; any other non-completed state, such as
			// QUEUE or SUSPENDED, goes straight to CANCEL.
			if (isJobStarted()){
				setJobState(STOP_JOB_STATE);	
			} else if (!isJobCompleted()) {
				setJobState(CANCEL_JOB_STATE);
			}
			
		}

		
	}

	
	public boolean suspendJob(){
		
		synchronized (this) {
			// Returns false for completed or stopped jobs; only STARTED becomes SUSPEND, and every
			// other state is handed to stopJob, so a queued job is cancelled and an INIT job is
			// stopped, both returning true.
			if (isJobCompleted() || isStopped()){
				return false;
			}
			//If it running set jon state to suspend job 
			
			if (getJobState()== STARTED_JOB_STATE){
				setJobState(SUSPEND_JOB_STATE);
			}else
			
			//If it not running then stop and cancel it
			
			{
				
				stopJob();	
			}
			
			
			
		}
		return true;
	}
	
	
	public boolean resumeJob(){
		synchronized (this) {
			
			// Only a SUSPENDED job can be resumed; any other state returns false with no change.
			if (getJobState()==SUSPENDED_JOB_STATE){
				setJobState(RESUME_JOB_STATE);
			}
			
			else{
				return false;
			}
		}
		
		
		return true;
	}

	
	
	public boolean isUserJob() {
		
		// Compares the policy priority with literal 6 here and 7 in isStoreCollectionJob, not with
		// the job level constants.
		return executionPolicy==null?false: (executionPolicy.getPriority()==6);
		
		
	}
	
	public boolean isStoreCollectionJob() {
		
		return executionPolicy==null?false: (executionPolicy.getPriority()==7);
		
		
	}

	public String getWorkerId() {
		return workerId;
	}

	public void setWorkerId(String workerId) {
		this.workerId = workerId;
	}
	
	public String getMngGroups() {
		return details==null?null: details.getJobMngGroups();
	}

	
	public void setMngGroups(String groups) {
		if (details!=null){
			details.setJobMngGroups(groups);
		}
		
		
	}

	
	
	public boolean isHeavyLevel(){
		
		// Heavy if either the assigned level or the statistics policy time level equals
		// HEAVY_LEVEL; a null policy falls back to the level alone.
		return jobLevel== HEAVY_LEVEL || (statisticsPolicy!=null && statisticsPolicy.getJobTimeLevel() == ZalmeRioQueueJob.HEAVY_LEVEL );
	    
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
	
	
	/**
	 * Puts the matching constant back in place of an equal string read from serialized form. Types
	 * with no branch here, such as report, search and restartZalmeRio, keep the string that was
	 * read.
	 */
	public void updateFromSerialiaze(){
		
		// A non-null type implies details is non-null, because getJobType returns null without
		// details, so the setters below cannot hit a null details.
		String type=getJobType();
		
		
		if (type!=null && type.length()>0){
			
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
			}
			
			
			else if(type.equals(COLLECTION_JOB_TYPE)){
				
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
