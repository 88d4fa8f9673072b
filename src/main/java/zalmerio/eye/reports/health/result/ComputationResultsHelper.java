/*
 * Builds computation results for health dashboards at four levels: application, module, log and
 * host. Application and module results are MultiComputationResults trees whose log leaves are
 * either loaded from saved files under a base directory or computed by ComputationResultsBuilder.
 * The threaded module path first walks the module tree, recording every module's result in a map
 * and collecting log members. It then queues one builder per dashboard log, bound to its parent
 * module's result, and runs them all through ThreadsUtilization. Log and host reports use the same
 * queue-and-run pattern, with builders filling one shared list.
 */
package zalmerio.eye.reports.health.result;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationResultsBuilder;
import zalmerio.eye.computation.ComputationsResultFilter;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.computation.impl.LogComputationResults;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.ReportRuntimeQuery;
import zalmerio.eye.reports.health.admin.HealthReportRuntimeQuery;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ThreadsUtilization;

public class ComputationResultsHelper {
	
	protected final static Logger log = Logger.getLogger(ComputationResultsHelper.class);
	
	public static final int NUM_THREADS = 5;
	public static final boolean useResourceManager = true;
	
	
	/**
	 * Resolves the application's members from metadata as "Type-id" strings split at the first
	 * hyphen, so "Module-42" gives type "Module" and id "42". Entries with no hyphen or a trailing
	 * hyphen are skipped. Returns null when the application has no member list or no member
	 * produced a result.
	 */
	public static ComputationResults createApplicationResults(ReportRuntimeQuery query, String appId, UserContext userContext, File baseFile) {
		
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		
		String[] members = metaDataMgr.getXplgObjectsByMetaData(appId);
		
		if (members == null) {
			return null;
		}

		long startTime = 0;
		long endTime = 0;
		long steps = 0;
	
		boolean timesSet = false;
		
		// A two-element range from the query fixes the time span. Otherwise the span grows to
		// cover every member: the earliest start and the latest end. Steps are always the largest
		// member step count.
		if (query != null) {
			long[] times = query.getStartEndTime();
			if (times != null && times.length == 2) {
				startTime = times[0];
				endTime = times[1];
				timesSet = true;
			}
		}
		
		MetaData md = metaDataMgr.getMetaData(appId);
		
		MultiComputationResults appResults = new MultiComputationResults();
		appResults.setId(appId);
		appResults.setType("Application");
		appResults.setName((md != null) ? md.getName() : "");
			
		ComputationResults compResults = null;
		
		for (int i=0;i<members.length;i++) {
			String s = members[i];
			int ind = s.indexOf("-");
			
			if (ind == -1 || ind == s.length() - 1) continue;
			
			String type = s.substring(0, ind);
			String id = s.substring(ind+1);
			
			if (type.equals("Module")) {
				// The threaded module path dereferences the query, so a null query must take the
				// sequential path instead.
				compResults = (query != null) ? createModuleResults(query, id, userContext, baseFile) : createModuleResultsNoThreads(query, id, userContext, baseFile); 
			} else if (type.equals("Log")) {
				compResults = loadLogResults(query, id, baseFile);
			}
			
			if (compResults != null) {
				
				if (!timesSet) {
					// A start of 0 means unset, so the first member's start is always taken. For
					// example, members starting at 100 and then 80 give 80.
					if ((startTime == 0) || (compResults.getStartTime() < startTime)) {
						startTime = compResults.getStartTime();
					}
					
					if (compResults.getEndTime() > endTime) {
						endTime = compResults.getEndTime();
					}
				}
				
				if (compResults.getSteps() > steps) {
					steps = compResults.getSteps();
				}
				
				appResults.addMemeberResult(compResults);
			}
		}
		
		if (appResults.getMembersCount() == 0) {
			return null;
		}
		
		appResults.setStartTime(startTime);
		appResults.setEndTime(endTime);
		appResults.setSteps(steps);
		
		return appResults;
	}
	
	public static ComputationResults createModuleResults(ReportRuntimeQuery query, String modId) {
		return createModuleResults(query, modId, null, null);
	}
	
