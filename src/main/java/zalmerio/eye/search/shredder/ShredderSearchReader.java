/*
 * Reads shredder data for a batch of search requests in one runner pass and turns each source's
 * result into an external search model. The public read builds one ShredderReaderRunnerQeury; for
 * each request, addSingleResult creates a single query, sets its time window, step and read
 * limits, and narrows its refs using the request's computation and index caches. That single query
 * is then either added as is or, when optimisation is requested, merged per log into one shared
 * query. The protected read executes the runner once, and doFinal converts the model stored under
 * each request's source. The reader field holds the runner only while it executes, so the inner
 * status handler can report progress.
 */
package zalmerio.eye.search.shredder;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.consumers.commons.RepositoryReaderRefsFilter;
import zalmerio.eye.data.consumers.commons.RepositoryReaderTimeFilter;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;
import zalmerio.eye.data.log.store.StoreDataSourceComparator;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRepositoryRequest;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.computation.MultiSearchComputationSerialiaze;
import zalmerio.eye.search.computation.SearchComputationSerialiaze;
import zalmerio.eye.search.computation.store.SearcComputationSharedMultiMeta;
import zalmerio.eye.search.computation.store.SearcComputationSharedRepository;
import zalmerio.eye.search.computation.store.file.SearcComputationSharedFileRepository;
import zalmerio.eye.search.data.impl.records.SearchDataRecordsRef;
import zalmerio.eye.search.engine.IndexSearchCacheResultsWrapper;
import zalmerio.eye.search.engine.MultiIndexSearchCacheResultsWrapper;
import zalmerio.eye.search.shredder.models.ExternalSearchDataModel;
import zalmerio.eye.search.shredder.models.converters.ShredderSearchDataComplexConverter;
import zalmerio.eye.search.shredder.models.converters.ShredderSearchDataIndexSummaryConverter;
import zalmerio.eye.search.shredder.models.converters.ShredderSearchDataModelConverter;
import zalmerio.eye.search.shredder.models.converters.ShredderSearchDataRecordsConverter;
import zalmerio.eye.search.shredder.models.converters.ShredderSearchInitConverterRequest;
import zalmerio.eye.search.shredder.models.converters.ShredderSearchMonitorsConverter;
import zalmerio.eye.shredder.ShredderManager;
import zalmerio.eye.shredder.conf.common.ShredderConfgurationRepository;
import zalmerio.eye.shredder.conf.query.ShredderQueryInfo;
import zalmerio.eye.shredder.conf.query.ShredderQueryLogFlowInfo;
import zalmerio.eye.shredder.impl.handler.global.ShredderDataLogsModel;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModelReadingInfo;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataSimpleSearchModel;
import zalmerio.eye.shredder.impl.handler.models.complex.ShredderDataComplexFunctionModel;
import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataIndexResultsModel;
import zalmerio.eye.shredder.impl.handler.monitor.ShredderDataMonitorsModel;
import zalmerio.eye.shredder.impl.readers.ShredderQueryReaderCreateRequest;
import zalmerio.eye.shredder.impl.readers.ShredderReaderHelper;
import zalmerio.eye.shredder.impl.readers.ShredderReaderRunner;
import zalmerio.eye.shredder.impl.readers.ShredderReaderRunnerLogQeury;
import zalmerio.eye.shredder.impl.readers.ShredderReaderRunnerQeury;
import zalmerio.eye.shredder.impl.readers.ShredderReaderRunnerSingleQeury;
import zalmerio.eye.shredder.impl.repository.LogShredderReadInfo;
import zalmerio.eye.shredder.impl.repository.ShredderCommonRepository;
import zalmerio.eye.util.StringUtil;

/**
 * Shredder Search reader used to read data from shredder api using reader runner
 *
 *
 */
@SuppressWarnings("unchecked")
public class ShredderSearchReader {

	/**
	 * Instance fields rather than static ones, so each new ShredderSearchReader reads these flags
	 * from the configuration when it is constructed. This one enables writing reading info back to
	 * each request's repository in writeRepositoryResult.
	 */
	boolean REPOSITORY_WRITE_INFO = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("shredder.reader.repository.writeInfo", false);
	
	/**
	 * When true, requests marked as global cache get no min or max time on their filter and read
	 * across the whole time range.
	 */
	boolean IGNORE_GLOBAL_SEARCH_TIME = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("shredder.reader.ignoreGlobalSearchTime", false);
	
	/**
	 * When true, keeping only top index results is limited to requests whose complex query reports
	 * isComplexQuery.
	 */
	boolean KEEP_INDEX_OVER_TIME_COMPLEX_ONLY = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("shredder.reader.allowKeepIndexTopResultsOnly.complexOnly", false);

	/**
	 * Set by the protected read for the length of one execution and reset to null in its finally
	 * block; ShredderSearchReaderStatusHandler reads it to build its status text.
	 */
	protected ShredderReaderRunner reader = null;

