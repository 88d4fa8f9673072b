/*
 * Wraps one ComplexEventRepository for a complex-event search and keeps the event info, add-node
 * policy and query result it runs with. A caller sets the info, data result and global-read flag,
 * then calls init(), which loads the add policy and gives the info a single start node. init()
 * also builds the repository's info from the request. initRepository() then restores state from an
 * earlier serialized function once a cache directory is set. After that, callers look up current,
 * weak and historical events, write back merged events, remove events along with their history and
 * key entries, and call finalizeProcess() to close open events that have been idle past a time
 * limit. The repository, actions and data result fields are transient. After Java deserialization
 * they are null, because field initializers do not run again.
 */
package zalmerio.eye.search.computation.function.complexevent;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.function.complexevent.requests.ComplexEventFinalizationInfo;
import zalmerio.eye.search.computation.function.complexevent.requests.ComplexEventPersistResultRequest;
import zalmerio.eye.search.computation.function.complexevent.trix.SearchDataComputationTrixSer;
import zalmerio.eye.search.computation.function.transactions.SearchDataComputationTransactionLastRef;
import zalmerio.eye.search.computation.function.transactions.repository.TransactionRepositoryFilter;
import zalmerio.eye.search.computation.function.transactions.repository.TransactionRepositoryPolicy;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionRepositorySer;
import zalmerio.eye.search.computation.function.transactions.repository.simple.TransactionRepositoryFillEventsHandler;
import zalmerio.eye.search.computation.function.transactions.repository.simple.TransactionRepositoryInfo;
import zalmerio.eye.search.computation.function.transactions.repository.simple.actions.TransactionRepositoryActions;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.search.data.impl.transactions.TransactionAddNodePolicy;
import zalmerio.eye.search.data.impl.transactions.TransactionNodeInfo;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioProcessLock;

public class ComplexEventRepositoryWrapper implements Serializable {
    private static final long serialVersionUID = -4587152958138421583L;
    static Logger log = Logger.getLogger(ComplexEventRepositoryWrapper.class);

    /**
     * Used as the key and name of the single start node set up in init(), and as the paradigm id
     * of events made by ComplexEventUtil.
     */
    public static String PARADIGM_ID = "ComplexEvent";
    public static final String EMPTY_GUID = "EMPTY";

    /**
     * Filled from configuration on the first init() call.
     */
    public TransactionAddNodePolicy addEventPolicy = new TransactionAddNodePolicy();

    protected transient ComplexEventRepository repository = new ComplexEventRepository();
    protected transient TransactionRepositoryActions actions;

    protected ComplexEventInfo complexEventInfo = null;

    /**
     * initialized covers the node and policy setup in init(); initializedRepository covers
     * restoring repository state in initRepository().
     */
    protected boolean initialized = false;
    protected boolean initializedRepository = false;

    //transient: refers to the request of the query
    protected transient SearchDataResult dataResult = null;

    //true when reading from the global cache
    protected boolean isReadingFromGlobal = false;

    // last event time of the search
    protected long lastEventTime = -1L;

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Synchronized so that concurrent callers run the one-time setup only once.
     */
    public synchronized void init() {
        try {
            if(!initialized) {
                updateAddEventPolicy();

                TransactionNodeInfo node = new TransactionNodeInfo();
                node.setKey(PARADIGM_ID);
                node.setName(PARADIGM_ID);
                node.setStart(true);
                TransactionNodeInfo[] nodes = {node};
                // A null info is skipped silently unless sanity exceptions are enabled.
                if (complexEventInfo!=null){
                    complexEventInfo.setNodes(nodes);
                }else if (ComplexEventUtil.THROW_SANITY_EXCEPTIONS){
                    throw new ComplexEventException("trix info was null");
                }
            }
            // This runs on every call, not only the first, so the data result and global-read flag
            // should be set before init(). Calling it again rebuilds the repository info from
            // their current values.
            updateRepositoryInfo();

        } finally {
            // Set in finally, so even a setup that threw counts as done and the node setup is not
            // retried.
            initialized = true;
        }
    }

    /**
     * A null actions value leaves the repository's existing actions in place; setActions alone
     * does not reach the repository.
     */
    public void updateRepositoryActions(){
        if (actions!=null)
            repository.setTransactionRepositoryActions(actions);
    }

    protected void updateAddEventPolicy() {
        // The defaults are orderByTime true and convertToBasic false.
        addEventPolicy.setOrderByTime(Configuration.getInstance().getPropertiesManager().
                getPropertyAsBoolean("complexQuery.computation.search.complex.trix.addEvent.policy.orderByTime",true));

        addEventPolicy.setConvertToBasic(Configuration.getInstance().getPropertiesManager().
                getPropertyAsBoolean("complexQuery.computation.search.complex.trix.addEvent.policy.convertToBasic",false));
    }

