/*
 * Splits a stream of search events into fixed-width time slots, running a clone of the delegate
 * function for each slot plus one total function over the in-range period, and turns the results
 * into an over-time model. initModel fixes the step, the time window and which delegate columns
 * become slot values. processEvent routes each event to its slot's function and to the total, and
 * doFinal finalizes the slots through getSlotEvent and adds the resulting slot events in time
 * order. Events at or after endTime go to a separate overflow map, using one-minute slots when the
 * step is longer. When the delegate uses external resources and configuration allows it, one
 * shared function writes per-slot data into external resources keyed by slot start. Serialized or
 * parallel copies are combined through updateFromFunctionSerialiaze and mergeFunction, which can
 * re-bucket slots to this instance's step.
 */
package zalmerio.eye.search.computation.function.delegate;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.SearchDataComputationDelegateFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.computation.function.SearchDataTruncateRequest;
import zalmerio.eye.search.computation.function.expression.SearchDataComputationExpressionFunction;
import zalmerio.eye.search.computation.function.externalres.ExternalResourcesFunction;
import zalmerio.eye.search.computation.function.externalres.ExternalResourcesMapIterator;
import zalmerio.eye.search.computation.function.externalres.ExternalResourcesPrefixUpdater;
import zalmerio.eye.search.computation.function.externalres.SearchDataFunctionExternalResources;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelOverTimeMeta;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeComparator;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.util.DateUtil;

/**
 * Implements ExternalResourcesPrefixUpdater so external resources can re-key loaded slots to this
 * instance's step through updatePrefix.
 */
public class SearchDataOverTimeComputationFunction extends SearchDataComputationDelegateFunction implements ExternalResourcesPrefixUpdater {
	private static final long serialVersionUID = 1017571658715814800L;

	/**
	 * Used by doFinal to put slot events in order, since a HashMap slot map gives no time order.
	 */
	public static final SearchResultOverTimeComparator SLOTS_COMPARATOR = new SearchResultOverTimeComparator();

	protected long unitCount = -1; //unit steps count, e.g. 5
	protected long stepUnit = -1; // unit - minute, hour... 

	/**
	 * Slot width in milliseconds, derived in initModel from stepUnit and unitCount, from the data
	 * result's step, or from a five-minute default.
	 */
	protected long step = -1;

	/**
	 * Bounds of the in-range window, copied from the data result; an event whose time is at or
	 * after a positive endTime counts as overflow.
	 */
	protected long startTime = -1; //> 0 
	protected long endTime = -1;  // > 0
	/**
	 * Passed to the over-time model and to DateUtil when aligning slot starts; when non-null,
	 * doFinal also drops slots that start before startTime.
	 */
	protected int[][] startingCalTypes = null;
	/**
	 * Positions in the delegate's meta columns whose values become a slot's data, in the order the
	 * columns were chosen by initModel.
	 */
	protected int[] resultIndexes = null;

	/**
	 * Maps a slot start time (a Long) to that slot's function; a HashMap, or a TreeMap in
	 * single-function mode, as chosen by createOverTimeMap.
	 */
	protected Map timesToFunctions = new HashMap();
	/**
	 * Same layout for overflow events; created lazily on the first overflow event, load or merge.
	 */
	protected Map overFlowTimesToFunctions = null;
	/**
	 * Start of the slot currFunction belongs to, -1 until a slot is created; processEvent compares
	 * each event time against it to decide whether currFunction can be reused.
	 */
	protected long currentTimeSlot = -1;
	/**
	 * In per-slot mode, the function of the most recent slot; in single-function mode, the one
	 * shared function whose external resources are re-prefixed per slot.
	 */
	protected transient SearchDataComputationFunction currFunction = null;
	/**
	 * Receives every non-overflow event and every merged in-range slot; doFinal finalizes it over
	 * startTime..endTime as the total slot.
	 */
	protected transient SearchDataComputationFunction totalFunction = null;
	/**
	 * Set as a side effect of createOverTimeMap, so it reflects the delegate and configuration at
	 * the most recent map creation.
	 */
	protected boolean singleFunction = false;
	protected boolean globalCache = false;
	protected transient boolean externalCache = false;
	/**
	 * Read from configuration with a default of true; while true, createOverTimeMap never selects
	 * single-function mode.
	 */
	protected transient boolean ignoreSingleFunction = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.ignoreSingleFunction", true); 

	/**
	 * Wrapper over timesToFunctions for single-function mode; the overflow counterpart wraps
	 * overFlowTimesToFunctions.
	 */
	protected transient SearchDataFunctionExternalResources externlResources = null;
	protected transient SearchDataFunctionExternalResources overflowExternlResources = null;
	/**
	 * Calendar built from the user context, created lazily on the first slot creation or prefix
	 * update and reused afterwards.
	 */
	protected transient Calendar cal = null;
	/**
	 * When true, doFinal drops slots that start before startTime or end after endTime.
	 */
	protected boolean truncatePartialSlot = false;


	/**
	 * numberOfInstances starts at 1 for this function; processEvent adds one for each slot
	 * function it creates plus any growth the delegates report.
	 */
	public SearchDataOverTimeComputationFunction(){
		setNumberOfInstances(1);
	}
	/**
	 * @return the unitCount
	 */
	public long getUnitCount() {
		return unitCount;
	}
	/**
	 * @param unitCount the unitCount to set
	 */
	public void setUnitCount(long unitCount) {
		this.unitCount = unitCount;
	}
	/**
	 * @return the stepUnit
	 */
	public long getStepUnit() {
		return stepUnit;
	}
	/**
	 * @param stepUnit the stepUnit to set
	 */
	public void setStepUnit(long stepUnit) {
		this.stepUnit = stepUnit;
	}


	/**
	 * Base initialization runs first, then initModel builds the over-time model and an empty slot
	 * map.
	 */
	@Override
	public void init() {
		super.init();
		initModel();
	}

