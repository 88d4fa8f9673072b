/*
 * Turns incoming search events into complex events and collects them into a transactions result
 * model. init rebuilds that model as a SearchResultComplexEventsModel with a single start node,
 * and processEvent then casts or transforms each event and adds each complex one to it.
 * setTrixInfo and setCacheBaseDirectory keep their values locally and also forward them to the
 * repository wrapper. initTransactionModel reads complexEventInfo, so setTrixInfo has to run
 * before init for the model and node list to use that info. updateRepositoryPolicy derives a
 * time-bucket step from the data result's range and hands it to the wrapper.
 */
package zalmerio.eye.search.computation.function.complexevent.trix;

import java.io.Serializable;
import java.time.Duration;
import java.util.Comparator;

import zalmerio.eye.search.computation.function.SearchDataComputationDelegateFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.computation.function.complexevent.ComplexEventException;
import zalmerio.eye.search.computation.function.complexevent.ComplexEventRepositoryWrapper;
import zalmerio.eye.search.computation.function.complexevent.ComplexEventUtil;
import zalmerio.eye.search.computation.function.complexevent.DefaultEventProcessor;
import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventsModel;
import zalmerio.eye.search.computation.function.transactions.repository.TransactionRepositoryPolicy;
import zalmerio.eye.search.data.SearchDataEventTransformer;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchTrixEventTimeComparator;
import zalmerio.eye.search.data.impl.transactions.SearchResultTransactionsModel;
import zalmerio.eye.search.data.impl.transactions.TransactionNodeInfo;

public class SearchDataComputationTrixLoaderFunction extends SearchDataComputationDelegateFunction {
    private static final long serialVersionUID = 1107285652582147302L;
    /**
     * Transient, so it is not restored by serialization; the setters, dispose and
     * resetFunctionSerialiaze check it for null before use.
     */
    protected transient ComplexEventRepositoryWrapper reposirtoryWrapper = new ComplexEventRepositoryWrapper();
    protected transient DefaultEventProcessor eventProcessor = new DefaultEventProcessor();
    protected ComplexEventInfo complexEventInfo = null;
    public static final Comparator<SearchDataModelComplexEvent> TRANSACTIONS_TIME_COMPARATOR = new SearchTrixEventTimeComparator();
    /**
     * Stays -1, meaning no bound, unless initTransactionModel finds a usable data result and
     * request.
     */
    protected long startResultTime = -1;
    protected long endResultTime = -1;
    /**
     * While false, dispose leaves the repository wrapper untouched.
     */
    protected boolean isParent = false;
    protected long initTime = 0;
    /**
     * Created lazily from the result model on the first event that is not already complex, then
     * reused for later events.
     */
    protected transient SearchDataEventTransformer transformer = null;

    public SearchDataComputationTrixLoaderFunction() {
    }

    @Override
    public void init() {
        // The base initialization runs first; initTransactionModel then replaces resultModel with
        // a freshly built one on every init.
        super.init();
        if (dataResult != null && !reposirtoryWrapper.isInitialized() && getCacheBaseDirectory()!=null) {
        }
        initTransactionModel();
    }

    protected boolean shouldInitRepositoryOnInit(){
        return true;
    }
    protected boolean isReadOnly() {
        return false;
    }

