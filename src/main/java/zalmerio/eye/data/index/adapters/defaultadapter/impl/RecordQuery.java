/*
 * A span term query that also carries record-matching settings (payload function, record mask,
 * columns, negation flag, operation type, time bounds and date search results) and an inner query.
 * Lucene calls createWeight, which builds the inner weight class and hands it the query's date
 * search results. The weight's scorer method then builds one RecordScorer for this query's term
 * and another for the inner query's term, linking them as outer scorer and records-fetching inner
 * scorer. When date search results cover a short enough span, an AllRecordsScorer with its own
 * inner scorer is attached as well. The weight can also count term frequencies across index
 * segments, optionally limited to the document range of the date results.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.List;
import java.util.TimeZone;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.index.TermState;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.apache.lucene.search.payloads.AveragePayloadFunction;
import org.apache.lucene.search.payloads.PayloadFunction;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.search.spans.SpanWeight;
import org.apache.lucene.search.spans.TermSpans;
import org.apache.lucene.util.Bits;

import zalmerio.config.Configuration;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioSimpleCharStream;

public class RecordQuery extends SpanTermQuery implements ZalmerioRecordQuery {
	
	
	/**
	 * One weight serves every scorer built for a search; the time zones and date search results
	 * held here are handed to each scorer it creates, so they must be set before scorer is called.
	 */
	private class RecordWeight extends SpanWeight implements ZalmerioRecordWeight{
		
		protected IndexReader reader;
		protected IndexSearcher searcher;
		/**
		 * Read once per weight from configuration; -1 when the property is missing.
		 */
		protected int minNumberOfHitsForSimpleRecordScorer = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.minNumberOfHitsForSimpleRecordScorer", -1);
		protected DateSearchResults dateSearchResults;
		protected TimeZone storedTimeZone = null;
		protected TimeZone runtimeTimeZone = null;
		

		public RecordWeight(RecordQuery query, IndexSearcher searcher)
				throws IOException {
			super(query, searcher);
			this.searcher = searcher;
			// Top-level reader whose segment children hasMinimumMatches walks.
			reader = searcher.getTopReaderContext().reader();
		}
		
		@Override
		public String toString() { return "weight(" + RecordQuery.this + ")"; }
		
		@Override
		public Query getQuery() { return RecordQuery.this; }
		
		@Override
		public Scorer scorer(AtomicReaderContext context, boolean scoreDocsInOrder,
				boolean topScorer, Bits acceptDocs, Collector collector) throws IOException {
			// The collector is ignored; both overloads return the same kind of scorer.
			return scorer(context, scoreDocsInOrder, topScorer, acceptDocs);
		}
		
		
		@Override
		public Scorer scorer(AtomicReaderContext context, boolean scoreDocsInOrder, boolean topScorer, Bits acceptDocs) throws IOException {
			
			// term, stats and termContexts come from SpanWeight, built for this query in the
			// constructor.
			RecordScorer scorer = new RecordScorer((TermSpans) query.getSpans(context, acceptDocs, termContexts), term, this, similarity.sloppySimScorer(stats, context), includeSpanScore, function, recordMask, columns, isNot, opType, dateSearchResults);
			// getInnerQuery() must be non-null here, because its term is read at once.
			RecordQuery innerQuery = ((RecordQuery) query).getInnerQuery();
			Term innerTerm = innerQuery.getTerm();
			// Built from the same weight, similarity and settings as the outer scorer; only the
			// term and spans differ.
			RecordScorer innerScorer = new RecordScorer((TermSpans) innerQuery.getSpans(context, acceptDocs, termContexts), innerTerm, this, similarity.sloppySimScorer(stats, context), includeSpanScore, function, recordMask, columns, isNot, opType, dateSearchResults);
			innerScorer.setContext(context);
			// Only the inner scorers, never the outer one, are flagged with
			// setRecordsFetcher(true).
			innerScorer.setRecordsFetcher(true);
			scorer.setInnerScorer(innerScorer);
			scorer.setContext(context);
			scorer.setStoredTimeZone(storedTimeZone);
			scorer.setRuntimeTimeZone(runtimeTimeZone);
			// Null unless date search results exist and their step count is known and below the
			// block timespan limit.
			AllRecordsScorer allRecordsScorer = initAllRecordsScorer(context);
			if (allRecordsScorer != null) {
				//only supports a single inner query
				RecordScorer allInnerScorer = new RecordScorer((TermSpans) innerQuery.getSpans(context, acceptDocs, termContexts), innerTerm, this, similarity.sloppySimScorer(stats, context), includeSpanScore, function, recordMask, columns, isNot, opType, dateSearchResults);
				// A fresh inner scorer is built for the all-records scorer instead of reusing
				// innerScorer, so the two do not share one spans iterator's position.
				allInnerScorer.setContext(context);
				allInnerScorer.setRecordsFetcher(true);
				allRecordsScorer.setInnerScorer(allInnerScorer);
				scorer.setAllScorer(allRecordsScorer);
			}
			return scorer;
		}
		
		protected DocsEnum getDocsEnum(AtomicReaderContext context) throws IOException {
			// The state for context.ord is null when the term does not occur in this segment, and
			// null is then returned so callers skip the segment.
			TermContext termStates = TermContext.build(context, term, true);
			TermState state = termStates.get(context.ord);
			if (state == null) {
				return null;
			}
			TermsEnum termsEnum = context.reader().terms(term.field()).iterator(null);
			// Seeking with the cached term state avoids a second term-dictionary lookup.
			termsEnum.seekExact(term.bytes(), state);
			// Passing the live docs leaves deleted documents out of the enumeration.
			return termsEnum.docs(context.reader().getLiveDocs(), null);
		}
		
		protected AllRecordsScorer initAllRecordsScorer(AtomicReaderContext context) {
			
			if (this.dateSearchResults == null) {
				return null;
			}
			long steps = this.dateSearchResults.getSteps();
			// -1 marks an unknown step count; spans at or above MAX_BLOCK_TIMESPAN are skipped as
			// well.
			if (steps == -1 || steps >= ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN) {
				return null;
			}
			
			AllRecordsScorer scorer = new AllRecordsScorer(this, context, this.dateSearchResults);
			scorer.setSearcher(searcher);
			scorer.setStoredTimeZone(this.storedTimeZone);
			scorer.setRuntimeTimeZone(this.runtimeTimeZone);
			// Only this all-records scorer is told to update reverse matched records slots.
			scorer.setUpdateReverseMatchedRecordsSlots(true);
			return scorer;
		}
		
		/**
		 * Counts occurrences of the weight's term across the reader's segments; docsEnum, doc and
		 * the date-range fields are overwritten for each segment, so one instance must not serve
		 * two threads at once.
		 */
		class SimpleRecordScorer {
			private DocsEnum docsEnum;
			private int doc = -1;
			protected DateSearchResults dateSearchResults;
			protected int dateSearchResultsMinDocBase = -1;
			protected int dateSearchResultsMaxDocBase = -1;
			protected int minDateSearchResultDoc = -1;
			protected int maxDateSearchResultDoc = -1;
			
			public SimpleRecordScorer(DateSearchResults dateSearchResults) {
				this.dateSearchResults = dateSearchResults; 
			}
			
			//returns true if the term has at least maxTotalMatches matches
			protected boolean hasMinimumMatches(int maxTotalMatches) throws IOException {
				
				// Example: with maxTotalMatches 5 and matching docs of freq 2, 2 and 3, the total
				// runs 2, 4, 7 and the method returns true after the third doc without reading
				// further.
				int totalMatches = 0;
				List<IndexReaderContext> children = reader.getContext().children();
				if (children == null || children.size() == 0) {
					return false;
				}
				//lookup docStarts for all index readers
				int[] docStarts = new int[children.size()];
				int maxDoc = 0;
				// docStarts holds each segment's global doc offset: segments with maxDoc 100, 50
				// and 80 give 0, 100 and 150.
				for (int i = 0; i < children.size(); i++) {
					docStarts[i] = maxDoc;
					maxDoc += children.get(i).reader().maxDoc();
				}
				int docBase = -1;
				boolean stop = false;
				childLoop:
				for (int i = 0; i < children.size() && !stop ; i++) {
					// Segments without the term yield null and are skipped.
					docsEnum = getDocsEnum((AtomicReaderContext) children.get(i));
					if (docsEnum == null) {
						continue;
					}
					
					docBase = docStarts[i];
					doc = -1;
					boolean positioned = false;
					
					// Date limiting applies only when results exist and the static switch
					// DateSearchResults.USE_DATE_SEARCH_RESULTS_IN_SCORERS is on.
					if (docBase >= 0 && dateSearchResults != null && DateSearchResults.USE_DATE_SEARCH_RESULTS_IN_SCORERS) {
						//infer min and max results
						
						dateSearchResultsMinDocBase = dateSearchResults.getMinDateSearchResultDocBase();
						dateSearchResultsMaxDocBase = dateSearchResults.getMaxDateSearchResultDocBase();
						// A segment whose base lies outside the min and max doc bases of the date
						// results holds no result docs.
						if (dateSearchResultsMinDocBase > docBase || docBase > dateSearchResultsMaxDocBase) {
							//nothing to do on this index reader
							continue;
						}
						
						// Global result docs become segment-local: with docBase 100 and global
						// bounds 130 and 140, the segment is scanned from local doc 30 up to 40.
						minDateSearchResultDoc = dateSearchResults.getMinDateSearchResultDoc() - docBase;
						maxDateSearchResultDoc = dateSearchResults.getMaxDateSearchResultDoc() - docBase;
						
						if (minDateSearchResultDoc > 0) {
							// Jumps straight to the first candidate; positioned keeps the loop
							// from calling nextDoc and skipping that doc.
							doc = advance(minDateSearchResultDoc);
							positioned = true;
							// In the last candidate segment, a first doc already past the max
							// leaves nothing to count.
							if (docBase >= 0 && docBase == dateSearchResultsMaxDocBase) {
								if (doc > maxDateSearchResultDoc) {
									continue;
								}
							}
						}
					}
				
					// doc is reset for each segment; the max doc is set by the date block when it
					// runs.
					do {
						// maxDateSearchResultDoc stays -1 unless the date block set it, which
						// turns this bound off.
						if (maxDateSearchResultDoc != -1 && doc >= maxDateSearchResultDoc && !positioned) {
							continue childLoop;
						}
						if (!positioned) {
							doc = docsEnum.nextDoc();
						}
						positioned = false;
						// In the segment holding the highest result doc base, passing the max doc
						// ends the whole count, since later segments cannot hold results.
						if (docBase >= 0 && docBase == dateSearchResultsMaxDocBase) {
							//this is the last possible index reader
							if (doc > maxDateSearchResultDoc) {
								//after last possible date search result doc, stop
								stop = true;
								continue childLoop;
							}
						}
						if (doc == DocsEnum.NO_MORE_DOCS) {
							continue childLoop;
						}
						// freq() counts occurrences within the doc, so a single doc can reach the
						// minimum on its own.
						totalMatches += docsEnum.freq();
						if (totalMatches >= maxTotalMatches) {
							stop = true;
						}
					}
					while (totalMatches < maxTotalMatches);
				
				}
				// With maxTotalMatches 0 or less and at least one segment, this is true even if no
				// segment holds the term.
				return totalMatches >= maxTotalMatches;
			}
			
			protected int advance(int target) throws IOException {
				return docsEnum.advance(target);
			}
		}
		
		@Override
		public DateSearchResults getDateSearchResults() {
			return this.dateSearchResults;
		}
		
		@Override
		public void setDateSearchResults(DateSearchResults dateSearchResults) {
			// Set by createWeight from the query; changing the query's results later does not
			// reach an existing weight.
			this.dateSearchResults = dateSearchResults;
		}
		
		@Override
		public TimeZone getStoredTimeZone() {
			return this.storedTimeZone;
		}
		
		@Override
		public void setStoredTimeZone(TimeZone storedTimeZone) {
			this.storedTimeZone = storedTimeZone;
		}
		
		@Override
		public TimeZone getRuntimeTimeZone() {
			return this.runtimeTimeZone;
		}
		
		@Override
		public void setRuntimeTimeZone(TimeZone runtimeTimeZone) {
			this.runtimeTimeZone = runtimeTimeZone;
		}
		

	}
	
	protected PayloadFunction function;
	protected boolean includeSpanScore;
	protected RecordMask recordMask;
	
	protected long startTime = -1;
	protected long endTime = -1;
	/**
	 * Shared by reference with any clone, since setColumns stores the array as given.
	 */
	protected int[] columns;
	protected boolean isNot = false;
	/**
	 * Defaults to 0 and is passed unchanged to every scorer.
	 */
	protected int opType = 0;
	protected boolean exactMatch = false;
	protected DateSearchResults dateSearchResults;
	
	protected boolean allowSimpleRecordScorer = false;
	protected boolean useSimpleTermDocScorer = false;
	
	protected RecordQuery innerQuery;
	
	public RecordQuery(Term term) {
		// Defaults to averaging payloads with the span score included.
		this(term, new AveragePayloadFunction(), true);
	}

	public RecordQuery(Term term, PayloadFunction function) {
		this(term, function, true);
	}
	
	public RecordQuery(Term term, PayloadFunction function,
			boolean includeSpanScore) {
		super(term);
		this.function = function;
		this.includeSpanScore = includeSpanScore;
	}
	
	@Override
	public Object deepClone() {
		// Returns the same shallow copy as clone(), so the columns array and record mask are
		// shared with the copy.
		return this.clone();
	}
	
	@Override
	public Weight createWeight(IndexSearcher searcher) throws IOException {
		RecordWeight weight = new RecordWeight(this, searcher);
		// Only the date results are passed on; the new weight's time zones stay null until set on
		// it.
		weight.setDateSearchResults(this.dateSearchResults);
		return weight;
	}
	
	@Override
	public Query clone() {
		// super.clone() makes a shallow copy, so innerQuery, exactMatch and dateSearchResults,
		// which are not set below, still reach the copy as the same objects.
		RecordQuery recordQuery = (RecordQuery) super.clone();
		recordQuery.setRecordMask(this.recordMask);
		recordQuery.setStartTime(this.startTime);
		recordQuery.setEndTime(this.endTime);
		recordQuery.setColumns(this.columns);
		recordQuery.setNot(this.isNot);
		recordQuery.setOpType(this.opType);
		return recordQuery;
	}

	@Override
	public RecordMask getRecordMask() {
		return recordMask;
	}

	public void setRecordMask(RecordMask recordMask) {
		this.recordMask = recordMask;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	@Override
	public int[] getColumns() {
		return columns;
	}

	public void setColumns(int[] columns) {
		this.columns = columns;
	}
	
	@Override
	public boolean isNot() {
		return isNot;
	}

	@Override
	public void setNot(boolean isNot) {
		this.isNot = isNot;
	}
		
	public int getOpType() {
		return opType;
	}

	public void setOpType(int opType) {
		this.opType = opType;
	}
	
	public RecordQuery getInnerQuery() {
		return innerQuery;
	}
	
	/**
	 * The weight's scorer reads this query's term and spans unconditionally, so it must be set
	 * before a search runs.
	 */
	public void setInnerQuery(RecordQuery innerQuery) {
		this.innerQuery = innerQuery;
	}
	
	public boolean isExactMatch() {
		return exactMatch;
	}

	public void setExactMatch(boolean exactMatch) {
		this.exactMatch = exactMatch;
	}
	
	@Override
	public DateSearchResults getDateSearchResults() {
		return this.dateSearchResults;
	}
	
	@Override
	public void setDateSearchResults(DateSearchResults dateSearchResults) {
		this.dateSearchResults = dateSearchResults;
	}

	public boolean isAllowSimpleRecordScorer() {
		return allowSimpleRecordScorer;
	}

	public void setAllowSimpleRecordScorer(boolean allowSimpleRecordScorer) {
		this.allowSimpleRecordScorer = allowSimpleRecordScorer;
	}
	
}
