/*
 * Scores Lucene term spans by the records inside each indexed document rather than by raw hits.
 * For each document, nextDoc or advance calls setFreqCurrentDoc, which asks an inner RecordScorer
 * where each term position falls: which record, which column and at what time. The inner scorer
 * answers through getRecordPosition by walking its own spans as record boundaries and decoding
 * their payloads. The outer scorer keeps the distinct matching record numbers, optionally grouped
 * by time slot. In NOT mode the match is inverted against the document's stored numRecords, and
 * documents without any term hit are emitted too. score(Collector) drives the loop, and date
 * search results bound which documents are visited and which records need per-record time checks.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsAndPositionsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Weight;
import org.apache.lucene.search.payloads.PayloadFunction;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.search.spans.SpanScorer;
import org.apache.lucene.search.spans.Spans;
import org.apache.lucene.search.spans.TermSpans;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.RecordsMatcher;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioSimpleCharStream;
import zalmerio.eye.data.index.adapters.defaultadapter.util.date.ScorerTimeRangeFilter;
import zalmerio.eye.util.DateUtil;

/**
 * One class plays two roles. A matching scorer counts records per document, while an instance set
 * with setRecordsFetcher(true) only resets its position cache in setFreqCurrentDoc and is then
 * walked by getRecordPosition on behalf of the scorer that holds it as innerScorer.
 */
public class RecordScorer extends SpanScorer implements RecordsMatcher {
	/**
	 * Holds whichever payload array was read last in getRecordPosition; the reference is replaced,
	 * not filled, so the initial 256 bytes are only a starting value.
	 */
	protected byte[] payload = new byte[256];
	protected DocsAndPositionsEnum postings;
	protected Term term;
	protected float payloadScore;
	protected int payloadsSeen;
	protected PayloadFunction function;
	protected boolean includeSpanScore;
	protected RecordScorer innerScorer;
	protected AllRecordsScorer allScorer;
	protected boolean isRecordsFetcher = false;
	protected RecordMask recordMask;
	/**
	 * Null accepts a hit in any column; otherwise holds the Integer column indexes built by
	 * updateColumns.
	 */
	protected HashSet columns = null;
	protected boolean forceColumnInfo = false;
	protected int recordLen = -1;
	/**
	 * Set in updateQueryTimes when the query step is finer than a block; it makes addRecord and
	 * revertResult group records by time slot.
	 */
	protected boolean updateMatchedRecordsSlots = false;
	/**
	 * When true, getRecordPosition decodes per-record times from payloads even if no columns were
	 * asked for.
	 */
	protected boolean fetchRecordTimeDiff = false;
	protected boolean isNot = false;
	/**
	 * Chooses the hit rule in setFreqCurrentDoc: 3 accepts any hit, while 1 and 4 to 8 need the
	 * term to fill a one-token column.
	 */
	protected int opType = 0;
	protected AtomicReaderContext context = null;
    protected IndexReader reader = null;
    protected DateSearchResults dateSearchResults = null;
	/**
	 * Stay at -1 unless the query start or end lies inside a block; only then are records in
	 * marginal documents compared against them.
	 */
	protected long queryStartTime = -1l;
	protected long queryEndTime = -1l;
	protected long querySteps = -1l;
	/**
	 * Stored-field selections, so that reader.document loads only the fields each path reads.
	 */
	protected HashSet<String> fieldsSelectedNumRecordsStartTime = null;
	protected HashSet<String> fieldsSelectedNumColumnsStartTime = null;
	/**
	 * Offset of this segment in the whole index; -1 until setDocBase is called, and nextDoc skips
	 * date bounding while it is -1.
	 */
	protected int docBase = -1;
	/**
	 * Last document handed out; the NOT path emits every document after it that has no term hit.
	 */
	protected int lastDoc = -1;
	protected int maxDoc = -1;
	protected boolean initialized = false;
	protected boolean matchingDocFound = false;
	/**
	 * Set once the spans are exhausted in NOT mode, so that the remaining documents up to maxDoc
	 * are still visited, each with all its records matched.
	 */
	protected boolean scanMoreForUnmatchedDocuments = false;
	protected boolean dateSearchResultsInitialized = false;
	protected int dateSearchResultsMinDocBase = -1;
	protected int dateSearchResultsMaxDocBase = -1;
	/**
	 * Bounds in segment-relative document numbers, derived in nextDoc by subtracting docBase from
	 * the values in dateSearchResults.
	 */
	protected int minDateSearchResultDoc = -1;
	protected int maxDateSearchResultDoc = -1;
	/**
	 * Documents at or below the lower marginal bound, or at or above the upper one, get their
	 * record times compared against queryStartTime and queryEndTime.
	 */
	protected int maxLowerMarginalDateSearchResultDoc = -1;
	protected int minUpperMarginalDateSearchResultDoc = -1;
	protected TimeZone storedTimeZone = null;
	protected TimeZone runtimeTimeZone = null;
	protected ScorerTimeRangeFilter scorerTimeRangeFilter = null;
	protected HashSet matchedRecords = new HashSet();
	/**
	 * Maps a slot start time to the record numbers matched in that slot; in NOT mode the key
	 * Long.MAX_VALUE also collects every inverted record.
	 */
	protected HashMap<Long, HashSet<Integer>> matchedRecordsSlots = new HashMap<Long, HashSet<Integer>>();
	/**
	 * Cache used by getRecordPosition: the boundary position reached, the record it closed, and
	 * the absolute start position of each column in that record.
	 */
	protected int lastRecordPosition = -1;
	protected RecordPosition lastRecordPositionInfo = null;
	protected int[] lastRecordColPositions = null;
	protected int columnsCount = 0;
	protected HashMap recordPositionToRecordNumber = null;
	/**
	 * Returned when no record boundary lies beyond a term position; its record number -1 makes
	 * setFreqCurrentDoc ignore the hit.
	 */
	protected RecordPosition EMPTY_RECORD_POSITION = new RecordPosition(-1, -1, -1, -1, true);
	protected static final Logger log = Logger.getLogger(RecordScorer.class);

