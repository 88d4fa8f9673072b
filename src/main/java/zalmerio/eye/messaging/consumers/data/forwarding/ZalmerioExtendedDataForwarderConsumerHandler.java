/*
 * Runs one extended data forwarder when a message carrying a "forwarderId" property arrives, but
 * only on the master node. The run is handed to the shared cache thread pool, so the caller
 * returns at once. The task first waits for the address-book check interval plus an extra delay,
 * so the forwarder runs after a later accounts update. Messages without the property, or arriving
 * on a non-master node, are dropped silently.
 */
package zalmerio.eye.messaging.consumers.data.forwarding;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.data.forwarders.DataForwardersHelper;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

public class ZalmerioExtendedDataForwarderConsumerHandler extends ZalmerioMessageConsumerHandler {

    @Override
    public void messageArrived(ZalmeRioMessage message) {
        String forwarderId = message.getPropertyStr("forwarderId", null);
        if (forwarderId != null && Configuration.getInstance().isMaster()) {
            // Defaults are 10000 + 5000, so the task waits 15000 ms. Setting the extra delay to -1
            // or lower skips the sleep. Setting it to 0 still sleeps for the address-book
            // interval.
            Configuration.generalCacheThreadPool.submit(() -> {
                try {
                    long addressBookSleep = Configuration.getInstance().getPropertiesManager()
                            .getPropertyAsLong("accounts.update.timeFromLastCheck", 10000);
                    long runExtendedDataForwarderSleep = Configuration.getInstance().getPropertiesManager()
                            .getPropertyAsLong("data.forwarders.runExtendedDataForwarderExtraSleepMs", 5000);
                    if (runExtendedDataForwarderSleep > -1) {
                        Thread.sleep(addressBookSleep + runExtendedDataForwarderSleep);
                    }
                } catch (Exception e) {
                    // ignore
                } finally {
                    // Runs in finally, so an interrupted sleep or a property read failure still
                    // triggers the forwarder, just sooner.
                    DataForwardersHelper.runForwardingForOneExtendedForwarder(forwarderId, true);
                }
            });
        }
    }
}//end of class
