/*
 * Builds and stores anomaly results for the UI as a tree. An application holds sub-applications,
 * modules and logs, a module holds logs and nested modules, and a log leaf holds per-time-unit
 * results loaded from computation execution directories. The static create methods recurse down
 * this tree and return null for any node with nothing to show. Each parent takes its time range
 * from its children unless the query sets one. A leaf's time units can be merged across
 * directories, re-bucketed to a coarser step and cut to a time window, and save and load store and
 * read them as separator-delimited text lines.
 */
package zalmerio.eye.reports.anomaly.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.execution.ComputationExecutionResultFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.ReportRuntimeQuery;
import zalmerio.eye.reports.anomaly.admin.AnomalyResultsLogic;
import zalmerio.eye.reports.anomaly.impl.MaxDeviationResultsLogic;
import zalmerio.eye.reports.anomaly.result.AnomalyTimeUnitResult;
import zalmerio.eye.reports.health.result.ComputationResultsHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.tree.ModuleMemberRenderer;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * One node of the result tree. The fields total, percent and delta hold the maxima over its time
 * units, and over takes the flag of the unit that set the highest percent.
 */
public class AnomalyUIResult implements Cloneable {
	protected static int COUNTER = 0;
	
	protected static final int DEFAULT_TIME_FRAME_TYPE = Calendar.DATE;
	protected static AnomalyResultsLogic logic = new MaxDeviationResultsLogic();
	/**
	 * Orders time units by start time and puts nulls last; mergeTimeUnitResults uses it both to
	 * sort and to find units that share a start.
	 */
	protected static final ResultsTimeComparator resultsTimeComp = new ResultsTimeComparator();
	protected static final Logger log = Logger.getLogger(AnomalyUIResult.class);
	
	public static final String ANOMALY_RESULTS_FILE = "anomalyResults.log";
	public static final String ANOMALY_RESULTS_OVER_TIME_FILE = "anoamlyResultsOverTime.log";
	
	/**
	 * One hour in milliseconds (60 * 60 * 1000 = 3,600,000); createLogResult re-buckets
	 * non-aggregated results only for steps longer than this.
	 */
	public static final long DEFAULT_STEP = 60 * 60 * 1000;
	
	protected String id;
	protected String type;
	protected String name;
	protected long startTime;
	protected long endTime;
	protected long steps;
	/**
	 * The order of this list matters, because getResultsOverTime(long) walks it in sequence to
	 * group units into buckets.
	 */
	protected ArrayList timeUnitResults = new ArrayList();
	protected double total;
	protected double percent;
	protected boolean over;
	protected double delta;
	protected String dim;
	protected String context;
	
	
	
