/*
 * Folds the stored shredder blocks of one log into a single aggregated block. init resolves the
 * log's query flow and builds a writable repository and handler init request. aggregate then asks
 * needToAgg whether enough blocks follow the last aggregated one. If so, mergeConsumers re-reads
 * the eligible blocks, merges each block's data models into one handler per repository key, and
 * postRun finalises the handlers and saves the combined block as an aggregation. The handler map,
 * data filter and repository are fields shared by these steps, and aggregate relies on the init
 * request that init builds.
 */
package zalmerio.eye.shredder.impl.agg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.consumers.DataConsumerRef;
import zalmerio.eye.data.consumers.exceptions.DataConsumerException;
import zalmerio.eye.data.consumers.responses.DataConsumerResponse;
import zalmerio.eye.search.computation.store.SearcComputationSharedMultiMeta;
import zalmerio.eye.shredder.ShredderManager;
import zalmerio.eye.shredder.conf.ShredderConfigurationManager;
import zalmerio.eye.shredder.conf.common.ShredderConfgurationRepository;
import zalmerio.eye.shredder.conf.query.ShredderQueryFlowInfo;
import zalmerio.eye.shredder.conf.query.ShredderQueryInfo;
import zalmerio.eye.shredder.impl.LogShredderDataConsumerRef;
import zalmerio.eye.shredder.impl.handler.ShredderDataResults;
import zalmerio.eye.shredder.impl.handler.ShredderHandlerResponseType;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandler;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerFactory;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerFinalRequest;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerFinalResponse;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerInitRequest;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerMergeRequest;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerMergeResponse;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.shredder.impl.repository.LogShredderReadLimitation;
import zalmerio.eye.shredder.impl.repository.LogShredderReaderQuery;
import zalmerio.eye.shredder.impl.repository.LogShredderRepoisotryDataFilter;
import zalmerio.eye.shredder.impl.repository.LogShredderRepository;
import zalmerio.eye.shredder.impl.repository.LogShredderRepositoryResultWrapper;
import zalmerio.eye.shredder.impl.repository.LogShredderRepositorySaveRequest;
import zalmerio.eye.util.StringUtil;

public class LogShredderAggregationRunner {

	protected Logger log = Logger.getLogger(getClass());

	/**
	 * needToAgg only considers aggregating once the newest wrapper holds strictly more blocks than
	 * this; with the default of 20, at least 21 blocks are needed.
	 */
	public int MIN_TOTAL_BLOCKS_TO_AGGREGATION = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt(
					"shredder.aggregation.minTotalBlockToUpdate", 20);

	/**
	 * Minimum number of blocks, not counting the newest, that must lie after the last aggregated
	 * block before another run is due (default 10).
	 */
	public int MIN_BLOCKS_TO_AGGREGATION = Configuration.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt("shredder.aggregation.minBlockToUpdate", 10);

	/**
	 * Caps how many blocks one mergeConsumers call folds together; -1 removes the cap.
	 */
	public int MAX_BLOCKS_TO_AGGREGATION = Configuration.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt("shredder.aggregation.maxBlockToUpdate", 30);

	/**
	 * Used when no previous aggregate is matched: merging then starts this many blocks from the
	 * end, e.g. 45 blocks with the default 30 start at index 15.
	 */
	public int MAX_BLOCKS_TO_AGGREGATION_FIRST_INIT = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt(
					"shredder.aggregation.maxBlockToUpdateFirstInit", 30);

	protected String logId = null;

	protected ShredderQueryFlowInfo logFlowInfo = null;

	protected ShredderQueryInfoHandlerInitRequest handlerInitRequest = null;
	/**
	 * One handler per data repository key, filled by prepareHandler and kept across aggregation
	 * runs; every entry receives every merged block's results.
	 */
	protected Map<String, ShredderQueryInfoHandler> handlersMap = new HashMap<String, ShredderQueryInfoHandler>();

	protected LogShredderRepository repository = new LogShredderRepository();
	protected Map<String, Object> sharedMap = new HashMap<String, Object>();

	/**
	 * Collects the repository data types of the prepared handlers and is passed to each
	 * readDataForMeta call.
	 */
	protected LogShredderRepoisotryDataFilter dataFilter = new LogShredderRepoisotryDataFilter();

