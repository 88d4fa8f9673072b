/*
 * Aggregates log-level computation results that hold member results and time slices ("over time"
 * results). Totals come from the slices when there are any, and otherwise from the members. Slices
 * are matched to member slices by a "start-end" string key, with a fallback key whose end is one
 * less. getResultsByTime and getResultsOverTime(step) build trimmed or re-bucketed copies and
 * recurse into the members. saveData0 writes this object and then each member into one gzip file.
 */
package zalmerio.eye.computation.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.computation.TopComputationResult;
import zalmerio.eye.data.store.analytics.ComputationResultsPersistency;
import zalmerio.eye.data.store.analytics.LogComputationResultsPersistency;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

public class LogComputationResults extends MultiComputationResults {
	static final long serialVersionUID = 2021289689109015036L;
	
	public static final String ALL_COMP_RESULT_ELE = "AllCompResult";
	public static final String ALL_FILTERS_COMP_RESULT_ELE = "AllFiltersCompResult";
	public static final String ALL_KNOWLEDGE_COMP_RESULT_ELE = "AllKnowledgeCompResult";
	public static final String ALL_ANALYTICS_COMP_RESULT_ELE = "AllAnalyticsCompResult";
	public static final String ALL_ANOMALY_COMP_RESULT_ELE = "AllAnomalyCompResult";
	
	
	/**
	 * Value returned by getClassKey to identify this results class.
	 */
	public static final String LOG_COMPUTATION_RESULTS_CLASS_KEY = "3";
	
	/**
	 * Transient, so it is not serialized, and postReadSerializableBasic sets it back to false
	 * after reading. When true, the member-based path of updateTotal also sums the knowledge,
	 * filtered, analytics and anomaly counts, not only problems.
	 */
	protected transient boolean updateProblemsFromMembers = false;
	
	/**
	 * Clears the aggregated result, the data results and the top results, zeroes every counter,
	 * and drops the fixed-data mark.
	 */
	public void resetData(boolean resetAll) {
		allResult = null;
		if (results != null) {
			results.clear();
		}
		
		total = 0;
		dataVolume = 0;
		totalFiltered = 0;
		totalKnowledgeEvents = 0;
		totalAnalyticsEvents = 0;
		totalAnomalyEvents = 0;
		totalProblems = 0;
		
		isFixedData = false;
		
		if (topResults != null) {
			topResults.clear();
		}
	}
	
	/**
	 * Totals have two sources. If slices exist, every counter, including total and data volume, is
	 * the sum over the slices; for example, slices with totals 5 and 7 give a total of 12.
	 * Otherwise only problems (plus four event counters when the flag is set) are summed over the
	 * members, and total and data volume keep their values.
	 */
	protected void updateTotal() {
		long total = 0;
		long dataVolume = 0;
		long totalFiltered = 0;
		long totalKnowledgeEvents = 0;
		long totalAnalyticsEvents = 0;
		long totalAnomalyEvents = 0;
		long totalProblems = 0;
		
		ComputationResults[] results = getResultsOverTime();
		
		if (results != null && results.length > 0) {
			for (int i=0; i<results.length; i++) {
				total += results[i].getTotal();
				dataVolume += results[i].getDataVolume();
				totalFiltered += results[i].getTotalFiltered();
				totalKnowledgeEvents += results[i].getTotalKnowledgeEvents();
				totalAnalyticsEvents += results[i].getTotalAnalyticsEvents();
				totalAnomalyEvents += results[i].getTotalAnomalyEvents();
				totalProblems += results[i].getTotalProblems();
			}
			
			setTotal(total);
			setDataVolume(dataVolume);
			setTotalFiltered(totalFiltered);
			setTotalKnowledgeEvents(totalKnowledgeEvents);
			setTotalAnalyticsEvents(totalAnalyticsEvents);
			setTotalAnomalyEvents(totalAnomalyEvents);
			setTotalProblems(totalProblems);
		}
		else {		
			ComputationResults[] members = getMembersResults();
			
			if (members != null) {
				for (int i=0; i<members.length; i++) {
					totalProblems += members[i].getTotalProblems();
					
					if (isUpdateProblemsFromMembers()) {
						totalKnowledgeEvents += members[i].getTotalKnowledgeEvents();
						totalFiltered += members[i].getTotalFiltered();
						totalAnalyticsEvents += members[i].getTotalAnalyticsEvents();
						totalAnomalyEvents += members[i].getTotalAnomalyEvents();
					}
				}
			}
			
			setTotalProblems(totalProblems);
			if (isUpdateProblemsFromMembers()) {
				setTotalKnowledgeEvents(totalKnowledgeEvents);
				setTotalFiltered(totalFiltered);
				setTotalAnomalyEvents(totalAnomalyEvents);
				setTotalAnalyticsEvents(totalAnalyticsEvents);
			}
		}
	}
	