	/**
	 * central method for read the shredder data
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public ShredderSearchReaderResponse read(ShredderSearchReaderRequest request) throws Exception {
		// The response is created up front, so a null request or a null request list yields an
		// empty response rather than null.
		ShredderSearchReaderResponse result = new ShredderSearchReaderResponse();
		if (request != null) {
			List<ShredderSearchDataRequest> searchRequests = request.getSearchRequests();
			if (searchRequests != null) {
				// All single queries share this one query object, so the runner executes once for
				// the whole batch.
				ShredderReaderRunnerQeury query = new ShredderReaderRunnerQeury();
				if (StringUtil.isNotEmpty(request.getRepositoryPath())) {
					query.setRepositoryPath(new File(request.getRepositoryPath()));
				}
				ShredderConfgurationRepository configRep = ShredderManager.getInstance().getConfigurationManager()
						.getConfgurationRepository();
				// Each request is added in list order; when requests are merged, the first one
				// added becomes the shared query that later ones join.
				for (ShredderSearchDataRequest searchRequest : searchRequests) {
					addSingleResult(configRep, result, query, request, searchRequest);
				}
				// The results can only be collected after every single query has been registered,
				// because the runner executes the combined query once.
				read(result, query, request, searchRequests);
			}
		}
		return result;
	}

	/**
	 * add single search request to the reader query
	 * 
	 * @param configRep
	 * @param result
	 * @param query
	 * @param request
	 * @param singleRquest
	 * @throws Exception
	 */
	protected void addSingleResult(ShredderConfgurationRepository configRep, ShredderSearchReaderResponse result,
			ShredderReaderRunnerQeury query, ShredderSearchReaderRequest request,
			ShredderSearchDataRequest singleRquest) throws Exception {
		// Assumes getSearchRequest returns a non-null value; its repository may be null, in which
		// case no cached refs are applied.
		SearchDataRequest searchRequest = singleRquest.getSearchRequest();
		SearchDataRepository repository = searchRequest.getRepository();
		ShredderQueryReaderCreateRequest singleReader = new ShredderQueryReaderCreateRequest();
		if (StringUtil.isNotEmpty(request.getRepositoryPath())) {
			singleReader.setRepositoryPath(new File(request.getRepositoryPath()));
		}
		singleReader.setSearchQuery(searchRequest.getQuery());
		singleReader.setUserContext(searchRequest.getUserContext());
		singleReader.setSource(singleRquest.getSource());
		// The helper builds the per-log queries for this source; a null return makes this request
		// contribute nothing, and doFinal will later find no model for its source.
		ShredderReaderRunnerSingleQeury shredderRunnerSingleQuery = ShredderReaderHelper
				.createShredderRunnerSingleQuery(singleReader);

		if (shredderRunnerSingleQuery == null) {
			return;
		}

		RepositoryReaderTimeFilter timeFilter = new RepositoryReaderTimeFilter();
		boolean isGlobal = searchRequest.isGlobalCache();
		// Bounds are skipped only when the request is global and the ignore flag is set; otherwise
		// the request's start and end times become the filter's min and max.
		if(!isGlobal || !IGNORE_GLOBAL_SEARCH_TIME) {
			timeFilter.setMinTime(searchRequest.getStartTime());
			timeFilter.setMaxTime(searchRequest.getEndTime());
		}
		if(searchRequest.getEndTime()>0 && searchRequest.getEndTime()>searchRequest.getStartTime()) {
		}
		// A positive complex over-time step replaces the request step when the step is -1 or
		// larger. For example, step 60 with over-time step 30 gives 30, and step -1 with over-time
		// step 300 gives 300.
		long step = searchRequest.getStep();
		if (searchRequest.getComplexQuery() != null) {
			long overtimeStep=searchRequest.getComplexQuery().getCacheOverTimeStep();
			if (overtimeStep>0) {
				if(step==-1||overtimeStep<step)
					step=overtimeStep;
			}
		}

		timeFilter.setStep(step);

		shredderRunnerSingleQuery.setTimeFilter(timeFilter);
		// Results are split into multiple parts when a start time is given or the request is a
		// global cache.
		shredderRunnerSingleQuery.setSplitToMultiResults(searchRequest.getStartTime()>0||isGlobal);
		shredderRunnerSingleQuery.setVerifyPreviousData(request.isVerifyPreviousData());
		shredderRunnerSingleQuery.setReadLimitation(request.getReadLimitation());
		LogShredderReadInfo readInfo=new LogShredderReadInfo();
		// The single query and, through later merging, each of its inner log queries share this
		// one read info object.
		shredderRunnerSingleQuery.setReadInfo(readInfo);
		// keep only top index results when allowed, optionally for complex queries only
		if (searchRequest.isKeepDocScoresList()&&request.getReadLimitation()!=null&&
				request.getReadLimitation().isAllowKeepIndexTopResultsOnly()) {
			// Every branch here needs keepDocScoresList plus a read limitation that allows keeping
			// only top results; the complex-only flag further requires a complex query.
			if(KEEP_INDEX_OVER_TIME_COMPLEX_ONLY) {
				if (searchRequest.getComplexQuery()!=null&&searchRequest.getComplexQuery().isComplexQuery())
				readInfo.setKeepTopIndexResultsOnly(true);
			}else
			readInfo.setKeepTopIndexResultsOnly(true);
		}

		if (repository != null) {
			// load refs
			{
				// Loads the cached computation object read-only; updateRefs uses it to set each
				// log's min ref, so reading can start after data already computed.
				SearchDataRepositoryRequest req = new SearchDataRepositoryRequest("computation", "obj");
				req.setReadOnly(true);
				// Taken before the cached objects are loaded; updateRefsUsed uses its modification
				// times to decide whether the index ref may serve as the start ref.
				ShredderUpdateReaderInfo updateReaderInfo = ShredderSearchReaderHelper.getRepositoryReaderInfo(repository);
				long start=System.currentTimeMillis();
				Serializable obj = repository.loadData(req);
				updateRefs(shredderRunnerSingleQuery, obj);
				
				//index results
				req = new SearchDataRepositoryRequest("index", "obj");
				req.setReadOnly(true);
				start=System.currentTimeMillis();
				obj = repository.loadData(req);
				// Index refs are applied only when an index cache exists and its shared file
				// repository at the index path initialises; otherwise the index step is skipped.
				if(obj!=null) {
					SearchDataRepositoryRequest indexRequest = new SearchDataRepositoryRequest("index", "");
					String path = repository.getRepositoryPath(indexRequest);
					SearcComputationSharedFileRepository sharedFileRepository = new SearcComputationSharedFileRepository(path);
					// Opened read-only, not kept in memory and not global, so the cached index
					// data is only consulted here.
					sharedFileRepository.setKeepDataInMemory(false);
					sharedFileRepository.setGlobalCache(false);
					if (!sharedFileRepository.init()) {
						sharedFileRepository = null;
					}
					if(sharedFileRepository!=null) {
						sharedFileRepository.setReadOnly(true);
						updateIndexRefs(shredderRunnerSingleQuery, obj,sharedFileRepository);
					}
				}
				//time filters and refs check

				updateRefsUsed(request, configRep, shredderRunnerSingleQuery, repository, updateReaderInfo);
			}
		}
		// Merging folds this query's logs into the first query already registered; without
		// merging, each request remains a separate single query.
		if (request.shouldOptimizeRequests()) {
			mergeRequests(result, query, request, shredderRunnerSingleQuery);
		} else {
			query.addSingleQuery(shredderRunnerSingleQuery);
		}
	}