	/**
	 * Builds a module result sequentially, recursing into submodules on the calling thread. It
	 * returns null if the module lookup throws IOException, the module is unknown, it has no
	 * members, or no member yields a result.
	 */
	public static ComputationResults createModuleResultsNoThreads(ReportRuntimeQuery query, String modId, UserContext userContext, File baseFile) {
		
		Module module = null;
		
		try {
			module = SiteManagment.getInstance().getModuleFromId(modId);
		} catch (IOException e) {
			return null;
		}
		
		if (module == null) {
			return null;
		}

		List members = module.getModuleMembers(userContext);
		
		if (members == null || members.size() == 0) {
			return null;
		}
		
		HashSet queryMembers = null;
		long startTime = 0;
		long endTime = 0;
		long steps = 0;
		
		boolean timesSet = false;
		if (query != null) {
			
			long[] times = query.getStartEndTime();
			
			if (times != null && times.length == 2) {
				startTime = times[0];
				endTime = times[1];
				timesSet = true;
			}
			
			// Only a health query carries a member filter; any other query type includes all
			// members.
			if (query instanceof HealthReportRuntimeQuery) {
				queryMembers = ((HealthReportRuntimeQuery)query).getMembers();
			}
		}
	
		MultiComputationResults moduleResults = new MultiComputationResults();
		moduleResults.setId(modId);
		moduleResults.setType("Module");
		moduleResults.setName(module.getName());
		
		ComputationResults memberResults = null;
		
		for (int i=0;i<members.size();i++) {
			ModuleMember member = (ModuleMember) members.get(i);
			String type = member.getType();
			
			// An empty or absent filter keeps every member; otherwise keys are matched as
			// "Type-id", the same form used by application members.
			if (queryMembers != null && queryMembers.size() > 0 && !queryMembers.contains(type.toString() +"-"+member.getId())) {
				continue;
			}
			
			if (type.equals("Log")) {
				
				// With a base directory, logs are read from saved files; without one, they are
				// computed on the spot by a builder.
				if (baseFile != null) {
					memberResults = ComputationResultsHelper.loadLogResults(query, member.getId(), baseFile);
				} else {
					memberResults = loadLogResults(query, member.getId());
				}

			} else if (type.equals("Module")) {
				memberResults = createModuleResultsNoThreads(query, member.getId(), userContext, baseFile);
			}
			
			
			if (memberResults != null) {
				if (!timesSet) {
					
					if ((startTime == 0) || (memberResults.getStartTime() < startTime)) {
						startTime = memberResults.getStartTime();
					}
					
					if (memberResults.getEndTime() > endTime) {
						endTime = memberResults.getEndTime();
					}
				}	
				
				if (memberResults.getSteps() > steps) {
					steps = memberResults.getSteps();
				}
				
				moduleResults.addMemeberResult(memberResults);
			}
		}
		
		if (moduleResults.getMembersCount() == 0) {
			return null;
		}
		
		moduleResults.setStartTime(startTime);
		moduleResults.setEndTime(endTime);
		moduleResults.setSteps(steps);
		
		
		return moduleResults;
	}
	
	/**
	 * Requires a non-null query. The tree walk must finish before the threads run, because each
	 * queued builder is bound to a module result taken from the map the walk fills. After the run,
	 * hasLogComputationResults reorganizes the tree; its boolean result is ignored. The method
	 * returns null if the top module cannot be resolved or has no members.
	 */
	public static ComputationResults createModuleResults(ReportRuntimeQuery query, String modId, UserContext userContext, File baseFile) {
		
		HashMap modulesResults = new HashMap();
		HashSet logs = new HashSet();
		// builds the module tree first and collects its logs, then computes the logs in parallel
		MultiComputationResults results = createModuleResults(query, modId, userContext, baseFile, modulesResults, logs);
		
		ThreadsUtilization threadsUtilization = createModulesThreadsUtilization(modulesResults, logs, query);
		
		threadsUtilization.run();
		
		hasLogComputationResults(results);
		return results;
	}
	
