/*
 * Base Lucene scorer that gathers the record numbers matched inside a document into a set. When a
 * query step is active, it also groups those records into time slots keyed by slot start time,
 * plus one catch-all slot keyed by Long.MAX_VALUE. updateQueryTimes reads the DateSearchResults
 * and switches on slot collection and record-time fetching. addRecord fills the set and the slots,
 * and revertResult swaps both for their complement. The maps are handed between scorers through
 * the getters, the setters and addAllMatchedRecordsSlots. Setting docBase or the time range filter
 * also passes the value on to innerScorer when one is set.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.AllRecordsScorer;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.RecordScorer;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioSimpleCharStream;
import zalmerio.eye.data.index.adapters.defaultadapter.util.date.ScorerTimeRangeFilter;
import zalmerio.eye.util.DateUtil;

public abstract class MatchedRecordsScorer extends Scorer implements RecordsMatcher{
	protected boolean isNot = false;
	protected int opType = 3;
	
	protected AtomicReaderContext context;

	protected boolean updateReverseMatchedRecordsSlots = false;
	/**
	 * Raw set of Integer record numbers; revertResult treats them as indexes from 0 to
	 * numberOfRecords-1.
	 */
	protected HashSet matchedRecords = new HashSet();
	/**
	 * Slot start time to record numbers; the Long.MAX_VALUE key holds every record that was placed
	 * in any slot.
	 */
	protected HashMap<Long, HashSet<Integer>> matchedRecordsSlots = new HashMap<Long, HashSet<Integer>>();
	/**
	 * Record number to slot start key, filled by addRecord only while
	 * updateReverseMatchedRecordsSlots is set; revertResult reads it from allScorer to find a
	 * record's slot.
	 */
	protected HashMap<Integer, Long> reverseMatchedRecordsSlots = new HashMap<Integer, Long>();
	
	protected int lastRecordPosition = -1;
	protected int columnsCount = 0;
	protected RecordMask recordMask;
	protected HashSet columns = null;
	protected int recordLen = -1;
	
	protected boolean updateMatchedRecordsSlots = false;
	protected RecordScorer innerScorer;
	protected AllRecordsScorer allScorer;
	
	protected DateSearchResults dateSearchResults;
	
	protected long queryStartTime = -1;
	protected long queryEndTime = -1;
	protected long querySteps = -1; 
	protected boolean fetchRecordTimeDiff = false;
	
	protected int docBase = -1;
	protected int lastDoc = -1;
	protected int maxDoc = -1;
	protected boolean dateSearchResultsInitialized = false;
	protected int dateSearchResultsMinDocBase = -1;
	protected int dateSearchResultsMaxDocBase = -1;
	
	protected int minDateSearchResultDoc = -1;
	protected int maxDateSearchResultDoc = -1;
	
	protected ScorerTimeRangeFilter scorerTimeRangeFilter;
	protected boolean scanMoreForUnmatchedDocuments = false;

	protected MatchedRecordsScorer(Weight weight) {
		super(weight);
	}
	
	/**
	 * Does nothing when dateSearchResults is null, and only ever raises flags, so earlier settings
	 * survive a second call.
	 */
	protected void updateQueryTimes() {
		if (dateSearchResults != null){
			long steps = dateSearchResults.getSteps();
			// A step of -1 or one at least MAX_BLOCK_TIMESPAN leaves slot collection and
			// querySteps unchanged, so addRecord then skips slotting unless they were set
			// elsewhere.
			if (steps != -1 && steps < ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN) {
				fetchRecordTimeDiff = true;
				updateMatchedRecordsSlots = true;
				querySteps = steps;
			}
			
			long startTime = dateSearchResults.getQueryStartTime();
			if (startTime > 0){
				long startTimeByStep = DateUtil.getStartTimeByStep(startTime, ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN);
				// Only a start that differs from its step-aligned start is stored; an aligned
				// start leaves queryStartTime at -1.
				if (startTimeByStep < startTime){
					queryStartTime = startTime;
					fetchRecordTimeDiff = true;
				}
			}
			
			long endTime = dateSearchResults.getQueryEndTime();
			if (endTime > 0){
				long endTimeByStep = DateUtil.getEndTimeByStep(endTime, ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN);
				// The +1 lets an end one unit short of the aligned end count as aligned: with an
				// aligned end of 1000, endTime 999 gives 1000 > 1000, which is false and stores
				// nothing, while endTime 500 is stored.
				if (endTimeByStep > endTime+1){
					queryEndTime = endTime;
					fetchRecordTimeDiff = true;
				}
			}
			
			// This local shadows the field, hence the explicit this. on assignment.
			ScorerTimeRangeFilter scorerTimeRangeFilter = dateSearchResults.getScorerTimeRangeFilter();
			if (scorerTimeRangeFilter != null){
				this.scorerTimeRangeFilter = scorerTimeRangeFilter;
				fetchRecordTimeDiff = true;
			}
		}
	}
	
	protected void revertResult(int numberOfRecords){
		revertResult(numberOfRecords, -1);
	}
	
	/**
	 * Replaces matchedRecords and matchedRecordsSlots with new objects holding the complement over
	 * 0..numberOfRecords-1, so sets previously handed to other scorers keep the old content. For
	 * example, 4 records with {1,3} matched become {0,2}. With docStartTime -1 the slot map ends
	 * up empty, and reverseMatchedRecordsSlots is left unchanged.
	 */
	protected void revertResult(int numberOfRecords, long docStartTime){
		HashSet revertedSet = new HashSet();
		HashMap<Long, HashSet<Integer>> revertedRecordsSlots = new HashMap<Long, HashSet<Integer>>();
		for (int i=0; i<numberOfRecords; i++){
			Integer rec = new Integer(i);
			if (!matchedRecords.contains(rec)){
				revertedSet.add(rec);
				
				
				if (docStartTime != -1){
					Long slotStartKey = null;
					// With allScorer set, each record goes to the slot allScorer recorded for it,
					// and a record without an entry lands only in the catch-all slot. Without
					// allScorer, every reverted record shares the one slot of docStartTime.
					if (allScorer != null){
						HashMap<Integer, Long> reverseMatchedRecords = allScorer.getReverseMatchedRecordsSlots();
						if (reverseMatchedRecords != null)
							slotStartKey = reverseMatchedRecords.get(rec);
					} else{
						long slotStartTime = DateUtil.getStartTimeByStep(docStartTime, querySteps);
						slotStartKey = new Long(slotStartTime);
					}
						
					HashSet slotMatchedRecords = null;
					if( slotStartKey != null){
						slotMatchedRecords = revertedRecordsSlots.get(slotStartKey);
						if (slotMatchedRecords == null){
							slotMatchedRecords = new HashSet();
							revertedRecordsSlots.put(slotStartKey, slotMatchedRecords);
						}
						slotMatchedRecords.add(rec);
					}
					
					// The catch-all slot receives every reverted record whenever docStartTime is
					// given, slotted or not.
					slotStartKey = new Long(Long.MAX_VALUE);
					slotMatchedRecords = revertedRecordsSlots.get(slotStartKey);
					if (slotMatchedRecords == null){
						slotMatchedRecords = new HashSet();
						revertedRecordsSlots.put(slotStartKey, slotMatchedRecords);
					}
					slotMatchedRecords.add(rec);
				}
			}
		}
		
		matchedRecords = revertedSet;
		matchedRecordsSlots = revertedRecordsSlots;
	}
	
	/**
	 * A null array keeps the previous column set; otherwise the set is replaced, and duplicate
	 * column numbers collapse.
	 */
	protected void updateColumns(int[] columns){
		if (columns == null)
			return;
		
		HashSet colSet = new HashSet();
		for (int i=0; i<columns.length; i++)
			colSet.add(new Integer(columns[i]));
		
		this.columns = colSet;
	}
	
	/**
	 * The record always joins matchedRecords. Slotting also needs slot collection on, a known step
	 * and a known recordTime (not -1).
	 */
	protected void addRecord(long recordTime, Integer recordNumber){
		matchedRecords.add(recordNumber);
		if (updateMatchedRecordsSlots && querySteps != -1 && recordTime != -1){
			long slotStartTime = DateUtil.getStartTimeByStep(recordTime, querySteps);
			Long slotStartKey = new Long(slotStartTime);
			HashSet	slotMatchedRecords = matchedRecordsSlots.get(slotStartKey);
			if (slotMatchedRecords == null){
				slotMatchedRecords = new HashSet();
				matchedRecordsSlots.put(slotStartKey, slotMatchedRecords);
			}
			slotMatchedRecords.add(recordNumber);
			
			// Lets a later revertResult on a scorer that holds this one as allScorer look up which
			// slot each record belonged to.
			if (updateReverseMatchedRecordsSlots){
				reverseMatchedRecordsSlots.put(recordNumber, slotStartKey);
			}
			
			slotStartKey = new Long(Long.MAX_VALUE);
			slotMatchedRecords = matchedRecordsSlots.get(slotStartKey);
			if (slotMatchedRecords == null){
				slotMatchedRecords = new HashSet();
				matchedRecordsSlots.put(slotStartKey, slotMatchedRecords);
			}
			slotMatchedRecords.add(recordNumber);
		}
	}

	/**
	 * Null is ignored. A key missing here stores the caller's set object itself, so later
	 * additions under that key also change the caller's set, while existing keys take the union.
	 */
	protected void addAllMatchedRecordsSlots(HashMap<Long, HashSet<Integer>> slots){
		if (slots != null){
			Iterator<Map.Entry<Long, HashSet<Integer>>> it = slots.entrySet().iterator();
			Map.Entry<Long, HashSet<Integer>> entry = null;
			while (it.hasNext()){
				entry = it.next();
				Long slotStartKey = entry.getKey();
				HashSet<Integer> recordNumbers = entry.getValue();
				HashSet	slotMatchedRecords = matchedRecordsSlots.get(slotStartKey);
				if (slotMatchedRecords == null){
					matchedRecordsSlots.put(slotStartKey, recordNumbers);
				} else {
					slotMatchedRecords.addAll(recordNumbers);
				}
			}
		}
	}
	
	
	/**
	 * Counts distinct record numbers, since matchedRecords is a set.
	 */
	protected int getNumberOfRecordsMatched(){
		return matchedRecords.size();
	}
	
	/**
	 * @return the matchedRecords
	 */
	public HashSet getMatchedRecords() {
		// Returns the live set, not a copy.
		return matchedRecords;
	}

	/**
	 * @param matchedRecords the matchedRecords to set
	 */
	public void setMatchedRecords(HashSet matchedRecords) {
		this.matchedRecords = matchedRecords;
	}

	/**
	 * @return the matchedRecordsSlots
	 */
	public HashMap<Long, HashSet<Integer>> getMatchedRecordsSlots() {
		return matchedRecordsSlots;
	}

	/**
	 * @param matchedRecordsSlots the matchedRecordsSlots to set
	 */
	public void setMatchedRecordsSlots(
			HashMap<Long, HashSet<Integer>> matchedRecordsSlots) {
		this.matchedRecordsSlots = matchedRecordsSlots;
	}

	public HashMap<Integer, Long> getReverseMatchedRecordsSlots() {
		return reverseMatchedRecordsSlots;
	}

	public void setReverseMatchedRecordsSlots(
			HashMap<Integer, Long> reverseMatchedRecordsSlots) {
		this.reverseMatchedRecordsSlots = reverseMatchedRecordsSlots;
	}

	/**
	 * @return the isNot
	 */
	public boolean isNot() {
		return isNot;
	}

	/**
	 * @param isNot the isNot to set
	 */
	public void setNot(boolean isNot) {
		this.isNot = isNot;
	}

	/**
	 * @return the opType
	 */
	public int getOpType() {
		return opType;
	}

	/**
	 * @param opType the opType to set
	 */
	public void setOpType(int opType) {
		this.opType = opType;
	}

	public boolean isUpdateReverseMatchedRecordsSlots() {
		return updateReverseMatchedRecordsSlots;
	}

	public void setUpdateReverseMatchedRecordsSlots(
			boolean updateReverseMatchedRecordsSlots) {
		this.updateReverseMatchedRecordsSlots = updateReverseMatchedRecordsSlots;
	}

	/**
	 * @return the innerScorer
	 */
	public RecordScorer getInnerScorer() {
		return innerScorer;
	}

	/**
	 * @param innerScorer the innerScorer to set
	 */
	public void setInnerScorer(RecordScorer innerScorer) {
		this.innerScorer = innerScorer;
	}

	/**
	 * @return the allScorer
	 */
	public AllRecordsScorer getAllScorer() {
		return allScorer;
	}

	/**
	 * @param allScorer the allScorer to set
	 */
	public void setAllScorer(AllRecordsScorer allScorer) {
		this.allScorer = allScorer;
	}

	/**
	 * @return the context
	 */
	public AtomicReaderContext getContext() {
		return context;
	}

	/**
	 * @param context the context to set
	 */
	public void setContext(AtomicReaderContext context) {
		this.context = context;
	}

	/**
	 * @return the dateSearchResults
	 */
	public DateSearchResults getDateSearchResults() {
		return dateSearchResults;
	}

	/**
	 * @param dateSearchResults the dateSearchResults to set
	 */
	public void setDateSearchResults(DateSearchResults dateSearchResults) {
		this.dateSearchResults = dateSearchResults;
	}

	/**
	 * @return the queryStartTime
	 */
	public long getQueryStartTime() {
		return queryStartTime;
	}

	/**
	 * @param queryStartTime the queryStartTime to set
	 */
	public void setQueryStartTime(long queryStartTime) {
		this.queryStartTime = queryStartTime;
	}

	/**
	 * @return the queryEndTime
	 */
	public long getQueryEndTime() {
		return queryEndTime;
	}

	/**
	 * @param queryEndTime the queryEndTime to set
	 */
	public void setQueryEndTime(long queryEndTime) {
		this.queryEndTime = queryEndTime;
	}

	/**
	 * @return the fetchRecordTimeDiff
	 */
	public boolean isFetchRecordTimeDiff() {
		return fetchRecordTimeDiff;
	}

	/**
	 * @param fetchRecordTimeDiff the fetchRecordTimeDiff to set
	 */
	public void setFetchRecordTimeDiff(boolean fetchRecordTimeDiff) {
		this.fetchRecordTimeDiff = fetchRecordTimeDiff;
	}

	/**
	 * @return the docBase
	 */
	public int getDocBase() {
		return docBase;
	}

	/**
	 * @param docBase the docBase to set
	 */
	public void setDocBase(int docBase) {
		// Keeps innerScorer on the same docBase; an innerScorer set later does not get it.
		this.docBase = docBase;
		if (innerScorer != null)
			innerScorer.setDocBase(docBase);
	}

	/**
	 * @return the updateMatchedRecordsSlots
	 */
	public boolean isUpdateMatchedRecordsSlots() {
		return updateMatchedRecordsSlots;
	}

	/**
	 * @param updateMatchedRecordsSlots the updateMatchedRecordsSlots to set
	 */
	public void setUpdateMatchedRecordsSlots(boolean updateMatchedRecordsSlots) {
		this.updateMatchedRecordsSlots = updateMatchedRecordsSlots;
	}

	/**
	 * @return the querySteps
	 */
	public long getQuerySteps() {
		return querySteps;
	}

	/**
	 * @param querySteps the querySteps to set
	 */
	public void setQuerySteps(long querySteps) {
		this.querySteps = querySteps;
	}

	public ScorerTimeRangeFilter getScorerTimeRangeFilter() {
		return scorerTimeRangeFilter;
	}

	public void setScorerTimeRangeFilter(
			ScorerTimeRangeFilter scorerTimeRangeFilter) {
		// Forwarded like docBase, and only to an innerScorer already present.
		this.scorerTimeRangeFilter = scorerTimeRangeFilter;
		if (innerScorer != null)
			innerScorer.setScorerTimeRangeFilter(scorerTimeRangeFilter);
	}
}
