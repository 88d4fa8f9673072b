package zalmerio.eye.data.index.adapters.defaultadapter;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.Version;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.AllRecordsQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SearchState;
import zalmerio.eye.data.log.store.StoreDataReference;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;

public class DefaultSearcher extends SearchAdapter {
	
	protected boolean isCancel = false;
	protected VersionFileNamesMapper fileNamesMapper;
	protected LinearDataSource lds = null;
	
	protected DateSearchResults dateSearchResults = null; 
	protected DefaultHitCollector collector = null;
	
	protected LogSearchQuery lsq;
	protected String indexDir = null;
	protected LogSearchResults cacheResults = null;
	protected final static Logger log = Logger.getLogger(DefaultSearcher.class);
	public static final int DOC_SCORES_LIMIT_MIN_CHECK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.docscores.limit.minCheck", 1000);
	protected boolean RUN_DATE_SEARCH_ON_ALL_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.runDateSearchOnAllTime", true);
	
	protected boolean ALLOW_NULL_VERSION_FILE_NAMES_MAPPER = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.allowNullVersionFileNamesMapper", false);
	protected boolean writeToDebugLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.writeToDebugLog", false);
	protected boolean splitIpTokens = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.splitIpTokens", false);
	protected boolean optimizeNullSearch = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.optimizeNullSearch", false);
	
	protected static String CANCELED_STR;
	
	protected static Pattern ALL_PATTERN;
	
	protected static class IndexInfo {
		long indexDate;
		long indexCreated;
		long lastIndexed;
		public IndexInfo(long indexDate, long indexCreated, long lastIndexed) {
			this.indexDate = indexDate;
			this.indexCreated = indexCreated;
			this.lastIndexed = lastIndexed;
		}
		
	}

	static class ResultWrapper {
		static final int OK = 1;
		static final int FAILED = 2;
		static final int TOO_MANY_CLAUSES = 3;
		static final int QUERY_NOT_SUPPORTED = 4;
		static final int CANCELED = 5;
		static final int CONTINUE = 6;
		
		int status;
		Set results;
		DocScores docScores;
		SearchState searchState;
		
		ResultWrapper() {
			
		}
		
		ResultWrapper(int status, Set results) {
			this.status = status;
			this.results = results;
		}
		
		ResultWrapper(int status, Set results, DocScores docScores, SearchState searchState) {
			this.status = status;
			this.results = results;
			this.docScores = docScores;
			this.searchState = searchState;
		}
	}
	
	public static class SearchTermWrapper {
		
		protected SearchTerm searchTerm;
		protected DateSearchResults dateSearchResults;

		public SearchTermWrapper(SearchTerm searchTerm,
				DateSearchResults dateSearchResults) {
			this.searchTerm = searchTerm;
			this.dateSearchResults = dateSearchResults;
		}

		public SearchTerm getSearchTerm() {
			return searchTerm;
		}

		public void setSearchTerm(SearchTerm searchTerm) {
			this.searchTerm = searchTerm;
		}

		public DateSearchResults getDateSearchResults() {
			return dateSearchResults;
		}

		public void setDateSearchResults(DateSearchResults dateSearchResults) {
			this.dateSearchResults = dateSearchResults;
		}
	}
	
