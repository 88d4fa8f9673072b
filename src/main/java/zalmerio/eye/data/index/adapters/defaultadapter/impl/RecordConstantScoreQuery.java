/*
 * Wraps either a Filter or another Query so that every hit gets the same score, while also working
 * out which records inside each matched document qualify. createWeight builds a
 * RecordConstantWeight, whose scorer iterates the filter's doc id set or the inner query's scorer.
 * When innerQuery is set, the weight also attaches RecordScorers over that query's term spans,
 * which map term positions to record numbers. RecordConstantScorer fills matchedRecords and
 * matchedRecordsSlots on each nextDoc or advance, and score() passes them to a
 * DefaultHitCollector. In isNot mode it instead walks every document of the segment in order and
 * calls revertResult with each document's stored record count.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.ComplexExplanation;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TermStatistics;
import org.apache.lucene.search.Weight;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.search.spans.TermSpans;
import org.apache.lucene.util.Bits;

import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.MatchedRecordsScorer;

/**
 * Exactly one of filter and query is set by the constructors, and most methods branch on which one
 * it is.
 */
public class RecordConstantScoreQuery extends MatchedRecordsQuery {
	
	final protected Filter filter;
	final protected Query query;
	final protected static Logger log = Logger.getLogger(RecordConstantScoreQuery.class);

	/** Wraps a Filter as a Query. The hits will get a constant score
	 * dependent on the boost factor of this query.
	 */
	public RecordConstantScoreQuery(Filter filter) {
		this.filter=filter;
		this.query=null;
	}

	/** Strips off scores from the passed in Query. The hits will get a constant score
	 * dependent on the boost factor of this query. */
	public RecordConstantScoreQuery(Query query) {
		this.filter=null;
		this.query=query;
	}

	/** Returns the encapsulated filter, returns {@code null} if a query is wrapped. */
	public Filter getFilter() {
		return filter;
	}

	public Query getQuery() {
		return query;
	}

	/**
	 * Only the query form can change: if the inner query rewrites to a different object, a new
	 * wrapper carrying the same boost is returned. The filter form always returns this.
	 */
	@Override
	public Query rewrite(IndexReader reader) throws IOException {
		if (query != null) {
			Query rewritten = query.rewrite(reader);
			if (rewritten != query) {
				rewritten = new RecordConstantScoreQuery(rewritten);
				rewritten.setBoost(getBoost());
				return rewritten;
			}
		}
		return this;
	}

	/**
	 * The filter form contributes no terms.
	 */
	@Override
	public void extractTerms(Set<Term> terms) {
		if (query != null) {
			query.extractTerms(terms);
		}
	}
	
	/**
	 * Inner weight is built only for the query form. The record settings read by the scorer
	 * (columns, isNot, opType, innerQuery, time zones, dateSearchResults) come from the inherited
	 * weight state.
	 */
	protected class RecordConstantWeight extends AbstractZalmerioRecordWeight implements ZalmerioRecordWeight {
		private final Weight innerWeight;
		private float queryNorm;
		private float queryWeight;
		private Similarity similarity;
		
		/**
		 * Holds the collector from the last five-argument scorer call. The four-argument scorer
		 * hands it to a RecordMultiTermQueryWrapperFilter, so it stays null if only the
		 * four-argument form is used.
		 */
		protected Collector collector;
		

		public RecordConstantWeight(IndexSearcher searcher) throws IOException {
			this.searcher = searcher;
			this.innerWeight = (query == null) ? null : query.createWeight(searcher);
			this.similarity = searcher.getSimilarity();
		}

		
		public Query getQuery() {
			return RecordConstantScoreQuery.this;
		}

		/**
		 * Returns boost squared (boost 2 gives 4). The inner weight is still asked for its value
		 * so its own state is initialised, but that value is discarded.
		 */
		public float getValueForNormalization() throws IOException {
			// we calculate sumOfSquaredWeights of the inner weight, but ignore it (just to initialize everything)
			if (innerWeight != null) innerWeight.getValueForNormalization();
			queryWeight = getBoost();
			return queryWeight * queryWeight;
		}

