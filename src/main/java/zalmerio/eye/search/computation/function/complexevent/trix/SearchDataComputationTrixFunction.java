/*
 * Turns incoming events into complex events kept in an on-disk repository, then copies the
 * repository's events into a transaction result model. init sets up the repository wrapper, its
 * time policy and the event processor only when a data result and cache directory are present, and
 * marks that instance as the parent. processEvent passes each event through the processor. The
 * parent writes the repository and fills the model in doFinal, or, in changes-only runs, when its
 * serialized state is requested. That state carries a last reference so the next changes-only run
 * can resume after the last closed event it saw.
 */
package zalmerio.eye.search.computation.function.complexevent.trix;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;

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
import zalmerio.eye.search.computation.function.transactions.repository.simple.actions.TransactionRepositoryActions;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchTrixEventTimeComparator;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.search.data.impl.transactions.SearchResultTransactionsModel;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioProcessLock;
import zalmerio.eye.util.ZalmerioProcessLockRunner;

/**
 * Computation function that processes events into complex events (trix)
 * 
 */
public class SearchDataComputationTrixFunction extends SearchDataComputationDelegateFunction
{

	private static final long serialVersionUID = 528908553148745015L;

	/**
	 * Transient and replaced by updateFromParentFunction, so child functions write into the
	 * parent's wrapper instance rather than their own.
	 */
	protected transient ComplexEventRepositoryWrapper reposirtoryWrapper = new ComplexEventRepositoryWrapper();

	protected transient DefaultEventProcessor eventProcessor = new DefaultEventProcessor();

	/**
	 * Must be set before isMultiSourcesMergeFunction is called, which throws when it is null.
	 */
	protected ComplexEventInfo complexEventInfo = null;

	public static final Comparator<SearchDataModelComplexEvent> TRANSACTIONS_TIME_COMPARATOR = new SearchTrixEventTimeComparator();

	/**
	 * Both result times stay -1 without a data result or when the request start time is -1;
	 * createFilter uses them as the repository filter bounds.
	 */
	protected long startResultTime = -1;

	protected long endResultTime = -1;

	/**
	 * Set only by init when it sets up the repository; only a parent finalizes the repository,
	 * builds serialized state and disposes the wrapper.
	 */
	protected boolean isParent = false;

	protected long initTime = 0;

	/**
	 * Built during updateTransactionModel and holds this run's last reference.
	 */
	protected SearchDataComputationTrixSer currentSer = null;

	/**
	 * Received in changes-only runs through updateFromFunctionSerialiaze; createFilter reads its
	 * last reference to start after it.
	 */
	protected SearchDataComputationTrixSer previousSer = null;

	@Override
	public void init()
	{
		super.init();

		// A wrapper that is already initialized, such as one taken from a parent, skips this
		// block, so that instance stays non-parent.
		if (dataResult != null && !reposirtoryWrapper.isInitialized() && getCacheBaseDirectory() != null)
		{
			reposirtoryWrapper.setTrixInfo(complexEventInfo);
			reposirtoryWrapper.setCacheBaseDirectory(getCacheBaseDirectory());
			reposirtoryWrapper.setDataResult(dataResult);
			reposirtoryWrapper.init();

			updateRepositoryPolicy();

			isParent = true;
			initTime = System.currentTimeMillis();

			// Changes-only and read-only runs open the repository later, in
			// updateFromFunctionSerialiaze, once the previous ser is known. Any other run is a new
			// one over all its events, so it starts from an empty repository.
			if (shouldInitRepositoryOnInit())
			{
				reposirtoryWrapper.initRepository(previousSer);
				reposirtoryWrapper.clearRepository();
			}

			initEventProcessor();

			initEnrichments();
		}

		// Runs for every instance, parent or not, so each has a result model and result times.
		initTransactionModel();
	}

	protected boolean shouldInitRepositoryOnInit()
	{
		// For example, a changes-only run returns false here and defers opening the repository.
		return !isChangesOnly() && !isReadOnly();
	}

	protected boolean isReadOnly()
	{
		// Defaults to false when there is no data result or no request.
		return (dataResult != null && dataResult.getRequest() != null) ? dataResult.getRequest().isReadOnly() : false;
	}