	/**
	 * update the refs to use , including read filters
	 * 
	 * @param request
	 * @param configRep
	 * @param shredderRunnerSingleQuery
	 * @param repository
	 * @param updateReaderInfo
	 * @throws Exception
	 */
	protected void updateRefsUsed(ShredderSearchReaderRequest request, ShredderConfgurationRepository configRep,
			ShredderReaderRunnerSingleQeury shredderRunnerSingleQuery, SearchDataRepository repository,
			ShredderUpdateReaderInfo updateReaderInfo) throws Exception {
		// Walks every log of the single query: logs that have a refs filter get their ref-usage
		// flags from the configuration, and logs without one may be marked as not needing a read.
		Map<String, ShredderReaderRunnerLogQeury> logsToQuery = shredderRunnerSingleQuery.getLogsToQuery();
		if (logsToQuery != null) {
			boolean removeLogs = request.isIgnoreReadingAll();
			boolean verifyPreviousData=request.isVerifyPreviousData();
			
			List<String> removeLogsList=new ArrayList<String>();
			for (ShredderReaderRunnerLogQeury logQuery : logsToQuery.values()) {
				RepositoryReaderRefsFilter refsFilter = logQuery.getRefsFilter();
				if (refsFilter != null) {
					// take the complex/index refs usage from the log flow info of this source
					ShredderQueryLogFlowInfo logFlowInfo = configRep.getLogFlowInfo(logQuery.getLogId());
					if (logFlowInfo != null) {
						ShredderQueryInfo infoBySource = logFlowInfo.getInfoBySource(shredderRunnerSingleQuery.getSource());
						if (infoBySource != null) {
						refsFilter.setUseComplexRefs(infoBySource.isUsingComplexRef());
						refsFilter.setUseIndexRefs(infoBySource.isUsingIndexRef());
						}
					}

					// With no min ref yet and complex refs in use, the min index ref becomes the
					// start when the index was modified and computation is either unknown (-1) or
					// no older than the index. Example: index 100, computation 120, completed 90
					// gives max 120 >= 100, so minRef takes minIndexRef.
					if (refsFilter.getMinRef() == null && refsFilter.isUseComplexRefs() && updateReaderInfo != null
							&& updateReaderInfo.getIndexModified() > 0 && (updateReaderInfo.getComputationModified() == -1
									|| Long.max(updateReaderInfo.getComputationModified(),
											updateReaderInfo.getCompletedModified()) >= updateReaderInfo.getIndexModified())) {
						refsFilter.setMinRef(refsFilter.getMinIndexRef());
					}
				}else {
					
					// Only logs without a refs filter are affected, and only when the request
					// ignores reading all and does not verify previous data.
					if(removeLogs && !verifyPreviousData) {
						logQuery.setIgnoreReadingData(true);
						removeLogsList.add(logQuery.getLogId());
					}
				}
			}
			// Ids are collected first and removed after the loop, because removing from
			// logsToQuery while iterating its values view would throw
			// ConcurrentModificationException.
			if(!removeLogsList.isEmpty()) {
				//remove not interesting log
				if( Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("shredder.reader.ignoreReadingAll.removeLogs", false)) {
					for(String s:removeLogsList) {
						logsToQuery.remove(s);
					}
				}
			}
		}
	}