	/**
	 * Returns null for a null id, or when no sub-application, module or log under the application
	 * yields a result.
	 */
	public static MultiAnomalyUIResult createApplicationResult(
			ReportRuntimeQuery query,
			String appId,String timeFrameType, UserContext userContext) {
		
		MetaDataManager metaDataMgr = 
			SiteManagment.getInstance().getMetaDataMgr();
		String[] members = null;
		

		if(appId == null) {
			return null;
		}
		
		MultiAnomalyUIResult uiResult = 
			new MultiAnomalyUIResult();

		//Handle subapplications
		String[] metaDatas = 
			metaDataMgr.getXplgObjectIdsByMetaDataAndType(appId, MetaData.class.getSimpleName());
		
		// Child application results are built by recursion and added before the application's own
		// modules and logs.
		for (int i = 0; metaDatas != null && i < metaDatas.length; i++) {
			String childId = metaDatas[i];
			MetaData child = metaDataMgr.getMetaData(childId);
			if(child != null) {
				MultiAnomalyUIResult childUiResult = 
					createApplicationResult(query, child.getId(), timeFrameType, userContext);
				if(childUiResult != null) {
					uiResult.addMemberResult(childUiResult);
				}
			}
		}
		
		// The id "other" collects modules and logs not tied to any application. Every such log is
		// included, but a module is included only when the renderer reports that it holds logs in
		// other.
		if(appId.equals("other")) {
			HashMap modules = new HashMap();
			HashMap logs = new HashMap();
			
			metaDataMgr.getNonAssociatedModuleMembers(userContext, modules, logs, false);
			List list = new LinkedList();
			Iterator it = modules.keySet().iterator();
			ModuleMemberRenderer renderer = new ModuleMemberRenderer();
			while(it.hasNext()) {
				String id = (String) it.next();
				
				if(renderer.containsLogsInOther(id)) {
					list.add("Module"+"-"+id);	
				}
			}
			
			it = logs.keySet().iterator();
			while(it.hasNext()) {
				list.add("Log"+"-"+(String)it.next());
			}
			
			members = (String[]) list.toArray(new String[list.size()]);
			
		} else {
			members = metaDataMgr.getXplgObjectsByMetaData(appId);
			members = ModuleMembersUtil.updateModuleMembers(members);
		}
		
		MetaData md = metaDataMgr.getMetaData(appId);
		uiResult.setId(appId);
		uiResult.setType("Application");
		uiResult.setName(md != null ? md.getName() : "");
		
		long startTime = 0l;
		long endTime = 0l;
		
		boolean timesSet = false;
		
		// A query with exactly two start and end times fixes the range, and the member ranges are
		// then ignored.
		if(query != null) {
			long[] times = query.getStartEndTime();
			
			if(times != null && times.length == 2) {
				startTime = times[0];
				endTime = times[1];
				timesSet = true;
			} 
		}
		
		
		AnomalyUIResult memberUiResult = null;
		for (int i = 0; members != null && i < members.length; i++) {
			String s = members[i];
			// Members are coded as type, dash, id and split at the first dash, so "Log-a-b" gives
			// type "Log" and id "a-b". A member with no dash, or with a dash at the end, is
			// skipped.
			int ind = s.indexOf("-");
			if(ind == -1 || ind == (s.length()-1)) {
				continue;
			}
			String type = s.substring(0, ind);
			String id = s.substring(ind+1);
			
			if(type.equals("Module")) {
				memberUiResult = createModuleResult(query, id, timeFrameType, userContext);
			} else if(type.equals("Log")) {
				memberUiResult = createLogResult(query, id, null, -1, timeFrameType);
			} else {
				continue;
			}
			
			if(memberUiResult != null) {
				// Without query times the range widens to the earliest start and latest end of the
				// direct members. A start of 0 counts as not yet set, so the first member's start
				// is always taken.
				if(!timesSet) {
					if(startTime == 0l || 
							memberUiResult.getStartTime() < startTime) {
						startTime = memberUiResult.getStartTime();	
					}
				
					if(memberUiResult.getEndTime() > endTime) {
						endTime = memberUiResult.getEndTime();	
					}
				}
				uiResult.addMemberResult(memberUiResult);
			}
		}
		
		// getMembersCount includes the sub-application results added above, so an application with
		// only sub-applications is still returned.
		if(uiResult.getMembersCount() == 0) {
			return null;
		}
		
		uiResult.setStartTime(startTime);
		uiResult.setEndTime(endTime);

		return uiResult;
	}
	
	/**
	 * Builds a module node in the same way as an application. It returns null if the module cannot
	 * be read, is not used in the dashboard, or has no member with a result.
	 */
	public static MultiAnomalyUIResult createModuleResult(
			ReportRuntimeQuery query, String modId, 
			String timeFrameType, UserContext userContext) {
		zalmerio.eye.Module module = null;
		try {
			module = SiteManagment.getInstance().getModuleFromId(modId);
		} catch (IOException e) {
			return null;
		}
		
		if (module == null || 
				!ComputationResultsHelper.isModuleMemberUseInDashboard(module)) {
			return null;
		}
		
		//Module members
		List members = module.getModuleMembers(userContext);
		if(members == null || members.size() == 0) {
			return null;
		}
		
		MultiAnomalyUIResult uiResult = new MultiAnomalyUIResult();
		uiResult.setId(modId);
		uiResult.setType("Module");
		uiResult.setName(module.getName());
		
		long startTime = 0l;
		long endTime = 0l;
		
		boolean timesSet = false;
		
		if(query != null) {
			long[] times = query.getStartEndTime();
			
			if(times != null && times.length == 2) {
				startTime = times[0];
				endTime = times[1];
				timesSet = true;
			} 
		}
		
		AnomalyUIResult memberUiResult = null;
		for(int i = 0; i < members.size();i++) {
			ModuleMember member = (ModuleMember)members.get(i);
			String type = member.getType();
			String name = member.getName();
			if(type.equals("Log")) {
				memberUiResult = createLogResult(query, member.getId(), name, -1, timeFrameType);
			} else if(type.equals("Module")) {
				// Nested modules recurse with the same query and user context.
				memberUiResult = createModuleResult(query, member.getId(), timeFrameType, userContext);
			} else {
				memberUiResult = null;
			}
			
			if(memberUiResult != null) {
				if(!timesSet) {
					if(startTime == 0l || 
							memberUiResult.getStartTime() < startTime) {
						startTime = memberUiResult.getStartTime();	
					}
				
					if(memberUiResult.getEndTime() > endTime) {
						endTime = memberUiResult.getEndTime();	
					}
				}
				uiResult.addMemberResult(memberUiResult);
			}
		}
		
		if(uiResult.getMembersCount() == 0) {
			return null;
		}
		
		uiResult.setStartTime(startTime);
		uiResult.setEndTime(endTime);
		
		return uiResult;
	}
	
