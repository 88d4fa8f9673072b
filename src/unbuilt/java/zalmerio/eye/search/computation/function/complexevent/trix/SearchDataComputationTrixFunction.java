/*
 * Runs a complex-event computation: events given to processEvent go to a DefaultEventProcessor,
 * which builds transactions in a repository held by a ComplexEventRepositoryWrapper. The function
 * whose init finds the wrapper uninitialized becomes the parent. The parent alone sets up the
 * repository policy, enrichments and processor, writes and reads back the repository, and disposes
 * it. Writing finalizes the repository through a filter, copies its events into a
 * SearchResultTransactionsModel and records the last event in currentSer. In changes-only mode a
 * saved ser comes back as previousSer, so the next filter starts after the last stored
 * transaction. Whether that write happens in doFinal or during serialization depends on
 * shouldUpdateModelInFinal.
 */
package zalmerio.eye.search.computation.function.complexevent.trix;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.search.common.SearchDataRepositoryRequest;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataTimeFrame;
import zalmerio.eye.search.common.SearchDataTimeFramesInfo;
import zalmerio.eye.search.common.TimeFramesUtil;
import zalmerio.eye.search.computation.function.SearchDataComputationDelegateFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.computation.function.complexevent.ComplexEventException;
import zalmerio.eye.search.computation.function.complexevent.ComplexEventRepositoryWrapper;
import zalmerio.eye.search.computation.function.complexevent.ComplexEventUtil;
import zalmerio.eye.search.computation.function.complexevent.DefaultEventProcessor;
import zalmerio.eye.search.computation.function.complexevent.EventKeyExtractor;
import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventsModel;
import zalmerio.eye.search.computation.function.complexevent.requests.ComplexEventFinalizationInfo;
import zalmerio.eye.search.computation.function.transactions.SearchDataComputationTransactionLastRef;
import zalmerio.eye.search.computation.function.transactions.repository.TransactionRepositoryFilter;
import zalmerio.eye.search.computation.function.transactions.repository.TransactionRepositoryPolicy;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SearchDataModelMultiTransactionsSegmentEvent;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionsSegment;
import zalmerio.eye.search.computation.function.transactions.repository.simple.actions.TransactionRepositoryActions;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchTrixEventTimeComparator;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.search.data.impl.transactions.SearchResultTransactionsModel;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioProcessLock;
import zalmerio.eye.util.ZalmerioProcessLockRunner;

public class SearchDataComputationTrixFunction extends SearchDataComputationDelegateFunction {
	
	
	private static final long serialVersionUID = 528908553148745015L;
	

	/**
	 * Debug logger, written to only when the wrapper reports isDebugProcessFlow.
	 */
	public static Logger printLog = Logger.getLogger("xpologdebug");


	/**
	 * Transient, like eventProcessor, so Java serialization of the function leaves it out.
	 * updateFromParentFunction replaces it with the parent's wrapper, so parent and child then
	 * share one repository.
	 */
	protected transient ComplexEventRepositoryWrapper reposirtoryWrapper = new ComplexEventRepositoryWrapper();
	protected transient DefaultEventProcessor eventProcessor = new DefaultEventProcessor();
	protected ComplexEventInfo complexEventInfo = null;
	public final static Comparator<SearchDataModelComplexEvent> TRANSACTIONS_TIME_COMPARATOR = new SearchTrixEventTimeComparator();
	/**
	 * Time bounds for repository filters, set in initTransactionModel. Both are -1 when there is
	 * no dataResult, or when the request's start time is -1.
	 */
	protected long startResultTime = -1;
	protected long endResultTime = -1;
	/**
	 * Set only in init when this function initializes the wrapper. Gates writing, model updates,
	 * serialization and disposal.
	 */
	protected boolean isParent = false;
	protected long initTime = 0;
	/**
	 * Change counter value seen at the last isNeedToCommit that returned true.
	 */
	protected int lastCommitChange = 0;

	
	/**
	 * currentSer holds the last reference produced by this run. previousSer holds the one restored
	 * in updateFromFunctionSerialiaze, which createFilter uses as its starting point.
	 */
	protected SearchDataComputationTrixSer currentSer = null;
	protected SearchDataComputationTrixSer previousSer = null;

	public SearchDataComputationTrixFunction() {
		super();
	}
	