	/**
	 * merge all single queries on same log
	 * 
	 * @param result
	 * @param query
	 * @param request
	 * @param shredderRunnerSingleQuery
	 * @throws Exception
	 */
	protected void mergeRequests(ShredderSearchReaderResponse result, ShredderReaderRunnerQeury query,
			ShredderSearchReaderRequest request, ShredderReaderRunnerSingleQeury shredderRunnerSingleQuery)
			throws Exception {
		// Only the first registered single query is ever used as the merged query; every later
		// request adds its logs to it.
		List<ShredderReaderRunnerSingleQeury> queries = query.getQueries();
		ShredderReaderRunnerSingleQeury allQuery = null;
		if (queries == null || queries.isEmpty()) {
			// First call: the incoming single query becomes the merged query, and each of its logs
			// is wrapped in a new outer log query that holds the original as its first inner
			// query.
			allQuery = shredderRunnerSingleQuery;
			Map<String, ShredderReaderRunnerLogQeury> logsToQueryNew = new HashMap<>();
			Map<String, ShredderReaderRunnerLogQeury> logsToQuery = allQuery.getLogsToQuery();
			for (ShredderReaderRunnerLogQeury logQuery : logsToQuery.values()) {
				ShredderReaderRunnerLogQeury shredderReaderRunnerLogQeury = createLogQuery(query,
						shredderRunnerSingleQuery, logQuery);
				logsToQueryNew.put(logQuery.getLogId(), shredderReaderRunnerLogQeury);
			}
			allQuery.setLogsToQuery(logsToQueryNew);
			// The merged query serves many sources, so its own source is cleared; the sources are
			// recorded on the inner log queries instead.
			allQuery.setSource(null);
			if (allQuery.getTimeFilter() != null) {
				// Replacing the filter with its clone keeps the merged query's filter separate
				// from the filter still held by the inner log queries.
				allQuery.setTimeFilter(allQuery.getTimeFilter().clone());
			}
			// This clears the original map, which is no longer attached to allQuery; the inner log
			// queries stay reachable through their wrappers in the new map.
			logsToQuery.clear();
			query.addSingleQuery(allQuery);

		} else {
			allQuery = queries.get(0);
			Map<String, ShredderReaderRunnerLogQeury> allLogsToQueries = allQuery.getLogsToQuery();
			Map<String, ShredderReaderRunnerLogQeury> logsToQuery = shredderRunnerSingleQuery.getLogsToQuery();
			for (ShredderReaderRunnerLogQeury logQuery : logsToQuery.values()) {
				ShredderReaderRunnerLogQeury prevLoqQuery = allLogsToQueries.get(logQuery.getLogId());
				// A log that is new to the merged query, or whose entry holds no inner list, gets
				// a fresh wrapper, which replaces any existing entry for that log id.
				if (prevLoqQuery == null || prevLoqQuery.getInnerLogQueries() == null) {
					ShredderReaderRunnerLogQeury shredderReaderRunnerLogQeury = createLogQuery(query,
							shredderRunnerSingleQuery, logQuery);
					if (shredderRunnerSingleQuery.getTimeFilter() != null) {
						logQuery.setTimeFilter(shredderRunnerSingleQuery.getTimeFilter());
					}
					if (shredderRunnerSingleQuery.getReadInfo() != null) {
						logQuery.setReadInfo(shredderRunnerSingleQuery.getReadInfo());
					}
					allLogsToQueries.put(logQuery.getLogId(), shredderReaderRunnerLogQeury);
					continue;
				}
				if (shredderRunnerSingleQuery.getTimeFilter() != null) {
					logQuery.setTimeFilter(shredderRunnerSingleQuery.getTimeFilter());
				}
				if (shredderRunnerSingleQuery.getReadInfo() != null) {
					logQuery.setReadInfo(shredderRunnerSingleQuery.getReadInfo());
				}
				List<ShredderReaderRunnerLogQeury> innerLogQueries = prevLoqQuery.getInnerLogQueries();
				boolean found = false;
				// A request whose log query matches an existing inner one by equalsInfo only adds
				// its source, so identical log queries are read once and serve several sources.
				for (ShredderReaderRunnerLogQeury innerLogQuery : innerLogQueries) {
					if (innerLogQuery.equalsInfo(logQuery)) {
						innerLogQuery.addSource(shredderRunnerSingleQuery.getSource());
						found = true;
						break;
					}
				}
				if (!found) {

					// While the wrapper has at most one inner query, its filters may be the same
					// objects as that inner query's; cloning them first stops the widening below
					// from changing the first source's own filters.
					if (innerLogQueries.size() <= 1) {
						if (prevLoqQuery.getTimeFilter() != null) {
							prevLoqQuery.setTimeFilter(prevLoqQuery.getTimeFilter().clone());
						}
						if (prevLoqQuery.getRefsFilter() != null) {
							prevLoqQuery.setRefsFilter(prevLoqQuery.getRefsFilter().clone());
						}
					}

					// The wrapper's filters are widened to cover the new inner query; a wrapper
					// without a filter takes a clone of the incoming one.
					if (prevLoqQuery.getTimeFilter() != null) {
						updateTimeFilter(prevLoqQuery.getTimeFilter(), logQuery.getTimeFilter());
					} else if (logQuery.getTimeFilter() != null) {
						prevLoqQuery.setTimeFilter(logQuery.getTimeFilter().clone());
					}
					if (prevLoqQuery.getRefsFilter() != null) {
						updateRefsFilter(prevLoqQuery.getRefsFilter(), logQuery.getRefsFilter());
					} else if (logQuery.getRefsFilter() != null) {
						prevLoqQuery.setRefsFilter(logQuery.getRefsFilter().clone());
					}
					// A log is skipped only while all of its inner queries ignore reading; one
					// reading source makes the wrapper read again.
					if(prevLoqQuery.isIgnoreReadingData() && !logQuery.isIgnoreReadingData()) {
						prevLoqQuery.setIgnoreReadingData(false);
					}

					logQuery.addSource(shredderRunnerSingleQuery.getSource());
					innerLogQueries.add(logQuery);
				}
			}
		}
	}

