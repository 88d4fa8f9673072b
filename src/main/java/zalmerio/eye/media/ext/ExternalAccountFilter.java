/*
 * Accepts an Account only when it is an ExternalAccount whose externalAccountType equals the type
 * passed to the constructor. Any other Account, or one whose type is null, is rejected, and a
 * filter built with null accepts nothing.
 */
package zalmerio.eye.media.ext;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class ExternalAccountFilter implements AddressFilter {

    protected String externalMediaType = null;

    public ExternalAccountFilter(String externalMediaType) {
        this.externalMediaType = externalMediaType;
    }

    @Override
    public boolean isAccepted(Account acc) {
        if (acc instanceof ExternalAccount) {
            ExternalAccount account = (ExternalAccount) acc;
            String externalAccountType = account.getExternalAccountType();
            return externalAccountType != null && externalAccountType.equals(externalMediaType);
        }

        return false;
    }
}
