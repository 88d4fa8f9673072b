/*
 * Splits incoming events into time slots, runs a separate copy of a template function per slot,
 * and then feeds each slot's results to a delegate function, typically an anomaly function. During
 * processing, processEvent maps each event's time to a slot time, finds or inserts the slot in a
 * list kept in ascending time order, and passes the event to that slot's copy of origFunction.
 * Partial results from other instances are merged into this slot list either by merging or by
 * overwriting. At doFinal, gaps are filled from the configured time frames. Each slot is then
 * finalized in order, and its result rows are replayed into the delegate, stamped with the slot
 * time.
 */
package zalmerio.eye.search.computation.function.anomaly;

import com.zalmerio.plugins.common.interfaces.functions.anomaly.ZalmeRioAnomalyFunctionMeta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import zalmerio.eye.search.common.SearchDataTimeFrame;
import zalmerio.eye.search.computation.function.SearchDataComputationDelegateFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.util.DateUtil;

public class SearchDataComputationAnomalyOverTimeFunction extends SearchDataComputationDelegateFunction{

	private static final long serialVersionUID = 6547799849755832290L;
	/**
	 * Time settings for slotting and for the anomaly meta: start, end, step, anomaly start, extra
	 * info, the force-start flag, the new-data flag and optional time frames.
	 */
	protected AnomalyOverTimeFunctionInfo anomalyOverTimeInfo = null;
	/**
	 * Kept in ascending slot time by processEvent and updateSlotsList, with at most one slot per
	 * time. Each slot carries its own clone of origFunction.
	 */
	protected LinkedList<AnomalyOverTimeFunctionSlot> slots = null;
	/**
	 * Template that each slot function is cloned from. Being transient, it is not serialized, so a
	 * deserialized instance ignores events until a template is set again.
	 */
	protected transient SearchDataComputationFunction origFunction;

	public AnomalyOverTimeFunctionInfo getAnomalyOverTimeInfo() {
		return anomalyOverTimeInfo;
	}

	/**
	 * Replaces the delegate's anomaly meta with one built from the new info, but only when the
	 * delegate is an anomaly function that already has a meta. A fresh meta object is built, so
	 * fields that were set only on the old meta are not carried over.
	 */
	public void setAnomalyOverTimeInfo(AnomalyOverTimeFunctionInfo anomalyOverTimeInfo) {
		this.anomalyOverTimeInfo = anomalyOverTimeInfo;
		
		if(anomalyOverTimeInfo != null){
			if(delegateFunction != null && delegateFunction instanceof SearchDataAnomalyFunction){
				SearchDataAnomalyFunction anomalyFunc = (SearchDataAnomalyFunction)delegateFunction;
				ZalmeRioAnomalyFunctionMeta anomalyMeta = anomalyFunc.getAnomalyMeta();
				if(anomalyMeta != null){
					ZalmeRioAnomalyFunctionMeta meta = new ZalmeRioAnomalyFunctionMeta();
					meta.setDataStartTime(anomalyOverTimeInfo.getStartTime());
					meta.setDataEndTime(anomalyOverTimeInfo.getEndTime());
					meta.setDataStep(anomalyOverTimeInfo.getStep());
					meta.setAnomalyStartTime(anomalyOverTimeInfo.getAnomalyStartTime());
					meta.setExtraInfo(anomalyOverTimeInfo.getExtraInfo());
					anomalyFunc.setAnomalyMeta(meta);
				}
			}
		}
	}