		/**
		 * Must follow getValueForNormalization, because it multiplies the queryWeight set there.
		 * For example, boost 2, norm 0.5 and topLevelBoost 1 give a queryWeight of 1.0.
		 */
		public void normalize(float norm, float topLevelBoost) {
			this.queryNorm = norm * topLevelBoost;
			queryWeight *= this.queryNorm;
			// we normalize the inner weight, but ignore it (just to initialize everything)
			if (innerWeight != null) innerWeight.normalize(norm, topLevelBoost);
		}
		
		/**
		 * Stores the collector first so the four-argument scorer below can pass it on to the
		 * filter.
		 */
		public Scorer scorer(AtomicReaderContext context, boolean scoreDocsInOrder,
				boolean topScorer, Bits acceptDocs, Collector collector) throws IOException {
			
			this.collector=collector;
			return scorer(context, scoreDocsInOrder, topScorer, acceptDocs);
			
		}
		
		
		public Scorer scorer(AtomicReaderContext context, boolean scoreDocsInOrder,
				boolean topScorer, Bits acceptDocs) throws IOException {
			// dis stays null in the query form. The scorer constructor therefore returns before
			// reading any RecordOpenBitSet positions, and record matching then comes only from the
			// wrapped scorer's own matched records.
			final DocIdSetIterator disi;
			DocIdSet dis = null;
			if (filter != null) {
				assert query == null;
				
				// The collector is set before getDocIdSet so that it is available while the filter
				// builds its doc id set.
				if (filter instanceof RecordMultiTermQueryWrapperFilter) {
					((RecordMultiTermQueryWrapperFilter)filter).setCollector(this.collector);
				}
				
				dis = filter.getDocIdSet(context, acceptDocs);
				// A null doc id set means this segment has no hits, so no scorer is created.
				if (dis == null) return null;
				disi = dis.iterator();
			} else {
				assert query != null && innerWeight != null;
				// In the query form the iterator is the inner scorer itself. RecordConstantScorer
				// later checks whether it is a MatchedRecordsScorer or a RecordScorer and copies
				// its matched records.
				disi = innerWeight.scorer(context, scoreDocsInOrder, topScorer, acceptDocs);
			}
			if (disi == null) return null;
			
			RecordConstantScorer recordConstantScorer = 
					new RecordConstantScorer(context, acceptDocs, dis, disi, this, queryWeight, 
							columns, isNot, opType, dateSearchResults);
			
			// For a span inner query, term contexts and statistics are gathered for every
			// extracted term across the whole index. The similarity weight is computed only when
			// the query has a field; otherwise null stats are passed to sloppySimScorer.
			if (innerQuery != null) {
				
				final Term term = innerQuery.getTerm();
				final Map<Term, TermContext> termContexts = new HashMap();
				final TreeSet<Term> terms = new TreeSet<Term>();
				innerQuery.extractTerms(terms);
				
				// Statistics are stored in the TreeSet's sorted term order.
				TermStatistics termStats[]=new TermStatistics[terms.size()];
				int i=0;
				for (final Term t:terms) {
					final TermContext state = TermContext.build(searcher.getTopReaderContext(), t, true);
					final TermStatistics termStatistics = searcher.termStatistics(t, state);
					termStats[i]=termStatistics;
					i++;
					termContexts.put(t, state);
				}
								
				Similarity.SimWeight stats = null;
				final String fieldName=innerQuery.getField();
				if (fieldName != null) {
					stats = similarity.computeWeight(
							innerQuery.getBoost(), 
							searcher.collectionStatistics(innerQuery.getField()),
							termStats);
				}

				

				
				// This RecordScorer is used by setFreqCurrentDoc to turn term positions into
				// record numbers, column data and record times.
				RecordScorer innerScorer = new RecordScorer(
						(TermSpans)innerQuery.getSpans(context, acceptDocs, termContexts),
						term,
						this,
						similarity.sloppySimScorer(stats, context),
						innerQuery.includeSpanScore,
						innerQuery.function,
						recordMask,
						columns,
						isNot,
						opType,
						dateSearchResults
				);
				
				
				innerScorer.setContext(context);
				innerScorer.setRecordsFetcher(true);
				innerScorer.setStoredTimeZone(storedTimeZone);
				innerScorer.setRuntimeTimeZone(runtimeTimeZone);
				recordConstantScorer.setInnerScorer(innerScorer);
				
				
				
				// The all-records scorer gets its own RecordScorer over a fresh span enumeration
				// rather than sharing the one above, since both advance independently.
				AllRecordsScorer allRecordsScorer = initAllRecordsScorer(context);
				if (allRecordsScorer != null) {
					innerScorer = new RecordScorer(
							(TermSpans)innerQuery.getSpans(context, acceptDocs, termContexts),
							term,
							this,
							similarity.sloppySimScorer(stats, context),
							innerQuery.includeSpanScore,
							innerQuery.function,
							recordMask,
							columns,
							isNot,
							opType,
							dateSearchResults
					);
					
					
					innerScorer.setContext(context);
					innerScorer.setRecordsFetcher(true);
					innerScorer.setStoredTimeZone(storedTimeZone);
					innerScorer.setRuntimeTimeZone(runtimeTimeZone);
					allRecordsScorer.setInnerScorer(innerScorer);
					recordConstantScorer.setAllScorer(allRecordsScorer);
				}
			}
			
			return recordConstantScorer;
		}
		