	/**
	 * Clears this object first, then each member; a null member array is allowed.
	 */
	public void clearResults() {
		super.clearResults();
		
		ComputationResults[] results = getMembersResults();
		for (int i=0; results != null && i<results.length; i++) {
			results[i].clearResults();
		}
	}
	
	/**
	 * When data results exist, each one recomputes itself and the superclass path is skipped; the
	 * superclass runs only when there are no data results.
	 */
	protected void updateDataResults(boolean updateDataOverTime) {
		ComputationResult[] results = getResults();
		
		if (results != null && results.length > 0) {			
			for (int i=0; i<results.length; i++) {
				results[i].updateData();
			}
		}
		else {
			super.updateDataResults(updateDataOverTime);
		}
	}
	
	/**
	 * Rebuilds every slice from the members' slices. Slices are indexed by "start-end" and
	 * emptied. Each member slice is then attached to the slice with the same key, or to the key
	 * whose end is one less, or else to the first slice whose range contains it. Example: a member
	 * slice 1000-2000 finds a slice stored as 1000-1999 through the second key.
	 */
	public void updateDateOverTime() {
		HashMap overTimesMap = new HashMap();
		ComputationResults[] overTime = getResultsOverTime();
		
		String time = null;
		
		if (overTime != null) {
			for (int i=0; i<overTime.length; i++) {	
				time = overTime[i].getStartTime() + "-" + overTime[i].getEndTime();
				// Every slice must be a LogComputationResults here, or the cast fails; once
				// emptied, a slice holds only the member slices attached below.
				overTimesMap.put(time, overTime[i]);
				
				((LogComputationResults)overTime[i]).clearMembers();
				((LogComputationResults)overTime[i]).clearResults();
			}
		}			
		
		ComputationResults[] members = getMembersResults();
		
		// Requires getMembersResults to return an array here.
		for (int i=0; i<members.length; i++) {			
			ComputationResults[] memberOverTime = members[i].getResultsOverTime();
			
			if (memberOverTime != null && memberOverTime.length > 0) {
				for (int j=0; j<memberOverTime.length; j++) {
					time = memberOverTime[j].getStartTime() + "-" + memberOverTime[j].getEndTime();
					LogComputationResults logOverTimeResults = (LogComputationResults)overTimesMap.get(time);
					
					if (logOverTimeResults == null) {
						String t = memberOverTime[j].getStartTime() + "-" + (memberOverTime[j].getEndTime() - 1);
						logOverTimeResults = (LogComputationResults)overTimesMap.get(t);
					}
					
					// A member slice that matches no key and lies in no slice's range is not
					// attached anywhere.
					if (logOverTimeResults == null) {
						for (int j2=0; overTime != null && j2<overTime.length; j2++) {
							LogComputationResults computationResults = (LogComputationResults)overTime[j2];
							if (memberOverTime[j].getStartTime() >= computationResults.getStartTime() &&
									memberOverTime[j].getEndTime() <= computationResults.getEndTime()) {
								computationResults.addMemeberResult(memberOverTime[j]);
								break;
							}
						}
					}
					else {
						logOverTimeResults.addMemeberResult(memberOverTime[j]);
					}
				}
			}
		}
		
		if (overTime != null) {
			for (int i=0; i<overTime.length; i++) {		
				// The flag is copied to the slice only for the length of its updateData call, so
				// the slice's updateTotal sums event counts from the attached members, and is
				// cleared again afterwards.
				if (isUpdateProblemsFromMembers() && overTime[i] instanceof LogComputationResults) 
					((LogComputationResults)overTime[i]).setUpdateProblemsFromMembers(true);
					
				overTime[i].updateData();
				
				if (isUpdateProblemsFromMembers() && overTime[i] instanceof LogComputationResults)
					((LogComputationResults)overTime[i]).setUpdateProblemsFromMembers(false);
			}
		}
	}
	
