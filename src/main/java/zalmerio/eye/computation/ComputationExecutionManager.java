package zalmerio.eye.computation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.ExecutionResultFilter;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

/**
 * Manages computations running on the system
 * 
 * 
 */
public class ComputationExecutionManager {
	//Computation types
	public static final int HEALTH_TYPE = 0x01;
	public static final int STATISTICS_TYPE = 0x02;
	public static final int ANOMALIES_TYPE = 0x03;
	public static final int ANALYTICS_TYPE = 0x04;
	
	public static final String DEFAULT_TYPE = "default";
	public static final String HOURLY_AGG_TYPE = "hourly";
	public static final String DAILY_AGG_TYPE = "daily";
	public static final String WEEKLY_AGG_TYPE = "weekly";
	public static final String MONTHLY_AGG_TYPE = "monthly";
	public static final String YEARLY_AGG_TYPE = "yearly";
	
	//Object type (logs or hosts)
	public static final String LOGS_DIR = "logs/";
	public static final String HOSTS_DIR = "hosts/";
	
	//Computation types names
	public static final String HEALTH_DIR = "health";
	public static final String STATISTICS_DIR = "statistics";
	public static final String ANOMALIES_DIR = "anomalies";
	public static final String ANALYTICS_DIR = "analytics";
	
	//Computation file names and aggregation directories
	public static final String LOCK_FILE_NAME = "compute.lck"; 
	public static final String IN_PROCESS_FILE_NAME = "computing";
	public static final String COMPUTATION_COMPLETION_FILE_NAME = "complete";
	public static final String AGGS_DIR = "aggs";
	public static final String HOURLY_AGG_DIR = AGGS_DIR + "/" + HOURLY_AGG_TYPE;
	public static final String DAILY_AGG_DIR = AGGS_DIR + "/" + DAILY_AGG_TYPE;
	public static final String WEEKLY_AGG_DIR = AGGS_DIR + "/" + WEEKLY_AGG_TYPE;
	public static final String MONTHLY_AGG_DIR = AGGS_DIR + "/" + MONTHLY_AGG_TYPE;
    
	public static final String LAST_MONITOR_EXECUTION_FILE_PATH = Configuration.ZALMERIO_COMPUTATION_PATH + "lastMonitorExecution.properties";
	
	public static final String MANUAL_COMPUTATION_ERROR_FILE_NAME = "manual.err";
	
	/**
	 * This caps the size of interval lists so that a huge range cannot build an unbounded list. It
	 * can be set through configuration and defaults to 10000.
	 */
	protected static int MAX_TIME_INTERVALS_LIST_SIZE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("computation.maxNumberOfTimeIntervals", 10000); 
	
	//Different computation types directories (health, statistics, anomalies..)
	protected static final HashMap computationDirs = new HashMap();
	
	//Different entity types directories (logs, hosts..)
	protected static final HashMap objectTypesDirs = new HashMap();
	
	protected static final Logger log = Logger.getLogger(ComputationExecutionManager.class);
	protected static final String dateFormat = "MM/dd/yyyy HH:mm:ss.SSS";
	
	private static ComputationExecutionManager current = null;
	protected final HashMap executionLocks = new HashMap();
	protected final HashMap computationAggregationInfos = new HashMap();
	
	static {
		//Creating computation base directories
		File f = new File(Configuration.ZALMERIO_COMPUTATION_PATH + LOGS_DIR);
		if (!f.exists() && !f.mkdirs())
			log.error("Failed to created logs computation directory " + f.getPath());
		
		f = new File(Configuration.ZALMERIO_COMPUTATION_PATH + HOSTS_DIR);
		if (!f.exists() && !f.mkdirs())
			log.error("Failed to created hosts computation directory " + f.getPath());
	
		//Computations directories
		computationDirs.put(new Integer(HEALTH_TYPE), HEALTH_DIR);
		computationDirs.put(new Integer(STATISTICS_TYPE), STATISTICS_DIR);
		computationDirs.put(new Integer(ANOMALIES_TYPE), ANOMALIES_DIR);
		computationDirs.put(new Integer(ANALYTICS_TYPE), ANALYTICS_DIR);
		
		//Object types directories
		objectTypesDirs.put("Log", LOGS_DIR);
		objectTypesDirs.put("Host", HOSTS_DIR);
	}
	
	/**
	 * The singleton is created lazily, and synchronized so that only one instance is ever built.
	 */
	public static synchronized ComputationExecutionManager getInstance() {
		if (current == null)
			current = new ComputationExecutionManager();
		
		return current;
	}

	/**
	 * Add computation result
	 * 
	 * @param type - the computation type
	 * @param logId - the id of the log browsing manager
	 * @param result - the result to add
	 */
	public void addExecutionResult(int type, String logId, ExecutionResult result) {
		addExecutionResult(type, logId, result, null, null);
	}
	
	
	/**
	 * Add computation result
	 * 
	 * @param type - the computation type
	 * @param logId - the id of the log browsing manager
	 * @param result - the result to add
	 * @param aggType - the aggregation type
	 * @param executionInfo - the execution info 
	 */
	public void addExecutionResult(int type, String logId, ExecutionResult result, String aggType, ExecutionInfo executionInfo) {
		ComputationExecutionQuery query = new ComputationExecutionQuery(type, "Log", logId, aggType);
		addExecutionResult(query, result, executionInfo);
	}
	
	public String addExecutionResult(ComputationExecutionQuery query, ExecutionResult result) {
		return addExecutionResult(query, result, null);
	}
	