		/**
		 * Builds a fresh scorer over the live docs. The document counts as a match only when
		 * advance lands exactly on it, and in that case the reported value is queryWeight, shown
		 * as boost times queryNorm.
		 */
		public Explanation explain(AtomicReaderContext context, int doc) throws IOException {
			Scorer cs = scorer(context, true, false, context.reader().getLiveDocs());
			boolean exists = (cs != null && cs.advance(doc) == doc);

			ComplexExplanation result = new ComplexExplanation();
			if (exists) {
				result.setDescription(RecordConstantScoreQuery.this.toString() + ", product of:");
				result.setValue(queryWeight);
				result.setMatch(Boolean.TRUE);
				result.addDetail(new Explanation(getBoost(), "boost"));
				result.addDetail(new Explanation(queryNorm, "queryNorm"));
			} else {
				result.setDescription(RecordConstantScoreQuery.this.toString() + " doesn't match id " + doc);
				result.setValue(0);
				result.setMatch(Boolean.FALSE);
			}
			return result;
		}
	}

	/**
	 * Constant-score scorer that also tracks matched records per document. In isNot mode it emits
	 * documents the iterator skips as well as those it returns.
	 */
	protected class RecordConstantScorer extends MatchedRecordsScorer {
		final DocIdSetIterator docIdSetIterator;
		final float theScore;
		/**
		 * Segment-local id of the last document returned, -1 before the first call.
		 */
		int doc = -1;
		
		AtomicReaderContext context;
		String field;
		/**
		 * Map from a document id (Long key) to the term positions found in that document. It is
		 * filled only when the doc id set is a RecordOpenBitSet.
		 */
		HashMap positions;
		HashSet columnsSet;
		/**
		 * Only these two stored fields are loaded when a document's record count and start time
		 * are needed.
		 */
		HashSet<String> fieldsSelectedNumRecordsStartTime;
		
