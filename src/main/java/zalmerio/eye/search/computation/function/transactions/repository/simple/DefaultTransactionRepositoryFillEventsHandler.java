package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.transactions.SearchDataComputationTransactionLastRef;
import zalmerio.eye.search.computation.function.transactions.repository.TransactionRepositoryPolicy;
import zalmerio.eye.util.StringUtil;

/**
 * Loads transaction segments from a repository and adds their wrappers to it, choosing per segment
 * whether to skip it, reuse its wrappers, read it fully or read it in basic form only. Defaults
 * come from configuration properties.
 */
public class DefaultTransactionRepositoryFillEventsHandler implements TransactionRepositoryFillEventsHandler {

    protected Logger log = Logger.getLogger(getClass());
    protected boolean prinMemory = false;
    protected boolean printLog = false;
    protected long minCloseSegmentsStartTime = -1;
    protected long minCloseSegmentsAccessTime = -1;
    protected boolean addAll = false;
    protected boolean overrideExistingTransaction = false;
    protected boolean updateDataSourceBasicOnly = false;
    protected boolean allowReadBasicOnlyPerSegment = false;
    protected boolean updateTransactionsBasicOnly = false;
    protected boolean updateCloseTransactionsBasicOnly = false;
    /**
     * Percentage from 0 to 100 of closed transactions at which a segment is read in basic form; a
     * negative value turns the percentage test off.
     */
    protected double updateTransactionsBasicOnlyPercent = 80;
    protected SearchDataComputationTransactionLastRef lastRef = null;

    public DefaultTransactionRepositoryFillEventsHandler() {
        initDefaults();
    }

    /**
     * Each setting falls back to the current field value when its property is absent, so a
     * subclass can preset fields before this runs.
     */
    protected void initDefaults() {
        minCloseSegmentsStartTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.search.transaction.repository.fill.minCloseSegmentsStartTime", minCloseSegmentsStartTime);
        minCloseSegmentsAccessTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.search.transaction.repository.fill.minCloseSegmentsAccessTime", minCloseSegmentsAccessTime);
        addAll = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.transaction.repository.fill.addAll", addAll);
        overrideExistingTransaction = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.transaction.repository.fill.overrideExistingTransaction", overrideExistingTransaction);
        updateDataSourceBasicOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.transaction.repository.fill.closeTransactions.updateDataSourceBasicOnly", updateDataSourceBasicOnly);
        updateTransactionsBasicOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.transaction.repository.fill.closeTransactions.updateTransactionsBasicOnly", updateTransactionsBasicOnly);
        updateCloseTransactionsBasicOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.transaction.repository.fill.closeTransactions.updateCloseTransactionsBasicOnly", updateCloseTransactionsBasicOnly);
        allowReadBasicOnlyPerSegment = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.transaction.repository.fill.closeTransactions.allowReadBasicOnlyPerSegment", allowReadBasicOnlyPerSegment);
        updateTransactionsBasicOnlyPercent = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.computation.search.transaction.repository.fill.closeTransactions.updateTransactionsBasicOnlyPercent", updateTransactionsBasicOnlyPercent);
        prinMemory = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.transaction.repository.fill.printMemory", prinMemory);
        printLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.transaction.repository.fill.printLog", printLog);
    }

    public long getMinCloseSegmentsStartTime() {
        return minCloseSegmentsStartTime;
    }

    public void setMinCloseSegmentsStartTime(long minCloseSegmentsStartTime) {
        this.minCloseSegmentsStartTime = minCloseSegmentsStartTime;
    }

    public long getMinCloseSegmentsAccessTime() {
        return minCloseSegmentsAccessTime;
    }

    public void setMinCloseSegmentsAccessTime(long minCloseSegmentsAccessTime) {
        this.minCloseSegmentsAccessTime = minCloseSegmentsAccessTime;
    }

    public boolean isAddAll() {
        return addAll;
    }

    public void setAddAll(boolean addAll) {
        this.addAll = addAll;
    }

    public boolean isUpdateTransactionsBasicOnly() {
        return updateTransactionsBasicOnly;
    }

    public void setUpdateTransactionsBasicOnly(boolean updateTransactionsBasicOnly) {
        this.updateTransactionsBasicOnly = updateTransactionsBasicOnly;
    }

    public boolean isUpdateCloseTransactionsBasicOnly() {
        return updateCloseTransactionsBasicOnly;
    }

    public void setUpdateCloseTransactionsBasicOnly(boolean updateCloseTransactionsBasicOnly) {
        this.updateCloseTransactionsBasicOnly = updateCloseTransactionsBasicOnly;
    }