	/**
	 * Builds a log leaf by loading each execution directory found for the log and merging their
	 * time units. It returns null when the member is missing or not used in the dashboard, or when
	 * no directory yields any time unit.
	 */
	public static AnomalyUIResult createLogResult(ReportRuntimeQuery query,
			String logId, String logName, int colIndex, String timeFrameType) {
		
		if(logId.equals("one_year_data_1242728631540")) {
			System.out.println(logId);
		}
		long startTime = 0l;
		long endTime = 0l;
		
		if(query != null) {
			long[] times = query.getStartEndTime();
			
			if(times != null && times.length == 2) {
				startTime = times[0];
				endTime = times[1];
			} 
		}
		
		ModuleMember mm = null;
		try {
			mm = SiteManagment.getInstance().getModuleMember(logId);
		} catch (Exception e) {
			log.error("Failed to get module member from id "+logId, e);
		}
		
		if(mm == null || !mm.isUseInDashboard()) {
			return null;
		}
		
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		// A null query has no step, as the query's default of -1.
		long step = query != null ? query.getSteps() : -1; 
		String aggType = ComputationExecutionManager.getAggTypeByTimeInterval(step);
		
		AnomalyUIResult uiResult = null;
		AnomalyUIResult tmp = null;
		
		
		ComputationExecutionResultFilter filter = new ComputationExecutionResultFilter(startTime, endTime);
		filter.setId(logId);
		
		HashMap statDirsMap = 
			compExecMgr.getDirsMap(3, filter, aggType);
			
		
		// When no directories exist for the aggregation type derived from the step, it retries
		// without one. Clearing aggType also allows the re-bucketing below.
		if((statDirsMap == null || statDirsMap.isEmpty()) && aggType != null){
			statDirsMap = 
				compExecMgr.getDirsMap(3, filter);
			aggType = null;
		}
		
		if(statDirsMap == null || statDirsMap.isEmpty()) {
			return null;
		}
		
		
		List logExecutionDirs = (List)statDirsMap.get(logId);
		
		if(logExecutionDirs == null || logExecutionDirs.size() == 0) {
			return null;
		}
		
		for(int i = 0; i < logExecutionDirs.size(); i++) {
			File baseFile = (File)logExecutionDirs.get(i);
			
			tmp = load(baseFile, query);
			
			// Only non-aggregated results are re-bucketed, and only when the query step is longer
			// than one hour; for example, a step of 86,400,000 groups the units into days.
			if(aggType == null && tmp != null && step != -1 && step > DEFAULT_STEP) {
				tmp.updateResultsOverTime(step);
			}
			
			// The first loaded result becomes the node, and each later one is folded in. Where two
			// units share a start time, the one with the higher percent is kept.
			if(uiResult == null) {
				uiResult = tmp;
			} else {
				uiResult.mergeTimeUnitResults(tmp);	
				
			}
		}
		
		if(uiResult == null || !uiResult.hasTimeUnitResults()) {
			return null;
		}
		
		// Query times override the loaded range only when they are nonzero.
		if(startTime != 0l) {
			uiResult.setStartTime(startTime);	
		}
		
		if(endTime != 0l) {
			uiResult.setEndTime(endTime);
		}
		
		return uiResult;
	}

