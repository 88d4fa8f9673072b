/*
 * Callback that is told when a log's data status changes.
 */
package zalmerio.eye.data.store.log;

public interface LogDataStatusEventListener {

    public boolean dataStatusUpdated(LogDataStatusEvent dataStatusEvent);

}