	/**
	 * Needs origFunction and an event. Events whose mapped time is zero or negative are dropped,
	 * so no slot is ever keyed at or below zero.
	 */
	@Override
	public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
		if(origFunction != null && query.getEvent() != null){
			long time = getUpdatedTime(query.getEvent().getTime());
			if(time > 0){
				if(slots == null){
					slots = new LinkedList<AnomalyOverTimeFunctionSlot>();
				}
				
				AnomalyOverTimeFunctionSlot slot = null;
				int size = slots.size();
				if(size > 0){
					ListIterator<AnomalyOverTimeFunctionSlot> anomalyOverTimeFunctionSlotListIterator = slots.listIterator();
					AnomalyOverTimeFunctionSlot anomalyOverTimeFunctionSlot = null;
					while(anomalyOverTimeFunctionSlotListIterator.hasNext()){
						anomalyOverTimeFunctionSlot = anomalyOverTimeFunctionSlotListIterator.next();
						// Linear scan over the sorted slots: stop at an equal time, or insert
						// before the first later slot.
						if(anomalyOverTimeFunctionSlot.getTime() == time){
							slot = anomalyOverTimeFunctionSlot;
							break;
						}else{
							if (time < anomalyOverTimeFunctionSlot.getTime()){
								// After next() returned the later slot, previous() steps the
								// cursor back in front of it, so add() puts the new slot just
								// before it and keeps the ascending order. For example, with slots
								// 10 and 30, an event mapped to 20 is inserted between them.
								AnomalyOverTimeFunctionSlot previous = anomalyOverTimeFunctionSlotListIterator.previous();
								slot = createSlot(this, time);
								anomalyOverTimeFunctionSlotListIterator.add(slot);
								break;
							}
						}
					}
					// The scan reached the end without a match, so the iterator sits after the
					// last slot and add() appends, since this time is later than every existing
					// slot.
					if(slot == null){
						slot = createSlot(this, time);
						anomalyOverTimeFunctionSlotListIterator.add(slot);
					}
				}else{
					slot = createSlot(this,time);
					slots.add(slot);
				}
							
				if(slot != null && slot.getFunction() != null){
					slot.getFunction().processEvent(query);
				}
			}
		}
	}

	/**
	 * Makes a slot holding a fresh clone of this instance's origFunction. The new-data flag is
	 * taken from anomalyFunc's info, which may be another instance during a merge. If no template
	 * is set, the slot has no function.
	 */
	protected AnomalyOverTimeFunctionSlot createSlot(SearchDataComputationAnomalyOverTimeFunction anomalyFunc, long time) throws Exception {
		AnomalyOverTimeFunctionSlot slot =  new AnomalyOverTimeFunctionSlot(time);

		if(anomalyFunc.anomalyOverTimeInfo != null){
			slot.setNewData(anomalyFunc.anomalyOverTimeInfo.isNewData());
		}
		if(origFunction != null) {
			slot.setFunction((SearchDataComputationFunction)origFunction.clone());
		}
		return slot;

	}
	
	/**
	 * Same as createSlot, but the caller supplies the new-data flag; updateEmptySlots uses it for
	 * frames that received no events.
	 */
	protected AnomalyOverTimeFunctionSlot createEmptySlot(SearchDataComputationAnomalyOverTimeFunction anomalyFunc, long time, boolean isNewData) throws Exception {
		AnomalyOverTimeFunctionSlot slot =  new AnomalyOverTimeFunctionSlot(time);
		slot.setNewData(isNewData);
		if(origFunction != null) {
			slot.setFunction((SearchDataComputationFunction)origFunction.clone());
		}
		return slot;

	}
	/**
	 * Maps an event time to a slot time. Non-positive times are returned unchanged. With
	 * force-start, every time maps to the configured start time. Otherwise, when the step is
	 * positive, the time goes through DateUtil.getStartTimeByStep. Otherwise a positive start time
	 * is used, and with no info the raw time becomes its own slot.
	 */
	protected long getUpdatedTime(long time) {
		if(time <= 0) return time;
		if(anomalyOverTimeInfo != null){
			if(anomalyOverTimeInfo.isForceUseStartTime()){
				time = anomalyOverTimeInfo.getStartTime();
			}else if(time > 0 && anomalyOverTimeInfo.getStep() > 0){
				time = DateUtil.getStartTimeByStep(time, anomalyOverTimeInfo.getStep());
			}else if(anomalyOverTimeInfo.getStartTime() > 0){
				time = anomalyOverTimeInfo.getStartTime();
			}
		}
		return time;
	}
	/**
	 * Two-pointer merge of another sorted slot list into this one. Each incoming slot is folded
	 * into a slot of equal time, either by mergeFunction or by updateFromFunctionSerialiaze
	 * depending on isMerge. Incoming times with no match get a new slot at the right place.
	 * Example: this [10,30] and other [5,10,40] give [5,10,30,40], with 10 combined. The slot
	 * functions come from createSlot, so origFunction must be set for them to exist.
	 */
	protected void updateSlotsList(SearchDataComputationAnomalyOverTimeFunction anomalyFunc, LinkedList<AnomalyOverTimeFunctionSlot> otherSlots, boolean isMerge) throws Exception {
	

		if(otherSlots == null || otherSlots.isEmpty()){
			return;
		}
		
		if(slots == null){
			slots = new LinkedList<AnomalyOverTimeFunctionSlot>();
		}
		ListIterator<AnomalyOverTimeFunctionSlot> anomalyOverTimeFunctionSlotListIterator = slots.listIterator();
		ListIterator<AnomalyOverTimeFunctionSlot> anomalyOverTimeFunctionSlotListIterator1 = otherSlots.listIterator();

		int size = slots.size();
		
		if(size > 0){
			AnomalyOverTimeFunctionSlot anomalyOverTimeFunctionSlot = null;
			AnomalyOverTimeFunctionSlot anomalyOverTimeFunctionSlot1 = null;
			

			// Both lists are known to be non-empty here, so both iterators can be primed without a
			// hasNext check.
			anomalyOverTimeFunctionSlot1 = anomalyOverTimeFunctionSlotListIterator1.next();
			anomalyOverTimeFunctionSlot = anomalyOverTimeFunctionSlotListIterator.next();
			AnomalyOverTimeFunctionSlot slot = null;

			while(anomalyOverTimeFunctionSlot != null && anomalyOverTimeFunctionSlot1 != null){
				slot = null;
				long time = anomalyOverTimeFunctionSlot1.getTime();
				// Equal times: fold the incoming slot into the existing one and move only the
				// incoming cursor. This cursor advances at the bottom of the loop.
				if(anomalyOverTimeFunctionSlot.getTime() == time){
					slot = anomalyOverTimeFunctionSlot;
					if(isMerge){
						slot.getFunction().mergeFunction(anomalyOverTimeFunctionSlot1.getFunction());
					}else{
						slot.getFunction().updateFromFunctionSerialiaze(anomalyOverTimeFunctionSlot1.getFunction());
					}
					if(anomalyOverTimeFunctionSlotListIterator1.hasNext()){
						anomalyOverTimeFunctionSlot1 = anomalyOverTimeFunctionSlotListIterator1.next();
					}else{
						anomalyOverTimeFunctionSlot1 = null;
					}
				}else{
					// Incoming time is earlier than the current slot, so it has no match. Step
					// back in front of the current slot and insert the new slot there. The next()
					// at the bottom of the loop then returns the current slot again, so it is
					// compared with the next incoming slot. An incoming time later than the
					// current slot falls through and simply advances this cursor.
					if (time < anomalyOverTimeFunctionSlot.getTime()){
						AnomalyOverTimeFunctionSlot previous = anomalyOverTimeFunctionSlotListIterator.previous();
						slot = createSlot(anomalyFunc, time);
						if(isMerge){
							slot.getFunction().mergeFunction(anomalyOverTimeFunctionSlot1.getFunction());
						}else{
							slot.getFunction().updateFromFunctionSerialiaze(anomalyOverTimeFunctionSlot1.getFunction());
						}
						anomalyOverTimeFunctionSlotListIterator.add(slot);
						if(anomalyOverTimeFunctionSlotListIterator1.hasNext()){
							anomalyOverTimeFunctionSlot1 = anomalyOverTimeFunctionSlotListIterator1.next();
						}else{
							anomalyOverTimeFunctionSlot1 = null;
						}
					}
				}

			// Advances this list on every pass. The loop ends once either list runs out.
			if( anomalyOverTimeFunctionSlotListIterator.hasNext())
				anomalyOverTimeFunctionSlot = anomalyOverTimeFunctionSlotListIterator.next();
			else anomalyOverTimeFunctionSlot = null;		
		}
			// Incoming slots left after this list is exhausted are all later than every existing
			// slot. The iterator sits at the end, so they are appended in order.
			while(anomalyOverTimeFunctionSlot1 != null){
				slot = createSlot(anomalyFunc, anomalyOverTimeFunctionSlot1.getTime());
				if(isMerge){
					slot.getFunction().mergeFunction(anomalyOverTimeFunctionSlot1.getFunction());
				}else{
					slot.getFunction().updateFromFunctionSerialiaze(anomalyOverTimeFunctionSlot1.getFunction());
				}
				anomalyOverTimeFunctionSlotListIterator.add(slot);
				if(anomalyOverTimeFunctionSlotListIterator1.hasNext()){
					anomalyOverTimeFunctionSlot1 = anomalyOverTimeFunctionSlotListIterator1.next();
				}else{
					anomalyOverTimeFunctionSlot1 = null;
				}
			}


		}else{
			// create all slots
			AnomalyOverTimeFunctionSlot anomalyOverTimeFunctionSlot1 = anomalyOverTimeFunctionSlotListIterator1.next();
			// Empty local list: every incoming slot becomes a new slot, in the incoming order.
			while(anomalyOverTimeFunctionSlot1 != null){
				AnomalyOverTimeFunctionSlot slot = createSlot(anomalyFunc, anomalyOverTimeFunctionSlot1.getTime());
				if(isMerge){
					slot.getFunction().mergeFunction(anomalyOverTimeFunctionSlot1.getFunction());
				}else{
					slot.getFunction().updateFromFunctionSerialiaze(anomalyOverTimeFunctionSlot1.getFunction());
				}
				anomalyOverTimeFunctionSlotListIterator.add(slot);
				if(anomalyOverTimeFunctionSlotListIterator1.hasNext()){
					anomalyOverTimeFunctionSlot1 = anomalyOverTimeFunctionSlotListIterator1.next();
				}else{
					anomalyOverTimeFunctionSlot1 = null;
				}
			}
		}

	}

	/**
	 * Copies state from a serialized function. For another instance of this class, the delegate is
	 * updated first and then the slots are overwritten slot by slot. For any other function, its
	 * result becomes one new slot. In both cases the superclass update runs at the end.
	 */
	@Override
	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {
		
		if(ser instanceof SearchDataComputationAnomalyOverTimeFunction){
			SearchDataComputationAnomalyOverTimeFunction anomalyFunc = (SearchDataComputationAnomalyOverTimeFunction)ser;
			
			super.updateDelegateFromFunctionSerialiaze(anomalyFunc.getDelegateFunction());
			if(anomalyFunc.slots != null && !anomalyFunc.slots.isEmpty()){
				// With force-start, the incoming slots are re-timed in place to the start time so
				// they all land on a single slot. This changes the source object's slots.
				if(anomalyOverTimeInfo != null && anomalyOverTimeInfo.isForceUseStartTime()){
					if(anomalyOverTimeInfo.getStartTime() > 0){
						for (AnomalyOverTimeFunctionSlot slot : anomalyFunc.slots) {
							slot.setTime(anomalyOverTimeInfo.getStartTime());
						}
					}
				}
				updateSlotsList(this,anomalyFunc.slots,false);
			}
		}else if(ser instanceof SearchDataComputationFunction){
			SearchDataComputationFunction func = (SearchDataComputationFunction)ser;
			
			// Falls back to the configured start time when the function's own start time maps to
			// nothing positive.
			long time = getUpdatedTime(func.getStartTime());
			if(time <= 0 && anomalyOverTimeInfo != null && anomalyOverTimeInfo.getStartTime() > 0){
				time = anomalyOverTimeInfo.getStartTime();
			}
			if(time > 0){
				AnomalyOverTimeFunctionSlot slot = createSlot(this, time);
				if(slot.getFunction() != null){
					slot.getFunction().updateFromFunctionSerialiaze(ser);
					if(slots == null){
						slots = new LinkedList<AnomalyOverTimeFunctionSlot>();
					}
					// Appended at the tail without a position search, so it is not placed by time.
					slots.add(slot);
				}
			}
		}

		// Runs for every input type, after the slot handling above.
		super.updateFromFunctionSerialiaze(ser);
	}

	/**
	 * Combining with another instance merges its slots into ours. New slots take the new-data flag
	 * from the other instance's info. The two delegates are also merged.
	 */
	@Override
	public void mergeFunction(SearchDataComputationFunction func) throws Exception {
	
		if(func instanceof SearchDataComputationAnomalyOverTimeFunction){
			SearchDataComputationAnomalyOverTimeFunction anomalyFunc = (SearchDataComputationAnomalyOverTimeFunction)func;
			if(anomalyFunc.slots != null){
				// Runs only for a non-null slot list. An empty list returns from updateSlotsList
				// without creating our list, and the null check that follows creates it.
				updateSlotsList(anomalyFunc, anomalyFunc.slots,true);
				if(slots == null){
					slots = new LinkedList<AnomalyOverTimeFunctionSlot>();
				}
			}
			if(delegateFunction != null && anomalyFunc.getDelegateFunction() != null){
				delegateFunction.mergeFunction(anomalyFunc.getDelegateFunction());
			}
		}else{
			if(delegateFunction != null){
				delegateFunction.mergeFunction(func);
			}
			long time = getUpdatedTime(func.getStartTime());
			if(time <= 0 && anomalyOverTimeInfo != null && anomalyOverTimeInfo.getStartTime() > 0){
				time = anomalyOverTimeInfo.getStartTime();
			}
			if(time > 0){
				AnomalyOverTimeFunctionSlot slot = createSlot(this, time);
				if(slot.getFunction() != null){
					slot.getFunction().mergeFunction(func);
				}
			}
		}

	}

	/**
	 * Finalizes a slot's function and replays every row of its result model into the delegate.
	 * Each event's time is overwritten with the slot time, so the delegate sees one point in time
	 * per slot. The query carries the slot's new-data flag.
	 */
	protected void updateDelegateFromOrig(AnomalyOverTimeFunctionSlot slot) throws Exception {
		if(delegateFunction != null){			
			slot.getFunction().doFinal();
			SearchResultDataModel columnDataResult = slot.getFunction().getResultModel();
			if(columnDataResult != null){			
				SearchDataComputationFunction delegate = getDelegateFunction();
				SearchDataAnomalyFunctionQuery query = new SearchDataAnomalyFunctionQuery();
				query.setNewData(slot.isNewData());			
				query.setModel(columnDataResult);
				columnDataResult.goStart();
				SearchDataModelEvent event = columnDataResult.nextEvent();
				while(event != null){
					query.setEvent(event);
					event.setTime(slot.getTime());
					delegate.processEvent(query);
					event = columnDataResult.nextEvent();
				}				
			}
		}
	}
	

	
	@Override
	public SearchDataModelMeta getMeta() {
		final SearchResultDataModel resultModel = getResultModel();
		return resultModel == null ? null : resultModel.getMetaData();
	}
	
	/**
	 * Results come from the delegate when there is one, not from the slot functions.
	 */
	@Override
	public SearchResultDataModel getResultModel(){
		if(delegateFunction != null){
			return delegateFunction.getResultModel();
		}
		return super.getResultModel();
	}
	/**
	 * Initializes the template, then configures an anomaly delegate before calling its init. The
	 * anomaly meta and extra columns are set first so they are in place when init runs.
	 */
	@Override
	public void init() {
		super.init();

		if(origFunction != null) {
			// update the orig function
			origFunction.init();
			
		}

		if(delegateFunction != null){
			if(delegateFunction instanceof SearchDataAnomalyFunction){
				if(anomalyOverTimeInfo != null){
					ZalmeRioAnomalyFunctionMeta meta = new ZalmeRioAnomalyFunctionMeta();
					meta.setDataStartTime(anomalyOverTimeInfo.getStartTime());
					meta.setDataEndTime(anomalyOverTimeInfo.getEndTime());
					meta.setDataStep(anomalyOverTimeInfo.getStep());
					meta.setAnomalyStartTime(anomalyOverTimeInfo.getAnomalyStartTime());
					meta.setExtraInfo(anomalyOverTimeInfo.getExtraInfo());
					SearchDataAnomalyFunction anomalyFunc = (SearchDataAnomalyFunction)delegateFunction;
					anomalyFunc.setAnomalyMeta(meta);	
				}			
				// Extra columns are derived only for grouped templates whose result has more than
				// one column.
				if(origFunction != null && origFunction.getFunctionGroupByKeyCount() > 0) {
					SearchResultDataModel resultModel = origFunction.getResultModel();
					if(resultModel != null) {
						SearchDataModelMeta metaData = resultModel.getMetaData();			
						if(metaData != null && metaData.getColumnsCount() > 1) {
							SearchDataMetaColumnInfo[] columns = metaData.getColumns();
							if(columns != null){
								List<SearchDataMetaColumnInfo> list = new ArrayList<SearchDataMetaColumnInfo>();
								SearchDataMetaColumnInfo prevInfo = null;
								// Non-function columns are kept. Each function column is held back
								// and added only when the next function column appears, so the
								// last function column is left out. For example, [host, count,
								// avg], with count and avg as function columns, gives [host,
								// count].
								for (SearchDataMetaColumnInfo column : columns) {
									if(!column.isFunctionColumn()){
										list.add(column);
									}else{
										if(prevInfo != null){
											list.add(prevInfo);
											prevInfo = column;
										}else{
											prevInfo = column;
										}
									}
								}

								if(!list.isEmpty()){
									SearchDataAnomalyFunction anomalyFunc = (SearchDataAnomalyFunction)delegateFunction;
									anomalyFunc.setExtraCols(list.toArray(new SearchDataMetaColumnInfo[list.size()]));
								}
							}
						}
					}
				}
			}
			delegateFunction.init();
		}

	}
	/**
	 * Deep copy: the slot list, every slot, the delegate and the template are cloned, so the copy
	 * shares no slot functions with the source.
	 */
	public Object clone() throws CloneNotSupportedException {
		SearchDataComputationAnomalyOverTimeFunction result = (SearchDataComputationAnomalyOverTimeFunction)super.clone();
		if(result != null){
			if(result.slots != null){
				result.slots = new LinkedList<AnomalyOverTimeFunctionSlot>();
				for (AnomalyOverTimeFunctionSlot slot : slots) {
					AnomalyOverTimeFunctionSlot clone = (AnomalyOverTimeFunctionSlot)slot.clone();
					result.slots.add(clone);
				}
			}
			
			if(result.delegateFunction != null){
				result.delegateFunction = (SearchDataComputationFunction)(result.delegateFunction.clone());
			}
			
			if(result.origFunction != null){
				result.origFunction = (SearchDataComputationFunction)result.origFunction.clone();
			}
		}
		return result;
	}

	/**
	 * Fills gaps from the time frames, then feeds every slot into the delegate in list order
	 * before the superclass doFinal.
	 */
	@Override
	public void doFinal(SearchDataDoFinalRequest request) {

		if(slots != null){
			try {
				LinkedList<AnomalyOverTimeFunctionSlot> slots2 = updateEmptySlots(slots);
				for (AnomalyOverTimeFunctionSlot slot : slots2) {
					updateDelegateFromOrig(slot);
				}
			} catch (Exception e) {
				log.error("Failed to cdo final over time function ",e);
			}
		}
		super.doFinal(request);
	}
	
	/**
	 * Rebuilds the slot list to line up with the configured time frames, and does so only when the
	 * slot count differs from the frame count. A matching count returns the list as is.
	 */
	protected LinkedList<AnomalyOverTimeFunctionSlot> updateEmptySlots(LinkedList<AnomalyOverTimeFunctionSlot> slots) throws Exception{
		if(slots != null && anomalyOverTimeInfo != null && anomalyOverTimeInfo.getSearchDataTimeFrames() != null){
			List<SearchDataTimeFrame> searchDataTimeFrames = anomalyOverTimeInfo.getSearchDataTimeFrames();
			if(slots.size() != searchDataTimeFrames.size()){
				// update missing frames to our slots
				LinkedList<AnomalyOverTimeFunctionSlot> newSlots = new LinkedList<AnomalyOverTimeFunctionSlot>();
				int j =0;
				int i = searchDataTimeFrames.size();
				// Frames are read from the last index down to 0 while slots are read from the
				// head. They line up only when later indexes hold earlier frames. Only the frame
				// at index 0 marks its empty slot as new data.
				while(--i >= 0){
					SearchDataTimeFrame timeFrame = searchDataTimeFrames.get(i);
					AnomalyOverTimeFunctionSlot prevAnomalyOverTimeFunctionSlot = null;
					if(j < slots.size()){
						while(j < slots.size()){
							AnomalyOverTimeFunctionSlot anomalyOverTimeFunctionSlot = slots.get(j);
								// A slot at or past the frame end belongs to a later frame. It is
								// left for the next frame, and an empty slot is made at this
								// frame's start if nothing fell into this one.
								if(anomalyOverTimeFunctionSlot.getTime() >= timeFrame.getEndTime()){
									if(prevAnomalyOverTimeFunctionSlot == null){
										// no slot in this frame yet, add an empty one
										AnomalyOverTimeFunctionSlot slot = createEmptySlot(this, timeFrame.getStartTime(),i == 0);
										newSlots.add(slot);										
									}
									break;
								}else if(anomalyOverTimeFunctionSlot.getTime() < timeFrame.getStartTime()){
									j++;
									continue;
								}
														
							// The first slot inside the frame is kept. Later slots in the same
							// frame are merged into it. Example: frames [20,30), [10,20), [0,10)
							// at indexes 0 to 2, with slots 5 and 25, give 5, an empty slot at 10,
							// and 25.
							if(prevAnomalyOverTimeFunctionSlot != null){
								prevAnomalyOverTimeFunctionSlot.getFunction().mergeFunction(anomalyOverTimeFunctionSlot.getFunction());
								j++;
							}else{
								newSlots.add(anomalyOverTimeFunctionSlot);
								prevAnomalyOverTimeFunctionSlot = anomalyOverTimeFunctionSlot;
								j++;
							}
						}
					}else {
						// No slots left, so every remaining frame gets an empty slot at its start.
						AnomalyOverTimeFunctionSlot slot = createEmptySlot(this, timeFrame.getStartTime(),i == 0);
						newSlots.add(slot);
						
					}
								
				}
				return newSlots;
			}
		}
		return slots;
	}

	public SearchDataComputationFunction getOrigFunction() {
		return origFunction;
	}


	public void setOrigFunction(SearchDataComputationFunction origFunction) {
		this.origFunction = origFunction;
	}
	public void updateWithExternalFunction(SearchDataComputationFunction func){
		setOrigFunction(func);
	}
	@Override
	public boolean isMultiEvents() {
		return true;
	}

	@Override
	public boolean isTotalUsed() {
		if(delegateFunction != null){
			return delegateFunction.isTotalUsed();
		}
		return super.isTotalUsed();
	}

	/**
	 * The grouping comes from the template, because the slot functions are clones of it.
	 */
	@Override
	public int getFunctionGroupByKeyCount() {
		if(origFunction != null){
			return origFunction.getFunctionGroupByKeyCount();
		}
		return super.getFunctionGroupByKeyCount();
	}
	
	public Object[] getFunctionGroupByKeys(SearchDataComputationFunctionQuery query) throws Exception {
		if(origFunction != null){
			return origFunction.getFunctionGroupByKeys(query);
		}
		return super.getFunctionGroupByKeys(query);
	}

	@Override
	public void setReusable(boolean reusable) {
		super.setReusable(reusable);
		if(origFunction != null){
			origFunction.setReusable(reusable);
		}
	}

	@Override
	public void clearResultModel() {
		super.clearResultModel();
		if(origFunction != null) origFunction.clearResultModel();		
		if(slots != null) {
			for (Iterator<AnomalyOverTimeFunctionSlot> iterator = slots.iterator(); iterator.hasNext();) {
				AnomalyOverTimeFunctionSlot slot = iterator.next();
				SearchDataComputationFunction function = slot.getFunction();
				if(function != null) function.clearResultModel();
			}
		}
	}

	@Override
	public void resume() {
		super.resume();
		if(origFunction != null) origFunction.resume();		
		
	}

	/**
	 * Counts 4 bytes for the template reference, not the template's own size, plus the size of
	 * each slot function.
	 */
	@Override
	public long getMemorySize() {
		long result = super.getMemorySize();
		if(origFunction != null){
			result += 4L;
		}
		if(slots != null){			
			for (AnomalyOverTimeFunctionSlot anomalyOverTimeFunctionSlot : slots) {
				SearchDataComputationFunction so = anomalyOverTimeFunctionSlot.getFunction();
				if(so != null){
					result += so.getMemorySize();
				}
			}
		}
		return result;
	}
	
	@Override
	public void clearAfterDump() {
		super.clearAfterDump();
		if(origFunction != null) origFunction.clearAfterDump();		
		if(slots != null) {
			for (Iterator<AnomalyOverTimeFunctionSlot> iterator = slots.iterator(); iterator.hasNext();) {
				AnomalyOverTimeFunctionSlot slot = iterator.next();
				SearchDataComputationFunction function = slot.getFunction();
				if(function != null) function.clearAfterDump();
			}
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		if(origFunction != null) origFunction.dispose();		
		if(slots != null) {
			for (Iterator<AnomalyOverTimeFunctionSlot> iterator = slots.iterator(); iterator.hasNext();) {
				AnomalyOverTimeFunctionSlot slot = iterator.next();
				SearchDataComputationFunction function = slot.getFunction();
				if(function != null) function.dispose();
			}
		}
		
	}
	/**
	 * Prints each slot that has a function as a nested block labelled with the slot time as a
	 * Date.
	 */
	public void printData(StringBuffer buffer, String prefix) {
		super.printData(buffer, prefix);
		buffer.append(prefix+"Anomaly { \n");
		String innerPrefix = prefix +"\t";
		if(slots != null) {
			for (AnomalyOverTimeFunctionSlot slot : slots) {
				SearchDataComputationFunction function = slot.getFunction();
				if(function != null){
					buffer.append(innerPrefix+"slot " + new Date(slot.getTime()) + " { \n");
						function.printData(buffer, innerPrefix);
					buffer.append(innerPrefix+"} \n");
				}
			}
		}
		buffer.append(prefix+"} \n");
	}	
}