	/**
	 * Raises the node maxima from one time unit without adding that unit to the list.
	 */
	public void updateUiResultMaxValues(AnomalyTimeUnitResult atur) {
		if(atur == null) {
			return;
		}
		
		if(atur.getTotal() > getTotal()) {
			setTotal(atur.getTotal());	
		}
		
		if(atur.getPercent() > getPercent()) {
			setPercent(atur.getPercent());
			setOver(atur.isOver());
		}
		
		if(atur.getDelta() > getDelta()) {
			setDelta(atur.getDelta());
		}
	}
	
	/**
	 * Combines the argument's time units with this node's own, sorts them by start, and keeps one
	 * unit per start time. It then rebuilds the maxima through addTimeUnitResult. A null argument
	 * changes nothing.
	 */
	public void mergeTimeUnitResults(AnomalyUIResult uiResult) {
		ArrayList list = new ArrayList();
		AnomalyTimeUnitResult[] timeResults = null;
		if(uiResult != null) {
			timeResults = uiResult.getResultsOverTime();
			if(timeResults != null) {
				for (int j = 0; j < timeResults.length; j++) {
					list.add(timeResults[j]);
				}
			}
			timeResults =  getResultsOverTime();
			if(timeResults != null) {
			for (int j = 0; j < timeResults.length; j++) {
					list.add(timeResults[j]);
				}
			}
			
			timeResults = 
				(AnomalyTimeUnitResult[]) list.toArray(new AnomalyTimeUnitResult[list.size()]);
			// The maxima drop to -1 so that the first unit added back replaces each one, as long
			// as its values are above -1.
			clear();
			
			if(timeResults.length > 0 ) {
				timeUnitResults.clear();
				
				// Arrays.sort on objects is stable, and the argument's units were added first. So
				// when two units have equal start and equal percent, the argument's unit is kept.
				Arrays.sort(timeResults, resultsTimeComp);
				
				AnomalyTimeUnitResult lastResult = null;
				for (int i = 0; i < timeResults.length; i++) {
					
					// A unit with the same start replaces the last kept unit only if its percent
					// is strictly higher.
					if(lastResult != null  && resultsTimeComp.compare(lastResult, timeResults[i]) == 0) {
						if(timeResults[i].getPercent() > lastResult.getPercent()) {
							timeUnitResults.remove(timeUnitResults.size()-1);
							addTimeUnitResult(timeResults[i]);		
							lastResult = timeResults[i];
						}
					} else {
						addTimeUnitResult(timeResults[i]);	
						lastResult = timeResults[i];
					}
				}
			}
		}
	}
	
	/**
	 * Empties the list and sets every maximum to -1, ready for addTimeUnitResult to rebuild it.
	 */
	public void resetData() {
		timeUnitResults.clear();
		percent = -1;
		delta = -1;
		total = -1;
	}
	
	public void clearTimeUnitResults() {
		timeUnitResults.clear();
	}
	
	/**
	 * Resets only the maxima and leaves the time units in place.
	 */
	public void clear() {
		percent = -1;
		delta = -1;
		total = -1;
	}
	
	/**
	 * Returns a copy whose range is set to the given window. The copy keeps this node's units
	 * unchanged when the window covers its whole range.
	 */
	public AnomalyUIResult getResultsByTime(long startTime, long endTime) {
		AnomalyUIResult result = 
			(AnomalyUIResult) clone();
		
		// The units are filtered when the window is narrower than the node's range on either side,
		// or when the node has no end time but the window does.
		if(startTime > getStartTime() || endTime < getEndTime() ||
				(endTime > 0 && getEndTime() == 0)) {
			result.resetData();
			for (int i = 0; i < timeUnitResults.size(); i++) {
				AnomalyTimeUnitResult atur = 
					(AnomalyTimeUnitResult) timeUnitResults.get(i);
				
				// A unit belongs to the window by its start time alone, half-open: with a window
				// of 1000 to 2000, a unit starting at 2000 is left out.
				if(atur.getStartTime() >= startTime && 
						atur.getStartTime() < endTime) {
					result.addTimeUnitResult(atur);
				}
			}
		}
		
		if(result != null) {
			result.setStartTime(startTime);
			result.setEndTime(endTime);
		}
		
		return result;
	}