	/**
	 * Rebuilds the result model, replaces the slot map with an empty one and recomputes step,
	 * window and column layout; resume restores its previous slot map afterwards.
	 */
	protected void initModel() {
		if (getDataResult() != null && getDataResult().getRequest() != null) {
			setGlobalCache(getDataResult().getRequest().isGlobalCache()); 
		}
		SearchResultOverTimeDataModel overTimeModel = new SearchResultOverTimeDataModel();
		overTimeModel.setStartingCalTypes(startingCalTypes);
		resultModel = overTimeModel;  
		if (resultModel != null) {
			resultModel.setCpuLimit(getCpuLimit()); 
		}
		// Replacing the map here discards existing slots, which is why resume saves and restores
		// it around this call.
		timesToFunctions = createOverTimeMap();

		SearchDataModelOverTimeMeta meta = new SearchDataModelOverTimeMeta();
		SearchDataModelMeta delegateMeta = delegateFunction == null ? null : delegateFunction.getMeta();
		List list = new ArrayList();
		List extraList = new ArrayList();
		List indexes = new ArrayList();
		if (delegateMeta != null) {
			SearchDataMetaColumnInfo[] functionColumns = delegateMeta.getColumns();
			if (functionColumns != null) {
				for (int i = 0; i < functionColumns.length; i++) {
					SearchDataMetaColumnInfo searchDataMetaColumnInfo = functionColumns[i];
					// For an expression delegate every column becomes a slot value; otherwise only
					// numeric function columns do and the rest become extra columns. Example:
					// columns [host string, count number function, avg number function] give
					// resultIndexes {1, 2} and one extra column.
					if ((delegateFunction instanceof SearchDataComputationExpressionFunction) 
							|| ((searchDataMetaColumnInfo.getColumnType().equalsIgnoreCase("number") && searchDataMetaColumnInfo.isFunctionColumn()))) {
						list.add(searchDataMetaColumnInfo);	
						indexes.add(new Integer(i));
					} else {
						extraList.add(searchDataMetaColumnInfo);
					}
				}
			}
		}
		startTime = dataResult == null ? -1 : dataResult.getResultStartTime();
		// -2 takes the data result's own step. Example: stepUnit 60000 and unitCount 5 give step
		// 300000; any other combination falls back to 300000.
		if (stepUnit == -2) { // use precision 
			step = dataResult == null ? -1 : dataResult.getResultStep();
		} else if (stepUnit > 0 && unitCount > 0) {
			step = stepUnit * unitCount;
		} else { //default 5 minutes 
			step = 5 * 60 * 1000; 
		}
		
		// A step that is not whole seconds, such as 1500, marks the model as millisecond-precision
		// through setMS.
		if ((step % 1000) != 0) {
			overTimeModel.setMS(true);
		}
		
		meta.setColumns((SearchDataMetaColumnInfo[]) list.toArray(new SearchDataMetaColumnInfo[0]));
		meta.setExtraColumns((SearchDataMetaColumnInfo[]) extraList.toArray(new SearchDataMetaColumnInfo[0]));
		resultIndexes = new int[indexes.size()];

		for (int i = 0; i < indexes.size(); i++) {
			Integer intValue = (Integer)indexes.get(i);
			resultIndexes[i] = intValue.intValue();
		}

		endTime = dataResult == null ? -1 : dataResult.getResultEndTime();

		meta.setStartTime(startTime);
		meta.setStep(step);
		meta.setEndTime(endTime);
		overTimeModel.setMeta(meta);
	}


	// start of the slot that holds the given time; a time of -1 uses startTime
	protected long getStartTimeByStep(long startTime, long time, long step, Calendar cal, boolean changeStartTypes) {
		// With changeStartTypes set, start types are present and the time is positive, the anchor
		// moves one step earlier before alignment. A time of -1 aligns startTime itself using
		// startTypes, which is null when changeStartTypes is false; a positive time is aligned
		// against the anchor with the startingCalTypes field whatever the flag.
		int[][] startTypes = changeStartTypes ? getStartingCalTypes() : null;
		long t = time == -1 ? startTime : time;
		if (changeStartTypes && startTypes != null && t > 0) {
			startTime = startTime - step;
		}
		return time  == -1 ? DateUtil.getStartTimeByStep(t, step, cal, startTypes) : DateUtil.getStartTimeByStep(startTime, t, step, cal, startingCalTypes);
	}


	/**
	 * Default-zone calendar, replaced by one built from the request's user context when present,
	 * so slot alignment follows the user's calendar.
	 */
	protected Calendar createCalendarForUser() {
		Calendar cal = Calendar.getInstance();  
		if (dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().getUserContext() != null) {
			cal = DateUtil.getCalendarByUserContext(dataResult.getRequest().getUserContext(), cal);
		}
		return cal;
	}


