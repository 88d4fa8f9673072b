/*
 * Runs a named action on every asset matched by the filter in a UIActionRequest, and returns the
 * action response as-is. The audit message records the action type and the filter serialized to
 * JSON. The handler is created directly rather than through createAssetHandler.
 */
package zalmerio.middleware.bl.manager.administration.assets.executers;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.services.basic.actions.AssetActionResponse;
import zalmerio.core.assets.services.actions.AssetActionExecuter;
import zalmerio.core.assets.services.actions.AssetsActionsAPI;
import zalmerio.eye.util.JSONUtil;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditException;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.assets.AssetsHandler;
import zalmerio.middleware.bl.manager.administration.assets.pojo.UIActionRequest;

public class RunAssetActionBEExecuter extends BEExecuter {

	protected String actionType;
	protected String type;
	protected String id;
	protected UIActionRequest actionRequest;

	public RunAssetActionBEExecuter(String actionType, String id, UIActionRequest actionRequest) {
		super();
		this.actionType = actionType;
		this.id = id;
		this.actionRequest = actionRequest;

	}
	/**
	 * Variant without an asset id; the filter in actionRequest alone selects the targets.
	 */
	public RunAssetActionBEExecuter(String actionType, UIActionRequest actionRequest) {
		super();
		this.actionType = actionType;
		this.actionRequest = actionRequest;

	}



	@Override
	protected Object executeProcess() throws Exception {
		AssetsHandler handler = new AssetsHandler();
		AssetsActionsAPI<Asset<?>> assetAPI = handler.createAssetsAPI();
		AssetActionExecuter<Asset<?>> executer = AssetActionExecuter.executer();
		// The action targets assets by filter rather than a single asset, so actionRequest must be
		// non-null here.
		executer.filter(this.actionRequest.getAssetFilter());
		// The handler's assets API is turned into an actions API, which runs the action.
		AssetsActionsAPI<Asset<?>> api = assetAPI.createAssetsActionsAPI();
		AssetActionResponse<Asset<?>> assetAssetActionResponse = api.executeAction(executer, actionType);
		return assetAssetActionResponse;

	}

	@Override
	public AuditMessage getAuditMessage() throws AuditException {
		// Also dereferences actionRequest, so it needs a non-null request too.
		return new AuditMessage("Asset action type: " + actionType + "asset filter: " + JSONUtil.stringify(actionRequest.getAssetFilter()),
				AuditActionType.GENERAL,AuditActionContext.ASSETS);
	}

}