	/**
	 * update the source time filter by the target
	 * 
	 * @param prevFilter
	 * @param currFilter
	 */
	protected void updateTimeFilter(RepositoryReaderTimeFilter prevFilter, RepositoryReaderTimeFilter currFilter) {
		// Both filters must be present; if either is null, the previous filter stays unchanged.
		if (currFilter != null && prevFilter != null) {
			// Merging widens the window to cover both filters. A -1 time bound in either filter
			// means unbounded and is kept; a -1 step in the previous filter counts as unset and
			// is replaced. For example, [100,200] step 60 merged with [50,150] step
			// 30 gives [50,200] step 30.
			if (currFilter.getMinTime() == -1 || (prevFilter.getMinTime() != -1 && currFilter.getMinTime() < prevFilter.getMinTime())) {
				prevFilter.setMinTime(currFilter.getMinTime());
			}
			if (currFilter.getMaxTime() == -1 || (prevFilter.getMaxTime() != -1 && currFilter.getMaxTime() > prevFilter.getMaxTime())) {
				prevFilter.setMaxTime(currFilter.getMaxTime());
			}
			// A step of -1 in the incoming filter is also smaller than any positive step, so it
			// replaces a set step.
			if (prevFilter.getStep() == -1 || currFilter.getStep() < prevFilter.getStep()) {
				prevFilter.setStep(currFilter.getStep());
			}
		}
	}

	/**
	 * Widens the previous refs range to cover the current one, ordering keys with the default
	 * StoreDataSourceComparator after turning them into DataReference objects. For complex refs,
	 * null means unbounded: a null current bound clears the previous one, and a null previous
	 * bound stays null.
	 */
	protected void updateRefsFilter(RepositoryReaderRefsFilter prevFilter, RepositoryReaderRefsFilter currFilter) {
		if (currFilter != null && prevFilter != null) {
			StoreDataSourceComparator comp = StoreDataSourceComparator.DEFAULT_COMP;
			if (currFilter.isUseComplexRefs()) {
				if (prevFilter.isUseComplexRefs()) {
					if (currFilter.getMinRef() != null) {
						// Equal keys or an already open lower bound need no comparison, so the
						// previous min stays.
						if (prevFilter.getMinRef() == null || prevFilter.getMinRef().equals(currFilter.getMinRef())) {

						} else {
							DataReference df1 = DataReference.createInstanceFromKey(prevFilter.getMinRef());
							DataReference df2 = DataReference.createInstanceFromKey(currFilter.getMinRef());
							int compare = comp.compare(df1, df2);
							// A positive compare means the previous min lies after the current
							// one, so the earlier current min is kept.
							if (compare > 0) {
								prevFilter.setMinRef(currFilter.getMinRef());
							}
						}
					} else {
						prevFilter.setMinRef(null);
					}
					if (currFilter.getMaxRef() != null) {
						if (prevFilter.getMaxRef() == null || prevFilter.getMaxRef().equals(currFilter.getMaxRef())) {

						} else {
							DataReference df1 = DataReference.createInstanceFromKey(prevFilter.getMaxRef());
							DataReference df2 = DataReference.createInstanceFromKey(currFilter.getMaxRef());
							int compare = comp.compare(df1, df2);
							// A negative compare means the previous max lies before the current
							// one, so the later current max is kept.
							if (compare < 0) {
								prevFilter.setMaxRef(currFilter.getMaxRef());
							}
						}
					} else {
						prevFilter.setMaxRef(null);
					}
				} else {
					// If only the current filter used complex refs, its bounds are copied over as
					// they are.
					prevFilter.setUseComplexRefs(true);
					prevFilter.setMinRef(currFilter.getMinRef());
					prevFilter.setMaxRef(currFilter.getMaxRef());
				}
			}
			// For index refs, null means not set: a null current bound leaves the previous one
			// alone, and a null previous bound takes the current value.
			if (currFilter.isUseIndexRefs()) {
				if (prevFilter.isUseIndexRefs()) {
					if (currFilter.getMinIndexRef() != null) {
						if (prevFilter.getMinIndexRef() != null && !prevFilter.getMinIndexRef().equals(currFilter.getMinIndexRef())) {
							DataReference df1 = DataReference.createInstanceFromKey(prevFilter.getMinIndexRef());
							DataReference df2 = DataReference.createInstanceFromKey(currFilter.getMinIndexRef());
							int compare = comp.compare(df1, df2);
							if (compare > 0) {
								prevFilter.setMinIndexRef(currFilter.getMinIndexRef());
							}
						} else if (prevFilter.getMinIndexRef() == null) {
							prevFilter.setMinIndexRef(currFilter.getMinIndexRef());
						}
					}
					if (currFilter.getMaxIndexRef() != null) {
						if (prevFilter.getMaxIndexRef() != null && !prevFilter.getMaxIndexRef().equals(currFilter.getMaxIndexRef())) {
							DataReference df1 = DataReference.createInstanceFromKey(prevFilter.getMaxIndexRef());
							DataReference df2 = DataReference.createInstanceFromKey(currFilter.getMaxIndexRef());
							int compare = comp.compare(df1, df2);
							if (compare < 0) {
								prevFilter.setMaxIndexRef(currFilter.getMaxIndexRef());
							}
						} else if (prevFilter.getMaxIndexRef() == null) {
							prevFilter.setMaxIndexRef(currFilter.getMaxIndexRef());
						}
					}
				} else {
					prevFilter.setUseIndexRefs(true);
					prevFilter.setMinIndexRef(currFilter.getMinIndexRef());
					prevFilter.setMaxIndexRef(currFilter.getMaxIndexRef());
				}
			}
		}
	}

