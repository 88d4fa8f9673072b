/*
 * Removes an asset by id through the actions API obtained from an AssetsHandler, and returns true
 * once removal returns. The audit message records a DELETE in the ASSETS context naming the id.
 */
package zalmerio.middleware.bl.manager.administration.assets.executers;

import zalmerio.common.assets.Asset;
import zalmerio.core.assets.services.actions.AssetsActionsAPI;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditException;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.assets.AssetsHandler;

public class DeleteAssetBEExecuter extends BEExecuter {

	private String type = null;
	private String id = null;

	public DeleteAssetBEExecuter(String type, String id) {
		this.type = type;
		this.id = id;
	}

	@Override
	protected Object executeProcess() throws Exception {
		AssetsHandler assetsHandler = this.createAssetHandler();
		// The handler's assets API is turned into an actions API, which provides removeAsset.
		AssetsActionsAPI<Asset<?>> assetsActionsAPI = assetsHandler.createAssetsAPI().createAssetsActionsAPI();

		assetsActionsAPI.removeAsset(id);
		// True is returned whenever removeAsset returns; any exception it throws propagates
		// instead.
		return true;
	}

	@Override
	public AuditMessage getAuditMessage() throws AuditException {
		return new AuditMessage("Remove asset: " + id, AuditActionType.DELETE, AuditActionContext.ASSETS);
	}
}
