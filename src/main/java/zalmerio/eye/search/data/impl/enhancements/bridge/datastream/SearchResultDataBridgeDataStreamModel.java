/*
 * Fetches data stream counts and volumes for the model's logs from the data stream bridge and
 * turns them into bridge events. initBridgeModelResult0 and getVerifiedLogs each build a
 * DataStreamBridgeRequest from logsIds and the given time frames. Each keeps that request in a
 * shared field while the bridge call runs and clears it in a finally block. cancel, dispose and
 * close read that field and flag any in-flight request as cancelled. createStreamWrapper and
 * createBridgeStreamEvents, overrides of the inherited stream model, turn per-slot results into
 * DataStreamWrapper objects and then into events.
 */
package zalmerio.eye.search.data.impl.enhancements.bridge.datastream;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.common.prepared.types.SimpleLogDataStreamResult;
import zalmerio.eye.enhancements.bridge.EnhancementsBridgeServiceManager;
import zalmerio.eye.enhancements.bridge.common.BridgeTimeFrames;
import zalmerio.eye.enhancements.bridge.datastream.DataStreamBridge;
import zalmerio.eye.enhancements.bridge.datastream.DataStreamBridgeRequest;
import zalmerio.eye.enhancements.bridge.datastream.DataStreamBridgeResult;
import zalmerio.eye.enhancements.bridge.services.ServiceTimeBridgeLogResult;
import zalmerio.eye.enhancements.bridge.services.TimeServiceBridgeRequest;
import zalmerio.eye.search.data.impl.enhancements.bridge.SearchDataModelBridgeEvent;
import zalmerio.eye.search.data.impl.enhancements.bridge.common.BridgeStreamRef;
import zalmerio.eye.search.data.impl.enhancements.bridge.common.SearchResultDataBridgeStreamModel;

public class SearchResultDataBridgeDataStreamModel extends SearchResultDataBridgeStreamModel<SimpleLogDataStreamResult, DataStreamWrapper> {
    private static final long serialVersionUID = 2705940425750812645L;

    /**
     * Set only during a bridge call and reset to null afterwards, so a non-null value means a
     * request is in flight that can be told to cancel.
     */
    protected DataStreamBridgeRequest dataStreamBridgeRequest = null;

    public SearchResultDataBridgeDataStreamModel() {
    }

    @Override
    protected DataStreamWrapper createStreamWrapper(SimpleLogDataStreamResult dataResult) {
        // Copies only the count and data volume out of the bridge result; the time frame key comes
        // from the base wrapper.
        return new DataStreamWrapper(dataResult.getCount(), dataResult.getDataVolume());
    }

    @Override
    protected boolean initBridgeModelResult0(BridgeTimeFrames timeFrames) {

        // Cancellation is checked before building the request, before calling the bridge and after
        // it returns, and each check returns false without touching the model slots.
        if (isCancel()) {
            return false;
        }
        try {

            dataStreamBridgeRequest = new DataStreamBridgeRequest();
            dataStreamBridgeRequest.setLogsIds(logsIds);
            dataStreamBridgeRequest.setTimeFrames(timeFrames);
            // Adds the inherited missing-data settings to the request before it is sent.
            updateLoadMissingDataInfo(dataStreamBridgeRequest);

            // The request carries the model's current status and, when set, its status message.
            JobStatus status = getStatus();
            dataStreamBridgeRequest.setStatus(status);
            if (statusMessage != null) {
                dataStreamBridgeRequest.setStatusMessage(statusMessage);
            }


            DataStreamBridge dataStreamBridge = EnhancementsBridgeServiceManager.getInstance().getDataStreamBridge();

            // With no data stream bridge registered the model reports failure instead of throwing.
            if (dataStreamBridge == null) {
                return false;
            }


            if (isCancel()) {
                return false;
            }

            debugPrint("initBridgeModelResult0, timeframes = ", timeFrames);

            // Blocking bridge call; cancel, dispose or close on another thread can flag this same
            // request through the field while it runs.
            DataStreamBridgeResult dataStreamBridgeResult = dataStreamBridge.calculateDataStream(dataStreamBridgeRequest);

            if (dataStreamBridgeResult == null) {
                return false;
            }

            Map<String, ServiceTimeBridgeLogResult<SimpleLogDataStreamResult>> logsToServiceResult = dataStreamBridgeResult.getLogsToServiceResult();

            if (isCancel()) {
                return false;
            }

            // Result is whatever initBridgeModelSlots returns for the per-log results, which may
            // be null if the bridge returned none.
            return initBridgeModelSlots(logsToServiceResult);
        } finally {
            // Runs on every exit, including the early returns and exceptions, so later cancel
            // calls never flag a finished request.
            dataStreamBridgeRequest = null;
        }
    }