	/**
	 * Builds the outer log query for one log id with logQuery as its first inner query. When the
	 * log ignores reading, the wrapper gets only that flag; otherwise it takes the log's own time
	 * filter, falling back to the single query's filter, and shares the log's refs filter object.
	 */
	protected ShredderReaderRunnerLogQeury createLogQuery(ShredderReaderRunnerQeury query,
			ShredderReaderRunnerSingleQeury shredderRunnerSingleQuery, ShredderReaderRunnerLogQeury logQuery)
			throws Exception {
		ShredderReaderRunnerLogQeury shredderReaderRunnerLogQeury = new ShredderReaderRunnerLogQeury(logQuery.getLogId());
		shredderReaderRunnerLogQeury.addInnerLogQuery(logQuery);
		if(logQuery.isIgnoreReadingData()) {
			shredderReaderRunnerLogQeury.setIgnoreReadingData(logQuery.isIgnoreReadingData());
		}else {
		shredderReaderRunnerLogQeury
				.setTimeFilter(logQuery.getTimeFilter() != null ? logQuery.getTimeFilter() : shredderRunnerSingleQuery.getTimeFilter());
		shredderReaderRunnerLogQeury.setRefsFilter(logQuery.getRefsFilter());
		}
		// This runs after the wrapper's filter was chosen, so a log-level time filter is still
		// kept by the wrapper even though the inner query's filter is then replaced by the single
		// query's filter.
		updateInnerLogQuery(shredderRunnerSingleQuery, logQuery);
		return shredderReaderRunnerLogQeury;
	}

	/**
	 * Gives the inner log query the single query's time filter and read info when present, and
	 * records the single query's source on it.
	 */
	protected void updateInnerLogQuery(ShredderReaderRunnerSingleQeury shredderRunnerSingleQuery,
			ShredderReaderRunnerLogQeury logQuery) throws Exception {
		if (shredderRunnerSingleQuery.getTimeFilter() != null) {
			logQuery.setTimeFilter(shredderRunnerSingleQuery.getTimeFilter());
		}
		if (shredderRunnerSingleQuery.getReadInfo() != null) {
			logQuery.setReadInfo(shredderRunnerSingleQuery.getReadInfo());
		}
		logQuery.addSource(shredderRunnerSingleQuery.getSource());
	}