    public double getUpdateTransactionsBasicOnlyPercent() {
        return updateTransactionsBasicOnlyPercent;
    }

    public void setUpdateTransactionsBasicOnlyPercent(double updateTransactionsBasicOnlyPercent) {
        this.updateTransactionsBasicOnlyPercent = updateTransactionsBasicOnlyPercent;
    }

    /**
     * Hook for subclasses to decide overriding per repository or request; by default it uses the
     * configured flag.
     */
    protected boolean overrideExistingTransaction(SimpleTransactionRepository repository, SimpleTransactionsRepositoryReadRequest request) {
        return isOverrideExistingTransaction();
    }

    public boolean isOverrideExistingTransaction() {
        return overrideExistingTransaction;
    }

    public void setOverrideExistingTransaction(boolean overrideExistingTransaction) {
        this.overrideExistingTransaction = overrideExistingTransaction;
    }

    public boolean isUpdateDataSourceBasicOnly() {
        return updateDataSourceBasicOnly;
    }

    public void setUpdateDataSourceBasicOnly(boolean updateDataSourceBasicOnly) {
        this.updateDataSourceBasicOnly = updateDataSourceBasicOnly;
    }

    public boolean isPrinMemory() {
        return prinMemory;
    }

    public void setPrinMemory(boolean prinMemory) {
        this.prinMemory = prinMemory;
    }

    public boolean isAllowReadBasicOnlyPerSegment() {
        return allowReadBasicOnlyPerSegment;
    }

    public void setAllowReadBasicOnlyPerSegment(boolean allowReadBasicOnlyPerSegment) {
        this.allowReadBasicOnlyPerSegment = allowReadBasicOnlyPerSegment;
    }

    public SearchDataComputationTransactionLastRef getLastRef() {
        return lastRef;
    }

    public void setLastRef(SearchDataComputationTransactionLastRef lastRef) {
        this.lastRef = lastRef;
    }

    protected AddTransactionRepositoryWrapperPolicy createAddTransactionRepositoryWrapperPolicy(SimpleTransactionRepository repository, SimpleTransactionsRepositoryReadRequest request) {
        return new AddTransactionRepositoryWrapperPolicy().setOverrideExistsTransaction(overrideExistingTransaction(repository, request));
    }

    protected ReadTransactionRepositoryPolicy createReadTransactionPolicyPerSegmnet() {
        ReadTransactionRepositoryPolicy result = new ReadTransactionRepositoryPolicy();
        result.setBasicTransactionOnly(isUpdateTransactionsBasicOnly());
        result.setBasicCloseTransactionOnly(isUpdateCloseTransactionsBasicOnly());
        result.setBasicDataSourceOnly(isUpdateDataSourceBasicOnly());
        return result;
    }

    /**
     * Hook for subclasses; when it returns false, only the transaction id counter is seeded and no
     * segment is loaded.
     */
    protected boolean shouldUpdateRepository(SimpleTransactionRepository repository, SimpleTransactionsRepositoryReadRequest request) {
        return true;
    }

