package zalmerio.eye.data.index.adapters.defaultadapter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.Version;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SearchState;
import zalmerio.eye.data.index.adapters.defaultadapter.util.date.ScorerTimeRangeFilter;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;

public class DefaultSearcher extends SearchAdapter {

	protected boolean isCancel = false;	

	protected DateSearchResults dateSearchResults = null;

	protected LogSearchQuery lsq;

	protected IndexSearcherWrapper searcher = null;
	protected static final Logger log = Logger.getLogger(DefaultSearcher.class);

	public static final boolean DOC_SCORES_USE_GLOBAL_SELECTOR = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.docscores.useGlobalSelector", true);
	
	protected static HashSet<String> selectorDates;
	protected static HashSet<String> selectorUpdateResults;
	
	protected boolean mergeDocScores = true;	

	public class DefaultHitCollector extends Collector implements Cloneable {
	
		int docBase;
		int maxDoc= -1;
		int currDoc = -1;
		Set resultSet;

		IndexSearcherWrapper searcher;
		String segmentId;
		IndexInfo indexInfo;

		LinearBrowsingManager lbm;
		boolean searchEngineSearch;

		boolean updateDocIdsSet = false;
		boolean updateMarginalDocIdsSet = false;
		boolean dateSearchExecuted = false;
		boolean isRefKeySearch = false;
		
		String minDateStr = null;
		String maxDateStr = null;
		long maxDate = -1;

		LinearDataSource ds;
		int searchTermType;
		String searchString;
		boolean isNot = false;

		List results = new ArrayList();
		DateSearchResults dateSearchResults = null;

		HashMap resultsOverTime = new HashMap();
		long[] lastWindow = new long[] {-1, -1};
		LogSearchResult lastLogSearchResult = null;

		TimeZone storedTimeZone;
		TimeZone lbmTimeZone;
		boolean searchCompleted = false;

		SearchState searchState = null;
		
		HashMap dsNamesMap = new HashMap();
		boolean error = false;
		String message = null;

		int currResults = 0;
		
		long maxStartDate = -1;
		int maxStartDateDoc = -1;
		boolean maxStartDateDocFound = false;
		
		boolean complementaryResultSetUpdated = false;
		boolean updateMinDocIdForDateSearch = false;
		
		Query splitIpQuery = null;
		
		ScorerTimeRangeFilter scorerTimeRangeFilter;
		
		SearchTermWrapper searchTermWrapper;
		
		public void merge(DefaultHitCollector[] hitCollectors) {
			if (hitCollectors != null && hitCollectors.length > 0) {
				for (int i =0; i<hitCollectors.length; i++) {
					addResults(hitCollectors[i]);
				}
			}
		}
		
		public void addResults(DefaultHitCollector dhc) {			
			// In a date search the results are kept per segment in dateSearchResults, and the
			// DocScore lists are not merged. In any other search each collector's DocScore list is
			// appended in array order.
			if (updateDocIdsSet) {
				if (dateSearchResults != null) {
					dateSearchResults.addDateSearchResults(dhc.segmentId, dhc.dateSearchResults);
				}
			} else {
				results.addAll(dhc.results);
			}
		}

		public void updateDateSearchResultsForMaxDateSearch() {
			// Runs only when a candidate was recorded and the search did not already find it as a
			// match.
			if (maxStartDateDoc != -1 && !maxStartDateDocFound) {
				IndexReader reader = searcher.getIndexReader();
				
				int maxDoc = reader.maxDoc();
				// The document after maxStartDateDoc decides whether it is added. It is added only
				// when the next document starts later than maxStartDate. The last document in the
				// index has no successor, so it is always added.
				if (maxStartDateDoc < maxDoc-1) {
					try {
						int docId = maxStartDateDoc+1;
						// Only the stored fields in selectorDates are loaded; the next read needs
						// just startDate.
						Document doc = reader.document(docId, selectorDates);
						if (doc != null) {
							String startDate = doc.get("startDate");
							if (startDate != null && startDate.length() > 0) {
								// A non-numeric startDate throws here. The catch below logs it and
								// the candidate is not added.
								long startDateLong = Long.parseLong(startDate);						
								if (startDateLong > maxStartDate) {
									dateSearchResults.addResultDocument(maxStartDateDoc);
								}	
							}
						}
					} catch (Exception e) {
						log.error("Failed to get document " + (maxStartDateDoc+1), e);
					}
				} else {
					dateSearchResults.addResultDocument(maxStartDateDoc);
				}
			}			
		}
		