		public RecordConstantScorer(AtomicReaderContext context, Bits acceptDocs, DocIdSet docIdSet, DocIdSetIterator docIdSetIterator, Weight w, float theScore,
				int[] columns,
				boolean isNot, 
				int opType,
				DateSearchResults dateSearchResults) throws IOException {
			super(w);
			// The stored score is taken from the weight's getValueForNormalization (boost times
			// boost), not from the theScore argument. That call also resets the weight's
			// queryWeight to the boost.
			this.theScore = w.getValueForNormalization();
				
			this.docIdSetIterator = docIdSetIterator;
			
			updateColumns(columns);
			
			this.isNot = isNot;
			this.opType = opType;
			this.dateSearchResults=dateSearchResults;
			this.context = context;
			
			HashSet<String> set=new HashSet<String>();
			set.add("numRecords");
			set.add("startTimeLong");
			this.fieldsSelectedNumRecordsStartTime = set;
			
			updateQueryTimes();
			
			DocIdSetIterator iter;
			
			// Fetches the filter's doc id set here only when the caller passed none.
			if (docIdSet == null && filter != null) docIdSet=filter.getDocIdSet(context, acceptDocs);
	        
			if (docIdSet == null) {
				docIdSetIterator=DocIdSet.EMPTY_DOCIDSET.iterator();
				return;
			}
			
			iter = docIdSet.iterator();
			if (iter == null) {
				docIdSetIterator=DocIdSet.EMPTY_DOCIDSET.iterator();
				return;
			}
			
			docIdSetIterator=iter;
			if (docIdSet instanceof RecordOpenBitSet) {
				
				RecordOpenBitSet recOpenBitSet=(RecordOpenBitSet)docIdSet;
				// init runs before getDocPositions.
				recOpenBitSet.init();
				positions = recOpenBitSet.getDocPositions();
			}
							
		}
		
		
		/**
		 * docBase and dateSearchResults are copied from a DefaultHitCollector before the loop,
		 * because the first nextDoc uses them to set up the date window. Other collectors receive
		 * every document. A DefaultHitCollector receives only documents with matched records, gets
		 * slots or a count, and stops as soon as it reports cancellation.
		 */
		@Override
		public void score(Collector collector) throws IOException {
			collector.setScorer(this);
			
			if (collector instanceof DefaultSearcher.DefaultHitCollector) {
				DefaultSearcher.DefaultHitCollector dhc=(DefaultSearcher.DefaultHitCollector)collector;
				this.setDocBase(dhc.getDocBase());
				this.setDateSearchResults(dhc.getDateSearchResults());
			}
			
			int doc;
			while ((doc = nextDoc()) != NO_MORE_DOCS) {
				if (!(collector instanceof DefaultSearcher.DefaultHitCollector)) {
					collector.collect(doc);
				} else {
					if (matchedRecords.size()>0) {
						DefaultSearcher.DefaultHitCollector dhc=(DefaultSearcher.DefaultHitCollector)collector;
						if (dhc.isCanceled()) break;
						if (!isNot() && updateMatchedRecordsSlots) {
							dhc.collect(doc, matchedRecordsSlots);
						} else {
							dhc.collect(doc, getNumberOfRecordsMatched());
						}
					}
				}
			}
			
			
		}
		