	/**
	 * updateQueryTimes reads dateSearchResults, so it must run after that field is assigned; a
	 * null recordMask gives recordLen 0.
	 */
	public RecordScorer(TermSpans spans, Term term, Weight weight, Similarity.SloppySimScorer docScorer, boolean includeSpanScore, PayloadFunction function, RecordMask recordMask, int[] columns,
			boolean isNot, int opType, DateSearchResults dateSearchResults) throws IOException {
		super(spans, weight, docScorer);
		this.term = term;
		this.postings = spans.getPostings();
		this.includeSpanScore = includeSpanScore;
		this.function = function;
		this.recordMask = recordMask;
		this.recordLen = recordMask != null ? recordMask.getCulomnsNumber() : 0;
		if (columns != null) {
			updateColumns(columns);
		}
		this.isNot = isNot;
		this.opType = opType;
		this.dateSearchResults = dateSearchResults;

		HashSet set = new HashSet();
		set.add("numRecords");
		set.add("startTimeLong");
		fieldsSelectedNumRecordsStartTime = set;

		set = new HashSet();
		set.add("numColumns");
		set.add("startTimeLong");
		fieldsSelectedNumColumnsStartTime = set;

		updateQueryTimes();
	}

	/**
	 * Boxes each column index into an Integer so that contains checks in setFreqCurrentDoc match.
	 */
	protected void updateColumns(int[] columns) {
		HashSet colSet = new HashSet();
		for (int i = 0; i < columns.length; i++) {
			colSet.add(new Integer(columns[i]));
		}
		this.columns = colSet;
	}

	/**
	 * Turns the date search settings into flags. A step shorter than MAX_BLOCK_TIMESPAN enables
	 * slot grouping. A start or end that does not sit on a block boundary is kept so records in
	 * the edge blocks can be checked one by one. A time range filter forces per-record times.
	 */
	protected void updateQueryTimes() {
		if (dateSearchResults != null) {
			long steps = dateSearchResults.getSteps();
			if (steps != -1 && steps < ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN) {
				fetchRecordTimeDiff = true;
				updateMatchedRecordsSlots = true;
				this.querySteps = steps;
			}
			long startTime = dateSearchResults.getQueryStartTime();
			if (startTime > 0) {
				long startTimeByStep = DateUtil.getStartTimeByStep(startTime, ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN);
				// The step-aligned start is earlier only when the query start lies inside a block,
				// so records before it in that block must be filtered.
				if (startTimeByStep < startTime) {
					this.queryStartTime = startTime;
					fetchRecordTimeDiff = true;
				}
			}
			long endTime = dateSearchResults.getQueryEndTime();
			if (endTime > 0) {
				long endTimeByStep = DateUtil.getEndTimeByStep(endTime, ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN);
				// The end is kept only when its step-aligned value goes beyond the query end by
				// more than one, meaning the query ends inside a block.
				if (endTimeByStep > endTime + 1) {
					this.queryEndTime = endTime;
					fetchRecordTimeDiff = true;
				}
			}
			ScorerTimeRangeFilter scorerTimeRangeFilter = dateSearchResults.getScorerTimeRangeFilter();
			if (scorerTimeRangeFilter != null) {
				this.scorerTimeRangeFilter = scorerTimeRangeFilter;
				fetchRecordTimeDiff = true;
			}
		}
	}

	// collects matching documents in the specified collector.
	public void score(Collector collector) throws IOException {
		collector.setScorer(this);
		// docBase and dateSearchResults must be in place before the first nextDoc, which uses both
		// to bound the documents visited.
		if (collector instanceof DefaultSearcher.DefaultHitCollector) {
			DefaultSearcher.DefaultHitCollector dhc = (DefaultSearcher.DefaultHitCollector)collector;
			setDocBase(dhc.getDocBase());
			setDateSearchResults(dhc.getDateSearchResults());

		}
		while ((doc = nextDoc()) != NO_MORE_DOCS) {
			if (!(collector instanceof DefaultSearcher.DefaultHitCollector)) {
				collector.collect(doc);
			} else {
				// Documents where no record matched are dropped for this collector, while other
				// collectors receive every document nextDoc returns.
				if (getNumberOfRecordsMatched() <= 0)
					continue;
				DefaultSearcher.DefaultHitCollector dhc = (DefaultSearcher.DefaultHitCollector)collector;
				if (dhc.isCanceled())
					break;
				// The slot map is passed only for non-NOT queries with slot grouping; otherwise
				// just the matched record count goes to the collector.
				if (!isNot() && updateMatchedRecordsSlots) {
					dhc.collect(doc, matchedRecordsSlots);
				} else {
					dhc.collect(doc, getNumberOfRecordsMatched());
				}
			}
		}
	}