		protected boolean updateResultSet(DocScore docScore) {

			Document doc = null;
			String searchString = docScore.searchString;

			HashSet<String> selector = selectorUpdateResults;
			// When the global selector is off, a fixed set of stored fields is loaded for each hit
			// in place of the shared selectorUpdateResults.
			if (!DOC_SCORES_USE_GLOBAL_SELECTOR) {
				selector = ZalmerioUtil.newHashSet(new String[] {"path", "fileName", "startRefKey", "lastRefKey", "length", 
						"startTimeLong", "steps", "fileNameVersion"});
			}

			String docScoreSegmentId = null;
			String lastSegmentId = null;
			IndexSearcherWrapper searcher = null;
			
			docScoreSegmentId = docScore.getSegmentId();
				try {
					if (docScoreSegmentId == null) {
						searcher = this.searcher;
					} else if (lastSegmentId == null || !docScoreSegmentId.equals(lastSegmentId)) {
						searcher = getSearcher(docScoreSegmentId);
						lastSegmentId = docScoreSegmentId;
					}

					// A missing searcher makes this hit return false without setting error. In the
					// list form below the hit is skipped and the loop goes on.
					if (searcher == null) {
						return false;
					}
					
					doc = searcher.getIndexReader().document(docScore.docId, selector);
				} catch (Exception e) {
					log.error("Failed to update result set for query " + searchString + " in log " + lbm.getName() + " (" + lbm.getId() + ") and segment " + docScoreSegmentId, e);
					error = true;
					return false;
				}
			LogSearchResult result = createLogSearchResult(doc, docScore, indexInfo.indexDate, dsNamesMap, 
					resultsOverTime, lbm, searchEngineSearch, ds, searchTermType, lastWindow,
					segmentId, lastLogSearchResult, results, storedTimeZone, lbmTimeZone);
			if (result != null) {
				// When a search-engine search asks for over-time results, single hits only feed
				// resultsOverTime, and those buckets are added to resultSet at the end in their
				// place.
				if (!searchEngineSearch || !DefaultSearcher.this.lsq.isGetOverTimeResults()) {
					currResults++;
					resultSet.add(result);
				}
				lastLogSearchResult = result;
			}
			return true;
		}

		protected boolean updateResultSet() {

			// When doc scores are merged, the hits were already turned into results one at a time
			// through updateResultSet(DocScore), so only the over-time buckets are left to add
			// here.
			if (!DefaultSearcher.this.mergeDocScores) {

				DocScore docScore = null;
				Document doc = null;
				String searchString = null;

				HashSet<String> selector = selectorUpdateResults;

				String docScoreSegmentId = null;
				String lastSegmentId = null;
				IndexSearcherWrapper searcher = null;
				
				// The hits are copied before the list is cleared, so createLogSearchResult can see
				// the earlier DocScores while results is rebuilt.
				ArrayList docScoresResults = new ArrayList(results);
				results.clear();
				for (int i=0; i<docScoresResults.size(); i++) {
					docScore = (DocScore) docScoresResults.get(i);
					docScoreSegmentId = docScore.getSegmentId();

					try {
						if (docScoreSegmentId == null) {
							searcher = this.searcher;
						} else if (lastSegmentId == null || !docScoreSegmentId.equals(lastSegmentId)) {
							searcher = getSearcher(docScoreSegmentId);
							lastSegmentId = docScoreSegmentId;
						}

						if (searcher == null) {
							continue;
						}
						
						doc = searcher.getIndexReader().document(docScore.docId, selector);
					} catch (Exception e) {
						log.error("Failed to update result set for query " + searchString + " in log " + lbm.getName() + " (" + lbm.getId() + ")", e);
						error = true;
						// A read failure stops the whole pass and returns false, so updateResults
						// streams nothing. Results added before the failure stay in resultSet.
						return false;
					}

					searchString = docScore.searchString;
					LogSearchResult result = createLogSearchResult(doc, docScore, indexInfo.indexDate, dsNamesMap, 
							resultsOverTime, lbm, searchEngineSearch, ds, searchTermType, lastWindow,
							segmentId, lastLogSearchResult, docScoresResults, storedTimeZone, lbmTimeZone);
					if (result != null) {
						if (!searchEngineSearch || !DefaultSearcher.this.lsq.isGetOverTimeResults()) {
							currResults++;
							resultSet.add(result);
						}
						lastLogSearchResult = result;
					}
				}
			}

			if (searchEngineSearch && DefaultSearcher.this.lsq.isGetOverTimeResults()) {
				resultSet.addAll(resultsOverTime.values());
			}

			return true;
		}