	private void initEventProcessor()
	{
		eventProcessor.setComplexEventInfo(complexEventInfo);
		eventProcessor.setKeyExtractor(new EventKeyExtractor(complexEventInfo));
		eventProcessor.setRepositoryWrapper(reposirtoryWrapper);

		if (ComplexEventUtil.PRINT_LOGS)
		{
			ComplexEventUtil.trixDebugLog("\n\n");
			ComplexEventUtil.trixDebugLog("##########################################################################################");
			ComplexEventUtil.trixDebugLog("######################\t\t new trix \t\t ###########################");
			ComplexEventUtil.trixDebugLog("##########################################################################################");
			ComplexEventUtil.trixDebugLog("\n\n");
		}
	}

	private void initEnrichments()
	{
		// The same enrichment object serves the processor and also runs as the pre-write action on
		// repository writes.
		eventProcessor.setEnrichmentManager(complexEventInfo.getMetaDataEnrichment());

		TransactionRepositoryActions actions = new TransactionRepositoryActions();
		actions.setPreWriteAction(complexEventInfo.getMetaDataEnrichment());

		reposirtoryWrapper.setActions(actions);
		reposirtoryWrapper.updateRepositoryActions();
	}

	@Override
	public void processEvent(SearchDataComputationFunctionQuery query) throws Exception
	{
		try
		{
			eventProcessor.processEvent(query.getEvent());

			// Recorded only after the event is processed; writeRepository later uses it as the
			// earliest time of the last event.
			reposirtoryWrapper.setLastEventTime(query.getEvent().getTime());
		}
		catch (Exception ex)
		{
			if (ComplexEventUtil.PRINT_LOGS)
				ex.printStackTrace();

			throw ex;
		}
	}

	public void setTrixInfo(ComplexEventInfo complexEventInfo)
	{
		this.complexEventInfo = complexEventInfo;

		if (reposirtoryWrapper != null)
			reposirtoryWrapper.setTrixInfo(complexEventInfo);
	}

	@Override
	public void setCacheBaseDirectory(String baseDirectory)
	{
		super.setCacheBaseDirectory(baseDirectory);

		if (reposirtoryWrapper != null)
		{
			reposirtoryWrapper.setCacheBaseDirectory(getCacheBaseDirectory());
		}
	}

	@Override
	public void doFinal(SearchDataDoFinalRequest request)
	{
		super.doFinal(request);

		// A changes-only parent skips this, because its model is filled from getFunctionSerialiaze
		// instead.
		if (isParent && shouldUpdateModelInFinal())
			updateTransactionModel();
	}

	protected void updateTransactionModel()
	{
		// One filter is used for both writing and reading, so both cover the same time range and
		// first id.
		TransactionRepositoryFilter filter = createFilter();

		// A failure here escapes as ComplexEventException, which is unchecked since doFinal
		// declares no exceptions; the catch below covers only the model-filling steps.
		writeRepository(filter);

		if (resultModel instanceof SearchResultTransactionsModel)
		{
			SearchResultTransactionsModel tranModel = (SearchResultTransactionsModel) resultModel;
			// In changes-only mode only the leading run of closed events is added, so the last
			// reference points at the last closed event and open events are read again next run.
			boolean runToFirstClose = isChangesOnly();

			try
			{
				if (currentSer == null)
					createCurrentSer();

				SearchDataModelTransactionEvent lastEvent = null;

				// Events from the global cache are added before this repository's own events.
				addTimeFramesComplexEvents();

				SearchDataModelTransactionEvent[] allEvents = reposirtoryWrapper.getAllEvents(filter);

				for (SearchDataModelTransactionEvent event : allEvents)
				{

					if (runToFirstClose && !event.isClosed())
						break;

					tranModel.addTransaction(event);

					lastEvent = event;
				}

				if (currentSer != null)
				{
					// When nothing was added, the previous last reference is carried forward, so
					// the next run resumes from the same point.
					if (lastEvent != null)
						currentSer.setLastRefSer(createLastRef(lastEvent));
					else if (previousSer != null)
						currentSer.setLastRefSer(previousSer.getLastRefSer());
				}
			}
			catch (Exception ex)
			{
				log.error("Failed to add transactions to transaction model", ex);
			}
		}
	}

