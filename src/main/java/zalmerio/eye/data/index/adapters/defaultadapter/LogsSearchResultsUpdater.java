/*
 * Callback for receiving updated log search results or a failure message.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

public interface LogsSearchResultsUpdater
{
    void update(LogSearchResults results);
    void updateFailure(String message);
}
