/*
 * Reads one log's stored shredder data from a global consumer repository, one segment at a time,
 * and merges each stored block's results into per-repository data models through query handlers.
 * After `init` loads the log's flow info, each `read` call does the following in order. It builds
 * one handler per data repository key from the flow tree and finds the usable last ref of the
 * newest segment. It then walks the segments, filtering and trimming each segment's consumer refs
 * against the query, and passes every block's results to every handler's merge. Reading can stop
 * early when merging runs past a time budget, and then the cut point becomes the last ref. Every
 * handler is finally merged once more with only that last ref, and the merged models collect in
 * the shared `shredderDataResults` object.
 */
package zalmerio.eye.shredder.impl.repository;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.consumers.DataConsumerRef;
import zalmerio.eye.data.consumers.DataConsumerRefId;
import zalmerio.eye.data.consumers.SegmentsDataConsumerRef;
import zalmerio.eye.data.consumers.exceptions.DataConsumerException;
import zalmerio.eye.data.consumers.repository.DataConsumerRepository;
import zalmerio.eye.data.log.store.StoreDataSourceComparator;
import zalmerio.eye.data.source.DataReference;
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
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerInitRequest;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerMergeRequest;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerMergeResponse;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModelReadingInfo;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModelReadingInfoState;
import zalmerio.eye.shredder.impl.readers.ShredderReaderHelper;
import zalmerio.eye.util.StringUtil;

/**
 * Some state lives across reads and some is reset each time. `handlersMap`, `handlerInitRequest`,
 * `dataFilter`, `lastRef` and `outOfRangeRef` persist between calls. `query`, `timeLimitRef` and
 * the cached newest-segment repository are reset around each read. Handlers are only ever added to
 * the map, so a handler created by an earlier read still takes part in later merges.
 */
public class LogShredderRepositoryReader {
    /**
     * log
     */
    protected Logger log = Logger.getLogger(getClass());
    /**
     * handlerInitRequest
     */
    protected ShredderQueryInfoHandlerInitRequest handlerInitRequest = null;
    /**
     * results
     */
    protected ShredderDataResults shredderDataResults = new ShredderDataResults();
    /**
     * repository dir
     */
    protected File repositoryDir = null;
    /**
     * last wrapper
     */
    protected LogShredderRepositoryResultWrapper lastWrapper = null;
    /**
     * globalRepository
     */
    protected DataConsumerRepository globalRepository = null;
    /**
     * last segment repository info
     */
    protected LogShredderRepositoryInfo lastShredderSegmentRepositoryInfo = null;
    /**
     * logFlowInfo
     */
    protected ShredderQueryFlowInfo logFlowInfo = null;
    /**
     * handlers map
     */
    protected Map<String, ShredderQueryInfoHandler> handlersMap = new HashMap<String, ShredderQueryInfoHandler>();
    /**
     * handlers to inner handlers map
     */
    protected Map<String, List<String>> handlersToInnerHandlersMap = null;
    /**
     * last ref
     */
    protected LogShredderDataConsumerRef lastRef = null;
    /**
     * time limit ref
     */
    protected LogShredderDataConsumerRef timeLimitRef = null;
    /**
     * inner readers
     */
    protected LogShredderRepositoryReader[] innerReaders = null;
    /**
     * query
     */
    protected LogShredderReaderQuery query = null;
    /**
     * dataFilter
     */
    protected LogShredderRepoisotryDataFilter dataFilter = null;

    /**
     * outOfRangeRef
     */
    protected boolean outOfRangeRef = false;

    /**
     * totalTime
     */
    protected long totalTime = 0;

    /**
     * init
     */
    public void init(ShredderQueryInfoHandlerInitRequest handlerInitRequest) throws DataConsumerException {
        // A null request leaves the reader unconfigured, and `read` then does nothing because
        // `globalRepository` and `logFlowInfo` stay null.
        if (handlerInitRequest != null) {
            this.handlerInitRequest = handlerInitRequest;

            // init globalRepository
            this.globalRepository = handlerInitRequest.getGlobalRepository();
            // The flow info is looked up only when both a global repository and a log id are
            // present. It comes from the shredder manager's configuration repository, and without
            // it `read` skips all work.
            if (this.globalRepository != null && handlerInitRequest.getLogId() != null) {
                ShredderConfigurationManager configurationManager = ShredderManager.getInstance().getConfigurationManager();
                ShredderConfgurationRepository confgurationRepository = configurationManager.getConfgurationRepository();
                if (confgurationRepository != null) {
                    this.logFlowInfo = confgurationRepository.getLogFlowInfo(handlerInitRequest.getLogId());
                }
            }
        }
    }

    /**
     * read
     */
    public void readAll() throws Exception {
        // Passes a null query. Handlers are prepared for every repository key in the flow tree,
        // `isAcceptMeta` accepts everything, and a segment holding a single meta is read in full.
        read(null);
    }

    /**
     * read
     */
    public void read(LogShredderReaderQuery query) throws Exception {
        // Both the global repository and the flow info set by `init` are required. The try/finally
        // makes `postRead` and the release of the cached segment repository happen even when
        // reading throws.
        if (this.globalRepository != null && this.logFlowInfo != null) {
            try {
                // preRead
                preRead(query);

                // get last segment ref
                LogShredderDataConsumerRef lastRepositoryRef = createLastRepositoryRef();

                // A query that only wants positions reads no data. `lastRef` becomes the newest
                // segment's usable ref, when one is found, and the handlers are merged with it at
                // the end of the try block.
                if (query != null && query.isIgnoreReadingData()) {
                    if (lastRepositoryRef != null) {
                        updateLastRepositoryRef(lastRepositoryRef);
                    }
                } else {
                    SegmentsDataConsumerRef allSegments = this.globalRepository.getAllSegments(query);
                    // With `verifyPreviousData` set and no refs filter, the segments are kept only
                    // when the time filter has a positive min time and the newest consumer ref
                    // starts before it. For example, a min time of 1000 with a newest ref starting
                    // at 900 keeps the segments, but a start of 1100 drops them. Dropped segments
                    // make the branch below clear `lastRepositoryRef`.
                    if (allSegments != null && query != null && query.isVerifyPreviousData() && query.getRefsFilter() == null) {

                        // check first max time is not good than first min time
                        SegmentsDataConsumerRef tmpSegments = allSegments;
                        allSegments = null;

                        if (query.getTimeFilter() != null) {
                            long minTime = query.getTimeFilter().getMinTime();
                            if (minTime > 0) {
                                DataConsumerRef lastDataConsumerRef = globalRepository.getLastDataConsumerRef();
                                if (lastDataConsumerRef != null && lastDataConsumerRef.getMinTime() < minTime) {
                                    allSegments = tmpSegments;
                                }
                            }
                        }
                    }

                    if (allSegments != null) {
                        List<DataConsumerRef> segmentsRefs = allSegments.getSegmentsRefs();
                        if (segmentsRefs != null && !segmentsRefs.isEmpty()) {
                            for (DataConsumerRef segmentsRef : segmentsRefs) {
                                // `readSegment` returns false only for a non-null query with
                                // `verifyPreviousData` set, so the check below never sees a null
                                // query. False means the segment's first block starts after the
                                // query's min ref. The repository ref is then cleared and the walk
                                // stops, so the final merge relies on any `lastRef` already
                                // recorded.
                                if (!readSegment(query, segmentsRef.getSegmentId())) {
                                    if (query.isVerifyPreviousData()) {
                                        // set last ref to null, for full reading refs
                                        lastRepositoryRef = null;
                                        break;
                                    }
                                }
                            }
                        } else if (lastRepositoryRef != null) {
                            // When there are no segment refs to read, the newest segment's ref
                            // still becomes `lastRef`, so the final merge has a position to
                            // report.
                            updateLastRepositoryRef(lastRepositoryRef);
                        }
                    } else if (query != null && query.isVerifyPreviousData()) {
                        // set last ref to null, for full reading refs
                        lastRepositoryRef = null;
                    }
                }

                // Picks the time-limit ref first, then `lastRef`, then this repository ref, and
                // merges the chosen one into every handler. Because `lastRef` is not cleared
                // between reads, a ref from an earlier read can win over the repository ref.
                updateLastWithRepositoryRef(lastRepositoryRef);

            } finally {
                // postRead
                postRead();

                // set other references to null - free memory
                lastShredderSegmentRepositoryInfo = null;
            }
        }
    }