	/**
	 * Replaces the list with the buckets from getResultsOverTime(step). That method returns an
	 * array in all paths, so when it makes no buckets the list ends up empty.
	 */
	public void updateResultsOverTime(long step) {
		AnomalyTimeUnitResult[] timeResults = getResultsOverTime(step);
		if(timeResults != null) {
			clearTimeUnitResults();
			for (int i = 0; i < timeResults.length; i++) {
				//update UI result max values etc.
				addTimeUnitResult(timeResults[i]);
			}
		}
	}
	
	/**
	 * Groups this node's units into buckets of the given step, aligned to local time. Each bucket
	 * is one merged unit spanning the whole step, and empty buckets are left out.
	 */
	public AnomalyTimeUnitResult[] getResultsOverTime(long step) {
		ArrayList list = new ArrayList();
		AnomalyTimeUnitResult[] results = getResultsOverTime();
		// Returns an empty array when there are no units, or when this node's own step is already
		// larger than the requested one.
		if(results == null || results.length == 0 || getSteps() > step) {
			
		} else {
			
			if(results[0].getStartTime() == 0 || results[results.length-1].getEndTime() == 0) {
				return new AnomalyTimeUnitResult[0];
			}
			long startTime = results[0].getStartTime();
			//align to step boundary
			startTime -= startTime % step; 
			
			// Subtracting the zone offset moves the boundary onto local time. For a one-day step
			// at UTC+2, a unit at 10:00 UTC is aligned to 00:00 UTC and then moved to 22:00 UTC of
			// the previous day, which is local midnight.
			long offset = Calendar.getInstance().getTimeZone().getOffset(startTime);
			startTime -= offset;
			
			// The end is pushed up to the next boundary, and a full step is added even when it
			// already sits on one. An end of 5000 with step 1000 becomes 6000.
			long endTime = 
				results[results.length-1].getEndTime() + 
					(step - (results[results.length-1].getEndTime() % step));
			
			endTime -= offset;
			
			long currStart = startTime;
			long currEnd = 0l;
			int i = 0;
			// The loop stops at the aligned end or once every unit has been used, whichever comes
			// first.
			while(currStart < endTime && i < results.length) {
				currEnd = currStart + step;
				
				ArrayList timeList = new ArrayList();
				long start = -1;
				long end = -1;
				
				// This takes units in list order until one starts at or after the bucket end, so
				// it relies on the list being sorted by start time.
				while(i < results.length) {
					if(results[i].getStartTime() >= currEnd) {
						break;
					}
					timeList.add(results[i]);
					
					if(start == -1 || results[i].getStartTime() < start) {
						start = results[i].getStartTime();
					}
					
					if(results[i].getEndTime() > end) {
						end = results[i].getEndTime();
					}
					i++;
				}
				
				AnomalyTimeUnitResult[] timeResults = (AnomalyTimeUnitResult[]) timeList.toArray(new AnomalyTimeUnitResult[timeList.size()]);
				if(timeResults.length > 0) {
					// The bucket result is a clone of its first unit, so the stored units are not
					// changed. More units are merged into that clone, and its times are widened to
					// the full bucket.
					AnomalyTimeUnitResult r = (AnomalyTimeUnitResult) timeResults[0].clone();
					if(timeResults.length > 1) {
						r.mergeResults(timeResults);
					}
					
					r.setStartTime(currStart);
					r.setEndTime(currEnd);
					list.add(r);
				}
				
				currStart = currEnd;
			}
		}
		return (AnomalyTimeUnitResult[]) list.toArray(new AnomalyTimeUnitResult[list.size()]);
		
	}
	