	public String addExecutionResult(ComputationExecutionQuery query, ExecutionResult result, ExecutionInfo executionInfo) {
		return addExecutionResult(query, result, executionInfo, true);
	}
	
	/**
	 * The result is appended to the given info, or otherwise to the stored info, or otherwise to a
	 * new one. It is written to disk only when save is true. The returned id names the result's
	 * directory or files under the base dir.
	 */
	public String addExecutionResult(ComputationExecutionQuery query, ExecutionResult result, ExecutionInfo executionInfo, boolean save) {	
		if (executionInfo == null)
			executionInfo = getExecutionInfo(query);
			
		if (executionInfo == null)
			executionInfo = new ExecutionInfo(false);
		
		String executionId = executionInfo.addToExecutionList(result);			
		
		if (save) {
			File baseFile = getBaseDir(query);
			executionInfo.saveData(baseFile);
		}
		
		return executionId;
	}
	
	/**
	 * Remove computation result
	 * 
	 * @param type - the computation type
	 * @param logId - the id of the log browsing manager
	 * @param resultId - the id of the result to remove
	 */
	public void removeExecutionResult(int type, String logId, String resultId) {
		removeExecutionResult(type, logId, resultId, null);
	}
	
	/**
	 * Remove computation result
	 * 
	 * @param type - the computation type
	 * @param logId - the id of the log browsing manager
	 * @param resultId - the id of the result to remove
	 * @param aggType - the aggregation type
	 */
	public void removeExecutionResult(int type, String logId, String resultId, String aggType) {
		ComputationExecutionQuery query = new ComputationExecutionQuery(type, "Log", logId, aggType);
		removeExecutionResult(query, resultId);
	}
	
	
	public void removeExecutionResult(ComputationExecutionQuery query, String resultId) {
		ExecutionInfo executionInfo = getExecutionInfo(query);
		
		if (executionInfo == null)
			executionInfo = new ExecutionInfo(false);
		
		removeExecutionResult(query, resultId, executionInfo, true);
	}
	
	public void removeExecutionResult(String resultId, ExecutionInfo executionInfo, boolean saveExecutionInfo) {
		removeExecutionResult(null, resultId, executionInfo, saveExecutionInfo);
	}

	/**
	 * Without saving, the result is only marked for later removal and no files are touched. With
	 * saving, the status file is written first and then the result's files are deleted. Version 0
	 * data keeps each result in its own directory, while later versions keep it in separate result
	 * files. A null query with saving removes the result from the list, but returns before
	 * anything is written.
	 */
	public void removeExecutionResult(final ComputationExecutionQuery query, String resultId, ExecutionInfo executionInfo, boolean saveExecutionInfo) {
		if (executionInfo == null) {
			if (query == null)
				return;

			executionInfo = getExecutionInfo(query);
			
			if (executionInfo == null)
				executionInfo = new ExecutionInfo(false);
		}

		executionInfo.removeFromExecutionList(resultId);
		
		if (saveExecutionInfo) {
			if (query == null)
				return;

			File baseFile = getBaseDir(query);
			executionInfo.saveData(baseFile);
			
			//Removing directory of result
			File executionDir = new File(baseFile, resultId);
			
			if (executionInfo.getVersion() < 1) {
				if (executionDir.exists()) {
					try {
						FileUtil.deleteFile(executionDir, true);
					} catch (Exception e) {
						log.error("Failed to remove directory " + executionDir.getAbsolutePath(), e);
					}
				}
			} else {
				File[] files = ComputationResults.getComputationResultsFiles(baseFile, resultId);
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						if (files[i].exists()) {
							try {
								FileUtil.deleteFile(files[i], true);
							} catch (Exception e) {
								log.error("Failed to remove computation result file " + files[i], e);
							}
						}
					}
				}
			}
			
