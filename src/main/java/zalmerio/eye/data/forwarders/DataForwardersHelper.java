/*
 * Schedules data forwarding jobs for logs and for extended forwarders. addDataForwardingJob is the
 * entry point. It expands a listener lbm id (one starting with *internal and containing listener)
 * into its listener's logs, and each of those logs re-enters addDataForwardingJob. A plain log id
 * is checked for configured forwarders and then passed to a builder method, which creates the job
 * or jobs and queues them on ZalmeRioJobsManager. The extended.data.forwarders.enabled property
 * adds the multi-job path (addDataForwardingJobNew, addDataForwardingJob0New) next to the legacy
 * single-job path. runForwardingForOneExtendedForwarder queues one job for a single extended
 * forwarder looked up by id.
 */
package zalmerio.eye.data.forwarders;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.jobs.ZalmeRioExtendedDataForwardingMultiJobBuilder;
import zalmerio.eye.data.forwarders.extended.jobs.ZalmeRioExtendedLogDataForwardingMultiJobBuilder;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioDataForwardingJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.media.listeners.ListenerAccountLogInfo;
import zalmerio.eye.media.listeners.ListenerLogInfo;
import zalmerio.eye.media.listeners.ListenersManager;

public class DataForwardersHelper 
{
	protected static final Logger log = Logger.getLogger(DataForwardersHelper.class);
	
	/**
	 * Add a data forwarding job for an individual log or for a listener lbm (an lbm id starting with *internal and containing listener),
	 * in which case a job is added for each of the listener's logs
	 * 
	 * @param collectionJob
	 * @param lbmId
	 * @param user
	 * @param jobLevel
	 * @param jobPriority
	 */
	public static void addDataForwardingJob(ZalmeRioQueueJob collectionJob , String lbmId , ZalmerioUser user , int jobLevel , int jobPriority)
	{
		boolean useNewExtendedForwarders = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("extended.data.forwarders.enabled", false);
		
		// When the flag is on, a plain log id goes through the extended path first. The method
		// does not return after that, so the legacy checks below still run for the same id and may
		// queue a legacy job too. Listener ids are excluded here because the branch below expands
		// them itself.
		if(useNewExtendedForwarders && !(lbmId.startsWith("*internal") && lbmId.contains("listener")))
		{
			addDataForwardingJobNew(collectionJob, lbmId, user, jobLevel, jobPriority);
		}
		
		if(lbmId.startsWith("*internal") && lbmId.contains("listener"))
		{			
			// Defaults to true; setting it to false makes a listener id queue nothing at all.
			boolean checkgForMissingDataForwarding = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.listener.checkgForMissingDataForwarding", true);
			
			if(!checkgForMissingDataForwarding)
			{
				return;
			}
			
			ListenersManager  listenersManager = ListenersManager.getInstance();
			
			ListenerAccountLogInfo listenerAccountLogInfo = listenersManager.getListenerAccountLogInfoFromLbmId(lbmId);
			
			// A null at any step of the lookup chain (account log info, account id, log map) ends
			// the branch without queuing anything, and an empty map likewise queues nothing.
			if(listenerAccountLogInfo!=null)
			{
				String listenerAccountInfoId = listenerAccountLogInfo.getListenerAccountInfoId();
				
				if(listenerAccountInfoId!=null)
				{
					HashMap<String, ListenerLogInfo> listenerLogs = listenersManager.getListenerLogs(listenerAccountInfoId);
					
					if(listenerLogs!=null)
					{
						Collection<ListenerLogInfo> listenerLogsIds = listenerLogs.values();
						
						Iterator<ListenerLogInfo> it = listenerLogsIds.iterator();
						
						while(it.hasNext())
						{
							ListenerLogInfo listenerLogInfo = it.next();
							
							String listenerLbmId = listenerLogInfo.getLogId();
							
							// Recurses through this dispatcher, so each listener log gets the same
							// flag and forwarder checks as a log requested directly.
							addDataForwardingJob(collectionJob , listenerLbmId , user , jobLevel , jobPriority);
							
						}
					}
				}
			}
			
			// Returns in every case, so the listener id itself is never queued as a log.
			return;
		}
		
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		
		// A log is skipped only when its policy is known and has no forwarders. A log missing from
		// LogsManager, or one with no policy id, falls through and still gets a job.
		if(logInfo!=null)
		{
			String logCollectionPolicyId = logInfo.getLogCollectionPolicyId();
					
			if(logCollectionPolicyId!=null)
			{
				LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(logCollectionPolicyId);					
			
				// A policy id that resolves to no policy is treated as having no forwarders.
				if(logCollectionPolicy==null)
				{
					return;
				}					
				
				DataForwarderWrapper[] dataForwarderWrappers = logCollectionPolicy.getDataForwardersWrappersArray();
				
				if(dataForwarderWrappers==null || dataForwarderWrappers.length==0)
				{
					return;
				}
			}			
		}		
		
		addDataForwardingJob0(collectionJob, lbmId, user, jobLevel, jobPriority); 
	}
	