	/**
	 * Returns a deep copy restricted to the window. Slices overlapping the window are deep-cloned
	 * and kept: for a window 100-200, a slice 150-250 is kept (150 < 200 and 250 > 100) and a
	 * slice 200-300 is not. Each member is narrowed recursively, and members that come back null
	 * are dropped. The counters are reset, the window becomes the time range, and updateData
	 * recomputes from the kept slices.
	 */
	public ComputationResults getResultsByTime(long startTime, long endTime, boolean updateDataOverTime, boolean ignoreEmpty, boolean doClone) {
		LogComputationResults result = (LogComputationResults)deepClone();		
		
		ComputationResults[] results = getResultsOverTime();
		
		// An end time of 0 on this object still counts as overlapping. If this object does not
		// overlap the window, no slice is kept.
		if (((getStartTime() < endTime && getEndTime() > startTime) || (endTime > 0 && getEndTime() == 0)) &&
				(results != null && results.length > 0)) {
			ArrayList list = new ArrayList();
			
			for (int i=0; i<results.length; i++) {
				if (results[i].getStartTime() < endTime && results[i].getEndTime() > startTime) {
					list.add(results[i].deepClone());
				}
			}
			
			results = (ComputationResults[])list.toArray(new ComputationResults[list.size()]);
		}
		else if (results != null) {
			results = new ComputationResults[0];
		}
		
		// Members are read before clearMembers so that they can be re-added in narrowed form.
		ComputationResults[] resArr = result.getMembersResults();
		result.clearMembers();
		
		for (int i=0; i<resArr.length; i++) {
			ComputationResults r = resArr[i].getResultsByTime(startTime, endTime, updateDataOverTime);
			if (r != null)
				result.addMemeberResult(r);
		}
		
		result.resetData();
		result.setStartTime(startTime);
		result.setEndTime(endTime);
		result.clearOverTimeResults();
		
		if (results != null) {
			for (int i=0; i<results.length; i++)
				result.addComutationResultsOverTime(results[i]);
		}
		
		result.updateData(updateDataOverTime);
		
		return result;
	}
	
