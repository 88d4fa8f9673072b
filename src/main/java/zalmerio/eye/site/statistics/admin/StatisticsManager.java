/*
 * Manages per-id statistics built from computation execution directories, and drives dashboard
 * report generation. The statistics path finds execution dirs not yet processed, runs the
 * configured StatisticsComputationLogic objects over them, merges the output with the results
 * stored in base/statistics.xml, saves the merged results and marks the dirs as processed in their
 * ExecutionInfo. Standard deviation updates pick dirs in a similar way. Per-id work in the
 * statistics and deviation updates is serialized through the shared locksLogs map. The single
 * instance keeps the last execution time in an execution.prop file, read at construction and
 * written when a statistics run completes, while report generation is delegated to
 * StatisticsRunner objects that can be registered by id and cancelled from another thread.
 */
package zalmerio.eye.site.statistics.admin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.MultiJobStatus;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.computation.execution.ComputationExecutionResult;
import zalmerio.eye.computation.execution.ComputationExecutionResultFilter;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.anomaly.admin.AnomalyComputationLogic;
import zalmerio.eye.reports.anomaly.admin.AnomalyQuery;
import zalmerio.eye.reports.anomaly.impl.MinAnomalyTimeUnitResultLogic;
import zalmerio.eye.reports.health.admin.HealthReport;
import zalmerio.eye.reports.health.result.HealthReportRuntime;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.statistics.result.StatisticsExecutionInfo;
import zalmerio.eye.site.statistics.result.StatisticsResult;
import zalmerio.eye.site.statistics.result.StatisticsResults;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

	public class StatisticsManager {
		/**
		 * There are two candidate roots. Methods that read or write the execution file prefer
		 * ZALMERIO_STATISTICS_ROOT_DIR when it exists on disk, and otherwise use this one.
		 */
		public static final String STATISTICS_ROOT_DIR=Configuration.ZALMERIO_ROOT_PATH+"reports/statistics";
		public static final String STATISTICS_ROOT_DATA_DIR=STATISTICS_ROOT_DIR+"/data";
		
		public static final String ZALMERIO_STATISTICS_ROOT_DIR=Configuration.ZALMERIO_ROOT_PATH+"statistics";
		public static final String ZALMERIO_STATISTICS_ROOT_DATA_DIR=ZALMERIO_STATISTICS_ROOT_DIR+"/data";
		
		public static final String STATISTICS_EXECUTION_FILE_NAME="execution.prop";
		public static final String LOG_STATISTICS_FILE_NAME="statistics.xml";
		public static final String STATISTICS_LOG_TYPE="Log";
		public static final String STATISTICS_COLUMN_TYPE="Column";
		
		public static final String LAST_EXECUTION="lastExecution";
		
		protected static final long HOUR=60*60*1000;
		
		protected static final Logger log = Logger.getLogger(StatisticsManager.class);
		
		/**
		 * Eager singleton built during class initialisation, so load() reads the stored last
		 * execution time once, before any caller can use the instance.
		 */
		private static StatisticsManager current=new StatisticsManager();
		
		/**
		 * Epoch milliseconds of the last completed statistics run. runStatistics0 uses it as the
		 * lower bound when picking new execution dirs, and both runStatistics methods advance it
		 * and persist it through save().
		 */
		protected long lastExecution;
		/**
		 * Runner created by generateData when no runner id is given; stopGeneration() with no id
		 * cancels this one.
		 */
		protected StatisticsRunner runner;
		/**
		 * Per-id lock registry shared across threads. The first String seen for an id is stored as
		 * both key and value. Later lookups with an equal id return that same instance, so every
		 * method that locks on it serializes work for one id.
		 */
		public static final HashMap locksLogs=new HashMap();
		/**
		 * Runners registered by createRunner, keyed by their id, so generateData and
		 * stopGeneration can find them; generateData removes an entry when its run ends.
		 */
		public HashMap runners=new HashMap();
		
		public static StatisticsManager getInstance() {
			return current;
		}
		
		
		private StatisticsManager() {
			load();
		}
		
		/**
		 * Reads the last execution time, preferring the statistics directory under the ZalmeRio root
		 * and falling back to the reports one. A missing or unparsable file leaves lastExecution
		 * at 0.
		 */
		private void load() {
			Properties prop=new Properties();
			File root=new File(ZALMERIO_STATISTICS_ROOT_DIR);
			if (!root.exists()) {
				root=new File(STATISTICS_ROOT_DIR);
			}
			File f=new File (root,STATISTICS_EXECUTION_FILE_NAME);
			if (f.exists()) {
				FileInputStream fis=null;
				try {
					fis=new FileInputStream( f);
					prop.load(fis);
					String lastExec = prop.getProperty(LAST_EXECUTION);
					if (lastExec!=null && lastExec.length()>0) {
						lastExecution=Long.parseLong(lastExec);
					}
				} catch(Exception e) {
					log.error("Failed to read execution file",e);
				} finally {
					if (fis!=null) {
						try {
							fis.close();
						}catch(Exception e) {}
					}
				}
			}
		}
		/**
		 * Writes lastExecution to the execution file, using the same root choice as load() and
		 * replacing the file's previous content. The directory is not created here, and any write
		 * error is only logged, so the value then survives only in memory.
		 */
		private void save() {
			File root=new File(ZALMERIO_STATISTICS_ROOT_DIR);
			if (!root.exists()) {
				root=new File(STATISTICS_ROOT_DIR);
			}
			File f=new File (root,STATISTICS_EXECUTION_FILE_NAME);
			FileOutputStream fos=null;
			try {
				Properties prop=new Properties();
				prop.put(LAST_EXECUTION, String.valueOf(lastExecution));
				fos=new FileOutputStream(f);
				prop.store(fos, "Statistics execution information");
			} catch(Exception e) {
				log.error("Failed to read execution file",e);
			} finally {
				if (fos!=null) {
					try {
						fos.flush();
						fos.close();
					}catch(Exception e) {}
				}
			}
		}
		
		public StatisticsResults getStatisticsResultsById(String id) {
			return loadStatisticsResults(id);
		}
		
		
		/**
		 * Returns null for a missing query or id instead of looking anything up.
		 */
		public StatisticsResults getStatisticsResults(StatisticsQuery query) {
			if (query==null || query.getId()==null) return null;
			
			return loadStatisticsResults(query.getId());
		}
		
		/**
		 * Resolves the id's execution base dir through ComputationExecutionManager, then reads
		 * base/statistics.xml under it. Returns null without parsing when the file is absent.
		 */
		protected StatisticsResults loadStatisticsResults(String id) {
			ComputationExecutionQuery query=new ComputationExecutionQuery(2, STATISTICS_LOG_TYPE, id, null);
			File baseDir = ComputationExecutionManager.getInstance().getBaseDir(query);
			File dir=new File(baseDir,"base");
			File file=new File(dir,LOG_STATISTICS_FILE_NAME);
			if (!file.exists()) {
				if (log.isDebugEnabled()) {
					log.debug("Failed to load statistics computation results for "+id+". File does not exist");
				}
				return null;
			}
			return loadStatisticsResults(dir, LOG_STATISTICS_FILE_NAME);
		}
		/**
		 * Parses the XML file and lets Configurator build the results object from its root
		 * element. The element is kept as the configuration, and the file's parent directory is
		 * recorded as the base file.
		 */
		public StatisticsResults loadStatisticsResults(File baseDir, String fileName) {
			File file=new File (baseDir, fileName);
			Document doc= XMLUtil.parseXML(file.getAbsolutePath());
			Element elem=doc.getDocumentElement();
			StatisticsResults results= (StatisticsResults)Configurator.createInstance(elem);
			if (results!=null) {
				results.setConfiguration(elem);
				results.setBaseFile(file.getParentFile());
			}
			
			return results;
		}
		
		/**
		 * Delegates persistence to the results object itself; the boolean only reports whether
		 * there was anything to save.
		 */
		public boolean saveStatisticsBaseResult(StatisticsResults results) {
			if (results==null) return false;
			
			results.save();
			return true;
		}
		
		/**
		 * Deletes the whole base directory for the id, which holds statistics.xml. A failure is
		 * logged and the method returns normally.
		 */
		public void removeStatisticsResults(String id) {
			ComputationExecutionQuery query=new ComputationExecutionQuery(2, STATISTICS_LOG_TYPE, id, null);
			File baseDir = ComputationExecutionManager.getInstance().getBaseDir(query);
			File dir=new File(baseDir,"base");
			if (dir.exists()) {
				try {
					FileUtil.deleteFile(dir, true);
				} catch (IOException e) {
					log.error("Failed to delete statistics result for "+id,e);
				}
			}
		}
		
		/**
		 * Uses the ZalmeRio statistics data dir when its root exists. Otherwise it returns the
		 * reports data dir, trying to create it if needed; a failed create is logged only at debug
		 * level.
		 */
		public static String getStatisticsDataDir() {
			File f = new File(ZALMERIO_STATISTICS_ROOT_DIR);
			if (f.exists()) {
				return ZALMERIO_STATISTICS_ROOT_DATA_DIR;
			}
			f = new File(STATISTICS_ROOT_DATA_DIR);
			if (!f.exists()) {
				if (!f.mkdirs()) {
					if (log.isDebugEnabled()) {
						log.debug("Failed to create statistics directory "+f.getPath());
					}
				}
			}
			return STATISTICS_ROOT_DATA_DIR;
		}
		
		
		/**
		 * For each configured logic, selects the id's execution dirs not yet processed under that
		 * logic's time frame key and computes over them. The output is merged into the stored base
		 * results, and the dirs are marked as done for that key. startTime and endTime only go
		 * into the computation query, not into the dir selection.
		 */
		public void updateLogStatistics(String lbmId, JobStatus jobStatus, long startTime, long endTime) {
			StatisticsComputationLogic []logics = getStatisticsComputationLogics(lbmId);
			if (logics==null || logics.length==0) return;
			
			ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
			StatisticsResults baseResults=getStatisticsResultsById(lbmId);
			for (int i=0; i<logics.length; i++) {
				String key = logics[i].getTimeFrameType();
				// Here baseResults only decides whether the key already has a result; it is read
				// again under the lock below.
				StatisticsResult baseResult = (baseResults!=null)?baseResults.getResultByKey(key):null;
				ComputationExecutionResultFilter filter=new ComputationExecutionResultFilter();
				filter.setCheckStatisticsRan(true);
				filter.setStatisticsCompLogicKeys(key);
				filter.setStatisticsRan(false);
				filter.setStep(logics[i].getSteps());
				// With no prior result for this key, the filter also requires the logic's minimum
				// amount of data before an initial computation runs.
				if (baseResult==null) {
					filter.setMinData(logics[i].getMinDataForInitialStatistics());
				}
				Object lock=new Object();
				// Looks up or registers the shared lock for this id. The map itself is guarded, so
				// two threads can't register different lock objects for the same id.
				synchronized(locksLogs) {
					lock = locksLogs.get(lbmId);
					if (lock==null) {
						lock=lbmId;
						locksLogs.put(lock, lock);
					}
				}
				synchronized(lock) {
					// Re-read inside the lock so that a save made by another thread for this id
					// since the first read is included in the merge.
					baseResults=getStatisticsResultsById(lbmId);
					List lbmStatDirs = compExecMgr.getExecutionDirsList(lbmId,2, filter);
					// continue leaves the lock and moves to the next logic, so nothing is saved or
					// marked when no dir matches.
					if (lbmStatDirs==null || lbmStatDirs.isEmpty()) continue;
					
					StatisticsComputationQuery compQuery=new StatisticsComputationQuery();
					compQuery.setId(lbmId);
					compQuery.setType(STATISTICS_LOG_TYPE);
					compQuery.setStatisticsDirs(lbmStatDirs);
					compQuery.setStartTime(startTime);
					compQuery.setEndTime(endTime);
					
					if (logics!=null) {
						// Only logic i computes over the directories picked for it, and its
						// results are merged into the running base results.
						for (int j=0; j<logics.length;j++) {
							if (j!=i) continue;
							StatisticsComputationLogic compLogic = logics[j];
							StatisticsResults statCompResults=compLogic.compute(compQuery);
							if (baseResults==null) {
								baseResults=statCompResults;
							} else {
								baseResults = baseResults.mergeResults(statCompResults);
							}
						}
					}
					saveStatisticsBaseResult(baseResults);
					// Marks the used dirs with this logic's key, so the filter above excludes them
					// the next time this key is processed.
					updateExecutionResults(lbmId,lbmStatDirs, key);
				}
			}
		}
		/**
		 * For each id in the map, runs every configured logic over its dirs and merges the outputs
		 * into one result. That result is merged with the stored base and saved, then the dirs are
		 * marked as processed. Ids with null or empty dir lists are skipped.
		 */
		public void createResult(HashMap statDirsMap, JobStatus jobStatus) {
			if (statDirsMap==null) return;
			StatisticsConfiguration statConf=StatisticsConfiguration.getInstance();
			StatisticsComputationLogic []logics = statConf.getStatisticsComputationLogics();
			
			Iterator it = statDirsMap.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry entry=(Map.Entry)it.next();
				StatisticsResults results=null;
				String id = (String)entry.getKey();
				List lbmStatDirs= (List) entry.getValue();
				if (lbmStatDirs==null || lbmStatDirs.size()==0) continue;
				Object lock=new Object();
				synchronized(locksLogs) {
					lock = locksLogs.get(id);
					if (lock==null) {
						lock=id;
						locksLogs.put(lock, lock);
					}
				}
				synchronized(lock) {
					StatisticsComputationQuery compQuery=new StatisticsComputationQuery();
					compQuery.setId(id);
					compQuery.setType(STATISTICS_LOG_TYPE);
					compQuery.setStatisticsDirs(lbmStatDirs);
					
					if (logics!=null ) {
						for (int j=0; j<logics.length;j++) {
							StatisticsComputationLogic compLogic = logics[j];
							StatisticsResults statCompResults=compLogic.compute(compQuery);
							// The first output becomes the starting result; later ones are merged
							// onto it in logic order.
							if (results==null) {
								results=statCompResults;
							} else {
								results = results.mergeResults(statCompResults);
							}
						}
					}
					StatisticsResults baseResults = getStatisticsResultsById(id);
					if (baseResults!=null) {
						// The newly computed results are merged with the stored base. If nothing
						// was computed, the stored base is kept as it is.
						results = (results==null)?baseResults:results.mergeResults(baseResults);
					}
					saveStatisticsBaseResult(results);
					// Passing null keys marks the dirs as processed without adding any logic key
					// to them.
					updateExecutionResults(id,lbmStatDirs,null);
				}
			}
		}
		
		/**
		 * Only members of the form Log_<id> are processed; others are ignored. For "Log_abc", the
		 * substring starts at 3+1=4, giving "abc". After all members, lastExecution is set to now
		 * and persisted, even if no member matched.
		 */
		public void runStatistics(JobStatus jobStatus,HashSet members, long startTime, long endTime){
			if (members==null || members.isEmpty()) return;
			
			Iterator it = members.iterator();
			while (it.hasNext()) {
				String member=(String)it.next();
				if (member.startsWith("Log_")) {
					String lbmId=member.substring(STATISTICS_LOG_TYPE.length()+1);
					updateLogStatistics(lbmId,jobStatus,startTime,endTime);
				}
			}
			
			long executionTime=System.currentTimeMillis();
			setLastExecution(executionTime);
			save();
		}
		/**
		 * Finds execution dirs newer than lastExecution that statistics haven't run on, grouped by
		 * id, and hands them to createResult.
		 */
		public void runStatistics0(JobStatus jobStatus){
			long lastExecution=getLastExecution();
			
			ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
			ComputationExecutionResultFilter filter=new ComputationExecutionResultFilter();
			filter.setFromExecutionTime(lastExecution);
			filter.setCheckStatisticsRan(true);
			filter.setStatisticsRan(false);
			HashMap statDirsMap = compExecMgr.getDirsMap(2, filter);
			if (statDirsMap==null || statDirsMap.size()==0) {
				if (jobStatus!=null) {
					jobStatus.addStatus("no new data to run statistics on");
				}
				// Returning here leaves lastExecution unchanged, so the same window is searched
				// again next time.
				return;
			}
			
			createResult(statDirsMap,jobStatus);
			
			// Only reached once createResult returns; an exception from it leaves lastExecution as
			// it was.
			long executionTime=System.currentTimeMillis();
			setLastExecution(executionTime);
			save();
		}
		
		/**
		 * For each dir, finds its execution result by dir name in the id's execution info, adds
		 * logicKeys to the result's comma-separated key list and sets statisticsRan. The info is
		 * saved once, and only if at least one result changed.
		 */
		public void updateExecutionResults(String lbmId, List lbmStatDirs, String logicKeys) {
			if (lbmStatDirs==null || lbmStatDirs.size()==0) return;
			
			ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
			ExecutionInfo execInfo=compExecMgr.getExecutionInfo(2,lbmId);
			File baseFile=compExecMgr.getBaseDir(2,lbmId);
			// No execution info for the id means nothing can be marked.
			if (execInfo==null) return ;
			
			boolean infoUpdated=false;
			for (int i=0; i<lbmStatDirs.size();i++) {
				File f=(File)lbmStatDirs.get(i);
				ExecutionResult result = execInfo.getExecutionResult(f.getName());
				if (result!=null && (result instanceof ComputationExecutionResult)) {
					ComputationExecutionResult compExecResult=(ComputationExecutionResult)result;
					// Keys are added only when some were given; statisticsRan is set either way.
					if (logicKeys!=null && logicKeys.length()>0) {
						String keys = compExecResult.getStatisticsCompLogicKeys();
						if (keys!=null && keys.length()>0) {
							String keysArr[]=keys.split(",");
							String logicKeysArr[] = logicKeys.split(",");
							if (logicKeysArr!=null && logicKeysArr.length>0) {
								// Union without duplicates that keeps the existing order: stored
								// keys "day,week" with logicKeys "week,month" become
								// "day,week,month".
								for (int j=0; j<logicKeysArr.length;j++) {
									boolean keyExists=false;
									for (int k=0; k<keysArr.length;k++) {
										if (logicKeysArr[j].equals(keysArr[k])) {
											keyExists=true;
											break;
										}
									}
									if (!keyExists) {
										keys=keys+","+logicKeysArr[j];
									}
								}
							}
						} else {
							keys=logicKeys;
						}
						compExecResult.setStatisticsCompLogicKeys(keys);
					}
					((ComputationExecutionResult)result).setStatisticsRan(true);
					infoUpdated=true;
				}
			}
			if (infoUpdated) {
				execInfo.saveData(baseFile);
			}
		}
		
		/**
		 * Decides whether the runtimes cover enough time. Each later runtime is shifted into the
		 * first one's year and week, the intervals are sorted and joined, and the result is true
		 * if a joined interval lasts at least the configured minimum. Returns false for a null or
		 * empty list.
		 */
		public boolean runtimesTimeFrameOk(List runtimesList) {
			if (runtimesList==null || runtimesList.size()==0) return false;
			
			HealthReportRuntime healthReportRuntime = (HealthReportRuntime)runtimesList.get(0);
			long startTime = healthReportRuntime.getStartTime();
			long endTime = healthReportRuntime.getEndTime();
			
			Calendar cal=Calendar.getInstance();
			cal.setTimeInMillis(startTime);
			int year=cal.get(Calendar.YEAR);
			int week=cal.get(Calendar.WEEK_OF_YEAR);
			
			List list=new LinkedList();
			list.add(new StatisticsExecutionInfo(startTime,endTime));
			
			int n=runtimesList.size();
			if (n>1) {
				for (int i=1; i<n;i++) {
					healthReportRuntime=(HealthReportRuntime)runtimesList.get(i);
					startTime=healthReportRuntime.getStartTime();
					endTime=healthReportRuntime.getEndTime();
					long delta=endTime-startTime;
					// The calendar is reset from the runtime's own start and then forced to the
					// first runtime's year and week. The end is rebuilt from the original length,
					// so the interval's duration is unchanged.
					cal.clear();
					cal.setTimeInMillis(startTime);
					cal.set(Calendar.YEAR, year);
					cal.set(Calendar.WEEK_OF_YEAR,week);
					startTime=cal.getTimeInMillis();
					endTime=startTime+delta;
					list.add(new StatisticsExecutionInfo(startTime,endTime));
				}
			}
			Collections.sort(list,StatisticsExecutionInfo.execInfoComp);
			StatisticsExecutionInfo info=null;
			StatisticsExecutionInfo last=null;
			// mergedList holds the same objects as list, so extending last below also changes an
			// entry already added to mergedList.
			List mergedList=new LinkedList();
			for (int i=0; i<list.size();i++) {
				info=(StatisticsExecutionInfo)list.get(i);
				startTime = info.getStartTime();
				endTime=info.getEndTime();
				if (last==null) {
					mergedList.add(info);
					last=info;
					continue;
				}
				// Overlapping or touching intervals are joined by keeping the later end time.
				// For [1,5] followed by [3,4], the end stays 5.
				if (startTime<=last.getEndTime()) {
					if (endTime>last.getEndTime()) {
						last.setEndTime(endTime);
					}
				} else {
					// A gap ends the current run: last is appended and the new interval becomes
					// last.
					mergedList.add(last);
					last=info;
				}
			}
			
			StatisticsConfiguration statConf=StatisticsConfiguration.getInstance();
			
			for (int i=0; i<mergedList.size();i++) {
				info=(StatisticsExecutionInfo)mergedList.get(i);
				startTime = info.getStartTime();
				endTime=info.getEndTime();
				// A single joined interval of sufficient length is enough; lengths of separate
				// intervals are not added together.
				if (endTime-startTime>=statConf.getMinTimeFrameForExecution()) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Only Log_ members are processed, with the prefix stripped as in runStatistics, and each
		 * id goes to updateLogStandardDeviations.
		 */
		public void updateStandardDeviations(long startTime, long endTime, HashSet members) {
			if (members==null || members.isEmpty()) return;
			
			Iterator it = members.iterator();
			while (it.hasNext()) {
				String member=(String)it.next();
				if (member.startsWith("Log_")) {
					String lbmId=member.substring(STATISTICS_LOG_TYPE.length()+1);
					updateLogStandardDeviations(lbmId);
				}
			}
		}
		
		/**
		 * For each configured logic, picks the id's dirs filtered by that logic's key on the
		 * anomaly side, then asks the logic to update its standard deviation from them. The same
		 * MinAnomalyTimeUnitResultLogic array is shared by every logic.
		 */
		public void updateLogStandardDeviations(String lbmId) {
			StatisticsComputationLogic []logics = getStatisticsComputationLogics(lbmId);
			if (logics==null || logics.length==0) return;
		
			ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
			
			AnomalyComputationLogic []anomalyLogics=new AnomalyComputationLogic[] {
				new MinAnomalyTimeUnitResultLogic()
			};
			
			for (int i=0; i<logics.length; i++) {
				String key = logics[i].getTimeFrameType();
				ComputationExecutionResultFilter filter2 = new ComputationExecutionResultFilter();
				filter2.setCheckAnomalyRan(true);
				filter2.setAnomaliesCompLogicKeys(key);
				
				Object lock=new Object();
				synchronized(locksLogs) {
					lock = locksLogs.get(lbmId);
					if (lock==null) {
						lock=lbmId;
						locksLogs.put(lock, lock);
					}
				}
				// Uses the same per-id lock as the statistics updates, so a deviation update never
				// runs alongside a statistics merge for the same id.
				synchronized(lock) {
				
					List lbmStatDirs = compExecMgr.getExecutionDirsList(lbmId,2, filter2);
					if (lbmStatDirs==null || lbmStatDirs.size()==0) {
						continue;
					}
					
					AnomalyQuery query = new AnomalyQuery();
					query.setId(lbmId);
					query.setType(STATISTICS_LOG_TYPE);
					query.setLogics(anomalyLogics);
					query.setStatisticsDirs(lbmStatDirs);
					logics[i].updateStandardDeviation(query);
				}
			}
		}
		
		/**
		 * Gathers dirs within the time range that anomaly detection hasn't run on, across all ids.
		 * Each id's dirs go to a single statistics logic for a standard deviation update.
		 */
		public void updateStandardDeviations0(long startTime, long endTime) {
			ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
			ComputationExecutionResultFilter filter2 = new ComputationExecutionResultFilter(startTime,endTime);
			
			filter2.setCheckAnomalyRan(true);
			filter2.setAnomalyRan(false);
			HashMap statDirsMap = compExecMgr.getDirsMap(2, filter2);
			if (statDirsMap==null || statDirsMap.keySet()==null) return;
			
			Iterator it = statDirsMap.entrySet().iterator();
			AnomalyComputationLogic []logics=new AnomalyComputationLogic[] {
				new MinAnomalyTimeUnitResultLogic()
			};
			String timeFrameKey="";
			StatisticsComputationLogic statCompLogic=StatisticsConfiguration.getInstance().getStatisticsComputationLogic(timeFrameKey);
			
			while(it.hasNext()) {
				Map.Entry entry=(Map.Entry)it.next();
				String id = (String)entry.getKey();
				List lbmStatDirs= (List) entry.getValue();
				if (lbmStatDirs==null || lbmStatDirs.size()==0) continue;
			
				AnomalyQuery query = new AnomalyQuery();
				query.setId(id);
				query.setType(STATISTICS_LOG_TYPE);
				query.setLogics(logics);
				query.setStatisticsDirs(lbmStatDirs);
				statCompLogic.updateStandardDeviation(query);
			}
		}
		
		/**
		 * Registers a new runner under its timestamp id and returns the id, which a later
		 * generateData or stopGeneration call uses to reach it. Runners created in the same
		 * millisecond get equal ids, and the later one replaces the earlier map entry.
		 */
		public String createRunner() {
			StatisticsRunner r = new StatisticsRunner();
			runners.put(r.id, r);
			return r.id;
		}
		
		public void generateData(FilterCollection col, HashSet members,HashSet hosts) {
			generateData(col,members,hosts, new JobStatus());
		}
		public void generateData(FilterCollection col, HashSet members,HashSet hosts, JobStatus jobStatus) {
			generateData(null,col,members,hosts,jobStatus);
		}
		
		/**
		 * A null runnerId makes a fresh runner the current one, so stopGeneration() without an id
		 * can reach it. Otherwise the runner registered by createRunner is used. A new default
		 * query is passed on.
		 */
		public void generateData(String runnerId, FilterCollection col, HashSet members,HashSet hosts, JobStatus jobStatus) {
			StatisticsGenerationQuery query=new StatisticsGenerationQuery();
			StatisticsRunner r=null;
			if (runnerId==null) {
				this.runner=new StatisticsRunner();
				r=this.runner;
			} else {
				r = (StatisticsRunner)this.runners.get(runnerId);
			}
			generateData( r,  col,  members, hosts,  jobStatus, query);
		}
		/**
		 * Chooses the runner the same way as the overload above, but keeps the caller's query.
		 */
		public void generateData(String runnerId, FilterCollection col, HashSet members,HashSet hosts, JobStatus jobStatus, StatisticsGenerationQuery query) {
			StatisticsRunner r=null;
			if (runnerId==null) {
				this.runner=new StatisticsRunner();
				r=this.runner;
			} else {
				r = (StatisticsRunner)this.runners.get(runnerId);
			}
			generateData( r,  col,  members, hosts,  jobStatus, query);
		}
		
		/**
		 * Works out the date range from the first DateFilter to build a description, then runs the
		 * runner. The finally block always disposes the runner and drops it from runners, so an id
		 * from createRunner serves one run only. A filter without a min or max date returns early
		 * without running, and the runner is still disposed.
		 */
		public void generateData(StatisticsRunner r, FilterCollection col, HashSet members,HashSet hosts, JobStatus jobStatus, StatisticsGenerationQuery query) {
			try {
				String startTimeStr="NA";
				String endTimeStr="NA";
				long startTime=-1;
				long endTime=-1;
				
				if (col!=null) {
					List filters= col.getByName("DateFilter");
					if (filters!=null) {
						DateFilter df = (DateFilter)filters.get(0);
						if (df!=null) {
							df.updateMinTime();
							if (df.getMinDate()==null || df.getMaxDate()==null) {
								return;
							}
							// Example with 5 minutes, or 300000 ms: a start of 1000000 has
							// remainder 100000, so it becomes 900000+300000=1200000, and an end of
							// 1000000 becomes 900000. Values already on a boundary stay as they
							// are.
							if (query.isUpdateDateFilter()) {
								// round the start up and the end down to 5 minute boundaries
								long msToRound=5*60*1000;
								startTime=df.getMinDate().getTime();
								if (startTime%msToRound!=0) {
									 startTime=(startTime-startTime%msToRound)+msToRound;
								}
								endTime=df.getMaxDate().getTime();
								endTime=endTime-endTime%msToRound;
							} else {
								startTime=df.getMinDate().getTime();
								endTime=df.getMaxDate().getTime();
							}
							
							String dateFormatStr = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat","MM/dd/yyyy HH:mm:ss");
							if (startTime!=-1) {
								startTimeStr = new SimpleDateFormat(dateFormatStr).format(new Date(startTime));
							} else {
								startTimeStr="N/A";
							}
							if (endTime!=-1) {
								endTimeStr = new SimpleDateFormat(dateFormatStr).format(new Date(endTime));
							} else {
								endTimeStr="N/A";
							}
						}
					}
				}
				String desc="Executing dashboard data from "+startTimeStr+" - "+endTimeStr;
				r.run(col,members,hosts, jobStatus,query);
			} finally {
				if (r!=null) {
					try {
					r.dispose();
					this.runners.remove(r.getId());
					}catch(Throwable t) {}
				}
			}
		}
		public long getLastExecution() {
			return lastExecution;
		}
		public void setLastExecution(long lastExecution) {
			this.lastExecution = lastExecution;
		}
		
		public JobStatus createJobStatus() {
			return new JobStatus();
		}
		
		public JobStatus createMultiJobStatus() {
			return new MultiJobStatus();
		}
		
		/**
		 * Cancels the runner made by the last generateData call without a runner id.
		 */
		public void stopGeneration() {
			stopGeneration(null);
		}
		
		/**
		 * With an id, cancels the matching registered runner; an unknown id does nothing.
		 */
		public void stopGeneration(String id) {
			if (id==null) {
				if (this.runner!=null) {
					this.runner.stopGeneration();
				}
			} else {
				StatisticsRunner r=(StatisticsRunner)this.runners.get(id);
				if (r!=null) {
					r.stopGeneration();
				}
			}
		}
		/**
		 * Every id gets the same configured logics from StatisticsConfiguration.
		 */
		public StatisticsComputationLogic[] getStatisticsComputationLogics(String lbmId) {
			return StatisticsConfiguration.getInstance().getStatisticsComputationLogics();
		}
		
		/**
		 * Runs one health report generation over the given members, hosts and date range. Another
		 * thread can cancel it through stopGeneration, which also stops the report's generator.
		 */
		public class StatisticsRunner implements ZalmeRioSystemProcess{
			protected String id;
			/**
			 * Set by stopGeneration and checked between the steps of run. run resets it on entry,
			 * so a runner can be reused after a cancel.
			 */
			protected boolean cancel=false;
			/**
			 * The report being generated; stopGeneration and dispose use it to reach the
			 * generator. It is cleared after a normal finish but stays set after a cancel, so
			 * dispose can still stop the generator.
			 */
			protected HealthReport currentReport;
			protected ZalmeRioSystemProcessInfo processInfo=null;
			
			public StatisticsRunner() {
				id=String.valueOf(System.currentTimeMillis());
			}
			
			
			
			public void run(FilterCollection col, HashSet members, HashSet hosts, JobStatus jobStatus) {
				StatisticsGenerationQuery query=new StatisticsGenerationQuery();
				run(col,members,hosts, jobStatus,query);
			}
			/**
			 * Derives the range from the first DateFilter with the same rounding as generateData,
			 * then configures the HealthSummary report from the query, using false or null when
			 * the query is null, and generates it. It returns without generating if the filter
			 * lacks a min or max date, after a cancel, or when no range was set. Without a
			 * DateFilter both times stay 0.
			 */
			public void run(FilterCollection col, HashSet members, HashSet hosts, JobStatus jobStatus,StatisticsGenerationQuery query) {
				setCancel(false);
				long startTime=0;
				long endTime=0;
				
				if (col!=null) {
					List filters= col.getByName("DateFilter");
					if (filters!=null) {
						DateFilter df = (DateFilter)filters.get(0);
						if (df!=null) {
							df.updateMinTime();
							if (df.getMinDate()==null || df.getMaxDate()==null) {
								return;
							}
							if (query.isUpdateDateFilter()) {
								// round the start up and the end down to 5 minute boundaries
								long msToRound=5*60*1000;
								startTime=df.getMinDate().getTime();
								if (startTime%msToRound!=0) {
									 startTime=(startTime-startTime%msToRound)+msToRound;
								}
								endTime=df.getMaxDate().getTime();
								endTime=endTime-endTime%msToRound;
							} else {
								startTime=df.getMinDate().getTime();
								endTime=df.getMaxDate().getTime();
							}
							
						}
					}
				}
				jobStatus.setCurrentStatus("Generating system health report");
		
				HealthReport report = (HealthReport)ReportsManager.getInstance().getReportById("HealthSummary");
				// Stored before generation so that a cancel from another thread can stop this
				// report.
				currentReport=report;
				boolean runFromTask=(query!=null)?query.isRunFromTask():false;
				boolean useResourceManager = (query!=null)?query.isUseResourceManager():false;
				report.setMembersOnly(members);
				report.setHostsOnly(hosts);
				report.setRunFromTask(runFromTask);
				report.setRunComputation(query!=null?query.isRunComputation():false);
				report.setRunStatistics(query!=null?query.isRunStatistics():false);
				report.setRunKnowledge(query!=null?query.isRunKnowledge():false);
				report.setRunAnalytics(query!=null?query.isRunAnalytics():false);
				report.setUseResourceManager(useResourceManager);
				report.setComputationExecutionId(query!=null?query.getComputationExecutionId():null);
				
				if (query!=null) {
					report.setCpuLimitation(query.getCpuLimitation());
				}

				// Checked after setup, so a cancel during configuration skips the generation.
				if (cancel) return;
					
				if ((startTime==0 && endTime==0)) {
					return ;
				}
				
				// The report's job status measures progress on a 0 to 100 scale.
				jobStatus.setMaxPercent(100.0);
				
				report.generateReport(startTime, endTime,jobStatus);
				if (cancel) return;
				currentReport=null;
			}
			
			public boolean isCancel() {
				return cancel;
			}

			public void setCancel(boolean cancel) {
				this.cancel = cancel;
			}

			
			@Override
			public void stop() {
				this.stopGeneration();
			}
			
			/**
			 * Sets the cancel flag and, if a report is running, tells its generator to stop. A
			 * failure there is logged, not thrown.
			 */
			public void stopGeneration() {
				cancel=true;
				if (currentReport!=null) {
					try {
						currentReport.getGenerator().stopGenerating();
					} catch( Throwable t) {
						log.error("Failed to stop report generation",t);
					}
				}
				
			}
			/**
			 * Stops a report that is still referenced, for example after a cancel, and clears it.
			 * generateData calls this after each run.
			 */
			protected void dispose() {
				
				if (currentReport!=null) {
					try {
						currentReport.getGenerator().stopGenerating();
						currentReport=null;
					} catch( Throwable t) {
						log.error("Failed to stop report generation",t);
					}
				}
			}
			/**
			 * Registers this runner with the system manager as a DASHBOARD process under a new id,
			 * passing itself as the process so that stop() cancels generation. query must not be
			 * null, since its CPU limitation is read.
			 */
			public void addProcessInfo(UserContext context, JobStatus status, String desc, StatisticsGenerationQuery query) {
				String id=ZalmeRioSystemMnager.getInstance().getNextId();
				processInfo=ZalmeRioSystemProcessInfo.
						createProcessInfo("DASHBOARD", id, "ZalmeRio Dashboard", 
								desc, this, context, status,query.getCpuLimitation());
				if (processInfo!=null) {
					ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
				}
			}
			
			/**
			 * Unregisters the process added by addProcessInfo; does nothing if none was added.
			 */
			public void removeProcessInfo() {
				if (processInfo!=null) {
					ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
				}
			}


			public String getId() {
				return id;
			}



			public void setId(String id) {
				this.id = id;
			}
			
		}
		
	}