	protected void decreaseDocScoresList(DocScores scores, boolean cached) {
		
		// Trimming only starts once the list exceeds DOC_SCORES_LIMIT_MIN_CHECK entries; a
		// negative setting turns trimming off entirely.
		if (DOC_SCORES_LIMIT_MIN_CHECK >= 0 && scores != null && scores.getDocScoresSize() > DOC_SCORES_LIMIT_MIN_CHECK) {
			
			int maxValues = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.docscores.limit.max", 100000);
			
			int minValues = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.docscores.limit.min", 5000);
			
			double maxValuesPercent = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("index.adapters.defaultadapter.docscores.limit.maxPercent", -1);
			if (maxValuesPercent > 0) {
				// The cast applies to the product before the division by 100, so the memory-based
				// cap is computed in int arithmetic from maxMemory times the percent setting. It
				// only replaces maxValues when it is smaller.
				int tmpMax = (int) (Runtime.getRuntime().maxMemory() * maxValuesPercent)/100;
				if (tmpMax < maxValues)
					maxValues = tmpMax;
			}
				
			// A non-positive maximum, from configuration or from the memory-based cap, leaves the
			// list untouched.
			if (maxValues > 0) {
				
				if (cached) {
					double maxValuesPercentCached = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("index.adapters.defaultadapter.docscores.limit.cached.maxPercent", 0.2);
					if (maxValuesPercentCached >= 0) {
						// The compound assignment truncates back to int. With the defaults, 100000
						// * 0.2 gives 20000. A product that truncates to zero or below skips
						// trimming.
						maxValues *= maxValuesPercentCached;
						if (maxValues <= 0)
							return;
					}
				}
				
				// The minimum is applied after the cached reduction, so a cached list is never
				// capped below minValues. For example, 20000 stays 20000, but 3000 would be raised
				// to 5000.
				if (maxValues < minValues)
					maxValues = minValues;
				
				int suffixMaxValues = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.docscores.limit.suffix.max", 1000);
				
				double suffixMaxValuesPercent = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("index.adapters.defaultadapter.docscores.limit.suffix.maxPercent", -1);
				
				// A non-negative percent replaces the fixed suffix size. For example, 0.01 of
				// 20000 gives 200 instead of the default 1000.
				if (suffixMaxValuesPercent >= 0)
					suffixMaxValues = (int) (maxValues * suffixMaxValuesPercent);
				
				// The cached suffix reduction only applies when a positive suffix size is already
				// set. With its default of -1 the suffix stays as computed.
				if (cached && suffixMaxValues > 0) {
					double maxValuesPercentSuffixCached = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("index.adapters.defaultadapter.docscores.limit.suffix.cached.maxPercent", -1);
					if (maxValuesPercentSuffixCached >= 0) {
						suffixMaxValues *= maxValuesPercentSuffixCached;
					}
				}
				
				// Lists at or below the final maximum are left unchanged; only the trim is logged,
				// and only when exactly one log is being searched.
				if (scores.getDocScoresSize() > maxValues) {
					int sizeBefore = scores.getDocScoresSize();
					scores.decreaseDocScoresList(maxValues, suffixMaxValues);
					int sizeAfter = scores.getDocScoresSize();
					
					if (lsq != null && lsq.getLbmsIds() != null && lsq.getLbmsIds().length == 1) {
						log.warn("decrease Doc scores list for log " + lsq.getLbmsIds()[0] + " and query " + lsq.getSearchString() + " started with " + sizeBefore + " and finished with " + sizeAfter);
					}
					
				}
				
				
			}
		
		}
		
	}
	
	
	/**
	 * The mapper is built lazily and cached on first call; synchronized keeps concurrent callers
	 * from building two. With no data source and null mappers allowed, this returns null and tries
	 * again on the next call.
	 */
	protected synchronized VersionFileNamesMapper getFileNamesMapper() {
		
		if (fileNamesMapper != null) 
			return fileNamesMapper;
		
		if (lds != null) {
			fileNamesMapper = new VersionFileNamesMapper(indexDir);
		}
		else {
			if (ALLOW_NULL_VERSION_FILE_NAMES_MAPPER == false) {
				fileNamesMapper = new VersionFileNamesMapper(indexDir, true, false);
			}
		}
		
		return fileNamesMapper;
	}
	