    protected void updateRepositoryInfo() {
        // A fresh info object replaces the previous one each time, so flags from an earlier call
        // do not carry over.
        TransactionRepositoryInfo tranInfo = new TransactionRepositoryInfo();

        if (isReadingFromGlobal()) {
            tranInfo.setGlobalCache(true);
            tranInfo.setReadingGlobalCache(true);
        }

        // Without a request, only the global-read flags can be set.
        if (dataResult!=null && dataResult.getRequest()!=null){
            tranInfo.setMonitor(dataResult.getRequest().isMonitor());

            // A request can only turn global cache on, never off.
            if (dataResult.getRequest().isGlobalCache())
                tranInfo.setGlobalCache(true);

            //considering the query to be read only if it read only flag was sent by query or if it's viewAndLimit is true in query
            if (dataResult.getRequest().isReadOnly()) {
                tranInfo.setReadOnly(true);
            } else if (dataResult.getRequest().getComplexQuery()!=null && dataResult.getRequest().getComplexQuery().isViewAndLimit()) {
                tranInfo.setReadOnly(true);
            }
        }

        repository.setRepositoryInfo(tranInfo);
    }

    /**
     * The last reference is applied only when the fill handler is a
     * DefaultComplexFillEventsHandler; a null reference or any other handler is ignored.
     */
    public synchronized void filterFromLastRef(SearchDataComputationTransactionLastRef lastRef) {
        if (lastRef!=null) {
            TransactionRepositoryFillEventsHandler fillEventsHandler = repository.getFillEventsHandler();
            if (fillEventsHandler instanceof DefaultComplexFillEventsHandler) {
                DefaultComplexFillEventsHandler handler = (DefaultComplexFillEventsHandler) fillEventsHandler;
                handler.setLastRef(lastRef);
            }
        }
    }

    public synchronized void initRepository(SearchDataComputationTrixSer prevSer) {
        // The flag becomes true only after a successful restore. On an exception it keeps its
        // earlier value, so a later call can try again.
        boolean tempStatus = initializedRepository;
        try {
            // This does nothing until setCacheBaseDirectory has given the repository a directory.
            if (!initializedRepository && repository.getCacheBaseDirectory()!=null) {
                SimpleTransactionRepositorySer ser = new SimpleTransactionRepositorySer();

                // Falls back to a new, empty serialized state when there is no previous state or
                // its repository state is another type.
                if(prevSer!=null) {
                    Serializable repositorySer = prevSer.getRepository();
                    if (repositorySer instanceof  SimpleTransactionRepositorySer){
                        ser = (SimpleTransactionRepositorySer)repositorySer;
                    }
                }
                updateFromFunctionSerialiaze(ser);
                tempStatus = true;
            }
        }  catch (Exception e)  {
            throw new ComplexEventException("failed to initalize trix function ", e);
        }
        finally {
            initializedRepository = tempStatus;
        }
    }

    public boolean isInitializedRepository() {
        return  initializedRepository;
    }

    public SearchDataModelComplexEvent getCurrentEventForPartialKey(String key) {
        return (SearchDataModelComplexEvent)repository.getTransactionEventByKey(key);
    }

    public SearchDataModelComplexEvent getCurrentWeakEventForPartialKey(String key) {
        // Weak events are stored under the partial key with the "__WEAK__" prefix.
        return (SearchDataModelComplexEvent)repository.getTransactionEventByKey("__WEAK__"+key);
    }

    public ComplexEventHistory getHistoricalEvents(String partialKey) {
        return repository.getHistoricalEvents(partialKey);
    }

    public void persistResultsAfterMerge(ComplexEventPersistResultRequest persistResultRequest) {
        if (CollectionUtils.isNotEmpty(persistResultRequest.getUpdatedComplexEvents())){
            Set<SearchDataModelComplexEvent> updatedComplexEvents = persistResultRequest.getUpdatedComplexEvents();
            for (SearchDataModelComplexEvent updatedComplexEvent : updatedComplexEvents) {

                // This reads as (has nodes) || !THROW_SANITY_EXCEPTIONS, so with sanity checks off
                // even empty events are written. Events earlier in the set are already updated
                // when the exception is thrown.
                if (updatedComplexEvent.getNodes()!=null && !updatedComplexEvent.getNodes().isEmpty() || !ComplexEventUtil.THROW_SANITY_EXCEPTIONS){
                    repository.updateTransaction(updatedComplexEvent);
                }else{
                    throw new ComplexEventException("tried update node to empty state");
                }
            }
        }
    }

