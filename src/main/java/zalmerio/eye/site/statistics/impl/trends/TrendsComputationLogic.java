/*
 * Groups per-time-unit statistics results into trend results. Consecutive results are merged into
 * one StatisticsTrendsResult for as long as addToTrendsResult accepts them within a gradient
 * tolerance. createTimeUnitResultsMapFromWrappersMap chooses between two builders: the initial
 * builder walks the wrappers in key order, merges them through updateMap and holds the newest open
 * group back in lastTrendsResult for the next call, while the ongoing builder only groups results
 * that share a key. Times are compared as milliseconds since local midnight, as computed by
 * getDayMs. The held-back group and its time are written to XML and read back, and updateResults
 * regroups results that are already stored in the same way.
 */
package zalmerio.eye.site.statistics.impl.trends;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.statistics.admin.StatisticsComputationLogic;
import zalmerio.eye.site.statistics.admin.TimeFrameKeyCompartor;
import zalmerio.eye.site.statistics.result.MultiStatisticsTimeUnitResult;
import zalmerio.eye.site.statistics.result.MultiStatisticsTimeUnitResultWrapper;
import zalmerio.eye.site.statistics.result.StatisticsResult;
import zalmerio.eye.site.statistics.result.StatisticsResults;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResultWrapper;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class TrendsComputationLogic extends StatisticsComputationLogic {
	
	public static final String LAST_TRENDS_RESULT_TAG = "LastTrendsResult";
	public static final String TIME_ATT = "time";
	
	/**
	 * Tolerance handed to addToTrendsResult whenever updateMap tries to extend the current trend
	 * group with a further result.
	 */
	protected double gradientCheckTolerance = 20;
	
	/**
	 * Open trend group carried from one initial-builder call to the next: it is put back into the
	 * output map first, then replaced, cleared or held back again at the end.
	 */
	protected StatisticsTrendsResult lastTrendsResult;
	/**
	 * End time of the newest wrapper at the moment lastTrendsResult was held back; -1 until a
	 * value is recorded or loaded.
	 */
	protected long lastTrendsResultTime = -1;
	
	/**
	 * Sets the mean gradient of the newest trends result as its mean minus the previous result's
	 * mean. This happens only on the same weekday, under a different key, and when the new wrapper
	 * starts at most 1 ms after the previous one ended. Day times are filled in only when a
	 * previous wrapper exists.
	 */
	@Override
	protected void updateStatisticsTimeUnitResultWrapper(
			StatisticsTimeUnitResultWrapper w) {
		if (w != null) {
			// Only the innermost last wrapper is examined, so a multi wrapper is judged by its
			// newest member.
			StatisticsTimeUnitResultWrapper wrapper = w.getLastWrapper();
			
			if (wrapper != null && (wrapper instanceof StatisticsTrendsResultWrapper)) {
				StatisticsTrendsResultWrapper trendsResultWrapper = (StatisticsTrendsResultWrapper)wrapper;
				StatisticsTrendsResult trendsResult = trendsResultWrapper.getLastTrendsResult();
				
				if (lastTurWrapper != null) {
					StatisticsTimeUnitResult lastResult = lastTurWrapper.getLastWrapper().getLastResult();
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(wrapper.getStartTime());
					// Weekdays come from the default-zone calendar, so two wrappers on the same
					// weekday of different weeks also pass this test.
					int resultDay = cal.get(Calendar.DAY_OF_WEEK);
					
					cal.setTimeInMillis(lastTurWrapper.getStartTime());
					int lastTurDay = cal.get(Calendar.DAY_OF_WEEK);
					
					if (resultDay == lastTurDay && lastResult != null) {
						if (!lastResult.getResultKey().equals(trendsResult.getResultKey()) &&
								(wrapper.getStartTime() - lastTurWrapper.getEndTime()) <= 1) {
							// Example: a mean of 12.5 after a previous mean of 10.0 gives a
							// gradient of 2.5.
							trendsResult.setMeanGradient(trendsResult.getMean() - lastResult.getMean());
						}
					}

					trendsResult.setStartDayTime(getDayMs(wrapper.getStartTime()));
					trendsResult.setEndDayTime(getDayMs(wrapper.getEndTime(), true));
				}
			}
		}
	}
	
	/**
	 * Runs the ongoing builder when the request has a base result and the initial builder
	 * otherwise, in both cases on the inherited timeUnitResultsWrappers map.
	 */
	@Override
	public HashMap createTimeUnitResultsMapFromWrappersMap(WrappersMapUpdateRequest updateRequest) {
		if (updateRequest.isHasBaseResult()) {
			return createTimeUnitResultsMapFromWrappersMapForOngoingStatistics(timeUnitResultsWrappers, updateRequest); 
		}
		else {
			return createTimeUnitResultsMapFromWrappersMapForInitialStatistics(timeUnitResultsWrappers, updateRequest); 
		}
	}
	
	public HashMap createTimeUnitResultsMapFromWrappersMapForInitialStatistics(
			HashMap wrappersMap, WrappersMapUpdateRequest updateRequest) {
		HashMap map = new HashMap();
		// Puts the group held back by the previous call in first, so that updateMap can keep
		// extending it with this call's results.
		if (lastTrendsResult != null) {
			map.put(lastTrendsResult.getResultKey(), lastTrendsResult);
		}
		
		List keysList = new LinkedList(wrappersMap.keySet());
		
		// Key order stands in for time order here: updateMap only extends the group that was last
		// touched, so unsorted input would split trends.
		Collections.sort(keysList, new TimeFrameKeyCompartor());
		
		StatisticsTimeUnitResultWrapper wrapper = null;
		StatisticsTrendsResult trendsResult = null;
		StatisticsTrendsResult trendsResultToSave = null;
		
		boolean hasBaseResult = updateRequest.isHasBaseResult();
		boolean checkTimeConstraints = updateRequest.isCheckTimeConstraints();
		
		long lastEndTime = -1;
		long lastMsDayEnd = -1;
		
		for (int i=0; i<keysList.size(); i++) {
			String key = (String)keysList.get(i);

			wrapper = (StatisticsTimeUnitResultWrapper)wrappersMap.get(key);
			
			// Start and end are reduced to milliseconds since local midnight; an end exactly at
			// midnight becomes 86400000 instead of 0.
			long msDayStart = getDayMs(wrapper.getStartTime());
			long msDayEnd = getDayMs(wrapper.getEndTime(), true);
			
			if (wrapper instanceof StatisticsTrendsResultWrapper) {
				trendsResult = ((StatisticsTrendsResultWrapper)wrapper).getTrendsResult();
				
				trendsResult.setStartDayTime(msDayStart);
				trendsResult.setEndDayTime(msDayEnd);
				
				// updateMap returns either the extended group or a new one, and the new one is
				// already stored in map under its key.
				lastTrendsResult = updateMap(map, lastTrendsResult, trendsResult, checkTimeConstraints);
			}
				
			else if (wrapper instanceof MultiStatisticsTimeUnitResultWrapper) {
				MultiStatisticsTimeUnitResultWrapper multiWrapper = (MultiStatisticsTimeUnitResultWrapper)wrapper;
				MultiStatisticsTimeUnitResult multiResult = multiWrapper.getMultiResult();
				
				// Multi wrappers are merged only without a base result, and then without time
				// checks.
				if (!hasBaseResult) {
					StatisticsTimeUnitResult r = multiResult.getUpdatedResult();
					if (r instanceof StatisticsTrendsResult) {
						trendsResult = (StatisticsTrendsResult)r;
						
						trendsResult.setStartDayTime(msDayStart);
						trendsResult.setEndDayTime(msDayEnd);
						
						lastTrendsResult = updateMap(map, lastTrendsResult, trendsResult, false);
					}
				}
			}
			
			// Remembers the group that was current after the wrapper with the latest end time; the
			// first wrapper always sets it.
			if (trendsResultToSave == null || wrapper.getEndTime() > lastEndTime) {
				trendsResultToSave = lastTrendsResult;
				lastEndTime = wrapper.getEndTime();
				lastMsDayEnd = msDayEnd;
			}
		}
		
		keysList = new LinkedList(map.keySet());
		
		Collections.sort(keysList, new TimeFrameKeyCompartor());
		
		for (int i=0; i<keysList.size(); i++) {
			trendsResult = (StatisticsTrendsResult)map.get(keysList.get(i));
		}
		
		if (trendsResultToSave != null) {
			//check time constraints
			if (lastMsDayEnd == 0 || lastMsDayEnd == (24*3600*1000)) {
				lastTrendsResult = null;
			}
			else {
				// Otherwise the newest group is still open: it is kept for the next call together
				// with its end time, and it is removed from this call's output.
				lastTrendsResult = trendsResultToSave;
				lastTrendsResultTime = lastEndTime;
				map.remove(lastTrendsResult.getResultKey());
			}
		}
		
		return map;		
	}
	
	/**
	 * This method returns HashMap object containing for each result key appropriate 
	 * StatisticsTimeUnitResult, that is either StatisticsTrendsResult or MultiStatisticsTimeUnitResult,
	 * wrapping a few StatisticsTrendsResult instances.
	 * 
	 * The StatisticsTrendsResult instance contains StatisticsTrendsResult objects' 'mean' value
	 * array. These objects have same values of some StatisticsComputationLogic fields, i.e. 
	 * their 'timeUnitResType' parameter equals to 'getTimeFrameType' result and their 
	 * 'timeUnitResultKey' is the same ('getResultKey()' result). 
	 * 
	 * Note: 'timeUnitResultKey' corresponds with name of the subinterval of 'getTimeFrameType'
	 *      interval which it belongs to. 'getResultKey()' result in this case means 
	 *      belonging to the 'getTimeFrameType' interval. The subintervals number equals
	 *      to the number of StatisticsComputationLogic subclass object instances
	 *      associated with the class.   
	 *
	 * @param wrappersMap {@link HashMap}
	 * @return {@link HashMap}
	 */
	public HashMap createTimeUnitResultsMapFromWrappersMapForOngoingStatistics(
			HashMap wrappersMap, WrappersMapUpdateRequest updateRequest) {
		// Groups results by result key without merging trends. The first result for a key is
		// stored as is, a second one turns the entry into a MultiStatisticsTimeUnitResult that
		// holds both, and later ones are appended; for example, three results under one key end up
		// as one multi result with three members.
		StatisticsTimeUnitResultWrapper[] wrappers = getWrappersList(wrappersMap);
		
		//key - timeUnitResultKey, element: StatisticsTimeUnitResult or MultiStatisticsTimeUnitResult
		HashMap map = new HashMap();
		
		for (int i=0; i<wrappers.length; i++) {
			
			long msDayStart = getDayMs(wrappers[i].getStartTime());
			long msDayEnd = getDayMs(wrappers[i].getEndTime(), true);

			StatisticsTimeUnitResult result = wrappers[i].getResult();
			
			// Only trends results receive day times; other result types are grouped unchanged.
			if (result instanceof StatisticsTrendsResult) {
				StatisticsTrendsResult trendsResult = (StatisticsTrendsResult)result;
				trendsResult.setStartDayTime(msDayStart);
				trendsResult.setEndDayTime(msDayEnd);
			}
			
			String key = result.getResultKey();
			StatisticsTimeUnitResult r = (StatisticsTimeUnitResult)map.get(key);
			
			if (r == null) {
				map.put(key, result);
			}
			else if (r instanceof MultiStatisticsTimeUnitResult) {
				MultiStatisticsTimeUnitResult multi = (MultiStatisticsTimeUnitResult)r;
				multi.addResult(result);
			}
			else {
				MultiStatisticsTimeUnitResult multi = new MultiStatisticsTimeUnitResult();
				// The multi result takes its basic data from the first result for the key.
				multi.updateBasicData(r);
				multi.addResult(r);
				multi.addResult(result);
				
				map.put(key, multi);
			}
		}
		
		return map;
	}
	
	/**
	 * This method returns HashMap object containing for each result key appropriate 
	 * StatisticsTimeUnitResult, that is either StatisticsTrendsResult or MultiStatisticsTimeUnitResult,
	 * wrapping a few StatisticsTrendsResult instances.
	 * 
	 * The StatisticsTrendsResult instance contains StatisticsTrendsResult objects' 'mean' value
	 * array. These objects have same values of some StatisticsComputationLogic fields, i.e. 
	 * their 'timeUnitResType' parameter equals to 'getTimeFrameType' result and their 
	 * 'timeUnitResultKey' is the same ('getResultKey()' result). 
	 * 
	 * Note: 'timeUnitResultKey' corresponds with name of the subinterval of 'getTimeFrameType'
	 *      interval which it belongs to. 'getResultKey()' result in this case means 
	 *      belonging to the 'getTimeFrameType' interval. The subintervals number equals
	 *      to the number of StatisticsComputationLogic subclass object instances
	 *      associated with the class.   
	 *
	 * @param wrappersMap {@link HashMap}
	 * @return {@link HashMap}
	 */
	public HashMap createTimeUnitResultsMapFromWrappersMapForOngoingStatistics0(
			HashMap wrappersMap, WrappersMapUpdateRequest updateRequest) {
		
		//key - timeUnitResultKey, element: StatisticsTimeUnitResultWrapper object
		HashMap resultsMap = new HashMap();
		
		//return object instance
		HashMap map = new HashMap();
		// The returned map is rebuilt from resultsMap further down, so this seed only serves the
		// updateMap calls.
		if (lastTrendsResult != null) {
			map.put(lastTrendsResult.getResultKey(), lastTrendsResult);
		}

		StatisticsTimeUnitResultWrapper[] wrappers = getWrappersList(wrappersMap);
		
		int i = 0;
		StatisticsTimeUnitResultWrapper wrapper = null;
		StatisticsTimeUnitResultWrapper w = null;
		StatisticsTimeUnitResult r = null;
		StatisticsTrendsResult trendsResult = null;
		
		StatisticsTrendsResult trendsResultToSave = null;
		boolean checkTimeConstraints = updateRequest.isCheckTimeConstraints();
		
		long lastEndTime = -1;
		
		for (i=0; i<wrappers.length; i++) {
			
			wrapper = wrappers[i];
			
			long msDayStart = getDayMs(wrapper.getStartTime());
			long msDayEnd = getDayMs(wrapper.getEndTime(), true);
			
			if (wrapper instanceof StatisticsTrendsResultWrapper) {
				trendsResult = ((StatisticsTrendsResultWrapper)wrapper).getTrendsResult();
				
				trendsResult.setStartDayTime(msDayStart);
				trendsResult.setEndDayTime(msDayEnd);

				// Merges the wrapper's result into the running group, then files that group's
				// wrapper under the group's key in resultsMap.
				lastTrendsResult = updateMap(map, lastTrendsResult, trendsResult, checkTimeConstraints);
				
				String key = lastTrendsResult.getResultKey();
				w = (StatisticsTimeUnitResultWrapper)resultsMap.get(key);
				
				if (w == null) {
					// Goes through createStatisticsTimeUnitResultWrapper, so the new entry is a
					// StatisticsTrendsResultWrapper spanning this wrapper's times.
					w = createStatisticsTimeUnitResultWrapper();
					w.setResult(lastTrendsResult);
					w.setStartTime(wrapper.getStartTime());
					w.setEndTime(wrapper.getEndTime());
					resultsMap.put(key, w);
				}
				else {
					r = w.getResult();
					if (w instanceof MultiStatisticsTimeUnitResultWrapper) {
						MultiStatisticsTimeUnitResultWrapper multiWrapper = (MultiStatisticsTimeUnitResultWrapper)w;
						MultiStatisticsTimeUnitResult multi = (MultiStatisticsTimeUnitResult)r;
						
						// An existing multi entry grows only when this wrapper ends later than the
						// entry does; a wrapper that ends earlier or at the same time is dropped.
						if (w.getEndTime() < wrapper.getEndTime()) {
							multi.addResult(lastTrendsResult);
							multiWrapper.addWrapper(wrapper);
							multiWrapper.setEndTime(wrapper.getEndTime());
						}
					}
					else {
						// The same end time means the same wrapper span, so only its result is
						// replaced by the current group.
						if (w.getEndTime() == wrapper.getEndTime()) {
							w.setResult(lastTrendsResult);
						}
						else {
							// Different end times promote the entry to a multi wrapper that runs
							// from the old entry's start to this wrapper's end and holds both
							// wrappers and both results.
							MultiStatisticsTimeUnitResult multi = new MultiStatisticsTimeUnitResult();
							multi.updateBasicData(r);
							multi.addResult(r);
							multi.addResult(lastTrendsResult);
							MultiStatisticsTimeUnitResultWrapper multiWrapper = 
								new MultiStatisticsTimeUnitResultWrapper(multi, 
										w.getStartTime(), wrapper.getEndTime());
							multiWrapper.addWrapper(wrapper);
							multiWrapper.addWrapper(w);
							resultsMap.put(key, multiWrapper);
						}
					}
				}
			}
			if (trendsResultToSave == null || wrapper.getEndTime() > lastEndTime) {
				trendsResultToSave = lastTrendsResult;
				lastEndTime = wrapper.getEndTime();
			}
		}
		
		List keysList = new LinkedList(map.keySet());
		
		Collections.sort(keysList, new TimeFrameKeyCompartor());
		
		for (i=0; i<keysList.size(); i++) {
			trendsResult = (StatisticsTrendsResult)map.get(keysList.get(i));
		}
		
		map = new HashMap();
		Iterator it = resultsMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			String key = (String)entry.getKey();
			// Each key maps to the result held by its wrapper, whether that is a single trends
			// result or a multi result.
			wrapper = (StatisticsTimeUnitResultWrapper)entry.getValue();
			map.put(key, wrapper.getResult());
		}
	
		return map;
	}
	
	/**
	 * Adds trendsResult to the current group, or opens a new group that is seeded with it and
	 * stored in map under its key, and returns the group that is current afterwards. A new group
	 * whose key matches an existing entry replaces that entry in map.
	 */
	protected StatisticsTrendsResult updateMap(HashMap map, 
			StatisticsTrendsResult lastTrendsResult, 
			StatisticsTrendsResult trendsResult, boolean checkTimeConstraints) {
		
		if (lastTrendsResult == null) {
			StatisticsTrendsResult r = new StatisticsTrendsResult();
			r.updateBasicData(trendsResult);
			r.addResult(trendsResult);
			// Statistics are computed once right away, so a group that holds one member already
			// has values.
			r.updateStatistics(null);
			
			map.put(r.getResultKey(), r);
			lastTrendsResult = r;
		}
		else {
			boolean added = false;
			// With time checks on, a merge is tried only when the new start lies at most 1 ms
			// after the group's end day time. For example, an end of 36000000 (10:00) and a start
			// of 36000001 pass, while a start of 36060000 opens a new group.
			if (!checkTimeConstraints || (trendsResult.getStartDayTime() - lastTrendsResult.getEndDayTime() <= 1)) {
				added = lastTrendsResult.addToTrendsResult(trendsResult, gradientCheckTolerance);
			}
			
			if (!added) {
				StatisticsTrendsResult r = new StatisticsTrendsResult();
				r.updateBasicData(trendsResult);
				r.addResult(trendsResult);
				r.updateStatistics(null);
				
				map.put(r.getResultKey(), r);
				lastTrendsResult = r;
			}
		}
		
		return lastTrendsResult;
	}
	
	/**
	 * Replaces a result that is not a trends result with a StatisticsTrendsResult carrying only
	 * the copied basic data, and no member results. For a multi wrapper the member wrappers are
	 * converted first, by recursion.
	 */
	protected void updateTrendsResultWrapper(StatisticsTimeUnitResultWrapper resultWrapper) {
		
		if (resultWrapper != null) {
			StatisticsTimeUnitResult result = resultWrapper.getResult();
			
			if (result != null && !(result instanceof StatisticsTrendsResult)) {
				StatisticsTrendsResult trendsResult = new StatisticsTrendsResult();
				trendsResult.updateBasicData(result);
				
				if (resultWrapper instanceof MultiStatisticsTimeUnitResultWrapper) {
					MultiStatisticsTimeUnitResultWrapper multiWrapper = (MultiStatisticsTimeUnitResultWrapper)resultWrapper;
					
					StatisticsTimeUnitResultWrapper[] resultsWrappers = multiWrapper.getAllWrappers();
					
					if (resultsWrappers != null) {
						for (int i=0; i<resultsWrappers.length; i++) {
							updateTrendsResultWrapper(resultsWrappers[i]);
						}
					}
				}
				
				resultWrapper.setResult(trendsResult);
			}		
		}
	}
	
	/**
	 * Adds to the inherited logic data a LastTrendsResult element holding the held-back group's
	 * configuration, stamped with lastTrendsResultTime; nothing is added when there is no group or
	 * it yields no element.
	 */
	@Override
	protected Element getLogicDataElement(Document doc) {
		
		Element elem = super.getLogicDataElement(doc);
		if (lastTrendsResult != null) {
			Element lastTrendsResultElem = doc.createElement(LAST_TRENDS_RESULT_TAG);
			Element ltrElem = lastTrendsResult.getConfiguration(doc);
			if (ltrElem != null) {
				ltrElem.setAttribute(TIME_ATT, String.valueOf(lastTrendsResultTime));
				lastTrendsResultElem.appendChild(ltrElem);
				elem.appendChild(lastTrendsResultElem);
			}
		}

		return elem;
	}
	
	/**
	 * Restores the held-back group that getLogicDataElement wrote. Only the first TimeUnitResult
	 * under the first LastTrendsResult element is used, and only when it instantiates as a
	 * StatisticsTrendsResult; a missing time attribute gives -1.
	 */
	@Override
	protected void loadLogicDataFromElement(Element elem) {
		
		super.loadLogicDataFromElement(elem);
		Element lastTrendsResultElem = XMLUtil.getFirstElementByTagName(elem, LAST_TRENDS_RESULT_TAG);
		
		if (lastTrendsResultElem != null) {
			Element ltrElem = XMLUtil.getFirstElementByTagName(lastTrendsResultElem, 
					"TimeUnitResult");
			if (ltrElem != null) {
				Object obj = Configurator.createInstance(
						ltrElem);
				if (obj instanceof StatisticsTrendsResult) {
					StatisticsTrendsResult ltr = (StatisticsTrendsResult)obj;
					ltr.setConfiguration(ltrElem);
					lastTrendsResult = ltr;
					lastTrendsResultTime = XMLUtil.getAttribute(ltrElem, TIME_ATT, -1L);
				}
			}
		}
	}
	
	@Override
	protected StatisticsTimeUnitResult createStatisticsTimeUnitResult() {
		StatisticsTrendsResult result = new StatisticsTrendsResult();
		// Results created here give the mean gradient a weight of 1.0.
		result.setMeanGradientWeight(1.0);
		return result;
	}

	@Override
	protected StatisticsTimeUnitResultWrapper createStatisticsTimeUnitResultWrapper() {
		return createStatisticsTrendsResultWrapper();
	}

	protected StatisticsTrendsResultWrapper createStatisticsTrendsResultWrapper() {
		return new StatisticsTrendsResultWrapper();
	}
	
	protected long getDayMs(long ts) {
		return getDayMs(ts, false);
	}
	
	/**
	 * Returns milliseconds since local midnight in the default time zone. For example,
	 * 13:45:30.250 gives 46800000 + 2700000 + 30000 + 250 = 49530250. With allowDayEnd set,
	 * exactly midnight gives 86400000, so an end time closes the earlier day instead of opening
	 * the next one.
	 */
	protected long getDayMs(long ts, boolean allowDayEnd) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ts);
		int hours = cal.get(Calendar.HOUR_OF_DAY);
		int mins = cal.get(Calendar.MINUTE);
		int secs = cal.get(Calendar.SECOND);
		int ms = cal.get(Calendar.MILLISECOND);
		
		// The largest value, 23*3600*1000, is 82800000, which fits in an int before it is widened
		// to long.
		long dayMs = hours*3600*1000;
		dayMs+= mins*60*1000;
		dayMs+= secs*1000;
		dayMs+= ms;
		
		if (dayMs == 0 && allowDayEnd) {
			dayMs = 24*3600*1000;
		}
		return dayMs;
	}
	
	/**
	 * Regroups the time unit results of this logic's time frame into trends
	 * results and replaces them when the resulting keys differ.
	 */
	@Override
	public void updateResults(StatisticsResults statResults) {
		if (statResults == null) {
			return;
		}
		
		// The stored results are looked up under this logic's time frame type; without them
		// nothing changes.
		StatisticsResult statResult = statResults.getResultByKey(getTimeFrameType());
		
		if (statResult == null) {
			return;
		}
		
		HashMap timeUnitResults = statResult.getTimeUnitResults();
		List keysList;
		HashMap map;
		
		if (timeUnitResults != null) {

			keysList = new LinkedList(timeUnitResults.keySet());
			
			Collections.sort(keysList, new TimeFrameKeyCompartor());

			map = new HashMap();
			
			StatisticsTrendsResult lastResult = null;
			
			for (int i=0; i<keysList.size(); i++) {
				String key = (String)keysList.get(i);

				// Every stored value must be a StatisticsTrendsResult, because the cast would fail
				// for any other type.
				StatisticsTrendsResult trendsResult = (StatisticsTrendsResult)timeUnitResults.get(key);
				if (trendsResult != null) {
					StatisticsTrendsResult[] members = trendsResult.getAllResults();
					if (members != null) {
						// Groups are flattened into their members and merged again in key order
						// without time checks, so neighbouring groups can join under the gradient
						// tolerance.
						for (int j=0; j<members.length; j++) {
							lastResult = updateMap(map, lastResult, 
									members[j], false);
						}
					}
				}
			}
			
			// When regrouping gives the same set of keys, the stored results are left untouched,
			// even if the members inside the groups would differ.
			if (map.keySet().equals(timeUnitResults.keySet())) {
				return;
			}

			keysList = new LinkedList(map.keySet());
			
			Collections.sort(keysList, new TimeFrameKeyCompartor());
			
			// The map is cleared and refilled in place, so holders of the same timeUnitResults map
			// see the new groups.
			timeUnitResults.clear();
			Iterator it = map.values().iterator();
			while (it.hasNext()) {
				StatisticsTrendsResult trendsResult = (StatisticsTrendsResult)it.next();
				timeUnitResults.put(trendsResult.getResultKey(), trendsResult);
			}
		}
	}
}
