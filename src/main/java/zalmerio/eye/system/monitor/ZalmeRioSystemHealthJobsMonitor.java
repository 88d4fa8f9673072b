/*
 * Tracks the health of the configured job types and job groups, and raises alerts for jobs that
 * run slowly or finished slowly. init reads the type lists and any per-type overrides from config,
 * with group types handled first, then stores one type config and one type data entry per type on
 * the shared SystemHealthRepositoryJobsData. Each monitor pass does several things in turn: it
 * advances every type's ring buffer of time slots, averages the earlier slots and scores that
 * average against the "jobs_<type>" thresholds, prunes old jobs, and takes a snapshot of working
 * and waiting jobs from ZalmeRioJobsManager. On the master node with alerting on, the pass then
 * alerts for working and completed jobs. createJobMngData turns one queue job, or a group with its
 * child counts, into the snapshot record used by both lists and by the alerts.
 */
package zalmerio.eye.system.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.ZalmeRioJobStatistics;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthThresholdConfiguration;
import zalmerio.eye.system.health.SystemHealthThresholdsConfiguration;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryJobGroupMngData;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryJobInfo;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryJobMngData;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryJobTypeConfig;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryJobTypeData;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryJobsData;

public class ZalmeRioSystemHealthJobsMonitor extends ZalmeRioSystemHealthMonitor
{
	/**
	 * Job type ids parsed from "typesToCheck"; an empty property splits to a single empty string,
	 * which init skips.
	 */
	protected String[] types = null;  
	protected String[] groupsTypes = null;
	/**
	 * Both periods stay -1 until init sets them, and monitor prunes only when a period is zero or
	 * more.
	 */
	protected long slowJobsTimePeriod = -1;
	protected long errorJobsTimePeriod = -1;
	
	public ZalmeRioSystemHealthJobsMonitor()
	{
		super();
	}
	
	public void init()
	{
		super.init();
		// createData returns SystemHealthRepositoryJobsData, so this cast matches; when data is
		// null, no types are set up.
		SystemHealthRepositoryJobsData jobsData=(SystemHealthRepositoryJobsData)data;
		if (jobsData!=null)
		{
			jobsData.setVisibleInUi(true);
			HashMap<String, SystemHealthRepositoryJobTypeData> jobsTypesMap=new HashMap<String, SystemHealthRepositoryJobTypeData>();
			
			HashMap<String, SystemHealthRepositoryJobTypeConfig> typestoConfig=new HashMap<String, SystemHealthRepositoryJobTypeConfig>();
			
			// Only the whole string is trimmed, not each entry, so "a, b" yields "a" and " b".
			types = config.getProperty("typesToCheck","").trim().split(",");
			String[] typesNames = config.getProperty("typesToCheckNames", "").trim().split(",");
			groupsTypes= config.getProperty("groupTypesToCheck","").trim().split(",");
			String[] groupsTypesNames = config.getProperty("groupTypesToCheckNames", "").trim().split(",");
			
			// The shared "typePeriod" text is the fallback for both the slow and the error period.
			String typePeriod = config.getProperty("typePeriod", "");

			slowJobsTimePeriod = config.getPropertyAsTime("slowJobsTimePeriod", typePeriod);
			errorJobsTimePeriod = config.getPropertyAsTime("errorJobsTimePeriod", typePeriod);
			
			// The unparsed text of each period is kept on the jobs data as well as the parsed time
			// above.
			String slowJobsTimePeriodProp = config.getProperty("slowJobsTimePeriod", typePeriod);
			String errorJobsTimePeriodProp = config.getProperty("errorJobsTimePeriod", typePeriod);
			
			jobsData.setSlowJobsTimePeriodProp(slowJobsTimePeriodProp);
			jobsData.setErrorJobsTimePeriodProp(errorJobsTimePeriodProp);
			
			// Slot span used by any type that has no "<type>.typePeriod" of its own.
			long defaultSlotsTime = config.getPropertyAsTime("typePeriod", "");
			
			// Global severity defaults, -1 when unset; createTypeConfig lets each type override
			// them.
			int abnormalSeveirty = config.getPropertyAsInt("abnormalSeveirty", -1);
			int ignoreSeveirty = config.getPropertyAsInt("abnormalSeveirty", -1);
			int errorSeveirty = config.getPropertyAsInt("errorSeveirty", -1);
			
			
			// Group types go first, and both loops put into the same maps keyed by type id, so a
			// type listed in both lists ends with the non-group entry.
			for(int i=0;i<groupsTypes.length;i++)
			{
				if (groupsTypes[i].length()==0)
					continue;
				// Names pair with ids by position, and a missing name falls back to the id: types
				// "a,b" with names "A" give the names "A" and "b".
				String name = i>=groupsTypesNames.length? groupsTypes[i] : groupsTypesNames[i];
				createTypeConfig(groupsTypes[i],name,true,typestoConfig,abnormalSeveirty,ignoreSeveirty,errorSeveirty);
				
				createTypeData(groupsTypes[i],name,true,jobsTypesMap, defaultSlotsTime);
			}

			for(int i=0;i<types.length;i++)
			{
				if (types[i].length()==0)
					continue;
				
				String name = i>=typesNames.length? types[i] : typesNames[i];
				createTypeConfig(types[i],name,false,typestoConfig,abnormalSeveirty,ignoreSeveirty,errorSeveirty);
				
				createTypeData(types[i],name,false,jobsTypesMap, defaultSlotsTime);
			}
			
			
			jobsData.setTypestoConfig(typestoConfig);
			jobsData.setJobsTypesMap(jobsTypesMap);
		}
	}
	/**
	 * Per-type keys such as "<type>.errorSeveirty" override the global defaults; thresholds come
	 * from "jobs_<type>", the same key monitor and createJobMngData use.
	 */
	protected void createTypeConfig(String type,String typeName,boolean isGroup, HashMap<String, SystemHealthRepositoryJobTypeConfig> typestoConfig, 
			int abnormalSeveirty,int ignoreSeveirty,int errorSeveirty)
	{
		SystemHealthRepositoryJobTypeConfig typeConfig = new SystemHealthRepositoryJobTypeConfig(type);
		typeConfig.setName(typeName);
		typeConfig.setAbnormalSeverity(config.getPropertyAsInt(type+".abnormalSeveirty", abnormalSeveirty));
		typeConfig.setIgnoreSeverity(config.getPropertyAsInt(type+".ignoreSeveirty", ignoreSeveirty));
		typeConfig.setErrorSeverity(config.getPropertyAsInt(type+".errorSeveirty", errorSeveirty));
		
		typeConfig.setGroup(isGroup);
		SystemHealthThresholdsConfiguration thresholdsConfig = config.getThresholdConfig("jobs_"+type);
		typeConfig.setThresholdsConfig(thresholdsConfig);
		typestoConfig.put(type, typeConfig);
	}
	