    /**
     * Removing an event also purges it from the history and key index of each of its partial keys.
     */
    protected void removeComplexEvents(Set<SearchDataModelComplexEvent> mergeResponse) {
        if (CollectionUtils.isNotEmpty(mergeResponse)){
            for (SearchDataModelComplexEvent removedComplexEvent : mergeResponse) {
                repository.removeTransaction(removedComplexEvent);
                clearComplexEventReferences(removedComplexEvent);
            }
        }
    }

    protected void removeComplexKey(String partialKey, SearchDataModelComplexEvent complexEvent) {
        repository.removeTransactionKey(partialKey, complexEvent);
    }

    public SearchDataModelTransactionEvent[] getAllEvents(TransactionRepositoryFilter filter) {
        return repository.getTransactions(filter);
    }

    public ZalmerioProcessLock createReposiotryProcessLock(){
        return repository.createExternalLockProcess();
    }

    public void setCacheBaseDirectory(String cacheBaseDirectory) {
        repository.setCacheBaseDirectory(cacheBaseDirectory);
    }

    public void setPolicy(TransactionRepositoryPolicy policy) {
        repository.setPolicy(policy);
    }

    public ComplexEventInfo getTrixInfo() {
        return complexEventInfo;
    }

    public void setTrixInfo(ComplexEventInfo complexEventInfo) {
        this.complexEventInfo = complexEventInfo;
    }

    public Serializable getRepositorySerialiaze() throws Exception {
        return repository.getRepositorySerialiaze();
    }


    public void updateFromFunctionSerialiaze(Serializable repositorySer) throws Exception {
        repository.updateFromFunctionSerialiaze(repositorySer);
    }

    public void finalizeProcess(ComplexEventFinalizationInfo complexEventFinalizationInfo) {
        String suffix = ".nolimit";
        // A value of -1 means the close window is derived from the info and configuration below;
        // any other value is used as it is, with no config additions.
        long timeToClose = complexEventFinalizationInfo.getGeneralTimeToCloseEventInRepoFinalization();
        long timeFromStart = -1l;

        if (timeToClose == -1l) {

            // A limit of 0 or more replaces the window and switches the suffix to ".limit".
            if ((complexEventInfo.getLimitTime() >= 0)) {
                long limitTime = complexEventInfo.getLimitTime();
                if (limitTime >= 0) {
                    suffix = ".limit";
                    timeToClose = limitTime;
                }
            }

            if((complexEventInfo.getLimitTimeFromStart() >= 0)){
                long limitTime = complexEventInfo.getLimitTimeFromStart();
                if (limitTime >=0){
                    suffix = ".limit";
                    timeFromStart = limitTime;
                }
            }

            // The suffix picks which property variant applies. changesOnly wins over monitor, and
            // globalcache is appended after either; for example, a monitor query on the global
            // cache with a limit gives ".limit.monitor.globalcache".
            TransactionRepositoryInfo repositoryInfo = repository.getRepositoryInfo();
            if (repositoryInfo != null)
            {
                if (complexEventInfo.isChangesOnly()) {
                    suffix += ".changeonly";
                } else if (repositoryInfo.isMonitor()) {
                    suffix += ".monitor";
                }
                if (repositoryInfo.isGlobalCache()) {
                    suffix += ".globalcache";
                }

            }

            long additionTimeFromStart = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
                    "complexQuery.computation.search.complex.trix.generalTimeToCloseEventInRepoFinalization.fromStart" + suffix,-1);

            // When no start limit exists, a positive addition derives one from timeToClose before
            // additionTime is added. For example, timeToClose 60000 plus 1000 gives timeFromStart
            // 61000.
            if (timeFromStart >= 0) {
                if (additionTimeFromStart>0) {
                    timeFromStart += additionTimeFromStart;
                }
            }else if  (additionTimeFromStart > 0){
                    timeFromStart = timeToClose + additionTimeFromStart;
            }

            // With the default of 300000, a limit of 60000 becomes a window of 360000.
            long additionTime = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
                    "complexQuery.computation.search.complex.trix.generalTimeToCloseEventInRepoFinalization" + suffix, 300000);

