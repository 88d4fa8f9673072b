package zalmerio.flux.security;

import java.security.Provider;

/**
 * Implements a very simple java security provider
 */
public class FluxSecurityProvider extends Provider {

    public FluxSecurityProvider() {
        super("FluxSecurityProvider", "1.0", "XPLG Flux Security Provider");

        // add services and algorithm names below:
        put("MessageDigest.CRC32", CRC32MessageDigest.class.getName());
    }
}
