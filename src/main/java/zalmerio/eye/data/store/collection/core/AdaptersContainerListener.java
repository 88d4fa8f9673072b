/*
 * Callback that receives an AdaptersContainerEvent to act on.
 */
package zalmerio.eye.data.store.collection.core;

public interface AdaptersContainerListener {
    public void handleAdaptersContainerEvent(AdaptersContainerEvent event);
}