	/**
	 * Appends the unit and raises each maximum it exceeds. Ties keep the earlier value, and the
	 * over flag changes only together with percent.
	 */
	public void addTimeUnitResult(AnomalyTimeUnitResult result) {
		if(result == null) {
			return;
		}
		
		timeUnitResults.add(result);
		
		if(result.getTotal() > getTotal()) {
			setTotal(result.getTotal());	
		}
		
		if(result.getPercent() > getPercent()) {
			setPercent(result.getPercent());
			setOver(result.isOver());
		}
		
		if(result.getDelta() > getDelta()) {
			setDelta(result.getDelta());
		}
	}

	public void truncate(int fromLevel) {
	}
	
	
	/**
	 * A shallow copy with its own list. Adding or removing units in the copy leaves the original's
	 * list alone, but both refer to the same unit objects.
	 */
	public Object clone() {
		AnomalyUIResult result = null;
		try {
			result = 
				(AnomalyUIResult) super.clone();
			
			result.timeUnitResults = (ArrayList) 
				timeUnitResults.clone();
			
		} catch (Exception e) {
			//will never happen
		}
		
		return result;
	}
	
	
	/**
	 * Like clone, but every unit is cloned as well, so units in the copy can be changed without
	 * touching this node.
	 */
	public Object deepClone() {
		AnomalyUIResult result = null;
		try {
			result = 
				(AnomalyUIResult) clone();
			
			ArrayList list = new ArrayList();
			for (int i = 0; i < timeUnitResults.size(); i++) {
				AnomalyTimeUnitResult atur = 
					(AnomalyTimeUnitResult) timeUnitResults.get(i);
				list.add(atur.clone());
			}
			
			result.setTimeUnitResults(list);
			
		} catch (Exception e) {
			//will never happen
		}
		
		return result;
	}
	
	public int getTimeUnitResultsSize() {
		if(timeUnitResults != null) {
			return timeUnitResults.size();
		}
		
		return 0;
	}

	public boolean hasTimeUnitResults() {
		return getTimeUnitResultsSize() > 0;
	}
	
	/**
	 * Sorts with the comparator from AnomalyTimeUnitResult, not with resultsTimeComp.
	 */
	public AnomalyTimeUnitResult[] getTimeUnitResultsArr() {
		AnomalyTimeUnitResult[] timeResults = (AnomalyTimeUnitResult[]) timeUnitResults.toArray(new AnomalyTimeUnitResult[timeUnitResults.size()]);
		Arrays.sort(timeResults, AnomalyTimeUnitResult.anomalyTURCompByStartTime);
		return timeResults;
	}

	public static class ResultsTimeComparator implements Comparator {
		public ResultsTimeComparator() {
			
		}
		
		public int compare(Object o1, Object o2) {
			return compare((AnomalyTimeUnitResult)o1, (AnomalyTimeUnitResult)o2);
		}
		
		/**
		 * Returns the sign of the start-time difference, so equal starts compare as 0. Two nulls,
		 * or the same object passed twice, also compare as 0.
		 */
		public int compare(AnomalyTimeUnitResult results1, AnomalyTimeUnitResult results2) {
			if(results1 == results2) {
				return 0;
			}
			
			if(results1 == null) {
				return 1;
			}
			
			if(results2 == null) {
				return -1;
			}
			
			long diff = results1.getStartTime() - results2.getStartTime();
			
			return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
		}
	}
	
	/**
	 * Returns the runtime class name, so each subclass writes its own class name as the first
	 * field of a record.
	 */
	protected String getInstanceKey() {
		return this.getClass().getName();
	}	
	
	/**
	 * Writes the summary line and the per-unit lines into two separate files under the same
	 * directory, creating the directory if needed.
	 */
	public void save(File baseFile) {	
		saveData(baseFile);	
		saveOverTimeData(baseFile);
	}
	