	@Override
	public void init() {
		super.init();
		
		// The isInitialized check means a function whose wrapper is already initialized, such as
		// one sharing a parent's wrapper, skips this block and does not become parent. The policy
		// must be set after wrapper.init and before the repository is opened.
		if(dataResult != null && !reposirtoryWrapper.isInitialized() && getCacheBaseDirectory() != null) {
			reposirtoryWrapper.setTrixInfo(complexEventInfo);
			reposirtoryWrapper.setCacheBaseDirectory(getCacheBaseDirectory());
			reposirtoryWrapper.setDataResult(dataResult);
			reposirtoryWrapper.init();
			updateRepositoryPolicy();
			isParent = true;
			initTime = System.currentTimeMillis();
			// In changes-only or read-only mode the repository is opened later in
			// updateFromFunctionSerialiaze, once previousSer is known.
			if(shouldInitRepositoryOnInit()) {
				reposirtoryWrapper.initRepository(previousSer);
			}
			initEventProcessor();
			initEnrichments();
		}
		
		// Runs for every function, parent or not, so each one gets its own result model.
		initTransactionModel();
	}
	
	protected boolean shouldInitRepositoryOnInit() {
		return !isChangesOnly() && !isReadOnly();
	}
	
	protected boolean isReadOnly() {
		// With no dataResult or no request, false is returned.
		return dataResult != null && dataResult.getRequest() != null ? dataResult.getRequest().isReadOnly() : false;
	}
	
	private void initEventProcessor() {
		eventProcessor.setComplexEventInfo(complexEventInfo);
		eventProcessor.setRepositoryWrapper(reposirtoryWrapper);
		// The key extractor is built from the same complexEventInfo that the processor and the
		// wrapper use.
		eventProcessor.setKeyExtractor(new EventKeyExtractor(complexEventInfo));
		if(ComplexEventUtil.PRINT_LOGS ) {
			ComplexEventUtil.trixDebugLog("\n\n");
			ComplexEventUtil.trixDebugLog("##########################################################################################");
			ComplexEventUtil.trixDebugLog("######################\t\t new trix \t\t ###########################");
			ComplexEventUtil.trixDebugLog("##########################################################################################");
			ComplexEventUtil.trixDebugLog("\n\n");
		}
		
	}
	
	private void initEnrichments() {
		// The metadata enrichment serves both as the processor's enrichment manager and as the
		// repository's pre-write action, so records are enriched before they are written.
		eventProcessor.setEnrichmentManager(complexEventInfo.getMetaDataEnrichment());
		TransactionRepositoryActions actions  = new TransactionRepositoryActions();
		actions.setPreWriteAction(complexEventInfo.getMetaDataEnrichment());
		reposirtoryWrapper.setActions(actions);
		reposirtoryWrapper.updateRepositoryActions();
	}

