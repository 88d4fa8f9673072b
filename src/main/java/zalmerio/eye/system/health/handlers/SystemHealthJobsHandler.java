/*
 * Records queue job outcomes in SystemHealthRepositoryJobsData, using "monitor_jobs" as its data
 * key. Canceled or stopped jobs return early, as do jobs whose type has no configuration. A
 * non-group job is sorted into one of three cases: ignored, failed with a message, or completed
 * with an execution time scored against thresholds. The case decides whether the job's error entry
 * or slow-job entries are created, updated or cleared. For every job, a per-type aggregate then
 * counts the error, the ignore or the execution time. That aggregate is looked up by job key for
 * group jobs and by job type otherwise.
 */
package zalmerio.eye.system.health.handlers;

import zalmerio.eye.jobs.core.ZalmeRioJobExecutionInformation;
import zalmerio.eye.jobs.core.ZalmeRioJobStatistics;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryJobInfo;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryJobTypeConfig;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryJobTypeData;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryJobsData;

public class SystemHealthJobsHandler extends SystemHealthUnitExternalHandler
{

	@Override
	protected String getDataKey()
	{
		return "monitor_jobs";
	}
	
	
	public void updateJob(ZalmeRioQueueJob job)
	{
		if(data == null) return;
		
		if(job.isCanceled() || job.isStopped()) return;
		
		
		SystemHealthRepositoryJobsData jobsData = (SystemHealthRepositoryJobsData)data;
		
		String type = job.getJobType();
		
		SystemHealthRepositoryJobTypeConfig config = jobsData.getConfigForJobType(type);
		
		if(config == null)
		{
			//can not determinate info for the specific job type - return...
			return;
		}
		
		SystemHealthRepositoryJobTypeData typeData = null;
		
		boolean isError = false;
		
		// Group jobs only feed the aggregate: they get no per-job entries, and isError stays false
		// for them.
		if(job instanceof ZalmeRioQueueGroupJob)
		{
			String key = job.getJobKey();
			
			typeData = jobsData.getHostTypeData(key);
		}
		else
		{
			typeData = jobsData.getHostTypeData(type);
			
			long time = -1;
			boolean isIgnore = false;
			
			String error = null;
			int severity = -1;
			
			if(job.isIgnored())
			{
				isIgnore = true;
				
				severity = config.getIgnoreSeverity();
			}
			else if(job.isJobCompleted())
			{
				ZalmeRioJobExecutionInformation executionInformation = job.getExecutinInformation();
				
				// A failure with an empty or null reason is not treated as an error; the job falls
				// through to the non-error path, which clears its entries.
				if((executionInformation != null) && (executionInformation.getResultType() == ZalmeRioJobExecutionInformation.FAIL))
				{
					String errorMessage = executionInformation.getFailureReason();
					
					if((errorMessage != null) && (errorMessage.length() > 0))
					{
						error = errorMessage;
						isError = true;
						severity = config.getErrorSeverity();
					}
				}
				else
				{
					ZalmeRioJobStatistics stat = job.getStatistics();
					
					if(stat != null)
					{
						long jobTime = stat.getExecuteTime();
						
						if(jobTime >= 0)
						{
							if(config.getThresholdsConfig() != null)
							{
								severity =  SystemHealthHelper.getSeverityByThresholds(config.getThresholdsConfig(), jobTime, -1d);
								
								// The time is kept only when the severity reaches the abnormal
								// level; a faster run leaves time at -1, and the job's entries are
								// removed below.
								if(severity >= config.getAbnormalSeverity())
								{
									time = jobTime;
								}
							}
						}
					}
				}
			}
			
			//actual updates
			
			if(isError)
			{
				// An error is recorded only for a positive configured error severity.
				if(severity > 0)
				{
					SystemHealthRepositoryJobInfo jobInfo = jobsData.getErrorJobInfo(job.getJobKey());
					
					if(jobInfo == null)
					{
						jobInfo = createJobInfo(job, config);
						
						jobsData.setErrorJobInfo(job.getJobKey(), jobInfo);
					}
					
					// An existing error entry is reused: its last time, severity and message are
					// overwritten with this failure's values.
					jobInfo.updateLastTime();
	
					jobInfo.setSeverity(severity);
					jobInfo.setErrorMessage(error);
				}
			}
			else if(!isIgnore)//ignored jobs are not handled in the main jobs map
			{
				if(time >= 0)
				{
					// A slow completed run replaces any earlier error entry for the same job.
					jobsData.removeErrorJobInfo(job.getJobKey());
					
					SystemHealthRepositoryJobInfo jobInfo = jobsData.getJobInfo(job.getJobKey());

					if(jobInfo == null)
					{
						jobInfo = createJobInfo(job, config);
						
						jobsData.setJobInfo(job.getJobKey(), jobInfo);
						// A new entry is registered in both the job map and the time map under the
						// job key.
						jobsData.setJobTimeInfo(job.getJobKey(), jobInfo);
					}
					
					
					if(time >= 0)
					{
						jobInfo.addTime(time);
						jobInfo.updateLastTime();
						
						jobInfo.setSeverity(severity);
						jobsData.setJobTimeInfo(job.getJobKey(), jobInfo);
					}
					else if(isIgnore)
					{
						jobInfo.addIgnore();
					}
				}
				else
				{
					// A normal or unscored run clears the error, job and time entries for this
					// key.
					jobsData.removeErrorJobInfo(job.getJobKey());
					
					jobsData.removeJobInfo(job.getJobKey());
					jobsData.removeTimeJobInfo(job.getJobKey());
				}
			}
		}
		
		if(typeData == null) return;
		
		// Completed jobs that are not errors add their execution time to the aggregate whenever it
		// is non-negative, whether or not it crossed a threshold.
		if(isError)
		{
			typeData.addError();
		}
		else
		{
			if(job.isIgnored())
			{
				typeData.addIgnore();
			}
			else if(job.isJobCompleted())
			{
				ZalmeRioJobStatistics stat = job.getStatistics();
				
				if(stat != null)
				{
					long time = stat.getExecuteTime();
					
					if(time >= 0)
					{
						typeData.addTime(time);
					}
				}
			}
		}
	}
	
	protected SystemHealthRepositoryJobInfo createJobInfo(ZalmeRioQueueJob job, SystemHealthRepositoryJobTypeConfig config)
	{
		SystemHealthRepositoryJobInfo jobInfo = new SystemHealthRepositoryJobInfo();
		
		jobInfo.setKey(job.getJobKey());
		// The short job name is preferred, falling back to the full name, and the type shown is
		// the configuration's name.
		jobInfo.setName((job.getShortJobName() == null) ? job.getJobName() : job.getShortJobName());
		jobInfo.setType(config.getName());
		
		return jobInfo;
	}


}