	/**
	 * Sets each log's min ref from the cached computation so reading starts at the ref the cache
	 * already reached. A multi-source cache is handled by recursing into each per-source cache
	 * value; any other object type is ignored.
	 */
	protected void updateRefs(ShredderReaderRunnerSingleQeury shredderRunnerSingleQuery, Object obj) throws Exception {
		if (obj instanceof MultiSearchComputationSerialiaze) {
			MultiSearchComputationSerialiaze multiSer = (MultiSearchComputationSerialiaze) obj;
			HashMap sourceToCache = multiSer.getSourceToCache();
			if (sourceToCache != null) {

				for (Object value : sourceToCache.values()) {
					updateRefs(shredderRunnerSingleQuery, value);
				}
			}

		} else {
			if (obj instanceof SearchComputationSerialiaze) {
				SearchComputationSerialiaze compSer = (SearchComputationSerialiaze) obj;
				Object dataRef = compSer.getDataRef();
				if (dataRef instanceof SearchDataRecordsRef) {
					SearchDataRecordsRef recRef = (SearchDataRecordsRef) dataRef;
					HashMap sourcesRefs = recRef.getSourcesRefs();
					if (sourcesRefs != null) {
						Map<String, ShredderReaderRunnerLogQeury> logsToQuery = shredderRunnerSingleQuery.getLogsToQuery();
						if (logsToQuery != null) {
							// sourcesRefs maps log id to DataReference; entries with a null
							// reference or with a log that this query does not read are skipped.
							for (Object entry : sourcesRefs.entrySet()) {
								Map.Entry e = (Map.Entry) entry;
								DataReference df = (DataReference) e.getValue();
								String logId = (String) e.getKey();
								if (df != null) {
									ShredderReaderRunnerLogQeury shredderReaderRunnerLogQeury = logsToQuery.get(logId);
									if (shredderReaderRunnerLogQeury != null) {
										shredderReaderRunnerLogQeury.getOrCreateRefsFilter().setMinRef(df.getKey());
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sets each log's min index ref to the end ref of the cached index results, recursing through
	 * multi-wrapper values the same way updateRefs does. The caller passes only a repository that
	 * has initialised.
	 */
	protected void updateIndexRefs(ShredderReaderRunnerSingleQeury shredderRunnerSingleQuery, Object obj,SearcComputationSharedRepository sharedReadRepository) throws Exception {
		if (obj instanceof MultiIndexSearchCacheResultsWrapper) {
			MultiIndexSearchCacheResultsWrapper multiSer = (MultiIndexSearchCacheResultsWrapper) obj;
			HashMap sourceToCache = multiSer.getWrappers();
			if (sourceToCache != null) {

				for (Object value : sourceToCache.values()) {
					updateIndexRefs(shredderRunnerSingleQuery, value,sharedReadRepository);
				}
			}

		} else {
			if (obj instanceof IndexSearchCacheResultsWrapper) {
				IndexSearchCacheResultsWrapper indexSer = (IndexSearchCacheResultsWrapper) obj;
				Serializable ser = indexSer.getData();
				if (ser != null) {
					String endRef=null;
					// A stored data ref is used directly as the end ref; otherwise the end ref is
					// taken from the maximum ref key of the index results kept in the shared
					// repository.
					if(indexSer.getDataRef()!=null) {
					endRef = indexSer.getDataRef().toString();
					}else {
						if (sharedReadRepository != null && ser instanceof SearcComputationSharedMultiMeta) {
							SearcComputationSharedMultiMeta multiSer=(SearcComputationSharedMultiMeta) ser;
							
							Iterator iterator = multiSer.getMultiMetaIterator();
							
							// Each meta entry is resolved in iteration order, and each
							// LogSearchResults overwrites endRef, so the last one found decides
							// the value.
							while(iterator.hasNext()) {
								Serializable iterSer = (Serializable) iterator.next();
								Serializable data = sharedReadRepository.getData(indexSer.getLogId(), iterSer);
								if(data instanceof LogSearchResults) {
									LogSearchResults lsr=(LogSearchResults)data;
									
									endRef=lsr.getMaxRefKey();
								}
							}
						}else {
						Serializable data = sharedReadRepository.getData(indexSer.getLogId(), ser);
						if(data instanceof LogSearchResults) {
							LogSearchResults lsr=(LogSearchResults)data;
							
							endRef=lsr.getMaxRefKey();
						}
						}
					}
					// With no end ref found, the log's refs filter is left unchanged.
					if(endRef!=null) {
						Map<String, ShredderReaderRunnerLogQeury> logsToQuery = shredderRunnerSingleQuery.getLogsToQuery();
						if (logsToQuery != null) {
									ShredderReaderRunnerLogQeury shredderReaderRunnerLogQeury = logsToQuery.get(indexSer.getLogId());
									if (shredderReaderRunnerLogQeury != null) {
										shredderReaderRunnerLogQeury.getOrCreateRefsFilter().setMinIndexRef(endRef);
									}
							}
					}
				}
			}
		}
	}

	protected void read(ShredderSearchReaderResponse result, ShredderReaderRunnerQeury query,
			ShredderSearchReaderRequest request, List<ShredderSearchDataRequest> searchRequests) throws Exception {
		// The job's current status handler is saved so it can be restored in the finally block
		// after this read replaces it with its own.
		JobStatus jobStatus = request.getJobStatus();
		JobStatusHandler statuseHandler = null;
		try {
			reader = new ShredderReaderRunner(query);
			if (jobStatus != null) {
				statuseHandler = jobStatus.getStatuseHandler();
				StringBuilder builder = new StringBuilder();
				// The status suffix counts the caller's requests when there are any, otherwise the
				// single queries; with merged requests the two counts differ.
				if (searchRequests != null && !searchRequests.isEmpty()) {
					builder.append(" on ").append(searchRequests.size()).append(" requests");
				} else {
					if (query != null) {
						List<ShredderReaderRunnerSingleQeury> queries = query.getQueries();
						if (queries != null) {
							builder.append(" on ").append(queries.size()).append(" requests");
						}
					}
				}
				if (query != null) {
					List<ShredderReaderRunnerSingleQeury> queries = query.getQueries();
					// The time window is shown only when there is exactly one single query, since
					// merged or multiple queries have no single window.
					if (queries != null && queries.size() == 1) {
						ShredderReaderRunnerSingleQeury shredderReaderRunnerSingleQeury = queries.get(0);
						RepositoryReaderTimeFilter timeFilter = shredderReaderRunnerSingleQeury.getTimeFilter();
						if (timeFilter != null) {
							builder.append(" with time ").append(timeFilter.toString());
						}
					}

				}
				jobStatus.setStatusHandler(new ShredderSearchReaderStatusHandler(builder.toString()));
			}
			// Blocks until the runner has processed every query; the status handler can read
			// progress from the reader field meanwhile.
			reader.execute();

			ShredderCommonRepository resultsRepository = reader.getResultsRepository();
			if (resultsRepository != null && searchRequests != null) {
				// Results are keyed by source, which is how each request finds its own model in
				// doFinal.
				Map<String, ShredderDataModel> dataModelsResults = resultsRepository.getShredderDataResults()
						.getDataModelsResults();
				for (ShredderSearchDataRequest singleQuery : searchRequests) {
					doFinal(result, dataModelsResults, query, request, singleQuery, resultsRepository);
				}
			}
		} finally {
			// Clearing the field makes the status handler fall back to its plain message once
			// reading has ended, including when execution throws.
			reader = null;
			if (jobStatus != null) {
				jobStatus.setStatusHandler(statuseHandler);
			}
		}

	}

	protected void doFinal(ShredderSearchReaderResponse result, Map<String, ShredderDataModel> dataModelsResults,
			ShredderReaderRunnerQeury query, ShredderSearchReaderRequest request, ShredderSearchDataRequest singleRequest,
			ShredderCommonRepository resultsRepository) throws Exception {

		String source = singleRequest.getSource();
		// A source with no model, for example a request whose single query could not be created,
		// adds nothing to the response, but writeRepositoryResult is still called and returns
		// because of its own null check.
		ShredderDataModel shredderDataModel = dataModelsResults.get(source);
		ExternalSearchDataModel externalSearchDataModel = convertShredderModelToSearch(shredderDataModel, request, singleRequest);
		if (externalSearchDataModel != null) {
			result.addResult(source, externalSearchDataModel);
		}
		writeRepositoryResult(shredderDataModel,singleRequest);
	}
	
	/**
	 * Writes reading info only when the configuration flag is on and the model, request, search
	 * request, repository and reading info are all present.
	 */
	protected void writeRepositoryResult(ShredderDataModel shredderDataModel, ShredderSearchDataRequest singleRequest) {
		if(REPOSITORY_WRITE_INFO) {
			if (shredderDataModel != null&&singleRequest!=null) {
				if(shredderDataModel.getReadingInfo()!=null) {
					SearchDataRequest searchRequest = singleRequest.getSearchRequest();
					if(searchRequest!=null) {
						SearchDataRepository repository = searchRequest.getRepository();
						if(repository!=null) {
							repository.writeShredderReadingInfo(shredderDataModel.getReadingInfo());
						}
					}
				}
			}
		}
	}

	/**
	 * Only a ShredderDataLogsModel whose inner logs model is a monitors, complex function, index
	 * results or simple search model is converted; anything else returns null. The instanceof
	 * checks run in this order and the first match picks the converter.
	 */
	protected ExternalSearchDataModel convertShredderModelToSearch(ShredderDataModel shredderDataModel, ShredderSearchReaderRequest request, ShredderSearchDataRequest singleRequest)
			throws Exception {
		ExternalSearchDataModel result = null;
		if (shredderDataModel != null) {
			if (shredderDataModel instanceof ShredderDataLogsModel) {
				ShredderDataLogsModel logsModel = (ShredderDataLogsModel) shredderDataModel;
				if (logsModel.getLogsModel() != null) {
					ShredderDataModel model = logsModel.getLogsModel();
					ShredderSearchDataModelConverter converter = null;
					if (model instanceof ShredderDataMonitorsModel) {
						converter = new ShredderSearchMonitorsConverter();
					} else if (model instanceof ShredderDataComplexFunctionModel) {
						converter = new ShredderSearchDataComplexConverter();
					} else if (model instanceof ShredderDataIndexResultsModel) {
						converter = new ShredderSearchDataIndexSummaryConverter();
					} else if (model instanceof ShredderDataSimpleSearchModel) {
						converter = new ShredderSearchDataRecordsConverter();
					}
					if (converter != null) {
						ShredderSearchInitConverterRequest converterRequest = new ShredderSearchInitConverterRequest();
						converterRequest.setShredderDataRequest(singleRequest);
						// The converter gets the request for this source so it can shape the
						// external model; the outer logs model itself is passed to convert, not
						// the inner model.
						converter.setRequest(converterRequest);

						result = converter.convert(logsModel);
						ShredderDataModelReadingInfo readingInfo = logsModel.getReadingInfo();
						// An audit line is printed when the minimum print time is zero or more and
						// the total reading time is strictly greater. For example, a minimum of
						// 5000 with a total of 5200 prints, while a total of 5000 does not.
						if(readingInfo!=null&&request.getReadLimitation()!=null) {
							if(request.getReadLimitation().getMinPrintQueryTime()>=0) {
								long minPrintTime=request.getReadLimitation().getMinPrintQueryTime();
								if(readingInfo.getTotalReadingTime()>minPrintTime) {
									ShredderReaderHelper.printAudit("Query Time limit pass "+minPrintTime+" , total time:"+readingInfo.getTotalReadingTime()+" , state:"+readingInfo.getState()+" , source: "+singleRequest.getSource()+" , query: "+singleRequest.getSearchRequest().getQuery(),readingInfo.getTotalReadingTime()," repository: "+(singleRequest.getSearchRequest().getRepository()==null?"":singleRequest.getSearchRequest().getRepository().getPath()));
								}
							}
						}
					}
				}
			}

		}
		return result;
	}

	
	/**
	 * 
	 * Shredder Search Reader Job handler to display current process
	 * status
	 *
	 *
	 */
	protected class ShredderSearchReaderStatusHandler implements JobStatusHandler {
		/**
		 * Appended after the runner's status; read sets it to a text such as " on 3 requests",
		 * with a leading space.
		 */
		protected String currentMessage = null;

		public ShredderSearchReaderStatusHandler() {
			this(null);
		}

		public ShredderSearchReaderStatusHandler(String currentMessage) {
			// A null message becomes an empty string, so getCurrentStatus never appends "null".
			currentMessage = currentMessage == null ? "" : currentMessage;
			this.currentMessage = currentMessage;
		}

		public String getCurrentMessage() {
			return currentMessage;
		}

		public void setCurrentMessage(String currentMessage) {
			this.currentMessage = currentMessage;
		}

		@Override
		public String getCurrentStatus() {
			// Reads the enclosing reader's field on every call, so the status follows the running
			// runner and drops the runner part once read has cleared the field.
			ShredderReaderRunner reader = ShredderSearchReader.this.reader;
			if (reader != null) {
				String currentStatus = reader.getCurrentStatus();
				if (currentStatus != null) {
					// For example, runner status "x" with message " on 3 requests" gives "Shredder
					// reading process x on 3 requests".
					return "Shredder reading process " + currentStatus + currentMessage;
				}
			}
			return currentMessage;

		}

		@Override
		public long getPosition() {
			// No progress figures are reported; position, total size and percent always return
			// zero, and only the status text carries information.
			return 0;
		}

		@Override
		public long getTotalSize() {
			return 0;
		}

		@Override
		public double getPrecentPosition() {
			return 0;
		}

	}

    
	
}