		/**
		 * When false, the next nextDoc rereads the iterator's current document instead of moving
		 * it. This lets isNot mode emit the gap documents before the one the iterator already sits
		 * on.
		 */
		boolean docIdSetUsed=true;		
		@Override
		public int nextDoc() throws IOException {
			
			int currentDoc=(docIdSetUsed) ? docIdSetIterator.nextDoc() : docIdSetIterator.docID();
			
			
			
			// Runs once per scorer, after docBase is known. A segment outside the date results'
			// doc-base range yields no documents. Global bounds become segment-local by
			// subtracting docBase: a global minimum of 1500 with docBase 1000 gives 500.
			if (docBase>=0 && !dateSearchResultsInitialized) {
				
				if (dateSearchResults!=null && DateSearchResults.USE_DATE_SEARCH_RESULTS_IN_SCORERS) {
					
					int dateSearchResultsMinDocBase=dateSearchResults.getMinDateSearchResultDocBase();
					int dateSearchResultsMaxDocBase=dateSearchResults.getMaxDateSearchResultDocBase();
					if (dateSearchResultsMinDocBase>docBase || docBase> dateSearchResultsMaxDocBase) return doc=NO_MORE_DOCS;
					
					minDateSearchResultDoc=dateSearchResults.getMinDateSearchResultDoc() - this.docBase;
					maxDateSearchResultDoc=dateSearchResults.getMaxDateSearchResultDoc() - this.docBase;
					
					dateSearchResultsInitialized=true;
					
					// Marginal bounds go to the inner scorer, either from the results themselves
					// or from their marginal results.
					if (fetchRecordTimeDiff && innerScorer!=null) {
						if (dateSearchResults.isUseForMarginal()) {
							innerScorer.maxLowerMarginalDateSearchResultDoc=dateSearchResults.getMaxLowerDateSearchResultDoc() -  docBase;
							innerScorer.minUpperMarginalDateSearchResultDoc=dateSearchResults.getMinUpperDateSearchResultDoc() - docBase;
						} else if (dateSearchResults.getMarginalDateSearchResults()!=null) {
							innerScorer.maxLowerMarginalDateSearchResultDoc=dateSearchResults.getMarginalDateSearchResults().getMaxLowerDateSearchResultDoc() -  docBase;
							innerScorer.minUpperMarginalDateSearchResultDoc=dateSearchResults.getMarginalDateSearchResults().getMinUpperDateSearchResultDoc() - docBase;
						}
					}
					
					// Jumps to the window start when the iterator is still before it, and always
					// in isNot mode. A maxDateSearchResultDoc of -1 means no upper bound.
					if (minDateSearchResultDoc>0 && (isNot() || currentDoc<minDateSearchResultDoc)) {
						int advancedDoc=advance(minDateSearchResultDoc);
						if (maxDateSearchResultDoc!=-1 && advancedDoc>maxDateSearchResultDoc) return doc=NO_MORE_DOCS;
						return doc=advancedDoc;
					}
						
				}
			}
			
			Document document;
			
			// Record-aware iterators already know their matched records, so those are copied as
			// they are.
			if (docIdSetIterator instanceof MatchedRecordsScorer) {
				matchedRecords=((MatchedRecordsScorer)docIdSetIterator).getMatchedRecords();
				matchedRecordsSlots=((MatchedRecordsScorer)docIdSetIterator).getMatchedRecordsSlots();
				doc=currentDoc;
			} else if (docIdSetIterator instanceof RecordScorer) {
				matchedRecords=((RecordScorer)docIdSetIterator).getMatchedRecords();
				matchedRecordsSlots=((RecordScorer)docIdSetIterator).getMatchedRecordsSlots();
				doc=currentDoc;
			} else {
				// A plain iterator needs both positions and an inner scorer to resolve records;
				// without them iteration ends.
				if ((doc!=NO_MORE_DOCS || scanMoreForUnmatchedDocuments) && positions!=null && innerScorer!=null) {
					
					// Documents skipped by the iterator are emitted one per call. With lastDoc 4
					// and the iterator at 8, successive calls return 5, 6 and 7 and leave the
					// iterator in place. Once lastDoc is 7, document 8 falls through to the branch
					// below.
					if (isNot() && (currentDoc>lastDoc+1 || scanMoreForUnmatchedDocuments)) {
						// The segment's last document has been returned, so iteration ends with
						// Integer.MAX_VALUE. maxDoc is recorded further down.
						if (lastDoc==maxDoc-1 || lastDoc>=Integer.MAX_VALUE-1) {
							lastDoc=Integer.MAX_VALUE;
							scanMoreForUnmatchedDocuments=false;
							return lastDoc;
						}
						
						this.matchedRecords.clear();
						this.matchedRecordsSlots.clear();
						doc=++lastDoc;
						document = context.reader().document(doc, fieldsSelectedNumRecordsStartTime);
						if (document!=null) {
							String numRecordsStr = document.get("numRecords");
							if (numRecordsStr!=null && numRecordsStr.length()>0) {
								try {
									int numRecords=Integer.parseInt(numRecordsStr);
									long docStartTime=-1;
									// The start time is parsed only when slots are tracked and
									// querySteps is not -1; otherwise it stays -1.
									if (this.updateMatchedRecordsSlots && this.querySteps!=-1) {
										String docStartTimeStr = document.get("startTimeLong");
										try {
											docStartTime=Long.parseLong(docStartTimeStr);
										} catch (Throwable t) {
											log.error("Failed to parse start time: " +docStartTimeStr, t);
										}
									}
									
									if (allScorer!=null) {
										allScorer.getNumberOfRecordForMarginalDoc(doc, document, updateMatchedRecordsSlots);
									}
									
									revertResult(numRecords, docStartTime);
									
									
								} catch (Throwable t) {
									log.error("Faild to parse numRecords " +numRecordsStr, t);
								}
							}
						}
						
						// Keeps the iterator where it is, so the next call compares it with the
						// advanced lastDoc again.
						docIdSetUsed=false;
						
						if (maxDateSearchResultDoc!=-1 && doc>maxDateSearchResultDoc) return doc=NO_MORE_DOCS; else return doc;
					
					} else {
						
						// This document came from the iterator, so its records are resolved from
						// positions.
						doc=currentDoc;
						docIdSetUsed=true;
						if (maxDateSearchResultDoc!=-1 && doc>maxDateSearchResultDoc) return doc=NO_MORE_DOCS;
						setFreqCurrentDoc(doc);
					}
				} else return NO_MORE_DOCS;
			}
			
			// In isNot mode every returned document, including ones copied from record-aware
			// iterators, has its stored record count passed to revertResult after its matches are
			// known.
			if (isNot()) {
				document=context.reader().document(doc, fieldsSelectedNumRecordsStartTime);
				if (document!=null) {
					String numRecordsStr = document.get("numRecords");
					if (numRecordsStr!=null && numRecordsStr.length()>0) {
						try {
							int numRecords=Integer.parseInt(numRecordsStr);
							
							long docStartTime=-1;
							if (this.updateMatchedRecordsSlots && this.querySteps!=-1) {
								String docStartTimeStr = document.get("startTimeLong");
								try {
									docStartTime=Long.parseLong(docStartTimeStr);
								} catch (Throwable t) {
									log.error("Failed to parse start time: " +docStartTimeStr, t);
								}
							}
							
							if (allScorer!=null) {
								allScorer.getNumberOfRecordForMarginalDoc(doc, document, updateMatchedRecordsSlots);
							}
							
							revertResult(numRecords, docStartTime);
							
							
						} catch (Throwable t) {
							log.error("Faild to parse numRecords " +numRecordsStr, t);
						}
					}
				}
				
				
				// Cached for the end-of-segment check in the gap-filling branch.
				maxDoc=context.reader().maxDoc();
				
				
			}
			
			if (maxDateSearchResultDoc!=-1 && doc>maxDateSearchResultDoc) doc=NO_MORE_DOCS;
			// lastDoc lets the next call detect gaps between consecutive iterator documents.
			lastDoc=doc;
			return doc;
		}

		
		/**
		 * Clears the previous matches, then advances the inner scorer to doc so that
		 * getRecordPosition resolves positions in this document. Without positions, nothing is
		 * added.
		 */
		protected void setFreqCurrentDoc(int doc) throws IOException {
			
			this.matchedRecords.clear();
			this.matchedRecordsSlots.clear();
			if (doc==NO_MORE_DOCS) {
				return;
			}
			
			
			if (innerScorer!=null) {
				this.innerScorer.advance(doc);
			}
			
			if (positions==null) {
				doc=NO_MORE_DOCS;
				return;
			}
			
			
			// Positions are keyed by Long, so the int doc is boxed to a Long for the lookup.
			int[] termPos = (int[]) positions.get(new Long(doc));
			int lastRecordPos=-1;
			if (termPos!=null) {
				int recordNumber=-1;
				int columnNumber=-1;
				int columnStart=-1;
				int columnLength=-1;
				long recordTime=-1;
				boolean recordTimeInRange=true;
				for (int i=0; i<termPos.length; i++) {
					
					// When no record position is found, the record values from the previous term
					// position carry over.
					RecordScorer.RecordPosition recordPosition=this.innerScorer.getRecordPosition(termPos[i]);
					if (recordPosition!=null) {
						recordNumber=recordPosition.getRecordNumber();
						columnNumber=recordPosition.getColumnNumber();
						columnStart=recordPosition.getColumnStart();
						columnLength=recordPosition.getColumnTokens();
						recordTime=recordPosition.getRecordTime();
						recordTimeInRange=recordPosition.isRecordTimeInRange();
					}
					
					
					// A position is skipped if its record is unresolved, its time is out of range,
					// its column is not selected, or its record equals the last one added. It is
					// also skipped unless it fits opType: 3 takes any position, 4 to 8 need it to
					// start a column, and 1 needs it to start a one-token column.
					if (
							(recordNumber==-1 || !recordTimeInRange || (columns!=null && !columns.contains(new Integer(columnNumber))))
							||  recordNumber==lastRecordPos
							||
							(
									!(opType==3 
										|| (opType>=4 && opType<=8 && columnStart==termPos[i])
										|| (opType==1 && columnStart==termPos[i] && columnLength==1)
									)
							)
					) {
						continue;
					}

					// Only repeats of the last added record are skipped: records 3, 3, 5, 3 add 3,
					// 5 and 3.
					lastRecordPos=recordNumber;
					addRecord(recordTime, new Integer(recordNumber));
				}
			}
		}
		