	// advances to the first match beyond the current whose document number is greater than or equal to a given target.
	// return the document number of the matching document or NO_MORE_DOCS if none exist.
	public int advance(int target) throws IOException {
		// After the first positioning, a scorer whose spans are exhausted and that has no pending
		// NOT scan ends at once.
		if (!more && !scanMoreForUnmatchedDocuments && initialized) {
			doc = NO_MORE_DOCS;
			return doc;
		}

		// Spans only move forward; if they already sit at or past the target they are left where
		// they are.
		if (spans.doc() < target) {
			more = spans.skipTo(target);
		}

		// Makes the NOT gap scan start at the target itself: with advance(10) and spans now on
		// document 15, setFreqCurrentDoc emits 10 next.
		lastDoc = target - 1;
		initialized = true;

		if (!setFreqCurrentDoc()) {
			doc = NO_MORE_DOCS;
		}

		return doc;
	}

	public int nextDoc() throws IOException {
		// Runs once per segment, only for a scorer that has an inner scorer, to limit the walk to
		// the documents covered by the date search results.
		if (innerScorer != null && docBase >= 0 && !dateSearchResultsInitialized && dateSearchResults != null && DateSearchResults.USE_DATE_SEARCH_RESULTS_IN_SCORERS) {
			dateSearchResultsMinDocBase = dateSearchResults.getMinDateSearchResultDocBase();
			dateSearchResultsMaxDocBase = dateSearchResults.getMaxDateSearchResultDocBase();
			if (dateSearchResultsMinDocBase != -1 && dateSearchResultsMaxDocBase != -1) {
				// A segment whose docBase lies outside the result range has no documents to visit.
				if (dateSearchResultsMinDocBase > docBase || docBase > dateSearchResultsMaxDocBase) {
					doc = NO_MORE_DOCS;
					return doc;
				}
				// Example: with docBase 1000 and a maximum result document of 1500,
				// maxDateSearchResultDoc becomes 500 in this segment.
				minDateSearchResultDoc = dateSearchResults.getMinDateSearchResultDoc() - docBase;
				maxDateSearchResultDoc = dateSearchResults.getMaxDateSearchResultDoc() - docBase;
				dateSearchResultsInitialized = true;
				// The marginal bounds go to the inner scorer, because its getRecordPosition
				// decides which documents need per-record time checks.
				if (fetchRecordTimeDiff && innerScorer != null) {
					if (dateSearchResults.isUseForMarginal()) { 
						innerScorer.maxLowerMarginalDateSearchResultDoc = dateSearchResults.getMaxLowerDateSearchResultDoc() - docBase;
						innerScorer.minUpperMarginalDateSearchResultDoc = dateSearchResults.getMinUpperDateSearchResultDoc() - docBase;
					} else if (dateSearchResults.getMarginalDateSearchResults() != null) {
						innerScorer.maxLowerMarginalDateSearchResultDoc = dateSearchResults.getMarginalDateSearchResults().getMaxLowerDateSearchResultDoc() - docBase;
						innerScorer.minUpperMarginalDateSearchResultDoc = dateSearchResults.getMarginalDateSearchResults().getMinUpperDateSearchResultDoc() - docBase;
					}
				}
				if (minDateSearchResultDoc > 0) {
					doc = advance(minDateSearchResultDoc);
					// The upper bound applies only in the segment that holds the last result
					// document; earlier segments are walked to their end.
					if (docBase >= 0 && docBase == dateSearchResultsMaxDocBase && doc > maxDateSearchResultDoc) {
						doc = NO_MORE_DOCS;
					}
					return doc;
				}
			}
		}
		initialized = true;
		if (!setFreqCurrentDoc()) {
			doc = NO_MORE_DOCS;
		}
		if (docBase >= 0 && docBase == dateSearchResultsMaxDocBase && doc > maxDateSearchResultDoc) {
			doc = NO_MORE_DOCS;
		}
		return doc;
	}

	long count = 0l;

