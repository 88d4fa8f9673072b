/*
 * Describes one registered system process: its type, id, name, description, stoppable handle,
 * user, job status, thread, CPU limit and the log or host it works on. The full constructor stamps
 * the start time and the creating thread's name, while the no-arg form leaves startTime and cpu at
 * -1. The createProcessInfo factories build on each other: the base one resolves the user and CPU
 * limit, the object variant adds the target fields and derives the host, and the
 * LinearBrowsingManager variant targets a "Log". timeComparator orders entries by start time.
 */
package zalmerio.eye.system;

import java.util.Comparator;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.hosts.HostsManager;

/**
 * 
 * ZalmeRio system process information hold information that needed to get, update, monitor and manage
 *
 */
public class ZalmeRioSystemProcessInfo 
{
	/**
	 * Sorts ascending by start time; returns -1 whenever either argument is not a
	 * ZalmeRioSystemProcessInfo.
	 */
	public static final Comparator timeComparator = new Comparator()
	{
		public int compare(Object o1, Object o2) 
		{
			if (o1 instanceof ZalmeRioSystemProcessInfo &&
					o2 instanceof ZalmeRioSystemProcessInfo)
			{
				long time = ((ZalmeRioSystemProcessInfo)o1).getStartTime();
				long time2 = ((ZalmeRioSystemProcessInfo)o2).getStartTime();
				long diff =  time - time2;
				
				// The long difference is reduced to its sign instead of cast to int, since large
				// gaps would overflow an int.
				return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
			}
			
			return -1;
		}
		
	};
	
	protected long startTime = -1;
	protected String type = "";
	/**
	 * getId returns the object itself when this is null, so a registry key is never null.
	 */
	protected Object id = "";
	protected String name = "";
	protected String desc = "";
	protected ZalmeRioSystemProcess process = null;
	protected ZalmerioUser user = null;
	protected JobStatus jobStatus = null;
	protected String threadName = "";
	/**
	 * -1 means no CPU limit was given.
	 */
	protected double cpu = -1;
	protected String objectType;
	protected String objectId;
	protected String objectName;
	protected String host;
	
	public ZalmeRioSystemProcessInfo()
	{}
	
	public ZalmeRioSystemProcessInfo(String type, Object id, String name, String desc, ZalmeRioSystemProcess process, ZalmerioUser user, JobStatus jobStatus, double cpu)
	{
		this.type = type;
		this.id = id;
		this.name = name;
		this.desc = desc;
		this.process = process;
		this.user = user; 
		this.jobStatus = jobStatus;
		this.cpu = cpu;
		
		this.startTime = System.currentTimeMillis();
		// Records the thread that builds the info, which is the caller of createProcessInfo.
		this.threadName = Thread.currentThread().getName();
	}

	
	
	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public ZalmeRioSystemProcess getProcess() 
	{
		return process;
	}

	public void setProcess(ZalmeRioSystemProcess process) 
	{
		this.process = process;
	}

	public ZalmerioUser getUser() 
	{
		return user;
	}

	public void setUser(ZalmerioUser user) 
	{
		this.user = user;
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
	
	public Object getId()
	{
		return this.id == null ? this : id;
	}
	
	public void setId(Object id)
	{
		this.id = id;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * @return the threadName
	 */
	public String getThreadName() {
		return threadName;
	}

	/**
	 * @param threadName the threadName to set
	 */
	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	/**
	 * @return the cpu
	 */
	public double getCpu() {
		return cpu;
	}

	/**
	 * @param cpu the cpu to set
	 */
	public void setCpu(double cpu) {
		this.cpu = cpu;
	}
	
	public static ZalmeRioSystemProcessInfo createProcessInfo(String type, String id, 
			String name, String desc, ZalmeRioSystemProcess process, UserContext context, JobStatus jobStatus,
			CPULimitation cpuLimit)
	{
		double cpu = -1;
		if (cpuLimit != null)
		{
			cpu = cpuLimit.getCpuLimit();
		}
		
		// The user is null when the context or its user wrapper is missing.
		return new ZalmeRioSystemProcessInfo(type, id, name, desc, process, 
				context == null || context.getUser() == null ? null : context.getUser().getUser(), 
						jobStatus,
						cpu);
	}
	
	public static ZalmeRioSystemProcessInfo createProcessInfo(String type, String id, 
			String name, String desc, ZalmeRioSystemProcess process, UserContext context, JobStatus jobStatus,
			CPULimitation cpuLimit,
			String objectType, String objectId, String objectName, String host
			)
	{
		ZalmeRioSystemProcessInfo info = createProcessInfo(type, id, name, desc, process, context, jobStatus, cpuLimit);
		info.setObjectId(objectId);
		info.setObjectType(objectType);
		info.setObjectName(objectName);
		info.setHost(host);
		
		// An explicit host wins. Otherwise a "Log" target takes the cached host for its id, a
		// "Host" target uses its id as the host, and any other type leaves the host null.
		if (host == null && objectType != null && objectId != null)
		{
			if (objectType.equals("Log"))
			{
				info.setHost(HostsManager.getInstance().getCachedHostForLog(objectId));				
			}
			else if (objectType.equals("Host"))
			{
				info.setHost(objectId);
			}
		}
		
		return info;
	}

	public static ZalmeRioSystemProcessInfo createProcessInfo(String type, String id, 
			String name, String desc, ZalmeRioSystemProcess process, UserContext context, JobStatus jobStatus,
			CPULimitation cpuLimit, LinearBrowsingManager lbm
					)
	{
		// A null lbm gives a null object id and name, so no host lookup happens and the host stays
		// null.
		return createProcessInfo(
				type, id, 
				name, desc, process, 
				context, jobStatus,
				cpuLimit,
				"Log", lbm == null ? null : lbm.getId(), lbm == null ? null : lbm.getName(), null);		
	}
	
	
	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}	
}
