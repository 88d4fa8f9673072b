/*
 * Accepts exactly the accounts that are ListenerAccount instances, subclasses included; null is
 * rejected because instanceof is false for null.
 */
package zalmerio.eye.media;

import zalmerio.eye.media.listeners.ListenerAccount;

public class ListenerAccountFilter implements AddressFilter {
    public boolean isAccepted(Account acc) {
        if (acc instanceof ListenerAccount) {
            return true;
        }
        return false;
    }
}
