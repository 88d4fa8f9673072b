/*
 * Finds stored file data for logs, log analytics and system alerts, and runs two maintenance
 * sweeps over log storage directories. The type-based entry points match a type string, ignoring
 * case, and hand off to lookups that either read a log's in-memory last data commit from
 * LogsManager or, in detailed mode, load a commit from disk through DataManager. The lookups
 * return each ZalmerioFilesInfo in a map keyed by log id, by aggregation key or by a fixed label.
 * getZalmerioFileHandler builds handlers over the directories that getDirectory resolves, and the
 * analytics lookups read their last commit through such a handler. The maintenance methods visit
 * each log collection policy's storage path once. They delete the directories of logs that are no
 * longer known, or queue dashboard maintenance jobs where a marker file exists; the class keeps no
 * state beyond its logger.
 */
package zalmerio.eye.data.store;

import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.DashboardAdminHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.store.analytics.ComputationResultsFileHandler;
import zalmerio.eye.data.store.analytics.ComputationResultsPersistencyFactory;
import zalmerio.eye.data.store.file.DataManager;
import zalmerio.eye.data.store.file.FileDataPosition;
import zalmerio.eye.data.store.file.FilePersistencyFactory;
import zalmerio.eye.data.store.file.MultiFileHandler;
import zalmerio.eye.data.store.file.StoreFilesInfo;
import zalmerio.eye.data.store.file.ZalmerioFileHandler;
import zalmerio.eye.data.store.file.ZalmerioFileHandlerInitRequest;
import zalmerio.eye.data.store.file.ZalmerioFilesInfo;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.data.store.log.LogRecordsFilePersistencyFactory;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.system.alerts.data.SystemAlertsRepository;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;

public class ZalmerioDataStoreHelper 
{
	protected static final Logger log=Logger.getLogger(ZalmerioDataStoreHelper.class);
	
