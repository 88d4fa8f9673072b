/*
 * Log data consumer that can also be cancelled and exposes a key.
 */
package zalmerio.eye.data.store.log;

public interface LogDataUpdater extends LogDataConsumer {

    public void cancel();

    public String getKey();

}