	/**
	 * Finds whether the event is overflow and which slot it falls in, switches currFunction when
	 * the event leaves the current slot, feeds it the event, then feeds the total function unless
	 * the event is overflow. numberOfInstances grows by the difference each delegate reports, so
	 * it tracks instances the delegates create internally.
	 */
	@Override
	public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {

		if (query == null || query.getEvent() == null) {
			return;
		}
		boolean overflow = false;
		SearchDataModelEvent event = query.getEvent();
		long time = event.getTime();
		// Example: with endTime 1200000, an event at 1200000 is overflow and one at 1199999 is in
		// range; a non-positive endTime disables overflow.
		if ((time >= endTime) && (endTime > 0)) {
			overflow = true;
		}
		updateEventData(query.getEvent());
		if (resultIndexes != null) {
			long tmpStep = step;
			// Overflow slots use one-minute width when the step is longer, so a 300000 step files
			// overflow events at 60000 granularity.
			if (overflow && (step > DateUtil.MINUTE)) {
				tmpStep = DateUtil.MINUTE;
			}
			boolean createSlot = false;
			// Events without a time (-1) stay in the current slot and open one only when none
			// exists.
			if (time == -1) {
				if (currFunction == null) {
					createSlot = true;
				}
			} else if ((currFunction == null) || (currentTimeSlot == -1) || (time < currentTimeSlot) || (time >= (currentTimeSlot + tmpStep))) {
				createSlot = true;
			}
			SearchDataFunctionExternalResources resources = externlResources;
			Map functionsMap = timesToFunctions;
			if (overflow) {
				if (overFlowTimesToFunctions == null) {
					overFlowTimesToFunctions = createOverTimeMap();
				}
				functionsMap = overFlowTimesToFunctions;
				if (singleFunction && (overflowExternlResources == null)) {
					overflowExternlResources = new SearchDataFunctionExternalResources(null, overFlowTimesToFunctions);
				}
				resources = overflowExternlResources;
			}
			// In single-function mode with no stored wrapper, a temporary one over the chosen map
			// is built for this call only.
			if (singleFunction && resources == null) {
				resources = new SearchDataFunctionExternalResources(null, functionsMap);
			}

			if (createSlot) {
				if (cal == null) {
					cal = createCalendarForUser();   
				}
				// In single-function mode currFunction is kept; otherwise the map holds at most
				// one function per slot start, found by the aligned start.
				long slotStartTime = getStartTimeByStep(startTime, time, tmpStep, cal, true);
				currFunction = singleFunction ? currFunction :  (SearchDataComputationFunction)functionsMap.get(new Long(slotStartTime));
				if (currFunction == null) {
					if (delegateFunction != null) {
						currFunction = (SearchDataComputationFunction)delegateFunction.clone();
						currFunction.setIgnoreEmptyData(true);
						// Clones are stored in the map only when no external resources are in
						// play; with resources, the shared function writes its slot data under the
						// prefix instead.
						if (resources == null) {
							functionsMap.put(new Long(slotStartTime), currFunction);
						}
						numberOfInstances ++;
					}
				} 
				// Pointing the shared function at the slot's prefix routes its following updates
				// into that slot's entry.
				if (singleFunction && (currFunction != null) && currFunction.isUsingExternalResources()) {
					resources.setPrefix(new Long(slotStartTime));
					currFunction.getExternalFunction().setExternalResources(resources);
				}
				// currentTimeSlot moves only when a function exists, so without a delegate every
				// event re-evaluates slot creation.
				if (currFunction != null) {
					currentTimeSlot = slotStartTime;
				}
			}
		}
		if (currFunction != null) {
			long funcNumOfOccurence = currFunction.getNumberOfInstances();
			currFunction.processEvent(query);
			numberOfInstances += currFunction.getNumberOfInstances() - funcNumOfOccurence;
		}

		// The total function is created lazily from the delegate on the first in-range event.
		if (!overflow && (totalFunction == null)) {
			totalFunction = (SearchDataComputationFunction)delegateFunction.clone();
			totalFunction.setIgnoreEmptyData(true);
		}
		if (!overflow && (totalFunction != null)) {
			long funcNumOfOccurence = totalFunction.getNumberOfInstances();
			totalFunction.processEvent(query);
			numberOfInstances += totalFunction.getNumberOfInstances() - funcNumOfOccurence;
		} 
		return;
	}


	@Override
	public void processEmptyEvent(SearchDataComputationFunctionQuery query) throws Exception {
		if (query == null || query.getEvent() == null) {
			return;
		}
		if (delegateFunction == null) {
			return;
		}
		if (totalFunction == null) {
			totalFunction = (SearchDataComputationFunction)delegateFunction.clone();
			totalFunction.setIgnoreEmptyData(true);
		}
		totalFunction.processEmptyEvent(query);		
		return;
	}


	@Override
	public void truncate(SearchDataTruncateRequest truncateRequest) {
		if (totalFunction == null) { // nothing to do 
			return;
		}
		try {
			truncateRequest = (SearchDataTruncateRequest)truncateRequest.clone();
		} catch (Exception e) {
			log.error("Failed to clone truncate request", e);
		}
		List list = new LinkedList();
		// In single-function mode the shared function stands for all slots.
		if (singleFunction) {
			if (currFunction != null) {
				list.add(currFunction);
			}
		} else {
			if (timesToFunctions != null) {
				for (Iterator iterator = timesToFunctions.values().iterator(); iterator.hasNext();) {
					SearchDataComputationFunction func = (SearchDataComputationFunction)iterator.next();
					list.add(func);
				}
			}
			if (overFlowTimesToFunctions != null) {
				for (Iterator iterator = overFlowTimesToFunctions.values().iterator(); iterator.hasNext();) {
					SearchDataComputationFunction func = (SearchDataComputationFunction)iterator.next();
					list.add(func);
				}
			}
		}
		truncateRequest.setDependencyFunctions(list); 
		totalFunction.truncate(truncateRequest);
		//recalculate number of instances
		numberOfInstances = totalFunction.getNumberOfInstances();
		// Example recount: total 3 instances, two slots with 2 each and one overflow slot with 1
		// give numberOfInstances 8.
		long instances = 0;
		if (timesToFunctions != null) {
			for (Iterator iterator = timesToFunctions.values().iterator(); iterator.hasNext();) {
				SearchDataComputationFunction func = (SearchDataComputationFunction)iterator.next();
				long numIns = func.getNumberOfInstances();
				numberOfInstances += numIns;
				instances += numIns;
			}
		}
		long overflowInstances = 0;
		if (overFlowTimesToFunctions != null) {
			for (Iterator iterator = overFlowTimesToFunctions.values().iterator(); iterator.hasNext();) {
				SearchDataComputationFunction func = (SearchDataComputationFunction)iterator.next();
				long numIns = func.getNumberOfInstances();
				numberOfInstances += numIns;
				overflowInstances += numIns;
			}
		}
	}


