/*
 * Adds or updates an asset through the actions API. The asset is either set directly with setAsset
 * or built by AssetsHandler from a JSON node and type. shouldCreateNewAsset picks between add and
 * update and also the audit wording. The audit message reads the asset's name and id, so it needs
 * the asset to be set, as it is after executeProcess.
 */
package zalmerio.middleware.bl.manager.administration.assets.executers;

import com.fasterxml.jackson.databind.JsonNode;

import zalmerio.common.assets.Asset;
import zalmerio.core.assets.services.actions.AssetsActionsAPI;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditException;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.assets.AssetsHandler;

public class SaveAssetBEExecuter extends BEExecuter {

	private String type = null;
	private JsonNode assetNode;
	/**
	 * False by default, so an asset is updated unless creation is requested.
	 */
	private boolean shouldCreateNewAsset = false;

	/**
	 * Used with the setters or by subclasses such as AssetsSaveFormBEExecuter, which set the asset
	 * directly.
	 */
	public SaveAssetBEExecuter() {
	}

	public SaveAssetBEExecuter(String type, JsonNode assetNode, boolean shouldCreateNewAsset) {
		this.type = type;
		this.assetNode = assetNode;
		this.shouldCreateNewAsset = shouldCreateNewAsset;
	}

	/**
	 * Stays set after execution, which getAuditMessage relies on.
	 */
	private Asset<?> asset;

	@Override
	protected Object executeProcess() throws Exception {
		AssetsHandler assetsHandler = this.createAssetHandler();
		AssetsActionsAPI<Asset<?>> assetsActionsAPI = assetsHandler.createAssetsAPI().createAssetsActionsAPI();
		// A directly set asset takes precedence; assetNode and type are only used when none was
		// set.
		if (this.asset == null) {
			this.asset = assetsHandler.getAsset(assetNode, type);

		}
		if (shouldCreateNewAsset) {
			assetsActionsAPI.addAsset(asset);
		} else {
			assetsActionsAPI.updateAsset(asset);
		}

		return asset;
	}

	@Override
	public AuditMessage getAuditMessage() throws AuditException {
		String message = "Update asset: ";
		if (shouldCreateNewAsset) {
			message = "Add asset: ";
		}
		// The ADD action type is recorded for updates too; only the message text differs.
		return new AuditMessage(message + asset.name()+ "assetId"+asset.id(), AuditActionType.ADD, AuditActionContext.ASSETS);
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setAssetNode(JsonNode assetNode) {
		this.assetNode = assetNode;
	}

	public void setShouldCreateNewAsset(boolean shouldCreateNewAsset) {
		this.shouldCreateNewAsset = shouldCreateNewAsset;
	}

	public void setAsset(Asset<?> asset) {
		this.asset = asset;
	}

}