	protected ShredderDataResults shredderDataResults = new ShredderDataResults();

	/**
	 * Resolves the log's flow info and builds the handler init request (log browsing manager, log
	 * id, write mode) that the repository and every handler are initialised with. If the id,
	 * configuration repository or flow info is missing, or no log browsing manager can be
	 * obtained, it returns without initialising the repository; only the log browsing manager
	 * failures are logged.
	 */
	public void init(LogShredderAggregationInitRequest aggInitRequest)
			throws DataConsumerException {
		setLogId(aggInitRequest.getLogId());
		if (logId != null) {
			ShredderConfigurationManager configurationManager = ShredderManager
					.getInstance().getConfigurationManager();
			ShredderConfgurationRepository confgurationRepository = configurationManager
					.getConfgurationRepository();
			if (confgurationRepository != null) {
				logFlowInfo = confgurationRepository.getLogFlowInfo(logId);
				if (logFlowInfo != null) {
					handlerInitRequest = new ShredderQueryInfoHandlerInitRequest();

					// init lbm
					LogBrowsingManager lbm = null;
					try {
						LbmRequest lbmRequest = LogsManager.getInstance()
								.getLoadOfflineLbmRequest();
						lbmRequest.setLbmId(logId);
						lbm = SiteManagment.getInstance().getLogBrowserManager(
								logId, lbmRequest);
					} catch (Exception e) {
						log.error(
								"Failed to create new lbm in run of class"
										+ getClass().getName(), e);
						return;
					}

					if (lbm == null) {
						log.error("was not able to create lbm for lmbId = "
								+ logId);
						return;
					}
					handlerInitRequest.setLbm(lbm);
					handlerInitRequest.setLogId(logId);
					handlerInitRequest.setWrite(true);

					if (repository != null) {
						repository.init(handlerInitRequest);
					}
				}
			}
		}
	}

	/**
	 * Loads the flow info when init did not, so prepareAllHandlers has a flow tree to walk.
	 */
	protected void initForAggregation() {
		if (logFlowInfo == null) {
			ShredderConfigurationManager configurationManager = ShredderManager
					.getInstance().getConfigurationManager();
			ShredderConfgurationRepository confgurationRepository = configurationManager
					.getConfgurationRepository();
			if (confgurationRepository != null) {
				logFlowInfo = confgurationRepository.getLogFlowInfo(logId);
			}
		}
	}

	/**
	 * Gives mergeConsumers a newly initialised repository, which also receives the models added by
	 * doFinal and the final save in postRun.
	 */
	protected void resetRepository() throws Exception {
		repository = new LogShredderRepository();
		repository.init(handlerInitRequest);
	}

	public ShredderQueryFlowInfo getLogFlowInfo() {
		return logFlowInfo;
	}

	public void setLogFlowInfo(ShredderQueryFlowInfo logFlowInfo) {
		this.logFlowInfo = logFlowInfo;
	}

	public ShredderQueryInfoHandlerInitRequest getHandlerInitRequest() {
		return handlerInitRequest;
	}

	public void setHandlerInitRequest(
			ShredderQueryInfoHandlerInitRequest handlerInitRequest) {
		this.handlerInitRequest = handlerInitRequest;
	}

	public Map<String, ShredderQueryInfoHandler> getHandlersMap() {
		return handlersMap;
	}

	public void setHandlersMap(
			Map<String, ShredderQueryInfoHandler> handlersMap) {
		this.handlersMap = handlersMap;
	}

	public LogShredderRepository getRepository() {
		return repository;
	}

	public void setRepository(LogShredderRepository repository) {
		this.repository = repository;
	}

	public Map<String, Object> getSharedMap() {
		return sharedMap;
	}

