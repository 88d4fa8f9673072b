/*
 * Base class for asset actions. It picks the assets manager an action should use and holds an
 * implementation class name that callers can set and read.
 */
package zalmerio.common.assets.services.basic.actions;

import zalmerio.common.assets.Asset;
import zalmerio.core.assets.ZalmerioAssetsManager;

public abstract class AbstractAssetAction<A extends Asset<?>> implements AssetAction<A> {
    protected String implClass;

    /**
     * Uses the manager carried on the request when there is one, and otherwise falls back to the
     * shared ZalmerioAssetsManager instance.
     */
    protected ZalmerioAssetsManager assetsManager(AssetActionRequest<A> request) {
        if (request.getAssetsManager() != null) {
            return request.getAssetsManager();
        }

        return ZalmerioAssetsManager.getInstance();
    }

    public void setImplClass(String implClass) {
        this.implClass = implClass;
    }

    public String getImplClass() {
        return implClass;
    }


}