	/**
	 * Positions the scorer on its next document and fills freq, matchedRecords and
	 * matchedRecordsSlots for it. It returns false when no document is left. The NOT path needs
	 * reader, so setContext must have been called with a non-null context.
	 */
	protected boolean setFreqCurrentDoc() throws IOException {
		// In NOT mode, exhausted spans with no matching document found switch to scanning every
		// remaining document up to maxDoc.
		if (!more && !matchingDocFound && isNot() && !isRecordsFetcher()) {
			scanMoreForUnmatchedDocuments = true;
			maxDoc = reader.maxDoc();
		}
		if (!more && !scanMoreForUnmatchedDocuments) {
			return false;
		}
		// Per-document results are cleared before each document, so the sets returned earlier by
		// the getters change in place.
		freq = 0.0f;
		matchedRecords.clear();
		matchedRecordsSlots.clear();
		Document document = null;
		String numRecordsStr = null;
		int numRecords = -1;
		int currentDoc = spans.doc();
		// In NOT mode, a document skipped by the spans, or one past the last span, has no hit at
		// all, so it is emitted with every record matched.
		if (!isRecordsFetcher() && isNot() && (currentDoc > lastDoc + 1 || scanMoreForUnmatchedDocuments)) {
			// Stops at the last document of the segment and guards ++lastDoc against int overflow.
			if (lastDoc != maxDoc - 1 && lastDoc < Integer.MAX_VALUE - 1) {
				doc = ++lastDoc;
			} else {
				scanMoreForUnmatchedDocuments = false;
				return false;
			}
			matchingDocFound = false;
			document = reader.document(doc, fieldsSelectedNumRecordsStartTime);
			if (document != null) {
				numRecordsStr = document.get("numRecords");
				if (numRecordsStr != null && numRecordsStr.length() > 0) {
					try {
						numRecords = Integer.parseInt(numRecordsStr);
						long docStartTime = -1l;
						if (updateMatchedRecordsSlots && querySteps != -1) {
							String docStartTimeStr = document.get("startTimeLong");
							try {
								docStartTime = Long.parseLong(docStartTimeStr);
							} catch (Throwable t) {
								log.error("Failed to parse start time: " + docStartTimeStr, t);
							}
						}
						if (allScorer != null) {
							// Called before revertResult, which reads the allScorer's reverse slot
							// map to place each record in its slot.
							allScorer.getNumberOfRecordForMarginalDoc(doc, document, updateMatchedRecordsSlots);
						}
						// matchedRecords is empty here, so inverting fills it with every record;
						// with numRecords 4 the set becomes {0,1,2,3} and freq 4. A parse failure
						// is only logged, and the document is still returned with no records.
						revertResult(numRecords, docStartTime);
					} catch (Throwable t) {
						log.error("Faild to parse numRecords " + numRecordsStr, t);
					}
				}
			}
			if (maxDateSearchResultDoc != -1 && doc > maxDateSearchResultDoc) {
				doc = NO_MORE_DOCS;
				return false;
			}
			return true;
		}

		doc = currentDoc;
		payloadScore = 0.0f;
		payloadsSeen = 0;
		int recordNumber = -1;
		int columnNumber = -1;
		int columnStart = -1;
		int columnLength = -1;
		int termPos = -1;
		// A records fetcher is only placed on the document; clearing the caches lets
		// getRecordPosition start again from the first boundary of that document.
		if (isRecordsFetcher()) {
			lastRecordPosition = -1;
			lastRecordColPositions = null;
			lastRecordPositionInfo = null;
			if (recordPositionToRecordNumber != null) {
				recordPositionToRecordNumber.clear();
			}
			columnsCount = 0;
			return true;
		}
		if (innerScorer != null) {
			// Moves the inner scorer's boundary spans onto the same document before positions are
			// looked up.
			innerScorer.advance(doc);
		}
		int lastRecordPos = -1;
		RecordPosition recordPosition = null;
		long recordTime = -1l;
		boolean recordTimeInRange = true;
		while (more && doc == spans.doc()) {
			recordNumber = -1;
			columnNumber = -1;
			columnStart = -1;
			columnLength = -1;
			recordTime = -1l;
			recordTimeInRange = true;
			termPos = spans.start();
			if (innerScorer != null) {
				if ((recordPosition = innerScorer.getRecordPosition(termPos)) != null) {
					recordNumber = recordPosition.getRecordNumber();
					columnNumber = recordPosition.getColumnNumber();
					columnStart = recordPosition.getColumnStart();
					columnLength = recordPosition.getColumnTokens();
					recordTime = recordPosition.getRecordTime();
					recordTimeInRange = recordPosition.isRecordTimeInRange();
				} 
			} 
			// A hit counts only if its position maps to a record, that record's time passed the
			// filters, and its column is among those selected.
			if ( recordNumber != -1 &&  recordTimeInRange&&
					(columns == null || columns.contains(new Integer(columnNumber)))) {
				// Term positions rise within a document, so hits in one record come one after
				// another; comparing with the previous record counts each record once.
				if (recordNumber != lastRecordPos) {
					// Example for opType 1: a term at position 9 counts only if its column starts
					// at 9 and spans one token, so it is the whole column value.
					if (opType == 3 || ((opType == 1 || (opType >= 4  && opType <= 8)) && columnStart == termPos	&& columnLength == 1)) {
						freq++;
						lastRecordPos = recordNumber;
						addRecord(recordTime, new Integer(recordNumber));
					}
				}
			}
			more = spans.next();
		}

		// NOT mode inverts the hits against the stored record count: with numRecords 5 and hits in
		// records {1,3}, matched becomes {0,2,4} and freq 3.
		if (!isRecordsFetcher() && isNot() && reader != null) {
			matchingDocFound = true;
			document = reader.document(doc, fieldsSelectedNumRecordsStartTime);
			if (document != null) {
				numRecordsStr = document.get("numRecords");
				if (numRecordsStr != null && numRecordsStr.length() > 0) {
					try {
						numRecords = Integer.parseInt(numRecordsStr);
						long docStartTime = -1l;
						if (updateMatchedRecordsSlots && querySteps != -1) {
							String docStartTimeStr = document.get("startTimeLong");
							try {
								docStartTime = Long.parseLong(docStartTimeStr);
							} catch (Throwable t) {
								log.error("Failed to parse start time: " + docStartTimeStr, t);
							}
						}
						if (allScorer != null) {
							allScorer.getNumberOfRecordForMarginalDoc(doc, document, updateMatchedRecordsSlots);
						}
						revertResult(numRecords, docStartTime);
					} catch (Throwable t) {
						log.error("Faild to parse numRecords " + numRecordsStr, t);
					}
				}
			}
			// When the spans end on this document, later documents have no hits and are scanned
			// one by one on the following calls.
			if (!more) {
				maxDoc = reader.maxDoc();
				if (doc < maxDoc - 1) {
					scanMoreForUnmatchedDocuments = true;
				}
			}
		}
		lastDoc = doc;
		if (maxDateSearchResultDoc != -1 && doc > maxDateSearchResultDoc) {
			doc = NO_MORE_DOCS;
			return false;
		}
		// A document is reported while spans or the NOT scan continue, or when the last document
		// still matched records.
		return more || scanMoreForUnmatchedDocuments || freq != 0;
	}