	protected void addTimeFramesComplexEvents()
	{
		SearchDataRequest request = dataResult.getRequest();

		// Needs a request with a non-empty time frame info and a cache repository.
		if (request == null || request.getTimeFrameInfo() == null || request.getCacheRepository() == null || request.getTimeFrameInfo().isEmpty())
			return;

		// Off unless this configuration property is true.
		if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.complex.trix.supportTimeFrames", false))
			return;

		SearchDataRepositoryRequest r = new SearchDataRepositoryRequest("computation", "obj");
		String globalCacheBaseDir = request.getCacheRepository().getRepositoryPath(r);

		if (globalCacheBaseDir == null)
			return;

		// A separate wrapper with no data result, marked as reading from the global computation
		// cache.
		final ComplexEventRepositoryWrapper globalCacheReposirtoryWrapper = new ComplexEventRepositoryWrapper();
		globalCacheReposirtoryWrapper.setTrixInfo(complexEventInfo);
		globalCacheReposirtoryWrapper.setCacheBaseDirectory(globalCacheBaseDir);
		globalCacheReposirtoryWrapper.setDataResult(null);
		globalCacheReposirtoryWrapper.setReadingFromGlobal(true);
		globalCacheReposirtoryWrapper.init();

		ZalmerioProcessLock reposiotryProcessLock = globalCacheReposirtoryWrapper.createReposiotryProcessLock();

		// Without a lock, no global events are added.
		if (reposiotryProcessLock == null)
			return;

		try
		{
			// The global repository is read while the process lock runs this block; the wrapper is
			// disposed in the finally, even on failure.
			reposiotryProcessLock.run(new ZalmerioProcessLockRunner()
			{

				@Override
				public void execute() throws Exception
				{
					try
					{
						globalCacheReposirtoryWrapper.initRepository(null);

						TransactionRepositoryFilter filter = createFilter();
						filter.setIgnoreLock(true);

						SearchDataTimeFramesInfo timeFrameInfo = request.getTimeFrameInfo();

						// The filter from createFilter is reused for every frame: its first id
						// stays, only its times change.
						Collection<SearchDataTimeFrame> timeFrames = TimeFramesUtil.shrinkIntersections(timeFrameInfo.getTimeFrames());

						if (timeFrames != null)
						{
							SearchResultTransactionsModel tranModel = (SearchResultTransactionsModel) resultModel;

							for (SearchDataTimeFrame timeFrame : timeFrames)
							{
								// only frames that start before the result range are taken from the global cache
								if (timeFrame.getStartTime() >= startResultTime)
									continue;

								filter.setStartTime(timeFrame.getStartTime());
								filter.setEndTime(timeFrame.getEndTime());

								SearchDataModelTransactionEvent[] allEvents = globalCacheReposirtoryWrapper.getAllEvents(filter);

								for (SearchDataModelTransactionEvent event : allEvents)
								{
									tranModel.addTransaction(event);
								}
							}
						}
					}
					finally
					{
						globalCacheReposirtoryWrapper.dispose();
					}
				}

				@Override
				public String toString()
				{
					return "addTimeFramesComplexEvents";
				}
			});
		}
		catch (Exception ex)
		{

		}
	}

	protected SearchDataComputationTransactionLastRef createLastRef(SearchDataModelTransactionEvent event)
	{
		// createFilter later parses this node id to pick the next first id.
		return new SearchDataComputationTransactionLastRef(event.getNodeId(), event.getStartTime());
	}

	protected boolean isChangesOnly()
	{
		// Because && binds tighter than ||, this is true when the event info is changes-only or
		// the request forces saving only the reference.
		if (complexEventInfo != null && complexEventInfo.isChangesOnly() || dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().isForceSaveRefOnly())
			return true;
		return false;
	}

	protected boolean shouldUpdateModelInFinal()
	{
		boolean result = true;

		// Only a changes-only parent defers its model update to serialization.
		if (isParent && isChangesOnly())
			result = false;
		return result;
	}

	protected TransactionRepositoryFilter createFilter()
	{
		TransactionRepositoryFilter filter = new TransactionRepositoryFilter(startResultTime, endResultTime);

		if (previousSer == null)
			return filter;

		SearchDataComputationTransactionLastRef lastRefSer = previousSer.getLastRefSer();

		if (lastRefSer != null)
		{
			// For example, a transaction id "41" gives first id "42"; when parsing yields a
			// negative value, the raw id is used as the first id.
			long lastEventId = StringUtil.parseLong(lastRefSer.getTransactionId(), -1);

			if (lastEventId >= 0)
				filter.setFirstId(String.valueOf(lastEventId + 1));
			else
				filter.setFirstId(lastRefSer.getTransactionId());
		}

		return filter;

	}

