/*
 * Base for queue job executers: initTask stores the request and creates a fresh JobStatus, init
 * marks the executer initialised, and subclasses supply execute, stop and dispose. Helpers walk
 * from the request to its job, job details, host and extra data, and each returns null as soon as
 * any link in that chain is null. An optional external runner is built lazily through an
 * overridable factory and run only while it is neither completed nor in error. Two inner classes
 * expose the executer elsewhere: one reports status read from getRunnerStatus, the other registers
 * the executer as a system process whose stop calls back into it.
 */
package zalmerio.eye.jobs.core;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.jobs.executers.externals.ZalmeRioQueueJobExecuterExternalRunner;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.util.StringUtil;

public  abstract class  ZalmeRioQueueJobExecuter
{
	protected Logger log = Logger.getLogger(getClass());

	/**
	 * One shared instance is what the base init returns for every executer.
	 */
	public static ZalmeRioJobTaskResponse SUCCESS_RESPONSE = new ZalmeRioJobTaskResponse(1);

	protected ZalmeRioJobTaskRequest req = null;

	protected JobStatus status = null;

	protected ZalmeRioQueueJobExecuterExternalRunner externalRunner = null;

	protected 	boolean initiliazed = false;

	public ZalmeRioQueueJobExecuter ()
	{

	}

	/**
	 * Call this before the helpers below: it stores the request and replaces any earlier status
	 * with a new JobStatus, which is the status later attached when a process is registered.
	 */
	public void initTask(ZalmeRioJobTaskRequest req) throws Exception
	{
		setReq(req);
		this.status = new JobStatus();
	}

	/**
	 * The base version cannot fail and always returns the shared success response; overrides keep
	 * the flag only if they call super.
	 */
	public ZalmeRioJobTaskResponse init() throws Exception
	{
		initiliazed = true;
		return SUCCESS_RESPONSE;
	}






	public abstract  ZalmeRioJobTaskResponse execute() throws Exception;

	public abstract  void stop() throws Exception;

	public abstract  void dispose() throws Exception;

	public void suspend() throws Exception
	{

	}

	public void resume() throws Exception
	{

	}

	public ZalmeRioJobTaskRequest getReq() {
		return req;
	}

	public void setReq(ZalmeRioJobTaskRequest req) {
		this.req = req;
	}

	protected ZalmeRioQueueJob getJob()
	{
		return req!=null?req.getJob():null;
	}

	protected ZalmeRioQueueJobDetails getJobDetails()
	{
		ZalmeRioQueueJob job = getJob();
		return job!=null?job.getDetails():null;
	}
	protected Object getDetailsData(String key)
	{
		ZalmeRioQueueJobDetails details = getJobDetails();
		return details!=null?details.getExtraData(key):null;
	}


	protected String getHost()
	{
		ZalmeRioQueueJobDetails details = getJobDetails();
		return  details!=null?details.getHost():null;
	}

	/**
	 * Response with code 2 whose message appends the host, so a null host appears as the text
	 * null.
	 */
	protected ZalmeRioJobTaskResponse createHostFailureResponse()
	{
		return  new ZalmeRioJobTaskResponse(2, "Unreachable host - "+getHost());

	}

	/**
	 * Only a non-empty host other than localhost, in any letter case, is checked with
	 * SystemHealthHelper; a null, empty or localhost host passes unchecked. For example, LocalHost
	 * returns true, while db1 returns whatever isValidHost reports.
	 */
	protected boolean   checkForHostValidation()
	{
		String host  = getHost();
        		if(host!=null && host .length()>0 && !host.equalsIgnoreCase("localhost"))
        		{
        			return SystemHealthHelper.isValidHost(host);
        		}
        		return true;
	}

	public  ZalmeRioQueueJobExecuterExternalRunner getExternalRunner() {
		return externalRunner;
	}

	public void setExternalRunner(ZalmeRioQueueJobExecuterExternalRunner externalRunner) {
		this.externalRunner = externalRunner;
	}

	/**
	 * Factory hook for getOrCreateExternalRunner; the base returns null, so an executer without an
	 * override never gets a runner.
	 */
	public ZalmeRioQueueJobExecuterExternalRunner createExternalRunner()
	{
		return null;
	}