	/**
	 * Same as the four-argument form with a null commit id, so a detailed "log" lookup loads the
	 * latest commit.
	 */
	public static HashMap<String, ZalmerioFilesInfo> getZalmerioFilesInfo(String type,String id,boolean detailed)
	{
		return getZalmerioFilesInfo(type, id, detailed, null);
	}
	/**
	 * Null or unrecognized types give null. Only "log" uses all of id, detailed and commitId;
	 * "all" uses only detailed, "analytics" passes id to the handler-based lookup with object type
	 * "Log", and "systemalerts" uses no argument. For example ("ANALYTICS", "x", true, "c") reads
	 * the last commit of a freshly built analytics handler for "x", and detailed and commitId have
	 * no effect.
	 */
	public static HashMap<String, ZalmerioFilesInfo> getZalmerioFilesInfo(String type, String id,boolean detailed, String commitId)
	{
		if(type == null)
		{
			return null;
		}
		
		if(type.equalsIgnoreCase("log"))
		{
			return getLogZalmerioFilesInfo(id,detailed,commitId);
		}
		else if(type.equalsIgnoreCase("all"))
		{
			return getAllZalmerioFilesInfo(detailed);
		}
		else if(type.equalsIgnoreCase("analytics"))
		{
			return getLogAnalyticsZalmerioFilesInfo("Log",id);
		}
		else if(type.equalsIgnoreCase("systemalerts"))
		{
			return getSystemAlertsZalmerioFilesInfo();
		}
		else
		{
			return null;
		}
	}
	/**
	 * Each call builds and initializes a new handler, and the caller owns it; zalmerioFilesInfo is
	 * not read. "log" gives a read-only handler, "analytics" a MultiFileHandler, and
	 * "systemalerts" the factory's own handler type. A null or other type gives null.
	 */
	public static ZalmerioFileHandler getZalmerioFileHandler(String type,String id,ZalmerioFilesInfo zalmerioFilesInfo)
	{
		if(type == null)
		{
			return null;
		}
		
		if(type.equalsIgnoreCase("log"))
		{
			ZalmerioFileHandler fileHandler=new ZalmerioFileHandler();
			
			fileHandler=new ZalmerioFileHandler();
			
			// The directory comes from getDirectory, so the handler and the lookups share one rule
			// for where each type's data lives.
			fileHandler.setDirectory(getDirectory(type, id));
			fileHandler.setFactory(new LogRecordsFilePersistencyFactory());
			fileHandler.setReadOnly(true);
			// The init request loads the current main file up front and turns off lazy loading of
			// extra data.
			ZalmerioFileHandlerInitRequest initRequest=new ZalmerioFileHandlerInitRequest();
			initRequest.setInitCurrentMainFile(true);
			initRequest.setAllowLazyLoadingOfExtraData(false);
			fileHandler.init(initRequest);
			
			return fileHandler;
		}
		else if(type.equalsIgnoreCase("analytics"))
		{
			MultiFileHandler multiFileHandler=new MultiFileHandler();
			
			String directory=getDirectory(type, id);
			multiFileHandler.setDirectory(directory);
			
			// The cast requires the factory registered under this key to be a
			// ComputationResultsPersistencyFactory. Every sub-handler below gets this same factory
			// instance, so setting the object type once applies to all of them.
			ComputationResultsPersistencyFactory factory=(ComputationResultsPersistencyFactory)FilePersistencyFactory.getFilePersistencyFactory("COMPUTATION_RESULTS_FILE_PERSISTENCY_FACTORY_TYPE");
			
			factory.setObjectType("Log");
			
			ComputationExecutionManager compExecMgr=ComputationExecutionManager.getInstance();
			
			String[] aggTypes=compExecMgr.getAllAggTypes();
			
			ComputationResultsFileHandler compResultsFileHandler=null;
			// Registers one sub-handler for each aggregation type known to
			// ComputationExecutionManager, using the aggregation type name as the key.
			for(int i=0;i < aggTypes.length;i++)
			{
				String aggType=aggTypes[i];
				compResultsFileHandler=new ComputationResultsFileHandler();
				compResultsFileHandler.setKey(aggType);
				compResultsFileHandler.setDirectory(directory);
				compResultsFileHandler.setFactory(factory);
				
				multiFileHandler.addFileHandler(aggType, compResultsFileHandler);
			}
			// add a default one
			compResultsFileHandler=new ComputationResultsFileHandler();
			// The "default" handler is registered after every aggregation type handler, and it
			// shares the same directory and factory.
			compResultsFileHandler.setKey("default");
			compResultsFileHandler.setDirectory(directory);
			compResultsFileHandler.setFactory(factory);
			multiFileHandler.addFileHandler("default", compResultsFileHandler);
			
			// init runs only after every sub-handler has been added.
			multiFileHandler.init();
			
			return multiFileHandler;
		}
		else if(type.equalsIgnoreCase("systemalerts"))
		{
			// The handler instance comes from the factory, and the factory is then set on that
			// handler so that it persists through it.
			FilePersistencyFactory factory=FilePersistencyFactory.getFilePersistencyFactory("SYSTEM_ALERT_FILE_PERSISTENCY_FACTORY_TYPE");
			ZalmerioFileHandler fileHandler=factory.getZalmerioFileHandler();
			fileHandler.setDirectory(getDirectory(type, id));
			fileHandler.setFactory(factory);
			fileHandler.init();
			
			return fileHandler;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Null or unrecognized types give null. "systemalerts" does not use id and returns a fixed
	 * folder constant. "log" delegates to ZalmerioDataStoreManager.
	 */
	public static String getDirectory(String type,String id)
	{
		if(type == null)
		{
			return null;
		}
		
		if(type.equalsIgnoreCase("log"))
		{
			return ZalmerioDataStoreManager.getInstance().getZalmerioLogDataDirectory(id);
		}
		else if(type.equalsIgnoreCase("analytics"))
		{
			ComputationExecutionManager compExecMgr=ComputationExecutionManager.getInstance();
			
			// The query is built for object type "Log" even when the id names a host, as in
			// getHostAnalyticsZalmerioFilesInfo.
			ComputationExecutionQuery execQuery=new ComputationExecutionQuery(1, "Log", id, null);
			
			File baseDir=compExecMgr.getBaseDir(execQuery);
			
			// The absolute path is returned so that later File objects do not depend on the
			// working directory.
			return baseDir.getAbsolutePath();
		}
		else if(type.equalsIgnoreCase("systemalerts"))
		{
			return SystemAlertsRepository.SYSTEM_ALERTS_FILES_FOLDER;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Non-detailed shorthand, so only the commit already held in memory by LogInfo is read.
	 */
	public static HashMap<String, ZalmerioFilesInfo> getLogZalmerioFilesInfo(String lbmId)
	{
		return getLogZalmerioFilesInfo(lbmId, false, null);
	}
	/**
	 * Returns a one-entry map under "log data". It returns null when the log is unknown, has no
	 * commit, or its commit holds something other than ZalmerioFilesInfo. Detailed mode loads from
	 * disk, where commitId picks a commit and null means the latest. Non-detailed mode uses the
	 * cached last commit of LogDataInfo and does not use commitId.
	 */
	public static HashMap<String, ZalmerioFilesInfo> getLogZalmerioFilesInfo(String lbmId,boolean detailed,String commitId)
	{
		LogInfo logInfo=LogsManager.getInstance().getLogInfo(lbmId);
		
		if(logInfo != null)
		{
			if(detailed)
			{
				try
				{
					String dataDir=ZalmerioDataStoreManager.getInstance().getZalmerioLogDataDirectory(lbmId);
					File directory=new File(dataDir);
					// A missing data directory counts as no stored data, so null is returned
					// before a DataManager is created.
					if(!directory.exists())
					{
						return null;
					}
					DataManager dataManager=new DataManager(directory);
					
					// Every disk load in this class passes the same (true, false) flags.
					DataCommit lastDataCommit=commitId != null ? dataManager.loadDataCommit(commitId, true, false):dataManager.loadLastDataCommit(true, false);
					
					if(lastDataCommit == null)
					{
						return null;
					}
					
					ZalmerioDataInfo zalmerioDataInfo=lastDataCommit.getDataInfo();
					
					if(!(zalmerioDataInfo instanceof ZalmerioFilesInfo))
					{
						return null;
					}
					
					ZalmerioFilesInfo zalmerioFilesInfo=(ZalmerioFilesInfo)zalmerioDataInfo;
					
					HashMap<String, ZalmerioFilesInfo> map=new HashMap<String,ZalmerioFilesInfo>();
					
					map.put("log data", zalmerioFilesInfo);
					
					return map;
				}
				catch (Exception e) 
				{
					log.error("Failed to load detailed data commit for "+logInfo.getLbmName()+" ("+lbmId+")");
					
					return null;
				}
			}
			else
			{
				LogDataInfo logDataInfo=logInfo.getLogDataInfo();
				
				if(logDataInfo != null)
				{
					DataCommit lastDataCommit=logDataInfo.getLastDataCommit();
					
					if(lastDataCommit != null)
					{
						ZalmerioDataInfo zalmerioDataInfo=lastDataCommit.getDataInfo();
						
						if(zalmerioDataInfo instanceof ZalmerioFilesInfo)
						{
							ZalmerioFilesInfo zalmerioFilesInfo=(ZalmerioFilesInfo)zalmerioDataInfo;
							
							HashMap<String, ZalmerioFilesInfo> map=new HashMap<String,ZalmerioFilesInfo>();
							
							map.put("log data", zalmerioFilesInfo);
							
							return map;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Collects info for every log browser id from SiteManagment, keyed by that id. Logs that are
	 * unknown, have no directory or commit, or fail to load are left out, and one failure does not
	 * stop the rest. It returns null if the id listing throws or is empty; otherwise it returns a
	 * map, which may be empty.
	 */
	public static HashMap<String, ZalmerioFilesInfo> getAllZalmerioFilesInfo(boolean detailed)
	{
		ModuleMember[] lbms=null;
		try 
		{
			lbms=SiteManagment.getInstance().getAllLogBrowsersIds();
		}
		catch (Exception e) {
			log.error("Failed to get all log browsers ids",e);
			return null;
		}
		
		if(lbms != null && lbms.length > 0)
		{
			HashMap<String, ZalmerioFilesInfo> map=new HashMap<String,ZalmerioFilesInfo>();
			
			for(int i=0;i < lbms.length;i++)
			{
				String lbmId=lbms[i].getId();
				LogInfo logInfo=LogsManager.getInstance().getLogInfo(lbmId);
				
				if(logInfo != null)
				{
					if(detailed)
					{
						try
						{
							String dataDir=ZalmerioDataStoreManager.getInstance().getZalmerioLogDataDirectory(lbmId);
							File directory=new File(dataDir);
							if(!directory.exists())
							{
								// continue, not return, so the remaining logs are still scanned.
								continue;
							}
							DataManager dataManager=new DataManager(directory);
							
							// This method always takes the latest commit; it has no commit id
							// parameter.
							DataCommit lastDataCommit=dataManager.loadLastDataCommit(true, false);
							
							if(lastDataCommit == null)
							{
								continue;
							}
							
							ZalmerioDataInfo zalmerioDataInfo=lastDataCommit.getDataInfo();
							
							if(zalmerioDataInfo instanceof ZalmerioFilesInfo)
							{
								ZalmerioFilesInfo zalmerioFilesInfo=(ZalmerioFilesInfo)zalmerioDataInfo;
								
								map.put(lbmId, zalmerioFilesInfo);
							}
						}
						catch (Exception e) 
						{
							// The error is logged and the loop goes on with the next log.
							log.error("Failed to load detailed data commit for "+logInfo.getLbmName()+" ("+lbmId+")");
						}
					}
					else
					{
						LogDataInfo logDataInfo=logInfo.getLogDataInfo();
						
						if(logDataInfo != null)
						{
							DataCommit lastDataCommit=logDataInfo.getLastDataCommit();
							
							if(lastDataCommit != null)
							{
								ZalmerioDataInfo zalmerioDataInfo=lastDataCommit.getDataInfo();
								
								if(zalmerioDataInfo instanceof ZalmerioFilesInfo)
								{
									ZalmerioFilesInfo zalmerioFilesInfo=(ZalmerioFilesInfo)zalmerioDataInfo;
									
									map.put(lbmId, zalmerioFilesInfo);
								}
							}
						}
					}
				}
			}
			
			return map;
		}
		
		return null;
	}
	
	/**
	 * Same lookup as getLogZalmerioFilesInfo, but it returns the info itself and detailed mode never
	 * takes a commit id.
	 */
	public static ZalmerioFilesInfo getLogZalmerioFilesInfo0(String lbmId,boolean detailed)
	{
		LogInfo logInfo=LogsManager.getInstance().getLogInfo(lbmId);
		
		if(logInfo != null)
		{
			if(detailed)
			{
				try
				{
					String dataDir=ZalmerioDataStoreManager.getInstance().getZalmerioLogDataDirectory(lbmId);
					File directory=new File(dataDir);
					if(!directory.exists())
					{
						return null;
					}
					DataManager dataManager=new DataManager(directory);
					
					DataCommit lastDataCommit=dataManager.loadLastDataCommit(true,false);
					
					if(lastDataCommit == null)
					{
						return null;
					}
					
					ZalmerioDataInfo zalmerioDataInfo=lastDataCommit.getDataInfo();
					
					if(!(zalmerioDataInfo instanceof ZalmerioFilesInfo))
					{
						return null;
					}
					
					return (ZalmerioFilesInfo)zalmerioDataInfo;
				}
				catch (Exception e) 
				{
					log.error("Failed to load detailed data commit for "+logInfo.getLbmName()+" ("+lbmId+")");
					
					return null;
				}
			}
			else
			{
				LogDataInfo logDataInfo=logInfo.getLogDataInfo();
				
				if(logDataInfo != null)
				{
					DataCommit lastDataCommit=logDataInfo.getLastDataCommit();
					
					if(lastDataCommit != null)
					{
						ZalmerioDataInfo zalmerioDataInfo=lastDataCommit.getDataInfo();
						
						if(zalmerioDataInfo instanceof ZalmerioFilesInfo)
						{
							return (ZalmerioFilesInfo)zalmerioDataInfo;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Works like the boolean-only form, but over ids the caller supplies, and each lookup is
	 * delegated to getLogZalmerioFilesInfo0. Ids without info are left out, and a repeated id just
	 * writes the same key again. A null or empty array gives null. For example, {"a","b"} where
	 * only "a" has data gives {a=info}.
	 */
	public static HashMap<String, ZalmerioFilesInfo> getAllZalmerioFilesInfo(String[] logsIds,boolean detailed)
	{
		if(logsIds != null && logsIds.length > 0)
		{
			HashMap<String, ZalmerioFilesInfo> map=new HashMap<String,ZalmerioFilesInfo>();
			
			for(int i=0;i < logsIds.length;i++)
			{
				String lbmId=logsIds[i];
				ZalmerioFilesInfo info=getLogZalmerioFilesInfo0(lbmId,detailed);
				
				if(info != null)
				{
					map.put(lbmId, info);
				}
			}
			
			return map;
		}
		
		return null;
	}
	
	/**
	 * In detailed mode it reads the log's analytics directory and needs a MultiDataCommit. It
	 * returns one entry per sub-commit key whose data is ZalmerioFilesInfo, skipping null
	 * sub-commits and other data types. In non-detailed mode it returns the log's own cached last
	 * commit under "log data", exactly as getLogZalmerioFilesInfo does.
	 */
	public static HashMap<String, ZalmerioFilesInfo> getLogAnalyticsZalmerioFilesInfo(String lbmId, boolean detailed,String commitId)
	{
		LogInfo logInfo=LogsManager.getInstance().getLogInfo(lbmId);
		
		if(logInfo != null)
		{
			if(detailed)
			{
				try
				{
					String dataDir=ZalmerioDataStoreManager.getInstance().getZalmerioLogAnalyticsDirectory(lbmId);
					File directory=new File(dataDir);
					if(!directory.exists())
					{
						return null;
					}
					DataManager dataManager=new DataManager(directory);
					
					DataCommit lastDataCommit=commitId != null ? dataManager.loadDataCommit(commitId, true, false):dataManager.loadLastDataCommit(true, false);
					
					// A plain DataCommit found in the analytics directory is treated the same as
					// no commit.
					if(lastDataCommit == null || (!(lastDataCommit instanceof MultiDataCommit)))
					{
						return null;
					}
					
					MultiDataCommit multiDataCommit=(MultiDataCommit)lastDataCommit;
					
					// Reads the commits field directly; entries come out in HashMap iteration
					// order, so the result has no set order.
					HashMap<String, DataCommit> commits=multiDataCommit.commits;
					
					Iterator<Map.Entry<String, DataCommit>> it=commits.entrySet().iterator();
					
					HashMap<String, ZalmerioFilesInfo> map=new HashMap<String,ZalmerioFilesInfo>();
					
					while(it.hasNext())
					{
						Map.Entry<String, DataCommit> entry=it.next();
						String key=entry.getKey();
						DataCommit commit=entry.getValue();
						
						if(commit != null)
						{
							ZalmerioDataInfo zalmerioDataInfo=commit.getDataInfo();
							
							if(zalmerioDataInfo instanceof ZalmerioFilesInfo)
							{
								ZalmerioFilesInfo zalmerioFilesInfo=(ZalmerioFilesInfo)zalmerioDataInfo;
								
								map.put(key, zalmerioFilesInfo);
							}
						}
					}
					
					return map;
				}
				catch (Exception e) 
				{
					log.error("Failed to load detailed data commit for "+logInfo.getLbmName()+" ("+lbmId+")");
					
					return null;
				}
			}
			else
			{
				LogDataInfo logDataInfo=logInfo.getLogDataInfo();
				
				if(logDataInfo != null)
				{
					DataCommit lastDataCommit=logDataInfo.getLastDataCommit();
					
					if(lastDataCommit != null)
					{
						ZalmerioDataInfo zalmerioDataInfo=lastDataCommit.getDataInfo();
						
						if(zalmerioDataInfo instanceof ZalmerioFilesInfo)
						{
							ZalmerioFilesInfo zalmerioFilesInfo=(ZalmerioFilesInfo)zalmerioDataInfo;
							
							HashMap<String, ZalmerioFilesInfo> map=new HashMap<String,ZalmerioFilesInfo>();
							
							map.put("log data", zalmerioFilesInfo);
							
							return map;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Builds a new, initialized analytics handler for lbmId through getZalmerioFileHandler and
	 * reads its last commit. The cast holds because the "analytics" branch always returns a
	 * MultiFileHandler.
	 */
	public static HashMap<String, ZalmerioFilesInfo> getLogAnalyticsZalmerioFilesInfo(String objectType,String lbmId)
	{
		MultiFileHandler multiFileHandler=(MultiFileHandler)getZalmerioFileHandler("analytics", lbmId, null);
		
		if(multiFileHandler != null)
		{
			DataCommit lastCommit=multiFileHandler.getLastCommit();
			
			// instanceof is false for null, so a handler with no last commit gives null rather
			// than an empty map.
			if(lastCommit instanceof MultiDataCommit)
			{
				MultiDataCommit multiDataCommit=(MultiDataCommit)lastCommit;
				
				HashMap<String, DataCommit> commits=multiDataCommit.commits;
				
				Iterator<Map.Entry<String, DataCommit>> it=commits.entrySet().iterator();
				
				HashMap<String, ZalmerioFilesInfo> map=new HashMap<String,ZalmerioFilesInfo>();
				
				while(it.hasNext())
				{
					Map.Entry<String, DataCommit> entry=it.next();
					String key=entry.getKey();
					DataCommit commit=entry.getValue();
					
					if(commit != null)
					{
						ZalmerioDataInfo zalmerioDataInfo=commit.getDataInfo();
						
						if(zalmerioDataInfo instanceof ZalmerioFilesInfo)
						{
							ZalmerioFilesInfo zalmerioFilesInfo=(ZalmerioFilesInfo)zalmerioDataInfo;
							
							map.put(key, zalmerioFilesInfo);
						}
					}
				}
				
				return map;
			}
		}
		
		return null;
	}
	
	/**
	 * Follows the same path as the log analytics lookup. The directory for hostId is resolved by
	 * getDirectory's "analytics" branch.
	 */
	public static HashMap<String, ZalmerioFilesInfo> getHostAnalyticsZalmerioFilesInfo(String hostId)
	{
		MultiFileHandler multiFileHandler=(MultiFileHandler)getZalmerioFileHandler("analytics", hostId, null);
		
		if(multiFileHandler != null)
		{
			DataCommit lastCommit=multiFileHandler.getLastCommit();
			
			if(lastCommit instanceof MultiDataCommit)
			{
				MultiDataCommit multiDataCommit=(MultiDataCommit)lastCommit;
				
				HashMap<String, DataCommit> commits=multiDataCommit.commits;
				
				Iterator<Map.Entry<String, DataCommit>> it=commits.entrySet().iterator();
				
				HashMap<String, ZalmerioFilesInfo> map=new HashMap<String,ZalmerioFilesInfo>();
				
				while(it.hasNext())
				{
					Map.Entry<String, DataCommit> entry=it.next();
					String key=entry.getKey();
					DataCommit commit=entry.getValue();
					
					if(commit != null)
					{
						ZalmerioDataInfo zalmerioDataInfo=commit.getDataInfo();
						
						if(zalmerioDataInfo instanceof ZalmerioFilesInfo)
						{
							ZalmerioFilesInfo zalmerioFilesInfo=(ZalmerioFilesInfo)zalmerioDataInfo;
							
							map.put(key, zalmerioFilesInfo);
						}
					}
				}
				
				return map;
			}
		}
		
		return null;
	}
	
	/**
	 * Initializes a new handler on the fixed system alerts folder on each call. It returns a
	 * single "system alerts" entry, or null when the handler reports no files info.
	 */
	public static HashMap<String, ZalmerioFilesInfo> getSystemAlertsZalmerioFilesInfo()
	{
		FilePersistencyFactory factory=FilePersistencyFactory.getFilePersistencyFactory("SYSTEM_ALERT_FILE_PERSISTENCY_FACTORY_TYPE");
		ZalmerioFileHandler fileHandler=factory.getZalmerioFileHandler();
		fileHandler.setDirectory(SystemAlertsRepository.SYSTEM_ALERTS_FILES_FOLDER);
		fileHandler.setFactory(factory);
		fileHandler.init();
		
		ZalmerioFilesInfo zalmerioFilesInfo=fileHandler.getFilesInfo();
		
		if(zalmerioFilesInfo != null)
		{
			HashMap<String, ZalmerioFilesInfo> map=new HashMap<String, ZalmerioFilesInfo>();
			
			map.put("system alerts", zalmerioFilesInfo);
			
			return map;
		}
		
		return null;
	}
	
	/**
	 * Reads the two age thresholds, then sweeps the storage path of each log collection policy. A
	 * null policy list means nothing is done.
	 */
	@SuppressWarnings("unchecked")
	public static void removeDataOfMissingLogs()
	{
		List logCollectionPolicies=LogCollectionSystemManager.getInstance().getLogCollectionPolicies(null);
		
		if(logCollectionPolicies != null)
		{
			long now=System.currentTimeMillis();
			
			// Default "7d", parsed by DateUtil and used below as milliseconds against file
			// timestamps. If the property is blank or fails to parse, the value stays -1, and -1
			// turns off age-based deletion of data directories.
			String dataFilesAgeStr=Configuration.getInstance().getPropertiesManager().getProperty("data.store.maintenance.removeDataOfMissingLogs.dataFilesAge", "7d");
			
			long dataFilesAge=-1;
			
			if(dataFilesAgeStr != null && dataFilesAgeStr.trim().length() > 0)
			{
				try
				{
					dataFilesAge=DateUtil.getDescriptiveTimeInterval(dataFilesAgeStr);
				}
				catch (Exception e) 
				{
				}
			}
			
			// Default "1d". It governs index and analytics directories, and left at -1 it turns
			// off their age-based deletion.
			String nonDataFilesAgeStr=Configuration.getInstance().getPropertiesManager().getProperty("data.store.maintenance.removeDataOfMissingLogs.nonDataFilesAge", "1d");
			
			long nonDataFilesAge=-1;
			
			if(nonDataFilesAgeStr != null && nonDataFilesAgeStr.trim().length() > 0)
			{
				try
				{
					nonDataFilesAge=DateUtil.getDescriptiveTimeInterval(nonDataFilesAgeStr);
				}
				catch (Exception e) 
				{
				}
			}
			
			// Shared across all policies so that a storage path used by several policies is swept
			// only once.
			HashSet<String> paths=new HashSet<String>();
			
			SiteManagment siteManagment=SiteManagment.getInstance();
			
			LogCollectionPolicy logCollectionPolicy=null;
			
			for(int i=0;i < logCollectionPolicies.size();i++)
			{
				logCollectionPolicy=(LogCollectionPolicy)logCollectionPolicies.get(i);
				
				removeDataOfMissingLogs(paths, logCollectionPolicy, siteManagment,now, dataFilesAge, nonDataFilesAge);
			}
		}
	}
	
	/**
	 * Resolves the policy's default file location to a storage path. init and getPath run on a
	 * clone, not on the object the policy returned. A null policy, location or path is skipped.
	 */
	private static void removeDataOfMissingLogs(HashSet<String> paths,LogCollectionPolicy logCollectionPolicy,SiteManagment siteManagment,long now,long dataFilesAge,long nonDataFilesAge)
	{
		if(logCollectionPolicy != null)
		{
			FileLocationInfo writerLocationInfo=logCollectionPolicy.getDefaultFileLocationInfo();
			
			if(writerLocationInfo != null)
			{
				writerLocationInfo=(FileLocationInfo)writerLocationInfo.clone();
				writerLocationInfo.init();
				String storagePath=writerLocationInfo.getPath(true,true);
				
				if(storagePath != null)
				{
					if(!paths.contains(storagePath))
					{
						paths.add(storagePath);
						removeDataOfMissingLogs(storagePath, siteManagment,now, dataFilesAge, nonDataFilesAge);
					}
				}
			}
		}
	}
	
	/**
	 * Scans each subdirectory of <storage>/logs and treats its name as a log id. If no known
	 * module member matches, it removes index, analytics and data by age, then the empty log
	 * directory. If the member is known but does not use indexing, it removes only a stale index
	 * directory.
	 */
	private static void removeDataOfMissingLogs(String storagePath,SiteManagment siteManagment,long now,long dataFilesAge,long nonDataFilesAge)
	{
		if(storagePath != null)
		{
			File storageDir=new File(storagePath).getAbsoluteFile();
			
			if(storageDir.exists())
			{
				File logsDir=new File(storageDir,"logs");
				
				if(logsDir.exists())
				{
					ModuleMember[] lbms=null;
					try 
					{
						// If listing log browsers fails, the whole path is skipped, so nothing is
						// deleted without that list to match against.
						lbms=siteManagment.getAllLogBrowsersIds(true);
					}
					catch (Exception e1) 
					{
						log.error("Failed to remove data of missings logs",e1);
						return;
					}
					
					File[] dirs=logsDir.listFiles();
					
					if(dirs != null)
					{
						File logDir=null;
						String logId=null;
						ModuleMember logModuleMember=null;
						ModuleMember mm=null;
						String mmId=null;
						File dataDir=null;
						File indexDir=null;
						File analyticsDir=null;
						File[] logDirFiles=null;
						long dataDirTimestap=-1;
						boolean deleteDataFiles=false;
						boolean deleteIndexDir=false;
						boolean deleteNonDataFiles=false;
						
						for(int i=0;i < dirs.length;i++)
						{
							logDir=dirs[i];
							
							logId=logDir.getName();
							
							logModuleMember=null;
							try 
							{
								// A lookup error is ignored, and matching falls through to the
								// normalized id comparison below.
								logModuleMember=siteManagment.getModuleMember(logId);
							}
							catch (Exception e) 
							{
							}
							
							if(logModuleMember == null && lbms != null)
							{
								for(int j=0;j < lbms.length;j++)
								{
									mm=lbms[j];
									// Each id has every run of non-word characters replaced by one
									// underscore before it is compared. For example "my-log.1"
									// matches a directory named "my_log_1", and "a--b" matches
									// "a_b".
									mmId=mm.getId().replaceAll("\\W+", "_");
									
									if(mmId.equals(logId))
									{
										logModuleMember=mm;
										// we found it
										break;
									}
								}
							}
							
							if(logModuleMember == null)
							{
								// The flags are declared outside the loop, so they are reset for
								// each directory.
								deleteDataFiles=deleteNonDataFiles=false;
								
								dataDir=new File(logDir,"data");
								
								if(dataDir.exists())
								{
									dataDirTimestap=dataDir.lastModified();
									
									// Both decisions use the data directory's own timestamp and
									// need it to be strictly older than now minus the age. With 7d
									// and 1d, a data directory last modified 3 days ago loses its
									// index and analytics but keeps its data.
									deleteDataFiles=(dataFilesAge > -1 && (now-dataFilesAge) > dataDirTimestap);
									deleteNonDataFiles=(nonDataFilesAge > -1 && (now-nonDataFilesAge) > dataDirTimestap);
								}
								else
								{
									// With no data directory, index and analytics are removed
									// whatever their age, and deleteDataFiles stays false.
									deleteNonDataFiles=true;
								}
								
								// Index and analytics are removed before the data directory. Each
								// removal is audited first, and any deletion error is swallowed.
								if(deleteNonDataFiles)
								{
									indexDir=new File(logDir,"index");
									
									if(indexDir.exists())
									{
										AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "data", "CONFIGURATION", "Removing index of missing log "+logId);
										
										try 
										{
											FileUtil.deleteFile(indexDir);
										}
										catch (Exception e) 
										{
										}
									}
									
									analyticsDir=new File(logDir,"analytics");
									
									if(analyticsDir.exists())
									{
										AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "data", "CONFIGURATION", "Removing analytics of missing log "+logId);
										
										try 
										{
											FileUtil.deleteFile(analyticsDir);
										}
										catch (Exception e) 
										{
										}
									}
								}
								
								// Only true when dataDir exists, so dataDir here is the directory
								// checked above.
								if(deleteDataFiles)
								{
									AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "data", "CONFIGURATION", "Removing data of missing log "+logId);
									
									try 
									{
										FileUtil.deleteFile(dataDir);
									}
									catch (Exception e) 
									{
									}
								}
								
								// The log directory itself is removed only if it is now empty, and
								// the audit entry is written only when the delete succeeds.
								logDirFiles=logDir.listFiles();
								
								if(logDirFiles != null && logDirFiles.length == 0)
								{
									if(logDir.delete())
									{
										AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "data", "CONFIGURATION", "Removing empty data dir of missing log "+logId);
									}
								}
							}
							else
							{
								// Known logs that use indexing are not touched. For a log without
								// indexing, the age is taken from the index directory's own
								// timestamp, not from the data directory.
								indexDir=new File(logDir,"index");
								
								if(!logModuleMember.isUseIndexing())
								{
									if(indexDir.exists())
									{
										deleteIndexDir=(nonDataFilesAge > -1 && (now-nonDataFilesAge) > indexDir.lastModified());
										
										if(deleteIndexDir)
										{
											AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "data", "CONFIGURATION", "Removing index of missing log "+logId);
											
											try 
											{
												FileUtil.deleteFile(indexDir);
											}
											catch (Exception e) 
											{
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Visits each distinct storage path once, tracked in a list. A null storage path is recorded
	 * too, and the per-path method ignores it.
	 */
	public static void cleanAnalyticsWhereMarked()
	{
		List logCollectionPolicies=LogCollectionSystemManager.getInstance().getLogCollectionPolicies(null);
		
		List<String> visitedPaths = new ArrayList<String>();
		if(logCollectionPolicies != null)
		{
			SiteManagment.getInstance();
			
			LogCollectionPolicy logCollectionPolicy=null;
			
			for(Object collectionPolicy : logCollectionPolicies)
			{
				logCollectionPolicy=(LogCollectionPolicy)collectionPolicy;
				
				FileLocationInfo writerLocationInfo=logCollectionPolicy.getDefaultFileLocationInfo();
				
				if(writerLocationInfo != null)
				{
					writerLocationInfo=(FileLocationInfo)writerLocationInfo.clone();
					writerLocationInfo.init();
					String storagePath=writerLocationInfo.getPath(true,true);
					if (visitedPaths.contains(storagePath))
					{
						continue;
					}
					cleanAnalyticsWhereMarked(storagePath);
					visitedPaths.add(storagePath);
				}
			}
		}
	}
	
	/**
	 * For each directory under <storage>/logs that contains
	 * analytics/health/maintenanceRequired.properties, it queues a maintenance dashboard job using
	 * the raw directory name as the log id. The marker file is not removed here.
	 */
	private static void cleanAnalyticsWhereMarked(String storagePath){
		if (storagePath != null)
		{
			File storageDir=new File(storagePath).getAbsoluteFile();
			
			if (storageDir.exists())
			{
				File logsDir=new File(storageDir,"logs");
				
				if (logsDir.exists())
				{
					
					File[] dirs=logsDir.listFiles();
					
					if (dirs != null)
					{
						String logId = null;
						Path analyticsCleanPropFile;
						for (File logDir: dirs)
						{
							logId = logDir.getName();
							analyticsCleanPropFile  = Paths.get(logDir.getPath(),"analytics/health" ,"maintenanceRequired.properties");
							
							if (Files.exists(analyticsCleanPropFile))
							{
								try
								{
									// The audit entry is written only after the job is added. If
									// adding throws, the error is logged and the scan moves on to
									// the next directory.
									DashboardAdminHelper.addMaintenanceDashboardJob(logId);
									AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CONFIGURATION", "data", "CONFIGURATION", "Removing analytics that were marked to remove for log id : "+logId);
								
								}catch(Exception e){
									log.error("failed to remove analytics that were marked to remove for log id : "+logId,e);
								}
								
							}
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Returns null unless the commit holds ZalmerioFilesInfo with a last store position.
	 */
	public static DataReference getDataCommitLastRef(DataCommit dataCommit)
	{
		if(dataCommit != null)
		{
			ZalmerioDataInfo zalmerioDataInfo=dataCommit.getDataInfo();
			
			if(zalmerioDataInfo instanceof ZalmerioFilesInfo)
			{
				ZalmerioFilesInfo zalmerioFilesInfo=(ZalmerioFilesInfo)zalmerioDataInfo;
				
				StoreFilesInfo storeFilesInfo=zalmerioFilesInfo.getStoreFilesInfo();
				
				if(storeFilesInfo != null)
				{
					FileDataPosition maxPosition=storeFilesInfo.getLastFileDataPosition();
					
					if(maxPosition != null)
					{
						// Data versions below 1 are raised to 1, so a stored version of 0 gives a
						// reference version of 1.
						int dataVersion=maxPosition.getDataVersion();
						
						if(dataVersion < 1)
						{
							dataVersion=1;
						}
						
						StoreFileDataReference dataRef=new StoreFileDataReference();
						dataRef.setLbmDataVersion(dataVersion);
						dataRef.setBlockId(maxPosition.getBlockId());
						dataRef.setInternalBlockId(maxPosition.getInnerBlockId());
						// The event id is one past the last position's data id; for example, a
						// last data id of 41 gives event id 42.
						dataRef.setEventId(maxPosition.getDataId()+1);
						
						return dataRef;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Runs the missing-log sweep once. The Configuration, LogCollectionSystemManager and
	 * SiteManagment instances must already be able to serve their calls.
	 */
	public static void main(String[] args)
	{
		removeDataOfMissingLogs();
	}
	

}