	protected void writeRepository(TransactionRepositoryFilter filter) throws ComplexEventException
	{
		try
		{
			ComplexEventFinalizationInfo complexEventFinalizationInfo = new ComplexEventFinalizationInfo();

			// Uses the repository's last event time when the new info holds -1 or a later time.
			if (complexEventFinalizationInfo.getEarliestTimeOfLastEvent() == -1 || complexEventFinalizationInfo.getEarliestTimeOfLastEvent() > reposirtoryWrapper.getLastEventTime())
				complexEventFinalizationInfo.setEarliestTimeOfLastEvent(reposirtoryWrapper.getLastEventTime());

			boolean readOnly = isReadOnly();
			complexEventFinalizationInfo.setReadOnly(readOnly);

			complexEventFinalizationInfo.setFilter(filter);

			reposirtoryWrapper.finalizeProcess(complexEventFinalizationInfo);

			// Read-only runs skip this call; its return value is not used.
			if (!readOnly)
				reposirtoryWrapper.getRepositorySerialiaze();
		}
		catch (Exception e)
		{
			throw new ComplexEventException("FAILED TO SAVE REPOSITORY", e);
		}
		finally
		{
			// Runs on success and failure alike, so the wrapper is reset after every write
			// attempt.
			reposirtoryWrapper.reset();
		}
	}

	protected void createCurrentSer()
	{
		currentSer = new SearchDataComputationTrixSer();
	}