	protected void createResultForNot() {

	}

	/**
	 * Records are grouped by their time aligned down to querySteps, so records in the same step
	 * share one key.
	 */
	protected void addRecord(long recordTime, Integer recordNumber) {
		matchedRecords.add(recordNumber);
		if (updateMatchedRecordsSlots && querySteps != -1 && recordTime != -1l) {
			long slotStartTime = DateUtil.getStartTimeByStep(recordTime, querySteps);
			Long slotStartKey = new Long(slotStartTime);
			HashSet slotMatchedRecords = (HashSet)matchedRecordsSlots.get(slotStartKey);
			if (slotMatchedRecords == null) {
				slotMatchedRecords = new HashSet();
				matchedRecordsSlots.put(slotStartKey, slotMatchedRecords);
			}
			slotMatchedRecords.add(recordNumber);
		}
	}

	protected int getNumberOfRecordsMatched() {
		return matchedRecords.size();
	}

	protected void revertResult(int numberOfRecord) {
		revertResult(numberOfRecord, -1l);
	}

	/**
	 * Replaces the matched set with records 0 to numberOfRecord-1 that were not matched, and sets
	 * freq to their count; zero or a negative count gives an empty set. New sets are assigned
	 * rather than cleared, so collections taken earlier from the getters are left holding the old
	 * content.
	 */
	protected void revertResult(int numberOfRecord, long docStartTime) {
		float fr = 0.0f;
		HashSet revertedSet = new HashSet();
		HashMap<Long, HashSet<Integer>> revertedRecordsSlots = new HashMap<Long, HashSet<Integer>>();
		for (int i = 0; i < numberOfRecord; i++) {
			Integer rec = new Integer(i);
			if (!matchedRecords.contains(rec)) {
				fr = fr + 1.0f;
				revertedSet.add(rec);
				// Slots are built only when a document start time was parsed; the slot comes from
				// the allScorer's reverse map when present, else from the start time aligned to
				// querySteps.
				if (docStartTime != -1) {
					Long slotStartKey = null;
					if (allScorer != null) {
						HashMap<Integer, Long> reverseMatchedRecords = allScorer.getReverseMatchedRecordsSlots();
						if (reverseMatchedRecords != null) {
							slotStartKey = reverseMatchedRecords.get(rec);
						}
					} else {
						long slotStartTime = DateUtil.getStartTimeByStep(docStartTime, querySteps);
						slotStartKey = new Long(slotStartTime);
					}
					HashSet slotMatchedRecords = null;
					if (slotStartKey != null) {
						slotMatchedRecords = (HashSet)revertedRecordsSlots.get(slotStartKey);
						if (slotMatchedRecords == null) {
							slotMatchedRecords = new HashSet();
							revertedRecordsSlots.put(slotStartKey, slotMatchedRecords);
						}
						slotMatchedRecords.add(rec);
					}

					// Every inverted record is also added under Long.MAX_VALUE, giving one
					// aggregate entry next to the per-slot ones.
					slotStartKey = new Long(Long.MAX_VALUE);
					slotMatchedRecords = (HashSet)revertedRecordsSlots.get(slotStartKey);
					if (slotMatchedRecords == null) {
						slotMatchedRecords = new HashSet();
						revertedRecordsSlots.put(slotStartKey, slotMatchedRecords);
					}
					slotMatchedRecords.add(rec);
				}
			}
		}
		freq = fr;
		matchedRecords = revertedSet;
		matchedRecordsSlots = revertedRecordsSlots;
	}

	public float score() throws IOException {
		// The payload score passes payloadsSeen and payloadScore to function.docScore; the span
		// score is multiplied in only when includeSpanScore is set.
		return includeSpanScore ? getSpanScore() * getPayloadScore() : getPayloadScore();
	}

	protected float getSpanScore() throws IOException {
		return super.score();
	}

	protected float getPayloadScore() {
		return function.docScore(doc, term.field(), payloadsSeen, payloadScore);
	}