			// Cache eviction runs on a shared pool so the caller does not wait for it.
			Configuration.generalCacheThreadPool.submit(new Runnable() {
				
				public void run() {
					DashboardDataManager.getInstance().removeObjectFromCache(query.getObjectId(), query.getObjectType());
				}
			});
			
		} else {
			executionInfo.addExecutionResultIdToRemove(resultId);
		}
	}
	
	public String getComputationDir(int type) {
		return (String)computationDirs.get(new Integer(type));
	}

	/**
	 * Returns the execution info
	 * 
	 * @param type - the computation type 
	 * @param logId - the id of the log browsing manager
	 * @return the execution info
	 */
	public ExecutionInfo getExecutionInfo(int type, String logId) {
		return getExecutionInfo(type, logId, null);
	}
	
	/**
	 * Returns the execution info
	 * 
	 * @param type - the computation type 
	 * @param logId - the id of the log browsing manager
	 * @param aggType - the aggregation type
	 * @return the execution info
	 */
	public ExecutionInfo getExecutionInfo(int type, String logId, String aggType) {
		ComputationExecutionQuery query = new ComputationExecutionQuery(type, "Log", logId, aggType);
		return getExecutionInfo(query);
	}
	
	/**
	 * The serialized form is tried first and the XML form is only a fallback. When a status file
	 * exists but neither form can be read, the object's whole base directory is deleted, taking
	 * all its computation types and results with it. After that, the next call returns null and
	 * callers start with a fresh ExecutionInfo.
	 */
	public ExecutionInfo getExecutionInfo(ComputationExecutionQuery query) {
		File computationBaseDir = getBaseDir(query);
		File f = new File(computationBaseDir, "executionStatusSer.gz");
		ExecutionInfo executionInfo = null;
		boolean fileExists = false;
		
		if (f.exists()) {
			fileExists = true;
			executionInfo = loadSerializedExecutionInfo(query, false);
		}
		
		if (executionInfo == null) {
			f = new File(computationBaseDir, "executionStatus.xml");
			if (f.exists()) {
				fileExists = true;
				executionInfo = getExecutionInfoFromXML(query);
			}
		}
		
		//A data file exists but could not be read - removing the computation directory
		if (fileExists && executionInfo == null) {
			// The directory is built from the same object root that getBaseDir uses for the query.
			File baseDir = getObjectBaseDir(query);
			if (baseDir != null) {
				
				if (baseDir.exists()) {
					try {
						FileUtil.deleteFile(baseDir);
					} catch (IOException e) {
						log.error("Failed to delete computation directory " + baseDir.getAbsolutePath(), e);
					}
				}
			}
		}
		
		return executionInfo;
	}
	
	private File getObjectBaseDir(ComputationExecutionQuery query) {
		String objectType = query.getObjectType();
		String objectId = query.getObjectId();
		String objectTypeDir = (objectType != null) ? (String)objectTypesDirs.get(objectType) : null;
		if (objectTypeDir == null || objectId == null || objectId.length() == 0)
			return null;
		
		File baseDir = null;
		if (ZalmerioDataStoreManager.getInstance().isEnabled())
			baseDir = new File(ZalmerioDataStoreManager.getInstance().getAnalyticsDirectory(objectType, objectId));
		else
			baseDir = new File(Configuration.ZALMERIO_COMPUTATION_PATH + objectTypeDir + objectId);
		
		String group = query.getGroup();
		if (group != null && group.length() > 0)
			baseDir = new File(baseDir, group);
		
		return baseDir;
	}
	
	protected ExecutionInfo getExecutionInfoFromXML(ComputationExecutionQuery query) {
		File computationBaseDir = getBaseDir(query);
		if (computationBaseDir == null)
			return null;
		
		File f = new File(computationBaseDir, "executionStatus.xml");
		
		try {
			if (!f.exists())
				return null;
			
			Document doc = XMLUtil.parseXML(f.getAbsolutePath());
			ExecutionInfo executionInfo = new ExecutionInfo();
			executionInfo.setConfiguration(doc.getDocumentElement());
			executionInfo.setSaveInternally(false);					
			return executionInfo;
			
		} catch (Exception e) {
			log.error("Failed to get execution info for " + query.getObjectType() + " " + query.getObjectId(), e);
			return null;
		}
	}
	
	protected ExecutionInfo loadSerializedExecutionInfo(ComputationExecutionQuery query) {
		return loadSerializedExecutionInfo(query, true);
	}
	
	/**
	 * The file is read fully into memory and closed before decompression and deserialization
	 * begin. On any failure the error is logged and null is returned, which lets getExecutionInfo
	 * fall back to XML.
	 */
	protected ExecutionInfo loadSerializedExecutionInfo(ComputationExecutionQuery query, boolean checkExistence) {
		File computationBaseDir = getBaseDir(query);
		if (computationBaseDir == null)
			return null;
		
		File f = new File(computationBaseDir, "executionStatusSer.gz");
		if (checkExistence && !f.exists())
			return null;
		
		ObjectInputStream ois = null;
		ExecutionInfo executionInfo = null;
		FileInputStream in = null;
		
		try {
			in = new FileInputStream(f);
			byte[] bytes = new byte[(int)f.length()];
			
			in.read(bytes);
			ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
			in.close();
			in = null;
			
			ois = new ObjectInputStream(new GZIPInputStream(bytesIn));
			executionInfo = (ExecutionInfo)ois.readObject();
			
			if (executionInfo != null) {
				// The read-only flag comes from the query, not from the stored object.
				executionInfo.setReadOnly(query.isReadOnly());
				executionInfo.postReadSerializable();
			}
		} catch (Exception e) {
			log.error("Failed to load serialized execution info from file " + f.getAbsolutePath(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {}
			}
			if (ois != null) {			
				try {
					ois.close();
				} catch (IOException e) {
					log.error("Failed to close serialized execution info stream", e);
				}
			}
		}
		
		return executionInfo;
	}
	
	/**
	 * 
	 * @param logId
	 * @return the base computation dir for a log
	 */
	public String getBaseDir(String logId) {
		if (logId == null || logId.length() == 0)
			return null;
		
		return Configuration.ZALMERIO_COMPUTATION_PATH + LOGS_DIR + logId;
	}
	
	/**
	 * 
	 * @param type
	 * @param logId
	 * @return the base computation file
	 */
	public File getBaseDir(int type, String logId) {
		return getBaseDir(type, logId, null);
	}
	
	public File getBaseDir(int type, String logId, String aggType) {
		ComputationExecutionQuery query = new ComputationExecutionQuery(type, "Log", logId, aggType);
		return getBaseDir(query);
	}
	
	public File getBaseDir(int type, String logId, String aggType, String objectType) {
		ComputationExecutionQuery query = new ComputationExecutionQuery(type, objectType, logId, aggType);
		return getBaseDir(query);
	}
	
	/**
	 * The path is object root, then optional group, then computation type dir, then optional
	 * aggregation dir. For example, with the data store disabled, a Log with id L, group g, the
	 * statistics type and hourly aggregation gives <computation
	 * path>/logs/L/g/statistics/aggs/hourly. Returns null for a missing id or type, or an unknown
	 * object type. An unknown computation type or aggregation type simply skips that path level.
	 */
	public File getBaseDir(ComputationExecutionQuery query) {
		int type = query.getComputationType();
		String objectType = query.getObjectType();
		String objectId = query.getObjectId();
		
		if (objectId == null || objectId.length() == 0 || objectType == null || objectType.length() == 0)
			return null;
		
		String group = query.getGroup();
		String aggType = query.getAggType();
		String computationDir = getComputationDir(type);
		String objectTypeDir = (String)objectTypesDirs.get(objectType);
		if (objectTypeDir == null)
			return null;
		
		File baseDir = null;
		
		// When the data store is enabled, it decides the object root instead of the computation
		// path.
		if (ZalmerioDataStoreManager.getInstance().isEnabled()) {
			baseDir = new File(ZalmerioDataStoreManager.getInstance().getAnalyticsDirectory(objectType, objectId));
			if (group != null && group.length() > 0)
				baseDir = new File(baseDir, group);
		} else {
			String objectIdDir = (group != null && group.length() > 0) ? objectId + "/" + group + "/" : objectId + "/";
			baseDir = new File(Configuration.ZALMERIO_COMPUTATION_PATH + objectTypeDir + objectIdDir);
		}
		
		if (computationDir != null) {
			baseDir = new File(baseDir, computationDir);
		}
			
		if (aggType != null && aggType.length() > 0) {
			String aggDir = getAggDirByAggType(aggType);
			if (aggDir != null && aggDir.length() > 0) {
				baseDir = new File(baseDir, aggDir);
			}
		}
		
		return baseDir;
	}
	
	protected String getAggDirByAggType(String aggType) {
		if (aggType == null)
			return null;
		
		if (aggType.equals(HOURLY_AGG_TYPE))
			return HOURLY_AGG_DIR;
		
		if (aggType.equals(DAILY_AGG_TYPE))
			return DAILY_AGG_DIR;
		
		if (aggType.equals(WEEKLY_AGG_TYPE))
			return WEEKLY_AGG_DIR;
		
		if (aggType.equals(MONTHLY_AGG_TYPE))
			return MONTHLY_AGG_DIR;
		
		return null;
	}
	
	public void removeLogComputatationDirectory(String logId) {
		removeLogComputatationDirectory(-1, logId);
	}
	
	public void removeLogComputatationDirectory(int type, String logId) {
		ComputationExecutionQuery query = new ComputationExecutionQuery(type, "Log", logId, null);
		removeComputatationDirectory(query);
	}
	
	/**
	 * Removes the computation directory of the queried object, the whole object directory when the computation type is -1
	 * 
	 * @param query - the computation query
	 */
	public void removeComputatationDirectory(ComputationExecutionQuery query) {
		File computationBaseDir = null;
		int type = query.getComputationType();
		String objectType = query.getObjectType();
		String objectId = query.getObjectId();
		
		if (type != -1)
			computationBaseDir = getBaseDir(query);
		else {
			computationBaseDir = getObjectBaseDir(query);
		}
		
		if (computationBaseDir != null && computationBaseDir.exists()) {
			try {
				FileUtil.deleteFile(computationBaseDir, true);
			} catch (Exception e) {
				log.error("Failed to remove computation directory for " + objectType + " " + objectId + ((type != -1) ? " and type " + type : ""), e);
			}
		}
	}
	
	/**
	 * Returns the dirs map
	 * 
	 * @param type - the computation type
	 * @param filter - the execution filter
	 * @return the result map
	 */
	public HashMap getDirsMap(int type, final ExecutionResultFilter filter) {
		return getDirsMap(type, filter, null);
	}
	
	/**
	 * Returns the dirs map
	 * 
	 * @param type - the computation type
	 * @param filter - the execution filter
	 * @param aggType - the aggregation type
	 * @return the result map
	 */
	public HashMap getDirsMap(int type, final ExecutionResultFilter filter, String aggType) {
		File logsDir = new File(Configuration.ZALMERIO_COMPUTATION_PATH + ComputationExecutionManager.LOGS_DIR);
		File[] dirs = logsDir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				// A null filter id accepts every log directory. The filter itself must not be
				// null.
				return pathname.isDirectory() && (filter.getId() == null || filter.getId().equals(pathname.getName()));
			}
		});
		
		// Returns null when no log directories match. Logs without non-empty results are left out
		// of the map.
		if (dirs == null || dirs.length == 0)
			return null;
		
		HashMap result = new HashMap();
		List logDirs = null;

		for (int i = 0; i < dirs.length; i++) {
			String logId = dirs[i].getName();
			
			logDirs = getExecutionDirsList(logId, type, filter, aggType);
			if (logDirs != null && !logDirs.isEmpty())
				result.put(logId, logDirs);
		}
		
		return result;
	}
	
	/**
	 * Returns the execution dirs list
	 * 
	 * @param lbmId - the id of the log browsing manager
	 * @param type - the computation type 
	 * @param filter - the filter
	 * @return the execution dirs list
	 */
	public List getExecutionDirsList(String lbmId, int type, ExecutionResultFilter filter) {
		return getExecutionDirsList(lbmId, type, filter, null);
	}

	/**
	 * Returns the exectution dir list
	 * 
	 * @param lbmId - the id of the log browsing manager
	 * @param type - the computation type
	 * @param filter - the filter
	 * @param aggType - the aggregation type 
	 * @return the execution dirs list 
	 */
	public List getExecutionDirsList(String lbmId, int type, ExecutionResultFilter filter, String aggType) {
		ExecutionInfo execInfo = null;
		File logComputationBaseFile = getBaseDir(type, lbmId, aggType);

		execInfo = getExecutionInfo(type, lbmId, aggType);
		if (execInfo == null)
			return null;

		ExecutionResult[] execResults = execInfo.getExecutionResults(filter);
		List logDirs = new ArrayList();
		for (int j = 0; j < execResults.length; j++) {
			// Empty results have no data on disk, so they are skipped.
			if (execResults[j].isEmpty())
				continue;
			
			File f = new File(logComputationBaseFile, execResults[j].getExecutionId());
			logDirs.add(f);
		}
		
		return logDirs;
	}
	
	/**
	 * Returns the execution results
	 * 
	 * @param compExecQuery
	 * @param filter
	 * @return the execution results, null if there is no execution info
	 */
	public ExecutionResult[] getExecutionResults(ComputationExecutionQuery compExecQuery, ExecutionResultFilter filter) {
		ExecutionInfo execInfo = null;

		execInfo = getExecutionInfo(compExecQuery);
		if (execInfo == null)
			return null;

		return execInfo.getExecutionResults(filter);
	}
	
	/**
	 * Only hourly and daily are listed, even though more types are defined.
	 */
	public String[] getAllAggTypes() {
		return new String[] {HOURLY_AGG_TYPE, DAILY_AGG_TYPE};
	}
	
	/**
	 * Returns the time interval by aggregation type
	 * 
	 * @param aggType - aggregation type
	 * @return the time interval by the aggregation type in milliseconds
	 */
	public static long getTimeIntervalByAggType(String aggType) {
		// Only hourly and daily have a fixed length. Other types return -1.
		if (aggType == null)
			return -1;
		
		if (aggType.equals(HOURLY_AGG_TYPE))
			return 3600000L;

		if (aggType.equals(DAILY_AGG_TYPE))
			return 86400000L;
		
		return -1;
	}
	
	/**
	 * Returns aggregation type by step 
	 * 
	 * @param step - step (time interval) 
	 * @return agg type
	 */
	public static String getAggTypeByTimeInterval(long step) {
		if(step < 3600000L)
			return null; //Default, unaggregated data

		if(step < 86400000L)
			return HOURLY_AGG_TYPE; //Using 1 hour aggregation
		
		if(step < 31536000000L)
			return DAILY_AGG_TYPE; //Using 1 day aggregation

		return null; //Default, unaggregated data
	}
	
	/**
	 * Returns step (interval) by start and end time
	 * 
	 * @param start - start
	 * @param end - end
	 * @return step (time interval)
	 */
	public static long getStepByStartAndEndTime(long start, long end) {
		long diff = end - start;
		
		if (diff % 86400000L == 0)
			return 86400000L;
			
		if (diff % 3600000L == 0)
			return 3600000L;
		
		return -1;
	}
	
	/**
	 * Gives the next coarser aggregation. Weekly goes to yearly because weeks do not nest inside
	 * months.
	 */
	public static String getParentAggregationType(String aggType) {
		if (aggType == null)
			return null;
		
		if (aggType.equals(HOURLY_AGG_TYPE))
			return DAILY_AGG_TYPE;
			
		if (aggType.equals(DAILY_AGG_TYPE))
			return MONTHLY_AGG_TYPE;
		
		if (aggType.equals(WEEKLY_AGG_TYPE))
			return YEARLY_AGG_TYPE;
		
		if (aggType.equals(MONTHLY_AGG_TYPE))
			return YEARLY_AGG_TYPE;
		
		return null;
	}
	
	/**
	 * Returns the array which contains the start and end times rounded to the specified aggType
	 * 
	 * @param startTime - start
	 * @param endTime - end
	 * @param aggType - aggregation type
	 * @return array which contains the start and end times
	 */
	public static long[] getAggStartEndTimes(long startTime, long endTime, String aggType) {
		return getAggStartEndTimes(startTime, endTime, aggType, false);
	}
	
	/**
	 * Returns the array which contains the start and end times rounded to the specified aggType
	 * 
	 * @param startTime - start
	 * @param endTime - end
	 * @param aggType - aggregation type
	 * @param roundEnd - to round end time
	 * @return array which contains the start and end times
	 */
	public static long[] getAggStartEndTimes(long startTime, long endTime, String aggType, boolean roundEnd) {
		if (aggType == null || aggType.length() == 0)
			return new long[] {startTime, endTime};
		
		Calendar calStart = Calendar.getInstance();
		calStart.setTimeInMillis(startTime);
		
		Calendar calEnd = Calendar.getInstance();
		calEnd.setTimeInMillis(endTime);
		
		long start = -1, end = -1;
		// roundEnd gives an exclusive end on the next boundary instead of the last millisecond of
		// the unit.
		long subMs = roundEnd ? 0 : 1;
		
		//start time rounding
		calStart.set(Calendar.MILLISECOND, 0);
		calStart.set(Calendar.SECOND, 0);
		calStart.set(Calendar.MINUTE, 0);
		// The clone only changes the reference. The field changes below still apply to this
		// calendar.
		calStart = (Calendar)calStart.clone();
		
		if (aggType.equals(HOURLY_AGG_TYPE)) {
			start = calStart.getTimeInMillis();
		} else if (aggType.equals(DAILY_AGG_TYPE)) {
			calStart.set(Calendar.HOUR_OF_DAY, 0);
			start = calStart.getTimeInMillis();
		} else if (aggType.equals(WEEKLY_AGG_TYPE)) {
			calStart.set(Calendar.HOUR_OF_DAY, 0);
			// The week starts on the locale's first day of the week, so weekly buckets depend on
			// the default locale.
			calStart.set(Calendar.DAY_OF_WEEK, calStart.getFirstDayOfWeek());
			start = calStart.getTimeInMillis();
		} else if (aggType.equals(MONTHLY_AGG_TYPE)) {
			calStart.set(Calendar.HOUR_OF_DAY, 0);
			calStart.set(Calendar.DAY_OF_MONTH, 1);
			start = calStart.getTimeInMillis();
		} else if (aggType.equals(YEARLY_AGG_TYPE)) {
			calStart.set(Calendar.HOUR_OF_DAY, 0);
			calStart.set(Calendar.DAY_OF_YEAR, 1);
			start = calStart.getTimeInMillis();
		}
		
		//end time rounding
		int orgMs = calEnd.get(Calendar.MILLISECOND);
		int orgSec = calEnd.get(Calendar.SECOND);
		int orgMin = calEnd.get(Calendar.MINUTE);
		int orgHour = calEnd.get(Calendar.HOUR_OF_DAY);
		int orgDow = calEnd.get(Calendar.DAY_OF_WEEK);
		int orgDom = calEnd.get(Calendar.DAY_OF_MONTH);
		int orgDoy = calEnd.get(Calendar.DAY_OF_YEAR);
		
		calEnd.set(Calendar.MILLISECOND, 0);
		calEnd.set(Calendar.SECOND, 0);
		calEnd.set(Calendar.MINUTE, 0);
		
		if (aggType.equals(HOURLY_AGG_TYPE)) {
			// Hourly always moves the end to the next hour boundary, even when it already sits on
			// one, and never subtracts subMs.
			end = calEnd.getTimeInMillis() + 3600000L;
		} else if (aggType.equals(DAILY_AGG_TYPE)) {
			calEnd.set(Calendar.HOUR_OF_DAY, 0);
			
			if (orgMs == 0 && orgSec == 0 && orgMin == 0 && orgHour == 0)
				end = endTime;
			else 
				end = calEnd.getTimeInMillis() + 86400000L - subMs;
		} else if (aggType.equals(WEEKLY_AGG_TYPE)) {
			calEnd.set(Calendar.HOUR_OF_DAY, 0);
			calEnd.set(Calendar.DAY_OF_WEEK, calEnd.getFirstDayOfWeek());
			
			// DAY_OF_WEEK 1 is Sunday in Calendar. This boundary test is fixed to Sunday, while
			// the rounding above uses the locale's first day of the week.
			if (orgMs == 0 && orgSec == 0 && orgMin == 0 && orgHour == 0 && orgDow == 1)
				end = endTime;
			else
				end = calEnd.getTimeInMillis() + 604800000L - subMs;
		} else if (aggType.equals(MONTHLY_AGG_TYPE)) {
			calEnd.set(Calendar.HOUR_OF_DAY, 0);
			calEnd.set(Calendar.DAY_OF_MONTH, 1);
			calEnd.add(Calendar.MONTH, 1);
			
			if (orgMs == 0 && orgSec == 0 && orgMin == 0 && orgHour == 0 && orgDom == 1)
				end = endTime;
			else	
				end = calEnd.getTimeInMillis() - subMs;
		} else if (aggType.equals(YEARLY_AGG_TYPE)) {
			calEnd.set(Calendar.HOUR_OF_DAY, 0);
			calEnd.set(Calendar.DAY_OF_YEAR, 1);
			calEnd.add(Calendar.YEAR, 1);
			
			if (orgMs == 0 && orgSec == 0 && orgMin == 0 && orgHour == 0 && orgDoy == 1)
				end = endTime;
			else
				end = calEnd.getTimeInMillis() - subMs;
		}
		
		return new long[] {start, end};
	}
	
	protected String formatTime(long time) {
		return new SimpleDateFormat(dateFormat).format(new Date(time));
	}
	
	/**
	 * Returns the start and end time intervals list by aggregation type.
	 * The first interval starts at the beginning of the aggregation unit containing the start time,
	 * intervals are added while their start is before the end time.
	 * 
	 * @param start - interval start
	 * @param end - interval end
	 * @param aggType - aggregation type
	 * @return list of interval timestamps 
	 */
	public static List getTimeIntervalsListByAggType(long start, long end, String aggType) {
		if (aggType == null)
			return null;
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(start);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		int addUnit = 0;
		
		if (aggType.equals(ComputationExecutionManager.HOURLY_AGG_TYPE)) {
			addUnit = Calendar.HOUR_OF_DAY;
		} else if (aggType.equals(ComputationExecutionManager.DAILY_AGG_TYPE)) {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			addUnit = Calendar.DAY_OF_YEAR;
		} else if (aggType.equals(ComputationExecutionManager.WEEKLY_AGG_TYPE)) {
			cal.set(Calendar.HOUR_OF_DAY,  0);
			cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
			addUnit = Calendar.WEEK_OF_YEAR;
		} else if (aggType.equals(ComputationExecutionManager.MONTHLY_AGG_TYPE)) {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			addUnit = Calendar.MONTH;
		} else if (aggType.equals(ComputationExecutionManager.YEARLY_AGG_TYPE)) {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.DAY_OF_YEAR, 1);
			addUnit = Calendar.YEAR;
		}
		
		if (addUnit == 0) 
			return null;
		
		List list = new ArrayList();
		
		// Calendar.add is used instead of adding fixed millisecond counts so that month lengths,
		// leap years and daylight saving shifts are respected.
		for (int i = 0; cal.getTimeInMillis() < end && i < MAX_TIME_INTERVALS_LIST_SIZE; i++) {
			long s = cal.getTimeInMillis();
			cal.add(addUnit, 1);
			long e = cal.getTimeInMillis() - 1;
			
			list.add(new long[] {s, e});
		}
		
		return list;
	}
	
	/**
	 * Splits the time interval into sub intervals by aggregation type.
	 * For example :
	 * time interval: start time: 15/10/2007 03:03:00.000, end time: 15/10/2007 07:04:00.000
	 * aggregation type - hourly. The result list will contain list of sub intervals:
	 * 15/10/2007 03:03:00.000 - 15/10/2007 03:59:59.999
	 * 15/10/2007 04:00:00.000 - 15/10/2007 04:59:59.999
	 * 15/10/2007 05:00:00.000 - 15/10/2007 05:59:59.999
	 * 15/10/2007 06:00:00.000 - 15/10/2007 06:59:59.999
	 * 15/10/2007 07:00:00.000 - 15/10/2007 07:04:00.000
	 * 
	 * @param start - the interval start time
	 * @param end - the interval end time
	 * @param aggType - the aggregation type
	 * @return the list of sub intervals
	 */
	public List splitTimeIntervals(long start, long end, String aggType) {
		if (aggType == null)
			return null;
		
		if (!aggType.equals(ComputationExecutionManager.HOURLY_AGG_TYPE) && !aggType.equals(ComputationExecutionManager.DAILY_AGG_TYPE) 
				&& !aggType.equals(ComputationExecutionManager.WEEKLY_AGG_TYPE) && !aggType.equals(ComputationExecutionManager.MONTHLY_AGG_TYPE)) {
			return null;			
		}
		
		List list = new ArrayList();
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(start);
		
		long s = start;
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		int addUnit = 0;
		
		if (aggType.equals(ComputationExecutionManager.HOURLY_AGG_TYPE)) {
			addUnit = Calendar.HOUR_OF_DAY;
		} else if (aggType.equals(ComputationExecutionManager.DAILY_AGG_TYPE)) {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			addUnit = Calendar.DAY_OF_YEAR;
		} else if (aggType.equals(ComputationExecutionManager.WEEKLY_AGG_TYPE)) {
			cal.set(Calendar.HOUR_OF_DAY,  0);
			cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
			addUnit = Calendar.WEEK_OF_YEAR;
		} else if (aggType.equals(ComputationExecutionManager.MONTHLY_AGG_TYPE)) {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			addUnit = Calendar.MONTH;
		} else if (aggType.equals(ComputationExecutionManager.YEARLY_AGG_TYPE)) {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.DAY_OF_YEAR, 1);
			addUnit = Calendar.YEAR;
		}
		
		if (addUnit == 0)
			return null;
		
		cal.add(addUnit, 1);
		long e = cal.getTimeInMillis() - 1;
		
		// The whole range fits within the first unit, so a single clipped interval is returned.
		if (end <= e) {
			list.add(new long[] {s, end});
			return list;
		}
		
		list.add(new long[] {s, e});
		boolean endReached = false;
		
		// endReached stops the loop once a piece has been clipped to end, even if the calendar has
		// not yet passed end.
		for (; !endReached && cal.getTimeInMillis() < end;) {
			s = cal.getTimeInMillis();
			// This never triggers after the first piece, because the calendar is already past
			// start.
			if (s < start) s = start;
			
			cal.add(addUnit, 1);
			e = cal.getTimeInMillis() - 1;
			
			if (e > end) {
				e = end;
				endReached = true;
			}
			
			list.add(new long[] {s, e});
		}
		
		return list;
	}
	
	/**
	 * The timestamp is taken from the file's modification time, not from the value written into
	 * it. Returns -1 if the file has not been written yet.
	 */
	public long getLastMonitorExecutionTimestamp() {
		File lastMonitorExecutionFile = new File(LAST_MONITOR_EXECUTION_FILE_PATH);
		
		if (!lastMonitorExecutionFile.exists())
			return -1;
		
		return lastMonitorExecutionFile.lastModified();
	}
	
	public void setLastMonitorExecutionTimestamp(long timestamp) {
		File lastMonitorExecutionFile = new File(LAST_MONITOR_EXECUTION_FILE_PATH);
		Date lastMonitorExecutionTime = new Date(timestamp);
		Properties properties = new Properties();
		// The stored string is informational only. Only the file's modification time is read back.
		properties.put("lastMonitorExecutionTime", lastMonitorExecutionTime.toString());
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(lastMonitorExecutionFile);
			properties.store(fos, null);
		} catch (Exception e) {
			log.error("Failed to set last monitor execution time to " + lastMonitorExecutionTime, e);
		} finally {
			if (fos != null) {			
				try {
					fos.close();
				} catch (IOException e) {}
			}			
		}
	}
	
	/**
	 * Returns the missing runtimes for computations
	 * 
	 * @return missing runtime intervals
	 */
	public static List getMissingRuntimes(long startTime, long endTime, LogBrowsingManager lbm) {
		ComputationExecutionQuery compExecQuery = new ComputationExecutionQuery(HEALTH_TYPE, "Log", lbm.getId(), null);
		return getMissingRuntimes(startTime, endTime, compExecQuery, 1);
	}
	
	/**
	 * Returns missing runtimes for computations
	 * 
	 * @param startTime - interval start time  
	 * @param endTime - interval end time
	 * @param compExecQuery - the computation query, need to contain at least type, object id and object type
	 * @param dataType - the runtime data type
	 * @return the missing runtime intervals
	 */
	public static List getMissingRuntimes(long startTime, long endTime, ComputationExecutionQuery compExecQuery, int dataType) {
		ComputationExecutionManager compExecMgr = getInstance();
		ExecutionInfo execInfo = compExecMgr.getExecutionInfo(compExecQuery);
		return getMissingRuntimes(startTime, endTime, execInfo, dataType);
	}
	
	/**
	 * Returns missing runtimes for computations
	 * 
	 * @param startTime - interval start time  
	 * @param endTime - interval end time
	 * @param execInfo - the execution info
	 * @param dataType - the runtime data type
	 * @return the missing runtime intervals
	 */
	public static List getMissingRuntimes(long startTime, long endTime, ExecutionInfo execInfo, int dataType) {
		ExecutionResultFilter filter = new ExecutionResultFilter(startTime, endTime);
		filter.setDataType(dataType);
		ExecutionResult[] execResults = (execInfo != null) ? execInfo.getExecutionResults(filter) : null;

		List result = new ArrayList();
		
		if (execResults == null || execResults.length == 0) {
			result.add(new long[] {startTime, endTime});
			return result;
		}

		ExecutionResult er = null;
		ExecutionResult prevEr = null;
		long prevEnd = -1;
		
		for (int i=0; i<execResults.length; i++) {
			er = execResults[i];
			long start = er.getStartTime();
			long end = er.getEndTime();
			
			// Before the first result, the gap starts at the requested start time. Between
			// results, it starts at the previous result's end. This treats the results as ordered
			// by start time, as returned by the filter.
			if (prevEr == null) {
				if (start > startTime)
					result.add(new long[] {startTime, start});
			} else {
				if (start - prevEnd > 1)
					result.add(new long[] {prevEnd, start});
			}
			
			// A trailing gap is added only after the last result, and only if it stops at least 2
			// ms short of endTime.
			if (i == execResults.length - 1 && end < endTime - 1) {
				// An end of ...999 ms is a closed bucket boundary, so the gap begins on the next
				// whole second. For example, an end of 10:59:59.999 gives a gap starting at
				// 11:00:00.000.
				if (end % 1000 == 999) end++;
				result.add(new long[] {end, endTime});
			}
			
			prevEr = er;
			prevEnd = end;
		}
		
		return result;
	}
	
	/**
	 * Entries are keyed as type-id. The result is null, not empty, when no log browsers are found.
	 */
	public HashSet getMonitoredMembers(ComputationConfiguration conf) {
		HashSet result = null;
		ModuleMember[] logsIds = null;
		
		try {
			logsIds = SiteManagment.getInstance().getAllLogBrowsersIds();
		} catch (Exception e) {
			log.error("failed to get all log browser ids", e);
		}
		
		if (logsIds != null && logsIds.length > 0) {
			result = new HashSet();
			ModuleMember mm = null;
			
			for (int i=0; i<logsIds.length; i++) {
				mm = logsIds[i];
				if (mm.isUseInDashboard())
					result.add(mm.getType() + "-" + mm.getId());
			}
		}
		
		return result;
	}

	/**
	 * The result is null, not empty, when there are no hosts.
	 */
	public HashSet getMonitoredHosts(ComputationConfiguration conf) {
		HashSet result = null;
		HostsManager mgr = HostsManager.getInstance();
		HostInfo[] hosts = mgr.getAllHostInfos();

		if (hosts != null && hosts.length > 0) {
			result = new HashSet();
			for (int i=0; i<hosts.length; i++) {
				if (mgr.isUseInDashboard(hosts[i]))
					result.add(hosts[i].getHost());
			}
		}

		return result;
	}
	
	/**
	 * @param lockId - the lock id (can be log browsing manager id) 
	 * @return obtained lock object, null if lock isn't obtained
	 */
	public Object aquireLock(String lockId) {
		synchronized (executionLocks) {
			Object lock = executionLocks.get(lockId);
			
			if (lock == null)
				lock = new Object();
			else
				return null;
			
			executionLocks.put(lockId, lock);
			return lock;
		}
	}
	
	/**
	 * @param lockId - the lock id
	 * @return the released lock object, null if there was no lock
	 */
	public Object releaseLock(String lockId) {
		synchronized (executionLocks){
			return executionLocks.remove(lockId);
		}
	}
	
	/**
	 * @param aggInfoId - the aggregation info id which is mostly log id
	 * @return - computation aggregation info object in terms of given aggregation info id
	 */
	public ComputationAggregationInfo getComputationAggregationInfo(String aggInfoId) {
		// Entries are created on first request and never removed, so the map grows with every
		// distinct id.
		synchronized (computationAggregationInfos) {
			ComputationAggregationInfo compAggInfo = (ComputationAggregationInfo)computationAggregationInfos.get(aggInfoId);
			if (compAggInfo == null) {
				compAggInfo = new ComputationAggregationInfo(aggInfoId);
				computationAggregationInfos.put(aggInfoId, compAggInfo);
			}
			
			return compAggInfo;
		}
	}
	
	
	/**
	 * TEST
	 * 
	 * @param args
	 * @throws ParseException
	 */
	public static void main(String[] args) throws ParseException {
		ComputationExecutionManager compExecMgr = getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		long curr = sdf.parse("01/15/2009 12:23:00.222").getTime();
		long start = curr - 604800000L;
		
		long[] interval = getAggStartEndTimes(start, curr, "daily");
		
		List list = getTimeIntervalsListByAggType(interval[0], interval[1], ComputationExecutionManager.DAILY_AGG_TYPE);

		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				long[] se = (long[]) list.get(i);
				String startStr = compExecMgr.formatTime(se[0]);
				String endStr = compExecMgr.formatTime(se[1]);
				System.out.println("start inteval = " + startStr + ", end interval = " + endStr);
			}
		}

		System.exit(0);
	}
}
