package zalmerio.eye.data.forwarders.extended.managers.status.pojo;

import java.util.List;

/**
 * Operations over a status summary type, used to keep cached summaries and saved ones in step.
 */
public interface StatusHandlerBase<T> {
    void cleanUpSummaryBeforeSave(T summary);

    void updateCacheWithLatestSummary(T summary);

    List<T> getAllActiveSummaries();

    /**
     * Yields a summary built from the given summary and the list of updates.
     */
    T generateNewUpdatedStatusSummary(T summary, List<T> updates);

    /**
     * Extracts a minimized copy of the main information of the given summary.
     */
    T extractMainMinimized(T other);
}