    @Override
    public void fillTransactionsInRepository(SimpleTransactionRepository repository, SimpleTransactionsRepositoryReadRequest request) throws Exception {
        // Evaluated before updateRequest changes the request, so subclasses see the request as
        // passed in.
        boolean shouldUpdateRepository = shouldUpdateRepository(repository, request);
        updateRequest(request);
        if (prinMemory)
            System.out.println("fillTransactionsInRepository " + repository.getCacheBaseDirectory() + "  start reading memory = " + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (double) (1024 * 1024 * 1024)));
        SimpleTransactionsRepositoryReadResponse response = repository.readTransactions(request);
        List<SimpleTransactionsSegment> list = response.getSegmentsList();
        // Copied so the repository holds its own list, independent of the one the response
        // returned.
        ArrayList<SimpleTransactionsSegment> segmentsList = new ArrayList<SimpleTransactionsSegment>(list);
        repository.updateSegmentsList(segmentsList);
        TransactionRepositoryPolicy policy = repository.getPolicy();
        if (prinMemory)
            System.out.println("fillTransactionsInRepository " + repository.getCacheBaseDirectory() + "  end reading memory = " + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (double) (1024 * 1024 * 1024)));
        // Reference times start at now and move back to the last segment's end time or
        // modification time, but never forward past now.
        long lastEventTime = System.currentTimeMillis();
        long lastAccessTime = lastEventTime;
        long transactionCountId = 0;
        if (!segmentsList.isEmpty()) {
            SimpleTransactionsSegment lastSegment = segmentsList.get(segmentsList.size() - 1);
            String lastId = lastSegment.getLastNodeId();
            if (StringUtil.isNotEmpty(lastId)) {
                try {
                    // A last node id that is not numeric leaves the counter at 0.
                    transactionCountId = Long.parseLong(lastId);
                } catch (Exception ex) {
                }
            }
            long toTime = lastSegment.getToTime();
            if (toTime > 0 && toTime < lastEventTime) lastEventTime = toTime;
            long lastModified = lastSegment.getLastModified();
            if (lastModified > 0 && lastModified < lastAccessTime) lastAccessTime = lastModified;
        }
        // Seeds the id counter only when it is unset, so existing ids keep counting from the last
        // stored segment.
        if (repository.getTranIdCount() <= 0) repository.setTranIdCount(transactionCountId);
        if (!shouldUpdateRepository) return;
        // Windows are measured back from the reference time; for example a last event time of
        // 10000 with minCloseSegmentsStartTime 3000 gives 7000, and closed segments starting at or
        // after 7000 are reloaded.
        long minCloseStartTime = minCloseSegmentsStartTime == -1 ? -1 : lastEventTime - minCloseSegmentsStartTime;
        long minCloseAccessTime = minCloseSegmentsAccessTime == -1 ? -1 : lastAccessTime - minCloseSegmentsAccessTime;
        int startSegment = 0;
        // Walks segments from newest to oldest, adding up counts until a limit is reached;
        // segments before that index are not loaded. Segments that end before the policy start
        // time are not counted.
        if (request.getMaxTransactionsCount() > 0 || request.getMaxObjectsCount() > 0) {
            int maxTransactionsCount = 0;
            int maxObjectsCount = 0;
            for (int i = segmentsList.size(); --i >= startSegment; ) {
                SimpleTransactionsSegment segment = segmentsList.get(i);
                if (policy != null && policy.getStartTime() > 0 && segment.getToTime() < policy.getStartTime())
                    continue;
                maxTransactionsCount += segment.getTransactionsCount();
                // The transactions limit is checked before objects are added, so the segment that
                // reaches a limit is itself loaded.
                if (request.getMaxTransactionsCount() > 0 && maxTransactionsCount >= request.getMaxTransactionsCount()) {
                    startSegment = i;
                    break;
                }
                maxObjectsCount += segment.getObjectsCount();
                if (request.getMaxObjectsCount() > 0 && maxObjectsCount >= request.getMaxObjectsCount()) {
                    startSegment = i;
                    break;
                }
            }

        }
        AddTransactionRepositoryWrapperPolicy addTransactionWrapperRequest = createAddTransactionRepositoryWrapperPolicy(repository, request);
        ReadTransactionRepositoryPolicy readTransactionPolicyPerSegmnet = createReadTransactionPolicyPerSegmnet();
        for (int i = 0; i < segmentsList.size(); i++) {
            SimpleTransactionsSegment segment = segmentsList.get(i);
            // Deleted segments drop their wrappers even when they fall inside the loaded range.
            if (isDeletedSegment(repository, request, segment)) {
                segment.setDeleted();
                segment.setTransactionsWrapper(null);
            } else if (i >= startSegment) {
                SimpleTransactionWrapper[] wrappers = segment == null || segment.getTransactionsWrapper() == null ? null : segment.getTransactionsWrapper().getWrappersArr();
                // Wrappers already in memory are reused; otherwise closed segments are read only
                // when addAll is set or they fall inside a recent start or access window.
                if (wrappers == null) {
                    boolean isSegmentFullClose = segment.isAllSegmentTransactionsClose();
                    boolean updateSegment = !isSegmentFullClose || addAll;
                    if (!updateSegment && (minCloseSegmentsStartTime > 0 || minCloseSegmentsAccessTime > 0)) {
                        if (minCloseStartTime > 0 && segment.getFromTime() >= minCloseStartTime) updateSegment = true;
                        if (!updateSegment && minCloseAccessTime > 0 && segment.getLastModified() >= minCloseAccessTime)
                            updateSegment = true;
                    }
                    if (updateSegment) {
                        ReadTransactionRepositoryPolicy readPolicy = readTransactionPolicyPerSegmnet;
                        // The shared policy is cloned before it is changed, so the basic-only
                        // setting for one segment does not carry over to later segments.
                        if (!readPolicy.isBasicTransactionOnly() && isReadBasicOnly(segment)) {
                            readPolicy = readPolicy.clone();
                            readPolicy.setBasicTransactionOnly(true);
                        }
                        SimpleSegementTransactionsWrapper simpleSegementTransactionsWrapper = repository.readTransactionsWrappersPerSegment(segment, readPolicy);
                        if (simpleSegementTransactionsWrapper != null) {
                            wrappers = simpleSegementTransactionsWrapper.getWrappersArr();
                            if (prinMemory)
                                System.out.println("fillTransactionsInRepository " + repository.getCacheBaseDirectory() + "  load segment" + i + " = " +
                                        ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (double) (1024 * 1024 * 1024)) + " , wrappers = " + (wrappers == null ? "" : wrappers.length));
                        }
                    }
                }
                if (wrappers != null) {
                    for (SimpleTransactionWrapper wrapper : wrappers) {
                        addTransactionWrapperToRepository(repository, addTransactionWrapperRequest, wrapper);
                    }
                    // Object counts are updated only for segments whose wrappers were added.
                    repository.updateObjectCount(segment);
                }
                if (prinMemory)
                    System.out.println("fillTransactionsInRepository " + repository.getCacheBaseDirectory() + "  after segment" + i + " = " +
                            ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (double) (1024 * 1024 * 1024)) + " , wrappers = " + (wrappers == null ? "" : wrappers.length));
            }
        }
        if (prinMemory)
            System.out.println("fillTransactionsInRepository " + repository.getCacheBaseDirectory() + " complete updating repository memory = " + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (double) (1024 * 1024 * 1024)));
    }

    /**
     * A segment qualifies when per-segment basic reads are allowed and either all its transactions
     * are closed or its closed share reaches the percentage; for example 8 closed of 10 gives 80,
     * which meets the default 80. A segment with no transactions qualifies only when it reports
     * all transactions closed.
     */
    protected boolean isReadBasicOnly(SimpleTransactionsSegment segment) {
        if (!isAllowReadBasicOnlyPerSegment()) return false;
        boolean result = false;
        if (segment.isAllSegmentTransactionsClose()) {
            result = true;
        } else if (updateTransactionsBasicOnlyPercent >= 0) {
            int transactionsCloseCount = segment.getTransactionsCloseCount();
            int transactionsCount = segment.getTransactionsCount();
            if (transactionsCount > 0) {
                double d = transactionsCloseCount * 100.0 / (double) transactionsCount;
                if (d >= updateTransactionsBasicOnlyPercent) {
                    return true;
                }
            }
        }
        return result;
    }

    protected void addTransactionWrapperToRepository(SimpleTransactionRepository repository, AddTransactionRepositoryWrapperPolicy addTransactionWrapperRequest, SimpleTransactionWrapper wrapper) {
        repository.addTransactionWrapper(wrapper, addTransactionWrapperRequest);
        if (printLog) {
            // Logged at error level, so the output appears even when lower log levels are off.
            log.error("fill - add cep to repository " + wrapper.getTranEvent() + ", state = " + wrapper.getTranEvent().getState());
        }
    }


    /**
     * A segment counts as deleted when it ends before the policy start time, or when its numeric
     * last node id is below the last reference id. Ids that cannot be parsed become -1, and then
     * the reference check never deletes.
     */
    protected boolean isDeletedSegment(SimpleTransactionRepository repository, SimpleTransactionsRepositoryReadRequest request, SimpleTransactionsSegment segment) {
        TransactionRepositoryPolicy policy = repository.getPolicy();
        if (policy != null && policy.getStartTime() > 0 && segment.getToTime() < policy.getStartTime()) {
            return true;
        }
        if (lastRef != null) {
            long segLastId = StringUtil.parseLong(segment.getLastNodeId(), -1);
            long lastRefId = StringUtil.parseLong(lastRef.getTransactionId(), -1);
            if (lastRefId > 0 && segLastId >= 0 && lastRefId > segLastId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Values are read from configuration on every call; a negative value leaves the request as it
     * was, and 0 is applied.
     */
    protected void updateRequest(SimpleTransactionsRepositoryReadRequest request) {
        int maxReadSegments = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.transaction.repository.fill.maxReadSegments", -1);
        if (maxReadSegments >= 0) request.setMaxSegments(maxReadSegments);
        int segmentsLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.transaction.repository.fill.segmentsLimit", -1);
        if (segmentsLimit >= 0) request.setSegmentsLimit(segmentsLimit);
    }

}