    @Override
    protected BridgeStreamRef createRef() {
        return new BridgeDataStreamRef();
    }

    @Override
    protected List<SearchDataModelBridgeEvent> createBridgeStreamEvents(String logId, long timestamp, DataStreamWrapper bridgeStreamWrapper) {
        // Always a fixed-size list of exactly one event; adding to it throws
        // UnsupportedOperationException.
        return Arrays.asList(createBridgeStreamEvent(logId,timestamp, bridgeStreamWrapper));
    }

    @Override
    protected Map<String, ServiceTimeBridgeLogResult<SimpleLogDataStreamResult>> getVerifiedLogs(BridgeTimeFrames bridgeTimeFrames) {

        try {
            dataStreamBridgeRequest = new DataStreamBridgeRequest();
            dataStreamBridgeRequest.setLogsIds(logsIds);
            dataStreamBridgeRequest.setTimeFrames(bridgeTimeFrames);
            // Uses the request's system default for how recently updated data is ignored when
            // verifying.
            dataStreamBridgeRequest.setIgnoreTimeFromLastUpdated(TimeServiceBridgeRequest.SYSTEM_DEFAULT_TIME_TO_BE_CHECKED);
            updateLoadMissingDataInfo(dataStreamBridgeRequest);
            DataStreamBridge dataStreamBridge = EnhancementsBridgeServiceManager.getInstance().getDataStreamBridge();

            if (dataStreamBridge == null) {
                return null;
            }
            debugPrint("verifyLogs0, timeframes = ", bridgeTimeFrames);

            DataStreamBridgeResult dataStreamBridgeResult = dataStreamBridge.verifyLogs(dataStreamBridgeRequest);

            if (dataStreamBridgeResult == null) {
                return null;
            }
            return dataStreamBridgeResult.getLogsToServiceResult();
        } finally {
            dataStreamBridgeRequest = null;
        }
    }

    /**
     * The event wraps the given wrapper itself, so later changes to the wrapper show in the event;
     * the time frame key is read from the wrapper before the basic event info is filled in.
     */
    protected SearchDataModelBridgeEvent createBridgeStreamEvent(String logId, long timestamp, DataStreamWrapper bridgeStreamWrapper) {
        String timeFrameKey = bridgeStreamWrapper.getTimeFrameKey();
        SearchDataModelDataStreamEvent result = new SearchDataModelDataStreamEvent(bridgeStreamWrapper);
        updateBasicEventInfo(result, logId, timestamp, timeFrameKey);
        return result;
    }

    @Override
    protected String getBridgeModelType() {
        return "datastream";
    }

    /**
     * Calls debugPrint with no format arguments, one, two, a list and a set, printing each case.
     */
    public static void main(String[] args) {
        SearchResultDataBridgeDataStreamModel searchResultDataBridgeDataStreamModel = new SearchResultDataBridgeDataStreamModel();
        searchResultDataBridgeDataStreamModel.debugPrint("single");
        searchResultDataBridgeDataStreamModel.debugPrint("single %s", "a");
        searchResultDataBridgeDataStreamModel.debugPrint("two %s %s", "a", "b");
        searchResultDataBridgeDataStreamModel.debugPrint("list %s", Arrays.asList("a", "b"));
        searchResultDataBridgeDataStreamModel.debugPrint("set %s", new HashSet<String>(Arrays.asList("a", "b")));
    }

    @Override
    public void cancel() {
        super.cancel();
        // Reads the field once into a local, so the null check and setCancel use the same request
        // even if the running bridge call clears the field in its finally block meanwhile. The
        // base cancel runs first here.
        DataStreamBridgeRequest req = dataStreamBridgeRequest;
        if (req != null) {
            req.setCancel(true);
            debugPrint("cancel request data stream model");

        }
    }

    @Override
    public void dispose() {
        // Same local-copy pattern as cancel, but the request is flagged before the base dispose
        // runs.
        DataStreamBridgeRequest req = dataStreamBridgeRequest;
        if (req != null) {
            req.setCancel(true);
            debugPrint("dispose request data stream model");

        }
        super.dispose();
    }

    @Override
    public void close() {
        // Same local-copy pattern; the request is flagged before the base close runs.
        DataStreamBridgeRequest req = dataStreamBridgeRequest;
        if (req != null) {
            req.setCancel(true);
            debugPrint("close request data stream model");

        }
        super.close();
    }
}