		/**
		 * Every segment id maps to this collector's own searcher. Subclasses may return a
		 * per-segment searcher or null.
		 */
		protected IndexSearcherWrapper getSearcher(String segmentId) {
			return this.searcher;
		}
		
		protected boolean updateComplementaryResultSet() {	
			// The complement pass runs at most once per collector; later calls return true without
			// touching resultSet again.
			if (complementaryResultSetUpdated) {
				return true;
			}
			
			HashMap resultsOverTime = new HashMap();
			long[] lastWindow = new long[] {-1, -1};
			int totalResults = resultSet.size() + results.size();

			DocScore docScore = null;
			Document doc = null;
			int docId = -1;

			IndexReader reader = searcher.getIndexReader();

			String numRecordsStr = null;

			Bits liveDocs = MultiFields.getLiveDocs(reader);

			try {
				int maxDoc = reader.maxDoc();

				// Hits are keyed by their document id as a string so the full scan below can find
				// the score and frequency of each slot in one lookup.
				HashMap map = new HashMap();
				for (int i=0; i<results.size(); i++) {
					docScore = (DocScore) results.get(i);
					map.put(String.valueOf(docScore.docId), docScore);
				}

				// The hit list is emptied before the scan because createLogSearchResult receives
				// this same list and the complement results take its place.
				results.clear();

				// Walks every document slot from zero to maxDoc minus one, so the pass costs one
				// stored-document read per live, date-matching document whatever the size of the
				// original hit list.
				for (int i=0; i<maxDoc; i++) {
					// skip deleted documents
					if (liveDocs != null && !liveDocs.get(i)) {
						continue;
					}

					boolean addToResult = dateSearchResults == null || dateSearchResults.contains(i, !searchEngineSearch);

					if (addToResult) {
						int numRecords = -1;
						doc = reader.document(i);
						if (doc != null) {
							numRecordsStr = doc.get("numRecords");
							if (numRecordsStr != null && numRecordsStr.length() > 0) {
								try {
									numRecords = Integer.parseInt(numRecordsStr);
								} catch (Throwable t) {
									log.error("Faild to parse numRecords " + numRecordsStr, t);
								}
							}	
							docScore = (DocScore) map.get(String.valueOf(i));
							String searchString;
							float score;
							long freq;
							if (docScore == null) {
								searchString = "";
								score = 1.0F;
								// When numRecords is missing or fails to parse it stays -1, so
								// freq is negative and the document is skipped below.
								freq = numRecords;
								docId = i;
							} else {
								searchString = docScore.searchString;
								score = docScore.score;
								// For a NOT search the complement of a document is its record
								// count minus the records that matched. With numRecords 120 and a
								// matching frequency of 20, 100 records remain. A document with no
								// hit keeps all its records, and freq of zero or less drops the
								// document.
								freq = numRecords - docScore.frequency;
								docId = docScore.docId;
							}

							if (freq > 0) {
								DocScore docScoreComp = new DocScore(searchString, segmentId, docId, score, freq, -1);
								LogSearchResult result = createLogSearchResult(doc, docScoreComp, indexInfo.indexDate, dsNamesMap, 
										resultsOverTime, lbm, searchEngineSearch, ds, searchTermType, lastWindow,
										segmentId, lastLogSearchResult, results, storedTimeZone, lbmTimeZone);					
								if (result != null) {
									if (!searchEngineSearch || !DefaultSearcher.this.lsq.isGetOverTimeResults()) {
										currResults++;
										resultSet.add(result);
									}

									lastLogSearchResult = result;
								}
							}
						}
					}

				}

				if (searchEngineSearch && DefaultSearcher.this.lsq.isGetOverTimeResults()) {
					resultSet.addAll(resultsOverTime.values());
				}

			} catch (IOException e) {
				log.error("Failed to get max doc for " + (lbm != null?lbm.getName():"NA"), e);
			}

			// Set even after an IOException, so a failed scan is not retried and whatever was
			// added before the failure stays in resultSet.
			complementaryResultSetUpdated = true;

			return true;
		}

