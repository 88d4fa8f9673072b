/*
 * Accepts a media only if getType() is exactly "SshMedia"; a null type throws
 * NullPointerException.
 */
package zalmerio.eye.media.telsh;

import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaFilter;

public class TelShMediaFilter implements MediaFilter {
    public boolean isAccepted(Media med) {
        return med.getType().equals("SshMedia");
    }
}