	/**
	 * Result of getRecordPosition: record number within the document, column index, absolute start
	 * position and token count of that column, and record time.
	 */
	public static class RecordPosition {
		int recordNumber;
		int columnNumber;
		int columnStart;
		int columnTokens;
		long recordTime;
		boolean recordTimeInRange;

		public RecordPosition() {

		}

		/**
		 * recordTime is not set here and stays 0.
		 */
		public RecordPosition(int recordNumber, int columnNumber, int columnStart, int columnTokens, boolean recordTimeInRange) {
			this.recordNumber = recordNumber;
			this.columnNumber = columnNumber;
			this.columnStart = columnStart;
			this.columnTokens = columnTokens;
			this.recordTimeInRange = recordTimeInRange;
		}

		public int getRecordNumber() {
			return recordNumber;
		}

		public void setRecordNumber(int recordNumber) {
			this.recordNumber = recordNumber;
		}

		public int getColumnNumber() {
			return columnNumber;
		}

		public void setColumnNumber(int columnNumber) {
			this.columnNumber = columnNumber;
		}

		public int getColumnStart() {
			return columnStart;
		}

		public void setColumnStart(int columnStart) {
			this.columnStart = columnStart;
		}

		public int getColumnTokens() {
			return columnTokens;
		}

		public void setColumnTokens(int columnTokens) {
			this.columnTokens = columnTokens;
		}

		public long getRecordTime() {
			return recordTime;
		}

		public void setRecordTime(long recordTime) {
			this.recordTime = recordTime;
		}

		public boolean isRecordTimeInRange() {
			return recordTimeInRange;
		}

		public void setRecordTimeInRange(boolean recordTimeInRange) {
			this.recordTimeInRange = recordTimeInRange;
		}
	}

	protected long lastDocForTimeCompare = -1l;
	protected long lastDocForTimeCompareStartTimeByStep = -1l;

