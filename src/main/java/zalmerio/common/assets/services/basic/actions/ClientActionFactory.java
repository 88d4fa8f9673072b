/*
 * Maps an action key string to the AssetAction that should carry it out.
 */
package zalmerio.common.assets.services.basic.actions;

import zalmerio.common.assets.Asset;

public interface ClientActionFactory<A extends Asset<?>> {

    AssetAction<A> createAction(String actionKey);
}