	/**
	 * Re-buckets the slices into buckets of the given step. It returns an empty array when there
	 * are no slices, when the current step is larger than the one requested, or when the first
	 * start or the last end is 0. Each non-empty bucket becomes a merged clone that is stamped
	 * with the bucket start and an end capped at this object's end. Members are re-bucketed in
	 * place, and their new slices are attached to the matching bucket.
	 */
	public ComputationResults[] getResultsOverTime(long step) {
		ArrayList list = new ArrayList();
		
		HashMap map = new HashMap();
		
		ComputationResults[] results = getResultsOverTime();
		if (results == null || results.length ==0 | getSteps() > step) {
			return new ComputationResults[]{};
		}
		
		if (results[0].getStartTime() == 0 || results[results.length - 1].getEndTime() == 0)
			return new ComputationResults[]{};
		
		long currStart = getStartTime();
		long currEnd = 0;
		int i=0;
		boolean firstStep = true;
		LogComputationResults r = null;
		Calendar cal = null;
		
		// When the step-aligned time lies before this object's start, the first bucket ends one
		// step after that aligned time, so it is shorter than a full step.
		long startTimeByStep = DateUtil.getStartTimeByStep(getStartTime(), step);
		
		// steps of a day (86400000 ms) or more are calendar based
		while (currStart < endTime && i<results.length ) {
			if (firstStep) {
				if (startTimeByStep < getStartTime()) {
					if (step >= DateUtil.DAY) {
						// One Calendar is created lazily and reused for every calendar-based step.
						if (cal == null) 
							cal = Calendar.getInstance();
					
						currEnd = DateUtil.getNextTimeByStep(startTimeByStep, step, cal);
					}
					else {
						currEnd = startTimeByStep + step;
					}
				} else {
					if (step >= DateUtil.DAY) {
						if (cal == null) 
							cal = Calendar.getInstance();
						
						currEnd = DateUtil.getNextTimeByStep(currStart, step, cal);
					}
					else
						currEnd = currStart + step;
				}
				
				firstStep = false;
			}
			else {
				if (step >= DateUtil.DAY) {
					if (cal == null) 
						cal = Calendar.getInstance();
					
					currEnd = DateUtil.getNextTimeByStep(currStart, step, cal);
				}
				else
					currEnd = currStart + step;
			}
		
			ArrayList timeList = new ArrayList();
			
			long start = -1;
			long end = -1;
			
			// Slices are consumed in order, and each one that starts before the bucket end joins
			// this bucket. This relies on the slices being sorted by start time; a slice that
			// crosses a bucket boundary lands wholly in the earlier bucket.
			while (i < results.length && results[i].getStartTime() < currEnd) {
				timeList.add(results[i]);
				
				if (start == -1 || results[i].getStartTime() < start) {
					start = results[i].getStartTime();
				}
				
				if (results[i].getEndTime() > end) {
					end = results[i].getEndTime();
				}
				
				i++;
			}
			
			ComputationResults[] timeResults = 
					(ComputationResults[])timeList.toArray(new ComputationResults[timeList.size()]);
			
			String time = null;
			
			if (timeResults.length > 0) {					
				// A clone of the first slice is the base. With several slices, it is widened to
				// their earliest start and latest end, reset, and merged with all of them.
				r = (LogComputationResults)timeResults[0].clone();

				if (timeResults.length > 1) {
					r.setStartTime(start);
					r.setEndTime(end);
					
					r.resetData();
					r.resetExtraData();
					
					r = (LogComputationResults)r.mergeResults(timeResults);					
				}
				
				r.updateData();
				r.setStartTime(currStart);
				
				long resultEndTime = currEnd < getEndTime() ? currEnd : getEndTime();
				
				// An end that falls on 999 ms is moved to the next whole second; for example,
				// 3599999 becomes 3600000.
				if (resultEndTime % 1000 == 999)
					resultEndTime += 1;
				
				r.setEndTime(resultEndTime);
				
				// Members are dropped here; the members' re-bucketed slices are attached later
				// through the map.
				r.clearMembers();
				
				list.add(r);
				
				time = r.getStartTime() + "-" + r.getEndTime();
				map.put(time, r);
			}
			
			currStart = currEnd;
		}		
	
		ComputationResults[] logOverTimeResults = (ComputationResults[])list.toArray(new ComputationResults[list.size()]);
		
		ComputationResults[] resArr = getMembersResults();
		// Each member's slices are replaced by its re-bucketed ones and its step is set, which
		// changes the members in place.
		for (int j=0; j<resArr.length; j++) {
			ComputationResults[] overTimeResults = resArr[j].getResultsOverTime(step);
			
			resArr[j].clearOverTimeResults();
			resArr[j].setSteps(step);
			
			for (int k=0; k<overTimeResults.length; k++) {
				overTimeResults[k].updateData();
				
				resArr[j].addComutationResultsOverTime(overTimeResults[k]);
					
			}
			
			updateLogResultsOverTime(map, resArr[j].getResultsOverTime());
		}
		
		// Recomputed only after the member slices are attached, so the bucket totals include them.
		for (int j=0; j<logOverTimeResults.length; j++) {
			logOverTimeResults[j].updateData();			
		}
		
		return logOverTimeResults;
	}
	
	/**
	 * Attaches each slice to the map entry with the same key or the key whose end is one less.
	 * Slices with no match are ignored, because there is no containment fallback here.
	 */
	protected void updateLogResultsOverTime(HashMap overTimesMap, ComputationResults[] overTimeResults) {
		String time = null;
		
		if (overTimeResults != null && overTimeResults.length > 0) {
			for (int i=0; i<overTimeResults.length; i++) {
				time = overTimeResults[i].getStartTime() + "-" + overTimeResults[i].getEndTime();
				LogComputationResults logResults = (LogComputationResults)overTimesMap.get(time);
				
				if (logResults == null) {
					String t = overTimeResults[i].getStartTime() + "-" + (overTimeResults[i].getEndTime() -1);
					logResults = (LogComputationResults)overTimesMap.get(t);
				}
				
				if (logResults != null)
					logResults.addMemeberResult(overTimeResults[i]);
			}
		}
	}
	
	/**
	 * The base merge runs without an update. This class then merges, in order, the basic data, the
	 * data results, the slices, the totals and the top results, and calls updateData at the end
	 * only if asked to.
	 */
	public ComputationResults mergeResults(ComputationResults[] results, 
			boolean aggregateTotals, boolean updateData) {		
		ComputationResults result = super.mergeResults(results, aggregateTotals, false);
		
		updateBasicResultData(result, results);		
    	mergeDataResults(result, results); 
    	mergeOvertimeResults(result, results, aggregateTotals);
    	mergeTotals(result, results);
    	mergeTopResults(result, results);
    			
	    if (updateData)
	    	result.updateData();
		
		return result;
	}
	
