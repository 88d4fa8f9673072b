/*
 * Loads an asset by id, applies submitted form values to it through AssetFormHelper, then runs a
 * named action on the result and returns the action's response. executeProcess calls init first,
 * so assetAPI exists before the lookup. setValues must be called before execution for the values
 * to reach the helper. If the lookup yields null, the helper can build a new asset of the given
 * type instead.
 */
package zalmerio.middleware.bl.manager.administration.assets.executers;

import java.util.Map;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilter;
import zalmerio.common.assets.services.basic.actions.AssetActionResponse;
import zalmerio.core.assets.services.actions.AssetActionExecuter;
import zalmerio.core.assets.services.actions.AssetsActionsAPI;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class AssetFormActionBEExecuter extends BEExecuter {
	
	protected String assetId;
	protected Map<String,Object> values = null;
	protected String type;
	protected AssetFilter assetFilter;
	protected AssetsActionsAPI<Asset<?>> assetAPI = null;
	protected Asset<?> asset;
	protected String actionType;
	
	public AssetFormActionBEExecuter (String assetId, String type, AssetFilter assetFilter, String actionType) {
		this.assetId = assetId;
		this.type = type;
		this.assetFilter = assetFilter;
		this.actionType = actionType;

	}
	public void init () {
		this.assetAPI = this.createAssetAPI();
	}
	@Override
	protected Object executeProcess() throws Exception {
		init();
		asset = this.assetAPI.getAsset(assetId);
		// When getAsset yields null, the helper creates a fresh asset from the definition of
		// this.type; otherwise the loaded asset is updated from values.
		asset  = AssetFormHelper.getUpdatedAssetFromMapValues(asset, this.values,this.type,this.assetAPI);
		return actionOnAsset(actionType);
	}
	
	public void setValues (Map<String,Object> values) {
		this.values = values;
	}
	
	/**
	 * Reads the asset field, so it relies on executeProcess having set it. The executer targets
	 * that one asset, not a filter, and a second actions API is derived from assetAPI to run it.
	 */
	public AssetActionResponse<Asset<?>> actionOnAsset (String actionType) {
		AssetsActionsAPI<Asset<?>> assetsActionsAPI = this.assetAPI.createAssetsActionsAPI();
    	AssetActionExecuter<Asset<?>> executer = AssetActionExecuter.executer();
    	executer.asset(asset);
      return assetsActionsAPI.executeAction(executer,actionType);
	}

	

}