	/**
	 * Called on the inner scorer with a term position of the outer scorer. Its own spans are read
	 * as record boundaries, and the record holding termPos is the one closed by the first boundary
	 * beyond it. Example: with boundaries at 5, 12 and 20, termPos 7 gives record 1, and termPos
	 * 15 later gives record 2. The spans are not moved past the boundary returned, so later
	 * positions in the same record use the cache.
	 */
	protected RecordPosition getRecordPosition(int termPos) throws IOException {
		if (lastRecordPosition == -1 || lastRecordPosition < termPos) {
			doc = spans.doc();
			// Record numbering goes on from the cached record, because calls within one document
			// come with rising positions.
			int recordNumber = lastRecordPositionInfo == null ? 0 : lastRecordPositionInfo.recordNumber;
			boolean recordTimeInRange = true;
			long recordTime = 1l;
			while (more && doc == spans.doc()) {
				// The record starts right after the previous boundary; for the first record in a
				// document that is position 0.
				int startPos = lastRecordPosition + 1;
				int currRecordPosition = spans.start();
				if (lastRecordPosition != -1 && lastRecordPosition != currRecordPosition) {
					recordNumber++;
					recordTimeInRange = true;
				}
				lastRecordPosition = currRecordPosition;
				if (lastRecordPosition > termPos) {
					// Payloads are decoded only when times or column positions are needed;
					// otherwise column fields stay -1.
					if ((fetchRecordTimeDiff || updateMatchedRecordsSlots || forceColumnInfo ||(columns != null && !columns.isEmpty())) && spans
							.isPayloadAvailable()) {
						Collection<byte[]> payLoads = spans.getPayload();
						if (payLoads != null) {
							byte[] thePayload;
							int len = payLoads.size();
							if (len > 0) {
								Iterator<byte[]> iter = payLoads.iterator();
								while (iter.hasNext()) {
									thePayload = iter.next();
									payload = thePayload;
									// the first two payload bytes hold the record's offset in seconds from the block start time
									long recordTimeDiff = ((payload[0] & 0xff) << 8) | (payload[1] & 0xff);
									int docToUse = doc;
									// doc is relative to the segment, so a composite
									// DirectoryReader needs docBase added to load the right stored
									// fields.
									if (reader instanceof DirectoryReader && docBase > 0) {
										docToUse = docToUse + docBase;
									}
									Document document = reader.document(docToUse, fieldsSelectedNumColumnsStartTime);
									// Record times are worked out when a time filter or slot
									// grouping applies, or when the document lies in a marginal
									// range of the date results.
									if ((scorerTimeRangeFilter != null || updateMatchedRecordsSlots || (fetchRecordTimeDiff && maxLowerMarginalDateSearchResultDoc != -1 && minUpperMarginalDateSearchResultDoc != -1)) && 
											(scorerTimeRangeFilter != null || updateMatchedRecordsSlots || (doc <= maxLowerMarginalDateSearchResultDoc || doc >= minUpperMarginalDateSearchResultDoc))) {
										long docStartTimeByStep = lastDocForTimeCompareStartTimeByStep;
										// The step-aligned start time of a document is parsed once
										// and reused for the rest of its payloads.
										if (doc != lastDocForTimeCompare) {
											lastDocForTimeCompare = doc;
											String docStartTimeStr = document.get("startTimeLong");
											try {
												long docStartTime = Long.parseLong(docStartTimeStr);
												// The stored start time is shifted between the
												// runtime and stored time zones before being aligned
												// to a block.
												docStartTime = DateUtil.adjustTimestampToTimezone(runtimeTimeZone, storedTimeZone, docStartTime);
												docStartTimeByStep = DateUtil.getStartTimeByStep(docStartTime, ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN);
												lastDocForTimeCompareStartTimeByStep = docStartTimeByStep;
											} catch (Throwable t) {
												log.error("Failed to parse start time: " + docStartTimeStr, t);
											}
										}
										recordTime = docStartTimeByStep + (recordTimeDiff * DateUtil.SECOND);
										if (scorerTimeRangeFilter != null) {
											recordTimeInRange = scorerTimeRangeFilter.isTimeValid(recordTime);
										}
										// Only marginal documents are compared against the exact
										// query start and end; documents in between are fully
										// inside the query range.
										if (recordTimeInRange && (doc <= maxLowerMarginalDateSearchResultDoc || doc >= minUpperMarginalDateSearchResultDoc)) {
											if ((queryStartTime != -1 && recordTime < queryStartTime) || (queryEndTime != -1 && recordTime > queryEndTime)) {
												recordTimeInRange = false;
											} else {
												recordTimeInRange = true;
											}
										}
									}
									// Read once per document, since a records fetcher resets
									// columnsCount to 0 in setFreqCurrentDoc.
									if (columnsCount == 0) {
										String numColsStr = document.get("numColumns");
										if (numColsStr != null && numColsStr.length() > 0) {
											try {
												columnsCount = Integer.parseInt(numColsStr);
											} catch (Exception e) {
												columnsCount = 0;
											}
										}
									}
									// After the two time bytes comes one nibble per column, low
									// nibble first, two per byte. An odd count leaves the last
									// high nibble unused.
									if (columnsCount > 0) {
										lastRecordColPositions = new int[columnsCount];
										int headerCount = 2;
										for (int i = 0; i < columnsCount; i++) {
											if (i % 2 == 0) {
												lastRecordColPositions[i] = headerCount < payload.length ? payload[headerCount] & 0x0f : 0;
											} else {
												// high nibble; the next column starts in the next byte
												lastRecordColPositions[i] = headerCount < payload.length ? (payload[headerCount] >> 4) & 0x0f : 0;
												headerCount++;
											}
										}
										if (columnsCount % 2 == 1) {
											headerCount++;
										}
										int pos = startPos;
										for (int i = 0; i < lastRecordColPositions.length; i++) {
											// Nibble values up to 11 are the offset itself; 12 to
											// 15 mean that 1 to 4 more bytes, big-endian, hold it.
											// For example, 13 reads two bytes.
											int bytesToUse = lastRecordColPositions[i] - 11;
											if (bytesToUse > 0) {
												if (headerCount < payload.length) {
													if (bytesToUse == 1) {
														lastRecordColPositions[i] = (payload[headerCount++] & 0xff);
													} else if (bytesToUse == 2) {
														lastRecordColPositions[i] = ((payload[headerCount++] & 0xff) << 8) | (payload[headerCount++] & 0xff);
													} else if (bytesToUse == 3) {
														lastRecordColPositions[i] = ((payload[headerCount++] & 0xff) << 16) | ((payload[headerCount++] & 0xff) << 8) | (payload[headerCount++] & 0xff);
													} else if (bytesToUse == 4) {
														lastRecordColPositions[i] = ((payload[headerCount++] & 0xff) << 24) | ((payload[headerCount++] & 0xff) << 16) | ((payload[headerCount++] & 0xff) << 8) | (payload[headerCount++] & 0xff);
													} else {
														lastRecordColPositions[i] = 0;
													}
												} else {
													lastRecordColPositions[i] = 0;
												}
											}
											// Offsets add up from the record start. With startPos
											// 6 and offsets 0, 3 and 2, columns start at 6, 9 and
											// 11.
											lastRecordColPositions[i] = lastRecordColPositions[i] + pos;
											pos = lastRecordColPositions[i];
										}
									}
								}
							}
						}
					}
					int column = -1;
					int columnStart = -1;
					int columnLength = -1;
					if (lastRecordColPositions != null && lastRecordColPositions.length > 0) {
						// Picks the last column whose start is at or before termPos. In the
						// example above, termPos 10 gives column 1, start 9, length 2. The last
						// column ends at the record boundary.
						for (int i = 0; i < lastRecordColPositions.length && termPos >= lastRecordColPositions[i]; i++) {
							column = i;
							columnStart = lastRecordColPositions[i];
							if (i < lastRecordColPositions.length - 1) {
								columnLength = lastRecordColPositions[i + 1] - lastRecordColPositions[i];
							} else {
								columnLength = lastRecordPosition - lastRecordColPositions[i];
							}
						}
					}
					// One instance is reused and changed on each call, so callers must read its
					// fields before the next lookup.
					if (lastRecordPositionInfo == null) {
						lastRecordPositionInfo = new RecordPosition();
					}
					lastRecordPositionInfo.setRecordNumber(recordNumber);
					lastRecordPositionInfo.setColumnNumber(column);
					lastRecordPositionInfo.setColumnStart(columnStart);
					lastRecordPositionInfo.setColumnTokens(columnLength);
					lastRecordPositionInfo.setRecordTimeInRange(recordTimeInRange);
					lastRecordPositionInfo.setRecordTime(recordTime);
					return lastRecordPositionInfo;
				}
				more = spans.next();
			}
		} else {
			// termPos lies within the cached record, so only the column is looked up again; the
			// spans still sit on that record's boundary.
			int column = -1;
			int columnStart = -1;
			int columnLength = -1;
			if (lastRecordColPositions != null && lastRecordColPositions.length > 0) {
				lastRecordPosition = spans.start();
				for (int i = 0; i < lastRecordColPositions.length && termPos >= lastRecordColPositions[i]; i++) {
					column = i;
					columnStart = lastRecordColPositions[i];
					if (i < lastRecordColPositions.length - 1) {
						columnLength = lastRecordColPositions[i + 1] - lastRecordColPositions[i];
					} else {
						columnLength = lastRecordPosition - lastRecordColPositions[i];
					}
				}
				lastRecordPositionInfo.setColumnNumber(column);
				lastRecordPositionInfo.setColumnStart(columnStart);
				lastRecordPositionInfo.setColumnTokens(columnLength);
			}
			return lastRecordPositionInfo;
		}
		// Reached when the boundaries in this document run out before passing termPos.
		return this.EMPTY_RECORD_POSITION;
	}