	@Override
	public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
		try {
			eventProcessor.processEvent(query.getEvent());
			// The event time is stored as the wrapper's last event time, which writeRepository
			// later passes on as the earliest time of the last event.
			reposirtoryWrapper.setLastEventTime(query.getEvent().getTime());
			return;
		} catch (Exception e) {
			if(ComplexEventUtil.PRINT_LOGS ) {
				// The stack trace is printed only in debug mode; the exception is rethrown either
				// way.
				e.printStackTrace();
			}
			throw e;
		}
	}
	
	public void setTrixInfo(ComplexEventInfo complexEventInfo) {
		this.complexEventInfo = complexEventInfo;
		// The wrapper is kept in step with the info. The null check covers a function whose
		// transient wrapper was not rebuilt.
		if(reposirtoryWrapper != null) {
			reposirtoryWrapper.setTrixInfo(complexEventInfo);
		}
	}

	@Override
	public void setCacheBaseDirectory(String baseDirectory) {
		super.setCacheBaseDirectory(baseDirectory);
		if(reposirtoryWrapper != null) {
			reposirtoryWrapper.setCacheBaseDirectory(getCacheBaseDirectory());
		}
	}

	@Override
	public void doFinal(SearchDataDoFinalRequest request) {
		super.doFinal(request);
		// Only the parent updates the model here, and only when serialization will not do it
		// instead.
		if(isParent) {
			if(shouldUpdateModelInFinal()) {
				updateTransactionModel(true);
			}
		}
	}
	
	/**
	 * Finalizes the repository, adds any global time-frame events, then reads all events through
	 * the same filter. The model gets all of them in normal mode, or, when isResultChangesOnly is
	 * true, only the leading closed ones. The last event handled becomes currentSer's last
	 * reference.
	 */
	protected void updateTransactionModel(boolean updateResultModel) {
	
		TransactionRepositoryFilter filter = createFilter();
		// writeRepository can throw ComplexEventException; that escapes this method, because only
		// the later steps are inside the try.
		writeRepository(filter);

		if(resultModel instanceof SearchResultTransactionsModel) {
			SearchResultTransactionsModel tranModel = (SearchResultTransactionsModel)resultModel;
			// In changes-only result mode, events are taken only up to the first one still open,
			// so a later run can resume from there.
			boolean runToFirstClose = isResultChangesOnly();
			
			try {
				// The previous reference is read before currentSer changes. It is carried forward
				// when this run yields no event.
				SearchDataComputationTransactionLastRef previousRef = (previousSer != null ? previousSer.getLastRefSer() : null);
				if(currentSer == null) {
					createCurrentSer();
				}
				
				SearchDataModelTransactionEvent lastEvent = null;
				// Time-frame events from the global cache are added to the model before this run's
				// repository events.
				addTimeFramesComplexEvents();
				if(dataResult == null || !dataResult.getRequest().isSearchAndLimit()) {
					filter.setBasicOnly(Configuration.getInstance().getPropertiesManager().
							getPropertyAsBoolean("complexQuery.computation.search.complex.trix.final.filter.basicOnly", true));
				}
				SearchDataModelTransactionEvent[] allEvents = reposirtoryWrapper.getAllEvents(filter);
				if(updateResultModel) {
					for (SearchDataModelTransactionEvent event : allEvents) {
						if(runToFirstClose) {
							// A multi-transaction segment that is only partly closed contributes
							// its leading closed inner transactions and stops the loop. For
							// example, with 3 transactions where the first two are closed, those
							// two are added and the third is not. With no closed ones, nothing is
							// added. A fully closed segment falls through and is added whole.
							if(event instanceof SearchDataModelMultiTransactionsSegmentEvent) {
								SearchDataModelMultiTransactionsSegmentEvent multiEvent = (SearchDataModelMultiTransactionsSegmentEvent)event;
								if(multiEvent.getTransactionsCloseCount() < multiEvent.getTransactionsCount()) {
									if(multiEvent.getTransactionsCloseCount() > 0) {
										List<SearchDataModelTransactionEvent> events = multiEvent.getTransactions();
										for (SearchDataModelTransactionEvent innerEvent : events) {
											if(!innerEvent.isClosed()) {
												// The inner loop stops at the first open transaction
												// even if later ones are closed, so the order
												// decides what is added.
												break;
											}
											tranModel.addTransaction(innerEvent);
											lastEvent = innerEvent;
										}
										multiEvent.resetMultiEvents();
									}
									break;
								}
							} else if(!event.isClosed()) {
								break;
							}
						}
						tranModel.addTransaction(event);
						lastEvent = event;
					}
				}
				// Outside changes-only mode the reference is the last repository event, whether or
				// not it was added to the model.
				if(!runToFirstClose && allEvents != null && allEvents.length > 0) {
					lastEvent = allEvents[allEvents.length - 1];
				}
				if(currentSer != null) {
					if(lastEvent != null) {
						currentSer.setLastRefSer(createLastRef(lastEvent));
					} else if(previousRef != null) {
						currentSer.setLastRefSer(previousRef);
					}
					if((reposirtoryWrapper != null) && reposirtoryWrapper.isDebugProcessFlow()) {
						printLog.info("update trix with current ref " + currentSer.getLastRefSer() + " , request = " + ((getDataResult() != null && getDataResult().getRequest() != null) ? dataResult.getRequest().getQuery() : ""));
					}
				}
				
			} catch (Exception e) {
				// Failures while reading back are logged and not rethrown, so currentSer may keep
				// an older reference.
				log.error("Failed to add transactions to transaction model", e);
			}
		}
	}
	
	protected void addTimeFramesComplexEvents() {
		
		final SearchDataRequest request = dataResult.getRequest();
		
		// Works only when the request carries non-empty time frames and a cache repository, and
		// when the supportTimeFrames property is true; that property defaults to false.
		if(request != null && request.getTimeFrameInfo() != null && 
				request.getCacheRepository() != null && !request.getTimeFrameInfo().isEmpty() &&
				Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.complex.trix.supportTimeFrames", false)) {
			
			SearchDataRepositoryRequest r = new SearchDataRepositoryRequest("computation", "obj");
			
			final String globalCacheBaseDir = request.getCacheRepository().getRepositoryPath(r);
			
			if(globalCacheBaseDir != null) {
				final ComplexEventRepositoryWrapper globalCacheReposirtoryWrapper = new ComplexEventRepositoryWrapper();
				globalCacheReposirtoryWrapper.setTrixInfo(complexEventInfo);
				globalCacheReposirtoryWrapper.setCacheBaseDirectory(globalCacheBaseDir);
				// A separate wrapper reads the shared computation cache path with no dataResult
				// and marked as reading from global. This run's own repository is left untouched.
				globalCacheReposirtoryWrapper.setDataResult(null);
				globalCacheReposirtoryWrapper.setReadingFromGlobal(true);
				globalCacheReposirtoryWrapper.init();
				
				ZalmerioProcessLock reposiotryProcessLock = globalCacheReposirtoryWrapper.createReposiotryProcessLock();
				// When no process lock can be created, the time-frame events are skipped.
				if(reposiotryProcessLock == null) {
					return;
				}
				try {
					reposiotryProcessLock.run(new ZalmerioProcessLockRunner() {
						
						@Override
						public void execute() throws Exception {
							try {
								globalCacheReposirtoryWrapper.initRepository(null);
								final TransactionRepositoryFilter filter = createFilter();
								// Locking is ignored in the filter; the read already runs inside
								// reposiotryProcessLock.
								filter.setIgnoreLock(true);
								final SearchDataTimeFramesInfo timeFrameInfo = request.getTimeFrameInfo();
								Collection<SearchDataTimeFrame> timeFrames = TimeFramesUtil.shrinkIntersections(timeFrameInfo.getTimeFrames());
								if(timeFrames != null) {
									SearchResultTransactionsModel tranModel = (SearchResultTransactionsModel)resultModel;
									for (SearchDataTimeFrame timeFrame : timeFrames) {
										// Only frames starting before this run's start time are
										// read. The filter's bounds are reset to each frame in
										// turn.
										if(timeFrame.getStartTime() < startResultTime) {
											filter.setStartTime(timeFrame.getStartTime());
											filter.setEndTime(timeFrame.getEndTime());
											SearchDataModelTransactionEvent[] allEvents = globalCacheReposirtoryWrapper.getAllEvents(filter);
											for (SearchDataModelTransactionEvent event : allEvents) {
												tranModel.addTransaction(event);
											}
										}
									}
								}
							} finally {
								// The global wrapper is disposed even if reading fails.
								globalCacheReposirtoryWrapper.dispose();
							}
						}
						
						@Override
						public String toString() {
							return "addTimeFramesComplexEvents";
						}
					});
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * For a plain event the reference is its node id and start time. For a multi-transaction
	 * segment it is the last inner transaction, or, if there are none, the segment's last node id
	 * and end time. Either way the segment's multi events are reset.
	 */
	protected SearchDataComputationTransactionLastRef createLastRef(SearchDataModelTransactionEvent event) {
		SearchDataComputationTransactionLastRef result = null;
		if(event instanceof SearchDataModelMultiTransactionsSegmentEvent) {
			SearchDataModelMultiTransactionsSegmentEvent multiEvent = (SearchDataModelMultiTransactionsSegmentEvent)event;
			
			List<SearchDataModelTransactionEvent> transactions = multiEvent.getTransactions();
			
			if(transactions != null && transactions.size() > 0) {
				event = transactions.get(transactions.size() - 1);//last transaction
			} else {
				SimpleTransactionsSegment segment = multiEvent.getSegment();
				result = new SearchDataComputationTransactionLastRef(segment.getLastNodeId(), segment.getToTime());//last segment
			}
			multiEvent.resetMultiEvents();
		}
		if(result == null) {
			result = new SearchDataComputationTransactionLastRef(event.getNodeId(), event.getStartTime());
		}
		return result;
	}
	
	protected boolean isChangesOnly() {
		// True when the complex event is configured as changes-only or the request forces saving
		// only the reference.
		if((complexEventInfo != null && complexEventInfo.isChangesOnly()) || 
				(dataResult != null && dataResult.getRequest().isForceSaveRefOnly())) {
			return true;
		}
		return false;
	}
	
	protected boolean isResultChangesOnly() {
		// Adds saved searches to the changes-only cases. It decides how the model is filled and
		// where the repository gets written.
		if(isChangesOnly() || (dataResult != null && dataResult.getRequest().isSavedSearch())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only a parent in changes-only result mode skips the model update in doFinal; serialization
	 * then does the write.
	 */
	protected boolean shouldUpdateModelInFinal() {
		boolean result = true;
		if(isParent) {
			if(isResultChangesOnly()) {
				result = false;
			}
		}
		return result;
	}
	
	protected TransactionRepositoryFilter createFilter() {
		// Without previousSer the filter covers only the result time range.
		TransactionRepositoryFilter filter = new TransactionRepositoryFilter(startResultTime, endResultTime);
		if(previousSer == null) {
			return filter;
		}
		SearchDataComputationTransactionLastRef lastRefSer = previousSer.getLastRefSer();
		if(lastRefSer != null) {
			// A numeric transaction id resumes at the next id. For example, "41" gives first id
			// "42", while a non-numeric id is used as it is.
			long lastEventId = StringUtil.parseLong(lastRefSer.getTransactionId(), -1);
			if(lastEventId >= 0) {
				filter.setFirstId(String.valueOf(lastEventId + 1));
			} else {
				filter.setFirstId(lastRefSer.getTransactionId());
			}
			if((reposirtoryWrapper != null) && reposirtoryWrapper.isDebugProcessFlow()) {
				printLog.info("Create trix filter from previous " + previousSer.getLastRefSer() + " , request = " + ((getDataResult() != null && getDataResult().getRequest() != null) ? dataResult.getRequest().getQuery() : ""));
			}
		}
		return filter;
	}
	
	/**
	 * Finalizes the repository with the filter and read-only flag and, when writable, asks for its
	 * serialized form. The wrapper is always reset afterwards, and any failure is wrapped in
	 * ComplexEventException.
	 */
	protected void writeRepository(TransactionRepositoryFilter filter) throws ComplexEventException {
		try {
			ComplexEventFinalizationInfo complexEventFinalizationInfo = new ComplexEventFinalizationInfo();
		
			// The earliest time of the last event is set from the wrapper when it is unset (-1) or
			// later than the wrapper's last event time.
			if(complexEventFinalizationInfo.getEarliestTimeOfLastEvent() == -1 || 
					complexEventFinalizationInfo.getEarliestTimeOfLastEvent() > reposirtoryWrapper.getLastEventTime()) {
				complexEventFinalizationInfo.setEarliestTimeOfLastEvent(reposirtoryWrapper.getLastEventTime());
			}
			
			
			boolean readOnly = isReadOnly();
			complexEventFinalizationInfo.setReadOnly(readOnly);
			complexEventFinalizationInfo.setFilter(filter);
			reposirtoryWrapper.finalizeProcess(complexEventFinalizationInfo);
			if(!readOnly) {
				reposirtoryWrapper.getRepositorySerialiaze();
			}
			
		} catch (Exception e) {
			throw new ComplexEventException("FAILED TO SAVE REPOSITORY", e);
		} finally {
			reposirtoryWrapper.reset();	
		}
	}
	
	protected void createCurrentSer() {
		currentSer = new SearchDataComputationTrixSer();
	}
	

	@Override
	public void updateFromParentFunction(SearchDataComputationFunction parent) {
		super.updateFromParentFunction(parent);
		if(parent instanceof SearchDataComputationTrixFunction) {
			reposirtoryWrapper = ((SearchDataComputationTrixFunction)parent).reposirtoryWrapper;
			// The child uses the parent's wrapper itself but its own clone of the event processor,
			// so processing state is not shared while the repository is.
			eventProcessor = ((SearchDataComputationTrixFunction)parent).eventProcessor.clone();
		}
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		SearchDataComputationTrixFunction result = (SearchDataComputationTrixFunction)super.clone();
		return result;
	}
	
	@Override
	public Serializable getFunctionSerialiaze() throws Exception {
		// Writes the repository here only when doFinal will not, that is for a parent in
		// changes-only result mode.
		return getFunctionSerialiaze(!shouldUpdateModelInFinal(), true);
	}
	
	/**
	 * Read-only functions return null. Non-parents return a fresh ser holding only the base
	 * directory. A parent optionally writes the repository first, and returns currentSer when it
	 * exists.
	 */
	protected Serializable getFunctionSerialiaze(boolean writeRepository, boolean updateResultModel) throws Exception {
	
		if(isReadOnly()) {
			return null;
		}
		
		SearchDataComputationTrixSer ser = new SearchDataComputationTrixSer();

		if(isParent) {
			if(writeRepository) {
				updateTransactionModel(updateResultModel);
			}
			
			if(currentSer != null) {
				ser = currentSer;
			}
		}
		
		ser.setBaseDirectory(getCacheBaseDirectory());
		
		return ser;
	}
	
	@Override
	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {
		if(isParent && ser instanceof SearchDataComputationTrixSer) {
			SearchDataComputationTrixSer  trixSer = (SearchDataComputationTrixSer)ser;
			// A saved last reference the repository no longer recognizes is dropped, so the next
			// filter starts from the beginning of the time range instead.
			if(isResultChangesOnly()) {
				if(trixSer.getLastRefSer() != null && !reposirtoryWrapper.checkRefWithRepository(trixSer.getLastRefSer())) {
					trixSer.setLastRefSer(null);
				}
				previousSer = trixSer;
				if(previousSer.getLastRefSer() != null) {
					reposirtoryWrapper.filterFromLastRef(previousSer.getLastRefSer());
				}
			} else if(isReadOnly()) {
				// Read-only functions adopt the saved base directory so they read the repository a
				// previous run wrote.
				if(trixSer.getBaseDirectory() != null) {
					setCacheBaseDirectory(trixSer.getBaseDirectory());
					reposirtoryWrapper.setCacheBaseDirectory(getCacheBaseDirectory());
				}
			}
		}
		// Opens the repository when init did not, using previousSer, which may be null.
		if(!reposirtoryWrapper.isInitializedRepository()) {
			reposirtoryWrapper.initRepository(previousSer);  
		}
	}


	@Override
	public void mergeFunction(SearchDataComputationFunction func) throws Exception {
		super.mergeFunction(func);	
	}
	
	@Override
	public boolean isMergeFunction() {
		
		// Search-and-limit requests do not merge.
		boolean isViewAndLimit = dataResult != null && dataResult.getRequest() != null && 
				dataResult.getRequest().isSearchAndLimit();
		if(isViewAndLimit) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public boolean isMultiSourcesMergeFunction() {
		// Parallel sources are merged only when the complex event runs in parallel; a null info
		// throws.
		if(complexEventInfo == null) {
			throw new ComplexEventException("complexEventInfo was null");
		}
		return complexEventInfo.isRunParallel();
	}
	
	@Override
	public boolean isHandleOverTime() {
		return true;
	}
	
	/**
	 * Builds the repository time policy from the result range and step. For example, with a 2-hour
	 * range and step 0, diff is 7200000, so the step becomes 3600000. A positive result step, such
	 * as 60000, is used as diff instead and gives 300000. Without a dataResult, diff is 0 and the
	 * step falls back to 300000.
	 */
	protected void updateRepositoryPolicy() {
		TransactionRepositoryPolicy policy = new TransactionRepositoryPolicy();
		long startTime = (dataResult == null ? -1 : dataResult.getResultStartTime());
		long endTime = (dataResult == null ? -1 : dataResult.getResultEndTime());
		long stepUnit = (dataResult == null ? -1 : dataResult.getResultStep());
		long unitCount = -1;
		long step = -1;
		
		if(stepUnit <= 0 || unitCount <= 0) {
			long diff = endTime - startTime;
			if(stepUnit > 0) {
				diff = stepUnit;
			}
			
			unitCount = 1;
			// pick a day, hour or 5 minute step by the covered range
			if(diff > 0) {
				if(diff > 86400000L) {
					stepUnit = 86400000L;
				} else if(diff > 3600000L) {
					stepUnit = 3600000L;
				} else {
					stepUnit = 300000L;
				}
			}
		}
		
		startTime = (dataResult == null ? -1 : dataResult.getResultStartTime());
		if(stepUnit == -2) {
			step = (dataResult == null ? -1 : dataResult.getResultStep());
		} else if(stepUnit > 0 && unitCount > 0) {
			step = stepUnit * unitCount;
		} else if(stepUnit > 0) {
			step = stepUnit;
		} else {
			step = 300000L;
		}
		
		policy.setStartTime(startTime);
		policy.setEndTime(endTime);
		policy.setStep(step);
		
		reposirtoryWrapper.setPolicy(policy);
	}
	
	protected void initTransactionModel() {
		// A new complex-events model replaces resultModel on each init. It carries the CPU limit
		// and the wrapper's info.
		SearchResultTransactionsModel transactionModel = new SearchResultComplexEventsModel(complexEventInfo);
		resultModel = transactionModel;
		if(resultModel != null) {
			resultModel.setCpuLimit(this.getCpuLimit());
		}
		startResultTime = (dataResult != null && (dataResult.getRequest() == null || 
				dataResult.getRequest().getStartTime() != -1)) ? 
						dataResult.getResultStartTime() : -1;
		endResultTime = (dataResult != null && (dataResult.getRequest() == null || 
				dataResult.getRequest().getStartTime() != -1)) ? dataResult.getResultEndTime() : -1;
		((SearchResultTransactionsModel)resultModel).setTransactionInfo(reposirtoryWrapper.getTrixInfo());
	}
	
	@Override
	public Serializable getLastRefCacheSer() throws Exception {
		// In changes-only result mode a parent returns currentSer, or builds one through
		// getFunctionSerialiaze, which also writes the repository.
		if(isParent && isResultChangesOnly()) {
			if(currentSer != null) {
				return currentSer;
			} 
			return getFunctionSerialiaze();
		}
		return super.getLastRefCacheSer();
	}
	
	@Override
	public Serializable getMergeCacheSer() throws Exception {
		return super.getMergeCacheSer();
	}
	
	public ComplexEventInfo getComplexEventInfo() {
		return complexEventInfo;
	}
	
	@Override
	public boolean isAllowToSplitPerLog() {
		return false;
	}
	
	@Override
	public Serializable getParentFunctionSerialiaze() throws Exception {
		// Returns a ser only for a parent in changes-only result mode, matching the cases where
		// doFinal skips the model update.
		if(!shouldUpdateModelInFinal()) {
			return getFunctionSerialiaze();
		}
		return null;
	}
	
	@Override
	public void dispose() {
		// Only the parent disposes the wrapper, since children share it.
		if(isParent) {
			if(reposirtoryWrapper != null) {
				reposirtoryWrapper.dispose();
			}
		}
	}
	
	@Override
	public void resetFunctionSerialiaze() {
		// Clears the repository and both sers, so the next createFilter has no starting id.
		if(isParent && reposirtoryWrapper != null && reposirtoryWrapper.isInitializedRepository()) {
			reposirtoryWrapper.clearRepository();  
			previousSer = null;
			currentSer = null;
		}
	}
	
	@Override
	public boolean isSupportCommitVerification() {
		// Commit verification needs a parent that is not run in parallel, is not read-only, is not
		// in changes-only result mode and is not a search-and-limit request.
		if(isParent && complexEventInfo != null && !complexEventInfo.isRunParallel() && shouldUpdateModelInFinal()
				&& !isReadOnly() && (dataResult == null || dataResult.getRequest() == null || 
						!dataResult.getRequest().isSearchAndLimit())) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isNeedToCommit() {
		if(isParent && reposirtoryWrapper != null) {
			int counter = reposirtoryWrapper.getChangeCounter();
			// True once for each increase in the change counter. For example, with a counter of 5
			// and lastCommitChange 3, it returns true and stores 5; a second call with 5 returns
			// false.
			if(counter > lastCommitChange) {
				lastCommitChange = counter;
				return true;
			}
		}
		return false;
	}
	

	protected boolean ignoreUpdateInOutputModel() {
		// True for a parent in changes-only mode on a saved search.
		return !shouldUpdateModelInFinal() && isResultChangesOnly() && dataResult != null && dataResult.getRequest().isSavedSearch();
	}

	
	@Override
	public Serializable getOutputFunctionSerialiaze() throws Exception {
		if(ignoreUpdateInOutputModel()) { 
			if(currentSer != null) {
				// Returns currentSer with its base directory, without writing the repository or
				// touching the model.
				return getFunctionSerialiaze(false, false);
			}
		} 
		return super.getOutputFunctionSerialiaze();
	}
	
	@Override
	public Serializable getCommitFunctionSerialiaze() throws Exception {
		// A commit writes the repository and refreshes the last reference, but adds nothing to the
		// result model.
		return getFunctionSerialiaze(true, false);
	}
	
}