	/**
	 * While this returns false, doFinal places the total function on the request.
	 */
	protected boolean isCacheInterval() {
		return false;
	}


	@Override
	public void doFinal(SearchDataDoFinalRequest request) {
		if (request == null) {
			request = new SearchDataDoFinalRequest();
		}
		boolean clearResultsModel = (getDataResult() != null) && getDataResult().isClearResultsModel();
		super.doFinal(request); 
		SearchResultOverTimeDataModel overTimeModel = (SearchResultOverTimeDataModel)getResultModel();

		List slots = new ArrayList();
		if (totalFunction != null) {
			SearchDataModelSlotEvent slotEvent = getSlotEvent(request, totalFunction, startTime, endTime);
			if (slotEvent != null) {
				slotEvent.updateRowsDataTime();
				overTimeModel.setTotalSlotEvent(slotEvent);
			}

			if (totalFunction.getResultModel() != null) {
				JSONObject uiPrefs = totalFunction.getResultModel().getUiPrefs();
				if (uiPrefs != null) {
					overTimeModel.addUIPrefs(uiPrefs, true); 
				}
			}
			// The request then carries the total function back to the caller.
			if (!isCacheInterval()) { //will be flushed only in end of interval 
				if (request == null) {
					request = new SearchDataDoFinalRequest();
				}
				request.setTotalFunction(totalFunction);
			}
			if (clearResultsModel) {
				totalFunction.clearResultModel();
			}
		}
		if ((timesToFunctions != null) && (overTimeModel != null)) {
			// Single-function path: a fresh delegate clone finalizes one slot per pass, reading
			// that slot's entries from the iterator and returning its prefix, or null when no slot
			// remains. The loop keeps running while the iterator still holds a pending last entry.
			if (singleFunction && delegateFunction.isUsingExternalResources()) {
				ExternalResourcesMapIterator mapIter = new ExternalResourcesMapIterator(timesToFunctions.entrySet().iterator());
				mapIter.setFinalRequest(request);
				try {
					while (mapIter.hasNext() || (mapIter.getLastEntry(false) != null)) {
						SearchDataComputationFunction curr = (SearchDataComputationFunction)delegateFunction.clone();
						Object prefix = curr.getExternalFunction().doExternalFinal(mapIter);
						if (prefix == null) {
							break;
						}
						if (prefix instanceof Long) {
							long startTime = ((Long)prefix).longValue();
							SearchDataModelSlotEvent slotEvent = getSlotEvent(request, curr, startTime, startTime + step);
							// Example: startTime 600000, step 300000, start types set: a slot at
							// 450000 starts before the window and is dropped; with
							// truncatePartialSlot, a slot at 1050000 ending at 1350000, past
							// endTime 1200000, is dropped too.
							if ((isTruncatePartialSlot() || (startingCalTypes != null)) 
									&& (slotEvent != null) && (startTime > 0) 
									&& ((slotEvent.getStartTime() < this.startTime) 
											|| (isTruncatePartialSlot() && (slotEvent.getEndTime() > this.endTime)))) {
								slotEvent = null;
							}
							if (slotEvent != null) {
								slotEvent.updateRowsDataTime();
								slots.add(slotEvent);
							}
						}

					}
				} catch (Exception e) {
					log.error("Failed to final single function ", e);
				}
			} else {
				// Per-slot path: each stored function is finalized over its own slot range.
				for (Iterator iterator = timesToFunctions.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry entry = (Map.Entry)iterator.next();
					long startTime = ((Long)entry.getKey()).longValue();
					SearchDataComputationFunction func = (SearchDataComputationFunction)entry.getValue();

					SearchDataModelSlotEvent slotEvent = getSlotEvent(request, func, startTime, startTime + step);     
					if ((isTruncatePartialSlot() || (startingCalTypes != null)) 
							&& (slotEvent != null) && (startTime > 0) 
							&& ((slotEvent.getStartTime() < this.startTime) 
									|| (isTruncatePartialSlot() && (slotEvent.getEndTime() > this.endTime)))) {
						slotEvent = null;
					}
					if (slotEvent != null) {
						slotEvent.updateRowsDataTime();
						slots.add(slotEvent);
					}
					if (clearResultsModel) {
						func.clearResultModel();
					}
				}
			}
		} 
		SearchDataModelSlotEvent[] events = (SearchDataModelSlotEvent[])slots.toArray(new SearchDataModelSlotEvent[slots.size()]);
		// Sorting restores time order, since map iteration order need not follow slot starts.
		if (events.length > 1) {
			Arrays.sort(events, SLOTS_COMPARATOR);
		}
		for (int i = 0; i < events.length; i++) {
			SearchDataModelSlotEvent searchDataModelSlotEvent = events[i];
			overTimeModel.addSlot(searchDataModelSlotEvent);
		}
		if (clearResultsModel && (currFunction != null)) {
			currFunction.clearResultModel();
		}
	}


	@Override
	public void clearResultModel() {
		// Also clears the current slot function's model; other slot functions keep theirs.
		super.clearResultModel();
		if (currFunction != null) {
			currFunction.clearResultModel();
		}
	}
	@Override
	public void resume() {
		if ((getResultModel() != null)) {
			Map prevTimesToFunctions = timesToFunctions;
			initModel();
			if (prevTimesToFunctions != null) {
				timesToFunctions = prevTimesToFunctions;
			}
		}
	}