	/**
	 * Recursively evaluates a search term tree against the index. A null return means the term
	 * cannot be run here, either because it has no operator type or because the collector hit its
	 * hit limit. A parent passes that null straight up.
	 */
	protected ResultWrapper search(SearchTerm searchTerm, IndexSearcherWrapper searcher, IndexInfo indexInfo, String searchPath, boolean searchEngineSearch,
			LinearBrowsingManager lbm, LinearDataSource ds, SearchTerm orgSearchTerm) throws Exception {
		
		Set resultSet = new HashSet();
		
		SearchState searchState = null;
		DocScores docScores = new DocScores(lbm.getId());
		
		// A children operator of 1 is treated as intersection (AND); any other value unions the
		// child results.
		int cop = searchTerm.getChildrenOperator();
	
		int resultStatus = ResultWrapper.OK;
		
		if (searchTerm.hasChildren()) {
			SearchTerm orgSt = null;
			SearchTerm[] searchTerms = searchTerm.getChildren();
			// Original child terms are only paired by index when both trees have the same number
			// of children; otherwise orgSt keeps its previous value.
			SearchTerm[] orgSearchTerms = orgSearchTerm != null ? orgSearchTerm.getChildren() : null;
			boolean hasResults = false;
			for(int i = 0; i < searchTerms.length; i++){
				if (isCancel) {
					return new ResultWrapper(ResultWrapper.CANCELED, resultSet);
				}
				SearchTerm st = searchTerms[i];
				if (orgSearchTerms != null && orgSearchTerms.length == searchTerms.length)
					orgSt = orgSearchTerms[i];
				
				ResultWrapper rw = search(st, searcher, indexInfo, searchPath, searchEngineSearch, lbm, ds, orgSt);
				if (rw == null)
					return null;
				
				// CONTINUE comes from a date term. That term only sets dateSearchResults for its
				// later siblings and contributes no results of its own, so it must not count as
				// the first result under AND.
				if (rw.status == ResultWrapper.CONTINUE)
					continue;
				
				Set cSet = rw.results;
				DocScores cDocScores = rw.docScores;
				searchState = rw.searchState;
				
				if (isCancel) {
					return new ResultWrapper(ResultWrapper.CANCELED, resultSet);
				}
				
				if (searchEngineSearch == false) {
					// Outside search-engine mode, an unsupported or failed child is skipped under
					// AND. Under any other operator it aborts the whole term as TOO_MANY_CLAUSES.
					if (st.getOpType() == -1 || rw.status != ResultWrapper.OK) {
						if (cop == 1) {
							continue;
						}
						else 
							return new ResultWrapper(ResultWrapper.TOO_MANY_CLAUSES, resultSet);
						
					}
				}
				else if (st.getTermType() == -1) {
					return new ResultWrapper(ResultWrapper.QUERY_NOT_SUPPORTED, resultSet);
				}
				
				// The first contributing child seeds the set and its doc scores. In search-engine
				// mode later AND children are added rather than intersected, and scores from later
				// AND children are never merged.
				if (cop == 1 && hasResults) {
					if (searchEngineSearch == false)
						resultSet.retainAll(cSet);
					else 
						resultSet.addAll(cSet);
				}
				else {
					resultSet.addAll(cSet);
					docScores.addDocScores(cDocScores);
					hasResults = true;
				}
				// Once an AND intersection is empty, no further child can add records, so the loop
				// stops early with OK.
				if (cop == 1 && resultSet.isEmpty()) {
					return new ResultWrapper(ResultWrapper.OK, resultSet);
				}
			}
			
			// Children that were all skipped or all CONTINUE yield TOO_MANY_CLAUSES rather than an
			// empty OK result.
			if (!hasResults && searchTerms.length > 0)
				resultStatus = ResultWrapper.TOO_MANY_CLAUSES;
		} 
		else {
			String searchTermText = SearchTermConverter.getFormattedTerm(searchTerm);
			SearchTerm luceneSearchTerm = searchTerm;
						
			if (luceneSearchTerm.getOpType() == -1) {
				return null;
			}
			
			int[] columns = luceneSearchTerm.getColumns();
			boolean isNot = luceneSearchTerm.isNot();
			String searchString = searchTermText;
			boolean exactMatch = luceneSearchTerm.isExactMatch();
			int opType = luceneSearchTerm.getOpType();
			boolean isBoolean = luceneSearchTerm.isBoolean();
			Query query = null;
			// String type 3 marks a date term. Its results are stored on the instance and used to
			// restrict every later term in this search.
			if (luceneSearchTerm.getStringType() == 3) {
				
				dateSearchResults = searchDates(searcher, luceneSearchTerm, indexInfo, searchEngineSearch, lbm, ds);
				return new ResultWrapper(ResultWrapper.CONTINUE, resultSet);
			}
			// Handle empty date search term
			else if (dateSearchResults != null && dateSearchResults.isEmpty()) {
				return new ResultWrapper(ResultWrapper.OK, new HashSet());
			}
			
			
			if (searchString != null && searchString.equals(CANCELED_STR))
				return new ResultWrapper(ResultWrapper.CANCELED, resultSet);
			
			if(searchString == null || searchString.length() == 0)
				return new ResultWrapper(ResultWrapper.OK, resultSet);
			
			SearchTermWrapper searchTermWrapper = null; 
			
			//Parse query
			try {
				
				// Matching ALL_PATTERN bypasses the parser and selects every record.
				Matcher m = searchString != null ? ALL_PATTERN.matcher(searchString) : null;
				boolean isAll = m != null ? m.matches() : false;
				
				if (isAll) {
					query = new AllRecordsQuery();
				}
				else {
					
					DefaultSearcherHelper.QueryWrapper queryWrapper = null;
				
					// Parse a query into a Query object
					QueryParser parser = new QueryParser(Version.LUCENE_40, "contents", new WhitespaceAnalyzer(Version.LUCENE_40));
					// The parsed Lucene query picks which record query builder runs. Numerical
					// operators take precedence unless the term is boolean or negated. Any other
					// query type runs as parsed.
					query = parser.parse(searchString);
					
					// Create queries
					if (SearchTerm.isNumericalOpType(opType) && !isBoolean && !isNot) {
						// Create numerical query
						queryWrapper = DefaultSearcherHelper.createNumericalQuery("contents", searchString, opType, lbm.getRecordMask(), columns, isNot, exactMatch, dateSearchResults);
						
					} 
					else if (query instanceof TermQuery) {
						queryWrapper = DefaultSearcherHelper.createRecordQueryFromTermQuery((TermQuery) query, lbm.getRecordMask(), columns, isNot, exactMatch, dateSearchResults, true);
					} 
					else if (query instanceof BooleanQuery) {
						// Boolean and phrase queries are built with the not flag false; negation
						// is applied later through the complementary result set.
						queryWrapper = DefaultSearcherHelper.createBooleanRecordQuery((BooleanQuery) query, lbm.getRecordMask(), columns, false, exactMatch, dateSearchResults);
					} 
					else if (query instanceof PrefixQuery) {
						queryWrapper = DefaultSearcherHelper.createPrefixRecordQueryFromPrefixQuery((PrefixQuery) query, lbm.getRecordMask(), columns, isNot, dateSearchResults);
					} 
					else if (query instanceof WildcardQuery) {
						queryWrapper = DefaultSearcherHelper.createWildcardRecordQueryFromWildcardQuery((WildcardQuery) query, lbm.getRecordMask(), columns, isNot, dateSearchResults);
					} 
					else if (query instanceof PhraseQuery) {
						queryWrapper = DefaultSearcherHelper.createRecordPhraseQueryFromPhraseQuery((PhraseQuery) query, lbm.getRecordMask(), columns, false, exactMatch, dateSearchResults);
					}
					if (queryWrapper != null)
						query = queryWrapper.getQuery();
					
					// The original term is handed to the collector only when some index segments
					// were built with different IP token splitting or null-search optimization
					// than the current settings, so those segments can be matched differently.
					if (orgSearchTerm != null && (!splitIpTokens || optimizeNullSearch) && searcher instanceof MultiSegmentIndexSearcher) {
						
						MultiSegmentIndexSearcher multiSegmentIndexSearcher = (MultiSegmentIndexSearcher) searcher;
						
						if ( (!splitIpTokens && multiSegmentIndexSearcher.hasSplitIpTokensSegments()) || (optimizeNullSearch && multiSegmentIndexSearcher.hasNonOptimizedNullSearchSegments()) )
							searchTermWrapper = new SearchTermWrapper(orgSearchTerm, dateSearchResults);
					}
				}
			} 
			catch (Exception e) {
				log.error("Failed to parse search query " + searchString + " in log " + lbm.getName() + " (" + lbm.getId() + ")", e);
				return new ResultWrapper(ResultWrapper.FAILED, resultSet);
			}
			
			//Run search
			LogSearchResourceConsumptionInfo info = getResourceConsumptionInfo();
			int concurrentSearchThreads = -1;
			int minNumberOfDocumentsForMultiThreadedSearch = info != null ? info.getMinNumberOfDocumentsForMultiThreadedSearch() : -1;
			int totalDocs = dateSearchResults != null ? dateSearchResults.totalNumberOfDocs : -1;
			boolean hasMinDocsForMultiThreadedSearch = totalDocs > minNumberOfDocumentsForMultiThreadedSearch;
			

			int minDocsPerThreads = lsq.getMinNumberOfDocumentsForSearchThread();
			
			if (dateSearchResults == null && concurrentSearchThreads > 0 && RUN_DATE_SEARCH_ON_ALL_TIME) {
				
				//No date results yet - run a date search over all time to discover the number of docs
				SearchTerm allDateSearchTerm = DefaultSearcherHelper.createAllDateSearchTerm();
				dateSearchResults = searchDates(searcher, allDateSearchTerm, indexInfo, searchEngineSearch, lbm, ds);
				
				if (dateSearchResults != null && dateSearchResults.isEmpty()) {
					return new ResultWrapper(ResultWrapper.OK, new HashSet());
				}
				
			}
			
			DateSearchResults[] splitDsrs = concurrentSearchThreads > 0 && hasMinDocsForMultiThreadedSearch ? DateSearchResults.splitDateSearchResults(dateSearchResults, concurrentSearchThreads, minDocsPerThreads) : null;
			
			// The collector is reused across terms of one search. Later terms turn off doc id set
			// updates on the shared collector.
			if (collector == null) {
				collector = getDefaultHitCollector(resultSet, searcher, indexInfo, lbm, searchEngineSearch, ds, luceneSearchTerm.getTermType(), searchString, isNot);
			}
			else
				collector.setUpdateDocIdsSet(false);
			
			collector.setSearchTermWrapper(searchTermWrapper);
			
			if (writeToDebugLog)
				log.error("Before updating segments for " + searchString + " in log " + lbm.getName() + " (" + lbm.getId() + ") = " + collector.getSegmentsToUse());
			
			boolean usingRefs = false;
			if (searcher instanceof MultiSegmentIndexSearcher) {
				
				DataReference minRef = lsq.getMinRef();
				DataReference maxRef = lsq.getMaxRef();
				MultiSegmentIndexSearcher multiSearcher = (MultiSegmentIndexSearcher) searcher;
				
				// A store-file reference on either bound narrows the collector's segments to those
				// the searcher selects for that reference range. This is intersected with any
				// existing selection.
				if (minRef instanceof StoreFileDataReference || maxRef instanceof StoreFileDataReference) {
					
					usingRefs = true;
					
					HashSet segmentsToUse = collector.getSegmentsToUse();
					
					HashSet segmentsToUseByReference = multiSearcher.getSegmentsToUseByReference((StoreFileDataReference) minRef, (StoreFileDataReference) maxRef);
					
					if (segmentsToUseByReference != null) {
						
						if (segmentsToUse == null)
							segmentsToUse = segmentsToUseByReference;
						else
							segmentsToUse.retainAll(segmentsToUseByReference);
						
						collector.setSegmentsToUse(segmentsToUse);
					}
				}
				else if (cacheResults != null) {
					
					usingRefs = true;
					
					String cacheMaxRefKey = cacheResults.getMaxRefKey();
					if (cacheMaxRefKey != null) {
						StoreDataReference cacheMaxRef = (StoreDataReference) StoreDataReference.createInstanceFromKey(cacheMaxRefKey);
						if (cacheMaxRef != null)
							maxRef = cacheMaxRef;
					}
					
					String cacheMinRefKey = cacheResults.getMinRefKey();
					if (cacheMinRefKey != null) {
						StoreDataReference cacheMinRef = (StoreDataReference) StoreDataReference.createInstanceFromKey(cacheMinRefKey);
						if (cacheMinRef != null)
							minRef = cacheMinRef;
					}
					
					HashSet segmentsToUse = collector.getSegmentsToUse();
					HashSet segmentsToUseByReference = null;
					
					// Segments before the cached minimum are only added when the cached start time
					// differs from the query's. Segments after the cached maximum are always
					// added. Their union then restricts the collector's selection.
					if (minRef instanceof StoreFileDataReference && cacheResults.getStartTime() != lsq.getStartTime()) {
						segmentsToUseByReference = multiSearcher.getSegmentsToUseByReference(null, (StoreFileDataReference) minRef);
					}
					
					if (maxRef instanceof StoreFileDataReference) {
						HashSet segmentsToUseByMaxReference = multiSearcher.getSegmentsToUseByReference((StoreFileDataReference) maxRef, null);
						if (segmentsToUseByReference == null)
							segmentsToUseByReference = segmentsToUseByMaxReference;
						else
							segmentsToUseByReference.addAll(segmentsToUseByMaxReference);
					}
					
					if (segmentsToUseByReference != null) {
						
						if (segmentsToUse == null)
							segmentsToUse = segmentsToUseByReference;
						else
							segmentsToUse.retainAll(segmentsToUseByReference);
						
					}
					
					collector.setSegmentsToUse(segmentsToUse);
						
				}
				
			}

			
			if (writeToDebugLog)
				log.error("After updating segments for " + searchString + " in log " + lbm.getName() + " (" + lbm.getId() + ") using refs " + usingRefs + " = " + collector.getSegmentsToUse());
			
			if (splitDsrs != null && splitDsrs.length > 1) {
				
				runMultiThreadedSearch(searcher, query, splitDsrs, collector, searchString, lbm.getId(), lbm.getName());
				
			} 
			else {
				long start = System.currentTimeMillis();
				searcher.search(query, collector, true);
			
				long end = System.currentTimeMillis();
				if (log.isDebugEnabled()) {
					log.debug("Time to run " + 1 + " thread for query " + searchString + " in log " + lbm.getName() + ": " + (end - start));
				}
			}
			
			searchState = collector.searchState;
			
			// A negated term keeps the records not hit, using the complementary result set.
			// Exceeding the hit limit returns null just like a positive term does.
			if (isNot) {
				boolean maxHitsReached = !collector.updateComplementaryResultSet();
				if (maxHitsReached) {
					String errMsg = collector.message;
					if (log.isDebugEnabled()) {
						if (errMsg == null || errMsg.length() == 0)
							errMsg= "too many search terms found (" + collector.getResultSetSize() + ") for search term " + luceneSearchTerm;
						log.debug(errMsg);
					}
					return null;
				}
			}
			else {
				boolean maxHitsReached = !collector.updateResultSet();
				if (maxHitsReached) {
					String errMsg = collector.message;
					if (log.isDebugEnabled()) {
						if (errMsg == null || errMsg.length() == 0)
							errMsg= "too many search terms found (" + collector.getResultSetSize() + ") for search term " + luceneSearchTerm;	
						log.debug(errMsg);
					}
					return null;
				}
				else {
					resultSet = collector.resultSet;
					
					// Doc scores are only kept when the query asks for them. A bare "*" search
					// keeps them only when LIMIT_RECORDS_TO_SEARCH_RESULTS is set.
					if (lsq.isKeepDocScoresList() && collector.results != null && (LIMIT_RECORDS_TO_SEARCH_RESULTS || (searchString != null && !searchString.equals("*")))) {//Keep only relevant lists
						docScores = new DocScores(lbm.getId(), collector.results);
					}
				}
			} 

		}
		
		ResultWrapper resultWrapper = new ResultWrapper(resultStatus, resultSet, docScores, searchState);
		
		return resultWrapper;
	}
	

}