    @Override
    public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
        try {
            SearchDataModelEvent event = query.getEvent();
            // A query without an event is ignored and adds nothing to the model.
            if (event == null) {
                return;
            }

            SearchDataModelComplexEvent complexEvent = null;

            // The cast relies on resultModel being the transactions model built by
            // initTransactionModel; any other type throws here and is rethrown by the catch below.
            SearchResultTransactionsModel resultModel = (SearchResultTransactionsModel) this.resultModel;
            if (event instanceof SearchDataModelComplexEvent) {
                complexEvent = (SearchDataModelComplexEvent) event;
            } else {
                // If the model returns no transformer, the field stays null and creation is tried
                // again on the next event.
                if (this.transformer == null) {
                    this.transformer = resultModel.createDefaultEventTransformer();
                }
                if (this.transformer != null) {
                    event = this.transformer.transform(event);
                    // An event that is still not complex after transformation is dropped.
                    if (event instanceof SearchDataModelComplexEvent) {
                        complexEvent = (SearchDataModelComplexEvent) event;
                    }
                }
            }
            if (complexEvent != null) {

                if (resultModel instanceof SearchResultTransactionsModel) {
                    SearchResultTransactionsModel complexModel = resultModel;
                    complexModel.addTransaction(complexEvent);
                }
            }
        } catch (Exception e) {
            // Logging depends on the flag, but the exception is always rethrown so the caller sees
            // the failure.
            if (ComplexEventUtil.PRINT_LOGS) {
                log.error("Failed to process event trix loader");
            }
            throw e;
        }
    }

    public void setTrixInfo(ComplexEventInfo complexEventInfo) {
        this.complexEventInfo = complexEventInfo;
        if(reposirtoryWrapper!=null) {
            reposirtoryWrapper.setTrixInfo(complexEventInfo);
        }
    }

    @Override
    public void setCacheBaseDirectory(String baseDirectory) {
        // The wrapper receives the value read back from the base class after the super call, not
        // the raw argument.
        super.setCacheBaseDirectory(baseDirectory);
        if (reposirtoryWrapper != null) {
            reposirtoryWrapper.setCacheBaseDirectory(getCacheBaseDirectory());
        }

    }

    @Override
    public void doFinal(SearchDataDoFinalRequest request) {
        super.doFinal(request);
        updateTransactionModel();
    }

    protected void updateTransactionModel() {
        if (resultModel instanceof SearchResultTransactionsModel) {
            SearchResultTransactionsModel resultModel = (SearchResultTransactionsModel) this.resultModel;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SearchDataComputationTrixLoaderFunction result = (SearchDataComputationTrixLoaderFunction) super.clone();
        return result;
    }

    @Override
    public Serializable getFunctionSerialiaze() throws Exception {
        // A user search is not serialized and yields null; every other case serializes this
        // function itself.
        if (dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().isUserSearch()) {
            return null;
        }
        return this;
    }

    @Override
    public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {
    }

    @Override
    public void mergeFunction(SearchDataComputationFunction func) throws Exception {
        super.mergeFunction(func);
    }

    @Override
    public boolean isMergeFunction() {
        return true;
    }

    @Override
    public boolean isMultiSourcesMergeFunction() {
        return false;
    }

    @Override
    public boolean isHandleOverTime() {
        return true;
    }

    /**
     * unitCount starts at -1, so the first block always runs and sets unitCount to 1. Example: no
     * result step and a 3-hour range gives diff 10,800,000 ms, which is above one hour but not
     * above one day, so the step becomes 3,600,000 ms. A 30-minute result step makes diff equal 30
     * minutes, so the step becomes 5 minutes.
     */
    protected void updateRepositoryPolicy() {
        TransactionRepositoryPolicy policy = new TransactionRepositoryPolicy();
        long startTime = dataResult == null ? -1 : dataResult.getResultStartTime();
        long endTime = dataResult == null ? -1 : dataResult.getResultEndTime();
        long stepUnit = dataResult == null ? -1 : dataResult.getResultStep();
        long unitCount = -1;

        long step = -1;

        if (stepUnit <= 0 || unitCount <= 0) {
            long diff = (endTime - startTime);
            if (stepUnit > 0) {
                diff = stepUnit;
            }
            unitCount = 1;
            // A non-positive diff leaves stepUnit as read from the data result, which is -1 when
            // there is none.
            if (diff <= 0) {
            } else if (diff > Duration.ofDays(1).toMillis()) {// day
                stepUnit = Duration.ofDays(1).toMillis();
            } else if (diff > Duration.ofHours(1).toMillis()) {// hour
                stepUnit = Duration.ofHours(1).toMillis();
            } else {// 5 minutes
                stepUnit = Duration.ofMinutes(5).toMillis();
            }
        }

        startTime = dataResult == null ? -1 : dataResult.getResultStartTime();

        // stepUnit can still be -2 only when the result step was -2 and the range was not
        // positive; then the raw result step is used.
        if (stepUnit == -2L) {
            step = dataResult == null ? -1 : dataResult.getResultStep();
        } else if (stepUnit > 0 && unitCount > 0) {
            step = stepUnit * unitCount;
        } else if (stepUnit > 0) {
            step = stepUnit;
        } else {// 5 minutes
            step = Duration.ofMinutes(5).toMillis();
        }

        policy.setStartTime(startTime);
        // The end time is the raw result end, or -1 without a data result.
        policy.setEndTime(endTime);
        policy.setStep(step);

        reposirtoryWrapper.setPolicy(policy);

    }

    protected void initTransactionModel() {
        SearchResultTransactionsModel transactionModel = new SearchResultComplexEventsModel(complexEventInfo);
        transactionModel.setDataResult(dataResult);

        // The single node is both key and name PARADIGM_ID, is marked as the start node, and
        // replaces the info's node list.
        TransactionNodeInfo node = new TransactionNodeInfo();
        node.setKey(ComplexEventRepositoryWrapper.PARADIGM_ID);
        node.setName(ComplexEventRepositoryWrapper.PARADIGM_ID);
        node.setStart(true);
        TransactionNodeInfo[] nodes = { node };
        if (complexEventInfo != null) {
            complexEventInfo.setNodes(nodes);
        } else {
            // With null info the model is built anyway unless sanity exceptions are enabled.
            if (ComplexEventUtil.THROW_SANITY_EXCEPTIONS) {
                throw new ComplexEventException("trix info was null");
            }
        }
        resultModel = transactionModel;

        if (resultModel != null) {
            resultModel.setCpuLimit(getCpuLimit());
        }

        // Both bounds are kept only if a data result exists and its request is absent or has a
        // start time other than -1; the end bound also depends on the request's start time.
        startResultTime = (dataResult != null && (dataResult.getRequest() == null || dataResult.getRequest().getStartTime() != -1)) ? dataResult.getResultStartTime() : -1;
        endResultTime = (dataResult != null && (dataResult.getRequest() == null || dataResult.getRequest().getStartTime() != -1)) ? dataResult.getResultEndTime() : -1;

        ((SearchResultTransactionsModel) resultModel).setTransactionInfo(reposirtoryWrapper.getTrixInfo());
    }

    @Override
    public Serializable getMergeCacheSer() throws Exception {
        return super.getMergeCacheSer();
    }

    /**
     * @return the complexEventInfo
     */
    public ComplexEventInfo getComplexEventInfo() {
        return complexEventInfo;
    }

    @Override
    public boolean isAllowToSplitPerLog() {
        return false;
    }

    @Override
    public void dispose() {
        // Only a parent instance releases the shared repository wrapper.
        if (isParent) {
            if (reposirtoryWrapper != null) {
                reposirtoryWrapper.dispose();
            }
        }
    }

    @Override
    public void resetFunctionSerialiaze() {
        if (reposirtoryWrapper != null) {
            // The repository is cleared only once it has been initialized.
            if (reposirtoryWrapper.isInitializedRepository()) {
                reposirtoryWrapper.clearRepository();
            }
        }

    }

}