	protected void createTypeData(String type,String typeName,boolean isGroup,HashMap<String, SystemHealthRepositoryJobTypeData> jobsTypesMap, long defaultSlotsTime)
	{
		
		SystemHealthRepositoryJobTypeData data = new SystemHealthRepositoryJobTypeData(type);
		data.setGroup(isGroup);
		data.setName(typeName);
		
		// -1 is taken as "not set here" and replaced by the default span.
		long slotsTime = config.getPropertyAsTime(type+".typePeriod", "");
		slotsTime = slotsTime==-1? defaultSlotsTime : slotsTime;
		
		// With a span of zero or less, no slot array is made, and monitor then skips this type's
		// averaging.
		if (slotsTime>0)
		{
			// One slot per monitor delay plus one, e.g. a span of 600000 with a delay of 60000
			// gives 11 slots; each slot has 6 longs, with column 0 the slot's start time and
			// columns 1 to 3 read by monitor as time sum, job count and ignore count.
			int count = (int)(slotsTime/getMonitorDelay()) + 1;
			long[][] timeData = new long[count][6];
			data.setJobData(timeData);
		}
		jobsTypesMap.put(type, data);
	}
	
	@Override
	protected SystemHealthRepositoryData createData() 
	{
		return new SystemHealthRepositoryJobsData(getKey());
	}