	/**
	 * For each type, a data result is added when the type is absent from the merged result or when
	 * its weight exceeds the current one. With equal weights, the earlier result stays.
	 */
	protected void mergeDataResults(ComputationResults result, ComputationResults[] results) {
		for (int i=0; i<results.length; i++) {
			ComputationResult[] dataResults = results[i].getResults();
			
			for (int j=0; j<dataResults.length; j++) {
				ComputationResult currResult = result.getResultByType(dataResults[j].getType());
				
				if (currResult == null || currResult.getWeight() < dataResults[j].getWeight()) 
					result.addComputationResult(dataResults[j]);
			}
		}
	}
	
	public Element getConfiguration(Document doc) {
		return super.getConfiguration(doc);
	}
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);		
	}
	
	public void write(OutputStream os, Document doc, String parentId, String parentType,
			boolean isOverTimeResult) throws Exception {
		super.write(os, doc, parentId, parentType, isOverTimeResult);
	}
	
	/**
	 * Creates the directory if needed and logs and returns when that fails. It then writes this
	 * object, followed by each member with this object's id and type as parent, into one gzip
	 * stream. Write errors are logged, not thrown. The file stream is closed directly only when
	 * the gzip stream was never created, because closing the gzip stream closes the file stream as
	 * well.
	 */
	protected void saveData0(File baseFile, String executionId) {
		if (!baseFile.getAbsoluteFile().exists()) {
			if (baseFile.mkdirs() == false) {
				log.error("Failed to save log computation results " + getName());
				return;
			}			
		}
		
		String fileName = createComputationResultsPrefixFileName(executionId, "computationResults.gz");				
		File resultFile = new File(baseFile, fileName);
		
		FileOutputStream fos = null;
		GZIPOutputStream gzos = null;
		
		try {
			Document doc = XMLUtil.buildXml();
			fos = new FileOutputStream(resultFile);
			gzos = new GZIPOutputStream(fos);
			write(gzos, doc);
			
			ComputationResults[] results = getMembersResults();
			
			for (int i=0; i<results.length; i++) {
				results[i].write(gzos, doc, getId(), getType(), false);
			}
		} catch (Exception e) {
			log.error("Failed to save statistics totals for " + getName());
		}
		finally {
			if (gzos != null) {
				try {
					gzos.close();
				} catch (IOException e) {
					log.error("Failed to save computation results for " + id, e);
				}
			}
			else if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Failed to save computation results for " + id, e);
				}
			}
		}
	}
	
	public String toString() {
		return this.getClass() + " [total = " + total + ", start time = " + new Date(startTime) + ", end time = " + new Date(endTime) + "]";
	}
	
	public void resetExtraData() {
	}
	
	protected boolean checkMembers(MultiComputationResults result) {
		return true;
	}
	
	public String getClassKey() {
		return LOG_COMPUTATION_RESULTS_CLASS_KEY;
	}	
	
	public void resetDate() {
		resetData(true);
	}
	
	/**
	 * Each top result records this object's id as a source.
	 */
	protected void updateTopResult(TopComputationResult topResult) {
		topResult.addSource(getId());
	}
	
	/**
	 * Resets the transient flag after deserialization, so a read object starts out using the
	 * problems-only member totals.
	 */
	public void postReadSerializableBasic() {
		super.postReadSerializableBasic();
		
		setUpdateProblemsFromMembers(false);
	}
	
	/**
	 * The superclass factory must return a LogComputationResultsPersistency, or the cast fails;
	 * the method then records whether it is for slices.
	 */
	public ComputationResultsPersistency createComputationResultsPersistency(boolean isOverTime) {
		LogComputationResultsPersistency logCompResultsPersistency = 
				(LogComputationResultsPersistency)super.createComputationResultsPersistency(isOverTime);
		
		logCompResultsPersistency.setOverTime(isOverTime);
		
		return logCompResultsPersistency;
	}
	
	public ComputationResultsPersistency createComputationResultsPeristency() {
		return new LogComputationResultsPersistency(this);
	}

	public boolean isUpdateProblemsFromMembers() {
		return updateProblemsFromMembers;
	}

	public void setUpdateProblemsFromMembers(boolean updateProblemsFromMembers) {
		this.updateProblemsFromMembers = updateProblemsFromMembers;
	}
}