		/**
		 * In isNot mode the current document may be a gap document behind the iterator, or the
		 * Integer.MAX_VALUE end marker, so lastDoc is reported instead.
		 */
		@Override
		public int docID() {
			int docID=docIdSetIterator.docID();
			if (isNot() && lastDoc!=-1) {
				if (lastDoc<docID || lastDoc==Integer.MAX_VALUE) docID= lastDoc;
			}
			
			return docID;			
		
		}
				
		/**
		 * Every document gets the same score.
		 */
		@Override
		public float score() throws IOException {
			assert docIdSetIterator.docID() != NO_MORE_DOCS;
			return theScore;
		}

		@Override
		public float freq() throws IOException {
			return 1;
		}

		/**
		 * Outside isNot mode this delegates to the iterator and refreshes the matched records. In
		 * isNot mode a plain iterator is moved and lastDoc is set so that nextDoc returns the
		 * target itself. For target 10 with the iterator landing on 15, lastDoc becomes 9 and
		 * nextDoc emits 10 as a gap document.
		 */
		@Override
		public int advance(int target) throws IOException {
			int doc=docIdSetIterator.docID();
			if (!isNot()) {
				doc=docIdSetIterator.advance(target);
				
				if (docIdSetIterator instanceof MatchedRecordsScorer) {
					matchedRecords=((MatchedRecordsScorer)docIdSetIterator).getMatchedRecords();
					matchedRecordsSlots=((MatchedRecordsScorer)docIdSetIterator).getMatchedRecordsSlots();
				} else if (docIdSetIterator instanceof RecordScorer) {
					matchedRecords=((RecordScorer)docIdSetIterator).getMatchedRecords();
					matchedRecordsSlots=((RecordScorer)docIdSetIterator).getMatchedRecordsSlots();
				} else {
					setFreqCurrentDoc(doc);
				}
				

				return doc;
			}
			
			if (docIdSetIterator instanceof MatchedRecordsScorer) {
				doc=((MatchedRecordsScorer)docIdSetIterator).advance(target);
				matchedRecords=((MatchedRecordsScorer)docIdSetIterator).getMatchedRecords();
				matchedRecordsSlots=((MatchedRecordsScorer)docIdSetIterator).getMatchedRecordsSlots();
			} else if (docIdSetIterator instanceof RecordScorer) {
				doc=((RecordScorer)docIdSetIterator).advance(target);
				matchedRecords=((RecordScorer)docIdSetIterator).getMatchedRecords();
				matchedRecordsSlots=((RecordScorer)docIdSetIterator).getMatchedRecordsSlots();
			} else {
				
				if (target>docIdSetIterator.docID()) doc=docIdSetIterator.advance(target);
				if (target<doc) lastDoc=target-1; else lastDoc=target;
				docIdSetUsed=false;
				doc=nextDoc();
			}
			
			return doc;
			
		}