	/**
	 * update current object from parent function, component from the parent
	 * should be copied
	 */
	@Override
	public void updateFromParentFunction(SearchDataComputationFunction parent)
	{
		super.updateFromParentFunction(parent);

		if (parent instanceof SearchDataComputationTrixFunction)
		{
			// Children share the parent's repository but get their own copy of the processor.
			this.reposirtoryWrapper = ((SearchDataComputationTrixFunction) parent).reposirtoryWrapper;
			this.eventProcessor = ((SearchDataComputationTrixFunction) parent).eventProcessor.clone();
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		SearchDataComputationTrixFunction result = (SearchDataComputationTrixFunction) super.clone();

		return result;
	}

	@Override
	public Serializable getFunctionSerialiaze() throws Exception
	{
		// Read-only runs save no state.
		if (isReadOnly())
			return null;

		SearchDataComputationTrixSer ser = new SearchDataComputationTrixSer();

		// A changes-only parent finalizes here and returns currentSer with its last reference;
		// otherwise a fresh ser carrying only the base directory is returned.
		if (isParent && !shouldUpdateModelInFinal())
		{
			this.updateTransactionModel();

			if (currentSer != null)
				ser = this.currentSer;
		}

		ser.setBaseDirectory(getCacheBaseDirectory());

		return ser;
	}

	@Override
	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception
	{
		if (isParent && ser instanceof SearchDataComputationTrixSer)
		{
			SearchDataComputationTrixSer trixSer = (SearchDataComputationTrixSer) ser;

			// Changes-only runs keep the received state and filter the repository from its last
			// reference; read-only runs switch to the cache directory that state recorded.
			if (isChangesOnly())
			{
				this.previousSer = trixSer;

				if (previousSer.getLastRefSer() != null)
					reposirtoryWrapper.filterFromLastRef(previousSer.getLastRefSer());
			}
			else if (isReadOnly())
			{
				if (trixSer.getBaseDirectory() != null)
				{
					setCacheBaseDirectory(trixSer.getBaseDirectory());
					reposirtoryWrapper.setCacheBaseDirectory(getCacheBaseDirectory());
				}
			}
		}

		// Opens the repository when init deferred it; in read-only runs previousSer is still null
		// here.
		if (!reposirtoryWrapper.isInitializedRepository())
			reposirtoryWrapper.initRepository(previousSer);
	}

	@Override
	public void mergeFunction(SearchDataComputationFunction func) throws Exception
	{
		super.mergeFunction(func);
	}

	@Override
	public boolean isMergeFunction()
	{
		return true;
	}

	@Override
	public boolean isMultiSourcesMergeFunction()
	{
		if (complexEventInfo == null)
			throw new ComplexEventException("complexEventInfo was null");

		return complexEventInfo.isRunParallel();
	}

	@Override
	public boolean isHandleOverTime()
	{
		return true;
	}

	/**
	 * For example, with no step and a two-day range, diff is 172800000, so step is 86400000; a
	 * two-hour step gives 3600000; a 30-minute range gives 300000.
	 */
	protected void updateRepositoryPolicy()
	{
		TransactionRepositoryPolicy policy = new TransactionRepositoryPolicy();

		long startTime = dataResult == null ? -1 : dataResult.getResultStartTime();
		long endTime = dataResult == null ? -1 : dataResult.getResultEndTime();
		long stepUnit = dataResult == null ? -1 : dataResult.getResultStep();
		long unitCount = -1;

		long step = -1;

		// unitCount is -1 here, so this block always runs and sets it to 1.
		if (stepUnit <= 0 || unitCount <= 0)
		{
			long diff = endTime - startTime;

			// A positive result step replaces the range as diff, so a one-minute step still
			// becomes 300000.
			if (stepUnit > 0)
				diff = stepUnit;

			unitCount = 1;

			// day, hour or five-minute steps (in milliseconds)
			if (diff > 0)
			{
				if (diff > 86400000L)
					stepUnit = 86400000L;
				else if (diff > 3600000L)
					stepUnit = 3600000L;
				else
					stepUnit = 300000L;
			}
		}

		startTime = (dataResult == null ? -1 : dataResult.getResultStartTime());

		// Reachable only when diff was not positive, because a positive diff overwrites stepUnit.
		if (stepUnit == -2)
			step = dataResult == null ? -1 : dataResult.getResultStep();
		else if (stepUnit > 0 && unitCount > 0)
			step = stepUnit * unitCount;
		else
		{
			// Without a data result, stepUnit stays -1 and step becomes 300000.
			if (stepUnit > 0)
				step = stepUnit;
			else
				step = 300000L;
		}

		policy.setStartTime(startTime);
		policy.setEndTime(endTime);
		policy.setStep(step);

		reposirtoryWrapper.setPolicy(policy);
	}

	protected void initTransactionModel()
	{
		SearchResultTransactionsModel transactionModel = new SearchResultComplexEventsModel(complexEventInfo);
		resultModel = transactionModel;

		if (resultModel != null)
			resultModel.setCpuLimit(getCpuLimit());

		// Both times are -1 when the request's start time is -1.
		this.startResultTime = ((dataResult != null && (dataResult.getRequest() == null || dataResult.getRequest().getStartTime() != -1)) ? dataResult.getResultStartTime() : -1);

		this.endResultTime = ((dataResult != null && (dataResult.getRequest() == null || dataResult.getRequest().getStartTime() != -1)) ? dataResult.getResultEndTime() : -1);

		((SearchResultTransactionsModel) resultModel).setTransactionInfo(reposirtoryWrapper.getTrixInfo());
	}

	@Override
	public Serializable getLastRefCacheSer() throws Exception
	{
		// A changes-only parent returns currentSer if finalization already built it; otherwise
		// getFunctionSerialiaze finalizes and builds it.
		if (isParent && isChangesOnly())
		{
			if (currentSer != null)
				return currentSer;
			else
				return getFunctionSerialiaze();
		}
		else
		{
			return super.getLastRefCacheSer();
		}
	}

	@Override
	public Serializable getMergeCacheSer() throws Exception
	{
		return super.getMergeCacheSer();
	}

	public ComplexEventInfo getComplexEventInfo()
	{
		return complexEventInfo;
	}

	@Override
	public boolean isAllowToSplitPerLog()
	{
		return false;
	}

	@Override
	public Serializable getParentFunctionSerialiaze() throws Exception
	{
		// Returns state only for a changes-only parent; every other case returns null.
		if (!shouldUpdateModelInFinal())
			return getFunctionSerialiaze();
		else
			return null;
	}

	@Override
	public void dispose()
	{
		// Only the parent disposes the wrapper that children share.
		if (isParent)
		{
			if (reposirtoryWrapper != null)
				reposirtoryWrapper.dispose();
		}
	}
}