		public void updateDateSearchDataRefs() {
		}
		
		public void updateResults() {
			searchCompleted = true;

			// A NOT search streams the documents that remain after the matches are removed, not
			// the matches themselves.
			if (isNot) {
				if (updateComplementaryResultSet()) {
					streamResults();
				}
			} else {
				if (updateResultSet()) {
					streamResults();
				}
			}

		}

		/**
		 * Progress is a fraction from 0.0 to 1.0. It reads 0.0 while maxDoc is unknown (-1 or 0)
		 * and 1.0 once updateResults has run.
		 */
		public double getSearchPosition() {
			if (searchCompleted) {
				return 1.0;
			} else if (maxDoc > 0) {
				double pos = ((double)currDoc)/((double)maxDoc);
				return pos;
			} else {
				return 0.0;
			}
		}

		/**
		 * Nothing is sent without an updater, when lower-level updates are not allowed, or when
		 * resultSet is empty.
		 */
		protected void streamResults() {

			if (DefaultSearcher.this.lsq.getUpdater() != null && DefaultSearcher.this.lsq.isAllowLowerLevelUpdate() && resultSet != null) {
				int numResults = resultSet.size(); 
				if (numResults > 0) {
					
					DocScores docScores = new DocScores(lbm.getId());

					if (DefaultSearcher.this.lsq.isKeepDocScoresList() && results != null) {
						// The raw DocScore list goes out only when results are limited to search
						// records or the search string is anything other than "*". In every other
						// case an empty DocScores for the log is sent.
						if (DefaultSearcher.this.LIMIT_RECORDS_TO_SEARCH_RESULTS || searchString != null && !searchString.equals("*")) {
							docScores = new DocScores(lbm.getId(), results);
						}
					}
					
					List<LogSearchResult> list = new ArrayList(resultSet);

					// The term frequency is read before merging and only when there is exactly one
					// result. It is not used further here.
					long freq = 0;
					if (list.size() == 1) {
						freq = ((LogSearchResult) list.get(0)).getSearchTermFrequency();
					}

					list = mergeLogSearchResults(list);
					LogSearchResults results = new LogSearchResults();
					results.setLastIndexed(indexInfo.lastIndexed);
					results.setCreatedIndexed(indexInfo.indexCreated);
					results.setList(list);
					results.setDocScores(docScores);
					results.setSearchState(searchState);

					updateLogSearchResults(results);
					
					DefaultSearcher.this.lsq.getUpdater().update(results);
				}
			}
		}

		protected void updateDocScores(DocScores docScores) {

		}

		public boolean hasError() {
			return error;
		}

		public void updateError(String message) {
			error = true;
			this.message = message;
		}

		public String getMessage() {
			return this.message;
		}

		protected void clear() {
			resultSet.clear();
			error = false;
			message = null;
		}
	
		@Override
		public boolean acceptsDocsOutOfOrder() {
			return false;
		}

		@Override
		public void collect(int d) throws IOException {
		}

		@Override
		public void setNextReader(AtomicReaderContext ctx) throws IOException {
			if (ctx != null) {
				docBase = ctx.docBase;
			}
		}

		@Override
		public void setScorer(Scorer score) throws IOException {
		
		}
		