	/**
	 * Finalizes func over the slot range by narrowing the request's times temporarily, restoring
	 * the caller's range so one request serves every slot. The slot value is the table model's
	 * total row, or its first row when there is none, reduced to the resultIndexes columns;
	 * example: resultIndexes {1, 2} and row [web, 12, 3.5] give data [12, 3.5]. Returns null for a
	 * null function, a non-table model or a model without rows.
	 */
	protected SearchDataModelSlotEvent getSlotEvent(SearchDataDoFinalRequest request, SearchDataComputationFunction func, long startTime, long endTime) {
		if (func == null) {
			return null;
		}
		long requestStartTime = request.getStartTime();
		long requestEndTime = request.getEndTime();

		request.setStartTime(startTime);
		request.setEndTime(endTime);
		func.doFinal(request); 
		request.setStartTime(requestStartTime);
		request.setEndTime(requestEndTime);

		SearchResultDataModel functionModel = func.getResultModel();
		if (functionModel != null && functionModel instanceof SearchResultTableDataModel) {
			SearchResultTableDataModel tableModel = (SearchResultTableDataModel)functionModel;
			SearchResultTableDataRow rowEvent = tableModel.getTotalRowsEvent(); 
			if (rowEvent == null) { 
				functionModel.goStart();
				SearchDataModelEvent event = null;
				if ((event = functionModel.nextEvent()) != null) {   
					rowEvent = (SearchResultTableDataRow) event;
				}
			}
			int colsCount = resultIndexes.length;
			Object[] data = new Object[colsCount];
			if (rowEvent != null) {
				for (int i = 0; i < colsCount; i++) {
					data[i] = rowEvent.getValueAt(resultIndexes[i]);
				}
				SearchDataModelSlotEvent slotEvent = new SearchDataModelSlotEvent();
				//fill slot event
				slotEvent.setStartTime(startTime);
				slotEvent.setEndTime(endTime);
				slotEvent.setData(data);
				slotEvent.setRowsModel(tableModel);
				if (delegateFunction != null && delegateFunction.isMultiRowsFunction()) {

				}
				return slotEvent;
			}
		}

		return null;
	}


	/**
	 * Picks the slot map type and, as a side effect, sets singleFunction: true only when the
	 * configuration switch is off and the delegate uses external resources. That mode gets a
	 * TreeMap ordered by the external keys comparator, or natural order when there is none;
	 * otherwise a HashMap.
	 */
	protected Map createOverTimeMap() {
		singleFunction = false;
		if (!ignoreSingleFunction && (delegateFunction != null) && delegateFunction.isUsingExternalResources()) {
			singleFunction = true;
		}
		if (singleFunction) {
			Comparator comp = delegateFunction.getExternalFunction().getExternalKeysComparator();
			return comp == null ? new TreeMap() : new TreeMap(comp); 
		}
		return new HashMap();
	}

	@Override
	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception { 
		if (ser instanceof  SearchDataOverTimeComputationFunction) {
			SearchDataOverTimeComputationFunction overTimeSer = (SearchDataOverTimeComputationFunction)ser;

			// Re-bucketing is needed when the source came from a global or external cache with
			// another step; example: cached step 60000 against this step 300000.
			boolean isDifferentStep = (overTimeSer.isGlobalCache() || overTimeSer.isExternalCache()) && (step != overTimeSer.step);  
			timesToFunctions = createOverTimeMap();
			Map map = overTimeSer.timesToFunctions;
			Map overflowMap = overTimeSer.overFlowTimesToFunctions;
			Calendar cal = createCalendarForUser();
			if (overflowMap != null) {
				if (overFlowTimesToFunctions == null) {
					overFlowTimesToFunctions = createOverTimeMap();
				}
				if (singleFunction && (overflowExternlResources == null)) {
					overflowExternlResources = new SearchDataFunctionExternalResources(null, overFlowTimesToFunctions);
				}
			}
			if ((map != null) || (overflowMap != null)) {
				if (singleFunction && (externlResources == null)) {
					externlResources = new SearchDataFunctionExternalResources(null, timesToFunctions);
				}
				if (externlResources != null) {
					currFunction = (SearchDataComputationFunction)delegateFunction.clone();
					currFunction.setIgnoreEmptyData(true);
				}
				if (map != null) {
					updateFromFunctionSerialiazeExternal(timesToFunctions, map, externlResources, isDifferentStep, true, cal);
				}
				if (overflowMap != null) {
					// Overflow entries are re-bucketed whenever this step exceeds a minute,
					// because processEvent keyed them at one-minute width.
					updateFromFunctionSerialiazeExternal(timesToFunctions, overflowMap, externlResources, step > DateUtil.MINUTE, true, cal);
				}

				if (totalFunction == null) {
					totalFunction = (SearchDataComputationFunction)delegateFunction.clone();
					totalFunction.setIgnoreEmptyData(true);
				}
				// In external mode the slots were loaded into the shared function, so its contents
				// merge into the total in one step.
				if (externlResources != null) {
					totalFunction.mergeFunction(currFunction);
				}

				// Entries of an external cache at or after endTime are also loaded as overflow.
				if (map != null && overTimeSer.isExternalCache() && isAllowOverFlow()) {
					if (overFlowTimesToFunctions == null) {
						overFlowTimesToFunctions = createOverTimeMap();
					}
					if (singleFunction && (overflowExternlResources == null)) {
						overflowExternlResources = new SearchDataFunctionExternalResources(null, overFlowTimesToFunctions);
					}
					updateFromFunctionSerialiazeExternal(overFlowTimesToFunctions, map, overflowExternlResources, step > DateUtil.MINUTE, false, cal);
				}
				if (overflowMap != null && isAllowOverFlow()) {
					updateFromFunctionSerialiazeExternal(overFlowTimesToFunctions, overflowMap, overflowExternlResources, step > DateUtil.MINUTE, false, cal);
				} 
				if (isUpdateTotalOnly()) {
					timesToFunctions.clear();
				}
			}
			if (singleFunction) {
				currFunction.getExternalFunction().setExternalResources(externlResources);
			}

			long sTime = overTimeSer.getStartTime();
			long eTime = overTimeSer.getEndTime();
			// The serialized window is clamped into this one before widening. Example: this
			// 600000..1200000 and serialized 300000..900000 give 600000 and 900000.
			if ((sTime > 0) && (startTime > 0)) {
				if (sTime < startTime) {
					sTime = startTime;
				}
			}
			if ((eTime > 0) && (endTime > 0)) {
				if (eTime > endTime) {
					eTime = endTime;
				}
			}
			// The start and end are replaced only when unset (-1) or when the candidate lies
			// outside them.
			if (sTime > 0) {
				if ((getStartTime() == -1) || (sTime < getStartTime())) {
					setStartTime(sTime); 
				}
			}
			if (eTime > 0) {
				if ((getEndTime() == -1) || (eTime > getEndTime())) {
					setEndTime(eTime);
				}
			}
		} else { //updating total only
			if (totalFunction == null) {
				totalFunction = (SearchDataComputationFunction)delegateFunction.clone();
				totalFunction.setIgnoreEmptyData(true);
			}
			totalFunction.updateFromFunctionSerialiaze(ser);
		}
	}


