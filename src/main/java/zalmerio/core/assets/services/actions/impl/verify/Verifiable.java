/*
 * Contract for assets that can check themselves; VerifyAssetAction calls verify on each one.
 */
package zalmerio.core.assets.services.actions.impl.verify;

public interface Verifiable {
    VerifyResponse verify(VerifyRequest request) throws Exception;
}