    /**
     * updateLastRepositoryRef
     */
    protected void updateLastRepositoryRef() throws Exception {
        // Records the newest segment's usable last ref as `lastRef`. When none is found, the
        // current `lastRef` is left untouched.
        LogShredderDataConsumerRef lastRef = createLastRepositoryRef();
        if (lastRef != null) {
            updateLastRepositoryRef(lastRef);
        }
    }

    /**
     * createLastRepositoryRef
     */
    protected LogShredderDataConsumerRef createLastRepositoryRef() throws Exception {
        // Opens the newest segment's repository and takes the last entry of its last wrapper's
        // consumer ref list, stepping back when needed. It returns null when any of these is
        // missing: the global repository, a last consumer ref, the segment directory, a last
        // wrapper, or a non-empty consumer ref list.
        if (globalRepository != null) {
            DataConsumerRef lastDataConsumerRef = this.globalRepository.getLastDataConsumerRef();
            if (lastDataConsumerRef != null) {
                File dir = this.globalRepository.getSegmentDirectory(lastDataConsumerRef.getSegmentId());
                if (dir.exists()) {
                    // init last repository
                    LogShredderRepository repository = new LogShredderRepository();
                    // The segment directory is set on a clone of the shared init request, not on
                    // the shared request itself.
                    ShredderQueryInfoHandlerInitRequest req = handlerInitRequest.clone();
                    req.setRepositoryPath(dir);
                    repository.init(req);
                    // Cached together with its segment id, so `readSegment` reuses this repository
                    // instead of initializing the newest segment a second time. `read` drops the
                    // cache in its finally block.
                    this.lastShredderSegmentRepositoryInfo = new LogShredderRepositoryInfo(repository,
                            lastDataConsumerRef.getSegmentId());

                    String lastRefKey = lastDataConsumerRef.getLastDataRefKey();

                    LogShredderRepositoryResultWrapper lastWrapper = repository.getLastWrapper();
                    if (lastWrapper != null) {
                        ArrayList<LogShredderDataConsumerRef> consumerRefList = lastWrapper.getConsumerRefList();
                        if (consumerRefList != null && !consumerRefList.isEmpty()) {
                            LogShredderDataConsumerRef logShredderDataConsumerRef = consumerRefList.get(consumerRefList
                                    .size() - 1);
                            // The backward walk runs only when both the candidate and the segment
                            // have a non-empty last data ref key. Otherwise the list's last entry
                            // is returned unchanged.
                            if (logShredderDataConsumerRef != null && logShredderDataConsumerRef.getRef() != null
                                    && StringUtil.isNotEmpty(logShredderDataConsumerRef.getRef().getLastDataRefKey())
                                    && StringUtil.isNotEmpty(lastRefKey)) {
                                // walk back from the last ref while its last data ref key is after the segment's
                                // last data ref key
                                String lastDataRefKey = logShredderDataConsumerRef.getRef().getLastDataRefKey();
                                // A positive result means the candidate ends after the segment's
                                // recorded last key. The loop then steps toward the start of the
                                // list, beginning at the second-to-last entry.
                                int compare = compareRefs(lastDataRefKey, lastRefKey);

                                int index = consumerRefList.size() - 2; // -2 because begin with last
                                int count = 0;

                                while (compare > 0 && index >= 0) {
                                    count++;
                                    LogShredderDataConsumerRef tmpRef = consumerRefList.get(index);
                                    index--;

                                    // An entry without a ref or without a last key stops the walk,
                                    // and the best candidate found so far is kept.
                                    if (tmpRef == null || tmpRef.getRef() == null
                                            || !StringUtils.isNotEmpty(tmpRef.getRef().getLastDataRefKey())) {
                                        // error
                                        break;
                                    }

                                    compare = compareRefs(tmpRef.getRef().getLastDataRefKey(), lastRefKey);
                                    // The result is the earliest entry in the trailing run that is
                                    // not before the segment's key. For keys k1..k4 and a segment
                                    // key equal to k2, k3 replaces k4, then k2 replaces k3 with
                                    // compare 0, and the loop ends. If the segment key falls
                                    // between k2 and k3, k3 is kept and k2 (compare below 0) ends
                                    // the walk.
                                    if (compare >= 0) {
                                        if (doPrint()) {
                                            System.out.println(new Date() + " - " + this + " createLastRepositoryRef change last segment ref on index " + count + " of ref "
                                                    + logShredderDataConsumerRef
                                                    + " with array index "
                                                    + index + " and ref " + tmpRef + " with summary " + getSummary());
                                        }
                                        logShredderDataConsumerRef = tmpRef;
                                    }
                                }
                            }

                            // This can be null when the list's last slot holds null.
                            return logShredderDataConsumerRef;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * updateLastRepositoryRef
     */
    protected void updateLastRepositoryRef(LogShredderDataConsumerRef ref) throws Exception {
        if (doPrint()) {
            System.out.println(new Date() + " - " + this + " update last repository ref " + ref + " for " + this + " with summary " + getSummary());
        }
        // Overwrites `lastRef` without comparing it to the current value, so the most recent call
        // always wins.
        this.lastRef = ref;
    }

    /**
     * preRead
     */
    protected void preRead(LogShredderReaderQuery query) {
        // Every filtering method reads the query from this field rather than from a parameter.
        // `postRead` clears it, and the time-limit cut from a previous read is discarded here.
        this.query = query;
        this.timeLimitRef = null;

        // Handlers must exist before any segment is read, because `readShredderDataResults` merges
        // into every entry of `handlersMap`.
        prepareAllHandlers();
    }

    /**
     * postRead
     */
    protected void postRead() {
        // mark completed models as stopped when reading was cut by the time limit
        if (shredderDataResults != null) {
            // This applies only when `readSegment` stopped on its time budget. Models that report
            // full completion are switched to STOPPED, so their state reflects that the later
            // blocks were not merged.
            if (this.timeLimitRef != null) {
                Map<String, ShredderDataModel> dataModelsResults = shredderDataResults.getDataModelsResults();
                if (dataModelsResults != null) {
                    for (ShredderDataModel value : dataModelsResults.values()) {
                        ShredderDataModelReadingInfo info = value.getOrCreateReadingInfo();
                        if (info.isFullCompleted()) {
                            info.setState(ShredderDataModelReadingInfoState.STOPPED);
                        }
                    }
                }
            }
        }

        // set query to null, for clean memory
        this.query = null;
    }

    /**
     * prepareAllHandlers
     */
    protected void prepareAllHandlers() {
        // The query's repository paths restrict which data repository keys get handlers. A null
        // list means every key in the flow tree, and an empty list selects none.
        if (logFlowInfo != null) {
            Set<String> handlersSet = null;
            List<String> repositoriesPaths = query == null ? null : query.getRepositoriesPaths();
            if (repositoriesPaths != null) {
                handlersSet = new HashSet<String>();
                for (String repositoriesPath : repositoriesPaths) {
                    handlersSet.add(repositoriesPath);
                }
            }

            prepareAllHandlers(logFlowInfo, handlersSet);
        }
    }

    /**
     * prepareAllHandlers
     */
    protected void prepareAllHandlers(ShredderQueryFlowInfo info, Set<String> handlersSet) {
        // A depth-first walk over the flow tree, passing the same key set to every node.
        prepareHandler(info, handlersSet);
        List<ShredderQueryFlowInfo> nextQueryFlowInfoList = info.getNextQueryFlowInfoList();
        if (nextQueryFlowInfoList != null) {
            for (ShredderQueryFlowInfo nextInfo : nextQueryFlowInfoList) {
                prepareAllHandlers(nextInfo, handlersSet);
            }
        }
    }

    /**
     * prepareHandler
     */
    protected void prepareHandler(ShredderQueryFlowInfo info, Set<String> handlersSet) {
        ShredderQueryInfo currentQueryInfo = info.getCurrentQueryInfo();
        if (currentQueryInfo != null) {
            String dataRepositoryKey = currentQueryInfo.getDataRepositoryKey();
            // check if handler contain in chosen readers
            if (dataRepositoryKey != null && (handlersSet == null || handlersSet.contains(dataRepositoryKey))) {
                String runtimeKey = currentQueryInfo.getRuntimeKey();
                ShredderQueryInfoHandler shredderQueryInfoHandler = handlersMap.get(dataRepositoryKey);
                if (shredderQueryInfoHandler == null) {
                    shredderQueryInfoHandler = ShredderQueryInfoHandlerFactory
                            .createShredderQueryInfoHandler(currentQueryInfo);
                    if (shredderQueryInfoHandler == null) {
                        // When the factory yields no handler, this node also adds no data types to
                        // the filter.
                        return;
                    }
                    try {
                        // The shared init request is replaced by a clone that carries this query's
                        // time range and step, when a query is given, so later clones inherit them.
                        // If cloning fails, the handler gets the previous request with its earlier times.
                        handlerInitRequest = handlerInitRequest.clone();
                        if (query != null) {
                            handlerInitRequest.setMinTime(query.getMinTime());
                            handlerInitRequest.setMaxTime(query.getMaxTime());
                            handlerInitRequest.setStep(query.getStep());
                        }
                    } catch (CloneNotSupportedException e) {
                        // nop
                    }
                    shredderQueryInfoHandler.init(handlerInitRequest);

                    handlersMap.put(dataRepositoryKey, shredderQueryInfoHandler);
                }

                // add data types filter
                ShredderQueryInfo typeInfo = currentQueryInfo;
                // Walks the delegate chain and adds every non-empty repository type to the shared
                // filter that `readDataForMeta` receives. Types only accumulate across nodes and
                // reads.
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

    /**
     * readSegment
     */
    public boolean readSegment(LogShredderReaderQuery query, int segmentId) throws Exception {
        if (doPrint()) {
            System.out.println(new Date() + " - " + this + " read segment " + segmentId + " , " + "with reader " + getSummary());
        }

        // Returns true without reading anything when there is no global repository or the segment
        // directory is absent.
        if (globalRepository != null) {
            // create segment repository
            File dir = globalRepository.getSegmentDirectory(segmentId);
            if (dir.exists()) {
                // init last repository
                LogShredderRepository repository = new LogShredderRepository();
                // Reuses the repository opened by `createLastRepositoryRef` when this is the
                // newest segment. Any other segment gets a freshly initialized repository on a
                // clone of the init request.
                if (this.lastShredderSegmentRepositoryInfo != null
                        && this.lastShredderSegmentRepositoryInfo.getLastShredderSegmentId() == segmentId) {
                    repository = this.lastShredderSegmentRepositoryInfo.getLastShredderSegmentRepository();
                } else {
                    ShredderQueryInfoHandlerInitRequest req = handlerInitRequest.clone();
                    req.setRepositoryPath(dir);
                    repository.init(req);
                }

                // check last wrapper before load full segment meta struct
                LogShredderRepositoryResultWrapper lastWrapper = repository.getLastWrapper();

                // if query has refs, and segment last max ref is not good than my min ref. then it's in false way
                if (query != null && query.isVerifyPreviousData() && lastWrapper != null) {
                    // Applies only to verifying queries that carry a refs filter with a min ref.
                    // The check uses the segment's first block's start key, before any block data
                    // is loaded.
                    ArrayList<LogShredderDataConsumerRef> consumerRefList = lastWrapper.getConsumerRefList();
                    if (consumerRefList != null && !consumerRefList.isEmpty() && query.getRefsFilter() != null) {
                        String minRef = query.getRefsFilter().getMinRef();
                        if (minRef != null) {
                            LogShredderDataConsumerRef logShredderDataConsumerRef = consumerRefList.get(0);
                            if (logShredderDataConsumerRef.getRef() != null) {
                                String startDataRefKey = logShredderDataConsumerRef.getRef().getStartDataRefKey();
                                if (startDataRefKey != null) {
                                    DataReference df1 = DataReference.createInstanceFromKey(query.getMinRef());
                                    DataReference df2 = DataReference.createInstanceFromKey(startDataRefKey);

                                    int compare = StoreDataSourceComparator.DEFAULT_COMP.compare(df1, df2);
                                    // A negative result means the query's min ref lies before
                                    // where this segment begins. The segment is then skipped with
                                    // false, and `read` stops walking further segments.
                                    if (compare < 0) {
                                        // out of segment min ref, not need to read this segment
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }

                // `readTime` measures `readDataForMeta` and `updateResultsTime` measures the
                // handler merges. Only `updateResultsTime` counts toward the time budget.
                long readTime = 0;
                long updateResultsTime = 0;

                // get all metas
                ShredderDataResults lastResults = null;
                if (lastWrapper != null) {
                    // Optional reading-only mode, off by default. The finally block below calls
                    // the completion only when the start was called.
                    boolean startRepositoryWorking = Configuration
                            .getInstance()
                            .getPropertiesManager()
                            .getPropertyAsBoolean("shredder.reader.complex.repositoryReadingWorking.enabled",
                                    false);

                    try {
                        if (startRepositoryWorking) {
                            // begin reading-only work on the repository
                            repository.startReadingOnlyWorking();
                        }

                        Serializable ser = lastWrapper.getData();
                        List<LogShredderDataConsumerRef> consumerRefList = lastWrapper.getConsumerRefList();
                        // A multi-meta holds one meta item per stored block. Each item is paired
                        // by position with the wrapper's consumer refs, filtered, trimmed, then
                        // read and merged one block at a time.
                        if (ser instanceof SearcComputationSharedMultiMeta) {
                            SearcComputationSharedMultiMeta multiSer = (SearcComputationSharedMultiMeta) ser;
                            int size = multiSer.getSize();
                            Iterator iterator = multiSer.getMultiMetaIterator();

                            List<ConsumerMetaInfo> consumerRefsInfoList = new ArrayList<ConsumerMetaInfo>();
                            // The time budget, where -1 means none, and the minimum block count
                            // that must be merged before the budget may stop reading, taken from
                            // configuration and the query's read limitation.
                            long maxTimePerLog = readSegmentMaxTime();
                            int minBlocksRead = readSegmentMinBlocks();

                            addConsumerRefsInfoList(lastWrapper, consumerRefsInfoList, consumerRefList, iterator);

                            // optimize list for read limitations
                            consumerRefsInfoList = optimizeConsumerRefList(consumerRefsInfoList);
                            if (!consumerRefsInfoList.isEmpty()) {
                                int c = 0;
                                for (ConsumerMetaInfo consumerMetaInfo : consumerRefsInfoList) {

                                    long start = System.currentTimeMillis();
                                    // Each block is read on its own. `lastResults` ends holding
                                    // the final block read, and `updateLastWrapper` uses it after
                                    // the loop.
                                    lastResults = repository.readDataForMeta(dataFilter, consumerMetaInfo.iterSer);
                                    readTime += (System.currentTimeMillis() - start);

                                    start = System.currentTimeMillis();
                                    readShredderDataResults(lastResults, consumerMetaInfo.ref);
                                    updateResultsTime += (System.currentTimeMillis() - start);

                                    if (doPrint() && lastResults == null) {
                                        System.out.println(new Date() + " - " + this + " read segment " + "no last results for ref " + consumerMetaInfo.ref + " , "
                                                + "with reader " + getSummary());
                                    }

                                    c++;
                                    // Stops only when all of these hold: the budget is set, the
                                    // merge time has passed it, at least two blocks remain, and
                                    // more than `minBlocksRead` blocks are done. For example, with
                                    // 20 blocks, a minimum of 10 and 500 ms, a total of 600 ms
                                    // after block 12 stops there and `timeLimitRef` becomes block
                                    // 12's ref. Exceeding the budget after block 10 would not stop
                                    // reading.
                                    if (maxTimePerLog > 0 && updateResultsTime > maxTimePerLog
                                            && c < consumerRefsInfoList.size() - 1) {
                                        if (minBlocksRead == -1 || c > minBlocksRead) {
                                            this.timeLimitRef = consumerMetaInfo.ref;

                                            if (Configuration
                                                    .getInstance()
                                                    .getPropertiesManager()
                                                    .getPropertyAsBoolean(
                                                            "shredder.reader.complex.log.maxReadTime.printError",
                                                            true)) {
                                                this.log.error("Shredder stop reading queries on log " + handlerInitRequest.getLogId() + " , passing time " + maxTimePerLog
                                                        + " - finish with read time: " + readTime + " ,  update time: " + updateResultsTime
                                                        + " , blocks read: " + c + " , totalBlocks: "
                                                        + consumerRefsInfoList.size() + " , summary " + getSummary());
                                            }
                                            break;
                                        }
                                    }

                                    // An audit line is written once merge time passes the
                                    // limitation's min print time. A negative print time disables
                                    // it.
                                    if (query != null && query.getReadLimitation() != null
                                            && query.getReadLimitation().getMinPrintTime() >= 0) {
                                        if (updateResultsTime > query.getReadLimitation().getMinPrintTime()) {
                                            ShredderReaderHelper.printAudit(
                                                    "Shredder reading queries on log " + handlerInitRequest.getLogId() + " , passing print time " + query.getReadLimitation().getMinPrintTime()
                                                            + " - finish with read time: " + readTime + " ,  update time: " + updateResultsTime
                                                            + " , blocks read: " + c + " , totalBlocks: "
                                                            + consumerRefsInfoList.size(),
                                                    totalTime, getSummary());
                                        }
                                    }
                                }
                            }
                        } else {
                            // A single meta with a query is read only when the first consumer ref
                            // passes `isAcceptMeta`. Without a query it is always read and merged
                            // with no ref.
                            if (query != null) {
                                if (consumerRefList != null && !consumerRefList.isEmpty()) {
                                    LogShredderDataConsumerRef logShredderDataConsumerRef = consumerRefList.get(0);

                                    if (isAcceptMeta(logShredderDataConsumerRef)) {
                                        lastResults = repository.readDataForMeta(dataFilter, ser);
                                        readShredderDataResults(lastResults, logShredderDataConsumerRef);
                                    }
                                }
                            } else {
                                lastResults = repository.readDataForMeta(dataFilter, ser);
                                readShredderDataResults(lastResults, null);
                            }
                        }
                    } finally {
                        if (startRepositoryWorking) {
                            // complete reading-only work on the repository
                            repository.completeReadingOnlyWorking();
                        }
                    }
                } else {
                    if (doPrint()) {
                        System.out.println(new Date() + " - " + this + " read segment " + "no last wrapper " + segmentId + " , " + "with reader " + getSummary());
                    }
                }

                // `updateLastWrapper` moves `lastRef` to the final result's last consumer ref. A
                // segment that yields no results leaves `lastRef` as it was.
                if (lastResults != null) {
                    updateLastWrapper(lastResults);
                } else {
                    if (doPrint()) {
                        System.out.println(new Date() + " - " + this + " read segment " + "no results " + segmentId + " , " + "with reader " + getSummary());
                    }
                }

                if (doPrint()) {
                    System.out.println("finish with read " + readTime + " and update " + updateResultsTime + " for log " + this.handlerInitRequest.getLogId());
                }
            }
        }
        // True covers a successful read, a missing repository or directory, and a segment that was
        // not read.
        return true;
    }

    /**
     * addConsumerRefsInfoList
     */
    protected void addConsumerRefsInfoList(LogShredderRepositoryResultWrapper lastWrapper,
            List<ConsumerMetaInfo> consumerRefsInfoList,
            List<LogShredderDataConsumerRef> consumerRefList,
            Iterator iterator) {
        // `count` pairs meta items with `consumerRefList` by position, so item n goes with ref n.
        // Items past the end of the list get no ref and are skipped. Every step sits inside the
        // query check, so a null query pairs nothing.
        int count = 0;

        // aggregations
        Iterator aggIterator = null;
        List<ConsumerMetaInfo> consumerAggRefsInfoList = new ArrayList<ConsumerMetaInfo>();
        addAggConsumerRefsInfoList(lastWrapper, consumerAggRefsInfoList);

        String endInAggStartref = null;
        String startInEndRef = null;
        boolean useAgg = false;

        // The aggregation entries cover the span from the first entry's start key to the last
        // entry's last key.
        if (!consumerAggRefsInfoList.isEmpty()) {
            ConsumerMetaInfo consumerMetaInfo = consumerAggRefsInfoList.get(0);
            endInAggStartref = consumerMetaInfo.ref.getRef().getStartDataRefKey();

            consumerMetaInfo = consumerAggRefsInfoList.get(consumerAggRefsInfoList.size() - 1);
            startInEndRef = consumerMetaInfo.ref.getRef().getLastDataRefKey();

            useAgg = true;
        }

        // By default, blocks with no recorded min time are dropped when the query has a min time.
        boolean ignoreEmptyTime = Configuration.getInstance().getPropertiesManager()
                .getPropertyAsBoolean(
                        "shredder.reader.complex.refs.ignoreEmptyTime",
                        true);

        while (iterator.hasNext()) {
            Serializable iterSer = (Serializable) iterator.next();

            // check by refs filter
            LogShredderDataConsumerRef ref = null;
            if (query != null) {
                int aggCount = 0;
                if (consumerRefList != null && count < consumerRefList.size()) {
                    ref = consumerRefList.get(count);

                    // check if ref not exists in aggregations
                    boolean ignore = false;
                    // With aggregations, a regular block is kept only when it starts before the
                    // aggregation span or after its end. Blocks inside the span are replaced by
                    // the aggregate entries. For example, with aggregation from A5 to A9 and
                    // blocks starting at A1, A3, A5, A7 and A10, the order becomes A1, A3, the
                    // aggregates, then A10.
                    if (useAgg) {
                        ignore = true;
                        if (endInAggStartref != null) {
                            int compare = compareRefs(ref.getRef().getStartDataRefKey(), endInAggStartref);
                            if (compare < 0) {
                                ignore = false;
                            }
                        }

                        // The aggregate entries are inserted once, just before the first regular
                        // block that does not start before the span. This keeps the output in key
                        // order.
                        if (ignore && startInEndRef != null) {
                            if (!consumerAggRefsInfoList.isEmpty()) {
                                consumerRefsInfoList.addAll(consumerAggRefsInfoList);
                                consumerAggRefsInfoList.clear();
                            }

                            int compare = compareRefs(ref.getRef().getStartDataRefKey(), startInEndRef);
                            if (compare > 0) {
                                ignore = false;
                            }
                        }
                    }

                    if (!ignore && isAcceptMeta(ref)) {
                        if (doPrint()) {
                            System.out.println(new Date() + " - " + this
                                    + " +++ read results accept by reader for ref "
                                    + ref + " , " + "with reader "
                                    + getSummary() + " , ignore = " + ignore);
                        }
                    } else {
                        // The rejection print is limited to refs whose min time falls within the
                        // last ten minutes (600,000 ms).
                        if (doPrint() && ref.getRef() != null && ref.getRef().getMinTime() > System.currentTimeMillis() - (10 * 60 * 1000)) {
                            System.out.println(new Date() + " - "
                                    + this + " --- read results accept by reader for ref "
                                    + ref + " , " + "with reader "
                                    + getSummary() + " , ignore = " + ignore);
                        }

                        ref = null;
                    }
                }

                // A block without a positive min time cannot be placed in time. It is dropped when
                // the query has a min time and `ignoreEmptyTime` holds.
                if (ref != null && query.getMinTime() > 0 && ref.getRef().getMinTime() <= 0 && ignoreEmptyTime) {
                    ref = null;
                }

                count++;
                if (ref == null) {
                    continue;
                }

                consumerRefsInfoList.add(new ConsumerMetaInfo(iterSer, ref));
            }
        }

        // add agg last
        if (useAgg && !consumerAggRefsInfoList.isEmpty()) {
            // When every regular block starts before the span, the aggregate entries were never
            // inserted, so they go at the end.
            consumerRefsInfoList.addAll(consumerAggRefsInfoList);
            consumerAggRefsInfoList.clear();
        }
    }

    /**
     * addAggConsumerRefsInfoList
     */
    protected void addAggConsumerRefsInfoList(LogShredderRepositoryResultWrapper lastWrapper,
            List<ConsumerMetaInfo> consumerRefsInfoList) {
        // Aggregation reading is off unless this property enables it, and the list is then left
        // empty.
        if (!Configuration.getInstance().getPropertiesManager()
                .getPropertyAsBoolean(
                        "shredder.reader.complex.aggregation.enabled",
                        false)) {
            return;
        }

        // Aggregation data may be a multi-meta or a single item, and a single item is wrapped so
        // both shapes are iterated the same way.
        LogShredderRepositoryResultWrapper aggWrapper = lastWrapper == null ? null : lastWrapper.getAggWrapper();
        Iterator iterator = null;
        List<LogShredderDataConsumerRef> consumerRefList = null;
        if (aggWrapper != null) {
            Serializable data = aggWrapper.getData();
            if (data instanceof SearcComputationSharedMultiMeta) {
                SearcComputationSharedMultiMeta multiAggSer = (SearcComputationSharedMultiMeta) data;
                iterator = multiAggSer.getMultiMetaIterator();
            } else {
                ArrayList list = new ArrayList();
                list.add(data);
                iterator = list.iterator();
            }

            consumerRefList = aggWrapper.getConsumerRefList();
        }

        // Returns when there are no aggregate refs. This also makes the iterator non-null whenever
        // the loop below runs.
        if (consumerRefList == null || consumerRefList.isEmpty()) {
            return;
        }

        int count = 0;
        while (iterator.hasNext()) {
            Serializable iterSer = (Serializable) iterator.next();

            // check by refs filter
            LogShredderDataConsumerRef ref = null;
            if (query != null) {
                int aggCount = 0;
                String minRef = null;
                String maxRef = null;

                if (query.getMinRef() != null) minRef = query.getMinRef();
                if (query.getMaxRef() != null) maxRef = query.getMaxRef();

                if (consumerRefList != null && count < consumerRefList.size()) {
                    ref = consumerRefList.get(count);

                    boolean ignore = false;
                    if (minRef != null) {
                        // An entry with no start key counts as before the min ref, and one with no
                        // last key as after the max ref. Either way the entry is dropped.
                        int comppare = ref.getRef().getStartDataRefKey() == null ? -1
                                : compareRefs(ref.getRef().getStartDataRefKey(), minRef);
                        if (comppare < 0) {
                            ignore = true;
                        }
                    }

                    if (!ignore) {
                        if (maxRef != null) {
                            int comppare = ref.getRef().getLastDataRefKey() == null ? 1
                                    : compareRefs(ref.getRef().getLastDataRefKey(), maxRef);
                            if (comppare > 0) {
                                ignore = true;
                            }
                        }
                    }

                    if (!ignore && isAcceptMeta(ref)) {
                        if (doPrint()) {
                            System.out.println(new Date() + " - " + this
                                    + " +++ read agg results accept by reader for ref "
                                    + ref + " , " + "with reader "
                                    + getSummary() + " , ignore = " + ignore);
                        }
                    } else {
                        if (doPrint() && ref.getRef() != null && ref.getRef().getMinTime() > System.currentTimeMillis() - (10 * 60 * 1000)) {
                            System.out.println(new Date() + " - "
                                    + this + " --- read agg results accept by reader for ref "
                                    + ref + " , " + "with reader "
                                    + getSummary() + " , ignore = " + ignore);
                        }

                        ref = null;
                    }
                }

                count++;
                if (ref == null) {
                    continue;
                }

                consumerRefsInfoList.add(new ConsumerMetaInfo(iterSer, ref));
            }
        }
    }

    /**
     * optimizeConsumerRefList
     */
    protected List<ConsumerMetaInfo> optimizeConsumerRefList(List<ConsumerMetaInfo> consumerRefsInfoList) {
        // Only a non-null query can produce entries, so `query` is non-null whenever the
        // limitation lookup below runs.
        if (consumerRefsInfoList.isEmpty()) {
            return consumerRefsInfoList;
        }

        List<ConsumerMetaInfo> result = optimizeConsumerRefList(consumerRefsInfoList, query.getReadLimitation());

        // Only a list that was actually trimmed goes through the out-of-range check.
        if (result.size() != consumerRefsInfoList.size()) {
            consumersRefsChanged(result);
        }

        return result;
    }

    /**
     * consumersRefsChanged
     */
    protected void consumersRefsChanged(List<ConsumerMetaInfo> consumerRefsInfoList) {
        // Uses the first and last kept entries as the new range bounds, and only the lower bound
        // is checked.
        if (!consumerRefsInfoList.isEmpty()) {
            LogShredderDataConsumerRef minRef = consumerRefsInfoList.get(0).ref;
            LogShredderDataConsumerRef maxRef = consumerRefsInfoList.get(consumerRefsInfoList.size() - 1).ref;

            DataConsumerRef dataMinRef = minRef.getRef();
            DataConsumerRef dataMaxRef = maxRef.getRef();

            consumersRefsChanged(dataMinRef, dataMaxRef);
        }
    }

    /**
     * consumersRefsChanged
     */
    protected void consumersRefsChanged(DataConsumerRef dataMinRef, DataConsumerRef dataMaxRef) {
        if (dataMinRef != null) {
            if (query.getMinRef() != null) {
                String lastDataRefKey = dataMinRef.getLastDataRefKey();
                if (StringUtil.isNotEmpty(lastDataRefKey)) {
                    DataReference df1 = DataReference.createInstanceFromKey(query.getMinRef());
                    DataReference df2 = DataReference.createInstanceFromKey(lastDataRefKey);
                    boolean allowEquals = lastDataRefKey.equals(dataMinRef.getStartDataRefKey());

                    // When the query's min ref is before the first kept block's last key, blocks
                    // the query asked for were trimmed away, so `outOfRangeRef` is set. Within
                    // this class the flag is only ever set to true.
                    int compare = StoreDataSourceComparator.DEFAULT_COMP.compare(df1, df2);
                    if (compare < 0) {
                        // out of query range
                        setOutOfRangeRef(true);
                    }
                }
            }

        }
    }

    /**
     * optimizeConsumerRefList
     */
    protected List<ConsumerMetaInfo> optimizeConsumerRefList(List<ConsumerMetaInfo> consumerRefsInfoList,
            LogShredderReadLimitation limitation) {
        if (limitation == null || consumerRefsInfoList.isEmpty()) {
            return consumerRefsInfoList;
        }

        // check by max
        if (limitation.getMax() > 0) {
            // Count rule: when there are more entries than `max`, only the newest `max` would be
            // kept, starting at index size - max.
            if (consumerRefsInfoList.size() > limitation.getMax()) {
                int minTimeIndex = -1;
                // With a limitation min time, the cutoff is the query max time minus that min
                // time. `minTimeIndex` becomes the last index of the leading run of blocks that
                // start before the cutoff, and 0 when the first block does not.
                if (limitation.getMinTime() > 0) {
                    long queryMaxTime = query.getMaxTime();
                    if (queryMaxTime > 0) {
                        queryMaxTime = queryMaxTime - limitation.getMinTime();

                        minTimeIndex = 0;
                        int size = consumerRefsInfoList.size();
                        for (int i = 0; i < size; i++) {
                            LogShredderDataConsumerRef ref = consumerRefsInfoList.get(i).ref;
                            DataConsumerRef ref1 = ref.getRef();
                            if (ref1 == null) {
                                break;
                            } else {
                                if (queryMaxTime > ref1.getMinTime()) {
                                    minTimeIndex = i;
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }

                int index = consumerRefsInfoList.size() - limitation.getMax();
                // An earlier time index wins, keeping more blocks. For example, with 100 entries,
                // max 20 and blocks 0 to 49 starting before the cutoff, the list is kept from
                // index 49, which is 51 entries. A time index of 0 keeps everything.
                if (minTimeIndex >= 0 && index > minTimeIndex) {
                    index = minTimeIndex;
                }

                consumerRefsInfoList = consumerRefsInfoList.subList(index, consumerRefsInfoList.size());
            }
        }

        // check by maxTime if min != -1
        if (limitation.getMaxTime() > 0) {
            // Time rule: applies when `min` is -1 or the list holds more than `min` entries.
            // Blocks that end before the query max time minus the limitation's max time are
            // dropped.
            if (limitation.getMin() == -1 || consumerRefsInfoList.size() > limitation.getMin()) {
                long queryMaxTime = query.getMaxTime();
                if (queryMaxTime > 0) {
                    queryMaxTime = queryMaxTime - limitation.getMaxTime();

                    // Only a window narrower than the query's own span trims anything.
                    if (queryMaxTime > query.getMinTime()) {
                        LogShredderDataConsumerRef ref = consumerRefsInfoList.get(0).ref;
                        DataConsumerRef ref1 = ref.getRef();

                        // The first block must end before the cutoff, otherwise the list is
                        // returned unchanged.
                        if (ref1.getMaxTime() > 0 && ref1.getMaxTime() < queryMaxTime) {
                            int i = 0;
                            int size = consumerRefsInfoList.size();
                            // The last `min` entries are never scanned, so at least `min` remain.
                            if (limitation.getMin() > 0) {
                                size = size - limitation.getMin();
                            }

                            int minTimeIndex = 0;
                            for (; i < size; i++) {
                                ref = consumerRefsInfoList.get(i).ref;
                                ref1 = ref.getRef();
                                if (ref1 == null) {
                                    break;
                                }

                                if (ref1.getMaxTime() > 0 && ref1.getMaxTime() < queryMaxTime) {
                                    minTimeIndex = i;
                                } else {
                                    break;
                                }
                            }

                            // Keeps the last block that ends before the cutoff along with
                            // everything after it. For example, with 20 entries, min 3 and blocks
                            // 0 to 5 ending before the cutoff, the list is kept from index 5,
                            // which is 15 entries.
                            if (minTimeIndex > 0) {
                                consumerRefsInfoList = consumerRefsInfoList.subList(minTimeIndex,
                                        consumerRefsInfoList.size());
                            }

                            return consumerRefsInfoList;
                        }
                    }

                }
            }
        }

        return consumerRefsInfoList;
    }

    /**
     * validate shredder refs with reader query filters
     */
    protected boolean isAcceptMeta(LogShredderDataConsumerRef shredderRef) {
        // Without a query every ref is accepted, and a missing ref is rejected whenever a query
        // exists.
        if (query == null) {
            return true;
        }

        if (shredderRef == null || shredderRef.getRef() == null) {
            return false;
        }

        DataConsumerRef ref = shredderRef.getRef();

        // check ignore read data
        if (query.isIgnoreReadingData()) {
            return false;
        }

        // check id
        DataConsumerRefId minId = query.getMinId();
        // Ids must lie inside the query's inclusive id range.
        if (minId != null && ref.getId() < minId.getId()) {
            return false;
        }

        DataConsumerRefId maxId = query.getMaxId();
        if (maxId != null && ref.getId() > maxId.getId()) {
            return false;
        }

        // check min time with smart check with max time
        if (query.getMinTime() > 0) {
            // Rejects a block that ended before the query starts. Zero or negative block times
            // skip this check.
            if (ref.getMaxTime() > 0
                    && ref.getMaxTime() < query.getMinTime()) {
                return false;
            }
        }

        // check max time with smart check with min time
        if (query.getMaxTime() > 0) {
            // Rejects a block that starts more than one day (86,400,000 ms) after the query's max
            // time.
            if (ref.getMinTime() > 0
                    && ref.getMinTime() > query.getMaxTime() + (86400 * 1000)// add one day - not real, but simple
                    // smart check
            ) {
                return false;
            }
        }

        StoreDataSourceComparator comp = null;
        if (query.getMinRef() != null) {
            comp = new StoreDataSourceComparator();

            String lastDataRefKey = ref.getLastDataRefKey();
            if (StringUtil.isNotEmpty(lastDataRefKey)) {
                DataReference df1 = DataReference.createInstanceFromKey(query.getMinRef());
                DataReference df2 = DataReference.createInstanceFromKey(lastDataRefKey);
                boolean allowEquals = lastDataRefKey.equals(ref.getStartDataRefKey());

                int compare = comp.compare(df1, df2);
                // Rejects when the query's min ref is after the block's last key, or equal to it.
                // The one exception is a block whose start and last keys are the same string,
                // which is accepted on equality.
                if (compare > 0 || (compare == 0 && !allowEquals)) {
                    return false;
                }
            }
        }

        if (query.getMaxRef() != null) {
            if (comp == null) {
                comp = new StoreDataSourceComparator();
            }

            String startDataRefKey = ref.getStartDataRefKey();
            if (StringUtil.isNotEmpty(startDataRefKey)) {
                DataReference df1 = DataReference.createInstanceFromKey(query.getMaxRef());
                DataReference df2 = DataReference.createInstanceFromKey(startDataRefKey);
                boolean allowEquals = startDataRefKey.equals(ref.getLastDataRefKey());

                int compare = comp.compare(df1, df2);
                // The mirror rule for the max ref: it rejects when the query's max ref is before
                // the block's start key, or equal to it unless the block is a single point.
                if (compare < 0 || (compare == 0 && !allowEquals)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * compareRefs
     */
    protected int compareRefs(String ref1, String ref2) {
        return compareRefs(ref1, ref2, 0);
    }

    /**
     * compareRefs
     */
    protected int compareRefs(String ref1, String ref2, int resultForEquals) {
        // Null sorts before any non-null key, and two nulls give `resultForEquals`.
        if (ref1 == null && ref2 == null) {
            return resultForEquals;
        } else if (ref1 == null) {
            return -1;
        } else if (ref2 == null) {
            return 1;
        } else {
            DataReference df1 = DataReference.createInstanceFromKey(ref1);
            DataReference df2 = DataReference.createInstanceFromKey(ref2);
            boolean allowEquals = ref1.equals(ref2);

            // Otherwise returns the comparator's order. A tie between keys that differ as strings
            // gives `resultForEquals`, and identical strings give 0.
            int compare = StoreDataSourceComparator.DEFAULT_COMP.compare(df1, df2);
            if (compare != 0) {
                return compare;
            }

            if (!allowEquals) {
                return resultForEquals;
            }

            return compare;
        }
    }

    /**
     * take shredder refs and read all shredder fetch queries result per query from log source throw handlrs
     */
    public boolean readShredderDataResults(ShredderDataResults shredderDataResults, LogShredderDataConsumerRef ref) throws Exception {
        boolean result = true;

        if (shredderDataResults != null && handlersMap != null) {
            if (isOutOfRangeRef()) {
                // still update with handlers, needed for last data ref
            }

            long start = System.currentTimeMillis();
            // Every handler is merged even after one fails, because the call comes before `&&
            // result`. The result is true only when all handlers succeed.
            for (Map.Entry<String, ShredderQueryInfoHandler> entry : handlersMap.entrySet()) {
                result = readShredderDataResults(shredderDataResults, entry.getValue(), entry.getKey()) && result;
            }
            long diff = System.currentTimeMillis() - start;
            // The time spent here adds to `totalTime`, which is passed to audit prints and is
            // never reset in this class.
            totalTime += diff;
        }

        return result;
    }

    /**
     * updateLastWrapper
     */
    protected void updateLastWrapper(ShredderDataResults shredderDataResults) {
        if (shredderDataResults != null) {
            ArrayList<LogShredderDataConsumerRef> consumerRefList = shredderDataResults.getConsumerRefList();
            if (consumerRefList != null && !consumerRefList.isEmpty()) {
                // The last consumer ref of these results becomes `lastRef`, and `read` later uses
                // it for the final merge.
                this.lastRef = consumerRefList.get(consumerRefList.size() - 1);

                if (doPrint()) {
                    System.out.println(new Date() + " - " + this + " update last wrapper " + lastRef + " for " + this + " with summary " + getSummary());
                }
            }
        }
    }

    /**
     * take shredder refs and read shredder fetch queries result for query handler
     */
    public boolean readShredderDataResults(ShredderDataResults dataResults,
            ShredderQueryInfoHandler shredderQueryInfoHandler,
            String repositoryPath) throws Exception {
        Map<String, ShredderDataModel> dataModelsResults = dataResults.getDataModelsResults();
        if (dataModelsResults != null) {
            // Looks up the model by the handler's key first. It falls back to the key of the
            // handler's delegate query info.
            ShredderDataModel shredderDataModel = dataModelsResults.get(repositoryPath);
            if (shredderDataModel == null && shredderQueryInfoHandler != null) {
                // fall back to the delegate's repository key
                if (shredderQueryInfoHandler.getQueryInfo().getDelegateInfo() != null) {
                    ShredderQueryInfo delegateInfo = shredderQueryInfoHandler.getQueryInfo().getDelegateInfo();
                    String dataRepositoryKey = delegateInfo.getDataRepositoryKey();
                    if (dataRepositoryKey != null) {
                        shredderDataModel = dataModelsResults.get(dataRepositoryKey);
                    }
                }
            }

            if (shredderDataModel != null) {
                ShredderQueryInfoHandlerMergeRequest mergeHandlerReq = new ShredderQueryInfoHandlerMergeRequest(
                        shredderDataModel, query);
                ArrayList<LogShredderDataConsumerRef> consumerRefList = dataResults.getConsumerRefList();
                if (consumerRefList != null && !consumerRefList.isEmpty()) {
                    // One consumer ref is passed as is. For several, a clone of the last ref takes
                    // the first ref's start key and min time, so the data ref spans every merged
                    // block.
                    if (consumerRefList.size() == 1) {
                        mergeHandlerReq.setDataRef(consumerRefList.get(0).getRef());
                    } else {
                        // update min/max refs of multiple consumers to true dataRef
                        DataConsumerRef ref = consumerRefList.get(consumerRefList.size() - 1).getRef();
                        if (ref != null) {
                            ref = ref.clone();

                            DataConsumerRef firstRef = consumerRefList.get(0).getRef();
                            if (firstRef != null) {
                                ref.setStartDataRefKey(firstRef.getStartDataRefKey());
                                ref.setMinTime(firstRef.getMinTime());
                            }

                            mergeHandlerReq.setDataRef(ref);
                        }
                    }
                }

                if (query != null) {
                    LogShredderReadLimitation readLimitation = query.getReadLimitation();
                    mergeHandlerReq.setReadLimitation(readLimitation);
                }

                ShredderQueryInfoHandlerMergeResponse response = shredderQueryInfoHandler.merge(mergeHandlerReq);

                // A merge counts as successful only for a non-null SUCCESS response, and only then
                // is a returned model stored.
                boolean result = response != null && response.getType() == ShredderHandlerResponseType.SUCCESS;
                if (result && response.getDataModel() != null) {
                    // Stored in this reader's own accumulated results, not in the `dataResults`
                    // passed in.
                    shredderDataResults.addShredderDataModel(repositoryPath, response.getDataModel());
                }
                return result;
            }
        }

        // A handler with no model in these results is not a failure.
        return true;
    }

    /**
     * take segment ref and read shredder fetch queries last results from log source throw handlrs
     */
    public void updateLastWithRepositoryRef(LogShredderDataConsumerRef repositoryRef) throws Exception {
        // A time-limit cut replaces `lastRef`, so the final position reflects the last block
        // actually merged.
        if (this.timeLimitRef != null) {
            this.lastRef = this.timeLimitRef;
        }

        if (this.lastRef == null) {
            updateWithLastResult(repositoryRef);
        } else {
            updateWithLastResult(this.lastRef);
        }
    }

    /**
     * update last result
     */
    public void updateWithLastResult(LogShredderDataConsumerRef lastRef) throws Exception {
        if (doPrint()) {
            System.out.println(new Date() + " - " + this + " update with last result " + lastRef + " for " + this + " with summary " + getSummary());
        }

        // A null ref, null results or a null handler map means nothing is merged.
        if (lastRef == null || shredderDataResults == null || handlersMap == null) {
            return;
        }

        // check if last ref has last data ref key, that is great query min ref. then change it to query min ref
        DataConsumerRef ref = lastRef.getRef();
        if (StringUtil.isNotEmpty(ref.getLastDataRefKey()) && query != null) {
            if (StringUtil.isNotEmpty(query.getMinRef())) {
                // Clamps a position that lies before the query's min ref. A clone gets the min ref
                // as its last key, so the shared ref object keeps its own key.
                if (compareRefs(query.getMinRef(), ref.getLastDataRefKey()) > 0) {
                    lastRef = lastRef.clone();
                    lastRef.getRef().setLastDataRefKey(query.getMinRef());
                    if (doPrint()) {
                        System.out.println(new Date() + " - " + this + " change update with last result " + lastRef + " for " + this + " with summary " + getSummary());
                    }
                }
            }
        }

        // Every handler receives a merge that carries only the data ref and no model.
        for (Map.Entry<String, ShredderQueryInfoHandler> entry : handlersMap.entrySet()) {
            updateWithLastResult(lastRef, entry.getValue(), entry.getKey());
        }

        // Records the merged ref as `lastRef` only when none was set.
        if (getLastRef() == null && ref != null) {
            setLastRef(lastRef);
        }
    }

    /**
     * update full with last result
     */
    public void updateWithLastResult(LogShredderDataConsumerRef lastRef,
            ShredderQueryInfoHandler shredderQueryInfoHandler,
            String repositoryPath) throws Exception {

        if (doPrint()) {
            System.out.println(new Date() + " - " + this + " update full with last result " + lastRef + " for " + this + " with summary " + getSummary() + " , "
                    + "repository path = "
                    + repositoryPath);
        }

        // The merge request carries a null model, so the handler receives only the data ref and
        // the query.
        if (lastRef != null) {
            ShredderQueryInfoHandlerMergeRequest mergeHandlerReq = new ShredderQueryInfoHandlerMergeRequest(
                    null, query);

            mergeHandlerReq.setDataRef(lastRef.getRef());

            ShredderQueryInfoHandlerMergeResponse response = shredderQueryInfoHandler.merge(mergeHandlerReq);
            boolean result = response != null && response.getType() == ShredderHandlerResponseType.SUCCESS;
            if (result && response.getDataModel() != null) {
                shredderDataResults.addShredderDataModel(repositoryPath, response.getDataModel());
            }
        }
    }

    /**
     * addShredderDataModel
     */
    public void addShredderDataModel(String repositoryKey, ShredderDataModel model) {
        // Adds straight to the accumulated results that handler merges also write to.
        shredderDataResults.addShredderDataModel(repositoryKey, model);
    }

    /**
     * @return the shredderDataResults
     */
    public ShredderDataResults getShredderDataResults() {
        return shredderDataResults;
    }

    /**
     * @param shredderDataResults the shredderDataResults to set
     */
    public void setShredderDataResults(ShredderDataResults shredderDataResults) {
        this.shredderDataResults = shredderDataResults;
    }

    /**
     * @return the lastWrapper
     */
    public LogShredderRepositoryResultWrapper getLastWrapper() {
        return lastWrapper;
    }

    /**
     * @param lastWrapper the lastWrapper to set
     */
    public void setLastWrapper(LogShredderRepositoryResultWrapper lastWrapper) {
        this.lastWrapper = lastWrapper;
    }


    /**
     * @return the lastRef
     */
    public LogShredderDataConsumerRef getLastRef() {
        return lastRef;
    }

    /**
     * @param lastRef the lastRef to set
     */
    public void setLastRef(LogShredderDataConsumerRef lastRef) {
        this.lastRef = lastRef;
    }

    /**
     * @return the innerReaders
     */
    public LogShredderRepositoryReader[] getInnerReaders() {
        return innerReaders;
    }

    /**
     * @param innerReaders the innerReaders to set
     */
    public void setInnerReaders(LogShredderRepositoryReader[] innerReaders) {
        this.innerReaders = innerReaders;
    }

    /**
     * stop
     */
    public void stop() {

    }

    /**
     * clean
     */
    public void dispose() {

    }

    /**
     * @return the dataFilter
     */
    public LogShredderRepoisotryDataFilter getDataFilter() {
        return dataFilter;
    }

    /**
     * @return the dataFilter
     */
    public LogShredderRepoisotryDataFilter getOrCreateDataFilter() {
        // Created on first use by `prepareHandler`, and then shared by every later segment read.
        if (this.dataFilter == null) {
            this.dataFilter = new LogShredderRepoisotryDataFilter();
        }
        return this.dataFilter;
    }

    /**
     * @param dataFilter the dataFilter to set
     */
    public void setDataFilter(LogShredderRepoisotryDataFilter dataFilter) {
        this.dataFilter = dataFilter;
    }

    /**
     * getSummary
     */
    public String getSummary() {
        // Builds a JSON-like string such as {"logId":"x","query":
        // {"date":...,"refs":...,"sources":"..."}}. The time and refs filters are appended through
        // their `toString`.
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        if (this.handlerInitRequest != null) {
            builder.append("\"logId\":\"").append(this.handlerInitRequest.getLogId() == null ? ""
                    : this.handlerInitRequest.getLogId()).append("\"");
        }

        if (this.query != null) {
            if (builder.length() > 1) builder.append(",");
            builder.append("\"query\": {");
            builder.append("\"date\":").append(this.query.getTimeFilter() == null ? "{}"
                    : this.query.getTimeFilter());

            builder.append(",\"refs\":").append(this.query.getRefsFilter() == null ? "{}"
                    : this.query.getRefsFilter());

            builder.append(",\"sources\":\"").append(this.query.getSources() == null ? ""
                    : this.query.getSources()).append("\"");

            builder.append("}");
        }

        builder.append("}");
        return builder.toString();
    }

    /**
     * doPrint
     */
    public boolean doPrint() {
        // Returns false, so every diagnostic print in this class is off unless a subclass
        // overrides this.
        return false;
    }

    /**
     * ConsumerMetaInfo
     */
    static class ConsumerMetaInfo {
        /**
         * A meta item from a multi-meta paired with the consumer ref that describes its block.
         */
        Serializable iterSer;
        LogShredderDataConsumerRef ref;

        public ConsumerMetaInfo(Serializable iterSer, LogShredderDataConsumerRef ref) {
            this.iterSer = iterSer;
            this.ref = ref;
        }
    }

    /**
     * @return the outOfRangeRef
     */
    public boolean isOutOfRangeRef() {
        return outOfRangeRef;
    }

    /**
     * @param outOfRangeRef the outOfRangeRef to set
     */
    public void setOutOfRangeRef(boolean outOfRangeRef) {
        this.outOfRangeRef = outOfRangeRef;
    }

    /**
     * printTimes
     */
    public void printTimes() {
        if (this.handlersMap != null) {
            for (Map.Entry<String, ShredderQueryInfoHandler> entry : this.handlersMap.entrySet()) {
                ShredderQueryInfoHandler value = entry.getValue();
                System.out.println("\t" + new Date() + " - " + "times for " + entry.getKey()
                        + " - fromBytesTime: " + value.getFromBytesTime()
                        + " ,updateBytesTime: " + value.getUpdateBytesTime()
                        + " ,mergeTime: " + value.getMergeTime()
                        + " ,totalTime: " + value.getTotalTime()
                );
            }
        }
    }

    /**
     * readSegmentMaxTime
     */
    protected long readSegmentMaxTime() {
        // The configured budget defaults to -1, meaning none. The query's limitation can turn it
        // off, or replace it with its own stop time when that is zero or more.
        long result = Configuration
                .getInstance()
                .getPropertiesManager()
                .getPropertyAsLong(
                        "shredder.reader.log.single.maxTimePerLog",
                        -1L);

        if (query != null) {
            LogShredderReadLimitation readLimitation = query.getReadLimitation();
            if (readLimitation != null) {
                if (!readLimitation.isAllowTimeStoppedLimit()) {
                    return -1;
                }

                if (readLimitation.getMaxLogReadStopTime() >= 0) {
                    result = readLimitation.getMaxLogReadStopTime();
                }
            }
        }

        return result;
    }

    /**
     * readSegmentMinBlocks
     */
    protected int readSegmentMinBlocks() {
        // Defaults to 10 blocks, and the query's limitation overrides this with any value of zero
        // or more.
        int result = Configuration
                .getInstance()
                .getPropertiesManager()
                .getPropertyAsInt(
                        "shredder.reader.log.single.minBlocks",
                        10);

        if (query != null) {
            LogShredderReadLimitation readLimitation = query.getReadLimitation();
            if (readLimitation != null) {
                if (readLimitation.getMinBlocks() >= 0) {
                    return readLimitation.getMinBlocks();
                }
            }
        }

        return result;
    }

    /**
     * LogShredderRepositoryInfo
     */
    static class LogShredderRepositoryInfo {
        /**
         * Holds the newest segment's repository together with its segment id. `readSegment` reuses
         * it by id, and `read` clears it when the read ends.
         */
        LogShredderRepository lastShredderSegmentRepository;
        int lastShredderSegmentId;

        public LogShredderRepositoryInfo(LogShredderRepository lastShredderSegmentRepository,
                int lastShredderSegmentId) {
            this.lastShredderSegmentRepository = lastShredderSegmentRepository;
            this.lastShredderSegmentId = lastShredderSegmentId;
        }

        public LogShredderRepository getLastShredderSegmentRepository() {
            return lastShredderSegmentRepository;
        }

        public void setLastShredderSegmentRepository(LogShredderRepository lastShredderSegmentRepository) {
            this.lastShredderSegmentRepository = lastShredderSegmentRepository;
        }

        public int getLastShredderSegmentId() {
            return lastShredderSegmentId;
        }

        public void setLastShredderSegmentId(int lastShredderSegmentId) {
            this.lastShredderSegmentId = lastShredderSegmentId;
        }
    }
}