	/**
	 * Recursive tree walk. Log members are not computed here; they are added to the shared logs
	 * set for later threaded work. Unlike the sequential version, a module with no member results
	 * is still returned, not null.
	 */
	public static MultiComputationResults createModuleResults(ReportRuntimeQuery query, String modId, UserContext userContext, File baseFile, HashMap modulesResults, HashSet logs) {
		
		Module module = null;
		
		try {
			module = SiteManagment.getInstance().getModuleFromId(modId);
		} catch (IOException e) {
			return null;
		}
		
		if (module == null) {
			return null;
		}

		List members = module.getModuleMembers(userContext);
		
		if (members == null || members.size() == 0) {
			return null;
		}
		
		HashSet queryMembers = null;
		long startTime = 0;
		long endTime = 0;
		
		// Steps start from the query's value rather than 0, so member step counts only raise it.
		long steps = query.getSteps();
			
		boolean timesSet = false;
		long[] times = query.getStartEndTime();
		
		if (times != null && times.length == 2) {
			startTime = times[0];
			endTime = times[1];
			timesSet = true;
		}
		
		if (query instanceof HealthReportRuntimeQuery) {
			queryMembers = ((HealthReportRuntimeQuery)query).getMembers();
		}
	
		MultiComputationResults moduleResults = new MultiComputationResults();
		moduleResults.setId(modId);
		moduleResults.setType("Module");
		moduleResults.setName(module.getName());
		
		// The module is stored in the map before its members are walked, so logs found anywhere
		// below can look up their parent by module id.
		modulesResults.put(modId, moduleResults);
		
		ComputationResults memberResults = null;
		
		for (int i=0;i<members.size();i++) {
			ModuleMember member = (ModuleMember) members.get(i);
			String type = member.getType();
			
			if (queryMembers != null && queryMembers.size() > 0 && !queryMembers.contains(type+"-"+member.getId())) {
				continue;
			}
			
			if (type.equals("Log")) {
				// logs are computed later by the threads utilization
				logs.add(member);
				continue;
			} else if (type.equals("Module")) {
				memberResults = createModuleResults(query, member.getId(), userContext, baseFile, modulesResults, logs);
			}
			
			
			if (memberResults != null) {
				if (!timesSet) {
					
					if ((startTime == 0) || (memberResults.getStartTime() < startTime)) {
						startTime = memberResults.getStartTime();
					}
					
					if (memberResults.getEndTime() > endTime) {
						endTime = memberResults.getEndTime();
					}
				}	
				
				if (memberResults.getSteps() > steps) {
					steps = memberResults.getSteps();
				}
				
				moduleResults.addMemeberResult(memberResults);
			}
		}
		
		moduleResults.setStartTime(startTime);
		moduleResults.setEndTime(endTime);
		
		return moduleResults;
	}
	
	/**
	 * Returns true for a Module member only if it still resolves to a module, and returns false on
	 * any lookup exception. Other members return their own dashboard flag; null returns false.
	 */
	public static boolean isModuleMemberUseInDashboard(ModuleMember member) {
		
		if (member == null) {
			return false;
		} 
		
		if (member.getType().equals("Module")) {
			
			Module mod = null;
			
			try {
				mod = SiteManagment.getInstance().getModuleFromId(member.getId());
				return (mod != null);
			} catch (Exception e) {
				return false;
			}
		}
		
		return member.isUseInDashboard();
	}
	