	@Override
	public void monitor() 
	{
		// Nothing is done before a data object exists.
		if (data==null)
			return;
		
		SystemHealthRepositoryJobsData jobsData=(SystemHealthRepositoryJobsData)data;
		if (jobsData!=null)
		{
			SystemHealthRepositoryJobTypeData[] typesData=jobsData.getJobsTypesData();
			
			
			for(int i=0;i<typesData.length;i++)
			{
				SystemHealthRepositoryJobTypeData systemHealthRepositoryJobTypeData = typesData[i];
				
				// The ring buffer and its position are read and rewritten under this type data's
				// lock, so any code locking the same object sees each slot whole.
				synchronized (systemHealthRepositoryJobTypeData) 
				{
					long[][] jobData=systemHealthRepositoryJobTypeData.getJobData();
					long sum=0;
					int count =0;
					int ignore=0;

					if (jobData!=null && jobData.length>0)
					{
						// Advance the write position cyclically, e.g. with 11 slots, position 10
						// wraps to 0.
						int pos=systemHealthRepositoryJobTypeData.getPos();
						pos++;
						if (pos>=jobData.length)
							pos=0;
						
						// The reused slot is cleared, then stamped with the current time, which
						// marks it as in use.
						for(int j=0;j<jobData[pos].length;j++)
						{
							jobData[pos][j]=0;
						}
						
						jobData[pos][0]= System.currentTimeMillis();
						
						systemHealthRepositoryJobTypeData.setPos(pos);
						
						// Walks back over the other slots, newest first and wrapping, e.g. pos 0
						// and j 1 give index 10; the fresh slot itself is not counted.
						for(int j=1;j<jobData.length;j++)
						{
							int index=pos-j;
							if (index<0)
							{
								index=jobData.length+index;
							}

							// A zero start time means the slot has never been used, so no older
							// data exists beyond it.
							if (jobData[index][0]==0)
							{
								break;
							}
							
							// Slots that recorded no jobs add nothing.
							if (jobData[index][2]!=0)
							{
								sum+=jobData[index][1];
								count+=jobData[index][2];
								ignore+=jobData[index][3];
							}

						}
						systemHealthRepositoryJobTypeData.setJobTimeSum(sum);
						systemHealthRepositoryJobTypeData.setJobTimeCount(count);
						systemHealthRepositoryJobTypeData.setIgnoreCount(ignore);
						systemHealthRepositoryJobTypeData.setLoadedOnInit(true);
						// The average job time is scored, e.g. sum 9000 over 3 jobs gives 3000;
						// status becomes 2 for an alerting severity, else 1. With no jobs, the
						// previous severity and status stay.
						if (count>0)
						{
							SystemHealthThresholdsConfiguration thresholds = config.getThresholdConfig("jobs_"+systemHealthRepositoryJobTypeData.getType());
							if (thresholds!=null)
							{
								int severity = SystemHealthHelper.getSeverityByThresholds(thresholds, (((double)(sum))/((double)count)), -1.0);
								systemHealthRepositoryJobTypeData.setSeverity(severity);
								systemHealthRepositoryJobTypeData.setStatus(isSeverityAlert(severity) ? 2 : 1);
							}
						}
						systemHealthRepositoryJobTypeData.updateLastTime();
					}
				}
			}
		}
		data.updateLastTime();

		//Remove old jobs
		if (slowJobsTimePeriod>=0)
			jobsData.removeOldJobs(slowJobsTimePeriod);

		//Remove old temp error jobs
		if (errorJobsTimePeriod>=0)
			jobsData.removeErrorOldJobs(errorJobsTimePeriod);
		
		data.updateLastTime();

		// Add info for working jobs
		ArrayList<SystemHealthRepositoryJobMngData> currentWorkingJobs=new ArrayList<SystemHealthRepositoryJobMngData>();
		ArrayList<SystemHealthRepositoryJobMngData> waitingJobs=new ArrayList<SystemHealthRepositoryJobMngData>();
		// The list is raw, and each entry is cast to ZalmeRioQueueJob; a null list just yields
		// empty snapshots.
		List list = ZalmeRioJobsManager.getInstance().getCurrentJobs();
		
		long now = System.currentTimeMillis();
		for (int i=0;list!=null && i<list.size();i++)
		{
			ZalmeRioQueueJob job = (ZalmeRioQueueJob)list.get(i);
			// Child jobs of a group are listed only once started, and never as waiting.
			if (job.getGroupJobId()!=null && job.getGroupJobId().length()>0)
			{
				if (job.isJobStarted())
					currentWorkingJobs.add(createJobMngData(job, now,true));
			}
			else if (job.getJobState()==0 || job.getJobState()==1)
			{
				// Jobs in state 0 or 1 go to the waiting list.
				SystemHealthRepositoryJobMngData tmpJob = createJobMngData(job, now,false);
				if (tmpJob instanceof SystemHealthRepositoryJobGroupMngData)
				{
					SystemHealthRepositoryJobGroupMngData tmpJobGroup = (SystemHealthRepositoryJobGroupMngData)tmpJob;
					// A group whose children are all complete is left out; this includes a group
					// with no children, since 0 equals 0.
					if (tmpJobGroup.getChildsJobsCount()==tmpJobGroup.getChildsCompleteJobsCount())
					{
						// all completed
						continue;
					}
				}
				waitingJobs.add(tmpJob);
			}
			else if (job.isJobStarted() || (job instanceof ZalmeRioQueueGroupJob && ((ZalmeRioQueueGroupJob)job).isJobsStarted()))
				currentWorkingJobs.add(createJobMngData(job, now,true));
		}
		jobsData.setWorkingJobsMngMap(currentWorkingJobs);
		jobsData.setWaitingJobsMngMap(waitingJobs);
		
		//Alerts
		if (Configuration.getInstance().isMaster() && config.isDoAlert())
		{
			//Working Jobs
			for (int i=0;i<currentWorkingJobs.size();i++) 
			{
				// Only working jobs with status 2 alert, which createJobMngData sets only for
				// non-group jobs with thresholds; shouldSendAlert still gates each key.
				SystemHealthRepositoryJobMngData info = currentWorkingJobs.get(i);
				
				String key = getKey()+"_"+info.getKey();
				if (info.getStatus()==2 && SystemAlertsManager.getInstance().shouldSendAlert(SystemAlertsManager.SystemAlertsTypes.JOBS, key,config.getAlertPolicyId()))
				{
	            	StringBuffer causeCsv = new StringBuffer();
	            	//set message:
	            	StringBuffer message = new StringBuffer();
	            	
		            message.append("Job alert monitor: name = ");
		            message.append(info.getName());
		            message.append(" , time = ");
		            message.append(info.getWorkingTime());
	            	
            		SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.JOBS, key, config.getAlertPolicyId(),
	            			config.getAlertTemplateId(),2,"SYSTEM_HEALTH", message.toString());
	            	
	            	HashMap<String, Object> extraData = new HashMap<String, Object>();
	            	extraData.put("ALERT_SUBJECT", "");
	            	extraData.put("JOB_NAME", info.getName());
	            	// A working time of -1 is reported as an empty string.
	            	extraData.put("WORKING_TIME", info.getWorkingTime()==-1?"": data.formatTime(info.getWorkingTime()) );
	            	
	            	//expected
	            	int sevAlert=getSeverityAlert();
	            	// The expected time is the value of the threshold for getSeverityAlert(),
	            	// found through the type config; any missing link in that chain gives "".
	            	SystemHealthRepositoryJobTypeConfig typeConfig = jobsData.getConfigForJobName(info.getType());
	            	SystemHealthThresholdsConfiguration thresholds = typeConfig==null ? null : typeConfig.getThresholdsConfig();
	            	SystemHealthThresholdConfiguration threshold = thresholds==null ? null : thresholds.getThreshold(sevAlert);
	            	String expectedTime = threshold==null? "" : threshold.getValueStr();
	            	expectedTime = expectedTime==null?"":expectedTime;
	            	
			    	extraData.put("EXPECTED_WORKING_TIME", expectedTime);
			    	alert.setExtraData(extraData);
	            	
	            	SystemAlertsManager.getInstance().addAlert(alert);
				}
			}
			
			// Completed Jobs
			SystemHealthRepositoryJobInfo[] infos = jobsData.getTimeJobsInfos();
			if (infos!=null)
			{
				for (int j=0;j<infos.length;j++) 
				{
					// Each completed-job info is removed as it is read, so it is weighed for an
					// alert once, whether or not one is sent.
					SystemHealthRepositoryJobInfo systemHealthRepositoryJobInfo = infos[j];
					jobsData.removeTimeJobInfo(systemHealthRepositoryJobInfo.getKey());
					if (isSeverityAlert(systemHealthRepositoryJobInfo.getSeverity()) && systemHealthRepositoryJobInfo.getJobTimeCount()>0)
					{
						String key = getKey()+"_"+systemHealthRepositoryJobInfo.getKey();
						if (SystemAlertsManager.getInstance().shouldSendAlert(SystemAlertsManager.SystemAlertsTypes.JOBS, key,config.getAlertPolicyId()))
						{
							// Integer average of the job times, e.g. 7000 over 3 jobs gives 2333;
							// the count was checked to be above zero.
							long time = systemHealthRepositoryJobInfo.getJobTimeSum()/systemHealthRepositoryJobInfo.getJobTimeCount();
							
				        	StringBuffer causeCsv = new StringBuffer();
		
			            	//set message:
			            	StringBuffer message = new StringBuffer();
				            message.append("Job alert monitor: name = ");
				            message.append(systemHealthRepositoryJobInfo.getName());
				            message.append(" , time = ");
				            message.append(time);
			            	
		            		SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.JOBS, key, config.getAlertPolicyId(),
			            			config.getAlertTemplateId(),2,"SYSTEM_HEALTH", message.toString());
			            	
			            	HashMap<String, Object> extraData = new HashMap<String, Object>();
			            	extraData.put("ALERT_SUBJECT", "");
		
			            	extraData.put("JOB_NAME", systemHealthRepositoryJobInfo.getName());
			            	extraData.put("WORKING_TIME", time==-1?"": data.formatTime(time) );
			            	
			            	//expected
			            	int sevAlert=getSeverityAlert();
			            	SystemHealthRepositoryJobTypeConfig typeConfig = jobsData.getConfigForJobName(systemHealthRepositoryJobInfo.getType());
			            	SystemHealthThresholdsConfiguration thresholds = typeConfig==null ? null : typeConfig.getThresholdsConfig();
			            	SystemHealthThresholdConfiguration threshold = thresholds==null ? null : thresholds.getThreshold(sevAlert);
			            	String expectedTime = threshold==null? "" : threshold.getValueStr();
			            	expectedTime = expectedTime==null?"":expectedTime;
			            	
					    	extraData.put("EXPECTED_WORKING_TIME", expectedTime);
					    	alert.setExtraData(extraData);
			            	
					    	// Unlike the working-job alert, the completed-job alert is marked to
					    	// be force-created.
					    	alert.setForceCreateAlert(true);
		
			            	SystemAlertsManager.getInstance().addAlert(alert);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds one snapshot record; a group job becomes a group record carrying child counts.
	 */
	protected SystemHealthRepositoryJobMngData createJobMngData(ZalmeRioQueueJob job,long now, boolean isWorking)
	{
		SystemHealthRepositoryJobMngData result=null;
		boolean isGroup=false;
		if (job instanceof ZalmeRioQueueGroupJob)
		{
			isGroup=true;
			ZalmeRioQueueGroupJob groupJob = (ZalmeRioQueueGroupJob)job;
			SystemHealthRepositoryJobGroupMngData groupResult = new SystemHealthRepositoryJobGroupMngData(job.getJobId());
			
			List list=groupJob.getJobsList();
			int count=list.size();
			int working=0;
			int complete=0;
			int ignore=0;
			
			// Each child lands in at most one bucket, by priority completed, then started, then
			// ignored, e.g. 5 children with 2 complete, 1 started, 1 ignored and 1 other give
			// count 5, working 1, complete 2, ignore 1.
			for (int i=0;i<list.size();i++)
			{
				ZalmeRioQueueJob childJob = (ZalmeRioQueueJob)list.get(i);
				if (childJob.isJobCompleted())
				{
					complete++;
					continue;
				}
				else if (childJob.isJobStarted())
				{
					working++;
					continue;
				}
				else if (childJob.isIgnored())
				{
					ignore ++;
					continue;
				}
			}
			groupResult.setChildsJobsCount(count);
			groupResult.setWorkingJobsCount(working);
			groupResult.setChildsCompleteJobsCount(complete);
			groupResult.setChildsIgnoreJobs(ignore);
			
			result=groupResult;
		}
		else
			result= new SystemHealthRepositoryJobMngData(job.getJobId());
		
		result.setType(job.getJobType());
		// The short name is preferred over the full job name.
		result.setName(job.getShortJobName()==null? job.getJobName() : job.getShortJobName());
		
		result.setCreatedTime(job.getCreatedTime());
		ZalmeRioJobStatistics statistics = job.getCurrentStatistics();
		// A start time is set only when statistics exist and report a positive start.
		if (statistics!=null && statistics.getStartTime()>0)
			result.setStartWorkingTime(statistics.getStartTime());
		
		result.setCreatedTime(job.getCreatedTime());

		result.setLastUpdateTime(now);
		result.setWorking(isWorking);
		
		// Only non-group working jobs are scored, by their working time against the "jobs_<type>"
		// thresholds; other records keep the severity and status they were built with.
		if (isWorking && !isGroup)
		{
			SystemHealthThresholdsConfiguration thresholds = config.getThresholdConfig("jobs_"+result.getType());
			if (thresholds!=null)
			{
				int severity = SystemHealthHelper.getSeverityByThresholds(thresholds, 
						result.getWorkingTime(), -1.0);
				result.setSeverity(severity);
				result.setStatus(isSeverityAlert(severity) ? 2 : 1);
			}
		}
		return result;
	}
}