	/**
	 * A null result from the factory leaves the field null, so the factory is called again on each
	 * call until it returns a runner.
	 */
	public ZalmeRioQueueJobExecuterExternalRunner getOrCreateExternalRunner()
	{
		if(externalRunner==null)
		{
			externalRunner = createExternalRunner();
		}
		return  externalRunner;
	}

	/**
	 * If init or run throws, the failure is logged, the runner is disposed and the field is
	 * cleared, so a later getOrCreateExternalRunner builds a new one.
	 */
	protected void runExternalInformation()
	{
		if(externalRunner!=null && !externalRunner.isCompleted() && !externalRunner.isError())
		{
			try
			{
				externalRunner.init();
				externalRunner.run();
			}catch(Exception err)
			{
				log.error("Failed to run external runner "+externalRunner.getSummary(), err);
				externalRunner.dispose();
				externalRunner = null;
			}
		}
	}

	/**
	 * Reads getRunnerStatus on every call, so it reflects whatever JobStatus a subclass exposes at
	 * that moment; with none, it reports null text and zero position and size. The percent is
	 * always -1.
	 */
	protected class ExceuterStatusHandler implements JobStatusHandler
	{
		public ExceuterStatusHandler()
		{

		}

		@Override
		public String getCurrentStatus() {
			JobStatus status = getRunnerStatus();
			if(status!=null)
			{
				return  status.getCurrentStatus();
			}
			return null;

		}

		@Override
		public long getPosition() {
			JobStatus status = getRunnerStatus();
			if(status!=null)
			{
				return  status.getPosition();
			}
			return  0;
		}

		@Override
		public long getTotalSize() {
			JobStatus status = getRunnerStatus();
			if(status!=null)
			{
				return  status.getTotalSize();
			}
			return  0;
		}


		@Override
		public double getPrecentPosition() {
			return -1;
		}



	}

	/**
	 * Hook read by ExceuterStatusHandler; the base has no runner status.
	 */
	protected JobStatus getRunnerStatus()
	{
		return null;
	}

	/**
	 * addProcessInfo registers this executer with the system manager under a fresh id and
	 * removeProcessInfo unregisters it, so calls to the two should be paired.
	 */
	protected class   JobExecuterProcess implements ZalmeRioSystemProcess
	{
		ZalmeRioSystemProcessInfo processInfo;
		String type;
		String name;
		String desc;

		String objectId;
		String objectName;
		String objectType;

		public JobExecuterProcess(String type ,String name, String desc)
		{
			this.type  = type;
			this.name = name;
			this.desc = desc;
		}

		public JobExecuterProcess(String type ,String name, String desc,String objectId, String objectName, String objectType)
		{
			this.type  = type;
			this.name = name;
			this.desc = desc;
			this.objectId = objectId;
			this.objectName = objectName;
			this.objectType = objectType;
		}



		/**
		 * A non-empty objectId selects the longer factory form, which also records the object
		 * type, id and name. The executer's current status is attached, so initTask should run
		 * first. Nothing is registered if the factory returns null.
		 */
		public void addProcessInfo()
		{
			String id = ZalmeRioSystemMnager.getInstance().getNextId();
			if( StringUtil.isNotEmpty(objectId))
			{
				processInfo= ZalmeRioSystemProcessInfo.createProcessInfo(type, id, name, desc, this,null,status, null,objectType,objectId,objectName,null);
			}else
			{
				processInfo= ZalmeRioSystemProcessInfo.createProcessInfo(type, id, name, desc, this,null,status, null);
			}
			if(processInfo!=null)
			{
				ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
			}
		}

		public void removeProcessInfo()
		{
			if(processInfo!=null) {
				ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
			}
		}

		/**
		 * Forwards to the enclosing executer's stop and discards any exception, so callers of the
		 * process interface never see a failure.
		 */
		@Override
		public void stop() {
			try
			{
				ZalmeRioQueueJobExecuter.this.stop();
			}catch(Exception err)
			{

			}
		}



		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

	}

	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}
}