	/**
	 * The browsing manager is disposed in the finally block, so it is released whether the flag
	 * check succeeds or throws.
	 */
	public static boolean isLogUseInDashboard(String lbmId) {
		LogBrowsingManager lbm = null;
		try {
			lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId, true);
			return (lbm != null && lbm.isUseInDashboard());
		} catch (Exception e) {
			return false;
		} finally {
			if (lbm != null) {
				lbm.dispose();
			}
		}
	}
	
	/**
	 * True if the module itself is flagged or any direct member passes
	 * isModuleMemberUseInDashboard. A submodule counts as soon as it resolves; its own members are
	 * not checked.
	 */
	public static boolean isModuleUseInDashboard(Module mod) {
		
		if (mod == null) {
			return false;
		}
		
		if (mod.isUseInDashboard()) {
			return true;
		}

		List members = mod.getModuleMembers();
		
		for (int i=0; members != null && i<members.size(); i++) {
			ModuleMember child = (ModuleMember) members.get(i);
			if (isModuleMemberUseInDashboard(child)) {
				return true;
			}
		}
		
		return false;
	}

	
	/**
	 * Creates an empty log result shell without computing anything. When no name is given, it is
	 * looked up from the module member. A failed lookup leaves the name null. Times are set only
	 * when the query supplies a two-element range.
	 */
	public static LogComputationResults createLogResults(ReportRuntimeQuery query, String logId, String logName, File baseFile) {

		if (logName == null) {
			ModuleMember mm = null;
			try {
				mm = SiteManagment.getInstance().getModuleMember(logId);
			} catch (IOException e) {
			}
			if (mm != null) {
				logName = mm.getName();
			}
		}
		
		long startTime = 0;
		long endTime = 0;
		
		boolean timesSet = false;
		
		if (query != null) {
			long[] times = query.getStartEndTime();
			if (times != null && times.length == 2) {
				startTime = times[0];
				endTime = times[1];
				timesSet = true;
			}
		}
		
		LogComputationResults logResults = new LogComputationResults();
		logResults.setId(logId);
		logResults.setType("Log");
		logResults.setName(logName);
		
		if (timesSet) {
			logResults.setStartTime(startTime);
			logResults.setEndTime(endTime);
		}
		
		return logResults;
	}
	
	public static void loadLogComputationResults(final ComputationResults[] logCompResults, final ReportRuntimeQuery query, final File baseFile) {
		
		if (logCompResults == null || logCompResults.length == 0) {
			return;
		}
		
		// Uses at most 10 threads, one per log when there are fewer.
		int numThreads = Math.min(10, logCompResults.length);
		
		final int logsPerThread = logCompResults.length / numThreads;
		
		int rest = logCompResults.length % numThreads;
				
		Thread[] threads = new Thread[numThreads];
		
		int offset = 0;
		
		// the first 'rest' threads get one extra log each
		for (int i=0;i<numThreads;i++) {
			int curr = i;
			// startPos is computed before offset is raised, so each thread begins right after the
			// previous thread's slice. With 23 logs: 2 per thread with rest 3, so threads 0 to 2
			// take 3 logs each at 0, 3 and 6, and thread 9 takes 21 to 22.
			int startPos = (curr * logsPerThread) + offset;
			int len = logsPerThread;
			
			if (i < rest) {
				++offset;
				++len;
			}
			
			final int currStartPos = startPos;
			final int currLen = len;
			
			Thread t = new Thread() {
				public void run() {
					ComputationResults[] threadCompResults = new ComputationResults[currLen];
					// arraycopy copies references, so copy(r) on these elements fills the caller's
					// own result objects in place.
					System.arraycopy(logCompResults, currStartPos, threadCompResults, 0, currLen);					
			
					for (int j=0;j<threadCompResults.length;j++) {
						String logId = threadCompResults[j].getId();
						ComputationResults r = loadLogResults(query, logId, baseFile);
						
						if (r != null) {
							threadCompResults[j].copy(r);
						}
					}
				}
			};
			
			threads[i] = t;
			
			threads[i].start();
		}
		
		// If a join is interrupted, the stack trace is printed and the loop moves on, so this
		// method can return before that thread has finished.
		for (int i=0;i<numThreads;i++) {
			try {
				threads[i].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		
	}

	/**
	 * Computes one log's results with a builder that gets its own clone of the query. Failures are
	 * logged and return null. The builder is disposed in every case.
	 */
	public static ComputationResults loadLogResults(ReportRuntimeQuery query, String logId) {
		
		if (query == null) {
			return null;
		}
			
		ComputationResultsBuilder builder = new ComputationResultsBuilder();
		builder.setLogId(logId);
		builder.setQuery((ReportRuntimeQuery) query.clone());
		
		try {
			builder.run(null);
			return builder.getResults();
		} catch (Exception e) {
			log.error("Failed to load computation results for log "+logId, e);
		} finally {
			builder.dispose();
		}

		return null;
	}
	
	/**
	 * Loads saved results from a file or directory named by the log id under the base directory.
	 * It returns null if the base does not exist, the member is not enabled for dashboards (a
	 * failed lookup also counts as not enabled), the log entry is missing, or the query lacks a
	 * two-element range. A null query loads without a time filter.
	 */
	public static ComputationResults loadLogResults(ReportRuntimeQuery query, String logId, File baseFile) {
		
		if (baseFile == null || !baseFile.exists()) {
			return null;
		}
		
		ModuleMember mm = null;
		try {
			mm = SiteManagment.getInstance().getModuleMember(logId);
		} catch (IOException e) {
		}
		
		if (!isModuleMemberUseInDashboard(mm)) {
			return null;
		}
		
		File logBaseFile = new File(baseFile, logId);
		
		if (!logBaseFile.exists()) {
			return null;
		}
		
		long startTime = -1;
		long endTime = -1;
		
		ComputationsResultFilter filter = null;
		
		if (query != null) {
			long[] times = query.getStartEndTime();
			
			if (times == null || times.length != 2) {
				return null;
			}
			
			startTime = times[0];
			endTime = times[1];
			
			filter = new ComputationsResultFilter();
			filter.setStartTime(startTime);
			filter.setEndTime(endTime);
		}
		
		ComputationResults logResults = ComputationResults.load(logBaseFile, filter);
		
		// If the query asks for more steps than were saved, the over-time results are regenerated
		// at the query's step count.
		if (query != null && logResults != null && query.getSteps() > logResults.getSteps()) {
			logResults.updateResultsOverTime(query.getSteps());
		}
		return logResults;
	}
	
	/**
	 * Replaces the over-time results with those produced for calStep. It calls updateData on each
	 * one before adding it back.
	 */
	public static ComputationResults updateByTime(ComputationResults compResults, long calStep) {
		
		ComputationResults[] overTimeResults = compResults.getResultsOverTime(calStep);
		compResults.clearOverTimeResults();
				
		for (int j=0;j<overTimeResults.length;j++) {
			overTimeResults[j].updateData();
			compResults.addComutationResultsOverTime(overTimeResults[j]);
		}
		
		return compResults;
	}
	
	/**
	 * Queues one builder per collected log that is flagged for dashboards and whose parent module
	 * was recorded during the tree walk. A log whose parent is outside this tree is skipped.
	 * Requires a non-null query for cloning.
	 */
	protected static ThreadsUtilization createModulesThreadsUtilization(HashMap modulesResults, HashSet logsSet, ReportRuntimeQuery query) {
		ModuleMember[] logs = (logsSet != null) ? (ModuleMember[]) logsSet.toArray(new ModuleMember[logsSet.size()]) : null;
		int numThreads = ThreadsUtilization.getMaxNumberOfThreads(null, "dashboardUI", true);
		OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
		
		SiteManagment mgmt = SiteManagment.getInstance();
		
		String lbmId = null;
		
		int numberOfLogs = 0; 
		
		for (int i=0;logs != null && i<logs.length;i++) {
			
			ModuleMember mm = null; 
			
			// An IOException for one log is logged and the loop continues with the next log.
			try {
				mm = logs[i];
				lbmId = mm.getId();
				
				if (mm.isUseInDashboard()) {
					Module parent = mgmt.getParentModule(lbmId);
					
					if (parent != null) {
						
						MultiComputationResults parentResults = (MultiComputationResults) modulesResults.get(parent.getId());
						
						if (parentResults != null) {
							++numberOfLogs;
							
							ComputationResultsBuilder builder = new ComputationResultsBuilder();
							builder.setLogId(lbmId);
							builder.setQuery((ReportRuntimeQuery) query.clone());
							builder.setParentResults(parentResults);
							
							if (builder != null) {
								q.push(builder, "localhost");
							}
						}
					}	
				}
				
			} catch (IOException e) {
				log.error("Failed to get log module member for "+logs[i].getId(), e);
			}
		}
		
		// The thread count is capped by the number of queued builders, so no logs gives zero
		// threads.
		numThreads = Math.min(numThreads, numberOfLogs);
		
		return new ThreadsUtilization("dashboardUI", numThreads, q);
		
	}
	
	
	/**
	 * Recursive. Log-typed results return true at once. For a multi result, it reads the member
	 * results, calls resetExtraData, then adds back only members that are logs or subtrees
	 * containing logs, and reports whether any such member exists.
	 */
	protected static boolean hasLogComputationResults(MultiComputationResults results) {
		
		if (results == null) {
			return false;
		}
		
		if (results.getType() != null && results.getType().equals("Log")) {
			return true;
		}
		
		ComputationResults[] members = results.getMembersResults();
		results.resetExtraData();
		
		if (members == null) {
			return false;
		}
		
		boolean hasLogResult = false;
		
		for (int i=0;i<members.length;i++) {
			
			// The step maximum is taken over all members, including those that are not added back.
			if (members[i].getSteps() > results.getSteps()) {
				results.setSteps(members[i].getSteps());
			}
			
			if (members[i].getType() != null && members[i].getType().equals("Log")) {
				results.addMemeberResult(members[i]);
				hasLogResult = true;
			} else if (members[i] instanceof MultiComputationResults) {
				
				MultiComputationResults multi = (MultiComputationResults) members[i];
				
				if (hasLogComputationResults(multi)) {
					results.addMemeberResult(multi);
					hasLogResult = true;
				} 
			}
		}
		
		return hasLogResult;
	}
	
	/**
	 * Picks logs from the query's member ids, with any "Log-" prefix removed, or otherwise from
	 * all logs visible to the user context. It returns null when nothing is selected. Otherwise it
	 * returns the list the builders fill while the threads run.
	 */
	public static List createLogsResults(UserContext userContext, HealthReportRuntimeQuery query) {
		
		HashSet logs = new HashSet();
		
		// Logs not flagged for dashboards are included only when the query is summary read-only
		// and the site setting asks the dashboard to run on disabled logs.
		boolean forceRead = query.isSummaryReadOnly() ? SiteManagment.getInstance().getZalmerioManagment().isDashboardNeedToRunOnLogDisabled() : false; 
		
		if (query.getMembers() != null && query.getMembers().size() > 0) {
			String id;
			for (Iterator iterator = query.getMembers().iterator(); iterator.hasNext();) {
				id = (String) iterator.next();
				try {
					
					if (id.startsWith("Log-")) {
						id = id.substring(4);
					}
					
					ModuleMember mem = SiteManagment.getInstance().getModuleMember(id);
					if (mem != null) {
						if (mem.isUseInDashboard() || forceRead) {
							logs.add(mem);
						}
					}
				} catch (Exception e) {


				}
			}
		} else {
			ModuleMember[] logsModuleMembers = null;
			try {
				logsModuleMembers = SiteManagment.getInstance().getAllLogBrowsersIdsByContext(userContext, false);
				
				
			} catch (Exception e) {
				log.error("Failed to get all logs", e);
			}
			if (logsModuleMembers != null) {
				for (int i = 0; i < logsModuleMembers.length; i++) {
					if (logsModuleMembers[i].isUseInDashboard() || forceRead) {
						logs.add(logsModuleMembers[i]);
					}
				}
			}
			
		}
		
		if (logs != null && logs.size() > 0 ) {
			List resultsList = new ArrayList();
			ThreadsUtilization threadsUtilization = createLogsThreadsUtilization(resultsList, logs, query);
			
			threadsUtilization.run();
			return resultsList;
		}
		return null;
	}
	
	/**
	 * Logs with no LogInfo are queued. Logs whose info says their data still needs verifying are
	 * skipped and do not count toward the thread cap.
	 */
	protected static ThreadsUtilization createLogsThreadsUtilization(List resultsList , HashSet logsSet, ReportRuntimeQuery query) {
		ModuleMember[] logs = (logsSet != null) ? (ModuleMember[]) logsSet.toArray(new ModuleMember[logsSet.size()]) : null;
		int numThreads = ThreadsUtilization.getMaxNumberOfThreads(null, "dashboardUI", true);
		OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
		
		String lbmId = null;
		LogInfo logInfo = null;
		LogsManager logsManager = LogsManager.getInstance();
		int numberOfLogs = 0;
		
		for (int i=0;logs != null && i<logs.length;i++) {
			ModuleMember mm = logs[i];
			lbmId = mm.getId();
			logInfo = logsManager.getLogInfo(lbmId);
			
			if (logInfo == null || !logInfo.isNeedToVerifyData()) {
				++numberOfLogs;
				ComputationResultsBuilder builder = new ComputationResultsBuilder();
				builder.setLogId(lbmId);
				builder.setQuery((ReportRuntimeQuery) query.clone());
				builder.setResultsList(resultsList);
				
				if (builder != null) {
					q.push(builder, "localhost");
				}
			}
		}
		
		numThreads = Math.min(numThreads, numberOfLogs);
		return new ThreadsUtilization("dashboardUI", numThreads, q);
		
	}
	
	/**
	 * Picks hosts in one of three ways. Explicit query hosts come first, with any "Host-" prefix
	 * removed. Otherwise, hosts are taken from the dashboard-flagged logs among the query members.
	 * Failing that, all hosts flagged for dashboards are used. It returns null when no host is
	 * found.
	 */
	public static List createHostsResults(UserContext userContext, HealthReportRuntimeQuery query) {
		
		Set hosts = new HashSet();
		HashSet logs = new HashSet();
		
		if (query.getHosts() == null || query.getHosts().size() == 0) {
			if (query.getMembers() != null && query.getMembers().size() > 0) {
				String id;
				for (Iterator iterator = query.getMembers().iterator(); iterator.hasNext();) {
					id = (String) iterator.next();
					try {
						if (id.startsWith("Log-")) {
							id = id.substring(4);
						}
						
						ModuleMember mem = SiteManagment.getInstance().getModuleMember(id);
						// Unlike createLogsResults, there is no forced read here: only logs
						// flagged for dashboards can contribute hosts.
						if (mem != null && mem.isUseInDashboard()) {
							logs.add(mem);
						}
					} catch (Exception e) {
						
					}
				}
				
				if (logs != null && logs.size() > 0) {
					hosts = HostsManager.getInstance().getHostsByLogs((ModuleMember[]) logs.toArray(new ModuleMember[logs.size()]), false);
				} 
				
			} else {
	
				HostsManager hostsMgr = HostsManager.getInstance();
				HostInfo[] hostInfos = hostsMgr.getAllHostInfos();
				for (int i = 0; i < hostInfos.length; i++) {
					if (hostsMgr.isUseInDashboard(hostInfos[i])) {
						hosts.add(hostInfos[i]);
					}
				}
			}
		} else {
			
			HostsManager hostsMgr = HostsManager.getInstance();
			
			String host;
			for (Iterator iterator = query.getHosts().iterator(); iterator.hasNext();) {
				host = (String) iterator.next();
				if (host.startsWith("Host-")) {
					host = host.substring(5);
				}
				
				try {
					HostInfo info = hostsMgr.getHostInfo(host);
					if (info != null) {
						hosts.add(info);
					}
				} catch (Exception e) {
					
				}
			}
		}
		
		if (hosts != null && hosts.size() > 0) {
			List resultsList = new ArrayList();
			ThreadsUtilization threadsUtilization = createHostsThreadsUtilization(resultsList, hosts, query);
			
			threadsUtilization.run();
			return resultsList;
		}
		return null;
	}
	
	/**
	 * Every host is checked again against its dashboard flag, so an explicitly requested host that
	 * is not flagged is dropped here. Returns null for a null set.
	 */
	protected static ThreadsUtilization createHostsThreadsUtilization(List resultsList , Set hostsSet, ReportRuntimeQuery query) {
		if (hostsSet == null) {
			return null;
		}
		
		HostInfo[] hosts = (HostInfo[]) hostsSet.toArray(new HostInfo[hostsSet.size()]);
		int numThreads = ThreadsUtilization.getMaxNumberOfThreads(null, "dashboardUI", true);
		HostsManager hostsMgr = HostsManager.getInstance();
		OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();

		int numberOfHosts = 0;
		
		for (int i=0;i<hosts.length;i++) {
			HostInfo host = hosts[i];

			if (hostsMgr.isUseInDashboard(host)) {
				++numberOfHosts;
				
				ComputationResultsBuilder builder = new ComputationResultsBuilder();
				builder.setHostId(host.getHost());
				builder.setQuery((ReportRuntimeQuery) query.clone());
				builder.setResultsList(resultsList);
				
				if (builder != null) {
					q.push(builder, "localhost");
				}
			}
		}
		
		numThreads = Math.min(numThreads, numberOfHosts);
		return new ThreadsUtilization("dashboardUI", numThreads, q);
		
	}

}