	protected static void addDataForwardingJob0(ZalmeRioQueueJob collectionJob , String lbmId , ZalmerioUser user , int jobLevel , int jobPriority)
	{
		ZalmeRioDataForwardingJobBuilder dataForwardingJobBuilder = new ZalmeRioDataForwardingJobBuilder();
		
		dataForwardingJobBuilder.setLogId(lbmId);
		
		dataForwardingJobBuilder.setUser(user);

		// cpuLimit takes precedence, and -1 marks a property as unset, so with neither property
		// set the builder receives -1. For example, cpuLimit unset and linearRecords.cpuLimit=0.5
		// gives 0.5.
		double cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("cpuLimit", -1);									
		
		if(cpuLimit == -1)
		{
			cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("linearRecords.cpuLimit", -1);
		}
		
		dataForwardingJobBuilder.setCpuLimit(cpuLimit);
		
		try
		{
			ZalmeRioQueueJob dataForwardingJob = dataForwardingJobBuilder.createZalmeRioQueueJob();
			
			int defaultJobLevel = jobLevel;
			
			// A level of zero or below keeps whatever level the builder assigned.
			if(defaultJobLevel>0)
			{
				dataForwardingJob.setJobLevel(defaultJobLevel);
			}
			
			ZalmeRioJobsManager.getInstance().addJob(dataForwardingJob);
		}
		catch(Exception e)
		{
			// A failure to build or queue is logged and not rethrown, so the caller carries on.
			log.error("Failed to add data forwarding job for log " + lbmId , e);
		}
		
	}	
	
	
	/**
	 * Add a data forwarding job for an individual log or for a listener lbm (an lbm id starting with *internal and containing listener),
	 * in which case a job is added for each of the listener's logs
	 * 
	 * @param collectionJob
	 * @param lbmId
	 * @param user
	 * @param jobLevel
	 * @param jobPriority
	 */
	public static void addDataForwardingJobNew(ZalmeRioQueueJob collectionJob , String lbmId , ZalmerioUser user , int jobLevel , int jobPriority)
	{
		if(lbmId.startsWith("*internal") && lbmId.contains("listener"))
		{			
			boolean checkgForMissingDataForwarding = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.listener.checkgForMissingDataForwarding", true);
			
			if(!checkgForMissingDataForwarding)
			{
				return;
			}
			
			ListenersManager  listenersManager = ListenersManager.getInstance();
			
			ListenerAccountLogInfo listenerAccountLogInfo = listenersManager.getListenerAccountLogInfoFromLbmId(lbmId);
			
			if(listenerAccountLogInfo!=null)
			{
				String listenerAccountInfoId = listenerAccountLogInfo.getListenerAccountInfoId();
				
				if(listenerAccountInfoId!=null)
				{
					HashMap<String, ListenerLogInfo> listenerLogs = listenersManager.getListenerLogs(listenerAccountInfoId);
					
					if(listenerLogs!=null)
					{
						Collection<ListenerLogInfo> listenerLogsIds = listenerLogs.values();
						
						Iterator<ListenerLogInfo> it = listenerLogsIds.iterator();
						
						while(it.hasNext())
						{
							ListenerLogInfo listenerLogInfo = it.next();
							
							String listenerLbmId = listenerLogInfo.getLogId();
							
							// Each listener log re-enters addDataForwardingJob rather than this
							// method, so the extended flag is checked again for every log.
							addDataForwardingJob(collectionJob , listenerLbmId , user , jobLevel , jobPriority);
							
						}
					}
				}
			}
			
			return;
		}
		
		// A job is queued only if the log has forwarders from either source: the collection
		// policy's wrappers, or extended forwarders registered for this log id. Unlike the legacy
		// path, a log with no LogInfo or no policy is skipped unless extended forwarders exist for
		// it.
		boolean hasForwarders = false;
		
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		
		if(logInfo!=null)
		{
			String logCollectionPolicyId = logInfo.getLogCollectionPolicyId();
					
			if(logCollectionPolicyId!=null)
			{
				LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(logCollectionPolicyId);					
			
				if(logCollectionPolicy!=null)
				{						
					DataForwarderWrapper[] dataForwarderWrappers = logCollectionPolicy.getDataForwardersWrappersArray();
					
					if(ArrayUtils.isNotEmpty(dataForwarderWrappers))
					{
						hasForwarders = true;
					}
				}
			}			
		}		
		
		if(!hasForwarders)
		{
			// Queried only when the policy gave no forwarders, so the lookup is not made when the
			// first source already matched.
			Collection<ExtendedDataForwarder> extendedForwardersById = ExtendedDataForwarderManager.getInstance().getExtendedForwardersByLogId(lbmId , true);
			
			if(CollectionUtils.isNotEmpty(extendedForwardersById))
			{
				hasForwarders = true;
			}
		}
		
		if(!hasForwarders)
		{
			return;
		}
		
		addDataForwardingJob0New(collectionJob, lbmId, user, jobLevel, jobPriority); 		
	}
	