	// loads the serialized slot functions of map into times, keeping either the in-range slots or the overflow slots
	protected void updateFromFunctionSerialiazeExternal(Map times, Map map, SearchDataFunctionExternalResources externlResources, boolean isDifferentStep, boolean betweenTimes, Calendar cal)
	throws Exception {
		// start is the raw startTime when re-bucketing, otherwise the aligned slot start. A sorted
		// map in single-function mode is handed whole to the shared function with a prefix range;
		// with external resources and any other map, each selected entry is replayed through the
		// shared function under its prefix; otherwise each selected entry becomes a fresh delegate
		// clone stored in times.
		long start = isDifferentStep ? startTime : getStartTimeByStep(startTime, startTime, step, cal, true);
		if (singleFunction && (map instanceof NavigableMap)) {
			if (singleFunction) {
				currFunction.getExternalFunction().setExternalResources(externlResources);
			}
			SearchDataFunctionExternalResources serExternlResources = new SearchDataFunctionExternalResources(null, map);
			// In-range loads keep prefixes from start to endTime, overflow loads from endTime
			// upward; a negative endTime leaves the range unset.
			if (endTime >= 0) {
				if (betweenTimes) {
					serExternlResources.setFromPrefix(new Long(start));
					serExternlResources.setToPrefix(new Long(endTime));	
				} else {
					serExternlResources.setFromPrefix(new Long(endTime));
					serExternlResources.setToPrefix(new Long(Long.MAX_VALUE));

				} 
			}
			// Re-keying then happens per prefix through updatePrefix.
			if (isDifferentStep) {
				serExternlResources.setPrefixUpdater(this);
			}
			currFunction.getExternalFunction().updateExternalFromFunctionSerialiaze(serExternlResources);
		} else if (externlResources != null) {
			currFunction = (SearchDataComputationFunction)delegateFunction.clone();
			currFunction.setIgnoreEmptyData(true);
			if (currFunction != null && currFunction.isUsingExternalResources()) {
				if (singleFunction) {
					currFunction.getExternalFunction().setExternalResources(externlResources);
				}
				long overFlowEndTime = getOverFlowEndTime();
				SearchDataFunctionExternalResources serExternlResources = new SearchDataFunctionExternalResources(null, times);
				for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry entry = (Map.Entry) iterator.next();
					Long key = (Long) entry.getKey();
					Serializable funcSer = (Serializable)entry.getValue();

					long time = key.longValue();

					// In-range keeps keys in [start, endTime), or every key from start when
					// endTime is -1; overflow keeps keys in [endTime, getOverFlowEndTime()),
					// unbounded when that is -1.
					if ((betweenTimes && (time >= start) && ((time < endTime) || (endTime == -1))) ||
							(!betweenTimes && (time >= endTime) && ((overFlowEndTime == -1) || (time < overFlowEndTime)))) {
						if (isDifferentStep) {
							long newKey = key.longValue();
							long slotStartTime = getStartTimeByStep(startTime, newKey, step, cal, true);
							key = new Long(slotStartTime);
							serExternlResources.setPrefix(key);
						} else {
							serExternlResources.setPrefix(new Long(time));
						}
						currFunction.getExternalFunction().setExternalResources(serExternlResources);
						currFunction.updateFromFunctionSerialiaze(funcSer);
					}
				}
			}
		} else {
			long overFlowEndTime = getOverFlowEndTime();
			for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				Long key = (Long) entry.getKey();
				Serializable funcSer = (Serializable)entry.getValue();

				long time = key.longValue();

				if ((betweenTimes && (time >= start) && ((time < endTime) || (endTime == -1))) ||
						(!betweenTimes && (time >= endTime) && ((overFlowEndTime == -1) || (time < overFlowEndTime)))) {
					if (isDifferentStep) {
						long newKey = key.longValue();
						long slotStartTime = getStartTimeByStep(startTime, newKey, step, cal, false);
						key = new Long(slotStartTime);
					}

					SearchDataComputationFunction func = (SearchDataComputationFunction)delegateFunction.clone();
					func.updateFromFunctionSerialiaze(funcSer);
					func.setIgnoreEmptyData(true);

					// When re-bucketing, several serialized slots can land on one new key, such as
					// one-minute slots folded into a five-minute step, so later ones merge into
					// the function already stored.
					if (isDifferentStep) {
						SearchDataComputationFunction mergeFunc = (SearchDataComputationFunction)times.get(key);
						if (mergeFunc != null) {
							mergeFunc.mergeFunction(func);
						} else {
							times.put(key, func);
						}
					} else {
						times.put(key, func);
					}

					if (totalFunction == null) {
						totalFunction = (SearchDataComputationFunction)delegateFunction.clone();
						totalFunction.setIgnoreEmptyData(true);
					}
					// Overflow slots are kept out of the total, matching processEvent.
					if (betweenTimes) { // updating only not from overflow cache
						totalFunction.mergeFunction(func);
					}
				}
			}
		}
	}


	/**
	 * -1 leaves overflow keys without an upper bound when serialized overflow is loaded.
	 */
	protected long getOverFlowEndTime() {
		return -1;
	}


	/**
	 * While true, serialized overflow data is loaded into the overflow map.
	 */
	protected boolean isAllowOverFlow() {
		return true;
	}


	@Override
	public void mergeFunction(SearchDataComputationFunction func) throws Exception {
		mergeEventData(func);
		if (func instanceof SearchDataOverTimeComputationFunction) {        
			SearchDataOverTimeComputationFunction overTimeFunc = (SearchDataOverTimeComputationFunction)func;
			Map map = overTimeFunc.timesToFunctions;
			if (map != null) {
				ExternalResourcesFunction externalFunction = delegateFunction.getExternalFunction();
				if (externalFunction != null && (externlResources == null)) {
					externlResources = new SearchDataFunctionExternalResources(null, timesToFunctions);
				}
				mergeFunction(map, timesToFunctions, externlResources, overTimeFunc.totalFunction, true);
			}
			map = overTimeFunc.overFlowTimesToFunctions;
			if (map != null) {
				ExternalResourcesFunction externalFunction = delegateFunction.getExternalFunction();
				if (overFlowTimesToFunctions == null) {
					overFlowTimesToFunctions = createOverTimeMap();
				}
				if (externalFunction != null && (overflowExternlResources == null)) {
					overflowExternlResources = new SearchDataFunctionExternalResources(null, overFlowTimesToFunctions);
				}
				mergeFunction(map, overFlowTimesToFunctions, overflowExternlResources, null, false);
			}
			if ((currFunction != null) && currFunction.isUsingExternalResources()) {
				currFunction.getExternalFunction().setExternalResources(externlResources);
			}		
		}
	}


	/**
	 * In external mode the shared current function absorbs the other map through external
	 * resources, and totalFunc merges into the total when updateTotal is set. Otherwise each slot
	 * function is cloned, then merged into the slot with the same key or stored new, and merged
	 * into the total when updateTotal is set. isUpdateTotalOnly suppresses the slot-map changes
	 * but not the total.
	 */
	public void mergeFunction(Map map, Map times, SearchDataFunctionExternalResources externlResources, SearchDataComputationFunction totalFunc, boolean updateTotal) throws Exception {
		if (map != null) {
			ExternalResourcesFunction externalFunction = delegateFunction.getExternalFunction();
			if (externalFunction != null) {
				if (currFunction == null) {
					currFunction = (SearchDataComputationFunction)delegateFunction.clone();
					currFunction.setIgnoreEmptyData(true);
				}
				if ((currFunction != null) && currFunction.isUsingExternalResources()) {
					currFunction.getExternalFunction().setExternalResources(externlResources);
				}		
				SearchDataFunctionExternalResources serExternlResources = new SearchDataFunctionExternalResources(null, map);
				if (!isUpdateTotalOnly()) {
					currFunction.getExternalFunction().mergeExternalFunction(serExternlResources);
				}
				if (totalFunction == null) {
					totalFunction = (SearchDataComputationFunction)delegateFunction.clone();
					totalFunction.setIgnoreEmptyData(true);
				}
				if ((totalFunc != null) && updateTotal) {
					totalFunction.mergeFunction(totalFunc); 
				}
			} else {
				for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry entry = (Map.Entry) iterator.next();
					Object key = entry.getKey();
					SearchDataComputationFunction timeFunc = (SearchDataComputationFunction)entry.getValue();
					timeFunc = (SearchDataComputationFunction)timeFunc.clone();
					if (!isUpdateTotalOnly()) {
						SearchDataComputationFunction currentTimeFunc = (SearchDataComputationFunction)times.get(key);
						if (currentTimeFunc != null) {
							currentTimeFunc.mergeFunction(timeFunc);
						} else {
							times.put(key, timeFunc);
						}
					}
					if (updateTotal) {
						if (totalFunction == null) {
							totalFunction = (SearchDataComputationFunction)delegateFunction.clone();
							totalFunction.setIgnoreEmptyData(true);
						}
						totalFunction.mergeFunction(timeFunc); 
					}
				}
			}
		}
	}


	@Override
	public Object clone() throws CloneNotSupportedException {
		SearchDataOverTimeComputationFunction result = (SearchDataOverTimeComputationFunction)super.clone();
		if (resultModel != null) {
			result.initModel();
		} else {
			result.timesToFunctions = result.createOverTimeMap();
		}
		result.currentTimeSlot = -1;
		for (Iterator iterator = timesToFunctions.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			Object key = entry.getKey();
			SearchDataComputationFunction timeFunc = (SearchDataComputationFunction)entry.getValue();
			timeFunc = (SearchDataComputationFunction)timeFunc.clone();
			result.timesToFunctions.put(key, timeFunc);
		}
		if (overFlowTimesToFunctions != null) {
			result.overFlowTimesToFunctions = result.createOverTimeMap();
			for (Iterator iterator = overFlowTimesToFunctions.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				Object key = entry.getKey();
				SearchDataComputationFunction timeFunc = (SearchDataComputationFunction)entry.getValue();
				timeFunc = (SearchDataComputationFunction)timeFunc.clone();
				result.overFlowTimesToFunctions.put(key, timeFunc);
			}
		}
		if (totalFunction != null) {
			result.totalFunction = (SearchDataComputationFunction)totalFunction.clone();
		}
		if (currFunction != null) {
			result.currFunction = (SearchDataComputationFunction)currFunction.clone();
		}
		return result;
	}

	@Override
	public String toString() {
		return "over time " + super.toString() + " - " + timesToFunctions;
	}

	@Override
	public boolean isHandleOverTime() {
		return true;
	}

	@Override
	public long getMemorySize() {
		long result = super.getMemorySize() + 30;
		if (timesToFunctions != null) {
			if (singleFunction && (currFunction != null)) {
				result += currFunction.getMemorySize(); 
			} else {
				for (Iterator iterator = timesToFunctions.values().iterator(); iterator.hasNext();) {
					SearchDataComputationFunction func = (SearchDataComputationFunction) iterator.next();
					result += func.getMemorySize() + 8;
				} 
				if (overFlowTimesToFunctions != null) {
					for (Iterator iterator = overFlowTimesToFunctions.values().iterator(); iterator.hasNext();) {
						SearchDataComputationFunction func = (SearchDataComputationFunction) iterator.next();
						result += func.getMemorySize() + 8;
					} 
				}
			}
			if (totalFunction != null) {
				result += totalFunction.getMemorySize();
			}
		}
		return result;
	}


	@Override
	public Object updatePrefix(Object prefix) {
		if (prefix instanceof Long) {
			long newKey = ((Long)prefix).longValue();  
			if (cal == null) {
				cal = createCalendarForUser();
			}
			long slotStartTime = getStartTimeByStep(startTime, newKey, step, cal, false);
			prefix = new Long(slotStartTime);
		}
		return prefix;
	}


	/**
	 * @return the globalCache
	 */
	public boolean isGlobalCache() {
		return globalCache;
	}


	/**
	 * @param globalCache the globalCache to set
	 */
	public void setGlobalCache(boolean globalCache) {
		this.globalCache = globalCache;
	}


	/**
	 * @return the timesToFunctions
	 */
	public Map getTimesToFunctions() {
		return timesToFunctions;
	}


	/**
	 * @param timesToFunctions the timesToFunctions to set
	 */
	public void setTimesToFunctions(Map timesToFunctions) {
		this.timesToFunctions = timesToFunctions;
	}


	/**
	 * @return the startingCalTypes
	 */
	public int[][] getStartingCalTypes() {
		return startingCalTypes;
	}


	/**
	 * @param startingCalTypes the startingCalTypes to set
	 */
	public void setStartingCalTypes(int[][] startingCalTypes) {
		this.startingCalTypes = startingCalTypes;
	}


	/**
	 * @return the truncatePartialSlot
	 */
	public boolean isTruncatePartialSlot() {
		return truncatePartialSlot;
	}


	/**
	 * @param truncatePartialSlot the truncatePartialSlot to set
	 */
	public void setTruncatePartialSlot(boolean truncatePartialSlot) {
		this.truncatePartialSlot = truncatePartialSlot;
	}


	@Override
	public void printData(StringBuffer buffer, String prefix) {
		if (totalFunction != null) {
			buffer.append(prefix + "\"total\" : { \n");
			totalFunction.printData(buffer, prefix + "\t");
			buffer.append(prefix + "}\n");
		} 
		if (timesToFunctions != null) {
			List list = new ArrayList();
			list.addAll(timesToFunctions.keySet());
			if (list.size() > 1) {
				// Keys that are neither Long nor carry a Long prefix sort as 0.
				Collections.sort(list, new Comparator() {
					@Override
					public int compare(Object o1, Object o2) {
						Long l1 = null;
						if (o1 instanceof SearchResultGroupByPrefixValue) {
							o1 = ((SearchResultGroupByPrefixValue)o1).getPrefix();
						}
						if (o1 instanceof Long) {
							l1 = (Long)o1;
						} else {
							l1 = new Long(0);
						}
						Long l2 = null;
						if (o2 instanceof SearchResultGroupByPrefixValue) {
							o2 = ((SearchResultGroupByPrefixValue)o2).getPrefix();
						}
						if (o2 instanceof Long) {
							l2 = (Long)o2;
						} else {
							l2 = new Long(0);
						}
						return l1.compareTo(l2);
					}
				});
			}
			// This format uses the default time zone, not the user calendar used for slotting.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			buffer.append(prefix + ",\"overtime\" : { \n");
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				Object obj =  iterator.next();
				Object key = obj;
				Long l = null;
				String groupKey = null;
				if (obj instanceof SearchResultGroupByPrefixValue) {
					obj = ((SearchResultGroupByPrefixValue)key).getPrefix();
					groupKey = ((SearchResultGroupByPrefixValue)key).toString();
				}
				if (obj instanceof Long) {
					l = (Long)obj;
				}
				buffer.append(prefix + "\t\"" + (format.format(new Date(l.longValue())) + (groupKey == null ? "" : " " + groupKey))  + "\" : { \n");
				Object value = timesToFunctions.get(key);
				if (value instanceof SearchDataComputationFunction) {
					SearchDataComputationFunction timeFunc =  (SearchDataComputationFunction)value;
					timeFunc.printData(buffer, prefix + "\t\t");
				} else {
					buffer.append(value);
				}
				buffer.append(prefix + "\t}\n");
			}
			buffer.append("}\n");
		} 
	}


	/**
	 * @return the overFlowTimesToFunctions
	 */
	public Map getOverFlowTimesToFunctions() {
		return overFlowTimesToFunctions;
	}


	@Override
	public int getFunctionGroupByKeyCount() {
		return 0;
	}


	/**
	 * @return the step
	 */
	public long getStep() {
		return step;
	}


	/**
	 * @return the externalCache
	 */
	public boolean isExternalCache() {
		return externalCache;
	}


	/**
	 * @param externalCache the externalCache to set
	 */
	public void setExternalCache(boolean externalCache) {
		this.externalCache = externalCache;
	}


	/**
	 * While false, merges and serialized loads update the slots as well as the total; true keeps
	 * only the total and clears the loaded slots.
	 */
	public boolean isUpdateTotalOnly() {
		return false;
	}

}