	protected Spans getSpans() {
		return spans;
	}

	/**
	 * Returns the live set; it is cleared for each document or replaced by revertResult.
	 */
	public HashSet getMatchedRecords() {
		return matchedRecords;
	}

	public HashMap<Long, HashSet<Integer>> getMatchedRecordsSlots() {
		return matchedRecordsSlots;
	}

	public boolean isForceColumnInfo() {
		return forceColumnInfo;
	}

	public void setForceColumnInfo(boolean forceColumnInfo) {
		this.forceColumnInfo = forceColumnInfo;
	}

	public boolean isFetchRecordTimeDiff() {
		return fetchRecordTimeDiff;
	}

	public void setFetchRecordTimeDiff(boolean fetchRecordTimeDiff) {
		this.fetchRecordTimeDiff = fetchRecordTimeDiff;
	}

	public boolean isNot() {
		return isNot;
	}

	public void setNot(boolean isNot) {
		this.isNot = isNot;
	}

	public AtomicReaderContext getContext() {
		return context;
	}

	/**
	 * reader is taken from the context, and the NOT path in setFreqCurrentDoc needs it.
	 */
	public void setContext(AtomicReaderContext context) {
		this.context = context;
		if (context != null) {
			reader = context.reader();
		}
	}

	public RecordScorer getInnerScorer() {
		return innerScorer;
	}

	public void setInnerScorer(RecordScorer innerScorer) {
		this.innerScorer = innerScorer;
	}

	public AllRecordsScorer getAllScorer() {
		return allScorer;
	}

	public void setAllScorer(AllRecordsScorer allScorer) {
		this.allScorer = allScorer;
	}

	public boolean isRecordsFetcher() {
		return isRecordsFetcher;
	}

	public void setRecordsFetcher(boolean isRecordsFetcher) {
		this.isRecordsFetcher = isRecordsFetcher;
	}

	public DateSearchResults getDateSearchResults() {
		return dateSearchResults;
	}

	public void setDateSearchResults(DateSearchResults dateSearchResults) {
		this.dateSearchResults = dateSearchResults;
	}

	public int getMinDateSearchResultDoc() {
		return minDateSearchResultDoc;
	}

	public void setMinDateSearchResultDoc(int minDateSearchResultDoc) {
		this.minDateSearchResultDoc = minDateSearchResultDoc;
	}

	public int getDocBase() {
		return docBase;
	}

	/**
	 * Passed on to the inner scorer, so setInnerScorer must come before this and the time zone and
	 * filter setters, or the inner scorer misses them.
	 */
	public void setDocBase(int docBase) {
		this.docBase = docBase;
		if (innerScorer != null) {
			innerScorer.setDocBase(docBase);
		}
	}

	public TimeZone getStoredTimeZone() {
		return storedTimeZone;
	}

	public void setStoredTimeZone(TimeZone storedTimeZone) {
		this.storedTimeZone = storedTimeZone;
		if (innerScorer != null) {
			innerScorer.setStoredTimeZone(storedTimeZone);
		}
	}

	public TimeZone getRuntimeTimeZone() {
		return runtimeTimeZone;
	}

	/**
	 * The inner scorer uses both time zones in getRecordPosition to shift each document start time
	 * before alignment.
	 */
	public void setRuntimeTimeZone(TimeZone runtimeTimeZone) {
		this.runtimeTimeZone = runtimeTimeZone;
		if (innerScorer != null) {
			innerScorer.setRuntimeTimeZone(runtimeTimeZone);
		}
	}

	public ScorerTimeRangeFilter getScorerTimeRangeFilter() {
		return scorerTimeRangeFilter;
	}

	public void setScorerTimeRangeFilter(ScorerTimeRangeFilter scorerTimeRangeFilter) {
		this.scorerTimeRangeFilter = scorerTimeRangeFilter;
		if (innerScorer != null) {
			innerScorer.setScorerTimeRangeFilter(scorerTimeRangeFilter);
		}
	}
}
