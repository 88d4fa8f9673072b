/*
 * Builds analytics stream data for a search result by asking the analytics bridge service for
 * per-log results, then turning each prepared analytics result into a multi-wrapper of issue
 * wrappers keyed by issue id. initBridgeModelResult0 and getVerifiedLogs each build a fresh
 * AnalyticsBridgeRequest, keep it in the analyticsBridgeRequest field only while the bridge call
 * runs, and clear it in a finally block. While the field is set, cancel, dispose and close can
 * flag that in-flight request as cancelled. createBridgeStreamEvents later expands one
 * multi-wrapper into one event per issue.
 */
package zalmerio.eye.search.data.impl.enhancements.bridge.analyticsstream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.common.prepared.types.AnalyticsIssuePreparedDataResult;
import zalmerio.eye.data.common.prepared.types.AnalyticsPreparedDataResult;
import zalmerio.eye.enhancements.bridge.EnhancementsBridgeServiceManager;
import zalmerio.eye.enhancements.bridge.analytics.AnalyticsBridge;
import zalmerio.eye.enhancements.bridge.analytics.AnalyticsBridgeRequest;
import zalmerio.eye.enhancements.bridge.analytics.AnalyticsBridgeResult;
import zalmerio.eye.enhancements.bridge.common.BridgeTimeFrames;
import zalmerio.eye.enhancements.bridge.services.ServiceTimeBridgeLogResult;
import zalmerio.eye.enhancements.bridge.services.TimeServiceBridgeRequest;
import zalmerio.eye.search.data.impl.enhancements.bridge.SearchDataModelBridgeEvent;
import zalmerio.eye.search.data.impl.enhancements.bridge.common.BridgeStreamMultiWrapper;
import zalmerio.eye.search.data.impl.enhancements.bridge.common.BridgeStreamRef;
import zalmerio.eye.search.data.impl.enhancements.bridge.common.SearchResultDataBridgeStreamModel;