		public Explanation explain(int doc) throws IOException {
			throw new UnsupportedOperationException();
		}
		
	}

	/**
	 * Each call builds a new weight for the given searcher.
	 */
	@Override
	public Weight createWeight(IndexSearcher searcher) throws IOException {
		return new RecordConstantWeight(searcher);
	}

	/**
	 * A boost of 1.0 appends ")", and any other boost appends "^" and its value.
	 */
	@Override
	public String toString(String field) {
		return "ConstantScore(" + ((filter != null) ? filter.toString() : query.toString(field)) 
				+ (getBoost()==1.0 ? ")" : "^" + getBoost());
	}

	/** Returns true if <code>o</code> is equal to this. */
	@Override
	public boolean equals(Object o) {
		// Equal only when the boosts match and the filters and queries are equal, each treating
		// two nulls as equal.
		if (this == o) return true;
		if (!(o instanceof RecordConstantScoreQuery)) return false;
		final RecordConstantScoreQuery other=(RecordConstantScoreQuery)o;
		return this.getBoost()==other.getBoost()
				&& (filter==null ? other.filter==null : filter.equals(other.filter))
				&& (query==null ? other.query==null : query.equals(other.query));
	}

	/** Returns a hash code value for this object. */
	@Override
	public int hashCode() {
		// Combines the hash of whichever of filter or query is set with the boost's bits.
		return ((filter != null) ? filter.hashCode() : query.hashCode()) + Float.floatToIntBits(getBoost());
	}
	
}