            if (additionTime > 0) {
                timeToClose += additionTime;
            }

        }

        long earliestTimeOfLastEvent = complexEventFinalizationInfo.getEarliestTimeOfLastEvent();

        // With no reference time from the caller, the configured type picks one: "current" gives
        // now, clipped to the filter end time when that is positive and earlier; the other two
        // types give the repository's last or previous modification time. An unknown or empty type
        // keeps -1.
        if (earliestTimeOfLastEvent == -1) {

            long lastModified = repository.getLastModifiedTime();
            long previousModified = repository.getPreviousModifiedTime();

            String useCurrentType = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.generalTimeToCloseEventInRepoFinalization.noLastUseCurrent.type", "");
            useCurrentType = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.generalTimeToCloseEventInRepoFinalization.noLastUseCurrent.type" + suffix, useCurrentType);

            if (StringUtil.isNotEmpty(useCurrentType)) {


                if (useCurrentType.equals("current")) {
                    earliestTimeOfLastEvent = System.currentTimeMillis();

                    if(complexEventFinalizationInfo.getFilter()!=null) {
                        if (complexEventFinalizationInfo.getFilter().getEndTime() > 0 && complexEventFinalizationInfo.getFilter().getEndTime() < earliestTimeOfLastEvent) {
                            earliestTimeOfLastEvent = complexEventFinalizationInfo.getFilter().getEndTime();
                        }
                    }
                } else if (useCurrentType.equals("lastRepositoryUpdated")) {
                    earliestTimeOfLastEvent = lastModified;
                } else if (useCurrentType.equals("previousRepositoryUpdated")) {
                    earliestTimeOfLastEvent = previousModified;
                }
            }

        }

        // Without a reference time, no events are closed.
        if (earliestTimeOfLastEvent == -1) {
            return;
        }

        boolean isViewAndLimit = (dataResult!=null && dataResult.getRequest()!=null
                && dataResult.getRequest().getComplexQuery()!=null)&&
                dataResult.getRequest().getComplexQuery().isViewAndLimit();

        // The filter is cloned before open-only is set, so a filter is required here.
        TransactionRepositoryFilter filter = complexEventFinalizationInfo.getFilter().clone();
        filter.setOpenOnly(true);
        Iterator<SearchDataModelTransactionEvent> transactionsIterator = repository.getTransactionsIterator(filter);
        while (transactionsIterator.hasNext()) {
            SearchDataModelTransactionEvent transaction = transactionsIterator.next();
            SearchDataModelComplexEvent trixEvent = (SearchDataModelComplexEvent) transaction;
            if (trixEvent==null)
                continue;
            boolean closed = trixEvent.isClosed();
            if (!closed)
            {
                // An event stays open while endTime plus timeToClose reaches the reference time
                // and any start limit also reaches it. For example, endTime 1000 with window
                // 360000 against reference 400000 gives 361000, which is below 400000, so the
                // event goes to state 4.
                if ((trixEvent.getEndTime() + timeToClose)>= earliestTimeOfLastEvent
                        && (timeFromStart<0 || trixEvent.getStartTime() + timeFromStart >= earliestTimeOfLastEvent ))
                {

                    if(isViewAndLimit) {
                        trixEvent.setState(2);
                    }

                }
                else
                {
                    trixEvent.setState(4);
                }

                // Each open event is written back whether or not its state changed.
                repository.updateTransaction(trixEvent);
            }
        }

        // Pre-update actions run only for view-and-limit queries, after all state changes.
        if (isViewAndLimit){
            repository.preUpdateActions();
        }
    }

    public SearchDataResult getDataResult() {
        return dataResult;
    }

    public void setDataResult(SearchDataResult dataResult) {
        this.dataResult = dataResult;
    }

    public boolean isReadingFromGlobal() {
        return isReadingFromGlobal;
    }

    public void setReadingFromGlobal(boolean readingFromGlobal) {
        isReadingFromGlobal = readingFromGlobal;
    }

    public ComplexEventRepository getRepository() {
        return repository;
    }

    /**
     * Iterates every partial key of the removed event's composite key. For each one, it purges the
     * event from that key's history and drops the key mapping.
     */
    public void clearComplexEventReferences(SearchDataModelComplexEvent removeFromHistory) {
        ComplexEventKey key = getComplexEventByKey(removeFromHistory.getKey());
        for (String partialKey : key) {
            ComplexEventHistory complexEventHistory = getHistoricalEvents(partialKey);
            complexEventHistory.purgeIfExists(removeFromHistory);
            removeComplexKey(partialKey, removeFromHistory);
        }
    }

    public ComplexEventKey getComplexEventByKey(String key) {
        return repository.getComplexEventByKey(key);
    }

    public long getLastEventTime() {
        return lastEventTime;
    }

    /**
     * The value only ever grows. The check outside the lock skips locking for older times, and the
     * repeat inside the lock keeps a concurrent larger value from being overwritten. For example,
     * starting at 100, concurrent calls with 150 and 120 end at 150.
     */
    public void setLastEventTime(long lastEventTime) {
        if(lastEventTime > this.lastEventTime) {
            synchronized (this) {
                if(lastEventTime > this.lastEventTime) {
                    this.lastEventTime = lastEventTime;
                }
            }
        }
    }


    /**
     * The null checks cover a repository left null by deserialization.
     */
    public void dispose() {
        if(repository!=null) {
            repository.dispose();
        }
    }

    public void reset() {
        if(repository!=null) {
            repository.reset();
        }
    }

    public TransactionRepositoryActions getActions() {
        return actions;
    }

    public void setActions(TransactionRepositoryActions actions) {
        this.actions = actions;
    }
}