public class SearchResultDataBridgeAnalyticsStreamModel
        extends SearchResultDataBridgeStreamModel<AnalyticsPreparedDataResult, BridgeStreamMultiWrapper<AnalyticsStreamWrapper>> {
    private static final long serialVersionUID = 1492762278133333730L;

    /**
     * Request currently handed to the bridge, or null between calls; cancel, dispose and close
     * copy it into a local before the null check, so a clear by the finally blocks between check
     * and use cannot cause a NullPointerException.
     */
    protected AnalyticsBridgeRequest analyticsBridgeRequest = null;

    /**
     * Sends a calculate request carrying the model's log ids, the given time frames, the current
     * job status and any status message, then fills the model's slots from the per-log results.
     * Returns false when no analytics bridge is registered or the bridge returns no result;
     * otherwise initBridgeModelSlots decides the answer.
     */
    @Override
    protected boolean initBridgeModelResult0(BridgeTimeFrames timeFrames) {
        try {
            analyticsBridgeRequest = new AnalyticsBridgeRequest();

            analyticsBridgeRequest.setLogsIds(logsIds);

            analyticsBridgeRequest.setTimeFrames(timeFrames);
            updateLoadMissingDataInfo(analyticsBridgeRequest);

            JobStatus status = getStatus();
            analyticsBridgeRequest.setStatus(status);
            if (statusMessage != null) {
                analyticsBridgeRequest.setStatusMessage(statusMessage);
            }

            AnalyticsBridge analyticsBridge = EnhancementsBridgeServiceManager.getInstance().getAnalyticsBridge();

            // Without a registered bridge nothing can be calculated, so the model reports failure
            // instead of throwing.
            if (analyticsBridge == null) {
                return false;
            }

            debugPrint("initBridgeModelResult0, timeframes = ", timeFrames);

            AnalyticsBridgeResult analyticsBridgeResult = analyticsBridge.calculateAnalytics(analyticsBridgeRequest);

            if (analyticsBridgeResult == null) {
                return false;
            }

            Map<String, ServiceTimeBridgeLogResult<AnalyticsPreparedDataResult>> logsToServiceResult = analyticsBridgeResult.getLogsToServiceResult();

            return initBridgeModelSlots(logsToServiceResult);

        } finally {
            // Clearing the field on every exit, exceptions included, keeps a later cancel, dispose
            // or close from flagging a request that has already finished.
            analyticsBridgeRequest = null;
        }
    }

    /**
     * Gives null when the result has no issue list, while an empty list gives an empty
     * multi-wrapper. Issues that share an id collapse into one entry, because put replaces by key:
     * issues with ids a, b, a leave two entries, and a holds the third issue.
     */
    @Override
    protected BridgeStreamMultiWrapper<AnalyticsStreamWrapper> createStreamWrapper(AnalyticsPreparedDataResult dataResult) {
        List<AnalyticsIssuePreparedDataResult> preparedIssueDataResults = dataResult.getPreparedIssueDataResults();

        if (preparedIssueDataResults != null) {
            BridgeStreamMultiWrapper<AnalyticsStreamWrapper> result = new BridgeStreamMultiWrapper<AnalyticsStreamWrapper>();
            for (AnalyticsIssuePreparedDataResult preparedIssueDataResult : preparedIssueDataResults) {
                AnalyticsStreamWrapper streamWrapper = createStreamWrapper(dataResult, preparedIssueDataResult);
                result.put(streamWrapper.getId(), streamWrapper);
            }

            return result;
        }

        return null;
    }

    /**
     * Copies the six fields that SearchDataModeAnalyticsStreamEvent exposes by key, plus the query
     * filter, from the prepared issue into a fresh wrapper.
     */
    protected AnalyticsStreamWrapper createStreamWrapper(AnalyticsPreparedDataResult dataResult, AnalyticsIssuePreparedDataResult issueResult) {
        AnalyticsStreamWrapper wrapper = new AnalyticsStreamWrapper();
        wrapper.setId(issueResult.getId());
        wrapper.setName(issueResult.getName());
        wrapper.setType(issueResult.getType());
        wrapper.setRisk(issueResult.getRisk());
        wrapper.setConfidence(issueResult.getConfidence());
        wrapper.setCount(issueResult.getCount());
        wrapper.setQueryFilter(issueResult.getQueryFilter());

        return wrapper;
    }

    /**
     * Supplies the base model with an analytics-typed reference object.
     */
    @Override
    protected BridgeStreamRef createRef() {
        return new BridgeAnalyticsStreamRef();
    }


    /**
     * Produces one event per issue for one log at one timestamp, each stamped with the
     * multi-wrapper's time frame key rather than a key of its own. With no issues it returns null,
     * not an empty list. Events come out in HashMap iteration order, not in the order the issues
     * were added.
     */
    @Override
    protected List<SearchDataModelBridgeEvent> createBridgeStreamEvents(String logId, long timestamp, BridgeStreamMultiWrapper<AnalyticsStreamWrapper> bridgeStreamWrapper) {
        String timeFrameKey = bridgeStreamWrapper.getTimeFrameKey();
        Map<String, AnalyticsStreamWrapper> wrappers = bridgeStreamWrapper.getWrappers();

        if (!wrappers.isEmpty()) {
            List<SearchDataModelBridgeEvent> events = new ArrayList<>();
            for (AnalyticsStreamWrapper wrapper : wrappers.values()) {
                SearchDataModelBridgeEvent bridgeStreamEvent = createBridgeStreamEvent(logId, timestamp, wrapper, timeFrameKey);
                events.add(bridgeStreamEvent);
            }
            return events;
        }
        return null;
    }

    /**
     * Asks the bridge to verify logs for the given time frames instead of calculating them, and
     * returns its per-log map as is, or null when there is no bridge or no result. Unlike
     * initBridgeModelResult0, it sends no job status but sets the ignore-time-from-last-updated
     * window to the system default constant.
     */
    @Override
    protected Map<String, ServiceTimeBridgeLogResult<AnalyticsPreparedDataResult>> getVerifiedLogs(BridgeTimeFrames bridgeTimeFrames) {
        try {
            analyticsBridgeRequest = new AnalyticsBridgeRequest();

            analyticsBridgeRequest.setLogsIds(logsIds);
            analyticsBridgeRequest.setTimeFrames(bridgeTimeFrames);
            analyticsBridgeRequest.setIgnoreTimeFromLastUpdated(TimeServiceBridgeRequest.SYSTEM_DEFAULT_TIME_TO_BE_CHECKED);

            updateLoadMissingDataInfo(analyticsBridgeRequest);

            AnalyticsBridge analyticsBridge = EnhancementsBridgeServiceManager.getInstance().getAnalyticsBridge();
            if (analyticsBridge == null) {
                return null;
            }

            debugPrint("verifyLogs0, timeframes = ", bridgeTimeFrames);

            AnalyticsBridgeResult analyticsBridgeResult = analyticsBridge.verifyLogs(analyticsBridgeRequest);
            if (analyticsBridgeResult == null) {
                return null;
            }
            return analyticsBridgeResult.getLogsToServiceResult();

        } finally {
            analyticsBridgeRequest = null;
        }
    }

    /**
     * Wraps a single issue wrapper in an event and lets the base model fill in its log id,
     * timestamp and time frame key.
     */
    protected SearchDataModelBridgeEvent createBridgeStreamEvent(String logId, long timestamp, AnalyticsStreamWrapper bridgeStreamWrapper, String timeFrameKey) {
        SearchDataModeAnalyticsStreamEvent event = new SearchDataModeAnalyticsStreamEvent(bridgeStreamWrapper);
        SearchDataModeAnalyticsStreamEvent result = event;
        updateBasicEventInfo(result, logId, timestamp, timeFrameKey);

        return result;
    }

    @Override
    protected String getBridgeModelType() {
        return "analyticstream";
    }

    /**
     * Runs the base cancel first, then sets the cancel flag on any request the bridge is still
     * working on.
     */
    @Override
    public void cancel() {
        super.cancel();
        AnalyticsBridgeRequest req = analyticsBridgeRequest;
        if (req != null) {
            req.setCancel(true);
            debugPrint("cancel request analytics stream model");
        }
    }

    /**
     * Unlike cancel, dispose and close flag the pending request before handing over to the base
     * method.
     */
    @Override
    public void dispose() {
        AnalyticsBridgeRequest req = analyticsBridgeRequest;
        if (req != null) {
            req.setCancel(true);
            debugPrint("dispose request analytics stream model");
        }
        super.dispose();
    }

    @Override
    public void close() {
        AnalyticsBridgeRequest req = analyticsBridgeRequest;
        if (req != null) {
            req.setCancel(true);
            debugPrint("close request analytics stream model");
        }
        super.close();
    }
}