	/**
	 * The multi-job builder can return several jobs for one log. Each non-null job gets the level
	 * override when jobLevel is positive and is queued on its own.
	 */
	protected static void addDataForwardingJob0New(ZalmeRioQueueJob collectionJob , String lbmId , ZalmerioUser user , int jobLevel , int jobPriority)
	{
		ZalmeRioExtendedLogDataForwardingMultiJobBuilder extendedDataForwardingMultiJobBuilder = new ZalmeRioExtendedLogDataForwardingMultiJobBuilder();
		
		extendedDataForwardingMultiJobBuilder.setLogId(lbmId);
		
		extendedDataForwardingMultiJobBuilder.setUser(user);

		double cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("cpuLimit", -1);									
		
		if(cpuLimit == -1)
		{
			cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("linearRecords.cpuLimit", -1);
		}
		
		extendedDataForwardingMultiJobBuilder.setCpuLimit(cpuLimit);
		
		try
		{
			ArrayList<ZalmeRioQueueJob> forwardersJobs = extendedDataForwardingMultiJobBuilder.createForwardersJobs();
			
			if(CollectionUtils.isNotEmpty(forwardersJobs))
			{
				int defaultJobLevel = jobLevel;
				
				for(ZalmeRioQueueJob forwardersJob : forwardersJobs)
				{
					if(forwardersJob!=null && defaultJobLevel>0)
					{
						forwardersJob.setJobLevel(defaultJobLevel);
					}
					
					if(forwardersJob!=null)
					{
						ZalmeRioJobsManager.getInstance().addJob(forwardersJob);
					}					
				}
			}
		}
		catch(Exception e)
		{
			// An exception from building or from any addJob call leaves the loop, so jobs after
			// the failing one are not queued; the exception is logged, not rethrown.
			log.error("Failed to add data forwarding job for log " + lbmId , e);
		}
		
	}
	
	
	public static void runForwardingForOneExtendedForwarder(String extendedDataForwarderId)
	{
		// Delegates without a reload, so the manager's current forwarder definitions are used.
		runForwardingForOneExtendedForwarder(extendedDataForwarderId , false);
	}
	
	/**
	 * With forceReload, the manager first checks for changed forwarders so that the id lookup sees
	 * current definitions, and the flag is then passed on to the builder. An id with no matching
	 * forwarder queues nothing and logs nothing, while a null id only logs an error.
	 */
	public static void runForwardingForOneExtendedForwarder(String extendedDataForwarderId , boolean forceReload)
	{
		if(extendedDataForwarderId!=null)
		{
			if(forceReload)
			{
				ExtendedDataForwarderManager.getInstance().checkForChanged(true);
			}
			
			ExtendedDataForwarder extendedForwarder = ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(extendedDataForwarderId);
			
			if(extendedForwarder!=null)
			{
				try 
				{									
					ZalmeRioExtendedDataForwardingMultiJobBuilder builder = new ZalmeRioExtendedDataForwardingMultiJobBuilder(extendedDataForwarderId);
					
					builder.setForceReload(forceReload);
					
					ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
					
					// A null job from the builder is skipped without logging.
					if(job!=null)
					{										
						ZalmeRioJobsManager.getInstance().addJob(job);
					}
				} 
				catch (Exception e) 
				{	
					log.error("Failed to add extended data forwarding job " + extendedForwarder.getName() + " (" + extendedDataForwarderId + ")" , e);
				}
			}
		}
		else
		{
			log.error("Failed to add extended data forwarding job. extendedDataForwarderId is null");
		}
	}
	
}