		public boolean isCanceled() {
			return isCancel;
		}
		
		/**
		 * The result set and hit list are copied so clones can gather hits on their own.
		 * dateSearchResults and the searcher are shared, so date-search updates from clones land
		 * in the same object. On failure this returns null.
		 */
		@Override
		public Object clone() {
			DefaultHitCollector result = null;
			try {
				result = (DefaultHitCollector) super.clone();
				result.resultSet =  new HashSet(resultSet);
				result.results = new ArrayList(results);
				result.dateSearchResults = dateSearchResults;
				result.searcher = searcher;
			} catch (CloneNotSupportedException e) {
				log.error("Failed to clone DefaultHitCollector", e);
			}
			return result;
		}

				
		public boolean isUpdateDocIdsSet() {
			return updateDocIdsSet;
		}

		/**
		 * Turning this on also marks a date search as run. The first time, it creates
		 * dateSearchResults with the query's time range and steps.
		 */
		public void setUpdateDocIdsSet(boolean updateDocIdsSet) {
			this.updateDocIdsSet = updateDocIdsSet;
			this.dateSearchExecuted = true;
			if (dateSearchResults == null) {
				dateSearchResults = new DateSearchResults();
				if (DefaultSearcher.this.lsq != null) {
					dateSearchResults.setQueryStartTime(DefaultSearcher.this.lsq.getStartTime());
					dateSearchResults.setQueryEndTime(DefaultSearcher.this.lsq.getEndTime());
					dateSearchResults.setSteps(DefaultSearcher.this.lsq.getSteps());
				}
			}
		}

		public void setUpdateMarginalDocIdsSet(boolean updateMarginalDocIdsSet) {
			this.updateMarginalDocIdsSet = updateMarginalDocIdsSet;
		}
		
		public void setUseForMarginalDocs(boolean useForMarginal) {
			if (dateSearchResults != null) {
				dateSearchResults.setUseForMarginal(useForMarginal);
			}
		}

		public String getMinDateStr() {
			return minDateStr;
		}

		public void setMinDateStr(String minDateStr) {
			this.minDateStr = minDateStr;
		}

		/**
		 * A non-numeric string throws NumberFormatException after maxDateStr is already set. Null
		 * or empty leaves maxDate unchanged.
		 */
		public void setMaxDateStr(String maxDateStr) {
			this.maxDateStr = maxDateStr;
			if (maxDateStr != null && maxDateStr.length() > 0) {
				maxDate = Long.parseLong(maxDateStr);
			}
		}
		
		public String getSegmentId() {
			return segmentId;
		}

		public void setSegmentId(String segmentId) {
			this.segmentId = segmentId;
		}

		public DateSearchResults getDateSearchResults() {
			return dateSearchResults;
		}

		public void setDateSearchResults(DateSearchResults dateSearchResults) {
			this.dateSearchResults = dateSearchResults;
		}

		public TimeZone getStoredTimeZone() {
			return storedTimeZone;
		}

		public void setStoredTimeZone(TimeZone storedTimeZone) {
			this.storedTimeZone = storedTimeZone;
		}

		public TimeZone getLbmTimeZone() {
			return lbmTimeZone;
		}

		public void setLbmTimeZone(TimeZone lbmTimeZone) {
			this.lbmTimeZone = lbmTimeZone;
		}

		public boolean isDateSearchExecuted() {
			return dateSearchExecuted;
		}

		public void setDateSearchExecuted(boolean dateSearchExecuted) {
			this.dateSearchExecuted = dateSearchExecuted;
		}

		public boolean isRefKeySearch() {
			return isRefKeySearch;
		}

		public void setRefKeySearch(boolean isRefKeySearch) {
			this.isRefKeySearch = isRefKeySearch;
		}

		/**
		 * Always null here. The setter below ignores its argument.
		 */
		public HashSet getSegmentsToUse() {
			return null;
		}

		public void setSegmentsToUse(HashSet segmentsToUse) {
		}

		public SearchState getSearchState() {
			return searchState;
		}

		public void setSearchState(SearchState searchState) {
			this.searchState = searchState;
		}