	/**
	 * FileOutputStream replaces any earlier file, so each save leaves exactly one summary line.
	 * Errors are logged and not thrown.
	 */
	public void saveData(File baseFile) {
		if(!baseFile.exists()) {
			baseFile.mkdirs();
		}
		
		File resultFile = new File(baseFile, ANOMALY_RESULTS_FILE);
		
		FileOutputStream fos = null;
		
		try {
			Document doc = XMLUtil.buildXml();
				
			fos = new FileOutputStream(resultFile);
			
			write(fos, doc);
					
		} catch (Exception e) {
			
			log.error("Failed to save statistics totals for "+getName());
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Failed to save computation results for "+id, e);
				}
			}
		}
		
	}
	/**
	 * Writes one line per time unit in start order, each tagged with this node's id and type as
	 * its parent, and with the over-time flag set to true.
	 */
	public void saveOverTimeData(File baseFile) {
		if(!baseFile.exists()) {
			baseFile.mkdirs();
		}
		
		File resultFile = new File(baseFile, ANOMALY_RESULTS_OVER_TIME_FILE);
		
		FileOutputStream fos = null;
		
		try {
			Document doc = XMLUtil.buildXml();
				
			fos = new FileOutputStream(resultFile);
			
			AnomalyTimeUnitResult[] timeResults = getSortedResultsOverTime();
			
			for (int i = 0; i < timeResults.length; i++) {
				timeResults[i].write(fos, doc, getId(), getType(), true);	
			}
			
			
		} catch (Exception e) {
			
			log.error("Failed to save statistics totals for "+getName());
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Failed to save computation results for "+id, e);
				}
			}
		}
		
	}
	
	public void write(OutputStream os, Document doc) 
		throws Exception {
		
		write(os, doc, null, null, false);
	}
		
	/**
	 * Writes one record of fields separated by "*;*", with "-" in place of a null parent,
	 * dimension or context, the current time as the last value, and a final "-" before the
	 * newline.
	 */
	public void write(OutputStream os, Document doc, String parentId, String parentType, 
			boolean isOverTimeResult) 
		throws Exception {

		String sep = "*;*";
		
		StringBuffer sb = new StringBuffer();
		sb.append(getInstanceKey()+sep);
		sb.append(getType()+sep);
		sb.append(getId()+sep);
		sb.append(getName()+sep);
		sb.append((parentType != null ? parentType : "-") +sep);
		sb.append((parentId != null ? parentId : "-") +sep);
		sb.append(getSteps()+sep);
		sb.append(getStartTime()+sep);
		sb.append(getEndTime()+sep);
		sb.append(getTotal()+sep);
		sb.append(getPercent()+sep);
		sb.append(getDelta()+sep);
		sb.append((getDim() != null ? getDim() : "-")+sep);
		sb.append((getContext() != null ? getContext() : "-")+sep);
		sb.append(isOverTimeResult+sep);
		sb.append(System.currentTimeMillis()+sep);
		sb.append("-");
		sb.append("\n");
		
		// getBytes uses the platform default charset.
		os.write(sb.toString().getBytes());
		
	}
	
	public AnomalyTimeUnitResult[] getResultsOverTime() {
		return (AnomalyTimeUnitResult[]) 
			timeUnitResults.toArray(new AnomalyTimeUnitResult[timeUnitResults.size()]);	
	}
	
	public AnomalyTimeUnitResult[] getSortedResultsOverTime() {
		AnomalyTimeUnitResult[] timeResults = getResultsOverTime(); 
		Arrays.sort(timeResults, AnomalyTimeUnitResult.anomalyTURCompByStartTime);
		return timeResults;
	}
	
	/**
	 * Reads the summary first and the time units second into the same builder, then returns its
	 * root result. The root may be null when nothing could be read.
	 */
	public static AnomalyUIResult load(File logBaseFile, ReportRuntimeQuery query) {
		AnomalyUIResultsBuilder builder = new AnomalyUIResultsBuilder();
		loadData(logBaseFile, builder, query);
		loadOverTimeData(logBaseFile, builder, query);
		
		return builder.getRootComputationResults();
	}

	public static void loadData(File logBaseFile, AnomalyUIResultsBuilder builder, 
			ReportRuntimeQuery query) {
		
		// A path with no parent is treated as having nothing to load.
		if(logBaseFile == null || logBaseFile.getParentFile() == null) {
			return;	
		}
		
		if(!logBaseFile.exists()) {
    		return;
    	}
    	
		SiteManagment mgmt = SiteManagment.getInstance();
		LogBrowsingManager resultsLbm = null;
		
		try {
			resultsLbm = 
				mgmt.getLogBrowserManager("anomalyResults");
			
			if(resultsLbm == null) {
				return;
			}
			
			resultsLbm.setUsingProxy(false);
			
			// The log browsing manager is pointed at this result directory before the builder
			// reads from it, and it is disposed after a successful read.
			LogAdminHelper.updateLogDirectory(resultsLbm, logBaseFile.getAbsolutePath());
			
			builder.setLbm(resultsLbm);
			builder.getAnomalyUIResultFromLbm();
			
			resultsLbm.dispose();
			
		} catch (Exception e) {
			log.error("Failed to load computation results log browsing manager from "+logBaseFile.getAbsolutePath(),
					e);
		} 
	}
	
	protected static void loadOverTimeData(File logBaseFile, 
			AnomalyUIResultsBuilder builder, ReportRuntimeQuery query) {
		if(logBaseFile == null || logBaseFile.getParentFile() == null) {
			return;	
		}
    	
		SiteManagment mgmt = SiteManagment.getInstance();
		LogBrowsingManager resultsLbm = null;
		
		try {
			resultsLbm = 
				mgmt.getLogBrowserManager("anomalyResultsOverTime");
			
			if(resultsLbm == null) {
				return;
			}
			
			resultsLbm.setUsingProxy(false);
			
			LogAdminHelper.updateLogDirectory(resultsLbm, logBaseFile.getAbsolutePath());
			
			builder.setLbm(resultsLbm);
			// The date filter built from the query limits the time units that are read to the
			// query's range, when one can be built.
			FilterCollection fc = ReportRuntimeQuery.createDateFilter(resultsLbm, query);
			if(fc != null) {
				FilterManager filterMgr = resultsLbm.getFilterManager();
				if(filterMgr != null) {
					filterMgr.addFilterCollection(fc);
				}
			}
			builder.loadTimeUnitResultsFromLbm();
			
			resultsLbm.dispose();
		} catch (Exception e) {
			log.error("Failed to load computation results log browsing manager from "+logBaseFile.getAbsolutePath(),
					e);
		} 
	}

	public void update() {
		
	}
	/**
	 * Copies every field from the given node, but shares its time-unit list instead of copying it,
	 * so later changes to that list show in both nodes.
	 */
	protected void updateFromAnomalyUIResult(AnomalyUIResult uiResult) {
		if(uiResult == null) {
			return;
		}
		
		setId(uiResult.getId());
		setType(uiResult.getType());
		setName(uiResult.getName());
		setSteps(uiResult.getSteps());
		setStartTime(uiResult.getStartTime());
		setEndTime(uiResult.getEndTime());
		setTotal(uiResult.getTotal());
		setPercent(uiResult.getPercent());
		setOver(uiResult.isOver());
		setDelta(uiResult.getDelta());
		setDim(uiResult.getDim());
		setContext(uiResult.getContext());		
		this.timeUnitResults = uiResult.timeUnitResults;
	
	}
	
	/**
	 * A null node gives an empty ExecutionResult instead of null.
	 */
	public static ExecutionResult generateExecutionResult(AnomalyUIResult anomalyUIResult) {
		if(anomalyUIResult == null) {
			return new ExecutionResult(); 	
		}
		
		return new ExecutionResult(
				anomalyUIResult.getId(), anomalyUIResult.getName(), 
				anomalyUIResult.getType(), null);
	}
	
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public String getContext() {
		return context;
	}
	public void setContext(String context) {
		this.context = context;
	}
	
	public long getSteps() {
		return steps;
	}
	public void setSteps(long steps) {
		this.steps = steps;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public ArrayList getTimeUnitResults() {
		return timeUnitResults;
	}
	public void setTimeUnitResults(ArrayList timeUnitResults) {
		this.timeUnitResults = timeUnitResults;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public double getDelta() {
		return delta;
	}
	public void setDelta(double delta) {
		this.delta = delta;
	}
	public double getPercent() {
		return percent;
	}
	public void setPercent(double percent) {
		this.percent = percent;
	}
	public double getTotal() {
		return total;
	}
	public void setTotal(double total) {
		this.total = total;
	}

	public String getDim() {
		return dim;
	}

	public void setDim(String dim) {
		this.dim = dim;
	}

	public boolean isOver() {
		return over;
	}

	public void setOver(boolean over) {
		this.over = over;
	}
}
