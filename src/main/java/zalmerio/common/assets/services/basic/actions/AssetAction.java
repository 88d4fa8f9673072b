/*
 * Contract for one asset operation: it takes a request and returns a response, or throws
 * AssetActionException.
 */
package zalmerio.common.assets.services.basic.actions;

import zalmerio.common.assets.Asset;

public interface AssetAction<A extends Asset<?>> {

    AssetActionResponse<A> execute(AssetActionRequest<A> request) throws AssetActionException;

}