		public boolean isUpdateMinDocIdForDateSearch() {
			return updateMinDocIdForDateSearch;
		}

		public void setUpdateMinDocIdForDateSearch(
				boolean updateMinDocIdForDateSearch) {
			this.updateMinDocIdForDateSearch = updateMinDocIdForDateSearch;
		}
		
		/**
		 * Builds the query from a clone of the stored term, so the IP-split and null-search flags
		 * do not change the original. Returns null when no term was set.
		 */
		public Query getUpdatedQuery(boolean splitIpTokens, boolean createNonOptimizedNullSearch) throws Exception {
			if (searchTermWrapper == null) {
				return null;
			}

			SearchTerm searchTerm = searchTermWrapper.searchTerm;

			searchTerm = (SearchTerm) searchTerm.clone();
			int[] columns = searchTerm.getColumns();
			boolean isNot = searchTerm.isNot();
			boolean exactMatch = searchTerm.isExactMatch();
			int opType = searchTerm.getOpType();
			boolean isBoolean = searchTerm.isBoolean();

			searchTerm.setForceIpTokensSplit(splitIpTokens);
			searchTerm.setForceUseNonOptimizeNullSearch(createNonOptimizedNullSearch);
			searchTerm = DefaultSearcherHelper.createLuceneSearchTerm(searchTerm, searchEngineSearch);

			String searchString = searchTerm != null?SearchTermConverter.getFormattedTerm(searchTerm):null;
			
			DateSearchResults dateSearchResults = searchTermWrapper.dateSearchResults;
			
			QueryParser parser = new QueryParser(Version.LUCENE_40, "contents", new WhitespaceAnalyzer(Version.LUCENE_40));
			DefaultSearcherHelper.QueryWrapper queryWrapper = null;
			// A null searchString from a null Lucene term makes the parser throw; the exception
			// goes to the caller.
			Query query = parser.parse(searchString);

			// Numerical comparisons take their own path unless the term is boolean or negated.
			// Parsed query types without a case here are returned as parsed.
			if (SearchTerm.isNumericalOpType(opType) && !isBoolean && !isNot) {
				queryWrapper = DefaultSearcherHelper.createNumericalQuery("contents", searchString, opType, lbm.getRecordMask(), columns, isNot, exactMatch, dateSearchResults);
			} else if (query instanceof TermQuery) {
				queryWrapper = DefaultSearcherHelper.createRecordQueryFromTermQuery((TermQuery) query, lbm.getRecordMask(), columns, isNot, exactMatch, dateSearchResults, true);
			} else if (query instanceof BooleanQuery) {
				// Boolean and phrase record queries are built with the negation flag false,
				// whatever isNot is on the term.
				queryWrapper = DefaultSearcherHelper.createBooleanRecordQuery((BooleanQuery) query, lbm.getRecordMask(), columns, false, exactMatch, dateSearchResults);
			} else if (query instanceof PrefixQuery) {
				queryWrapper = DefaultSearcherHelper.createPrefixRecordQueryFromPrefixQuery((PrefixQuery) query, lbm.getRecordMask(), columns, isNot, dateSearchResults);
			} else if (query instanceof WildcardQuery) {
				queryWrapper = DefaultSearcherHelper.createWildcardRecordQueryFromWildcardQuery((WildcardQuery) query, lbm.getRecordMask(), columns, isNot, dateSearchResults);
			} else if (query instanceof PhraseQuery) {
				queryWrapper = DefaultSearcherHelper.createRecordPhraseQueryFromPhraseQuery((PhraseQuery) query, lbm.getRecordMask(), columns, false, exactMatch, dateSearchResults);								
			}

			if (queryWrapper != null) {
				query = queryWrapper.getQuery();				
			}

			return query;
		}

		public Query getSplitIpQuery() {
			return splitIpQuery;
		}

		public void setSplitIpQuery(Query splitIpQuery) {
			this.splitIpQuery = splitIpQuery;
		}

		public ScorerTimeRangeFilter getScorerTimeRangeFilter() {
			return scorerTimeRangeFilter;
		}
		
	}
	
}