	public void setSharedMap(Map<String, Object> sharedMap) {
		this.sharedMap = sharedMap;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	/**
	 * Decides whether aggregation is due and records in aggInfo where the previous aggregate
	 * ended. It returns true with aggInfo untouched (index -1) when the newest wrapper has no
	 * aggregate wrapper, an empty aggregate list, or a last aggregate without a ref or last data
	 * key, which sends mergeConsumers down its first-init path.
	 */
	protected boolean needToAgg(LogShredderAggInfo aggInfo) {
		if (repository != null) {
			LogShredderRepositoryResultWrapper lastWrapper = repository
					.getLastWrapper();
			if (lastWrapper != null) {
				ArrayList<LogShredderDataConsumerRef> consumerRefList = lastWrapper
						.getConsumerRefList();
				// Strictly greater: with the default 20, a list of exactly 20 blocks never
				// aggregates.
				if (consumerRefList != null
						&& consumerRefList.size() > MIN_TOTAL_BLOCKS_TO_AGGREGATION) {
					LogShredderRepositoryResultWrapper aggWrapper = lastWrapper
							.getAggWrapper();
					boolean needAgg = true;
					if (aggWrapper != null) {
						ArrayList<LogShredderDataConsumerRef> aggConsumerRefList = aggWrapper
								.getConsumerRefList();
						if (aggConsumerRefList != null
								&& !aggConsumerRefList.isEmpty()) {

							// The newest aggregated block's last data key marks the last raw block
							// already folded in.
							LogShredderDataConsumerRef logAggShredderDataConsumerRef = aggConsumerRefList
									.get(aggConsumerRefList.size() - 1);
							DataConsumerRef ref = logAggShredderDataConsumerRef
									.getRef();
							if (ref != null) {
								String lastDataRefKey = ref
										.getLastDataRefKey();
								if (lastDataRefKey != null) {
									LogShredderDataConsumerRef lastAggRef = null;
									// count ends up as the number of blocks scanned past without a
									// match, i.e. blocks newer than the last aggregated one,
									// excluding the newest.
									int count = 0;
									int index = -1;
									// scan backwards, starting before the newest block
									for (int i = consumerRefList.size() - 1; --i >= 0; ) {
										LogShredderDataConsumerRef logShredderDataConsumerRef = consumerRefList
												.get(i);
										if (logShredderDataConsumerRef != null
												&& logShredderDataConsumerRef
														.getRef() != null
												&& lastDataRefKey
														.equals(logShredderDataConsumerRef
																.getRef()
																.getLastDataRefKey())) {
											lastAggRef = logShredderDataConsumerRef;
											index = i;
											break;
										} else {
											count++;
										}
									}

									// Example with 25 blocks: a match at index 12 gives count 11
									// (indices 23 down to 13), so with the default 10 aggregation
									// resumes at index 13; a match at 15 gives 8 and the run is
									// skipped. With no match, count is 24, the index stays -1 and
									// lastAggRef stays null.
									if (count >= MIN_BLOCKS_TO_AGGREGATION) {
										aggInfo.setLastAggRef(lastAggRef);
										aggInfo.setLastAggRefIndex(index);
									} else {
										needAgg = false;
									}

									return needAgg;
								}
							}
						}
					}

					return needAgg;

				}
			}

		}
		return false;
	}

	/**
	 * Returns a successful response without doing any work when needToAgg finds no aggregation
	 * due.
	 */
	public DataConsumerResponse aggregate() throws Exception {
		DataConsumerResponse response = new DataConsumerResponse();
		response.setSuccessful(true);

		LogShredderAggInfo aggInfo = new LogShredderAggInfo();
		if (!needToAgg(aggInfo)) {
			return response;
		}

		return runAggregation(aggInfo);
	}

	/**
	 * Reports success whenever merging returns without throwing; the save outcome from postRun is
	 * not carried into this response.
	 */
	protected DataConsumerResponse runAggregation(LogShredderAggInfo aggInfo)
			throws Exception {
		DataConsumerResponse response = new DataConsumerResponse();

		initForAggregation();

		mergeConsumers(aggInfo);

		response.setSuccessful(true);

		return response;
	}

	/**
	 * Folds the blocks from startIndex onward into one aggregate consumer ref, handing each
	 * block's data to every handler before postRun finalises and saves. Nothing is merged when the
	 * last wrapper's data is not a SearcComputationSharedMultiMeta.
	 */
	protected void mergeConsumers(LogShredderAggInfo aggInfo) throws Exception {
		resetRepository();
		LogShredderRepositoryResultWrapper lastWrapper = repository
				.getLastWrapper();
		if (lastWrapper != null) {
			ArrayList<LogShredderDataConsumerRef> consumerRefList = lastWrapper
					.getConsumerRefList();

			int lastAggRefIndex = aggInfo.getLastAggRefIndex();
			int startIndex = 0;
			// Resume just after the block matched by needToAgg; without a match, only the newest
			// MAX_BLOCKS_TO_AGGREGATION_FIRST_INIT blocks are taken, or all of them when the list
			// is no longer than that.
			if (lastAggRefIndex >= 0) {
				startIndex = lastAggRefIndex + 1;
			} else if (consumerRefList.size() > MAX_BLOCKS_TO_AGGREGATION_FIRST_INIT) {
				startIndex = consumerRefList.size()
						- MAX_BLOCKS_TO_AGGREGATION_FIRST_INIT;
			}

			Serializable ser = lastWrapper.getData();
			SearcComputationSharedMultiMeta multiSer = null;
			if (ser instanceof SearcComputationSharedMultiMeta) {
				multiSer = (SearcComputationSharedMultiMeta) ser;
			}

			if (multiSer != null) {
				// The iterator is advanced in step with i, so the i-th meta entry is paired with
				// the i-th block; entries before startIndex are consumed and skipped.
				Iterator multiMetaIterator = multiSer.getMultiMetaIterator();

				long readTime = 0;
				// Handlers and the data filter must be ready before the first read, since
				// readDataForMeta uses the filter and readShredderDataResults uses the handlers.
				prepareAllHandlers();
				LogShredderDataConsumerRef aggregateLogShredderDataConsumerRef = null;
				int count = 0;
				ShredderQueryInfoHandlerAggRequest aggRequest = new ShredderQueryInfoHandlerAggRequest();
				// Stops at the end of the list or iterator, or after MAX_BLOCKS_TO_AGGREGATION
				// merged blocks; e.g. a start of 13 with 60 blocks and the default 30 merges
				// indices 13 to 42.
				for (int i = 0; i < consumerRefList.size()
						&& multiMetaIterator.hasNext()
						&& (MAX_BLOCKS_TO_AGGREGATION == -1 || count < MAX_BLOCKS_TO_AGGREGATION); i++) {
					Serializable iterSer = (Serializable) multiMetaIterator
							.next();

					if (i >= startIndex) {
						LogShredderDataConsumerRef logShredderDataConsumerRef = consumerRefList
								.get(i);

						long start = System.currentTimeMillis();
						ShredderDataResults results = repository
								.readDataForMeta(dataFilter, iterSer);
						readTime += System.currentTimeMillis() - start;

						start = System.currentTimeMillis();
						// The first merged block's ref is cloned to seed the aggregate and given
						// the current time as its creation time.
						if (aggregateLogShredderDataConsumerRef == null) {
							aggregateLogShredderDataConsumerRef = logShredderDataConsumerRef
									.clone();
							aggregateLogShredderDataConsumerRef.getRef()
									.setCreatedTime(System.currentTimeMillis());
						} else {
							// Later blocks widen the aggregate ref, and its last data key moves to
							// the latest merged block; that key is what a later needToAgg matches
							// to find where this aggregate ended.
							aggregateLogShredderDataConsumerRef.getRef()
									.updateWithOtherRef(
											logShredderDataConsumerRef.getRef());
							aggregateLogShredderDataConsumerRef.getRef()
									.setLastDataRefKey(
											logShredderDataConsumerRef.getRef()
													.getLastDataRefKey());
						}

						aggRequest.setResults(results);
						// Every handler merges this block's models, block by block in list order.
						readShredderDataResults(results,
								logShredderDataConsumerRef);
						count++;
					}
				}

				// postRun runs only if at least one block was merged.
				if (aggregateLogShredderDataConsumerRef != null) {
					postRun(aggregateLogShredderDataConsumerRef);
				}
			}

		}
	}

	/**
	 * A null set means no filtering: every repository key in the flow tree gets a handler.
	 */
	protected void prepareAllHandlers() {
		if (logFlowInfo != null) {
			Set<String> handlersSet = null;

			prepareAllHandlers(logFlowInfo, handlersSet);
		}
	}

	/**
	 * Visits the flow tree depth-first, preparing each node before its successors.
	 */
	protected void prepareAllHandlers(ShredderQueryFlowInfo info,
			Set<String> handlersSet) {
		prepareHandler(info, handlersSet);

		List<ShredderQueryFlowInfo> nextQueryFlowInfoList = info
				.getNextQueryFlowInfoList();

		if (nextQueryFlowInfoList != null) {
			for (ShredderQueryFlowInfo nextInfo : nextQueryFlowInfoList) {
				prepareAllHandlers(nextInfo, handlersSet);
			}
		}
	}

	/**
	 * Creates and initialises a handler for a query with a repository key and no delegate, unless
	 * one already exists for that key, then adds the repository types along the query's delegate
	 * chain to the data filter.
	 */
	protected void prepareHandler(ShredderQueryFlowInfo info,
			Set<String> handlersSet) {
		ShredderQueryInfo currentQueryInfo = info.getCurrentQueryInfo();
		if (currentQueryInfo != null) {
			String dataRepositoryKey = currentQueryInfo.getDataRepositoryKey();
			if (dataRepositoryKey != null
					&& (handlersSet == null || handlersSet
							.contains(dataRepositoryKey))
					&& currentQueryInfo.getDelegateInfo() == null) {

				currentQueryInfo.getRuntimeKey();

				ShredderQueryInfoHandler shredderQueryInfoHandler = handlersMap
						.get(dataRepositoryKey);
				if (shredderQueryInfoHandler == null) {
					shredderQueryInfoHandler = ShredderQueryInfoHandlerFactory
							.createShredderQueryInfoHandler(currentQueryInfo);
					// Queries the factory cannot handle are skipped and add no data type.
					if (shredderQueryInfoHandler == null) {
						return;
					}
					try {
						// Each new handler is initialised with its own clone of the init request,
						// and the field keeps the latest clone; if cloning fails, the current
						// request is used as is.
						handlerInitRequest = handlerInitRequest.clone();
					} catch (CloneNotSupportedException e) {

					}
					shredderQueryInfoHandler.init(handlerInitRequest);
					handlersMap.put(dataRepositoryKey,
							shredderQueryInfoHandler);
				}

				ShredderQueryInfo typeInfo = currentQueryInfo;
				while (typeInfo != null) {
					String repType = typeInfo.getDataRepositoryType();
					if (StringUtil.isNotEmpty(repType)) {
						getOrCreateDataFilter().addDataType(repType);
					}
					typeInfo = typeInfo.getDelegateInfo();
				}
			}
		}
	}

	public LogShredderRepoisotryDataFilter getOrCreateDataFilter() {
		if (dataFilter == null) {
			dataFilter = new LogShredderRepoisotryDataFilter();
		}
		return dataFilter;
	}

	/**
	 * Hands one block's results to every prepared handler and returns false if any handler's merge
	 * did not succeed.
	 */
	public boolean readShredderDataResults(ShredderDataResults shredderDataResults,
										   LogShredderDataConsumerRef ref)
			throws Exception {
		boolean result = true;
		if (shredderDataResults != null && handlersMap != null) {
			long start = System.currentTimeMillis();

			for (Map.Entry<String, ShredderQueryInfoHandler> entry : handlersMap
					.entrySet()) {
				// The call comes before && result, so an earlier failure does not stop the
				// remaining handlers from merging.
				result = readShredderDataResults(shredderDataResults,
						entry.getValue(), entry.getKey())
						&& result;
			}

			long l = System.currentTimeMillis() - start;
		}
		return result;
	}


	/**
	 * Finds the data model for this handler's repository key, falling back to the repository key
	 * of the handler query's delegate, and merges it into the handler. Returns true when no model
	 * is found, otherwise only when the handler reports SUCCESS.
	 */
	public boolean readShredderDataResults(
			ShredderDataResults dataResults,
			ShredderQueryInfoHandler shredderQueryInfoHandler,
			String repositoryPath) throws Exception {
		Map<String, ShredderDataModel> dataModelsResults = dataResults
				.getDataModelsResults();

		if (dataModelsResults != null) {
			ShredderDataModel shredderDataModel = dataModelsResults
					.get(repositoryPath);

			if (shredderDataModel == null
					&& shredderQueryInfoHandler != null
					&& shredderQueryInfoHandler.getQueryInfo().getDelegateInfo() != null) {
				ShredderQueryInfo delegateInfo = shredderQueryInfoHandler
						.getQueryInfo().getDelegateInfo();
				String dataRepositoryKey = delegateInfo.getDataRepositoryKey();
				if (dataRepositoryKey != null) {
					shredderDataModel = dataModelsResults.get(dataRepositoryKey);
				}

			}
			if (shredderDataModel != null) {
				LogShredderReaderQuery query = null;
				ShredderQueryInfoHandlerMergeRequest mergeHandlerReq = new ShredderQueryInfoHandlerMergeRequest(
						shredderDataModel, query);
				ArrayList<LogShredderDataConsumerRef> consumerRefList = dataResults
						.getConsumerRefList();
				if (consumerRefList != null && !consumerRefList.isEmpty()) {
					// A single block's ref is used directly; for several, the last ref is cloned
					// and its start key and min time are taken from the first, so the range spans
					// the first to the last block.
					if (consumerRefList.size() == 1) {
						mergeHandlerReq.setDataRef(consumerRefList.get(0)
								.getRef());
					} else {
						DataConsumerRef ref = consumerRefList.get(
								consumerRefList.size() - 1).getRef();
						if (ref != null) {
							ref = ref.clone();
							DataConsumerRef firstRef = consumerRefList.get(0)
									.getRef();
							if (firstRef != null) {
								ref.setStartDataRefKey(firstRef
										.getStartDataRefKey());
								ref.setMinTime(firstRef.getMinTime());
							}
							mergeHandlerReq.setDataRef(ref);
						}
					}
				}
				if (query != null) {
					LogShredderReadLimitation readLimitation = query
							.getReadLimitation();
					mergeHandlerReq.setReadLimitation(readLimitation);
				}
				ShredderQueryInfoHandlerMergeResponse response = shredderQueryInfoHandler
						.merge(mergeHandlerReq);
				return response != null
						&& response.getType() == ShredderHandlerResponseType.SUCCESS;
			}
		}
		return true;
	}

	/**
	 * Runs the handler's final step and, on SUCCESS with a model and a non-empty repository key,
	 * stores that model in the repository for the save in postRun. Exceptions are logged and yield
	 * null, as does a null handler.
	 */
	protected ShredderQueryInfoHandlerFinalResponse doFinal(
			ShredderQueryInfoHandlerFinalRequest finalRequest,
			ShredderQueryInfoHandler handler) throws DataConsumerException {

		if (handler != null) {
			try {
				ShredderQueryInfoHandlerFinalResponse response = handler
						.doFinal(finalRequest);
				if (response.getType() == ShredderHandlerResponseType.SUCCESS) {
					ShredderDataModel dataModel = response.getDataModel();
					String repositoryKey = response.getRepositoryKey();
					if (dataModel != null
							&& StringUtil.isNotEmpty(repositoryKey)) {
						repository.addShredderDataModel(repositoryKey,
								response.getRepositoryType(), dataModel);
					}
				}
				return response;
			} catch (Exception e) {
				log.error("failed to do final request for handler "
						+ handler
						+ " with info "
						+ (handler.getQueryInfo() == null ? "" : handler
								.getQueryInfo().getKey()), e);
			}

		}
		return null;
	}

	/**
	 * Finalises each handler with the aggregate ref, then saves the repository as an aggregation.
	 * Handler final failures do not change the response; only a save failure marks it unsuccessful
	 * with the exception message.
	 */
	public DataConsumerResponse postRun(
			LogShredderDataConsumerRef logShredderref)
			throws DataConsumerException {

		DataConsumerResponse response = new DataConsumerResponse();
		response.setSuccessful(true);
		if (repository != null) {
			ShredderQueryInfoHandlerFinalRequest finalRequest = new ShredderQueryInfoHandlerFinalRequest();
			finalRequest.setConsumerRef(logShredderref.getRef());

			for (ShredderQueryInfoHandler handler : handlersMap.values()) {
				doFinal(finalRequest, handler);
			}

			try {
				LogShredderRepositorySaveRequest req = new LogShredderRepositorySaveRequest(
						logShredderref);
				req.setAggregation(true);

				repository.saveData(req);
			} catch (Exception e) {
				log.error("Failed to save data in repository for log " + logId,
						e);
				response.setSuccessful(false);
				response.setErrorMessage(e.getMessage());
			}
		}
		return response;
	}
}
